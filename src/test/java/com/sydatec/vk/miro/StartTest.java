package com.sydatec.vk.miro;

import static com.sydatec.vk.miro.Host.save;
import static com.sydatec.vk.miro.Host.texts;
import static com.sydatec.vk.miro.Host.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;

/**
 * The program's start, as a person runs it: Login, sign in on the sign-in page, OK, the first-run
 * wizard skipped, and the main screen with the news and the side menu, behind the licence check's
 * dialog. It prints what the screens show and saves a picture of each under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartTest {
    private ApiServer server;

    @Before
    public void start() throws Exception {
        server = Host.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void signInOpensNewsAndMenu() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Host.idle();
        Host.addAccount(login, "Ivan Petrov");
        save(login, "login");
        System.out.println("Login: " + texts(login.getWindow().getDecorView()));

        ActivityMainScreen main = Host.enter(login);
        View news = main.findViewById(mi.vslav.miro.R.id.mid);
        waitFor(() -> texts(news).contains("Happy to see you here"));
        Dialog licence = ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        save(licence.getWindow().getDecorView(), "licence");
        save(main, "news");
        System.out.println("News: " + texts(news));
        assertTrue(texts(news).contains("Happy to see you here"));

        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) main.findViewById(mi.vslav.miro.R.id.drawer);
        // opened at once: an animated drawer moves only while the host draws, and the host draws on a save alone
        drawer.openDrawer(android.support.v4.view.GravityCompat.START, false);
        View menu = main.findViewById(mi.vslav.miro.R.id.home_menu);
        waitFor(() -> texts(menu).contains("Ivan Petrov"));
        save(main, "menu");
        System.out.println("Menu: " + texts(menu));
        assertTrue(texts(menu).contains("Ivan Petrov"));
    }
}
