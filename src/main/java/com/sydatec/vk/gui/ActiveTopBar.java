/*
 * Makes a top bar collapse and expand, switch its head between a full and a small view, show a
 * progress indicator, and toggle a search row. The bar height in dp comes from the content
 * description, with 48 as the default, and sets how far the bar moves when it hides. The open flag
 * records the current state, Invert swaps what minimize and maximize mean, and ForceOpen blocks
 * collapsing, head switching and search toggling while progress is shown. setHeadView adds the
 * content and makes it MainView, which ShowFull, ShowSmall and SearchVisible then search. On SDK
 * 12 or lower, the bar resizes through its layout params; newer versions animate translationY.
 */
package com.sydatec.vk.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.sydatec.vk.interfaces.TopBar;
import com.sydatec.vk.lib.lib;

import mi.vslav.miro.R;

@TargetApi(12)
public class ActiveTopBar extends LinearLayout implements TopBar
  {

	  /**
	   * Starts as this bar and becomes the head view once setHeadView runs. The id lookups in
	   * ShowFull, ShowSmall and SearchVisible search inside it.
	   */
	  View    MainView;
	  boolean open       = true;
	  int     Height     = 48 ; 
	  /**
	   * Set by showProgress(true) or ForceOpen(). While it is true, MakeMin, ShowFull, ShowSmall
	   * and SearchVisible do nothing. MakeMax is not blocked by it.
	   */
	  boolean ForceOpen  =false;
	  
	  /**
	   * When true, MakeMin shows the bar and MakeMax hides it.
	   */
	  public boolean Invert = false;
	  
	  public ActiveTopBar(Context context, AttributeSet attrs, int defStyle) 
	    {
  		super(context, attrs, defStyle);
  		init();
  		}

		public ActiveTopBar(Context context, AttributeSet attrs) 
		  {
			super(context, attrs);
			init();
  		}

		public ActiveTopBar(Context context) 
  		  {
  			super(context);
  			init();
		  }

		public void init() 
		  {
			setBackgroundDrawable(lib.applyColorFilter(getContext(), R.drawable.top_bar_back, R.attr.global_alpha));
			
			MainView = this;
			// bar height in dp may be given through the content description
			try 
			  {
				// The content description is read as a height in dp, so "56" gives 56. Text that
				// is not a number throws NumberFormatException, which is caught and falls back to
				// 48.
				if (MainView.getContentDescription()==null)
				  Height = 48;
				else Height =  Integer.parseInt(MainView.getContentDescription().toString());
			} catch (Exception e) 
			  {
				Height= 48; // дефолт
				e.printStackTrace();
  			}
			}

     @Override
     public void setHeadView(View vi) 
        {
           // -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height.
           vi.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
           // Head lookups now go through this view. Height is reset to 48, which discards any
           // value taken from the content description.
           MainView = vi;
           addView(vi);
           Height = 48;
        }
	 
   @Override
   public void restore() 
	 	{
	 		// Removes every child, head view included, while MainView still points at the removed
	 		// head.
	 		removeAllViews();
	 	}

	 	@Override
	 	public boolean intentType(String str) 
	 	  {
	 		return false;
	 	  }

	 	@Override
	 	public void MakeMin() 
	 	  {
	 	    // In normal mode this runs only while the bar is open, and in inverted mode only while
	 	    // it is closed. Example: with Invert false and open true, the bar moves up by Height
	 	    // dp and open becomes false. With Invert true and open false, it moves back to 0 and
	 	    // open becomes true.
	 	    if (open != Invert)
	 	      {
	 	        if (!ForceOpen)
	 	          {
	 	          if (Invert) // вырабатываем поведение в зависимости от позиции 
	 	            {
	 	              // The SDK 12 or lower path replaces the layout params with fixed ones: the
	 	              // current pixel width, and a height of either Height dp or 0.
	 	              if (Build.VERSION.SDK_INT<=12)
	 	                setLayoutParams(new LinearLayout.LayoutParams(this.getWidth(),lib.DPtoPixel(getContext(), Height)));
	 	              else
	 	                this.animate().translationY(lib.DPtoPixel(getContext(), 0));
	 	                open = true;
	 	           } else
	 	            {
	 	              if (this.getContext()!=null)
	 	                {
	 	                if (Build.VERSION.SDK_INT<=12)
	 	                  setLayoutParams(new LinearLayout.LayoutParams(this.getWidth(),lib.DPtoPixel(getContext(), 0)));
		 	              else
    	 	 	              this.animate().translationY(lib.DPtoPixel(getContext(), -Height));
	 	                open = false;
	 	                }
	 	            }   
	 	          } 
	 	      }
       }

	@Override
	public void MakeMax() 
	  {
	    // Mirrors MakeMin. In normal mode it opens a closed bar, and in inverted mode it hides an
	    // open one.
	    if (open == Invert)
	      {
          if (Invert) // вырабатываем поведение в зависимости от позиции 
            {
              if (Build.VERSION.SDK_INT<=12)
                setLayoutParams(new LinearLayout.LayoutParams(this.getWidth(),lib.DPtoPixel(getContext(), 0)));
              else
                 this.animate().translationY(lib.DPtoPixel(getContext(), -Height));
              open = false;
           } else           // это режим МАКСИМАЛЬНОГО открытия
            {
              if (Build.VERSION.SDK_INT<=12)
                 setLayoutParams(new LinearLayout.LayoutParams(this.getWidth(),lib.DPtoPixel(getContext(), Height)));
               else
                this.animate().translationY(lib.DPtoPixel(getContext(), 0));
               open = true;
            }
          }
        }
	
	@Override
	public void ShowFull() {
		AQuery aq = new AQuery(MainView);
		
		// Does nothing while the search row is visible. A layout without search_view counts as not
		// visible.
		if (!aq.id(R.id.search_view).isExist() || aq.id(R.id.search_view).getView().getVisibility()!=View.VISIBLE)
		  {
		      if  (!ForceOpen)
    	       {
    	        MakeMax();
    	        // Both heads must exist. The full head is shown only when it is GONE, so repeated
    	        // calls change nothing.
    	        if (MainView.findViewById(R.id.full_head) != null
    	                && MainView.findViewById(R.id.small_head) != null)
    	        {
    	          if (aq.id(R.id.full_head).getView().getVisibility() == GONE)
    	          {
    	            aq.id(R.id.full_head).visible();
    	            aq.id(R.id.small_head).gone();
    	          }
    	        }
    	       }
		  }
		}
	
	public void showProgress(boolean b) 
	  {
      AQuery aq = new AQuery(this);
      if (b)
        {
            // A head with a "progress" view only has that view toggled. Otherwise the progrell
            // view is used and the bar is locked open.
            if (!aq.id(R.id.progress).isExist())
            {
            // ForceOpen is set before MakeMax, which still runs because it is not blocked. After
            // that, MakeMin has no effect until showProgress(false).
            ForceOpen = true;
            MakeMax();
            aq.id(R.id.progrell).visible();
            aq.id(R.id.full_head).gone();
            aq.id(R.id.small_head).gone();
            aq.id(R.id.search_view).gone();
            // show() and hide() are called only when the view really is a ProgressL.
            if (aq.id(R.id.progrell).getView() instanceof ProgressL)
              {
                ProgressL PL = (ProgressL) aq.id(R.id.progrell).getView();
                PL.show();
              }
            } else
              {
                aq.id(R.id.progress).visible();
              }
        } else
        {
        if (!aq.id(R.id.progress).isExist())
        {
          // Unlocks the bar and fades the full head in. The small head stays gone, so the bar
          // always returns in full mode.
          ForceOpen = false;
          aq.id(R.id.progrell).gone();
          aq.id(R.id.full_head).animate(R.anim.fadein).visible();
          if (aq.id(R.id.progrell).getView() instanceof ProgressL)
          {
             ProgressL PL = (ProgressL) aq.id(R.id.progrell).getView();
             PL.hide();
          }
        } else
          {
            // invisible keeps the indicator's space in the layout, unlike gone.
            aq.id(R.id.progress).invisible();
          }  
        }
      
	   
	  }

	@Override
	public void ShowSmall() {
	  // Same guards as ShowFull, but it never calls MakeMax.
	  AQuery aq = new AQuery(MainView);
	  if (!aq.id(R.id.search_view).isExist() || aq.id(R.id.search_view).getView().getVisibility()!=View.VISIBLE)
	    {
  	    if  (!ForceOpen)
        {
          if (MainView.findViewById(R.id.full_head) != null
                  && MainView.findViewById(R.id.small_head) != null)
          {
            if  (aq.id(R.id.small_head).getView().getVisibility() ==   GONE)
            {
            aq.id(R.id.small_head).visible();
            aq.id(R.id.full_head).gone();
            }
          }
        }
	    }
	

	}


	public void ForceOpen(Boolean open) 
	  {
	   // Passing null throws NullPointerException when the Boolean is unboxed.
	   ForceOpen = open;
	  }

	/**
	 * TypeSET true shows the search row and false hides it. Nothing happens while ForceOpen is set
	 * or when the head has no search_view.
	 */
	public void SearchVisible(boolean TypeSET, boolean animation) 
	  {  
			if (!ForceOpen)
      {
        final AQuery aq = new AQuery(MainView);
        if  ((aq.id(R.id.search_view).isExist()))
          {
            
            if (TypeSET) // на отображение 
          {
            // A head slides out only if it is not already GONE.
            if (aq.id(R.id.full_head).isExist())
              if (aq.id(R.id.full_head).getView().getVisibility()!=GONE)
               aq.id(R.id.full_head).animate(R.anim.slide_out_to_top).gone();
     
            if  (aq.id(R.id.small_head).isExist())
             if (aq.id(R.id.small_head).getView().getVisibility()!=GONE)
              aq.id(R.id.small_head).animate(R.anim.slide_out_to_top).gone();
            
            // The animated path shows the row at once and animates its children. The other path
            // shows the children at once and slides the whole row in.
            if (animation)
            {
              aq.id(R.id.search_view).visible();
              aq.id(R.id.dialog_search_close).animate(R.anim.l_show_animation).visible();
              aq.id(R.id.dialog_search_btn_searching).animate(R.anim.l_show_animation).visible();
              aq.id(R.id.dialog_search_edit).animate(R.anim.slide_in_from_bottom).visible();
            } else
              {
                                aq.id(R.id.dialog_search_close).visible();
                                aq.id(R.id.dialog_search_btn_searching).visible();
                                aq.id(R.id.dialog_search_edit).visible();
                                aq.id(R.id.search_view).animate(R.anim.slide_in_from_bottom).visible();

              }
         
          } else  //   на СКРЫТИЕ 
            {
            if (animation)
	        {
	          aq.id(R.id.dialog_search_close).animate(R.anim.l_hide_animation).invisible();
            aq.id(R.id.dialog_search_btn_searching).animate(R.anim.l_hide_animation).invisible();
            // The row is set to gone, and the full head faded in, only after the edit field
            // finishes sliding out. aq is final so the listener can use it.
            aq.id(R.id.dialog_search_edit).animate(R.anim.slide_out_to_bottom,new Animation.AnimationListener() {
              
              @Override
              public void onAnimationStart(Animation animation) 
                {
                  
                }
              
              @Override
              public void onAnimationRepeat(Animation animation) 
                {
                 
                }
              
              @Override
              public void onAnimationEnd(Animation animation) 
                {
                 
                    aq.id(R.id.search_view).gone();
                    aq.id(R.id.full_head).animate(R.anim.quick_fadein).visible();
                }
            }).invisible();
	        } else
	          {
	           // The children are set back to visible so the next show starts from a visible
	           // state. Only the full head is restored; the small head is not.
	           aq.id(R.id.dialog_search_close).visible();
             aq.id(R.id.dialog_search_btn_searching).visible();
             aq.id(R.id.dialog_search_edit).visible();           
	           aq.id(R.id.search_view).gone();
               aq.id(R.id.full_head).visible();
	          }
            }
          }
      }
	    }
	}
