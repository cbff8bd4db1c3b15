/*
 * Builds the dialogs screen as an RLDialogFragment when the BETA_DIALOGS setting is on and as an
 * LDialogFragment otherwise, setting user_open and an empty arguments Bundle.
 */
package com.sydatec.vk.fragmenst;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sydatec.vk.api.Settings;
import com.sydatec.vk.fragmentsL.LDialogFragment;
import com.sydatec.vk.fragmentsL.RLDialogFragment;
import com.sydatec.vk.miro.ActivityMainScreen;

public class DialogsFragment {

    /**
     * Works like the overload below, with user_open fixed to true.
     */
    public static Fragment newInstance() {
        Fragment  df;
        boolean BETA = false;
        // With no main-screen instance there is no context to read the setting from, so BETA stays
        // false and LDialogFragment is chosen.
        if(ActivityMainScreen._instance!=null)
            BETA = Settings.getrSet(ActivityMainScreen._instance, "BETA_DIALOGS", false);
        if(BETA) {
            df = new RLDialogFragment();
            ((RLDialogFragment)df).user_open = true;
            Bundle args = new Bundle();
            df.setArguments(args);
        }else{
           df = new LDialogFragment();
            ((LDialogFragment)df).user_open = true;
            Bundle args = new Bundle();
            df.setArguments(args);
        }
        return df;
    }
    /**
     * Each call reads the setting again, so a changed BETA_DIALOGS value takes effect on the next
     * fragment built.
     */
    public static Fragment newInstance(Boolean user_open) {

        Fragment  df;
        boolean BETA = false;
        if(ActivityMainScreen._instance!=null)
            BETA = Settings.getrSet(ActivityMainScreen._instance, "BETA_DIALOGS", false);
        if(BETA) {
            df = new RLDialogFragment();
            ((RLDialogFragment)df).user_open = user_open;
            Bundle args = new Bundle();
            df.setArguments(args);
        }else{
            df = new LDialogFragment();
            ((LDialogFragment)df).user_open = user_open;
            Bundle args = new Bundle();
            df.setArguments(args);
        }
        return df;
    }
}
