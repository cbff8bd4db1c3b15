/*
 * Fills a grid with videos through GridBaseAdapter, which asks for the item count, a new cell view
 * and the binding of a cell. Each cell shows a preview, the duration and the title, and a tap
 * opens VideoActivity with the Video serialized under "video". When setAdmin(true) was called
 * before a cell is bound, a long press opens an edit dialog. In that dialog the title and
 * description can be changed, with VideoEdit sent on a background thread. The video can also be
 * deleted by a long press on the delete control and a confirmation, with the Remove thread. In
 * both cases the local list is changed at once without waiting for the server.
 */
package com.sydatec.vk.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.interfaces.GridBaseAdapter;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.VideoActivity;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Video;

public class VideoGridAdapter extends GridBaseAdapter{

	ArrayList<Video> videoList;
	/**
	 * Read only while a cell is bound, so setAdmin affects cells bound after the call.
	 */
	Boolean canDeleteVideo = false;
	
	public VideoGridAdapter(FragmentActivity activity, ArrayList<Video> videoList, int count) {
		super();
		// These fields are declared by GridBaseAdapter and are set here for it to use.
		animate = true;
		_Activity = activity;
		topElementCount = count;
		// Copied, so changes to the caller's list do not reach the grid.
		this.videoList = new ArrayList<Video>(videoList);
		_Inflater = LayoutInflater.from(_Activity);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getArraySize() {
		return videoList.size();
	}

	@Override
	public View initView(int position) {
        // A fresh view is inflated each time and never recycled here.
        View vi=_Inflater.inflate(R.layout.adapter_video_shadow, null);
        return vi;
	}

	@Override
	public void setView(View vi, int position) {
		final Video cv = videoList.get(position);
        // Without admin rights no long-press listener is set, so the edit dialog cannot be opened.
        if (canDeleteVideo)
        vi.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The album dialog layout is reused: its labels become video name and description,
				// and the privacy row is hidden.
				final Dialog dialog = lib.GetRightDialog(_Activity, true, 320);
		        dialog.setContentView(R.layout.dialog_add_album);
		        View root = dialog.findViewById(R.id.root);
		        AQuery aq = new AQuery(root);
		        aq.id(R.id.item_alb_name).text(R.string.vid_name);
		        aq.id(R.id.item_player_songname).text(R.string.vid_desc);
	            dialog.findViewById(R.id.dialog_progress);
	            TextView headView = (TextView) dialog.findViewById(R.id.dialog_head);
	            headView.setText(_Activity.getResources().getString(R.string.vid_edit));
	            View okView = dialog.findViewById(R.id.dialog_ok);
	            View delView = dialog.findViewById(R.id.dialog_delete_album);
	            delView.setVisibility(View.VISIBLE);
	            View cancelView = dialog.findViewById(R.id.dialog_cancel);
	            dialog.findViewById(R.id.dialog_private_lay).setVisibility(View.GONE);
	            final EditText TE = (EditText) dialog.findViewById(R.id.dialog_edit_title);
	            TE.setText(cv.title);
	            final EditText DE = (EditText) dialog.findViewById(R.id.dialog_edit_desc);
	            DE.setText(cv.description);
			    cancelView.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View view) {
			            dialog.dismiss();
			        }
			    });
			    
			    delView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A single tap only shows a hint. Deleting needs a long press and then a
						// confirmation.
						Toast.makeText(_Activity, _Activity.getResources().getString(R.string.long_tap_to_del), Toast.LENGTH_LONG).show();
					}
			    });
			    
			    delView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
			            AlertDialog.Builder ad = new AlertDialog.Builder(_Activity);
			            ad.setTitle(_Activity.getString(R.string.accept_delete_video));
			            ad.setMessage(_Activity.getString(R.string.do_you_accept_delete_video));
			            ad.setPositiveButton(_Activity.getString(R.string.alb_del_photo_yes), new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface d, int which) {
			                	// Remove starts its own thread in its constructor. The item leaves
			                	// the list and the grid at once, and a server failure is only
			                	// printed.
			                	new Remove(cv);
			                	videoList.remove(cv);
			                	notifyDataSetChanged();
			                	dialog.dismiss();
			                	d.dismiss();
			                }
			            });
			            ad.setNegativeButton(_Activity.getString(R.string.alb_del_photo_no), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface d, int which) {
			                	dialog.dismiss();
			                	d.dismiss();
			                }
			            });
			            ad.setCancelable(true);
			            ad.create().show();
						return true;
					}
				});
			    
			    okView.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			            // An empty title does nothing and leaves the dialog open.
			            if (!TE.getText().toString().equals("")) {
			                TE.setActivated(false);
			                DE.setActivated(false);
			                // The request runs on a worker thread. The Video object and the grid
			                // are updated right away.
			                updateAlbum(cv.vid, TE.getText().toString(), DE.getText().toString(), dialog);
			                cv.title = TE.getText().toString();
			                cv.description = DE.getText().toString();
			                notifyDataSetChanged();
			            }
			        }

			        private void updateAlbum(final long vid, final String title, final String desc, final Dialog dialog) {
			            Thread TH = new Thread () {
			                @Override
			                public void run() {
			                    try {
			                    	ManagerAPI.api(_Activity).VideoEdit(cv.owner_id, cv.vid, title, desc);
			                        // The dialog is dismissed from the worker thread whether the
			                        // call returns or throws.
			                        dialog.dismiss();
			                    } catch (Exception e) {
			                        e.printStackTrace();
			                        dialog.dismiss();
			                    }
			                    super.run();
			                }
			            };
			            // A daemon thread, so it does not keep the process alive.
			            TH.setDaemon(true);
			            TH.start();
			        }
			    });

			    // Lets the dialog height fit its content.
			    dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
			    dialog.show();
				return true;
			}
		});
        
        AQuery aq = new AQuery(vi);
        aq.clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Video c = cv;
				Intent intent = new Intent(_Activity,VideoActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("video", c);
				intent.putExtras(b);
				_Activity.startActivity(intent);					
			}
		});
        // The large preview is preferred when it is non-null and non-empty. With image_big "" the
        // code falls back to image.
        String s = cv.image_big != null && cv.image_big.length() != 0 ? cv.image_big : cv.image;
        aq.id(R.id.PreviewImage).image(s, false, true, 0, 0, null, R.anim.fadein);
        // The duration is cast to long and formatted by lib.ConstructData.
        aq.id(R.id.duration).text(lib.ConstructData((long)cv.duration));
        aq.id(R.id.item_video_title).text(cv.title);
	}

	@Override
	public ArrayList<?> getArray() {
		return videoList;
	}
	
	/**
	 * Replaces the whole list with a copy of toAdd rather than appending, so callers must pass the
	 * complete list.
	 */
	public void addMore(ArrayList<Video> toAdd) {
		videoList = new ArrayList<Video>(toAdd);
		notifyDataSetChanged();
	}

	public void setAdmin(Boolean adm) {
		canDeleteVideo = adm;
	}
	
    /**
     * A daemon thread that starts itself in its constructor and deletes one video on the server.
     */
    public class Remove extends Thread {
        Video MainVideo;
        public Remove(Video video) {
        	MainVideo = video;
            this.setDaemon(true);
            start();
        }
        @Override
        public void run() {
            try {
            	ManagerAPI.api(_Activity).deleteVideo(MainVideo.vid, MainVideo.owner_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
           super.run();
        }

    }

}
