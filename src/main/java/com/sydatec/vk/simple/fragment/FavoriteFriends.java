/*
 * Shows the account's favourite users from getFaveUsers, either in a pull-to-refresh grid or in a
 * list, depending on the "UsersViews" setting. Network calls run on daemon threads, and UI changes
 * go back through runOnUiThread. LoadFollowers fetches the first 50 users and installs a new
 * adapter. getMoreFollowers fetches the next 50 from an offset equal to the current item count and
 * appends them. The shared Workout flag stops a new thread of either kind from starting while one
 * is marked as running. allFollowersLoaded ends paging once a page comes back empty.
 */
package com.sydatec.vk.simple.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.adapters.GridFriendAdapter;
import com.sydatec.vk.adapters.GridViewFriendAdapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.lib;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.User;

public class FavoriteFriends extends Fragment {
	
	/**
	 * 0 means no user id was supplied. When a bundle exists, it is replaced by the current account
	 * id.
	 */
	Long uid = 0L;
	
	ArrayList<User> Followers;
	/**
	 * Typed as Object because the inflated layout decides the concrete view class. Every use
	 * checks instanceof first and does nothing for other types.
	 */
	Object FollowerList;
	AQuery FollowerQuery;
	/**
	 * Set when a page returns no users. Nothing in this class clears it again.
	 */
	boolean allFollowersLoaded = false;
	/**
	 * Set to true by a thread constructor that starts a thread, and cleared on the UI thread when
	 * that load ends.
	 */
	boolean Workout = false;
	boolean closeAfter = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Bundle bundle = null;
		// The saved state wins only if it holds "uid"; otherwise the fragment arguments are used,
		// then the activity's intent extras. newInstance always sets empty arguments, so that path
		// reads uid 0, which falls back to the account id.
		if (savedInstanceState != null && savedInstanceState.containsKey("uid")) bundle = savedInstanceState;
		else if (getArguments() != null) bundle = getArguments();
		else bundle = getActivity().getIntent().getExtras();
		
		if (bundle != null){
			uid = bundle.getLong("uid", 0);
			if (uid == 0) uid = Constants._account.getID(getActivity());
		}
		
		View vi = null;
		
		if (Settings.getrSet(getActivity(), "UsersViews", false))
			vi = inflater.inflate(R.layout.fragment_friends_grid, null);
		else
			vi = inflater.inflate(R.layout.fragment_friends, null);
		
		FollowerQuery = new AQuery(vi);
		
		// A uid that differs from the current account gets the generic followers title; the own
		// account gets the personal one. The uid only picks the title here, because the requests
		// pass null instead of it.
		if (uid != 0 && uid.longValue() != Constants._account.getID(getActivity())) {
			FollowerQuery.id(R.id.friends_title).text(getActivity().getString(R.string.home_panel_folowers));
		}else{
			FollowerQuery.id(R.id.friends_title).text(getActivity().getString(R.string.my_followers));
		}
		FollowerQuery.id(R.id.friend_search).gone();
		ActiveTopBar ActBar = (ActiveTopBar) vi.findViewById(R.id.activeTopBar);
		ActBar.setVisibility(View.GONE);
		
		FollowerList = FollowerQuery.id(R.id.friendsList).getView();
		
