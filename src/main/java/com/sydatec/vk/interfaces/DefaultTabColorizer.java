/*
 * Gives a SlidingTabLayout the same indicator and divider value for every tab, read from the
 * fragment's theme through lib.getIntFromTheme; the tab index is ignored.
 */
package com.sydatec.vk.interfaces;

import com.sydatec.vk.gui.SlidingTabLayout;
import com.sydatec.vk.lib.lib;

import mi.vslav.miro.R;

class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {
    final SendingFragment fragment;

    DefaultTabColorizer(SendingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getIndicatorColor(int i) {
        return lib.getIntFromTheme(fragment.getActivity(), R.attr.global_background);
    }

    @Override
    public int getDividerColor(int i) {
        return lib.getIntFromTheme(fragment.getActivity(), R.attr.default_text_color);
    }
}
