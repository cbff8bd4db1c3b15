/*
 * A six-dot loading indicator. show() starts the same animation on the views i1 to i6, each one
 * staggered a little later than the one before. When the last animation ends, show() runs again as
 * long as animating is still set. hide() clears that flag, so the cycle stops once the round
 * already in progress has finished.
 */
package com.sydatec.vk.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.sydatec.vk.lib.lib;

import mi.vslav.miro.R;

public class ProgressL extends LinearLayout {
    public ProgressL(Context context) {
        super(context);
        init();
    }

    public ProgressL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressL(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.xml_progress_l, this);
    }

    /**
     * Checked when the last dot's animation ends to decide whether show() runs again.
     */
    boolean animating = false;
    public void show(){
        lib.applyColorFilter(getContext(), R.drawable.ic_loading_cicrle, R.attr.head_text_color);
        if(!animating){
            animating = true;
        }
        AQuery aq = new AQuery(this);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.new_loading_animate_l);
        // Step of 65 ms between dots. The start offsets run 65, 130, 195, 260, 325 and 390 ms for
        // i1 through i6.
        int animTime = 130/2;
        int now = 0;
        anim.setStartOffset(now += animTime);
        aq.id(R.id.i1).animate(anim);
        // A fresh Animation is loaded for each dot, because each one needs its own start offset.
        anim = AnimationUtils.loadAnimation(getContext(), R.anim.new_loading_animate_l);
        anim.setStartOffset(now += animTime);
        aq.id(R.id.i2).animate(anim);
        anim = AnimationUtils.loadAnimation(getContext(), R.anim.new_loading_animate_l);
        anim.setStartOffset(now += animTime);
        aq.id(R.id.i3).animate(anim);
        anim = AnimationUtils.loadAnimation(getContext(), R.anim.new_loading_animate_l);
        anim.setStartOffset(now += animTime);
        aq.id(R.id.i4).animate(anim);
        anim = AnimationUtils.loadAnimation(getContext(), R.anim.new_loading_animate_l);
        anim.setStartOffset(now += animTime);
        aq.id(R.id.i5).animate(anim);
        anim = AnimationUtils.loadAnimation(getContext(), R.anim.new_loading_animate_l);
        anim.setStartOffset(now += animTime);
        // Only the last dot's animation has a listener. Its end restarts the whole sequence, so
        // the loop runs at the pace of the slowest-starting dot.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (animating){
                    show();
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        aq.id(R.id.i6).animate(anim);
    }

    /**
     * Does not stop the animations already running. Each dot finishes its current round, and the
     * last one then sees the flag cleared and does not restart.
     */
    public void hide(){
        animating = false;
    }
}
