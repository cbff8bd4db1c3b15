/*
 * Shows a pull-to-refresh list of users in one of two modes chosen from a bundle: incoming friend
 * requests, or one user's friends, optionally only those online. onCreateView picks the bundle,
 * reads online and uid, and either starts a background load through setGrid or setGridReq, or
 * rebuilds the adapter from arrayUser when that already holds data. LoadFriends and LoadReqFriends
 * fetch through ManagerAPI off the main thread, store the result in arrayUser and post back to the
 * UI thread to install a GridFriendAdapter and an empty-state message. The static TimeToUpdate
 * flag and Constants.userList act as a short-lived cache of the own friend list shared across
 * instances. onStop and onStart carry the first visible row through the same bundle.
 */
package com.sydatec.vk.fragmenst;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.adapters.GridFriendAdapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.fragmentsL.LFriendFragmentList;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.lib.offline_worker;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.User;

public class FriendFragment extends Fragment {
    /**
     * Static, so every instance sees the same value. True means the own friend list must be
     * fetched again instead of read from Constants.userList. LoadFriends clears it after a fetch,
     * and a delayed task sets it back four seconds later.
     */
    static Boolean TimeToUpdate=true;
    AQuery friendQuery;
    PullToRefreshListView GrigRefresh=null;
    /**
     * Holds the last loaded users. The loader threads write it from a background thread and the UI
     * runnables read it. When it is non-null, onCreateView reuses it instead of loading again, as
     * when the view is recreated while this fragment instance is kept.
     */
    ArrayList<User> arrayUser=null;
    /**
     * When true, only users whose online flag is set are kept, and the title and empty-list text
     * use the online strings.
     */
    boolean  online=false;
    Long uid;
    /**
     * True when uid is 0 or equals the signed-in account's ID. It selects the own-list titles, the
     * cache path in LoadFriends and the generic error text instead of the privacy error text.
     */
    Boolean ItsME=true;
    /**
     * Holds the first visible row read in onStart. Only the request-mode branch of onCreateView
     * restores it, and -1 means no row was saved.
     */
    int LastIndex=-1;

    @Override
    public void onStop() {
            // Writes the scroll position into the same bundle the fragment reads at creation: its
            // arguments or, failing that, the activity's intent extras. onStart can then find the
            // position there. Nothing is written until a list has been loaded into arrayUser.
            Bundle outState;
            if (getArguments()!=null) {
                outState=getArguments();
            }  else
                outState=getActivity().getIntent().getExtras();
            if (arrayUser!=null) {
                int index = GrigRefresh.getRefreshableView().getFirstVisiblePosition();
                View v = GrigRefresh.getRefreshableView().getChildAt(0);
                // The offset falls back to 0 when the list has no child views yet.
                int top = (v == null) ? 0 : v.getTop();
                outState.putInt("index",index);
                outState.putInt("top",top);
            }
        super.onStop();
    }

