package com.sydatec.vk.miro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

import mi.vslav.miro.R;

/**
 * What a person does with the host: signs in on the sign-in page, waits, reads a screen's texts,
 * takes a picture of it.
 */
final class Host {
    private Host() {
    }

    /** On Login: "add account", then on the sign-in page the link with the person's name. */
    static void addAccount(Login login, String person) throws Exception {
        ListView accounts = (ListView) login.findViewById(R.id.account_list);
        int before = accounts.getAdapter().getCount();
        accounts.getAdapter().getView(0, null, accounts).performClick();
        WebView web = (WebView) login.findViewById(R.id.www);
        browse(web, shadowOf(web).getLastLoadedUrl(), person);
        waitFor(() -> accounts.getAdapter().getCount() > before);
    }

    /** What a web view does: load the address, report each page it starts, follow redirects and the link chosen. */
    private static void browse(WebView web, String url, String link) throws Exception {
        while (url != null) {
            shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
            if (!url.startsWith("http://127.0.0.1"))
                break;
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            String next = null;
            if (c.getResponseCode() / 100 == 3)
                next = c.getHeaderField("Location");
            else {
                String page = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                Matcher m = Pattern.compile("href=\"([^\"]*)\">" + link + "<").matcher(page);
                if (m.find())
                    next = new URL(new URL(url), m.group(1).replace("&amp;", "&")).toString();
            }
            c.disconnect();
            url = next;
        }
        idle();
    }

    /** Presses OK on Login and starts what it starts, walking through the first-run wizard's skip if it shows. */
    static ActivityMainScreen enter(Login login) throws Exception {
        login.findViewById(R.id.account_ok).performClick();
        idle();
        View skip = login.findViewById(R.id.set_skip);
        if (skip != null)
            skip.performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityMainScreen.class, next).setup().get();
    }

    /** The server replacement on the data's file, started, with the program's API and sign-in addresses pointed at it. */
    static stubserver.ApiServer serve() throws Exception {
        stubserver.ApiServer server = stubserver.ApiServer.fromFile("stubs/server/data.json");
        vk.api.Api.BASE_URL = vk.api.Auth.OAUTH_URL = server.start();
        return server;
    }

    /** Signed in as the data's user 1 the way Login leaves it, the main screen started. */
    static ActivityMainScreen signedIn(stubserver.ApiServer server) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        com.sydatec.vk.api.Constants._account.user_id = 1L;
        com.sydatec.vk.api.Constants._account.access_token = server.token(1);
        com.sydatec.vk.api.Constants._account.save(login);
        com.sydatec.vk.api.ActivityLoginManager.AddAccount(com.sydatec.vk.api.Constants._account, login);
        com.sydatec.vk.api.ManagerAPI.createApi(server.token(1), com.sydatec.vk.api.Constants.API_ID);
        ActivityMainScreen.gnf = null;
        return Robolectric.buildActivity(ActivityMainScreen.class, new Intent()).setup().get();
    }

    /** A finger drawn up the list, as a person scrolls on to its end. */
    static void swipeUp(View list) {
        swipe(list, 1);
    }

    static void swipeDown(View list) {
        swipe(list, -1);
    }

    /** A finger drawn over half the list's height, up for 1 and down for -1. */
    private static void swipe(View list, int up) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() * (up > 0 ? 0.8f : 0.2f);
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, x, y - up * i * list.getHeight() * 0.05f, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, x, y - up * list.getHeight() * 0.5f, 0));
        idle();
    }

    /** The list or grid of a pull-to-refresh view (or a plain one) with that id under root. */
    static android.widget.AbsListView list(View root, int id) {
        View v = root.findViewById(id);
        return v instanceof com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase
                ? (android.widget.AbsListView) ((com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase<?>) v).getRefreshableView()
                : (android.widget.AbsListView) v;
    }

    /** The row or cell on screen that shows text, scrolled to. */
    static View card(android.widget.AbsListView list, String text) {
        for (int pos = 0; pos < list.getCount(); pos++) {
            list.setSelection(pos);
            idle();
            for (int i = 0; i < list.getChildCount(); i++)
                if (texts(list.getChildAt(i)).contains(text))
                    return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + text + " in " + texts(list));
    }

    /** A tap on the text shown under root: the nearest view around it that answers a tap. */
    static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null)
            throw new AssertionError("no " + text + " in " + texts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View)
            v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static View find(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c) throws Exception {
        for (int i = 0; i < 400 && !c.holds(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    static String texts(View v) {
        StringBuilder s = new StringBuilder();
        collect(v, s);
        return s.toString();
    }

    private static void collect(View v, StringBuilder s) {
        if (v == null || v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            s.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), s);
    }

    static void save(View v, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    static void save(Activity a, String name) throws Exception {
        save(a.getWindow().getDecorView(), name);
    }

    /** In the latest picker dialog, the row that shows text, chosen. */
    static void pick(String text) throws Exception {
        android.widget.AbsListView rows = (android.widget.AbsListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_album_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (texts(rows.getAdapter().getView(i, null, rows)).contains(text)) {
                rows.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no row with " + text);
    }

    /** The attach button of screen: the attach dialog's entry label, then the picker's row with text. */
    static void attach(View screen, String label, String text) throws Exception {
        com.sydatec.vk.lib.attachment_button button = (com.sydatec.vk.lib.attachment_button) screen.findViewById(R.id.input_add_attach);
        int before = button.getAttachmentArray().size();
        screen.findViewById(R.id.input_add_attach).performClick();
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (int i = 1; i <= 7; i++) {
            android.widget.TextView t = (android.widget.TextView) menu.findViewById(screen.getResources().getIdentifier("txt" + i, "id", screen.getContext().getPackageName()));
            if (t.getText().toString().equals(label)) {
                menu.findViewById(screen.getResources().getIdentifier("lay" + i, "id", screen.getContext().getPackageName())).performClick();
                break;
            }
        }
        idle();
        pick(text);
        // the picked item is added once its list has come; under load that takes a while
        waitFor(() -> button.getAttachmentArray().size() != before);
    }

    /** The first view under v, depth first, that test holds for, or null. */
    static View first(View v, java.util.function.Predicate<View> test) {
        if (test.test(v))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = first(((ViewGroup) v).getChildAt(i), test);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The first view with that id under root that answers a tap and is on screen, tapped. */
    static boolean tapShown(View root, int id) {
        View v = first(root, c -> c.getId() == id && c.hasOnClickListeners() && c.isShown());
        if (v == null)
            return false;
        v.performClick();
        idle();
        return true;
    }

    /** A side menu entry of the main screen, and the screen it opens once it shows the view id. */
    static void open(ActivityMainScreen main, int entry, int shown) throws Exception {
        main.findViewById(entry).performClick();
        waitFor(() -> main.findViewById(R.id.mid).findViewById(shown) != null);
        idle();
    }

    /** The intent of the next service of that class that starter asked to start, or null. */
    static Intent startedService(org.robolectric.shadows.ShadowContextWrapper starter, Class<?> service) {
        Intent started;
        do
            started = starter.getNextStartedService();
        while (started != null && !started.getComponent().getClassName().equals(service.getName()));
        return started;
    }

    /** The entry id of the latest popup menu, chosen. */
    static void popup(int id) {
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        idle();
    }
}
