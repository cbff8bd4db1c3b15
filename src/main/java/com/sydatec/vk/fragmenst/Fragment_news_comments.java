/*
 * Shows a pull-to-refresh list of newsfeed comments, fetching pages on background daemon threads
 * and posting the results back to the UI thread. The first page of 15 is fetched when the list has
 * no adapter, and again on each pull-down. Reaching the last row appends the next page, located by
 * the adapter's row count and by the date of the oldest loaded item. The fields gnf (latest
 * response) and work (page load running) are shared by the worker threads and the UI callbacks,
 * and paging only starts once a first response is held in gnf. If the first load fails, the list
 * shows an empty adapter with an error text.
 */
package com.sydatec.vk.fragmenst;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.adapters.NewsCommentAdapter;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.fragmentsL.LFragmentNewsComment;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.lib;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Newsfeed;

public class Fragment_news_comments extends Fragment {
    /**
     * Bound to the inflated root view and used only to show or hide the progress view by id.
     */
    AQuery aq;
    PullToRefreshListView newsList;
    /**
     * Passed to every adapter built here and never changed, so it stays 0.
     */
    Long uid = (long) 0;
    
    /**
     * Returns an LFragmentNewsComment with an empty argument Bundle, not an instance of this
     * class.
     */
    public static Fragment newInstance() {
        LFragmentNewsComment fragment2 = new LFragmentNewsComment();
        Bundle params = new Bundle();
        fragment2.setArguments(params);
        return fragment2;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news_coment_respon, container, false);
        
        newsList = (PullToRefreshListView) v.findViewById(R.id.newsList);
        // With a header view added, the ListView wraps any adapter in a HeaderViewListAdapter, so
        // the later casts of getAdapter() depend on this line.
        newsList.getRefreshableView().addHeaderView(inflater.inflate(R.layout.empty_header, null));
        
        aq = new AQuery(v);
        
        ActiveTopBar ATbar = (ActiveTopBar) v.findViewById(R.id.activeTopBar);
        lib.setOnScroll(newsList, ATbar);
        
        newsList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            
            @Override
            public void onLastItemVisible() {
                // The constructor starts nothing unless a first response is stored and no page
                // load is running.
                new lastItemNewsLoader();
            }
        });
        
        newsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                
            }
            
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                new newsLoader();
            }
        });
        
        // Starts the first load only when the list has no adapter set yet.
        if (newsList.getRefreshableView().getAdapter() == null)
            new newsLoader();
        
        return v;
    }
    
    /**
     * Written by both loaders and read by lastItemNewsLoader, which takes the date of its last
     * item and then replaces it with the page it fetched.
     */
    Newsfeed gnf = null;
    boolean work = false;
    
    private class newsLoader extends Thread {
        
        public newsLoader() {
            
            // The thread starts from its own constructor, so writing new newsLoader() is enough to
            // begin a load; as a daemon it does not keep the process alive.
            this.setDaemon(true);
            this.start();
            aq.id(R.id.progress).visible();
        }
        
        @Override
        public void run() {
            
            try {
                final Newsfeed nf;
                
                nf = ManagerAPI.api(getActivity()).getNewsComments(
                        (long) 15, (long) 0, (long) 0, (long) -1, null);
                
                // Stored before the UI post so paging can work from this response.
                gnf = nf;
                
                // Once the fragment is detached, getActivity() returns null and the result is
                // dropped.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // A null result leaves the current adapter in place, but the refresh
                            // indicator and progress view are still cleared.
                            if (nf != null)
                                newsList.setAdapter(new NewsCommentAdapter(getActivity(), uid, nf));
                            newsList.onRefreshComplete();
                            aq.id(R.id.progress).invisible();
                        }
                    });
                
            } catch (Exception e) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(errors);
                
                e.printStackTrace();
            }
            super.run();
        }
    }
    
    /**
     * Gives the adapter a Newsfeed whose group, item and profile lists are all empty, so it has no
     * rows and shows only the error text.
     */
    Runnable errors = new Runnable() {
        
        public void run() {
            Newsfeed nf2 = new Newsfeed();
            nf2.groups = new ArrayList<>();
            nf2.items = new ArrayList<>();
            nf2.profiles = new ArrayList<>();
            NewsCommentAdapter NA = new NewsCommentAdapter(getActivity(), uid, nf2);
            NA.setEmptyText(getString(R.string.comment_load_error));
            newsList.setAdapter(NA);
            newsList.onRefreshComplete();
            aq.id(R.id.progress).invisible();
        }
    };
    
    public class setUpdateAdapter implements Runnable {
        Newsfeed nf;
        
        public setUpdateAdapter(Newsfeed in) {
            nf = in;
        }
        
        public void run() {
            ListView listView = newsList.getRefreshableView();
            // This cast holds only because of the header view added in onCreateView.
            HeaderViewListAdapter MAA = (HeaderViewListAdapter) listView.getAdapter();
            NewsCommentAdapter MA = (NewsCommentAdapter) MAA.getWrappedAdapter();
            MA.addNews(nf);
            // Cleared on the UI thread after the rows are appended, so the next scroll to the end
            // can request another page.
            work = false;
            aq.id(R.id.progress).invisible();
        }
    }
    
    public class lastItemNewsLoader extends Thread {
        public lastItemNewsLoader() {
            // work is set right after start(), still on the UI thread, so further last-item events
            // are ignored until the load finishes.
            if (!work && gnf != null) {
                this.setDaemon(true);
                this.start();
                work = true;
                aq.id(R.id.progress).visible();
            }
        }
        
        @Override
        public void run() {
            
            try {
                // If the stored response has no items, this throws, and the catch below clears
                // work.
                long Date = gnf.items.get(gnf.items.size() - 1).date;
                ListView listView = newsList.getRefreshableView();
                HeaderViewListAdapter MAA = (HeaderViewListAdapter) listView.getAdapter();
                // The row count sets the request: with 20 rows loaded it asks for 35 at offset 20,
                // starting 2,678,400 seconds before the oldest item's date.
                NewsCommentAdapter MA = (NewsCommentAdapter) MAA.getWrappedAdapter();
                // Look back one month (31 days) from the oldest loaded item
                Newsfeed nf = ManagerAPI.api(getActivity()).getNewsComments(
                        (long) MA.getCount() + 15, (long) MA.getCount(),
                        (long) Date - (31 * 24 * 3600), (long) -1, null);
                gnf = nf;
                
                // An empty page leaves the list unchanged, and work is cleared directly on this
                // thread.
                if (gnf.items.size() != 0)
                    getActivity().runOnUiThread(new setUpdateAdapter(nf));
                else {
                    work = false;
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            aq.id(R.id.progress).invisible();
                        }
                    });
                }
                
            } catch (Exception e) {
                e.printStackTrace();
                // Reset so that a later scroll can retry paging.
                work = false;
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            aq.id(R.id.progress).invisible();
                        }
                    });
            }
            super.run();
        }
    }
}
