/*
 * Shows a one-to-one chat with a single companion: it finds the companion id, loads the message
 * history and the companion's profile on a worker thread, and binds them to a pull-to-refresh list
 * through a DialogAdapter. The fields dial (messages, newest first), DA (the adapter), compan and
 * _compan are shared by the loading hooks, the send path and the event handler.
 * PostLoadingItemsInThread saves the dialog offline under the key "<accountId>Dialog_with_<uid>",
 * and LoadingError reads that same key back when loading fails. Sending puts a local placeholder
 * in the list first, then calls the API and broadcasts the result through RecipientsManager. The
 * fragment is registered with RecipientsManager from onCreateView until onDestroy, and send()
 * reacts to read, new-message and typing events.
 */
package com.sydatec.vk.fragmentsL;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sydatec.vk.adapters.DialogAdapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.interfaces.Recipient;
import com.sydatec.vk.interfaces.SendingFragment;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.attachment_button;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.lib.offline_worker;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Attachment;
import vk.api.Audio;
import vk.api.Document;
import vk.api.KException;
import vk.api.LastActivity;
import vk.api.Message;
import vk.api.Photo;
import vk.api.User;
import vk.api.Video;
import vk.api.WallMessage;

public class L_S_FragmentComunication extends SendingFragment implements Recipient{

    /**
     * Static, so one throttle covers every instance: while true, no further typing notice is sent,
     * and a Handler clears it 7000 ms after it was set.
     */
    static boolean typing_send = false;
    /**
     * Companion user id, taken from the bundle key "User" or copied from compan.uid once the
     * profile is loaded; when null, onCreateView skips the typing and attachment setup.
     */
    public Long _compan;
    /**
     * Companion profile, fetched in LoadingItemsInThread, refreshed in MoreLoadingItemsInThread or
     * restored in LoadingError; while null, send() and SendInThread return without doing anything.
     */
    public User compan;
    /**
     * Only ApplyLoading reads this; when it is non-null, its last_seen takes precedence over the
     * profile's value in the header.
     */
    LastActivity LA = null;

    boolean neverShow = true;
    /**
     * True between onResume and onPause; the text watcher starts its mark-as-read thread only
     * while this is true.
     */
    boolean active = true;

    @Override
    public void onResume() {
        active = true;
        super.onResume();

    }

    @Override
    public void onDestroy() {
        // Pairs with Reg() in onCreateView, so RecipientsManager stops calling send() on a
        // destroyed fragment.
        UnReg();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        active = false;
        super.onPause();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final int FLAG = 1048849;

        Bundle bundle = null;

        /*************** Search Bundle *************/
        if(bundle == null && savedInstanceState!=null && savedInstanceState.containsKey("User")) {
            // bundle is still null at this point, so the order of preference is saved state that
            // holds a companion id, then fragment arguments, then the activity's intent extras.
            bundle = savedInstanceState;
        } else if(bundle==null && getArguments()!=null) {
            bundle = getArguments();
        } else if(bundle==null) {
            bundle = getActivity().getIntent().getExtras();
        }
        /*****************************************/

        if(bundle!=null) {
            if(bundle.containsKey("User")) {
                // getLong returns a primitive, which is boxed into _compan; if the key is absent,
                // _compan keeps its previous value.
                _compan = bundle.getLong("User");
            }

            // Notification ids are the companion id narrowed to int, so opening this chat
            // dismisses that companion's notification; for example, companion 5 cancels
            // notification 5.
            NotificationManager notificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if(_compan!=null)
                notificationManager.cancel((int)(long)_compan);
        }

        long current,end,res;
        current = System.currentTimeMillis();
        // Called before registration and before any view lookup below, which all use the layout
        // set up here.
        Setparams(inflater, R.layout.l_fragment_communication, R.id.communList,FLAG);

        // Registering here means events can arrive before the history loads; send() guards against
        // this by returning while aQuery or compan is null.
        Reg();

        end = System.currentTimeMillis();

        res = end - current;

        aQuery.id(R.id.input_add_attach).getView().setContentDescription("desc");

        int color = lib.getIntFromTheme(getActivity(),R.attr.ic_share);
        lib.applyColorFilter(getActivity(), color, R.attr.head_text_color);

        color = lib.getIntFromTheme(getActivity(),R.attr.ic_trash);
        lib.applyColorFilter(getActivity(), color, R.attr.head_text_color);

        // This header is one of the non-message rows that MoreLoadingItemsInThread and
        // ApplyMoreLoading count through getCount().
        PullList.getRefreshableView().addHeaderView(inflater.inflate(R.layout.empty_header, null));


        // Without a companion id there is no one to type to or attach for, so the view is returned
        // without the text watcher or the attachment setup.
        if (_compan == null)
            return vi;

        /***** Устанавливаем слушатель на набраемый текс ****/
        SetTypping();

        SetAttachButton(bundle);


        /*************************************************/
        return vi;
    }

