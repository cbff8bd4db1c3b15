/*
 * Shows a grid of communities for a user: the user's groups, only the events among them, or
 * pending invitations, picked by the adminNeed and eventOrInvite flags from saved state, arguments
 * or intent extras. onCreateView builds the grid and title, LoadingItemsInThread fills GroupArray
 * through ManagerAPI, and ApplyLoading hands GroupArray to a new GridViewFriendAdapter stored in
 * GFA. Search filters GFA in place: SearchClick opens the top-bar search, and ActivateSearchHead
 * wires its close, keyboard and button actions to SetSearching.
 */
package com.sydatec.vk.fragmentsL;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.adapters.GridViewFriendAdapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.interfaces.PullFragment;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Group;
import vk.api.KException;

public class LGroupFragment extends PullFragment {
	/**
	 * 0, the default, or the signed-in account's id both mean the current user.
	 */
	Long uid=0L;
    /**
     * Stays null unless the adminNeed key is present; non-null selects the user's groups and its
     * value is passed to the adapter.
     */
    Boolean AdminNeed=null;
    boolean eventOrInvite=false;
    /**
     * Set by noActive(); once set, the search button gets no click listener when adapters are set.
     */
    boolean NoActive=false;
    /**
     * The adapter that search filters; it stays null until SetGroupAdapter runs, and SetSearching
     * does nothing while it is null.
     */
    GridViewFriendAdapter GFA=null;
    ArrayList<Group> GroupArray=new ArrayList<Group>();

    /**
     * One listener shared by every wiring of the search button; it reads GFA through the outer
     * field at search time.
     */
    public SearchClick SC=new SearchClick(GFA,GroupArray);

    /**
     * Swaps in the top bar that search uses, so it should be called before search is opened.
     */
    public void SetActiveBar(ActiveTopBar AT) {
        ATBar=AT;
        ATBar.setContentDescription("custom");
    }

    public void noActive(){
        NoActive=true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
	    	TAG = "LGroup";
		    if (vi != null) {
			    ViewParent parent = vi.getParent();
			    if (parent instanceof ViewManager) {
			        ViewManager viewManager= (ViewManager) parent; 
			        viewManager.removeView(vi);
			    }
			    return vi;
		    }    
		    // Not retained across configuration changes, so a recreated activity gets a fresh
		    // instance.
		    setRetainInstance(false);
		    Bundle params=null;
	        // Saved state is used only if it carries the "UID" key, in upper case here; otherwise
	        // arguments, then intent extras.
	        if(savedInstanceState!=null && savedInstanceState.containsKey("UID")) params=savedInstanceState;
	        else if(getArguments()!=null) params=getArguments();
	        else params=getActivity().getIntent().getExtras();
	        if(params!=null){
		        uid=params.getLong("UID",0);
		        if(params.containsKey("adminNeed"))
		        {
		            AdminNeed=params.getBoolean("adminNeed", false);
		        }
		        if(params.containsKey("eventOrInvite"))
		        {
		            eventOrInvite=params.getBoolean("eventOrInvite", false);
		        }
	        }
        Setparams(inflater, R.layout.fragment_friends_grid, R.id.friendsList);
        // The title reads as the user's own groups for uid 0 or the signed-in account.
        if (uid == 0 || uid.longValue() == Constants._account.getID(getActivity())) {
            aQuery.id(R.id.friends_title).text(getActivity().getResources().getString(R.string.group_head_my));
        } else {
            aQuery.id(R.id.friends_title).text(getActivity().getResources().getString(R.string.group_head));
        }
        
        
        return vi;
    }

    @Override
    public boolean initPullObject() {
        return super.initPullObject();
    }

