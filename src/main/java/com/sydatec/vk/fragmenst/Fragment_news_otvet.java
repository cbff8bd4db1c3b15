/*
 * Shows a pull-to-refresh list of responses, built from notifications of the last 62 days, in the
 * same layout as the comments list but with its own title. Loading runs on a daemon thread that
 * newsLoader starts from its constructor. The shared work flag lets only one load run at a time:
 * it is set on the UI thread before the start and cleared when setNewsAdapter or errors runs.
 * After a fetch, the first notification's date and type are saved through Settings, the new
 * adapter is posted to the UI thread, and unread notifications are then reset. A failed load
 * installs an empty adapter with a centred error TextView as the list's empty view.
 */
package com.sydatec.vk.fragmenst;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.adapters.News_otvet;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.fragmentsL.LFragmentNewsResponse;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.lib;

import mi.vslav.miro.R;

import vk.api.Notifications;

public class Fragment_news_otvet extends Fragment {
    AQuery aq;
    PullToRefreshListView newsList;
    /**
     * Passed to every adapter built here and never changed, so it stays 0.
     */
    Long uid = (long) 0;
    
    /**
     * Returns an LFragmentNewsResponse with an empty argument Bundle, not an instance of this
     * class.
     */
    public static Fragment newInstance() {
        LFragmentNewsResponse fragment3 = new LFragmentNewsResponse();
        Bundle params = new Bundle();
        fragment3.setArguments(params);
        return fragment3;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news_coment_respon, container, false);
        
        newsList = (PullToRefreshListView) v.findViewById(R.id.newsList);
        // The header makes the ListView wrap its adapter in a HeaderViewListAdapter, which
        // setUpdateAdapter casts back.
        newsList.getRefreshableView().addHeaderView(inflater.inflate(R.layout.empty_header, null));
        
        aq = new AQuery(v);
        // The layout is shared with the comments list, so only the title text is changed here.
        aq.id(R.id.head_text).text(R.string.home_panel_response);
        
        ActiveTopBar ATbar = (ActiveTopBar) v.findViewById(R.id.activeTopBar);
        lib.setOnScroll(newsList, ATbar);
        
        newsList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            
            @Override
            public void onLastItemVisible() {
            }
        });
        
        newsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                
            }
            
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Has no effect while a load is running, because the newsLoader constructor checks
                // work.
                new newsLoader();
            }
        });
        
        if (newsList.getRefreshableView().getAdapter() == null)
            new newsLoader();
        
        return v;
    }
    
    Notifications gnf = null;
    /**
     * Set on the UI thread before the thread starts, so two quick pulls cannot start two loads.
     */
    boolean work = false;
    
    private class newsLoader extends Thread {
        
        public newsLoader() {
            if (!work) {
                work = true;
                aq.id(R.id.progress).visible();
                this.setDaemon(true);
                this.start();
            }
        }
        
        @Override
        public void run() {
            
            try {
                // Notifications from the last 62 days
                Long Copy = (long) (System.currentTimeMillis() / 1000);
                // 62 days is 5,356,800 seconds, so with a current time of 1,000,000,000 the start
                // is 994,643,200.
                Long sp = Copy - 3600 * 24 * 62;
                // When the fragment is detached, the thread returns here without making any
                // request.
                if (getActivity() == null)
                    return;
                
                Notifications nf = ManagerAPI.api(getActivity()).getNotifications(
                        null, sp, (long) -1, 0, 100, null);
                
                gnf = nf;
                
                // Each level is checked for null, and only a non-empty list records its first
                // entry.
                if (nf != null)
                    if (nf.notifications != null)
                        if (nf.notifications.size() != 0) {
                            // Stores the first notification's date combined with its type through
                            // Settings.
                            Settings.SetLastAnswer(nf.notifications.get(0).date + nf.notifications.get(0).type,
                                    getActivity());
                        }
                
                // The adapter update is posted even when nf is null, so that setNewsAdapter clears
                // work and the progress view.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new setNewsAdapter(nf));
                if (getActivity() != null) {
                }
                // Runs after the list is posted. A failure here is only logged, so the shown
                // list stays.
                try {
                    ManagerAPI.api(getActivity()).resetUnreadNotifications();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            } catch (Exception e) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(errors);
                
                e.printStackTrace();
            }
            super.run();
        }
    }
    
    Runnable errors = new Runnable() {
        
        public void run() {
            // Cleared first so that a later pull can start a new load.
            work = false;
            aq.id(R.id.progress).invisible();
            // The adapter gets an empty Notifications object, and the error text is set as the
            // empty view, which the list shows when the adapter has no rows.
            Notifications nf2 = new Notifications();
            News_otvet NA = new News_otvet(getActivity(), uid, nf2);
            TextView txt = new TextView(getActivity());
            txt.setText(getString(R.string.responce_load_error));
            txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            txt.setPadding(40, 40, 40, 40);
            newsList.setEmptyView(txt);
            newsList.setAdapter(NA);
            newsList.onRefreshComplete();
        }
    };
    
    private class setNewsAdapter implements Runnable {
        Notifications nf;
        
        public setNewsAdapter(Notifications gnf) {
            this.nf = gnf;
        }
        
        public void run() {
            // Notifies RecipientsManager before the list content is replaced.
            RecipientsManager.getInstance().SendToRecipient(9, 0);
            newsList.setAdapter(new News_otvet(getActivity(), uid, nf));
            // Clearing work here, on the UI thread, ends the guard that newsLoader set.
            work = false;
            newsList.onRefreshComplete();
            aq.id(R.id.progress).invisible();
        }
    }
    
    private class lastItemNewsLoader extends Thread {
        public lastItemNewsLoader() {
            if (!work) {
                work = true;
                aq.id(R.id.progress).visible();
                this.setDaemon(true);
            }
        }
        
        @Override
        public void run() {
            
            try {
                long Date = gnf.notifications.get(gnf.notifications.size() - 1).date;
                
                Notifications nf = ManagerAPI.api(getActivity()).getNotifications(null,
                        (long) Date - (31 * 24 * 3600), (long) -1, gnf.new_offset, 10, null);
                gnf = nf;
                Log.v("", "");
                if (nf.notifications.size() != 0)
                    getActivity().runOnUiThread(new setUpdateAdapter(nf));
                
            } catch (Exception e) {
                e.printStackTrace();
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        work = false;
                        aq.id(R.id.progress).invisible();
                    }
                });
            }
            super.run();
        }
    }
    
    /**
     * Appends a further page to the existing adapter, reaching it through the
     * HeaderViewListAdapter wrapper that the header view makes the ListView create.
     */
    private class setUpdateAdapter implements Runnable {
        Notifications nf;
        
        public setUpdateAdapter(Notifications in) {
            nf = in;
        }
        
        public void run() {
            aq.id(R.id.progress).invisible();
            ListView listView = newsList.getRefreshableView();
            HeaderViewListAdapter MAA = (HeaderViewListAdapter) listView.getAdapter();
            News_otvet NA = (News_otvet) MAA.getWrappedAdapter();
            NA.addNews(nf);
            // Cleared after the rows are added, so the next load can start.
            work = false;
        }
    }
}
