/*
 * A base fragment for screens that show a list or grid inside a pull-to-refresh widget. Data loads
 * on daemon threads, and the results are applied on the UI thread. Setparams inflates the layout
 * and wires the top and bottom bars. It makes a pull-down start LoadingThread and reaching the
 * last item start AddLoadingThread. onActivityCreated runs the subclass setup hooks and then the
 * initial HistoryLoadingThread. The shared in_load flag admits only one load thread at a time, and
 * each thread clears it on the UI thread when it finishes. Subclasses supply the pairs of methods:
 * the ones ending InThread run on the worker, and the Apply and Error ones run on the UI thread.
 */
package com.sydatec.vk.interfaces;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.gui.ActiveBottomBar;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.gui.FlyButton;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;

public abstract class PullFragment extends Fragment {
    public String TAG = "ROOT";
    public AQuery aQuery;
    /**
     * The root view inflated by Setparams.
     */
    public View vi = null;
    /**
     * When true, the last-item-visible listener stops starting AddLoadingThread. Each
     * LoadingThread resets it to false.
     */
    public boolean listIsEnd = false;
    /**
     * Cleared to null on every pull-down refresh, before OnPullPreAction runs.
     */
    public String q = null;
    public Integer lastPos = null;
    /**
     * The number of initAdapterView results appended to adapterView at the start of each
     * LoadingThread and HistoryLoadingThread run.
     */
    public int initSize = 0;
    /**
     * Entries are appended on every initial or refresh load. With the default initAdapterView,
     * each entry is null.
     */
    public ArrayList<View> adapterView = new ArrayList<View>();
    /**
     * Must be non-null before any load thread is constructed, because the constructors call
     * showProgress on it.
     */
    public ActiveTopBar ATBar;
    public Object FryButton;
    /**
     * Either a PullToRefreshListView or a PullToRefreshGridView. Every helper below checks which
     * one it is and does nothing for any other type or for null.
     */
    public View PullObject;
    /**
     * Registered through Reg when it is set, and unregistered in onDestroy.
     */
    private ActiveBottomBar ABBar;
    /**
     * True while a load or search is running. The load thread constructors start their thread only
     * when it is false.
     */
    private boolean in_load = false;

    /**
     * This sets in_load as well as the spinner, so showProgress(true) also blocks new load threads
     * until it is called with false.
     */
    public void showProgress(boolean show) {
        in_load = show;
        ATBar.showProgress(in_load);
    }

    @Override
    public void onStart() {
        // Runs the header animation before the fragment finishes starting.
        animateHead();
        super.onStart();
    }

