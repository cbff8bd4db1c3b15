/*
 * Picks the start screen from the ON_START_DO_IT preference. A value of 0, or any unknown value,
 * gives LNewsFragment, and 2 gives the account's own wall. A value of 1 clears the back stack,
 * opens dialogs directly and returns null.
 */
package com.sydatec.vk.fragmenst;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.fragmentsL.LNewsFragment;
import com.sydatec.vk.miro.ActivityMainScreen;

public class EmptyFragment extends Fragment {

    public static Fragment newInstance() {
        Fragment ef = new LNewsFragment();

        // Without the main-screen instance the preference cannot be read, so the news fragment is
        // used.
        if(ActivityMainScreen._instance!=null) {
            int ACTION = Settings.getIntFromPref(ActivityMainScreen._instance, "ON_START_DO_IT", 0);
            switch (ACTION) {
                case 0:
                    ef = new LNewsFragment();
                    break;
                case 1:
                    FragmentManager fm = ActivityMainScreen._instance.getSupportFragmentManager();
                    for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                        fm.popBackStack();
                    }
                    ActivityMainScreen.OpenDialogsFragment();
                    // Callers must handle this null, since the dialogs fragment is opened here
                    // rather than returned.
                    return null;
                case 2:
                    ef = WallFragment.newInstance(ActivityMainScreen._instance, Constants._account.getID(ActivityMainScreen._instance), false, null);
                    break;

            }
        }

        Bundle args = new Bundle();
        ef.setArguments(args);
        return ef;

    }

}
