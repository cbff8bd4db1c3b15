/*
 * Shows a grid of the photos in which a user appears. The photos come from one request on a
 * background thread, and pulling the grid loads them again. onCreateView reads the user id, sets
 * up the grid and starts ImageLoad. ImageLoad turns id 0 into the signed-in account's id, fetches
 * the photos and, on the UI thread, installs the adapter with an empty-view message, or an error
 * message if the request throws. onSaveInstanceState writes uid back so a recreated fragment
 * reloads the same user.
 */
package com.sydatec.vk.fragmenst;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.sydatec.vk.adapters.AlbumAdapter_GridActiv;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.fragmentsL.LFragmentPhotoWith;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.lib;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Group;
import vk.api.Photo;

public class PhotoWithFragment extends Fragment {
	
	PullToRefreshGridView ImageGrid;
	AQuery       imageQuery;
	/**
	 * 0 stands for the signed-in account; ImageLoad replaces it with the account id only when it
	 * makes the request.
	 */
	Long uid = 0l;
	
	boolean itsMe = false;
	
	boolean work = false;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Bundle b;
		
		// Any non-null saved state is used, because onSaveInstanceState stores "uid" in it;
		// otherwise the arguments are used, then the activity's extras.
		if(savedInstanceState != null)
			b=savedInstanceState;
		else if(getArguments() != null)
			b = getArguments();
		 else
			b=getActivity().getIntent().getExtras();
		
		
		View vi = inflater.inflate(R.layout.fragment_album_active, null);
		imageQuery = new AQuery(vi);
		
		
		 ImageGrid = (PullToRefreshGridView) imageQuery.id(R.id.imageList).getView();
		 
		 ActiveTopBar ATbar =(ActiveTopBar) imageQuery.id(R.id.activeTopBar).getView();
		 
		 lib.setOnScroll(ImageGrid, ATbar);
		 
		 imageQuery.id(R.id.image_title).text(R.string.alb_photo_with);
		 
		 Button b1 = imageQuery.id(R.id.image_create).getButton();
		        
		        // The create button gets a theme-tinted icon at its right edge, but it is hidden a
		        // few lines below.
		        Drawable draw = lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_add_albums), R.attr.head_text_color);
		        b1.setCompoundDrawablesWithIntrinsicBounds(null, null, draw, null);
		        
		        
		if(b != null){
			uid  = b.getLong("uid");
			// Example: uid 0 or the account's own id gives true; any other id gives false.
			itsMe = (uid == 0 || uid.equals(Constants._account.getID(getActivity())));
		}
		
		// The column count comes from an integer resource, so it can differ by screen
		// configuration.
		ImageGrid.getRefreshableView().setNumColumns(getResources().getInteger(R.integer.user_in_row));
		imageQuery.id(R.id.image_create).gone();
		imageQuery.id(R.id.progress).invisible();
		
		
		ImageGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
			       new ImageLoad();
			}
		});
		
		
	  ImageGrid.setOnLongClickListener(new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			
			return false;
		}
	});
	  
	  new ImageLoad();
	  return vi;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Storing uid here lets the saved-state branch of onCreateView read it back.
		outState.putLong("uid", uid);
	}
	
	
	/**
	 * Besides uid, this records under "isGroup" whether a group was given and, if so, stores the
	 * group under "Group"; onCreateView here reads only "uid".
	 */
	public static LFragmentPhotoWith newInstance(Long uid, Group g) {

		LFragmentPhotoWith ef;
		ef = new LFragmentPhotoWith();
		Bundle args = new Bundle();
		args.putLong("uid", uid);
		
		if(g != null){
		args.putBoolean("isGroup", true); 	
		args.putSerializable("Group", g);
		} else args.putBoolean("isGroup", false);
		ef.setArguments(args);
		return ef;
	}
	
	
	        
	
	/**
	 * This overload stores only uid, with no "isGroup" entry.
	 */
	public static LFragmentPhotoWith newInstance(long uid) {

		LFragmentPhotoWith ef;
		ef = new LFragmentPhotoWith();
		Bundle args = new Bundle();
		args.putLong("uid", uid);
		ef.setArguments(args);
		return ef;
	}
	
	
	
	
	
	
	
	/**
	 * Each instance shows the progress view on the caller's thread and starts itself as a daemon
	 * thread; every pull-to-refresh creates a new one.
	 */
	public class ImageLoad extends Thread{
		public ImageLoad(){
			imageQuery.id(R.id.progress).visible();
			setDaemon(true);
			start();
		}
		
		@Override
		public void run() {
			       try{
			    	   
			    	    if(getActivity() == null) return;   
			    	   
			    	    // A local copy is resolved so that the uid field keeps 0 and its meaning
			    	    // of the current account.
			    	    long id = uid;
			    	    if(id == 0)
			    	    	id = Constants._account.getID(getActivity());
			    	    
			    	     // The returned collection is copied into a new ArrayList for the adapter;
			    	     // the request passes 0 and 500.
			    	     final ArrayList<Photo> photos = new ArrayList<Photo>(ManagerAPI.api(getActivity()).getPhotosWithUser(id, 0l, 500l));	
			    	      if(	getActivity() == null) return;
			    	    	 getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									
									// The fragment can detach between posting this and running it,
									// so the views are touched only while an activity is attached.
									if(getActivity() != null){
									ImageGrid.setAdapter(new AlbumAdapter_GridActiv(getActivity(), null, photos, null));
									
		            		         TextView txt = new TextView(getActivity());
			            		         txt.setPadding(40, 40, 40, 40);
			            		         txt.setGravity(Gravity.CENTER);
			            		         txt.setText(getString(R.string.no_photo_with_user));
			            		         
			            		         // The grid shows the empty view only when the adapter has
			            		         // no items, so this message appears only for a user with
			            		         // no photos.
			            		         ImageGrid.setEmptyView(txt);
			            		         ImageGrid.onRefreshComplete();
			            				 imageQuery.id(R.id.progress).invisible();
									}
								}
							});
			    	  
			    	 
			       } catch(Exception e){
			    	   
			    	   // On failure the previous adapter stays in place; the error text replaces
			    	   // the empty view and is visible only when the grid has no items.
			    	   if(getActivity() == null) return;
			    	   getActivity().runOnUiThread(new Runnable() {
						
			    		   @Override
							public void run() {
                                 TextView txt = new TextView(getActivity());
            		             txt.setPadding(40, 40, 40, 40);
            		             txt.setGravity(Gravity.CENTER);
            		             txt.setText(getString(R.string.photo_with_user_error));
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
	
	
	
	
	
}
