/*
 * Shows, for one account, a list or grid of followers, subscriptions or group subscriptions,
 * switched from a top-bar menu. onCreateView resolves the account id and builds the view once. The
 * base PullFragment then runs LoadingItemsInThread off the UI thread, which fetches the list for
 * the current Mode into Followers or GFollowers. ApplyLoading then wraps that list in an adapter
 * that matches the view type. Choosing a menu item changes Mode and the title, then creates a new
 * LoadingThread so the whole fetch-and-apply cycle runs again.
 */
package com.sydatec.vk.fragmentsL;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.adapters.GridFriendAdapter;
import com.sydatec.vk.adapters.GridViewFriendAdapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.interfaces.PullFragment;
import com.sydatec.vk.lib.lib;

import java.io.IOException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Group;
import vk.api.KException;
import vk.api.User;

public class LFragmentFollow extends PullFragment {

	/**
	 * Account whose lists are shown. It stays 0 when no bundle is found, and the title code treats
	 * 0 the same as the signed-in account.
	 */
	public long uid = 0;
	/**
	 * Users from the last FOLLOW or SUBS load. A load in GSUBS mode leaves this list as it was.
	 */
	ArrayList<User> Followers;
	/**
	 * Groups from the last GSUBS load. It is passed to the adapters only in that mode.
	 */
	ArrayList<Group> GFollowers;

	/**
	 * Selects which request LoadingItemsInThread makes and which adapter ApplyLoading builds. It
	 * starts at FOLLOW and changes only through the top-bar menu.
	 */
	FMODE Mode = FMODE.FOLLOW;

	/**
	 * The declaration order matches the menu indices 0, 1 and 2 used in initTopBarButtons, so the
	 * two must be changed together.
	 */
	enum FMODE{
		FOLLOW,SUBS,GSUBS
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		TAG = "LFollow";
		// When the fragment is shown again, the view built earlier is reused. It is first detached
		// from its old parent, because a View that already has a parent cannot be added to a new
		// container.
		if(vi!=null){
			ViewParent parent = vi.getParent();
		    if (parent instanceof ViewManager) {
		        ViewManager viewManager = (ViewManager) parent;
		        viewManager.removeView(vi);
		    }
		    return vi;
		}

		Bundle bundle;
    	// The uid is looked up in saved state first, then in fragment arguments, then in the
    	// activity's intent extras. Because of this order, a uid saved in onSaveInstanceState wins
    	// over the one the fragment was opened with.
    	if(savedInstanceState!=null)
    		bundle = savedInstanceState;
    	else{
    		if(this.getArguments()!=null)
    			bundle = this.getArguments();
    		else
    			bundle = this.getActivity().getIntent().getExtras();
    	}
    	if(bundle!=null){
    		uid = bundle.getLong("uid",0);
    		// An explicit 0, or a missing key, falls back to the signed-in account's id.
    		if(uid==0)
    			uid = Constants._account.getID(getActivity());
    	}

		int lay;
		// The "UsersViews" setting chooses the grid layout. When the setting is absent it defaults
		// to false, which gives the plain list.
		if(Settings.getrSet(getActivity(), "UsersViews", false)){
			lay = R.layout.fragment_follow_grid;
		}
		else
			lay = R.layout.fragment_follow;

