/*
 * Creates an L_S_ChatFragment and passes a non-null chat id under ChatID; with null, no arguments
 * Bundle is attached.
 */
package com.sydatec.vk.fragmenst;

import android.os.Bundle;

import com.sydatec.vk.fragmentsL.L_S_ChatFragment;

public class ChatFragment {
    public static L_S_ChatFragment newInstance(Long chat_id) {
        L_S_ChatFragment df = new L_S_ChatFragment();
        Bundle args = new Bundle();
        if (chat_id != null) {
            args.putLong("ChatID", chat_id);
            df.setArguments(args);
        }
        return df;
    }
}
