/*
 * Hosts a banner ad with a small close icon; the container starts hidden and fades in only once
 * the ad has loaded. A content description of "0" selects the fixed BANNER size instead of
 * SMART_BANNER. Tapping the icon destroys the ad view and hides the container.
 */
package com.sydatec.vk.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.lib.lib;

import mi.vslav.miro.R;

public class adMod extends RelativeLayout {
	
	
	public adMod(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}

	public adMod(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}

	public adMod(Context context) {
	    super(context);
	    init();
	}
	private void init() {
		// Hidden from the start, so under the package named by Constants.packName the view never
		// appears.
		setVisibility(View.GONE);
		// Ads are shown only when running under a package other than Constants.packName
		if (!getContext().getPackageName().equals(Constants.packName)) {
			
		
			AdSize type = AdSize.SMART_BANNER;
			if (getContentDescription() != null) {
				if (getContentDescription().equals("0")) 	type = AdSize.BANNER;
			}
			// aq wraps this container, so onAdLoaded shows the whole layout, close icon included.
			final AQuery aq = new AQuery(this);
			final AdView mAdView = new AdView(getContext());
			mAdView.setAdUnitId(Constants.MOB);
			mAdView.setAdSize(type);
			mAdView.setAdListener(new AdListener(){
		        @Override
		        public void onAdLoaded(){
		        	aq.visible().animate(R.anim.fadein);
		            super.onAdLoaded();
		        }
		    });
			AdRequest ar = new AdRequest.Builder().build();
			mAdView.loadAd(ar);
			addView(mAdView);
			// The 16 dp icon is added after the ad view, so the RelativeLayout draws it on top, at
			// the top-left corner since it has no placement rules.
			ImageView im = new ImageView(getContext());
			im.setImageResource(R.drawable.ic_remove_add);
			im.setScaleType(ImageView.ScaleType.CENTER_CROP);
			im.setLayoutParams(new RelativeLayout.LayoutParams(
					lib.DPtoPixel(getContext(), 16),
					lib.DPtoPixel(getContext(), 16)));
			addView(im);
			im.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The ad view is destroyed but stays a child; hiding the container is what
					// removes it from the screen.
					mAdView.destroy();
					setVisibility(View.GONE);
				}
			});
			}
    }
}
