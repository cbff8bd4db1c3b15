package com.sydatec.vk.lib;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;

/**
 * A blocking image download, for worker threads.
 */
public class ImageThreadloader {
	/**
	 * The image at url as a BitmapDrawable, or null when it cannot be had.
	 */
	public Drawable loadImageFromUrl(String url) {
		if (url == null || url.length() == 0)
			return null;
		try {
			InputStream in = new URL(url).openStream();
			try {
				android.graphics.Bitmap b = BitmapFactory.decodeStream(in);
				return b == null ? null : new BitmapDrawable(b);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
