/*
 * Shows a grid of small images loaded from app assets, one for each position. It reports a tap by
 * passing that position's file name and key to the OnClickCallBack given at construction.
 * smileText is a separate helper that copies a message into a spannable text and lays an asset
 * image over each occurrence of every key in Constants.getMapFace(). It uses only its arguments
 * and that map, so it shares no state with the adapter part.
 */
package com.sydatec.vk.simple.fragment;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.interfaces.OnClickCallBack;
import com.sydatec.vk.lib.lib;

import java.util.Map;

import mi.vslav.miro.R;

public class Emoji extends BaseAdapter {
	FragmentActivity activity;
	String[] dateStrings;
	String[] dateKeyStrings;
	int size;
	OnClickCallBack mClicker;

	public Emoji(FragmentActivity activity, String[] dateStrings,
			String[] datekey, int size, OnClickCallBack Clicker) {
		this.activity = activity;
		this.dateStrings = dateStrings;
		this.dateKeyStrings = datekey;
		this.size = size;
		this.mClicker = Clicker;
	}

	@Override
	public int getCount() {
		// The count comes from the size argument, not from the arrays. Size must not be larger
		// than either array, or getView or the click handler indexes past the end.
		return size;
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
		View txt = convertView;
		if (txt == null) {
			LayoutInflater li = LayoutInflater.from(activity);
			txt = li.inflate(R.layout.emoji_item, null);
		}
		AQuery aq = new AQuery(txt);
		aq.id(R.id.smile_image)
				.image(lib.getFromAssets(activity, dateStrings[position]));
		// The listener is attached again on every bind, so a recycled row reports the position it
		// shows now rather than the one it was created for.
		txt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mClicker.ClickedBack(dateStrings[position], dateKeyStrings[position]);
			}
		});
		return txt;
	}

	/**
	 * The body gets one trailing space after the text. For body "a:)"
	 * and key ":)": strat 1, the span runs 1 to 3, and the builder length is 4.
	 */
	public CharSequence smileText(FragmentActivity _activity, String body,
			int size) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		if (body == null) {
			builder.append(" ");
		} else {
			builder.append(body + " ");
			String key;
			// Each map entry is searched on its own. If one key occurs inside another key's match,
			// both get spans over overlapping ranges.
			Map<String, String> mmap = Constants.getMapFace();
			for (Map.Entry<String, String> entry : mmap.entrySet()) {
				key = entry.getKey();
				String fileName = entry.getValue();
				if (body.toString().contains(key)) {
					Drawable happySmiley = lib.getFromAssets(_activity, fileName);
					// The image is a square of size dp converted to pixels. One Drawable instance
					// is shared by every span for this key.
					happySmiley.setBounds(0, 0, lib.DPtoPixel(_activity, size),
							lib.DPtoPixel(_activity, size));
					int stpoint = 0;
					while (stpoint < body.length()) {
						int strat = body.toString().substring(stpoint).indexOf(key) + stpoint;
						// When the rest of the body has no further match, indexOf returns -1, so
						// strat becomes stpoint - 1 and the loop stops.
						if (strat < stpoint) break;
						// The next search starts right at the end of the match; in the
						// example above stpoint becomes 3, which ends the loop.
						stpoint = key.length() + strat;
						// the candidate must lie inside the body
						if (key.length() + strat <= body.length()
								&& key.compareTo(body
								.toString()
								.substring(strat, key.length() + strat)) == 0) {
							// Builder offsets equal body offsets because the body was appended
							// first. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from
							// joining the image span.
							builder.setSpan(new ImageSpan(happySmiley), strat, key.length() + strat,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}

					}
				}
			}
		}

		// A null body gives a single space with no spans.
		return builder;
	}

}
