package com.sydatec.vk.miro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ActivityLoginManager;
import stubserver.ApiServer;
import vk.api.Api;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        ApiServer server = ApiServer.fromFile("stubs/server/data.json");
        Api.BASE_URL = server.start();
        Constants._account.user_id = 1L;
        Constants._account.access_token = server.token();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Constants._account.user_id = 1L;
        Constants._account.access_token = server.token();
        Constants._account.save(login);
        ActivityLoginManager.AddAccount(Constants._account, login);
        com.sydatec.vk.api.ManagerAPI.createApi(server.token(), "1");
        ActivityMainScreen main = Robolectric.buildActivity(ActivityMainScreen.class, new Intent()).setup().get();
        idle(20);
        String[] panels = System.getProperty("panels", "panel_news,panel_messages,panel_wall,panel_friends,panel_groups,panel_audio,panel_video,panel_album,panel_comments,panel_answer,panel_bookmark,panel_folowers,panel_notes,panel_doc,home_info,home_settings").split(",");
        for (String p : panels) {
            int id = main.getResources().getIdentifier(p, "id", main.getPackageName());
            System.out.println("=== " + p);
            try {
                if (p.equals("dialog")) ActivityMainScreen.openFragmentDialog(2, null);
                else if (p.equals("chat")) ActivityMainScreen.openFragmentChat(1L);
                else if (p.equals("profile")) ActivityMainScreen.OpenFragmentProfile(null, 2);
                else if (p.equals("group")) ActivityMainScreen.OpenFragmentGroupProfile(vk.api.Group.parse(new org.json.JSONObject("{id:10,name:'Book club',is_admin:1,can_create_topic:1,can_post:1}")), 10);
                else if (p.equals("topics")) ActivityMainScreen.openFragmentGroupTopicsList(vk.api.Group.parse(new org.json.JSONObject("{id:10,name:'Book club',is_admin:1,can_create_topic:1,can_post:1}")));
                else if (p.equals("members")) ActivityMainScreen.openFragmentGroupMembers(vk.api.Group.parse(new org.json.JSONObject("{id:10,name:'Book club',is_admin:1,can_create_topic:1,can_post:1}")));
                else if (p.equals("albums")) ActivityMainScreen.openFragmentPhotoAlbums(1, null);
                else if (p.equals("bday")) ActivityMainScreen.openFragmentBday(12);
                else main.findViewById(id).performClick();
                idle(Integer.getInteger("wait", 30));
                View mid = main.findViewById(mi.vslav.miro.R.id.mid);
                System.out.println("SHOWS " + p + ": " + StartTest.texts(mid));
                save(main, p);
                if (System.getProperty("dump") != null) dump(mid, "");
            } catch (Throwable t) {
                System.out.println("CRASH " + p + ": " + t);
                t.printStackTrace(System.out);
            }
        }
        server.stop();
    }

    static void dump(View v, String ind) {
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println("D " + ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight()
            + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "")
            + (v instanceof android.widget.AdapterView && ((android.widget.AdapterView) v).getAdapter() != null ? " items=" + ((android.widget.AdapterView) v).getAdapter().getCount() : ""));
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    static void idle(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    static void save(android.app.Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        new java.io.File("target/explore").mkdirs();
        java.io.FileOutputStream out = new java.io.FileOutputStream("target/explore/" + name + ".png");
        b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
