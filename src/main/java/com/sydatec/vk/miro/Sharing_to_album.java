/*
 * Lets the user pick one of their photo albums and uploads into it the images another app shared
 * to this activity. onCreate stores the shared URI or URIs, then starts an ImageLoad thread that
 * fills the grid with the account's albums. Tapping an album hands the stored URIs to
 * StartDownloadImages, which uploads them in the background and finishes the activity. A button
 * opens a dialog whose CreateAlbum thread makes a new album and then reloads the grid. Each
 * network call runs on a daemon thread and posts its view changes back through runOnUiThread.
 */
package com.sydatec.vk.miro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.sydatec.vk.adapters.AlbumAdapter_GridActiv;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.lib;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;
import org.json.JSONObject;

import vk.api.Album;
import vk.api.Group;
import vk.api.KException;

public class Sharing_to_album extends Activity {
	PullToRefreshGridView ImageGrid;
	AQuery imageQuery;
	/**
	 * Set only for ACTION_SEND_MULTIPLE; for a single shared image imageUri is used instead.
	 * onCreate fills at most one of the two.
	 */
	ArrayList<Uri> imageUris = null; // array of images
	Uri imageUri = null;

	
	/**
	 * Resolves a content URI to a file path by reading the DATA column of the first row of the
	 * media query. Returns null only when the query gives no cursor.
	 */
	public String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    if (cursor != null) {
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        return cursor.getString(column_index);
	    }
	    return null;	
	}
	
	/**
	 * Uploads the images one after another on a daemon thread and closes the activity once all are
	 * saved. The first exception ends the whole batch, so later images are skipped, the activity
	 * stays open and the failure is told.
	 */
	public void StartDownloadImages(final ArrayList<Uri> Auri, final Album album) {
		final ProgressDialog dialog = new ProgressDialog(Sharing_to_album.this);
		// The title is the album name followed by a closing quote taken from the string resource.
		// The dialog starts indeterminate so it shows activity before any upload progress arrives.
		dialog.setTitle(getString(R.string.load_in)+album.title+"\""); dialog.setMessage(getResources().getString(R.string.info_mass_dialog_uploading));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); dialog.setIndeterminate(true);
		dialog.show();
		  
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {
					for(int i=0;i<Auri.size();i++){
						Uri imageUri = (Uri) Auri.get(i);
						
						final int index = i; 
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The index is shown 1-based, so with five images the second pass
								// (i = 1) reads as 2 of 5. The message is posted to the UI thread
								// because this loop runs on the worker.
								dialog.setMessage(String.format(getString(R.string.uploading_more_one_files),index+1,Auri.size()));
								dialog.setProgress(0);
							}
						});
						
			        	// A fresh upload server is requested for each image, bound to the chosen
			        	// album's aid.
			        	String server = ManagerAPI.api(Sharing_to_album.this).photosGetUploadServer(album.aid, 0L);
						// Content URIs go through getPath to find the file; any other scheme, such
						// as file, uses the URI's own path. The progress dialog is passed so the
						// upload can report into it.
						JSONObject json = ActivityMainScreen.uploadImageNew(Sharing_to_album.this, dialog, server, new File("content".equals(imageUri.getScheme()) ? getPath(imageUri) : imageUri.getPath()));
						// The server, photos_list, hash and aid fields from the upload response
						// are passed unchanged to photosSave, which adds the photo to the album.
						String serverme = json.getString("server");
						String photo = json.getString("photos_list");
						String hash = json.getString("hash");
						Long aaid = json.getLong("aid");
						
						sleep(1500);
						ManagerAPI.api(Sharing_to_album.this).photosSave(serverme, photo, aaid, 0L, hash, "");
					}
					
					// finish is posted to the UI thread only after every image has been saved. The
					// dialog itself is dismissed from the worker thread.
					Sharing_to_album.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();		
						}
					});
					
					dialog.dismiss();
				} catch (Exception e) {
					dialog.dismiss();
					runOnUiThread(uploadErrorToast);
					e.printStackTrace();
				}
				super.run();
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored style is applied before super.onCreate and setContentView so the layout
        // inflates with that theme. If none is stored, MainTheme is used.
        Integer stile = Settings.getIntFromPref(this,"STYLE_APP");
        if(stile==null) stile=R.style.MainTheme;
        setTheme( stile );
                
    	super.onCreate(savedInstanceState);
   		setContentView(R.layout.fragment_album_active);
  		
  		Intent m_intent = getIntent();
  		String method = m_intent.getAction();
  		String type = m_intent.getType();
  		
        imageQuery = new AQuery(this);
   		
        Button button = imageQuery.id(R.id.image_create).getButton();
        Drawable draw = lib.applyColorFilter(this, lib.getIntFromTheme(this, R.attr.ic_add_albums),R.attr.head_text_color);
        button.setCompoundDrawablesWithIntrinsicBounds( null, null, draw, null);
     
        ImageGrid  = (PullToRefreshGridView) imageQuery.id(R.id.imageList).getView();
        ActiveTopBar activeTopBar = (ActiveTopBar) imageQuery.id(R.id.activeTopBar).getView();
        lib.setOnScroll(ImageGrid,activeTopBar);
        
        // The column count comes from a resource, so it can differ by screen configuration. The
        // item click handler below uses the same value to map grid positions to albums.
        ImageGrid.getRefreshableView().setNumColumns( getResources().getInteger(R.integer.user_in_row) );
        // Pulling down starts a new ImageLoad, which rebuilds the adapter from a fresh album list.
        // Pulling up does nothing.
        ImageGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {new ImageLoad();}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {}});	
        
        imageQuery.id(R.id.image_create).visible();
        imageQuery.id(R.id.image_create).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The create-album dialog: its progress view and header swap visibility while
                // CreateAlbum runs, and showFailed swaps them back.
                final Dialog dialog = lib.GetRightDialog(Sharing_to_album.this,true,320);
                dialog.setContentView(R.layout.dialog_add_album);
				
				final View progView = dialog.findViewById(R.id.dialog_progress);
				final TextView headView =(TextView) dialog.findViewById(R.id.dialog_head);

				final View okView = dialog.findViewById(R.id.dialog_ok);
				final View cancelView = dialog.findViewById(R.id.dialog_cancel);
               
                final Spinner priv = (Spinner) dialog.findViewById(R.id.dialog_private);
                final Spinner cpriv = (Spinner) dialog.findViewById(R.id.dialog_comment_private);
                final EditText titleEdit = (EditText) dialog.findViewById(R.id.dialog_edit_title);
                final EditText descEdit = (EditText) dialog.findViewById(R.id.dialog_edit_desc);
                
                cancelView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v){ dialog.dismiss();} });
               
                okView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 // An empty title is rejected with a toast and nothing is sent.
						 // Whitespace-only titles pass this check.
						 if(!titleEdit.getText().toString().equals("")){
							 titleEdit.setActivated(false);
							 descEdit.setActivated(false);
							 // Spinner positions are passed as privacy levels, so the second item
							 // (position 1) becomes "1". The CreateAlbum constructor starts its
							 // own thread.
							 new CreateAlbum(titleEdit.getText().toString(),descEdit.getText().toString(),priv.getSelectedItemPosition(),cpriv.getSelectedItemPosition(),dialog);               
							 progView.setVisibility(View.VISIBLE);
							 headView.setVisibility(View.GONE);
             			 
							 // This reload starts at once, alongside the creation thread, not
							 // after it. CreateAlbum reloads the list again when creation
							 // succeeds.
							 new ImageLoad();
						 }else{
							 Toast.makeText(Sharing_to_album.this, getString(R.string.enter_album_name ),Toast.LENGTH_LONG).show();
						 }
				}});
                dialog.show();
            }
        });
        
        new ImageLoad();
        
	    // Only image MIME types are taken. SEND stores one URI and SEND_MULTIPLE stores the list,
	    // so a tap on an album uploads whichever was received.
	    if (Intent.ACTION_SEND.equals(method) && type != null) {
	        if (type.startsWith("image/")) {
	            handleSendImage(m_intent); // Handle single image being sent
	        }
	    } else if (Intent.ACTION_SEND_MULTIPLE.equals(method) && type != null) {
	        if (type.startsWith("image/")) {
	            handleSendMultipleImages(m_intent); // Handle multiple images being sent
	        }
	    }
    }
    
    private void handleSendMultipleImages(Intent intent) {
        imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }
    
    private void handleSendImage(Intent intent) {
    	imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }
    
    /**
     * A thread that starts itself in its constructor after showing the progress view, so callers
     * only write new ImageLoad().
     */
    public class ImageLoad extends Thread{
        public ImageLoad(){
             imageQuery.id(R.id.progress).visible();
             setDaemon(true);
             start();
        }
        
        @Override
        public void run() {
            try {
                long id = Constants._account.getID(Sharing_to_album.this);
                // Albums are fetched for the signed-in account's ID and copied into a new list,
                // which the click handler below indexes.
                final ArrayList<Album> albums = new ArrayList<Album>( ManagerAPI.api(Sharing_to_album.this).getAlbums(id,0) );
                
                if(Sharing_to_album.this==null) return;
                Sharing_to_album.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {   
                        if(Sharing_to_album.this==null) return;
                        
                        Group group = null;
                        AlbumAdapter_GridActiv adapter = new AlbumAdapter_GridActiv(Sharing_to_album.this,albums,null,group);
                        // Listeners inside the adapter are turned off so taps reach the grid's own
                        // click handler set below.
                        adapter.dissableListners();
                        ImageGrid.setAdapter(adapter);
                        
                        ImageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Grid positions run ahead of the album list by one row's worth of
								// cells. With three columns, position 5 maps to albums[2].
								LoadToAlbum( albums.get(position - getResources().getInteger(R.integer.user_in_row)) );
							}
							private void LoadToAlbum(final Album album) {
								// If neither URI field was set, tapping an album does nothing.
								if(imageUris != null) { StartDownloadImages(imageUris,album); }
								if(imageUri != null) { ArrayList<Uri> allUri = new ArrayList<Uri>();
									   allUri.add(imageUri); StartDownloadImages(allUri,album); }
							}		
                        });
                        
                        // The empty view shows no_albums when the account has none. On the error
                        // path below, the same slot shows albums_load_error.
                        TextView txt = new TextView(Sharing_to_album.this);
                        txt.setPadding(40, 40, 40, 40);
                        txt.setGravity(Gravity.CENTER);
                        txt.setText( getString(R.string.no_albums) );
                        ImageGrid.setEmptyView(txt);
                        ImageGrid.onRefreshComplete();
                        imageQuery.id(R.id.progress).invisible();    
                    }
                });
            }catch (Exception e) {
                if(Sharing_to_album.this==null) return;
                Sharing_to_album.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView txt = new TextView(Sharing_to_album.this);
                        txt.setPadding(40, 40, 40, 40);
                        txt.setGravity(Gravity.CENTER);
                        txt.setText( getString(R.string.albums_load_error) );
                        ImageGrid.setEmptyView(txt);
                        ImageGrid.onRefreshComplete();
                        imageQuery.id(R.id.progress).invisible();          
                    }
                });
                e.printStackTrace();
            }
            super.run();
        }
    }
    
    /**
     * Posted with runOnUiThread from worker threads because a Toast must be shown on the UI
     * thread.
     */
    Runnable uploadErrorToast = new Runnable() {
		@Override
		public void run() { Toast.makeText(getApplicationContext(), getString( R.string.error_on_send ), Toast.LENGTH_LONG).show(); }
    };

    Runnable albumErrorToast = new Runnable() {
		@Override
		public void run() { Toast.makeText(getApplicationContext(), getString( R.string.error_on_album_adding ), Toast.LENGTH_LONG).show(); }
    };
    
    /**
     * A self-starting thread that creates an album from the dialog's values. On success it
     * dismisses the dialog and reloads the grid; on failure it restores the form through
     * showFailed.
     */
    private class CreateAlbum extends Thread{
        String name;
        String desc;
        int privacy,commentPrivacy;
        Dialog _Dialog;

        public CreateAlbum(String nam,String descrip,int prof,int cprof,Dialog dialog){
            name = nam;
            desc = descrip;
            privacy=prof;
            commentPrivacy=cprof;
            _Dialog = dialog;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
        	try {
        		if(Sharing_to_album.this==null) return;
				// If createAlbum throws, the dialog shows its form again and the failure is told.
				// Only the four checked exceptions are caught.
				ManagerAPI.api(Sharing_to_album.this).createAlbum(name, privacy+"", commentPrivacy+"", desc);
				_Dialog.dismiss();
	            // the list is loaded again once the album exists
	            if(Sharing_to_album.this!=null) {
	            	Sharing_to_album.this.runOnUiThread(new Runnable() {
	            		@Override
	            		public void run() {
	            			new ImageLoad();
	            		}
	            	});
	            }
			} catch (MalformedURLException e) {
				e.printStackTrace();
				showFailed();
			} catch (IOException e) {
				e.printStackTrace();
				showFailed();
			} catch (JSONException e) {
				e.printStackTrace();
				showFailed();
			} catch (KException e) {
				e.printStackTrace();
				showFailed();
			}          
        	super.run();
        }

        /**
         * Hides the progress view, shows the dialog header again and shows the album error toast.
         * All of this runs on the UI thread, so the dialog's views are only touched there.
         */
        private void showFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _Dialog.findViewById(R.id.dialog_progress).setVisibility(View.GONE);
                    _Dialog.findViewById(R.id.dialog_head).setVisibility(View.VISIBLE);
                    albumErrorToast.run();
                }
            });
        }
    }
}
