package com.sydatec.vk.miro;

import static com.sydatec.vk.miro.Host.idle;
import static com.sydatec.vk.miro.Host.texts;
import static com.sydatec.vk.miro.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import mi.vslav.miro.R;
import stubserver.ApiServer;
import vk.api.Api;

/**
 * The news screen and what is done on a post, in a comment thread and on a poll, signed in as
 * the data's user 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class NewsTest {
    private ApiServer server;
    private Api api;
    private Api anna;
    private ActivityMainScreen main;

    @Before
    public void start() throws Exception {
        server = ApiServer.fromFile("stubs/server/data.json");
        Api.BASE_URL = server.start();
        api = new Api(server.token(1), "1");
        anna = new Api(server.token(2), "2");
    }

    @After
    public void stop() {
        server.stop();
    }

    private View mid() {
        return main.findViewById(R.id.mid);
    }

    private ListView list(int id) {
        return ((PullToRefreshListView) mid().findViewById(id)).getRefreshableView();
    }

    /** The news screen's mode menu, entry which. */
    private void mode(int which) {
        mid().findViewById(R.id.news_clicker).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, which);
        idle();
    }

    @Test
    public void feedModesSearchRefreshAndPaging() throws Exception {
        for (int i = 1; i <= 22; i++)
            anna.createWallPost(2L, "Note " + i, null, null, "", false, false, false, "", "", "", "");
        main = Host.signedIn(server);
        ListView feed = list(R.id.newsList);
        waitFor(() -> texts(mid()).contains("Note 22"));
        // 20 posts, the adapter's header row and the pull-to-refresh strips
        assertEquals(23, feed.getAdapter().getCount());

        // at the end of the list the older posts are loaded
        feed.setSelection(feed.getCount() - 2);
        idle();
        Host.swipeUp(feed);
        waitFor(() -> feed.getAdapter().getCount() > 23);
        feed.setSelection(feed.getCount() - 2);
        waitFor(() -> texts(mid()).contains("My first post"));
        assertTrue(texts(mid()).contains("My first post"));

        mode(1);
        waitFor(() -> texts(mid()).contains("The bridge is open again"));
        assertFalse(texts(mid()).contains("Note 22"));
        mode(2);
        waitFor(() -> !texts(mid()).contains("The bridge is open again"));
        assertEquals(2, feed.getAdapter().getCount());

        mode(3);
        EditText query = (EditText) mid().findViewById(R.id.dialog_search_edit);
        query.setText("bridge");
        mid().findViewById(R.id.dialog_search_btn_searching).performClick();
        waitFor(() -> texts(mid()).contains("The bridge is open again"));
        assertTrue(texts(mid()).contains("The bridge is open again"));
        // an empty query starts nothing and leaves the screen working
        mode(3);
        mid().findViewById(R.id.dialog_search_btn_searching).performClick();
        idle();
        assertEquals(View.GONE, mid().findViewById(R.id.progrell).getVisibility());
        mid().findViewById(R.id.dialog_search_close).performClick();
        waitFor(() -> texts(mid()).contains("Note 22"));
        assertTrue(texts(mid()).contains("Note 22"));

        anna.createWallPost(2L, "Fresh news", null, null, "", false, false, false, "", "", "", "");
        mid().findViewById(R.id.news_update).performClick();
        waitFor(() -> texts(mid()).contains("Fresh news"));
        assertTrue(texts(mid()).contains("Fresh news"));
    }

    /** The card on screen that shows text, scrolled to. */
    private static View card(ListView list, String text) throws Exception {
        for (int pos = 0; pos < list.getCount(); pos++) {
            list.setSelection(pos);
            idle();
            for (int i = 0; i < list.getChildCount(); i++)
                if (texts(list.getChildAt(i)).contains(text))
                    return list.getChildAt(i);
        }
        throw new AssertionError("no card with " + text + " in " + list.getCount() + ": " + texts(list));
    }

    /** The post menu of card: the popup's entry id, if shown. */
    private static boolean menu(View card, int id) {
        card.findViewById(R.id.wall_news_menu).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        android.view.MenuItem item = popup.getMenu().findItem(id);
        if (!item.isVisible())
            return false;
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
        return true;
    }

    private String clipboard() {
        return ((android.content.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** In the latest list dialog, the row that shows text. */
    private static void pick(String text) throws Exception {
        ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_album_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (texts(rows.getAdapter().getView(i, null, rows)).contains(text)) {
                rows.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no row with " + text);
    }

    @Test
    public void actionsOnAPost() throws Exception {
        main = Host.signedIn(server);
        ListView feed = list(R.id.newsList);
        waitFor(() -> texts(mid()).contains("Happy to see you here"));

        View happy = card(feed, "Happy to see you here");
        happy.findViewById(R.id.wall_like).performClick();
        waitFor(() -> api.getWallById("1_5").items.get(0).user_like);
        happy.findViewById(R.id.wall_like).performClick();
        waitFor(() -> !api.getWallById("1_5").items.get(0).user_like);
        assertEquals(0, api.getWallById("1_5").items.get(0).like_count);

        View first = card(feed, "My first post");
        assertTrue(menu(first, R.id.who_like));
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Oleg Sidorov"));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Oleg Sidorov"));

        assertTrue(menu(first, R.id.post_copy));
        assertEquals("http://vk.com/wall1_1", clipboard());
        assertTrue(menu(first, R.id.copy_text));
        assertEquals("My first post", clipboard());

        // quick comment
        assertTrue(menu(first, R.id.make_comment));
        Dialog quick = ShadowDialog.getLatestDialog();
        ((EditText) quick.findViewById(R.id.fast_input_to_send)).setText("Quick one");
        quick.findViewById(R.id.input_send).performClick();
        waitFor(() -> api.getWallComments(1L, 1, 0, 10).comments.size() == 2);
        assertEquals("Quick one", api.getWallComments(1L, 1, 0, 10).comments.get(1).message);

        // the three reposts: my wall, a friend (a message with the post), a community I run
        View kazan = card(feed, "Greetings from Kazan");
        kazan.findViewById(R.id.wall_repost).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        waitFor(() -> api.getWallMessages(1L, 1, 0, "all").items.get(0).copy_post_id == 2);
        assertEquals(2, api.getWallMessages(1L, 1, 0, "all").items.get(0).copy_owner_id);
        kazan = card(feed, "Greetings from Kazan");
        kazan.findViewById(R.id.wall_repost).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        pick("Oleg Sidorov");
        waitFor(() -> mid().findViewById(R.id.btn_send) != null);
        mid().findViewById(R.id.btn_send).performClick();
        waitFor(() -> api.getMessagesHistory(3, 0, 1, 0, 1).size() == 1);
        assertEquals("wall", api.getMessagesHistory(3, 0, 1, 0, 1).get(0).attachments.get(0).type);
        main.onBackPressed();
        idle();
        View kazan2 = card(list(R.id.newsList), "Greetings from Kazan");
        kazan2.findViewById(R.id.wall_repost).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        pick("Book club");
        waitFor(() -> api.getWallMessages(-10L, 1, 0, "all").items.get(0).copy_post_id == 2);
        assertEquals(2, api.getWallMessages(-10L, 1, 0, "all").items.get(0).copy_owner_id);

        // "don't show" the club: its posts leave the feed
        View club = card(list(R.id.newsList), "Meeting on Friday");
        club.findViewById(R.id.wall_news_menu).performClick();
        android.widget.PopupMenu show = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(show).getOnMenuItemClickListener().onMenuItemClick(show.getMenu().findItem(R.id.dont_show));
        android.widget.PopupMenu ban = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Book club", ban.getMenu().findItem(R.id.seder).getTitle().toString());
        shadowOf(ban).getOnMenuItemClickListener().onMenuItemClick(ban.getMenu().findItem(R.id.seder));
        waitFor(() -> api.getNews(0, 20, -1, null, null, null).items.stream().noneMatch(n -> n.source_id == -10));
        assertTrue(api.getNews(0, 20, -1, null, null, null).items.stream().noneMatch(n -> n.source_id == -10));

        // the author's name opens the profile
        card(list(R.id.newsList), "Greetings from Kazan").findViewById(R.id.wall_mover).performClick();
        waitFor(() -> texts(mid()).contains("Travelling"));
        assertTrue(texts(mid()).contains("Anna Smirnova"));

        // on my wall: a post of today can be edited, an old one can't; delete
        api.createWallPost(1L, "Draft", null, null, "", false, false, false, "", "", "", "");
        main.onBackPressed();
        idle();
        ActivityMainScreen.OpenFragmentProfile(null, 1);
        waitFor(() -> texts(mid()).contains("Draft"));
        ListView wall = list(R.id.newsList);
        assertFalse(menu(card(wall, "Last summer"), R.id.post_edit));
        assertTrue(menu(card(wall, "Draft"), R.id.post_edit));
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edt_edit_content)).setText("Final text");
        edit.findViewById(R.id.edt_ok).performClick();
        waitFor(() -> api.getWallMessages(1L, 1, 0, "all").items.get(0).text.equals("Final text"));
        assertTrue(menu(card(wall, "Draft"), R.id.del));
        waitFor(() -> !api.getWallMessages(1L, 1, 0, "all").items.get(0).text.equals("Final text"));
        assertFalse(texts(mid()).contains("Draft"));
    }
}
