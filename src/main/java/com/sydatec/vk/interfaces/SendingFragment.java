/*
 * Base fragment for screens that show a pull-to-refresh list with a message input: subclasses fill
 * in loading and sending, and this class wires the views, threads and UI updates around them.
 * Setparams inflates the layout, hooks the send button and pull gestures and starts the first
 * load. Each worker thread is started by its own constructor, runs the subclass's network step in
 * the background and posts the matching Apply or error hook back to the UI thread. The in_load and
 * in_send flags are shared by the threads, so one load and one send run at a time, and requests
 * made meanwhile are dropped, not queued.
 */
package com.sydatec.vk.interfaces;

import CircleButton.CircularProgressButton;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.attachment_button;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.simple.fragment.SamplePagerAdapter;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;
import github.ankushsachdeva.emojicon.emoji.stickersList;

import java.io.IOException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;

public abstract class SendingFragment extends Fragment {
    /**
     * Each flag is its own bit (0x1, 0x10, 0x100 and so on), so they can be OR'ed into Setparams'
     * VIEW_FLAG; e.g. FLAG_EMOJI | FLAG_STICK is 257, and 257 & 256 == 256 turns stickers on.
     */
    public static final int FLAG_EMOJI       = 1;
    //1 - Will use emoji
    public static final int FLAG_ATTACH      = 16;
    //16 - Will use attachments
    public static final int FLAG_STICK       = 256;
    //256 - Will use stickers
    public static final int FLAG_WALL_GROUP  = 4096;
    //4096 - Will wall group info
    public static final int FLAG_ADMIN_GROUP = 65536;
    //65536 - Will admin group info
    public static final int FLAG_INVERT_LIST = 1048576;
    //1048576 - Will invert list update and append


    public PullToRefreshListView    PullList;
    /**
     * Built on vi in Setparams and null until then, which onResume checks before using it.
     */
    public AQuery                   aQuery;
    /**
     * Stays null when the layout has no activeTopBar; every use checks for null first.
     */
    public ActiveTopBar             ATBar               = null;
    /**
     * Also used by SmileClickCallback to insert smiles at the cursor; onResume looks it up again
     * if it is null.
     */
    public EmojiconEditText         edit_to_send;
    /**
     * Holds the attachments: a click with empty text still sends when this holds any, and a
     * successful send clears it.
     */
    public attachment_button        atb;
    /**
     * Root of the inflated layout; the emoji popup is anchored on it.
     */
    public View vi;
    //Internal
    EmojiconsPopup                  popup;
    /**
     * Its progress shows the send state: set on click, set to 100 on success or -1 on failure, and
     * returned to 0 after 700 ms.
     */
    CircularProgressButton          send;

    /**
     * Set when a SendingThread starts and cleared when it ends, so a second click during a send
     * starts no thread.
     */
    private boolean                 in_send             = false;
    /**
     * Shared by LoadindThread and AddLoadindThread: while either runs, new requests of both kinds
     * are ignored.
     */
    private boolean                 in_load             = false;
    /**
     * Makes the pull-to-update toast appear at most once per fragment instance.
     */
    private boolean                 update_toast_show   = false;


    @Override
    public void onResume() {
        if(aQuery != null && edit_to_send == null){
            // Looked up again only when the layout exists but the field was lost; selection and
            // focus are cleared so the box comes back idle.
            edit_to_send = (EmojiconEditText)aQuery.id(R.id.auto_input_to_send).getView();
            edit_to_send.setSelected(false);
            edit_to_send.clearFocus();
        }
        super.onResume();
    }

    /**
     * Runs on the UI thread 700 ms after a successful send, when the button resets.
     */
    public void OnSendOk(){
        //Empty if there not need to add after sending
    }

