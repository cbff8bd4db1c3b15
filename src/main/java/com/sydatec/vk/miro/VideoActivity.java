/*
 * Shows one video passed in the launching intent's "video" extra, applying the saved app theme
 * first and keeping the screen on while the activity is up. The video goes to a Fragment_video
 * placed in the frame container under the tag "video", and any fragment already holding that tag
 * is removed first. The activity finishes as soon as it is paused. An inner thread can fetch the
 * video URL's body as text.
 */
package com.sydatec.vk.miro;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.sydatec.vk.api.Settings;
import com.sydatec.vk.fragmenst.Fragment_video;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mi.vslav.miro.R;

import vk.api.Video;

public class VideoActivity extends FragmentActivity {

    Video cv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be applied before super.onCreate and setContentView so that the
        // inflated views pick it up. A missing preference falls back to MainTheme.
        Integer stile = Settings.getIntFromPref(this, "STYLE_APP");
        if (stile == null) stile = R.style.MainTheme;

        setTheme(stile);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);
        Bundle bundle = getIntent().getExtras();

        // Without the "video" extra nothing is added and the layout stays empty.
        if(bundle.containsKey("video")){
            cv = (Video) bundle.getSerializable("video");
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getWindow().setAttributes(params);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Removing a fragment that is still tagged "video", for example one restored after
            // recreation, keeps only one video fragment in the frame.
            if(fragmentManager.findFragmentByTag("video") != null)
                fragmentTransaction.remove(fragmentManager.findFragmentByTag("video"));

            fragmentTransaction.add(R.id.frame_video, Fragment_video.newInstance(cv,false), "video");
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onPause() {
        // Finishing here means leaving the foreground always ends the activity, so it never
        // resumes.
        finish();
        super.onPause();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marked as a daemon and started from its own constructor, so creating it is enough to run it
     * and it will not keep the process alive. It reads cv, so cv must be set by onCreate first.
     */
    public class simpleLoad extends Thread{

        public simpleLoad() {
            setDaemon(true);
            start();
        }

        @Override
        public void run() {

            try {

                URL url = new URL(cv.getVideoUrl());
                URLConnection con = url.openConnection();
                // A header such as "text/html; charset=UTF-8" yields UTF-8. Any other form, for
                // example one with no charset, falls back to ISO-8859-1.
                Pattern p = Pattern.compile("text/html;\\s+charset=([^\\s]+)\\s*");
                Matcher m = p.matcher(con.getContentType());
                /* If Content-Type doesn't match this pre-conception, choose default and
                 * hope for the best. */
                String charset = m.matches() ? m.group(1) : "ISO-8859-1";

                InputStream in = con.getInputStream();
                try {
                    Reader r = new InputStreamReader(in, charset);
                    StringBuilder buf = new StringBuilder();
                    // Reads one char at a time until read returns -1 at the end of the stream.
                    while (true) {
                        int ch = r.read();
                        if (ch < 0)
                            break;
                        buf.append((char) ch);
                    }

                    buf.toString();
                } finally {
                    // The stream is closed in finally, so it is released even when decoding
                    // throws.
                    in.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            super.run();
        }
    }

}
