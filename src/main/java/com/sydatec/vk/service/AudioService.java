/*
 * Plays a static playlist of Audio items through one shared MediaPlayer, driven by a background
 * HandlerThread whose handler runs the start, load, play/pause and progress messages. Callers fill
 * PlayArray and pick a position through static methods. setCurrentsong queues the item for
 * playback, or, when it has no URL, queues a thread that refetches it by id and then queues
 * playback. A notification mirrors the current track and sends toggle, next, previous and close
 * intents back to onStartCommand. Registered seek bars are refreshed each second, and playback
 * pauses on headset unplug and around phone calls, resuming after a call if it had been playing.
 */
package com.sydatec.vk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.SeekBar;

import com.sydatec.mifril.PlayerActivity;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.gui.audio_manager;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Random;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Audio;
import vk.api.KException;

@SuppressWarnings("deprecation")
public class AudioService extends Service implements OnCompletionListener, OnErrorListener, OnSharedPreferenceChangeListener, Callback {

    /**
     * Shared by all static helpers. It is created in onCreate and released and nulled in
     * onDestroy, which is why nearly every helper checks it for null.
     */
    private static MediaPlayer mMediaPlayer;
    /**
     * Becomes true only after prepare succeeds for the current item. Play/pause and seeking do
     * nothing until then.
     */
    private static boolean mMediaPlayerInitialized;

    /**
     * Set in onCreate and cleared in onDestroy. Static helpers reach the running service through
     * it.
     */
    public static AudioService sInstance;

    private AudioManager mAudioManager;
    public Receiver mReceiver;

    private NotificationManager mNotificationManager;
    Looper mLooper;
    Handler mHandler;

    private PendingIntent mNotificationAction;

    private static SharedPreferences sSettings;


    /**
     * Message codes handled by handleMessage on the playback thread.
     */
    private static final int PROGRESS_UPDATE = 1001;
    private static final int PROCESS_SONG = 1000;
    private static final int CALL_GO = 1002;
    private static final int NEED_LOAD = 1003;

    /**
     * The playlist that cpos indexes. onDestroy sets it to null, so readers check for null as well
     * as for an empty list.
     */
    public static ArrayList<Audio> PlayArray = new ArrayList<Audio>();
    public static ArrayList<Class<?>> FeedBack = new ArrayList<Class<?>>(5);

    /**
     * Index of the current item in PlayArray, or -1 before any song has been chosen.
     */
    private static int cpos = -1;

    private static boolean pause = false;

    protected static final String Code = null;

    public InCallListener mCallListener;

    public static final String ACTION_NEXT_SONG = "playService.ACTION_NEXT_SONG";
    public static final String ACTION_PREVIOUS_SONG = "playService.ACTION_PREVIOUS_SONG";
    public static final String ACTION_CLOSE_NOTIFICATION =  "playService.ACTION_CLOSE_NOTIFICATION";
    public static final String ACTION_TOGGLE_PLAYBACK = "playService.ACTION_TOGGLE_PLAYBACK";

    /**
     * Starts the service when no instance exists. Off the main thread it spins until onCreate sets
     * sInstance. On the main thread it returns at once, and because onCreate also runs on the main
     * thread, the result can be null there.
     */
    public static AudioService get(Context context) {
        if (sInstance == null) {
            context.startService(new Intent(context, AudioService.class));
            while(sInstance == null && Looper.myLooper() != Looper.getMainLooper()); //wait for it
        }
        return sInstance;
    }

    public static void startSong(final int pos){
        if(sInstance != null)
            sInstance.setCurrentsong(pos);
    }

