/*
 * Inflates a bottom bar layout into itself, sets it up from styled attributes, and slides itself
 * out of view or back in. The attributes set single-button mode, the root image size, which side
 * the button column sits on, and its padding. As a Recipient, send() turns message mode 24 into
 * MakeMin and mode 25 into MakeMax; Reg() and UnReg() add and remove it with the RecipientsManager
 * singleton. The open flag is state shared by MakeMin and MakeMax, so repeated calls do not replay
 * the slide. In multi-button mode, collapsing first runs hideMenu so the action buttons fold away
 * in a staggered order.
 */
package com.sydatec.vk.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.sydatec.vk.interfaces.Recipient;
import com.sydatec.vk.interfaces.TopBar;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.lib;

import mi.vslav.miro.R;

public class ActiveBottomBar extends LinearLayout implements TopBar, Recipient
  {
	  /**
	   * Always points at this bar, since init assigns it before anything else runs.
	   */
	  LinearLayout MainView;
	  /**
	   * Starts true because the bar is laid out visible. MakeMin only acts while it is true and
	   * MakeMax only while it is false, and each flips it.
	   */
	  boolean open = true;

	  public  static final int HORIZONTAL = 1;
	    public static final int VERTICAL = 2;
	    
	  /**
	   * Set by init only when styled attribute 0 is true. It makes MakeMin skip hideMenu and slide
	   * the bar up by 100 dp instead of down by 88 dp.
	   */
	  boolean one_button =false;
	  
	  public ActiveBottomBar(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init(attrs);
		}

		public ActiveBottomBar(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(attrs);
		}

		public ActiveBottomBar(Context context) {
			super(context);
			// With no attributes, every styling step in init is skipped, so all action buttons
			// stay and no alignment rule is added to fly_lay.
			init(null);		
			
			}
	    
	  @SuppressLint("InflateParams")
	  private void init(AttributeSet attrs) 
	  {
		MainView = this;  
		
		// Inflating with a null parent drops the layout_* attributes of the inflated root, and
		// addView then gives it default LinearLayout params.
		View root = LayoutInflater.from(getContext()).inflate(R.layout.bottom_bar_layout, null);
		MainView.addView(root);
		
		AQuery aq = new AQuery(root);
		if (attrs!=null)
		  {
		    // The styleable indices are used by position: 0 is single button, 1 is gravity, 2 to 5
		    // are padding top, bottom, left and right, and 6 is the root image size.
		    TypedArray a = getContext().obtainStyledAttributes(attrs, 
		            com.sydatec.vk.free.R.styleable.ActiveBottom);
		    
		    // single button mode: hide the extra action buttons
		    if (a.hasValue(0))
		      {
		        if (a.getBoolean(0, false))
		        {
		        one_button=true;
		        aq.id(R.id.Action1).gone();  
		        aq.id(R.id.Action2).gone();
		        aq.id(R.id.Action3).gone();
		        }
		      }
		    
		    if (a.hasValue(6))
		      {
		         // The one size goes to both height and width, so the root image is square.
		         // Editing the params in place works because this runs before the first layout
		         // pass.
		         int size = a.getDimensionPixelOffset(6,0);
		         aq.id(R.id.RootImage).getView().getLayoutParams().height=size;
		         aq.id(R.id.RootImage).getView().getLayoutParams().width=size;
		      } 
		    
		    
		    if (a.hasValue(1))
		      {
		        // Any nonzero value pins the button column to the left. A value of 0, or a missing
		        // attribute, pins it to the right. The cast assumes fly_lay sits inside a
		        // RelativeLayout.
		        int gravity = a.getInt(1, 0);
		        if (gravity!=0)
		        {
		          LinearLayout lay = (LinearLayout) aq.id(R.id.fly_lay).getView();
		          RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) lay.getLayoutParams();
		          par.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		           
		        }
		        else
		        {
		          LinearLayout lay = (LinearLayout) aq.id(R.id.fly_lay).getView();
		          RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) lay.getLayoutParams();
		          par.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		        }
		        
		      } else
		      {
	          LinearLayout lay = (LinearLayout) aq.id(R.id.fly_lay).getView();
	          RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) lay.getLayoutParams();
	          par.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		      }
		    
		    
		    // Missing values give 0 padding. setPadding takes left, top, right, bottom, which is
		    // not the order of the attribute indices.
		    int top = a.getDimensionPixelOffset(2, 0);
			int bottom = a.getDimensionPixelOffset(3, 0);
			int left = a.getDimensionPixelOffset(4, 0);
			int right = a.getDimensionPixelOffset(5, 0);
			 LinearLayout lay = (LinearLayout) aq.id(R.id.fly_lay).getView();
	         lay.setPadding(left, top, right, bottom);
		  }

		}
		
	  
	  /**
	   * These TopBar members do nothing for this bar.
	   */
	  @Override
	  public void setHeadView(View vi) 
	    {
	    }
	  
	@Override
	public void restore() {}
	
	@Override
	public boolean intentType(String str) {return false;}
	
	/**
	 * Показать  
	 */
	public void showMenu()
	  {
	    // Built on this bar, so the id lookups search the whole inflated layout.
	    AQuery aQuery =  new AQuery(this);
	    
	    Animation aa = AnimationUtils.loadAnimation(getContext(), R.anim.l_show_animation);
	    // Each active button gets its own Animation with a growing start offset (100, 250 and 400
	    // ms), so they pop in one after another. A fresh load is needed per button because one
	    // Animation holds a single offset.
	    aa.setDuration(400);
	    
      // The cast assumes the layout uses FlyButton for the action ids. Inactive buttons are left
      // as they are.
      if (((FlyButton)aQuery.id(R.id.Action1).getView()).isActive) 
        {
          
          aa.setInterpolator(new OvershootInterpolator());
          aa.setStartOffset(100);
          aQuery.id(R.id.Action1).animate(aa).visible();
        } 
      
      
      if (((FlyButton)aQuery.id(R.id.Action2).getView()).isActive) 
        {
          aa = AnimationUtils.loadAnimation(getContext(), R.anim.l_show_animation);
          aa.setInterpolator(new OvershootInterpolator());
          aa.setStartOffset(250);
           aQuery.id(R.id.Action2).animate(aa).visible();
        } 
      
      if (((FlyButton)aQuery.id(R.id.Action3).getView()).isActive) 
        {
          aa = AnimationUtils.loadAnimation(getContext(), R.anim.l_show_animation);
          aa.setInterpolator(new OvershootInterpolator());
          aa.setStartOffset(400);
          aQuery.id(R.id.Action3).animate(aa).visible();
        }
      
	  }
	
	
	public void hideMenu()
	  {
	    AQuery aQuery =  new AQuery(this);
	    
	    FlyButton rootImage = (FlyButton) findViewById(R.id.RootImage);
	    
	    // The base offset starts at 400 and drops by 150 for each of Action2 and Action3 that is
	    // inactive. With all three active, Action1 hides at 400 ms, Action2 at 250 and Action3 at
	    // 100, the reverse of showMenu. If only Action3 is inactive, Action1 hides at 250 and
	    // Action2 at 100.
	    int startInt = 400;
	    boolean Aci2 = ((FlyButton)aQuery.id(R.id.Action2).getView()).isActive;
      boolean Aci3 = ((FlyButton)aQuery.id(R.id.Action3).getView()).isActive;

      if (!Aci3)
        {
         
         startInt=startInt-150;
        }

      if (!Aci2)
      {
       startInt=startInt-150;
      }
	    
	    // The root image plays its close animation only when Action1 is visible, that is, when the
	    // menu looks open.
	    if  (aQuery.id(R.id.Action1).getView().getVisibility()==View.VISIBLE)
	    rootImage.CloseMenuAnimation();
	        
	    Animation aa = AnimationUtils.loadAnimation(getContext(), R.anim.l_hide_animation);
      // The offset is set before it is decreased, so each button uses the value left over from the
      // previous active button.
      aa.setStartOffset(startInt);
      if (((FlyButton)aQuery.id(R.id.Action1).getView()).isActive)
        { 
        startInt= startInt-150;    
          // Buttons that are already hidden are skipped, so their hide animation does not play
          // again.
          if  (aQuery.id(R.id.Action1).getView().getVisibility()==View.VISIBLE)
        aQuery.id(R.id.Action1).animate(aa).invisible();
        } 
      
      aa = AnimationUtils.loadAnimation(getContext(), R.anim.l_hide_animation);
      aa.setStartOffset(startInt);
      if (((FlyButton)aQuery.id(R.id.Action2).getView()).isActive)
        {
        startInt= startInt-150;   
          if  (aQuery.id(R.id.Action2).getView().getVisibility()==View.VISIBLE)
        aQuery.id(R.id.Action2).animate(aa).invisible();
        } 
      
      aa = AnimationUtils.loadAnimation(getContext(), R.anim.l_hide_animation);
      aa.setStartOffset(startInt); 
      if (((FlyButton)aQuery.id(R.id.Action3).getView()).isActive)
        {
        if  (aQuery.id(R.id.Action3).getView().getVisibility()==View.VISIBLE)
          aQuery.id(R.id.Action3).animate(aa).invisible();
          }    
      
	  }
	
	@Override
	public void MakeMin()
	  {
	    if (open)
	      {
          AQuery aQuery =  new AQuery(this);
	        if (one_button)
	          {
	            open = false;
	            // On SDK 12 or lower, a view animation fades the bar out and sets it to gone.
	            // Newer versions animate translationY through ViewPropertyAnimator, and a negative
	            // value moves the bar upward.
	            if (Build.VERSION.SDK_INT<=12)
	              {
	              aQuery.animate(R.anim.fadeout).gone();
	              }
	            else
      	        this.animate().translationY(lib.DPtoPixel(getContext(), -100)).setInterpolator(new AccelerateDecelerateInterpolator());
	          } else
	        {
	        // Folds the action buttons away before the bar moves down by 88 dp.
	        hideMenu();
          if (Build.VERSION.SDK_INT<=12)
            {
            aQuery.animate(R.anim.fadeout).gone();
            }
          else
            this.animate().translationY(lib.DPtoPixel(getContext(), 88)).setInterpolator(new AccelerateDecelerateInterpolator());
          open = false;
	        }
	        
	      }
	    
	    
	  }
	
	
	@Override
	public void MakeMax()
	  {
	    // translationY 0 brings the bar back to its laid-out position from either direction, and
	    // the overshoot makes it bounce slightly past that point. showMenu is not called, so
	    // action buttons hidden by MakeMin stay hidden.
	    if (!open)
	      {
          AQuery aQuery =  new AQuery(this);
	        if (one_button)
	          {
              open = true;
              if (Build.VERSION.SDK_INT<=12)
                {
                aQuery.animate(R.anim.fadein_from_big).visible();
                }
              else
                this.animate().translationY(lib.DPtoPixel(getContext(), 0)).setInterpolator(new OvershootInterpolator());
	          } else
	        {
      if (Build.VERSION.SDK_INT<=12)
        {
        aQuery.animate(R.anim.fadein_from_big).visible();
        }
      else
          this.animate().translationY(lib.DPtoPixel(getContext(), 0)).setInterpolator(new OvershootInterpolator());
  
          open = true;
	        }
	      }
	    }
	
	@Override
	public void ShowFull() 
	{
	}
	@Override
	public void ShowSmall() 
	{
	}

	@Override
	public void send(int mode, Object obj) 
	  {
	    // Any other mode is ignored, and obj is not used.
	    if (mode==24)
	      {
	        MakeMin();
	      }
	   
	    if (mode==25)
	    {
	      MakeMax();
	    }
	  }
	
	
  @Override
  public void Reg() {
    RecipientsManager p= RecipientsManager.getInstance();
    p.RegisterRecipient(this);
  }
  
  @Override
  public void UnReg() {
     RecipientsManager.getInstance().UnRegisterRecipient(this);
  }

	
}
