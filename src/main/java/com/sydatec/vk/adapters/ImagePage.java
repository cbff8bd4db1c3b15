/*
 * Pages a list of photos in a ViewPager, one zoomable PhotoView per page. The constructor copies
 * the photo list and takes its activity from the given fragment. instantiateItem builds a
 * PhotoView, starts an AQuery load of the largest photo URL with a fade-in, and adds it to the
 * pager. destroyItem removes that same view. updateAdapter swaps in a copy of a new list and
 * notifies the pager.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.androidquery.AQuery;
import com.sydatec.vk.fragmenst.Fragment_image_view;
import com.sydatec.vk.lib.HackyViewPager;
import com.sydatec.vk.lib.ImageLoader;
import com.sydatec.vk.lib.lib;

import java.util.ArrayList;

import mi.vslav.miro.R;

import uk.co.senab.photoview.PhotoView;

import vk.api.Photo;

public class ImagePage extends PagerAdapter {
	ImageLoader im;
	HackyViewPager MyRoot;
	ArrayList<Photo> _array;
	float zoom = -123f;
	Float czoom = null;
	LayoutInflater _Inflater;
	Activity _a;
	Fragment_image_view fragment_image_view;

	public ImagePage(Fragment_image_view view_image,
			ArrayList<Photo> mainArray, HackyViewPager pg) {
		MyRoot = pg;
		fragment_image_view = view_image;
		if (mainArray != null)
			_array = new ArrayList<Photo>(mainArray);
		else
			_array = new ArrayList<Photo>();

		_a = view_image.getActivity();
		_Inflater = LayoutInflater.from(view_image.getActivity());
		im = new ImageLoader(_a);
	}

	@Override
	public Object instantiateItem(View collection, int position) {

		PhotoView photoView = new PhotoView(_a);
		Photo p = _array.get(position);

		AQuery aq = new AQuery(photoView);

		aq.image(
				lib.getMostMaximalPhoto(p),
				false,
				true,
				0,
				0,
				null,
				R.anim.fadein);

		((ViewPager) collection).addView(photoView, 0);

		return photoView;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {

		((ViewPager) collection).removeView((View) view);

	}

	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public int getCount() {
		return _array.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page matches its key object by equality, because instantiateItem returns the PhotoView
		// itself as the key.
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		// Returning null means no pager state is saved, and restoreState ignores whatever it is
		// given.
		return null;
	}

	@Override
	public void startUpdate(View container) {

	}

	public void updateAdapter(ArrayList<Photo> mainArray) {

		// Unlike the constructor, this requires a non-null list.
		_array = new ArrayList<Photo>(mainArray);
		notifyDataSetChanged();
	}

}
