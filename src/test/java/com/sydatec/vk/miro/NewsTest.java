/*
 * Drives the app's main screen under Robolectric against a stub API server that is started for
 * each test, and checks each action by reading the server back through a separate API client. Each
 * test signs in with Host.signedIn and waits with waitFor until the expected text shows in the
 * pane that mid() returns. It then clicks views, dialogs and popup entries, and calls idle so that
 * queued work runs before the next check. The client api acts as user 1, the same account the UI
 * signs in as. The client anna acts as user 2, whose posts appear in user 1's feed. The server is
 * stopped after each test, so no server carries over from one test to the next.
 */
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
    /**
     * Set in start() and stopped in stop(), so every test gets its own server instance.
     */
    private ApiServer server;
    /**
     * Client for user 1, used both to read back what the UI did and to make posts as that user
     * outside the UI.
     */
    private Api api;
    /**
     * Client for user 2, whose wall posts are made here so that user 1's feed has content to page
     * through and refresh.
     */
    private Api anna;
    /**
     * Assigned by each test through Host.signedIn; mid() and clipboard() read it, so neither may
     * be called before a test has signed in.
     */
    private ActivityMainScreen main;

    @Before
    public void start() throws Exception {
        // The tokens come from this server, so both clients must be built after it is started.
        server = Host.serve();
        api = new Api(server.token(1), "1");
        anna = new Api(server.token(2), "2");
    }

    @After
    public void stop() {
        server.stop();
    }

    private View mid() {
        // Looked up on every call rather than kept, so after navigation it reflects whatever the
        // activity shows at that moment.
        return main.findViewById(R.id.mid);
    }

    private ListView list(int id) {
        // The result is cast, so this helper is only used with ids that resolve to a ListView.
        return (ListView) Host.list(mid(), id);
    }

    /** The news screen's mode menu, entry which. */
    private void mode(int which) {
        mid().findViewById(R.id.news_clicker).performClick();
        // Passes which as both the position and the row id, with no row view.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, which);
        // Lets the chosen mode's load begin before the caller checks the screen.
        idle();
    }

    /**
     * Pages, switches modes, searches and refreshes the feed, judging each step by the text in the
     * pane or the adapter's row count.
     */
    @Test
    public void feedModesSearchRefreshAndPaging() throws Exception {
        // Twenty-two posts make more than the first page of twenty, so Note 22 is on page one and
        // older posts such as My first post need a second load.
        for (int i = 1; i <= 22; i++)
            anna.createWallPost(2L, "Note " + i, null, null, "", false, false, false, "", "", "", "");
        // Signs in only after seeding, so the first load already includes the new notes.
        main = Host.signedIn(server);
        ListView feed = list(R.id.newsList);
        waitFor(() -> texts(mid()).contains("Note 22"));
        // 20 posts, the adapter's header row and the pull-to-refresh strips
        assertEquals(23, feed.getAdapter().getCount());

        // at the end of the list the older posts are loaded
        feed.setSelection(feed.getCount() - 2);
        // Lets the list settle at its new position before the swipe.
        idle();
        // A swipe up at the end asks for the next page; the adapter count rising past 23 shows
        // that the page arrived.
        Host.swipeUp(feed);
        waitFor(() -> feed.getAdapter().getCount() > 23);
        // Moves near the newly appended end before looking for the older post.
        feed.setSelection(feed.getCount() - 2);
        waitFor(() -> texts(mid()).contains("My first post"));
        assertTrue(texts(mid()).contains("My first post"));

        // In mode 1 the bridge post appears and user 2's notes do not, which shows that the list
        // was replaced and not added to.
        mode(1);
        waitFor(() -> texts(mid()).contains("The bridge is open again"));
        assertFalse(texts(mid()).contains("Note 22"));
        mode(2);
        // the filtered feed's load ends before the next mode is chosen
        waitFor(() -> mid().findViewById(R.id.progrell).getVisibility() == View.GONE);
        // The mode 1 post must be gone in mode 2 as well.
        assertFalse(texts(mid()).contains("The bridge is open again"));
        assertEquals(2, feed.getAdapter().getCount());

        mode(3);
        // In mode 3 the search box sits inside the pane, not in a dialog.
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
        // Closing the search brings back the plain feed with user 2's notes.
        mid().findViewById(R.id.dialog_search_close).performClick();
        waitFor(() -> texts(mid()).contains("Note 22"));
        assertTrue(texts(mid()).contains("Note 22"));

        // This post is made after the feed has loaded, so only the news_update button can bring it
        // in.
        anna.createWallPost(2L, "Fresh news", null, null, "", false, false, false, "", "", "", "");
        mid().findViewById(R.id.news_update).performClick();
        waitFor(() -> texts(mid()).contains("Fresh news"));
        assertTrue(texts(mid()).contains("Fresh news"));
    }

    private static View card(android.widget.AbsListView list, String text) {
        // Host.card returns the row of the list that holds the text; callers then click child
        // views of that card.
        return Host.card(list, text);
    }

    /** The post menu of card: the popup's entry id, if shown. */
    private static boolean menu(View card, int id) {
        // Opening the menu creates a new popup, which getLatestPopupMenu then returns.
        card.findViewById(R.id.wall_news_menu).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        android.view.MenuItem item = popup.getMenu().findItem(id);
        // A hidden entry returns false without any click, which lets a test assert that an action
        // is not offered.
        if (!item.isVisible())
            return false;
        // Calls the popup's own listener, which is how a chosen entry reaches the app here.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        // Runs what the entry queued, such as a dialog or a request, before the caller checks.
        idle();
        return true;
    }

    private String clipboard() {
        // Text of the primary clip's first item; it throws if nothing has been copied yet.
        return ((android.content.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** In the latest list dialog, the row that shows text. */
    @Test
    public void actionsOnAPost() throws Exception {
        main = Host.signedIn(server);
        ListView feed = list(R.id.newsList);
        waitFor(() -> texts(mid()).contains("Happy to see you here"));

        View happy = card(feed, "Happy to see you here");
        // The like is checked on the server, reading post 1_5 as this card's post.
        happy.findViewById(R.id.wall_like).performClick();
        waitFor(() -> api.getWallById("1_5").items.get(0).user_like);
        // A second click must take the like back, leaving like_count at 0 rather than 2.
        happy.findViewById(R.id.wall_like).performClick();
        waitFor(() -> !api.getWallById("1_5").items.get(0).user_like);
        assertEquals(0, api.getWallById("1_5").items.get(0).like_count);

        View first = card(feed, "My first post");
        // who_like opens a dialog whose list loads later, hence the wait for Oleg Sidorov.
        assertTrue(menu(first, R.id.who_like));
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Oleg Sidorov"));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Oleg Sidorov"));

        assertTrue(menu(first, R.id.post_copy));
        // The copied link is built from owner 1 and post 1.
        assertEquals("http://vk.com/wall1_1", clipboard());
        assertTrue(menu(first, R.id.copy_text));
        assertEquals("My first post", clipboard());

        // quick comment
        assertTrue(menu(first, R.id.make_comment));
        // The quick-comment dialog is the latest dialog right after the menu entry.
        Dialog quick = ShadowDialog.getLatestDialog();
        ((EditText) quick.findViewById(R.id.fast_input_to_send)).setText("Quick one");
        quick.findViewById(R.id.input_send).performClick();
        // The post starts with one comment, so a size of 2 means the quick one was stored at index
        // 1.
        waitFor(() -> api.getWallComments(1L, 1, 0, 10).comments.size() == 2);
        assertEquals("Quick one", api.getWallComments(1L, 1, 0, 10).comments.get(1).message);

        // the three reposts: my wall, a friend (a message with the post), a community I run
        View kazan = card(feed, "Greetings from Kazan");
        kazan.findViewById(R.id.wall_repost).performClick();
        // Entry 0 reposts to user 1's wall; the new top post must point at post 2 of owner 2 and
        // keep its photo attachment.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        waitFor(() -> api.getWallMessages(1L, 1, 0, "all").items.get(0).copy_post_id == 2);
        assertEquals(2, api.getWallMessages(1L, 1, 0, "all").items.get(0).copy_owner_id);
        assertEquals("with its photo", "photo", api.getWallMessages(1L, 1, 0, "all").items.get(0).attachments.get(0).type);
        kazan = card(feed, "Greetings from Kazan");
        kazan.findViewById(R.id.wall_repost).performClick();
        // Entry 1 shares with a friend: Host.pick chooses the friend, then a chat screen opens and
        // its send button delivers the post.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Host.pick("Oleg Sidorov");
        waitFor(() -> mid().findViewById(R.id.btn_send) != null);
        mid().findViewById(R.id.btn_send).performClick();
        // The history queried with 3 must hold one message, carrying the post as a wall
        // attachment.
        waitFor(() -> api.getMessagesHistory(3, 0, 1, 0, 1).size() == 1);
        assertEquals("wall", api.getMessagesHistory(3, 0, 1, 0, 1).get(0).attachments.get(0).type);
        // Back leaves the chat; the feed's list is then looked up again instead of reusing the old
        // reference.
        main.onBackPressed();
        idle();
        View kazan2 = card(list(R.id.newsList), "Greetings from Kazan");
        kazan2.findViewById(R.id.wall_repost).performClick();
        // Entry 2 reposts to a community that is picked by name; its wall has the negative owner
        // id -10.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        Host.pick("Book club");
        waitFor(() -> api.getWallMessages(-10L, 1, 0, "all").items.get(0).copy_post_id == 2);
        assertEquals(2, api.getWallMessages(-10L, 1, 0, "all").items.get(0).copy_owner_id);

        // "don't show" the club: its posts leave the feed
        View club = card(list(R.id.newsList), "Meeting on Friday");
        // The dont_show entry opens a second popup whose seder entry is titled with the
        // community's name.
        club.findViewById(R.id.wall_news_menu).performClick();
        Host.popup(R.id.dont_show);
        android.widget.PopupMenu ban = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Book club", ban.getMenu().findItem(R.id.seder).getTitle().toString());
        shadowOf(ban).getOnMenuItemClickListener().onMenuItemClick(ban.getMenu().findItem(R.id.seder));
        // Checked through the news API: once the community is hidden, no item may have source_id
        // -10.
        waitFor(() -> api.getNews(0, 20, -1, null, null, null).items.stream().noneMatch(n -> n.source_id == -10));
        assertTrue(api.getNews(0, 20, -1, null, null, null).items.stream().noneMatch(n -> n.source_id == -10));

        // the author's name opens the profile
        card(list(R.id.newsList), "Greetings from Kazan").findViewById(R.id.wall_mover).performClick();
        // Waits for a line of the author's page before asserting the name.
        waitFor(() -> texts(mid()).contains("Travelling"));
        assertTrue(texts(mid()).contains("Anna Smirnova"));

        // on my wall: a post of today can be edited, an old one can't; delete
        api.createWallPost(1L, "Draft", null, null, "", false, false, false, "", "", "", "");
        // Returns to the main screen, then opens user 1's own profile, where the new Draft post is
        // on top.
        main.onBackPressed();
        idle();
        ActivityMainScreen.OpenFragmentProfile(null, 1);
        waitFor(() -> texts(mid()).contains("Draft"));
        ListView wall = list(R.id.newsList);
        // Last summer is an old post, so post_edit is hidden and menu returns false without
        // clicking.
        assertFalse(menu(card(wall, "Last summer"), R.id.post_edit));
        // Draft was made moments ago, so it can be edited.
        assertTrue(menu(card(wall, "Draft"), R.id.post_edit));
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edt_edit_content)).setText("Final text");
        edit.findViewById(R.id.edt_ok).performClick();
        // The edit must reach the server as the top post's new text.
        waitFor(() -> api.getWallMessages(1L, 1, 0, "all").items.get(0).text.equals("Final text"));
        assertTrue(menu(card(wall, "Draft"), R.id.del));
        // After the delete, the top post no longer has the edited text, and the pane no longer
        // shows Draft.
        waitFor(() -> !api.getWallMessages(1L, 1, 0, "all").items.get(0).text.equals("Final text"));
        assertFalse(texts(mid()).contains("Draft"));
    }

    /**
     * Covers tag search, opening a post in full, the list of commented posts with paging, and the
     * answers list.
     */
    @Test
    public void hashtagFullPostCommentedPostsAndAnswers() throws Exception {
        main = Host.signedIn(server);
        waitFor(() -> texts(mid()).contains("Meeting on Friday"));

        // J11: the post's hashtag opens the news with that tag; its search dialog ignores an empty query
        api.createWallPost(-10L, "More #books soon", null, null, "", false, false, false, "", "", "", "");
        card(list(R.id.newsList), "Meeting on Friday").findViewById(R.id.wall_tag).performClick();
        waitFor(() -> texts(mid()).contains("More #books soon"));
        assertTrue(texts(mid()).contains("Meeting on Friday #books"));
        mid().findViewById(R.id.news_clicker).performClick();
        // In the tag view, entry 1 of the mode menu opens a search dialog rather than a box inside
        // the pane.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        idle();
        Dialog search = ShadowDialog.getLatestDialog();
        // With an empty query the dialog stays open and its progress stays hidden.
        search.findViewById(R.id.dialog_search_btn_searching).performClick();
        assertEquals(View.GONE, search.findViewById(R.id.dialog_search_progress).getVisibility());
        assertTrue(search.isShowing());
        ((EditText) search.findViewById(R.id.dialog_search_edit)).setText("bridge");
        // A real query closes the dialog and puts the results in the pane.
        search.findViewById(R.id.dialog_search_btn_searching).performClick();
        waitFor(() -> texts(mid()).contains("The bridge is open again"));
        assertFalse(search.isShowing());

        // J12: a tap on a post's text reads it in full
        main.onBackPressed();
        idle();
        waitFor(() -> texts(mid()).contains("Greetings from Kazan"));
        // The wait checks both that FragmentSingleWallItem is current and that the post has
        // rendered.
        card(list(R.id.newsList), "Greetings from Kazan").findViewById(R.id.wall_text).performClick();
        idle();
        waitFor(() -> ActivityMainScreen.getCurrentFragment() instanceof com.sydatec.vk.fragmenst.FragmentSingleWallItem && texts(mid()).contains("Greetings from Kazan"));
        assertTrue(ActivityMainScreen.getCurrentFragment() instanceof com.sydatec.vk.fragmenst.FragmentSingleWallItem);
        assertTrue(texts(mid()).contains("Anna Smirnova"));

        // J13: the posts I commented on, paged; a tap opens the thread
        for (int i = 1; i <= 16; i++) {
            // Sixteen posts by user 2, each commented on by user 1, so the commented list has more
            // than one page.
            long post = anna.createWallPost(2L, "Topic " + i, null, null, "", false, false, false, "", "", "", "");
            api.createWallComment(2L, post, false, "Reply " + i, null, 0L, "", "");
        }
        main.findViewById(R.id.panel_comments).performClick();
        waitFor(() -> texts(mid()).contains("Reply 16"));
        ListView commented = list(R.id.newsList);
        // Row count of the first page, the baseline that paging has to exceed.
        int first = commented.getAdapter().getCount();
        commented.setSelection(commented.getCount() - 2);
        idle();
        Host.swipeUp(commented);
        waitFor(() -> commented.getAdapter().getCount() > first);
        assertTrue(commented.getAdapter().getCount() > first);
        // The row opens the thread; user 1's comment shows as the name and the text joined by a
        // bar.
        card(commented, "Reply 16").performClick();
        waitFor(() -> mid().findViewById(R.id.auto_input_to_send) != null && texts(mid()).contains("Reply 16"));
        assertTrue(texts(mid()).contains("Ivan Petrov | Reply 16"));

        // J14: answers: a comment opens its thread, a like on a photo opens the photo, a video's comment its thread
        main.findViewById(R.id.panel_answer).performClick();
        // Rows in answers are found by their localized labels, so the wait uses the same string.
        waitFor(() -> texts(mid()).contains(main.getString(R.string.user_like_photo)));
        ListView answers = list(R.id.newsList);
        // to_add on a post comment's row opens that post's thread, which shows Welcome! and an
        // input box.
        card(answers, main.getString(R.string.new_post_comment)).findViewById(R.id.to_add).performClick();
        waitFor(() -> texts(mid()).contains("Welcome!") && mid().findViewById(R.id.auto_input_to_send) != null);
        main.onBackPressed();
        idle();
        waitFor(() -> texts(mid()).contains(main.getString(R.string.user_like_photo)));
        card(list(R.id.newsList), main.getString(R.string.user_like_photo)).findViewById(R.id.image_noty).performClick();
        // Reads the started intent without running the activity: PhotoActivity with an ImagePutter
        // under array that holds one photo.
        android.content.Intent photo = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(1, ((com.sydatec.vk.lib.ImagePutter) photo.getSerializableExtra("array")).ap.size());
        // The video comment's row opens that video's thread.
        card(list(R.id.newsList), main.getString(R.string.new_video_comment)).findViewById(R.id.to_add).performClick();
        waitFor(() -> texts(mid()).contains("Nice fireworks"));
        assertTrue(texts(mid()).contains("Nice fireworks"));
    }

    /** The attach button's dialog, the entry labelled label, then the picker's row that shows text. */
    private void attach(View screen, int label, String text) throws Exception {
        // Host.attach is given the label's text resolved from resources, not its id.
        Host.attach(screen, main.getString(label), text);
    }

    /**
     * Types text into auto_input_to_send, presses btn_send and returns the text. With empty text
     * and no attachment nothing is sent, and the wait passes at once because the box is already
     * empty.
     */
    private static String send(View screen, String text) throws Exception {
        EditText input = (EditText) screen.findViewById(R.id.auto_input_to_send);
        input.setText(text);
        screen.findViewById(R.id.btn_send).performClick();
        // a sent message's input and attachments are cleared once the server has it
        waitFor(() -> input.getText().length() == 0);
        return text;
    }

    /**
     * Posts, attaches, replies to, likes and deletes comments in a post's thread, checking each on
     * the server.
     */
    @Test
    public void commentThreadOfAPost() throws Exception {
        main = Host.signedIn(server);
        waitFor(() -> texts(mid()).contains("Happy to see you here"));
        card(list(R.id.newsList), "My first post").findViewById(R.id.wall_comment).performClick();
        waitFor(() -> texts(mid()).contains("Welcome!"));
        // Kept so that later sends act on this same pane.
        View thread = mid();

        // empty text with no attachment sends nothing
        send(thread, "");
        // A fixed pause, because no screen change signals that nothing was sent; the post must
        // still have its one comment.
        Thread.sleep(500);
        assertEquals(1, api.getWallComments(1L, 1, 0, 10).comments.size());

        send(thread, "Thank you");
        waitFor(() -> api.getWallComments(1L, 1, 0, 10).comments.size() == 2);
        // An audio picked by title goes with the next send, so the third comment must carry it.
        attach(thread, R.string.dialog_add_audio, "Gruppa krovi");
        send(thread, "A song");
        waitFor(() -> api.getWallComments(1L, 1, 0, 10).comments.size() == 3);
        assertEquals("audio", api.getWallComments(1L, 1, 0, 10).comments.get(2).attachements.get(0).type);
        attach(thread, R.string.dialog_add_audio, "Gruppa krovi");
        // An audio and a video together fill the comment's limit of two.
        attach(thread, R.string.dialog_add_video, "Fireworks");
        // a third is refused in a comment
        thread.findViewById(R.id.input_add_attach).performClick();
        // The toast is the max_attach_size string followed by 2 and a space.
        assertEquals(main.getString(R.string.max_attach_size) + "2 ", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        send(thread, "Two things");
        waitFor(() -> api.getWallComments(1L, 1, 0, 10).comments.size() == 4);
        // Both attachments reach the server with the fourth comment.
        assertEquals(2, api.getWallComments(1L, 1, 0, 10).comments.get(3).attachements.size());

        // reply to Anna, like her comment, delete my own
        waitFor(() -> texts(thread).contains("Two things"));
        // the thread reloads after a send, and a new list starts with no reply target
        waitFor(() -> { int before = list(R.id.communList).getAdapter().hashCode(); Thread.sleep(300); idle(); return before == list(R.id.communList).getAdapter().hashCode(); });
        // Once the adapter's hash stays the same across a pause, the rows read now belong to the
        // final list.
        ListView rows = list(R.id.communList);
        // Here anna is the comment row's view, shadowing the Api field of the same name.
        View anna = card(rows, "Welcome!");
        // comment_re sets the reply target, so the next send is prefixed with Anna's mention in
        // the [id2|name] form.
        anna.findViewById(R.id.comment_re).performClick();
        send(thread, "You too");
        waitFor(() -> api.getWallComments(1L, 1, 0, 10).comments.size() == 5);
        assertEquals("[id2|Anna Smirnova] ,You too", api.getWallComments(1L, 1, 0, 10).comments.get(4).message);
        // cid of the first comment, Welcome!, read so that the like can be checked on it.
        long welcome = api.getWallComments(1L, 1, 0, 10).comments.get(0).cid;
        card(rows, "Welcome!").findViewById(R.id.comment_like).performClick();
        waitFor(() -> api.getLikeUsers("comment", welcome, 1L).contains(1L));
        assertTrue(api.getLikeUsers("comment", welcome, 1L).contains(1L));
        // A long click opens a popup whose add_or_remove entry deletes user 1's own comment,
        // taking the count from five to four.
        card(rows, "Thank you").performLongClick();
        Host.popup(R.id.add_or_remove);
        waitFor(() -> api.getWallComments(1L, 1, 0, 10).comments.size() == 4);
        assertFalse(api.getWallComments(1L, 1, 0, 10).comments.stream().anyMatch(c -> c.message.equals("Thank you")));
    }

    /**
     * Sends a comment in the threads of a photo, a video and a community topic, each opened from
     * its own screen.
     */
    @Test
    public void commentThreadsOfAPhotoAVideoAndATopic() throws Exception {
        main = Host.signedIn(server);
        waitFor(() -> texts(mid()).contains("Greetings from Kazan"));

        // a post's photo opens the viewer; its comment button the photo's thread
        Host.first(card(list(R.id.newsList), "Greetings from Kazan").findViewById(R.id.wall_attachment),
                v -> v instanceof android.widget.ImageView && v.isShown() && v.hasOnClickListeners()).performClick();
        // The recorded intent is built into a real PhotoActivity, because Robolectric records
        // started activities instead of launching them.
        org.robolectric.android.controller.ActivityController<PhotoActivity> shown = org.robolectric.Robolectric.buildActivity(PhotoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // turned, the viewer is made anew with its photo
        shown.recreate();
        // After recreate, get() returns the new instance, whose views are the ones used from here
        // on.
        PhotoActivity viewer = shown.get();
        View photo = viewer.getWindow().getDecorView();
        waitFor(() -> photo.findViewById(R.id.z_photo_comment) != null && photo.findViewById(R.id.z_photo_comment).isShown());
        photo.findViewById(R.id.z_photo_comment).performClick();
        waitFor(() -> photo.findViewById(R.id.auto_input_to_send) != null);
        send(photo, "Lovely sea");
        // Photo 1 of owner 1 must now have exactly this one comment.
        waitFor(() -> api.getPhotoComments(1L, 1L, 0, 10).comments.size() == 1);
        assertEquals("Lovely sea", api.getPhotoComments(1L, 1L, 0, 10).comments.get(0).message);
        waitFor(() -> texts(photo).contains("Lovely sea"));
        assertTrue(texts(photo).contains("Lovely sea"));

        // a video's page; its comment button the video's thread
        main.findViewById(R.id.panel_video).performClick();
        waitFor(() -> texts(mid()).contains("Fireworks"));
        card(Host.list(mid(), R.id.videosList), "Fireworks").performClick();
        // The video page is built from its recorded intent in the same way as the photo viewer.
        VideoActivity page = org.robolectric.Robolectric.buildActivity(VideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View video = page.getWindow().getDecorView();
        waitFor(() -> video.findViewById(R.id.video_comment) != null && video.findViewById(R.id.video_comment).isShown());
        video.findViewById(R.id.video_comment).performClick();
        waitFor(() -> texts(video).contains("Nice fireworks"));
        send(video, "Bright ones");
        // The video already has Nice fireworks, so the new comment is the second one.
        waitFor(() -> api.getVideoComments(1L, 1L, 0, 10).comments.size() == 2);
        assertEquals("Bright ones", api.getVideoComments(1L, 1L, 0, 10).comments.get(1).message);

        // a community's topic
        main.findViewById(R.id.panel_groups).performClick();
        waitFor(() -> texts(mid()).contains("Book club"));
        // Communities are listed under the id friendsList.
        card(Host.list(mid(), R.id.friendsList), "Book club").performClick();
        waitFor(() -> texts(mid()).contains(main.getString(R.string.g_topic)));
        // Host.tap hits the view whose text is the g_topic label.
        Host.tap(mid(), main.getString(R.string.g_topic));
        waitFor(() -> texts(mid()).contains("What to read next"));
        card(list(R.id.topicList), "What to read next").performClick();
        waitFor(() -> mid().findViewById(R.id.auto_input_to_send) != null && texts(mid()).contains("Let us read Dubliners"));
        send(mid(), "Agreed");
        // The topic already has one post, so Agreed comes second.
        waitFor(() -> api.getGroupTopicComments(10L, 1L, 1, 1, 10, 0).comments.size() == 2);
        assertEquals("Agreed", api.getGroupTopicComments(10L, 1L, 1, 1, 10, 0).comments.get(1).message);
    }

    /**
     * Votes in a poll from the feed, then creates one while writing a post and checks the limit on
     * extra answers.
     */
    @Test
    public void pollsAreVotedAndCreated() throws Exception {
        main = Host.signedIn(server);
        waitFor(() -> texts(mid()).contains("Which day?"));

        // vote: the poll's answers, then each one's share
        card(list(R.id.newsList), "Which day?").findViewById(R.id.poll_lay).performClick();
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Saturday"));
        Dialog poll = ShadowDialog.getLatestDialog();
        ListView answers = (ListView) poll.findViewById(R.id.dialog_album_list);
        // With one earlier vote for Friday, voting Saturday gives each answer 1 of 2 votes, that
        // is 50% and 1.
        Host.card(answers, "Saturday").findViewById(R.id.poll_variant).performClick();
        waitFor(() -> texts(poll.getWindow().getDecorView()).contains("Saturday 50% 1"));
        assertTrue(texts(poll.getWindow().getDecorView()).contains("Friday 50% 1"));
        assertEquals(50, ((android.widget.ProgressBar) Host.card(answers, "Saturday").findViewById(R.id.poll_progress)).getProgress());
        // After voting, poll_answer_need is hidden.
        assertEquals(View.GONE, Host.card(answers, "Saturday").findViewById(R.id.poll_answer_need).getVisibility());
        poll.dismiss();

        // create one while writing a post; no more than eight extra answers
        main.findViewById(R.id.panel_wall).performClick();
        waitFor(() -> texts(mid()).contains("My first post"));
        // RootImage on user 1's wall opens the post composer.
        new com.androidquery.AQuery(mid()).id(R.id.RootImage).getView().performClick();
        waitFor(() -> mid().findViewById(R.id.auto_input_to_send) != null);
        View composer = mid();
        composer.findViewById(R.id.input_add_attach).performClick();
        Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.dialog_add_poll));
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.p_quest)).setText("Where to?");
        ((EditText) form.findViewById(R.id.q_answer_1)).setText("Sea");
        ((EditText) form.findViewById(R.id.q_answer_2)).setText("Hills");
        // Eight presses add eight extra fields, which together with the two fixed answers make
        // ten.
        for (int i = 0; i < 8; i++)
            form.findViewById(R.id.q_add_answ).performClick();
        android.widget.LinearLayout extra = (android.widget.LinearLayout) form.findViewById(R.id.q_vatiant_lay);
        assertEquals(8, extra.getChildCount());
        // A ninth press shows an alert with no_more_add_variant and adds no field.
        form.findViewById(R.id.q_add_answ).performClick();
        assertEquals(main.getString(R.string.no_more_add_variant), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(8, extra.getChildCount());
        ((EditText) extra.getChildAt(0)).setText("City");
        form.findViewById(R.id.p_create).performClick();
        // p_create closes the form once the poll is attached to the composer.
        waitFor(() -> !form.isShowing());
        send(composer, "Vote, please");
        waitFor(() -> api.getWallMessages(1L, 1, 0, "all").items.get(0).text.equals("Vote, please"));
        vk.api.Attachment made = api.getWallMessages(1L, 1, 0, "all").items.get(0).attachments.get(0);
        assertEquals("poll", made.type);
        assertEquals("Where to?", made.poll.question);
        // getPollAnswers parses the poll's answers_json into the list whose size is counted.
        assertEquals(3, vk.api.VkPoll.getPollAnswers(api.getPoll(made.poll.id, 1L).answers_json).size());
    }
}
