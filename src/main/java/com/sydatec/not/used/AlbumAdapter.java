/*
 * Feeds a grid or list with either album tiles or photo tiles, depending on which list the
 * constructor receives; when both are given, getView binds album data and then photo data onto the
 * same view. Each tile loads its preview through AQuery, following the CACHE_LEVEL_IMAGE
 * preference. A tapped album tile opens PhotoActivity and a long-pressed one opens an edit dialog.
 * A tapped photo tile opens an image fragment, and the user's own photos can be deleted with a
 * long press. Server calls run on daemon threads, while the local list is changed and redrawn at
 * once without waiting for the request.
 */
package com.sydatec.not.used;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.fragmenst.Fragment_image_view;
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

public class AlbumAdapter extends BaseAdapter {

	/**
	 * Null when the adapter shows photos; getCount and getView test it to decide whether album
	 * mode is active.
	 */
	ArrayList<Album> ArrayAlbum;
 	Activity _Activity;
 	LayoutInflater _Inflater;
 	/**
 	 * Null when only albums are given; counted only when ArrayAlbum is null.
 	 */
 	ArrayList<Photo> PhotoArray;
    /**
     * Handed unchanged to PhotoActivity as the "Group" extra and to the image fragment through
     * setGroup.
     */
    Group CG;
 	
 	/**
 	 * Both lists are copied, so removals made here do not touch the caller's lists, and a null
 	 * argument leaves its field null, which selects the display mode.
 	 */
 	public AlbumAdapter(FragmentActivity Activity, ArrayList<Album> ArrayAlbum,
 			ArrayList<Photo> photos,Group TM) {
 		_Activity = Activity;
 		if(ArrayAlbum!=null)
			this.ArrayAlbum= new ArrayList<vk.api.Album>(ArrayAlbum);
 		if(photos != null)
 			this.PhotoArray=new ArrayList<vk.api.Photo>(photos);
 		_Inflater = LayoutInflater.from(_Activity);
 		CG = TM;
 	}
 	
 	public int getCount() {
 		// Album count takes priority; the photo count is used only when no album list was given.
 		return ArrayAlbum!=null?ArrayAlbum.size():PhotoArray.size();
 	}
 	
 	public Object getItem(int pos) {
 		return null;
 	}
 	
  	public long getItemId(int pos) {
 		return 0;
 	}
 	
