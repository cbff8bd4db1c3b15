/*
 * Shows a user's friends, only the online ones, or incoming friend requests in a pull-to-refresh
 * grid. onCreateView picks one Bundle (saved state, the fragment arguments, or the host activity's
 * intent extras), reads the mode from it, and either rebuilds the adapter from an already loaded
 * arrayUser or starts a background load. LoadFriends and LoadReqFriends are daemon threads started
 * from their own constructors: they fetch through ManagerAPI off the UI thread, store the result
 * in arrayUser, then use runOnUiThread to set the adapter, the empty view and the progress
 * indicator. onStop writes the grid's scroll position into that same Bundle so onStart can read it
 * back. The static TimeToUpdate flag is shared by every instance and lets the own-friends list
 * come from the list cached in Constants until a 4-second timer clears it.
 */
package com.sydatec.vk.fragmenst;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.sydatec.vk.adapters.GridViewFriendAdapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.lib.offline_worker;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.User;

public class FriendFragmentGrid extends Fragment {

	/**
	 * Bound to the inflated root view; setGrid and setGridReq do nothing while it is null, and
	 * both loaders use it to show and hide the progress view.
	 */
	AQuery friendQuery;
	PullToRefreshGridView GrigRefresh=null;
	/**
	 * Written by the loader threads, then read in runnables they post to the UI thread; when it is
	 * already non-null as the view is re-created, the list is reused instead of downloaded again.
	 */
	ArrayList<User> arrayUser=null;
	boolean online=false;
	/**
	 * Zero or the account's own ID means the current user's list.
	 */
	Long uid;
	Boolean ItsME=true;
	/**
	 * First visible grid position read in onStart; -1 means none was saved.
	 */
	int LastIndex=-1;
	/**
	 * Static, so one value for all instances: set false right after the own friends list is
	 * downloaded, and set back to true by a delayed handler 4000 ms later.
	 */
	static Boolean TimeToUpdate=true;



	/**
	 * Saves the scroll state into the same Bundle that onStart and onCreateView read, and only
	 * once data has loaded. For example, with row 10 first and its view scrolled 12 px off the
	 * top, index is 10 and top is -12.
	 */
	@Override
	public void onStop() {
		Bundle bundleu=null;
		if (getArguments()!=null)
		{
			bundleu=getArguments();
		}else{
			Intent intent=getActivity().getIntent();
			bundleu=intent.getExtras();
		}

		if (arrayUser!=null )
		{
			int index=GrigRefresh.getRefreshableView().getFirstVisiblePosition();
			int top=0;
			View v = GrigRefresh.getRefreshableView().getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
			bundleu.putInt("index", index);
			bundleu.putInt("top", top);





		}


		super.onStop();
	}
	/**
	 * Copies the saved first visible position into LastIndex; only the request branch of
	 * onCreateView applies it, on a later re-creation of the view.
	 */
	@Override
	public void onStart() {
		Bundle bundleu=null;
		if (getArguments()!=null)
		{
			bundleu=getArguments();
		}else{
			Intent intent=getActivity().getIntent();
			bundleu=intent.getExtras();
		}
		int index=bundleu.getInt("index", -1);
		int top=bundleu.getInt("top", 0);
		LastIndex=index;

		super.onStart();

	}

	/**
	 * Saved state is used only when it carries a uid or request key; otherwise the arguments from
	 * newInstance are used, falling back to the activity's intent extras.
	 */
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		final View f=inflater.inflate(R.layout.fragment_friends_grid, null);
		Bundle bundleu=null;
		if (savedInstanceState!=null && (savedInstanceState.containsKey("uid") || savedInstanceState.containsKey("request")))
		{
			bundleu=savedInstanceState;

		}else{

			if (getArguments()!=null)
			{
				bundleu=getArguments();
			}else{
				Intent intent=getActivity().getIntent();
				bundleu=intent.getExtras();
			}
		}




		friendQuery=new AQuery(f);

