/*
 * Shows a user's groups in a pull-to-refresh grid that is loaded on a background thread, and lets
 * the user filter it through a search dialog. The static factories put the user ID and flags into
 * the arguments bundle, and onCreateView reads them back. onCreateView reuses GroupArray if it
 * already holds groups; otherwise it starts LoadGroups, whose UI-thread callback replaces the
 * adapter and wires the search button. onStop writes the scroll position into the same bundle that
 * onStart reads it from, so the position survives the fragment being stopped and restarted.
 */
package com.sydatec.vk.fragmenst;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import com.sydatec.vk.fragmentsL.LGroupFragment;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.lib;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Group;

public class GroupFragment extends Fragment {
	Long uid;
	/**
	 * Static, so every instance of this class shares it; -1 means no saved position. LoadGroups
	 * also uses it to restore the scroll after a reload.
	 */
	static int LastIndex = -1;
	PullToRefreshGridView GroupGrid;
	AQuery GroupQuery;
	boolean CloseAfter = false;
	boolean AdminNeed = false;
	boolean NoActive = false;
	ActiveTopBar GLOBALACTIVE = null;
	GridViewFriendAdapter GFA = null;
	/**
	 * Starts empty, so the first onCreateView takes the load path. Each successful load replaces
	 * the whole list rather than appending to it.
	 */
	ArrayList<Group> GroupArray = new ArrayList<Group>();
	
	/**
	 * Built while the fields are initialised, when GFA is still null; onClick reads the outer
	 * fields at click time, so it uses the adapter in place at that moment.
	 */
	SearchClick SC = new SearchClick (GFA, GroupArray);

	
	
	/**
	 * Writes into the arguments bundle itself (or the activity's extras), so onStart can read the
	 * values later from the same object.
	 */
	@Override
	public void onStop() {
		Bundle outState;
		if (getArguments() != null)
			outState = getArguments();
		else
			outState = getActivity().getIntent().getExtras();
		if (GroupArray != null){
			int index = GroupGrid.getRefreshableView().getFirstVisiblePosition();
			View v = GroupGrid.getRefreshableView().getChildAt(0);
			// top is the first visible child's pixel offset; for example, item 12 scrolled 30px
			// out of view gives index 12 and top -30. Only index is used when restoring.
			int top = (v == null) ? 0 : v.getTop();
			outState.putInt("index", index);
			outState.putInt("top", top);
		}
		super.onStop();
	}
	
