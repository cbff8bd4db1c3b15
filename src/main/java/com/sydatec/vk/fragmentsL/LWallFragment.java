/*
 * Shows the wall of one user or one group, with a profile header above the posts. onCreateView
 * takes the owner id and group flag from saved state, the arguments or the activity intent, then
 * builds the layout and the filter popup. A load runs LoadingItemsInThread off the UI thread,
 * which fills MainWall, CU or CG and friend_state. ApplyLoading then uses those to draw the
 * header, the counter grid and the relationship buttons, and installs a new WallAdapter. Paging
 * appends pages to MainWall in AddLoadingItemsInThread and pushes them to the adapter in
 * ApplyAddLoading. Clearing MainWall, as the filter popup does, makes the next load count as a
 * first load again.
 */
package com.sydatec.vk.fragmentsL;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.androidquery.AQuery;
import com.sydatec.vk.adapters.WallAdapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.api.UserVKprofile;
import com.sydatec.vk.gui.FlyButton;
import com.sydatec.vk.interfaces.PullFragment;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Group;
import vk.api.KException;
import vk.api.User;
import vk.api.WallFeed;

public class LWallFragment extends PullFragment implements Serializable{
    /**
     * Owner id of the wall, 0 until a bundle supplies one. A group is kept as a positive id and is
     * negated wherever a call addresses it as an owner.
     */
    public long userid = 0;
    /**
     * Read from the "IsGroup" extra. It picks the group branch or the user branch in view setup,
     * header filling and state buttons.
     */
    boolean group;
    /**
     * Filter passed to the wall API: null for all posts, "owner" for the owner's own posts, and
     * "postponed" for scheduled posts, which only the group popup offers.
     */
    String whatToWall = null;
    /**
     * Feed from the latest full load, with later pages appended to it. Null means nothing is
     * loaded, or a filter change has discarded it.
     */
    WallFeed MainWall;
    /**
     * Posting dialog that WallSendThread closes after a post succeeds or fails.
     */
    Dialog WallAttach = null;
    /**
     * Relationship code taken from the feed. User walls use 0 for can add, 1 for a request, 2 for
     * an invitation and 3 for a friend. Group walls use 0 can join, 1 member, 2 request sent, 3
     * invited and 4 admin. Null means no state is known.
     */
    Integer friend_state = null;
    /**
     * Profile of a user wall owner, copied from the feed's current profile on each load.
     */
    public User CU;
    /**
     * Group profile copied from the feed on each load. SetGroupState and SetGroupHeader read it
     * without a null check.
     */
    public Group CG;
    /**
     * When true, every onStart starts a reload, on top of the first-load check.
     */
    public boolean UpdateAfterStart = false;

    /**
     * Starts loading when the fragment becomes visible. Both checks can pass, so two
     * LoadingThreads may be created in one call.
     */
    @Override
    public void onStart() { // fragment about to be visible.
        // Loads when no feed is held. The second clause holds whenever either profile is missing,
        // and user walls never set CG.
        if (MainWall == null && (CU == null || CG == null))
            new LoadingThread();
        if (UpdateAfterStart){
            new LoadingThread();
        }
        super.onStart();
    }