    /**
     * Resets the attachment button to type 0 and ties it to the activity, then pre-attaches
     * whatever the bundle carries under the keys Photo, Video, Audio, Wall, doc and ArrayMessages.
     * Each key is checked on its own, so several kinds can be attached at once. A null bundle
     * leaves only the reset.
     */
    private void SetAttachButton(Bundle bundle) {
        atb.CurrentType = 0;
        atb.setActivity(getActivity());

        if(bundle == null) return;

        if (bundle.containsKey("Photo")) {
            Photo photo = (Photo) bundle.getSerializable("Photo");
            atb.AddPhoto(photo);
        }
        if (bundle.containsKey("Video")) {
            Video video = (Video) bundle.getSerializable("Video");
            atb.AddVideo(video);
        }
        if (bundle.containsKey("Audio")) {
            Audio audio = (Audio) bundle.getSerializable("Audio");
            atb.AddAudio(audio);
        }
        if (bundle.containsKey("Wall")) {
            WallMessage wallMessage = (WallMessage) bundle.getSerializable("Wall");
            atb.AddWall(wallMessage);
        }
        if (bundle.containsKey("doc")) {

            Document document = (Document) bundle.getSerializable("doc");
            atb.AddDoc(document);
        }
        if(bundle.containsKey("ArrayMessages")) {
            // Unchecked cast: the value must be an ArrayList of message ids, otherwise reading it
            // later throws ClassCastException.
            ArrayList<Long> Messages = (ArrayList<Long>)bundle.getSerializable("ArrayMessages");
            atb.AddMessages(Messages);
        }



    }

