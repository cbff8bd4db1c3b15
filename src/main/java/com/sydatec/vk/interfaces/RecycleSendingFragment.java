/*
 * An empty abstract fragment base that adds no members of its own.
 */
package com.sydatec.vk.interfaces;

import android.support.v4.app.Fragment;

public abstract class RecycleSendingFragment extends Fragment {

}