    /**
     * Does nothing before Setparams has created aQuery, or when the root FlyButton is missing or
     * inactive. Otherwise the button slides in from the bottom with an overshoot after a 350 ms
     * delay.
     */
    public void animateHead() {
        if (aQuery != null) {
            FlyButton FB = (FlyButton) aQuery.id(R.id.RootImage).getView();

            if (FB != null && FB.isActive) {
                Animation aa = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom);
                aa.setInterpolator(new OvershootInterpolator());
                aa.setStartOffset(350);
                FB.setAnimation(aa);
                FB.animate();
            }
        }
    }

    /**
     * Queues the runnable on the pull widget's message queue, so it runs on the UI thread after
     * pending layout work.
     */
    public void SetPost(Runnable r) {
        if (PullObject instanceof PullToRefreshListView)
            ((PullToRefreshListView) PullObject).post(r);
        else if (PullObject instanceof PullToRefreshGridView)
            ((PullToRefreshGridView) PullObject).post(r);
    }

    /**
     * Subclasses call this once no further pages exist, which stops paging on the last visible
     * item.
     */
    public void listIsEnd() {
        listIsEnd = true;
    }

    protected void setEmptyView(View emptyView) {
        if (PullObject instanceof PullToRefreshListView)
            ((PullToRefreshListView) PullObject).setEmptyView(emptyView);
        else if (PullObject instanceof PullToRefreshGridView)
            ((PullToRefreshGridView) PullObject).setEmptyView(emptyView);
    }

    /**
     * Passes the raw position to the inner list or grid, with no header adjustment.
     */
    protected void setSelection(int pos) {
        if (PullObject instanceof PullToRefreshListView)
            ((PullToRefreshListView) PullObject).getRefreshableView().setSelection(pos);
        else if (PullObject instanceof PullToRefreshGridView)
            ((PullToRefreshGridView) PullObject).getRefreshableView().setSelection(pos);
    }

    @Override
    public void onDestroy() {
        // Only the bar currently held in ABBar is unregistered.
        if (ABBar != null) ABBar.UnReg();
        super.onDestroy();
    }

    protected abstract void ActivateSearchHead();

    /**
     * A null adapter is ignored, so the existing adapter stays in place.
     */
    protected void setAdapter(BaseAdapter Adapter) {
        if (Adapter != null) {
            if (PullObject instanceof PullToRefreshListView)
                ((PullToRefreshListView) PullObject).setAdapter(Adapter);
            else if (PullObject instanceof PullToRefreshGridView)
                ((PullToRefreshGridView) PullObject).setAdapter(Adapter);
        }
    }

    /**
     * Returns the subclass's adapter, or null when there is no PullObject or no inner view.
     */
    protected Adapter getAdapter() {
        ListAdapter adapter = null;
        if (PullObject instanceof PullToRefreshListView) {
            if (((PullToRefreshListView) PullObject).getRefreshableView() != null) {
                // ListView wraps its adapter in a HeaderViewListAdapter once headers or footers
                // exist, so the adapter is unwrapped to return the original.
                if (((PullToRefreshListView) PullObject).getRefreshableView().getAdapter() instanceof HeaderViewListAdapter) {
                    HeaderViewListAdapter Ha = ((HeaderViewListAdapter) ((PullToRefreshListView) PullObject).getRefreshableView().getAdapter());
                    adapter = Ha.getWrappedAdapter();
                } else
                    adapter = ((PullToRefreshListView) PullObject).getRefreshableView().getAdapter();
            }
        } else if (PullObject instanceof PullToRefreshGridView) {
            if (((PullToRefreshGridView) PullObject).getRefreshableView() != null) {
                adapter = ((PullToRefreshGridView) PullObject).getRefreshableView().getAdapter();
            }
        }

        return adapter;
    }

    /**
     * Closes the pull-to-refresh indicator.
     */
    protected void onRefreshComplete() {
        if (PullObject instanceof PullToRefreshListView)
            ((PullToRefreshListView) PullObject).onRefreshComplete();
        else if (PullObject instanceof PullToRefreshGridView)
            ((PullToRefreshGridView) PullObject).onRefreshComplete();
    }

    /**
     * Returns the inner ListView or GridView, or null for any other PullObject.
     */
    protected View getRefreshableView() {
        View refreshableView = null;
        if (PullObject instanceof PullToRefreshListView)
            refreshableView = ((PullToRefreshListView) PullObject).getRefreshableView();
        else if (PullObject instanceof PullToRefreshGridView)
            refreshableView = ((PullToRefreshGridView) PullObject).getRefreshableView();
        return refreshableView;
    }

    /**
     * For a list, the selection is the header count plus pos plus 1. With one header and pos 5
     * this gives 7, and for a grid it gives pos plus 2.
     */
    protected void SetPosition(int pos) {
        // Position 1 is treated like 0, so both select the same row.
        if (pos == 1) pos = 0;

        if (PullObject instanceof PullToRefreshListView) {
            ListView Refresh = ((PullToRefreshListView) PullObject).getRefreshableView();
            if (Refresh != null)
                ((PullToRefreshListView) PullObject).getRefreshableView().setSelection(Refresh.getHeaderViewsCount() + pos + 1);
        } else if (PullObject instanceof PullToRefreshGridView) {
            GridView Refresh = ((PullToRefreshGridView) PullObject).getRefreshableView();
            if (Refresh != null)
                ((PullToRefreshGridView) PullObject).getRefreshableView().setSelection(pos + 2);
        }
    }

    protected abstract void initFlyButton();

    protected abstract void initTopBarButtons();

    /**
     * Replaces the held bottom bar and registers the new one.
     */
    public void SetCustomBottomBar(ActiveBottomBar candidate) {
        ABBar = candidate;
        if (ABBar != null) ABBar.Reg();
    }

    /**
     * Must run before onActivityCreated, because SetSearch, the load threads and animateHead all
     * rely on aQuery, ATBar and PullObject set here.
     */
    public void Setparams(LayoutInflater inflater, int layout_id, int pull_id) {
        //получаем layout
        vi = inflater.inflate(layout_id, null);

        //получаем аквери
        aQuery = new AQuery(vi);

        PullObject = vi.findViewById(pull_id);

        // A bar preset by the subclass is kept only if it is not this layout's own bar. In that
        // case the layout's bar is hidden. If ATBar is null or has the layout's bar id, the bar is
        // taken from the layout.
        if (ATBar == null || ATBar.getId() == R.id.activeTopBar)
            ATBar = (ActiveTopBar) aQuery.id(R.id.activeTopBar).getView();
        else
            aQuery.id(R.id.activeTopBar).gone();

        // The bottom bar is optional. It is looked up only when the layout contains it, otherwise
        // a previously set ABBar is kept.
        if (aQuery.id(R.id.BottomBar).isExist())
            ABBar = (ActiveBottomBar) aQuery.id(R.id.BottomBar).getView();

        if (ABBar != null) ABBar.Reg();

        if (PullObject instanceof PullToRefreshListView)

        {
            // Hands the bars to lib.setOnScroll, so scrolling the list can drive both the top and
            // bottom bars.
            lib.setOnScroll(((PullToRefreshListView) PullObject), ATBar, ABBar);

                ((PullToRefreshListView) PullObject).
                        setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                                @Override
                                public void onPullDownToRefresh(
                                        PullToRefreshBase<ListView> refreshView) {
                                    // A pull-down clears q, runs the pre-action hook and reloads
                                    // from scratch. Constructing LoadingThread is enough, because
                                    // it starts itself.
                                    q = null;
                                    OnPullPreAction();
                                    new LoadingThread();
                                }

                                // Pull-up does nothing here, because paging comes from the
                                // last-item-visible listener.
                                @Override
                                public void onPullUpToRefresh(
                                        PullToRefreshBase<ListView> refreshView) {

                                }
                            }

                        );


                        ((PullToRefreshAdapterViewBase<?>) PullObject).
                                setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

                                            @Override
                                            public void onLastItemVisible() {
                                                // Paging starts only when more pages may exist and
                                                // no other load is running.
                                                if (!listIsEnd && !in_load)
                                                    new AddLoadingThread();
                                            }

                                        }

                                );
                    }
        else if (PullObject instanceof PullToRefreshGridView)

                        {
                            // The grid is wired the same way as the list.
                            lib.setOnScroll(((PullToRefreshGridView) PullObject), ATBar, ABBar);

                                ((PullToRefreshGridView) PullObject).
                                        setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

                                                                 @Override
                                                                 public void onPullDownToRefresh(
                                                                         PullToRefreshBase<GridView> refreshView) {

                                                                     q = null;

                                                                     OnPullPreAction();

                                                                     new LoadingThread();
                                                                 }

                                                                 @Override
                                                                 public void onPullUpToRefresh(
                                                                         PullToRefreshBase<GridView> refreshView) {
                                                                 }
                                                             }

                                        );


                                        ((PullToRefreshAdapterViewBase<?>) PullObject).
                                                setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

                                                                                 @Override
                                                                                 public void onLastItemVisible() {
                                                                                     // This applies the same guard as the list branch.
                                                                                     if (!listIsEnd && !in_load)
                                                                                         new AddLoadingThread();
                                                                                 }
                                                                             }

                                                );
                                    }


                    }

    /**
     * By default this returns null. Subclasses override it to create the placeholder views stored
     * in adapterView.
     */
    public View initAdapterView() {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        long start = System.currentTimeMillis();

        // The top bar buttons and the fly button are set up, and search icons are tinted, before
        // any data load begins.
        initTopBarButtons();
        initFlyButton();
        SetSearch();

        // By default initPullObject returns false, so the initial load goes through the history
        // path. An override that returns true skips this initial load.
        if (!initPullObject())
            new HistoryLoadingThread();

        long end = System.currentTimeMillis();
        long all = end - start;
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Tints the search close and search icons with the theme's head_text_color.
     */
    private void SetSearch() {
        //for search
        aQuery.id(R.id.dialog_search_close).image(lib.applyColorFilter(getActivity(),
                lib.getIntFromTheme(getActivity(), R.attr.ic_delete), R.attr.head_text_color));

        // The search button is optional, so it is null-checked before its icon is set.
        ImageButton btn_search = (ImageButton) aQuery.id(R.id.dialog_search_btn_searching).getView();
        if (btn_search != null)
            btn_search.setImageDrawable(lib.applyColorFilter(getActivity(),
                    lib.getIntFromTheme(getActivity(), R.attr.ic_search), R.attr.head_text_color));
    }

    /**
     * A hook run on each pull-down refresh just before LoadingThread is created. It is empty by
     * default.
     */
    public void OnPullPreAction(){
        
    }
    /**
     * An empty text starts nothing and leaves the screen as it is.
     */
    protected void Searching(final EditText text_to_search) {
        if (text_to_search.getText().length() == 0)
            return;
        // Unlike the load threads, a search does not check in_load before it starts, and it sets
        // the flag directly.
        in_load = true;
        ATBar.SearchVisible(false, false);
        ATBar.showProgress(in_load);
        final String text = text_to_search.getText().toString();
        if (text.length() != 0) {
            // The text is captured as a String before the thread starts, so the worker never reads
            // the EditText.
            Thread TH = new Thread() {

                @Override
                public void run() {
                    try {
                        // On success, the UI thread clears the field, applies the results, resets
                        // in_load and the spinner, and closes the keyboard. Nothing is posted if
                        // the fragment has no activity by then.
                        SearchLoadInThread(text);
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    {
                                        text_to_search.setText("");
                                        ApplySearch();
                                        in_load = false;
                                        ATBar.showProgress(in_load);
                                        ActivityMainScreen.CloseKeyboard(getActivity());
                                    }
                                }
                            });
                    } catch (Exception e) {
                        // Any exception takes the same UI steps as success, except that
                        // ErrorSearchItems is called in place of ApplySearch.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    {
                                        text_to_search.setText("");
                                        ErrorSearchItems();
                                        in_load = false;
                                        ATBar.showProgress(in_load);
                                        ActivityMainScreen.CloseKeyboard(getActivity());
                                    }
                                }
                            });

                        e.printStackTrace();
                    }
                    super.run();
                }
            };

            // The thread is a daemon so it does not keep the process alive.
            TH.setDaemon(true);
            TH.start();
        }
    }

    /**
     * Receives, on the UI thread, the object returned by LoadAdditionHistoryInThread.
     */
    protected abstract void ApplyHistoryLoading(Object objects);

    /**
     * Runs on the worker only when GetFromHistory returned true.
     */
    protected abstract Object LoadAdditionHistoryInThread()
            throws KException, IOException, JSONException;

    protected abstract void ErrorAddLoadingItems();

    protected abstract void ErrorLoadingItems();

    protected abstract void ApplySearch();

    /**
     * Runs on the worker thread. A thrown exception sends the search to ErrorSearchItems.
     */
    protected abstract void SearchLoadInThread(String text)
            throws KException, IOException, JSONException;

    protected abstract void ErrorSearchItems();

    /**
     * Fetches the next page on the worker. ApplyAddLoading then shows it on the UI thread.
     */
    protected abstract void AddLoadingItemsInThread()
            throws KException, IOException, JSONException;

    protected abstract void ApplyAddLoading();

    protected abstract void LoadingItemsInThread()
            throws KException, IOException, JSONException;

    /**
     * Runs on the worker and chooses the path. True means load from history, false means a full
     * LoadingItemsInThread fetch.
     */
    protected abstract boolean GetFromHistory();

    protected abstract void ApplyLoading();

    /**
     * Called on the worker right after the UI update is posted, so it may run before that Apply
     * method has executed.
     */
    protected abstract boolean SaveHistoryInThread();

    /**
     * Returning true skips the initial HistoryLoadingThread in onActivityCreated.
     */
    public boolean initPullObject() {
        return false;
    }

    /**
     * All the setup happens in the constructor, so creating the thread with new starts the work.
     * If another load is running, the thread is never started.
     */
    public class LoadingThread extends Thread {
        public LoadingThread() {
            // Resetting this re-enables paging after a refresh.
            listIsEnd = false;
            // Closes the pull indicator at once, and the top bar spinner shows progress from then
            // on.
            onRefreshComplete();
            setDaemon(true);
            // This guard keeps two loads from running at once, and the caller is not told when the
            // request is dropped.
            if (!in_load) {

                in_load = true;
                ATBar.showProgress(true);
                start();
            }
        }

        @Override
        public void run() {

            try {
                // Placeholders are appended on the worker before the fetch.
                for (int i = 0; i < initSize; i++)
                    adapterView.add(initAdapterView());

                // A detached fragment skips the fetch.
                if (getActivity() == null) return;

                LoadingItemsInThread();

                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            {
                                ApplyLoading();
                                in_load = false;
                                ATBar.showProgress(in_load);
                            }
                        }
                    });

                // History is saved only after a successful fetch, because an exception skips this
                // call.
                SaveHistoryInThread();

            } catch (Exception e) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            {
                                ErrorLoadingItems();
                                in_load = false;
                                ATBar.showProgress(in_load);
                            }
                        }
                    });

                e.printStackTrace();
            }
            super.run();
        }

    }

    /**
     * The initial load. It tries history first, then a full fetch. It starts under the same
     * in_load guard as LoadingThread.
     */
    public class HistoryLoadingThread extends Thread {
        HistoryLoadingThread() {
            setDaemon(true);
            if (!in_load) {

                in_load = true;
                ATBar.showProgress(true);
                start();
            }
        }

        @Override
        public void run() {
            try {
                for (int i = 0; i < initSize; i++)
                    adapterView.add(initAdapterView());

                // The history path hands LoadAdditionHistoryInThread's result to
                // ApplyHistoryLoading. The other path calls LoadingItemsInThread and then
                // ApplyLoading.
                if (GetFromHistory()) {
                    final Object ident = LoadAdditionHistoryInThread();
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                onRefreshComplete();
                                // in_load is cleared before ApplyHistoryLoading, so a load started
                                // from inside that method can pass the guard.
                                in_load = false;
                                ApplyHistoryLoading(ident);
                                ATBar.showProgress(in_load);
                            }
                        });

                    SaveHistoryInThread();

                } else {
                    LoadingItemsInThread();
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                ApplyLoading();
                                // Closes any pull indicator left open while the initial fetch ran.
                                onRefreshComplete();
                                in_load = false;
                                ATBar.showProgress(in_load);
                            }
                        });

                    SaveHistoryInThread();
                }

            } catch (Exception e) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            {
                                ErrorLoadingItems();
                                in_load = false;
                                ATBar.showProgress(in_load);

                                onRefreshComplete();
                                // in_load was cleared just above, so this fallback full reload
                                // passes the constructor's guard and starts.
                                new LoadingThread();
                            }
                        }
                    });
                e.printStackTrace();
            }

            super.run();
        }
    }

    /**
     * Appends the next page. It is started from the last-item-visible listeners.
     */
    public class AddLoadingThread extends Thread {
        public AddLoadingThread() {
            setDaemon(true);
            // The spinner is turned on even when this thread is not started because a load is
            // already running.
            ATBar.showProgress(true);
            if (!in_load) {

                in_load = true;
                ATBar.showProgress(true);
                start();
            }
        }

        @Override
        public void run() {
            try {
                if (getActivity() == null) return;

                // A failure here calls ErrorAddLoadingItems and leaves listIsEnd unchanged, so
                // paging can be tried again.
                AddLoadingItemsInThread();

                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            ApplyAddLoading();

                            in_load = false;
                            ATBar.showProgress(in_load);
                        }
                    });

                // History is saved after each successful page, on the worker thread.
                SaveHistoryInThread();

            } catch (Exception e) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ErrorAddLoadingItems();
                            in_load = false;
                            ATBar.showProgress(in_load);
                        }
                    });

                e.printStackTrace();
            }
            super.run();
        }

    }
}
