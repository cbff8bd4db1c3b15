package com.sydatec.vk.miro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import vk.api.Api;
import vk.api.Auth;

/**
 * The program's start, as a person runs it: Login, sign in on the sign-in page, OK, and the main
 * screen with the news and the side menu. It prints what the screens show and saves a picture
 * of each under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartTest {
    private ApiServer server;

    @Before
    public void start() throws Exception {
        server = ApiServer.fromFile("stubs/server/data.json");
        String base = server.start();
        Api.BASE_URL = base;
        Auth.OAUTH_URL = base;
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void signInOpensNewsAndMenu() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        idle();
        ListView accounts = (ListView) login.findViewById(mi.vslav.miro.R.id.account_list);
        View add = accounts.getAdapter().getView(0, null, accounts);
        add.performClick();
        WebView web = (WebView) login.findViewById(mi.vslav.miro.R.id.www);
        browse(web, shadowOf(web).getLastLoadedUrl());
        waitFor(() -> accounts.getAdapter().getCount() == 2);
        save(login, "login");
        System.out.println("Login: " + texts(login.getWindow().getDecorView()));

        login.findViewById(mi.vslav.miro.R.id.account_ok).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        ActivityMainScreen main = Robolectric.buildActivity(ActivityMainScreen.class, next).setup().get();
        View news = main.findViewById(mi.vslav.miro.R.id.mid);
        waitFor(() -> texts(news).contains("Happy to see you here"));
        save(main, "news");
        System.out.println("News: " + texts(news));
        assertTrue(texts(news).contains("Happy to see you here"));

        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) main.findViewById(mi.vslav.miro.R.id.drawer);
        drawer.openDrawer(android.support.v4.view.GravityCompat.START);
        View menu = main.findViewById(mi.vslav.miro.R.id.home_menu);
        waitFor(() -> texts(menu).contains("Ivan Petrov"));
        save(main, "menu");
        System.out.println("Menu: " + texts(menu));
        assertTrue(texts(menu).contains("Ivan Petrov"));
    }

    /** What a web view does: load the address and report each page it starts, redirects too. */
    private static void browse(WebView web, String url) throws Exception {
        while (url != null) {
            shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
            if (!url.startsWith("http://127.0.0.1"))
                break;
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            url = c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : null;
            c.disconnect();
        }
        idle();
    }

    interface Condition {
        boolean holds();
    }

    private static void waitFor(Condition c) throws InterruptedException {
        for (int i = 0; i < 400 && !c.holds(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private static void idle() {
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

    private static void save(android.app.Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
