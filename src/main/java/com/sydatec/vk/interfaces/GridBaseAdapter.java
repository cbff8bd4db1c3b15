/*
 * A base grid adapter that places empty header slots ahead of the data items and plays a staggered
 * fade-in animation on each item view it binds. getView sends the first topElementCount positions
 * to a header view and the rest to the subclass's initView and setView, shifting each index down
 * by the header count. The animation counters animasize and invetr persist across calls and form
 * the shared state. They flip the stagger direction after each group of topElementCount bound
 * views.
 */
package com.sydatec.vk.interfaces;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.androidquery.AQuery;

import java.util.ArrayList;

import mi.vslav.miro.R;

/**
 * Subclasses must set _Activity and _Inflater before the first getView call. Header inflation uses
 * _Inflater, and the animation is loaded from _Activity.
 */
public abstract class GridBaseAdapter extends BaseAdapter {
    public Activity _Activity;
    public LayoutInflater _Inflater;
    public boolean animate = true;
    /**
     * This is both the number of leading header slots and the group size that drives the stagger
     * step and its direction.
     */
    public int topElementCount = 0;
    /**
     * Counts the views bound in the current stagger group, running from 1 up to topElementCount
     * before it wraps back to 1.
     */
    int animasize = 0;
    /**
     * Toggled each time animasize wraps, so successive groups alternate between forward and
     * mirrored start offsets.
     */
    boolean invetr = false;
    int last_time = 0;


    /**
     * Items are not exposed through the adapter, so every position yields null here.
     */
    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    public abstract ArrayList<?> getArray();

    /**
     * Receives the data index with the headers already subtracted, so 0 means the first item.
     */
    public abstract View initView(int position);

    public abstract int getArraySize();

    public abstract void setView(View View, int Pos);

    /**
     * A recycled view is reused only when its tag is null. Header views are tagged "" so they are
     * never rebound as items, and instead trigger a fresh initView.
     */
    @Override
    public View getView(int x, View convertView, ViewGroup parent) {
        View vi = convertView;
        int position = x;
        int headSize = 0;

        // The header offset applies only when getArray() is non-null. Otherwise x is used as the
        // data index unchanged.
        if (getArray() != null) {
            position = x - topElementCount;
            headSize = topElementCount;
        }

        if (x < headSize) {
            //установка хэдера
            if (headSize != 0) {
                vi = _Inflater.inflate(R.layout.empty_header_64, null);
            } else {
                vi = new LinearLayout(_Activity);
            }
            vi.setTag("");
        } else {

            if (convertView == null || vi.getTag() != null) {
                vi = initView(position);
            }

            setView(vi, position);

            AQuery aq = new AQuery(vi);

            if (animate) {
                //animate  
                int Topelements = topElementCount;
                // With topElementCount 3, successive bound views get animasize 1, 2, 3, then wrap
                // to 1 with invetr flipped.
                if (animasize < topElementCount)
                    animasize++;
                else {
                    invetr = !invetr;
                    animasize = 1;
                }

                // Only 2, 3 or 4 header columns give a nonzero step. Any other count leaves step
                // at 0, so every item starts at once.
                int step = 0;
                if (Topelements == 2) step = 150;
                if (Topelements == 3) step = 100;
                if (Topelements == 4) step = 50;

                int time = position * step;

                Animation aa = AnimationUtils.loadAnimation(_Activity, R.anim.fadein_from_big);

                if (!invetr) {
                    int t = time;
                    Animation a = aa;
                    last_time = t;
                    a.setStartOffset(t);
                } else {
                    // The mirror reverses the order within a group. With 3 columns and step 100,
                    // positions 3, 4 and 5 have times 300, 400 and 500, and get offsets 500, 400
                    // and 300.
                    int t = 0;

                    if (Topelements == 2) {
                        if (animasize == 1) {
                            t = time + step;
                        } else if (animasize == 2) {
                            t = time - step;
                        }
                    }

                    if (Topelements == 3) {
                        if (animasize == 1) {
                            t = time + step * 2;
                        } else if (animasize == 2) {
                            t = time;
                        } else if (animasize == 3) {
                            t = time - step * 2;
                        }
                    }

                    if (Topelements == 4) {
                        if (animasize == 1) {
                            t = time + step * 3;
                        } else if (animasize == 2) {
                            t = time + step;
                        } else if (animasize == 3) {
                            t = time - step;
                        } else if (animasize == 4) {
                            t = time - step * 3;
                        }
                    }

                    Animation a = aa;
                    a.setStartOffset(t);

                }
                aa.setInterpolator(new DecelerateInterpolator());

                aq.animate(aa);
            }
        }
        return vi;
    }

    /**
     * An empty data set reports zero, so no headers are shown. Otherwise headers are added to the
     * item count, for example 10 items with 3 headers gives 13.
     */
    @Override
    public int getCount() {
        return getArraySize() == 0 ? 0 : getArraySize() + topElementCount;
    }

}