 	public View getView(final int pos, View vi, ViewGroup parent) {
 		if (vi == null) {
 			// A recycled view is reused as it is, and its text, image and click listeners are set
 			// again below on every call.
 			vi = _Inflater.inflate(R.layout.image_adapter, null);
 		}
 		
 		final int position=pos;
 		
 		AQuery aq = new AQuery(vi);
 		Bitmap b;
 		if(ArrayAlbum!=null){
 			final Album ca=ArrayAlbum.get(pos);
 			aq.longClicked(new EditAlbum(ca));
 			aq.clicked(new OnClickListener() {
 				
 				@Override
 				public void onClick(View v) {
 					Intent myIntent = new Intent(_Activity, PhotoActivity.class);
 					myIntent.putExtra("title", ca.title);
 					myIntent.putExtra("uid", ca.owner_id);
 					myIntent.putExtra("aid", ca.aid);
 					myIntent.putExtra("Group", CG);
 					_Activity.startActivity(myIntent);
 				}
 			});
 			
 			// Prefers the big URL and falls back to the normal one; a bitmap already in AQuery's
 			// memory cache is shown directly, without the fade animation.
 			b = (aq.getCachedImage(ca.URL_big == null ? ca.URL : ca.URL_big));
 			// With level 1 the image is kept in both memory and file cache, with level 0 only in
 			// the file cache, and with any other value in neither.
 			final int cache_level=  Settings.getIntFromPref(_Activity, "CACHE_LEVEL_IMAGE", 1);
 			if (b == null)  {
 				aq.id(R.id.PreviewImage).image((ca.URL_big==null?ca.URL:ca.URL_big),
 						cache_level==1, (cache_level==0 || cache_level == 1), 0, 0, null, R.anim.fadein);
 			} else  {
 				aq.id(R.id.PreviewImage).image(b);
 			}
 			aq.id(R.id.item_video_title).text(ca.title);
 		}
 		
 		if(PhotoArray!=null){
 			// A missing or unparsable owner_id leaves the id at 0.
 			Long ID=0L;
 			try {
				ID=Long.parseLong(PhotoArray.get(pos).owner_id);
			} catch (Exception e1) {
				ID=0L;
			}
 			// The delete long-press is attached only when the photo's owner id matches the current
 			// account.
 			if (ID!=null && (ID.equals(Constants._account.getID(_Activity))||ID.equals(0))) {
 				aq.longClicked(new OnLongClickListener() {
 					
 					@Override
 					public boolean onLongClick(View v) {
 						AlertDialog.Builder ad = new AlertDialog.Builder(_Activity);
 						ad.setTitle(_Activity.getResources().getString(R.string.alb_del_photo_head));
 						ad.setMessage(_Activity.getResources().getString(R.string.alb_del_photo_body));
 						ad.setPositiveButton(_Activity.getResources().getString(R.string.alb_del_photo_yes), new DialogInterface.OnClickListener() {
							
 							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The server delete runs in the background while the photo is
								// dropped from the local list immediately, at the position
								// captured when this view was bound.
								new Remove(PhotoArray.get(position));
								PhotoArray.remove(position);
								notifyDataSetChanged();
								dialog.dismiss();
							}
						});
 						ad.setNegativeButton(_Activity.getResources().getString(R.string.alb_del_photo_no), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
 						ad.setCancelable(true);
 						ad.create().show();
 						return false;
 					}
 				});
 			}
 			aq.clicked(new OnClickListener() {
 				
 				@Override
 				public void onClick(View v) {
 					// The fragment receives the tapped index together with the adapter's current
 					// photo list.
 					Fragment_image_view im = Fragment_image_view.newInstance(pos);
 					im.setGroup(CG);
 					im.KnowArray(PhotoArray);
 					FragmentManager fm=((FragmentActivity) _Activity).getSupportFragmentManager();
 					FragmentTransaction fTrans = fm.beginTransaction();
 					// The fragment is placed only when the activity has a flexLay container, but
 					// the transaction is committed and added to the back stack either way.
 					if(_Activity.findViewById(R.id.flexLay)!=null)
 						fTrans.replace(R.id.flexLay, im, "image");
 					fTrans.addToBackStack(null);
 					fTrans.commit();
 				}
 			});
 			Photo ca=PhotoArray.get(pos);
 			// Preview uses whichever URL lib.getMaximalPhoto picks for this photo.
 			b = (aq.getCachedImage(lib.getMaximalPhoto(ca,_Activity)));
 			final int cache_level=  Settings.getIntFromPref(_Activity, "CACHE_LEVEL_IMAGE", 1);
 			if (b == null)  {
 				// Unlike album tiles, the file cache is used here only at level 0, so level 1
 				// caches in memory only.
 				aq.id(R.id.PreviewImage).image(lib.getMaximalPhoto(ca,_Activity),
 						cache_level==1, cache_level==0, 0, 0, null, R.anim.fadein);
 			} else  {
 				aq.id(R.id.PreviewImage).image(b);
 			}
 			aq.id(R.id.item_video_title).text(ca.phototext);
 			
 		}
 		return vi;
 	}
	
	/**
	 * Long-press handler for an album tile that opens an edit dialog pre-filled with the album's
	 * privacy, comment privacy, title and description.
	 */
	private class EditAlbum implements OnLongClickListener {
		Album CA;
		
		public EditAlbum(Album album) {
			CA = album;
		}

