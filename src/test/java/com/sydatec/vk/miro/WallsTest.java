/*
 * Drives the signed-in main screen under Robolectric against a stub API server, the way a user
 * would. Each test opens a section from the side menu with Host.open, then taps or types into
 * views inside the R.id.mid container. After each action it polls with Host.waitFor until the
 * screen text or the server's state matches. Results are checked twice: by what the screens render
 * (Host.texts) and by asking the same server through a separate Api client for user 1. The before
 * hook starts the server and signs in before any test step, and the after hook stops it. The
 * helpers choose, searchCommunity, fly and composer bundle UI sequences that several tests repeat,
 * and all of them act on whatever main currently shows.
 */
package com.sydatec.vk.miro;

import static com.sydatec.vk.miro.Host.idle;
import static com.sydatec.vk.miro.Host.open;
import static com.sydatec.vk.miro.Host.tap;
import static com.sydatec.vk.miro.Host.texts;
import static com.sydatec.vk.miro.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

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
 * Walls, profiles, communities and people, from the side menu of the main screen, signed in as
 * the data's user 1 (Ivan: friends Anna and Oleg, a request from Pavel, admin of Book club,
 * invited to City news).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class WallsTest {
    /**
     * A new server is started before each test and stopped after it, so data a test changes is not
     * carried into the next one.
     */
    private ApiServer server;
    /**
     * Client for user 1 on the same server. It seeds data without going through the screens, and
     * it reads back what the UI changed: friend and membership states, walls and topics.
     */
    private Api api;
    /**
     * Not final because the birthday test replaces it with a fresh sign-in; helpers read it at
     * call time, so they follow that swap.
     */
    private ActivityMainScreen main;

    @Before
    public void signedIn() throws Exception {
        // The server must exist before the token is issued and before signedIn, which signs in
        // against it.
        server = Host.serve();
        // Uses user 1's token and id, the same user the UI signs in as, so server reads match what
        // the screens act on.
        api = new Api(server.token(1), "1");
        main = Host.signedIn(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Looked up on each call, not cached: screens replace what this container holds, and main
     * itself can be reassigned.
     */
    private View mid() {
        return main.findViewById(R.id.mid);
    }

    /** The entry which of the latest list dialog (a title's dropdown). */
    private static void choose(int which) {
        // The click goes through the shadow of the newest AlertDialog. idle then runs pending
        // work, so the chosen list is loading before the caller waits on it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    /** On my communities' screen: its community search for query, and the wall of name found. */
    private void searchCommunity(String query, String name) throws Exception {
        mid().findViewById(R.id.group_clicker).performClick();
        // Item 4 of the title dropdown opens the community search; the test below uses items 1 to
        // 3 for other lists.
        choose(4);
        // The field exists only once the search screen is built, so typing must wait for it.
        waitFor(() -> mid().findViewById(R.id.gs_searching_text) != null);
        ((EditText) mid().findViewById(R.id.gs_searching_text)).setText(query);
        mid().findViewById(R.id.gs_search).performClick();
        waitFor(() -> texts(mid()).contains(name));
        // Tapping the found row by its name opens that community's wall.
        tap(mid(), name);
    }

    /** The screen's round button, then the entry action of the menu that it opens. */
    private void fly(int action) throws Exception {
        // tapShown reports whether the view was shown and tapped. The round button must already be
        // visible, so it is asserted. The menu entry appears only after the menu opens, so it is
        // polled.
        assertTrue(Host.tapShown(mid(), R.id.RootImage));
        waitFor(() -> Host.tapShown(mid(), action));
    }

    @Test
    public void friendsListsRequestsSuggestionsBirthdaysAndTheListLayout() throws Exception {
        // User 4 (Maria) sends user 1 a friend request straight through the server, so the
        // requests page later lists her beside Pavel.
        Api maria = new Api(server.token(4), "4");
        maria.addFriend(1L);
        open(main, R.id.panel_friends, R.id.pager);
        waitFor(() -> texts(mid()).contains("Oleg Sidorov"));
        // the online page and the page of all
        assertTrue(texts(mid()).contains("Мои друзья онлайн | Anna Smirnova | в сети | Мои друзья | Anna Smirnova"));
        assertTrue(texts(mid()).contains("Oleg Sidorov"));

        // suggestions: the friends' friends
        fly(R.id.Action1);
        waitFor(() -> texts(mid()).contains("Maria Ivanova"));
        // Anna is already a friend, so the suggestions screen must not show her.
        assertFalse(texts(mid()).contains("Anna Smirnova"));

        // Reopened because the suggestions screen replaced the friends pager. Action3 then opens
        // the requests page, whose cards hold req_ok and req_cancel.
        open(main, R.id.panel_friends, R.id.pager);
        fly(R.id.Action3);
        waitFor(() -> texts(mid()).contains("Maria Ivanova"));
        assertTrue(texts(mid()).contains("Pavel Orlov"));
        // req_ok on Maria's card accepts her request. The server then reports 3 for user 4, the
        // same state the existing friends have.
        Host.card(Host.list(mid(), R.id.friendsList), "Maria Ivanova").findViewById(R.id.req_ok).performClick();
        waitFor(() -> api.AreFrends(4L) == 3);
        assertEquals(Integer.valueOf(3), api.AreFrends(4L));
        Host.card(Host.list(mid(), R.id.friendsList), "Pavel Orlov").findViewById(R.id.req_cancel).performClick();
        // Waits until Pavel leaves the state he had (2), then asserts the exact value 0, so a
        // wrong outcome fails on the assert.
        waitFor(() -> api.AreFrends(5L) != 2);
        assertEquals(Integer.valueOf(0), api.AreFrends(5L));

        // the friends' birthdays are kept on their list's load, and the menu shows today's at the
        // next start; its tap lists the month's
        open(main, R.id.panel_friends, R.id.pager);
        waitFor(() -> texts(mid()).contains("Maria Ivanova"));
        // Kept in a local so the lambda polls the activity that loaded the list, not the one
        // signedIn assigns on the next line.
        ActivityMainScreen before = main;
        // Three stored birthdays under USERS_BDATE mean the list load finished saving, so the
        // restart below can show them.
        waitFor(() -> com.sydatec.vk.lib.offline_worker.getOfflineUserBDateList(before, "USERS_BDATE").size() == 3);
        main = Host.signedIn(server);
        View today = main.findViewById(R.id.today_bday);
        // The names shown with today_bday are held by its parent, so the text is read from there.
        waitFor(() -> texts((View) today.getParent()).contains("Anna Smirnova"));
        assertTrue(texts((View) today.getParent()).contains("Anna Smirnova"));
        Host.tap((View) today.getParent(), "Anna Smirnova");
        // Waiting for the bday_in text first makes sure the name checks run on the month's list,
        // not on the screen shown before.
        waitFor(() -> texts(mid()).contains(main.getString(R.string.bday_in)));
        waitFor(() -> texts(mid()).contains("Anna Smirnova"));
        assertTrue(texts(mid()).contains("Anna Smirnova"));
        // Oleg's absence shows the list is filtered to birthdays rather than listing every friend.
        assertFalse(texts(mid()).contains("Oleg Sidorov"));

        // people as a list rather than tiles, from the settings
        open(main, R.id.home_settings, R.id.s_ava_prof);
        ((android.widget.CheckBox) mid().findViewById(R.id.s_ava_prof)).setChecked(false);
        // Reopened after the checkbox change so the friends screen is built with s_ava_prof off,
        // which gives a ListView instead of tiles.
        open(main, R.id.panel_friends, R.id.pager);
        waitFor(() -> texts(mid()).contains("Oleg Sidorov"));
        assertTrue(Host.list(mid(), R.id.friendsList) instanceof android.widget.ListView);
    }

    @Test
    public void myCommunitiesListsSearchJoinItsInfoLeaveAndARequestCancelled() throws Exception {
        // Waits for group_clicker, the title whose dropdown switches lists; the default list
        // includes Book club.
        open(main, R.id.panel_groups, R.id.group_clicker);
        waitFor(() -> texts(mid()).contains("Book club"));
        assertTrue(texts(mid()).contains("Book club"));
        mid().findViewById(R.id.group_clicker).performClick();
        // Item 1 lists only the communities user 1 manages, under that heading.
        choose(1);
        waitFor(() -> texts(mid()).contains("Управляемые | Book club"));
        assertTrue(texts(mid()).contains("Управляемые | Book club"));
        mid().findViewById(R.id.group_clicker).performClick();
        choose(2);
        // Item 2 shows its empty-list text, and Book club is not on it.
        waitFor(() -> texts(mid()).contains("Мероприятий нет"));
        assertFalse(texts(mid()).contains("Book club"));
        mid().findViewById(R.id.group_clicker).performClick();
        // Item 3 lists City news, the invitation, without Book club.
        choose(3);
        waitFor(() -> texts(mid()).contains("City news"));
        assertFalse(texts(mid()).contains("Book club"));

        // community search, and the wall of the one found: join, then leave from its avatar
        searchCommunity("App", "App community");
        // The found community's wall offers g_group_state_add because user 1 is not a member yet.
        waitFor(() -> texts(mid()).contains(main.getString(R.string.g_group_state_add)));
        tap(mid(), main.getString(R.string.g_group_state_add));
        // Polls the server for the found community's id. The state is 1 once joined, and it
        // returns to 0 after leaving below.
        waitFor(() -> api.AreMember(52075753L, true) == 1);
        assertEquals(Integer.valueOf(1), api.AreMember(52075753L, true));
        waitFor(() -> texts(mid()).contains(main.getString(R.string.g_group_state_member)));
        // its info
        tap(mid(), main.getString(R.string.home_panel_info));
        waitFor(() -> texts(mid()).contains("News of the app"));
        assertTrue(texts(mid()).contains("News of the app"));
        // Back returns from the info screen to the wall. Waiting for head_ava makes sure the wall
        // is rebuilt before its avatar is clicked.
        main.onBackPressed();
        waitFor(() -> mid().findViewById(R.id.head_ava) != null);
        mid().findViewById(R.id.head_ava).performClick();
        android.app.Dialog actions = ShadowDialog.getLatestDialog();
        // The avatar dialog's add_or_remove label follows membership, so a leave label confirms on
        // screen that the join took effect.
        assertEquals(main.getString(R.string.g_group_state_leave), ((android.widget.TextView) actions.findViewById(R.id.add_or_remove)).getText().toString());
        actions.findViewById(R.id.add_or_remove).performClick();
        waitFor(() -> api.AreMember(52075753L, true) == 0);
        assertEquals(Integer.valueOf(0), api.AreMember(52075753L, true));
        // the wall offers to join again
        waitFor(() -> texts(mid()).contains(main.getString(R.string.g_group_state_add)));
        assertTrue(texts(mid()).contains(main.getString(R.string.g_group_state_add)));

        // a closed one: joining asks, and the request is cancelled on its wall
        open(main, R.id.panel_groups, R.id.group_clicker);
        // searchCommunity starts from the my-communities dropdown, so that screen was reopened on
        // the line above.
        searchCommunity("Chess", "Chess lovers");
        waitFor(() -> texts(mid()).contains(main.getString(R.string.g_group_state_add)));
        tap(mid(), main.getString(R.string.g_group_state_add));
        // A closed community does not add the user at once. The server reports 2 here, not the 1
        // an open one gave.
        waitFor(() -> api.AreMember(12L, true) == 2);
        assertEquals(Integer.valueOf(2), api.AreMember(12L, true));
        // the wall opened again shows the request
        main.onBackPressed();
        // Requires both the search result and no head_ava, so the tap hits the result row and not
        // the wall still shown.
        waitFor(() -> texts(mid()).contains("Chess lovers") && mid().findViewById(R.id.head_ava) == null);
        tap(mid(), "Chess lovers");
        waitFor(() -> texts(mid()).contains(main.getString(R.string.g_group_state_cancel)));
        // The wall shows both the state text g_group_state_send and the cancel action for the
        // pending request.
        assertTrue(texts(mid()).contains(main.getString(R.string.g_group_state_send)));
        tap(mid(), main.getString(R.string.g_group_state_cancel));
        waitFor(() -> api.AreMember(12L, true) == 0);
        assertEquals(Integer.valueOf(0), api.AreMember(12L, true));
    }

    @Test
    public void communityIRunIsManagedItsMembersSortedATopicAddedAndItsWallCleared() throws Exception {
        open(main, R.id.panel_groups, R.id.group_clicker);
        waitFor(() -> texts(mid()).contains("Book club"));
        tap(mid(), "Book club");
        // The manage entry waited for here is on Book club's wall, the community user 1 is admin
        // of.
        waitFor(() -> texts(mid()).contains(main.getString(R.string.g_manage)));

        // management: the post pane, and bans in this free build ask to buy
        tap(mid(), main.getString(R.string.g_manage));
        // The manage dialog appears after the tap is processed. The latest dialog is polled until
        // it is the one holding gm_post, not an earlier dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.gm_post) != null);
        android.app.Dialog manage = ShadowDialog.getLatestDialog();
        manage.findViewById(R.id.gm_post).performClick();
        // Choosing gm_post shows the ip pane and hides sc.
        assertEquals(View.VISIBLE, manage.findViewById(R.id.ip).getVisibility());
        assertEquals(View.GONE, manage.findViewById(R.id.sc).getVisibility());
        manage.findViewById(R.id.gm_bans).performClick();
        // idle lets the bans choice close the dialog and open the AlertDialog with full_dialog
        // before they are checked.
        idle();
        assertFalse(manage.isShowing());
        assertEquals(main.getString(R.string.full_dialog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // members: by id, turned round, my friends alone
        tap(mid(), "Участн.");
        waitFor(() -> texts(mid()).contains("Anna Smirnova"));
        // Default order puts Ivan before Anna, compared by where each name falls in the screen
        // text; id_desc then reverses that.
        assertTrue(texts(mid()).indexOf("Ivan Petrov") < texts(mid()).indexOf("Anna Smirnova"));
        mid().findViewById(R.id.friend_sort).performClick();
        Host.popup(R.id.id_desc);
        waitFor(() -> texts(mid()).indexOf("Anna Smirnova") < texts(mid()).indexOf("Ivan Petrov"));
        assertTrue(texts(mid()).indexOf("Anna Smirnova") < texts(mid()).indexOf("Ivan Petrov"));
        mid().findViewById(R.id.friend_sort).performClick();
        Host.popup(R.id.gm_show_friends);
        // gm_show_friends keeps only user 1's friends, so Ivan himself drops out and Anna stays.
        waitFor(() -> !texts(mid()).contains("Ivan Petrov"));
        assertTrue(texts(mid()).contains("Anna Smirnova"));
        main.onBackPressed();

        // topics: the list, a new one
        waitFor(() -> texts(mid()).contains("Обсуждения"));
        tap(mid(), "Обсуждения");
        waitFor(() -> texts(mid()).contains("What to read next"));
        // On the topics list the round button opens a new-topic dialog, not a menu.
        assertTrue(Host.tapShown(mid(), R.id.RootImage));
        android.app.Dialog topic = ShadowDialog.getLatestDialog();
        ((EditText) topic.findViewById(R.id.dialog_edit_title)).setText("Autumn books");
        ((EditText) topic.findViewById(R.id.dialog_edit_desc)).setText("Your picks");
        topic.findViewById(R.id.dialog_ok).performClick();
        waitFor(() -> texts(mid()).contains("Autumn books"));
        // Community 10 now has two topics on the server: the one listed before and the new one.
        assertEquals(2, api.getGroupTopics(10L, 0, 10, 0).TopicList.size());
        // deleted: a long tap shows the row's delete button
        View topicRow = Host.card(Host.list(mid(), R.id.topicList), "Autumn books");
        topicRow.performLongClick();
        // tap finds the delete button inside the row by its menu_del text, shown after the long
        // tap.
        tap(topicRow, main.getString(R.string.menu_del));
        waitFor(() -> api.getGroupTopics(10L, 0, 10, 0).TopicList.size() == 1);
        assertEquals(1, api.getGroupTopics(10L, 0, 10, 0).TopicList.size());
        // the topics of a community I'm only invited to, then back: here I may still add one
        ActivityMainScreen.openFragmentGroupTopicsList(api.getGroups(java.util.Collections.singletonList("11"), null, null).get(0));
        waitFor(() -> texts(mid()).contains(main.getString(R.string.no_topic_in_group)));
        main.onBackPressed();
        waitFor(() -> texts(mid()).contains("What to read next"));
        // Back on Book club's topics, the round button still yields the add dialog; it is
        // dismissed unused.
        assertTrue(Host.tapShown(mid(), R.id.RootImage));
        ShadowDialog.getLatestDialog().dismiss();
        main.onBackPressed();

        // the wall cleared from the avatar's dialog: all posts
        waitFor(() -> mid().findViewById(R.id.head_ava) != null && texts(mid()).contains("Meeting on Friday"));
        mid().findViewById(R.id.head_ava).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_or_remove).performClick();
        idle();
        // Item 0 of the AlertDialog opened from add_or_remove is the all-posts choice; -10
        // addresses Book club's wall in the calls below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> api.getWallMessages(-10L, 10, 0, null).items.isEmpty());
        assertTrue(api.getWallMessages(-10L, 10, 0, null).items.isEmpty());
    }

    @Test
    public void friendsWallItsInfoAWatchOnItsOnlineAndTheFriendRemoved() throws Exception {
        // Pauses the Choreographer for the service part. The finally block always unpauses it,
        // even when the test fails.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // the watch is on in the settings
        open(main, R.id.home_settings, R.id.s_online_manager);
        ((android.widget.CheckBox) mid().findViewById(R.id.s_online_manager)).setChecked(true);

        open(main, R.id.panel_friends, R.id.pager);
        waitFor(() -> texts(mid()).contains("Oleg Sidorov"));
        tap(mid(), "Oleg Sidorov");
        // Waits for the wall's avatar and info tile, so the tap lands on Oleg's wall and not on
        // the friends list that also names him.
        waitFor(() -> mid().findViewById(R.id.head_ava) != null && texts(mid()).contains(main.getString(R.string.home_panel_info)));
        tap(mid(), main.getString(R.string.home_panel_info));
        // The info screen has no head_ava, which tells it apart from the wall behind it.
        waitFor(() -> texts(mid()).contains("Oleg Sidorov") && mid().findViewById(R.id.head_ava) == null);
        assertTrue(texts(mid()).contains("Oleg Sidorov"));
        main.onBackPressed();
        waitFor(() -> mid().findViewById(R.id.head_ava) != null);

        // watched from the avatar's dialog: Oleg's coming online is told
        mid().findViewById(R.id.head_ava).performClick();
        android.app.Dialog actions = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) actions.findViewById(R.id.online_check)).setChecked(true);
        // The watch is set by checking online_check, and the dialog is then closed.
        actions.dismiss();
        // Only create() is run on the service. The test then waits on its fields instead of
        // driving it further.
        org.robolectric.android.controller.ServiceController<com.sydatec.vk.service.LongPollService> poll =
                org.robolectric.Robolectric.buildService(com.sydatec.vk.service.LongPollService.class).create();
        try {
            // the service's first poll starts 1 s (of the host's clock) after its start; Oleg comes
            // online once it holds the server's position, so the event falls after it
            java.lang.reflect.Field position = com.sydatec.vk.service.LongPollService.class.getDeclaredField("ts");
            position.setAccessible(true);
            // The private ts field is read by reflection; a non-zero value means the service
            // already holds the server's position.
            waitFor(() -> ((Long) position.get(poll.get())) != 0L);
            // A request made with user 3's token is what brings Oleg online on the stub server.
            new Api(server.token(3), "3").getProfiles(java.util.Arrays.asList("3"), null, null);
            waitFor(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null
                    && texts(org.robolectric.shadows.ShadowToast.getLatestToast().getView()).contains("Oleg Sidorov"));
            // The toast must show both Oleg's name and the its_now_online text.
            assertTrue(texts(org.robolectric.shadows.ShadowToast.getLatestToast().getView()).contains(main.getString(R.string.its_now_online)));
        } finally {
            // The service is destroyed before the Choreographer resumes, whatever the outcome.
            poll.destroy();
            org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        }

        // removed from friends in the same dialog
        mid().findViewById(R.id.head_ava).performClick();
        actions = ShadowDialog.getLatestDialog();
        // For a friend, the dialog's add_or_remove reads friend_delete.
        assertEquals(main.getString(R.string.friend_delete), ((android.widget.TextView) actions.findViewById(R.id.add_or_remove)).getText().toString());
        actions.findViewById(R.id.add_or_remove).performClick();
        // he stays as my follower
        waitFor(() -> api.AreFrends(3L) != 3);
        // Waits for any change from 3 and then asserts 2, so the exact state is checked.
        assertEquals(Integer.valueOf(2), api.AreFrends(3L));
    }

    @Test
    public void bookmarksTabsOpenALinkAndAPhoto() throws Exception {
        // Likes a post, a photo and a video as user 1, so the bookmarks tabs have entries beyond
        // the stub's own data.
        api.addLike(2L, 2L, "post", null, null);
        api.addLike(1L, 1L, "photo", null, null);
        api.addLike(1L, 1L, "video", null, null);
        open(main, R.id.panel_bookmark, R.id.pager);
        android.support.v4.view.ViewPager tabs = (android.support.v4.view.ViewPager) mid().findViewById(R.id.pager);
        // One expected text per tab, in pager order. Index 2 is the link tab and index 3 the photo
        // tab, used below.
        String[] shown = {"Anna Smirnova", "Greetings from Kazan", "Home page", "Sea", "Fireworks"};
        for (int tab = 0; tab < shown.length; tab++) {
            tabs.setCurrentItem(tab);
            String text = shown[tab];
            // text is a new local on each pass, so the lambda captures the current tab's value.
            waitFor(() -> texts(mid()).contains(text));
            assertTrue(text, texts(mid()).contains(text));
        }
        // a link goes to the browser, a photo to the photo viewer
        tabs.setCurrentItem(2);
        // idle settles the page switch before the tap looks for the link.
        idle();
        tap(mid(), "Home page");
        // The link is not opened inside the app: Robolectric records the started intent, a VIEW of
        // the stub's local address.
        android.content.Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/", browser.getDataString());
        tabs.setCurrentItem(3);
        idle();
        tap(mid(), "Sea");
        assertEquals(PhotoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** On the wall shown, its round button: the post's composer. */
    private View composer() throws Exception {
        assertTrue(Host.tapShown(mid(), R.id.RootImage));
        // auto_input_to_send marks the composer. The composer takes over mid, so mid is returned.
        waitFor(() -> mid().findViewById(R.id.auto_input_to_send) != null);
        return mid();
    }

    @Test
    public void postsWrittenOnAFriendsWallWithAVideoAndAPhotoAndOnACommunitysWall() throws Exception {
        open(main, R.id.panel_friends, R.id.pager);
        waitFor(() -> texts(mid()).contains("Anna Smirnova"));
        tap(mid(), "Anna Smirnova");
        waitFor(() -> texts(mid()).contains("Greetings from Kazan"));
        View post = composer();
        // an empty post sends nothing
        post.findViewById(R.id.btn_send).performClick();
        idle();
        // Anna's wall (owner 2) still holds its one post, so the empty send added nothing.
        assertEquals(1, api.getWallMessages(2L, 10, 0, "all").items.size());
        // Host.attach picks the attachment kind by its menu label, then the item by name.
        Host.attach(post, main.getString(R.string.dialog_add_video), "Fireworks");
        Host.attach(post, main.getString(R.string.dialog_add_photo), "Sea");
        ((EditText) post.findViewById(R.id.auto_input_to_send)).setText("Our fireworks");
        post.findViewById(R.id.btn_send).performClick();
        waitFor(() -> api.getWallMessages(2L, 10, 0, "all").items.size() == 2);
        // Item 0 is the newest post, and its attachments keep the order they were added: video
        // first, then photo.
        vk.api.WallMessage sent = api.getWallMessages(2L, 10, 0, "all").items.get(0);
        assertEquals("Our fireworks", sent.text);
        assertEquals("video", sent.attachments.get(0).type);
        assertEquals("photo", sent.attachments.get(1).type);
        // the sent post closes its composer
        waitFor(() -> !(ActivityMainScreen.getCurrentFragment() instanceof com.sydatec.vk.fragmentsL.L_S_WallSending));
        waitFor(() -> texts(mid()).contains("Our fireworks"));

        // on the wall of a community I run: "publish later" asks to buy in this free build
        open(main, R.id.panel_groups, R.id.group_clicker);
        waitFor(() -> texts(mid()).contains("Book club"));
        tap(mid(), "Book club");
        waitFor(() -> texts(mid()).contains("Meeting on Friday"));
        post = composer();
        android.widget.CheckBox later = (android.widget.CheckBox) post.findViewById(R.id.input_send_after);
        later.setChecked(true);
        idle();
        // The checkbox is set back to unchecked, and an AlertDialog with you_can_buy_full is
        // shown.
        assertFalse(later.isChecked());
        assertEquals(main.getString(R.string.you_can_buy_full), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) post.findViewById(R.id.auto_input_to_send)).setText("Friday at six");
        post.findViewById(R.id.btn_send).performClick();
        // The post still goes out without the later option, taking Book club's wall from one post
        // to two.
        waitFor(() -> api.getWallMessages(-10L, 10, 0, "all").items.size() == 2);
        assertEquals("Friday at six", api.getWallMessages(-10L, 10, 0, "all").items.get(0).text);
    }

    @Test
    public void friendsWallTilesOpenHerFriendsCommunitiesMusicAndVideosWithHer() throws Exception {
        open(main, R.id.panel_friends, R.id.pager);
        waitFor(() -> texts(mid()).contains("Anna Smirnova"));
        tap(mid(), "Anna Smirnova");
        // each tile, and what it lists of hers
        String[][] tiles = {{main.getString(R.string.home_panel_friends), "Maria Ivanova"},
                {main.getString(R.string.home_panel_groups), "Chess lovers"},
                {main.getString(R.string.home_panel_audio), "Zvezda"},
                {main.getString(R.string.home_panel_video_with_user), "Fireworks"}};
        // Each tile is opened from the wall and left with back, so each pass waits for head_ava
        // and the tile's label before tapping.
        for (String[] tile : tiles) {
            waitFor(() -> mid().findViewById(R.id.head_ava) != null && texts(mid()).contains(tile[0]));
            tap(mid(), tile[0]);
            waitFor(() -> texts(mid()).contains(tile[1]));
            assertTrue(tile[0], texts(mid()).contains(tile[1]));
            main.onBackPressed();
        }
    }

    @Test
    public void strangerFoundFromTheFriendsSearchIsAskedToBeAFriendOnHisWall() throws Exception {
        open(main, R.id.panel_friends, R.id.pager);
        // Action2 of the friends screen's round menu opens the people search with
        // fs_searching_text and fs_search.
        fly(R.id.Action2);
        waitFor(() -> mid().findViewById(R.id.fs_search) != null);
        ((EditText) mid().findViewById(R.id.fs_searching_text)).setText("Author");
        mid().findViewById(R.id.fs_search).performClick();
        waitFor(() -> texts(mid()).contains("App Author"));
        tap(mid(), "App Author");
        waitFor(() -> texts(mid()).contains(main.getString(R.string.friend_add)));
        tap(mid(), main.getString(R.string.friend_add));
        // After friend_add the server reports 1 for this stranger's id, a request sent but not yet
        // accepted.
        waitFor(() -> api.AreFrends(27754754L) == 1);
        assertEquals(Integer.valueOf(1), api.AreFrends(27754754L));
    }
}