	@Override
	public void onStart() {
		Bundle outState;
		if (getArguments() != null)
			outState = getArguments();
		else
			outState = getActivity().getIntent().getExtras();
		int index = outState.getInt("index", -1);
		int top = outState.getInt("top", 0);
		// With nothing stored this is -1, which skips the restore below.
		LastIndex = index;
		// Restores only the first visible item and not the pixel offset. LoadGroups applies the
		// same index again once fresh data arrives.
		if (LastIndex!=-1 && GroupGrid != null){
			GroupGrid.getRefreshableView().setSelection(LastIndex);
		}
		super.onStart();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final View vi = inflater.inflate(R.layout.fragment_friends_grid, null);
		setRetainInstance(false);
		Bundle bundle;
		// Source order: saved state (only if it contains UID), then the fragment arguments, then
		// the activity's intent extras. If none exist, uid keeps its previous value.
		if (savedInstanceState != null && savedInstanceState.containsKey("UID"))
			bundle = savedInstanceState;
		else if (getArguments() != null)
			bundle = getArguments();
		else
			bundle = getActivity().getIntent().getExtras();
		if (bundle != null){
			uid = bundle.getLong("UID", 0L);
			AdminNeed = bundle.getBoolean("adminNeed", false);
		}
		GroupQuery = new AQuery(vi);
		GroupQuery.id(R.id.friend_search).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_search),R.attr.head_text_color));
	    // Example: uid 0, or the current account's own ID, gives the "my groups" title; any other
	    // ID gives the generic group heading.
	    if (uid != 0L && uid.longValue() != Constants._account.getID(getActivity()) )
	    	GroupQuery.id(R.id.friends_title).text(getActivity().getResources().getString(R.string.group_head));
	    else
	    	GroupQuery.id(R.id.friends_title).text(getActivity().getResources().getString(R.string.group_head_my));
		GroupGrid = (PullToRefreshGridView) GroupQuery.id(R.id.friendsList).getView();
		ActiveTopBar ATBar = (ActiveTopBar) vi.findViewById(R.id.activeTopBar);
		// In NoActive mode the fragment's own top bar is hidden. Scrolling then drives the
		// external GLOBALACTIVE bar, if one was set.
		if (!NoActive)
			lib.setOnScroll(GroupGrid, ATBar);
		else{
			if (GLOBALACTIVE != null)
				lib.setOnScroll(GroupGrid, GLOBALACTIVE);
			ATBar.setVisibility(View.GONE);
		}
		GroupGrid.getRefreshableView().setNumColumns(getResources().getInteger(R.integer.group_in_row));
		// Pulling down starts a fresh load, because the LoadGroups constructor starts itself;
		// pulling up does nothing.
		GroupGrid.setOnRefreshListener( new OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				new LoadGroups();
			}
	
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {					
			}
	     });
		// A non-empty list means this instance already loaded once (for example, its view was
		// rebuilt), so the grid is refilled without a network call.
		if (GroupArray != null && GroupArray.size() != 0){
			// The new adapter replaces the GFA field, so search works on the displayed one.
			GFA = new GridViewFriendAdapter(getActivity(), AdminNeed, null, GroupArray);
			GroupGrid.setAdapter(GFA);
			if (!NoActive)
				GroupQuery.id(R.id.friend_search).clicked(SC);
			TextView textView = new TextView(getActivity());
			textView.setPadding(40, 40, 40, 40);
			textView.setGravity(Gravity.CENTER);
			textView.setText(getActivity().getResources().getString(R.string.group_non));
			GroupGrid.setEmptyView(textView);
		}else{ 
			new LoadGroups();
		}
		return vi;
	}
	/**
	 * The dialog is anchored at the top-right and forces the soft keyboard open. Searching, the
	 * cancel button and the keyboard action all act on the adapter passed in.
	 */
	private void SetSearching (final GridViewFriendAdapter gFA, final ArrayList<Group> groupArray){
		final Dialog dialog = lib.GetCenterDialog(getActivity(), true, 0);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
	    lp.gravity = Gravity.TOP | Gravity.RIGHT;
	    dialog.getWindow().setAttributes(lp);
		dialog.setContentView(R.layout.xml_friend_search_with_head);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		final EditText text_to_search = (EditText) dialog.findViewById(R.id.searching_edit);
		final ImageView btn_search = (ImageView) dialog.findViewById(R.id.searching_button);
		((TextView) dialog.findViewById(R.id.z_top_text)).setText(R.string.groups_array_search);
		btn_search.setImageDrawable(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_search),R.attr.head_text_color));
		final ImageView btn_cancel = (ImageView) dialog.findViewById(R.id.searching_cancel);
		btn_cancel.setImageDrawable(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_delete),R.attr.head_text_color));
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel rebinds the adapter to the full GroupArray field and reattaches it, which
				// clears any filter.
				gFA.set(null, GroupArray);
				GroupGrid.setAdapter(gFA);
				dialog.dismiss();
			}
		});
		text_to_search.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId,
	                KeyEvent event) {
	            boolean handled = false;
	            // Three triggers run the search: the keyboard's Search action, its Done action, or
	            // a hardware Enter key-down.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
	               Searching(dialog,gFA,groupArray);
	               dialog.dismiss();
	               handled = true;
	            }
	            return handled;
	        }
	    });
		btn_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Searching(dialog,gFA,groupArray);
				dialog.dismiss();
				}
		});
		dialog.show();
	}
	
	/**
	 * Gives the typed text to the adapter's setSearch and swaps the empty view to the "no search
	 * results" message. Nothing happens if no adapter exists yet.
	 */
	private void Searching(Dialog dialog, GridViewFriendAdapter gFA, ArrayList<Group> groupArray){
		EditText text_to_search = (EditText) dialog.findViewById(R.id.searching_edit);
		if (gFA != null && text_to_search != null){
			gFA.setSearch(text_to_search.getText().toString());
			TextView textView = new TextView(getActivity());
			textView.setPadding(40, 40, 40, 40);
			textView.setGravity(Gravity.CENTER);
			textView.setText(getActivity().getResources().getString(R.string.group_search_non));
			GroupGrid.setEmptyView(textView);
		}
	}
	
	/**
	 * Only gFA is kept, written into the outer GFA field; onClick opens the search dialog on the
	 * outer fields.
	 */
	public class SearchClick implements View.OnClickListener {
		public SearchClick(GridViewFriendAdapter gFA, ArrayList<Group> groupArray){
			GFA = gFA;
		}
		public void onClick(View v) {
			SetSearching(GFA,GroupArray);
		}
	};
	/**
	 * Every factory builds an LGroupFragment and passes data only through the arguments bundle,
	 * which onCreateView reads under the keys "UID" and "adminNeed".
	 */
	public static LGroupFragment newInstance(Long User) {
		LGroupFragment df = new LGroupFragment();
		Bundle args = new Bundle();
		args.putLong("UID", User);
		df.setArguments(args);
		return df;
	}
	public static LGroupFragment newInstance(Long User, Boolean needAdmin) {
		LGroupFragment df = new LGroupFragment();
		Bundle args = new Bundle();
		args.putLong("UID", User);
		args.putBoolean("adminNeed", needAdmin);
		
		df.setArguments(args);
		return df;
	}
	/**
	 * Must be called before onCreateView, which reads NoActive to hide the local top bar and to
	 * skip wiring the search click.
	 */
	public void noActive(){
		NoActive = true;
	}
	public void setActiveTop(ActiveTopBar group){
		GLOBALACTIVE = group;
	}
	public static LGroupFragment newInstance(Long User, boolean needAdmin, ActiveTopBar group) {
		LGroupFragment df = new LGroupFragment();
		df.SetActiveBar(group);
		Bundle args = new Bundle();
		args.putLong("UID", User);
		args.putBoolean("adminNeed", needAdmin);
		
		df.setArguments(args);
		return df;
	}
	/**
	 * Stores the flag under "eventOrInvite" rather than "adminNeed", so AdminNeed keeps its
	 * default of false here.
	 */
	public static LGroupFragment newInstanceEvent(Long User, boolean eventOrInvite, ActiveTopBar group) {
		LGroupFragment df = new LGroupFragment();
		df.SetActiveBar(group);
		Bundle args = new Bundle();
		args.putLong("UID", User);
		args.putBoolean("eventOrInvite", eventOrInvite);
		df.setArguments(args);
		return df;
	}
	/**
	 * The constructor runs on the caller's (UI) thread and shows the progress indicator, then
	 * starts itself, so "new LoadGroups()" alone begins a load.
	 */
	private class LoadGroups extends Thread {
		public LoadGroups() {
			if (GLOBALACTIVE != null){
				AQuery aq = new AQuery(GLOBALACTIVE);
				aq.id(R.id.progress).isExist();
				aq.id(R.id.progress).visible();
			}else
				GroupQuery.id(R.id.progress).visible();
			// As a daemon thread, a load still in progress does not keep the process alive.
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				// The fragment may detach while the request is running, so the activity is checked
				// both before and after the network call.
				if (getActivity() == null)
					return;
				GroupArray = ManagerAPI.api(getActivity()).getUserGroups(uid);
				if (getActivity() == null)
					return;
	    		getActivity().runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    	    		GroupGrid.onRefreshComplete();
	    	    		if (GLOBALACTIVE != null){
	    					AQuery aq = new AQuery(GLOBALACTIVE);
	    					aq.id(R.id.progress).invisible();
	    				}else
	    					GroupQuery.id(R.id.progress).invisible();
	    	    		if (getActivity() == null)
	    	    			return;
	    				// A new adapter is created on every load and stored in GFA, so search and
	    				// cancel work on the grid currently shown.
	    				GFA = new GridViewFriendAdapter(getActivity(), AdminNeed,null, GroupArray);
	    	    		GroupGrid.setAdapter(GFA);
	    	    		if (!NoActive)
	    	    			GroupQuery.id(R.id.friend_search).clicked(SC);
	    	    		TextView textView = new TextView(getActivity());
	    	    		textView.setPadding(40, 40, 40, 40);
	    	    		textView.setGravity(Gravity.CENTER);
	    	    		textView.setText(getActivity().getResources().getString(R.string.group_non));
	    	    		GroupGrid.setEmptyView(textView);
	    	    		if (LastIndex != -1){
	    	    			GroupGrid.getRefreshableView().setSelection(LastIndex);
	    	    		}
	    			}
	    		});
			} catch (final Exception e1) {
				// Any failure leaves the existing adapter and GroupArray in place, stops the
				// refresh spinner, and shows the error text as the empty view.
				if (getActivity() == null) return;
				getActivity().runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								GroupGrid.onRefreshComplete();
								if (GLOBALACTIVE != null){
									AQuery aq = new AQuery(GLOBALACTIVE);
									aq.id(R.id.progress).invisible();
								}else
									GroupQuery.id(R.id.progress).invisible();
								if (getActivity() == null)
									return;
								TextView textView = new TextView(getActivity());
								textView.setPadding(40, 40, 40, 40);
			    	    		textView.setGravity(Gravity.CENTER);
			    	    		textView.setText(getActivity().getResources().getString(R.string.group_error));
			    	    		GroupGrid.setEmptyView(textView);
							}
						});
			}
			super.run();
		}
	}
}
