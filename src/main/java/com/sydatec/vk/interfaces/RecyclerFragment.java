/*
 * Hosts a vertical RecyclerView list, with an optional top bar and bottom bar, and lets subclasses
 * fill it through load hooks that run on daemon background threads. Each result is posted back to
 * the UI thread through getActivity().runOnUiThread, where the matching Apply or Error hook runs.
 * The single in_load flag keeps a second load from starting while one is in progress, and ATBar
 * shows its progress. Setparams must run before onActivityCreated, because onActivityCreated and
 * the loaders use aQuery and ATBar. onActivityCreated starts the first load, and scrolling near
 * the end of the list starts each further page.
 */
package com.sydatec.vk.interfaces;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;

import com.androidquery.AQuery;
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

/**
 * Subclasses supply the network and adapter work; this base class decides when each step runs and
 * on which thread.
 */
public abstract class RecyclerFragment extends Fragment {

    public String TAG = "ROOT";

    /**
     * Set by SetCustomBottomBar or taken from the layout's BottomBar in Setparams; it is
     * registered with Reg when set and unregistered with UnReg in onDestroy.
     */
    private ActiveBottomBar ABBar;

    /**
     * Every loader constructor calls showProgress on it, so it must be non-null before any loading
     * thread or search is started.
     */
    public ActiveTopBar ATBar;

    public View vi = null;
    public RecyclerView mRecyclerView;


    /**
     * No-op hook; the empty view is ignored here.
     */
    protected void setEmptyView(View emptyView) {

    }

    protected void setSelection(int pos) {
        mRecyclerView.scrollToPosition(pos);
    }

    protected abstract void initTopBarButtons();

    protected abstract void initFlyButton();

    /**
     * Runs on a worker thread with the typed query; ApplySearch or ErrorSearchItems then runs on
     * the UI thread.
     */
    protected abstract void SearchLoadInThread(String E) throws KException, IOException, JSONException;

    protected abstract void ApplySearch();

    protected abstract void ErrorSearchItems();

    /**
     * Fetches the next page; it is triggered by scrolling near the end of the list.
     */
    protected abstract void AddLoadingItemsInThread() throws KException, IOException, JSONException;

    protected abstract void ErrorAddLoadingItems();

    protected abstract void ApplyAddLoading();

    protected abstract void LoadingItemsInThread() throws KException, IOException, JSONException;

    protected abstract void ApplyLoading();

    protected abstract void ErrorLoadingItems();

    /**
     * The returned object is passed unchanged to ApplyHistoryLoading on the UI thread.
     */
    protected abstract Object LoadAdditionHistoryInThread() throws KException, IOException, JSONException;

    protected abstract void ApplyHistoryLoading(Object ident);

    /**
     * Called on the worker thread: true takes the history path, false falls back to a full
     * LoadingItemsInThread.
     */
    protected abstract boolean GetFromHistory();

    /**
     * Called on the worker thread after each successful load, right after the UI update is posted
     * and without waiting for it; the result is ignored.
     */
    protected abstract boolean SaveHistoryInThread();

    /**
     * Once true, scrolling no longer requests more pages; creating a LoadingThread resets it.
     */
    public boolean listIsEnd = false;

    public String q = null;

    public void showProgress(boolean set) {
        in_load = set;
        this.ATBar.showProgress(in_load);
    }

    public void onDestroy() {
        if (ABBar != null) {
            ABBar.UnReg();
        }
        super.onDestroy();
    }

    protected abstract void ActivateSearchHead();


    /**
     * Setparams may later replace this bar with one found in the layout and call Reg again.
     */
    public void SetCustomBottomBar(ActiveBottomBar ABBarCandidate) {
        ABBar = ABBarCandidate;
        if (ABBar != null) {
            ABBar.Reg();
        }
    }

    /**
     * A null adapter, or a list not yet created by Setparams, leaves the current adapter in place.
     */
    protected void setAdapter(RecyclerView.Adapter Adapter) {
        if (Adapter != null
                && mRecyclerView != null)
            mRecyclerView.setAdapter(Adapter);

    }

    protected RecyclerView.Adapter getAdapter() {
        if (mRecyclerView != null) {
            return mRecyclerView.getAdapter();
        }
        return null;
    }