    /**
     * Stores the position and stops any playback, then posts the notification. It queues
     * PROCESS_SONG when the item has a URL and NEED_LOAD otherwise. Removing pending messages
     * first leaves only the latest request queued. It returns null without doing any of this when
     * the player is gone.
     */
    private Audio setCurrentsong(final int pos) {
        cpos = pos;
        RecipientsManager.getInstance().SendToRecipient(6, AudioService.ACTION_TOGGLE_PLAYBACK);
        Audio audio;

        if(mMediaPlayer == null)
            audio = null;
        else{
            if(mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            audio =  getSong(pos);
            this.createNotification(audio, 0);
            if(audio != null && audio.url != null) {
                this.mHandler.removeMessages(PROCESS_SONG);
                AudioService.mMediaPlayerInitialized = false;
                this.mHandler.sendMessage(mHandler.obtainMessage(PROCESS_SONG, audio));
            }else{
                AudioService.mMediaPlayerInitialized = false;
                mHandler.removeMessages(NEED_LOAD);
                mHandler.sendMessage(mHandler.obtainMessage(NEED_LOAD, audio));
            }
        }
        return audio;
    }



    public static boolean hasInstance() {
        return sInstance != null;
    }

    /**
     * Destroys any earlier instance so that only one service owns the static player and handler.
     */
    @Override
    public void onCreate() {
        if (sInstance != null) {
            sInstance.onDestroy();
        }
        sInstance = this;
        // Preparing a source blocks, so all player work runs on this background looper instead of
        // the main thread.
        HandlerThread mainThread = new HandlerThread("PlaybackService",
                Process.THREAD_PRIORITY_BACKGROUND);
        mainThread.start();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mReceiver = new Receiver();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        SharedPreferences settings = getSettings(this);
        settings.registerOnSharedPreferenceChangeListener(this);

        mLooper = mainThread.getLooper();
        mHandler = new Handler(mLooper, this);

        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        commandFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        commandFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mReceiver, commandFilter);

        // Without phone-state permission the listener cannot be registered, and the service then
        // runs without call handling.
        try{
            mCallListener = new InCallListener();
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            tm.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        }catch (SecurityException e){e.printStackTrace();}

        super.onCreate();
    }



