/*
 * Shows a grid of photo previews, each with a one-line caption that is hidden when empty. Tapping
 * a photo starts PhotoActivity with the whole list and the tapped position. The list passed in is
 * kept without a copy, so it is shared with the caller and with addMoreVideo.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.lib.ImagePutter;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.PhotoActivity;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Photo;

public class GridImageAdapter extends BaseAdapter {

    ArrayList<Photo> photos;
    Activity _Activity;
    LayoutInflater _Inflater;
    /**
     * Cleared only by dissableListners. It affects rows bound after that call.
     */
    Boolean EnableListners = true;
    public GridImageAdapter(Activity a, ArrayList<Photo> photos) {
        super();

        this.photos = photos;

        _Activity = a;
        _Inflater = LayoutInflater.from(_Activity);

    }

    @Override
    public int getCount() {

        if(photos!=null)
            return photos.size();

        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void updateAdapter()
    {
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View vi = convertView;
        if(convertView==null)
        vi = _Inflater.inflate(R.layout.adapter_image_shadow, null);


        // Each bind sets a new listener, so a recycled view always opens its current pos.
        if(EnableListners)
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(_Activity,PhotoActivity.class);
                // NO_HISTORY keeps the viewer off the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Bundle extras = new Bundle();
                // The whole list travels as one serializable ImagePutter under "array", and "pos"
                // gives the starting photo.
                ImagePutter putter = new ImagePutter(photos);
                extras.putSerializable("array",putter);
                extras.putInt("pos",pos);
                intent.putExtras(extras);
                _Activity.startActivity(intent);
            }
        });

        Photo photo = photos.get(pos);

        TextView tv = (TextView) vi.findViewById(R.id.item_video_title);

        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setSingleLine(true);

        tv.setText(photo.phototext);

        // phototext must be non-null, since its length is read.
        if(photo.phototext.length()!=0)
            tv.setVisibility(View.VISIBLE);
        else
            tv.setVisibility(View.GONE);

        AQuery aq = new AQuery(vi);
        // Loads the URL from lib.getOptimalPhoto with memory cache off, file cache on and a
        // fade-in animation.
        aq.id(R.id.PreviewImage).image(lib.getOptimalPhoto(photo),false,true,0,0,null, R.anim.fadein);

        return vi;



    }

    /**
     * Appends to the list shared with the caller, so the caller's list grows as well.
     */
    public void addMoreVideo(ArrayList<Photo> s)
    {
        photos.addAll(s);
        notifyDataSetChanged();
    }

    public void dissableListners() {
        EnableListners = false;
    }
}
