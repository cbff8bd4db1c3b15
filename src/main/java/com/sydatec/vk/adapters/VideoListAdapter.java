/*
 * Fills a plain list with one row per video, showing the title, description, preview and duration.
 * The first constructor copies the given list. The second keeps the caller's list and sets
 * EnableClick, which decides whether rows get a click listener. Each row stores its position as
 * its content description.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.sydatec.vk.lib.lib;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Video;

public class VideoListAdapter extends BaseAdapter {

    Activity _pickerVideo;
    ArrayList<Video> _videoList;
    boolean EnableClick = true;
    LayoutInflater _Inflater;

    public VideoListAdapter(Activity pickerAct,ArrayList<Video> VideoArr) {
        _pickerVideo = pickerAct;
        _videoList = new ArrayList<Video>(VideoArr);
        _Inflater = LayoutInflater.from(_pickerVideo);
    }

    public VideoListAdapter(Activity playerVideoMe,ArrayList<Video> data, boolean enableClick) {
    	_pickerVideo = playerVideoMe;
        // Not copied: the adapter shares the caller's list, so changes to that list appear after
        // notifyDataSetChanged.
        _videoList = data;
        _Inflater = LayoutInflater.from(_pickerVideo);
        EnableClick = enableClick;
	}

	public int getCount() {
        return _videoList.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if(convertView==null)
            vi = _Inflater.inflate(R.layout.video_list_item, null);

        Video CV = _videoList.get(position);
        AQuery aq = new AQuery(vi);
        aq.id(R.id.item_video_title).text(CV.title);
        aq.id(R.id.item_video_desc).text(CV.description);
        // The small image is preferred unless it is null. An empty string is still used, unlike
        // the grid adapter.
        String s = CV.image == null ? CV.image_big : CV.image;
        aq.id(R.id.PreviewImage).image(s, false, true, 0, 0, null, R.anim.fadein);
        aq.id(R.id.duration).text(lib.ConstructData((long)CV.duration));

        // Position 3 gives the description "3".
        vi.setContentDescription(position+"");
        // Setting a listener also makes the row clickable, so this happens only when EnableClick
        // is true.
        if (EnableClick)
        vi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        return vi;
    }


}
