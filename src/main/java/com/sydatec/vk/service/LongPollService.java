/*
 * Runs a long-poll loop against the vk.api server and turns what it returns into UI updates and
 * status-bar notifications. onCreate starts one background HandlerThread, whose Handler runs two
 * Runnables. MainListenerRun starts a daemon thread for each poll round, and that thread posts the
 * next round when it finishes. RecipientListenerRun checks friend requests and unseen answers
 * about every 16 minutes. All results reach the screens through RecipientsManager.SendToRecipient
 * with a numeric code, each call posted through ActivityMainScreen.RunOnUiThreadMe. The poll
 * session (server, key, ts) lives in instance fields, and only one round of the chain runs at a
 * time.
 */
package com.sydatec.vk.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.fragmentsL.RLDialogFragment;
import com.sydatec.vk.gui.OnlineManager;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import vk.api.Api;
import vk.api.Message;
import vk.api.Notifications;
import vk.api.User;

/**
 * A started Service that no client can bind to. It implements Handler.Callback only to hand the
 * Handler a callback object.
 */
public class LongPollService extends Service  implements Handler.Callback {
    /**
     * Static, so the Runnables and onDestroy can reach the poll Handler. Each onCreate replaces it
     * with the Handler of a new HandlerThread.
     */
    public static Handler mHandler;
    /**
     * Set only while still null, so a later onCreate leaves the earlier instance here.
     * RecipientListenerRun and showNotification use it as their Context.
     */
    public static LongPollService sInstance;
    /**
     * Long-poll session fields, written by the poll thread: server and key come from
     * getLongPollServer.
     */
    private String server=null;
    private String key= null;
    /**
     * Zero means there is no session yet, so the next round fetches server, key and ts instead of
     * polling. A null poll reply sets it back to zero.
     */
    private Long ts= 0L;
    /**
     * Static and set in onCreate from the application context. Every notify and cancel in this
     * class goes through it.
     */
    static NotificationManager mNM;


    public static Map<Long, Integer> CountMap = new HashMap<Long, Integer>();

    /**
     * Looper of the HandlerThread made in onCreate; onDestroy quits it.
     */
    Looper mLooper;



    @Override
    public void onDestroy() {
        // This drops the runs still queued, and the looper ends, so a poll thread that has already
        // started posts its next run to nobody.
        if (mHandler!=null) {
            mHandler.removeCallbacks(MainListenerRun);
            mHandler.removeCallbacks(RecipientListenerRun);
            mLooper.quit();
        }
        super.onDestroy();
    }