    @Override
    public void onStart() {
        Bundle outState;
        if (getArguments()!=null) {
            outState=getArguments();
        }  else
            outState=getActivity().getIntent().getExtras();
        // The index defaults to -1 when onStop has never written it. Because onStart runs after
        // onCreateView, the value stored here is used the next time the view is created, such as
        // on return from the back stack.
        int index=outState.getInt("index",-1);
        outState.getInt("top",0);
        LastIndex=index;
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_friends, null);
        Bundle bundle = null;
        // A saved state is used only if it carries uid or request. Otherwise the arguments decide
        // the mode, or the activity's intent extras when there are no arguments.
        if (savedInstanceState!=null && (savedInstanceState.containsKey("uid") || savedInstanceState.containsKey("request"))) {
            bundle=savedInstanceState;
        } else {
            if (getArguments()!=null) {
                bundle=getArguments();
            }  else
                bundle=getActivity().getIntent().getExtras();
        }
        friendQuery = new AQuery(view);
        friendQuery.id(R.id.friend_sort).invisible();
        if (bundle!=null){
            online=bundle.getBoolean("online",false);
            uid=bundle.getLong("uid");
            // getLong yields 0 when the key is missing, so a request-mode bundle without uid also
            // counts as the own account.
            ItsME=(uid==0||(uid.longValue()==Constants._account.getID(getActivity())));
            // The mere presence of the key selects request mode, whatever its value.
            if (bundle.containsKey("request")){
                GrigRefresh=(PullToRefreshListView) view.findViewById(R.id.friendsList);
                if (GrigRefresh!=null){
                  // On the first creation the list loads from the network. When arrayUser is
                  // already filled, the adapter is rebuilt from memory and the saved row is
                  // restored.
                  if (arrayUser==null)
                      setGridReq();
                    else {
                      GridFriendAdapter GFA=new GridFriendAdapter(getActivity(), arrayUser,null);
                      SetSearching(GFA,arrayUser);
                      GrigRefresh.setAdapter(GFA);
                      GrigRefresh.onRefreshComplete();
                      if (LastIndex!=-1)
                          GrigRefresh.getRefreshableView().setSelection(LastIndex);
                  }
                }
            } else {
                GrigRefresh=(PullToRefreshListView) view.findViewById(R.id.friendsList);
                if (GrigRefresh!=null){
                    if (arrayUser==null)
                      setGrid();
                    else {
                      GridFriendAdapter GFA = new GridFriendAdapter(getActivity(), arrayUser, null);
                      SetSearching(GFA,arrayUser);
                      GrigRefresh.setAdapter(GFA);
                      GrigRefresh.onRefreshComplete();
                  }
                }
            }
        }
        // An empty header row sits above the list in both modes. Positions saved in onStop and
        // restored with setSelection both count this header row, so they use the same indexing.
        View head=LayoutInflater.from(getActivity()).inflate(R.layout.empty_header,null);
        friendQuery.id(R.id.friend_search).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(),R.attr.ic_search),R.attr.head_text_color));
        GrigRefresh.getRefreshableView().addHeaderView(head);
        ActiveTopBar atBar=(ActiveTopBar) view.findViewById(R.id.activeTopBar);
        // lib.setOnScroll ties the list's scrolling to the ActiveTopBar in the layout.
        lib.setOnScroll(GrigRefresh,atBar);
        return view;
    }

    /**
     * Binds the search icon to a dialog that opens at the top right with the keyboard shown. The
     * adapter and the full users list are captured. Cancel hands the full list back through
     * SetAdapterForUpdate, while the search button or an IME search, done or Enter passes the
     * typed text to the adapter through Searching and then closes the dialog. Each successful
     * friend load calls this again, which replaces the click listener so it targets the newest
     * adapter.
     */
    private void SetSearching(final GridFriendAdapter adapter, final ArrayList<User> users) {
        friendQuery.id(R.id.friend_search).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                final Dialog dialog = lib.GetCenterDialog(getActivity(),true,0);
                WindowManager.LayoutParams lp=dialog.getWindow().getAttributes();
                lp.gravity=Gravity.RIGHT|Gravity.TOP;
                dialog.getWindow().setAttributes(lp);
                dialog.setContentView(R.layout.xml_friend_search_with_head);
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                final EditText text_to_search=(EditText) dialog.findViewById(R.id.searching_edit);
                ImageView btn_search=(ImageView) dialog.findViewById(R.id.searching_button);
                btn_search.setImageDrawable(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(),R.attr.ic_search),R.attr.head_text_color));
                ImageView btn_cancel=(ImageView) dialog.findViewById(R.id.searching_cancel);
                btn_cancel.setImageDrawable(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(),R.attr.ic_delete),R.attr.head_text_color));
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adapter.SetAdapterForUpdate(users);
                        dialog.dismiss();
                    }
                });
                text_to_search.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                        // The listener returns true only when it consumes the action. The Enter
                        // test needs a non-null event because IME actions can arrive with a null
                        // event.
                        if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE)
                                || (event != null && (event.getAction()==KeyEvent.ACTION_DOWN)&&(event.getKeyCode()== KeyEvent.KEYCODE_ENTER))) {
                            Searching(dialog, adapter, users);
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                btn_search.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Searching(dialog,adapter, users);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Looks the query field up in the dialog again and hands its current text to the adapter,
     * which does the filtering.
     */
    private void Searching(Dialog dialog, GridFriendAdapter adapter, ArrayList<User> users) {
        EditText text_to_search=(EditText) dialog.findViewById(R.id.searching_edit);
        adapter.setSearch(text_to_search.getText().toString());
    }

    /**
     * Sets up request mode: it sets the title, hides the search icon and starts a load now and on
     * each pull-down, while a pull-up does nothing. Request loads never call SetSearching.
     */
    private void setGridReq() {
        // friendQuery is created in onCreateView before this runs. If it were null, nothing would
        // load and the list would stay empty.
        if (friendQuery!=null){
            friendQuery.id(R.id.friends_title).text(getActivity().getResources().getString(R.string.fr_req));
            friendQuery.id(R.id.friend_search).gone();
            GrigRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    new LoadReqFriends();
                }
                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {}
            });
            // Creating the thread is enough, because its constructor starts it.
            new LoadReqFriends();
        }
    }

    private void setGrid() {
        if (friendQuery!=null){
            // Chooses one of four titles: own list or another user's, crossed with online or all
            // friends.
            if (online)
                friendQuery.id(R.id.friends_title).text(ItsME?getActivity().getResources().getString(R.string.fr_my_online):getActivity().getResources().getString(R.string.fr_online));
            else
                friendQuery.id(R.id.friends_title).text(ItsME?getActivity().getResources().getString(R.string.fr_my_all):getActivity().getResources().getString(R.string.fr_all));
            GrigRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    new LoadFriends();
                }
                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {}
            });
            new LoadFriends();
        }
    }

    /**
     * Loads a friend list in the background. Its constructor shows the progress bar directly and
     * starts the thread, so it must be created on the UI thread, as both call sites are. run
     * fetches the list or reuses the cached one, filters it, and posts the new adapter back. After
     * the try/catch it hides the progress bar again, as long as the activity is still attached.
     */
    public class LoadFriends extends Thread {
        public LoadFriends() {
            friendQuery.id(R.id.progress).visible();
            // The thread is a daemon, so a running load does not hold up the process from exiting.
            setDaemon(true);
            start();
        }

        public void run(){
            try {
                // getActivity() becomes null once the fragment is detached. Each check before a
                // Context use stops the thread instead of using an activity that is no longer
                // there.
                if (getActivity()==null) return;
                ArrayList<User> temp;
                if (ItsME){
                    // The own list is fetched when the flag asks for it or when the
                    // soft-referenced cache is absent, collected or empty; otherwise the cached
                    // list is reused. For example, opening the list twice within four seconds
                    // makes only one request.
                    if (TimeToUpdate||Constants.userList==null||Constants.userList.get()==null||Constants.userList.get().size()==0) {
                        temp = ManagerAPI.api(getActivity()).getFriends(uid,
                                "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50",
                                null);
                        if (ItsME){
                            // A copy is cached, so the list in this fragment and the cache are
                            // separate objects. The SoftReference lets the runtime drop the cache
                            // under memory pressure, which the checks above allow for.
                            Constants.userList=new SoftReference<ArrayList<User>>(new ArrayList<User>(temp));
                            Constants.lastStamp=System.currentTimeMillis();
                            TimeToUpdate=false;
                            if (getActivity()==null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This helper thread only posts back to the UI thread. A
                                    // Handler must be made on a thread with a looper, which the UI
                                    // thread has. The Handler created there runs its delayed task
                                    // on the main thread 4000 ms (1000 * 4) later.
                                    Thread TH=new Thread(){
                                        public void run(){
                                            if (getActivity()!=null){
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Allow the cached list to be refreshed again after a short delay
                                                        Handler handler = new Handler();
                                                        handler.postDelayed(new Runnable() {
                                                            public void run() {
                                                                TimeToUpdate=true;
                                                            }
                                                        }, 1000 * 4);
                                                    }
                                                });
                                            }
                                            super.run();
                                        }
                                    };
                                    TH.setDaemon(true);
                                    TH.start();
                                }
                            });
                        }
                    } else {
                        temp=Constants.userList.get();
                        if (getActivity()==null) return;
                        // The reference can be cleared between the check above and this get. In
                        // that case a null leads to a fresh fetch, and the cache is not updated.
                        if (temp==null){
                            temp = ManagerAPI.api(getActivity()).getFriends(uid,
                                    "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50",
                                    null);
                        }
                    }
                } else{
                    // Another user's list is never cached and is always fetched.
                    if (getActivity()==null) return;
                    temp = ManagerAPI.api(getActivity()).getFriends(uid,
                            "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50",
                            null);
                }
                if (!online){
                    // All-friends mode keeps the full list. For the own account, a separate daemon
                    // thread then saves the users with a birthdate under "USERS_BDATE" through
                    // offline_worker.
                    arrayUser=new ArrayList<User>(temp);
                    if ((getActivity()!=null)&&((uid.longValue()==Constants._account.getID(getActivity()))||(uid==0))){
                        final Thread TH=new Thread(){
                            public void run(){
                                ArrayList<User> BDAY=new ArrayList<User>();
                                for (int i=0;i<arrayUser.size();i++){
                                    String date=arrayUser.get(i).birthdate;
                                    // Only users whose birthdate is non-null are saved.
                                    if (date!=null)
                                        BDAY.add(arrayUser.get(i));
                                }
                                if (getActivity()!=null){
                                    offline_worker.saveUserBDateArray(getActivity(),BDAY,"USERS_BDATE");
                                    super.run();
                                }
                            }
                        };
                        TH.setDaemon(true);
                        TH.start();
                    }
                }
                else{
                    // Online mode builds a fresh list of users whose online flag is set. For
                    // example, 50 friends with 7 online leave 7 entries. No birthdays are saved in
                    // this mode.
                    arrayUser=new ArrayList<User>();
                    for (int i=0;i<temp.size();i++){
                        if (temp.get(i).online)
                            arrayUser.add(temp.get(i));
                    }
                }

                if (getActivity()==null) return;
                // The UI work is posted to the main thread: a new adapter over arrayUser, search
                // wiring bound to that adapter, and an empty-view message chosen by mode.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        friendQuery.id(R.id.progress).invisible();
                        if (GrigRefresh!=null&&getActivity()!=null){
                            GridFriendAdapter GFA=new GridFriendAdapter(getActivity(),arrayUser,null);
                            SetSearching(GFA,arrayUser);
                            GrigRefresh.setAdapter(GFA);
                            GrigRefresh.onRefreshComplete();
                            if (getActivity()!=null){
                                TextView textView=new TextView(getActivity());
                                textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                                textView.setPadding(40,40,40,40);
                                textView.setGravity(Gravity.CENTER);
                                if (online)
                                    textView.setText(getActivity().getResources().getString(R.string.fr_no_online));
                                else
                                    textView.setText(getActivity().getResources().getString(R.string.fr_no_friends));
                                // The empty view shows only when the adapter has no rows, for
                                // example in online mode when no friend is online.
                                GrigRefresh.setEmptyView(textView);
                            }
                        }
                    }
                });
            }
            catch (final Exception e){
                // On any failure the list is left without new data and shows the error text
                // instead.
                if (getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity()!=null){
                                TextView textView=new TextView(getActivity());
                                textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                                textView.setPadding(40,40,40,40);
                                textView.setGravity(Gravity.CENTER);
                                // A failure on another user's list gets the privacy error text; a
                                // failure on the own list gets the generic error text.
                                if (!ItsME)
                                    textView.setText(getActivity().getResources().getString(R.string.fr_error_priv));
                                else
                                    textView.setText(getActivity().getResources().getString(R.string.fr_error));
                                GrigRefresh.setEmptyView(textView);
                            }
                            // This is called outside the inner activity check, so the pull
                            // indicator resets even when no message view was set.
                            GrigRefresh.onRefreshComplete();
                        }
                    });
                }
                e.printStackTrace();
            }
            // This runs after both the success path and the catch, but an early return inside the
            // try skips it.
            if (getActivity()!=null){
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

    /**
     * Loads incoming friend requests. Unlike LoadFriends, its constructor shows the progress bar
     * through runOnUiThread. run turns the request entries into an ID list, fetches those profiles
     * and installs a GridFriendAdapter made with the extra true argument. It uses no cache, no
     * online filter and no search wiring.
     */
    private class LoadReqFriends extends Thread{
        public LoadReqFriends() {
            if (getActivity()!=null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        friendQuery.id(R.id.progress).visible();
                    }
                });
            }
            setDaemon(true);
            start();
        }

        public void run(){
            try
            {
                // Each entry is an Object array whose first element is cast to Long as the
                // requesting user's ID. Any other type there throws ClassCastException, which the
                // catch below handles.
                ArrayList<Object[]> req = ManagerAPI.api(getActivity()).getRequestsFriends();
                ArrayList<String> ids=new ArrayList<String>();
                for (int i=0;i<req.size();i++ ){
                    Long uid=(Long)req.get(i)[0];
                    // The IDs are passed to getProfiles as strings. An empty request list gives an
                    // empty ID list.
                    ids.add(uid+"");
                }
                ArrayList<String> Fields=new ArrayList<String>();
                Fields.add("id");
                // The fetched profiles replace arrayUser, which onCreateView reuses when the view
                // is recreated.
                arrayUser = ManagerAPI.api(getActivity()).getProfiles(ids,null, "");
                // The activity is captured once, so the null check and runOnUiThread use the same
                // instance.
                Activity activity=getActivity();
                if (activity==null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        friendQuery.id(R.id.progress).invisible();
                        if (GrigRefresh!=null&&getActivity()!=null){
                            GridFriendAdapter GFA=new GridFriendAdapter(getActivity(),arrayUser,null,true);
                            GrigRefresh.setAdapter(GFA);
                            if (getActivity()!=null){
                                TextView textView=new TextView(getActivity());
                                textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                                textView.setPadding(40,40,40,40);
                                textView.setGravity(Gravity.CENTER);
                                if (online)
                                    textView.setText(getActivity().getResources().getString(R.string.fr_no_online));
                                else
                                    textView.setText(getActivity().getResources().getString(R.string.fr_no_friends));
                                GrigRefresh.setEmptyView(textView);
                            }
                            GrigRefresh.onRefreshComplete();
                        }
                    }
                });
            }
            catch (Exception e){
                // The catch hides the progress bar itself, because this class has no shared
                // cleanup step after the try.
                Activity activity=getActivity();
                if (activity==null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        friendQuery.id(R.id.progress).invisible();
                        if (GrigRefresh!=null){
                            if (getActivity()!=null){
                                TextView textView=new TextView(getActivity());
                                textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                                textView.setPadding(40,40,40,40);
                                textView.setGravity(Gravity.CENTER);
                                if (!ItsME)
                                    textView.setText(getActivity().getResources().getString(R.string.fr_error_priv));
                                else
                                    textView.setText(getActivity().getResources().getString(R.string.fr_error));
                                GrigRefresh.setEmptyView(textView);
                            }
                            GrigRefresh.onRefreshComplete();
                        }
                    }
                });
            }
            super.run();
        }
    }
    /**
     * Puts online and uid into the arguments of a new LFriendFragmentList. These are the same keys
     * that onCreateView here reads to pick the friend-list mode and title.
     */
    public static LFriendFragmentList newInstance(Long uid,Boolean online) {
        LFriendFragmentList fragment = new LFriendFragmentList();
        Bundle args = new Bundle();
        args.putBoolean("online",online);
        args.putLong("uid",uid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets only request=true. In onCreateView here, that key alone selects request mode, and uid
     * falls back to 0.
     */
    public static LFriendFragmentList newInstance() {
        LFriendFragmentList fragment = new LFriendFragmentList();
        Bundle args = new Bundle();
        args.putBoolean("request",true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets a maybe flag, a key that onCreateView here never checks. With only these arguments,
     * that code would take the friend-list path with uid 0 and online false.
     */
    public static LFriendFragmentList newMaybeInstance() {
        LFriendFragmentList fragment = new LFriendFragmentList();
        Bundle args = new Bundle();
        args.putBoolean("maybe",true);
        fragment.setArguments(args);
        return fragment;
    }

}
