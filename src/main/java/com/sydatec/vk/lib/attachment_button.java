/*
 * Collects attachments for a post or message in the ArrayAttach list and shows how many there are
 * as the button's own icon. A tap opens a bottom menu whose entries start pickers: each fetches
 * items through ManagerAPI on a daemon thread, then posts back through the host Activity's UI
 * thread to fill a DialogListLoader, and every pick goes through AddToArray. Gallery picks leave
 * through ImagePickerActivity and return via the Recipient callback send, which uploads the files
 * (get an upload server, upload, save) before adding the saved photos. Nearly every path uses
 * PAPA_Activity, which stays null until setActivity is called. getAttachmentArray and
 * getCommentAttach turn the list into strings for sending.
 */
package com.sydatec.vk.lib;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.fenlelix.imagepicker.ui.ImagePickerActivity;
import com.sydatec.vk.adapters.AttachmentViewAdapter;
import com.sydatec.vk.adapters.GridImageAdapter;
import com.sydatec.vk.adapters.VideoListAdapter;
import com.sydatec.vk.adapters.audio_pick_adapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.gui.DialogListLoader;
import com.sydatec.vk.interfaces.Recipient;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import vk.api.Attachment;
import vk.api.Audio;
import vk.api.Document;
import vk.api.KException;
import vk.api.Photo;
import vk.api.Video;
import vk.api.VkPoll;
import vk.api.WallMessage;

