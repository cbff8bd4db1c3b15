/*
 * A LinearLayout that inflates the progress-bar layout into itself and sends message ANIMATE to
 * its own handler during construction. The handler reads the screen width and handles only
 * messages whose what is 1. For any other message it returns false.
 */
package com.sydatec.vk.gui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import mi.vslav.miro.R;

public class ProgressCustom extends LinearLayout {
    public ProgressCustom(Context context) {
        super(context);
        init();
    }

    public ProgressCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.gui_progress_bar, this);
        h.sendEmptyMessage(ANIMATE);
    }

/**
 * Message code sent from init(), whose value is 0.
 */
private final int ANIMATE = 0;

Handler h = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        // Only what == 1 is consumed (returns true). The screen width read above is not used in
        // this branch.
        if (msg.what == 1) {
            findViewById(R.id.progress_image);

            return true;

        }
        return false;
    }
});

}
