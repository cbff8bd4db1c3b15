/*
 * Shows a picker dialog around a ListView or GridView found in its layout and reports taps and
 * end-of-list reaches to one AttachCallback. Construction builds the dialog and shows it at once,
 * with a loading indicator in place of the title. setAdapter swaps the two back. Scrolling to the
 * last row calls lastItemOn and sets IsLoad, which blocks further calls until the caller clears
 * it, while ListIsEnd(true) blocks them until false is passed. Tapping a row calls returnAttachPos
 * and dismisses the dialog, but only when a callback has been set.
 */
package com.sydatec.vk.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import mi.vslav.miro.R;

/**
 * Picker dialog with a list or grid that asks for more items when scrolled to the end
 */
public class DialogListLoader extends Dialog {

	
	/**
	 * returnAttachPos gets the tapped adapter position; lastItemOn gets the item count at the
	 * moment the end was reached, e.g. 20 when rows 0 to 19 are loaded.
	 */
	public interface AttachCallback {
		public void returnAttachPos(int position);
		public void lastItemOn(int position);
	}

	/**
	 * Holds whatever the layout has under dialog_album_list; only a ListView or GridView gets
	 * listeners and an adapter, and anything else is left alone.
	 */
	Object ListOrGrid;
	AttachCallback mainCallBack = null;
	boolean IsEnd = false;
	
	/**
	 * A resource of -1 selects the default dialog_albums_pick layout, so -1 cannot name a custom
	 * layout.
	 */
	public DialogListLoader(int resource,Context context) {
		super(context);
		init(resource);
	}

	public DialogListLoader(Context context, int theme) {
		super(context, theme);
		init(-1);
	}

	protected DialogListLoader(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init(-1);
	}
	
	public DialogListLoader(Context context) {
		super(context);
		init(-1);
	}
	
	
	public void ListIsEnd(boolean is)
	{
		IsEnd = is;
	}
	private void init(int resource) {
		// Must run before setContentView; requesting a window feature after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(resource==-1)
			setContentView(R.layout.dialog_albums_pick);
		else
			setContentView(resource);
		// Any custom layout must contain dialog_albums_loadindic and dialog_album_title_lay,
		// otherwise these lookups return null and setVisibility throws.
		final View loadView = findViewById(R.id.dialog_albums_loadindic);
		final View titleView = findViewById(R.id.dialog_album_title_lay);
		loadView.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.GONE);
		ListOrGrid = findViewById(R.id.dialog_album_list);
		
		int width = ViewGroup.LayoutParams.WRAP_CONTENT;
		int height = ViewGroup.LayoutParams.MATCH_PARENT;

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = width;
		lp.height = height;
		getWindow().setAttributes(lp);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setCanceledOnTouchOutside(true);

		getWindow().setWindowAnimations(R.style.DialogPickerAnimation);
		
		AbsListView.OnScrollListener OnScrol = new AbsListView.OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last item is on screen, for example firstVisibleItem 15 plus
				// visibleItemCount 5 equals totalItemCount 20; an empty list (count 0) never
				// triggers, so the first page must come from the caller.
				if(!IsLoad && totalItemCount != 0 && (firstVisibleItem + visibleItemCount)==totalItemCount && mainCallBack!=null && !IsEnd)
				{
					loadView.setVisibility(View.VISIBLE);
					titleView.setVisibility(View.GONE);
					mainCallBack.lastItemOn(totalItemCount);
					// IsLoad stays true until the caller sets it back to false; setAdapter does
					// not reset it.
					IsLoad = true;
				}
				
			}
			
		};
		if(ListOrGrid instanceof ListView)
		{
			ListView list = (ListView)ListOrGrid;
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					if(mainCallBack!=null)
					{
						mainCallBack.returnAttachPos(pos);
						dismiss();
					}
				}
			});
			list.setOnScrollListener(OnScrol);
		}else if(ListOrGrid instanceof GridView)
		{
			GridView grid = (GridView)ListOrGrid;
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					if(mainCallBack!=null)
					{
						mainCallBack.returnAttachPos(pos);
						dismiss();
					}
				}
			});
			grid.setOnScrollListener(OnScrol);
		}		
		// Every constructor ends up here, so the dialog is already showing when construction
		// returns.
		this.show();
	}


	public void setListner(AttachCallback CallBack)
	{
		this.mainCallBack = CallBack;
	}
	
	public void SetTextHead(String text)
	{
		TextView txt = (TextView)findViewById(R.id.dialog_album_title);
		txt.setText(text);
	}

	public void SetLoadingText(String text)
	{
		TextView txt = (TextView)findViewById(R.id.picker_title);
		txt.setText(text);
	}
	
	public void hideLoading()
	{
		final View loadView = findViewById(R.id.dialog_albums_loadindic);
		final View titleView = findViewById(R.id.dialog_album_title_lay);
		loadView.setVisibility(View.GONE);
		titleView.setVisibility(View.VISIBLE);
	}
	
	public boolean IsLoad = false;
	/**
	 * Also replaces the loading indicator with the title row.
	 */
	public void setAdapter(BaseAdapter adapter)
	{
		final View loadView = findViewById(R.id.dialog_albums_loadindic);
		final View titleView = findViewById(R.id.dialog_album_title_lay);
		loadView.setVisibility(View.GONE);
		titleView.setVisibility(View.VISIBLE);
		
		if(ListOrGrid instanceof ListView)
		{
			ListView list = (ListView)ListOrGrid;
			list.setAdapter(adapter);
		}else if(ListOrGrid instanceof GridView)
		{
			GridView grid = (GridView)ListOrGrid;
			grid.setAdapter(adapter);
		}	
	}
}
