/*
 * Lists a group's discussion topics, loaded once each time the view is created. onCreateView reads
 * the group id and admin flag, sets up the list with pull-to-refresh turned off, and starts
 * disscussionLoad. That thread fetches the topics into G_TOPIC and then posts either the ok or the
 * error runnable to the UI thread. G_TOPIC carries the result from the thread to ok, and ok also
 * passes the static CG to the adapter.
 */
package com.sydatec.vk.fragmenst;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.adapters.group_topic_adapter;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.fragmentsL.LTopicFragment;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.lib;

import mi.vslav.miro.R;

import vk.api.Group;
import vk.api.GroupTopicList;

public class TopicFragment extends Fragment {
	
	
	PullToRefreshListView d_list;
	Long gid;
    AQuery topicQuery;
    /**
     * Written by the loader thread and read by ok once runOnUiThread runs it; it stays null if the
     * request throws.
     */
    GroupTopicList G_TOPIC = null;
    
    Boolean is_admin = false;
    /**
     * CG is static, so the last newInstance call sets it for every instance of this class, which
     * does not read it back from the bundle after a process restart.
     */
    private static Group CG;
    
    
    
    ImageView trash;
    
    Boolean CloseAfter = false;
    
	 
    
    
    /**
     * Installs the adapter only when topics arrived. The empty view is set in either case, and the
     * list shows it when it has no rows.
     */
    Runnable ok = new Runnable() {
		
		@Override
		public void run() {
			// the screen may have been left before this ran
			if (!isAdded()) return;
			topicQuery.id(R.id.progress).invisible();
			
			if(G_TOPIC != null)
			d_list.setAdapter(new group_topic_adapter(getActivity(), G_TOPIC, CG));
			
			
			d_list.setEmptyView(lib.getEmptyTextView(getActivity(), getString(R.string.no_topic_in_group)));
		}
	};
	
	
	/**
	 * Posted when the request throws; only the progress view and the empty-view text change.
	 */
	Runnable error = new Runnable() {
		
		@Override
		public void run() {
			if (!isAdded()) return;
			topicQuery.id(R.id.progress).invisible();
			d_list.setEmptyView(lib.getEmptyTextView(getActivity(), getString(R.string.topic_group_load_error)));
		}
	};
	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		
		
		Bundle b = null;
		
		// Saved state is used only when it holds "gid"; otherwise the arguments from newInstance
		// are used, then the activity's extras.
		if(savedInstanceState != null && savedInstanceState.containsKey("gid"))
			b=savedInstanceState;
		else if(getArguments() != null)
			b = getArguments();
		 else
			b=getActivity().getIntent().getExtras();
				
		
		if(b != null){
			gid = b.getLong("gid");
			is_admin = b.getBoolean("is_admin");
		}
		
		View vi =  inflater.inflate(R.layout.fragment_topic, null);
		
		d_list = (PullToRefreshListView) vi.findViewById(R.id.topicList);
		// Pulling is disabled, so the topics load only here; reloading them requires a new view.
		d_list.setMode(PullToRefreshBase.Mode.DISABLED);
		
		ActiveTopBar ATbar =  (ActiveTopBar) vi.findViewById(R.id.activeTopBar);
		lib.setOnScroll(d_list, ATbar);
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.empty_header,null);
		// The header is added before any adapter is set, so the adapter that ok sets later is
		// wrapped with this header.
		d_list.getRefreshableView().addHeaderView(view);
		
		topicQuery = new AQuery(vi);
		
		
        lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_add), R.attr.head_text_color);
		
		
		// The constructor starts the thread itself, so this line begins the load.
		new disscussionLoad();
		return vi;
		
	}

	
	
	/**
	 * G1 must not be null. Its gid, is_admin and the group itself travel in the bundle.
	 */
	public static  LTopicFragment newInstance(Group G1) {
		
		LTopicFragment ef;
		ef = new LTopicFragment();
		Bundle args = new Bundle();
		      args.putLong("gid", G1.gid);
		      args.putBoolean("is_admin", G1.is_admin);
		      
		      // the group travels in the arguments too, so each screen keeps its own
		      args.putSerializable("group", G1);
		      CG = ef.CG = G1;
		      
		ef.setArguments(args);
		
		return ef;
	}
	
	
	public void CloseInGetOut(){
	    CloseAfter = true; 
	 } 
	    
	
	/**
	 * The constructor shows the progress view on the caller's thread and starts itself as a daemon
	 * thread.
	 */
	private class disscussionLoad extends Thread{
		
		public disscussionLoad(){
			topicQuery.id(R.id.progress).visible();
			setDaemon(true);
			start();
		}
		
		@Override
		public void run() {
		    	try{
		    			if(getActivity() == null) return;
		    		    // Requests this group's topics with the arguments 1, 100 and 0.
		    		    G_TOPIC = ManagerAPI.api(getActivity()).getGroupTopics(gid, 1, 100, 0);
		    		    
		    		    if(getActivity() == null) return;
		    		    getActivity().runOnUiThread(ok);
		    		 }
		    		 catch(Exception e){
		    		  if(getActivity() == null) return;
		    		  getActivity().runOnUiThread(error);
		    		    e.printStackTrace();
		    		 }
		    		

		    	    super.run();
		}
		
	}
	
	
}
