/*
 * Tests the two share targets, Sharing_wall and Sharing_to_album, by building them from
 * ACTION_SEND and ACTION_SEND_MULTIPLE intents under Robolectric and reading the stub server back
 * as user 1. Setup signs user 1 in by filling the static account in Constants, registering it with
 * ActivityLoginManager and creating the ManagerAPI client, then registers Gallery under the
 * authority media. pictures() writes small PNG files to the cache folder and returns content URIs
 * that Gallery maps back to those files through its _data column.
 */
package com.sydatec.vk.miro;

import static com.sydatec.vk.miro.Host.texts;
import static com.sydatec.vk.miro.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.sydatec.vk.api.ActivityLoginManager;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.lib.attachment_button;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mi.vslav.miro.R;
import stubserver.ApiServer;
import vk.api.Api;
import vk.api.WallMessage;

/**
 * Text and gallery images shared from another app, signed in as the data's user 1: to walls and
 * into albums.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class SharingTest {
    /**
     * A new server is made in signedIn() and stopped in stop() for each test.
     */
    private ApiServer server;
    /**
     * Client for user 1, used only to read back what the share screens did.
     */
    private Api api;

    /** The gallery: content://media/{name} is the picture {name} in the cache folder. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the projection, selection and order, and always returns one row holding the
            // file path.
            MatrixCursor c = new MatrixCursor(new String[] {"_data"});
            c.addRow(new Object[] {new File(getContext().getCacheDir(), uri.getLastPathSegment()).getPath()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as PNG.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider cannot be written to: insert returns null, and delete and update report
            // no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void signedIn() throws Exception {
        server = Host.serve();
        api = new Api(server.token(1), "1");
        // The Login activity serves as the Context passed to save and AddAccount.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Constants._account is static, so these fields stay set for the activities built later in
        // the test.
        Constants._account.user_id = 1L;
        Constants._account.access_token = server.token(1);
        Constants._account.save(login);
        ActivityLoginManager.AddAccount(Constants._account, login);
        // Creates the app's API client with user 1's token and the app's id.
        ManagerAPI.createApi(server.token(1), Constants.API_ID);
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    @After
    public void stop() {
        server.stop();
    }

    private static ArrayList<Uri> pictures(String... names) throws Exception {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String name : names) {
            FileOutputStream out = new FileOutputStream(new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name));
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            uris.add(Uri.parse("content://media/" + name));
        }
        return uris;
    }

    private Sharing_wall share(Intent intent) {
        // Points the intent at Sharing_wall and runs setup, so the activity has read the shared
        // extras before the test touches its views.
        return Robolectric.buildActivity(Sharing_wall.class, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), Sharing_wall.class)).setup().get();
    }

    /** Send, then the target menu's entry which; pickers answer with the row pick. */
    private static void send(Sharing_wall s, int which, int pick) throws Exception {
        s.findViewById(R.id.input_send).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, which);
        Host.idle();
        // A pick of -1 skips the picker, for targets that need no choice, such as user 1's own
        // wall.
        if (pick >= 0) {
            Dialog picker = ShadowDialog.getLatestDialog();
            ListView list = (ListView) picker.findViewById(R.id.dialog_album_list);
            // The picker's list is filled later, so the click waits for an adapter.
            waitFor(() -> list.getAdapter() != null);
            list.performItemClick(null, pick, pick);
        }
    }

    /**
     * Posts shared text or images to user 1's wall, a friend's wall or a community, and covers a
     * closed wall and an empty share.
     */
    @Test
    public void sharedTextAndImagesArePostedToTheChosenWall() throws Exception {
        // text to my own wall
        Sharing_wall text = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Read this"));
        // The shared text is put into the input box before anything is sent.
        assertEquals("Read this", ((EditText) text.findViewById(R.id.fast_input_to_send)).getText().toString());
        send(text, 0, -1);
        // The activity finishing is the sign that the post went through.
        waitFor(() -> text.isFinishing());
        assertEquals("Read this", api.getWallMessages(1L, 1, 0, "all").items.get(0).text);

        // two gallery images with a text, to Anna's wall
        Sharing_wall images = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures("a.png", "b.png")));
        attachment_button attach = (attachment_button) images.findViewById(R.id.input_add_attach);
        // The images are attached in the background; a count of 2 shows both were read through
        // Gallery.
        waitFor(() -> attach.getAttachmentArray().size() == 2);
        ((EditText) images.findViewById(R.id.fast_input_to_send)).setText("Two pictures");
        // Target 1 is a friend picker, and row 0 is taken as Anna, user 2.
        send(images, 1, 0);
        waitFor(() -> images.isFinishing());
        WallMessage onAnna = api.getWallMessages(2L, 1, 0, "all").items.get(0);
        assertEquals("Two pictures", onAnna.text);
        assertEquals(2, onAnna.attachments.size());
        assertEquals("photo", onAnna.attachments.get(0).type);
        // After posting, ONRESUMEOPEN holds Anna as a User.
        assertEquals(2, ((vk.api.User) ActivityMainScreen.ONRESUMEOPEN).uid);

        // Oleg's wall is closed
        Sharing_wall closed = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hi Oleg"));
        // Row 1 of the same picker is Oleg, whose wall refuses posts, so an alert shows
        // user_ban_repost_from_you.
        send(closed, 1, 1);
        assertEquals(closed.getString(R.string.user_ban_repost_from_you), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Oleg's wall is untouched", 0, api.getWallMessages(3L, 10, 0, "all").items.size());

        // a community I run posts as the community; another community as me
        Sharing_wall mine = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Club news"));
        // Target 2 lists communities that user 1 runs; from_id -10 shows the post was made in the
        // community's name.
        send(mine, 2, 0);
        waitFor(() -> mine.isFinishing());
        WallMessage club = api.getWallMessages(-10L, 1, 0, "all").items.get(0);
        assertEquals("Club news", club.text);
        assertEquals(-10, club.from_id);
        Sharing_wall other = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "From a member"));
        // Target 3 lists other communities; the post on wall -10 is signed by user 1, so from_id
        // is 1.
        send(other, 3, 0);
        waitFor(() -> other.isFinishing());
        assertEquals(1, api.getWallMessages(-10L, 1, 0, "all").items.get(0).from_id);

        // nothing to send: the server refuses, and the error toast shows
        Sharing_wall empty = share(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        // With no text, the send still goes out; the refusal shows error_on_send and the activity
        // stays open.
        send(empty, 0, -1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(empty.getString(R.string.error_on_send), ShadowToast.getTextOfLatestToast());
        assertTrue(!empty.isFinishing());
    }

    /**
     * Creates an album and uploads shared images into it, from content URIs and from a file URI,
     * including one whose file does not exist.
     */
    @Test
    public void sharedImagesAreUploadedIntoAnAlbumOrANewOne() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures("c.png", "d.png"));
        Sharing_to_album s = Robolectric.buildActivity(Sharing_to_album.class, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), Sharing_to_album.class)).setup().get();
        // The grid is ready once the existing album Summer is shown.
        waitFor(() -> texts(s.findViewById(R.id.imageList)).contains("Summer"));

        s.findViewById(R.id.image_create).performClick();
        Dialog create = ShadowDialog.getLatestDialog();
        // OK with an empty title shows enter_album_name and creates nothing.
        create.findViewById(R.id.dialog_ok).performClick();
        assertEquals(s.getString(R.string.enter_album_name), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.dialog_edit_title)).setText("Shared");
        create.findViewById(R.id.dialog_ok).performClick();
        waitFor(() -> texts(s.findViewById(R.id.imageList)).contains("Shared"));
        // The server lists the new album after Summer.
        assertEquals(Arrays.asList("Summer", "Shared"), Arrays.asList(api.getAlbums(1L).get(0).title, api.getAlbums(1L).get(1).title));

        GridView grid = ((com.handmark.pulltorefresh.library.PullToRefreshGridView) s.findViewById(R.id.imageList)).getRefreshableView();
        // user_in_row is the grid's column count; position columns + 1 is the second cell of the
        // second row, where Shared is expected, e.g. position 4 with 3 columns.
        int columns = s.getResources().getInteger(R.integer.user_in_row);
        grid.performItemClick(null, columns + 1, 0);
        waitFor(() -> s.isFinishing());
        long shared = api.getAlbums(1L).get(1).aid;
        // Both images go into Shared, and Summer still holds two photos.
        assertEquals(2, api.getPhotos(1L, shared).size());
        assertEquals(2, api.getPhotos(1L, api.getAlbums(1L).get(0).aid).size());

        // one picture shared as a file; then one that is gone, and the failure is told
        File cache = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir();
        // A single image as a file URI, not through Gallery; it adds a third photo to Shared.
        Sharing_to_album file = Robolectric.buildActivity(Sharing_to_album.class, new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(cache, "c.png"))).setClass(org.robolectric.RuntimeEnvironment.getApplication(), Sharing_to_album.class)).setup().get();
        waitFor(() -> texts(file.findViewById(R.id.imageList)).contains("Shared"));
        ((com.handmark.pulltorefresh.library.PullToRefreshGridView) file.findViewById(R.id.imageList)).getRefreshableView().performItemClick(null, columns + 1, 0);
        waitFor(() -> file.isFinishing());
        assertEquals(3, api.getPhotos(1L, shared).size());
        // gone.png was never written, so the upload fails, error_on_send is shown, the activity
        // stays open and Shared keeps three photos.
        Sharing_to_album gone = Robolectric.buildActivity(Sharing_to_album.class, new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(cache, "gone.png"))).setClass(org.robolectric.RuntimeEnvironment.getApplication(), Sharing_to_album.class)).setup().get();
        waitFor(() -> texts(gone.findViewById(R.id.imageList)).contains("Shared"));
        ((com.handmark.pulltorefresh.library.PullToRefreshGridView) gone.findViewById(R.id.imageList)).getRefreshableView().performItemClick(null, columns + 1, 0);
        waitFor(() -> gone.getString(R.string.error_on_send).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(gone.getString(R.string.error_on_send), ShadowToast.getTextOfLatestToast());
        assertTrue(!gone.isFinishing());
        assertEquals(3, api.getPhotos(1L, shared).size());
    }
}