		Setparams(inflater, lay, R.id.friendsList);
        // Only a grid needs a column count. Only a list gets the empty header view, since GridView
        // has no header support.
        if(getRefreshableView() instanceof GridView)
        {
        	GridView GV = (GridView)getRefreshableView();
        	GV.setNumColumns(getResources().getInteger(R.integer.user_in_row));
        }
		if(getRefreshableView() instanceof ListView)
		{
			ListView LV = (ListView)getRefreshableView();
			LV.addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.empty_header, null));
		}

		return vi;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored here so that recreation reads the resolved id back through the savedInstanceState
		// branch of onCreateView.
		outState.putLong("uid", uid);
	}

	@Override
	protected void ActivateSearchHead() {

	}

	@Override
	protected boolean GetFromHistory() {
		return false;
	}

	@Override
	protected boolean SaveHistoryInThread() {
		return false;
	}

	@Override
	protected Object LoadAdditionHistoryInThread() throws KException,IOException, JSONException {
		return null;
	}

	@Override
	protected void ApplyHistoryLoading(Object ident) {

	}

	@Override
	protected void LoadingItemsInThread() throws KException, IOException,	JSONException {

		// Exactly one request runs for the current Mode. The field it writes is the one
		// ApplyLoading reads for that mode.
		if(Mode == FMODE.FOLLOW)
			Followers = ManagerAPI.api(getActivity()).getFollowers(uid, 0, 20, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50");
		if(Mode == FMODE.SUBS)
			Followers = ManagerAPI.api(getActivity()).getSubscriptions(uid, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50");
		if(Mode == FMODE.GSUBS)
			GFollowers = ManagerAPI.api(getActivity()).getGSubscriptions(uid,
				    "city,country,place,description,wiki_page,members_count,counters,start_date,finish_date,can_post,can_see_all_posts,activity,status,contacts,links,fixed_post,verified,site");


	}

	@Override
	protected void ApplyLoading() {
		// FOLLOW and SUBS build the same follower-mode adapters over Followers and differ only in
		// their empty text. GSUBS passes GFollowers in the third argument and uses the group
		// column count instead of the user one.
		BaseAdapter ADAPT = null;
		String emptyText = "";
		if(Mode == FMODE.FOLLOW){
			emptyText = getString(R.string.no_followers);
			if(getRefreshableView() instanceof GridView){
				((GridView)getRefreshableView()).setNumColumns(getActivity().getResources().getInteger(R.integer.user_in_row));
				ADAPT = new GridViewFriendAdapter(getActivity(), Followers, null);
				((GridViewFriendAdapter)ADAPT).setFollowerMode();
			}
			else
			{
				ADAPT = new GridFriendAdapter(getActivity(), Followers, null);
				((GridFriendAdapter)ADAPT).setFollowerMode();
			}
		}
		if(Mode == FMODE.SUBS){
			emptyText = getString(R.string.no_subscriptions);
			if(getRefreshableView() instanceof GridView){
				((GridView)getRefreshableView()).setNumColumns(getActivity().getResources().getInteger(R.integer.user_in_row));
				ADAPT = new GridViewFriendAdapter(getActivity(), Followers, null);
				((GridViewFriendAdapter)ADAPT).setFollowerMode();
			}
			else
			{
				ADAPT = new GridFriendAdapter(getActivity(), Followers, null);
				((GridFriendAdapter)ADAPT).setFollowerMode();
			}
		}
		if(Mode == FMODE.GSUBS){
			emptyText = getString(R.string.no_subscriptions);
			if(getRefreshableView() instanceof GridView){
				((GridView)getRefreshableView()).setNumColumns(getActivity().getResources().getInteger(R.integer.group_in_row));
				ADAPT = new GridViewFriendAdapter(getActivity(), null, GFollowers);
			}
			else
			{
				ADAPT = new GridFriendAdapter(getActivity(), null,GFollowers);
			}
		}
		// The centred TextView is handed to the base class as the empty view, so the mode's text
		// appears when the adapter has no rows.
		final TextView txt = new TextView(getActivity());
		txt.setPadding(40, 40, 40, 40);
		txt.setGravity(Gravity.CENTER);
		txt.setText(emptyText);
		setEmptyView(txt);
		final BaseAdapter FADAPT = ADAPT;
        setAdapter(ADAPT);
        // Posting the task queues it behind the UI work already pending on the grid. The adapter's
        // animate flag is cleared only after that work has run.
        if(getRefreshableView() instanceof GridView)
        {
        	((GridView)getRefreshableView()).post(new Runnable(){

				@Override
                public void run()
                {
					((GridViewFriendAdapter)FADAPT).animate = false;
                }
            });
        }
	}

	@Override
	protected void AddLoadingItemsInThread() throws KException, IOException,
			JSONException {

	}

	@Override
	protected void ApplyAddLoading() {

	}

	@Override
	protected void SearchLoadInThread(String q) throws KException, IOException,JSONException {

	}

	@Override
	protected void ApplySearch() {

	}

	@Override
	protected void ErrorSearchItems() {

	}

	@Override
	protected void ErrorLoadingItems() {
		// Only the empty view is replaced with the load error text. Any adapter already set stays
		// in place.
		TextView txt = new TextView(getActivity());
		txt.setPadding(40, 40, 40, 40);
		txt.setGravity(Gravity.CENTER);
		txt.setText(R.string.followers_load_error);
		setEmptyView(txt);

	}

	@Override
	protected void ErrorAddLoadingItems() {

	}

	@Override
	public boolean initPullObject() {
		if(Followers!=null && GFollowers!=null)
			return true;
		return super.initPullObject();
	}
	@Override
	protected void initFlyButton() {

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void initTopBarButtons() {
		aQuery.id(R.id.news_clicker).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a menu of the follow_list entries near the top-right corner, 48dp down,
				// with no dimming behind it.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCustomTitle(null)
				.setItems(R.array.follow_list, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int which) {
						String[] ss = getActivity().getResources().getStringArray(R.array.follow_list);
						// Titles for the signed-in account, or for uid 0, get a fixed prefix.
						// Other accounts show the bare entry text.
						if(uid == 0 || uid == Constants._account.getID(getActivity()).longValue())
							aQuery.id(R.id.friends_title).text("\u041c\u043e\u0438 "+ss[which]);
						else
							aQuery.id(R.id.friends_title).text(ss[which]);
						// Indices other than 0 to 2 leave Mode unchanged.
						switch (which){
							case 0: Mode = FMODE.FOLLOW;break;
							case 1: Mode = FMODE.SUBS;break;
							case 2: Mode = FMODE.GSUBS;break;
						}
						// Mode is assigned before the LoadingThread is created, so the reload
						// fetches the newly selected list.
						new LoadingThread();
						d.dismiss();
					}
				});
				Activity _activity = getActivity();

				 Dialog dialog = builder.create();
				 dialog.getWindow().setWindowAnimations(R.style.PopupDialogAnimation);

			 	  // top-right corner, below the top bar
			 	  int _pos = 53;
			 	  int marginY = lib.DPtoPixel(_activity, 48);
			 	  WindowManager.LayoutParams lp =  dialog.getWindow().getAttributes();
			 	  lp.gravity = _pos;
			 	  lp.y = marginY;
			 	  lp.dimAmount=0.0f;
			      dialog.getWindow().setAttributes(lp);
			      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				  dialog.show();
			}
		});
		aQuery.id(R.id.friend_search).gone();
		// Gives the title for the current Mode on first display, using the same index order as the
		// menu switch.
		String[] ss = getActivity().getResources().getStringArray(R.array.follow_list);
		int num = 0;
		if(Mode == FMODE.FOLLOW)
			num = 0;
		if(Mode == FMODE.SUBS)
			num = 1;
		if(Mode == FMODE.GSUBS)
			num = 2;
		if(uid == 0 || uid == Constants._account.getID(getActivity()).longValue())
			aQuery.id(R.id.friends_title).text("\u041c\u043e\u0438 "+ss[num]);
		else
			aQuery.id(R.id.friends_title).text(ss[num]);
	}
}