public class attachment_button extends ImageButton implements Recipient{
	/**
	 * Upload target used by send; only WALL_SERVER and MESSAGE_SERVER lead to an upload there, and
	 * the default of 1 means wall.
	 */
	public  int CurrentType=1;
	/**
	 * These codes are passed as Code to putUri and putMassUri, where they choose the upload-server
	 * call, the response field and the save call.
	 */
	public static final int MESSAGE_SERVER=0;
	public static final int WALL_SERVER=1;
	public static final int IMAGE_SERVER=2;
	/**
	 * When true, uid is treated as a group: send passes it as group_id, and pollDialog negates it
	 * to form the owner id.
	 */
	public Boolean isGroup=false;
	public Long uid=0L;
	/**
	 * The add menu opens only while the list holds fewer than max items; otherwise a tap opens the
	 * removal list. The default of 10 matches the highest count badge in updateImage.
	 */
	public int max=10;
	/**
	 * Ordered list of chosen attachments. AttachmentDialog hands this same list to its adapter,
	 * and getAttachOnly returns it directly.
	 */
	public ArrayList<Attachment> ArrayAttach = new ArrayList<Attachment>();
	/**
	 * Host Activity used for dialogs, API calls and runOnUiThread; null until setActivity.
	 */
	Activity PAPA_Activity=null;
	/**
	 * Each constructor calls init so that the click and long-click listeners are always installed.
	 */
	public attachment_button(Context context) {
		super(context);
        init();    
	}
	public attachment_button(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();   
	}
	public attachment_button(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();   
	}
	/**
	 * Picks the badge drawable by count and tints it with the icon_color_activ theme attribute;
	 * for example, 3 items give attach_3. A count of 0 clears the icon. A count above 10 falls to
	 * the default branch and leaves the previous image in place.
	 */
	private void updateImage(){
		 switch (ArrayAttach.size()) {
		case 0:	setImageDrawable(null);break;
		case 1:setImageDrawable(lib.applyColorFilter(PAPA_Activity, R.drawable.attach_1,R.attr.icon_color_activ));break;
		case 2:setImageDrawable(lib.applyColorFilter(PAPA_Activity, R.drawable.attach_2,R.attr.icon_color_activ));break;
		case 3:setImageDrawable(lib.applyColorFilter(PAPA_Activity, R.drawable.attach_3,R.attr.icon_color_activ));break;
		case 4:setImageDrawable(lib.applyColorFilter(PAPA_Activity, R.drawable.attach_4,R.attr.icon_color_activ));break;
		case 5:setImageDrawable(lib.applyColorFilter(PAPA_Activity, R.drawable.attach_5,R.attr.icon_color_activ));break;
		case 6:setImageDrawable(lib.applyColorFilter(PAPA_Activity, R.drawable.attach_6,R.attr.icon_color_activ));break;
		case 7:setImageDrawable(lib.applyColorFilter(PAPA_Activity, R.drawable.attach_7,R.attr.icon_color_activ));break;
		case 8:setImageDrawable(lib.applyColorFilter(PAPA_Activity, R.drawable.attach_8,R.attr.icon_color_activ));break;
		case 9:setImageDrawable(lib.applyColorFilter(PAPA_Activity, R.drawable.attach_9,R.attr.icon_color_activ));break;
		case 10:setImageDrawable(lib.applyColorFilter(PAPA_Activity, R.drawable.attach_10,R.attr.icon_color_activ));break;
		default:
			break;
		}
	}
	/**
	 * Single point where items are appended; it always redraws the icon, so it must run on the UI
	 * thread, which is why the worker threads post it through runOnUiThread. The max limit is only
	 * checked when the menu opens, not here.
	 */
	private void AddToArray(Attachment att){
		ArrayAttach.add(att);
		updateImage();
	}
	/**
	 * Wraps one object in an Attachment. The type string must match the ones tested in
	 * getAttachmentArray and getCommentAttach.
	 */
	public void AddPhoto(Photo ph){
		Attachment attach = new Attachment();
		attach.type="photo";
		attach.photo=ph;
		AddToArray(attach);
	}
	public void AddVideo(Video ph){
		Attachment attach = new Attachment();
		attach.type="video";
		attach.video=ph;
		AddToArray(attach);
	}
	public void AddAudio(Audio ph){
		Attachment attach = new Attachment();
		attach.type="audio";
		attach.audio=ph;
		AddToArray(attach);
	}
	public void AddDoc(Document ph){
		Attachment attach = new Attachment();
		attach.type="doc";
		attach.document=ph;
		AddToArray(attach);
	}
	public void AddWall(WallMessage ph){
		Attachment attach = new Attachment();
		attach.type="wall";
		attach.wallMessage=ph;
		AddToArray(attach);
	}
	/**
	 * Shows the loading dialog at once, fetches videos off the UI thread, then installs the
	 * adapter and the pick callback on the UI thread.
	 */
	private void VideoDialog(){

		final DialogListLoader dla = new DialogListLoader(PAPA_Activity);
		dla.SetTextHead(PAPA_Activity.getString(R.string.att_btn_video_pick_head));
		dla.SetLoadingText(PAPA_Activity.getString(R.string.att_btn_video_pick_text));

	    Thread TH = new Thread() {
			public void run() {
				try {
					final ArrayList<Video> ASA = ManagerAPI.api(PAPA_Activity).getVideo("", 0, 0, "320", 150L , 0L);


					// Builds "title - description" labels; a label longer than 82 characters
					// becomes its first 80 plus two dots, so 90 characters turn into 82.
					final ArrayList<String> AS = new ArrayList<String>();
					if (ASA!=null && ASA.size()!=0){
						for (int i=0; i<ASA.size(); i++){
							String name=ASA.get(i).title+" - "+ASA.get(i).description;
							if (name.length()>82){
								name=name.substring(0, 80)+"..";
							}
							AS.add(name);
						}
					}
					
					PAPA_Activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
				
							// A single fetch is everything this dialog loads, so the list is
							// marked complete.
							dla.ListIsEnd(true);
							dla.setAdapter(new VideoListAdapter(PAPA_Activity, ASA, false));
						    dla.setListner(new DialogListLoader.AttachCallback() {
									
								@Override
								public void returnAttachPos(int pos) {
									dla.ListIsEnd(true);
									Attachment attach = new Attachment();
									attach.type="video";
									attach.video=ASA.get(pos);
									AddToArray(attach);
									
								}

								@Override
								public void lastItemOn(int countItemToUpdate) {
								}
							});
						}
					});
				} catch (MalformedURLException e) {
					// The loader was shown before the request, so each failure dismisses it and
					// does not leave an endless spinner.
					dla.dismiss();
					e.printStackTrace();
				} catch (IOException e) {
					dla.dismiss();
					e.printStackTrace();
				} catch (JSONException e) {
					dla.dismiss();
					e.printStackTrace();
				} catch (KException e) {
					dla.dismiss();
					e.printStackTrace();
				}	
				super.run();
			}
		};
		TH.setDaemon(true);
		TH.start();
	}
	
	private void audioDialog(){

		final DialogListLoader dla = new DialogListLoader(PAPA_Activity);
		dla.SetTextHead(PAPA_Activity.getString(R.string.att_btn_audio_pick_head));
		dla.SetLoadingText(PAPA_Activity.getString(R.string.att_btn_audio_pick_text));

	    Thread TH = new Thread() {
			public void run() {
				try {
					// An empty id collection is passed along with zero ids.
					Collection<Long> l = new ArrayList<Long>();
					final ArrayList<Audio> ASA = ManagerAPI.api(PAPA_Activity).getAudio(0L, 0L, 0L, l);


					PAPA_Activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							dla.ListIsEnd(true);
							dla.setAdapter(new audio_pick_adapter(PAPA_Activity, ASA));
							dla.setListner(new DialogListLoader.AttachCallback() {
									
								@Override
								public void returnAttachPos(int pos) {
									Attachment attach = new Attachment();
									attach.type="audio";
									attach.audio=ASA.get(pos);
									AddToArray(attach);
								}

								@Override
								public void lastItemOn(int countItemToUpdate) {
								}
							});
						}
					});
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (KException e) {
					e.printStackTrace();
				}	
				super.run();
			}
		};
		TH.setDaemon(true);
		TH.start();
	}
	
	private void PhotoDialog(){
		// Grid picker that loads photos 20 at a time, starting at offset 0, and pages further as
		// the user scrolls.
		final DialogListLoader dla = new DialogListLoader(R.layout.dialog_albums_pick_grid,PAPA_Activity);
		dla.SetTextHead(PAPA_Activity.getString(R.string.att_btn_photo_pick_head));
		dla.SetLoadingText(PAPA_Activity.getString(R.string.att_btn_doc_pick_text));
	    Thread TH = new Thread() {
			public void run() {
				try {
					final ArrayList<Photo> ASA = ManagerAPI.api(PAPA_Activity).getAllPhotos(Constants._account.getID(PAPA_Activity), 0L, 20L);
					// A batch shorter than 19 marks the end: 12 photos stop paging, while 20 allow
					// another page.
					if (ASA.size()<19){
						dla.ListIsEnd(true);
					}
					
					PAPA_Activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
					        final GridImageAdapter GIA = new GridImageAdapter(PAPA_Activity, ASA);
							GIA.dissableListners();
							dla.setAdapter(GIA);
							dla.setListner(new DialogListLoader.AttachCallback() {
									
								@Override
								public void returnAttachPos(int pos) {
									Attachment attach = new Attachment();
									attach.type="photo";
									attach.photo=ASA.get(pos);
									AddToArray(attach);
								}

								@Override
								public void lastItemOn(final int size) {
									Thread TH = new Thread(){
				      					public void run() {
				      					try {

				      						final ArrayList<Photo> ASaA = ManagerAPI.api(PAPA_Activity).getAllPhotos(Constants._account.getID(PAPA_Activity), size, 20);
											if (ASaA.size()<19){
												dla.ListIsEnd(true);
											}
				      					
				      			        if (PAPA_Activity!=null)
				      					PAPA_Activity.runOnUiThread(new Runnable() {
				      						

										public void run() {			
													// Appending happens on the UI thread because the
													// adapter reads ASA there.
													ASA.addAll(ASaA);
													GIA.updateAdapter();
									   			 	dla.hideLoading();
									   			 	// Clears the loading flag so the next scroll to the
									   			 	// end can ask for another page; the error path
									   			 	// resets it the same way.
									   			 	dla.IsLoad=false;
									   			}
				      					});
				      					} catch (Exception e) {
											e.printStackTrace();
											if (PAPA_Activity!=null)
											PAPA_Activity.runOnUiThread(new Runnable() {
												public void run() {
													dla.hideLoading();
													dla.IsLoad=false;
												}
											});
										}
				      					super.run();
				      					}
				      				};
				      				TH.setDaemon(true);
				      				TH.start();
								}
							});
						}
					});
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (KException e) {
					e.printStackTrace();
				}	
				super.run();
			}
		};
		TH.setDaemon(true);
		TH.start();
	}

	
	private void DocDialog(){

		final DialogListLoader dla = new DialogListLoader(PAPA_Activity);
		dla.SetTextHead(PAPA_Activity.getString(R.string.att_btn_doc_pick_head));
		dla.SetLoadingText(PAPA_Activity.getString(R.string.att_btn_doc_pick_text));

	    Thread TH = new Thread() {
			public void run() {
				try {
					// Each document is wrapped in an Attachment so AttachmentViewAdapter can
					// render it, and a pick adds that same object.
					final ArrayList<Document> ASA = ManagerAPI.api(PAPA_Activity).getDocumenst(Constants._account.getID(PAPA_Activity), null, null);
					final ArrayList<Attachment> ATListA = new ArrayList<Attachment>();

					for (int i=0; i<ASA.size(); i++){
						Attachment ATI = new Attachment();
						ATI.type="doc";
						ATI.document=ASA.get(i);
						ATListA.add(ATI);
					}
					PAPA_Activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							dla.ListIsEnd(true);
							dla.setListner(new DialogListLoader.AttachCallback() {
									
								@Override
								public void returnAttachPos(int pos) {
									final Attachment attach = ATListA.get(pos);
									AddToArray(attach);
									// Unlike the other pickers, this one closes after a single
									// pick.
									dla.dismiss();
								}

								@Override
								public void lastItemOn(int countItemToUpdate) {
								}
							});
							dla.setAdapter(new AttachmentViewAdapter(PAPA_Activity, ATListA));
						}
					});
				} catch (MalformedURLException e) {
					dla.dismiss();
					e.printStackTrace();
				} catch (IOException e) {
					dla.dismiss();
					e.printStackTrace();
				} catch (JSONException e) {
					dla.dismiss();
					e.printStackTrace();
				} catch (KException e) {
					dla.dismiss();
					e.printStackTrace();
				}	
				super.run();
			}
		};
		TH.setDaemon(true);
		TH.start();
	}
	/**
	 * Empties the list and removes the icon directly, matching what updateImage does for a count
	 * of 0.
	 */
	public void clearArray() {
		ArrayAttach.clear();
		setImageDrawable(null);
	}
	/**
	 * Registers this button as a Recipient before the picker starts, so the chosen Uris can reach
	 * send. The request code 777 is what the host Activity receives in its result callback.
	 */
	private void DialogGallery(){
		Reg();
	    Intent intent = new Intent(getContext(), ImagePickerActivity.class);
		PAPA_Activity.startActivityForResult(intent, 777);
	}
	/**
	 * Extra answer fields added by the user; replaced with a fresh list each time the poll dialog
	 * opens.
	 */
	ArrayList<EditText> editArrayList = null;
	private void pollDialog(){
		editArrayList = new ArrayList<EditText>();
		final Dialog dialog = lib.GetCenterDialog(PAPA_Activity,true,0);
		dialog.setContentView(R.layout.xml_poll_dialog);
		View view = dialog.findViewById(R.id.q_add_answ);
		dialog.getWindow().setWindowAnimations(R.style.DialogPickerAnimation);
		final LinearLayout variator =(LinearLayout) dialog.findViewById(R.id.q_vatiant_lay);
		final EditText quest =(EditText) dialog.findViewById(R.id.p_quest);
		final EditText v1 =(EditText) dialog.findViewById(R.id.q_answer_1);
		final EditText v2 =(EditText) dialog.findViewById(R.id.q_answer_2);
		final CheckBox anonim = (CheckBox)dialog.findViewById(R.id.p_anonim);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// At most 8 extra fields can be added (size 0 to 7 allows another), which gives 10
				// answers with the two fixed ones.
				if (editArrayList.size()>7){
					lib.showSimpleDialogOK(PAPA_Activity, getContext().getString(R.string.no_more_add_variant));
				}else{
				EditText ed = new EditText(PAPA_Activity);					
				variator.addView(ed, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
				editArrayList.add(ed);
				}
			}
		});
		View createPoll =dialog.findViewById(R.id.p_create);
		createPoll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final ProgressDialog dialoga = ProgressDialog.show(PAPA_Activity, getContext().getString(R.string.dialog_creating), getContext().getString(R.string.please_wait), true);
				dialoga.show();
				// The two fixed answers are always sent, even when empty, while extra fields count
				// only when non-empty. For example, "Yes", "No", "" and "Maybe" give [Yes, No,
				// Maybe].
				final ArrayList<String> as = new ArrayList<String>(); 
				as.clear();
				as.add(v1.getText().toString());
				as.add(v2.getText().toString());
				for (int i=0; i<editArrayList.size(); i++){
					if (editArrayList.get(i).getText().length()!=0)
					as.add(editArrayList.get(i).getText().toString());
				}
				Thread th = new Thread(){
					public void run() {
				try {
					// For a group with positive uid the owner id is negated, so 42 becomes -42;
					// otherwise uid is used as is.
					long user_id=uid;
					if (isGroup&&uid>0){
						user_id=-uid;
					}
					final VkPoll vp = ManagerAPI.api(PAPA_Activity).createPoll(user_id, quest.getText().toString(), anonim.isChecked(), as);
					dialoga.dismiss();
					PAPA_Activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// On success the poll becomes an attachment, the poll dialog closes
							// and the extra fields are forgotten.
							Attachment attach = new Attachment();
							attach.poll = vp;
							attach.type="poll";
							AddToArray(attach);
							dialog.dismiss();
							editArrayList.clear();
						}
					});
				} catch (Exception e) {
					// On failure the exception text is shown, and the poll dialog stays open so
					// the user can try again.
					dialoga.dismiss();
					final String err = e.toString();
					PAPA_Activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lib.showSimpleDialogOK(PAPA_Activity, err);
						}
					});
				}
				super.run();
				}};
				th.setDaemon(true);
				th.start();
			}
		});
		dialog.show();
	}
	/**
	 * Lists the current attachments; tapping one removes it. The dialog is not loading anything,
	 * so the list is marked complete right away.
	 */
	private void AttachmentDialog(){

		final DialogListLoader dla = new DialogListLoader(PAPA_Activity);
		dla.SetTextHead(PAPA_Activity.getString(R.string.att_btn_audio_pick_head));
		dla.SetLoadingText(PAPA_Activity.getString(R.string.att_btn_audio_pick_text));
		dla.SetTextHead(getResources().getString(R.string.dialog_remove_attach));
		dla.setAdapter(new AttachmentViewAdapter(PAPA_Activity, ArrayAttach));
		dla.ListIsEnd(true);
		dla.setListner(new DialogListLoader.AttachCallback() {
				
			@Override
			public void returnAttachPos(int pos) {
				// pos indexes ArrayAttach itself. The adapter is rebuilt afterwards so the rows
				// match the shortened list, and the dialog closes once nothing is left.
				ArrayAttach.remove(pos);
				updateImage();
				dla.setAdapter(new AttachmentViewAdapter(PAPA_Activity, ArrayAttach));
				if (ArrayAttach.size()==0){
					dla.dismiss();
				}
			}

			@Override
			public void lastItemOn(int countItemToUpdate) {
			}
		});
	}
	/**
	 * A long press clears all attachments and returns true to consume the event only when there is
	 * something to clear. With an empty list it returns false, so normal long-click handling goes
	 * on.
	 */
	private void init() {
		 
	  //clear button
		setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if (ArrayAttach.size()!=0){
					clearArray();
					return true;
				}
				return false;
			}
		});
      setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//show Menu
			Integer TH = Settings.getIntFromPref(PAPA_Activity, "STYLE_APP");
			// Falls back to MainTheme when no style preference is stored.
			if (TH==null){TH=R.style.MainTheme;}
			if (PAPA_Activity==null) return;
			if (ArrayAttach.size()<max){
			final Dialog dialog = lib.GetCenterDialog(PAPA_Activity,true,0);
	        Resources RM = getResources();
			// Icons and actions are keyed by the visible label, so each row finds its icon and
			// click handler by its text. The "view" key includes the count, such as "(3)", and has
			// to be built exactly as it is in arrayS.
			Map<String,Integer> Drawables = new HashMap<String, Integer>();
			 Drawables.put(RM.getString(R.string.dialog_add_photo_from_galary), R.drawable.ic_attach_galery);
			 Drawables.put(RM.getString(R.string.dialog_add_photo), R.drawable.ic_attach_photo);
			 Drawables.put(RM.getString(R.string.dialog_add_audio), R.drawable.ic_attach_audio);
			 Drawables.put(RM.getString(R.string.dialog_add_video), R.drawable.ic_attach_video);
			 Drawables.put(RM.getString(R.string.dialog_add_doc)   , R.drawable.ic_attach_doc);
			 Drawables.put(RM.getString(R.string.dialog_add_poll)  , R.drawable.ic_attach_poll);
			 Drawables.put(RM.getString(R.string.dialog_add_view_need)+" ("+ArrayAttach.size()+")" , R.drawable.ic_attach_show_all);
			
			Map<String,View.OnClickListener> clickers = new HashMap<String, View.OnClickListener>();
			clickers.put(RM.getString(R.string.dialog_add_photo_from_galary), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogGallery();
					dialog.dismiss();
				}
			});
			clickers.put(RM.getString(R.string.dialog_add_photo), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PhotoDialog();
					dialog.dismiss();
				}
			});
			clickers.put(RM.getString(R.string.dialog_add_audio), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					audioDialog();
					dialog.dismiss();
				}
			});
			clickers.put(RM.getString(R.string.dialog_add_video), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					VideoDialog();
					dialog.dismiss();
				}
			});
			clickers.put(RM.getString(R.string.dialog_add_doc), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DocDialog();
					dialog.dismiss();
				}
			});

			clickers.put(RM.getString(R.string.dialog_add_poll), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pollDialog();
					dialog.dismiss();
				}
			});	
			clickers.put(RM.getString(R.string.dialog_add_view_need)+" ("+ArrayAttach.size()+")", new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AttachmentDialog();
					dialog.dismiss();
				}
			});	
	        String[] arrayS; 
	        // With no content description the poll entry is offered; with any content description
	        // it is left out. The "view attachments" entry appears only when the list is
	        // non-empty.
	        if (getContentDescription()==null){
				arrayS = new String[]{
					RM.getString(R.string.dialog_add_photo_from_galary),
					RM.getString(R.string.dialog_add_photo),
					RM.getString(R.string.dialog_add_audio),
					RM.getString(R.string.dialog_add_video),
					RM.getString(R.string.dialog_add_doc),
					RM.getString(R.string.dialog_add_poll)
			       };
				if (ArrayAttach.size()!=0){
					arrayS = new String[]{
							RM.getString(R.string.dialog_add_photo_from_galary),
							RM.getString(R.string.dialog_add_photo),
							RM.getString(R.string.dialog_add_audio),
							RM.getString(R.string.dialog_add_video),
							RM.getString(R.string.dialog_add_doc),
							RM.getString(R.string.dialog_add_poll),
							RM.getString(R.string.dialog_add_view_need)+" ("+ArrayAttach.size()+")"
					       };
				}
        	}else{
        		arrayS = new String[]{
    					RM.getString(R.string.dialog_add_photo_from_galary),
    					RM.getString(R.string.dialog_add_photo),
    					RM.getString(R.string.dialog_add_audio),
    					RM.getString(R.string.dialog_add_video),
    					RM.getString(R.string.dialog_add_doc)
    			       };
    			if (ArrayAttach.size()!=0){
    				arrayS = new String[]{
    						RM.getString(R.string.dialog_add_photo_from_galary),
    						RM.getString(R.string.dialog_add_photo),
    						RM.getString(R.string.dialog_add_audio),
    						RM.getString(R.string.dialog_add_video),
    						RM.getString(R.string.dialog_add_doc),
    						RM.getString(R.string.dialog_add_view_need)+" ("+ArrayAttach.size()+")"
    				       };
    			}
        	}
			
			dialog.setContentView(R.layout.dialog_attach);
		    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		    View vi = dialog.findViewById(R.id.root);
		    AQuery aq = new AQuery(vi);
		    lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.gravity=Gravity.BOTTOM;
			dialog.getWindow().setAttributes(lp);
			dialog.getWindow().setWindowAnimations(R.style.BottomDialogAnimation);
			
			// Rows are the layout ids txtN, layN and imN with N starting at 1, found by name
			// through getIdentifier; row N shows arrayS[N-1].
			for (int i = 0; i < arrayS.length; i++) {
				TextView txt = (TextView)vi.findViewById(RM.getIdentifier("txt"+(i+1), "id", PAPA_Activity.getPackageName()));
				View view   = (View)vi.findViewById(RM.getIdentifier("lay"+(i+1), "id", PAPA_Activity.getPackageName()));
				view.setVisibility(View.VISIBLE);
				ImageView im = (ImageView)vi.findViewById(RM.getIdentifier("im"+(i+1), "id", PAPA_Activity.getPackageName()));
				im.setImageDrawable(lib.applyColorFilter(PAPA_Activity, Drawables.get(arrayS[i]),R.attr.icon_color_activ));
				txt.setText(arrayS[i]);
				view.setOnClickListener(clickers.get(arrayS[i]));
			}
			// Unused slots up to 7 are hidden: the seventh is GONE, and the others stay INVISIBLE
			// so they keep their space. For example, 5 entries leave lay6 invisible and lay7 gone.
			for (int i = arrayS.length; i < 7; i++) {
				View view   = (View)vi.findViewById(RM.getIdentifier("lay"+(i+1), "id", PAPA_Activity.getPackageName()));
				if (i+1==7){
					view.setVisibility(View.GONE);
				}else{
					view.setVisibility(View.INVISIBLE);
				}
			}
			dialog.show();
		}
		else{
			// When the list is full, the removal list opens so the user can make room, and a toast
			// shows the limit.
			AttachmentDialog();
			Toast.makeText(PAPA_Activity, getResources().getString(R.string.max_attach_size)+max+" ", Toast.LENGTH_LONG).show();
		}
		}
	  });
	}
	public void setActivity(Activity activity){
		PAPA_Activity=activity;
	}
	/**
	 * Builds one "type+owner_id_id" string per attachment, in list order. For example, a photo
	 * with owner 5, pid 7 and key "k" gives "photo5_7_k"; an empty or null photo key is left out.
	 * A type matched by no branch, such as messageArray, yields an empty string.
	 */
	public ArrayList<String> getAttachmentArray(){
		ArrayList<String> AS = new ArrayList<String>();
		for (int i = 0; i < ArrayAttach.size(); i++) {
			Attachment attach = ArrayAttach.get(i);
			String att = "";
			if (attach.type.compareTo("audio")==0){
				 att = attach.type+(attach.audio.owner_id)+"_"+attach.audio.aid;
			}
			if (attach.type.compareTo("video")==0){
				 // The video access key is appended whenever it is non-null, even if empty.
				 att = attach.type+(attach.video.owner_id)+"_"+attach.video.vid+(attach.video.access_key==null?"":("_"+attach.video.access_key));
			}
			if (attach.type.compareTo("photo")==0){
				String text="";
				if (attach.photo.access_key!=null){
					if (attach.photo.access_key.length()!=0){
						text="_"+attach.photo.access_key;
					}
				}
				 att = attach.type+(attach.photo.owner_id)+"_"+attach.photo.pid+text;
			}
			if (attach.type.compareTo("doc")==0){
				 att = attach.type+(attach.document.owner_id)+"_"+attach.document.did;
			}
			if (attach.type.compareTo("poll")==0){
				 att = attach.type+(attach.poll.owner_id)+"_"+attach.poll.id;
				}
			if (attach.type.compareTo("wall")==0){
				// A repost uses the copied owner and post ids. When copy_owner_id is 0 the post's
				// own ids are used, so from_id 3 and id 9 give "wall3_9".
				long owner = attach.wallMessage.copy_owner_id;
				long owner_id = attach.wallMessage.copy_post_id;
				if (owner==0){
					owner = attach.wallMessage.from_id;
					owner_id = attach.wallMessage.id;
				}
				 att = attach.type+owner+"_"+owner_id;
			}
			AS.add(att);
		}
		return AS;
	}
	/**
	 * Sends the file as a multipart POST under the part name "photo"; baseRequest parses the
	 * reply.
	 */
	private JSONObject uploadImage(String url, File img) throws Exception {
				HttpPost post = new HttpPost(url);
					MultipartEntity reqEntity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					FileBody fileBody = null;
					fileBody = new FileBody(img, "images/jpeg");
					reqEntity.addPart("photo", fileBody);
					post.setEntity(reqEntity);
					JSONObject ret = baseRequest(post);
					return ret;
	}
	/**
	 * Executes the request and reads the whole body line by line, joined with the platform line
	 * separator, then parses it as one JSON object. The reader is closed in finally even when
	 * parsing throws.
	 */
	private JSONObject baseRequest(HttpUriRequest request) throws Exception {
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = null;

		response = client.execute(request);


		BufferedReader rd = null;
		try {
			rd = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));

			String line = "";
			StringBuffer sb = new StringBuffer();

			final String NL = System.getProperty("line.separator");
			while ((line = rd.readLine()) != null) {
				sb.append(line + NL);
			}

			return new JSONObject(sb.toString());
		} finally {
			if (rd != null) {
				rd.close();
			}
		}
	}
	/**
	 * Resolves a content Uri to a file path from the MediaStore DATA column of the first row;
	 * returns null when the query gives no cursor.
	 */
	public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = PAPA_Activity.managedQuery(uri, projection ,null, null, null);
        if(cursor!=null)
        {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return null;
    }
	/**
	 * Uploads the Uris one after another. For each file it updates the "n of total" message,
	 * requests an upload server, uploads, saves and adds the saved photos. Any exception stops the
	 * remaining files and only dismisses the dialog.
	 */
	public void putMassUri(final ArrayList<Uri> imageUris, final int Code, final long user_id, final long group_id){
		final ProgressDialog dialog = new ProgressDialog(PAPA_Activity);
		dialog.setTitle("");
			dialog.setMessage(getResources().getString(R.string.info_mass_dialog_uploading));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setIndeterminate(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Thread TH = new Thread(){

				@Override
				public void run() {
					try {
					for (int jk=0; jk<imageUris.size(); jk++) {						
					Uri currImageURI = imageUris.get(jk);
					final int qq = jk;
						PAPA_Activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// qq is a final copy of the loop index so the Runnable can read
								// it; it is shown 1-based, for example "2 of 5".
								dialog.setMessage(String.format(getContext().getString(R.string.uploading_more_one_files), (qq+1), imageUris.size()));
							}
						});
						String server="";
						 ManagerAPI.api(PAPA_Activity).getAlbums(Constants._account.getID(PAPA_Activity));
						
						// said is passed as the album id to the IMAGE_SERVER calls.
						long said=-1;
						if (Code==MESSAGE_SERVER){
							server = ManagerAPI.api(PAPA_Activity).photosGetMessagesUploadServer();	
						}else if (Code==IMAGE_SERVER){
							server = ManagerAPI.api(PAPA_Activity).photosGetUploadServer(said, group_id);	
						}else{
							server = ManagerAPI.api(PAPA_Activity).photosGetWallUploadServer(user_id, group_id);
						}
						// A content Uri is turned into a path with getPath; any other Uri uses its
						// own path.
						JSONObject o = ActivityMainScreen.uploadImageNew(PAPA_Activity, dialog, server, new File("content".equals(currImageURI.getScheme()) ? getPath(currImageURI) : currImageURI.getPath()));	
						String serverme = o.getString("server");
						String photo="";
						// An IMAGE_SERVER upload returns its photos under photos_list; the other
						// targets return photo. Both also return server and hash, which the save
						// call needs.
						if (Code==IMAGE_SERVER){
							photo = o.getString("photos_list");
						}else{
							photo = o.getString("photo");
						}
						String hash = o.getString("hash");
						// Waits 1500 ms after the upload before calling save.
						SystemClock.sleep(1500);
						ArrayList<Photo> ap=null;	
						if (Code==MESSAGE_SERVER){
							 ap = ManagerAPI.api(PAPA_Activity).saveMessagesPhoto(serverme, photo, ""+hash);
						}else if (Code==IMAGE_SERVER){
							ap = ManagerAPI.api(PAPA_Activity).photosSave(serverme, photo, said, group_id, ""+hash, "");
						}else{
							 ap = ManagerAPI.api(PAPA_Activity).saveWallPhoto(serverme, photo, ""+hash, user_id, group_id);
						}
					        // Each saved photo is wrapped here but added on the UI thread, because
					        // AddToArray changes the view.
					        for (int i=0; i<ap.size(); i++){
					        	Attachment attach = new Attachment();
								attach.type="photo";
								attach.photo=ap.get(i);
					        	PAPA_Activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										AddToArray(attach);
									}
								});
					        }
					}
					dialog.dismiss();
					
				} catch (Exception e) {
					dialog.dismiss();
				}
					super.run();
					
				}};
				TH.setDaemon(true);
				TH.start();
	}
	/**
	 * Single-file version of putMassUri. It returns at once without a host Activity, and it shows
	 * a read-error toast only for IOException; other failures just dismiss the dialog.
	 */
	public void putUri(final Uri currImageURI, final int Code, final long user_id, final long group_id){

		if (PAPA_Activity==null) return;
		final ProgressDialog dialog = new ProgressDialog(PAPA_Activity);
			dialog.setTitle("");
			dialog.setMessage(getResources().getString(R.string.info_dialog_uploading));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setIndeterminate(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Thread TH = new Thread(){
				

				@Override
				public void run() {
					try {
						String server="";
						ManagerAPI.api(PAPA_Activity).getAlbums(Constants._account.getID(PAPA_Activity));
						long said=-1;
						if (Code==MESSAGE_SERVER){
							server = ManagerAPI.api(PAPA_Activity).photosGetMessagesUploadServer();	
						}else if (Code==IMAGE_SERVER){
							server = ManagerAPI.api(PAPA_Activity).photosGetUploadServer(said, group_id);	
						}else{
							server = ManagerAPI.api(PAPA_Activity).photosGetWallUploadServer(user_id, group_id);
						}
						
						JSONObject o = ActivityMainScreen.uploadImageNew(PAPA_Activity, dialog, server, new File("content".equals(currImageURI.getScheme()) ? getPath(currImageURI) : currImageURI.getPath()));	
						String serverme = o.getString("server");
						String photo="";
						if (Code==IMAGE_SERVER){
							photo = o.getString("photos_list");
						}else{
							photo = o.getString("photo");
						}
							String hash = o.getString("hash");
							// Same 1500 ms pause between upload and save as in putMassUri.
							sleep(1500);
							ArrayList<Photo> ap=null;
							if (Code==MESSAGE_SERVER){
								 ap = ManagerAPI.api(PAPA_Activity).saveMessagesPhoto(serverme, photo, ""+hash);
							}else if (Code==IMAGE_SERVER){
								ap = ManagerAPI.api(PAPA_Activity).photosSave(serverme, photo, said, group_id, ""+hash, "");
							}else{
							ap = ManagerAPI.api(PAPA_Activity).saveWallPhoto(serverme, photo, ""+hash, user_id, group_id);
							}
							for (int i=0; i<ap.size(); i++){
								Attachment attach = new Attachment();
								attach.type="photo";
								attach.photo=ap.get(i);
					        	PAPA_Activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										AddToArray(attach);
									}
								});
							}
					    dialog.dismiss();    
						
					} catch (MalformedURLException e) {
						if (dialog!=null)
						dialog.dismiss();
						e.printStackTrace();
					} catch (IOException e) {
						if (PAPA_Activity!=null)
					PAPA_Activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {	
							lib.showSuperToast(PAPA_Activity, getContext().getString(R.string.error_read_file));
								}
					});
						if (dialog!=null)
						dialog.dismiss();
						e.printStackTrace();
					} catch (JSONException e) {
						if (dialog!=null)
						dialog.dismiss();
						e.printStackTrace();
					} catch (KException e) {
						if (dialog!=null)
						dialog.dismiss();
						e.printStackTrace();
					}catch (Exception e) {
						if (dialog!=null)
						dialog.dismiss();
						e.printStackTrace();
					}
					super.run();
				}
			};
			TH.setDaemon(true);
			TH.start();
		}
	/**
	 * Returns the live list, so changes made by the caller affect this button's state without
	 * redrawing the icon.
	 */
	public ArrayList<Attachment> getAttachOnly(){
		return ArrayAttach;
	}
	/**
	 * Builds space-prefixed web links for audio, video, photo and doc items, without access keys;
	 * any other type adds a single space. Two photos give " <link1> <link2>".
	 */
	public String getCommentAttach(){
		String res="";
		for (int i = 0; i < ArrayAttach.size(); i++) {
			Attachment attach = ArrayAttach.get(i);
			String att = " ";
			if (attach.type.compareTo("audio")==0){
				att+="http://vk.com/audio"+(attach.audio.owner_id)+"_"+attach.audio.aid;
			}
			if (attach.type.compareTo("video")==0){
				att+="http://vk.com/video"+(attach.video.owner_id)+"_"+attach.video.vid;
			}
			if (attach.type.compareTo("photo")==0){
				att+="http://vk.com/photo"+(attach.photo.owner_id)+"_"+attach.photo.pid;
			}
			if (attach.type.compareTo("doc")==0){
				att+="http://vk.com/doc"+(attach.document.owner_id)+"_"+attach.document.did;
			}
			res+=att;
		}
		return res;
	}
	public void setMax(int max){
		this.max=max;
	}
	@Override
	public void send(int Recipient, Object Data) {
		// 0: images picked in the gallery
		if (Recipient==0){
			
			Uri[] ASA = (Uri[])Data;
				if (ASA==null) {UnReg(); return;}
				if (ASA.length==0) {UnReg(); return;}
			if (ASA.length==1){
				Uri currImageURI = ASA[0];
				if (CurrentType==WALL_SERVER){
				if (!isGroup){
					putUri(currImageURI, CurrentType, uid, 0L);
				}else{
					putUri(currImageURI, CurrentType, 0L, uid);
				}
				}
				if (CurrentType==MESSAGE_SERVER)
				putUri(currImageURI, CurrentType,    0L, 0L);
			}else{
				ArrayList<Uri> AURI = new ArrayList<Uri>();
				for (Uri uri:ASA){
					AURI.add(uri);
				}
				if (CurrentType==WALL_SERVER){
					if (!isGroup){
						putMassUri(AURI, CurrentType, uid, 0L);
					}else{
						putMassUri(AURI, CurrentType, 0L, uid);
					}
				}
				if (CurrentType==MESSAGE_SERVER)
				putMassUri(AURI, CurrentType,    0L, 0L);
			}
			UnReg();
		}
		
	}
	@Override
	public void Reg() {
		RecipientsManager.getInstance().RegisterRecipient(this);	
	}
	@Override
	public void UnReg() {
		RecipientsManager.getInstance().UnRegisterRecipient(this);	
	}
	/**
	 * Copies the ids into a new list, so later changes to the caller's list do not affect the
	 * attachment. getAttachmentArray produces an empty string for this type.
	 */
	public void AddMessages(ArrayList<Long>Messages) {
		Attachment attach = new Attachment();
		attach.type="messageArray";
		attach.messages = new ArrayList<Long>(Messages);
		AddToArray(attach);
		
	}



}
