/*
 * Builds a compound search view with a people-search card and a community-search card, and runs
 * queries through ManagerAPI on background daemon threads. A search button animates the form away,
 * shows a progress indicator and fetches results. The worker posts them back on the UI thread
 * through the registered Activity, so registerAcrivity must be called first or the results never
 * reach the screen. SetAdapter installs the results and a scroll listener that starts Update
 * threads to fetch further pages of 20 users. The flags inUpdate and endDetect are shared between
 * the UI and worker threads and control when paging runs.
 */
package com.sydatec.vk.gui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.sydatec.vk.adapters.GridFriendAdapter;
import com.sydatec.vk.adapters.user_list_adapter;
import com.sydatec.vk.api.ManagerAPI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Group;
import vk.api.KException;
import vk.api.User;

public class friend_search extends LinearLayout {

    /**
     * Used for runOnUiThread and toasts; while it is null, fetched results are dropped without any
     * UI update.
     */
    Activity _act = null;
    int size = 0;
    ArrayList<User> userArray = null;
    ArrayList<Group> groupArray = null;
    ListView UserGrid = null;
    ListView UserList = null;
    View searchView;
    EditText Request = null;
    /**
     * Set by endList when a page comes back empty so scrolling stops requesting pages;
     * setHead(true) clears it for a new query.
     */
    boolean endDetect = false;
    /**
     * True from the moment an Update thread is created until UpdateAdapter, endList or error runs;
     * it keeps only one page load in flight.
     */
    boolean inUpdate = false;
    EditText GRequest = null;
    boolean online = false;
    boolean has_photo = false;
    /**
     * Spinner position, passed unchanged to searchUser as the sex filter.
     */
    int sel = 0;
    /**
     * The age and hometown filters are filled in by the people-search worker, so Update pages with
     * the same criteria as the first request.
     */
    String age_from = null;
    String age_to = null;
    String hometown = null;
    boolean from_friends = false;
    /**
     * Three-state: null until setUserSearch is called; SetAdapter treats null like people search
     * and attaches the pager.
     */
    Boolean UserSearch = null;
    /**
     * Results panel; it is swapped with search_card by the search and new-search animations.
     */
    View ListViewer;
    View search_card;
    Button newSearch;
    View g_scroll;
    View f_scroll;


    public friend_search(Context context) {
        super(context);
        init(context);
    }

    public friend_search(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public friend_search(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates the layout into this view itself, caches the panels, then wires the form.
     */
    private void init(Context context) {

        searchView = LayoutInflater.from(getContext()).inflate(R.layout.fsearch_head, this);
        ListViewer = searchView.findViewById(R.id.new_search);
        search_card = searchView.findViewById(R.id.search_card);
        g_scroll = searchView.findViewById(R.id.group_search_card);
        f_scroll = searchView.findViewById(R.id.friend_search_card);

        UserGrid = (ListView) searchView.findViewById(R.id.fs_grid);
        if (UserList != null)
            searchView.findViewById(R.id.fs_to_group_search).setVisibility(View.GONE);

        // The link to the community card starts hidden.
        searchView.findViewById(R.id.fs_to_group_search).setVisibility(View.GONE);

        searchView.findViewById(R.id.fs_to_group_search).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                g_scroll.setVisibility(View.VISIBLE);
                f_scroll.setVisibility(View.GONE);
            }
        });

        // The link back to the people card also starts hidden.
        searchView.findViewById(R.id.gs_to_search_friend).setVisibility(View.GONE);

