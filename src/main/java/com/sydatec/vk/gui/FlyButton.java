/*
 * Round action button: a tinted background image with an icon on top, built from xml_fly_button.
 * Touch events retint the background between the normal and selected theme colours. One
 * SetImageRes overload makes it a plain click button. The other makes a two-state toggle whose
 * icon swaps through a hide and show animation, with isOpened and isAnimation holding the state
 * shared by the click handler and the animation listeners.
 */
package com.sydatec.vk.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.sydatec.vk.lib.lib;

import mi.vslav.miro.R;

public class FlyButton extends LinearLayout {
	private int mainResImage=-1;
	private int openStateResImage=-1;
	private boolean isOpened=false;
	private boolean isAnimation=false;
	public boolean isActive=false;
	AQuery aQuery = null;
	
	public FlyButton(Context context) {
		super(context);
		init();
	}

	public FlyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FlyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	/**
	 * A theme attribute id, not a colour; lib.applyColorFilter and lib.getIntFromTheme resolve it
	 * against the current theme.
	 */
	int colorFilter = R.attr.fly_text_color;
	
	/**
	 * Scales a bitmap drawable to a 72 dp square and tints it by multiplying with color; the input
	 * must be a BitmapDrawable or the cast throws, and its own filter is cleared first.
	 */
	private Drawable resize(Drawable image,int color) {
		image.clearColorFilter();
		Bitmap b = ((BitmapDrawable)image).getBitmap();
		int size = lib.DPtoPixel(getContext(), 72);
		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, size, size, true);
	    Drawable d = new BitmapDrawable(bitmapResized);
	    d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	    return d;
	}
	
	private void init(){
	    View vi = LayoutInflater.from(getContext()).inflate(R.layout.xml_fly_button, null);
	    // inflated with no parent: the back and the icon fill the button together
	    addView(vi, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); 
	    aQuery = new AQuery(vi);
	    aQuery.id(R.id.fly_back_image).image(lib.applyColorFilter(getContext(), R.drawable.fly_button_56, R.attr.fly_color_normal));
	    // Every action except ACTION_UP and ACTION_CANCEL, including move, shows the selected background.
	    // Returning false lets the click still reach the click listener.
	    setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					aQuery.id(R.id.fly_back_image).image(lib.applyColorFilter(getContext(), R.drawable.fly_button_56, R.attr.fly_color_normal));
				}else
				{
					aQuery.id(R.id.fly_back_image).image(lib.applyColorFilter(getContext(), R.drawable.fly_button_56, R.attr.fly_color_select));
				}
				return false;
			}
		});
	}
	
	/**
	 * Toggle mode: each click outside an animation flips between the main and open-state icons and
	 * calls OnOpenClick or OnCloseClick right away, before the animation ends. An openStateImage
	 * of 0 or -1 keeps the earlier open-state image, which is -1 on a fresh button, and then
	 * clicks do nothing.
	 */
	public void SetImageRes(int mainImage,int openStateImage,final OnClickListener OnOpenClick,final OnClickListener OnCloseClick){
		isActive = true;
		mainResImage=mainImage;
		aQuery.id(R.id.fly_back_image).image(lib.applyColorFilter(getContext(), R.drawable.fly_button_56, R.attr.fly_color_normal));
		if((openStateImage!=0)&&(openStateImage!=-1)){
			openStateResImage=openStateImage;				
		}
		aQuery.id(R.id.fly_action_image).image(lib.applyColorFilter(getContext(), mainResImage, colorFilter));
		
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {														
				// Clicks that arrive once an animation has started are dropped, so a second tap
				// cannot start another swap mid-way.
				if((!isAnimation)&&(openStateResImage!=-1)){
					if(!isOpened){
						OpenMenuAnimation();
						if(OnOpenClick!=null){
							OnOpenClick.onClick(v);
						}
					}else{
						CloseMenuAnimation();
						if(OnCloseClick!=null){
							OnCloseClick.onClick(v);
						}
					}
				}
			}
		});
	}
	/**
	 * Plain mode: the icon is tinted with the resolved colour and every click goes straight to
	 * OnClick, which must not be null.
	 */
	public void SetImageRes(int mainImage,final OnClickListener OnClick){
		isActive = true;
		mainResImage=mainImage;
		aQuery.id(R.id.fly_back_image).image(lib.applyColorFilter(getContext(), R.drawable.fly_button_56, R.attr.fly_color_normal));
		Drawable dr = lib.applyColorFilter(getContext(), mainResImage, colorFilter);
		// The drawable from lib.applyColorFilter must be a BitmapDrawable, or this cast throws
		// ClassCastException.
		BitmapDrawable bd = (BitmapDrawable)dr;
		bd.setColorFilter(getResources().getColor(lib.getIntFromTheme(getContext(), colorFilter)), PorterDuff.Mode.MULTIPLY);
		aQuery.id(R.id.fly_action_image).image(bd);
		
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {														
				OnClick.onClick(v);
			}
		});
	}
	
	/**
	 * Hides the icon, and only when that animation ends swaps in the open-state image, shows it
	 * again and marks the button opened and idle.
	 */
	private void OpenMenuAnimation(){
		if(aQuery!=null){
			aQuery.id(R.id.fly_action_image).animate(R.anim.l_hide_animation, new Animation.AnimationListener(){
	            @Override
	            public void onAnimationEnd(Animation arg0) {
	            	aQuery.id(R.id.fly_action_image).image(lib.applyColorFilter(getContext(), openStateResImage, colorFilter));                                                                                        
	                aQuery.id(R.id.fly_action_image).animate(R.anim.l_show_animation).visible();            	            	
	                isOpened=true;  
	                isAnimation = false;
	            }

	            @Override
	            public void onAnimationRepeat(Animation arg0) {
	            }

	            @Override
	            public void onAnimationStart(Animation arg0) {
	            	// isAnimation goes true here, not at click time, and back to false in
	            	// onAnimationEnd.
	            	isAnimation = true;
	            }               
	        }).invisible();
		}
	}

	/**
	 * Public so callers can close the button from outside; it checks neither isOpened nor
	 * isAnimation, and when the hide animation ends it restores the main icon.
	 */
	public void CloseMenuAnimation(){
		if(aQuery!=null){
			aQuery.id(R.id.fly_action_image).animate(R.anim.l_hide_animation, new Animation.AnimationListener(){
	            @Override
	            public void onAnimationEnd(Animation arg0) {
	            	aQuery.id(R.id.fly_action_image).image(lib.applyColorFilter(getContext(), mainResImage, colorFilter)).animate(R.anim.l_show_animation).visible();                                   
	                isOpened=false;
	                isAnimation = false;
	            }

	            @Override
	            public void onAnimationRepeat(Animation arg0) {
	            }

	            @Override
	            public void onAnimationStart(Animation arg0) {
	            	isAnimation = true;
	            }               
	        }).invisible();
		}
	}
}
