/*
 * Shows one wall post or news item in a pull-to-refresh list whose pull mode is disabled. Built
 * from an existing WallNews item, newInstance copies it and the user and group maps into a
 * one-item WallFeed or Newsfeed, which onCreateView wraps in an adapter directly. Otherwise
 * SingleNewsLoader fetches the post by id on a daemon thread and passes the result to
 * afterWallLoad on the UI thread.
 */
package com.sydatec.vk.fragmenst;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.adapters.NewsAdapter;
import com.sydatec.vk.adapters.WallAdapter;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.lib;

import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import vk.api.Group;
import vk.api.NewsItem;
import vk.api.Newsfeed;
import vk.api.User;
import vk.api.WallFeed;
import vk.api.WallMessage;
import vk.interfac.WallNews;

public class FragmentSingleWallItem extends Fragment {

    /**
     * Static, so every instance shares it. The newest newInstance(String) wins, and the loader
     * reads it only when the arguments carry no post id.
     */
    static public String post = null;

    /**
     * Set only by the item-based newInstance; when both are null, onCreateView loads the post by
     * id instead.
     */
    WallFeed feed = null;
    Newsfeed gnf = null;

    PullToRefreshListView _newsList = null;

    AQuery NewsQuery = null;

    boolean lastUpdate = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View vi = inflater.inflate(R.layout.fragment_news_head, null);

        _newsList = (PullToRefreshListView) vi.findViewById(R.id.newsList);
        _newsList.setMode(PullToRefreshBase.Mode.DISABLED);

        ActiveTopBar ATBar = (ActiveTopBar) vi.findViewById(R.id.activeTopBar);
        lib.setOnScroll(_newsList, ATBar);

        // Retaining the instance keeps feed and gnf, when set, across activity re-creation, so the
        // next onCreateView rebuilds the adapter from them instead of reloading.
        setRetainInstance(true);

        NewsQuery = new AQuery(vi);

        NewsQuery.id(R.id.news_spin).invisible();
        NewsQuery.id(R.id.news_up).invisible();
        NewsQuery.id(R.id.news_title_text).invisible();
        NewsQuery.id(R.id.news_update).invisible();

        if (feed == null && gnf == null) {

            // Adding the header makes the list's adapter a HeaderViewListAdapter, which the adding
            // branch of afterWallLoad casts to.
            _newsList.getRefreshableView().addHeaderView(inflater.inflate(R.layout.empty_header, null));
            new SingleNewsLoader();
        } else {

            if (feed != null) {
                // The item's to_id is passed to the wall adapter; the feed path adds a header, but
                // the news path below does not.
                WallAdapter MA = new WallAdapter(getActivity(), feed, feed.items.get(0).to_id);
                _newsList.getRefreshableView().addHeaderView(inflater.inflate(R.layout.empty_header, null));

                MA.setCustomView(R.layout.llay_news_full);

                _newsList.setAdapter(MA);
            }

            if (gnf != null) {
                NewsAdapter NA = new NewsAdapter(getActivity(), gnf);
                NA.setCustomView(R.layout.llay_news_full);
                _newsList.setAdapter(NA);
            }
        }

        return vi;
    }

    /**
     * Sets the shared static post as well as the argument, so any instance without a "post"
     * argument falls back to the id passed here last.
     */
    public static FragmentSingleWallItem newInstance(String post) {

        FragmentSingleWallItem ef = new FragmentSingleWallItem();
        FragmentSingleWallItem.post = post;
        Bundle bundle = new Bundle();
        bundle.putString("post", post);
        ef.setArguments(bundle);
        return ef;
    }

    /**
     * The maps are copied into new HashMaps; the empty bundle has no "post" key, so if newsItem is
     * neither a NewsItem nor a WallMessage, the loader falls back to the static post.
     */
    public static FragmentSingleWallItem newInstance(WallNews newsItem, Map<Long, User> mapUser, Map<Long, Group> mapGroup) {

        FragmentSingleWallItem ef = new FragmentSingleWallItem();

        if (newsItem instanceof NewsItem) {
            ef.gnf = new Newsfeed();
            ef.gnf.items.add((NewsItem) newsItem);
            ef.gnf.mapUser = new HashMap<Long, User>(mapUser);
            ef.gnf.mapGroup = new HashMap<Long, Group>(mapGroup);
        }

        if (newsItem instanceof WallMessage) {
            ef.feed = new WallFeed();
            ef.feed.items.add((WallMessage) newsItem);
            ef.feed.mapUser = new HashMap<Long, User>(mapUser);
            ef.feed.mapGroup = new HashMap<Long, Group>(mapGroup);
        }

        Bundle bundle = new Bundle();
        ef.setArguments(bundle);
        return ef;
    }

    public class SingleNewsLoader extends Thread {
        public SingleNewsLoader() {

            // Touches the progress view on the constructing thread, so it must be built on the UI
            // thread.
            NewsQuery.id(R.id.progress).visible();

            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {

                if (getActivity() == null)
                    return;

                Bundle args = getArguments();
                // With the post-id factory, the argument and the static value match unless a later
                // newInstance has changed the static.
                String postId = (args != null && args.containsKey("post")) ? args.getString("post") : post;

                WallFeed WM = ManagerAPI.api(getActivity()).getWallById(postId);

                if (getActivity() == null)
                    return;

                // The loaded feed replaces the adapter (adding is false) and no group is passed,
                // so no admin setup happens on this path.
                getActivity().runOnUiThread(new afterWallLoad(WM, false, null));

                Log.i("", "");
            } catch (Exception e) {
                if (getActivity() == null)
                    return;

                // On failure only the progress view is hidden; the list keeps its blank header and
                // no adapter.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        NewsQuery.id(R.id.progress).invisible();

                    }
                });
                e.printStackTrace();
            }
            // No Runnable target was given, so this call does nothing.
            super.run();
        }
    }

    /**
     * UI-thread step after a wall load: with addin false it installs a new WallAdapter, and with
     * addin true it appends to the adapter already wrapped under the header.
     */
    private class afterWallLoad implements Runnable {

        WallFeed WM = null;
        boolean addin = false;
        Group CG = null;

        public afterWallLoad(WallFeed wM, boolean adding, Group cG) {
            super();
            WM = wM;
            CG = cG;
            addin = adding;
        }

        @Override
        public void run() {
            NewsQuery.id(R.id.progress).invisible();
            _newsList.onRefreshComplete();

            if (!addin) {

                // An empty result leaves the list without an adapter, so only the blank header
                // shows.
                if (WM.items.size() != 0) {
                    WallAdapter MA = new WallAdapter(getActivity(), WM, WM.items.get(0).to_id);

                    if (CG != null)
                        MA.setIsAdmin(CG);

                    _newsList.setAdapter(MA);
                }
            } else {

                if (_newsList != null) {
                    ListView L = _newsList.getRefreshableView();

                    HeaderViewListAdapter MAA = (HeaderViewListAdapter) L.getAdapter();

                    WallAdapter MA = (WallAdapter) MAA.getWrappedAdapter();

                    if (MA != null) {

                        // The list is redrawn only when addWallMessage reports a change.
                        if (MA.addWallMessage(WM))
                            MA.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
