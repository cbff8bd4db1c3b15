/*
 * Shows the user's favourite wall posts in a pull-to-refresh list, fetching them on background
 * threads and appending more when the last row becomes visible. onCreateView builds the list and
 * starts a first load of 50 posts. Pulling down repeats that load, which installs a new
 * WallAdapter and ends the refresh indicator. moreLoad reads the current post count through the
 * list's HeaderViewListAdapter wrapper, fetches the next batch and appends it to the wrapped
 * WallAdapter. The work flag lets only one moreLoad run at a time. It is cleared when that load
 * finishes, fails or finds fewer than 40 posts.
 */
package com.sydatec.vk.simple.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.adapters.WallAdapter;
import com.sydatec.vk.api.ManagerAPI;

import mi.vslav.miro.R;

import vk.api.WallFeed;

public class FavoritePost extends Fragment {

    /**
     * Null until onCreateView runs; moreLoad checks this before touching the list.
     */
    PullToRefreshListView wallList = null;

    /**
     * Shared by moreLoad threads and the UI thread. It is true while a page load is pending, which
     * makes new moreLoad objects skip starting.
     */
    Boolean work = false;

    public static FavoritePost newInstance() {
        FavoritePost fragment = new FavoritePost();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        wallList = new PullToRefreshListView(getActivity());
        wallList.setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.xml_line_progress, null));

        wallList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                new moreLoad();
            }
        });

        // OnRefreshListener2 handles the two pull directions separately: pull-down reloads the
        // first page and pull-up does nothing.
        wallList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                new FavoriteFriendsload();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
         new FavoriteFriendsload();
        return wallList;
    }


    /**
     * A daemon thread that starts itself on construction, fetches the first 50 favourite posts and
     * installs a new adapter on the UI thread.
     */
    public class FavoriteFriendsload extends Thread {

        public FavoriteFriendsload() {

            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                // Checked before and after the blocking request, since the fragment can detach
                // while it runs.
                if (getActivity() == null)
                    return;
                final WallFeed feed = ManagerAPI.api(getActivity()).getFavePosts(50, 0);
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final WallAdapter adapter = new WallAdapter(getActivity(), feed, -1L);
                        wallList.setAdapter(adapter);
                        // onRefreshComplete is called on both the success and the failure path, so
                        // a pull-down refresh indicator does not stay visible.
                        wallList.onRefreshComplete();

                    }

                });

            } catch (Exception e) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wallList.onRefreshComplete();
                    }
                });
            }
            super.run();
        }
    }

    private class moreLoad extends Thread {

        public moreLoad() {

            if (!work) {
                setDaemon(true);
                start();
                work = true;
            }
        }

        @Override
        public void run() {
            try {
                if (wallList == null)
                    return;
                if (wallList.getRefreshableView()==null)
                    return;
                if (wallList.getRefreshableView().getAdapter() == null)
                    return;

                // The list's adapter is cast to HeaderViewListAdapter, the wrapper ListView uses
                // when header or footer views are present. Counting the wrapped adapter gives
                // posts only, without those extra rows.
                final HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)wallList
                        .getRefreshableView().getAdapter();
                int count = headerAdapter.getWrappedAdapter().getCount();
                // Under 40 posts no more pages are fetched. work is reset through wallList.post,
                // so the reset runs on the view's thread like the other resets.
                if (count < 40) {
                    wallList.post(new Runnable() {
                        @Override
                        public void run() {
                            work = false;
                        }
                    });
                    return;
                }

                if (getActivity() == null) {
                    return;
                }
                // The arguments are (count + 50, count); for example, with 50 posts shown the call
                // is getFavePosts(100, 50).
                final WallFeed feed = ManagerAPI.api(getActivity()).getFavePosts( count+50,count);
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the same header wrapper that was counted above, so the posts go to
                        // the adapter whose size gave the offset.
                        WallAdapter adapter =  (WallAdapter) headerAdapter.getWrappedAdapter();
                        adapter.addWallMessage(feed);
                        work = false;

                    }
                });
            } catch (Exception e) {
                // work is reset only while the fragment is still attached, and attachment is
                // checked again inside the Runnable.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null)
                                work = false;
                        }
                    });
                }
            }
        }
    }

}
