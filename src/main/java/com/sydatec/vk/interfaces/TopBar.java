/*
 * Declares what a header bar must offer: its height, a head view, full, small, max and min states,
 * restoring, and tag matching.
 */
package com.sydatec.vk.interfaces;

import android.view.View;

public interface TopBar {
    public int getHeight();

    public void setHeadView(View vi);

    public void ShowFull();

    public void ShowSmall();

    public void MakeMax();

    public void MakeMin();

    public void restore();

    public boolean intentType(String TAG);


}