    /****
    Methods for subclasses

    LoadingItemsInThread    Loading begin
    ApplyLoading            Loading block
    ApplyMoreLoading        Load more block
    LoadingError            Call if error with loading
    MoreLoadingItemsInThread  Loading more items on pull to refresh
    PostLoadingItemsInThread  Called after the loaded items were applied (optional)
    Presend                 Call if click on send button
    SendInThread            Send message (non UI)
    SendStickerInThread     Send sticker (non UI)
     *****/
    public abstract void LoadingItemsInThread() throws KException, IOException, JSONException;
    /**
     * Called on the UI thread after LoadingItemsInThread returns; in_load is cleared only after
     * it.
     */
    public abstract void ApplyLoading();
    /**
     * Called on the UI thread after MoreLoadingItemsInThread; in_load is already cleared by then.
     */
    public abstract void ApplyMoreLoading();
    /**
     * Called on the UI thread only when a full load throws; a failed append just hides the
     * progress.
     */
    public abstract void LoadingError();
    public abstract void MoreLoadingItemsInThread() throws KException, IOException, JSONException;
    /**
     * Runs on the loading thread; its exceptions go to the same error path as
     * LoadingItemsInThread.
     */
    public void PostLoadingItemsInThread() throws KException, IOException, JSONException {}
    /**
     * Gets the text as typed at click time, on the UI thread, just before the SendingThread is
     * created.
     */
    public abstract void Presend(String message, attachment_button attachmentButton);
    /**
     * Runs on the SendingThread with the two group checkbox states and 0 as the last argument;
     * throwing makes the button show failure and keeps the input.
     */
    public abstract void SendInThread(String message, attachment_button attachment, boolean fromGroup, boolean signed, long JustFriendID) throws KException, IOException, JSONException;
    /**
     * Runs on a background thread; an exception whose message contains "this sticker is not
     * available" makes the caller show an alert.
     */
    public abstract void SendStickerInThread(int sticker_id) throws KException, IOException, JSONException;

    //Called in a background thread each time loading starts
    public void initViews(){}

    //Public
    public void ForceUpdate(){
        // Starts a full reload unless a load is already running; the thread starts itself.
        new LoadindThread();
    }


