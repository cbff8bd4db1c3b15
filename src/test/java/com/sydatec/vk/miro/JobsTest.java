/*
 * Runs one user job per test on the main screen under Robolectric, against a stub API server. Each
 * test checks the result in two places: on the server, read back through an Api client that holds
 * the server's token and user "1", and, where it is shown, in the text on screen. The @Before
 * method starts a server from Host.serve, builds that client and signs in. The @After method stops
 * the server. Clicks lead to server calls that finish later, so each changed state is first
 * awaited with waitFor on the same condition and then asserted, which gives a plain failure
 * message.
 */
package com.sydatec.vk.miro;

import static com.sydatec.vk.miro.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;


import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import mi.vslav.miro.R;
import stubserver.ApiServer;
import vk.api.Api;
import vk.api.Message;

/**
 * Jobs done on the main screen, signed in as the data's own user (1) the way Login leaves it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class JobsTest {
    /**
     * Stub server, started in signedIn and stopped in stop.
     */
    private ApiServer server;
    /**
     * Client that reads the server's state apart from the UI, so the asserts see what actually
     * reached the server.
     */
    private Api api;
    /**
     * Main screen that Host.signedIn leaves. Its R.id.mid container holds whatever the current job
     * opened, so tests look it up again after each navigation.
     */
    private ActivityMainScreen main;

    @Before
    public void signedIn() throws Exception {
        // The server must exist before the client can take its token and before sign-in can use
        // it.
        server = Host.serve();
        api = new Api(server.token(), "1");
        main = Host.signedIn(server);
    }

    @After
    public void stop() {
        // JUnit runs this after a failing test as well, so no server outlives its test.
        server.stop();
    }

    @Test
    public void messageTypedInADialogIsSentAndShown() throws Exception {
        // Opens the conversation with user 2 straight from the static entry point, without going
        // through the menus.
        ActivityMainScreen.openFragmentDialog(2, null);
        View screen = main.findViewById(R.id.mid);
        // The greeting from the data must be on screen first, so the dialog's views and history
        // are loaded before its input is used.
        waitFor(() -> Host.texts(screen).contains("Hi Ivan!"));

        ((EditText) screen.findViewById(R.id.auto_input_to_send)).setText("Lunch at noon?");
        screen.findViewById(R.id.btn_send).performClick();

        // The first message returned for user 2 was "Hi Anna" before the send. The wait ends when
        // it is anything else, and the next lines check that it is exactly the typed text and
        // outgoing.
        waitFor(() -> !api.getMessagesHistory(2, 0, 1, 0, 1).get(0).body.equals("Hi Anna"));
        Message sent = api.getMessagesHistory(2, 0, 1, 0, 1).get(0);
        assertEquals("Lunch at noon?", sent.body);
        assertTrue(sent.is_out);
        // The sent text must also appear in the dialog's view, not only on the server.
        waitFor(() -> Host.texts(screen).contains("Lunch at noon?"));
        assertTrue(Host.texts(screen).contains("Lunch at noon?"));
    }

    @Test
    public void likeOnAFeedPostReachesTheServer() throws Exception {
        View news = main.findViewById(R.id.mid);
        waitFor(() -> Host.texts(news).contains("Happy to see you here"));
        // Post 1_5 starts with no likes, so the later count of 1 can only come from this click.
        assertEquals(0, api.getWallById("1_5").items.get(0).like_count);

        // findViewById gives the first wall_like in the news view, and the asserts below tie that
        // button to post 1_5.
        news.findViewById(R.id.wall_like).performClick();

        waitFor(() -> api.getWallById("1_5").items.get(0).like_count == 1);
        assertTrue(api.getWallById("1_5").items.get(0).user_like);
        // Only user 1 may be among the likers of post 5 of owner 1. assertEquals on two lists
        // compares them element by element.
        assertEquals(new ArrayList<Long>(java.util.Arrays.asList(1L)), api.getLikeUsers("post", 5L, 1L));
    }

    @Test
    public void postWrittenOnMyWallIsPublished() throws Exception {
        // The wall panel replaces the content of R.id.mid, so the reference is taken after the
        // click.
        main.findViewById(R.id.panel_wall).performClick();
        View wall = main.findViewById(R.id.mid);
        waitFor(() -> Host.texts(wall).contains("My first post"));
        // RootImage is reached through AQuery on the wall view. Its click opens the composer,
        // which is awaited by looking for the input field inside the new mid content.
        new com.androidquery.AQuery(wall).id(R.id.RootImage).getView().performClick();
        waitFor(() -> main.findViewById(R.id.mid).findViewById(R.id.auto_input_to_send) != null);

        // mid is read again because the composer replaced the wall view.
        View composer = main.findViewById(R.id.mid);
        ((EditText) composer.findViewById(R.id.auto_input_to_send)).setText("Off to the sea");
        composer.findViewById(R.id.btn_send).performClick();

        // Only the first item of user 1's wall is checked, so the new post has to come out first.
        waitFor(() -> api.getWallMessages(1L, 1, 0, "all").items.get(0).text.equals("Off to the sea"));
        assertEquals("Off to the sea", api.getWallMessages(1L, 1, 0, "all").items.get(0).text);
    }

    @Test
    public void albumIsCreatedOnlyWithATitle() throws Exception {
        main.findViewById(R.id.panel_album).performClick();
        View albums = main.findViewById(R.id.mid);
        waitFor(() -> Host.texts(albums).contains("Summer"));
        // The RootImage click opens the new-album dialog, which is taken as Robolectric's latest
        // dialog.
        new com.androidquery.AQuery(albums).id(R.id.RootImage).getView().performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();

        // OK with an empty title must show the enter_album_name toast and create nothing; the
        // album count checked below proves the second part.
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertEquals(main.getString(R.string.enter_album_name), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.dialog_edit_title)).setText("Mountains");
        dialog.findViewById(R.id.dialog_ok).performClick();
        // The data holds only Summer, so two albums means just the new one was added, and it is
        // expected second.
        waitFor(() -> api.getAlbums(1L).size() == 2);
        assertEquals("Mountains", api.getAlbums(1L).get(1).title);
        waitFor(() -> Host.texts(albums).contains("Mountains"));
        assertTrue(Host.texts(albums).contains("Mountains"));
    }

    @Test
    public void commentWrittenUnderAPostIsAdded() throws Exception {
        // Post 1_1 is fetched from the server first, and its first item is handed to the comments
        // view.
        ActivityMainScreen.OpenFragmentComment(api.getWallById("1_1").items.get(0), null);
        View comments = main.findViewById(R.id.mid);
        waitFor(() -> Host.texts(comments).contains("Welcome!"));

        ((EditText) comments.findViewById(R.id.auto_input_to_send)).setText("Thank you, Anna");
        comments.findViewById(R.id.btn_send).performClick();

        // Post 1 of owner 1 starts with the one comment "Welcome!". Two comments means the new one
        // arrived, and it is expected last.
        waitFor(() -> api.getWallComments(1L, 1, 0, 10).comments.size() == 2);
        assertEquals("Thank you, Anna", api.getWallComments(1L, 1, 0, 10).comments.get(1).message);
        waitFor(() -> Host.texts(comments).contains("Thank you, Anna"));
        assertTrue(Host.texts(comments).contains("Thank you, Anna"));
    }

    @Test
    public void friendRequestIsAcceptedFromTheProfile() throws Exception {
        // For user 5, AreFrends must read 2 before the click and 3 after it.
        assertEquals(Integer.valueOf(2), api.AreFrends(5L));
        ActivityMainScreen.OpenFragmentProfile(null, 5);
        View profile = main.findViewById(R.id.mid);
        // The friend_add label shows that the profile of user 5 has loaded in that state.
        waitFor(() -> Host.texts(profile).contains(main.getString(R.string.friend_add)));

        profile.findViewById(R.id.head_left_button).performClick();

        waitFor(() -> api.AreFrends(5L) == 3);
        assertEquals(Integer.valueOf(3), api.AreFrends(5L));
        // Once the request is accepted, the left header button is hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.head_left_button).getVisibility());
    }

    @Test
    public void peopleSearchFindsByNameAndSexAndTellsABadAge() throws Exception {
        // Puts the user search fragment into the main screen directly. Its search button appearing
        // marks its layout as ready.
        ActivityMainScreen.openFragmentCustom(com.sydatec.vk.fragmenst.FragmentUserSearch.newInstance(true));
        View search = main.findViewById(R.id.mid);
        waitFor(() -> search.findViewById(R.id.fs_search) != null);

        ((EditText) search.findViewById(R.id.fs_searching_text)).setText("ov");
        ((android.widget.Spinner) search.findViewById(R.id.fs_sex_sel)).setSelection(2);
        // With the text "ov" and sex entry 2, the results must hold Oleg Sidorov and Pavel Orlov
        // but not Maria Ivanova.
        search.findViewById(R.id.fs_search).performClick();

        waitFor(() -> Host.texts(search).contains("Oleg Sidorov"));
        assertTrue(Host.texts(search).contains("Oleg Sidorov"));
        assertTrue(Host.texts(search).contains("Pavel Orlov"));
        assertTrue(!Host.texts(search).contains("Maria Ivanova"));
        // the end of the results asks for the next page, and there is none
        waitFor(() -> main.getString(R.string.end_of_list).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(main.getString(R.string.end_of_list), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // an age that is no number is sent as it is; the server's refusal is told
        search.findViewById(R.id.fs_new_search).performClick();
        waitFor(() -> search.findViewById(R.id.fs_age_from).isShown());
        ((EditText) search.findViewById(R.id.fs_age_from)).setText("twenty");
        search.findViewById(R.id.fs_search).performClick();
        waitFor(() -> main.getString(R.string.error_of_search).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(main.getString(R.string.error_of_search), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noteWrittenInTheDialogIsSaved() throws Exception {
        main.findViewById(R.id.panel_notes).performClick();
        View notes = main.findViewById(R.id.mid);
        // The data's Shopping note must show before the RootImage click opens the new-note dialog.
        waitFor(() -> Host.texts(notes).contains("Shopping"));
        new com.androidquery.AQuery(notes).id(R.id.RootImage).getView().performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();

        ((EditText) dialog.findViewById(R.id.dialog_edit_title)).setText("Books");
        ((EditText) dialog.findViewById(R.id.dialog_edit_desc)).setText("Dubliners, Ulysses");
        dialog.findViewById(R.id.dialog_ok).performClick();

        // The data holds one note, so two means the new one was saved. Here it is expected first
        // in the list.
        waitFor(() -> api.getNotes(1, null, "0", 10, 0).size() == 2);
        assertEquals("Books", api.getNotes(1, null, "0", 10, 0).get(0).title);
        assertEquals("Dubliners, Ulysses", api.getNotes(1, null, "0", 10, 0).get(0).text);
    }

    @Test
    public void invitationIsAcceptedOnTheCommunityWall() throws Exception {
        // AreMember for community 11 must read 3 before the click and 1 after it.
        assertEquals(Integer.valueOf(3), api.AreMember(11L, true));
        // The group is fetched from the server by its id, so the profile fragment works on the
        // server's own data.
        ActivityMainScreen.OpenFragmentGroupProfile(api.getGroups(java.util.Collections.singletonList("11"), null, null).get(0), 11);
        View wall = main.findViewById(R.id.mid);
        waitFor(() -> Host.texts(wall).contains(main.getString(R.string.g_group_do_acept)));

        wall.findViewById(R.id.head_right_button).performClick();

        waitFor(() -> api.AreMember(11L, true) == 1);
        assertEquals(Integer.valueOf(1), api.AreMember(11L, true));
        // The member state label must already be on the wall once the server reports membership.
        assertTrue(Host.texts(wall).contains(main.getString(R.string.g_group_state_member)));
    }


    @Test
    public void profileIsEditedFromMyWallsAvatarAndAnEmptyNameRefused() throws Exception {
        main.findViewById(R.id.panel_wall).performClick();
        View wall = main.findViewById(R.id.mid);
        // Both the avatar view and the user's name must be there before the avatar is clicked.
        waitFor(() -> wall.findViewById(R.id.head_ava) != null && Host.texts(wall).contains("Ivan Petrov"));
        wall.findViewById(R.id.head_ava).performClick();
        // The avatar opens a dialog whose copyLink item leads to the profile editor, a further
        // dialog found as the latest one holding first_name.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.copyLink).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.first_name) != null);
        android.app.Dialog edit = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The name field fills in later, so the test waits for any text before checking that it
        // reads Ivan.
        waitFor(() -> ((EditText) edit.findViewById(R.id.first_name)).getText().length() > 0);
        assertEquals("Ivan", ((EditText) edit.findViewById(R.id.first_name)).getText().toString());
        // an empty name is refused by the server, and the program says so
        ((EditText) edit.findViewById(R.id.first_name)).setText("");
        edit.findViewById(R.id.ok).performClick();
        // The error is looked for as the fixed Russian text in the window of the latest alert
        // dialog.
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && Host.texts(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Произошла ошибка сохранения данных"));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The refused save left the first name unchanged on the server.
        assertEquals("Ivan", api.getProfiles(java.util.Arrays.asList("1"), "home_town", null).get(0).first_name);
        ((EditText) edit.findViewById(R.id.first_name)).setText("Ivan-Maria");
        ((EditText) edit.findViewById(R.id.home_town)).setText("Kazan");
        // The same editor dialog is used again after the error, now with a new name and home town.
        edit.findViewById(R.id.ok).performClick();
        waitFor(() -> api.getProfiles(java.util.Arrays.asList("1"), "home_town", null).get(0).first_name.equals("Ivan-Maria"));
        assertEquals("Ivan-Maria", api.getProfiles(java.util.Arrays.asList("1"), "home_town", null).get(0).first_name);
    }

    @Test
    public void followersSubscriptionsAndCommunitiesFromTheTitle() throws Exception {
        // I follow Maria (my request) and the page App community
        api.addFriend(4L);
        // Community 52075753 is joined through the client before the screen opens, so it is
        // already on the server when the lists load.
        api.joinGroup(52075753L, "", "");
        // Opens the follow screen for user 1. It is awaited by its title control, news_clicker,
        // together with Pavel Orlov in its first list.
        ActivityMainScreen.openFragmentFollow(1L);
        waitFor(() -> main.findViewById(R.id.mid).findViewById(R.id.news_clicker) != null && Host.texts(main.findViewById(R.id.mid)).contains("Pavel Orlov"));
        View follow = main.findViewById(R.id.mid);
        assertTrue(Host.texts(follow).contains("Pavel Orlov"));
        // The title control opens a list of choices. Entry 1 switches to the list holding Maria,
        // and Pavel must then be gone.
        follow.findViewById(R.id.news_clicker).performClick();
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> Host.texts(follow).contains("Maria Ivanova"));
        assertTrue(!Host.texts(follow).contains("Pavel Orlov"));
        follow.findViewById(R.id.news_clicker).performClick();
        // Entry 2 switches to communities. The title is compared with its fixed Russian text, and
        // Maria must be gone.
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> Host.texts(follow).contains("App community"));
        assertEquals("Мои сообщества", ((android.widget.TextView) follow.findViewById(R.id.friends_title)).getText().toString());
        assertTrue(!Host.texts(follow).contains("Maria Ivanova"));
    }
}
