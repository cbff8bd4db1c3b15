/*
 * Shows audio tracks to pick as attachments. Each row is bound by audio_manager.setAudio, and its
 * menu button is then hidden.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.sydatec.vk.gui.audio_manager;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Audio;

public class audio_pick_adapter extends BaseAdapter {
    LayoutInflater _Inflater;
    Activity  _Activity;
    ArrayList<Audio> AS;
    public audio_pick_adapter(Activity pAPA_Activity,ArrayList<Audio> aSA) {

        _Activity=pAPA_Activity;
        _Inflater = LayoutInflater.from(pAPA_Activity);
        // Keeps the caller's list itself rather than a copy, so changes to it show after the next
        // refresh. The whole list is also passed with the position to setAudio.
        AS=(aSA);
    }

    @Override
    public int getCount() {
        return AS.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = _Inflater.inflate(R.layout.attachement_audio_item, null);

        Audio currentAudio = AS.get(position);

        audio_manager.setAudio(_Activity, currentAudio, vi, false, position, null, AS, false);
        // The menu button is hidden after binding on every call, so recycled rows hide it too.
        new AQuery(vi).id(R.id.at_menu_button).gone();
        return vi;
    }
}