        searchView.findViewById(R.id.gs_to_search_friend).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                g_scroll.setVisibility(View.GONE);
                f_scroll.setVisibility(View.VISIBLE);
            }
        });

        newSearch = (Button) searchView.findViewById(R.id.fs_new_search);

        // Must come after newSearch is looked up, because setHead attaches a click listener to it.
        setHead(true);

    }

    /**
     * Needed before any search, since results and toasts are delivered through this Activity.
     */
    public void registerAcrivity(Activity A) {
        _act = A;

    }

    /**
     * Looks up the form views and attaches every search listener again on each call; with b true
     * it also clears the inputs and the cached filter fields. The view always returns to the
     * people card.
     */
    private void setHead(boolean b) {

        g_scroll.setVisibility(View.GONE);
        f_scroll.setVisibility(View.VISIBLE);

        GRequest = (EditText) searchView.findViewById(R.id.gs_searching_text);
        Button Gsearch = (Button) searchView.findViewById(R.id.gs_search);
        Request = (EditText) searchView.findViewById(R.id.fs_searching_text);
        final CheckBox Online = (CheckBox) searchView.findViewById(R.id.fs_online);
        final CheckBox HasPhoto = (CheckBox) searchView.findViewById(R.id.fs_has_photo);
        final Spinner Sex = (Spinner) searchView.findViewById(R.id.fs_sex_sel);
        final EditText from = (EditText) searchView.findViewById(R.id.fs_age_from);
        final EditText to = (EditText) searchView.findViewById(R.id.fs_age_to);
        final EditText hometowne = (EditText) searchView.findViewById(R.id.fs_hometown);
        Button search = (Button) searchView.findViewById(R.id.fs_search);

        if (b) {
            Request.setText("");
            GRequest.setText("");
            Online.setChecked(false);
            online = false;
            HasPhoto.setChecked(false);
            has_photo = false;
            Sex.setSelection(0);
            // Re-enables paging, which an earlier empty page may have stopped.
            endDetect = false;
            from.setText("");
            to.setText("");
            sel = 0;
            age_from = null;
            age_to = null;
            hometowne.setText("");
            hometown = null;
        }

        newSearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resets the form first, then animates the results panel out; only when that
                // animation ends is the form shown.
                setHead(true);
                AQuery aq = new AQuery(ListViewer);
                aq.animate(R.anim.hide_to_scale, new Animation.AnimationListener() {

                    public void onAnimationStart(Animation arg0) {
                    }

                    public void onAnimationRepeat(Animation arg0) {
                    }

                    public void onAnimationEnd(Animation arg0) {
                        ListViewer.setVisibility(View.GONE);
                        search_card.setVisibility(View.VISIBLE);
                        // When UserSearch is null, the people card chosen by setHead stays
                        // visible.
                        if (UserSearch != null)
                            if (UserSearch) {
                                g_scroll.setVisibility(View.GONE);
                                f_scroll.setVisibility(View.VISIBLE);
                            } else {
                                g_scroll.setVisibility(View.VISIBLE);
                                f_scroll.setVisibility(View.GONE);
                            }
                        AQuery aq = new AQuery(searchView);
                        aq.animate(R.anim.show_drop);
                    }
                });

            }
        });

        Gsearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AQuery aq = new AQuery(searchView);
                // The indicator stays visible until SetAdapter hides it.
                aq.id(R.id.search_indic).visible();
                aq.animate(R.anim.hide_to_scale, new Animation.AnimationListener() {

                    public void onAnimationStart(Animation arg0) {

                    }

                    public void onAnimationRepeat(Animation arg0) {

                    }

                    // The panels are swapped only after the hide animation, while the fetch runs
                    // in parallel.
                    public void onAnimationEnd(Animation arg0) {
                        ListViewer.setVisibility(View.VISIBLE);
                        search_card.setVisibility(View.GONE);
                        AQuery aq = new AQuery(ListViewer);
                        aq.animate(R.anim.show_drop);

                    }
                });
                // Fetches up to 1000 communities at offset 0 in one call, so community results
                // have no further pages.
                Thread TH = new Thread() {
                    @Override
                    public void run() {
                        try {
                            String q = GRequest.getText().toString();
                            groupArray = ManagerAPI.api(getContext()).searchGroup(q, 1000l, 0l);
                            if (_act != null)
                                _act.runOnUiThread(SetAdapter);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (KException e) {
                            e.printStackTrace();
                        }
                        // Thread.run has no Runnable target here, so this call does nothing.
                        super.run();
                    }
                };
                TH.setDaemon(true);
                TH.start();
            }
        });

        search.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AQuery aq = new AQuery(searchView);
                aq.id(R.id.search_indic).visible();
                aq.animate(R.anim.hide_to_scale, new Animation.AnimationListener() {

                    public void onAnimationStart(Animation arg0) {

                    }

                    public void onAnimationRepeat(Animation arg0) {

                    }

                    public void onAnimationEnd(Animation arg0) {
                        ListViewer.setVisibility(View.VISIBLE);
                        search_card.setVisibility(View.GONE);
                        AQuery aq = new AQuery(ListViewer);
                        aq.animate(R.anim.show_drop);

                    }
                });
                Thread TH = new Thread() {
                    @Override
                    public void run() {

                        // Field list for the first page; Update asks for a longer list.
                        String S = "uid,first_name,last_name,last_seen,photo,photo_medium_rec,photo_big,photo_400, photo_max_orig,rate,online";
                        // The filter values are copied into fields so that later pages reuse them
                        // even if the form is edited in the meantime.
                        online = Online.isChecked();
                        has_photo = HasPhoto.isChecked();
                        sel = Sex.getSelectedItemPosition();
                        age_from = from.getText().toString();
                        age_to = to.getText().toString();
                        hometown = hometowne.getText().toString();

                        try {

                            // First page: 20 users starting at offset 0; this replaces userArray
                            // entirely.
                            userArray = ManagerAPI.api(getContext()).searchUser(Request.getText().toString(), S,
                                    online, has_photo, sel, age_from, age_to, hometown, 20L, 0l);

                            if (_act != null)
                                _act.runOnUiThread(SetAdapter);

                        } catch (MalformedURLException e) {
                            if (_act != null)
                                _act.runOnUiThread(error);
                            e.printStackTrace();
                        } catch (IOException e) {
                            if (_act != null)
                                _act.runOnUiThread(error);
                            e.printStackTrace();
                        } catch (JSONException e) {
                            if (_act != null)
                                _act.runOnUiThread(error);
                            e.printStackTrace();
                        } catch (KException e) {
                            if (_act != null)
                                _act.runOnUiThread(error);
                            e.printStackTrace();
                        }

                    }
                };
                TH.setDaemon(true);
                TH.start();
            }
        });
    }


    /**
     * Records the mode and shows the matching card; the new-search button later restores this
     * card.
     */
    public void setUserSearch(boolean userSearch) {
        UserSearch = userSearch;
        if (userSearch) {
            g_scroll.setVisibility(View.GONE);
            f_scroll.setVisibility(View.VISIBLE);
        } else {
            g_scroll.setVisibility(View.VISIBLE);
            f_scroll.setVisibility(View.GONE);
        }
    }

    /**
     * Clearing inUpdate lets a later scroll retry the failed page.
     */
    Runnable error = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(_act, getContext().getString(R.string.error_of_search), Toast.LENGTH_LONG).show();
            inUpdate = false;
        }
    };


    /**
     * Runs on the UI thread after a search. Installing a fresh adapter replaces any previous
     * results.
     */
    Runnable SetAdapter = new Runnable() {

        @Override
        public void run() {

            AQuery aq = new AQuery(searchView);
            aq.id(R.id.search_indic).gone();

                // Either list pages on with this listener.
                AbsListView.OnScrollListener pager = new AbsListView.OnScrollListener() {

                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        // For example, with 20 items loaded and items 15 to 19 visible, 15 + 5 ==
                        // 20 starts Update(20).
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                             int totalItemCount) {
                            // load the next page once the end of the list is visible
                            if (!endDetect && !inUpdate)
                                if (firstVisibleItem + visibleItemCount == totalItemCount)
                                    new Update(totalItemCount);

                        }
                    };
                if (UserGrid != null) {
                    // Gets both arrays; whichever search ran last has refreshed its own array.
                    GridFriendAdapter GFA = new GridFriendAdapter(_act, userArray, groupArray);
                    GFA.req = true;
                    UserGrid.setAdapter(GFA);
                    // only people's results come in pages
                    if (!Boolean.FALSE.equals(UserSearch))
                        UserGrid.setOnScrollListener(pager);
                }
                if (UserList != null) {
                    UserList.setAdapter(new user_list_adapter(_act, userArray));
                    UserList.setOnScrollListener(pager);
                }

        }
    };

    /**
     * Stops paging until a new search, and releases the in-flight guard.
     */
    Runnable endList = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(_act, getContext().getString(R.string.end_of_list), Toast.LENGTH_LONG).show();
            endDetect = true;
            inUpdate = false;
        }
    };

    /**
     * Hands the enlarged userArray to the existing adapter instead of installing a new one. The
     * casts rely on SetAdapter having installed these adapter types.
     */
    Runnable UpdateAdapter = new Runnable() {
        @Override
        public void run() {
            if (UserGrid != null) {
                GridFriendAdapter a = (GridFriendAdapter) UserGrid.getAdapter();
                a.SetAdapterForUpdate(userArray);
            }
            if (UserList != null) {
                user_list_adapter au = (user_list_adapter) UserList.getAdapter();
                au.SetAdapterForUpdate(userArray);
            }
            inUpdate = false;
        }
    };


    /**
     * Fetches the next page of users for the last people search.
     */
    class Update extends Thread {
        int totalItemCount;

        /**
         * inUpdate is set on the UI thread before the thread starts, so further onScroll calls
         * during the fetch do not start a second load; the constructor starts the thread itself.
         */
        public Update(int totalItemCount) {
            inUpdate = true;
            this.totalItemCount = totalItemCount;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            String S = "uid,first_name,last_name,last_seen,nickname,domain,sex,bdate,city,country,timezone,photo,"
                    + "photo_medium_rec,photo_big, photo_max_orig, has_mobile,rate,contacts,education,"
                    + "online";
            // Stays -1 when neither list exists. The offset sent is the number of users loaded
            // so far.
            int count = -1;
            try {

                // The offset is the number of users already held, for example 20 after the first
                // page, which requests users 21 to 40.
                if (UserGrid != null)
                    count = userArray.size();
                if (UserList != null)
                    count = userArray.size();

                // Requests 20 users with the same query text and cached filters as the first page.
                ArrayList<User> UA = ManagerAPI.api(getContext()).searchUser(Request.getText().toString(), S,
                        online, has_photo, sel, age_from, age_to, hometown, 20l, Long.valueOf(count));

                // A null result counts as an error; an empty one means the end of the list. Both
                // paths clear inUpdate through their runnables.
                if (UA == null || UA.size() == 0) {
                    if (_act != null) {
                        if (UA == null)
                            _act.runOnUiThread(error);
                        else if (UA.size() == 0)
                            _act.runOnUiThread(endList);
                    }
                    super.run();
                    return;
                }

                if (_act != null) {
                    // Appended on the worker thread; the adapter learns of the new items only when
                    // UpdateAdapter runs on the UI thread.
                    userArray.addAll(UA);
                    _act.runOnUiThread(UpdateAdapter);

                }
            } catch (MalformedURLException e) {
                _act.runOnUiThread(error);
                e.printStackTrace();
            } catch (IOException e) {
                _act.runOnUiThread(error);
                e.printStackTrace();
            } catch (JSONException e) {
                _act.runOnUiThread(error);
                e.printStackTrace();
            } catch (KException e) {
                _act.runOnUiThread(error);
                e.printStackTrace();
            }
            // As above, this call has no effect because no Runnable target was given.
            super.run();
        }
    }

}