    @Override
    protected void ActivateSearchHead() {
        // Search views are looked up inside the top bar, not in the fragment's own view.
        final AQuery aq=new AQuery(ATBar);
        aq.id(R.id.dialog_search_close).isExist();

        aq.id(R.id.dialog_search_close).clicked(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ATBar.SearchVisible(false, true);
                // Closing only hides the bar and keyboard; the adapter keeps its last filter until
                // another search.
                ActivityMainScreen.CloseKeyboard(getActivity());
            }
        });

        aq.id(R.id.dialog_search_edit).getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView text, int actionId, KeyEvent event) {
                boolean b=false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    SetSearching(aq.id(R.id.dialog_search_edit).getEditText());
                    b=true;
                }
                else
                    b=false;
                return b;
            }
        });
        aq.id(R.id.dialog_search_btn_searching).clicked(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SetSearching(aq.id(R.id.dialog_search_edit).getEditText());
            }
        });
    }

    /**
     * Does nothing before the adapter exists or for empty text, so an empty query leaves the
     * previous filter in place. Otherwise it filters and shows a "nothing found" empty view that
     * stays until ApplyLoading sets a new one.
     */
    private void SetSearching(EditText text_to_search) {
        if(GFA!=null && text_to_search!=null)
        {
            if(text_to_search.getText().length()!=0)
            {
                GFA.setSearch(text_to_search.getText().toString());
                TextView textView = new TextView(getActivity());
                textView.setPadding(40, 40, 40, 40);
                textView.setGravity(Gravity.CENTER);
                textView.setText(getActivity().getResources().getString(R.string.group_search_non));
                setEmptyView(textView);
            }
        }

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
    @Override
    protected void LoadingItemsInThread() throws KException,IOException, JSONException {
        // A non-null AdminNeed takes priority over eventOrInvite.
        if(AdminNeed!=null)
        {
            GroupArray =ManagerAPI.api(getActivity()).getUserGroups(uid);
        }
        else if(eventOrInvite)
        {
            // Clears and refills the existing GroupArray object instead of replacing it. For
            // fetched types group, event and page, only the event is kept.
            ArrayList<Group> TMPArray =ManagerAPI.api(getActivity()).getUserGroups(uid);
            GroupArray.clear();
            for(int i=0;i<TMPArray.size();i++)
            {
                if(TMPArray.get(i).type.equals("event")){
                    GroupArray.add(TMPArray.get(i));
                }
            }
        }
        else
        {
            // With neither flag set, pending invitations are loaded.
            GroupArray = ManagerAPI.api(getActivity()).getInvitesGroups(100L, 0L);
        }

    }
    @Override
    protected void ApplyLoading() {
            // The columns, the adapter and the empty view need the activity, so a detached fragment stops here.
            if(getActivity() == null)return;
        GridView Grid=((GridView)getRefreshableView());
        // The column count comes from the group_in_row resource.
        Grid.setNumColumns(getResources().getInteger(R.integer.group_in_row));
            
            // Each mode gets its own empty text: no groups, no events, or no invites.
            if(AdminNeed!=null){
                SetGroupAdapter(AdminNeed,R.string.group_non);
            }
            else if(eventOrInvite){
                SetGroupAdapter( false,R.string.event_non);
            }
            else SetGroupAdapter(false, R.string.invites_non);

    }



    /**
     * Builds a new adapter over GroupArray on each load and stores it in GFA, so search filters
     * the latest one. Unless noActive() was called, it also wires the search button, and it sets
     * the mode's empty text.
     */
    private void SetGroupAdapter(Boolean adminNeedValue, int string_empty)
    {
            GFA=new GridViewFriendAdapter(getActivity(),adminNeedValue,null,GroupArray);
            setAdapter(GFA);
            if(!NoActive){
                aQuery.id(R.id.friend_search).clicked(SC);
            }
            TextView textView = new TextView(getActivity());
            textView.setPadding(40, 40, 40, 40);
            textView.setGravity(Gravity.CENTER);
            textView.setText(getActivity().getResources().getString(string_empty));
            setEmptyView(textView);
            // Turns off the adapter's animation through the inherited SetPost once the queued work
            // runs.
            SetPost(new Runnable() {
                @Override
                public void run() {
                    GFA.animate=false;
                }
            });
    }


    /**
     * Sets an adapter over the current GroupArray and wires search; this adapter is local and not
     * stored in GFA, so a search has no effect until SetGroupAdapter runs.
     */
    @Override
    protected void initTopBarButtons() {
        GridViewFriendAdapter GFA=new GridViewFriendAdapter(getActivity(),null,GroupArray);
        setAdapter(GFA);
        if(!NoActive){
            aQuery.id(R.id.friend_search).clicked(SC);
        }
    }
    @Override
    protected void initFlyButton() {

    }
    @SuppressWarnings("unused")
    public class SearchClick implements android.view.View.OnClickListener{
        public SearchClick(GridViewFriendAdapter gFA, ArrayList<Group> groupArray) {
            GFA=gFA;
        }

        @Override
        public void onClick(View arg0) {
            ATBar.SearchVisible(true, true);
            ActivateSearchHead();
        }

    }

    @Override
    protected void AddLoadingItemsInThread() throws KException,                IOException, JSONException {
    }

    @Override
    protected void ApplyAddLoading() {
    }

    @Override
    protected void SearchLoadInThread(String q) throws KException,            IOException, JSONException {
    }

    @Override
    protected void ApplySearch() {
    }


	@Override
    protected void ErrorSearchItems() {
    
    }

	@Override
	protected void ErrorLoadingItems() {
		// Stops the refresh indicator first, even when detached, then shows the error text as the
		// empty view.
		onRefreshComplete();
        if(getActivity() == null)return;
        TextView textView = new TextView(getActivity());
        textView.setPadding(40, 40, 40, 40);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getActivity().getResources().getString(R.string.group_error));
        setEmptyView(textView);
	}
	@Override
    protected void ErrorAddLoadingItems() {
    }
}
