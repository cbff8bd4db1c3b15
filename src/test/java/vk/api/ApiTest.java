/*
 * Runs vk.api.Api end to end against an ApiServer started in-process on a loopback port and loaded
 * from stubs/server/data.json. Each test starts from a fresh server and drops it afterwards, so
 * data written in one test is not seen in another. Three tests write through one API call and read
 * the result back through another: a wall post through the wall and the feed, a message through
 * the long poll, and an uploaded photo through the album listing. The fourth checks that server
 * errors reach the caller as KException.
 */
package vk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

/**
 * Api against the server replacement, loaded with the repo's data (user 1 is the account).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest
{
    private ApiServer server;
    private Api api;

    @Before
    public void start() throws Exception
    {
        server = ApiServer.fromFile("stubs/server/data.json");
        // BASE_URL is static, so it is pointed at this test's server, on its new port, before any
        // Api call is made.
        Api.BASE_URL = server.start();
        api = new Api(server.token(), "1");
    }

    @After
    public void stop()
    {
        // Without this the server from each test would keep its port open.
        server.stop();
    }

    @Test
    public void postWrittenIsReadBackInWallAndFeed() throws Exception
    {
        long id = api.createWallPost(2L, "On Anna's wall", null, null, "", false, false, false, "", "", "", "");
        // The test relies on the wall listing putting the post just written first.
        WallMessage onWall = api.getWallMessages(2L, 10, 0, "all").items.get(0);
        assertEquals(id, onWall.id);
        assertEquals("On Anna's wall", onWall.text);
        // The writer is the signed-in user 1, while the wall belongs to user 2.
        assertEquals(1, onWall.from_id);

        NewsItem inFeed = api.getNews(0, 20, -1, null, "post", null).items.get(0);
        assertEquals(id, inFeed.post_id);
        // In the feed the post's source is the wall's owner, 2, not its writer.
        assertEquals(Long.valueOf(2), inFeed.source_id);
        assertEquals("On Anna's wall", inFeed.getText());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void sentMessageComesBackThroughLongPoll() throws Exception
    {
        Object[] poll = api.getLongPollServer();
        String mid = api.sendMessage(2L, null, "See you at six", null, null, null, null, null, null, null, null);

        // The result's first element is the new ts, which must have moved past the ts from
        // getLongPollServer, and its second element is the list of new messages.
        ArrayList<Object> events = api.connectLongPoll((String) poll[1], (String) poll[0], (Long) poll[2]);
        assertEquals(8, events.size());
        assertTrue((Long) events.get(0) > (Long) poll[2]);
        Message m = ((ArrayList<Message>) events.get(1)).get(0);
        assertEquals(mid, m.mid);
        assertEquals("See you at six", m.body);
        assertEquals(2, m.uid);
        assertTrue(m.is_out);
        // A key the server does not know gets a failed reply, which the test expects
        // connectLongPoll to turn into null.
        assertEquals(null, api.connectLongPoll((String) poll[1], "stale", (Long) events.get(0)));
    }

    @Test
    public void uploadedPhotoIsSavedIntoAlbumAndListed() throws Exception
    {
        File jpg = File.createTempFile("beach", ".jpg");
        FileOutputStream out = new FileOutputStream(jpg);
        // Only the JPEG start bytes FF D8 and three more: the server's upload keeps whatever bytes
        // it receives, so no real picture is needed.
        out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        out.close();

        // The upload reply carries server, photos_list, aid and hash, which is exactly what
        // photosSave takes next.
        JSONObject upload = ActivityMainScreen.uploadImageNew(null, null, api.photosGetUploadServer(1, 0), jpg);
        ArrayList<Photo> saved = api.photosSave(upload.getString("server"), upload.getString("photos_list"),
                upload.getLong("aid"), 0, upload.getString("hash"), "");
        assertEquals(1, saved.size());

        ArrayList<Photo> album = api.getPhotos(1L, 1L);
        // The new photo is expected last in album 1.
        Photo listed = album.get(album.size() - 1);
        assertEquals(saved.get(0).pid, listed.pid);
        assertEquals(Long.valueOf(1), listed.aid);
        assertNotNull(listed.src_big);
    }

    @Test
    public void serverErrorReachesCallerWithItsMessage() throws Exception
    {
        try
        {
            api.SendSticker(4, 2L, null);
            fail();
        }
        catch (KException e)
        {
            assertTrue(e.getMessage().contains("this sticker is not available"));
        }
        try
        {
            new Api("wrong token", "1").getProfiles(new ArrayList<String>(), null, null);
            fail();
        }
        catch (KException e)
        {
            // The server refuses an unknown token with error 5 before it runs any method.
            assertEquals(5, e.error_code);
        }
    }
}
