/*
 * Shows a copy of a document list as simple rows, with each document's title on top and its file
 * extension below. It reuses the audio list item layout.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Document;

public class attach_doc_simple_adapter extends BaseAdapter {
    LayoutInflater _Inflater;
    Activity _Activity;
    ArrayList<Document> ASA;


    public attach_doc_simple_adapter(Activity pAPA_Activity, ArrayList<Document> aSA) {

        _Activity = pAPA_Activity;
        _Inflater = LayoutInflater.from(pAPA_Activity);
        // Copies the list, so later changes to the caller's list do not appear here.
        ASA = new ArrayList<Document>(aSA);
    }

    @Override
    public int getCount() {
        return ASA.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Inflates only when there is no view to recycle; otherwise the recycled row's two text fields
     * are overwritten.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = _Inflater.inflate(R.layout.attach_simple_audio_list, null);
        AQuery aq = new AQuery(vi);
        aq.id(R.id.Title).text(ASA.get(position).title);
        aq.id(R.id.subTitle).text(ASA.get(position).ext);
        return vi;
    }
}
