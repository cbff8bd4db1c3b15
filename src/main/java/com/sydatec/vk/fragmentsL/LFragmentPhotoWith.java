/*
 * Shows a grid of photos in which a user appears. The target user is chosen from a bundle in
 * onCreateView, fetched once in LoadingItemsInThread into photos, and shown by ApplyLoading
 * through an AlbumAdapter_GridActiv. There is no paging, history or search. An empty list or a
 * failed load is reported by replacing the grid's empty view with a centred message.
 */
package com.sydatec.vk.fragmentsL;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.sydatec.vk.adapters.AlbumAdapter_GridActiv;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.interfaces.PullFragment;

import java.io.IOException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;
import vk.api.Photo;

public class LFragmentPhotoWith extends PullFragment{
	/**
	 * A value of 0 means the signed-in account.
	 */
	Long uid = Long.valueOf(0);	
	boolean itsMe = false;
	ArrayList<Photo> photos = new ArrayList<Photo>();
	boolean work = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle b = null;
		// Saved state wins only if it holds "uid". Otherwise the arguments are used, then the
		// activity's intent extras.
		if(savedInstanceState!=null && savedInstanceState.containsKey("uid"))
			b = savedInstanceState;
		else
			if(getArguments()!=null)
				b = getArguments();
			else
				b = getActivity().getIntent().getExtras();
		if(b!=null){ 
	    	    uid = b.getLong("uid");	
	    	    itsMe = uid==0 || uid.equals(Constants._account.getID(getActivity()));
		}
		
		// Unlike the note list, the view is rebuilt on every call. The grid's column count comes
		// from a resource.
		Setparams(inflater,R.layout.fragment_album_active, R.id.imageList);	
		((GridView)getRefreshableView()).setNumColumns(getResources().getInteger(R.integer.user_in_row));	
		return vi;
	}
	@Override
	protected void ActivateSearchHead() {}
	@Override
	protected boolean GetFromHistory() { return false;}
	@Override
	protected boolean SaveHistoryInThread() {return false;}
	@Override
	protected Object LoadAdditionHistoryInThread() throws KException,IOException, JSONException {return null;}
	@Override
	protected void ApplyHistoryLoading(Object ident) {}
	@Override
	protected void LoadingItemsInThread() throws KException, IOException,JSONException {
		Long user_with = uid;
		// A uid of 0 is resolved to the signed-in account ID before the request.
		if(uid==0)
			user_with = Constants._account.getID(getActivity());
		// A single request with 0 and 500 is made. Because AddLoadingItemsInThread is empty, no
		// further pages are fetched.
		photos = new ArrayList<Photo>(ManagerAPI.api(getActivity()).getPhotosWithUser(user_with, 0l, 500l));
	}

	@Override
	protected void ApplyLoading() {
		final AlbumAdapter_GridActiv AGA = new AlbumAdapter_GridActiv(getActivity(),null,photos,null);
		setAdapter(AGA);
		TextView txt = new TextView(getActivity());
		txt.setPadding(40, 40, 40, 40);
		txt.setGravity(Gravity.CENTER);
		txt.setText(getString(R.string.no_photo_with_user));
		setEmptyView(txt);
		// Clearing animate is posted to the grid, so it runs after UI work already queued, leaving
		// animate on only for the first display.
		getRefreshableView().post(new Runnable() {
			@Override
			public void run() {
				AGA.animate =false;}});	
	}

	@Override
	protected void AddLoadingItemsInThread() throws KException, IOException,JSONException {}
	@Override
	protected void ApplyAddLoading() {}
	@Override
	protected void SearchLoadInThread(String q) throws KException,IOException, JSONException {}
	@Override
	protected void ApplySearch() {}
	@Override
	protected void ErrorSearchItems() {}
	@Override
	protected void ErrorLoadingItems() {
		TextView txt = new TextView(getActivity());
		txt.setPadding(40, 40, 40, 40);
		txt.setGravity(Gravity.CENTER);
		txt.setText(getString(R.string.photo_with_user_error));
		setEmptyView(txt);
	}
	
	@Override
	protected void ErrorAddLoadingItems() {}
	@Override
	protected void initFlyButton() {}
	@Override
	protected void initTopBarButtons() {}

}
