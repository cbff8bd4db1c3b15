package com.sydatec.vk.lib;

import android.content.Context;

/**
 * Made by the photo pages; it holds nothing they use.
 */
public class ImageLoader {
	public ImageLoader(Context context) {
	}
}
