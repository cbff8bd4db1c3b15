/*
 * TextView counter that hides itself when its value is 0 and otherwise bounces in a loop. setValue
 * starts the loop after 1 s; each bounce moves the text up and back, then reposts itself on
 * mHandler with a shorter delay for larger values. Attaching to a window restarts the loop and
 * detaching cancels the posted runnable.
 */
package com.sydatec.vk.gui;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.androidquery.AQuery;

import mi.vslav.miro.R;

/**
 * Counter text that keeps jumping while its value is not zero
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1) 
public class JumpText extends TextView {
	JumpText _JumpText;
	private DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
	private OvershootInterpolator sOvershooter = new OvershootInterpolator(1);
	
	public JumpText(Context context) {
		super(context);
		init();
	}

	public JumpText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public JumpText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	private void init() {
		_JumpText = this;
		// Sets a 300 ms duration on the view's animator, which both halves of each bounce reuse.
		animate().setDuration(300);
		this.setVisibility(View.GONE);
	}

	int waitTime = 4000;
	int num = 0;
	
	Handler mHandler = new Handler();
	
	/**
	 * Empty listener given to the return animation; it replaces the bounce listener on the shared
	 * animator, which would otherwise fire again when the return ends and start another return and
	 * repost.
	 */
	Animator.AnimatorListener ani = new Animator.AnimatorListener()
		{
			public void onAnimationEnd(Animator arg0) 
			{
				
			}
			public void onAnimationCancel(Animator arg0) {
			}
			public void onAnimationRepeat(Animator arg0) {
			}
			public void onAnimationStart(Animator arg0) {
			}
        };
	
	Runnable anim = new Runnable(){
		public void run() 
		{
			// Rises 15 px, narrows to 85 % width and fades to 0.8 alpha; the listener then springs
			// it back.
			animate().setInterpolator(sOvershooter).translationY(-15).scaleX((float)0.85).alpha((float) 0.8).setListener(new Animator.AnimatorListener()
			{
				@TargetApi(14)
				public void onAnimationEnd(Animator arg0) 
				{
					if(mHandler == null)mHandler = new Handler();
					if(sOvershooter == null)sOvershooter = new OvershootInterpolator();
					if(Build.VERSION.SDK_INT>=14)
					{
						_JumpText.animate().setInterpolator(sOvershooter).translationY(0).scaleX(1).alpha(1).setStartDelay(10).setListener(ani);
					}else
					{
						_JumpText.animate().setInterpolator(sOvershooter).translationY(0).scaleX(1).alpha(1).setListener(ani);
					}
					
			
					// Ends the loop when the value is 0 or the view has no window.
					if(num == 0 || getWindowToken() == null)
						return;
					mHandler.removeCallbacks(anim);
					// the larger the value, the more often it jumps
					if(num + 1==0)
					{
						mHandler.postDelayed(anim,1000);
					}else
					{
						// Integer division happens before the float: num 1 gives 4000/2 = 2000 ms,
						// num 3 gives 1000 ms, and any num above 4 gives a fixed 200 ms.
						float time = waitTime / ((num+1));
						if(num > 4)
							time = waitTime / 20;
						mHandler.postDelayed(anim,(long) time);
					}
				}
				public void onAnimationCancel(Animator arg0) {
				}
				public void onAnimationRepeat(Animator arg0) {
				}
				public void onAnimationStart(Animator arg0) {
				}
	        });
		}
	};
	
	public void setValue(int n)
	{
		// Repeating the current value does nothing, so the fade-in and the 1 s restart only happen
		// on change.
		if(n!=num){
			num = n;
			AQuery aq = new AQuery(this);
			if(num == 0)
			{
				mHandler.removeCallbacks(anim);
				aq.text("0");
				// Zero leaves the view INVISIBLE, still taking space, unlike the GONE it starts
				// in.
				aq.invisible();
			}else
			{
				setText(""+ num );
				aq.animate(R.anim.fadein).visible();
				mHandler.removeCallbacks(anim);
				mHandler.postDelayed(anim,1000);
			}
		}
	}
	/**
	 * Reads the displayed text rather than num; empty or non-numeric text yields 0.
	 */
	public int getValue()
	{
		int i = 0;
		if(getText() != null)
		{
			getText().toString();
			if(getText().length() != 0)
			{
				try
				{
					i = Integer.parseInt(getText().toString());
				}
				catch (Exception e)
				{

				}
			}
		}
		return i;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if(num != 0)
		{
			mHandler.removeCallbacks(anim);
			mHandler.postDelayed(anim,1000);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		mHandler.removeCallbacks(anim);
		super.onDetachedFromWindow();
	}
}
