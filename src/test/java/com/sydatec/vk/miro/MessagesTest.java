package com.sydatec.vk.miro;

import static com.sydatec.vk.miro.Host.card;
import static com.sydatec.vk.miro.Host.idle;
import static com.sydatec.vk.miro.Host.texts;
import static com.sydatec.vk.miro.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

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
 * The dialogs list, a dialog, a group chat and the background polling, signed in as the data's
 * user 1; the other side writes through the server with its own token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class MessagesTest {
    private ApiServer server;
    private Api api;
    private Api anna;
    private ActivityMainScreen main;

    @Before
    public void start() throws Exception {
        server = Host.serve();
        api = new Api(server.token(1), "1");
        anna = new Api(server.token(2), "2");
        // each test is a fresh start of the program: the dialogs lists that it keeps are empty
        com.sydatec.vk.fragmentsL.LDialogFragment.ListOfMessage = null;
        com.sydatec.vk.fragmentsL.RLDialogFragment.ListOfMessage = null;
    }

    /** The background polling that a test starts, stopped after it. */
    private org.robolectric.android.controller.ServiceController<com.sydatec.vk.service.LongPollService> poll;

    /** The background polling that the main screen's start asks for, started. */
    private void startedPoll() {
        android.content.Intent started = Host.startedService(shadowOf(main), com.sydatec.vk.service.LongPollService.class);
        assertTrue("the main screen starts the polling", started != null);
        poll = org.robolectric.Robolectric.buildService(com.sydatec.vk.service.LongPollService.class, started).create();
    }

    @After
    public void stop() {
        if (poll != null)
            poll.destroy();
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        server.stop();
    }

    private View mid() {
        return main.findViewById(R.id.mid);
    }

    /** In the latest picker dialog, the row that shows text. */
    private static View pickerRow(String text) {
        ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_album_list);
        return card(rows, text);
    }

    private static void send(View screen, String text) {
        ((EditText) screen.findViewById(R.id.auto_input_to_send)).setText(text);
        screen.findViewById(R.id.btn_send).performClick();
        idle();
    }

    /** The dialogs list's refresh, once no load runs: while one runs, the refresh only empties the list. */
    private void refresh() throws Exception {
        waitFor(() -> mid().findViewById(R.id.progrell).getVisibility() == View.GONE);
        mid().findViewById(R.id.message_update).performClick();
    }

    @Test
    public void dialogsListSearchRefreshDeleteAndPaging() throws Exception {
        for (int i = 1; i <= 16; i++) {
            long chat = api.chatCreate(Arrays.asList(2L, 3L), "Plan " + i);
            api.sendMessage(null, chat, "Item " + i, null, null, null, null, null, null, null, null);
        }
        main = Host.signedIn(server);
        main.findViewById(R.id.panel_messages).performClick();
        waitFor(() -> texts(mid()).contains("Item 16"));
        AbsListView dialogs = Host.list(mid(), R.id.dialogList);
        int first = dialogs.getCount();

        // paging at the end brings the older conversations; swiped again while a load still runs,
        // as the list pages only when none runs
        waitFor(() -> {
            dialogs.setSelection(dialogs.getCount() - 2);
            idle();
            if (!texts(mid()).contains("Hi Anna"))
                Host.swipeUp(dialogs);
            return dialogs.getCount() > first && texts(mid()).contains("Hi Anna");
        });
        assertTrue(texts(mid()).contains("Hi Anna"));
        // none skipped between the pages
        assertTrue(texts(card(dialogs, "Item 1 | ")).contains("Plan 1 | "));

        // a message arriving is shown on refresh
        anna.sendMessage(1L, null, "Are you there?", null, null, null, null, null, null, null, null);
        refresh();
        waitFor(() -> { dialogs.setSelection(0); idle(); return texts(mid()).contains("Are you there?"); });
        assertTrue(texts(mid()).contains("Are you there?"));

        // search: an empty query starts nothing; a query finds the messages
        mid().findViewById(R.id.dialog_searching).performClick();
        idle();
        mid().findViewById(R.id.dialog_search_btn_searching).performClick();
        idle();
        assertEquals(View.GONE, mid().findViewById(R.id.progrell).getVisibility());
        ((EditText) mid().findViewById(R.id.dialog_search_edit)).setText("Item 3");
        mid().findViewById(R.id.dialog_search_btn_searching).performClick();
        waitFor(() -> !texts(mid()).contains("Are you there?"));
        assertTrue(texts(mid()).contains("Item 3"));
        mid().findViewById(R.id.dialog_search_close).performClick();
        refresh();
        waitFor(() -> { dialogs.setSelection(0); idle(); return texts(mid()).contains("Are you there?"); });

        // a long press deletes the conversation after the confirm
        card(Host.list(mid(), R.id.dialogList), "Are you there?").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> api.getMessagesHistory(2, 0, 1, 0, 10).isEmpty());
        assertTrue(api.getMessagesHistory(2, 0, 1, 0, 10).isEmpty());
        assertEquals("the other side keeps it", 3, anna.getMessagesHistory(1, 0, 2, 0, 10).size());

        // the beta list shows the same and opens a dialog
        main.findViewById(R.id.panel_news).performClick();
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("BETA_DIALOGS", true).commit();
        main.findViewById(R.id.panel_messages).performClick();
        waitFor(() -> texts(mid()).contains("Item 16"));
        android.support.v7.widget.RecyclerView beta = (android.support.v7.widget.RecyclerView) mid().findViewById(R.id.dialogList);
        assertEquals("its rows are as wide as the list", beta.getWidth(), beta.getChildAt(1).getWidth());
        // once no page loads (a load shows the same progress)
        waitFor(() -> mid().findViewById(R.id.progrell).getVisibility() == View.GONE);
        mid().findViewById(R.id.dialog_searching).performClick();
        mid().findViewById(R.id.dialog_search_btn_searching).performClick();
        idle();
        assertEquals(View.GONE, mid().findViewById(R.id.progrell).getVisibility());
        mid().findViewById(R.id.dialog_search_close).performClick();
        Host.tap(beta, "Plan 16");
        waitFor(() -> mid().findViewById(R.id.auto_input_to_send) != null && texts(mid()).contains("Item 16"));
        assertTrue(texts(mid()).contains("Item 16"));
    }

    @Test
    public void newDialogAndGroupChatFromThePicker() throws Exception {
        main = Host.signedIn(server);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        main.findViewById(R.id.panel_messages).performClick();
        waitFor(() -> texts(mid()).contains("Hi Anna"));
        mid().findViewById(R.id.RootImage).performClick();
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Oleg Sidorov"));
        Dialog picker = ShadowDialog.getLatestDialog();
        View create = picker.findViewById(R.id.chat_creator);
        // nobody ticked: a tap does nothing, and the button stays usable
        create.performClick();
        idle();
        assertTrue(create.isEnabled());
        assertTrue(picker.isShowing());
        pickerRow("Anna Smirnova").performClick();
        assertEquals(main.getString(R.string.create_dialog), ((android.widget.Button) create).getText().toString());
        create.performClick();
        waitFor(() -> mid().findViewById(R.id.auto_input_to_send) != null && texts(mid()).contains("Hi Ivan!"));
        assertTrue(texts(mid()).contains("Anna Smirnova"));

        main.onBackPressed();
        idle();
        waitFor(() -> mid().findViewById(R.id.RootImage) != null);
        mid().findViewById(R.id.RootImage).performClick();
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Oleg Sidorov"));
        pickerRow("Anna Smirnova").performClick();
        pickerRow("Oleg Sidorov").performClick();
        View conference = ShadowDialog.getLatestDialog().findViewById(R.id.chat_creator);
        assertEquals(main.getString(R.string.create_conference), ((android.widget.Button) conference).getText().toString());
        conference.performClick();
        waitFor(() -> api.getMessagesDialogs(0, 20).size() >= 0 && mid().findViewById(R.id.chat_user_lay) != null);
        assertEquals(Arrays.asList(1L, 2L, 3L), api.getChatUsers(102L, null).stream().map(u -> u.uid).collect(java.util.stream.Collectors.toList()));
        send(mid(), "Welcome all");
        waitFor(() -> !api.getMessagesHistory(0, 102, 1, 0, 1).isEmpty());
        assertEquals("Welcome all", anna.getMessagesHistory(0, 102, 2, 0, 1).get(0).body);
    }

    /** The attach button's dialog, then its entry labelled label. */
    private void attachEntry(View screen, int label) {
        screen.findViewById(R.id.input_add_attach).performClick();
        Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(label));
    }

    @Test
    public void dialogReadSendAttachForwardDeleteAndIncoming() throws Exception {
        for (int i = 1; i <= 32; i++)
            anna.sendMessage(1L, null, "Line " + i, null, null, null, null, null, null, null, null);
        // frames come as the clock moves on, not at once: the menu's message counter jumps for as
        // long as her lines are unread, and unpaused the host would draw its frames for ever
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // notices without the sender's picture: the poll's own messages reach the open dialog
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("IMA_NOTY_ENABLE", false).commit();
        main = Host.signedIn(server);
        startedPoll();
        main.findViewById(R.id.panel_messages).performClick();
        // refreshed: the dialogs list that an earlier test's late load left in its static field goes
        waitFor(() -> texts(mid()).contains("Who is coming?"));
        refresh();
        waitFor(() -> texts(mid()).contains("Line 32"));
        card(Host.list(mid(), R.id.dialogList), "Line 32").performClick();
        View dialog = mid();
        waitFor(() -> dialog.findViewById(R.id.auto_input_to_send) != null && texts(dialog).contains("Line 32"));
        assertEquals("Anna Smirnova", ((android.widget.TextView) dialog.findViewById(R.id.commun_title)).getText().toString());
        assertTrue(dialog.findViewById(R.id.commun_title).isShown());

        // a pull at the top brings the older lines, none skipped between the pages
        android.widget.AbsListView history = Host.list(dialog, R.id.communList);
        waitFor(() -> {
            history.setSelection(0);
            idle();
            return history.getFirstVisiblePosition() == 0;
        });
        Host.swipeDown(dialog.findViewById(R.id.communList));
        waitFor(() -> history.getCount() > 33);
        card(history, "Line 2 | ");
        history.setSelection(history.getCount() - 1);
        idle();

        // typing marks her messages read; empty text with no attachment sends nothing
        ((EditText) dialog.findViewById(R.id.auto_input_to_send)).setText("L");
        waitFor(() -> anna.getMessagesHistory(1, 0, 2, 0, 1).get(0).read_state.equals("1"));
        send(dialog, "");
        Thread.sleep(300);
        assertEquals("Line 32", api.getMessagesHistory(2, 0, 1, 0, 1).get(0).body);

        // an emoji from the smiles' popup
        dialog.findViewById(R.id.input_smiles_btn).performClick();
        android.widget.PopupWindow smiles = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((android.widget.GridView) ((android.view.ViewGroup) smiles.getContentView()).getChildAt(1)).performItemClick(null, 0, 0);
        dialog.findViewById(R.id.input_open_keyboard).performClick();
        send(dialog, ((EditText) dialog.findViewById(R.id.auto_input_to_send)).getText().toString() + " hello");
        waitFor(() -> api.getMessagesHistory(2, 0, 1, 0, 1).get(0).body.endsWith(" hello"));
        assertEquals("\uD83D\uDE00 hello", api.getMessagesHistory(2, 0, 1, 0, 1).get(0).body);

        // a sticker, and the list still draws
        dialog.findViewById(R.id.input_smiles_btn).performClick();
        smiles = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Host.tap(smiles.getContentView(), "Cats");
        ((android.widget.GridView) ((android.view.ViewGroup) smiles.getContentView()).getChildAt(1)).performItemClick(null, 1, 1);
        waitFor(() -> api.getMessagesHistory(2, 0, 1, 0, 1).get(0).attachments.size() == 1);
        assertEquals("sticker", api.getMessagesHistory(2, 0, 1, 0, 1).get(0).attachments.get(0).type);
        waitFor(() -> Host.first(dialog, v -> v.getId() == R.id.stick && v.isShown() && ((android.widget.ImageView) v).getDrawable() != null) != null);
        assertTrue("the sticker's picture shows", Host.first(dialog, v -> v.getId() == R.id.stick && v.isShown() && ((android.widget.ImageView) v).getDrawable() != null) != null);

        // a gallery photo (the picker's result) and a document
        java.io.File png = new java.io.File(main.getCacheDir(), "beach.png");
        java.io.FileOutputStream out = new java.io.FileOutputStream(png);
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        attachEntry(dialog, R.string.dialog_add_photo_from_galary);
        android.content.Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(com.fenlelix.imagepicker.ui.ImagePickerActivity.class.getName(), gallery.getComponent().getClassName());
        shadowOf(main).receiveResult(gallery, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("TAG_IMAGE_URI", new android.os.Parcelable[] {android.net.Uri.fromFile(png)}));
        waitFor(() -> ((com.sydatec.vk.lib.attachment_button) dialog.findViewById(R.id.input_add_attach)).getAttachmentArray().size() == 1);
        attachEntry(dialog, R.string.dialog_add_doc);
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("plan.txt"));
        View doc = pickerRow("plan.txt");
        ((ListView) doc.getParent()).performItemClick(doc, ((ListView) doc.getParent()).getPositionForView(doc), 0);
        waitFor(() -> ((com.sydatec.vk.lib.attachment_button) dialog.findViewById(R.id.input_add_attach)).getAttachmentArray().size() == 2);
        send(dialog, "Files");
        waitFor(() -> api.getMessagesHistory(2, 0, 1, 0, 1).get(0).body.equals("Files"));
        assertEquals(Arrays.asList("photo", "doc"), api.getMessagesHistory(2, 0, 1, 0, 1).get(0).attachments.stream().map(a -> a.type).collect(java.util.stream.Collectors.toList()));

        // a message from her arrives while the dialog is open
        anna.sendMessage(1L, null, "Got them", null, null, null, null, null, null, null, null);
        waitFor(() -> texts(dialog).contains("Got them"));
        assertTrue(texts(dialog), texts(dialog).contains("Got them"));

        // copy with a long press; select, then forward to Oleg and delete
        AbsListView rows = Host.list(dialog, R.id.communList);
        card(rows, "Got them").performLongClick();
        assertEquals("Got them", ((android.content.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        card(rows, "Got them").performClick();
        idle();
        dialog.findViewById(R.id.commun_share).performClick();
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Oleg Sidorov"));
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_album_list)).performItemClick(null, 1, 1);
        waitFor(() -> Host.first(mid(), v -> v.getId() == R.id.commun_title && ((android.widget.TextView) v).getText().toString().equals("Oleg Sidorov")) != null);
        send(mid(), "See this");
        waitFor(() -> !api.getMessagesHistory(3, 0, 1, 0, 1).isEmpty());
        assertEquals("message", api.getMessagesHistory(3, 0, 1, 0, 1).get(0).attachments.get(0).type);
        main.onBackPressed();
        idle();
        View back = mid();
        waitFor(() -> texts(back).contains("Got them"));
        card(Host.list(back, R.id.communList), "Got them").performClick();
        idle();
        back.findViewById(R.id.commun_delete_message).performClick();
        waitFor(() -> !api.getMessagesHistory(2, 0, 1, 0, 1).get(0).body.equals("Got them"));
        assertEquals("Got them", anna.getMessagesHistory(1, 0, 2, 0, 1).get(0).body);
    }

    /** The group chat's menu, behind its menu button, then its item id. */
    private static void chatMenu(View chat, int item) {
        chat.findViewById(R.id.backBtn).performClick();
        Host.popup(item);
    }

    private java.util.List<Long> members() throws Exception {
        return anna.getChatUsers(101L, null).stream().map(u -> u.uid).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void groupChatReadSendMembersAddRemoveAndLeave() throws Exception {
        main = Host.signedIn(server);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        main.findViewById(R.id.panel_messages).performClick();
        // refreshed: the dialogs list that an earlier test's late load left in its static field goes
        waitFor(() -> mid().findViewById(R.id.message_update) != null);
        refresh();
        waitFor(() -> texts(mid()).contains("Who is coming?"));
        card(Host.list(mid(), R.id.dialogList), "Who is coming?").performClick();
        View chat = mid();
        waitFor(() -> chat.findViewById(R.id.chat_user_lay) != null && texts(chat).contains("Who is coming?"));
        send(chat, "Me");
        waitFor(() -> !anna.getMessagesHistory(0, 101, 2, 0, 1).get(0).body.equals("Who is coming?"));
        assertEquals("Me", anna.getMessagesHistory(0, 101, 2, 0, 1).get(0).body);

        // the members, then Oleg removed from the strip and added back from the friends' picker
        chatMenu(chat, R.id.look);
        assertTrue(texts(chat.findViewById(R.id.chat_user_lay)).contains("Oleg Sidorov"));
        android.widget.TextView name = (android.widget.TextView) Host.first(chat.findViewById(R.id.chat_user_lay), v -> v.getId() == R.id.chat_name_user);
        waitFor(() -> name.getWidth() >= name.getPaint().measureText("Smirnova"));
        assertTrue("a member's name has room", name.getWidth() >= name.getPaint().measureText("Smirnova"));
        chatMenu(chat, R.id.removeUser);
        android.view.ViewGroup strip = (android.view.ViewGroup) chat.findViewById(R.id.chat_user_lay);
        for (int i = 0; i < strip.getChildCount(); i++)
            if (texts(strip.getChildAt(i)).contains("Oleg Sidorov"))
                strip.getChildAt(i).performClick();
        waitFor(() -> members().size() == 2);
        assertEquals(Arrays.asList(1L, 2L), members());
        chatMenu(chat, R.id.addUser);
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Oleg Sidorov"));
        View oleg = pickerRow("Oleg Sidorov");
        ((ListView) oleg.getParent()).performItemClick(oleg, ((ListView) oleg.getParent()).getPositionForView(oleg), 0);
        waitFor(() -> members().size() == 3);
        assertEquals(Arrays.asList(1L, 2L, 3L), members());

        // leaving closes the chat
        chatMenu(chat, R.id.chat_exit);
        waitFor(() -> members().size() == 2);
        assertEquals(Arrays.asList(2L, 3L), members());
    }

    private android.support.v4.app.Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.mid);
    }

    /** The screen that a notice's tap opens in the running main screen. */
    private View tapNotice(android.app.Notification notice) throws Exception {
        main.onNewIntent(shadowOf(notice.contentIntent).getSavedIntent());
        idle();
        return mid();
    }

    @Test
    public void longPollNoticesOpenTheirScreensAndCountersAndPushOffShowsNothing() throws Exception {
        main = Host.signedIn(server);
        // the menu's counters jump while anything is unread: frames come as the clock moves on
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        startedPoll();
        org.robolectric.shadows.ShadowNotificationManager notices = shadowOf((android.app.NotificationManager)
                main.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        // Pavel's friend request and the likes on my things, checked 8 s after the start
        waitFor(() -> notices.getNotification(-2) != null && notices.getNotification(-3) != null);
        anna.sendMessage(1L, null, "Are you home?", null, null, null, null, null, null, null, null);
        waitFor(() -> notices.getNotification(2) != null);
        // a chat made now: its notice stands beside Anna's
        long chat = api.chatCreate(Arrays.asList(2L, 3L), "Trip");
        new Api(server.token(3), "3").sendMessage(null, chat, "Chat news", null, null, null, null, null, null, null, null);
        waitFor(() -> notices.getNotification((int) chat) != null);
        assertEquals(4, notices.size());

        tapNotice(notices.getNotification(2));
        waitFor(() -> texts(mid()).contains("Are you home?"));
        assertEquals("Anna Smirnova", ((android.widget.TextView) mid().findViewById(R.id.commun_title)).getText().toString());
        tapNotice(notices.getNotification((int) chat));
        waitFor(() -> texts(mid()).contains("Chat news"));
        assertTrue(mid().findViewById(R.id.chat_user_lay) != null);
        // the friend request's notice opens my friends' pager, the answers' notice the answers
        tapNotice(notices.getNotification(-2));
        waitFor(() -> shown() instanceof com.sydatec.vk.fragmenst.FriendsPager);
        assertTrue(shown() instanceof com.sydatec.vk.fragmenst.FriendsPager);
        tapNotice(notices.getNotification(-3));
        waitFor(() -> shown() instanceof com.sydatec.vk.fragmentsL.LFragmentNewsResponse);
        assertTrue(shown() instanceof com.sydatec.vk.fragmentsL.LFragmentNewsResponse);

        // the menu's counters show and open their screens
        assertEquals("1", ((android.widget.TextView) main.findViewById(R.id.gui_friend_count)).getText().toString());
        main.findViewById(R.id.gui_friend_lay).performClick();
        waitFor(() -> shown() instanceof com.sydatec.vk.fragmenst.FriendsPager);
        assertTrue(shown() instanceof com.sydatec.vk.fragmenst.FriendsPager);
        main.findViewById(R.id.gui_message_lay).performClick();
        waitFor(() -> mid().findViewById(R.id.dialogList) != null && texts(mid()).contains("Chat news"));
        assertTrue(texts(mid()).contains("Are you home?"));

        // with push off nothing more is shown
        ((android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("_PUSH_NOTY_ENABLE", false).commit();
        anna.sendMessage(1L, null, "Hello?", null, null, null, null, null, null, null, null);
        for (int i = 0; i < 30; i++) { Thread.sleep(50); idle(); }
        assertEquals(0, notices.size());
    }
}
