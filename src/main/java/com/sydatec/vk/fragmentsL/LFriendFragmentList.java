/*
 * Shows a user's friends in a pull-to-refresh list or grid: all friends, only online ones,
 * incoming friend requests, or suggested friends. The mode comes from saved state, fragment
 * arguments or the activity's intent extras. onCreateView reads those flags and builds the view.
 * LoadingItemsInThread fills arrayUser through ManagerAPI, and ApplyLoading wraps arrayUser in an
 * adapter picked by the UsersViews setting. For the current account's own list, fetched friends
 * are cached in Constants.userList, and the static TimeToUpdate flag decides whether the next load
 * may reuse that cache; their birthdays are also saved for offline use.
 */
package com.sydatec.vk.fragmentsL;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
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
import com.sydatec.vk.lib.offline_worker;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;
import vk.api.User;

public class LFriendFragmentList extends PullFragment {
	/**
	 * Whose friends are shown; 0 or the signed-in account's id both mean the current user.
	 */
	Long uid;
    ArrayList<User> arrayUser=null;
    /**
     * Static, so shared by every instance: false means an own-friends fetch happened within the
     * last 4000 ms and the cached list may be taken instead of fetching again.
     */
    static Boolean TimeToUpdate=true;
    /**
     * Both flags are set by the mere presence of the "request" or "maybe" key, whatever value it
     * holds.
     */
    boolean request=false, maybe_friends=false;
    /**
     * True when the list belongs to the current account; it picks the title wording and is the
     * only case that uses and refreshes the cache.
     */
    Boolean ItsME=true;
    /**
     * When true, only friends whose online field is true end up in arrayUser.
     */
    boolean online=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	TAG = "LFriend";
        // A view kept from an earlier creation is detached from its old parent and returned as is,
        // so parameters are not read again and the loaded list stays.
        if (vi != null) {
            ViewParent parent = vi.getParent();
            if (parent instanceof ViewManager) {
                ViewManager viewManager= (ViewManager) parent; 
                viewManager.removeView(vi);
            }
            return vi;
        }
        Bundle params=null;
        // Saved state is used only if it carries a key this fragment reads; otherwise arguments,
        // then the activity's intent extras, supply the flags.
        if(savedInstanceState!=null && (savedInstanceState.containsKey("uid") || savedInstanceState.containsKey("request"))) params=savedInstanceState;
        else if(getArguments()!=null) params=getArguments();
        else params=getActivity().getIntent().getExtras();
        if(params!=null){
        	online=params.getBoolean("online", false);
	        // getLong gives 0 when the key is absent, and 0 is treated as the current user below.
	        uid=params.getLong("uid");
	        if(uid==0 || uid.longValue()==Constants._account.getID(getActivity()))
	            ItsME=true;
	        else
	            ItsME=false;
	    	if(params.containsKey("request")){
	    		request=true;
	    	}
	    	if(params.containsKey("maybe")){
	    		maybe_friends=true;
	    	}
        }
        
        
        // UsersViews defaults to true, which selects the grid layout; false gives a ListView with
        // an empty header view.
        if(!Settings.getrSet(getActivity(), "UsersViews", true)){
            Setparams(inflater, R.layout.fragment_friends, R.id.friendsList);
            View head=LayoutInflater.from(getActivity()).inflate(R.layout.empty_header, null);
            // The header is added only while fewer than two are present, so repeated creation does
            // not keep stacking headers.
            if(((ListView)getRefreshableView()).getHeaderViewsCount()<2){
                ((ListView)getRefreshableView()).addHeaderView(head);
            }
        }
        else{
            Setparams(inflater, R.layout.fragment_friends_grid, R.id.friendsList);
            ((GridView)getRefreshableView()).setNumColumns(getResources().getInteger(R.integer.user_in_row));
        }
        