		@Override
		public boolean onLongClick(View v) {
			final Dialog dialog = lib.GetRightDialog(_Activity,true,320);
			dialog.setContentView(R.layout.dialog_add_album);
			
			final View progView = dialog.findViewById(R.id.dialog_progress);
			final TextView headView = (TextView) dialog.findViewById(R.id.dialog_head);
			headView.setText(_Activity.getResources().getString(R.string.alb_edit));
			final View okView = dialog.findViewById(R.id.dialog_ok);
			final View delView = dialog.findViewById(R.id.dialog_delete_album);
			delView.setVisibility(View.VISIBLE);
			final View cancelView = dialog.findViewById(R.id.dialog_cancel);
			final Spinner priv = (Spinner) dialog.findViewById(R.id.dialog_private);
			// Spinner positions are used directly as the numeric privacy values, and the same
			// positions are sent back when saving.
			priv.setSelection((int)CA.privacy);
			final Spinner cpriv = (Spinner) dialog.findViewById(R.id.dialog_comment_private);
			cpriv.setSelection((int)CA.comment_privacy);
			final EditText TE = (EditText) dialog.findViewById(R.id.dialog_edit_title);
			TE.setText(CA.title);
			final EditText DE = (EditText) dialog.findViewById(R.id.dialog_edit_desc);
			DE.setText(CA.description);
			cancelView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			// A plain tap only shows a hint; deletion needs a long press on this button.
			delView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Toast.makeText(_Activity, _Activity.getResources().getString(R.string.long_tap_to_del), Toast.LENGTH_LONG).show();
				}
			});
			
			delView.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// The background thread dismisses the dialog once the server call returns
					// without an exception, while the album leaves the local list right away.
					new deleteAlbum(CA.aid,dialog);
					ArrayAlbum.remove(CA);
					notifyDataSetChanged();
					return true;
				}
			});
			
			okView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An empty title does nothing. Otherwise the edit is sent, the Album object is
					// updated in place, and the progress view replaces the header until the thread
					// dismisses the dialog.
					if (!TE.getText().toString().equals("")) {
						TE.setActivated(false);
						DE.setActivated(false);
						updateAlbum(CA.aid, TE.getText().toString(),DE.getText().toString(), priv.getSelectedItemPosition(), cpriv.getSelectedItemPosition(), dialog);
						CA.title = TE.getText().toString();
						CA.description = DE.getText().toString();
						CA.comment_privacy=  cpriv.getSelectedItemPosition();
						CA.privacy=	priv.getSelectedItemPosition();
						notifyDataSetChanged();
						progView.setVisibility(View.VISIBLE);	
						headView.setVisibility(View.GONE);
					}	
				}
			});
			
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.height = LayoutParams.WRAP_CONTENT;
	        dialog.show();
			return true;
		}
		
	}
	
	/**
	 * Daemon thread that starts itself in its constructor; on any caught exception it only logs,
	 * and the dialog stays open.
	 */
	private class deleteAlbum extends Thread{
    	long aid;
    	Dialog dialog;
    	public deleteAlbum(long aid,Dialog d){
    		dialog = d;
    		this.aid=aid;
    		setDaemon(true);
    		start();
    	}

		@Override
		public void run() {
			try {
    			ManagerAPI.api(_Activity).deleteAlbum(aid);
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
	 * Sends the album edit with both privacy positions converted to decimal strings; the dialog is
	 * dismissed from the thread only when the call returns without an exception.
	 */
	public void updateAlbum(final long aid, final String title, final String desc,final int privacy3, final int privacy2,final Dialog dialog) {
    	Thread TH = new Thread(){
    		@Override
    		public void run() {
    			try {
					ManagerAPI.api(_Activity).editAlbum(aid, title, privacy3+"", privacy2+"", desc);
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
	
	/**
	 * Self-starting daemon thread that deletes a photo by its parsed owner id and pid; any
	 * exception, including a failed parse, is ignored.
	 */
	private class Remove extends Thread{
		Photo cp;
		
    	public Remove(Photo p) {
    		cp=p;
    		setDaemon(true);
    		start();
		}

		@Override
		public void run() {
			try {
				ManagerAPI.api(_Activity).deletePhoto(Long.parseLong(cp.owner_id), cp.pid);
			} catch (Exception e) {}
			super.run();
		}
    }
	
}
