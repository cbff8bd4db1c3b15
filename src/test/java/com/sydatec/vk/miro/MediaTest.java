/*
 * Drives music, videos, photo albums, documents and notes from the main screen's side menu under
 * Robolectric, against a stub server read back through an Api client for user 1. Each test opens a
 * panel with Host.open, works it through taps, dialogs and started activities, and checks both the
 * server and the text on screen. Frames are paused before sign-in and resumed in teardown; the
 * photo tests resume them before starting PhotoActivity. The music test feeds the app's service
 * starts into a ServiceController and inflates the notification's views to click their buttons.
 * The album photo test and the documents test save into /sdcard/Miro and remove it afterwards
 * unless it existed before.
 */
package com.sydatec.vk.miro;

import static com.sydatec.vk.miro.Host.card;
import static com.sydatec.vk.miro.Host.idle;
import static com.sydatec.vk.miro.Host.open;
import static com.sydatec.vk.miro.Host.tap;
import static com.sydatec.vk.miro.Host.texts;
import static com.sydatec.vk.miro.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.sydatec.vk.service.AudioService;

import mi.vslav.miro.R;
import stubserver.ApiServer;
import vk.api.Api;

/**
 * Music, videos, photo albums, documents and notes from the side menu of the main screen, signed
 * in as the data's user 1. Something is unread in the data, so the menu's counters jump and the
 * host's frames are paused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class MediaTest {
    private ApiServer server;
    private Api api;
    private ActivityMainScreen main;
    /**
     * Controller of AudioService. It is built on the first delivered start and destroyed in stop,
     * and it stays null in tests that play nothing.
     */
    private ServiceController<AudioService> audio;

    @Before
    public void signedIn() throws Exception {
        server = Host.serve();
        // Client on the server's token for user 1, used to read state without the UI.
        api = new Api(server.token(1), "1");
        // The pause is set before sign-in, so the main screen already comes up with frames
        // stopped.
        ShadowChoreographer.setPaused(true);
        main = Host.signedIn(server);
    }

    @After
    public void stop() {
        // Only a test that delivered a music start has a service to destroy.
        if (audio != null)
            audio.destroy();
        // The Choreographer pause is static shadow state, so it is undone here for the next test.
        ShadowChoreographer.setPaused(false);
        server.stop();
    }

    /**
     * Looked up on each call, because panels and fragments replace the content of R.id.mid.
     */
    private View mid() {
        return main.findViewById(R.id.mid);
    }

    /** What the host does with the music service that the program started: runs it with that intent. */
    private void deliver(org.robolectric.shadows.ShadowContextWrapper starter) {
        // Host.startedService takes the intent that this context used to start AudioService.
        Intent started = Host.startedService(starter, AudioService.class);
        if (audio == null)
            audio = Robolectric.buildService(AudioService.class, started).create();
        // Each delivery runs onStartCommand with flags 0 and start id 1.
        audio.withIntent(started).startCommand(0, 1);
        // Lets the work the command posted run before the caller checks any state.
        idle();
    }

    /** The music notification as it is drawn, its button id tapped. */
    private void notice(int button) {
        // The first notification posted is taken as the music one.
        Notification n = shadowOf((android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The RemoteViews are inflated into a fresh FrameLayout so the button can be clicked. That
        // click starts the service from the application, so the application's shadow is delivered.
        n.contentView.apply(main, new android.widget.FrameLayout(main)).findViewById(button).performClick();
        deliver(shadowOf(RuntimeEnvironment.getApplication()));
    }

    private static String playing() {
        // Title of the song that AudioService reports through its static method, readable without
        // the controller.
        return AudioService.WhatsPlaySong().title;
    }

    @Test
    public void musicListsSearchAddDeleteAndPlaybackFromTheListThePlayerAndTheNotification() throws Exception {
        // the host's player knows every track as 4 minutes long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240000, 0));
        // The start that the main screen made is delivered first, from the main screen's own
        // shadow.
        deliver(shadowOf(main));
        open(main, R.id.panel_audio, R.id.audio_clicker);
        waitFor(() -> texts(mid()).contains("Gruppa krovi"));

        // popular: Zvezda added to mine from its row's menu
        mid().findViewById(R.id.audio_clicker).performClick();
        // Entry 1 of the audio title menu switches to the popular list, where Zvezda appears.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> texts(mid()).contains("Zvezda"));
        View row = card(Host.list(mid(), R.id.audioList), "Zvezda");
        row.findViewById(R.id.at_menu_button).performClick();
        // at_add in the row's menu adds Zvezda. User 1 had one track, so two on the server means
        // it was added.
        row.findViewById(R.id.at_add).performClick();
        waitFor(() -> api.getAudio(1L, null, null, null).size() == 2);
        assertEquals(2, api.getAudio(1L, null, null, null).size());

        // search
        mid().findViewById(R.id.audio_search).performClick();
        ((EditText) mid().findViewById(R.id.dialog_search_edit)).setText("Gruppa");
        // Searching for "Gruppa" keeps Gruppa krovi and drops Zvezda from the list.
        mid().findViewById(R.id.dialog_search_btn_searching).performClick();
        waitFor(() -> texts(mid()).contains("Gruppa krovi") && !texts(mid()).contains("Zvezda"));
        assertFalse(texts(mid()).contains("Zvezda"));

        // my list played from its first row; the player opens
        mid().findViewById(R.id.audio_clicker).performClick();
        // Entry 0 switches back to my list, which now holds both tracks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> texts(mid()).contains("Zvezda") && texts(mid()).contains("Gruppa krovi"));
        android.widget.AbsListView songs = Host.list(mid(), R.id.audioList);
        // The order is read from the list text rather than assumed. If Zvezda's index comes before
        // Gruppa krovi's, Zvezda is first and Gruppa krovi second; otherwise it is the other way
        // round.
        String first = texts(songs).contains("Zvezda") && texts(songs).indexOf("Zvezda") < texts(songs).indexOf("Gruppa krovi") ? "Zvezda" : "Gruppa krovi";
        String second = first.equals("Zvezda") ? "Gruppa krovi" : "Zvezda";
        card(songs, first).performClick();
        waitFor(() -> AudioService.IsWorkPlay());
        assertEquals(first, playing());
        // The row's click also started PlayerActivity. That intent is built into a real activity,
        // which must show the first title.
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(com.sydatec.mifril.PlayerActivity.class.getName(), player.getComponent().getClassName());
        com.sydatec.mifril.PlayerActivity screen = Robolectric.buildActivity(com.sydatec.mifril.PlayerActivity.class, player).setup().get();
        waitFor(() -> texts(screen.getWindow().getDecorView()).contains(first));
        assertTrue(texts(screen.getWindow().getDecorView()).contains(first));

        // the notification's next, previous and pause
        notice(R.id.an_next);
        // Each notification button goes through notice, which delivers the service start the
        // button made. next gives the second track, prev the first again, and play pauses.
        waitFor(() -> playing().equals(second));
        assertEquals(second, playing());
        notice(R.id.an_prev);
        waitFor(() -> playing().equals(first));
        assertEquals(first, playing());
        notice(R.id.an_play);
        waitFor(() -> !AudioService.IsWorkPlay());
        assertFalse(AudioService.IsWorkPlay());
        // the paused track's row plays it on; the mini player's next
        card(songs, first).performClick();
        waitFor(() -> AudioService.IsWorkPlay());
        assertEquals(first, playing());
        // The mini player is the first PlayerRecipient in the main window. Its next button has the
        // same id as the notification's.
        Host.first(main.getWindow().getDecorView(), v -> v instanceof com.sydatec.vk.gui.PlayerRecipient).findViewById(R.id.an_next).performClick();
        waitFor(() -> playing().equals(second));
        assertEquals(second, playing());

        // deleted from mine in its row's menu
        row = card(songs, second);
        row.findViewById(R.id.at_menu_button).performClick();
        // at_add on a track that is already mine removes it, so the server goes back to one track.
        row.findViewById(R.id.at_add).performClick();
        waitFor(() -> api.getAudio(1L, null, null, null).size() == 1);
        assertEquals(1, api.getAudio(1L, null, null, null).size());
    }

    /** The program saves into the device's /sdcard/Miro; where the host had none, it goes again. */
    private static void removeUnlessHad(java.io.File folder, boolean had) {
        // A folder that existed before the test is left as it was.
        if (had)
            return;
        // listFiles gives null when the folder is missing, and then the loop is skipped.
        java.io.File[] saved = folder.listFiles();
        if (saved != null)
            for (java.io.File f : saved)
                f.delete();
        folder.delete();
        // The parent is removed too. File.delete only succeeds on an empty folder, so a parent
        // that still holds anything stays.
        folder.getParentFile().delete();
    }

    /** The newest dialog on screen that holds the view id. */
    private static android.app.Dialog dialogWith(int id) {
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // Searched from the newest down, so the top dialog wins when several hold the id. The
        // result is null when no shown dialog does.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null)
                return shown.get(i);
        return null;
    }

    /** The videos' title menu, entry which. */
    private void videoMode(int which) {
        // the header's title opens the modes
        tap(mid(), ((android.widget.TextView) mid().findViewById(R.id.video_spin)).getText().toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    @Test
    public void videosModesSearchThePageWithALikeEditAndDelete() throws Exception {
        open(main, R.id.panel_video, R.id.video_clicker);
        waitFor(() -> texts(mid()).contains("Fireworks"));
        // none with me: the list empties
        videoMode(1);
        // Mode 1 has no videos for user 1, so there is no text to wait for. The end of loading is
        // seen instead as the progress view going GONE.
        waitFor(() -> mid().findViewById(R.id.progrell).getVisibility() == View.GONE);
        assertFalse(texts(mid()).contains("Fireworks"));
        videoMode(0);
        waitFor(() -> texts(mid()).contains("Fireworks"));
        assertTrue(texts(mid()).contains("Fireworks"));
        // search
        mid().findViewById(R.id.VideoSearch).performClick();
        EditText query = (EditText) mid().findViewById(R.id.dialog_search_edit);
        query.setText("fire");
        mid().findViewById(R.id.dialog_search_btn_searching).performClick();
        // the results' coming clears the query
        waitFor(() -> query.getText().length() == 0);
        assertTrue(texts(mid()).contains("Fireworks"));
        // Mode 0 reloads the user's own videos before the page is opened.
        videoMode(0);
        waitFor(() -> texts(mid()).contains("Fireworks"));

        // the page: liked and commented
        tap(mid(), "Fireworks");
        // Tapping the video started VideoActivity, which Robolectric builds from that intent.
        Intent page = shadowOf(main).getNextStartedActivity();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, page).setup().get();
        // The like view can exist before its listener is set, so the wait also checks for the
        // listener.
        waitFor(() -> video.findViewById(R.id.video_like) != null && video.findViewById(R.id.video_like).hasOnClickListeners());
        video.findViewById(R.id.video_like).performClick();
        // Like on video 1 of owner 1 by user 1.
        waitFor(() -> api.getLikeUsers("video", 1L, 1L).contains(1L));
        assertTrue(api.getLikeUsers("video", 1L, 1L).contains(1L));

        // edit: an empty title keeps the dialog and sends nothing
        card(Host.list(mid(), R.id.videosList), "Fireworks").performLongClick();
        // The long tap shows the edit dialog, found as the newest shown dialog that has a title
        // field.
        android.app.Dialog edit = dialogWith(R.id.dialog_edit_title);
        ((EditText) edit.findViewById(R.id.dialog_edit_title)).setText("");
        edit.findViewById(R.id.dialog_ok).performClick();
        idle();
        // With an empty title the dialog stays open and nothing is sent.
        assertTrue(edit.isShowing());
        ((EditText) edit.findViewById(R.id.dialog_edit_title)).setText("Fireworks 2026");
        edit.findViewById(R.id.dialog_ok).performClick();
        // Only the first video is checked. The later delete empties the list, so it is the one
        // edited.
        waitFor(() -> api.getVideo(null, 1L, 0, null, 10, 0).get(0).title.equals("Fireworks 2026"));
        assertEquals("Fireworks 2026", api.getVideo(null, 1L, 0, null, 10, 0).get(0).title);
        waitFor(() -> texts(mid()).contains("Fireworks 2026"));

        // delete: a tap only tells to hold; a long tap asks, then deletes
        card(Host.list(mid(), R.id.videosList), "Fireworks 2026").performLongClick();
        android.app.Dialog del = dialogWith(R.id.dialog_delete_album);
        del.findViewById(R.id.dialog_delete_album).performClick();
        // A plain click only shows the long_tap_to_del toast. The long click opens a confirm
        // alert, and its positive button deletes the video.
        assertEquals(main.getString(R.string.long_tap_to_del), ShadowToast.getTextOfLatestToast());
        del.findViewById(R.id.dialog_delete_album).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> api.getVideo(null, 1L, 0, null, 10, 0).isEmpty());
        assertTrue(api.getVideo(null, 1L, 0, null, 10, 0).isEmpty());
    }

    /** Small pictures in the app's cache, as a gallery would hand them over. */
    private android.os.Parcelable[] pictures(String... names) throws Exception {
        // Each name becomes a 4x4 PNG in the cache folder, overwriting any file of that name, and
        // its file Uri is returned in the same order.
        android.os.Parcelable[] out = new android.os.Parcelable[names.length];
        for (int i = 0; i < names.length; i++) {
            java.io.File png = new java.io.File(main.getCacheDir(), names[i]);
            try (java.io.FileOutputStream file = new java.io.FileOutputStream(png)) {
                android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, file);
            }
            out[i] = android.net.Uri.fromFile(png);
        }
        return out;
    }

    @Test
    public void albumEditedOpenedFilledAPhotoDeletedAndTheAlbumDeleted() throws Exception {
        open(main, R.id.panel_album, R.id.imageList);
        waitFor(() -> texts(mid()).contains("Summer"));
        View album = card(Host.list(mid(), R.id.imageList), "Summer");
        album.performLongClick();
        android.app.Dialog edit = dialogWith(R.id.dialog_edit_title);
        ((EditText) edit.findViewById(R.id.dialog_edit_title)).setText("Summer 2026");
        edit.findViewById(R.id.dialog_ok).performClick();
        // After the rename, the server's first album carries the new title.
        waitFor(() -> api.getAlbums(1L).get(0).title.equals("Summer 2026"));
        assertEquals("Summer 2026", api.getAlbums(1L).get(0).title);

        // opened: its photos; two more from the gallery
        ShadowChoreographer.setPaused(false);
        waitFor(() -> texts(mid()).contains("Summer 2026"));
        tap(mid(), "Summer 2026");
        // The controller is kept, not just the activity, because the upload's end replaces the
        // activity and screen.get() is read again further down.
        org.robolectric.android.controller.ActivityController<PhotoActivity> screen = Robolectric.buildActivity(PhotoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        PhotoActivity photos = screen.get();
        waitFor(() -> texts(photos.getWindow().getDecorView()).contains("Sea"));
        // tapShown must report success; that tap starts the image picker for a result.
        assertTrue(Host.tapShown(photos.getWindow().getDecorView(), R.id.RootImage));
        Intent gallery = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals(com.fenlelix.imagepicker.ui.ImagePickerActivity.class.getName(), gallery.getComponent().getClassName());
        // The picker's answer carries two PNG Uris under TAG_IMAGE_URI. The album held two photos,
        // so four means both uploaded.
        shadowOf(photos).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().putExtra("TAG_IMAGE_URI", pictures("a.png", "b.png")));
        waitFor(() -> api.getPhotos(1L, 1L).size() == 4);
        assertEquals(4, api.getPhotos(1L, 1L).size());

        // my photo deleted with a long tap and the confirm
        // the upload's end makes the album's screen anew
        waitFor(() -> screen.get() != photos && screen.get().findViewById(R.id.imageList) != null
                && texts(screen.get().getWindow().getDecorView()).contains("Sea"));
        // Sea is long tapped in the new screen, and the confirm's positive button deletes it,
        // leaving three.
        card(Host.list(screen.get().getWindow().getDecorView(), R.id.imageList), "Sea").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> api.getPhotos(1L, 1L).size() == 3);
        assertEquals(3, api.getPhotos(1L, 1L).size());

        // the album deleted: a long tap on its delete
        card(Host.list(mid(), R.id.imageList), "Summer 2026").performLongClick();
        // Back on the main screen, a long click on the album's delete control deletes it with no
        // confirm clicked.
        dialogWith(R.id.dialog_delete_album).findViewById(R.id.dialog_delete_album).performLongClick();
        waitFor(() -> api.getAlbums(1L).isEmpty());
        assertTrue(api.getAlbums(1L).isEmpty());
    }

    @Test
    public void photoFromAnAlbumSwipedLikedItsTagsSavedToMyAlbumAndDownloaded() throws Exception {
        open(main, R.id.panel_album, R.id.imageList);
        waitFor(() -> texts(mid()).contains("Summer"));
        tap(mid(), "Summer");
        ShadowChoreographer.setPaused(false);
        PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View screen = photos.getWindow().getDecorView();
        waitFor(() -> texts(screen).contains("Sea"));
        card(Host.list(screen, R.id.imageList), "Sea").performClick();
        // The viewer is ready once the like control shows.
        waitFor(() -> screen.findViewById(R.id.z_photo_like) != null && screen.findViewById(R.id.z_photo_like).isShown());
        // photo_from formatted with 1 and 2: the first of the album's two photos.
        assertTrue(texts(screen).contains(String.format(photos.getString(R.string.photo_from), 1, 2)));
        // A photo view must show with a drawable, and no progress view may show beside it.
        waitFor(() -> Host.first(screen, v -> v.getId() == R.id.photo_view && v.isShown() && ((android.widget.ImageView) v).getDrawable() != null) != null);
        assertTrue("no spinner beside the picture", Host.first(screen, v -> v.getId() == R.id.photo_progress && v.isShown()) == null);
        // swiped on to the album's next and back
        ((android.support.v4.view.ViewPager) screen.findViewById(R.id.iPager)).setCurrentItem(1);
        waitFor(() -> texts(screen).contains(String.format(photos.getString(R.string.photo_from), 2, 2)));
        assertTrue(texts(screen).contains(String.format(photos.getString(R.string.photo_from), 2, 2)));
        ((android.support.v4.view.ViewPager) screen.findViewById(R.id.iPager)).setCurrentItem(0);
        waitFor(() -> texts(screen).contains(String.format(photos.getString(R.string.photo_from), 1, 2)));

        screen.findViewById(R.id.z_photo_like).performClick();
        waitFor(() -> api.getLikeUsers("photo", 1L, 1L).contains(1L));
        assertTrue(api.getLikeUsers("photo", 1L, 1L).contains(1L));

        // the tags: who is on it
        assertEquals("1", ((android.widget.TextView) screen.findViewById(R.id.z_friend)).getText().toString());
        // z_friend reads 1, the number of people tagged. Its click lists them in a dialog.
        screen.findViewById(R.id.z_friend).performClick();
        waitFor(() -> dialogWith(R.id.dialog_album_list) != null && texts(dialogWith(R.id.dialog_album_list).getWindow().getDecorView()).contains("Anna Smirnova"));
        assertTrue(texts(dialogWith(R.id.dialog_album_list).getWindow().getDecorView()).contains("Anna Smirnova"));
        dialogWith(R.id.dialog_album_list).dismiss();

        // the menu: saved to my saved photos' album, then downloaded
        screen.findViewById(R.id.z_menu).performClick();
        // Host.popup clicks save_to_album in the menu that z_menu opened. Three photos in the
        // server's full list means the copy was added.
        Host.popup(R.id.save_to_album);
        waitFor(() -> api.getAllPhotos(1L, 0, 50).size() == 3);
        assertEquals(3, api.getAllPhotos(1L, 0, 50).size());
        java.io.File folder = new java.io.File("/sdcard/Miro");
        // Recorded before the download, so the finally block removes only a folder that the test
        // made.
        boolean had = folder.exists();
        try {
            screen.findViewById(R.id.z_menu).performClick();
            Host.popup(R.id.photo_save);
            android.app.Dialog download = dialogWith(R.id.download_button);
            assertEquals(photos.getString(R.string.download_image_head), ((android.widget.TextView) download.findViewById(R.id.download_title)).getText().toString());
            // The download button's text turns into the fixed Russian label once saving ends, and
            // that change is what is awaited.
            waitFor(() -> ((android.widget.TextView) download.findViewById(R.id.download_button)).getText().toString().equals("Показать файл"));
            assertEquals("Показать файл", ((android.widget.TextView) download.findViewById(R.id.download_button)).getText().toString());
        } finally {
            removeUnlessHad(folder, had);
        }
    }

    @Test
    public void documentsUploadedWithANameSentToAFriendOpenedAndRemoved() throws Exception {
        open(main, R.id.panel_doc, R.id.RootImage);
        waitFor(() -> texts(mid()).contains("plan.txt"));

        // uploaded from the file chooser's result; the name and tag are asked, an empty one is refused
        assertTrue(Host.tapShown(mid(), R.id.RootImage));
        // The file chooser was started for a result. Its answer is faked with the path of a small
        // file written to the cache.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        java.io.File file = new java.io.File(main.getCacheDir(), "budget.txt");
        java.nio.file.Files.write(file.toPath(), "rent 100".getBytes());
        // fileSelected carries the path as a plain string.
        shadowOf(main).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().putExtra("fileSelected", file.getPath()));
        waitFor(() -> dialogWith(R.id.doc_ok) != null);
        android.app.Dialog name = dialogWith(R.id.doc_ok);
        ((EditText) name.findViewById(R.id.doc_title)).setText("budget.txt");
        name.findViewById(R.id.doc_ok).performClick();
        // With a title but no tag the toast reads no_data. texts joins the toast view's strings
        // with " | ", which is removed before comparing.
        assertEquals(main.getString(R.string.no_data), texts(ShadowToast.getLatestToast().getView()).replace(" | ", ""));
        assertTrue(name.isShowing());
        ((EditText) name.findViewById(R.id.doc_tag)).setText("home");
        name.findViewById(R.id.doc_ok).performClick();
        // One document before the upload, two after it.
        waitFor(() -> api.getDocumenst(1L, 10, 0).size() == 2);
        assertTrue(api.getDocumenst(1L, 10, 0).stream().anyMatch(d -> d.title.equals("budget.txt")));
        waitFor(() -> texts(mid()).contains("budget.txt"));
        assertTrue("the list shows it", texts(mid()).contains("budget.txt"));

        // sent to Anna: her dialog opens with it attached
        View row = card(Host.list(mid(), R.id.docList), "plan.txt");
        // doc_share followed by picking Anna opens her dialog, and the message sent from there
        // carries the document.
        row.findViewById(R.id.doc_share).performClick();
        Host.pick("Anna Smirnova");
        waitFor(() -> mid().findViewById(R.id.auto_input_to_send) != null);
        ((EditText) mid().findViewById(R.id.auto_input_to_send)).setText("The plan");
        mid().findViewById(R.id.btn_send).performClick();
        // The first message returned for user 2 must carry exactly one attachment, of type doc.
        waitFor(() -> api.getMessagesHistory(2, 0, 1, 0, 1).get(0).attachments.size() == 1);
        assertEquals("doc", api.getMessagesHistory(2, 0, 1, 0, 1).get(0).attachments.get(0).type);

        // Back returns to the document list, awaited by its list id and the plan.txt row.
        main.onBackPressed();
        waitFor(() -> mid().findViewById(R.id.docList) != null && texts(mid()).contains("plan.txt"));

        // opened: saved under its own name
        java.io.File folder = new java.io.File("/sdcard/Miro");
        boolean had = folder.exists();
        try {
            card(Host.list(mid(), R.id.docList), "plan.txt").findViewById(R.id.doc_save).performClick();
            android.app.Dialog download = dialogWith(R.id.download_button);
            assertEquals(main.getString(R.string.download_file_head), ((android.widget.TextView) download.findViewById(R.id.download_title)).getText().toString());
            waitFor(() -> ((android.widget.TextView) download.findViewById(R.id.download_button)).getText().toString().equals("Показать файл"));
            // where the host lets the program make the device's folder, the file is there
            if (had || new java.io.File("/").canWrite())
                assertEquals("Monday: books\nTuesday: chess\n", new String(java.nio.file.Files.readAllBytes(new java.io.File(folder, "plan.txt").toPath()), "UTF-8"));
            download.dismiss();
        } finally {
            removeUnlessHad(folder, had);
        }

        // removed from mine
        row = card(Host.list(mid(), R.id.docList), "plan.txt");
        // doc_add on a document that is already mine removes it, leaving only budget.txt.
        row.findViewById(R.id.doc_add).performClick();
        waitFor(() -> api.getDocumenst(1L, 10, 0).size() == 1);
        assertEquals("budget.txt", api.getDocumenst(1L, 10, 0).get(0).title);
    }

    @Test
    public void noteDeletedWithALongTapAndItsConfirm() throws Exception {
        open(main, R.id.panel_notes, R.id.RootImage);
        waitFor(() -> texts(mid()).contains("Shopping"));
        card(Host.list(mid(), R.id.noteList), "Shopping").performLongClick();
        // The long tap's confirm alert deletes the note when its positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> api.getNotes(1, null, "0", 10, 0).isEmpty());
        assertTrue(api.getNotes(1, null, "0", 10, 0).isEmpty());
    }

    @Test
    public void photosWithAFriendFromHerWallsTile() throws Exception {
        // Friends panel, then Anna's wall, then its photo_with tile, which starts PhotoActivity.
        open(main, R.id.panel_friends, R.id.pager);
        waitFor(() -> texts(mid()).contains("Anna Smirnova"));
        tap(mid(), "Anna Smirnova");
        waitFor(() -> texts(mid()).contains(main.getString(R.string.home_panel_photo_with)));
        tap(mid(), main.getString(R.string.home_panel_photo_with));
        ShadowChoreographer.setPaused(false);
        PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View screen = photos.getWindow().getDecorView();
        waitFor(() -> texts(screen).contains("Sea") && texts(screen).contains("Dunes"));
        assertTrue(texts(screen).contains("Sea") && texts(screen).contains("Dunes"));

        // a tap opens the viewer on that photo; back returns to the list
        card(Host.list(screen, R.id.imageList), "Dunes").performClick();
        // Dunes is the second of two, so the viewer opens on 2 of 2.
        waitFor(() -> screen.findViewById(R.id.iPager) != null && screen.findViewById(R.id.iPager).isShown());
        assertTrue(texts(screen).contains(String.format(photos.getString(R.string.photo_from), 2, 2)));
        // The first back closes the viewer inside the same activity, and the second finishes the
        // activity.
        photos.onBackPressed();
        waitFor(() -> screen.findViewById(R.id.iPager) == null && texts(screen).contains("Dunes"));
        assertTrue(screen.findViewById(R.id.iPager) == null && texts(screen).contains("Dunes"));
        photos.onBackPressed();
        assertTrue(photos.isFinishing());
    }
}