		friendQuery.id(R.id.friend_sort).invisible();
		if (bundleu!=null)
		{



			online=bundleu.getBoolean("online", false);
			uid=bundleu.getLong("uid");
			// getLong returns 0 for a missing key, so the request-mode Bundle, which has no uid,
			// also counts as the user's own list.
			ItsME=(uid==0 || uid.longValue()==Constants._account.getID(getActivity()));

			if (bundleu.containsKey("request")){
				GrigRefresh=(PullToRefreshGridView) f.findViewById(R.id.friendsList);
				if (GrigRefresh!=null)
				{  
					// A null arrayUser means nothing has loaded yet, so a download starts.
					// Otherwise the existing list is shown again in the request adapter, the one
					// built with the trailing true, and the saved position is restored.
					if (arrayUser==null)
					{
						setGridReq(); 
					}else{

						GridViewFriendAdapter GFA=new  GridViewFriendAdapter(getActivity(),arrayUser, null,true);
						SetSearching(GFA,arrayUser);
						friendQuery.id(R.id.friend_search).gone();
						friendQuery.id(R.id.friends_title).text(getActivity().getResources().getString(R.string.fr_req));
						GrigRefresh.setOnRefreshListener(refreshListener(true));
						GrigRefresh.setAdapter(GFA);
						GrigRefresh.onRefreshComplete();
						if(LastIndex!=-1)
						{

							GrigRefresh.getRefreshableView().setSelection(LastIndex);


						}
					}



				}
			}else{ 
				GrigRefresh=(PullToRefreshGridView) f.findViewById(R.id.friendsList);
				if (GrigRefresh!=null)
				{  
					if (arrayUser==null)
					{
						setGrid(); 
					}else{


						// Same reuse path for the friends modes; the title depends on both the
						// online mode and whether the list is the user's own.
						GridViewFriendAdapter GFA=new  GridViewFriendAdapter(getActivity(),arrayUser, null);
						SetSearching(GFA,arrayUser);
						if(online){
							friendQuery.id(R.id.friends_title).text((ItsME)?getActivity().getResources().getString(R.string.fr_my_online):getActivity().getResources().getString(R.string.fr_online));}
						else{
							friendQuery.id(R.id.friends_title).text((ItsME)?getActivity().getResources().getString(R.string.fr_my_all):getActivity().getResources().getString(R.string.fr_all));}
						GrigRefresh.setOnRefreshListener(refreshListener(false));
						GrigRefresh.setAdapter(GFA);
						GrigRefresh.onRefreshComplete();
					}




				}
			}




		}
		// The column count comes from an integer resource, so it can differ between
		// configurations.
		GrigRefresh.getRefreshableView().setNumColumns(getResources().getInteger(R.integer.user_in_row));
		