    /**
     * Inflates the layout without a parent, so the caller must attach vi itself, for example by
     * returning it from onCreateView.
     */
    public void Setparams(LayoutInflater inflater, int layout_idCandidate, int pull_idCandidate) {
        vi = inflater.inflate(layout_idCandidate, null);
        aQuery = new AQuery(vi);
        // pull_idCandidate must be the id of a RecyclerView in that layout, or the cast fails.
        mRecyclerView = (RecyclerView) vi.findViewById(pull_idCandidate);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setHasFixedSize(false);

        // A top bar set beforehand is kept only if its id is activeTopBar; otherwise the layout's
        // own top bar is hidden and the preset one stays in use.
        if (ATBar == null || ATBar.getId() == R.id.activeTopBar) {
            ATBar = (ActiveTopBar) aQuery.id(R.id.activeTopBar).getView();
        } else {
            aQuery.id(R.id.activeTopBar).gone();
        }

        RecyclerView.OnScrollListener Scroller = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // load more once the second-to-last item becomes visible
                if (!listIsEnd && !in_load) {
                    RecyclerView.Adapter adapt = mRecyclerView.getAdapter();
                    // With 20 items this looks up position 18; a non-null view means that row is
                    // laid out on screen.
                    View ch = mRecyclerView.getLayoutManager().findViewByPosition(adapt.getItemCount() - 2);

                    if (ch != null) {
                        // The constructor starts the thread itself, and only if no load is
                        // running.
                        new AddLoadingThread();
                    }


                }
            }


        };



        if (aQuery.id(R.id.BottomBar).isExist()) {
            ABBar = (ActiveBottomBar) aQuery.id(R.id.BottomBar).getView();
        }

        if (ABBar != null) {
            ABBar.Reg();
        }

        lib.setOnScroll(mRecyclerView, ATBar, ABBar, Scroller);

    }

    /**
     * Number of initAdapterView results appended to adapterView before each full or history load;
     * with the default 0 nothing is added.
     */
    public int initSize = 0;

    public ArrayList<View> adapterView = new ArrayList<View>();

    public View initAdapterView() {
        return null;
    }

    /**
     * Returning true skips the automatic first load in onActivityCreated.
     */
    public boolean initPullObject() {
        return (false);
    }

    /**
     * Full reload: LoadingItemsInThread runs on the worker, then ApplyLoading runs on the UI
     * thread.
     */
    public class LoadingThread extends Thread {
        public LoadingThread() {
            listIsEnd = false;
            setDaemon(true);
            // If a load is already running, the thread is never started, but listIsEnd has still
            // been reset.
            if (!in_load) {

                in_load = true;
                ATBar.showProgress(true);

                start();
            }
        }

        public void run() {
            try {
                for (int I = 0; I < initSize; I++) {
                    adapterView.add(initAdapterView());
                }
                // A fragment that is no longer attached skips the load entirely.
                if (getActivity() == null) return;
                LoadingItemsInThread();
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The adapter is updated before in_load is cleared, so a scroll event
                            // cannot start a page load in between.
                            ApplyLoading();
                            in_load = false;
                            ATBar.showProgress(in_load);
                        }
                    });
                // Runs on the worker thread, possibly at the same time as the posted UI update.
                SaveHistoryInThread();

            } catch (final Exception e) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            ErrorLoadingItems();
                            in_load = false;
                            ATBar.showProgress(in_load);

                        }
                    });
                e.printStackTrace();

            }

            super.run();
        }
    }


    /**
     * First load: it restores data from history when GetFromHistory allows it, and otherwise does
     * a full load.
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

        public void run() {
            try {
                for (int I = 0; I < initSize; I++) {
                    adapterView.add(initAdapterView());
                }
                if (GetFromHistory()) {
                    final Object ident;
                    ident = LoadAdditionHistoryInThread();
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                in_load = false;
                                // Unlike the other loaders, this one clears the flag before the
                                // apply hook runs.
                                ApplyHistoryLoading(ident);
                                ATBar.showProgress(in_load);
                            }
                        });
                    SaveHistoryInThread();
                } else {
                    LoadingItemsInThread();
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {

                                ApplyLoading();
                                in_load = false;
                                ATBar.showProgress(in_load);

                            }
                        });
                    SaveHistoryInThread();

                }


            } catch (final Exception e) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            ErrorLoadingItems();
                            in_load = false;
                            ATBar.showProgress(in_load);
                            // After a failed history or full load, it retries once with a fresh
                            // full load; this thread starts because in_load was cleared just
                            // above.
                            new LoadingThread();

                        }
                    });
                e.printStackTrace();

            }

            super.run();
        }
    }

    /**
     * Appends the next page: AddLoadingItemsInThread runs on the worker, then ApplyAddLoading runs
     * on the UI thread.
     */
    public class AddLoadingThread extends Thread {
        public AddLoadingThread() {
            setDaemon(true);
            ATBar.showProgress(true);
            if (!in_load) {
                in_load = true;
                ATBar.showProgress(true);

                start();
            }
        }

        public void run() {
            try {
                if (getActivity() == null) return;
                AddLoadingItemsInThread();
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            ApplyAddLoading();
                            in_load = false;
                            ATBar.showProgress(in_load);
                        }
                    });

                SaveHistoryInThread();

            } catch (final Exception e) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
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

    /**
     * Shared by all loaders and the search; constructors set it on the calling thread, and the
     * posted UI runnables clear it.
     */
    private boolean in_load = false;
    public AQuery aQuery;


    /**
     * The runnable is queued on the list's message queue and is dropped if Setparams has not run
     * yet.
     */
    public void SetPost(Runnable TODO) {
        if (mRecyclerView != null)
            mRecyclerView.post(TODO);
    }

    public Integer lastPos = null;

    /**
     * Subclasses call this when the source has no more pages.
     */
    public void listIsEnd() {
        listIsEnd = true;
    }


    public void onStart() {
        animateHead();
        super.onStart();
    }

    /**
     * Slides the RootImage button in from the bottom after 350 ms with an overshoot, but only when
     * it is active and aQuery exists.
     */
    public void animateHead() {
        if (aQuery != null) {
            FlyButton FB = (FlyButton) aQuery.id(R.id.RootImage).getView();
            if (FB != null) {
                if (FB.isActive) {
                    Animation aa = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom);
                    aa.setInterpolator(new OvershootInterpolator());
                    aa.setStartOffset(350);
                    FB.setAnimation(aa);
                    FB.animate();
                }
            }
        }
    }

    public Object FryButton;


    /**
     * Runs the subclass setup hooks and the search-icon tinting before the first load, so the bars
     * are ready when progress is shown.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        long start = System.currentTimeMillis();
        initTopBarButtons();
        initFlyButton();

        SetSearch();

        if (initPullObject()==false) {
            new HistoryLoadingThread();
        }

        long end = System.currentTimeMillis();
        long diff = end - start;

        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Sets in_load and shows progress without checking for a running load. Empty text does
     * nothing.
     */
    protected void Searching(final EditText text_to_search) {
        if (text_to_search.getText().length() == 0)
            return;
        in_load = true;
        ATBar.SearchVisible(false, false);
        ATBar.showProgress(in_load);

        // The query is copied on the UI thread, because the worker thread must not read the
        // EditText.
        final String text = text_to_search.getText().toString();
        if (text.length() != 0) {
            Thread TH = new Thread() {
                @Override
                public void run() {
                    try {
                        SearchLoadInThread(text);
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // The field is cleared and the keyboard closed on both success
                                    // and failure.
                                    text_to_search.setText("");
                                    ApplySearch();
                                    in_load = false;
                                    ATBar.showProgress(in_load);
                                    ActivityMainScreen.CloseKeyboard(getActivity());
                                }

                            });
                    } catch (final Exception e) {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    text_to_search.setText("");
                                    ErrorSearchItems();
                                    in_load = false;
                                    ATBar.showProgress(in_load);
                                    ActivityMainScreen.CloseKeyboard(getActivity());

                                }
                            });
                        e.printStackTrace();

                    }

                    super.run();
                }
            };
            TH.setDaemon(true);
            TH.start();
        }
    }


    /**
     * Tints the close and search icons with the theme's head_text_color; the search button is
     * optional, while the close button is looked up unconditionally.
     */
    private void SetSearch() {

        aQuery.id(R.id.dialog_search_close).image(
                lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_delete), R.attr.head_text_color));
        ImageButton btn_search = (ImageButton) aQuery.id(R.id.dialog_search_btn_searching).getView();
        if (btn_search != null) {
            btn_search.setImageDrawable(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_search), R.attr.head_text_color));
        }
    }


    /**
     * No-op hook that subclasses may override.
     */
    public void OnPullPreAction() {

    }


}