    @Override
    public void onCreate() {
        if (sInstance == null) {
            sInstance = this;
        }
        // Both Runnables run on this one background thread, so a friend-request check and the
        // start of a poll round never overlap. The blocking long poll itself runs on a thread of
        // its own.
        final HandlerThread mainThread = new HandlerThread("LongPoll",
                Process.THREAD_PRIORITY_BACKGROUND);

        mainThread.start();
        mLooper = mainThread.getLooper();// Provide it to a common handler
        mHandler = new Handler(mLooper, this);
        mNM=(NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The 1 s and 8 s delays stagger the first poll round and the first request check.
        mHandler.postDelayed(MainListenerRun, 1000); // run after 1 sec
        mHandler.postDelayed(RecipientListenerRun, 8000); // run after 8 secs
        super.onCreate();
    }



    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTaskRemoved( Intent rootIntent){
        Log.e("FLAGX : ","1");
        // When the task is removed from recents, an alarm restarts this same service class one
        // second later.
        Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        // FLAG_ONE_SHOT lets this PendingIntent fire once. ELAPSED_REALTIME counts time since boot
        // and does not wake a sleeping device, so the restart can wait until the device wakes.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1,restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000,restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }



    @Override
    public IBinder onBind(Intent arg0) {
        // Null means binding is refused; the service only runs when started.
        return null;
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        // Returning false passes any message on to the Handler's own handling. Posted Runnables
        // skip this callback entirely.
        return false;
    }



    /**
     * Runs directly on the HandlerThread, so its blocking API calls stay off the UI thread. Every
     * path reposts it with the same delay, including after an exception.
     */
    Runnable RecipientListenerRun = new Runnable() {
        @Override
        public void run() {
            try {
                // With push notifications off, this skips the checks and looks again after the
                // usual delay, so they resume once push is turned back on.
                if(Settings.getrSet(LongPollService.sInstance,"_PUSH_NOTY_ENABLE", true)==false) {
                    mHandler.postDelayed(RecipientListenerRun, 1000000L); // run after about 16 minutes
                    return;
                }

                //Задача 1 - проверяем заявки
                final ArrayList<Object[]> req = ManagerAPI.api(LongPollService.sInstance).getRequestsFriends();
                // A null list skips both the update and the notification. An empty list still
                // sends code 2 with the empty list, but posts no notification.
                if(req!=null)
                    ActivityMainScreen.RunOnUiThreadMe(new Runnable() {
                        @Override
                        public void run() {
                            RecipientsManager.getInstance().SendToRecipient(2, req);
                            if(req.size()!=0)
                                createSimpleNoty(2, req.size());
                        }
                    });

                //Задача 2 - проверяем непросмотренные ответы
                final Notifications gnf = ManagerAPI.api(LongPollService.sInstance).getNotifications(null,0L,-1L,0,10, null);
                // Counts as new the notifications dated after last_viewed: dates 100, 200, 300
                // with last_viewed 150 give 2. A null or empty list sends nothing, not even a
                // zero. A null gnf throws and ends in the catch, which reposts.
                if(gnf.notifications!=null && gnf.notifications.size()!=0) {
                    int size_of_new = 0;
                    for(int i=0;i<gnf.notifications.size();i++) {
                        if(gnf.notifications.get(i).date>gnf.last_viewed)
                            size_of_new++;
                    }
                    // A final copy, so the UI-thread Runnable can read the count.
                    final int final_size = size_of_new;
                    ActivityMainScreen.RunOnUiThreadMe(new Runnable() {
                        @Override
                        public void run() {
                            RecipientsManager.getInstance().SendToRecipient(3, final_size);
                            if(final_size!=0)
                                createSimpleNoty(3, final_size);
                        }
                    });

                }



                mHandler.postDelayed(RecipientListenerRun, 1000000L); // run after about 16 minutes
            } catch (Exception e) {
                mHandler.postDelayed(RecipientListenerRun, 1000000L); // run after about 16 minutes
                e.printStackTrace();
            }

        }
    };

    /**
     * Runs on the HandlerThread but only restores the account, builds a fresh Api from its token
     * and user id, and starts a daemon thread for the round. The HandlerThread stays free for
     * RecipientListenerRun while the poll blocks.
     */
    Runnable MainListenerRun = new Runnable() {

        @Override
        public void run() {
            Constants._account.restore(LongPollService.this);

            final Api api = new Api(Constants._account.access_token, "" + Constants._account.user_id);
            // Kept in a local, so the round reposts to the Handler that was current when it
            // started.
            final Handler handler = mHandler;
            final Thread TH = new Thread() {
                @Override
                public void run() {
                    try {

                        // With ts at zero, the round only fetches a session: o[0] is the key, o[1]
                        // the server and o[2] the starting ts. The first real poll happens in the
                        // next round, 2 s later.
                        if(ts==0) {
                            Object[] o = api.getLongPollServer();
                            key = o[0].toString();
                            server = o[1].toString();
                            ts = (Long) o[2];
                            Log.v("SERVICE",""+String.valueOf(ts));
                        }
                        else {
                            // connectLongPoll blocks until the server answers. A null reply resets
                            // ts and posts the next round with no delay, so a new session is
                            // fetched at once. An empty list leaves ts as it is and polls again
                            // after 2 s.
                            final ArrayList<Object> O = api.connectLongPoll(server, key, ts);
                            if(O==null) {
                                ts=0L;
                                handler.postDelayed(MainListenerRun, 0);
                                return;
                            }
                            else if(O.size()!=0) {
                                final ArrayList<Long> online = (ArrayList<Long>) O.get(3);
                                final ArrayList<Long> offline= (ArrayList<Long>) O.get(4);
                                final ArrayList<Api.UserMessage> removed = (ArrayList<Api.UserMessage>) O.get(7);
                                // For each removed message whose mid appears in the open dialog's
                                // list, the latest message of that conversation is fetched as one
                                // history item for removed.uid and attached as rpm. If no history
                                // is left, no_more_history is set instead. All of this runs on the
                                // poll thread before code 29 goes out.
                                if(removed!=null && removed.size()!=0) {
                                    if(RLDialogFragment.ListOfMessage!=null) {
                                        for(int rinx=0;rinx<removed.size();rinx++) {


                                            // Each pass walks a copy, so changes the UI thread
                                            // makes to ListOfMessage during the network calls
                                            // cannot shift the indices being read.
                                            ArrayList<Message> tmp_message = new ArrayList<Message>(RLDialogFragment.ListOfMessage);
                                            if(tmp_message!=null && tmp_message.size()!=0) {
                                                for(int mix=0;mix<tmp_message.size();mix++) {
                                                    // The stored mid is a string and the removed one a
                                                    // number, so the number is turned into text before
                                                    // the case-insensitive compare.
                                                    if(tmp_message.get(mix).mid.equalsIgnoreCase(""+removed.get(rinx).mid)==true) {

                                                        ArrayList<Message> AM = ManagerAPI.api(LongPollService.sInstance).getMessagesHistory(removed.get(rinx).uid, 0L, Constants._account.getID(LongPollService.sInstance), 0L, 1);

                                                        if(AM.size()!=0)
                                                            removed.get(rinx).rpm = AM.get(0);
                                                        else
                                                            removed.get(rinx).no_more_history = true;
                                                    }
                                                }
                                            }

                                        }
                                    }
                                    ActivityMainScreen.RunOnUiThreadMe(new Runnable() {
                                        @Override
                                        public void run() {
                                            RecipientsManager.getInstance().SendToRecipient(29, removed);
                                        }
                                    });


                                }


                                // A null count skips code 1, but the online and offline ids still
                                // go to OnlineManager.
                                final Long count =  (Long) O.get(6);
                                ActivityMainScreen.RunOnUiThreadMe(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(count!=null)
                                            RecipientsManager.getInstance().SendToRecipient(1, count);
                                        OnlineManager.ShowOnline(ActivityMainScreen._instance, online);
                                        OnlineManager.ShowOffline(ActivityMainScreen._instance, offline);
                                        Log.v("","");
                                    }
                                });

                                // ts moves to the reply's value, so the next round asks only for
                                // events after it.
                                ts = (Long) O.get(0);
                                ArrayList<Message> MessageList = new ArrayList<Message>((ArrayList<Message>) O.get(1));

                                // The index-2 list is copied and sent with code 11 on every
                                // non-empty reply, even when the copy is empty.
                                final ArrayList<Long> tuping = new ArrayList<Long>((ArrayList<Long>) O.get(2));

                                ActivityMainScreen.RunOnUiThreadMe(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecipientsManager.getInstance().SendToRecipient(11,tuping);
                                    }
                                });

                                // Each message is prepared and its uid collected, so that one
                                // getProfiles call returns every sender. MP then maps a uid to its
                                // User for names and avatars.
                                if(MessageList.size()!=0) {
                                    ArrayList<String> AL = new ArrayList<String>();
                                    for (int k = 0; k < MessageList.size(); k++) {
                                        Message m = MessageList.get(k);
                                        // The poll's messages come without a sender (mine when
                                        // outgoing, else the peer or the chat's sender, m.uid) and
                                        // without the drawn body that the dialog shows.
                                        m.SenderID = m.is_out ? Constants._account.user_id : m.uid;
                                        m.BodySequence = lib.smileText(ActivityMainScreen._instance, m.body, null);
                                        AL.add("" + m.uid);
                                    }

                                    if (AL.size() != 0) {
                                        ArrayList<User> AU = new ArrayList<User>(api.getProfiles(AL, null, ""));
                                        Map<Long, User> MP = new HashMap<Long, User>();
                                        for (int k = 0; k < AU.size(); k++) MP.put(AU.get(k).uid, AU.get(k));

                                        // If IMA_NOTY_ENABLE is set, the notifications are built
                                        // from getMessagesDialogs(0, 1) instead of from the poll's
                                        // messages, with MP still taken from the poll senders. A
                                        // null value for the key throws while unboxing, and the
                                        // round retries after 12 s.
                                        boolean pish_alert_act = (Boolean) Settings.getTrigers(getApplicationContext()).get("IMA_NOTY_ENABLE");
                                        if(pish_alert_act==true) {
                                            final ArrayList<Long> loagArray = new ArrayList<Long>();
                                            for (int i = 0; i < MessageList.size(); i++)
                                                loagArray.add(Long.parseLong(MessageList.get(i).mid));

                                            MessageList = new ArrayList<Message>(ManagerAPI.api(LongPollService.sInstance).getMessagesDialogs(0l, 1));
                                            showNotification(MessageList, MP);
                                        }
                                        else
                                            showNotification(MessageList, MP);

                                    }
                                }



                                // The index-5 ids double as notification ids. Cancelling each one
                                // clears the notification that showNotification posted under a
                                // chat id or a sender uid with that value.
                                final ArrayList<Long> userMessageRead = (ArrayList<Long> )O.get(5);
                                if(userMessageRead.size()!=0) {
                                    ActivityMainScreen.RunOnUiThreadMe(new Runnable() {
                                        @Override
                                        public void run() {
                                            RecipientsManager.getInstance().SendToRecipient(22, userMessageRead);
                                            Context ctx = LongPollService.sInstance.getApplicationContext();
                                            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                                            for (int i=0;i<userMessageRead.size();i++)
                                                nm.cancel(userMessageRead.get(i).intValue());
                                        }
                                    });

                                }
                            }
                        }
                        // Every round that ends without an exception, including the session fetch
                        // and an empty reply, schedules the next one after 2 s. An exception waits
                        // 12 s and keeps the session as it is.
                        handler.postDelayed(MainListenerRun, 2000); // run after 2 seconds
                    } catch (Exception e) {
                        handler.postDelayed(MainListenerRun, 12000); // run after 12 seconds after errors
                        e.printStackTrace();
                    }

                }
            };
            // A new thread is made for each round; the Runnable returns at once after starting it.
            TH.setDaemon(true);
            TH.start();
        }
    };



    /**
     * Posts one summary notification: type 2 for friend requests, with the count put in through a
     * format string, or type 3 for unseen answers. Any other type posts nothing. A tap opens
     * ActivityMainScreen with intent_type set to the type.
     */
    private void createSimpleNoty(int type, int size) {
        String Text = "", Head = "";
        switch (type) {
            case 2:
                Text = String.format(getString(R.string.your_request_friend), size);
                Head = getString(R.string.fr_req);

                Intent in = new Intent(this, ActivityMainScreen.class);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                Bundle b = new Bundle();
                b.putInt("intent_type", type);
                in.putExtras(b);

                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code and
                // makes a new one, so the extras always match this call.
                PendingIntent contentIntent = PendingIntent.getActivity(this,
                        -type,
                        in,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(android.R.drawable.ic_dialog_info)
                                .setContentTitle(Head)
                                .setContentText(Text)
                                .setContentIntent(contentIntent);

                Notification n = mBuilder.build();
                // Each type posts under its own id (-type) and request code, so the friend
                // requests and the answers notices stand side by side.
                mNM.notify(-type, n);

                break;
            case 3:
                // The count is put in front of the string, so a size of 4 gives "4" directly
                // followed by the no_viewed_answ text.
                Text = ""+size+getString(R.string.no_viewed_answ);
                Head = getString(R.string.answ_and_comment);

                Intent in2 = new Intent(this, ActivityMainScreen.class);
                in2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                Bundle b2 = new Bundle();
                b2.putInt("intent_type", type);
                in2.putExtras(b2);

                PendingIntent contentIntent2 = PendingIntent.getActivity(this,
                        -type,
                        in2,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationCompat.Builder mBuilder2 =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(android.R.drawable.ic_dialog_info)
                                .setContentTitle(Head)
                                .setContentText(Text)
                                .setContentIntent(contentIntent2);

                Notification n2 = mBuilder2.build();
                mNM.notify(-type, n2);
                break;
        }


    }



    /**
     * Handles each message in turn. An incoming one goes to the UI with code 8 and, with push on,
     * to one notification per conversation. An outgoing one clears the notification under m.uid
     * and goes out with code 23. It runs on the poll thread, so avatar and photo downloads block
     * only that round.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showNotification(ArrayList<Message> messageList, Map<Long, User> mP)
    {

        for(int i=0;i<messageList.size();i++) {

            final Message m = messageList.get(i);
            // AO carries the message and the whole profile map as one payload for codes 8 and 23.
            final ArrayList<Object> AO = new ArrayList<Object>();
            AO.add(m);
            AO.add(mP);

            if (m.is_out==false) {

                // The notification under the sender's uid is cleared before a new one is built.
                mNM.cancel((int)m.uid);

                CharSequence text = m.body;

                // Incognito mode first replaces the body with a fixed string. After that, an empty
                // text falls back to you_message.
                boolean pish_incogn_mode = Settings.getrSet(getApplicationContext(), "PISH_INCOGN_MODE", false);

                if(pish_incogn_mode)
                    text = getString(R.string.message_to_you);
                if(text.length()==0)
                    text=getString(R.string.you_message);

                AQuery aq = new AQuery(sInstance);
                // The avatar comes from AQuery's cache if there, or else is downloaded from its
                // URL, and any failure leaves bit null. A found image is scaled to 56 dp square
                // and cropped by lib; if none is found, the system email icon is used.
                Bitmap bit = aq.getCachedImage(lib.getPhotoFromUserList(mP.get(m.uid), sInstance));
                if(bit==null)
                    try {
                        InputStream avatarStream = (InputStream)new URL(lib.getPhotoFromUserList(mP.get(m.uid), sInstance)).getContent();
                        try {
                            bit = BitmapFactory.decodeStream(avatarStream);
                        } finally {
                            avatarStream.close();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                if(bit!=null) {
                    bit = lib.getCroppedBitmap(Bitmap.createScaledBitmap(bit, lib.DPtoPixel(sInstance, 56), lib.DPtoPixel(sInstance, 56), true));
                }
                if(bit==null) bit = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_dialog_email);


                // Code 8 is sent before the push check, so open screens get the message even when
                // push notifications are off.
                ActivityMainScreen.RunOnUiThreadMe(new Runnable() {
                    @Override
                    public void run() {
                        RecipientsManager.getInstance().SendToRecipient(8, AO);
                    }
                });

                // With push off, this moves on to the next message, so the rest of the list still
                // gets code 8 or 23.
                if(Settings.getrSet(sInstance,"_PUSH_NOTY_ENABLE", true)==false)
                    continue;

                Intent in = new Intent(this, ActivityMainScreen.class);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                Bundle b = new Bundle();
                b.putInt("intent_type", 0);

                // A chat opens by CHAT_ID and a one-to-one dialog by USER_ID_A. Request codes:
                // chat 5 gives 2000000005 and a dialog with uid 123 gives 123, so chat 123 and
                // user 123 never share a PendingIntent.
                Long L = new Long(m.uid);
                if(m.chat_id!=null){
                    b.putLong("CHAT_ID", m.chat_id);
                }
                else
                    b.putLong("USER_ID_A", L);
                b.putBoolean("after", false);

                in.putExtras(b);

                // The badge number: unread_count when the message carries one, else 1.
                int numb = 1;
                if(m.unread_count!=null)
                    numb=m.unread_count;


                // Each dialog and chat has a request code of its own, so FLAG_UPDATE_CURRENT
                // rewrites only that conversation's PendingIntent.
                PendingIntent contentIntent = PendingIntent.getActivity(this,
                        m.chat_id != null ? 2000000000 + m.chat_id.intValue() : (int) m.uid, in, PendingIntent.FLAG_UPDATE_CURRENT);


                // Up to API 15 the plain builder is used. The sound is the default notification
                // tone unless the saved ringtone is something other than "default". The other
                // defaults come from Settings.getNotifi, and the light blinks white, 100 ms on and
                // 100 ms off.
                if(Build.VERSION.SDK_INT<=15) {
                    Notification.Builder nb = new Notification.Builder(this)
                            .setContentTitle(lib.getNameFromUser(mP.get(m.uid)))
                            .setContentText(text)
                            .setTicker(text)
                            .setContentIntent(contentIntent);
                    Uri notifications = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if(Settings.getRingtone(sInstance).compareTo("default")!=0)
                        notifications = Uri.parse(Settings.getRingtone(sInstance));
                    nb.setSound(notifications);
                    nb.setDefaults(Settings.getNotifi(this.getApplicationContext()));
                    nb.setLights(0xFFFFFFFF, 100, 100);
                    nb.setLargeIcon(bit);
                    nb.setSmallIcon(R.drawable.ic_income_message);
                    nb.setNumber(numb);

                    Notification noti = nb.getNotification();
                    // Lights and removal on tap are added to the built notification's flags here.
                    noti.flags |= Notification.FLAG_SHOW_LIGHTS;
                    noti.flags |= Notification.FLAG_AUTO_CANCEL;

                    // The id is the chat id for a chat, else the sender's uid, so a later message
                    // in the same conversation replaces this notification.
                    if(m.chat_id!=null)
                        mNM.notify(m.chat_id.intValue(), noti);
                    else
                        mNM.notify((int)m.uid, noti);
                }


                // From API 16 the expanded styles are used: a big picture when a photo can be
                // shown, else big text.
                if(Build.VERSION.SDK_INT>15) {

                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    boolean shown = false;
                    // Only a message whose first attachment is a photo can get the picture style.
                    // If one photo fails to download or decode, the next photo attachment is
                    // tried.
                    if(m.attachments!=null && m.attachments.size()!=0 && m.attachments.get(0).type.compareTo("photo")==0) {
                        for(int idx=0;idx<m.attachments.size();idx++)
                            if(m.attachments.get(idx).type.compareTo("photo")==0) {
                                Bitmap image = null;
                                try {
                                    // The URL chosen by getOptimalPhoto is downloaded on this
                                    // thread. The stream is closed even if decoding throws, and
                                    // any failure leaves image null.
                                    InputStream photoStream = (InputStream)new URL(lib.getOptimalPhoto(m.attachments.get(idx).photo)).getContent();
                                    try {
                                        image = BitmapFactory.decodeStream(photoStream);
                                    } finally {
                                        photoStream.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The first photo that decodes is shown, and the loop stops. If
                                // none decode, the big-text notification below is used.
                                if(image!=null) {

                                    Notification.Builder nb = new Notification.Builder(this)
                                            .setContentTitle(lib.getNameFromUser(mP.get(m.uid)))
                                            .setContentIntent(contentIntent)
                                            .setTicker(getString(R.string.image_to_you))
                                            .setContentText(text)
                                            .setSmallIcon(R.drawable.ic_income_message)
                                            .setNumber(numb)
                                            .setLargeIcon(bit)
                                            .setAutoCancel(true);
                                    // A ringtone of "default" turns on all default sound,
                                    // vibration and lights. Any other value is parsed as a sound
                                    // URI, and the other defaults come from Settings.getNotifi.
                                    if(Settings.getRingtone(sInstance).compareTo("default")==0)
                                        nb.setDefaults(Notification.DEFAULT_ALL);
                                    else {
                                        nb.setSound(Uri.parse(Settings.getRingtone(sInstance)));
                                        nb.setDefaults(Settings.getNotifi(this.getApplicationContext()));
                                    }

                                    Notification noti = new Notification.BigPictureStyle(nb).bigPicture(image).build();


                                    if(m.chat_id!=null)
                                        mNM.notify(m.chat_id.intValue(), noti);
                                    else
                                        mNM.notify((int)m.uid, noti);

                                    shown = true;
                                    break;
                                }
                            }
                    }
                    // The big-text style shows the whole text when the notification is expanded,
                    // while the ticker and collapsed line show the same text.
                    if(!shown) {
                        Notification.Builder nb = new Notification.Builder(this)
                                .setContentTitle(lib.getNameFromUser(mP.get(m.uid)))
                                .setContentIntent(contentIntent)
                                .setTicker(text)
                                .setContentText(text)
                                .setSmallIcon(R.drawable.ic_income_message)
                                .setNumber(numb)
                                .setLargeIcon(bit)
                                .setAutoCancel(true);
                        if(Settings.getRingtone(sInstance).compareTo("default")==0)
                            nb.setDefaults(Notification.DEFAULT_ALL);
                        else {
                            nb.setSound(Uri.parse(Settings.getRingtone(sInstance)));
                            nb.setDefaults(Settings.getNotifi(this.getApplicationContext()));
                        }

                        // Same ringtone and id rules as the picture branch, so either style
                        // replaces the conversation's earlier notification.
                        Notification noti = new Notification.BigTextStyle(nb).bigText(text).build();


                        if(m.chat_id!=null)
                            mNM.notify(m.chat_id.intValue(), noti);
                        else
                            mNM.notify((int)m.uid, noti);
                    }

                }
            }
            else {

                // An outgoing message clears the notification posted under its m.uid, and no new
                // notification is made for it.
                mNM.cancel((int)m.uid);


                ActivityMainScreen.RunOnUiThreadMe(new Runnable() {
                    @Override
                    public void run() {
                        // Code 23 carries the same message and profile map payload as code 8.
                        RecipientsManager.getInstance().SendToRecipient(23,
                                AO);
                    }
                });
            }
        }
    }
}
