package com.sydatec.vk.lib;

import java.io.Serializable;
import java.util.ArrayList;

import vk.api.Photo;

/**
 * A list of photos that travels in a Bundle to the photo viewer.
 */
public class ImagePutter implements Serializable {
	private static final long serialVersionUID = 1L;
	public ArrayList<Photo> ap;

	public ImagePutter(ArrayList<Photo> photos) {
		ap = photos;
	}
}