		// The progress layout acts as the empty view until the first load replaces it. Pull
		// gestures are disabled, so paging runs through the last-item listener.
		if (FollowerList instanceof PullToRefreshGridView){
			lib.setOnScroll((PullToRefreshGridView)FollowerList, ActBar);
			((PullToRefreshGridView) FollowerList).setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.xml_line_progress, null));
			((PullToRefreshGridView) FollowerList).getRefreshableView().setNumColumns(getResources().getInteger(R.integer.user_in_row));
			((PullToRefreshGridView) FollowerList).setMode(PullToRefreshBase.Mode.DISABLED);
			((PullToRefreshGridView) FollowerList).setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
				@Override
				public void onRefresh(PullToRefreshBase<GridView> refreshView) {
					new LoadFollowers();
				}
			});
			((PullToRefreshGridView) FollowerList).setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
				@Override
				public void onLastItemVisible() {
					// The thread starts itself in its constructor, so creating it is the whole
					// call.
					if (allFollowersLoaded == false) new getMoreFollowers();
				}
			});
		}
		// This branch adds an empty header view, so the ListView returns a HeaderViewListAdapter.
		// That is why the paging code unwraps it before counting or appending.
		if (FollowerList instanceof PullToRefreshListView){
			lib.setOnScroll((PullToRefreshListView)FollowerList, ActBar);
			((PullToRefreshListView) FollowerList).setMode(PullToRefreshBase.Mode.DISABLED);
			((PullToRefreshListView) FollowerList).setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.xml_line_progress, null));
			((PullToRefreshListView) FollowerList).getRefreshableView().addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.empty_header, null));
			((PullToRefreshListView) FollowerList).setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					new LoadFollowers();
				}
			});
			((PullToRefreshListView) FollowerList).setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
				@Override
				public void onLastItemVisible() {
					if (allFollowersLoaded == false) new getMoreFollowers();
				}
			});
		}
		
		// Starts the first page as soon as the view exists.
		new LoadFollowers();
		
		return vi;
	}
	
	public static FavoriteFriends newInstance() {
		FavoriteFriends ef = new FavoriteFriends();
		Bundle args = new Bundle();
		ef.setArguments(args);
		return ef;
	}

	public void CloseInGetOut() {
		closeAfter = true;
	}
	
	/**
	 * The constructor starts the thread only when Workout is false; otherwise the object is
	 * created and never runs. Workout is set after start(), so run can begin before the flag is
	 * raised.
	 */
	private class getMoreFollowers extends Thread {
		public getMoreFollowers(){
			if (Workout == false){
				setDaemon(true);
				start();
				Workout=true;
			}
		}

		@Override
		public void run() {
			if (getActivity() == null)
				return;
			
			// The offset is the number of users already shown. For example, after one full page of
			// 50 the next request asks from offset 50. It returns early if no adapter has been set
			// yet.
			int start = 0;
			if (FollowerList instanceof PullToRefreshGridView){
				if (FollowerList == null ||
						((PullToRefreshGridView)FollowerList).getRefreshableView() == null ||
						((PullToRefreshGridView)FollowerList).getRefreshableView().getAdapter() == null) 
					return;
				start = ((PullToRefreshGridView)FollowerList).getRefreshableView().getAdapter().getCount();
			}
			if (FollowerList instanceof PullToRefreshListView){
				if (FollowerList == null ||
						((PullToRefreshListView)FollowerList).getRefreshableView() == null ||
						((PullToRefreshListView)FollowerList).getRefreshableView().getAdapter() == null) 
					return;
				// Counts the wrapped adapter so the header row is not added to the offset.
				start = ((HeaderViewListAdapter)((PullToRefreshListView)FollowerList).getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
			}
			try {
				if (getActivity()==null) return;
				Followers = ManagerAPI.api(getActivity()).getFaveUsers(null, 50, start);
				// Only an empty list marks the end of paging. A null result leaves paging open.
				if (Followers != null && Followers.size() == 0) 
					allFollowersLoaded = true;
				// Appending happens on the UI thread because it changes the adapter that backs the
				// visible list.
				if (getActivity()!= null) getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (FollowerList instanceof PullToRefreshGridView){
								if (FollowerList == null ||
										((PullToRefreshGridView)FollowerList).getRefreshableView() == null ||
										((PullToRefreshGridView)FollowerList).getRefreshableView().getAdapter() == null) 
									return;
								GridViewFriendAdapter ga = (GridViewFriendAdapter)((PullToRefreshGridView)FollowerList).getRefreshableView().getAdapter();
								ga.addMoreUser(Followers, null);
							}
							if (FollowerList instanceof PullToRefreshListView){
								if (FollowerList == null ||
										((PullToRefreshListView)FollowerList).getRefreshableView() == null ||
										((PullToRefreshListView)FollowerList).getRefreshableView().getAdapter() == null) 
									return;
								HeaderViewListAdapter la = (HeaderViewListAdapter)((PullToRefreshListView)FollowerList).getRefreshableView().getAdapter();
								GridFriendAdapter ga = (GridFriendAdapter)la.getWrappedAdapter();
								ga.addMoreUser(Followers, null);
							}
							// Clearing the flag here lets the next last-item event start another
							// page.
							Workout=false;
						} 
					});
				} catch (Exception e) {
					// A failed request only releases the flag, so a later scroll can try again.
					if (getActivity()!= null) getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Workout = false;
						}
					});

				}
		}
	}



	/**
	 * Used for the first load and as the refresh handler. It always requests offset 0 and installs
	 * a new adapter, replacing whatever was shown.
	 */
	public class LoadFollowers extends Thread {
		public LoadFollowers(){
			if (Workout == false){
				setDaemon(true);
				start();
				Workout=true;
			}
		}

		@Override
		public void run() {
			try {
				if (getActivity()==null) return;
				Followers = ManagerAPI.api(getActivity()).getFaveUsers(null, 50, 0);
				if (getActivity()==null) return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getActivity()!=null) {
							// Replaces the progress empty view with a "no followers" message,
							// which is shown if the new adapter has no items.
							TextView textView = new TextView(getActivity());
							textView.setPadding(40, 40, 40, 40);
							textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
							textView.setText(getActivity().getString(R.string.no_followers));
							if (FollowerList instanceof PullToRefreshGridView){
								GridViewFriendAdapter ga = new GridViewFriendAdapter(getActivity(), Followers, null);
								ga.noActive();
								((PullToRefreshGridView) FollowerList).setAdapter(ga);
								((PullToRefreshGridView) FollowerList).setEmptyView(textView);
								((PullToRefreshGridView) FollowerList).onRefreshComplete();
							}
							if (FollowerList instanceof PullToRefreshListView){
								GridFriendAdapter ga = new GridFriendAdapter(getActivity(), Followers, null);
								((PullToRefreshListView) FollowerList).setAdapter(ga);
								((PullToRefreshListView) FollowerList).setEmptyView(textView);
								((PullToRefreshListView) FollowerList).onRefreshComplete();
							}
						
							Workout=false;
						}
					}
				});
			} catch (Exception e) {
				// On failure the empty view shows an error text and the refresh is ended, but no
				// adapter is set.
				if (getActivity()==null) return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null){
							TextView textView = new TextView(getActivity());
							textView.setPadding(40, 40, 40, 40);
							textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
							textView.setText(getActivity().getString(R.string.followers_load_error));
							if (FollowerList instanceof PullToRefreshGridView){
								((PullToRefreshGridView) FollowerList).setEmptyView(textView);
								((PullToRefreshGridView) FollowerList).onRefreshComplete();
							}
							if (FollowerList instanceof PullToRefreshListView){
								((PullToRefreshListView) FollowerList).setEmptyView(textView);
								((PullToRefreshListView) FollowerList).onRefreshComplete();
							}
						
							Workout=false;
						}
					}
				});
				e.printStackTrace();
			}
			// Thread.run with no Runnable target does nothing, so this call has no effect.
			super.run();
		}

	}
}
