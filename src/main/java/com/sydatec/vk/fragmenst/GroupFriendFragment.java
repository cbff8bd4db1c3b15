/*
 * Shows a group's members in a pull-to-refresh grid or list, chosen by the "UsersViews" setting,
 * and loads them on background threads. The group id is read from saved state, then fragment
 * arguments, then the activity's intent extras. setGrid wires the view and starts the first load.
 * LoadFriends replaces the adapter with the first page, and moreMembersLoad appends further pages
 * when the last item becomes visible. Both threads share the work flag, the arrayUser field and
 * the sort/friends options, and they apply results through runOnUiThread.
 */
package com.sydatec.vk.fragmenst;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.adapters.GridFriendAdapter;
import com.sydatec.vk.adapters.GridViewFriendAdapter;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.lib;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Group;
import vk.api.User;

public class GroupFriendFragment extends Fragment {

	
	/**
	 * Set only by newInstance and not restored from the bundle, so after the fragment is recreated
	 * it is null and the time sort items stay hidden.
	 */
	private Group CG;
	AQuery friendQuery;
	Long gid;
	/**
	 * Holds either a PullToRefreshGridView or a PullToRefreshListView, depending on the inflated
	 * layout, so every use checks the type with instanceof first.
	 */
	Object GrigRefresh = null;
	ArrayList<User> arrayUser = null;
	ArrayList<Group> arrayGroup = null;
	/**
	 * Set when a load thread starts and cleared when it finishes; while it is true both thread
	 * constructors do nothing, so taps, refreshes and scroll-end events during a load are dropped.
	 */
	boolean work = false;
	/**
	 * Sort key passed to getGroupsMembers; the popup sets it to id_asc, id_desc, time_asc or
	 * time_desc.
	 */
	String sort = "id_asc";
	/**
	 * When true, requests pass "friends" as the last argument to getGroupsMembers instead of null.
	 */
	Boolean friends = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View vi;

		// A true setting selects the grid layout; otherwise the list layout is inflated, and later
		// code branches on which view type friendsList turns out to be.
		if (Settings.getrSet(getActivity(), "UsersViews", false)) {
			vi = inflater.inflate(R.layout.fragment_friends_grid, null);
		} else {
			vi = inflater.inflate(R.layout.fragment_friends, null);
		}

		// Saved state takes priority over arguments, so a gid saved in onSaveInstanceState wins
		// after recreation.
		Bundle bundle;
		if (savedInstanceState != null)
			bundle = savedInstanceState;
		else if (getArguments() != null)
			bundle = getArguments();
		else
			bundle = getActivity().getIntent().getExtras();

		friendQuery = new AQuery(vi);

		friendQuery.id(R.id.friend_search).gone();
		friendQuery.id(R.id.friend_sort).visible();