    /**
     * For a null song it returns null and posts nothing. Otherwise it builds the custom view and
     * posts it under id 0, replacing the previous player notification.
     */
    public Notification createNotification(Audio song, int Up) {
        Notification notification;

        if(song == null)
            notification = null;
        else {
        /* tapping the notification opens the player screen */
            Intent notificationIntent = new Intent(this, PlayerActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Bundle b = new Bundle();
            notificationIntent.putExtras(b);
            PendingIntent intent = PendingIntent.getActivity(this, 1, notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT);

            RemoteViews contentv = new RemoteViews(getPackageName(), R.layout.audio_noty);

            // shows the pause icon unless an initialized player is paused
            boolean isPlaying = !mMediaPlayerInitialized || mMediaPlayer.isPlaying();

            contentv.setImageViewResource(R.id.an_play,
                    isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            contentv.setTextViewText(R.id.an_artist, song.artist);
            contentv.setTextViewText(R.id.an_title, song.title);

            final ComponentName serviceName = new ComponentName(this, AudioService.class);

            Intent playPauseIntent = new Intent(ACTION_TOGGLE_PLAYBACK);
            playPauseIntent.setComponent(serviceName);
            // All four service PendingIntents use request code 0 but differ by action, so each
            // button keeps its own intent.
            contentv.setOnClickPendingIntent(R.id.an_play,
                    PendingIntent.getService(this, 0, playPauseIntent, 0));

            Intent nextIntent = new Intent(ACTION_NEXT_SONG);
            nextIntent.setComponent(serviceName);
            contentv.setOnClickPendingIntent(R.id.an_next,
                    PendingIntent.getService(this, 0, nextIntent, 0));

            // Add ACTION_PREVIOUS_SONG button
            Intent previousIntent = new Intent(ACTION_PREVIOUS_SONG);
            previousIntent.setComponent(serviceName);
            contentv.setOnClickPendingIntent(R.id.an_prev,
                    PendingIntent.getService(this, 0, previousIntent, 0));

            // Add ACTION_CLOSE_NOTIFICATION button
            Intent closeIntent = new Intent(ACTION_CLOSE_NOTIFICATION);
            closeIntent.setComponent(serviceName);
            contentv.setOnClickPendingIntent(R.id.an_close,
                    PendingIntent.getService(this, 0, closeIntent, 0));

            Notification.Builder notificationBuilder;


            /* create the notification object and send it */
            notificationBuilder = new Notification.Builder(getApplicationContext());
            notificationBuilder.setSmallIcon(R.drawable.pm_audio);

            notificationBuilder.setContent(contentv);

            notificationBuilder.setContentIntent(intent);
            notificationBuilder.setTicker(song.artist + " " + song.title);
            notificationBuilder.setAutoCancel(true);
            notification = notificationBuilder.getNotification();
            // Assigning rather than OR-ing replaces the flags set by the builder, leaving the
            // notification marked as ongoing.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            NotificationManager notificationManger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManger.notify(0, notification);
        }
        return notification;
    }


    /**
     * Cached after the first call, so later contexts reuse the same preferences object.
     */
    public static SharedPreferences getSettings(Context context) {
        if (sSettings == null) {
            sSettings = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sSettings;
    }

    /**
     * Every action is forwarded to recipient 6 first. Toggle is ignored until a track is prepared.
     * Close resets the player and clears the playlist only while something is playing, but it
     * always removes the notification. START_NOT_STICKY means the system does not restart the
     * service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            RecipientsManager.getInstance().SendToRecipient(6, action);
            if (ACTION_TOGGLE_PLAYBACK.equals(action)) {
                if(mMediaPlayerInitialized)
                    playPause();
            } else if (ACTION_NEXT_SONG.equals(action)) {
                nextStart();
            } else if(ACTION_PREVIOUS_SONG.equals(action)){
                prevStart();
            } else if(ACTION_CLOSE_NOTIFICATION.equals(action)){
                if(mMediaPlayer.isPlaying()){
                    mMediaPlayerInitialized = false;
                    mMediaPlayer.reset();
                    PlayArray.clear();
                }
                mNotificationManager.cancel(0);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * With PLAY_MODE_AUDIO off, the position stops at the last item. With it on, the position
     * wraps to 0. With MIXING_AUDIO on, it picks a random index. For example, with 3 items and
     * cpos 2, the first mode replays item 2 and the second starts item 0. The song is restarted
     * even when cpos did not change.
     */
    public static int nextStart() {
        if (PlayArray != null && PlayArray.size() != 0) {
            if (!Settings.getAudioPlayerSet(AudioService.sInstance, "PLAY_MODE_AUDIO")) {
                if(!Settings.getAudioPlayerSet(AudioService.sInstance, "MIXING_AUDIO")){
                    if(cpos != PlayArray.size() - 1)
                        cpos++;
                } else {
                    // It redraws until the index differs from the current one. With a single item
                    // the loop is skipped and index 0 is taken.
                    int newa = new Random().nextInt(PlayArray.size());
                    while(newa == cpos && PlayArray.size() > 1)
                        newa = new Random().nextInt(PlayArray.size());
                    cpos = newa;
                }
            } else {
                if(!Settings.getAudioPlayerSet(AudioService.sInstance, "MIXING_AUDIO")){
                    if(cpos == PlayArray.size() - 1)
                        cpos = 0;
                    else
                        cpos++;
                } else {
                    int newa = new Random().nextInt(PlayArray.size());
                    while(newa == cpos && PlayArray.size() > 1)
                        newa = new Random().nextInt(PlayArray.size());
                    cpos = newa;
                }
            }
            AudioService.startSong(cpos);
        }
        return cpos;
    }

    /**
     * Mirrors nextStart in reverse. At index 0 without PLAY_MODE_AUDIO it stays at 0. With it, any
     * cpos of 0 or less, including -1, jumps to the last item.
     */
    public static int prevStart() {
        if (PlayArray != null && PlayArray.size() != 0) {
            if(!Settings.getAudioPlayerSet(AudioService.sInstance, "PLAY_MODE_AUDIO")){
                if(!Settings.getAudioPlayerSet(AudioService.sInstance, "MIXING_AUDIO")){
                    if(cpos > 0)
                        cpos--;
                } else {
                    int newa = new Random().nextInt(PlayArray.size());
                    while(newa == cpos && PlayArray.size() > 1)
                        newa = new Random().nextInt(PlayArray.size());
                    cpos = newa;
                }
            } else {
                if(!Settings.getAudioPlayerSet(AudioService.sInstance, "MIXING_AUDIO")){
                    if(cpos <= 0)
                        cpos = PlayArray.size() - 1;
                    else
                        cpos--;
                }else {
                    int newa = new Random().nextInt(PlayArray.size());
                    while(newa == cpos && PlayArray.size() > 1)
                        newa = new Random().nextInt(PlayArray.size());
                    cpos = newa;
                }
            }
            AudioService.startSong(cpos);
        }
        return cpos;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Nulls PlayArray and sInstance before stopping the looper and player, so the static helpers
     * see the service as gone. Unregistering the receiver ignores IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        mNotificationManager.cancel(0);

        if(PlayArray != null)
            PlayArray.clear();
        PlayArray = null;

        sInstance = null;

        mLooper.quit();

        try {
            unregisterReceiver(mReceiver);
        }catch (IllegalArgumentException e) {
        }

        try{
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            tm.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
        }catch (SecurityException e){e.printStackTrace();}

        stopForeground(true);

        if(mMediaPlayer != null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        super.onDestroy();
    }

    /**
     * Each finished track advances the playlist according to the current mode.
     */
    @Override
    public void onCompletion(MediaPlayer arg0) {
        nextStart();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer invoke onCompletion after an error, so a failing track
        // also moves on to the next one.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
    }

    static boolean mPlayingBeforeCall = false;

    /**
     * Runs on the PlaybackService thread, so preparing and starting tracks never block the caller.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case PROGRESS_UPDATE:
                UpdateProgress();
                break;
            case PROCESS_SONG:
                processSong((Audio) message.obj);
                UpdateProgress();
                break;
            case NEED_LOAD:
                new TreadAudio((Audio) message.obj);
                break;
            case CALL_GO:
                playPause();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Converts the position to a percent, for example 30000 of 120000 ms gives 25. Bars are left
     * alone while the user drags. The method reposts itself every second, so once started the
     * refresh keeps running.
     */
    private void UpdateProgress() {
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
            float tempDuration = mMediaPlayer.getDuration();
            float tempCurrentPosition = mMediaPlayer.getCurrentPosition();
            float percentage = 100 * tempCurrentPosition / tempDuration;

            if (this.seekBar != null && !seekInProgress)
                for(int i=0; i<seekBar.size(); i++)
                    this.seekBar.get(i).setProgress((int)percentage);
        }
        Message message = new Message();
        message.what = PROGRESS_UPDATE;
        //Messages cringe when multiple are sent to the handler,
        //so we remove the old one to prevent a backlog.

        mHandler.removeMessages(PROGRESS_UPDATE);
        mHandler.sendMessageDelayed(message, 1 * 1000);
    }

    /**
     * A headset plug broadcast with state 0, meaning unplugged, pauses playback. Becoming-noisy
     * and screen-on broadcasts change nothing.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String command = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(command))
            {
                // ignored
            }
            else if (Intent.ACTION_HEADSET_PLUG.equals(command))
            {
                int state = intent.getIntExtra("state", -1);
                switch (state)
                {
                    case 0:
                        pauseMusic();
                        break;
                }
            }
        }
    }



    /**
     * The OR keeps the "was playing" mark through ringing followed by off-hook, even though
     * ringing already paused the player. Playback resumes on idle only if music was playing when
     * the call began.
     */
    private class InCallListener extends PhoneStateListener {

        public void onCallStateChanged(int state, String incomingNumber) {

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: // Телефон свободен
                    if(mMediaPlayer != null && mPlayingBeforeCall){
                        mMediaPlayer.start();
                        createNotification(getSong(WhatsPlay()), 0);
                        mPlayingBeforeCall = false;
                    }
                    break;

                case TelephonyManager.CALL_STATE_RINGING: //Звонит
                case TelephonyManager.CALL_STATE_OFFHOOK: //Говорим
                    if(mMediaPlayer != null){
                        mPlayingBeforeCall = mPlayingBeforeCall || mMediaPlayer.isPlaying();
                        pauseMusic();
                    }
                    break;
            }
        }
    }


    /**
     * Refetches the item by an "owner_aid" string, for example owner 5 and aid 7 give "5_7".
     * Playback is queued only if exactly one result comes back and the same object is still
     * current, so a lookup that finishes after the user skipped is dropped.
     */
    private class TreadAudio extends Thread{
        Audio message;
        public TreadAudio(Audio next) {
            message = next;
            setDaemon(true);
            start();
        }


        @Override
        public void run() {
            final ArrayList<Long> ids = new ArrayList<Long>();
            if(message != null) {
                ids.add(message.aid);
                try{
                    String values = (message.owner_id+"_"+message.aid);
                    vk.api.Api api = ManagerAPI.api(getApplicationContext());
                    ArrayList<Audio> map = api.getAudioById(values);

                    if(map.size() == 1 && message == WhatsPlaySong()){
                        mHandler.removeMessages(PROCESS_SONG);
                        AudioService.mMediaPlayerInitialized = false;
                        mHandler.sendMessage(mHandler.obtainMessage(PROCESS_SONG, map.get(0)));
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (KException e) {
                    e.printStackTrace();
                }
            }
            super.run();
        }

    }

    /**
     * Prefers the cached file over the URL. The initialized flag turns true only after prepare
     * returns. With neither a cached file nor a URL, the player stays reset and uninitialized. An
     * IOException reports null to the main screen.
     */
    private void processSong(Audio message) {
        try {
            mMediaPlayerInitialized = false;
            ActivityMainScreen.sendAudio(4, message);
            mMediaPlayer.reset();

            if(audio_manager.HaveInCache(AudioService.this, message)){
                audio_manager.getFile(AudioService.this,message).toString();
                mMediaPlayer.setDataSource(audio_manager.getFile(AudioService.this,message).toString());
                mMediaPlayer.prepare();
                mMediaPlayerInitialized = true;
                mMediaPlayer.start();
            } else
            if(message.url != null) {
                mMediaPlayer.setDataSource(message.url);
                mMediaPlayer.prepare();
                mMediaPlayerInitialized = true;
                mMediaPlayer.start();
            }
        } catch (IOException e) {
            ActivityMainScreen.sendAudio(4, null);
        }
    }


    /**
     * While true, progress updates leave the registered seek bars untouched.
     */
    private boolean seekInProgress;
    private ArrayList<SeekBar> seekBar = new ArrayList<SeekBar>();

    public static void setSeekStatus(boolean b) {
        if(sInstance != null){
            sInstance.seekInProgress = b;
        }
    }

    /**
     * With no current song it starts index 0. Otherwise it queues CALL_GO, which toggles playback,
     * so it pauses if the track is already playing.
     */
    public static int PlaySong() {
        if(cpos == -1){
            sInstance.setCurrentsong(0);
            return cpos;
        } else {
            sInstance.startPlaying();
            return cpos;
        }
    }

    private void startPlaying() {
        mHandler.removeMessages(CALL_GO);
        mHandler.sendMessage(mHandler.obtainMessage(CALL_GO, 1, 0));
    }

    public static Audio WhatsPlaySong() {
        if(cpos != -1 && sInstance != null && PlayArray != null && PlayArray.size() != 0)
            return PlayArray.get(cpos);
        else
            return null;
    }

    public static boolean IsWorkPlay() {
        if(mMediaPlayer != null && mMediaPlayer.isPlaying())
            return true;
        return false;
    }

    public static int getDurationSong() {
        if(mMediaPlayer != null && mMediaPlayer.isPlaying())
            return mMediaPlayer.getDuration();
        else
            return 0;
    }

    /**
     * The argument is used as a percent of the duration, for example 50 with a duration of 200000
     * ms seeks to 100000.
     */
    public static void seekPlayer(int playPositionInMillisecconds) {
        if(mMediaPlayer != null && mMediaPlayerInitialized){
            int duration = mMediaPlayer.getDuration();
            mMediaPlayer.seekTo((int) (playPositionInMillisecconds * duration / 100f));
        }
    }

    public static void pauseMusic() {
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
            mMediaPlayer.pause();
        }
        if(mMediaPlayer != null)
            sInstance.createNotification(sInstance.getSong(AudioService.WhatsPlay()), 0);
    }

    /**
     * Dragging pauses playback, seeks while the thumb moves, and resumes through PlaySong on
     * release. Posting PROGRESS_UPDATE starts the once-per-second refresh loop.
     */
    public static void registerProgressBar(SeekBar pB) {
        if(pB != null && sInstance != null){
            pB.setVisibility(View.VISIBLE);
            sInstance.seekBar.add(pB);
            pB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar pB) {
                    setSeekStatus(false);
                    PlaySong();
                }
                @Override
                public void onStartTrackingTouch(SeekBar pB) {
                    setSeekStatus(true);
                    pauseMusic();
                }
                @Override
                public void onProgressChanged(SeekBar pB, int progress, boolean fromTouch) {
                    if (fromTouch) {
                        int duration = pB.getMax();
                        // With a max of 100 and progress 40 this gives 40, which seekPlayer then
                        // treats as 40 percent.
                        int playPositionInMillisecconds = duration * progress / 100;
                        AudioService.seekPlayer(playPositionInMillisecconds);
                    }
                }
            });
            Message message = new Message();
            message.what = PROGRESS_UPDATE;
            sInstance.mHandler.sendMessage(message);
        }
    }

    public static void unregisterProgressBar(SeekBar sb) {
        if(sInstance != null && sInstance.seekBar != null)
            sInstance.seekBar.remove(sb);
    }

    /**
     * Toggles between playing and paused and redraws the notification so its icon matches the new
     * state.
     */
    private void playPause() {
        if(mMediaPlayer != null && mMediaPlayerInitialized){
            Audio message = getSong(WhatsPlay());
            if(mMediaPlayer.isPlaying()) {
                AudioService.pause = true;
                mMediaPlayer.pause();
                createNotification(message, 0);
            }else {
                AudioService.pause = false;
                mMediaPlayer.start();
                createNotification(message, 0);
            }
        }
    }

    /**
     * Returns null for a null or empty list and for delta -1. Any other delta is passed straight
     * to get.
     */
    public Audio getSong(final int delta) {
        return (PlayArray == null || delta > PlayArray.size() || delta != -1) && PlayArray != null
                && PlayArray.size() != 0 ? PlayArray.get(delta) : null;
    }

    public static int WhatsPlay() {
        return AudioService.cpos;
    }
}
