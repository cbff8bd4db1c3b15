/*
 * Shows a list of tag strings by swapping between two text views: the visible one slides out while
 * the other fades in with the next tag. SetHTag copies the list and then hides the view when it is
 * empty, swaps once for a single tag, or schedules the changeTag runnable, which reposts itself
 * every 2000 ms and wraps the index. clear hides the view and empties the list, and a pending
 * runnable then clears both texts and stops reposting.
 */
package com.sydatec.vk.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.androidquery.AQuery;

import java.util.ArrayList;

import mi.vslav.miro.R;

public class TagIndicator extends LinearLayout {
	AQuery aq;
	ArrayList<String> AS;
	int WaitTime = 3000;
	/**
	 * Index of the next tag to show; SetHTag resets it to 0.
	 */
	int cpos = 0;
	int in = R.anim.fadein;
	int out = R.anim.slide_out_to_top;
	
	public TagIndicator(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}

	public TagIndicator(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}

	public TagIndicator(Context context) {
	    super(context);
	    init();
	}
	private void init() {
		View vi = LayoutInflater.from(getContext()).inflate(R.layout.gui_tag,
                this);
		aq = new AQuery(vi);
		aq.gone();
	}
	public void SetHTag(ArrayList<String> As){
		if (As.size() == 0) {
			AS = new ArrayList<String>();
			aq.gone();
		}
		else {
			// The list is copied, so later changes to the caller's list do not alter the rotation.
			AS = new ArrayList<String>(As);
			aq.visible();
			cpos = 0;
			// Setting a click listener makes the indicator clickable, so taps on it are taken here
			// and do nothing.
			aq.clicked(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			
			if (AS.size() == 1) {
				// With one tag, any running rotation is stopped and a single swap is made; this
				// depends on one of the two text views already being visible.
				removeCallbacks(changeTag);
				if ((aq.id(R.id.htag1).getView().getVisibility() == View.VISIBLE)) {
					aq.id(R.id.htag2).text(AS.get(cpos)).animate(in).visible();
					aq.id(R.id.htag1).animate(out).gone();
				}else if ((aq.id(R.id.htag2).getView().getVisibility() == View.VISIBLE)) {
					aq.id(R.id.htag1).text(AS.get(cpos)).animate(in).visible();
					aq.id(R.id.htag2).animate(out).gone();
				}}
			else {
				removeCallbacks(changeTag);
				// With several tags, the first swap comes after 1000 ms and later ones come from
				// the runnable itself.
				postDelayed(changeTag, 1000);
			}
		}
	}
	// Cycles through the tags, swapping the two text views with an animation
	private Runnable changeTag = new Runnable() {

		@Override
		public void run() {
			
			if (AS.size() == 0) {
				aq.id(R.id.htag2).text("");
				aq.id(R.id.htag1).text("");
				aq.gone();
			}else {
				if ((aq.id(R.id.htag1).getView().getVisibility() == View.VISIBLE)) {
					aq.id(R.id.htag2).text(AS.get(cpos)).animate(in).visible();
					aq.id(R.id.htag1).animate(out).gone();
				}else if ((aq.id(R.id.htag2).getView().getVisibility() == View.VISIBLE)) {
					aq.id(R.id.htag1).text(AS.get(cpos)).animate(in).visible();
					aq.id(R.id.htag2).animate(out).gone();
				}
				
				cpos++;
				// Wraps the index: with 3 tags, cpos goes 0, 1, 2 and then back to 0.
				if (cpos == AS.size()) {
					cpos = 0;
				}
				postDelayed(changeTag, 2000);
			}
		}
		
	};
	public void clear(){
		aq.gone();
		AS = new ArrayList<String>();
		
	}
	
}