        // Tints the search icon from the theme with the head text colour.
        aQuery.id(R.id.friend_search).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_search),R.attr.head_text_color));
        if(online){
        	aQuery.id(R.id.friends_title).text( ItsME.booleanValue() ? getActivity().getResources().getString(R.string.fr_my_online) : getActivity().getResources().getString(R.string.fr_online )); 
        }
        else{
        	aQuery.id(R.id.friends_title).text( ItsME.booleanValue() ? getActivity().getResources().getString(R.string.fr_my_all) : getActivity().getResources().getString(R.string.fr_all )); 
        }
        
        // Request and suggestion modes overwrite the title set above and hide the search button,
        // matching ApplyLoading, which wires no search for these modes.
        if(request){
        	aQuery.id(R.id.friends_title).text(getActivity().getResources().getString(R.string.fr_req));
        	aQuery.id(R.id.friend_search).gone();
        }
        else if(maybe_friends){
        	// This title is a literal string rather than a string resource.
        	aQuery.id(R.id.friends_title).text("Возможные друзья");
        	aQuery.id(R.id.friend_search).gone();
        }
        return vi;
    }

    @Override
    public boolean initPullObject(){
    	return super.initPullObject();
    }
    
    /**
     * The top bar, fly button and search head hooks do no work here, and the history hooks below
     * return false or null without loading anything.
     */
    @Override
    protected void initTopBarButtons() {
        
    }
    @Override
    protected void initFlyButton() {
        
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
    protected Object LoadAdditionHistoryInThread() throws KException, IOException, JSONException {
        return null;
    }
    @Override
    protected void ApplyHistoryLoading(Object ident) {
    }
    /**
     * Fills arrayUser for the active mode; suggestions are checked first, then requests, then the
     * plain friend list. Each branch assigns a new list, which ApplyLoading reads afterwards.
     */
    @Override
    protected void LoadingItemsInThread() throws KException, IOException, JSONException {
    	
    	if(maybe_friends){
    		arrayUser=ManagerAPI.api(getActivity()).getSuggestions(null, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50");
    	}
    	else if(request){
    		// Each request entry holds the requester's id as a Long in slot 0; the ids become
    		// strings, e.g. entries [12L,…] and [34L,…] give ["12","34"], and are resolved to full
    		// profiles in one getProfiles call.
    		ArrayList<Object[]> req=ManagerAPI.api(getActivity()).getRequestsFriends();
    		ArrayList<String> al=new ArrayList<String>();
            for(int i=0;i<req.size();i++){
            	Object [] O=req.get(i);
            	Long uid=(Long)O[0];
            	al.add(""+uid);
            }
            ArrayList<String>fields=new ArrayList<String>();
            fields.add("id");
            arrayUser=ManagerAPI.api(getActivity()).getProfiles(al, null, "");
    	}
    	else{
    		ArrayList<User> temp;
	    	if(ItsME){
	    		// Takes the cached list while TimeToUpdate is false; a SoftReference returns null
	    		// once its list has been collected, and in that case the friends are fetched
	    		// again.
	    		if(!TimeToUpdate && (Constants.userList!=null || Constants.userList.get().size()==0)){
	    			temp = Constants.userList.get();
	    			// A detached fragment stops here, since the API call below needs the activity.
	    			if(getActivity()==null) return;
	    			if(temp==null)
	    				temp = ManagerAPI.api(getActivity()).getFriends(uid, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50", null);
	    		}
	    		else { 
	    			temp = ManagerAPI.api(getActivity()).getFriends(uid, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50", null);
	    			if(ItsME){
	    				// The cache gets its own copy of temp, held softly so memory pressure can
	    				// drop it, and lastStamp records when it was filled.
	    				Constants.userList=new SoftReference<ArrayList<User>>(new ArrayList<User>(temp));
	    				Constants.lastStamp=System.currentTimeMillis();
	    				// Opens the reuse window, which the delayed runnable below closes again.
	    				TimeToUpdate=false;
	    				if(getActivity()==null) return;
	    				// The reset is scheduled from the UI thread: the daemon thread only
	    				// re-posts to it, and the Handler created there uses the UI thread's
	    				// Looper to run the reset 4000 ms later.
	    				getActivity().runOnUiThread(new Runnable() {
	    					@Override
	    					public void run() {
	    						Thread TH=new Thread() {
	    							@Override
	    							public void run() {
	    								if(getActivity()!=null)
	    								getActivity().runOnUiThread(new Runnable() {
	    									
	    									@Override
	    									public void run() {
	    										
	    										// allow a fresh download of the friend list after a short delay
	    										new Handler().postDelayed(new Runnable() {
	    											
	    											@Override
	    											public void run() {
	    												// Static, so after the delay every instance fetches
	    												// fresh data on its next load.
	    												TimeToUpdate=true;
	    											}
	    										}, 4000);
	    									}
	    								});
	    								super.run();
	    							}
	    						};
	    						TH.setDaemon(true);
	    						TH.start();
	    					}
	    				});
	    			}}
	    	}
	    	else{
	    		// Another user's friends are always fetched and never cached.
	    		if(getActivity()==null) return;
	    		temp = ManagerAPI.api(getActivity()).getFriends(uid, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50", null);
	    	}
    	
        
        // Without the online filter every fetched friend is shown.
        if(!online)
        {
        	arrayUser=new ArrayList<User>(temp);
        	
        	if(getActivity()!=null)
        	if(uid.longValue() == Constants._account.getID(getActivity()) || uid==0){
        		Thread TH=new Thread(){
                	@Override
                	public void run() {
                		// Keeps only users whose birthdate is not null and stores them under the
                		// USERS_BDATE key.
                		ArrayList<User> BDAY= new ArrayList<User>();
                		for (int i=0;i<arrayUser.size();i++){
                			String date=(arrayUser.get(i)).birthdate;
                			if(date!=null){
                				BDAY.add(arrayUser.get(i));
                			}
                		}
                		if(getActivity()!=null){
                			offline_worker.saveUserBDateArray(getActivity(), BDAY, "USERS_BDATE");
	                		super.run();
                		}
                	}
                };
                TH.setDaemon(true);
                TH.start();
        	}
        }
        else{
        	// Example: 5 fetched friends with 2 online give an arrayUser of 2; the cache above
        	// still holds all 5.
        	arrayUser=new ArrayList<User>();
            for(int i=0;i< temp.size();i++){
                if(temp.get(i).online==true){
                    arrayUser.add(temp.get(i));
                }
            }
        }
    }
    }
    /**
     * Builds the adapter once loading is done. GridFriendAdapter goes with the list layout and
     * GridViewFriendAdapter with the grid, matching onCreateView as long as UsersViews is
     * unchanged in between.
     */
    @Override
    protected void ApplyLoading() {
    		// Plain friend lists get search wiring; request and suggestion lists get adapters
    		// built with the extra true argument and no search.
    		if(!request && !maybe_friends){
    			BaseAdapter Adapt = null;
    		if(!Settings.getrSet(getActivity(), "UsersViews", true)){
				final GridFriendAdapter GFA=new GridFriendAdapter(getActivity(),arrayUser,null);
	    		Adapt=GFA;
		    	SetSearching(GFA, arrayUser);
	    	}
			else{
					final GridViewFriendAdapter GFA=new GridViewFriendAdapter(getActivity(),arrayUser,null); 
					Adapt=GFA;
	    			SetSearching(GFA, arrayUser);
	    			
	    			((GridView) getRefreshableView()).post(new Runnable() {
						@Override
						public void run() {
				    		if(GFA!=null) GFA.animate=false;
						}
					});
			}
			setAdapter(Adapt);
            onRefreshComplete();
            // The empty view is built only while attached, because its text comes from the
            // activity's resources.
            if(getActivity() != null){
                TextView textView = new TextView(getActivity());
                textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                textView.setPadding(40, 40, 40, 40);
                textView.setGravity(Gravity.CENTER);
                if(online)
                textView.setText(getActivity().getResources().getString(R.string.fr_no_online));
                else
                textView.setText(getActivity().getResources().getString(R.string.fr_no_friends));
                setEmptyView(textView);
            }
    		}
    		else{
    			BaseAdapter Adapt = null;
    			if(!Settings.getrSet(getActivity(), "UsersViews", true)){
    				final GridFriendAdapter GFA=new GridFriendAdapter(getActivity(),arrayUser,null,true);
    	    		Adapt=GFA;
    	    		// Suggestions switch the adapter to follower mode; requests keep the default.
    	    		if(maybe_friends)
    	    		GFA.setFollowerMode();
    		    }
    			else{
					final GridViewFriendAdapter GFA=new GridViewFriendAdapter(getActivity(),arrayUser,null,true);
					Adapt=GFA;
					if(maybe_friends)
						GFA.setFollowerMode();
	    			((GridView) getRefreshableView()).post(new Runnable() {
						@Override
						public void run() {
				    		if(GFA!=null) GFA.animate=false;
						}
					});
    			}
    			setAdapter(Adapt);
                if(getActivity() != null){
                    TextView textView = new TextView(getActivity());
                    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                    textView.setPadding(40, 40, 40, 40);
                    textView.setGravity(Gravity.CENTER);
                    // Request and suggestion lists reuse the same empty texts, chosen only by the
                    // online flag.
                    if(online)
                    textView.setText(getActivity().getResources().getString(R.string.fr_no_online));
                    else
                    textView.setText(getActivity().getResources().getString(R.string.fr_no_friends));
                    setEmptyView(textView);
                }
                onRefreshComplete();
    		}
            
    }
    /**
     * Wires the header search button to open the top-bar search. The search button and the
     * keyboard's search, done or Enter key filter the adapter by the typed text, and close hides
     * the bar and restores the list.
     */
    private void SetSearching(final GridFriendAdapter gfa, final ArrayList<User> arrayUser){
        aQuery.id(R.id.friend_search).clicked(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ATBar.SearchVisible(true, true);
            }
        });
        aQuery.id(R.id.dialog_search_btn_searching).clicked(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                gfa.setSearch(aQuery.id(R.id.dialog_search_edit).getEditText().getText().toString());

            }
        });

        aQuery.id(R.id.dialog_search_edit).getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView text, int actionId, KeyEvent event) {
                boolean b=false;
                // Returning true marks the key event as handled; other actions return false so
                // default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    gfa.setSearch(aQuery.id(R.id.dialog_search_edit).getEditText().getText().toString());
                    b=true;
                }
                else
                    b=false;
                return b;
            }
        });

        aQuery.id(R.id.dialog_search_close).clicked(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ATBar.SearchVisible(false, true);
                // The list captured at wiring time is put back, so closing restores the list from
                // the load that wired these listeners.
                gfa.set(arrayUser, null);
            }
        });
    }
    /**
     * Same wiring as the overload above, for the grid adapter; only the adapter type differs.
     */
    private void SetSearching(final GridViewFriendAdapter gfa, final ArrayList<User> arrayUser){
        aQuery.id(R.id.friend_search).clicked(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ATBar.SearchVisible(true, true);
            }
        });
        aQuery.id(R.id.dialog_search_btn_searching).clicked(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                gfa.setSearch(aQuery.id(R.id.dialog_search_edit).getEditText().getText().toString());

            }
        });

        aQuery.id(R.id.dialog_search_edit).getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView text, int actionId, KeyEvent event) {
                boolean b=false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    gfa.setSearch(aQuery.id(R.id.dialog_search_edit).getEditText().getText().toString());
                    b=true;
                }
                else
                    b=false;
                return b;
            }
        });

        aQuery.id(R.id.dialog_search_close).clicked(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ATBar.SearchVisible(false, true);
                gfa.set(arrayUser, null);
            }
        });
    }

    /**
     * Paging, server-side search and error hooks are left empty; filtering happens only inside the
     * adapter.
     */
    @Override
    protected void AddLoadingItemsInThread() throws KException,
            IOException, JSONException {

    }
    @Override
    protected void ApplyAddLoading() {
        
    }
    @Override
    protected void SearchLoadInThread(String q) throws KException,
            IOException, JSONException {
        
    }
    @Override
    protected void ApplySearch() {
        
    }
     
    @Override
    protected void ErrorSearchItems() {
       
    }
    @Override
    protected void ErrorLoadingItems() {
        
    }
    @Override
    protected void ErrorAddLoadingItems() {
       
    }
}
