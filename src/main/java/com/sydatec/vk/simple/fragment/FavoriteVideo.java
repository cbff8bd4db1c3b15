/*
 * Shows the user's favourite videos in a grid and pages through them on background threads.
 * onCreateView builds the grid with pulling disabled and starts a first load of 50 videos. On the
 * UI thread the result becomes a new VideoGridAdapter; on failure the progress view is removed and
 * an error toast is shown. Reaching the last cell constructs a moreLoad, which requests videos at
 * the offset of the current item count and appends them to that adapter. The shared work flag
 * keeps more than one page load from starting at once.
 */
package com.sydatec.vk.simple.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.sydatec.vk.adapters.VideoGridAdapter;
import com.sydatec.vk.api.ManagerAPI;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Video;

public class FavoriteVideo extends Fragment {

    /**
     * Set in onCreateView. Both loader threads read its adapter, and adapter changes are posted to
     * the UI thread.
     */
    PullToRefreshGridView VideosGrid;
    /**
     * True from when a moreLoad starts until its UI-thread callback clears it. While true, further
     * moreLoad threads are not started.
     */
    Boolean work = false;

    public static Fragment newInstance() {

        FavoriteVideo fragment = new FavoriteVideo();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        VideosGrid = new PullToRefreshGridView(getActivity());
        VideosGrid.setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.xml_line_progress, null));
        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        VideosGrid.getRefreshableView().setNumColumns(getResources().getInteger(R.integer.video_in_row));
        VideosGrid.setMode(PullToRefreshBase.Mode.DISABLED);

        VideosGrid.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                new moreLoad();

            }
        });


        // The loader starts itself in its constructor; the returned grid shows the progress view
        // until the adapter is set.
        new FavoriteFriendsload();


        return VideosGrid;

    }


    /**
     * A daemon thread, started from its constructor, that fetches the first 50 favourite videos
     * from offset 0.
     */
    public class FavoriteFriendsload extends Thread {
        public FavoriteFriendsload() {

            setDaemon(true);
            start();

        }

        public void run() {
            try {
                // Checked before and after the blocking network call, since the fragment may
                // detach while it runs.
                if (getActivity() == null)
                    return;
                final ArrayList<Video> videos = ManagerAPI.api(getActivity()).getFaveVideos(50, 0);
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Setting a new adapter discards any pages appended earlier.
                        VideosGrid.setAdapter(new VideoGridAdapter(getActivity(), videos, 0));
                    }
                });
            } catch (Exception e) {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked inside the Runnable because it runs later, when the fragment
                        // may already have detached.
                        if (getActivity() == null)
                            return;
                        VideosGrid.setEmptyView(null);
                        Toast.makeText(getActivity(), R.string.videos_load_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
            super.run();
        }

    }

    /**
     * Appends the next page of videos, and only starts when work is false.
     */
    public class moreLoad extends Thread {

        public moreLoad() {
            // If a load is already pending the thread is created but never started.
            if (!work) {
                setDaemon(true);
                start();
                work = true;
            }
        }

        public void run() {

            try {
                if (VideosGrid == null)
                    return;
                if (VideosGrid.getRefreshableView().getAdapter() == null)
                    return;
                int count = VideosGrid.getRefreshableView().getAdapter().getCount();
                // Below 40 videos paging stops. For example, 30 shown videos return here, while 50
                // go on to request more.
                if (count < 40)
                    return;
                if (getActivity() == null)
                    return;
                // Arguments are (50, count), as in the first load; for example, with 50 videos shown
                // the call is getFaveVideos(50, 50).
                final ArrayList<Video> videos = ManagerAPI.api(getActivity()).getFaveVideos(50, count);
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoGridAdapter adapter = (VideoGridAdapter) (VideosGrid.getRefreshableView().getAdapter());
                        // The videos are appended to the existing adapter rather than replacing
                        // it, so earlier videos stay in the grid.
                        adapter.addMore(videos);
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
                        if (getActivity() == null)
                            return;

                        // Clearing work after a failure lets the next last-item event retry the
                        // page.
                        work = false;


                    }
                });
            }
            super.run();
        }
    }
}