    /**
     * On every text change, two background jobs may start: one marks the companion's unread
     * incoming messages as read, and one sends a typing notice for _compan when typing_send is
     * false.
     */
    private void SetTypping() {

        edit_to_send.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Collects the ids of incoming messages whose read_state decodes to 0; read_state
                // and mid are strings, so a null or non-numeric value throws on the UI thread.
                ArrayList<Long> MI = new ArrayList<Long>();// mids messages

                // dial stays null until the first history load, so typing before then marks
                // nothing and sends no typing notice.
                if(dial == null)
                    return;

                for(int i=0;i<dial.size();i++){
                    if(Integer.decode(dial.get(i).read_state) == 0 && dial.get(i).is_out==false){
                        MI.add(Long.decode(dial.get(i).mid));
                    }
                }

                // Marking uses the main screen instance as its context, so nothing is marked when
                // that instance is gone; the check is repeated inside the thread because it can
                // vanish meanwhile.
                if(ActivityMainScreen._instance==null)
                    return;

                if(MI.size()!=0) {
                    Thread TH = new Thread() {
                      public void run() {
                          try {
                              if(ActivityMainScreen._instance!=null)
                                ManagerAPI.api(ActivityMainScreen._instance).markAsNewOrAsRead(MI,true);
                          }catch (Exception E) {
                              E.printStackTrace();
                          }
                      }
                    };
                    TH.setDaemon(true);

                    // While the fragment is paused, the thread is built but never started.
                    if(active)
                        TH.start();
                    }

                if(typing_send == false){
                    Thread TH = new Thread(){
                        public void run() {
                            try {
                                if(getActivity() == null)
                                    return;

                                // Runs off the UI thread because it is a network call;
                                // getActivity() is checked before and after it because the
                                // fragment can detach while the call blocks.
                                ManagerAPI.api(getActivity()).setMessageActivity(_compan,null,true);

                                if(getActivity() == null)
                                    return;

                                // The flag and timer are set on the UI thread because new
                                // Handler() binds to the calling thread's looper, and this worker
                                // thread has none. If the flag is set at time t, it is cleared at
                                // t+7000 ms.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        typing_send = true;

                                        Handler H = new Handler();

                                        H.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                typing_send = false;
                                            }
                                        }, 7000);
                                    }
                                });

                                // Unless the OFFLINE_WORK_APP setting is on (it defaults to
                                // false), typing also marks the account as online.
                                if(Settings.getrSet(getActivity(),"OFFLINE_WORK_APP",false) == false)
                                    ManagerAPI.api(getActivity()).setOnlineMe();

                            }catch (Exception e) {
                                e.printStackTrace();
                            }


                            super.run();
                        }
                    };

                    TH.setDaemon(true);
                    TH.start();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {


            }
        });
    }


    /************************ Override ***************************/

    ArrayList<Message> dial = null;

    /**
     * Builds an outgoing Message and posts it to the UI thread as a placeholder at index 0 of
     * dial, clearing the input and the attachments there. It then sends through the API on the
     * calling thread and broadcasts event 14 with the message and the companion. If any attachment
     * strings were sent, it creates a LoadindThread. It returns early when the activity or compan
     * is null.
     */
    @Override
    public void SendInThread(String text_to_send,  attachment_button attachmentButton,boolean from_group, boolean sign, long timeToPost) throws KException, IOException, JSONException {

        final Message m = new Message();

        m.body = text_to_send;
        m.BodySequence = lib.smileText(getActivity(), text_to_send, null);

        m.attachments = attachmentButton.getAttachOnly();

        if(getActivity() == null || compan == null)
            return;

        m.uid = compan.uid;
        // Unix seconds as a string; for example, 12345678 ms becomes "12345".
        m.date = ""+System.currentTimeMillis()/1000;
        m.is_out = true;
        // A null mid marks this entry as the local placeholder. The next outgoing-message event in
        // send() removes the first entry whose mid is null.
        m.mid = null;
        m.read_state="0";
        m.SenderID = Constants._account.getID(getActivity());
        m.Send_state = Message.STATE_IN_SEND;

        // Nothing is sent or shown when both the text and the attachment list are empty.
        if(!((m.body.length() == 0)&&(m.attachments.size() == 0))) {

                // The pair (message, companion) in this order is the payload of event 14.
                final ArrayList<Object> AO = new ArrayList<Object>();
                AO.add(m);
                AO.add(compan);

                if(dial==null)
                    dial = new ArrayList<Message>();

                ArrayList<Long> mids = new ArrayList<Long>();
                ArrayList<Attachment> ar = attachmentButton.getAttachOnly();

                // When an attachment has type "messageArray", its ids become the forwarded message
                // ids; if there are several such attachments, the last one wins.
                for(int i=0;i<ar.size();i++){
                    if(ar.get(i).type.equals("messageArray")){
                        mids = new ArrayList<Long>(ar.get(i).messages);
                    }
                }

                ArrayList<String> a = new ArrayList<String>(attachmentButton.getAttachmentArray());
                // An empty attachment list is passed as null, and the null also skips the reload
                // at the end.
                if(a.size()==0)
                    a = null;

                final String text = text_to_send;

                if(getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // dial is changed on the UI thread, the same thread on which the adapter
                        // reads it.
                        dial.add(0,m);

                        if(getActivity()==null)
                            return;

                        NotificationManager notificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                        if(_compan!=null)
                            notificationManager.cancel((int)(long)_compan);

                        attachmentButton.clearArray();

                        edit_to_send.setText("");

                        DialogAdapter DA = (DialogAdapter)getAdapter();
                        if(DA == null)
                            return;

                        DA.updateListMessage(dial);

                                // Jumps to position dial.size(), and on API 14 or later scrolls
                                // further by the height of the child at that position, converted
                                // through DPtoPixel.
                                getRefreshableView().setSelection(dial.size());
                                View lastChild = getRefreshableView().getChildAt(dial.size());

                                if(Build.VERSION.SDK_INT >=14 && lastChild != null) {
                                    getRefreshableView().setScrollY(getRefreshableView().getScrollY()+lib.DPtoPixel(getActivity(),lastChild.getHeight()));
                                }
                    }
                });


                if(getActivity()==null)
                    return;

                // Blocking network call on the calling thread, so this method must not run on the
                // UI thread; the text, the attachment strings and the forwarded ids are all passed
                // here.
                m.mid = ManagerAPI.api(getActivity()).sendMessage(_compan, 0L, text, "", "0", a, mids, "", "", "", "");
                m.mid = null;

                if(getActivity()==null)
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Event 14 is delivered on the UI thread to every registered recipient.
                        RecipientsManager.getInstance().SendToRecipient(14, AO);
                    }
                });

                if(a!=null) {
                        if(a.size()>0) {

                            if(getActivity()!=null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A LoadindThread is created only when at least one
                                        // attachment string was sent.
                                        new LoadindThread();
                                    }
                                });
                            }
                        }
                }

        }
    }

    @Override
    public void Presend(String text_to_send, attachment_button attachmentButton) {

    }

    /**
     * Pool of pre-inflated message rows, filled with ten rows in initViews and handed to the
     * adapter through setView; the first adapter build waits until it holds ten.
     */
    ArrayList<View> ViewForAdapter = new ArrayList<View>();

    @Override
    public void initViews() {
        if(getActivity()==null)
            return;

            long current = System.currentTimeMillis();
            LayoutInflater infl = LayoutInflater.from(getActivity());

            for(int i=0;i<10;i++) {
                ViewForAdapter.add(infl.inflate(R.layout.llay_lite_message, null));
            }

            long end = System.currentTimeMillis();

            long res = end-current;
            Log.e("создание ",""+res);


        super.initViews();
    }

    /**
     * Fetches the profile if it is missing, loads the newest 30 messages at offset 0, and prepends
     * failed sends stored under "<uid>_ERROR_MESSAGE". It then either builds the adapter or
     * re-initialises the existing one on the UI thread.
     */
    @Override
    public void LoadingItemsInThread() throws KException, IOException, JSONException {
        ArrayList<Message> AM = new ArrayList<Message>();

        if(compan == null) {
            ArrayList<String> L = new ArrayList<String>();
            L.add(_compan.toString());
            // Only a reply with exactly one profile is accepted; otherwise compan stays null.
            ArrayList<User> A = new ArrayList<User>(ManagerAPI.api(getActivity()).getProfiles(L, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50",""));
            if (A.size() == 1) {
                compan = A.get(0);
            }
        }

        // When only the profile is known, the id is copied from it.
        if(_compan == null){
            if(compan != null)
                _compan = compan.uid;
            Log.v("","_compan is null");
        }

        if(Constants._account == null)
            Log.v("","Constants._account is null");

        AM =  ManagerAPI.api(getActivity()).getMessagesHistory(_compan,0L,Constants._account.user_id,0L,30);

        if(AM == null)
            Log.v("","ArrayList<Message> is null");

        dial = new ArrayList<Message>(AM);

        if(_compan!=null) {
            // Each stored message is inserted at index 0, so the stored list ends up reversed in
            // front of the history; for example, stored [x, y] gives [y, x, history...].
            ArrayList<Message> nrm = offline_worker.get_not_recived_message(getActivity(),_compan+"_ERROR_MESSAGE");
            for(int i=0;i<nrm.size();i++){
                dial.add(0,nrm.get(i));
            }
        }

        boolean newCreate = false;

        // The first load builds the adapter here on the worker thread; later loads reuse it, so
        // its identity is kept across refreshes.
        if(DA == null) {
            newCreate = true;
            DA = new DialogAdapter(getActivity(),dial,compan);
        } else {
            // The list reads the adapter on the UI thread, so its rows are replaced there too.
            final ArrayList<Message> rows = dial;
            final User companion = compan;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DA.init(rows, companion);
                }
            });
        }

        // The row pool is handed over on every load, not only on the first one.
        DA.setView(ViewForAdapter);

        if(newCreate==true) {
            // The rows are built on another thread; the wait must read the list afresh.
            while (ViewForAdapter.size() != 10) {
                Thread.yield();
            }
        }


        Log.e("","вышел из потока");

    }

    /**
     * Marks the companion's unread incoming messages as read, blocking this thread, then saves
     * dial and compan offline under "<accountId>Dialog_with_<uid>", the key that LoadingError
     * reads back.
     */
    @Override
    public void PostLoadingItemsInThread() throws KException, IOException, JSONException {
        ArrayList<User> A = new ArrayList<User>();
        A.add(compan);

        ArrayList<Long> MI = new ArrayList<Long>();// mids messages

        for(int i=0;i<dial.size();i++){
            if(Integer.decode(dial.get(i).read_state) == 0 && dial.get(i).is_out==false){
                MI.add(Long.decode(dial.get(i).mid));
            }
        }

        if(ActivityMainScreen._instance==null)
            return;

        if(MI.size()!=0)
            ManagerAPI.api(getActivity()).markAsNewOrAsRead(MI,true);

        offline_worker.saveOfflineMessage(ActivityMainScreen._instance, Constants._account.getID(ActivityMainScreen._instance)+"Dialog_with_"+compan.uid,dial,A);

        super.PostLoadingItemsInThread();
    }

    /**
     * Shared between the worker thread and the UI; ApplyLoading creates it when no load has built
     * it yet, for example after LoadingError.
     */
    DialogAdapter DA = null;

    @Override
    public void ApplyLoading() {
        if(getActivity()==null)
            return;

        PullList.setMode(PullToRefreshBase.Mode.BOTH);

        if(DA == null)
            DA = new DialogAdapter(getActivity(),dial,compan);

        DA.set(aQuery);

        PullList.setAdapter(DA);
        PullList.getRefreshableView().setSelection(dial.size());
        PullList.setEmptyView(lib.getEmptyTextView(getActivity(),getString(R.string.message_histoty_in_here)));
        DA.SetEmptyText(getString(R.string.message_histoty_in_here));

                    View lastChild = PullList.getRefreshableView().getChildAt(dial.size());

                    if (Build.VERSION.SDK_INT >= 14 && lastChild != null)
                        PullList.getRefreshableView().setScrollY(PullList.getRefreshableView().getScrollY() + lib.DPtoPixel(getActivity(), lastChild.getHeight()));


        PullList.onRefreshComplete();

        Thread TH = new Thread() {
            public void run() {
                if(getActivity() == null)
                    return;

                // Counts incoming messages whose read_state is exactly "0"; three incoming with
                // "0" and one with "1" gives 3, and a count above zero is broadcast as event 12.
                Integer size = 0;
                for(int i=0;i<dial.size();i++)if(dial.get(i).is_out == false)
                    if(dial.get(i).read_state.compareTo("0")==0)
                        size++;
                final int sizef = size;

                if(getActivity()==null)
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loading indicator is hidden before the null checks, so it disappears
                        // even when no profile was loaded.
                        aQuery.id(R.id.commun_load_ind).gone();

                        if (compan == null || aQuery == null || getActivity() == null)
                            return;

                        aQuery.id(R.id.commun_title).text(lib.getNameFromUser(compan));

                        if(LA != null && compan.last_seen != 0L)
                            compan.last_seen = LA.last_seen;

                        // Online shows the online text, a last_seen of 0 shows nothing, and any
                        // other value shows the formatted time.
                        if (compan.online == true)
                            aQuery.id(R.id.commun_lastseen).text(getString(R.string.online_text));
                        else
                        if(compan.last_seen == 0L)
                                aQuery.id(R.id.commun_lastseen).text("");
                        else
                                aQuery.id(R.id.commun_lastseen).text(lib.getDataFrom(getActivity(), compan.last_seen,true));

                        aQuery.id(R.id.commun_title).text(lib.getNameFromUser(compan));

                        // This second pass decides the final text: when the companion is offline
                        // and LA is non-null, LA.last_seen replaces what was written above.
                        if (compan.online)
                            aQuery.id(R.id.commun_lastseen).text(R.string.online_text);
                        else {

                            if (LA != null)
                                 aQuery.id(R.id.commun_lastseen).text(lib.getDataFrom(getActivity(), LA.last_seen, true));
                        }

                        if (sizef > 0)
                            RecipientsManager.getInstance().SendToRecipient(12, sizef);
                    }
                });
                super.run();
            }
        };
        TH.setDaemon(true);
        TH.start();
    }

    @Override
    public void LoadingError() {
        ArrayList<User> A = offline_worker.getOfflineUserList(getActivity(),Constants._account.getID(getActivity())+"Dialog_with_"+_compan);
        if(A.size() != 0 && A.size() == 1)
            compan = A.get(0);
        dial = offline_worker.getOfflineMessage(getActivity(),Constants._account.getID(getActivity())+"Dialog_with_"+_compan);
        if(getActivity()==null)
            return;
        ApplyLoading();
    }

    /**
     * Number of messages in the last older page fetched; 0 makes ApplyMoreLoading show the
     * no-more-history toast instead of updating the list.
     */
    private int lastPageSize = 0;

    @Override
    public void MoreLoadingItemsInThread() throws KException, IOException, JSONException {
        // getCount() includes the list's own header and footer views and the empty header added
        // in onCreateView, so subtracting 3 gives the number of messages already loaded.
        int pos = PullList.getRefreshableView().getCount() - 3;

        if(getActivity()==null)
            return;

        // Fetches the next 30 older messages, starting at the count already shown; for example, 33
        // rows gives offset 30. They are appended, because dial is ordered newest first.
        ArrayList<Message> diala = new ArrayList<Message>(ManagerAPI.api(getActivity()).getMessagesHistory(_compan,0L,Constants._account.user_id,(long)pos,30));
        dial.addAll(diala);
        lastPageSize = diala.size();

        ArrayList<String> L = new ArrayList<String>();
        L.add(_compan.toString());

        if (getActivity() != null) {

            // Refreshes the profile with a null field list; only a single-profile reply replaces
            // compan.
            ArrayList<User> A = new ArrayList<User>(ManagerAPI.api(getActivity()).getProfiles(L, null,""));
            if (A.size() == 1) {
                compan = A.get(0);
            }
        }
    }

    @Override
    public void ApplyMoreLoading() {
        // Measured before the adapter grows: for example, 33 rows gives oldPos 32, and after 30
        // more rows the selection becomes 63 - 32 = 31.
        int oldPos = PullList.getRefreshableView().getCount()-1;

        PullList.onRefreshComplete();

        if(lastPageSize!=0) {

            HeaderViewListAdapter MAA = (HeaderViewListAdapter) PullList.getRefreshableView().getAdapter();
            if(MAA!=null) {

                DialogAdapter DA = (DialogAdapter)MAA.getWrappedAdapter();
                if(DA!=null) {

                    // The full dial, not just the new page, is passed to the adapter.
                    DA.addM(dial);
                    PullList.getRefreshableView().setSelection(PullList.getRefreshableView().getCount()-oldPos);
                }
            }

        }else {
            Toast.makeText(getActivity(), getString(R.string.no_message_in_history), Toast.LENGTH_LONG).show();
        }

        PullList.onRefreshComplete();

    }

    @Override
    public void SendStickerInThread(int smileID) throws KException, IOException, JSONException {
        // Blocking API call on the calling thread that sends sticker smileID to the companion.
        ManagerAPI.api(getActivity()).SendSticker(smileID, _compan, null);
    }

    @Override
    public void send(int type, Object what) {
        if(aQuery== null || compan == null)
            return;

        // all messages of the listed users were read
        if(type == 22 && what instanceof Collection) {
            // Unchecked cast: the payload must be an ArrayList of user ids; any matching id makes
            // the adapter mark all messages as read.
            ArrayList<Long> USERS = (ArrayList<Long>)what;
            for(int i=0;i<USERS.size();i++) {
                if(compan.uid == USERS.get(i)) {

                    if(PullList == null || PullList.getChildCount()==0)
                        return;

                    if(PullList.getRefreshableView()!=null) {

                        HeaderViewListAdapter MAA = (HeaderViewListAdapter)PullList.getRefreshableView().getAdapter();
                        if(MAA!=null) {

                            DialogAdapter DA = (DialogAdapter)MAA.getWrappedAdapter();

                            DA.readAllMessage();
                        }
                    }
                }
            }
        }

        // a new message arrived
        if(type == 8 || type == 23) {


            // The payload is a list holding the message first and then a map of user id to User.
            ArrayList<Object> AO = (ArrayList<Object>) what;
            Message m = (Message) AO.get(0);

            if(m.uid != _compan)
               return;

            Map<Long, User> LU = (Map<Long, User>) AO.get(1);

            // Nothing is added until the list has child views.
            if(PullList == null || PullList.getChildCount()==0)
                return;

            if(PullList.getRefreshableView()!=null) {

                HeaderViewListAdapter MAA = (HeaderViewListAdapter)PullList.getRefreshableView().getAdapter();
                if(MAA!=null) {

                    DialogAdapter DA = (DialogAdapter)MAA.getWrappedAdapter();

                    /*********** Deleted messages with mid == null ******/

                    for(int i=0;i<dial.size();i++) {
                        // Only one placeholder is dropped per outgoing message, matching the
                        // single null-mid copy added by SendInThread.
                        if(Boolean.TRUE.equals(m.is_out) && dial.get(i).mid == null) {
                            dial.remove(i);
                            break;
                        }
                    }


                    /****************************************************/

                    for (int i = 0; i < dial.size(); i++) {
                        // A message whose mid is already in dial is dropped, so a repeated event
                        // for the same mid adds no second copy.
                        if (m.mid != null && dial.get(i).mid != null) {
                            if (dial.get(i).mid.equals(m.mid))
                                return;
                        }
                    }


                    // New messages go to index 0, keeping dial newest first.
                    dial.add(0,m);

                    if(DA!=null) {

                        // The adapter reports whether it took the message; only then is JustUpdate
                        // posted to the UI thread.
                        boolean added = DA.replaceNewMessage(m, LU);

                        if(getActivity() == null)
                            return;

                        if(added == true)
                            getActivity().runOnUiThread(JustUpdate);
                    }
                }
            }

            // The status line is refreshed from compan after each new message; a null online value
            // leaves it unchanged.
            if(compan.online != null) {
                if(compan.online)
                    aQuery.id(R.id.commun_lastseen).text(getString(R.string.online_text));
                else
                    aQuery.id(R.id.commun_lastseen).text(lib.getDataFrom(getActivity(), compan.last_seen,true));
            }
        }

        // list of users who are typing
        if(type == 11) {
            // The payload is the list of user ids currently typing. An empty list, or one without
            // the companion, shrinks the bar and restores the status line. Each id equal to
            // _compan enlarges the bar and shows the typing text with a fade; other ids rewrite
            // the status from compan.
            ArrayList<Long> AL = (ArrayList<Long>) what;

            if(AL != null) {
                boolean haveUser = false;
                for(int i=0;i<AL.size();i++) {
                    if(compan != null && compan.uid == AL.get(i))
                        haveUser = true;
                }

                if(AL.size() == 0 || !haveUser) {
                    ATBar.MakeMin();
                    if(compan != null && compan.online != null) {
                        if(compan.online)
                            aQuery.id(R.id.commun_lastseen).text(getString(R.string.online_text));
                        else
                            aQuery.id(R.id.commun_lastseen).text(lib.getDataFrom(getActivity(), compan.last_seen,true));
                    }
                }

                for(int i=0;i<AL.size();i++) {
                    if(_compan != null) {
                        if(_compan.longValue() == AL.get(i).longValue()) {
                            ATBar.MakeMax();
                            aQuery.id(R.id.commun_lastseen).text(getString(R.string.user_is_typing)).animate(R.anim.fadein);
                        } else if(compan != null && compan.online != null) {
                            if(compan.online)
                                aQuery.id(R.id.commun_lastseen).text(getString(R.string.online_text)).animate(R.anim.fadein);
                            else
                                aQuery.id(R.id.commun_lastseen).text(lib.getDataFrom(getActivity(), compan.last_seen,true)).animate(R.anim.fadein);
                        }
                    }
                }
            }
        }
    }


    /******** Recipient ********/

    @Override
    public void Reg() {
        RecipientsManager.getInstance().RegisterRecipient(this);
    }

    @Override
    public void UnReg() {
        RecipientsManager.getInstance().UnRegisterRecipient(this);
    }


    /**
     * Runs on the UI thread after the adapter accepts a new message: it redraws the rows and jumps
     * to position dial.size(). It returns early when the list has no children or no wrapped
     * adapter.
     */
    Runnable JustUpdate = new Runnable() {
        @Override
        public void run() {
            if(PullList.getChildCount()==0 || PullList.getRefreshableView()==null)
                return;

            HeaderViewListAdapter MAA = (HeaderViewListAdapter)PullList.getRefreshableView().getAdapter();
            if(MAA==null)
                return;

            DialogAdapter DA = (DialogAdapter)MAA.getWrappedAdapter();
            if(DA==null)
                return;

            DA.notifyDataSetChanged();

            if(PullList!=null && PullList.getRefreshableView()!=null && dial!=null)
                PullList.getRefreshableView().setSelection(dial.size());

            View lastChild = PullList.getRefreshableView().getChildAt(dial.size());

            if (Build.VERSION.SDK_INT >= 14) {

            }

        }
    };
}
