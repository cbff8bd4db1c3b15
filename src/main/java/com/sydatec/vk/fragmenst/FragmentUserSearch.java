/*
 * Wraps the friend_search custom view in a fragment. onCreateView reads the userSearch and
 * show_head flags from the arguments, inflates the layout and shows the head view when show_head
 * is set. It passes userSearch to friend_search, hides search_head when the flag is false, and
 * registers the hosting activity with the view.
 */
package com.sydatec.vk.fragmenst;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.sydatec.vk.gui.friend_search;

import mi.vslav.miro.R;

/**
 * The flags are plain fields set by newInstance and are also written into the argument bundle.
 */
public class FragmentUserSearch extends Fragment{
	public boolean userSearch;
	/**
	 * Defaults to false, and it is also the fallback when the argument bundle has no show_head
	 * key.
	 */
	public boolean show_head = false;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(savedInstanceState == null){
			if(getArguments() != null){
				savedInstanceState = getArguments();
			}else
				savedInstanceState = getActivity().getIntent().getExtras();
		}
		// The flags come only from the arguments, with the current field values as defaults, so a
		// fragment created without arguments keeps its field values.
		Bundle args = getArguments();
		if(args != null){
			userSearch = args.getBoolean("userSearch", userSearch);
			show_head = args.getBoolean("show_head", show_head);
		}
        View vi = inflater.inflate(R.layout.fragment_friend_search, null);
        friend_search fs = (friend_search) vi.findViewById(R.id.fs);
        // The head is only ever made visible here; when show_head is false, the layout's own
        // visibility for it applies.
        if(show_head)
        	vi.findViewById(R.id.head).setVisibility(View.VISIBLE);
        	
        fs.setUserSearch(userSearch);
        AQuery aq = new AQuery(vi);
        if(!userSearch)
        	aq.id(R.id.search_head).gone();
        // The activity is registered after setUserSearch, once the mode is set.
        fs.registerAcrivity(getActivity());
        return vi;
    }
	
	public static FragmentUserSearch newInstance(boolean search_user) {
		FragmentUserSearch ef = new FragmentUserSearch();
		ef.userSearch = search_user;
		final Bundle args = new Bundle();
		args.putBoolean("userSearch", search_user);
		// Giving an argument bundle means getArguments() is non-null, so onCreateView does
		// not fall back to the intent extras.
		ef.setArguments(args);
		return ef;
	}
	
	/**
	 * Writes both flags into the arguments, so the values survive when the system recreates the
	 * fragment from its argument bundle.
	 */
	public static FragmentUserSearch newInstance(boolean search_user, boolean show_head) {
		FragmentUserSearch ef = new FragmentUserSearch();
		ef.userSearch = search_user;
		ef.show_head = show_head;
		final Bundle args = new Bundle();
		args.putBoolean("userSearch", search_user);
		args.putBoolean("show_head", show_head);
		ef.setArguments(args);
		return ef;
	}

}
