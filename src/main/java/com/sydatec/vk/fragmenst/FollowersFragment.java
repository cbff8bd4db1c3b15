/*
 * Shows a user's followers in either a pull-to-refresh grid or a pull-to-refresh list, chosen by
 * the "UsersViews" setting, and loads them from ManagerAPI on daemon threads. LoadFollowers
 * fetches the first page (or subscriptions when subscrtmode is set) and installs a fresh adapter,
 * while getMoreFollowers appends further pages when the last item becomes visible. Both threads
 * hand their result to the UI thread through the shared Followers field. They share the Workout
 * flag, so a new loader starts only while no other is marked running. The flag is set on the
 * creating thread and cleared inside UI-thread runnables.
 */
package com.sydatec.vk.fragmenst;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.adapters.GridFriendAdapter;
import com.sydatec.vk.adapters.GridViewFriendAdapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.fragmentsL.LFragmentFollow;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.lib;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.User;

public class FollowersFragment extends Fragment {

    /**
     * Most recently fetched batch: written on a worker thread, then read by the UI runnable that
     * thread posts, so a later fetch overwrites it.
     */
    ArrayList<User> Followers;

    /**
     * Holds either a PullToRefreshGridView or a PullToRefreshListView depending on the inflated
     * layout, which is why every use checks instanceof before casting.
     */
    Object FollowerList;
    AQuery FollowerQuery;
    long uid = 0;

    /**
     * allFollowersLoaded is set once a page comes back empty and stops paging; Workout is the busy
     * flag shared by both loader threads; subscrtmode switches LoadFollowers to getSubscriptions;
     * closeAfter is only set, by CloseInGetOut.
     */
    boolean allFollowersLoaded = false, Workout = false, subscrtmode = false, closeAfter = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle Data = null;
        // Saved state wins only if it carries a uid; otherwise the fragment arguments are used,
        // and as a last resort the host activity's intent extras.
        if (savedInstanceState != null && savedInstanceState.containsKey("uid"))
            Data = savedInstanceState;
        else if (getArguments() != null)

            Data = getArguments();
        else
            Data = getActivity().getIntent().getExtras();

        if (Data != null) {
            uid = Data.getLong("uid", 0);
            // A missing or zero uid means the signed-in account; if no bundle was found at all,
            // uid stays 0, which the title check below also treats as the own account.
            if (uid == 0) {
                uid = Constants._account.getID(getActivity());
            }
        }

        View vi = null;

        if (Settings.getrSet(getActivity(), "UsersViews", false)) {
            vi = inflater.inflate(R.layout.fragment_friends_grid, null);
        } else
            vi = inflater.inflate(R.layout.fragment_friends, null);

        FollowerQuery = new AQuery(vi);
        // Another user's id gets the generic followers title; 0 or the own id gets the "my
        // followers" title.
        if (uid != 0 && uid != Constants._account.getID(getActivity()))
            FollowerQuery.id(R.id.friends_title).text(getString(R.string.home_panel_folowers));
        else
            FollowerQuery.id(R.id.friends_title).text(getString(R.string.my_followers));

        FollowerQuery.id(R.id.friend_search).gone();

        ActiveTopBar ActBar = (ActiveTopBar) vi.findViewById(R.id.activeTopBar);

        FollowerList = FollowerQuery.id(R.id.friendsList).getView();