		 this.friendQuery.id(R.id.friend_sort).image(lib.applyColorFilter(getActivity(), R.drawable.ic_filter, R.attr.head_text_color));
		 this.friendQuery.id(R.id.friend_sort).clicked(new
		 View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
		
		 PopupMenu popup = new PopupMenu(getActivity(),v);
		 MenuInflater inflater = popup.getMenuInflater();
		 inflater.inflate(R.menu.groups_item, popup.getMenu());
		 // Time sorting is offered only when the group is known, the user is its admin, and the
		 // friends filter is off.
		 if (CG == null || CG.is_admin == false || friends == true) {
		 popup.getMenu().findItem(R.id.time_asc).setVisible(false);
		 popup.getMenu().findItem(R.id.time_desc).setVisible(false);
		 }
		 popup.getMenu().findItem(R.id.gm_show_friends).setChecked(friends);
		 // Checks the menu item that matches the current sort key.
		 if (sort.equals("id_asc")) {
		 popup.getMenu().findItem(R.id.id_asc).setChecked(true);
		 }
		 if (sort.equals("id_desc")) {
		 popup.getMenu().findItem(R.id.id_desc).setChecked(true);
		 }
		 if (sort.equals("time_asc")) {
		 popup.getMenu().findItem(R.id.time_asc).setChecked(true);
		 }
		 if (sort.equals("time_desc")) {
		 popup.getMenu().findItem(R.id.time_desc).setChecked(true);
		 }
		
		 popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
		 @Override
		 public boolean onMenuItemClick(MenuItem item) {
		 boolean result = true;
		 switch (item.getItemId()) {
		 case R.id.id_asc:
		 sort = "id_asc";
		 item.setChecked(true);
		 break;
		 case R.id.id_desc:
		 sort = "id_desc";
		 item.setChecked(true);
		 break;
		 case R.id.time_asc:
		 sort = "time_asc";
		 item.setChecked(true);
		 break;
		 case R.id.time_desc:
		 sort = "time_desc";
		 item.setChecked(true);
		 break;
		 case R.id.gm_show_friends:
		 // Flips the filter; turning it on resets sort to id_asc because the time items are hidden
		 // in friends mode.
		 friends = (friends==false?true:false);
		 item.setChecked(friends);
		 if (friends == true)
		 sort = "id_asc";
		 break;
		 default:
		 result = false;
		 break;
		 }
		 // Constructing LoadFriends starts the thread itself, so any handled item reloads from the
		 // first page; the local reference is never used.
		 if (result) {
		 LoadFriends LF = new LoadFriends();
		 }
		
		 return result;
		 }
		
		
		 });
		 popup.show();
		 }
		 });

		ActiveTopBar ATBar = (ActiveTopBar) vi.findViewById(R.id.activeTopBar);
		// With no bundle, gid stays null and nothing is loaded.
		if (bundle != null) {
			gid = bundle.getLong("gid");
			GrigRefresh = vi.findViewById(R.id.friendsList);
			if (GrigRefresh != null)
				setGrid();
			if (GrigRefresh instanceof PullToRefreshGridView) {
				lib.setOnScroll(
						(PullToRefreshGridView) GrigRefresh, ATBar);

				((PullToRefreshGridView) GrigRefresh)
						.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

							@Override
							public void onLastItemVisible() {

								// Fetches the next page when the user scrolls to the end; ignored
								// if a load is already running.
								moreMembersLoad UL = new moreMembersLoad();
							}
						});
			}
			if (GrigRefresh instanceof PullToRefreshListView) {
				lib.setOnScroll(
						(PullToRefreshListView) GrigRefresh, ATBar);
				((PullToRefreshListView) GrigRefresh)
						.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
							@Override
							public void onLastItemVisible() {
								moreMembersLoad UL = new moreMembersLoad();
							}
						});
			}

		}
		return vi;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// gid is null until onCreateView has read a bundle, so nothing is saved before then.
		if (gid != null)
			outState.putLong("gid", gid);
	}

	/**
	 * Installs a progress empty view and refresh listeners, then starts the first load. A
	 * pull-to-refresh clears the friends filter before reloading.
	 */
	private void setGrid() {
		if (friendQuery != null) {
			friendQuery.id(R.id.friends_title).text(getResources()
					.getString(R.string.g_members));
			if (GrigRefresh instanceof PullToRefreshGridView) {
				((PullToRefreshGridView) GrigRefresh).setEmptyView(LayoutInflater
						.from(getActivity()).inflate(
								R.layout.xml_line_progress, null));
				((PullToRefreshGridView) GrigRefresh).getRefreshableView().setNumColumns(
						getResources().getInteger(R.integer.user_in_row));
				((PullToRefreshGridView) GrigRefresh)
						.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

							@Override
							public void onRefresh(
									PullToRefreshBase<GridView> refreshView) {
								friends = false;
								LoadFriends LF = new LoadFriends();
							}

						});
			}
			if (GrigRefresh instanceof PullToRefreshListView) {
				((PullToRefreshListView) GrigRefresh).setEmptyView(LayoutInflater
						.from(getActivity()).inflate(
								R.layout.xml_line_progress, null));

				((PullToRefreshListView) GrigRefresh).getRefreshableView()
						.addHeaderView(
								LayoutInflater.from(getActivity()).inflate(
										R.layout.empty_header, null));
				((PullToRefreshListView) GrigRefresh)
						.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

							@Override
							public void onRefresh(
									PullToRefreshBase<ListView> refreshView) {
								friends = false;
								LoadFriends LF = new LoadFriends();

							}

						});
			}
			LoadFriends LF = new LoadFriends();

		}
	}

	/**
	 * Puts the gid into the arguments so it survives recreation; the Group object itself only
	 * lives in the field.
	 */
	public static GroupFriendFragment newInstance(Group CG) {
		GroupFriendFragment df = new GroupFriendFragment();
		df.CG = CG;
		Bundle args = new Bundle();
		args.putLong("gid", CG.gid);
		df.setArguments(args);
		return df;
	}

	/**
	 * Appends the next page of members to the adapter already shown, using the current item count
	 * to decide what to request.
	 */
	public class moreMembersLoad extends Thread {
		public moreMembersLoad() {
			if (work == false) {
				this.setDaemon(true);
				this.start();
				work = true;
				friendQuery.id(R.id.progress).visible();
			}
		}

		@Override
		public void run() {
			try {
				if (getActivity() == null)
					return;
				// f is the number of members already shown; in the list case the header adapter is
				// unwrapped so the header is not counted. With 100 shown, the call gets 200 and
				// 100 as its second and third arguments.
				int f = 0;
				if (GrigRefresh instanceof PullToRefreshListView) {
					f = ((HeaderViewListAdapter) ((PullToRefreshListView) GrigRefresh)
							.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
				}
				if (GrigRefresh instanceof PullToRefreshGridView) {
					f = ((PullToRefreshGridView) GrigRefresh).getRefreshableView()
							.getAdapter().getCount();
				}
				arrayUser = ManagerAPI.api(getActivity()).getGroupsMembers(gid,
						100 + f, f, sort, friends == true ? "friends" : null);

				if (getActivity() == null)
					return;
				// The adapter may only be changed on the UI thread; addMoreUser adds the new users
				// to the existing adapter rather than replacing it.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						work = false;
						friendQuery.id(R.id.progress).invisible();
						if (GrigRefresh != null) {

							if (GrigRefresh instanceof PullToRefreshGridView) {
								GridViewFriendAdapter GFA = (GridViewFriendAdapter) ((PullToRefreshGridView) GrigRefresh)
										.getRefreshableView().getAdapter();
								GFA.addMoreUser(arrayUser, null);
							}
							if (GrigRefresh instanceof PullToRefreshListView) {
								HeaderViewListAdapter HA = (HeaderViewListAdapter) ((PullToRefreshListView) GrigRefresh)
										.getRefreshableView().getAdapter();
								GridFriendAdapter GFA = (GridFriendAdapter) HA
										.getWrappedAdapter();
								GFA.addMoreUser(arrayUser, null);
							}
						}

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// A detached fragment has no activity to post to, so the flag is left as it is and
				// the thread ends.
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						work = false;
						friendQuery.id(R.id.progress).invisible();
					}
				});
			}
			super.run();
		}

	}

	/**
	 * Loads the first page (100, offset 0) with the current sort and filter, and installs a fresh
	 * adapter, discarding what was shown.
	 */
	public class LoadFriends extends Thread {
		public LoadFriends() {
			if (work == false) {
				this.setDaemon(true);
				work = true;
				this.start();
				friendQuery.id(R.id.progress).visible();
			}
		}

		@Override
		public void run() {
			try {
				if (getActivity() == null)
					return;
				arrayUser = ManagerAPI.api(getActivity()).getGroupsMembers(gid, 100,
						0, sort, friends == true ? "friends" : null);
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						work = false;
						friendQuery.id(R.id.progress).invisible();
						if (GrigRefresh != null && getActivity() != null) {
							if (GrigRefresh instanceof PullToRefreshGridView) {
								GridViewFriendAdapter GFA = new GridViewFriendAdapter(
										getActivity(), arrayUser, arrayGroup);
								// An empty or null result sets a null adapter so the empty view
								// appears, with text that depends on whether the friends filter is
								// on.
								if (arrayUser != null && arrayUser.size() != 0)
									((PullToRefreshGridView) GrigRefresh)
											.setAdapter(GFA);
								else
									((PullToRefreshGridView) GrigRefresh)
											.setAdapter(null);
								((PullToRefreshGridView) GrigRefresh)
										.setEmptyView(lib.getEmptyTextView(getActivity(),
												friends == true?getString(R.string.no_friends_in_group):getString(R.string.no_in_group)));
								((PullToRefreshGridView) GrigRefresh).onRefreshComplete();
							}
							if (GrigRefresh instanceof PullToRefreshListView) {
								GridFriendAdapter GFA = new GridFriendAdapter(
										getActivity(), arrayUser, arrayGroup);
								if (arrayUser != null && arrayUser.size() != 0)
									((PullToRefreshListView) GrigRefresh)
											.setAdapter(GFA);
								else
									((PullToRefreshListView) GrigRefresh)
											.setAdapter(null);
								((PullToRefreshListView) GrigRefresh)
								.setEmptyView(lib.getEmptyTextView(getActivity(),
										friends == true?getString(R.string.no_friends_in_group):getString(R.string.no_in_group)));
								((PullToRefreshListView) GrigRefresh).onRefreshComplete();
							}
						}

					}
				});
			} catch (Exception e) {
				// On failure the flag is cleared right away on this thread; the UI thread then
				// only stops the refresh indicator and hides the progress view, leaving the
				// current adapter in place.
				work = false;
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (GrigRefresh instanceof PullToRefreshGridView)
							((PullToRefreshGridView) GrigRefresh)
									.onRefreshComplete();
						if (GrigRefresh instanceof PullToRefreshListView)
							((PullToRefreshListView) GrigRefresh)
									.onRefreshComplete();
						friendQuery.id(R.id.progress).invisible();
					}
				});
				e.printStackTrace();
			}
			super.run();
		}

	}

}
