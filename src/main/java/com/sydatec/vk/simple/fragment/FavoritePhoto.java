/*
 * Shows the user's favourite photos in a grid, loading them on background threads and adding more
 * pages as the last cell scrolls into view. onCreateView builds the grid and starts a first load
 * of 50 photos from offset 0. On the UI thread, that result becomes a new GridImageAdapter. When
 * the last cell becomes visible, a moreLoad thread fetches another page at the offset of the
 * current item count and appends it to that adapter. The shared work flag stops a second page
 * request from starting while one is pending; it is cleared on the UI thread after a page is
 * appended or its fetch throws.
 */
package com.sydatec.vk.simple.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.sydatec.vk.adapters.GridImageAdapter;
import com.sydatec.vk.api.ManagerAPI;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Photo;

public class FavoritePhoto extends Fragment {

    /**
     * Created in each onCreateView. Both loader threads read its adapter, while adapter changes
     * are posted to the UI thread.
     */
    PullToRefreshGridView ImageGrid;
    /**
     * Set to true when a moreLoad thread starts and cleared by its UI-thread callback. While true,
     * new moreLoad objects are constructed but not started.
     */
    Boolean work=false;

    /**
     * Attaches an empty arguments Bundle, so getArguments() is non-null when onCreateView runs.
     */
    public static Fragment newInstance() {
        FavoritePhoto fragment = new FavoritePhoto();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle;
        if (savedInstanceState == null) {
            if (this.getArguments() != null) {
                bundle = this.getArguments();
            } else {
                bundle = getActivity().getIntent().getExtras();
            }
        }

        ImageGrid = new PullToRefreshGridView(getActivity());


        // Pull gestures are disabled, so content comes from the initial load and the last-item
        // paging.
        ImageGrid.setMode(PullToRefreshBase.Mode.DISABLED);
        // Need to use the Actual AdapterView below
        ImageGrid.getRefreshableView().setNumColumns(getResources().getInteger(R.integer.user_in_row));
        // The inflated progress layout is shown while the grid has no items; the failure path of
        // FavoriteFriendsload removes it.
        ImageGrid.setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.xml_line_progress, null));
        ImageGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                // Constructing the thread starts it; no reference is kept.
                new FavoriteFriendsload();
            }
        });
        ImageGrid.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return false;
            }
        });

        ImageGrid.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // A moreLoad is constructed each time the last cell shows, but it only starts when
                // no page load is pending.
                new moreLoad();

            }
        });
        new FavoriteFriendsload();

        return ImageGrid;


    }


    /**
     * A daemon thread that starts itself on construction, fetches the first 50 favourite photos
     * and installs a new adapter on the UI thread.
     */
    public class FavoriteFriendsload extends Thread {

        public FavoriteFriendsload() {

            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                // getActivity() is null once the fragment is detached. It is checked before and
                // after the network call because the fragment can detach while the request blocks.
                if (getActivity() == null)
                    return;
                final ArrayList<vk.api.Photo> photos = ManagerAPI.api(getActivity()).getFavePhotos(50, 0);
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh adapter replaces whatever the grid held, so running this load
                        // again restarts paging from the first 50 photos.
                        GridImageAdapter adapter = new GridImageAdapter(getActivity(), photos);
                        ImageGrid.setAdapter(adapter);
                    }
                });
            } catch (Exception e) {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the progress view is removed, so the grid stops showing the
                        // loading indicator.
                        ImageGrid.setEmptyView(null);
                    }
                });
            }
            super.run();
        }
    }

    /**
     * Fetches the page starting at the number of photos already in the adapter, with work keeping
     * page requests from overlapping.
     */
    public class moreLoad extends Thread {

        public moreLoad() {

            // When work is already true the object is created but never started, so the
            // construction does nothing.
            if (!work) {
                setDaemon(true);
                start();
                work = true;
            }
        }

        @Override
        public void run() {
            try {

                if (ImageGrid == null)
                    return;
                if (ImageGrid.getRefreshableView().getAdapter() == null)
                    return;
                final int count = ImageGrid.getRefreshableView().getAdapter().getCount();
                // With fewer than 40 items no further page is requested. For example, 23 shown
                // photos return here, while 50 go on to fetch.
                if (count < 40)
                    return;

                if (getActivity() == null) {
                    return;
                }
                // The arguments are (50, count); for example, with 50 photos shown the
                // call is getFavePhotos(50, 50).
                final ArrayList<vk.api.Photo> photos = ManagerAPI.api(getActivity()).getFavePhotos(50, count);
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cast relies on the adapter installed by FavoriteFriendsload. New
                        // photos are appended to it instead of replacing it.
                        GridImageAdapter adapter = (GridImageAdapter) (ImageGrid.getRefreshableView()
                                .getAdapter());
                        adapter.addMoreVideo(photos);
                        // Clearing work on the UI thread lets the next last-item event start
                        // another page.
                        work = false;

                    }
                });
            } catch (Exception e) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        work = false;

                    }
                });
            }
            super.run();
        }
    }
}
