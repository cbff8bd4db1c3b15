/*
 * Handles clicks in the smiles panel: a sticker id is sent on a daemon SmileSendThread, while a
 * text smile is inserted into the fragment's input.
 */
package com.sydatec.vk.interfaces;

import android.text.Editable;

import com.sydatec.vk.lib.lib;
import com.sydatec.vk.simple.fragment.SamplePagerAdapter;

class SmileClickCallback implements OnClickCallBack {

    final SendingFragment fragment;

    SmileClickCallback(SendingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void ClickedBack(int id) {
        Thread TH = new SmileSendThread(this, id);
        TH.setDaemon(true);
        TH.start();
    }

    @Override
    public void ClickedBack(String code, String text) {
        if(code != null){
            SamplePagerAdapter.addPopSmile(fragment.getActivity(), code);
        }
        // A space plus the text is inserted at the cursor and the smiles re-rendered; e.g. with
        // the cursor at 5, ":)" becomes " :)" and the cursor ends at 8.
        int start = fragment.edit_to_send.getSelectionStart();
        text = " "+text;
        Editable editable = fragment.edit_to_send.getText();
        editable.insert(start, text);
        String finaltext = editable.toString();
        fragment.edit_to_send.setText(lib.smileText(fragment.getActivity(), finaltext, null));
        fragment.edit_to_send.setSelection(start+text.length());
    }
}