        if (FollowerList instanceof PullToRefreshGridView) {

            // In both branches the progress layout is the empty view until LoadFollowers replaces
            // it with a text view.
            lib.setOnScroll(((PullToRefreshGridView) FollowerList), ActBar);

            ((PullToRefreshGridView) FollowerList).setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.xml_line_progress, null));
            ((PullToRefreshGridView) FollowerList).getRefreshableView().setNumColumns(getResources().getInteger(R.integer.user_in_row));

            ((PullToRefreshGridView) FollowerList).setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

                public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                    new LoadFollowers();
                }
            });

            ((PullToRefreshGridView) FollowerList).setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

                @Override
                public void onLastItemVisible() {
                    // Skipped once an empty page has set allFollowersLoaded; while Workout is set,
                    // constructing getMoreFollowers starts nothing.
                    if (!allFollowersLoaded)
                        new getMoreFollowers();
                }
            });

        }

        if (FollowerList instanceof PullToRefreshListView) {

            // In list mode a blank header is added, so the ListView's adapter becomes a
            // HeaderViewListAdapter; getMoreFollowers unwraps it so the header is not counted as a
            // follower.
            lib.setOnScroll(((PullToRefreshListView) FollowerList), ActBar);

            ((PullToRefreshListView) FollowerList).setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.xml_line_progress, null));
            ((PullToRefreshListView) FollowerList).getRefreshableView().addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.empty_header, null));

            ((PullToRefreshListView) FollowerList).setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    new LoadFollowers();
                }
            });

            ((PullToRefreshListView) FollowerList).setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

                @Override
                public void onLastItemVisible() {
                    if (!allFollowersLoaded)
                        new getMoreFollowers();
                }
            });

        }

        // Initial load; pull-to-refresh later repeats it through the same constructor.
        new LoadFollowers();
        return vi;
    }

    /**
     * Appends the next page of followers, using the number of rows already in the adapter as the
     * offset, and adds them to the existing adapter on the UI thread.
     */
    private class getMoreFollowers extends Thread {
        /**
         * Clears Workout from the UI thread, matching the other paths that reset it there; if the
         * fragment is already detached, the flag stays set.
         */
        private void releaseWorkout() {
            android.app.Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Workout = false;
                    }
                });
            }
        }

        public getMoreFollowers() {

            // start() runs before Workout becomes true, both on the calling thread; a call while
            // Workout is set leaves an unstarted Thread and does nothing.
            if (!Workout) {
                setDaemon(true);
                start();
                Workout = true;
            }
        }

        @Override
        public void run() {
            if (getActivity() != null) {
                // The offset is the current adapter size, so with no adapter yet the thread bails
                // out and releases Workout instead of requesting from 0.
                int start = 0;
                if (FollowerList instanceof PullToRefreshGridView) {
                    if ((FollowerList == null) || (((PullToRefreshGridView) FollowerList).getRefreshableView() == null) || (((PullToRefreshGridView) FollowerList).getRefreshableView().getAdapter() == null)) {
                        releaseWorkout();
                        return;
                    }

                    start = ((PullToRefreshGridView) FollowerList).getRefreshableView().getAdapter().getCount();
                }

                if (FollowerList instanceof PullToRefreshListView) {
                    if ((FollowerList == null) || (((PullToRefreshListView) FollowerList).getRefreshableView() == null) || (((PullToRefreshListView) FollowerList).getRefreshableView().getAdapter() == null)) {
                        releaseWorkout();
                        return;
                    }

                    // Counts the wrapped adapter, not the HeaderViewListAdapter, whose count would
                    // include the blank header row.
                    start = ((HeaderViewListAdapter) ((PullToRefreshListView) FollowerList).getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
                }

                try {

                    if (getActivity() != null) {

                        // Passes the current count and that count plus 10: with 20 followers
                        // shown, the call receives 20 and 30.
                        Followers = ManagerAPI.api(getActivity()).getFollowers(uid, start, start + 10, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50");

                        // Only an empty list ends paging; a null result leaves allFollowersLoaded
                        // unchanged.
                        if (Followers != null && Followers.size() == 0)
                            allFollowersLoaded = true;

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    // The adapter is re-checked on the UI thread because the view
                                    // may have changed since the offset was read.
                                    if (FollowerList instanceof PullToRefreshGridView) {
                                        if ((FollowerList == null) || (((PullToRefreshGridView) FollowerList).getRefreshableView() == null) || (((PullToRefreshGridView) FollowerList).getRefreshableView().getAdapter() == null))
                                            return;

                                        GridViewFriendAdapter ga = (GridViewFriendAdapter) ((PullToRefreshGridView) FollowerList).getRefreshableView().getAdapter();
                                        ga.addMoreUser(Followers, null);
                                    }

                                    if (FollowerList instanceof PullToRefreshListView) {

                                        if ((FollowerList == null) || (((PullToRefreshListView) FollowerList).getRefreshableView() == null) || (((PullToRefreshListView) FollowerList).getRefreshableView().getAdapter() == null))
                                            return;

                                        HeaderViewListAdapter la = (HeaderViewListAdapter) ((PullToRefreshListView) FollowerList).getRefreshableView().getAdapter();

                                        GridFriendAdapter ga = (GridFriendAdapter) la.getWrappedAdapter();
                                        ga.addMoreUser(Followers, null);
                                    }
                                    Workout = false;
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    // Any failure, including from the API call, still clears Workout on the UI
                    // thread so later scrolls can retry.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Workout = false;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Builds an LFragmentFollow, not a FollowersFragment, with the uid and the "subscrmode" flag
     * in its arguments.
     */
    public static LFragmentFollow newInstance(Long uid, boolean subscrmode) {

        LFragmentFollow ef = new LFragmentFollow();

        Bundle bundle = new Bundle();
        bundle.putLong("uid", uid);
        bundle.putBoolean("subscrmode", subscrmode);
        ef.setArguments(bundle);
        return ef;
    }

    /**
     * Loads the first page of followers, or the subscriptions of uid when subscrtmode is true, and
     * replaces the list's adapter with the result.
     */
    public class LoadFollowers extends Thread {
        public LoadFollowers() {

            if (!Workout) {
                setDaemon(true);
                start();
                Workout = true;
            }
        }

        @Override
        public void run() {

            try {
                if (getActivity() == null)
                    return;

                // Followers are requested with 0 and 20; subscriptions take no range, only uid and
                // the field list.
                if (!subscrtmode)
                    Followers = ManagerAPI.api(getActivity()).getFollowers(uid, 0, 20, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50");
                else
                    Followers = ManagerAPI.api(getActivity()).getSubscriptions(uid, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50");

                if (getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (getActivity() != null) {

                            // A new text view is built on each successful load and installed as
                            // the empty view, replacing the progress layout, so it shows only if
                            // the new adapter has no rows.
                            TextView EmptyView = new TextView(getActivity());
                            EmptyView.setPadding(40, 40, 40, 40);
                            EmptyView.setGravity(Gravity.CENTER);

                            EmptyView.setText(getString(R.string.no_followers));

                            if (FollowerList instanceof PullToRefreshGridView) {
                                // A new adapter replaces the old one, so a refresh discards pages
                                // appended by getMoreFollowers.
                                GridViewFriendAdapter ga = new GridViewFriendAdapter(getActivity(), Followers, null);
                                ga.setFollowerMode();
                                ((PullToRefreshGridView) FollowerList).setAdapter(ga);
                                ((PullToRefreshGridView) FollowerList).setEmptyView(EmptyView);
                                ((PullToRefreshGridView) FollowerList).onRefreshComplete();
                            }

                            if (FollowerList instanceof PullToRefreshListView) {
                                GridFriendAdapter ga = new GridFriendAdapter(getActivity(), Followers, null);
                                ga.setFollowerMode();
                                ((PullToRefreshListView) FollowerList).setAdapter(ga);
                                ((PullToRefreshListView) FollowerList).setEmptyView(EmptyView);
                                ((PullToRefreshListView) FollowerList).onRefreshComplete();
                            }

                            Workout = false;
                        }
                    }
                });

            } catch (Exception e) {

                // On failure, the existing adapter is kept and only the empty view switches to the
                // error text; the refresh spinner is stopped.
                if (getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (getActivity() != null) {
                            final TextView EmptyView = new TextView(getActivity());
                            EmptyView.setPadding(40, 40, 40, 40);
                            EmptyView.setGravity(Gravity.CENTER);
                            EmptyView.setText(getString(R.string.followers_load_error));

                            if (FollowerList instanceof PullToRefreshGridView) {
                                ((PullToRefreshGridView) FollowerList).setEmptyView(EmptyView);
                                ((PullToRefreshGridView) FollowerList).onRefreshComplete();
                            }

                            if (FollowerList instanceof PullToRefreshListView) {
                                ((PullToRefreshListView) FollowerList).setEmptyView(EmptyView);
                                ((PullToRefreshListView) FollowerList).onRefreshComplete();
                            }

                            Workout = false;
                        }
                    }
                });
                e.printStackTrace();
            }
            // The thread was created without a Runnable target, so Thread.run does nothing here.
            super.run();
        }
    }

    /**
     * Only records the request in closeAfter.
     */
    public void CloseInGetOut() {
        closeAfter = true;
    }
}