    /**
     * Needs getActivity() available, since icons are themed against it. A list_view of -1 means no
     * list: then no load starts and no pull or scroll handlers are set.
     */
    public void Setparams(LayoutInflater inflater, int lay_id_fragment, int list_view, int VIEW_FLAG){
        vi = inflater.inflate(lay_id_fragment, null);
        aQuery  = new AQuery(vi);
        if(list_view != -1){
            PullList = (PullToRefreshListView) aQuery.id(list_view).getView();
            // Normal transcript mode with stacking from the bottom opens the list at its last item
            // and keeps it there as items are added while the end is visible.
            PullList.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            PullList.getRefreshableView().setStackFromBottom(true);
        }
        if(aQuery.id(R.id.activeTopBar).isExist()){
            ATBar        = (ActiveTopBar)aQuery.id(R.id.activeTopBar).getView();
        }
        send             = (CircularProgressButton)aQuery.id(R.id.btn_send).getView();
        edit_to_send     = (EmojiconEditText)aQuery.id(R.id.auto_input_to_send).getView();
        // The attach, smiles and keyboard icons each take a theme drawable tinted with
        // icon_color_activ.
        aQuery.id(R.id.input_add_attach).getView().setBackgroundDrawable(
                lib.applyColorFilter(
                        getActivity(),
                        lib.getIntFromTheme(getActivity(),R.attr.ic_add_attach),
                        R.attr.icon_color_activ)
        );
        aQuery.id(R.id.input_smiles_btn).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(),R.attr.ic_smile), R.attr.icon_color_activ));
        aQuery.id(R.id.input_open_keyboard).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(),R.attr.ic_keyboard), R.attr.icon_color_activ));
        atb = (attachment_button)aQuery.id(R.id.input_add_attach).getView();
        //Check if init ok
        if(send == null || edit_to_send == null){
            new Throwable("No sending elements");
        }
        //
        send.setIndeterminateProgressMode(true);      // turn on indeterminate progress
        // A click with empty text and no attachments does nothing; otherwise Presend sees the text
        // first, then the thread sends it.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(edit_to_send.getText().length() != 0 || atb.getAttachmentArray().size()!=0){
                    send.setProgress(50);
                    Presend( edit_to_send.getText().toString(), atb);
                    // The thread reads the text again when it sends, after its 200 ms pause.
                    new SendingThread();
                }
            }
        });
        //
        if((VIEW_FLAG & FLAG_ATTACH) == FLAG_ATTACH){
            // The attach button is given the activity; without FLAG_ATTACH it is hidden instead.
            atb.setActivity(getActivity());
        }else{
            atb.setVisibility(View.GONE);
        }
        //Check admin
        if((VIEW_FLAG & FLAG_ADMIN_GROUP) == FLAG_ADMIN_GROUP){
            // Its checked state is passed to SendInThread on every send.
            aQuery.id(R.id.input_check_from_group).visible();
        }
        //Check wall
        if((VIEW_FLAG & FLAG_WALL_GROUP) == FLAG_WALL_GROUP){
            aQuery.id(R.id.input_sign).visible();
            aQuery.id(R.id.input_send_after).getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Delayed publishing needs the full version: otherwise a dialog is shown and
                    // the box is unchecked again.
                    if(!lib.isfull(getActivity())){
                        lib.showDialogFullV(getActivity(), getActivity().getString(R.string.you_can_buy_full));
                        buttonView.setChecked(false);
                        return;
                    }
                    // The publish_delay view follows the box, shown when checked and gone when
                    // not.
                    if(isChecked){
                        aQuery.id(R.id.publish_delay).visible();
                    }else{
                        aQuery.id(R.id.publish_delay).gone();
                    }
                }
            });
            aQuery.id(R.id.input_send_after).visible();
        }


        // With no list the layout is only initialised and no load starts.
        if(PullList == null){
            //Just init view
        }else {
            // An inverted list opens at its newest end: its bar works the other way round.
            if(ATBar!=null && (VIEW_FLAG & FLAG_INVERT_LIST) == FLAG_INVERT_LIST) ATBar.Invert = true;
            // The listener shows the pull-to-update hint the first time the list sits at its first
            // row with items loaded, e.g. firstVisibleItem 0 with totalItemCount 20.
            if(ATBar!=null)lib.setOnScroll(PullList, ATBar, new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if(!update_toast_show){
                        if(firstVisibleItem == 0 && totalItemCount!=0){
                            lib.showSuperTopToast(getActivity(), getString(R.string.pull_down_to_update));
                            update_toast_show = true;
                        }
                    }
                }
            });
            // The first load starts as soon as the list is wired.
            new LoadindThread();
            PullList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // The pull indicator is closed at once; the top bar's progress, if any, shows
                    // the load instead.
                    PullList.onRefreshComplete();
                    // A normal list reloads on pull down and appends on pull up; an inverted list
                    // swaps the two.
                    if((VIEW_FLAG & FLAG_INVERT_LIST) == FLAG_INVERT_LIST){
                        new AddLoadindThread();
                    }else{
                        new LoadindThread();
                    }
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    PullList.onRefreshComplete();
                    if((VIEW_FLAG & FLAG_INVERT_LIST) == FLAG_INVERT_LIST){
                        new LoadindThread();
                    }else{
                        new AddLoadindThread();
                    }
                }
            });
        }
        //Check emoji
        if((VIEW_FLAG & FLAG_EMOJI) == FLAG_EMOJI) {
            // Listeners are set only if the layout has the buttons; popup is created below in
            // initSmileView, before any click can reach it.
            if (aQuery.id(R.id.input_smiles_btn).isExist()) {
                aQuery.id(R.id.input_smiles_btn).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The two buttons swap, so only the one that switches to the other input
                        // is shown.
                        aQuery.id(R.id.input_smiles_btn).gone();
                        aQuery.id(R.id.input_open_keyboard).visible();
                        if (!popup.isShowing()) {
                            popup.showAtBottom();
                        }
                    }
                });
            }

            if (aQuery.id(R.id.input_open_keyboard).isExist()) {
                aQuery.id(R.id.input_open_keyboard).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The reverse of the smiles button: the keyboard button hides itself and
                        // closes the popup.
                        aQuery.id(R.id.input_smiles_btn).visible();
                        aQuery.id(R.id.input_open_keyboard).gone();
                        if (popup.isShowing()) {
                            popup.dismiss();
                        }
                    }
                });
            }

            /****
             Init smiles view
             *****/
            initSmileView(VIEW_FLAG);
        }else{
            //Lock smiles button
            aQuery.id(R.id.input_smiles_btn).gone();
        }
    }

    /**
     * Needs PullList set, i.e. a list id given to Setparams. A non-null list adapter is taken to
     * be a HeaderViewListAdapter, which ListView uses when headers or footers exist, and the
     * subclass's own adapter is unwrapped from it; null is returned when none is set.
     */
    public BaseAdapter getAdapter(){
        BaseAdapter adapter;
        if(PullList.getRefreshableView() == null){
            adapter = null;
        }else{
            if(PullList.getRefreshableView().getAdapter() == null){
                adapter = null;
            }else{
                HeaderViewListAdapter HL = (HeaderViewListAdapter)PullList.getRefreshableView().getAdapter();
                adapter = (BaseAdapter)HL.getWrappedAdapter();
            }
        }
        return adapter;
    }

    public ListView getRefreshableView(){
        return PullList.getRefreshableView();
    }

    /**
     * Full load: creating it with new is enough, since the constructor starts it; if a load is
     * already running, the new object does nothing.
     */
    public class LoadindThread extends Thread {
        public LoadindThread() {
            // A daemon thread, so a pending load does not keep the process alive.
            setDaemon(true);
            if(in_load){
                //Do nothing
            }else{
                // Set on the creating thread before start, so a second request right after is
                // dropped.
                in_load = true;
                if(ATBar!=null)ATBar.showProgress(in_load);
                start();
                //Run initViews in its own background thread
                Thread TH = new Thread(){
                    @Override
                    public void run() {
                        initViews();
                        super.run();
                    }
                };
                TH.setDaemon(true);
                TH.start();
            }
        }
        @Override
        public void run() {
            try {
                // A detached fragment skips both the load and the UI update.
                if(getActivity()!=null){
                    LoadingItemsInThread();
                }
                if(getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Apply interface
                            ApplyLoading();
                            // Cleared after ApplyLoading, on the UI thread, which then hides the
                            // bar's progress.
                            in_load = false;
                            if(ATBar!=null)ATBar.showProgress(in_load);
                        }
                    });
                }
                PostLoadingItemsInThread();
            } catch (Exception e) {
                e.printStackTrace();
                // Without an activity nothing can be posted, so the error only goes to the log.
                if(getActivity()==null){
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        in_load = false;
                        if(ATBar!=null)ATBar.showProgress(in_load);
                        // The flag is cleared before LoadingError, so the error handler can start
                        // a new load.
                        LoadingError();
                    }
                });
            }
            super.run();
        }
    }
    /**
     * Append load: same guard and self-start as LoadindThread, but it calls
     * MoreLoadingItemsInThread with no activity check first and has no initViews step.
     */
    public class AddLoadindThread extends Thread {
        public AddLoadindThread() {
            setDaemon(true);
            if(in_load){
                //Do nothing
            }else{
                in_load = true;
                if(ATBar!=null)ATBar.showProgress(in_load);
                start();
            }
        }
        @Override
        public void run() {
            try {
                MoreLoadingItemsInThread();
                if(getActivity()==null){
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before ApplyMoreLoading, unlike in the full load.
                        in_load = false;
                        if(ATBar!=null)ATBar.showProgress(in_load);
                        ApplyMoreLoading();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                if(getActivity()==null){
                    return;
                }
                // On failure only the progress is hidden; LoadingError is not called.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        in_load = false;
                        if(ATBar!=null)ATBar.showProgress(in_load);
                    }
                });
            }
            super.run();
        }
    }

    /**
     * Created only by the send click; like the loaders, it starts itself unless a send is already
     * running.
     */
    public class SendingThread extends Thread {
        SendingThread() {
            setDaemon(true);
            if(in_send){
                //Do nothing
            }else{
                in_send = true;
                start();
            }
        }
        @Override
        public void run() {
            try {
                // Pauses 200 ms before sending, but only when the fragment has an activity.
                if(getActivity()!=null){
                    synchronized (this){
                        sleep(200);
                    }
                }
                // Text, attachments and both checkboxes are read at this point, not at click time.
                SendInThread(
                        edit_to_send.getText().toString(),
                        atb,
                        aQuery.id(R.id.input_check_from_group).isChecked(),
                        aQuery.id(R.id.input_sign).isChecked(),
                        0
                );
                if(getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Apply interface
                            in_send = false;
                            // Success shows 100, and after 700 ms the button returns to 0 and
                            // OnSendOk runs; the input and attachments are cleared at once.
                            send.setProgress(100);
                            send.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    send.setProgress(0);
                                    OnSendOk();
                                }
                            }, 700);
                            atb.clearArray();
                            edit_to_send.setText("");
                        }
                    });
                }
            } catch (Exception e) {
                // On failure the flag is cleared here at once, on the background thread, and the
                // input is kept for another try.
                in_send = false;
                e.printStackTrace();
                if(getActivity()==null){
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Apply interface
                        send.setProgress(-1);
                        // -1 shows failure for 700 ms before the button goes back to 0.
                        send.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                send.setProgress(0);
                            }
                        }, 700);
                    }
                });
            }
            super.run();
        }
    }


    /**
     * Called from Setparams only when FLAG_EMOJI is set, so popup stays null otherwise.
     */
    private void initSmileView(int VIEW_FLAG) {
        popup = new EmojiconsPopup(vi, getActivity());

        popup.setSizeForSoftKeyboard();

        // Here the theme attributes give resource ids, which getColor turns into colours.
        popup.setColors(getResources().getColor(lib.getIntFromTheme(vi.getContext(), R.attr.global_background)),
                getResources().getColor(lib.getIntFromTheme(vi.getContext(), R.attr.head_text_color)),
                getResources().getColor(lib.getIntFromTheme(vi.getContext(), R.attr.global_background_week)));

        //On emoji clicked, add it to edittext
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                // Emoji are appended at the end of the text, not at the cursor.
                edit_to_send.append(emojicon.getEmoji());
            }

            @Override
            public void onStickerClicked(final int id) {
                // The same flow as SmileSendThread: record the sticker as "s" plus its id, send
                // it, then reload the list on the UI thread.
                Thread TH = new Thread(){
                    @Override
                    public void run() {
                        try {
                            if(getActivity()==null){
                                return;
                            }
                            SamplePagerAdapter.addPopSmile(getActivity(),"s"+id);
                            SendStickerInThread(id);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new LoadindThread();
                                }
                            });
                        } catch (Exception e) {
                            if(e==null){
                                return;
                            }
                            e.printStackTrace();
                            if(e.getMessage()==null){
                                return;
                            }
                            // Only this server message gets an alert; other errors are just
                            // logged.
                            if(e.getMessage().contains("this sticker is not available")){
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        lib.showAlertDialogOK(getActivity(),"Ошибка отправки","Стикеры не доступны");
                                    }
                                });
                            }
                        }
                        super.run();
                    }
                };
                TH.setDaemon(true);
                TH.start();
            }
        });

        //On backspace clicked, emulate the KEYCODE_DEL key event
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // A key-down KEYCODE_DEL sent to the box deletes text as the keyboard's own key
                // would.
                KeyEvent event = new KeyEvent(
                        0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                edit_to_send.dispatchKeyEvent(event);
            }
        });

        //Switch the smiles/keyboard buttons when the soft keyboard opens or closes
        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(int keyBoardHeight) {
                // With the keyboard open, the smiles button (if the layout has it) is shown and
                // the keyboard button hidden.
                if(aQuery.id(R.id.input_smiles_btn).isExist()){
                    aQuery.id(R.id.input_smiles_btn).visible();
                    aQuery.id(R.id.input_open_keyboard).gone();
                }
            }

            @Override
            public void onKeyboardClose() {
                // With the keyboard closed, both buttons are hidden and the popup is closed.
                aQuery.id(R.id.input_smiles_btn).gone();
                aQuery.id(R.id.input_open_keyboard).gone();
                if(popup.isShowing())
                    popup.dismiss();
            }
        });

        // Stickers load only with FLAG_STICK; the popup is told the result either way.
        boolean load_sticks = false;
        if((VIEW_FLAG & FLAG_STICK) == FLAG_STICK){
            load_sticks = true;
        }
        popup.setLoadScick(load_sticks);
        if(load_sticks){
            Thread TH = new Thread(){
                @Override
                public void run() {
                    try {
                        if(getActivity()==null){
                            return;
                        }
                        // Sticker stores are fetched off the UI thread and handed to the popup on
                        // it.
                        final ArrayList<stickersList> ASL = ManagerAPI.api(getActivity()).getStores();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                popup.setStickerList(ASL);
                            }});
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(getActivity()==null){
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed fetch turns sticker loading off in the popup.
                                popup.setLoadScick(false);
                            }});
                    }
                    super.run();
                }
            };
            TH.setDaemon(true);
            TH.start();
        }
    }

}