    /**
     * Builds the view once and caches it in the field vi. Later calls detach the cached root and
     * return it unchanged, so argument parsing and listener setup run only the first time.
     */
    @SuppressWarnings("deprecation")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	
    	TAG="LWall";
    	View vi;
		if (this.vi != null) {
			// A view that still has a parent cannot be added to a new container (Android throws
			// IllegalStateException), so the cached root is removed from its old parent first.
			ViewParent parent = this.vi.getParent();
			if (parent instanceof ViewManager) {
				ViewManager viewManager = (ViewManager) parent;
				viewManager.removeView(this.vi);
			}
			vi = this.vi;
		} else{
	  
        // Source order: saved state only if it holds "User", then the fragment arguments, then the
        // activity intent extras, which may be null and leave userid untouched.
        Bundle bundle = null;
        if (savedInstanceState != null && savedInstanceState.containsKey("User"))
            bundle = savedInstanceState;
        else
        if (getArguments()!= null)  
            bundle = getArguments();
        else
            bundle = getActivity().getIntent().getExtras();
        
        if (bundle != null) {
            userid = bundle.getLong("User", 0);
            group = bundle.getBoolean("IsGroup");
            // A user id of 0 means the signed-in account's own wall, so the account id replaces
            // it. A group with id 0 keeps 0.
            if (userid == 0 && !group)
                userid = Constants._account.getID(getActivity());
        }
        
        Setparams(inflater, R.layout.fragment_wall_head , R.id.newsList);
        
        // The header can be filled at once only when a profile survives from an earlier load.
        // Otherwise ApplyLoading fills it.
        if (CU != null || CG != null){
            SetHead();
        }
        // The inline new-post button starts hidden. Posting goes through the floating RootImage
        // button, which the header builders show or hide from can_post.
        aQuery.id(R.id.wall_new_post).gone();
       
        // The compose icon is tinted with the theme's header text colour and resized with 64 as
        // the size argument.
        Drawable D= lib.resize(getActivity(),getResources().getDrawable(lib.getIntFromTheme(getActivity(), R.attr.ic_create_chat)),getResources().getColor(lib.getIntFromTheme(getActivity(), R.attr.head_text_color)),64);
    	aQuery.id(R.id.wall_new_message).image(D);
    	
        aQuery.id(R.id.news_spin).getTextView().setBackgroundDrawable(lib.applyColorFilter(getActivity(),R.drawable.spin_alter,R.attr.head_text_color));
        
        // The group popup needs at least three strings, indexed 0 for all, 1 for owner and 2 for
        // postponed. The user popup below needs two.
        if (group) {
            final String[] fsrt = getResources().getStringArray(R.array.group_wall_wariant);
            aQuery.id(R.id.news_spin).text(fsrt[0]);
            whatToWall=null;
            aQuery.id(R.id.news_clicker).clicked(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// A new PopupMenu is built on every tap, anchored to the spinner label, so the
                	// admin check reads CG as it stands at tap time.
                	PopupMenu popup = new PopupMenu(getActivity(), aQuery.id(R.id.news_spin).getView());
                	popup.getMenuInflater().inflate(R.menu.groups_pick_actions, popup.getMenu());
                	// Only admins get the scheduled-post entry. While CG is not loaded yet, the
                	// entry is left out.
                	if (CG == null || !CG.is_admin)
                		popup.getMenu().removeItem(R.id.timer_post);
                	
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.all:
                                    aQuery.id(R.id.news_spin).text(fsrt[0]);
                                    whatToWall = null;
                                    break;
                                case R.id.manage:
                                    aQuery.id(R.id.news_spin).text(fsrt[1]);
                                    whatToWall = "owner";
                                    break;
                                case R.id.timer_post:
                                	aQuery.id(R.id.news_spin).text(fsrt[2]);
                                    whatToWall = "postponed";
                            }
                            // Each choice, or an item with no case, drops the feed and reloads.
                            // The next load then starts again from offset 0 with the new
                            // whatToWall.
                            MainWall=null;
                            new LoadingThread();
                            return true;
                    }});
                    
                    popup.show();
                }
            });
        }
        else{
        	// Same flow as the group popup without the postponed entry, so only all and owner can
        	// be chosen.
        	final String[] fsrt = getResources().getStringArray(R.array.user_wall_wariant);
            aQuery.id(R.id.news_spin).text(fsrt[0]);
            whatToWall=null;
            aQuery.id(R.id.news_clicker).clicked(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	PopupMenu popup = new PopupMenu(getActivity(), aQuery.id(R.id.news_spin).getView());
                	popup.getMenuInflater().inflate(R.menu.user_pick_actions,
                            popup.getMenu());
                	
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.all:
                                    aQuery.id(R.id.news_spin).text(fsrt[0]);
                                    whatToWall = null;
                                    break;
                                case R.id.manage:
                                	aQuery.id(R.id.news_spin).text(fsrt[1]);
                                    whatToWall = "owner";
                                    break;
                            }
                            MainWall=null;
                            new LoadingThread();
                            return true;
                    }});
                    
                    popup.show();
                	}
            	});
        }
        
        // The local takes the root view held in the field, which makes later calls take the reuse
        // branch above.
        vi=this.vi;   
    }
        return(vi);
    }
    
    /**
     * Fills the profile header from CU or CG. It is called before and after loads, so each step
     * must tolerate repeat calls and a missing profile.
     */
    private void SetHead(){
        // Adds the profile header only while the list has exactly one header, so repeated calls
        // don't stack a second copy.
        if (((ListView)getRefreshableView()).getHeaderViewsCount() ==1){
            View Header = LayoutInflater.from(getActivity()).inflate(R.layout.xml_wall_user_header, null);
            ((ListView)getRefreshableView()).addHeaderView(Header);
            new AQuery(Header).id(R.id.back).getView().setBackgroundColor(getResources().getColor(lib.getIntFromTheme(getActivity(), R.attr.global_alpha)));
        }
        if (!group){
            if (CU!=null){
                // The CIRCLE_AVA setting, false by default, is passed on to the image loader for
                // the avatar.
                final boolean corp = Settings.getrSet(getActivity(), "CIRCLE_AVA",false);
                // For the signed-in user the cached drawable in UserVKprofile is shown directly
                // when present, skipping the image loader.
                if (CU.uid == Constants._account.getID(getActivity()).longValue() && UserVKprofile.CorpDraw!=null)
                    aQuery.id(R.id.head_ava).image(UserVKprofile.CorpDraw);
                else ThrederImage.SetThreadmage(getActivity(), aQuery.id(R.id.head_ava).getImageView(), lib.getPhotoFromUserList(CU, getActivity()),
                            corp, true);
                aQuery.id(R.id.user_name).text(lib.getNameFromUser(CU));

                // With online unknown (null), the last-seen line keeps whatever text it already
                // had.
                if (CU.online!=null) {
                    if (CU.online)
                        aQuery.id(R.id.user_lastseen).text(R.string.online_text);
                    else
                        aQuery.id(R.id.user_lastseen).text(lib.getDataFrom(getActivity(),CU.last_seen,true));
                }

                // On the signed-in user's own wall, a non-empty status overrides the online or
                // last-seen text set just above.
                if (CU.uid == Constants._account.getID(getActivity()).longValue() && CU.status!=null && CU.status.length()!=0)
                    aQuery.id(R.id.user_lastseen).text(CU.status);
            }
        }
        else {
            if (CG!=null){
                final boolean corp = Settings.getrSet(getActivity(), "CIRCLE_AVA",false);
                ThrederImage.SetThreadmage(getActivity(), aQuery.id(R.id.head_ava).getImageView(), lib.getPhotoFromGroup(CG),corp,true);
                aQuery.id(R.id.user_name).text(CG.name);
                // Groups have no last-seen value, so the line is cleared, which also removes text
                // left from an earlier user profile.
                aQuery.id(R.id.user_lastseen).text("");
            }
        }
    }

    /**
     * Runs the header entrance animation. Before any feed it is a staggered intro, and after a
     * load only the list fades in.
     */
    @Override
    public void animateHead() {
        // aQuery is still null before the view is set up, so there is nothing to animate yet.
        if (aQuery==null)
            return;
        // Any running avatar animation is cancelled so the new one starts from its first frame.
        if (aQuery.id(R.id.head_ava).getView().getAnimation()!=null)
        aQuery.id(R.id.head_ava).getView().getAnimation().cancel();

        // Offsets grow from 0 to 490 ms: bar 0, avatar 100, name 280, last seen 360, filter 440,
        // list 470 and floating button 490, so each part follows the previous one.
        if (MainWall == null) {
            Animation aa = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.fadein);
            aa.setStartOffset(0);
            aa.setInterpolator(new DecelerateInterpolator());
            
            aQuery.id(R.id.activeTopBar).animate(aa);
            
            aa = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_in_from_top);
            aa.setStartOffset(100);
            aa.setInterpolator(new DecelerateInterpolator());
            aQuery.id(R.id.head_ava).animate(aa);

            aa = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_in_from_top);
            aa.setStartOffset(280);
            aa.setInterpolator(new OvershootInterpolator());
            aQuery.id(R.id.user_name).animate(aa);

            aa = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_in_from_top);
            aa.setStartOffset(360);
            aa.setInterpolator(new OvershootInterpolator());
            aQuery.id(R.id.user_lastseen).animate(aa).visible();

            aa = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_in_from_top);
            aa.setStartOffset(440);
            aa.setInterpolator(new OvershootInterpolator());
          
            aQuery.id(R.id.news_clicker).animate(aa);


            aa = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_in_from_top);
            aa.setStartOffset(470);

             aQuery.id(R.id.newsList).animate(aa);



            aa = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.push_from_up_in);

            aa.setStartOffset(490);
            aa.setInterpolator(new OvershootInterpolator());

            aQuery.id(R.id.RootImage).animate(aa);

        }
        else{
            // Later calls only fade the list in with overshoot, leaving the header still.
            Animation aa = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.fadein);
            aa.setInterpolator(new OvershootInterpolator());
            aQuery.id(R.id.newsList).animate(aa);
        }
    }

    /**
     * No search header, history cache or history paging: these hooks do nothing, and the two
     * boolean ones return false.
     */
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
     * Runs off the UI thread. It fetches the first 10 posts with the owner profile and
     * pre-inflates the views that ApplyLoading later fills.
     */
    @Override
    protected void LoadingItemsInThread() throws KException, IOException,
            JSONException {
        String field = "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50,status, counters, can_post, can_see_all_posts, can_see_audio,can_write_private_message";

        // CG is set only by an earlier load. The first request for a group therefore uses the user
        // field list and passes true as the last argument, while reloads use the group field list
        // and false.
        if (CG!=null)
            field = "city,country,place,description,wiki_page,members_count,counters,start_date,finish_date,can_post,can_see_all_posts,activity,status,contacts,links,fixed_post,verified,site";


        MainWall = ManagerAPI.api(getActivity()).getAllWallMessages(userid, field , 10, 0,whatToWall,CG==null);
        // For groups, later checks override earlier ones. Example: request 1 with is_admin true
        // gives 2 and then 4, so the admin state wins.
        friend_state = MainWall.state;
        if (MainWall.current!=null)
            CU = MainWall.current;
        if (MainWall.gcurrent!=null){
            CG = MainWall.gcurrent;
            if (MainWall.request==1)
                friend_state=2;
            if (MainWall.invitation==1)
                friend_state=3;
            if (CG.is_admin)
                friend_state=4;
        }

        // Ten header cells are inflated once and kept across reloads. SetButtonsGrid reads indexes
        // 0 to 9 and SetGroupHeader reads 0 to 6, so fewer than ten would fail there.
        if (HeadViewes.size()<10)
            for (int i=0;i<10;i++)
                HeadViewes.add(LayoutInflater.from(getActivity()).inflate(R.layout.xml_wall_head_item, null));

        // Three news card views are created once and handed to each new WallAdapter through
        // setViews.
        if (AdapterView.size()<3) {
            AdapterView.add(LayoutInflater.from(getActivity()).inflate(R.layout.llay_news_card, null));
            AdapterView.add(LayoutInflater.from(getActivity()).inflate(R.layout.llay_news_card, null));
            AdapterView.add(LayoutInflater.from(getActivity()).inflate(R.layout.llay_news_card, null));
        }


    }

    /**
     * Once an adapter exists it reports success without running the superclass setup again.
     */
    public boolean initPullObject(){
        return getAdapter() != null ? true : super.initPullObject();
    }

    /**
     * Header cell views reused on every redraw. Each builder empties the three columns first,
     * because a view that still has a parent cannot be added again.
     */
    ArrayList<View> HeadViewes = new ArrayList<View>();
    ArrayList<View> AdapterView = new ArrayList<View>();

    /**
     * UI-thread half of a full load. It needs MainWall set, and CU for user walls or CG for group
     * walls, because the builders below read them without null checks.
     */
    @Override
    protected void ApplyLoading() {
        SetHead();
        if (group) {
            SetGroupState();
            SetGroupHeader();
        }
        else {
            friendStateSetting();
            SetButtonsGrid();
        }
        
        // The empty-wall notice depends only on the first page, since paging never reaches this
        // method.
        if (MainWall.items.size()==0)
        	aQuery.id(R.id.no_wall_post).visible();
        else
        	aQuery.id(R.id.no_wall_post).gone();

        // Every full load gets a fresh adapter bound to the new feed, so earlier pages are dropped
        // with the old one.
        WallAdapter MA = new WallAdapter(getActivity(), MainWall ,userid);

        MA.setViews(AdapterView);
        if (CG!=null)
            MA.setIsAdmin(CG);
        setAdapter(MA);
    }


    /**
     * Runs off the UI thread for paging, and appends the next page to MainWall rather than
     * replacing it.
     */
    protected void AddLoadingItemsInThread() throws KException, IOException, JSONException {
        // Group walls are addressed by negative owner id, for example group 42 as -42.
        Long U;
        if (CG!=null)
            U=-userid;
        else
            U=userid;
        // The offset is the list row count minus 3, and the count argument is offset plus 15. With
        // 13 rows the call passes 25 and 10.
        int pos=((ListView)getRefreshableView()).getCount()-3;
        WallFeed WM = ManagerAPI.api(getActivity()).getWallMessages(U, pos + 15, pos,whatToWall);
        // Items, profiles and groups are appended together so that posts from the new page can
        // find their authors.
        MainWall.items.addAll(WM.items);
        MainWall.profiles.addAll(WM.profiles);
        MainWall.groups.addAll(WM.groups);

    }

    /**
     * UI-thread half of paging. The list wraps the adapter in HeaderViewListAdapter because of its
     * headers, so the WallAdapter is unwrapped first.
     */
    @Override
    protected void ApplyAddLoading() {
        ListView L = (ListView) getRefreshableView();
        HeaderViewListAdapter MAA = (HeaderViewListAdapter) L.getAdapter();
        WallAdapter MA = (WallAdapter) MAA.getWrappedAdapter();
        // Count before and after the update. If no rows were added, the list is reported as ended
        // and paging stops asking for more.
        int after = MA.getCount();
        if (MA != null && MA.addWallMessage(MainWall))
            MA.notifyDataSetChanged();
        int post = MA.getCount();
        if (after==post)
            listIsEnd();

    }


    @Override
    protected void SearchLoadInThread(String q) throws KException, IOException, JSONException {

    }

    @Override
    protected void ApplySearch() {

    }

    @Override
    protected void ErrorSearchItems() {

    }

    /**
     * Load errors are ignored here, so the screen keeps whatever it showed before.
     */
    @Override
    protected void ErrorLoadingItems() {

    }

    @Override
    protected void ErrorAddLoadingItems() {

    }

    @Override
    protected void initTopBarButtons() {

    }

    /**
     * Shared listener for the floating new-post button. It opens the posting fragment for this
     * wall.
     */
    OnClickListener CreateWall = new WallButtonListener(this);


    /**
     * The floating button starts hidden with the new-post icon and CreateWall attached. The header
     * builders make it visible only when can_post is non-zero.
     */
    @Override
    protected void initFlyButton() {
    	FlyButton LB = (FlyButton) aQuery.id(R.id.RootImage).getView();
       
        if (LB != null) {
            LB.setVisibility(View.GONE);
           	LB.SetImageRes(lib.getIntFromTheme(getActivity(), R.attr.ic_new_wallpost),
                    CreateWall);
        }

    }
    
    /**
     * Tapping the avatar opens the user action dialog with the current friend_state, and the
     * dialog's callback reloads the wall.
     */
    private void SetMenu(){
    	aQuery.id(R.id.head_ava).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				lib.showUserActionDialog(getActivity(), CU, v, friend_state,new Runnable(){

					@Override
					public void run() {
						 new LoadingThread();
						
					}
					
				});
				
			}
		});
    }

    /**
     * Lays out up to ten counter cells over three columns. Cells with a zero count are skipped,
     * while friends (0) and info (9) are always shown.
     */
    private void SetButtonsGrid (){
        LinearLayout lla = (LinearLayout)aQuery.id(R.id.col_l).getView();
        lla.removeAllViews();
        LinearLayout lla1 = (LinearLayout)aQuery.id(R.id.col_c).getView();
        lla1.removeAllViews();
        LinearLayout lla2 = (LinearLayout)aQuery.id(R.id.col_r).getView();
        lla2.removeAllViews();
        Integer added_count = 0;
        // Maps the running slot number to a column, so slot n lands in column n mod 3. Example:
        // with followers 0, friends goes to slot 0 (left) and groups to slot 1 (centre).
        Map<Integer,Integer> ParentMap = new HashMap<Integer, Integer>();
        ParentMap.put(0,R.id.col_l);
        ParentMap.put(3,R.id.col_l);
        ParentMap.put(6,R.id.col_l);
        ParentMap.put(9,R.id.col_l);

        ParentMap.put(1,R.id.col_c);
        ParentMap.put(4,R.id.col_c);
        ParentMap.put(7,R.id.col_c);

        ParentMap.put(2,R.id.col_r);
        ParentMap.put(5,R.id.col_r);
        ParentMap.put(8,R.id.col_r);

        // A can_post of 0 hides both post buttons. Any other value shows the floating button with
        // its show animation.
        if (CU.can_post==0) {
            aQuery.id(R.id.wall_new_post).gone();
            aQuery.id(R.id.RootImage).gone();
        }
        else   aQuery.id(R.id.RootImage).animate(R.anim.l_show_animation).visible();


        for (int i=0;i<10;i++){
            View vi = HeadViewes.get(i);
            AQuery aq = new AQuery(vi);
            // continue skips the add below, so added_count grows only for shown cells and later
            // cells move up into the free slots.
            switch(i){
                case 0 :

                        aq.id(R.id.wall_head_item_title).text(R.string.home_panel_friends);
                        aq.id(R.id.wall_head_item_text).text(""+CU.friends_count);
                        vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentFriend(userid);
                            }
                        });

                        break;
                case 1 :
                    if (CU.followers_count!=0) {
                        aq.id(R.id.wall_head_item_title).text(R.string.home_panel_folowers);
                        aq.id(R.id.wall_head_item_text).text(""+CU.followers_count);
                        vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentFollow(userid);
                            }
                        });
                    }
                    else continue;
                    break;
                case 2 :
                    if (CU.groups_count!=0) {
                        aq.id(R.id.wall_head_item_title).text(R.string.home_panel_groups);
                        aq.id(R.id.wall_head_item_text).text(""+CU.groups_count);
                        vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentGroups(userid);
                            }
                        });
                    }
                    else continue;
                    break;
                case 3 :
                    if (CU.photos_count!=0) {
                        aq.id(R.id.wall_head_item_title).text(R.string.home_panel_photo_albums);
                        aq.id(R.id.wall_head_item_text).text(""+CU.photos_count);
                        vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentPhotoAlbums(userid,null);
                            }
                        });
                    }
                    else continue;
                    break;
                case 4 :
                    if (CU.user_photos_count!=0) {
                        aq.id(R.id.wall_head_item_title).text(R.string.home_panel_photo_with);
                        aq.id(R.id.wall_head_item_text).text(""+CU.user_photos_count);
                        vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentPhotoWith(userid);
                            }
                        });
                    }
                    else continue;
                    break;
                case 5 :
                    if (CU.videos_count!=0) {
                        aq.id(R.id.wall_head_item_title).text(R.string.home_panel_video);
                        aq.id(R.id.wall_head_item_text).text(""+CU.videos_count);
                        vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentVideo(userid);
                            }
                        });
                    }
                    else continue;
                    break;
                case 6 :
                    if (CU.audios_count!=0) {
                        aq.id(R.id.wall_head_item_title).text(R.string.home_panel_audio);
                        aq.id(R.id.wall_head_item_text).text(""+CU.audios_count);
                        vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentAudio(userid);
                            }
                        });
                    }
                    else continue;
                    break;
                case 7 :
                    if (CU.notes_count!=0){
                        aq.id(R.id.wall_head_item_title).text(R.string.home_panel_notes);
                        aq.id(R.id.wall_head_item_text).text(""+CU.notes_count);
                        vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentNotes(userid);
                            }
                        });
                    }
                    else continue;
                    break;
                case 8 :
                    if (CU.user_videos_count!=0){
                        String text = getResources().getString(R.string.home_panel_video_with_user);
                        aq.id(R.id.wall_head_item_title).text(text);
                        aq.id(R.id.wall_head_item_text).text(""+CU.user_videos_count);
                        vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentVideoWithUser(userid);
                            }
                        });
                    }
                    else continue;
                    break;

                case 9 :

                    aq.id(R.id.wall_head_item_title).text(R.string.home_panel_info);
                    aq.id(R.id.wall_head_item_text).text("i");
                    vi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityMainScreen.openFragmentInfo(userid);
                        }
                    });

                    break;
                }
            // Adds the cell to the column for its slot. The map covers slots 0 to 9, which matches
            // the ten cells.
            LinearLayout ll = (LinearLayout)aQuery.id(ParentMap.get(added_count).intValue()).getView();
            ll.addView(vi);
            added_count++;
        }

        // Posted to the list so the animations start after the new cells are attached.
        PullObject.post(new Runnable() {

            @Override
            public void run() {
                Animation aaa= AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top);
                aaa.setStartOffset(80);

                // The status line is animated only when it exists, is visible and has text. The
                // two buttons need to exist and be visible.
                if (aQuery.id(R.id.head_user_status).isExist()&&aQuery.id(R.id.head_user_status).getView().getVisibility() == View.VISIBLE &&aQuery.id(R.id.head_user_status).getTextView().getText().length()!=0)
                    aQuery.id(R.id.head_user_status).animate(aaa);
                aaa= AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_from_big);
                aaa.setStartOffset(80);

                if (aQuery.id(R.id.head_left_button).isExist()&&aQuery.id(R.id.head_left_button).getView().getVisibility() == View.VISIBLE)
                aQuery.id(R.id.head_left_button).animate(aaa);
                aaa= AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_from_big);
                aaa.setStartOffset(160);
                if (aQuery.id(R.id.head_right_button).isExist()&&aQuery.id(R.id.head_right_button).getView().getVisibility() == View.VISIBLE)
                aQuery.id(R.id.head_right_button).animate(aaa);
                // Delays use the cell index, not the slot, at 80 ms per index plus 80. Skipped
                // cells have no parent and are passed over.
                for (int i=0;i<HeadViewes.size();i++)
                    if (HeadViewes.get(i).getParent() != null) {
                        Animation aa = AnimationUtils.loadAnimation(getActivity(), R.anim.l_show_animation);
                        aa.setStartOffset(i*80+80);
                        HeadViewes.get(i).setAnimation(aa);
                    }
            }
        });


    }

    /**
     * Each add button sets the new state and redraws at once, without waiting for the AddToFriend
     * result.
     */
    private void friendStateSetting(){
        // The avatar menu is wired before the state switch, so it works even when friend_state is
        // null.
        SetMenu();
        if (friend_state!=null)
            switch (friend_state){
                case 0 ://can be add
                    aQuery.id(R.id.head_user_status).text(R.string.friend_state_can);
                    aQuery.id(R.id.head_left_button).text(R.string.friend_add);
                    aQuery.id(R.id.head_left_button).clicked(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityMainScreen.AddToFriend(userid);
                            // Tapping add on state 0 moves to 1, and on states 1 and 2 moves to 3.
                            // The buttons are then redrawn for the new state.
                            friend_state = 1;
                            friendStateSetting();
                        }
                    });
                    break;
                case 1 ://have request
                    aQuery.id(R.id.head_user_status).text(R.string.friend_state_have_request);
                    aQuery.id(R.id.head_left_button).text(R.string.friend_add);
                    aQuery.id(R.id.head_left_button).clicked(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityMainScreen.AddToFriend(userid);
                            friend_state = 3;
                            friendStateSetting();
                        }
                    });
                    break;
                case 2 ://have invitation
                    aQuery.id(R.id.head_user_status).text(R.string.friend_state_addme);
                    aQuery.id(R.id.head_left_button).text(R.string.friend_add);
                    aQuery.id(R.id.head_left_button).clicked(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityMainScreen.AddToFriend(userid);
                            friend_state = 3;
                            friendStateSetting();
                        }
                    });
                    break;
                case 3 ://friend
                    aQuery.id(R.id.head_user_status).text(R.string.friend_state_friend);
                    aQuery.id(R.id.head_left_button).gone();
                    break;
                // State 4 shows the status text, or the request text when the status is empty. CU
                // must be non-null here.
                case 4 :
                    if (CU.status!=null && CU.status.length()!=0)
                    aQuery.id(R.id.head_user_status).text(CU.status);
                    else aQuery.id(R.id.head_user_status).text(R.string.friend_state_have_request);
                    break;
            }
        // With a loaded user and no known state, the status text fills the status line.
        // The message button is hidden when private messages are not allowed.
        if (CU!=null){
            if (CU.can_write_private_message!=null && CU.can_write_private_message==0)
                aQuery.id(R.id.head_right_button).gone();
            if (friend_state==null)
                aQuery.id(R.id.head_user_status).text(CU.status);
        }
        // The message button is always labelled and wired, even when it was hidden above.
        aQuery.id(R.id.head_right_button).text(R.string.friend_write_message);
        aQuery.id(R.id.head_right_button).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMainScreen.openFragmentDialog(userid,CU);
            }
        });


        // On the signed-in user's own wall the status line and both buttons are hidden, whatever
        // was set above.
        if (CU!=null && CU.uid== Constants._account.getID(getActivity()).longValue()){
            aQuery.id(R.id.head_user_status).gone();
            aQuery.id(R.id.head_right_button).gone();
            aQuery.id(R.id.head_left_button).gone();
        }
    }

    /**
     * Draws the group join, leave and manage controls from friend_state. Each button handler
     * redraws by calling this method again.
     */
    private void SetGroupState(){
        aQuery.id(R.id.head_ava).clicked(new OnClickListener() {

            @Override
            public void onClick(View v) {

                lib.showGroupActionDialog(getActivity(), CG, v, friend_state,new Runnable(){

                    @Override
                    public void run() {
                         new LoadingThread();
                    }

                });

            }
        });


        // The right button starts hidden for each redraw, and only states 2 and 3 show it again.
        aQuery.id(R.id.head_right_button).gone();
        if (friend_state!=null)
        switch (friend_state){
            case 0 ://can be add
                aQuery.id(R.id.head_user_status).text(CG.status);
                aQuery.id(R.id.head_left_button).text(R.string.g_group_state_add).visible();
                // AddToGroup and LeaveGroup build the listener installed on the button. They are
                // given an inner listener that sets the new state and calls this method again.
                aQuery.id(R.id.head_left_button)
                        .clicked(ActivityMainScreen.AddToGroup(userid, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                friend_state = 1;
                                SetGroupState();
                            }
                        }));
                break;
            case 1 :
                aQuery.id(R.id.head_user_status).text(R.string.g_group_state_member);
                aQuery.id(R.id.head_left_button).gone();
                break;
            case 2 ://send request
                aQuery.id(R.id.head_user_status).text(R.string.g_group_state_send);
                aQuery.id(R.id.head_right_button).text(R.string.g_group_state_cancel).visible();
                aQuery.id(R.id.head_right_button)
                        .clicked(ActivityMainScreen.LeaveGroup(userid, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                friend_state = 0;
                                SetGroupState();
                            }
                        }));
                break;
            case 3 ://invitation
                aQuery.id(R.id.head_user_status).text(R.string.g_group_state_invitation);
                aQuery.id(R.id.head_left_button).text(R.string.g_group_do_cancel);
                aQuery.id(R.id.head_right_button).text(R.string.g_group_do_acept).visible();
                aQuery.id(R.id.head_left_button)
                        .clicked(ActivityMainScreen.LeaveGroup(userid, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                friend_state = 0;
                                SetGroupState();
                            }
                        }));

                aQuery.id(R.id.head_right_button)
                        .clicked(ActivityMainScreen.AddToGroup(userid, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                friend_state = 1;
                                SetGroupState();
                            }
                        }));
                break;
            // Admin state hides the status line. A Manage button appears only when is_admin is
            // set, and otherwise the left button is hidden.
            case 4:
                aQuery.id(R.id.head_user_status).gone();
                if (CG.is_admin) {
                    aQuery.id(R.id.head_left_button).text(R.string.g_manage);
                    aQuery.id(R.id.head_left_button).clicked(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Shows a spinner, fetches the group again by id on a daemon thread,
                            // and opens the admin dialog on the UI thread with the first result.
                            final ProgressDialog pdialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.g_get_info), true);
                            Thread TH = new Thread() {
                                public void run() {
                                    try {
                                        Collection<String> cl = new ArrayList<String>();
                                        cl.add(""+userid);
                                        // The activity is checked before and after the network
                                        // call, because the fragment may be detached meanwhile. A
                                        // missing activity or an empty result only closes the
                                        // spinner.
                                        if (getActivity() == null) {
                                            pdialog.dismiss();
                                            return;
                                        }
                                        final ArrayList<Group> ag = ManagerAPI.api(getActivity()).getGroups(cl, "", "");
                                        if (getActivity() == null || ag == null || ag.isEmpty()) {
                                            pdialog.dismiss();
                                            return;
                                        }
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                lib.MakeAdminGroupDialog(getActivity(), ag.get(0));
                                                pdialog.dismiss();
                                            }
                                        });
                                    } catch (Exception e) {
                                        // Any failure only closes the spinner. No error is shown.
                                        pdialog.dismiss();
                                    }
                                    // The thread has no Runnable target, so Thread.run here does
                                    // nothing.
                                    super.run();
                                }
                            };

                            TH.setDaemon(true);
                            TH.start();
                        }
                    });
                }else {
                    aQuery.id(R.id.head_left_button).gone();
                }
                break;
        }

    }

    /**
     * Group version of the counter grid, with seven cells. Members (0) and info (6) are always
     * shown and zero counts are skipped.
     */
    private void SetGroupHeader (){
        LinearLayout lla = (LinearLayout)aQuery.id(R.id.col_l).getView();
        // If the column layouts are absent, the grid is skipped, but the can_post handling below
        // is skipped with it.
        if (lla==null) return;
        lla.removeAllViews();
        LinearLayout lla1 = (LinearLayout)aQuery.id(R.id.col_c).getView();
        lla1.removeAllViews();
        LinearLayout lla2 = (LinearLayout)aQuery.id(R.id.col_r).getView();
        lla2.removeAllViews();
        Integer added_count = 0;
        // Slots 0 to 6 follow n mod 3 as in the user grid. Slot 9 maps to the right column but the
        // loop never reaches it.
        Map<Integer,Integer> ParentMap = new HashMap<Integer, Integer>();
        ParentMap.put(0, R.id.col_l);
        ParentMap.put(3, R.id.col_l);
        ParentMap.put(6, R.id.col_l);
        ParentMap.put(9, R.id.col_r);

        ParentMap.put(1, R.id.col_c);
        ParentMap.put(4, R.id.col_c);
        ParentMap.put(7, R.id.col_c);

        ParentMap.put(2, R.id.col_r);
        ParentMap.put(5, R.id.col_r);
        ParentMap.put(8, R.id.col_r);

        // Same post-button rule as the user grid, using the group's can_post.
        if (CG.can_post==0) {
            aQuery.id(R.id.wall_new_post).gone();
            aQuery.id(R.id.RootImage).gone();
        }
        else   aQuery.id(R.id.RootImage).animate(R.anim.l_show_animation).visible();

        LayoutInflater.from(getActivity());
        for (int i=0;i<7;i++){
            View vi = HeadViewes.get(i);
            AQuery aq = new AQuery(vi);
            switch(i){
                case 0 :

                    aq.id(R.id.wall_head_item_title).text(R.string.g_members_short);
                    aq.id(R.id.wall_head_item_text).text(""+CG.mem_count);
                    vi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityMainScreen.openFragmentGroupMembers(CG);
                        }
                    });

                    break;
                case 1 :
                    if (CG.topics!=0) {
                        aq.id(R.id.wall_head_item_title).text(R.string.g_topic);
                        aq.id(R.id.wall_head_item_text).text("" + CG.topics);
                        vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentGroupTopicsList(CG);
                            }
                        });
                    } else continue;
                    break;
                case 2 :
                    if (CG.photos!=0) {
                        aq.id(R.id.wall_head_item_title).text(R.string.home_panel_photo_albums);
                        aq.id(R.id.wall_head_item_text).text(""+CG.photos);
                        vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Media screens get the negated group id, as owner ids do
                                // elsewhere. Members and topics take the CG object instead.
                                ActivityMainScreen.openFragmentPhotoAlbums(-userid,CG);
                            }
                        });
                    }
                    else continue;
                    break;
                case 3 :
                    if (CG.videos!=0) {
                        aq.id(R.id.wall_head_item_title).text(R.string.home_panel_video);
                        aq.id(R.id.wall_head_item_text).text("" + CG.videos);
                        vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentVideo(-userid);
                            }
                        });
                    }
                    else continue;
                    break;
                case 4 :
                    if (CG.audios!=0) {
                        aq.id(R.id.wall_head_item_title).text(R.string.home_panel_audio);
                        aq.id(R.id.wall_head_item_text).text("" + CG.audios);
                        vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentAudio(-userid);
                            }
                        });
                    }
                    else continue;
                    break;
                case 5 :
                    if (CG.docs!=0) {
                        aq.id(R.id.wall_head_item_title).text(R.string.home_panel_docs);
                        aq.id(R.id.wall_head_item_text).text(""+CG.docs);
                        vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentDocs(-userid);
                            }
                        });
                    }
                    else continue;
                    break;
                case 6 :

                    aq.id(R.id.wall_head_item_title).text(R.string.home_panel_info);
                    aq.id(R.id.wall_head_item_text).text("i");
                    vi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityMainScreen.openFragmentInfo(-userid);
                        }
                    });

                    break;
            }
            // The column may be missing from the layout, in which case the cell is left out but
            // the slot still advances.
            LinearLayout ll = (LinearLayout)aQuery.id(ParentMap.get(added_count).intValue()).getView();
            if (ll!=null)
                ll.addView(vi);
            added_count++;
        }

        PullObject.post(new Runnable() {

            @Override
            public void run() {
                // The activity is needed to load animations and may be gone by the time the posted
                // runnable runs.
                if (getActivity()!=null)
                    for (int i=0;i<HeadViewes.size();i++)
                        if (HeadViewes.get(i).getParent()!=null){
                            Animation aa= AnimationUtils.loadAnimation(getActivity(), R.anim.l_show_animation);
                            aa.setStartOffset(i*80+80);
                            HeadViewes.get(i).setAnimation(aa);
                        }
            }
        });

    }


}
