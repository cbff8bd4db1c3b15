/*
 * Backs a grid that shows either albums or photos, depending on which list the constructor
 * received; album mode wins in the size and array getters when both are set. setView binds each
 * cell through AQuery: album cells open PhotoActivity on tap and an edit dialog on long press, and
 * photo cells open an image fragment on tap and offer deletion on long press when the owner id
 * matches the current account. Edits and deletions change the local list and call
 * notifyDataSetChanged at once, while the ManagerAPI calls run on daemon threads. Call
 * dissableListners before cells are bound to leave them without listeners.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.fragmenst.Fragment_image_view;
import com.sydatec.vk.interfaces.GridBaseAdapter;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.PhotoActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Album;
import vk.api.Group;
import vk.api.KException;
import vk.api.Photo;

public class AlbumAdapter_GridActiv extends GridBaseAdapter {
	ArrayList <Album> ArrayAlbum;
	ArrayList <Photo> PhotoArray;  
	Group CG;
	
	/**
	 * Cleared by dissableListners; setView reads it on every bind, so cells bound afterwards get
	 * no click or long-click listeners.
	 */
	boolean enableListners = true;
	public AlbumAdapter_GridActiv(Activity activity,final ArrayList <Album> ArrayAlbum,final ArrayList <Photo> PhotoArray,Group CG){
		// A null activity returns early and leaves every field null.
		if(activity==null)return;
		// topElementCount is inherited from GridBaseAdapter and is taken from a resource integer.
		topElementCount = activity.getResources().getInteger(R.integer.user_in_row) ;
		this._Activity=activity;	
		// Both lists are copied, so removals made here do not change the caller's lists.
		if(ArrayAlbum!=null)this.ArrayAlbum = new ArrayList <Album>(ArrayAlbum);
		if(PhotoArray!=null)this.PhotoArray = new ArrayList <Photo>(PhotoArray);
		this._Inflater=LayoutInflater.from(_Activity);	
		this.CG = CG;
	}
	
	/**
	 * Starts itself as a daemon thread from its constructor, so creating an instance is enough to
	 * send the delete request.
	 */
	private class deleteAlbum extends Thread{
		long aid; 
		Dialog dialog;
		public deleteAlbum(long aid,Dialog dialog){
			this.dialog =dialog;
			this.aid = aid;
			this.setDaemon(true);
			this.start();
		}
		@Override
		public void run() {
			try {
				ManagerAPI.api(_Activity).deleteAlbum(aid);
				// The dismiss is reached only if deleteAlbum returns without throwing; on any
				// caught exception the dialog stays open.
				dialog.dismiss();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (KException e) {
				e.printStackTrace();
			}
		}
		
	}
	

	/**
	 * The privacy values are sent as decimal strings, so spinner position 2 becomes "2"; the
	 * dialog is dismissed only after editAlbum returns normally.
	 */
	public void updateAlbum(final long aid, final String title, final String desc, final int privacy, final int commentPrivacy,final Dialog dialog){
		Thread TH = new Thread(){
			@Override
			public void run() {
				try {
					ManagerAPI.api(_Activity).editAlbum(aid, title, ""+privacy, ""+commentPrivacy, desc);
					dialog.dismiss();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (KException e) {
					e.printStackTrace();
				}
			
			}
		};
		TH.setDaemon(true);
		TH.start();
	}
	private class Remove extends Thread{
		Photo photo;
		public Remove(Photo photo){
			this.photo=photo;
			this.setDaemon(true);
			this.start();
		}
		@Override
		public void run() {
			try {
				// owner_id is held as a string and parsed to a long here; a parse or network
				// failure is swallowed by the catch.
				ManagerAPI.api(_Activity).deletePhoto(Long.parseLong(photo.owner_id), photo.pid);
			} catch (Exception e) {}
			// No Runnable was given to this thread, so super.run() does nothing.
			super.run();
		}		
	}

	@Override
	public Object getItem(int i) {return null;}

	@Override
	public long getItemId(int arg0) {return 0;}

	@Override
	public int getArraySize() {
		int size=0;
		if(ArrayAlbum!=null){
			if (ArrayAlbum.size()!=0)
				size = ArrayAlbum.size();			
		}else{
			if (PhotoArray.size()!=0)
				size = PhotoArray.size();	
		}	
		return size;
	}

	@Override
	public View initView(int arg0) {
		View vi = _Inflater.inflate(R.layout.adapter_image_shadow, null);
		return vi;
	}

	@Override
	public void setView(View arg0, final int position) {
		AQuery aq=new AQuery(arg0);
		
		if(ArrayAlbum!=null){
			final Album ca=ArrayAlbum.get(position);
			if(enableListners)aq.longClicked(new  	EditAlbum(ca));
			if(enableListners)aq.clicked(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
					Intent myIntent;
					myIntent = new Intent(_Activity,PhotoActivity.class);
					myIntent.putExtra("title", ca.title);
					myIntent.putExtra("uid", ca.owner_id);
					myIntent.putExtra("aid", ca.aid);
					myIntent.putExtra("Group", CG);
					_Activity.startActivity(myIntent);
				}
			}); 		
			
			// Prefers the large preview URL and falls back to URL when URL_big is null.
			aq.id(R.id.PreviewImage).image(ca.URL_big==null?ca.URL:ca.URL_big,false,true,0,0,null,R.anim.fadein);
			// An empty title hides the caption view instead of showing a blank one.
			if(ca.title.length()!=0){
				aq.id(R.id.item_video_title).text(ca.title);
				aq.id(R.id.item_video_title).visible();
			} else aq.id(R.id.item_video_title).gone();
			
		}
		if(PhotoArray!=null){
			// If owner_id cannot be parsed, ID stays 0 and the catch keeps the bind going.
			Long ID = (long) 0;
			try {
			ID = Long.parseLong(PhotoArray.get(position).owner_id);}catch(Exception e){}
			if(ID!=null)
				if(ID.equals(Constants._account.getID(_Activity))||ID.equals(0))
					if(enableListners)aq.longClicked(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {	
							 android.app.AlertDialog.Builder ad=new android.app.AlertDialog.Builder(_Activity); 
							 ad.setTitle(_Activity.getResources().getString(R.string.alb_del_photo_head));
							 ad.setMessage(_Activity.getResources().getString(R.string.alb_del_photo_body));  
							 ad.setPositiveButton(_Activity.getResources().getString(R.string.alb_del_photo_yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int arg1) {
										// The server delete starts before the local removal;
										// position is the one captured when this cell was bound.
										new Remove(PhotoArray.get(position));
										PhotoArray.remove(position);
										notifyDataSetChanged();
									dialog.dismiss();
								}
							});
							   
							 ad.setNegativeButton(_Activity.getResources().getString(R.string.alb_del_photo_no), new DialogInterface.OnClickListener() {
								 @Override
								 public void onClick(DialogInterface dialog, int arg1) {
									 dialog.dismiss();
								 }
							 });
							 ad.setCancelable(true);
							 ad.create().show();
							// Returns false, so the long press is not reported as consumed.
							return false;
						}
					
					});
			if(enableListners)aq.clicked(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					
					// The fragment receives the adapter's own PhotoArray list together with the
					// tapped position.
					Fragment_image_view im=Fragment_image_view.newInstance(position);
					im.setGroup(CG);
					im.KnowArray(PhotoArray);	
					// The cast requires the hosting activity to be a FragmentActivity.
					FragmentManager fm =((FragmentActivity) _Activity).getSupportFragmentManager();
					FragmentTransaction fTrans = fm.beginTransaction();
					// When the layout has no flexLay container, the transaction adds nothing but
					// is still pushed to the back stack.
					if(_Activity.findViewById(R.id.flexLay)!=null)
					  fTrans.replace(R.id.flexLay, im, "image");
					fTrans.addToBackStack(null);
					fTrans.commit();
				}
				});	
			Photo ca=PhotoArray.get(position);
			aq.id(R.id.PreviewImage).image(lib.getOptimalPhoto(ca),false,true,0,0,null,R.anim.fadein);
			if(ca.phototext.length()!=0){
				aq.id(R.id.item_video_title).text(ca.phototext);
				aq.id(R.id.item_video_title).visible();
			} else aq.id(R.id.item_video_title).gone();
		}
	}
	private class EditAlbum implements View.OnLongClickListener{
		Album CA;
		public EditAlbum(Album CA){
			this.CA= CA;
		}
		@Override
		public boolean onLongClick(View v) {
			// Opens the shared add-album dialog in edit mode, filled from the pressed album.
			final Dialog dialog = lib.GetCenterDialog(_Activity,true,0); 
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {	
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Code 25 goes out on every dismissal and pairs with the 24 sent when the
					// dialog opens.
					RecipientsManager.getInstance().SendToRecipient(25, null);	
				}
			});	  			   	
			RecipientsManager.getInstance().SendToRecipient(24, null);	  	 
			dialog.getWindow().setWindowAnimations(R.style.FadeDialogAnimation);
			dialog.setContentView(R.layout.dialog_add_album);
			final View progView = dialog.findViewById(R.id.dialog_progress);
			final TextView headView = (TextView)dialog.findViewById(R.id.dialog_head);
			headView.setText(_Activity.getResources().getString(R.string.alb_edit));
			final View okView = dialog.findViewById(R.id.dialog_ok);
			final View delView = dialog.findViewById(R.id.dialog_delete_album);
			delView.setVisibility(View.VISIBLE);
			final View cancelView = dialog.findViewById(R.id.dialog_cancel);
			final Spinner priv=(Spinner) dialog.findViewById(R.id.dialog_private);
			// Spinner positions map one-to-one onto the stored privacy values, so privacy 1
			// selects the second entry.
			priv.setSelection((int) CA.privacy);
			final Spinner cpriv=(Spinner) dialog.findViewById(R.id.dialog_comment_private);
			cpriv.setSelection((int) CA.comment_privacy);
			final EditText TE = (EditText) dialog.findViewById(R.id.dialog_edit_title);					
			TE.setText(CA.title);
			final EditText DE = (EditText) dialog.findViewById(R.id.dialog_edit_desc);
			DE.setText(CA.description);
			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			delView.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					Toast.makeText(_Activity, _Activity.getResources().getString(R.string.long_tap_to_del), Toast.LENGTH_LONG).show();
				}
			});
			// Deletion needs a long press; a plain tap on the delete view only shows a hint toast.
			delView.setOnLongClickListener(new View.OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {
				
					// The album leaves the local list at once, whatever the server later answers.
					new deleteAlbum(CA.aid,dialog);
						ArrayAlbum.remove(CA);
						notifyDataSetChanged();
					return true;
				}
			});
			okView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty title is ignored and the dialog stays as it is.
					if(!TE.getText().toString().equals("")){
						TE.setActivated(false);
						DE.setActivated(false);								
						updateAlbum(CA.aid,TE.getText().toString(),DE.getText().toString(),priv.getSelectedItemPosition(),cpriv.getSelectedItemPosition(),dialog);
						// The album object is updated before the server replies, and the progress
						// view stays visible until updateAlbum's thread dismisses the dialog.
						CA.title =TE.getText().toString();
						CA.description =DE.getText().toString();
						CA.comment_privacy = cpriv.getSelectedItemPosition();
						CA.privacy = priv.getSelectedItemPosition();
						notifyDataSetChanged();
						progView.setVisibility(View.VISIBLE);
						headView.setVisibility(View.GONE);
					}
				}
			});	
			dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.show();
		
			return true;
		}
		
	}

	@Override
	public ArrayList <?> getArray() {
		// Callers get the live internal list: the album list if set, otherwise the photo list.
		return ArrayAlbum!=null?ArrayAlbum:PhotoArray; 
	}
	public void dissableListners(){
		enableListners = false;
	}
}