		friendQuery.id(R.id.friend_search).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_search),R.attr.head_text_color));
		
		ActiveTopBar atBar=(ActiveTopBar) f.findViewById(R.id.activeTopBar);


		lib.setOnScroll(GrigRefresh, atBar);
		return f;
	}


	/**
	 * Binds the search icon to a dialog placed at the top right with the keyboard forced open. A
	 * search action or the search button filters the adapter, and cancel restores the given users
	 * list. The list is captured when this is bound, so each new load calls this again with its
	 * fresh list.
	 */
	private void SetSearching(final GridViewFriendAdapter adapter,final ArrayList<User> users)
	{
		friendQuery.id(R.id.friend_search).clicked(new OnClickListener() {
			

			@Override
			public void onClick(View v) {
				final Dialog dialog=lib.GetCenterDialog(getActivity(), true, 0);
                android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.gravity = Gravity.TOP|Gravity.RIGHT;
                dialog.getWindow().setAttributes(lp);
				dialog.setContentView(R.layout.xml_friend_search_with_head);
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				final EditText text_to_search=(EditText) dialog.findViewById(R.id.searching_edit);
				ImageView btn_search=(ImageView) dialog.findViewById(R.id.searching_button);
				btn_search.setImageDrawable(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_search),R.attr.head_text_color));
				ImageView btn_cancel=(ImageView) dialog.findViewById(R.id.searching_cancel);
				btn_cancel.setImageDrawable(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_delete),R.attr.head_text_color));

				btn_cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						adapter.SetAdapterForUpdate(users);
						dialog.dismiss();

					}
				});
				text_to_search.setOnEditorActionListener(new OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

						// event is null for plain IME actions, so it is checked before its key
						// code is read; && binds tighter than ||, so the Enter test is a single
						// alternative.
						if (actionId == EditorInfo.IME_ACTION_SEARCH ||
								actionId == EditorInfo.IME_ACTION_DONE ||
								event != null &&
								event.getAction() == KeyEvent.ACTION_DOWN &&
								event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							Searching(dialog,adapter,users);
							dialog.dismiss();
							return true;

						}
						return false;
					}
				});
				btn_search.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Searching(dialog,adapter,users);
						dialog.dismiss();
					}


				});
				dialog.show();
			}
		});

	}


	/**
	 * Hands the dialog's current text to the adapter's filter; callers dismiss the dialog only
	 * after this has read it.
	 */
	private void Searching(Dialog dialog,GridViewFriendAdapter adapter,ArrayList<User> users)
	{
		EditText text_to_search=(EditText) dialog.findViewById(R.id.searching_edit);
		adapter.setSearch(text_to_search.getText().toString());

	}
	/**
	 * Pull-down starts a fresh loader thread, since each loader starts itself in its constructor;
	 * pull-up does nothing. req chooses the request loader over the friends loader.
	 */
	private OnRefreshListener2<GridView> refreshListener(final boolean req)
	{
		return new OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				if (req) new LoadReqFriends(); else new LoadFriends();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {
			}
		};
	}

	/**
	 * Request mode: fixed title, no search icon, then the first load.
	 */
	private void setGridReq()
	{
		if(friendQuery!=null) 
		{
			friendQuery.id(R.id.friends_title).text(getActivity().getResources().getString(R.string.fr_req));
			friendQuery.id(R.id.friend_search).gone();

			GrigRefresh.setOnRefreshListener(refreshListener(true));
			new LoadReqFriends();
		}
	}

	private void setGrid()
	{

		if(friendQuery!=null)
		{

			if(online){
				friendQuery.id(R.id.friends_title).text((ItsME)?getActivity().getResources().getString(R.string.fr_my_online):getActivity().getResources().getString(R.string.fr_online));}
			else{
				friendQuery.id(R.id.friends_title).text((ItsME)?getActivity().getResources().getString(R.string.fr_my_all):getActivity().getResources().getString(R.string.fr_all));

			}

			GrigRefresh.setOnRefreshListener(refreshListener(false));
			new LoadFriends();
		}

	}

	/**
	 * uid is unboxed by putLong, so it must be non-null; pass 0 for the current account.
	 */
	public static FriendFragmentGrid newInstance(Long uid,Boolean online)
	{


		FriendFragmentGrid fragment = new FriendFragmentGrid();
		Bundle args = new Bundle();
		args.putBoolean("online", online);
		args.putLong("uid", uid);

		fragment.setArguments(args);

		return fragment;



	}

	/**
	 * Request mode: only the request flag is set, so online reads false and uid reads 0.
	 */
	public static FriendFragmentGrid newInstance()
	{


		FriendFragmentGrid fragment = new FriendFragmentGrid();
		Bundle args = new Bundle();
		args.putBoolean("request", true);
		fragment.setArguments(args);

		return fragment;



	}

	/**
	 * The constructor runs on the caller's thread, shows the progress view through the UI thread,
	 * and starts itself as a daemon thread.
	 */
	private class LoadReqFriends extends Thread
	{


		public LoadReqFriends() {
			if (getActivity()!=null)
			{
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						friendQuery.id(R.id.progress).visible();

					}
				});}
			setDaemon(true);
			start();
		}

		public void run()
		{

			try {
				

				// The first element of each request row is cast to a Long user ID, then turned
				// into a string for the profile lookup.
				ArrayList<Object[]> req=ManagerAPI.api(getActivity()).getRequestsFriends();

				ArrayList<String>al=new ArrayList<String>();
				for (int i = 0; i < req.size(); i++) {
					Long uid=(Long) req.get(i)[0];
					al.add(uid+"");
				}
				ArrayList<String>field=new ArrayList<String>();
				field.add("id");
				arrayUser=ManagerAPI.api(getActivity()).getProfiles(al, null, "");
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						friendQuery.id(R.id.progress).invisible();
						if (GrigRefresh!=null)
						{ 
							if (getActivity()!=null){
								GrigRefresh.setAdapter(new GridViewFriendAdapter(getActivity(),arrayUser, null,true));
								
								// In request mode online is false, so an empty result shows the
								// no-friends text.
								if (getActivity()!=null)
								{
									TextView textView=new TextView(getActivity());
									textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
									textView.setPadding(40, 40, 40, 40);
									textView.setGravity(Gravity.CENTER);
									if (online ) {
										textView.setText(getActivity().getResources().getString(R.string.fr_no_online));
									}else{
										textView.setText(getActivity().getResources().getString(R.string.fr_no_friends));

									}

									GrigRefresh.setEmptyView(textView);


								}
								GrigRefresh.onRefreshComplete();}
						}

					}
				});

			} catch (Exception e) {
				// Any failure in the fetch lands here: progress is hidden and the empty view shows
				// the privacy error for other users' lists, or the general error for the user's
				// own.
				if (getActivity()!=null)
				{
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						friendQuery.id(R.id.progress).invisible();
						if (GrigRefresh!=null)
						{ 

							if (getActivity()!=null)
							{
								TextView textView=new TextView(getActivity());
								textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
								textView.setPadding(40, 40, 40, 40);
								textView.setGravity(Gravity.CENTER);
								if (!ItsME ) {
									textView.setText(getActivity().getResources().getString(R.string.fr_error_priv));
								}else{
									textView.setText(getActivity().getResources().getString(R.string.fr_error));

								}

								GrigRefresh.setEmptyView(textView);
								}
							GrigRefresh.onRefreshComplete();
						}

					}
				});
				}

			}





		
			super.run();
		}
	}


	/**
	 * The constructor touches a view directly, so it must be built on the UI thread, as setGrid
	 * and the refresh listener do.
	 */
	public class LoadFriends extends Thread
	{

		public LoadFriends() {

			friendQuery.id(R.id.progress).visible();
			setDaemon(true);
			start();
		}

		public void run()
		{
			try {
				ArrayList<User> temp=null;
				if (getActivity()==null) return;
				// For the user's own list, a load made while TimeToUpdate is false takes the list
				// cached in Constants.userList. A cleared SoftReference returns null, and then the
				// list is downloaded again.
				if (ItsME) 
				{
					if (!TimeToUpdate && (Constants.userList!=null || Constants.userList.get().size()==0))
					{
					
						temp=Constants.userList.get();	
						if (getActivity()==null) return;
						if (temp==null){
							temp=ManagerAPI.api(getActivity()).getFriends(uid, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50", null);
						}
					}
					else{



						temp=ManagerAPI.api(getActivity()).getFriends(uid, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50", null);
						if (ItsME){

							// A copy is cached behind a SoftReference, which the garbage collector
							// may clear under memory pressure, and the load time is recorded.
							Constants.userList=new SoftReference<ArrayList<User>>(new ArrayList<User>(temp));
							Constants.lastStamp=System.currentTimeMillis();
							TimeToUpdate=false;
							
							if (getActivity()==null) return;
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									
									// The chain ends back on the UI thread, so the no-argument
									// Handler binds to the main looper, which the worker thread
									// lacks. Example: download at 0 s, a pull at 2 s reuses the
									// cache, a pull at 5 s downloads again.
									Thread TH=new Thread(){
										public void run() {
											if (getActivity()!=null){
												getActivity().runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														new Handler().postDelayed(new Runnable(){

															@Override
															public void run() {
																TimeToUpdate=true;
																
															}}, 4000L);
														
													}
												});
												
											}
											
											super.run();
										};
									};
									TH.setDaemon(true);
									TH.start();
									
								}
							});

							
						}


					}	
				}else{
					if (getActivity()==null) return;
					temp=ManagerAPI.api(getActivity()).getFriends(uid, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50", null);
				}

				// Full list: it is copied, and for the own account a separate daemon thread saves
				// every friend with a non-null birthdate under the key USERS_BDATE.
				if (!online){
					arrayUser=new ArrayList<User>(temp);
					if (getActivity()!=null)
					{
						if (uid.longValue()==Constants._account.getID(getActivity()) || uid==0) {
							Thread TH=new Thread(){
								public void run() {
									ArrayList<User> BDAY=new ArrayList<User>();
									for (int i=0;i<arrayUser.size();i++)
									{
										String date=arrayUser.get(i).birthdate;
										if (date!=null) BDAY.add(arrayUser.get(i));
									}
									if (getActivity()!=null){
										offline_worker.saveUserBDateArray(getActivity(),BDAY,"USERS_BDATE");
										super.run();
									}
									
								};
							};
							TH.setDaemon(true);
							TH.start();
						}					}


				}else{
					// Online mode keeps only users whose online flag is set; 5 friends with 2
					// online leave 2 entries.
					arrayUser= new ArrayList<User>();
					for (int i = 0; i < temp.size(); i++) {
						if (temp.get(i).online)

						{
							arrayUser.add(temp.get(i));
						}

					}

				}
				if (getActivity()==null) return;
				// Builds a new adapter and binds search to the new list, so cancel restores this
				// result and not an older one.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						friendQuery.id(R.id.progress).invisible();
						if (GrigRefresh!=null)
						{ 
							if (getActivity()!=null){

								GridViewFriendAdapter GFA=new  GridViewFriendAdapter(getActivity(), arrayUser, null);
								SetSearching(GFA,arrayUser);
								GrigRefresh.setAdapter(GFA);
								GrigRefresh.onRefreshComplete();
								if (getActivity()!=null)
								{
									TextView textView=new TextView(getActivity());
									textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
									textView.setPadding(40, 40, 40, 40);
									textView.setGravity(Gravity.CENTER);
									if (online ) {
										textView.setText(getActivity().getResources().getString(R.string.fr_no_online));
									}else{
										textView.setText(getActivity().getResources().getString(R.string.fr_no_friends));

									}

									GrigRefresh.setEmptyView(textView);


								}

							}
						}

					}
				});




			} catch (Exception e) {
				// On failure the empty view shows an error, using the privacy text for other
				// users' lists, and the refresh spinner is stopped.
				if (getActivity()!=null)
				{
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (getActivity()!=null){

								TextView textView=new TextView(getActivity());
								textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
								textView.setPadding(40, 40, 40, 40);
								textView.setGravity(Gravity.CENTER);
								if (!ItsME ) {
									textView.setText(getActivity().getResources().getString(R.string.fr_error_priv));
								}else{
									textView.setText(getActivity().getResources().getString(R.string.fr_error));

								}

								GrigRefresh.setEmptyView(textView);
								GrigRefresh.onRefreshComplete();
							}


						}
					});


				}
				e.printStackTrace();
			}
			// Runs after both the success and the failure path, but not after the early returns
			// taken when the activity is gone.
			if (getActivity()!=null)
			{
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						friendQuery.id(R.id.progress).invisible();

					}
				});
			}
			super.run();
		}
	}






}
