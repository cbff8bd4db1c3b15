/*
 * Drives the app's account screens in Robolectric against a stub API server that start launches
 * before each test and stop shuts after; Host.serve also points the app's API and sign-in
 * addresses at it. Tests add accounts through the stub's sign-in pages, then check views, default
 * shared preferences, started activities and services, and what the server holds, read through a
 * separate Api client. Constants._account and the preferences carry state from one Login to the
 * next within a test, so the steps depend on their order.
 */
package com.sydatec.vk.miro;

import static com.sydatec.vk.miro.Host.texts;
import static com.sydatec.vk.miro.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.sydatec.vk.api.ActivityLoginManager;
import com.sydatec.vk.api.Constants;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import mi.vslav.miro.R;
import stubserver.ApiServer;
import vk.api.Api;

/**
 * The account jobs, from Login: accounts added on the sign-in page, picked and removed, the
 * first-run wizard, auto login; then on the main screen the switch, status, avatar and settings.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AccountTest {
    private ApiServer server;

    @Before
    public void start() throws Exception {
        server = Host.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds a fresh row view from the adapter instead of taking an on-screen child, so it works
     * before layout. Row 0 is the add-account entry that Host.addAccount taps, so accounts start
     * at row 1.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void accountsAreAddedPickedRemovedAndLoggedInAutomatically() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Host.addAccount(login, "Ivan Petrov");
        Host.addAccount(login, "Anna Smirnova");
        ListView accounts = (ListView) login.findViewById(R.id.account_list);
        // Accounts are kept in the order added, with the stub's user ids 1 and 2.
        assertEquals(Arrays.asList(1L, 2L), ActivityLoginManager.GetAccountList(login));
        waitFor(() -> texts(accounts).contains("Anna Smirnova"));
        // texts joins every visible text with a separator, so this finds the two names in adjacent
        // rows, the first added first.
        assertTrue(texts(accounts).contains("Ivan Petrov | Anna Smirnova"));

        // Anna, the one just added, is removed after the confirm: none is picked now
        row(accounts, 2).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Arrays.asList(1L), ActivityLoginManager.GetAccountList(login));
        login.findViewById(R.id.account_ok).performClick();
        // With no account picked, OK only shows the not-picked alert and starts no activity.
        assertEquals(login.getString(R.string.s_account_not_picked), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Row 1 picks the first account and makes it Constants._account.
        row(accounts, 1).performClick();
        assertEquals(1L, Constants._account.user_id);
        ((CheckBox) login.findViewById(R.id.auto_auth)).setChecked(true);
        // With auto login checked and the wizard marked done, OK goes straight to the main screen
        // and saves auto login for the next start.
        PreferenceManager.getDefaultSharedPreferences(login).edit().putBoolean("_USER_PRESET_DONE", true).commit();
        login.findViewById(R.id.account_ok).performClick();
        assertEquals(ActivityMainScreen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The next start goes to the main screen by itself
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(ActivityMainScreen.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // Login also finishes itself after handing over.
        assertTrue(again.isFinishing());
    }

    @Test
    public void wizardShowsOnTheFirstSignInOnlyAndSavesItsChoices() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Host.addAccount(login, "Ivan Petrov");
        // No _USER_PRESET_DONE is set in this test, so OK opens the first-run wizard in set_frame
        // instead of leaving Login.
        login.findViewById(R.id.account_ok).performClick();
        Host.idle();
        assertTrue(texts(login.findViewById(R.id.set_frame)).contains(login.getString(R.string.welcome)));
        login.findViewById(R.id.set_next).performClick();
        Host.idle();
        // These taps on set_mini and set_list are the choices expected to leave SIMPLE_MY_PROFILE
        // true and UsersViews false once the wizard saves.
        login.findViewById(R.id.set_mini).performClick();
        Host.idle();
        login.findViewById(R.id.set_list).performClick();
        Host.idle();
        android.widget.Spinner theme = (android.widget.Spinner) login.findViewById(R.id.s_profile_view);
        theme.setSelection(1);
        Host.idle();
        // The dark theme is the full build's: refused here, and the light one stays
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("полной версии"));
        assertEquals(0, theme.getSelectedItemPosition());
        ((android.widget.RadioButton) login.findViewById(R.id.s_back_to_exit)).setChecked(true);
        // On the last step, with back-to-exit chosen, the next button reads the done string, and
        // pressing it saves every choice and starts the main screen.
        assertEquals(login.getString(R.string.done), ((android.widget.TextView) login.findViewById(R.id.set_next)).getText().toString());
        login.findViewById(R.id.set_next).performClick();

        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        assertTrue(prefs.getBoolean("SIMPLE_MY_PROFILE", false));
        assertFalse(prefs.getBoolean("UsersViews", true));
        // STYLE_APP stays MainTheme because the dark theme was refused, and ON_BACK_DOIT_INT is 1
        // from s_back_to_exit.
        assertEquals(R.style.MainTheme, prefs.getInt("STYLE_APP", 0));
        assertEquals(1, prefs.getInt("ON_BACK_DOIT_INT", 0));
        assertEquals(ActivityMainScreen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        Login second = Robolectric.buildActivity(Login.class).setup().get();
        second.findViewById(R.id.account_ok).performClick();
        // With the wizard done, the second Login never inflates set_frame, so the lookup gives
        // null and OK goes straight to the main screen.
        assertNull(second.findViewById(R.id.set_frame));
        assertEquals(ActivityMainScreen.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    /** Login with the people's accounts added, the first picked, OK: the main screen. */
    private ActivityMainScreen signIn(String... people) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        for (String person : people)
            Host.addAccount(login, person);
        // Waits until Login's files number at least one per person added, then picks row 1, the
        // first account.
        waitFor(() -> login.fileList().length >= people.length);
        ListView accounts = (ListView) login.findViewById(R.id.account_list);
        row(accounts, 1).performClick();
        // Marking the wizard done keeps it from showing, though Host.enter would tap set_skip
        // anyway if it did.
        PreferenceManager.getDefaultSharedPreferences(login).edit().putBoolean("_USER_PRESET_DONE", true).commit();
        return Host.enter(login);
    }

    /**
     * Opens the drawer from the start edge so the home_menu entries can be tapped, and returns
     * that menu view.
     */
    private static View menu(ActivityMainScreen main) {
        ((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(android.support.v4.view.GravityCompat.START);
        return main.findViewById(R.id.home_menu);
    }

    @Test
    public void switchingAccountsFromTheMenuShowsTheSecondUsersNewsWallAndMessages() throws Exception {
        ActivityMainScreen main = signIn("Ivan Petrov", "Anna Smirnova");
        View mid = main.findViewById(R.id.mid);
        // Before the switch, the first account's feed is shown and the second account's post is
        // not.
        waitFor(() -> texts(mid).contains("Happy to see you here"));
        assertFalse(texts(mid).contains("The bridge is open again"));
        View menu = menu(main);
        // account_2 is not visible at first; waiting for it ensures the click lands on a shown
        // entry.
        waitFor(() -> menu.findViewById(R.id.account_2).getVisibility() == View.VISIBLE);

        menu.findViewById(R.id.account_2).performClick();
        // The switch reloads mid with the second account's feed and makes that account
        // Constants._account.
        waitFor(() -> texts(main.findViewById(R.id.mid)).contains("The bridge is open again"));
        assertEquals(2L, Constants._account.user_id);
        assertTrue(texts(main.findViewById(R.id.mid)).contains("The bridge is open again"));
        android.widget.TextView name = (android.widget.TextView) menu.findViewById(R.id.home_name);
        waitFor(() -> name.getText().toString().equals("Anna Smirnova"));
        assertEquals("Anna Smirnova", name.getText().toString());

        // The wall and messages opened after the switch belong to the second account: its own post
        // shows, the first account's does not, and the messages screen shows the first account's
        // name.
        menu.findViewById(R.id.panel_wall).performClick();
        waitFor(() -> texts(main.findViewById(R.id.mid)).contains("Greetings from Kazan"));
        assertFalse(texts(main.findViewById(R.id.mid)).contains("My first post"));
        menu.findViewById(R.id.panel_messages).performClick();
        waitFor(() -> texts(main.findViewById(R.id.mid)).contains("Who is coming?"));
        assertTrue(texts(main.findViewById(R.id.mid)).contains("Ivan Petrov"));
    }

    @Test
    public void statusIsSetAndClearedFromTheMenu() throws Exception {
        ActivityMainScreen main = signIn("Ivan Petrov");
        // This Api client, holding user 1's stub token, reads the server's state directly, apart
        // from the app's screens.
        Api api = new Api(server.token(1), "1");
        View menu = menu(main);
        android.widget.TextView status = (android.widget.TextView) menu.findViewById(R.id.home_online);
        waitFor(() -> status.getText().toString().equals("Hello from Moscow"));

        // Tapping the status opens an input dialog; btn_send sends the text, and both the server's
        // status and the menu line must then show it.
        menu.findViewById(R.id.home_online).performClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(R.id.auto_input_to_send)).setText("At the sea");
        d.findViewById(R.id.btn_send).performClick();
        waitFor(() -> api.getStatus(1L).text.equals("At the sea"));
        assertEquals("At the sea", api.getStatus(1L).text);
        assertEquals("At the sea", status.getText().toString());

        menu.findViewById(R.id.home_online).performClick();
        d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(R.id.auto_input_to_send)).setText("");
        d.findViewById(R.id.btn_send).performClick();
        waitFor(() -> api.getStatus(1L).text.isEmpty());
        assertEquals("", api.getStatus(1L).text);
    }

    @Test
    public void avatarPickedInTheGalleryBecomesTheProfilePhoto() throws Exception {
        ActivityMainScreen main = signIn("Ivan Petrov");
        Api api = new Api(server.token(1), "1");
        // The photo_big address before the change, kept for comparison.
        String before = api.getProfiles(java.util.Collections.singletonList("1"), null, "photo_200").get(0).photo_big;
        // An 8x8 PNG in the cache dir stands in for the file picked in the gallery.
        java.io.File png = new java.io.File(main.getCacheDir(), "me.png");
        java.io.FileOutputStream out = new java.io.FileOutputStream(png);
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        menu(main).findViewById(R.id.home_photo_plus).performClick();
        // home_photo_plus starts a chooser for result, and the test answers it with the PNG's file
        // URI as if it had been picked.
        android.content.Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_CHOOSER, pick.getAction());
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(png)));

        waitFor(() -> !api.getProfiles(java.util.Collections.singletonList("1"), null, "photo_200").get(0).photo_big.equals(before));
        String after = api.getProfiles(java.util.Collections.singletonList("1"), null, "photo_200").get(0).photo_big;
        // The upload must reach the stub server, whose new address for it lies under /files/ and
        // ends in the file's name.
        assertTrue(after, after.contains("/files/") && after.endsWith("me.png"));
    }

    @Test
    public void settingsAreSavedAndActOnTheProgram() throws Exception {
        ActivityMainScreen main = signIn("Ivan Petrov", "Anna Smirnova");
        // Settings open in mid, and idling lets the screen inflate.
        menu(main).findViewById(R.id.home_settings).performClick();
        Host.idle();
        View set = main.findViewById(R.id.mid);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);

        ((android.widget.Spinner) set.findViewById(R.id.s_onstartdoit)).setSelection(1);
        Host.idle();
        // Position 1 of s_onstartdoit is saved as ON_START_DO_IT 1 at once.
        assertEquals(1, prefs.getInt("ON_START_DO_IT", 0));

        // Clearing the services started so far makes the next started one come from the push
        // checkbox.
        shadowOf(main).clearStartedServices();
        assertTrue(((CheckBox) set.findViewById(R.id.s_switch_push_cb)).isChecked());
        ((CheckBox) set.findViewById(R.id.s_switch_push_cb)).setChecked(false);
        // Unchecking push stops LongPollService and saves _PUSH_NOTY_ENABLE false; checking it
        // again starts the service.
        assertEquals(com.sydatec.vk.service.LongPollService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("_PUSH_NOTY_ENABLE", true));
        ((CheckBox) set.findViewById(R.id.s_switch_push_cb)).setChecked(true);
        assertEquals(com.sydatec.vk.service.LongPollService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        // the dark theme is the full build's: the buy dialog, and the light one stays
        android.widget.Spinner theme = (android.widget.Spinner) set.findViewById(R.id.s_profile_view);
        theme.setSelection(1);
        Host.idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("полной версии"));
        assertEquals(0, theme.getSelectedItemPosition());

        ((android.widget.Spinner) set.findViewById(R.id.s_ringtone)).setSelection(3);
        Host.idle();
        // Position 3 of s_ringtone opens the system ringtone picker for result, and the URI it
        // returns is saved as text under ringtone_app.
        android.content.Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        android.net.Uri tone = android.net.Uri.parse("content://media/internal/audio/media/7");
        shadowOf(main).receiveResult(picker, android.app.Activity.RESULT_OK, new android.content.Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("ringtone_app", null));

        ((CheckBox) set.findViewById(R.id.s_online_manager)).setChecked(true);
        // With the online manager on, s_pick_friends opens a list of the stub's two friends.
        // Tapping the first and then chat_creator confirms the pick, and the button's label then
        // counts one friend.
        set.findViewById(R.id.s_pick_friends).performClick();
        android.app.Dialog pick = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView friends = (ListView) pick.findViewById(R.id.dialog_album_list);
        waitFor(() -> friends.getAdapter() != null);
        assertEquals(2, friends.getAdapter().getCount());
        View anna = friends.getAdapter().getView(0, null, friends);
        assertTrue(texts(anna).contains("Anna Smirnova"));
        anna.performClick();
        pick.findViewById(R.id.chat_creator).performClick();
        assertEquals("Добавить друзей (1)", ((android.widget.Button) set.findViewById(R.id.s_pick_friends)).getText().toString());

        set.findViewById(R.id.s_about).performClick();
        android.app.Dialog about = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The about dialog shows the free build's version, and ab_author opens a profile in mid.
        assertTrue(texts(about.getWindow().getDecorView()).contains("Версия 1.0 free"));
        about.findViewById(R.id.ab_author).performClick();
        waitFor(() -> texts(main.findViewById(R.id.mid)).contains("App Author"));
        assertTrue(texts(main.findViewById(R.id.mid)).contains("App Author"));
        // Back returns to settings, whose home_sing and s_exit are tapped next.
        main.onBackPressed();
        Host.idle();

        // home_sing signs out to Login and turns auto login off.
        main.findViewById(R.id.mid).findViewById(R.id.home_sing).performClick();
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.getBoolean("AUTO_AUTH_APP", true));
        // s_exit forgets the stored account, so loading it back fails.
        main.findViewById(R.id.mid).findViewById(R.id.s_exit).performClick();
        assertFalse(Constants._account.load(main));
    }
}
