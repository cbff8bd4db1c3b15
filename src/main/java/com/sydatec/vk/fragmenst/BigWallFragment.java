/*
 * Shows a user's or a group's wall as a pull-to-refresh list with a large header (avatar, name,
 * status, a grid of counter buttons) and a dialog for writing new posts. onCreateView works out
 * which wall to show from saved state, the arguments or the activity intent. onStart then either
 * rebuilds the list from cached posts or calls GetMe, which fetches the basic profile if the
 * header lacks it and hands over to Me for users or Group for groups. Those loaders fetch
 * relationship state, profile details and the first wall page on daemon threads, then post
 * headerUserSet, SetHeaderGroup and afterWallLoad back to the UI thread. afterWallLoad keeps the
 * accumulated posts in MainWall, ShowAfterLastItem pages through them fifteen at a time, and
 * onStop saves the scroll position that onStart restores.
 */
package com.sydatec.vk.fragmenst;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.adapters.WallAdapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.attachment_button;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import vk.api.Group;
import vk.api.KException;
import vk.api.User;
import vk.api.WallFeed;

/**
 * Most fields are written by the background loader threads and read on the UI thread. The hand-off
 * between the two is made by posting runnables with runOnUiThread.
 */
public class BigWallFragment extends Fragment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Profile of the wall's user. newInstance can preset it, GetMe replaces it with the result of
     * getProfiles, and wallLoader passes it with the fuller profile to User.combination before the
     * header is built from it.
     */
    public User CU;
    /**
     * Group whose wall is shown. It is set by newInstance, setAdmin and GroupwallLoader, and also
     * by every afterWallLoad constructor, which stores its group argument here even when that
     * argument is null.
     */
    public Group CG;

    /**
     * Posts, profiles and groups loaded so far. Null means the next Me call must fetch the first
     * page. A non-null value lets onStart and Me reuse it, and its item count is the offset for
     * the next page.
     */
    WallFeed MainWall;

    /**
     * Filter passed to getWallMessages. It is null for all posts, or "owner" or "postponed", and
     * is chosen from the spinner popup.
     */
    String whatToWall = null;

    /**
     * True when the id names a group. It is read from the IsGroup extra and picks between the user
     * and group code paths throughout.
     */
    boolean group;

    /**
     * Id of the wall owner as stored in the bundle. Group requests negate it before asking for the
     * wall. A zero id on a user wall is replaced by the signed-in account's id.
     */
    Long userid;

    /**
     * AQuery bound to the inflated root view. Every header and toolbar lookup by id goes through
     * it, so it has to exist before SetHead or any loader touches the UI.
     */
    AQuery WallQuery;

    PullToRefreshListView wallList = null;

    /**
     * Set by afterWallLoad when an appended page adds no rows to the adapter. It stops
     * ShowAfterLastItem from requesting further pages until a fresh first page resets it.
     */
    boolean end = false;
    /**
     * Keeps page requests from overlapping. It is set before the paging thread starts and cleared
     * when a page arrives or the request throws.
     */
    boolean in_load = false;

    /**
     * New-post dialog. It is rebuilt on every tap of the new-post icon and dismissed after a send
     * attempt.
     */
    Dialog WallAttach = null;

    /**
     * Copied from the group's admin flag in setAdmin.
     */
    boolean is_admin = false;

    /**
     * Relationship code, from AreFrends for users or AreMember for groups. While it is null,
     * neither state switch changes the header. The group switch reads codes 0 to 3 and the user
     * switch reads 0 to 4.
     */
    Integer friend_state = null;

    public boolean isGroups;

    /**
     * True while the header has no profile data. GetMe fetches the profile first only when this is
     * set, and headerUserSet redraws the avatar and name only when it is set.
     */
    boolean head_not_init=false;


    /**
     * Restores the list from MainWall at the scroll position saved by onStop, or starts loading
     * through GetMe when nothing is cached. The toolbar icons are tinted on every start.
     */
    @Override
    public void onStart() {
        // Arguments take precedence over the activity's intent extras, the same choice onStop
        // makes, so both read and write the same bundle.
        Bundle outState = null;
        if (getArguments() != null) {
            outState = getArguments();
        } else {
            outState = getActivity().getIntent().getExtras();
        }

        // MainWall is non-null once a first page has loaded, so the list can be rebuilt here
        // without any network call.
        if (MainWall != null) {
            int index = outState.getInt("index", -1);
            int top = outState.getInt("top", 0);

            // index stays -1 when onStop has never saved a position. In that case nothing is
            // rebuilt and no loading starts.
            if (index != -1) {
                // wallList is the view created in onCreateView, so it needs an adapter built from
                // the cached MainWall.
                WallAdapter MA = new WallAdapter(getActivity(), MainWall, userid);
                if (CG != null) {
                    MA.setIsAdmin(CG);
                }


                if (MainWall != null) {
                    // An empty cached wall shows the no-posts marker instead of a blank list.
                    if (MainWall.items.size() == 0) {
                        WallQuery.id(R.id.no_wall_post).visible();
                    } else {
                        WallQuery.id(R.id.no_wall_post).gone();
                    }
                }


                wallList.setAdapter(MA);
                // index and top are the first visible row and its pixel offset saved by onStop.
                // For example, index 3 with top -40 shows that row with 40 pixels of it hidden
                // above the list edge.
                wallList.getRefreshableView().setSelectionFromTop(index, top);
                // The header is filled again from the CU or CG already in memory, with no profile
                // fetch.
                if (!group)
                    new headerUserSet().run();
                else
                    SetHeaderGroup();
                WallQuery.id(R.id.progress).invisible();

            }
        }else{

            // The header counts as uninitialised if either profile is null. A fragment created
            // with only one of CU or CG therefore sets the flag, and GetMe fetches first. When
            // both are set, nothing is loaded here.
            head_not_init=(CU==null || CG==null);
            if(head_not_init) {
                GetMe();
            }

        }

        // The new-post and new-message icons are taken from theme attributes, tinted with the wall
        // icon colour and resized to 48 by lib.resize.
        WallQuery.id(R.id.wall_new_post).image(lib.resize(
                getActivity(),
                getResources().getDrawable(lib.getIntFromTheme(
                        getActivity(), R.attr.ic_new_wallpost)), getResources()
                        .getColor(lib.getIntFromTheme(getActivity(), R.attr.icon_color_wall)), 48));

        Drawable D = lib.resize(
                getActivity(),
                getResources().getDrawable(lib.getIntFromTheme(getActivity(), R.attr.ic_create_chat))
                , getResources()
                        .getColor(lib.getIntFromTheme(getActivity(), R.attr.icon_color_wall)), 48);


        WallQuery.id(R.id.wall_new_message).image(D);

        // The menu icon is tinted with lib.applyColorFilter instead of being resized.
        WallQuery.id(R.id.wall_menu).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_menu), R.attr.icon_color_wall));

        super.onStart();

    }

    /**
     * Writes the first visible row and its top offset into the same bundle that onStart reads, so
     * the list position survives the fragment being stopped. Nothing is written while MainWall is
     * null.
     */
    @Override
    public void onStop() {

        Bundle outState = null;
        if (getArguments() != null) {
            outState = getArguments();
        } else {
            outState = getActivity().getIntent().getExtras();
        }

        if (MainWall != null) {
            // getFirstVisiblePosition counts header rows, the same positions that
            // setSelectionFromTop takes in onStart.
            int index = wallList.getRefreshableView().getFirstVisiblePosition();
            View v = wallList.getRefreshableView().getChildAt(0);
            // With no child views laid out, the offset falls back to 0.
            int topOffset = (v == null) ? 0 : v.getTop();

            outState.putInt("index", index);
            outState.putInt("top", topOffset);
        }

        super.onStop();

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vi = inflater.inflate(R.layout.fragment_wall_head_mini, null);

        Bundle savedInstanceState2 = null;
        // Saved state is used only if it contains the User key. Otherwise the arguments supply the
        // id, and failing those, the activity's intent extras.
        if (savedInstanceState != null && savedInstanceState.containsKey("User")) {
            savedInstanceState2 = savedInstanceState;
        } else {
            if (getArguments() != null) {
                savedInstanceState2 = getArguments();
            } else {
                savedInstanceState2 = getActivity().getIntent().getExtras();
            }
        }

        if (savedInstanceState2 != null) {
            // A missing User key yields 0. On a user wall, 0 means the signed-in account: User
            // absent and IsGroup false loads the account's own wall. A group id of 0 is kept as 0.
            userid = savedInstanceState2.getLong("User", 0L);
            group = savedInstanceState2.getBoolean("IsGroup");
            if (userid == 0 && !group) {
                userid = Constants._account.getID(getActivity());
            }

        }

        // Must be created before SetHead below, which draws through it.
        WallQuery = new AQuery(vi);

        wallList = (PullToRefreshListView) vi.findViewById(R.id.newsList);

        ActiveTopBar atbar=(ActiveTopBar) vi.findViewById(R.id.activeTopBar);
        lib.setOnScroll(wallList,atbar);

        View Header = LayoutInflater.from(getActivity()).inflate(R.layout.wall_header_big, null);

        // The header is added before any adapter is set, as ListView needed on older platform
        // versions. Having a header also makes ListView wrap the adapter in a
        // HeaderViewListAdapter, which afterWallLoad unwraps when appending.
        wallList.getRefreshableView().addHeaderView(Header);
        // The header can only be drawn now if newInstance handed over a profile. Otherwise it
        // waits for GetMe.
        if(CU==null && CG==null){
            head_not_init=true;
        }else {
            SetHead();
        }

        // Reaching the last row asks ShowAfterLastItem for the next page. Its end and in_load
        // flags keep repeated events from sending duplicate requests.
        wallList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                ShowAfterLastItem();
            }
        });

        wallList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing MainWall makes Me fetch the first page again instead of replaying the
                // cached one.
                MainWall = null;
                GetMe();
            }

            // Paging is driven by the last-item listener, so pull-up does nothing.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

        });

        SetWallNewPostClick();

        SetSpinner();


        return vi;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Central reload entry. When head_not_init is set, a daemon thread first fetches the user's
     * basic profile (groups skip that request), then on the UI thread draws the header, clears the
     * flag and calls Me or Group. Otherwise Me or Group is called straight away. Me reuses
     * MainWall when it is set, so callers that want fresh posts clear MainWall first.
     */
    private void GetMe() {
        Thread TH = new Thread() {
            @Override
            public void run() {

                try {
                    ArrayList<String> AS = new ArrayList<String>();
                    // getProfiles takes ids as strings, and the single requested id is read back
                    // at index 0.
                    AS.add("" + userid);
                    if (!group) {
                        // CU is written on this worker thread and read later on the UI thread
                        // inside the posted runnable.
                        CU = ManagerAPI.api(getActivity()).getProfiles(AS, null, "").get(0);
                    }
                    Log.d("User","getProfile");

                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            SetHead();
                            // The flag is cleared only after SetHead has drawn the header, so the
                            // later headerUserSet does not redraw the avatar and name.
                            head_not_init=false;
                            if (!group)
                                Me();
                            else
                                Group();
                        }
                    });
                } catch (Exception e) {
                    // The fragment may have detached by the time the request fails, so the UI
                    // update is skipped when there is no activity.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                WallQuery.id(R.id.progress).invisible();
                                wallList.onRefreshComplete();
                                // Tapping the empty view calls GetMe again. head_not_init is still
                                // set, so the profile is requested again as well.
                                wallList.setEmptyView(lib.getEmptyView(getActivity(), R.string.no_wall, new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        GetMe();
                                    }
                                }));
                            }
                        });
                    e.printStackTrace();
                }
            }

        };
        TH.setDaemon(true);
        // The thread object is built on every call but started only when the header needs data.
        if(head_not_init)
            TH.start();
        else
            if (!group)
                Me();
            else
                Group();

    }

    /**
     * Builds the wall filter popup. Labels come from a string array by position: index 0 is all, 1
     * is owner, and 2 is postponed, which exists for groups only. Choosing an item sets
     * whatToWall, clears MainWall and reloads with the new filter.
     */
    private void SetSpinner() {


        WallQuery.id(R.id.news_spin).getTextView().setBackgroundDrawable(lib.applyColorFilter(getActivity(), R.drawable.spin_alter, R.attr.icon_color_wall));

        if (group) {


            // The group array needs at least three entries, because the postponed item reads index
            // 2.
            final String[] myResArray = getResources().getStringArray(R.array.group_wall_wariant);
            final String[] fsrt = myResArray;
            WallQuery.id(R.id.news_spin).text(fsrt[0]);
            whatToWall = null;
            WallQuery.id(R.id.news_clicker).clicked(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    PopupMenu popup = new PopupMenu(getActivity(), WallQuery.id(R.id.news_spin).getView());
                    popup.getMenuInflater().inflate(R.menu.groups_pick_actions, popup.getMenu());
                    // The postponed item is removed for non-admins. CG must be loaded before the
                    // spinner is tapped, because this check reads it.
                    if (!CG.is_admin)
                        popup.getMenu().removeItem(R.id.timer_post);


                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {


                            switch (item.getItemId()) {
                                case R.id.all: {
                                    WallQuery.id(R.id.news_spin).text(fsrt[0]);
                                    whatToWall = null;
                                    break;
                                }
                                case R.id.manage: {
                                    WallQuery.id(R.id.news_spin).text(fsrt[1]);
                                    whatToWall = "owner";
                                    break;
                                }

                                case R.id.timer_post: {
                                    WallQuery.id(R.id.news_spin).text(fsrt[2]);
                                    whatToWall = "postponed";
                                    break;
                                }
                            }
                            // MainWall is cleared so Me cannot reuse posts fetched under the old
                            // filter. Group always fetches the first page anyway.
                            MainWall = null;
                            if (!group)
                                Me();
                            else
                                Group();
                            return true;

                        }
                    });
                    popup.show();

                }
            });

        } else {
            // User walls offer only all and owner. Any other menu id leaves the filter unchanged
            // but still triggers a reload.
            final String[] myResArray = getResources().getStringArray(R.array.user_wall_wariant);
            final String[] fsrt = myResArray;
            WallQuery.id(R.id.news_spin).text(fsrt[0]);
            whatToWall = null;

            WallQuery.id(R.id.news_clicker).clicked(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(getActivity(), WallQuery.id(R.id.news_spin).getView());
                    popup.getMenuInflater().inflate(R.menu.user_pick_actions, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {


                            switch (item.getItemId()) {
                                case R.id.all: {
                                    WallQuery.id(R.id.news_spin).text(fsrt[0]);
                                    whatToWall = null;
                                    break;
                                }
                                case R.id.manage: {
                                    WallQuery.id(R.id.news_spin).text(fsrt[1]);
                                    whatToWall = "owner";
                                    break;
                                }

                            }
                            MainWall = null;
                            if (!group)
                                Me();
                            else
                                Group();
                            return true;

                        }
                    });
                    popup.show();

                }
            });
        }

    }

    /**
     * Tapping the new-post icon opens a full-screen dialog with a text input, emoji and attachment
     * buttons and, for group admins, options to post as the group, sign the post or delay it.
     * Sending runs createWallPost on a daemon thread, closes the dialog and reloads through
     * wall_update.
     */
    private void SetWallNewPostClick() {

        WallQuery.id(R.id.wall_new_post).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps that arrive after the fragment has detached are ignored.
                if (getActivity() != null) {
                    WallAttach = lib.GetCenterDialog(getActivity(), false, 0);
                    WallAttach.setContentView(R.layout.xml_new_post);
                    final View vi = WallAttach.findViewById(R.id.root);
                    final AQuery communicationQuery = new AQuery(vi);

                    communicationQuery.id(R.id.input_add_attach).getImageView().setBackgroundDrawable(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(),R.attr.ic_add_attach), R.attr.icon_color_activ));
                    communicationQuery.id(R.id.input_smiles_btn).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(),R.attr.ic_smile), R.attr.icon_color_activ));
                    communicationQuery.id(R.id.input_send).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(),R.attr.ic_send), R.attr.icon_color_activ));
                    EditText edit = (EditText) WallAttach.findViewById(R.id.auto_input_to_send);
                    // The attachment button gets the owner id, the group flag and the activity
                    // before anything is picked, and send later reads getAttachmentArray from it.
                    final attachment_button ab = (attachment_button) WallAttach.findViewById(R.id.input_add_attach);
                    ab.CurrentType = 1;
                    ab.isGroup = group;
                    ab.uid = userid;
                    ab.setActivity(getActivity());
                    final View send = WallAttach.findViewById(R.id.input_send);
                    final View emoji = WallAttach.findViewById(R.id.input_smiles_btn);
                    emoji.setVisibility(View.VISIBLE);
                    final EditText actedt = edit;
                    // The emoji picker inserts into the same text field that send reads.
                    emoji.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            lib.showEmojiDialog(getActivity(), actedt, null, null);
                        }
                    });
                    final View pblish_post_lay = WallAttach.findViewById(R.id.publish_delay);
                    final CheckBox publish_delay = (CheckBox) WallAttach.findViewById(R.id.input_send_after);
                    final CheckBox publish_from_group = (CheckBox) WallAttach.findViewById(R.id.input_check_from_group);
                    final CheckBox input_sign = (CheckBox) WallAttach.findViewById(R.id.input_sign);

                    // Shared by the from-group and sign checkboxes. Unless lib.isfull reports
                    // true, it shows lib.showDialogFullV with the you_can_buy_full text and
                    // unchecks the box again.
                    final CompoundButton.OnCheckedChangeListener listener= new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (!lib.isfull(getActivity())) {
                                lib.showDialogFullV(getActivity(), getActivity().getString(R.string.you_can_buy_full));
                                buttonView.setChecked(false);
                            }
                        }
                    };
                    publish_from_group.setOnCheckedChangeListener(listener);
                    // The three group options are made visible only when CG marks the viewer as
                    // admin. Otherwise they keep the layout's visibility.
                    if (CG != null && CG.is_admin) {
                        publish_from_group.setVisibility(View.VISIBLE);
                        publish_delay.setVisibility(View.VISIBLE);
                        input_sign.setVisibility(View.VISIBLE);
                    }
                    input_sign.setOnCheckedChangeListener(listener);
                    final EditText edit2 = edit;
                    final EditText H = (EditText) WallAttach.findViewById(R.id.post_h);
                    final EditText M = (EditText) WallAttach.findViewById(R.id.post_m);
                    // The delay checkbox has the same full-version gate. When allowed, it toggles
                    // the hour and minute fields that lib.getPublishDate reads at send time.
                    publish_delay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (!lib.isfull(getActivity())) {
                                lib.showDialogFullV(getActivity(), getActivity().getString(R.string.you_can_buy_full));
                                buttonView.setChecked(false);
                            } else {
                                if (isChecked) {
                                    pblish_post_lay.setVisibility(View.VISIBLE);
                                } else {
                                    pblish_post_lay.setVisibility(View.GONE);
                                }
                            }

                        }
                    });
                    send.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Thread TH = new Thread() {
                                @Override
                                public void run() {
                                    // Attachments are collected on the worker thread just before
                                    // the request.
                                    Collection<String> CS = ab.getAttachmentArray();

                                    try {
                                        Long uid = userid;
                                        // group walls are addressed by negative owner id
                                        if (group) {
                                            // Ids that are already negative pass through
                                            // unchanged: 123 becomes -123, while -123 stays -123.
                                            if (userid > 0) {
                                                uid = -userid;
                                            }
                                        }

                                        // Without an activity, the post is not sent and the dialog
                                        // stays open.
                                        if (getActivity() != null) {
                                            ManagerAPI.api(getActivity()).createWallPost(
                                                    uid,
                                                    edit2.getText().toString(),
                                                    CS,
                                                    lib.getPublishDate(userid, H, M),
                                                    "",
                                                    false,
                                                    publish_from_group.isChecked(),
                                                    input_sign.isChecked(),
                                                    "",
                                                    "",
                                                    "",
                                                    "");
                                            WallAttach.dismiss();
                                            // wall_update clears MainWall and calls GetMe on the
                                            // UI thread, so the new post shows up.
                                            if (getActivity() != null)
                                                getActivity().runOnUiThread(wall_update);
                                        }
                                    } catch (Exception e) {
                                        // On failure the dialog is closed and nothing else is
                                        // shown to the user.
                                        e.printStackTrace();
                                        WallAttach.dismiss();
                                    }
                                }
                            };
                            TH.setDaemon(true);
                            TH.start();
                        }
                    });
                    // Sets match-parent width and height on the window's attributes before the
                    // dialog is shown.
                    Window window = WallAttach.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    WallAttach.show();
                }
            }
        });

    }

    /**
     * Draws the avatar and name from CU for users or from CG for groups, and does nothing while
     * the relevant profile is null.
     */
    private void SetHead() {


        if (!group) {
            if (CU != null) {
                // A bitmap already in AQuery's cache is shown directly. Otherwise the URL is
                // loaded with memory and file caching and a fade-in animation.
                Bitmap b = WallQuery.getCachedImage(lib.getPhotoFromUserList(CU, getActivity()));
                if (b == null) {
                    WallQuery.id(R.id.head_ava).image(lib.getPhotoFromUserList(CU, getActivity()), true, true, 0, 0, null, R.anim.fadein);
                } else {
                    WallQuery.id(R.id.head_ava).image(b);
                }
                WallQuery.id(R.id.user_name).text(lib.getNameFromUser(CU));

            }
        } else {
            if (CG != null) {
                Bitmap b = WallQuery.getCachedImage(lib.getPhotoFromGroup(CG));
                if (b == null) {
                    WallQuery.id(R.id.head_ava).image(lib.getPhotoFromGroup(CG), true, true, 0, 0, null, R.anim.fadein);
                } else {
                    WallQuery.id(R.id.head_ava).image(b);
                }

                WallQuery.id(R.id.user_name).text(CG.name);
                // Groups have no last-seen line, so its text is cleared.
                WallQuery.id(R.id.user_lastseen).text("");

            }
        }
    }

    /**
     * GroupwallLoader starts itself in its constructor. onRefreshComplete here runs at once, not
     * when loading ends; afterWallLoad calls it again once the data arrives.
     */
    private void Group() {
        new GroupwallLoader(userid);
        wallList.onRefreshComplete();
    }

    /**
     * Group counterpart of headerUserSet. It expects CG to be loaded, because SetGroupState and
     * SetGroupHeader read its fields.
     */
    private void SetHeaderGroup() {
        SetHead();

        SetGroupState();
        SetGroupHeader();
        SetMenu();
    }

    /**
     * Tapping the avatar opens the group action dialog with the current friend_state. The dialog's
     * callback reloads through GetMe.
     */
    private void SetMenu() {
        WallQuery.id(R.id.head_ava).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                lib.showGroupActionDialog(getActivity(), CG, v, friend_state, new Runnable() {
                    @Override
                    public void run() {
                        GetMe();
                    }
                });
            }
        });

    }

    /**
     * Fills the header grid for a group. Shown entries are placed by a running counter into
     * columns through ParentMap; col_c is only cleared. For example, members, photos and info take
     * cells 0, 1 and 2, going to col_l, col_r and col_l, and then seven blank cells pad the grid.
     */
    private void SetGroupHeader() {
        LinearLayout lla = (LinearLayout) WallQuery.id(R.id.col_l).getView();
        // Without a col_l view in the header, the whole method is skipped, including the can_post
        // check.
        if (lla != null) {
            lla.removeAllViews();
            LinearLayout lla1 = (LinearLayout) WallQuery.id(R.id.col_c).getView();
            lla1.removeAllViews();
            LinearLayout lla2 = (LinearLayout) WallQuery.id(R.id.col_r).getView();
            lla2.removeAllViews();
            Integer added_count = 0;
            // Maps cell number to column: even cells go to col_l and odd cells to col_r. Keys 0 to
            // 9 give five cells per column.
            Map<Integer, Integer> ParentMap = new HashMap<Integer, Integer>();
            ParentMap.put(0, R.id.col_l);
            ParentMap.put(2, R.id.col_l);
            ParentMap.put(4, R.id.col_l);
            ParentMap.put(6, R.id.col_l);
            ParentMap.put(8, R.id.col_l);
            ParentMap.put(9, R.id.col_r);
            ParentMap.put(1, R.id.col_r);
            ParentMap.put(3, R.id.col_r);
            ParentMap.put(5, R.id.col_r);
            ParentMap.put(7, R.id.col_r);

            // A can_post value of 0 hides the new-post icon.
            if (CG.can_post == 0)
                WallQuery.id(R.id.wall_new_post).gone();

            LayoutInflater _Inflater = LayoutInflater.from(getActivity());
            // There are seven candidate entries. Members and info always appear; the other five
            // appear only when their count is non-zero. continue skips both the add and the
            // increment, so the shown entries stay packed.
            for (int i = 0; i < 7; i++) {

                View vi = _Inflater.inflate(R.layout.xml_wall_head_item, null);
                AQuery aq = new AQuery(vi);
                switch (i) {
                    case 0: {
                        aq.id(R.id.wall_head_item_title).text(R.string.g_members_short);
                        aq.id(R.id.wall_head_item_text).text("" + CG.mem_count);
                        vi.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentGroupMembers(CG);
                            }
                        });
                        break;
                    }

                    case 1: {
                        if (CG.topics != 0) {
                            aq.id(R.id.wall_head_item_title).text(R.string.g_topic);
                            aq.id(R.id.wall_head_item_text).text("" + CG.topics);
                            vi.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ActivityMainScreen.openFragmentGroupTopicsList(CG);
                                }
                            });
                        } else {
                            continue;
                        }
                        break;
                    }
                    case 2: {
                        if (CG.photos != 0) {
                            aq.id(R.id.wall_head_item_title).text(R.string.home_panel_photo_albums);
                            aq.id(R.id.wall_head_item_text).text("" + CG.photos);
                            vi.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Group media screens get the negated id, the same owner form
                                    // used for group wall requests.
                                    ActivityMainScreen.openFragmentPhotoAlbums(-userid, CG);
                                }
                            });


                        } else {
                            continue;
                        }
                        break;
                    }

                    case 3: {
                        if (CG.videos != 0) {
                            aq.id(R.id.wall_head_item_title).text(R.string.home_panel_video);
                            aq.id(R.id.wall_head_item_text).text("" + CG.videos);
                            vi.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ActivityMainScreen.openFragmentVideo(-userid);
                                }
                            });
                        } else {
                            continue;
                        }
                        break;
                    }
                    case 4: {
                        if (CG.audios != 0) {
                            aq.id(R.id.wall_head_item_title).text(R.string.home_panel_audio);
                            aq.id(R.id.wall_head_item_text).text("" + CG.audios);
                            vi.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ActivityMainScreen.openFragmentAudio(-userid);
                                }
                            });
                        } else {
                            continue;
                        }
                        break;

                    }
                    case 5: {
                        if (CG.docs != 0) {
                            aq.id(R.id.wall_head_item_title).text(R.string.home_panel_docs);
                            aq.id(R.id.wall_head_item_text).text("" + CG.docs);
                            vi.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ActivityMainScreen.openFragmentDocs(-userid);
                                }
                            });
                        } else {
                            continue;
                        }
                        break;
                    }
                    case 6: {
                        aq.id(R.id.wall_head_item_title).text(R.string.home_panel_info);
                        aq.id(R.id.wall_head_item_text).text("i");
                        vi.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentInfo(-userid);
                            }
                        });

                        break;
                    }
                    default:
                        break;
                }
                // added_count picks the column, so the n-th shown entry lands in the column
                // ParentMap gives for n.
                LinearLayout ll = (LinearLayout) WallQuery.id(ParentMap.get(added_count)).getView();
                ll.addView(vi);
                added_count++;
            }
            // fill the remaining grid cells with empty items
            while (!(added_count == 10)) {
                // With at most seven entries shown here, at least three blank cells are added.
                View vi = _Inflater.inflate(R.layout.xml_wall_head_item, null);
                LinearLayout ll = (LinearLayout) WallQuery.id(ParentMap.get(added_count)).getView();
                ll.addView(vi);
                added_count++;
            }

        }

    }

    /**
     * Sets the status text and the left button from friend_state, and skips everything while it is
     * null. Code 0 shows the group's own status, codes 1 and 2 share a status text and differ only
     * in whether the left button stays, and code 3 marks membership. Any other code changes
     * nothing.
     */
    private void SetGroupState() {
        if (friend_state != null)
            switch (friend_state) {
                case 0: // not groups members
                    WallQuery.id(R.id.head_user_status).text(CG.status);
                    WallQuery.id(R.id.head_left_button).text(R.string.g_group_state_add);
                    break;
                case 1:
                    WallQuery.id(R.id.head_user_status).text(R.string.g_group_state_send);
                    WallQuery.id(R.id.head_left_button).text(R.string.g_group_state_add);
                    break;
                case 2:
                    WallQuery.id(R.id.head_user_status).text(R.string.g_group_state_send);
                    WallQuery.id(R.id.head_left_button).gone();
                    break;
                case 3: // groups members
                    WallQuery.id(R.id.head_user_status).text(R.string.g_group_state_member);
                    // Admins see the admin icon instead of the left button. Tapping it fetches the
                    // full group and opens lib.MakeAdminGroupDialog.
                    if (CG.is_admin) {
                        WallQuery.id(R.id.head_left_button).gone();
                        WallQuery.id(R.id.wall_group_admin).visible();
                        WallQuery.id(R.id.wall_group_admin).image(lib.resize(
                                getActivity(),
                                getResources().getDrawable(lib.getIntFromTheme(
                                        getActivity(), R.attr.ic_admin)),
                                getResources().getColor(lib.getIntFromTheme(getActivity(), R.attr.icon_color_wall)), 48));
                        WallQuery.id(R.id.wall_group_admin).clicked(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The progress dialog is dismissed on the UI thread once the admin
                                // dialog opens, or from the worker thread if the request throws.
                                final ProgressDialog pdialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.g_get_info), true);
                                Thread TH = new Thread() {
                                    @Override
                                    public void run() {

                                        try {
                                            Collection<String> cl = new ArrayList<String>();
                                            cl.add("" + userid);
                                            // Each getActivity check stops the thread if the
                                            // fragment detached while the request was running.
                                            if (getActivity() == null)
                                                return;

                                            final ArrayList<Group> ag = ManagerAPI.api(getActivity()).getGroups(cl, "", "");
                                            if (getActivity() == null || ag == null)
                                                return;

                                            getActivity().runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    lib.MakeAdminGroupDialog(getActivity(), ag.get(0));
                                                    pdialog.dismiss();
                                                }
                                            });
                                        } catch (Exception e) {
                                            pdialog.dismiss();
                                        }
                                        super.run();
                                    }
                                };
                                TH.setDaemon(true);
                                TH.start();
                            }
                        });
                    } else {
                        WallQuery.id(R.id.head_left_button).gone();
                    }
                    break;


            }
    }

    /**
     * With no cached wall, it starts wallLoader for profile details and the first page. Otherwise
     * it replays MainWall through afterWallLoad on the calling thread. The wallLoader constructor
     * shows the progress bar even when the thread is never started, and afterWallLoad then hides
     * it again.
     */
    private void Me() {
        wallLoader WL = new wallLoader();
        if (MainWall == null)
            WL.start();
        else
            new afterWallLoad(MainWall, false, null).run();
    }

    /**
     * Loads the next 15 posts, starting at the number already held. For example, with 25 posts
     * loaded it requests offset 25. Results go to afterWallLoad in append mode. The thread starts
     * only when the wall has not ended and no page request is in flight.
     */
    private void ShowAfterLastItem() {

        Thread TH = new Thread() {
            @Override
            public void run() {
                try {
                    Long U;
                    if (CG != null)
                        U = -userid;
                    else
                        U = userid;
                    // The offset is the count of posts already merged into MainWall: 10 after the
                    // first page, then 25, then 40.
                    int pos = MainWall.items.size();
                    WallFeed WM = ManagerAPI.api(getActivity()).getWallMessages(U, 15, pos, whatToWall);
                    if (WM != null) {
                        in_load = false;
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new afterWallLoad(WM, true, CG));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                in_load = false;
                                WallQuery.id(R.id.progress).invisible();
                            }
                        });
                }
            }
        };
        TH.setDaemon(true);


        // in_load is set before the thread starts, so a repeated last-item event during the
        // request is ignored. end blocks requests once a page has added nothing.
        if (!end && !in_load) {
            WallQuery.id(R.id.progress).visible();
            in_load = true;
            TH.start();
        }
    }

    /**
     * Full reload after a successful post: drops the cached posts and re-enters GetMe.
     */
    Runnable wall_update = new Runnable() {
        @Override
        public void run() {
            MainWall = null;
            GetMe();
        }
    };
    /**
     * Shown when wall loading fails. It installs an empty view whose tap retries GetMe, then hides
     * the progress bar and ends the refresh animation.
     */
    Runnable error_wall_loading = new Runnable() {
        @Override
        public void run() {
            wallList.setEmptyView(lib.getEmptyView(getActivity(), R.string.no_wall, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GetMe();
                }
            }));
            WallQuery.id(R.id.progress).invisible();
            wallList.onRefreshComplete();
        }
    };

    /**
     * Stores the id and group flag as arguments, which the framework keeps across re-creation. The
     * optional profile is kept only in the CU or CG field. The profile's exact class picks the
     * field: a User goes to CU, and any other object is cast to Group, which throws
     * ClassCastException for a non-group.
     */
    public static BigWallFragment newInstance(Long Userid, Boolean isGroup, Object Profile) {
        BigWallFragment df = new BigWallFragment();
        Bundle args = new Bundle();
        args.putLong("User", Userid);
        args.putBoolean("IsGroup", isGroup);
        if (Profile != null)
            if (Profile.getClass().equals(User.class)) {
                df.CU = (User) Profile;
            } else {
                df.CG = (Group) Profile;
            }
        df.setArguments(args);
        return df;
    }

    /**
     * Sets the group and copies its admin flag into is_admin.
     */
    public void setAdmin(Group g) {
        is_admin = g.is_admin;
        CG = g;
    }

    /**
     * User wall loader. Its constructor marks it daemon and shows the progress bar, so it must be
     * constructed on the UI thread. run fetches the relationship state, the extended profile and
     * the first ten posts in that order, posting headerUserSet and afterWallLoad to the UI thread.
     * A failed profile step is only logged, and the wall fetch still runs.
     */
    private class wallLoader extends Thread {
        public wallLoader() {
            setDaemon(true);
            WallQuery.id(R.id.progress).visible();
        }

        @Override
        public void run() {
            try {
                ArrayList<String> Al = new ArrayList<String>();
                Al.add("" + userid);
                // The relationship is requested only for someone else's wall. On one's own wall,
                // friend_state keeps its previous value, which is null at first.
                if (userid.longValue() != Constants._account.getID(getActivity()).longValue()) {
                    friend_state = ManagerAPI.api(getActivity()).AreFrends(userid);
                }
                // The second argument names the extra profile fields to return, including
                // counters, can_post and can_write_private_message.
                ArrayList<User> AU = ManagerAPI.api(getActivity()).getProfiles(Al,
                        "status, counters, can_post, can_see_all_posts, can_see_audio,can_write_private_message"
                        , "");
                Log.d("User","getProfile info");
                User.combination(CU, AU.get(0));
                // headerUserSet reads CU and friend_state, so it is posted only after both have
                // been written.
                getActivity().runOnUiThread(new headerUserSet());

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (getActivity() != null) {

                    // The first page is 10 posts at offset 0 with the current filter.
                    WallFeed WM = ManagerAPI.api(getActivity()).getWallMessages(userid, 10, 0, whatToWall);
                    Log.d("User","getProfile wall");
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new afterWallLoad(WM, false, null));
                    }
                }
            } catch (Exception e) {
                // retry once after an API error
                if (e instanceof KException) {
                    try {
                        // The retry waits 200 ms first. A second failure, or any exception that is
                        // not a KException, shows error_wall_loading.
                        sleep(200);
                        if (getActivity() == null)
                            return;
                        WallFeed WM = ManagerAPI.api(getActivity())
                                .getWallMessages(userid, 10, 0, whatToWall);
                        Log.d("User","regetProfile wall");
                        if (getActivity() == null)
                            return;
                        getActivity().runOnUiThread(new afterWallLoad(WM, false, null));
                    } catch (Exception e2) {
                        if (getActivity() == null)
                            return;
                        getActivity().runOnUiThread(error_wall_loading);
                        e2.printStackTrace();
                    }
                } else if (getActivity() != null) {
                    getActivity().runOnUiThread(error_wall_loading);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Group wall loader that starts itself from its constructor, so creating one is enough. It
     * fetches membership state and the group, posts SetHeaderGroup, then requests the first ten
     * posts with the negated id and hands them to afterWallLoad together with the group.
     */
    private class GroupwallLoader extends Thread {
        Long gid;

        public GroupwallLoader(Long userid) {
            gid = userid;
            WallQuery.id(R.id.progress).visible();
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            ArrayList<Group> AG = null;
            try {
                ArrayList<String> AS = new ArrayList<String>();
                AS.add("" + gid);
                friend_state = ManagerAPI.api(getActivity()).AreMember(gid, true);
                AG = ManagerAPI.api(getActivity()).getGroups(AS, null, null);
                // CG is replaced on this worker thread with the fetched group before
                // SetHeaderGroup is posted.
                CG = AG.get(0);
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        SetHeaderGroup();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // When the group request failed, AG is still null here. The resulting exception
                // lands in the catch below, which shows error_wall_loading instead of posts.
                Group GroupTemp = AG.get(0);
                WallFeed WM = ManagerAPI.api(getActivity()).getWallMessages(-userid, 10, 0, whatToWall);
                if (getActivity() == null)
                    return;
                // Passing GroupTemp keeps CG set, because the afterWallLoad constructor overwrites
                // CG with its group argument.
                getActivity().runOnUiThread(new afterWallLoad(WM, false, GroupTemp));
            } catch (Exception e) {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(error_wall_loading);
                e.printStackTrace();
            }

            super.run();
        }
    };

    /**
     * Fills the user header on the UI thread: the avatar and name if still missing, the
     * relationship status and buttons, the counter grid and the avatar menu. CU must be loaded,
     * because SetButtonsGrid reads its counters directly.
     */
    public class headerUserSet implements Runnable {

        @Override
        public void run() {

            if (head_not_init)
                SetHead();

            friendStateSetting();
            SetButtonsGrid();
            SetMenu();
        }

        /**
         * Tapping the avatar opens lib.showUserActionDialog with CU and friend_state. The dialog's
         * callback reloads through GetMe.
         */
        private void SetMenu() {
            WallQuery.id(R.id.head_ava).clicked(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    lib.showUserActionDialog(getActivity(),
                            CU,
                            v,
                            friend_state, new Runnable() {
                        @Override
                        public void run() {
                            GetMe();
                        }
                    });
                }

            });

        }

        /**
         * Uses the same packing scheme as SetGroupHeader, but with ten candidates. Friends and
         * info always appear; the eight counters appear only when non-zero. With all ten shown,
         * cells 0 to 9 fill both columns and no padding is added. With only friends, groups and
         * info, those take cells 0, 1 and 2, and seven blanks follow.
         */
        private void SetButtonsGrid() {
            LinearLayout lla = (LinearLayout) WallQuery.id(R.id.col_l).getView();
            lla.removeAllViews();
            LinearLayout lla1 = (LinearLayout) WallQuery.id(R.id.col_c).getView();
            lla1.removeAllViews();
            LinearLayout lla2 = (LinearLayout) WallQuery.id(R.id.col_r).getView();
            lla2.removeAllViews();
            Integer added_count = 0;
            Map<Integer, Integer> ParentMap = new HashMap<Integer, Integer>();
            ParentMap.put(0, R.id.col_l);
            ParentMap.put(2, R.id.col_l);
            ParentMap.put(4, R.id.col_l);
            ParentMap.put(6, R.id.col_l);
            ParentMap.put(8, R.id.col_l);
            ParentMap.put(9, R.id.col_r);
            ParentMap.put(1, R.id.col_r);
            ParentMap.put(3, R.id.col_r);
            ParentMap.put(5, R.id.col_r);
            ParentMap.put(7, R.id.col_r);

            // A can_post value of 0 hides the new-post icon.
            if (CU.can_post == 0)
                WallQuery.id(R.id.wall_new_post).gone();

            LayoutInflater _Inflater = LayoutInflater.from(getActivity());
            // continue skips both the add and the increment, so added_count counts only the shown
            // entries and never goes above ten.
            for (int i = 0; i < 10; i++) {
                View vi = _Inflater.inflate(R.layout.xml_wall_head_item, null);
                AQuery aq = new AQuery(vi);
                switch (i) {
                    case 0: {
                        aq.id(R.id.wall_head_item_title).text(R.string.home_panel_friends);
                        aq.id(R.id.wall_head_item_text).text("" + CU.friends_count);
                        vi.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentFriend(userid);
                            }
                        });
                        break;
                    }

                    case 1: {
                        if (CU.followers_count != 0) {
                            aq.id(R.id.wall_head_item_title).text(R.string.home_panel_folowers);
                            aq.id(R.id.wall_head_item_text).text("" + CU.followers_count);
                            vi.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ActivityMainScreen.openFragmentFollow(userid);
                                }
                            });
                        } else {
                            continue;
                        }
                        break;
                    }
                    case 2: {
                        if (CU.groups_count != 0) {
                            aq.id(R.id.wall_head_item_title).text(R.string.home_panel_groups);
                            aq.id(R.id.wall_head_item_text).text("" + CU.groups_count);
                            vi.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ActivityMainScreen.openFragmentGroups(userid);
                                }
                            });
                        } else {
                            continue;
                        }
                        break;
                    }
                    case 3: {
                        if (CU.photos_count != 0) {
                            aq.id(R.id.wall_head_item_title).text(R.string.home_panel_photo_albums);
                            aq.id(R.id.wall_head_item_text).text("" + CU.photos_count);
                            vi.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ActivityMainScreen.openFragmentPhotoAlbums(userid, null);
                                }
                            });
                        } else {
                            continue;
                        }
                        break;
                    }
                    case 4: {
                        if (CU.user_photos_count != 0) {
                            aq.id(R.id.wall_head_item_title).text(R.string.home_panel_photo_with);
                            aq.id(R.id.wall_head_item_text).text("" + CU.user_photos_count);
                            vi.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ActivityMainScreen.openFragmentPhotoWith(userid);
                                }
                            });
                        } else {
                            continue;
                        }
                        break;
                    }

                    case 5: {
                        if (CU.videos_count != 0) {
                            aq.id(R.id.wall_head_item_title).text(R.string.home_panel_video);
                            aq.id(R.id.wall_head_item_text).text("" + CU.videos_count);
                            vi.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ActivityMainScreen.openFragmentVideo(userid);
                                }
                            });
                        } else {
                            continue;
                        }
                        break;
                    }

                    case 6: {
                        if (CU.audios_count != 0) {
                            aq.id(R.id.wall_head_item_title).text(R.string.home_panel_audio);
                            aq.id(R.id.wall_head_item_text).text("" + CU.audios_count);
                            vi.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ActivityMainScreen.openFragmentAudio(userid);
                                }
                            });
                        } else {
                            continue;
                        }
                        break;
                    }

                    case 7: {
                        if (CU.notes_count != 0) {
                            aq.id(R.id.wall_head_item_title).text(R.string.home_panel_notes);
                            aq.id(R.id.wall_head_item_text).text("" + CU.notes_count);
                            vi.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ActivityMainScreen.openFragmentNotes(userid);
                                }
                            });
                        } else {
                            continue;
                        }
                        break;
                    }

                    case 8: {
                        if (CU.user_videos_count != 0) {
                            String text = getResources().getString(
                                    R.string.home_panel_video_with_user);
                            aq.id(R.id.wall_head_item_title).text(text);
                            aq.id(R.id.wall_head_item_text).text(
                                    "" + CU.user_videos_count);
                            vi.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ActivityMainScreen
                                            .openFragmentVideoWithUser(userid);
                                }
                            });
                        } else {
                            continue;
                        }
                        break;
                    }

                    case 9: {
                        aq.id(R.id.wall_head_item_title).text(R.string.home_panel_info);
                        aq.id(R.id.wall_head_item_text).text("i");
                        vi.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.openFragmentInfo(userid);
                            }
                        });
                        break;
                    }
                    default:
                        aq.id(R.id.wall_head_item_title).text(" ");
                        aq.id(R.id.wall_head_item_text).text(" ");
                        break;
                }
                LinearLayout ll = (LinearLayout) WallQuery.id(ParentMap.get(added_count)).getView();
                ll.addView(vi);
                added_count++;
            }

            // fill the remaining grid cells with empty items
            while (!(added_count == 10)) {
                View vi = _Inflater.inflate(R.layout.xml_wall_head_item, null);
                LinearLayout ll = (LinearLayout) WallQuery.id(ParentMap.get(added_count)).getView();
                ll.addView(vi);
                added_count++;
            }

        }

        /**
         * Maps friend_state to the status text and the left button. Codes 0, 1 and 2 show
         * different status strings but the same add-friend action; 3 shows online or last-seen
         * text and the status line and hides the button; 4 hides the status rows. Afterwards, the
         * message button follows can_write_private_message, and on the signed-in user's own wall
         * the message, status and both header buttons are hidden.
         */
        private void friendStateSetting() {
            if (friend_state != null) {
                switch (friend_state) {
                    case 0: {
                        WallQuery.id(R.id.head_user_status).text(R.string.friend_state_can);
                        WallQuery.id(R.id.head_left_button).text(R.string.friend_add);
                        WallQuery.id(R.id.head_left_button).clicked(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.AddToFriend(userid);
                            }
                        });
                        break;
                    }
                    case 1: {
                        WallQuery.id(R.id.head_user_status).text(R.string.friend_state_have_request);
                        WallQuery.id(R.id.head_left_button).text(R.string.friend_add);
                        WallQuery.id(R.id.head_left_button).clicked(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.AddToFriend(userid);
                            }
                        });
                        break;
                    }

                    case 2: {
                        WallQuery.id(R.id.head_user_status).text(R.string.friend_state_addme);
                        WallQuery.id(R.id.head_left_button).text(R.string.friend_add);
                        WallQuery.id(R.id.head_left_button).clicked(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ActivityMainScreen.AddToFriend(userid);
                            }
                        });
                        break;
                    }
                    case 3: {
                        if (CU.online != null && CU.online) {
                            WallQuery.id(R.id.user_lastseen).text(R.string.online_text);
                        }
                        // When both apply, the later online check wins. A user who is online and
                        // has last_seen set first gets the last-seen text, which online_text then
                        // replaces.
                        if (CU.last_seen != 0 && CU.sex != null) {
                            // A sex value of 1 picks the was_online_she string and any other value
                            // picks the he string. lib.getDataFrom formats last_seen.
                            WallQuery.id(R.id.user_lastseen).text(
                                    ((CU.sex == 1) ? getActivity().getString(R.string.was_online_she) : getActivity().getString(R.string.was_online_he))
                                            + lib.getDataFrom(getActivity(), CU.last_seen, true)

                            );
                            WallQuery.id(R.id.user_lastseen).visible();
                        }
                        if (CU.online != null && CU.online) {
                            WallQuery.id(R.id.user_lastseen).text(R.string.online_text);
                            WallQuery.id(R.id.user_lastseen).visible();
                        }
                        // A null or empty status hides the line instead of showing blank text.
                        if (CU.status == null || CU.status.length() == 0) {
                            WallQuery.id(R.id.head_user_status).gone();
                        } else {
                            WallQuery.id(R.id.head_user_status).text(CU.status);
                        }
                        WallQuery.id(R.id.head_left_button).gone();
                        break;
                    }
                    case 4: {
                        WallQuery.id(R.id.last_seen).gone();
                        WallQuery.id(R.id.head_user_status).gone();
                        break;
                    }
                }
            }

            // A null can_write_private_message counts as allowed, so the button is shown.
            if (CU != null)
                if (CU.can_write_private_message != null && CU.can_write_private_message == 0) {
                    WallQuery.id(R.id.wall_new_message).gone();
                } else {
                    WallQuery.id(R.id.wall_new_message).visible();
                }
            WallQuery.id(R.id.wall_new_message).clicked(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActivityMainScreen.openFragmentDialog(userid, CU);
                }
            });

            // own profile: hide the message and friendship controls
            if (CU != null)
                if (CU.uid == Constants._account.getID(getActivity()).longValue()) {
                    // This runs after the visibility logic above, so it overrides it on one's own
                    // profile.
                    WallQuery.id(R.id.wall_new_message).gone();
                    WallQuery.id(R.id.head_user_status).gone();
                    WallQuery.id(R.id.head_right_button).gone();
                    WallQuery.id(R.id.head_left_button).gone();

                }
        }
    };

    /**
     * Applies a loaded page on the UI thread. Replace mode shows or hides the no-posts marker,
     * resets end, copies the page into a new MainWall and installs a fresh adapter. Append mode
     * merges the page into MainWall and the existing adapter, and sets end when the adapter gained
     * no rows.
     */
    private class afterWallLoad implements Runnable{
        WallFeed WM = null;
        boolean addin=false;

        public afterWallLoad(WallFeed wM, boolean adding,Group cG) {
            WM=wM;
            // The outer CG is written here at construction, before run, so a null argument clears
            // the group. wallLoader, Me and GetMe's callers pass null.
            CG=cG;
            addin=adding;
        }

        @Override
        public void run() {

            // Ends the pull-to-refresh animation and hides the progress bar in both modes.
            wallList.onRefreshComplete();
            WallQuery.id(R.id.progress).invisible();

            if (!addin) {

                if(WM.items.size()==0){
                    WallQuery.id(R.id.no_wall_post).visible();
                }else{
                    WallQuery.id(R.id.no_wall_post).gone();
                }


                // The adapter receives WM itself, while MainWall gets new lists copied from it, so
                // later appends to MainWall leave WM's lists untouched.
                WallAdapter MA = new WallAdapter(getActivity(), WM, userid);

                // A new first page means paging may continue.
                end = false;
                MainWall = new WallFeed();
                MainWall.items = new ArrayList<>();
                MainWall.profiles = new ArrayList<>();
                MainWall.groups = new ArrayList<>();
                MainWall.items.addAll(WM.items);
                MainWall.profiles.addAll(WM.profiles);
                MainWall.groups.addAll(WM.groups);


                if (CG != null) {
                    MA.setIsAdmin(CG);
                }

                wallList.setAdapter(MA);

            } else {
                if (wallList != null) {


                    ListView L = wallList.getRefreshableView();
                    // Because the list has a header view, getAdapter returns the
                    // HeaderViewListAdapter wrapper, and getWrappedAdapter gives back the
                    // WallAdapter set in replace mode.
                    HeaderViewListAdapter MAA=(HeaderViewListAdapter) L.getAdapter();
                    WallAdapter MA = (WallAdapter) MAA.getWrappedAdapter();

                    if (MainWall != null) {
                        MainWall.items.addAll(WM.items);
                        MainWall.profiles.addAll(WM.profiles);
                        MainWall.groups.addAll(WM.groups);
                    }
                    // Row counts are taken before and after addWallMessage. For example, 25 rows
                    // before and 25 after means the page added nothing and end is set, while 25
                    // then 40 keeps paging going.
                    int after = MA.getCount();
                    if (MA != null) {
                        // notifyDataSetChanged runs only when addWallMessage reports true.
                        if (MA.addWallMessage(WM)) {
                            MA.notifyDataSetChanged();
                        }
                    }
                    int post = MA.getCount();
                    // nothing new was added: the wall is fully loaded
                    if (after == post) {
                        end = true;
                    }

                }
            }
        }
    };
}
