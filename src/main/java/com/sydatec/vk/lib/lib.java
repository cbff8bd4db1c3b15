/*
 * Gathers static helpers the app's screens share: mention and emoticon markup turned into styled
 * spans, date and duration strings, picking the best photo URL among size variants, themed toasts
 * and dialogs, scroll listeners that collapse top and bottom bars, and bitmap effects. Most UI
 * helpers resolve a theme attribute with getIntFromTheme and tint an icon through
 * applyColorFilter. Network actions such as stats, bans, reposts, likes, wall clearing and
 * downloads open a dialog first, run the API call on a daemon thread, and hand results back with
 * runOnUiThread. HistorySaver keeps a per-account news feed cache in preferences.
 */
package com.sydatec.vk.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnGenericMotionListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.adapters.AttachmentViewAdapter;
import com.sydatec.vk.adapters.GridFriendAdapter;
import com.sydatec.vk.adapters.ban_adapter;
import com.sydatec.vk.adapters.user_list_adapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.fragmenst.communicationFragment;
import com.sydatec.vk.gui.ActiveBottomBar;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.gui.OnlineManager;
import com.sydatec.vk.gui.SlidingTabLayout;
import com.sydatec.vk.interfaces.OnClickCallBack;
import com.sydatec.vk.interfaces.OnGroupReturn;
import com.sydatec.vk.interfaces.OnUserReturn;
import com.sydatec.vk.miro.ActivityMainScreen;
import com.sydatec.vk.settings.fragments.SettingMainFragment;
import com.sydatec.vk.simple.fragment.SamplePagerAdapter;

import github.ankushsachdeva.emojicon.emoji.stickersList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Attachment;
import vk.api.BannedUser;
import vk.api.Comment;
import vk.api.Group;
import vk.api.KException;
import vk.api.Message;
import vk.api.NewsItem;
import vk.api.Newsfeed;
import vk.api.Photo;
import vk.api.Stats;
import vk.api.Sticker;
import vk.api.User;
import vk.api.Video;
import vk.api.WallMessage;
import vk.interfac.WallNews;

/**
 * Has no instance state: every field is a static constant and every method is static, so callers
 * pass in the Activity or Context each helper needs.
 */
@TargetApi(11)
public class lib {

	/**
	 * Collects hashtag tokens. The text is split on runs of whitespace, and a token is kept when
	 * its first character is '#'. For example "go #a  x #b" gives [#a, #b]. Null or empty input
	 * returns a new empty list, never null.
	 */
	public static ArrayList<String> getWords(String cadolin){
		ArrayList<String> AS=null;
		if (cadolin==null || cadolin.length()==0)
			return new ArrayList<String>();
		
		String [] words=cadolin.split("\\s+");
		AS=new ArrayList<String>();
		for (String word : words)
		{
		    // Leading whitespace makes split produce an empty first token, so the length check
		    // keeps charAt(0) from throwing on it.
		    if (word.length()!=0)
		    if (word.charAt(0)=='#')
		    {
		    	AS.add(word);
		    }
		}
		return AS;
	}
	
    /**
     * These are theme attribute ids, not colors: applyColorFilter takes one of them as its last
     * argument and resolves it through the current theme to a color resource.
     */
    public static final int _ATTR_DRAWLER_ITEM = R.attr.drawler_text_color;
    public static final int _ATTR_ACTIV_ITEM = R.attr.icon_color_activ;
	public static final int _ATTR_WALL_ITEM = R.attr.icon_color_wall;
	public static final int _ATTR_HEADER_ITEM = R.attr.head_text_color;
	public static final int _ATTR_LIKE_COLOR = R.attr.like_color_filter;
	public static final int ATTR_AUCHECK = R.attr.audio_check_color;
	public static final int ATTR_DRAWLER_NOTY = R.attr.drawler_noty_color;
	
	public static final int POST = 0;
	
	 /**
	  * Shows the app's custom toast layout with the text bottom-centered. The y offset of 20 is in
	  * raw pixels, unlike the top variant below, which converts 48dp. A null activity or text
	  * makes this a no-op.
	  */
	 public static void showSuperToast(Activity a,String text){
	    	if (a==null || text==null) return;
	    	LayoutInflater inflater = LayoutInflater.from(a);
			View vi = inflater.inflate(R.layout.xml_toast, null);
	    	final AQuery aq=new AQuery(vi);
	    	aq.id(R.id.toast_text).text(text);
	    	Toast toast=new Toast(a); 
	        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 20);
	        toast.setView(vi);
	        toast.show();
	    }
	 
	 /**
	  * Uses the same layout as showSuperToast but anchors it to the top. DPtoPixel(a, 48) keeps
	  * the gap the same physical size on any density, e.g. 96px at density 2.
	  */
	 public static void showSuperTopToast(Activity a,String text){
	    	if (a==null || text==null) return;
	    	LayoutInflater inflater = LayoutInflater.from(a);
			View vi = inflater.inflate(R.layout.xml_toast, null);
	    	final AQuery aq=new AQuery(vi);
	    	aq.id(R.id.toast_text).text(text);
	    	Toast toast=new Toast(a); 
	        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, lib.DPtoPixel(a, 48));
	        toast.setView(vi);
	        toast.show();
	    }

	/**
	 * Builds an untitled dialog themed by the STYLE_APP preference, falling back to MainTheme when
	 * that is unset. Content is not set here: callers call setContentView afterwards, which
	 * matters because requestWindowFeature only works before content is added. Returns null for a
	 * null activity.
	 */
	public static  Dialog GetRightDialog(Activity _activity,boolean CanceledOnTouchOutside,int dpWidth) {
		 if (_activity==null)
			  return null;
	    Integer st=Settings.getIntFromPref(_activity, "STYLE_APP");
	    if (st==null) st=R.style.MainTheme;
	    Dialog dialog=new Dialog(_activity,st);
	    LayoutParams lp = null;
	    lp=dialog.getWindow().getAttributes();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		float sizer=_activity.getResources().getDimension(R.dimen.dialog_size);
		float Height=_activity.getResources().getDimension(R.dimen.dialog_size_height);
		
		
		// Layouts that set the TabletDialog flag get a fixed box from the dialog_size and
		// dialog_size_height dimensions. Other devices let the window wrap its content. Both cases
		// center the window.
		Boolean bo=_activity.getResources().getBoolean(R.bool.TabletDialog);
		if (bo){
		lp.width = (int) sizer;
		lp.height = (int) Height;
		lp.gravity=Gravity.CENTER;}
		else{
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.gravity=Gravity.CENTER;
		}
		
		// getAttributes hands back the window's parameters. Writing them back through
		// setAttributes is what makes the new size and gravity take effect.
		dialog.getWindow().setAttributes((LayoutParams) lp);
	    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    dialog.setCanceledOnTouchOutside(CanceledOnTouchOutside);
		return dialog;
	}
	
	/**
	 * Builds an untitled dialog with the activity's default dialog theme, keeping the window's own
	 * size and gravity. The keyboard starts hidden, and a touch outside cancels the dialog only
	 * when the flag asks for it. Returns null for a null activity.
	 */
	public static  Dialog GetCenterDialog(Activity _activity,boolean CanceledOnTouchOutside,int dpWidth) {
		 if (_activity==null)
			  return null;
	    Integer st=Settings.getIntFromPref(_activity, "STYLE_APP");
	    if (st==null) st=R.style.MainTheme;
	    Dialog dialog=new Dialog(_activity);
	    LayoutParams lp = null;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lp=dialog.getWindow().getAttributes();
		dialog.getWindow().setAttributes((LayoutParams) lp);
	    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    dialog.setCanceledOnTouchOutside(CanceledOnTouchOutside);
		return dialog;
	}

	/**
	 * Builds a full-width strip pinned to the top of the screen with no dimming behind it, themed
	 * like GetRightDialog. showEmojiDialog uses it for its picker.
	 */
	public static  Dialog GetTopSearchDialog(Activity _activity,boolean CanceledOnTouchOutside) {
		 if (_activity==null)
			  return null;
	    Integer st=Settings.getIntFromPref(_activity, "STYLE_APP");
	    if (st==null) st=R.style.MainTheme;
	    Dialog dialog=new Dialog(_activity,st);
	    LayoutParams lp = null;
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lp=dialog.getWindow().getAttributes();
		lp.width=ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height=ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.gravity=Gravity.TOP;
		lp.dimAmount = 0f;
		dialog.getWindow().setAttributes((LayoutParams) lp);
	    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    dialog.setCanceledOnTouchOutside(CanceledOnTouchOutside);
		return dialog;
	}

	/**
	 * Gives a view a press effect. Touching down shrinks it to 80% with a decelerating animation,
	 * and lifting springs it back to full size with a strong overshoot (tension 10). Returning
	 * false leaves the events for the view's own click handling.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static void DoLiveView(final View clickMeButton) {
		clickMeButton.animate().setDuration(100);
		clickMeButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View view, final MotionEvent event) {
				final DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
				final OvershootInterpolator sOvershooter = new OvershootInterpolator(10);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					clickMeButton.animate().setInterpolator(sDecelerator).scaleX(0.8f).scaleY(0.8f);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					clickMeButton.animate().setInterpolator(sOvershooter).scaleX(1f).scaleY(1f);
				}
				// Every touch event also schedules a reset to full scale 200ms later, so a gesture
				// that ends in a cancel instead of an up still restores the view's size.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (clickMeButton != null)
							clickMeButton.animate().scaleX(1f).scaleY(1f);
					}
				}, 200);
				return false;
			}
		});
	}

	/**
	 * Formats a duration given in seconds as H:MM:SS, or MM:SS when there are no whole hours.
	 * Hours come from integer division by 3600, minutes from the remainder divided by 60, and
	 * seconds from what is left. For 3725: HH=1, MM=2, SS=5, giving "1:02:05". For 65 the result
	 * is "01:05".
	 */
	public static String ConstructData(Long longTime) {

		long dr = longTime;
		byte HH = (byte) (dr / 3600);
		byte MM = (byte) ((dr - (HH * 3600)) / 60);
		byte SS = (byte) (dr - (HH * 3600) - (MM * 60));

		String HOU = "";

		// Hours are never zero-padded, while minutes and seconds always show two digits.
		if (HH == 0)
			HOU = "";
		else if (HH < 10)
			HOU = (int) HH + ":";
		else
			HOU = (int) HH + ":";

		String Min;
		if (MM == 0)
			Min = "00:";
		else if (MM < 10)
			Min = "0" + (int) MM + ":";
		else
			Min = (int) MM + ":";

		String hou;
		if (SS == 0)
			hou = "00";
		else if (SS < 10)
			hou = "0" + (int) SS;
		else
			hou = "" + (int) SS;

		String STR_TO_RETURT = HOU + Min + hou;

		return STR_TO_RETURT;
	}

	/**
	 * Returns the first non-empty avatar URL, from largest to smallest: photo_400, src_xbig,
	 * photo_max_orig, photo_big, photo_medium_rec, photo_medium, photo. A null user, or a user
	 * with no URL at all, gives an empty string, never null.
	 */
	public static String getPhotoFromUser(User U){
		if (U==null) return "";
		String S="";
		
		S=U.photo_400;
		if (S==null || S.length()==0)
			S=U.src_xbig;
		if (S==null || S.length()==0)
			S=U.photo_max_orig;
		if (S==null || S.length()==0)
			S=U.photo_big;
		if (S==null || S.length()==0)
			S=U.photo_medium_rec;
		if (S==null || S.length()==0)
			S=U.photo_medium;
		if (S==null || S.length()==0)
			S=U.photo;
		if (S==null || S.length()==0)
			S="";
		return S;
	}
	
	/**
	 * Both list overloads return exactly what getPhotoFromUser returns for the user.
	 */
	public static String getPhotoFromUserList(User U,Context context){
		String S="";
		
		S=getPhotoFromUser(U);
		
		return S;
	}

	public static String getPhotoFromUserList(User U, boolean b,Context context) {
		String S="";
		
		S=getPhotoFromUser(U);
		
		return S;
	}
	
	/**
	 * Tries photo_big, then photo_medium, then photo. A null group, or a group with no URL, gives
	 * an empty string.
	 */
	public static String getPhotoFromGroup(Group G){
		if (G==null) return "";
		String S="";
		
			S=G.photo_big;
			if (S==null || S.length()==0)
				S=G.photo_medium;
			if (S==null || S.length()==0)
				S=G.photo;
			if (S==null || S.length()==0)
				S="";
		
		return S;
	}
	
	/**
	 * When the image resolution setting is "small", the chain starts at photo_medium; otherwise it
	 * matches getPhotoFromGroup. Unlike the one-argument overload, this one needs a non-null
	 * group.
	 */
	public static String getPhotoFromGroup(Group G, boolean b,Context context) {
		String S="";
		if ( Settings.getImageResSettings(context).compareTo("small")==0){
			S=G.photo_medium;
			if (S==null || S.length()==0)
				S=G.photo;
			if (S==null || S.length()==0)
				S="";
		}
		else{
			S=G.photo_big;
			if (S==null || S.length()==0)
				S=G.photo_medium;
			if (S==null || S.length()==0)
				S=G.photo;
			if (S==null || S.length()==0)
				S="";
		}
		return S;
	}

	/**
	 * Joins the first and last name with one space. A null user yields an empty string.
	 */
	public static CharSequence getNameFromUser(User CU) {
		String S="";
		if (CU!=null)
			S=CU.first_name+" "+CU.last_name;
		return S;
	}
	
	
	/**
	 * Gives the date one month back as yyyy-MM-dd in the device's time zone. MakeAdminGroupDialog
	 * uses it as the start of the stats range, with getData_YYYYMMDD as the end. The offset is a
	 * fixed 31 days: 31 × 86400 = 2678400 seconds.
	 */
	public static String getDataMago_YYYYMMDD()
    {
		long timecurrent=System.currentTimeMillis()/1000; 
		timecurrent-=2678400; //Вычитаем месяц
		Date time=new Date(timecurrent*1000);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String worldDATE = df.format(time);
		return worldDATE;
	
    }
	public static String getData_YYYYMMDD()
    {
		long timecurrent=System.currentTimeMillis(); 
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String worldDATE = df.format(timecurrent);
		return worldDATE;
    }
	/**
	 * Uses the pattern d.M, so neither day nor month is zero-padded: day 5 of month 3 prints as
	 * 5.3.
	 */
	public static String getData_DDMM()
    {
		long timecurrent=System.currentTimeMillis(); 
		SimpleDateFormat df = new SimpleDateFormat("d.M");
		String worldDATE = df.format(timecurrent);
		return worldDATE;
    }
	
	/**
	 * true если сегодня
	 */
	public static boolean isToday(long date)
    {
		
		// The argument is in seconds, hence the ×1000. Both instants are formatted and only the
		// first ten characters, dd.MM.yyyy, are compared. The test is therefore by local calendar
		// day rather than by a 24-hour window.
		long timecurrent=System.currentTimeMillis(); 
		Date time=new Date(date*1000); 
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		String worldDATE = df.format(timecurrent);
		String DATE = df.format(time);
		String worldDDate=worldDATE.substring(0, 10);
		String DDate=DATE.substring(0, 10);
		if (DDate.compareTo(worldDDate)==0)
		return true;
		return false;
    }

	/**
	 * Builds a relative label from a timestamp in seconds. For today it gives the time only, or
	 * the today string plus the time when full. For yesterday it gives the yesterday string, plus
	 * the time when full. Otherwise it gives dd.MM, or dd.MM.yyyy, the mess_ins string and the
	 * time when full. A null context or a zero timestamp gives an empty string.
	 */
	public static String getDataFrom(Context context,long timeStamp,boolean full) {
		String STR_TO_RETURT="";
		if (context==null || timeStamp==0) return "";
		
		long timecurrent=System.currentTimeMillis(); 
		Date time=new Date(timeStamp*1000); 
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		String worldDATE = df.format(timecurrent);
		String DATE = df.format(time);
		// These are slices of the dd.MM.yyyy HH:mm:ss form. DDate is dd.MM.yyyy, HDate is HH:mm,
		// AfterSearch is the two-digit day, and EAfterSearch is the .MM.yyyy tail.
		// worldAfterSearch ends up equal to today's dd.MM.yyyy.
		String DDate=DATE.substring(0, 10);
		String HDate=DATE.substring(11, 16);
		String worldDDate=worldDATE.substring(0, 10);
		String AfterSearch=DATE.substring(0, 2);
		String EAfterSearch=DATE.substring(2, 10);
		String worldAfterSearch=worldDATE.substring(0, 2);
		worldAfterSearch+=worldDATE.substring(2, 10);

		// post is the timestamp's date with its day raised by one while the month and year tail
		// stays fixed; if that equals today, the timestamp was yesterday. Day 05 gives "06" plus
		// the same tail. On the last day of a month the sum, e.g. 31 + 1 = 32, matches no real
		// date, so such timestamps take the general dated branch.
		int day=Integer.parseInt(AfterSearch)+1;

		String post=""+day+EAfterSearch;
		// Re-pads single digits so post keeps the two-digit day of the formatted strings, e.g. 8
		// becomes "08".
		if (day<10)
			post="0"+day+EAfterSearch;
		day=day-1;
		
		String today=context.getResources().getString(R.string.mess_today).intern();
		String yestoday=context.getResources().getString(R.string.mess_yestoday);
		String ins=context.getResources().getString(R.string.mess_ins);
		
		if (DDate.compareTo(worldDDate)==0){
			if (full)
				STR_TO_RETURT=today + " " + HDate;
			else
				STR_TO_RETURT=HDate;}
		else if (worldAfterSearch.compareTo(post)==0){
			if (full)
				STR_TO_RETURT=yestoday + " " + HDate;
			else
				STR_TO_RETURT=yestoday;
			}
		else if (worldAfterSearch.compareTo(""+(day+1))==0){
			if (full)
				STR_TO_RETURT=today + " " + HDate;
			else	
				STR_TO_RETURT=DDate.substring(0, 5);
		}
		else {
			if (full)
				STR_TO_RETURT=DDate+" "+ins+" "+HDate;
			else
				STR_TO_RETURT=DDate.substring(0, 5);
		}	
		return STR_TO_RETURT;
	}

	/**
	 * Turns photo attachments into identifiers of the form photo<owner>_<pid>, dropping the
	 * owner's sign with Math.abs; other attachment types are skipped. An owner_id of "-15" with
	 * pid 42 gives "photo15_42". A non-numeric owner_id throws NumberFormatException.
	 */
	public static Collection<String> getAttach(long owner_id,ArrayList<Attachment> attachments) {
		
		ArrayList<String> result=new ArrayList<String>();
		for (int i=0;i<attachments.size();i++){
			Attachment a=attachments.get(i);
			if (a.type.compareTo("photo")==0){
				Long L=Math.abs(Long.parseLong(a.photo.owner_id));
				result.add(a.type+L+"_"+a.photo.pid);
			}
		}
		return result;
	}

	/**
	 * Tries the small thumbnail first, then the base src.
	 */
	public static String getPhotoAttach(Photo P) {
		
		String res=P.src_small;
		if (res==null || res.length()==0)
			res=P.src;
		return res;
		
	}

	/**
	 * Picks src_big, then src, then src_small. It may return null or empty when none of them is
	 * set.
	 */
	public static String getOptimalPhoto(Photo p) {
		String res=p.src_big;
		if (res==null || res.length()==0)
			res=p.src;
		if (res==null || res.length()==0)
			res=p.src_small;
		return res;
	}
	
	/**
	 * Walks from the largest size down: src_xxxbig, src_xxbig, src_xbig, src_big, src. The result
	 * can still be null or empty when none of these is set.
	 */
	public static String getMostMaximalPhoto(Photo p) {
		String res=p.src_xxxbig;
		if (res==null || res.length()==0)
			res=p.src_xxbig;
		if (res==null || res.length()==0)
			res=p.src_xbig;
		if (res==null || res.length()==0)
			res=p.src_big;
		if (res==null || res.length()==0)
			res=p.src;
		return res;
	}

	/**
	 * Chooses a photo URL according to the image resolution preference. For "small" and "default"
	 * it takes src_big and falls back to src. Any other setting also starts with src_big, then
	 * tries src_xxbig, src_xbig and src.
	 */
	public static String getMaximalPhoto(Photo P,Context context) {
		
		String res;
		if (Settings.getImageResSettings(context).compareTo("small")==0){
			res=P.src_big;
			if (res==null || res.length()==0)
				res=P.src_big;
			if (res==null || res.length()==0)
				res=P.src;
		}
		else 
			if (Settings.getImageResSettings(context).compareTo("default")==0){
				res=P.src_big;
				if (res==null || res.length()==0)
					res=P.src_big;
				if (res==null || res.length()==0)
					res=P.src;
			}
		else{
		res=P.src_big;
		
		if (res==null || res.length()==0)
			res=P.src_xxbig;
		if (res==null || res.length()==0)
			res=P.src_xbig;
		if (res==null || res.length()==0)
			res=P.src_big;
		if (res==null || res.length()==0)
			res=P.src;
		}
		return res;
		
	}

	/**
	 * Returns everything after the last '/', extension included, since dotIndex stays -1:
	 * "a/b/c.jpg" gives "c.jpg". A string with no slash comes back whole, because lastIndexOf
	 * returns -1 and substring(0) is taken.
	 */
	public static String createFileName(String url) {
		int slashIndex = url.length();
		slashIndex = url.lastIndexOf('/');
		int dotIndex = -1;
		String filenameWithoutExtension;
		if (dotIndex == -1) {
		    filenameWithoutExtension = url.substring(slashIndex + 1);
		} else {
		    filenameWithoutExtension = url.substring(slashIndex + 1, dotIndex);
		}
		return filenameWithoutExtension;
	}

	/**
	 * Replaces the first "[id…|Name]" mention and then the first "[club…|Name]" mention with the
	 * bare name, styling it bold, underlined and in the theme's online color. "hi [id5|Ann]!"
	 * becomes "hi Ann!" with the spans on "Ann". Positions come from the first '[', '|' and ']' in
	 * the whole string, so each block handles only one mention.
	 */
	public static Spannable parseWallMessage(Activity _activity,View view,String message) {
		Spannable result = new SpannableString(message);
		
		if (message.contains("[id"))
		{
			int finalpos =message.indexOf("]");
			int startpos =message.indexOf("[");
			int barier=message.indexOf("|");
			String id=message.substring(startpos+3,barier);
			String Name=message.substring(barier+1,finalpos);
			
			String all=message.substring(startpos,finalpos+1);
			message=message.replace(all, Name);
			result=new SpannableString(message);
			// The spans go on the first occurrence of Name in the rewritten text.
			int s1=message.indexOf(Name);
			result.setSpan(new StyleSpan(Typeface.BOLD), s1, s1 + Name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			result.setSpan(new ForegroundColorSpan(_activity.getResources().getColor(lib.getIntFromTheme(_activity,R.attr.online_color))), s1, s1 + Name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			result.setSpan(new UnderlineSpan() , s1, s1 + Name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (message.contains("[club"))
		{
			int finalpos =message.indexOf("]");
			int startpos =message.indexOf("[");
			int barier=message.indexOf("|");
			String cl="club";
			String id=message.substring(startpos+1+cl.length(),barier);
			String Name=message.substring(barier+1,finalpos);
			
			String all=message.substring(startpos,finalpos+1);
			message=message.replace(all, Name);
			// The link is replaced inside the existing text, so styling from the id block is kept
			// when both kinds of link are present.
			result=new SpannableStringBuilder(result).replace(startpos, finalpos+1, Name);
			int s1=message.indexOf(Name);
			result.setSpan(new StyleSpan(Typeface.BOLD), s1, s1 + Name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			result.setSpan(new ForegroundColorSpan(_activity.getResources().getColor(lib.getIntFromTheme(_activity,R.attr.online_color))), s1, s1 + Name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			result.setSpan(new UnderlineSpan() , s1, s1 + Name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return result;
	}

	/**
	 * Renders message text for display. Pass one sets an ImageSpan over each occurrence of every
	 * emoticon key from Constants.getMapFace, loading the image from assets. Pass two runs only
	 * when groups is non-null: each "[id…|Name]" or "[club…|Name]" block is replaced by its name,
	 * styled, and recorded in groups as id to name. A null body becomes a single space with no
	 * spans.
	 */
	public static CharSequence smileText(Activity _activity,String body,Map<String,String> groups) {
		
		SpannableStringBuilderSer builder = new SpannableStringBuilderSer();
		if (body==null) 
			builder.append(" ");
		else{
			builder.append(body+"");
		Map<String,String> mmap=Constants.getMapFace();
		 for (Entry<String, String> entry : mmap.entrySet()) {
			String key=entry.getKey();
		     String fileName=entry.getValue();
		 // A key is handled only when the body contains it, the map gives it a file name, and an
		 // activity exists to load the asset and resolve sizes.
		 if (body.toString().contains(key) && fileName!=null && _activity!=null){
				
				Drawable happySmiley =	getFromAssets(_activity, fileName);
				int size=_activity.getResources().getInteger(R.integer.smile_size);
				// All occurrences of a key share one Drawable sized to smile_size dp square; a
				// size of 20 at density 2 gives 40px.
				happySmiley.setBounds(0, 0, DPtoPixel(_activity, size),DPtoPixel(_activity, size));
				int stpoint=0;
				while (stpoint<body.length()){
				// strat is the next match at or after stpoint. When there is none, indexOf returns
				// -1 and strat lands one before stpoint. The equality test before setSpan filters
				// that case, and stpoint still moves forward by at least the key length, so the
				// loop always ends.
				int strat=stpoint+body.toString().substring(stpoint).indexOf(key);
				stpoint=strat+key.length()+1;
				int key_lenght=strat+key.length();
				// Clamps the span end to the body length so substring and setSpan stay in range
				// near the end of the text.
				if (key_lenght>body.length())
					key_lenght=body.length();
					if (key.compareTo(body.toString().substring(strat, key_lenght))==0)
				builder.setSpan(new ImageSpan(happySmiley),strat,key_lenght, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		 }}}
		 if (groups!=null){
		 int stpoint=0;
		 // Each pass looks for the earliest link block from the start of the builder. The replaced
		 // block no longer exists, so the next pass finds the following one. The loop leaves only
		 // through the returns below.
		 while (builder.length()>0){
			 
			int iid= builder.toString().substring(stpoint).indexOf("[id");
			int cl= builder.toString().substring(stpoint).indexOf("[club");
			// Picks the smaller of the two indexes while treating -1 as absent. With iid=4 and
			// cl=-1, the comparison first picks -1, then the cl==-1 check restores 4. When both
			// are -1, no links remain.
			int i=iid;
			if (iid<cl)
				i=iid;
			else
				i=cl;
			 if (iid==-1)
				 i=0+cl;
			 if (cl==-1)
				 i=0+iid;
			 if (i==-1)
					return builder;
			 // mid and end are relative to the block start. A missing ']' or an empty name such as
			 // "[id5|]" ends processing and returns the text as it stands.
			 int mid=builder.toString().substring(stpoint+i).indexOf("|");
			 int end=builder.toString().substring(stpoint+i).indexOf("]");
			 if (end==-1 || mid+1==end)return builder;

			// The text between '[' and ']', e.g. "id5|Ann", splits into id "id5" and name "Ann".
			// Without a bar, id is null and the name is the whole inner text. So "[id5]" turns
			// into plain "id5" with no styling and no entry in groups.
			String id=getFirst (builder.subSequence(stpoint+i+1, stpoint+i+end));
			String Name=getSecond(builder.subSequence(stpoint+i+1, stpoint+i+end));
			if (Name!=null && Name.length()!=0){
			
			// Replacing shifts every later index, which is why stpoint is reset to 0 and the
			// search restarts from the beginning each time.
			builder.replace(stpoint+i,stpoint+i+end+1,Name);
				
				if (id!=null){
					groups.put(id, Name);
					int s1=stpoint+i;
					
					builder.setSpan(new StyleSpan(Typeface.BOLD), s1, s1 + Name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.setSpan(new ForegroundColorSpan(_activity.getResources().getColor(lib.getIntFromTheme(_activity,R.attr.online_color))), s1, s1 + Name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.setSpan(new UnderlineSpan() , s1, s1 + Name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			stpoint=0;
		 }
		 }
		}
		return builder;
	}

	/**
	 * Loads "<fileName>.png" from the app's assets as a Drawable. Returns null for a null activity
	 * or name, and also when the file cannot be opened; in that case the IOException is only
	 * printed.
	 */
	public static Drawable getFromAssets(Activity _activity, String fileName) {
		
		Drawable happySmiley=null;
		if (_activity==null || fileName==null) return null;
		
		try {
			happySmiley = Drawable.createFromStream(_activity.getAssets().open(fileName+".png"), null);
		} catch (IOException ex) {
			
			ex.printStackTrace();
		}
		
		return happySmiley;
	}

	/**
	 * Returns the text before the first '|', or null when there is no bar. getSecond returns the
	 * text after the bar, or the whole text.
	 */
	private static String getFirst(CharSequence subSequence) {
		if (subSequence.toString().indexOf("|")==-1)
			return null;
		return subSequence.toString().substring(0, subSequence.toString().indexOf("|"));
	}

	private static String getSecond(CharSequence subSequence) {
		if (subSequence.toString().indexOf("|")==-1)
			return subSequence.toString();
		return subSequence.toString().substring(subSequence.toString().indexOf("|")+1).toString();
	}



	/**
	 * Converts density-independent pixels to pixels, rounding to the nearest value by adding 0.5
	 * before truncation: 5dp at density 1.5 is 7.5 + 0.5 = 8px. Zero returns before the context is
	 * touched, so a null context is allowed only with zero.
	 */
	public static int DPtoPixel(Context applicationContext, int H) {
		if (H==0) return 0;
		final float scale = applicationContext.getResources().getDisplayMetrics().density;
		int pixels = (int) (H * scale + 0.5f);
		return pixels;
	}

	/**
	 * True when the installed package name equals Constants.packName. Ban, stats and group
	 * management actions check it and otherwise show showDialogFullV.
	 */
	public static boolean isfull(Context A) {
		return A.getPackageName().equals(Constants.packName);
	}

	/**
	 * Offers the store listing for Constants.packName. The negative button only dismisses; the
	 * positive one opens the listing with ACTION_VIEW.
	 */
	public static void showDialogFullV(final Activity A,String text) {
		String late=A.getResources().getString(R.string.full_dialog_late);
		String buy=A.getResources().getString(R.string.full_dialog_buy);
		 
		AlertDialog.Builder builder = new AlertDialog.Builder(A);
		builder.setMessage(text).setNegativeButton(late, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(buy, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				   Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id="+Constants.packName));
				   A.startActivity(marketIntent);
				
			}
		});
		AlertDialog d = builder.create();
		d.show();
	}

	/**
	 * The showSimpleDialog variants differ in labels, button sides and ordering. This one has a
	 * single OK that only dismisses.
	 */
	public static void showSimpleDialogOK(Activity A,String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(A);
		builder.setMessage(text).setNegativeButton(A.getResources().getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog d = builder.create();
		
		
		d.show();
	
	}public static void showSimpleDialogOK(Activity A,String text,final Runnable run) {
		AlertDialog.Builder builder = new AlertDialog.Builder(A);
		builder.setMessage(text).setNegativeButton(A.getResources().getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						run.run();
						dialog.dismiss();
					}
				});
		AlertDialog d = builder.create();
		
		
		d.show();
	
	}
	
	/**
	 * The positive button uses the caller's label and dismisses before running the callback. The
	 * negative button uses the alb_del_photo_no string and only dismisses.
	 */
	public static void showSimpleDialogOK(Activity A,String text,String ok,final Runnable run) {
		AlertDialog.Builder builder = new AlertDialog.Builder(A);
		builder.setMessage(text).setPositiveButton(ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						run.run();
					}
				}).setNegativeButton(A.getResources().getString(R.string.alb_del_photo_no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
		AlertDialog d = builder.create();
		
		
		d.show();
	
	}
	/**
	 * A confirmation for deletions: the negative button carries a fixed label and only dismisses;
	 * OK runs the callback, then dismisses.
	 */
	public static void showSimpleDialogOKCancelDel(Activity A,String text,final Runnable run) {
		AlertDialog.Builder builder = new AlertDialog.Builder(A);
		builder.setMessage(text).setNegativeButton("Не удалять",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(A.getResources().getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						run.run();
						dialog.dismiss();
					}
				});
		AlertDialog d = builder.create();
		
		
		d.show();
	
	}
	/**
	 * Same as showSimpleDialogOKCancelDel, except that the negative label comes from resources.
	 */
	public static void showSimpleDialogCancelOK(Activity A,String text,final Runnable run) {
		AlertDialog.Builder builder = new AlertDialog.Builder(A);
		builder.setMessage(text).setNegativeButton(A.getResources().getString(R.string.alb_del_photo_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(A.getResources().getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						run.run();
						dialog.dismiss();
					}
				});
		AlertDialog d = builder.create();
		d.show();
	
	}

	/**
	 * A one-button alert with the platform alert icon and a title. showErrorOnUi uses it for
	 * background failures.
	 */
	public static void showAlertDialogOK(Activity A,String head,String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(A);
		builder.setMessage(text)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(head)
				.setNegativeButton(A.getResources().getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		AlertDialog d = builder.create();
		d.show();
	}

	/**
	 * Turns hour and minute offsets typed in two fields into a publish time in Unix seconds. Empty
	 * or non-numeric fields count as 0. Returns null when both fields are empty or both offsets
	 * are 0. Otherwise it returns now + H×3600 + M×60, so "2" and "30" give now + 9000.
	 */
	public static Long getPublishDate(final Long userid, final EditText h,
			final EditText m) {
		Long l=null;
		java.util.Date now = new Date();
		Long systemTIME = (now.getTime()) / 1000;
		String H = h.getText().toString();
		String M = m.getText().toString();
		if (H.length() != 0 || M.length() != 0) {
			Long Htime = 0l;
			Long Mtime = 0l;
			if (H.length() != 0)
				try {
					Htime = Long.parseLong(H);
				} catch (Exception e) {
					Htime = 0l;
				}
			if (M.length() != 0)
				try {
					Mtime = Long.parseLong(M);
				} catch (Exception e) {
					Mtime = 0l;
				}

			if (Htime != 0 || Mtime != 0)
			l=systemTIME+Htime*3600+Mtime*60;
			

		}
		return l;
	}

	/**
	 * Resolves a theme attribute to the resource id it points to, such as a color or drawable
	 * resource. Returns 0 for a null context or when the theme does not define the attribute.
	 */
	public static int getIntFromTheme(Context _parent, int incMessage) {
		int i=0;
		if (_parent!=null){
			TypedArray a = _parent.getTheme().obtainStyledAttributes(new int[]{ incMessage });
			 i = a.getResourceId(0, 0);
		}
		return i;
	}
	
	/**
	 * Like getIntFromTheme, but loads the drawable at once. The activity must be non-null and the
	 * attribute must resolve to a drawable.
	 */
	public static Drawable getDrawableFromTheme(Activity _parent,int incMessage){
		TypedArray a = _parent.getTheme().obtainStyledAttributes(new int[]{ incMessage });
		int attributeResourceId = a.getResourceId(0, 0);
		Drawable drawable = _parent.getResources().getDrawable(attributeResourceId);
		return drawable;
	}

	/**
	 * Builds a centered TextView with 20px padding for use as a list's empty view.
	 */
	public static View getEmptyTextView(Activity fragmentActivity,
			String string) {
		TextView txt=new TextView(fragmentActivity);
		txt.setText(string);
		txt.setPadding(20, 20, 20, 20);
		txt.setGravity(Gravity.CENTER);
		return txt;
	}

	/**
	 * Group management menu. Post swaps the menu panel for the new-post panel inside the same
	 * dialog. Bans and stats close the menu and, for the full package, open the ban list or fetch
	 * statistics; otherwise they show the upgrade offer. The document item is hidden.
	 */
	public static void MakeAdminGroupDialog(final Activity _a,final Group gid) {
		final Dialog dialog=lib.GetRightDialog(_a, true,320);
		dialog.setContentView(R.layout.dialog_group_manage);
		final View root=dialog.findViewById(R.id.root);
		AQuery af=new AQuery(root);
		final View sc=af.id(R.id.sc).getView();
		final View ip=af.id(R.id.ip).getView();
		af.id(R.id.wall_newpost).image(lib.applyColorFilter(_a, lib.getIntFromTheme(_a, R.attr.ic_new_wallpost), lib._ATTR_HEADER_ITEM));	
		af.id(R.id.an_stop).image(lib.applyColorFilter(_a, lib.getIntFromTheme(_a, R.attr.ic_send), lib._ATTR_HEADER_ITEM));	
		af.id(R.id.gm_post).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ip.setVisibility(View.VISIBLE);
				sc.setVisibility(View.GONE);
			}
		});
		af.id(R.id.gm_bans).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (isfull(_a)){
				lib.CreateBanDialog(_a,gid);
				dialog.dismiss();
			}else
				lib.showDialogFullV(_a, _a.getResources().getString(R.string.full_dialog));
			}
		});
		af.id(R.id.gm_doc).gone().clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		af.id(R.id.gm_stats).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Stats cover the range from getDataMago_YYYYMMDD to today. A non-null result
				// opens MakeStatsDialog and a null one shows an error dialog; both paths close the
				// progress dialog on the UI thread. An exception only closes the progress dialog.
				if (isfull(_a))
				{		final ProgressDialog pdialog = ProgressDialog.show(_a, _a.getResources().getString(R.string.lib_stats_group),
						_a.getResources().getString(R.string.please_wait),true);
				Thread TH=new Thread(){
					public void run() {
						try {
							final Stats s = ManagerAPI.api(_a).getGroupsStats(gid.gid, getDataMago_YYYYMMDD(), getData_YYYYMMDD());
							if (s!=null){
								_a.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MakeStatsDialog(_a, gid, s);	
										pdialog.dismiss();}
								});
								
							}
							else
								_a.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										lib.showSimpleDialogOK(_a, _a.getResources().getString(R.string.lib_stats_error));										
										pdialog.dismiss();
									}
								});
						} catch (Exception e) {
							pdialog.dismiss();
						}
					};
				};
				// A daemon thread does not keep the process alive; the other worker threads in
				// this class are started the same way.
				TH.setDaemon(true);
				TH.start();	}
				else
					lib.showDialogFullV(_a, _a.getResources().getString(R.string.full_dialog));
			}
		});
		dialog.show();
	}

	/**
	 * Shows six metric charts for a group's stats. The header takes its first date from the last
	 * entry of DateArray and its second from entry 0. Nothing is shown when GS is null; a null
	 * group gets the generic header.
	 */
	public static void MakeStatsDialog(Activity _a,Group CG, Stats GS) {
		Dialog dialog = lib.GetCenterDialog(_a,true,0);
		dialog.setContentView(R.layout.activity_group_stats);
		TextView TOP=(TextView) dialog.findViewById(R.id.gs_top_head);
		LinearLayout views=(LinearLayout) dialog.findViewById(R.id.gs_static_views);
		LinearLayout visitors=(LinearLayout) dialog.findViewById(R.id.gs_static_visitors);
		LinearLayout reach=(LinearLayout) dialog.findViewById(R.id.gs_static_reach);
		LinearLayout reach_sub=(LinearLayout) dialog.findViewById(R.id.gs_reach_sub);
		LinearLayout f=(LinearLayout) dialog.findViewById(R.id.gs_vf);
		LinearLayout m=(LinearLayout) dialog.findViewById(R.id.gs_vm);
		
		if (GS!=null){
			if (CG!=null)
			TOP.setText(_a.getResources().getString(R.string.stats_st)+" "+CG.name+" "+_a.getResources().getString(R.string.stats_c)+" "+getNormal(GS.DateArray.get(GS.DateArray.size()-1).day)+" "+_a.getResources().getString(R.string.stats_po)+" "+getNormal(GS.DateArray.get(0).day));
			else TOP.setText(_a.getResources().getString(R.string.stats_head));
			replaceStat(_a,views,GS.DateArray,0,GS);
			replaceStat(_a,visitors,GS.DateArray,1,GS);
			replaceStat(_a,reach,GS.DateArray,2,GS);
			replaceStat(_a,reach_sub,GS.DateArray,3,GS);
			replaceStat(_a,f,GS.DateArray,4,GS);
			replaceStat(_a,m,GS.DateArray,5,GS);
			dialog.show();}
	}

	/**
	 * Rewrites a yyyy-MM-dd string as dd.MM.yyyy by slicing from both ends, so "AAAA-BB-CC"
	 * becomes "CC.BB.AAAA". The input must be at least ten characters in that layout.
	 */
	private static String getNormal(String day) {
		String date="";
		date=date+day.substring(day.length()-2, day.length())+".";
		date=date+day.substring(day.length()-5, day.length()-3)+".";
		date=date+day.substring(0, 4);
		return date;
	}

	/**
	 * Fills one chart container. code picks the metric: 0 views, 1 visitors, 2 reach, 3
	 * reach_subscribers, 4 sex_f, 5 sex_m; null counts are read as 0. A first pass finds the
	 * maximum and the mean, shown in the hide and mid labels. A second pass appends one bar per
	 * day.
	 */
	@SuppressWarnings("deprecation")
	private static void replaceStat(Activity _a, LinearLayout views,
			ArrayList<Stats.DayStat> dateArray,int code,Stats GS) {
		LayoutInflater.from(_a).inflate(R.layout.xml_metr, views);
		TextView hide=(TextView) views.findViewById(R.id.hide);
		TextView mid=(TextView) views.findViewById(R.id.mid);
		ImageView ima=(ImageView) views.findViewById(R.id.b_ava);
		int imageResource = lib.getIntFromTheme(_a, R.attr.img_stats_grad);
		Drawable im=lib.applyColorFilter(_a, imageResource, R.attr.default_text_color);
		ima.setImageDrawable(im);
		Long maxcnt=Long.valueOf(0);
		float average=0;
		for (int i = 0; i < GS.DateArray.size(); i++)
		{
			Long Candidate=Long.valueOf(0);
			switch (code) {
			case 0:
				 Candidate=GS.DateArray.get(i).views;
				break;
			case 1:
				 Candidate=GS.DateArray.get(i).visitors;
				break;
			case 2: 
				Candidate=GS.DateArray.get(i).reach;
				break;
			case 3:
				Candidate=GS.DateArray.get(i).reach_subscribers;
				break;
			case 4: 
				Candidate=GS.DateArray.get(i).sex_f;
				break;
			case 5:
				Candidate=GS.DateArray.get(i).sex_m;
				break;
			default:
				break;
			}
			if (Candidate==null) Candidate=Long.valueOf(0);
			average+=Candidate;
			if (Candidate>maxcnt) maxcnt=Candidate;
		}
		average=average/GS.DateArray.size();
		hide.setText(""+maxcnt);
		mid.setText(""+(int)average);
		for (int pos = 0; pos < GS.DateArray.size(); pos++)
		{
			int i=GS.DateArray.size()-1-pos; // Старые первые
			Long Candidate=Long.valueOf(0);
			switch (code) {
			case 0:
				 Candidate=GS.DateArray.get(i).views;
				break;
			case 1:
				 Candidate=GS.DateArray.get(i).visitors;
				break;
			case 2: 
				Candidate=GS.DateArray.get(i).reach;
				break;
			case 3:
				Candidate=GS.DateArray.get(i).reach_subscribers;
				break;
			case 4: 
				Candidate=GS.DateArray.get(i).sex_f;
				break;
			case 5:
				Candidate=GS.DateArray.get(i).sex_m;
				break;
			default:
				break;
			}
			if (Candidate==null) Candidate=Long.valueOf(0);
			// Bar height is the value's share of the maximum, scaled to 120dp. With max 200 and
			// value 50 the share is 25%, so 30dp, which is 60px at density 2. If every value is 0
			// the share is NaN and the int cast gives zero-height bars.
			float procentge=Candidate*100.0f/maxcnt;
			float h=DPtoPixel(_a, 120)*procentge/100;
			
			ImageView im2=new ImageView(_a);
			// Weight 1 with wrap width gives every day an equal slice of the row, and bottom
			// gravity lines the bars up on a common baseline.
			LinearLayout.LayoutParams imlp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) h);	
			im2.setLayoutParams(imlp);
			imlp.weight=1;
			imlp.gravity=Gravity.BOTTOM;
			im2.setScaleType(ImageView.ScaleType.FIT_XY);
			im2.setImageResource(getIntFromTheme(_a,R.attr.online_color));	
			views.addView(im2);
		}
		
	}

	/**
	 * Shows the ban list dialog at once and fills it from a background request for the first 30
	 * bans (offset 0, count 30). A null or empty result leaves the list empty. The dialog is
	 * stored in the static ban_adapter.papa before the adapter is built, so the adapter reaches
	 * the most recently opened ban dialog through that shared field.
	 */
	public static void CreateBanDialog(final Activity _a,final Group CG) {
		
		final Dialog dialog = lib.GetCenterDialog(_a,true,0);
		dialog.setContentView(R.layout.activity_ban);
		final ListView BansList=(ListView) dialog.findViewById(R.id.ban_list);
		Thread TH=new Thread(){
			public void run() {
				try {
					final ArrayList<BannedUser> BU=ManagerAPI.api(_a).getGroupsBans(CG.gid, 0l, 30l);
					if (BU==null || BU.size()==0)
					{
						return;
					}
					_a.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ban_adapter.papa=dialog;
							BansList.setAdapter(new ban_adapter(_a, BU,CG.gid,null));							
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.run();
			};
		};
		TH.setDaemon(true);
		TH.start();
		dialog.show();
	}

	/**
	 * Dispatches on the exact runtime class: WallMessage goes to the wall variant, and anything
	 * else is cast to NewsItem.
	 */
	public static void showDialogFastComment(final Activity _activity,WallNews newsItem) {
		if (newsItem.getClass().equals(WallMessage.class))
			showDialogFastCommentW(_activity,(WallMessage)newsItem);
		else
			showDialogFastCommentN(_activity,(NewsItem)newsItem);
	}
	
	/**
	 * Quick comment box for a wall post. Send posts the text and the attachments held by the
	 * attachment_button to the post identified by to_id and id. It then bumps the local
	 * comment_count, hides the keyboard and closes. A failure shows an error alert through
	 * showErrorOnUi and leaves the dialog open.
	 */
	public static void showDialogFastCommentW(final Activity _activity,final WallMessage newsItem) {
		int st=	getIntFromTheme(_activity, R.attr.dialog_style);
	    Dialog dialog=new Dialog(_activity,st);
	    	dialog.setContentView(R.layout.xml_fastcomment);
	    	View vi = dialog.findViewById(R.id.root);
	    	AQuery communicationQuery = new AQuery(vi);
	    	communicationQuery.id(R.id.input_add_attach).getView().setContentDescription("desc");
	    	communicationQuery.id(R.id.input_add_attach).getImageView().setBackgroundDrawable(lib.applyColorFilter(_activity, getIntFromTheme(_activity, R.attr.ic_add_attach),_ATTR_ACTIV_ITEM));
			communicationQuery.id(R.id.input_smiles_btn).image(lib.applyColorFilter(_activity, getIntFromTheme(_activity, R.attr.ic_smile),_ATTR_ACTIV_ITEM));
			communicationQuery.id(R.id.input_send).image(lib.applyColorFilter(_activity, getIntFromTheme(_activity, R.attr.ic_send),_ATTR_ACTIV_ITEM));
			final attachment_button ab=(attachment_button) dialog.findViewById(R.id.input_add_attach);
			final EditText text=(EditText) dialog.findViewById(R.id.fast_input_to_send);
			TextView head=(TextView) dialog.findViewById(R.id.fast_head);
			head.setText(_activity.getResources().getString(R.string.new_comment));
			final View send=dialog.findViewById(R.id.input_send);
			send.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Thread TH=new Thread(){
						public void run() {
							try {
								ManagerAPI.api(_activity).createWallComment(newsItem.to_id, newsItem.id, false, text.getText().toString(), ab.getAttachmentArray(), 0l	, "", "");
								newsItem.comment_count++;
								InputMethodManager imm = (InputMethodManager)_activity.getSystemService(
									      Activity.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(send.getWindowToken(), 0);
									dialog.dismiss();
							} catch (Exception e) {
								showErrorOnUi(_activity, "Не удалось отправить комментарий");
								e.printStackTrace();
							}
							super.run();
						};
					};
					TH.setDaemon(true);
					TH.start();
				}
			});
			ab.setActivity(_activity);
	        // ADJUST_RESIZE shrinks the window for the keyboard so the input stays visible. The
	        // window is dialog_size wide, wraps its height and dims nothing behind it.
	        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	        float sizer=_activity.getResources().getDimension(R.dimen.dialog_size);
	        LayoutParams lp =dialog.getWindow().getAttributes();
	        lp.width=(int) sizer;
	        lp.height=LayoutParams.WRAP_CONTENT;
	        lp.gravity=Gravity.CENTER;
	        lp.dimAmount=0f;
	        dialog.getWindow().setAttributes((LayoutParams) lp);
	        dialog.setCanceledOnTouchOutside(true);
	        dialog.show();
	}
	
	/**
	 * The same box for a feed item, commenting on source_id and post_id. On failure it simply
	 * closes.
	 */
	public static void showDialogFastCommentN(final Activity _activity,final NewsItem newsItem) {
		int st=	getIntFromTheme(_activity, R.attr.dialog_style);
	    Dialog dialog=new Dialog(_activity,st);
	    	dialog.setContentView(R.layout.xml_fastcomment);
	    	View vi = dialog.findViewById(R.id.root);
	    	AQuery communicationQuery = new AQuery(vi);
	    	communicationQuery.id(R.id.input_add_attach).getView().setContentDescription("desc");
	    	communicationQuery.id(R.id.input_add_attach).getImageView().setBackgroundDrawable(lib.applyColorFilter(_activity, getIntFromTheme(_activity, R.attr.ic_add_attach),_ATTR_ACTIV_ITEM));
			communicationQuery.id(R.id.input_smiles_btn).image(lib.applyColorFilter(_activity, getIntFromTheme(_activity, R.attr.ic_smile),_ATTR_ACTIV_ITEM));
			communicationQuery.id(R.id.input_send).image(lib.applyColorFilter(_activity, getIntFromTheme(_activity, R.attr.ic_send),_ATTR_ACTIV_ITEM));
			final attachment_button ab=(attachment_button) dialog.findViewById(R.id.input_add_attach);
			final EditText text=(EditText) dialog.findViewById(R.id.fast_input_to_send);
			TextView head=(TextView) dialog.findViewById(R.id.fast_head);
			head.setText(_activity.getResources().getString(R.string.new_comment));
			final View send=dialog.findViewById(R.id.input_send);
			send.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Thread TH=new Thread(){
						public void run() {
							try {
								ManagerAPI.api(_activity).createWallComment(newsItem.source_id, newsItem.post_id, false, text.getText().toString(), ab.getAttachmentArray(), 0l	, "", "");
								newsItem.comment_count++;
								InputMethodManager imm = (InputMethodManager)_activity.getSystemService(
									      Activity.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(send.getWindowToken(), 0);
									dialog.dismiss();
							} catch (Exception e) {
								dialog.dismiss();
								e.printStackTrace();
							}
							super.run();
						};
					};
					TH.setDaemon(true);
					TH.start();
				}
			});
			ab.setActivity(_activity);
	        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	        float sizer=_activity.getResources().getDimension(R.dimen.dialog_size);
	        LayoutParams lp =dialog.getWindow().getAttributes();
	        lp.width=(int) sizer;
	        lp.height=LayoutParams.WRAP_CONTENT;
	        lp.gravity=Gravity.CENTER;
	        lp.dimAmount=0f;
	        dialog.getWindow().setAttributes((LayoutParams) lp);
	        dialog.setCanceledOnTouchOutside(true);
	        dialog.show();
	}

	/**
	 * Ban form for a user in a group. The avatar follows the CIRCLE_AVA preference for cropping.
	 * OK is gated by isfull and sends the ban on a worker thread. It closes on success and shows
	 * an error alert on any of the four failure types.
	 */
	public static void dialogBan(final Activity _activity, final long gid,final User user,final long from_id) {
		final Dialog dialog = lib.GetCenterDialog(_activity,true,0);
		dialog.setContentView(R.layout.dialog_ban);
		final View cancel=dialog.findViewById(R.id.ban_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ImageView im=(ImageView) dialog.findViewById(R.id.ban_ava);
		new AQuery(im);
		 boolean corp=Settings.getrSet(_activity, "CIRCLE_AVA", false);
		 ThrederImage.SetThreadmage(_activity, im, getPhotoFromUserList(user, _activity), corp, false);
		 TextView name=(TextView) dialog.findViewById(R.id.ban_user_text);
		name.setText(getNameFromUser(user));
		final Spinner time=(Spinner) dialog.findViewById(R.id.ban_time);
		final Spinner reason=(Spinner) dialog.findViewById(R.id.ban_reason);
		final CheckBox showToUser=(CheckBox) dialog.findViewById(R.id.ban_comment);
		final EditText ban_message=(EditText) dialog.findViewById(R.id.ban_comment_text);
		View ok=dialog.findViewById(R.id.ban_ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isfull(_activity)){
					Thread TH=new Thread(){
						public void run() {
							int time_pos=time.getSelectedItemPosition();
							int reson=reason.getSelectedItemPosition();
							Long end_date=null;
							java.util.Date now = new Date();
							// Maps the spinner position to an end time in Unix seconds: 1 gives
							// one hour, 2 and 3 three hours, 4 one day, 5 seven days, 6
							// twenty-eight days. Position 0, or anything else, leaves end_date
							// null. The reason sent is the reason spinner's position.
							switch (time_pos)
							{
							case 1: end_date=new Long(now.getTime()/1000)+3600;break;
							case 2: end_date=new Long(now.getTime()/1000)+3600*3;break;
							case 3: end_date=new Long(now.getTime()/1000)+3600*3;break;
							case 4: end_date=new Long(now.getTime()/1000)+86400;break;
							case 5: end_date=new Long(now.getTime()/1000)+86400*7;break;
							case 6: end_date=new Long(now.getTime()/1000)+86400*28;break;
							default: break;
							}
							try {
								ManagerAPI.api(_activity).BanUser(gid, from_id, end_date, (long) reson,showToUser.isChecked(), ban_message.getText().toString());
								dialog.dismiss();
							} catch (MalformedURLException e) {
								showErrorOnUi(_activity, "Не удалось заблокировать пользователя");
								e.printStackTrace();
							} catch (IOException e) {
								showErrorOnUi(_activity, "Не удалось заблокировать пользователя");
								e.printStackTrace();
							} catch (JSONException e) {
								showErrorOnUi(_activity, "Не удалось заблокировать пользователя");
								e.printStackTrace();
							} catch (KException e) {
								showErrorOnUi(_activity, "Не удалось заблокировать пользователя");
								e.printStackTrace();
							}
							super.run();};};
							TH.setDaemon(true);
							TH.start();
						}	else
							lib.showDialogFullV(_activity, _activity.getString(R.string.full_dialog));
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Lets worker threads report a failure: the alert is built on the UI thread with a fixed
	 * title.
	 */
	private static void showErrorOnUi(final Activity activity, final String text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				lib.showAlertDialogOK(activity, "Ошибка", text);
			}
		});
	}

	/**
	 * Popup for hiding a source from the news feed. The first item names the post's author,
	 * preferring the user over the group; the second names the original author of a repost. An
	 * item is hidden when both of its arguments are null. A choice calls AddNewsBan on a worker
	 * thread, with the id in the user slot or the group slot, then shows a toast that the feed
	 * needs refreshing.
	 */
	public static void showDialogBanPost(final Activity _Activity,View v,final User su, final Group gu, final User su_copy, final Group gu_copy) {
			PopupMenu popup = new PopupMenu(_Activity, v);
			final Runnable r=new Runnable(){
				@Override
				public void run() {
					Toast.makeText(_Activity, _Activity.getResources().getString(R.string.news_feed_need_update), Toast.LENGTH_LONG).show();						
				}
			};
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.wall_dont_show_menu, popup.getMenu());
        long tguid=0;
        long tc_guid=0;
        if (su==null && gu==null)
        	popup.getMenu().findItem(R.id.seder).setVisible(false);
        else{
        	String text="";
        	if (su!=null){
        		text=getNameFromUser(su).toString();
        		tguid=su.uid;}
        	else
        		if(gu!=null){
        			text=gu.name;
        			tguid=gu.gid;}
        	popup.getMenu().findItem(R.id.seder).setTitle(text);
        }
        // Final copies let the anonymous listener capture the ids, which were reassigned above.
        final long guid=tguid;
        if (su_copy==null && gu_copy==null)
        	popup.getMenu().findItem(R.id.copy).setVisible(false);
		 if (su_copy!=null || gu_copy!=null){
	        	String text="";
	        	if (su_copy!=null){
	        		text=getNameFromUser(su_copy).toString();
	        		tc_guid=su_copy.uid;}
	        	else
	        		if(gu_copy!=null){
	        			text=gu_copy.name;
	        			tc_guid=gu_copy.gid;}
	        	popup.getMenu().findItem(R.id.copy).setTitle(text);
         
		 }
     final long c_guid=tc_guid;
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId())
				{
				case R.id.seder:
					Thread TH=new Thread(){
						public void run() {
							try {
								if (su!=null)
									ManagerAPI.api(_Activity).AddNewsBan(guid, null);
								if (gu!=null)
									ManagerAPI.api(_Activity).AddNewsBan(null, guid);
								_Activity.runOnUiThread(r);
							} catch (Exception e) {
								e.printStackTrace();
							}};
						};
					TH.setDaemon(true);
					TH.start();
					break;
				case R.id.copy:
					Thread THH =new Thread(){
						public void run() {
							try {
								if (su_copy!=null)
									ManagerAPI.api(_Activity).AddNewsBan(c_guid, null);
								if (gu_copy!=null)
									ManagerAPI.api(_Activity).AddNewsBan(null, c_guid);
								_Activity.runOnUiThread(r);
							} catch (Exception e) {
								e.printStackTrace();
							}};
						};
					THH.setDaemon(true);
					THH.start();
					break;
				}
				return true;
			}
		});
        
        popup.show();
		
	}

	/**
	 * Full-screen editor for an existing wall post. The text is prefilled through smileText with a
	 * throwaway map, so the editor shows emoticon images and bare names in place of link markup.
	 * The attachment list comes from AttachmentViewAdapter with its click handling removed.
	 */
	public static void ShowDialogEditWall(final Activity _activity, final WallMessage newsItem, final Runnable runme) {
		if (_activity==null) return;
        int st=	Settings.getIntFromPref(_activity, "STYLE_APP",R.style.MainTheme);
	    final Dialog dialog=new Dialog(_activity,st);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.xml_edit_post);
	    final ListView mainList=(ListView) dialog.findViewById(R.id.edt_list);
	    final EditText editText=(EditText) dialog.findViewById(R.id.edt_edit_content);
	    editText.setText(lib.smileText(_activity, newsItem.text, new HashMap<String, String>()));
	    final AttachmentViewAdapter ASA=new AttachmentViewAdapter(_activity, newsItem.attachments);
	    ASA.removeClick();
	    mainList.setAdapter(ASA);
	    View ok=dialog.findViewById(R.id.edt_ok);
	    ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The edited attachment list is copied into the post before the request starts. An
				// owner of 0 means the current account's wall. After a successful edit, runme runs
				// on the UI thread, while any exception only closes the dialog.
				newsItem.attachments=new ArrayList<Attachment>(ASA.getAttachArray());
				Thread TH=new Thread(){
					public void run() {
						try{long di=newsItem.to_id;
						if (di==0)
							di=Constants._account.getID(_activity);
						if (_activity==null) return;
						ManagerAPI.api(_activity).editWallPost(di, newsItem.id, editText.getText().toString(), ASA.getArray(), "", "", 0l, "", "");
						dialog.dismiss();
						if (_activity==null) return;
						_activity.runOnUiThread(runme);} catch (Exception e) {
							dialog.dismiss();
							e.printStackTrace();
						}
						super.run();};};
					TH.setDaemon(true);
					TH.start();
			}
		});
	    LayoutParams lp =dialog.getWindow().getAttributes();
        lp.width=LayoutParams.MATCH_PARENT;
        lp.height=LayoutParams.MATCH_PARENT;
        lp.gravity=Gravity.CENTER;
        dialog.getWindow().setAttributes((LayoutParams) lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
	}

	/**
	 * Shows who liked a post, feed item, photo or video; the item's exact class decides the like
	 * type and ids. Posts use their id with to_id, or the source when to_id is null, and feed
	 * items use their source. Photos parse owner_id, using 0 when that fails, and videos use vid
	 * and owner_id. Other classes leave the type null.
	 */
	public static void whoLike(final Activity _activity, Object Item) {
		if (_activity==null) return;
		
		Dialog dialog=lib.GetCenterDialog(_activity, true, 0);
		
		dialog.setContentView(R.layout.dialog_albums_pick);
		final ListView dialog_list=(ListView) dialog.findViewById(R.id.dialog_album_list);
		TextView head=(TextView)dialog.findViewById(R.id.dialog_album_title);
		TextView load=(TextView)dialog.findViewById(R.id.picker_title);
		load.setText(_activity.getResources().getString(R.string.who_like_load));
		final View layTop= dialog.findViewById(R.id.dialog_album_title_lay);
		layTop.setVisibility(View.GONE);
		final View layload= dialog.findViewById(R.id.dialog_albums_loadindic);
		layload.setVisibility(View.VISIBLE);
		
		String _type=null;
		Long _item_id=null;
		Long _owner_id=null;
		
		if (Item.getClass().equals(WallMessage.class)){
			head.setText(_activity.getResources().getString(R.string.who_like_wall_top_text));
			WallMessage WM=(WallMessage) Item;
			_type="post";
			_item_id=WM.getId();
			_owner_id=WM.getToId();
			if (_owner_id==null)_owner_id=WM.GetSourceId();
		}
		if (Item.getClass().equals(NewsItem.class)){
			head.setText(_activity.getResources().getString(R.string.who_like_news_top_text));
			NewsItem WM=(NewsItem) Item;
			_type="post";
			_item_id=WM.getId();
			_owner_id=WM.GetSourceId();
		}
		
		if (Item.getClass().equals(Photo.class)){
			head.setText(_activity.getResources().getString(R.string.who_like_photo_top_text));
			Photo WM=(Photo) Item;
			_type="photo";
			_item_id=WM.pid;
			try {
				_owner_id=Long.parseLong(WM.owner_id);
			} catch (Exception e) {
				_owner_id=0l;
			}
		}
		if (Item.getClass().equals(Video.class)){
			head.setText(_activity.getResources().getString(R.string.who_like_photo_top_text));
			Video WM=(Video) Item;
			_type="video";
			_item_id=WM.vid;
			_owner_id=WM.owner_id;
		}
		
		final String type=_type;
		final Long item_id=_item_id;
		final Long owner_id=_owner_id;
		
		final Dialog dialog1=dialog;
		// Makes two requests in a row: liker ids first, closing the dialog if there are none, then
		// their profiles, with the ids passed as decimal strings.
		Thread TH=new Thread(){
			public void run() {
				try {
					if (_activity==null) return;
					ArrayList<Long> AL=ManagerAPI.api(_activity).getLikeUsers(type,item_id,owner_id);
					if (AL.size()==0){ dialog1.dismiss(); return;}
					
					Collection<String> domains=new ArrayList<String>();
					for (int i=0;i<AL.size();i++){
						domains.add(""+String.valueOf(AL.get(i)));
					}
					
					if (_activity==null) return;
					final ArrayList<User> AU=ManagerAPI.api(_activity).getProfiles(domains, null,"");

					if (_activity==null) return;
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final user_list_adapter ula=new user_list_adapter(_activity, AU);
							layTop.setVisibility(View.VISIBLE);
							layload.setVisibility(View.GONE);
							ula.DissableListners();
							dialog_list.setAdapter(ula);
							// Inside the main screen, a tap opens the profile directly. Elsewhere
							// it asks for confirmation, stores the user in
							// ActivityMainScreen.ONRESUMEOPEN when a main screen instance exists,
							// and finishes this activity.
							dialog_list.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,final View view, final int pos,	long id) {
									if (_activity instanceof ActivityMainScreen)
									ActivityMainScreen.OpenFragmentProfile(AU.get(pos),AU.get(pos).uid);
									else
									{
										lib.showSimpleDialogOK(_activity, _activity.getString(R.string.from_preview_to_profile), _activity.getString(R.string.go_to), new Runnable() {
											@Override
											public void run() {
												if (ActivityMainScreen._instance!=null)
												{
													ActivityMainScreen.ONRESUMEOPEN=AU.get(pos);}
												_activity.finish();
											}
										});}
									dialog1.dismiss(); }});
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					dialog1.dismiss();
				}
				super.run();
			};
		};
		TH.setDaemon(true);
		TH.start();
		dialog.show();
	}

	/**
	 * Shows who liked a comment. currentType maps to the like type: -1 comment, 0 video_comment, 1
	 * photo_comment, 2 topic_comment, anything else comment. The owner id is MasterID when given,
	 * else the comment's author. A tap opens a profile only while an ActivityMainScreen instance
	 * exists.
	 */
	public static void whoLike(final Activity _activity, Comment Item,int currentType,final Long MasterID) {
		if (_activity==null) return;
		Dialog dialog=lib.GetCenterDialog(_activity, true, 0);
		dialog.setContentView(R.layout.dialog_albums_pick);
		final ListView dialog_list=(ListView) dialog.findViewById(R.id.dialog_album_list);
		TextView head=(TextView)dialog.findViewById(R.id.dialog_album_title);
		TextView load=(TextView)dialog.findViewById(R.id.picker_title);
		load.setText(_activity.getResources().getString(R.string.who_like_load));
		final View layTop= dialog.findViewById(R.id.dialog_album_title_lay);
		layTop.setVisibility(View.GONE);
		final View layload= dialog.findViewById(R.id.dialog_albums_loadindic);
		layload.setVisibility(View.VISIBLE);
		
		String _type=null;
		Long _item_id=null;
		Long _owner_id=null;
		

		head.setText(_activity.getResources().getString(R.string.who_like_comment_top_text));
		switch (currentType)
		{
		case -1: _type="comment";break;
		case 0:_type="video_comment";break;
		case 1: _type="photo_comment";break;
		case 2: _type="topic_comment";break;
		default:_type="comment";break;
		}
		
		_item_id=Item.cid;
		_owner_id=Item.from_id;

		final String type=_type;
		final Long item_id=_item_id;
		final Long owner_id=(MasterID!=null)?MasterID:_owner_id;
		
		final Dialog dialog1=dialog;
		Thread TH=new Thread(){
			public void run() {
				try {
					
					if (_activity==null) return;
					ArrayList<Long> AL=ManagerAPI.api(_activity).getLikeUsers(type,item_id,owner_id);
					if (AL.size()==0){ dialog1.dismiss(); return;}
					
					Collection<String> domains=new ArrayList<String>();
					for (int i=0;i<AL.size();i++){
						domains.add(""+String.valueOf(AL.get(i)));
					}
					
					if (_activity==null) return;
					final ArrayList<User> AU=ManagerAPI.api(_activity).getProfiles(domains, null,"");

					if (_activity==null) return;
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final user_list_adapter ula=new user_list_adapter(_activity, AU);
							layTop.setVisibility(View.VISIBLE);
							layload.setVisibility(View.GONE);
							ula.DissableListners();
							dialog_list.setAdapter(ula);
							dialog_list.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,final View view, final int position,	long id) {
									if (ActivityMainScreen._instance!=null){
									 ActivityMainScreen.OpenFragmentProfile(AU.get(position),AU.get(position).uid);	
									dialog1.dismiss();}}});
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					dialog1.dismiss();
				}
				super.run();
			};
		};
		TH.setDaemon(true);
		TH.start();
		dialog.show();
	}

	public static void showTutorDialog(Activity activity, int layout) {
	}
	
	/**
	 * Repost menu with three targets: own wall, a friend's chat, or a group. For a repost of a
	 * repost the original post is used: when copy_owner_id is non-zero the object is built from
	 * the copy ids, otherwise from from_id and id. Owner 7 with post 12 gives "wall7_12". On
	 * success the button gets the filled repost icon and the returned count.
	 */
	public static void RepostNews(final Activity _activity, final WallMessage newsItem, final Button repost) {
		int st=1;
		if (Settings.getIntFromPref(_activity, "STYLE_APP")!=null) st=Settings.getIntFromPref(_activity, "STYLE_APP");
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		final String[] S=new String[]{"Отправить на стену","Отправить другу","Отправить в группу"};
		builder.setItems(S, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface Maindialog, int which) {
					switch (which)
					{
					case 0:
						
						Thread TH1=new Thread(){
							public void run() {
								try {
									long post_id=newsItem.copy_post_id;
									long id=newsItem.copy_owner_id;
									if (id==0){id=newsItem.from_id;post_id=newsItem.id;}
									final long st=ManagerAPI.api(_activity).createWallRePost("wall"+id +"_"+post_id, "", 0l);
									_activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Drawable img = lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_repost_on), _ATTR_WALL_ITEM);
							                repost.setCompoundDrawablesWithIntrinsicBounds(null,null, null,null);
							                repost.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
											repost.setText(_activity.getResources().getString(R.string._d_repost_count)+" "+st);
											Maindialog.dismiss();}					
									});
									Log.v("",""+st);
								} catch (MalformedURLException e) {
									Maindialog.dismiss();
									e.printStackTrace();
								} catch (IOException e) {
									Maindialog.dismiss();
									e.printStackTrace();
								} catch (JSONException e) {
									Maindialog.dismiss();
									e.printStackTrace();
								} catch (KException e) {
									Maindialog.dismiss();
									e.printStackTrace();
								}
								super.run();};
							};
						TH1.setDaemon(true);
						TH1.start();
						break;
					// Friend target: loads the account's friends and, for the chosen friend, opens
					// a chat fragment with the post attached. The picker closes on any request
					// failure.
					case 1:
						final Dialog dialog1=lib.GetRightDialog(_activity, true, 320);
						
						dialog1.setContentView(R.layout.dialog_albums_pick);
						final View loadView1=dialog1.findViewById(R.id.dialog_albums_loadindic);
						loadView1.setVisibility(View.VISIBLE);
						final View titleView1=dialog1.findViewById(R.id.dialog_album_title_lay);
						titleView1.setVisibility(View.GONE);
						
						final ListView AList1=(ListView)dialog1.findViewById(R.id.dialog_album_list);
						final Button chatCreate1=(Button) dialog1.findViewById(R.id.chat_creator);
						TextView title1=(TextView)dialog1.findViewById(R.id.dialog_album_title);
						title1.setText(_activity.getString(R.string.home_panel_friends));
						TextView load_title1=(TextView)dialog1.findViewById(R.id.picker_title);
						load_title1.setText(_activity.getString(R.string.friends_loading));
						
						Thread TH=new Thread(){
							public void run() {
								try {
									final ArrayList<User>AU=ManagerAPI.api(_activity).getFriends(Constants._account.getID(_activity),null,null);
									if (AU!=null)
									_activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											final user_list_adapter ula=new user_list_adapter(_activity, AU,chatCreate1);
											ula.DissableListners();
											AList1.setAdapter(ula);
											loadView1.setVisibility(View.GONE);
											titleView1.setVisibility(View.VISIBLE);
											AList1.setOnItemClickListener(new OnItemClickListener() {
												@Override
												public void onItemClick(AdapterView<?> parent,	final View view, final int position,	final long id) {
													 // The chat fragment gets the friend's uid from the
													 // adapter's array, plus the post and the user
													 // object.
													 Fragment cf = communicationFragment.newInstance(((User) ula.getArray().get(position)).uid, newsItem,AU.get(position));
													ActivityMainScreen.openFragmentCustom(cf);
													dialog1.dismiss();												
												}
											});
										}
									});
								} catch (MalformedURLException e) {
									dialog1.dismiss();
									e.printStackTrace();
								} catch (IOException e) {
									dialog1.dismiss();
									e.printStackTrace();
								} catch (JSONException e) {
									dialog1.dismiss();
									e.printStackTrace();
								} catch (KException e) {
									dialog1.dismiss();
									e.printStackTrace();
								}
								super.run();};};
						TH.setDaemon(true);
						TH.start();
						dialog1.show();
						break;
					// Group target: loads the account's groups and reposts into the chosen group's
					// gid. The wall object is built the same way as in the first case, but through
					// the getter methods.
					case 2:
						final Dialog dialog=lib.GetCenterDialog(_activity, true, 320);
						dialog.setContentView(R.layout.dialog_albums_pick);
						final View loadView=dialog.findViewById(R.id.dialog_albums_loadindic);
						final View titleView=dialog.findViewById(R.id.dialog_album_title_lay);
						loadView.setVisibility(View.VISIBLE);
						titleView.setVisibility(View.GONE);
						final ListView AList=(ListView)dialog.findViewById(R.id.dialog_album_list);
						final Button button=(Button) dialog.findViewById(R.id.chat_creator);
						TextView title=(TextView)dialog.findViewById(R.id.dialog_album_title);
						title.setText("Отправить в группу");
						TextView load_title=(TextView)dialog.findViewById(R.id.picker_title);
						load_title.setText("Загрузка групп");
						Thread TH2=new Thread(){
							public void run() {
								try {
									final ArrayList<Group>AU=ManagerAPI.api(_activity).getUserGroups(Constants._account.getID(_activity),null);
									if (AU!=null)
									_activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {	
											titleView.setVisibility(View.VISIBLE);
											loadView.setVisibility(View.GONE);
											GridFriendAdapter GFA=new GridFriendAdapter(_activity, null, AU);
											GFA.dissListners();
											AList.setAdapter(GFA);
											AList.setOnItemClickListener(new OnItemClickListener() {
												@Override
												public void onItemClick(AdapterView<?> parent,	View view, final int pos,		long id) {
													Thread TH=new Thread(){
										    			WallMessage message=newsItem;
										    			public void run() {
										    				try {
										    					long post_id=newsItem.getCopyPostId();
										    					long id=newsItem.getCopyOwnerId();
										    					if (id==0){id=newsItem.GetSourceId();post_id=newsItem.getId();}
																final long st=ManagerAPI.api(_activity).createWallRePost("wall"+id +"_"+post_id, "", AU.get(pos).gid);
																_activity.runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		Drawable img = lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_repost_on), _ATTR_WALL_ITEM);
														                repost.setCompoundDrawablesWithIntrinsicBounds(null,null, null,null);
														                repost.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
																		repost.setText(_activity.getResources().getString(R.string._d_repost_count)+" "+st);
																		dialog.dismiss();
																	}
																});
																Log.v("",""+st);																		
															} catch (Exception e) {
																e.printStackTrace();
																dialog.dismiss();
															}};
													};
													TH.setDaemon(true);
													TH.start();
												}
											});
										}
									});
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (KException e) {
									e.printStackTrace();
								}
								super.run();
							};
						};
						TH2.setDaemon(true);
						TH2.start();
						dialog.show();
						break;
					}
			}});
			Dialog d=builder.create();
	        LayoutParams lp =d.getWindow().getAttributes();
	        lp.width=ViewGroup.LayoutParams.WRAP_CONTENT;
	        lp.height=LayoutParams.WRAP_CONTENT;
	        lp.gravity=Gravity.CENTER;
	        lp.dimAmount=0f;
	        d.getWindow().setAttributes((LayoutParams) lp);
	        d.setCanceledOnTouchOutside(true);
	        d.show();
	}

	/**
	 * Adapts a feed item to the WallMessage fields that the wall branch of RepostNews reads: the
	 * copy ids, source_id as from_id and post_id as id.
	 */
	public static void RepostNewsN(Activity _Activity, NewsItem newsItem,final Button buttonlike) {
		WallMessage WM=new WallMessage();
		WM.copy_post_id=newsItem.copy_post_id;
		WM.copy_owner_id=newsItem.copy_owner_id;
		WM.from_id=(newsItem.source_id);
		WM.id=newsItem.post_id;		
		RepostNews(_Activity,WM,buttonlike);
	}

	/**
	 * Returns its argument unchanged.
	 */
	public static String removeTags(String candidate) {
		return candidate;
	}

	/**
	 * Extracts the display text of the first bracket block: "see [id5|Ann]" gives "Ann" and
	 * "[link]" gives "link". The message must contain '[' before ']', or substring throws.
	 */
	public static String getTextLink(String message) {
		
		int finalpos =message.indexOf("]");
		int startpos =message.indexOf("[");
		int barier=message.indexOf("|");
		
		
		String Name="";
		if (barier==-1){
			Name=message.substring(startpos+1,finalpos);	
		}
		else{
			String id=message.substring(startpos+3,barier);
			Name=message.substring(barier+1,finalpos);
			
			String all=message.substring(startpos,finalpos+1);
			message=message.replace(all, Name);
			int s1=message.indexOf(Name);
			}
		return Name;
	}

	/**
	 * Builds a pick list from a map of link keys to labels, plus optional "comment" and "read all"
	 * entries. ids and S are filled in the same order, so a tapped position indexes both. The
	 * extra entries use the sentinel keys DEF and FULL.
	 */
	public static void pickNews(final Activity _activity, Map<String, String> mapa,final View.OnClickListener deffaultListner, final View.OnClickListener fullRead, final View v) {
		int st=-1;
		if (Settings.getIntFromPref(_activity, "STYLE_APP")!=null) st=Settings.getIntFromPref(_activity, "STYLE_APP");
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		int size=0;
		// Allows one slot per map entry plus one for each non-null listener; a three-entry map
		// with both listeners gives five items.
		if (deffaultListner==null)
			size=mapa.size();else
		size=mapa.size()+1;
		if (fullRead!=null)
			size++;
		final String[] S=new String[size];
		int iterater=0;
		final ArrayList<String> ids=new ArrayList<String>();
		for (Entry<String, String> entry : mapa.entrySet()) {
			ids.add(entry.getKey());
			S[iterater]=entry.getValue();
			iterater++;
		}
		if (deffaultListner!=null){
			ids.add("DEF");
		S[iterater]=_activity.getString(R.string.post_make_comment);
		iterater++;
		}
		if (fullRead!=null){
			ids.add("FULL");
		S[iterater]=_activity.getString(R.string.post_read_all);
		iterater++;
		}
		
		
		builder.setItems(S, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, final int pos) {

					String s=ids.get(pos);
					String s1=S[pos];
					
					// Keys are parsed by stripping their prefix: "id5" opens profile 5, and
					// "club42" or "public42" opens group 42. Each check uses contains, but the
					// number is taken right after the prefix length, so keys must begin with the
					// prefix.
					if (ids.get(pos).contains("id"))
					{
						ActivityMainScreen.OpenFragmentProfile(null,Long.parseLong(ids.get(pos).substring("id".length())));
					}
					if (ids.get(pos).contains("public"))
					{
						Group g=new Group();
						g.gid=Long.parseLong(ids.get(pos).substring("public".length()));
						g.is_admin=false;
						ActivityMainScreen.OpenFragmentGroupProfile(g,g.gid);
					}
					if (ids.get(pos).contains("club"))
					{
					Group g=new Group();
					g.gid=Long.parseLong(ids.get(pos).substring("club".length()));
					g.is_admin=false;
					ActivityMainScreen.OpenFragmentGroupProfile(g,g.gid);
					}
					if (ids.get(pos).equalsIgnoreCase("DEF"))
					if (deffaultListner!=null)
						deffaultListner.onClick(v);
					if (ids.get(pos).equalsIgnoreCase("FULL"))
						if (fullRead!=null)
							fullRead.onClick(v);
			}});
			Dialog d=builder.create();
	        LayoutParams lp =d.getWindow().getAttributes();
	        lp.width=ViewGroup.LayoutParams.WRAP_CONTENT;
	        lp.height=LayoutParams.WRAP_CONTENT;
	        lp.gravity=Gravity.CENTER;
	        lp.dimAmount=0f;
	        d.getWindow().setAttributes((LayoutParams) lp);
	        d.setCanceledOnTouchOutside(true);
	        d.show();
		
	}

	/**
	 * Collapses and expands the top bar, and the bottom bar when given, as a RecyclerView scrolls,
	 * after forwarding each event to the optional listener. It compares this event's dy with the
	 * previous event's: a larger value maximizes the bars, and a smaller one minimizes them and
	 * switches the top bar to its small form.
	 */
	public static void setOnScroll(final RecyclerView mRecyclerView,final ActiveTopBar ATopBar,
			final ActiveBottomBar ABBar,
			final RecyclerView.OnScrollListener scroller) {
	
		mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			private int mLastScroll=0;
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (scroller!=null)
					scroller.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx,dy);
				// When nothing is laid out yet, there is no position to judge.
				if (mRecyclerView.getLayoutManager().getChildCount()==0)
		 				return;
				if (scroller!=null)
					scroller.onScrolled(recyclerView, dx, dy);
				int scrolly=dy;
				// While item 0 is still attached, the top bar is forced to full size and the
				// baseline is reset to this event's dy.
				if (recyclerView.getLayoutManager().findViewByPosition(0)!=null)
				{
					ATopBar.MakeMax();
					ATopBar.ShowFull();
					mLastScroll=scrolly;
				}
				
				if (mLastScroll<scrolly)
				{
					if (ABBar!=null)
						ABBar.MakeMax();
					ATopBar.MakeMax();
				}
				else
				if (mLastScroll>scrolly)
				{
					if (ABBar!=null)
						ABBar.MakeMin();
					ATopBar.MakeMin();
					ATopBar.ShowSmall();
				}
				mLastScroll=scrolly;
			}
		});
		
	
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static void setOnScroll(PullToRefreshListView dialogList,final ActiveTopBar ATopBar) {
		setOnScroll(dialogList, ATopBar, (AbsListView.OnScrollListener) null);
	}
	/**
	 * List version, measured by position rather than by deltas. The offset is the first visible
	 * row's index times its height minus its top, which assumes equal row heights: row 3 of height
	 * 100 with top -20 gives 320. A growing offset shrinks the top bar, a shrinking one enlarges
	 * it, and row 0 forces it to full size.
	 */
	public static void setOnScroll(PullToRefreshListView dialogList,final ActiveTopBar ATopBar,final AbsListView.OnScrollListener listner) {
		
		dialogList.setOnGenericMotionListener(new OnGenericMotionListener() {
			
			@Override
			public boolean onGenericMotion(View v, MotionEvent event) {
				// Only logs; returning false leaves generic motion events unhandled for the list.
				Log.v("", "EVENT!!!");
				return false;
			}
		});
		dialogList.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int mLastScroll=0;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (listner!=null)
					listner.onScrollStateChanged(view, scrollState);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (listner!=null)
					listner.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				if (view.getChildCount() != 0) {
					View c = view.getChildAt(0);
					int scrolly=(-c.getTop() + view.getFirstVisiblePosition() * c.getHeight());  
					if (firstVisibleItem==0)
					{
						ATopBar.MakeMax();
						ATopBar.ShowFull();
						mLastScroll=scrolly;
					}
					
					if (mLastScroll>scrolly)
					{
						ATopBar.MakeMax();
					}
					else
					if (mLastScroll<scrolly)
					{
						ATopBar.MakeMin();
						ATopBar.ShowSmall();
					}
					mLastScroll=scrolly;
				}
			}
		});
		
	
	}
	

	/**
	 * Grid counterpart of the list listener, with no forwarding of events.
	 */
	public static void setOnScroll(PullToRefreshGridView dialogList,final ActiveTopBar ATopBar) {
		dialogList.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int mLastScroll=0;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (view.getChildCount() != 0) {
					View c = view.getChildAt(0);
					int scrolly=(-c.getTop() + view.getFirstVisiblePosition() * c.getHeight());
					   
					if (firstVisibleItem==0)
					{
						ATopBar.MakeMax();
						ATopBar.ShowFull();
						mLastScroll=scrolly;
					}
					
					if (mLastScroll>scrolly)
					{
						ATopBar.MakeMax();
					}
					else
					if (mLastScroll<scrolly)
					{
						ATopBar.MakeMin();
						ATopBar.ShowSmall();
					}
					mLastScroll=scrolly;
				}
			}
		});
		
	
	}
	
	/**
	 * Loads an icon and tints it with the color a theme attribute resolves to. MULTIPLY keeps
	 * alpha and scales each channel, so white areas take the color exactly and black stays black.
	 */
	public static Drawable applyColorFilter(Context _parent,int icOnlinePc,int globalBackgroundColor) {
		Drawable d=_parent.getResources().getDrawable(icOnlinePc);
		d.clearColorFilter();
		d.setColorFilter(_parent.getResources().getColor(lib.getIntFromTheme(_parent, globalBackgroundColor)), PorterDuff.Mode.MULTIPLY);
		return d;
	}

	/**
	 * Tries the largest sticker image first: 256, then 128, then 64.
	 */
	public static String getSticker(Sticker sick) {
		
		String s=sick.photo_256;
		if (s==null || s.length()==0)
			s=sick.photo_128;
		if (s==null || s.length()==0)
			s=sick.photo_64;
		
		return s;	
	}

	/**
	 * Picks the chat cover by size: 200, then 100, then 50.
	 */
	public static String getChatPhoto(Message m) {
		String result=m.photo_200;
		if (result==null || result.length()==0)
			result=m.photo_100;
		if (result==null || result.length()==0)
			result=m.photo_50;
		return result;
	}

	/**
	 * Downloads a URL into a fixed folder on external storage, with a progress dialog. The
	 * download button cancels by clearing running, and the loop stops at the next chunk. When the
	 * download ends, whether it succeeded or not, the button turns into a show-file action that
	 * opens a chooser on the folder.
	 */
	public static void OpenDialogDownload(final Activity _Activity,final String Url,final boolean isImage,final String customName) {
		final Dialog d=lib.GetCenterDialog(_Activity, false, 320);
		d.setContentView(R.layout.dialog_downlload_image);
		final AQuery aq=new AQuery(d.findViewById(R.id.root));
		if (isImage)
			aq.id(R.id.download_title).text(R.string.download_image_head);
			else aq.id(R.id.download_title).text(R.string.download_file_head);
			aq.id(R.id.download_way).invisible();
		d.show();
		
		Thread TH=new Thread(){
			
			OutputStream output=null;
			InputStream input=null;
			
			// volatile because the UI thread writes it from the click handler while the worker
			// reads it in the read loop.
			public volatile boolean running = true;
			public void run() {
				aq.id(R.id.download_button).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						running=false;
					}
				});
				 HttpURLConnection connection = null;
				 try {
					connection = (HttpURLConnection) new URL(Url).openConnection();
					connection.connect();
					 if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					 {}
					 // this will be useful to display download percentage
					 // might be -1: server did not report the length
					 int fileLength = connection.getContentLength();
					 // download the file
					 input = connection.getInputStream();
					
					 String fileName="";
					Uri m=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				     // The file name is the URL's last segment including its leading '/', so it
				     // can be appended to the folder path. customName replaces it with "/" plus
				     // that name.
				     int num=Url.lastIndexOf("/");
					  if (num!=-1)
					  fileName=Url.substring(num);
					 	else fileName="def"+((isImage)?"image":"file");
					  if (customName!=null)
						  fileName="/"+customName;
					  String imagePath = m.getPath()+fileName;
					
					  File file=new File(new File(m.getPath()),fileName);
					  String dirict="/sdcard/Miro";
					  File dir=new File(dirict);
			  		  if(!dir.exists())
			  		  {
			  			  dir.mkdirs();
			  		  }
			  		  final String way=dirict+fileName;
			  		  // Rejects names whose resolved path leaves the folder, e.g. a customName of
			  		  // "../x", by comparing canonical paths against the folder plus a separator.
			  		  String basePath=dir.getCanonicalPath()+File.separator;
			  		  if (!new File(way).getCanonicalPath().startsWith(basePath))
			  			  throw new IOException("Invalid file name: "+fileName);
					 output = new FileOutputStream(way);

					 // Copies in 4096-byte chunks. Progress is published only when the server
					 // reported a length: 2048 of 8192 bytes gives 25.
					 byte data[] = new byte[4096];
					 long total = 0;
					 int count;
					 while ((count = input.read(data)) != -1 && running==true) {
					     total += count;
					     // publishing the progress....
					     if (fileLength > 0) // only if total length is known
					         publishProgress((int) (total * 100 / fileLength));
					     output.write(data, 0, count);
					 }
					 
					 // a cancelled download or a non-image file is not registered in the gallery
					 if (running==true && isImage)
					 _Activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Registers the saved image in the media store as a JPEG with its file
							// path.
							ContentValues values = new ContentValues();

					        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
					        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					        values.put(MediaStore.MediaColumns.DATA, way);
					        
					        // from Android 10 the gallery takes no path of ours, and an entry without
					        // one would point to no data
					        if (Build.VERSION.SDK_INT < 29)
					        	_Activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
					});	
					 
		        } catch (Exception e) {
		        	e.printStackTrace();
				}finally {
				    // Streams are closed and the connection is released whether the copy
				    // succeeded, was cancelled or threw.
				    try {
				        if (output != null)
				            output.close();
				        if (input != null)
				            input.close();
				    } catch (IOException ignored) { }
				    if (connection!=null)
				    	connection.disconnect();
				}
				_Activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						d.setCanceledOnTouchOutside(true);
						aq.id(R.id.download_button).text("Показать файл");
						aq.id(R.id.download_button).clicked(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
						        String dirict="/sdcard/Miro";
						        Uri selectedUri = null;
						        File myFile = new File(dirict);
			  		          selectedUri = Uri.parse(dirict);
						        intent.setDataAndType(selectedUri, "file/*"); 
						        _Activity.startActivity(Intent.createChooser(intent, "Открыть"));
						        d.dismiss();
							}
						});
					}
				});
			};
			private void publishProgress(final int i) {
				if (_Activity!=null)
				_Activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						aq.id(R.id.download_progress).getProgressBar().setProgress(i);
						Log.v("DWNL", ""+i);
					}
				});
			};
		};
		TH.setDaemon(true);
		TH.start();
	}

	/**
	 * Draws a tag frame on a mutable copy, leaving the source bitmap unchanged. The corners are
	 * fractions of the size: topX 0.25 on a 400px-wide bitmap gives Tx=100. Each edge is three
	 * pixels thick, light gray on both sides with black on the side facing the inside. Each edge
	 * spans only strictly between the opposite edges.
	 */
	public static Bitmap makeTagPhoto(Bitmap b, Double topX, Double topY, Double botX, Double botY) {
		
		int Tx=(int) (b.getWidth()*topX);
		int Bx=(int) (b.getWidth()*botX);
		int Ty=(int) (b.getHeight()*topY);
		int By=(int) (b.getHeight()*botY);
		Bitmap bitmap = b.copy(b.getConfig(), true);
		
		// Visits every pixel, so the cost grows with width × height even though only the frame
		// changes.
		for (int x=0;x<bitmap.getWidth();x++)
			for (int y=0;y<bitmap.getHeight();y++){
				if (x==Tx && y>Ty && y<By){bitmap.setPixel(x, y, Color.LTGRAY);}
				if (x==Tx+1 && y>Ty && y<By){bitmap.setPixel(x, y, Color.BLACK);}
				if (x==Tx-1 && y>Ty && y<By){bitmap.setPixel(x, y, Color.LTGRAY);}
				
				if (x==Bx && y>Ty && y<By){bitmap.setPixel(x, y, Color.LTGRAY);}
				if (x==Bx+1 && y>Ty && y<By){bitmap.setPixel(x, y, Color.LTGRAY);}
				if (x==Bx-1 && y>Ty && y<By){bitmap.setPixel(x, y, Color.BLACK);}
				
				if (y==Ty && x>Tx && x<Bx){bitmap.setPixel(x, y, Color.LTGRAY);}
				if (y==Ty+1 && x>Tx && x<Bx){bitmap.setPixel(x, y, Color.BLACK);}
				if (y==Ty-1 && x>Tx && x<Bx){bitmap.setPixel(x, y, Color.LTGRAY);}
				
				if (y==By && x>Tx && x<Bx){bitmap.setPixel(x, y, Color.LTGRAY);}
				if (y==By+1 && x>Tx && x<Bx){bitmap.setPixel(x, y, Color.LTGRAY);}
				if (y==By-1 && x>Tx && x<Bx){bitmap.setPixel(x, y, Color.BLACK);}
				}
		return bitmap;
	}

	/**
	 * Scales each pixel's red, green and blue by the given factors and keeps alpha, writing into a
	 * new bitmap. Factors from 0 to 1 keep channels within 0..255: red 200 with a factor of 0.5
	 * becomes 100.
	 */
	public static Bitmap doColorFilter(Bitmap src, double red, double green, double blue) {
		    // image size
		    int width = src.getWidth();
		    int height = src.getHeight();

		    // create output bitmap
		    Bitmap bmOut = Bitmap.createBitmap(width, height, src.getConfig());
		    // pixel information
		    int R, G, B;
		    int pixel;

		    // for each row
		    for (int x = 0; x < width; ++x) {
		        // for each column
		        for (int y = 0; y < height; ++y) {
		            // get pixel color
		            pixel = src.getPixel(x, y);
		            R = Color.red(pixel);
		            G = Color.green(pixel);
		            B = Color.blue(pixel);
		            // apply filtering on each channel R, G, B
		            
		            int A=Color.alpha(pixel);
		            R = (int)(R*red);
		            G = (int)(G*green);
		            B = (int)(B*blue);
		            // set new pixel color to output image
		            bmOut.setPixel(x, y, Color.argb(A,R,G,B));
		        }
		    }

		    // return final image
		    return bmOut;
		}

	/**
	 * Picks the like icon. When liked: if the theme's custom_like flag is set, its liked drawable
	 * is used as is; otherwise the drawable is tinted with the like color. When not liked: the
	 * empty icon when the count is 0, the filled one otherwise, both tinted with the wall color.
	 */
	public static Drawable getLikeDraw(Activity _Activity,Boolean user_likes,int like_count) {
		Drawable like;
		
		if (user_likes) {
			if (_Activity.getResources().getBoolean(lib.getIntFromTheme(_Activity, R.attr.custom_like)))
			like=_Activity.getResources().getDrawable(lib.getIntFromTheme(_Activity, R.attr.button_like_liked));
			else 
			like=lib.applyColorFilter(_Activity, lib.getIntFromTheme(_Activity, R.attr.button_like_liked), lib._ATTR_LIKE_COLOR);	}
        else {
        	if (like_count==0)
        	like=lib.applyColorFilter(_Activity, lib.getIntFromTheme(_Activity, R.attr.button_like_empty), lib._ATTR_WALL_ITEM);
        	else
        	like=lib.applyColorFilter(_Activity, lib.getIntFromTheme(_Activity, R.attr.button_like_on), lib._ATTR_WALL_ITEM);
        }
		return like;
	}

	/**
	 * Action popup placed at the anchor view's screen position. x is 5dp left of the anchor. y is
	 * 6dp up, plus 24dp further up on phones or 6dp down elsewhere, so at density 2 on a phone it
	 * sits 60px above the anchor's top. The width is the big avatar width plus 10dp.
	 */
	public static void showUserActionDialog(final FragmentActivity activity,final User CU,View v,final Integer friend_state, Runnable notyfiList) {
		View vi=LayoutInflater.from(activity).inflate(R.layout.menu_user_action, null);
		final Dialog dialog=GetCenterDialog(activity, true, 0);
		
		dialog.setContentView(vi);
		int[] i=new int[2];
		v.getLocationOnScreen((int[]) i);
		
		LayoutParams lp=dialog.getWindow().getAttributes();
		Boolean smart = activity.getResources().getBoolean(R.bool.smartfone);
		Resources r=activity.getResources();
		lp.gravity=Gravity.TOP+Gravity.LEFT;
		lp.x=i[0]-DPtoPixel(activity, 5);
		lp.y=i[1]-DPtoPixel(activity, 6)+DPtoPixel(activity,(smart)?-24:6);
		lp.width=r.getDimensionPixelSize(R.dimen.profile_big_ava_w)+DPtoPixel(activity, 10);
		
		final AQuery aq=new AQuery(vi);
		final View.OnClickListener add=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMainScreen.AddToFriend(CU.uid);
				dialog.dismiss();
			}
		};
		
		final View.OnClickListener remove=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMainScreen.RemoveFriend(CU.uid);
				dialog.dismiss();
			}
		};
		
		
		aq.id(R.id.add_or_remove).text("");
		// friend_state 0 and 2 offer add, 1 hides the button, and 3 offers delete. A null state
		// leaves the label empty and the button unbound.
		if (friend_state!=null){
		if (friend_state==0)
		{
			aq.id(R.id.add_or_remove).text(R.string.friend_add);
			aq.id(R.id.add_or_remove).clicked(add);
		}
		if (friend_state==1) 
			aq.id(R.id.add_or_remove).gone();
			if (friend_state==2) 
			{
				aq.id(R.id.add_or_remove).text(R.string.friend_add);
				aq.id(R.id.add_or_remove).clicked(add);
			}
			if (friend_state==3)
			{
				aq.id(R.id.add_or_remove).text(R.string.friend_delete);
				aq.id(R.id.add_or_remove).clicked(remove);
			}}
		aq.id(R.id.copyLink).text(R.string.post_copy);
		aq.id(R.id.copyLink).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(activity, activity.getResources().getString(R.string.post_copy_done), Toast.LENGTH_LONG).show();
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); 
				String after;
				if (CU.domain!=null && CU.domain.length()!=0)
					after=CU.domain; else after="id"+CU.uid;
				// Copies the profile link built from the user's short name, or from "id" plus uid
				// when there is none.
				ClipData clip = ClipData.newPlainText("Message", "http://vk.com/"+after);
				clipboard.setPrimaryClip(clip);
				dialog.dismiss();
			}
		});
		
		
		// On one's own profile the same slots become clear wall and edit profile, and the online
		// and offline watch toggles are hidden.
		if (Constants._account.getID(activity).equals(CU.uid)){
			aq.id(R.id.add_or_remove).text(activity.getString(R.string.clear_wall));
			aq.id(R.id.add_or_remove).clicked(removeWall(activity, CU.uid, dialog, notyfiList));
			aq.id(R.id.online_check).gone();
			aq.id(R.id.offline_check).gone();
			
			aq.id(R.id.copyLink).text(activity.getString(R.string.edit));
			aq.id(R.id.copyLink).clicked(ProfileEdit(activity, dialog));
		}
		final CheckBox online= aq.id(R.id.online_check).getCheckBox();
		online.setText(activity.getString(R.string.Online_user_noty));
		// The two checkboxes add or remove the user in OnlineManager's lists. The boolean picks
		// the online list (true) or the offline list (false).
		online.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
				OnlineManager.addToList(activity, CU,true);
				else OnlineManager.removeFromList(activity, CU,true);
			}
		});
		final CheckBox offline= aq.id(R.id.offline_check).getCheckBox();
		offline.setText(activity.getString(R.string.Offline_user_noty));
		offline.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
				OnlineManager.addToList(activity, CU,false);
				else OnlineManager.removeFromList(activity, CU,false);
					
			}
		});
		dialog.getWindow().setAttributes(lp);
		dialog.show();
		
	}

	/**
	 * Edit-profile flow. A worker fetches the account info into the listener's field CU and, when
	 * a partner id is set, that partner's profile into RELAT. The form is then built on the UI
	 * thread. The same two fields are read and written by the form's callbacks and by the save
	 * thread.
	 */
	private static OnClickListener ProfileEdit(final FragmentActivity activity,final Dialog d) {
		return new OnClickListener() {
			User CU=null;
			User RELAT=null;
			@Override
			public void onClick(View v) {
				d.dismiss();
				final ProgressDialog pd=ProgressDialog.show(activity, "Получение данных пользователя", activity.getString(R.string.please_wait), true);
				pd.show();
 				final Runnable run_dialog=new Runnable() {
					@Override
					public void run() {
						final Dialog dialog=GetRightDialog(activity, false,0);
						dialog.setContentView(R.layout.dialog_profile_edit);
						View vi=dialog.findViewById(R.id.root);
						final AQuery aq=new AQuery(vi);
						aq.id(R.id.first_name).text(CU.first_name);
						aq.id(R.id.last_name).text(CU.last_name);
						aq.id(R.id.maiden_name_lay).gone();
						// Sex codes: 1 female (which also reveals the maiden name row), 2 male, 0
						// not set.
						if (CU.sex==1){ aq.id(R.id.maiden_name_lay).visible();aq.id(R.id.female).checked(true);}
						if (CU.sex==2) aq.id(R.id.male).checked(true);
						if (CU.sex==0) aq.id(R.id.no).checked(true);
						aq.id(R.id.relation).setSelection(CU.info.relation);
						if (RELAT!=null){
						aq.id(R.id.relation_ava).image(lib.getPhotoFromUser(RELAT),true,true,0,0,null,R.anim.fadein);
						aq.id(R.id.relation_name).text(lib.getNameFromUser(RELAT));
						}
						aq.id(R.id.relation_lay).longClicked(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								aq.id(R.id.relation_ava).image(R.drawable.ic_launcher);
								aq.id(R.id.relation_name).text(activity.getString(R.string.not_set));
								return true;
							}
						});
						aq.id(R.id.relation_lay).clicked(pickUser(activity, new OnUserReturn() {
							@Override
							public void PickedUser(User cu) {
								RELAT=cu;
								aq.id(R.id.relation_ava).image(lib.getPhotoFromUser(RELAT),true,true,0,0,null,R.anim.fadein);
								aq.id(R.id.relation_name).text(lib.getNameFromUser(RELAT));
								CU.info.relation_partner_id=RELAT.uid;
							}
						}));
						aq.id(R.id.bdate).text(CU.birthdate);
						aq.id(R.id.bdate_visibility).setSelection(CU.bdate_visibility);
						aq.id(R.id.bdate_visibility).getSpinner().setOnItemSelectedListener(new OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
									CU.bdate_visibility=position;
							}
							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
						aq.id(R.id. home_town).text(CU.home_town);
						aq.id(R.id.cancel).clicked(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						// Saving copies the form back into CU, then sends it with the partner uid,
						// or null when none was picked. The ok and fail runnables close the
						// progress dialog on the UI thread.
						aq.id(R.id.ok).clicked(new OnClickListener() {
							@Override
							public void onClick(View v) {
								final ProgressDialog pd=ProgressDialog.show(activity, activity.getString(R.string.data_saving), activity.getString(R.string.please_wait), true);
								pd.show();
								CU.first_name=aq.id(R.id.first_name).getText().toString();
								CU.last_name=aq.id(R.id.last_name).getText().toString();
								CU.maiden_name=aq.id(R.id.maiden_name).getText().toString();
								if (aq.id(R.id.no).isChecked())
									CU.sex=0;
								if (aq.id(R.id.female).isChecked())
									CU.sex=1;
								if (aq.id(R.id.male).isChecked())
									CU.sex=2;
									CU.birthdate=aq.id(R.id.bdate).getText().toString();
									CU.home_town=aq.id(R.id.home_town).getText().toString();
									
								final Runnable fail=new Runnable() {
									@Override
									public void run() {
										
										pd.dismiss();
										lib.showAlertDialogOK(activity, "Ошибка", "Произошла ошибка сохранения данных");
									}
								};
								final Runnable ok=new Runnable() {
									@Override
									public void run() {
										pd.dismiss();
										dialog.dismiss();
										lib.showSimpleDialogOK(activity, "Ваши данные успешно сохранены");
									}
								};
								Thread TH=new Thread(){
									public void run() {
										try {
											boolean res=ManagerAPI.api(activity).setAccountInfo(CU, ((RELAT!=null)?Long.valueOf(RELAT.uid):null));
											if (res)
												activity.runOnUiThread(ok);
											else activity.runOnUiThread(fail);
										} catch (Exception e) {
											activity.runOnUiThread(fail);
											e.printStackTrace();
										}
										
										super.run();};};
										TH.setDaemon(true);
										TH.start();
							}
						});
						dialog.show();
					}
				};
				Thread TH=new Thread()
				{
					public void run() {
						try {
							CU=ManagerAPI.api(activity).getAccountInfo();
							// The partner's profile is fetched separately so the form can show
							// their avatar and name. getProfiles takes ids as strings.
							if (CU.info.relation_partner_id!=null)
							{
								ArrayList<String>AS=new ArrayList<String>();
								AS.add(""+CU.info.relation_partner_id);
								ArrayList<User>AU=ManagerAPI.api(activity).getProfiles(AS, null, "");
								RELAT=AU.get(0);
								
							}
							pd.dismiss();
							activity.runOnUiThread(run_dialog);	
						} catch (Exception e) {
							pd.dismiss();
							e.printStackTrace();
						}
						super.run();
					};
				};
				TH.setDaemon(true);
				TH.start();
				
			}
		};
	}

	/**
	 * Returns a listener that opens a friend picker. Friends load in the background, and a tap
	 * hands the user to the OnUserReturn callback and closes the picker. Search filters the
	 * adapter through ula.search, and cancel restores the full list.
	 */
	public static OnClickListener pickUser(final Activity activity,final OnUserReturn retutns) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog=lib.GetCenterDialog(activity, true,0);
				dialog.setContentView(R.layout.dialog_albums_pick);
				final View vi=dialog.findViewById(R.id.root);
				final AQuery aq=new AQuery(vi);
				
				final View loadView1=dialog.findViewById(R.id.dialog_albums_loadindic);
				loadView1.setVisibility(View.VISIBLE);
				final View titleView1=dialog.findViewById(R.id.dialog_album_title_lay);
				titleView1.setVisibility(View.GONE);
				
				final ListView AList1=(ListView)dialog.findViewById(R.id.dialog_album_list);
				final ImageButton Search=(ImageButton) dialog.findViewById(R.id.pick_search);
				Search.setVisibility(View.VISIBLE);
				final Button chatCreate1=(Button) dialog.findViewById(R.id.chat_creator);
				TextView title1=(TextView)dialog.findViewById(R.id.dialog_album_title);
				title1.setText(activity.getString(R.string.home_panel_friends));
				TextView load_title1=(TextView)dialog.findViewById(R.id.picker_title);
				load_title1.setText(activity.getString(R.string.friends_loading));
				
				Thread TH=new Thread(){
					public void run() {
						try {
							final ArrayList<User>AU=ManagerAPI.api(activity).getFriends(0l,null,null);
							if (AU!=null)
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									final user_list_adapter ula=new user_list_adapter(activity, AU,chatCreate1);
									ula.DissableListners();
									AList1.setAdapter(ula);
									AList1.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> parent,	final View view, final int position,	final long id) {
											retutns.PickedUser(AU.get(position));
											 dialog.dismiss();												
										}
									});
									loadView1.setVisibility(View.GONE);
									ShowSearchFriendDialog(aq,Search,ula,AU);
									titleView1.setVisibility(View.VISIBLE);
								}

								private void ShowSearchFriendDialog(final AQuery aq,ImageButton search,final user_list_adapter ula,final ArrayList<User> AU) {
									ImageView cancel=(ImageView) aq.id(R.id.searching_cancel).getView();
									cancel.setImageDrawable(lib.applyColorFilter(activity, lib.getIntFromTheme(activity, R.attr.ic_delete),lib._ATTR_HEADER_ITEM));
									ImageView OK=(ImageView) aq.id(R.id.searching_button).getView();
									OK.setImageDrawable(lib.applyColorFilter(activity, lib.getIntFromTheme(activity, R.attr.ic_search),lib._ATTR_HEADER_ITEM));
									cancel.setVisibility(View.VISIBLE);
									
									
									EditText text_to_search=aq.id(R.id.searching_edit).getEditText();
									text_to_search.setOnEditorActionListener(new OnEditorActionListener() {
										@Override
								        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
								            // Search runs on the keyboard's search or done action,
								            // or on an Enter key-down. An empty query is ignored
								            // but still consumes the action.
								            if (actionId == EditorInfo.IME_ACTION_SEARCH
								                    || actionId == EditorInfo.IME_ACTION_DONE
								                    || event != null && event.getAction() == KeyEvent.ACTION_DOWN
								                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
								            	
								            	String forSearch=aq.id(R.id.searching_edit).getText().toString();
												if (forSearch==null || forSearch.length()==0)
													return true;
												ula.search(forSearch);
								            return true;
								            }else
								            	return false;
								        }
									});
									
									cancel.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											ula.SetAdapterForUpdate(AU);
											aq.id(R.id.dialog_album_title_lay).visible();
											aq.id(R.id.pick_search).visible();
											aq.id(R.id.dialog_searching_lay).gone();
										}
									});
									aq.id(R.id.searching_button).clicked(new OnClickListener() {
										@Override
										public void onClick(View v) {
											String forSearch=aq.id(R.id.searching_edit).getText().toString();
											if (forSearch==null || forSearch.length()==0)
												return;
											ula.search(forSearch);
										}
									});
									search.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											aq.id(R.id.dialog_album_title_lay).gone();
											aq.id(R.id.pick_search).gone();
											aq.id(R.id.dialog_searching_lay).visible();
										}
									});
								}
							});
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (KException e) {
							e.printStackTrace();
						}
						super.run();};};
						TH.setDaemon(true);
						TH.start();
				dialog.show();
			}
		};
	}

	/**
	 * Group action popup, placed and sized like showUserActionDialog. State 0 and 2 offer join, 1
	 * offers leave, and 3 leaves the button as it is; for admins the button becomes clear wall.
	 * notyfiList runs right after the join or leave request is started, not when it finishes.
	 */
	public static void showGroupActionDialog(final FragmentActivity activity,final Group cG,View v,final Integer friend_state, final Runnable notyfiList) {
		View vi=LayoutInflater.from(activity).inflate(R.layout.menu_user_action, null);
		final Dialog dialog=GetCenterDialog(activity, true, 0);
		
		dialog.setContentView(vi);
		int[] i=new int[2];
		v.getLocationOnScreen((int[]) i);
		
		LayoutParams lp=dialog.getWindow().getAttributes();
		Boolean smart = activity.getResources().getBoolean(R.bool.smartfone);
		Resources r=activity.getResources();
		lp.gravity=Gravity.TOP+Gravity.LEFT;
		lp.x=i[0]-DPtoPixel(activity, 5);
		lp.y=i[1]-DPtoPixel(activity, 6)+DPtoPixel(activity,(smart)?-24:6);
		lp.width=r.getDimensionPixelSize(R.dimen.profile_big_ava_w)+DPtoPixel(activity, 10);
		lp.height=ViewGroup.LayoutParams.WRAP_CONTENT;
		
		final AQuery aq=new AQuery(vi);
		final View.OnClickListener add=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Thread TH=new Thread() {
					@Override
					public void run() {
						try {
							ManagerAPI.api(activity).joinGroup(cG.gid, "", "");
						} catch (Exception e) {
							e.printStackTrace();
						}super.run();}};
						TH.setDaemon(true);
						TH.start();
				notyfiList.run();
				dialog.dismiss();
			}
		};
		
		final View.OnClickListener remove=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Thread TH=new Thread() {
					@Override
					public void run() {
						try {
							ManagerAPI.api(activity).leaveGroup(cG.gid);
						} catch (Exception e) {
							e.printStackTrace();
						}super.run();}};
						TH.setDaemon(true);
						TH.start();
				notyfiList.run();
				dialog.dismiss();
			}
		};
		
		if (friend_state==0)
		{
			aq.id(R.id.add_or_remove).text(R.string.g_group_state_add);
			aq.id(R.id.add_or_remove).clicked(add);
		}
		if (friend_state==1) 
		{
			aq.id(R.id.add_or_remove).text(R.string.g_group_state_leave);
			aq.id(R.id.add_or_remove).clicked(remove);
		}
			if (friend_state==2) 
			{
				aq.id(R.id.add_or_remove).text(R.string.g_group_state_add);
				aq.id(R.id.add_or_remove).clicked(add);
			}
			if (friend_state==3)
			{
			}
			if (cG.is_admin)
			{
				aq.id(R.id.add_or_remove).text(activity.getString(R.string.clear_wall));
				// The group's wall owner id is negative, which removeWall uses to pick the group
				// variant of its choices.
				aq.id(R.id.add_or_remove).clicked(removeWall(activity, -cG.gid, dialog, notyfiList));
			}
		aq.id(R.id.copyLink).text(R.string.post_copy);
		aq.id(R.id.copyLink).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(activity, activity.getResources().getString(R.string.post_copy_done), Toast.LENGTH_LONG).show();
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); 
				// Group links use "club" plus the group id.
				String after="club"+cG.gid;
				ClipData clip = ClipData.newPlainText("Message", "http://vk.com/"+after);
				clipboard.setPrimaryClip(clip);
				dialog.dismiss();
			}
		});
		
		aq.id(R.id.offline_check).gone();
		aq.id(R.id.online_check).gone();
		
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}

	/**
	 * Returns a listener that clears a wall. A choice list, in its group or user variant according
	 * to the sign of id, selects which posts: item 1 sends "owner", item 2 "others", and any other
	 * item null. Removal then runs in two phases on a worker: collect every post id, then delete
	 * them one by one with progress.
	 */
	@SuppressWarnings("deprecation")
	private static OnClickListener removeWall(final FragmentActivity activity,final Long id,final Dialog dialog, final Runnable notyfiList) {
		
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.what_post_to_delete))
			       .setItems((id<0)?R.array.groups_wall_remove:R.array.user_wall_remove, new DialogInterface.OnClickListener() {
			    	   // Set by the cancel button on the UI thread and checked by the worker after
			    	   // each page and each deletion; volatile makes the write visible.
			    	   volatile Boolean stop=false;
			           public void onClick(DialogInterface dialog, int which) {
			        	   	String what=null;
			               switch (which){
			               case 1: what="owner" ;break;
			               case 2: what="others" ;break;
			               default: break;
			               }
			               ShowRemoveDialog(what);
			               dialog.dismiss();
			           }
						private void ShowRemoveDialog(final String what) {
							final Dialog d=lib.GetRightDialog(activity, false, 0);
							// Closing the progress dialog refreshes the caller's list. The
							// listener is removed when a cancel lands during collection, and after
							// success, because notyfiList is then called directly.
							d.setOnDismissListener(new OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									activity.runOnUiThread(notyfiList);
								}
							});
							d.setContentView(R.layout.dialog_clear_wall);
							TextView Title=(TextView) d.findViewById(R.id.wall_clear_title);
							Title.setText(activity.getString(R.string.remove_posts_in_progress));
							final TextView txt=(TextView) d.findViewById(R.id.wall_clear_status);
							txt.setText(activity.getString(R.string.preparing));
							final ProgressBar pb=(ProgressBar) d.findViewById(R.id.wall_clear_progress);

							final Button cancel=(Button) d.findViewById(R.id.wall_clear_cancel);
							cancel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									stop=true;
								}
							});
							pb.setIndeterminate(true);
							d.show();
							Thread Th=new Thread(){
								public void run() {
									try {
										int count=0;
										final ArrayList<Long> post_ids=new ArrayList<Long>();
										int prev_count;
										// Pages through the wall 100 posts at a time, with the
										// running count as the offset and a 200ms pause between
										// pages, until a page adds nothing. With 230 posts the
										// counts go 100, 200, 230, 230.
										do{
											prev_count=count;
											ArrayList<WallMessage> Al=ManagerAPI.api(activity).getWallMessagesOnly(id, 100,count,what);
											for (int i=0;i<Al.size();i++)
												post_ids.add(Al.get(i).id);
											count+=Al.size();
											Thread.currentThread().sleep(200);
											Log.v("",""+count);
											final int cnt=count;
											if (stop)
											{
												activity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														d.setOnDismissListener(null);
														d.dismiss();
														lib.showSimpleDialogOK(activity, activity.getString(R.string.post_removing_has_been_cancel));
													}
												});
												return;
											}
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													txt.setText(String.format(activity.getString(R.string.prepare_to_post_del), cnt));											
												}
											});
										}while(prev_count!=count);
										final int cnt=count;
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												txt.setText(activity.getString(R.string.posts_del_start));	
												pb.setIndeterminate(false);
												pb.setMax(cnt);
												pb.setProgress(0);
											}
										});
										
										for (int i=0;i<post_ids.size();i++){
											ManagerAPI.api(activity).deleteWallPost(id,post_ids.get(i));
											// Each deletion waits 450 ms plus a random 0 to 399
											// ms, so 450 to 849 ms in all.
											Thread.currentThread().sleep(450+new Random().nextInt(400));
											final int ii=i+1;
											if (stop)
											{
												activity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														d.dismiss();
														lib.showSimpleDialogOK(activity, activity.getString(R.string.post_removing_has_been_cancel));
													}
												});
												return;
											}
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													txt.setText(String.format(activity.getString(R.string.remove_current_wall_post), ii));
													pb.setProgress(ii);
												}
											});
									
										}
										
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												notyfiList.run();
												d.setOnDismissListener(null);
												cancel.setText(activity.getString(R.string.Ok));
												cancel.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(View v) {
														d.dismiss();
													}
												});
											}
										});
										
										
									} catch (final Exception e) {
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												d.dismiss();
												lib.showSimpleDialogOK(activity, activity.getString(R.string.error_post_del));
											}
										});
										e.printStackTrace();
									}
									super.run();};};
							Th.setDaemon(true);
							Th.start();
						}});
			   AlertDialog di=builder.create();
			   di.show();
			}
		};
	}

	/**
	 * Error placeholder: errorCode is a string resource shown as the message, the icons are tinted
	 * with the wall color, and the retry button gets the caller's listener. Returns null without
	 * an activity.
	 */
	public static View getEmptyView(Activity activity, int errorCode,OnClickListener click) {
		
		if (activity==null) return null;
		View vi= LayoutInflater.from(activity).inflate(R.layout.ups_empty_view, null);
		AQuery aq=new AQuery(vi);
		aq.id(R.id.e_text).text(errorCode);
		aq.id(R.id.e_ico).image(lib.applyColorFilter(activity, android.R.drawable.ic_dialog_alert, lib._ATTR_WALL_ITEM));
		Drawable left=lib.applyColorFilter(activity, android.R.drawable.stat_notify_sync, lib._ATTR_WALL_ITEM);
		aq.id(R.id.e_button).getButton().setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
		aq.id(R.id.e_button).text(R.string.repeat);
		aq.id(R.id.e_button).clicked(click);
		return vi;
	}

	/**
	 * Emoji and sticker picker shown above the edit field, at its screen x minus 5dp and its y
	 * minus the emoji_h height. A non-null uid enables stickers, whose stores load in the
	 * background before the pager appears. The keyboard is hidden first, which needs a focused
	 * view.
	 */
	public static void showEmojiDialog(final FragmentActivity activity,final EditText edit,final Long uid,final emojiSend sender) {
		if (activity==null || edit==null) return;
		
		int[] i=new int[2];
		edit.getLocationOnScreen((int[]) i);
		
		final boolean ShowStikers=(uid==null)?false:true;
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(
			    Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		if (ShowStikers){
			final Dialog dialog=GetTopSearchDialog(activity, true);
			dialog.setContentView(R.layout.fragment_emoji);
			
			dialog.findViewById(R.id.slide_wait).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.slide_lay).setVisibility(View.GONE);
			final LayoutParams lp=dialog.getWindow().getAttributes();
			lp.width=LayoutParams.WRAP_CONTENT;
			float h=activity.getResources().getDimension(R.dimen.emoji_h);
			Resources r=activity.getResources();
			lp.gravity=Gravity.TOP+Gravity.LEFT;
			lp.x=i[0]-DPtoPixel(activity, 5);
			lp.y=(int) (i[1]-h);
			
			dialog.show();
			Thread TH=new Thread(){
				public void run() {
					try {
						final ArrayList<stickersList> ASL=ManagerAPI.api(activity).getStores();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int[] i=new int[2];
								edit.getLocationOnScreen((int[]) i);
								dialog.findViewById(R.id.slide_wait).setVisibility(View.GONE);
								dialog.findViewById(R.id.slide_lay).setVisibility(View.VISIBLE);
								final ViewPager mViewPager = (ViewPager) dialog.findViewById(R.id.viewpager);
								// Sticker taps close the picker, record the sticker as recently
								// used and notify emojiWillPreSend, then send on a worker when uid
								// is positive. emojiWillSend runs on the UI thread. emojiError
								// runs on the worker, after an alert for unavailable stickers.
								OnClickCallBack mClicker = new OnClickCallBack() {
									@Override
									public void ClickedBack(final int smileID) {
										dialog.dismiss();
										SamplePagerAdapter.addPopSmile(activity, "s"+smileID);
										sender.emojiWillPreSend(smileID);
										Thread TH=new Thread(){
											@Override
											public void run() {
												try {
													if (uid.longValue()>0)
													ManagerAPI.api(activity).SendSticker(smileID, uid,null);
													activity.runOnUiThread(new Runnable() {
														
														@Override
														public void run() {
															sender.emojiWillSend();														
														}
													});
												} catch (Exception e) {
													if (e==null) return;
													e.printStackTrace();
													if (e.getMessage()==null) return;
													if (e.getMessage().contains("this sticker is not available"))
													{
														activity.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																lib.showAlertDialogOK(activity, "Ошибка отправки", "Стикеры не доступны");
															}
														});
													}
													sender.emojiError(e.getMessage());
												}
												super.run();};};
												TH.setDaemon(true);
												TH.start();
												}
									
									@Override
									public void ClickedBack(String smileKey,String smileText) {
										SamplePagerAdapter.addPopSmile(activity, smileKey);
													int start=edit.getSelectionStart();
													
													String s=" "+smileText;
													Editable text=edit.getText();
													text.insert(start, s);
													String finaltext=text.toString();
													edit.setText(lib.smileText(activity, finaltext, null)) ;
													edit.setSelection(s.length()+start);
												}
								};
								mViewPager.setAdapter(new SamplePagerAdapter(activity, ASL,mClicker));
								
								
								// Tab indicator colors are read by tab index, so the list needs at
								// least as many entries as there are tabs.
								final ArrayList<Integer> AI=new ArrayList<Integer>();
								mViewPager.setCurrentItem(ASL.size());
									AI.add(Color.rgb(255, 165, 0));
									AI.add(Color.LTGRAY);
									AI.add(Color.RED);
									AI.add(Color.YELLOW);
									AI.add(Color.WHITE);
									AI.add(Color.GREEN);
									AI.add(Color.GRAY);
									AI.add(Color.BLUE);
									AI.add(Color.BLACK);
									AI.add(Color.WHITE);
									AI.add(Color.GREEN);
									AI.add(Color.GRAY);
									AI.add(Color.BLUE);
									AI.add(Color.BLACK);
							
								
								SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) dialog.findViewById(R.id.sliding_tabs);
								mSlidingTabLayout.setViewPager(mViewPager);
								
								mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
									@Override 
									public int getIndicatorColor(int position) {
										return AI.get(position);
									}
									@Override	
									public int getDividerColor(int position) {
										return activity.getResources().getColor(lib.getIntFromTheme(activity,R.attr.default_text_color));
									}
								});
							
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					super.run();
				};
			};
			TH.setDaemon(true);
			TH.start();
		}else{
		final Dialog dialog=GetTopSearchDialog(activity, true);
		dialog.setContentView(R.layout.fragment_emoji);
		final LayoutParams lp=dialog.getWindow().getAttributes();
		lp.width=LayoutParams.WRAP_CONTENT;
		float h=activity.getResources().getDimension(R.dimen.emoji_h);
		Resources r=activity.getResources();
		lp.gravity=Gravity.TOP+Gravity.LEFT;
		lp.x=i[0]-DPtoPixel(activity, 5);
		lp.y=(int) (i[1]-h);
		final ViewPager mViewPager = (ViewPager) dialog.findViewById(R.id.viewpager);
		OnClickCallBack mClicker = new OnClickCallBack() {
			@Override
			public void ClickedBack(final int smileID) {
				SamplePagerAdapter.addPopSmile(activity, "s"+smileID);
				dialog.dismiss();
				sender.emojiWillPreSend(smileID);
				Thread TH=new Thread(){
					@Override
					public void run() {
						try {
							if (uid.longValue()>0)
								ManagerAPI.api(activity).SendSticker(smileID, uid,null);
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										sender.emojiWillSend();
										
									}
								});
							
						} catch (Exception e) {
							e.printStackTrace();
							if (e.getMessage().contains("this sticker is not available"))
							{
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										lib.showAlertDialogOK(activity, "Ошибка отправки", "Стикеры не доступны");
									}
								});
							}
							sender.emojiError(e.getMessage());
						}
						super.run();};};
						TH.setDaemon(true);
						TH.start();
								
			}
			@Override
			public void ClickedBack(String smileKey,String smileText) {
				SamplePagerAdapter.addPopSmile(activity, smileKey);
							int start=edit.getSelectionStart();
							String s=" "+smileText;
							Editable text=edit.getText();
							text.insert(start, s);
							String finaltext=text.toString();
							edit.setText(lib.smileText(activity, finaltext, null)) ;
							edit.setSelection(s.length()+start);
						}
		};
		mViewPager.setAdapter(new SamplePagerAdapter(activity, null,mClicker));
		if (ShowStikers)
		mViewPager.setCurrentItem(4);
		
		final ArrayList<Integer> AI=new ArrayList<Integer>();
		if (ShowStikers){
			AI.add(Color.rgb(255, 165, 0));
			AI.add(Color.LTGRAY);
			AI.add(Color.RED);
			AI.add(Color.YELLOW);
			AI.add(Color.WHITE);
			AI.add(Color.GREEN);
			AI.add(Color.GRAY);
			AI.add(Color.BLUE);
			AI.add(Color.BLACK);}
			else{
			AI.add(Color.WHITE);
			AI.add(Color.GREEN);
			AI.add(Color.GRAY);
			AI.add(Color.BLUE);
			AI.add(Color.BLACK);
			}
		SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) dialog.findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setViewPager(mViewPager);
		
		mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override 
			public int getIndicatorColor(int position) {
				return AI.get(position);
				}
			@Override	
			public int getDividerColor(int position) {
				return activity.getResources().getColor(lib.getIntFromTheme(activity,R.attr.default_text_color));
			}
		});
				dialog.show();
		}
	}
	/**
	 * Callbacks for a sticker send: emojiWillPreSend before the request, emojiWillSend after it on
	 * the UI thread, and emojiError with the exception message.
	 */
	public static interface emojiSend{
		public abstract void emojiError(String Message);
		public abstract void emojiWillPreSend(int ssID);
		public abstract void emojiWillSend();
	}

	/**
	 * Adds the Serializable marker to SpannableStringBuilder without adding fields; smileText
	 * returns this type.
	 */
	public static class SpannableStringBuilderSer extends SpannableStringBuilder implements Serializable{
	
	}

	/**
	 * List listener that moves the bottom bar along with the top bar, using the same position
	 * estimate and thresholds as the two-argument list version.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static void setOnScroll(PullToRefreshListView dialogList,final ActiveTopBar ATopBar, final ActiveBottomBar abBar) {
		dialogList.setOnGenericMotionListener(new OnGenericMotionListener() {
			
			@Override
			public boolean onGenericMotion(View v, MotionEvent event) {
				Log.v("", "EVENT!!!");
				return false;
			}
		});
		dialogList.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int mLastScroll=0;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (view.getChildCount() != 0) {
					View c = view.getChildAt(0);
					int scrolly=(-c.getTop() + view.getFirstVisiblePosition() * c.getHeight());
					   
					if (firstVisibleItem==0)
					{
						if (abBar!=null)
						abBar.MakeMax();
						ATopBar.MakeMax();
						ATopBar.ShowFull();
						mLastScroll=scrolly;
					}
					
					if (mLastScroll>scrolly)
					{
						if (abBar!=null)
						abBar.MakeMax();
						ATopBar.MakeMax();
					}
					else
					if (mLastScroll<scrolly)
					{
						if (abBar!=null)
						abBar.MakeMin();
						ATopBar.MakeMin();
						ATopBar.ShowSmall();
					}
					mLastScroll=scrolly;
				}
			}
		});
	}

	/**
	 * Grid counterpart that also drives the optional bottom bar.
	 */
	public static void setOnScroll(PullToRefreshGridView dialogList,final ActiveTopBar ATopBar, final ActiveBottomBar abBar) {
		dialogList.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int mLastScroll=0;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (view.getChildCount() != 0) {
					View c = view.getChildAt(0);
					int scrolly=(-c.getTop() + view.getFirstVisiblePosition() * c.getHeight());
					   
					if (firstVisibleItem==0)
					{
						if (abBar!=null)
							abBar.MakeMax();
						ATopBar.MakeMax();
						ATopBar.ShowFull();
						mLastScroll=scrolly;
					}
					
					if (mLastScroll>scrolly)
					{
						ATopBar.MakeMax();
						if (abBar!=null)
							abBar.MakeMax();
					}
					else
					if (mLastScroll<scrolly)
					{
						if (abBar!=null)
							abBar.MakeMin();
						ATopBar.MakeMin();
						ATopBar.ShowSmall();
					}
					mLastScroll=scrolly;
				}
			}
		});
		
	
	}

	/**
	 * Replaces the login and auth fragments, when present, with the settings fragment in the
	 * container, all in one transaction; commit runs it asynchronously.
	 */
	public static void showSettingsDialog(FragmentActivity activity,final Drawable profileDraw,final View.OnClickListener skip) {
		FragmentManager fm = activity.getSupportFragmentManager(); 	
		FragmentTransaction ft = fm.beginTransaction();
		if (fm.findFragmentByTag("login")!=null)
		ft.remove((Fragment) (fm.findFragmentByTag("login"))); 
		if (fm.findFragmentByTag("auth")!=null)
		ft.remove((Fragment) (fm.findFragmentByTag("auth")));
		
		SettingMainFragment SF = SettingMainFragment.newInstance(profileDraw, skip);
		ft.add(R.id.container, SF);
		ft.commit();
	}

	/**
	 * Rescales a bitmap drawable to a 48dp square and tints it by multiplying with color. The
	 * image must be a BitmapDrawable, or the cast throws.
	 */
	public static Drawable resize(Activity activity, Drawable image, int color, int sizepx) {
		image.clearColorFilter();
		Bitmap b = ((BitmapDrawable)image).getBitmap();
		
		int size=DPtoPixel(activity, 48);
		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, size, size, true);  
		Drawable d=new BitmapDrawable(bitmapResized);
		d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		return d;
	}
	
	/**
	 * Group picker. AdminGroups true uses the two-argument getUserGroups call with a null filter,
	 * and false uses the one-argument call. A tap hands the group to the OnGroupReturn callback
	 * and closes the dialog. AdminGroups must not be null.
	 */
	public static void pickGroup(final Activity _Activity,final OnGroupReturn retutns, final Boolean AdminGroups) {
		final Dialog dialog=GetCenterDialog(_Activity, true,0);
		
		dialog.setContentView(R.layout.dialog_albums_pick);
		View vi=dialog.findViewById(R.id.root);
		new AQuery(vi);
		 			
		final View loadView1=dialog.findViewById(R.id.dialog_albums_loadindic);
		loadView1.setVisibility(View.VISIBLE);
		final View titleView1=dialog.findViewById(R.id.dialog_album_title_lay);
		titleView1.setVisibility(View.GONE);
		
		final ListView AList1=(ListView)dialog.findViewById(R.id.dialog_album_list);
		ImageButton Search=(ImageButton) dialog.findViewById(R.id.pick_search);
		Search.setVisibility(View.GONE);
		Button chatCreate1=(Button) dialog.findViewById(R.id.chat_creator);
		TextView title1=(TextView)dialog.findViewById(R.id.dialog_album_title);
		title1.setText(_Activity.getString(R.string.group_head));
		TextView load_title1=(TextView)dialog.findViewById(R.id.picker_title);
		load_title1.setText(_Activity.getString(R.string.group_loading));
		
		Thread TH=new Thread(){
			public void run() {
				try {
					final ArrayList<Group>AGA;
					if (AdminGroups)
						AGA=ManagerAPI.api(_Activity).getUserGroups(Constants._account.getID(_Activity),null);
					else
						AGA=ManagerAPI.api(_Activity).getUserGroups(Constants._account.getID(_Activity));
					final ArrayList<Group> list = AGA;
					_Activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							GridFriendAdapter ula=new GridFriendAdapter(_Activity, null, list);
							ula.dissListners();
							AList1.setAdapter(ula);
							AList1.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,	final View view, final int position,	final long id) {
									retutns.PickedGroup(list.get(position));
									 dialog.dismiss();												
								}
							});
							loadView1.setVisibility(View.GONE);
							titleView1.setVisibility(View.VISIBLE);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.run();};};
				TH.setDaemon(true);
				TH.start();
		dialog.show();
	}

	
	/**
	 * Crops a bitmap to a circle. A filled circle of radius width/2 is drawn at the center of a
	 * transparent ARGB_8888 canvas, then SRC_IN keeps the source only where the circle is. A
	 * 100×150 bitmap gets a radius-50 circle centered at (50, 75). Null input returns null.
	 */
	public	static Bitmap getCroppedBitmap(Bitmap bitmap) {
    	long st=System.currentTimeMillis();
        if (bitmap==null) return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        long en=System.currentTimeMillis();
        long l=en-st;
       
        
        return output;
    }

	/**
	 * Caches the last news feed per account in preferences. Each key is NEWS_HISTORY plus the
	 * account id plus a suffix for users, groups, items, the next-page marker or the offset.
	 */
	public static class HistorySaver{

		private static final String NEWS_HISTORY = "UserNews_NEWS_HISTORY";
		private static final String GROUPS_ARRAY = "groups_array";
		private static final String USER_ARRAY = "users_array";
		private static final String NEWS_ARRAY = "news_array";
		private static final String NEWS_FROM = "news_from";
		private static final String NEWS_OFFSET = "news_offset";

		/**
		 * Rebuilds the cached feed along with its uid and gid lookup maps. Any exception returns
		 * null, including a missing saved offset, which fails to unbox. A feed with no items also
		 * returns null.
		 */
		public static Newsfeed getNewsHistory(FragmentActivity activity) {
	  		String key = NEWS_HISTORY+Constants._account.getID(activity);
			Newsfeed gnf=new Newsfeed();
			try {
				gnf.profiles=offline_worker.getOfflineUserList(activity, key+USER_ARRAY);
				gnf.groups=offline_worker.getOfflineGroupList(activity, key+GROUPS_ARRAY);
				gnf.items=offline_worker.getNewsFeed(activity, key+NEWS_ARRAY);
				gnf.news_from=Settings.getStringFromPref(activity, key+NEWS_FROM);
				gnf.news_offset=Settings.getIntFromPref(activity, key+NEWS_OFFSET)+0;
				
				for (int i=0;i<gnf.profiles.size();i++){
					gnf.mapUser.put(gnf.profiles.get(i).uid, gnf.profiles.get(i));
				}
				for (int i=0;i<gnf.groups.size();i++){
					gnf.mapGroup.put(gnf.groups.get(i).gid, gnf.groups.get(i));
				}
				
				} 
			catch (Exception e) {
				
				
				e.printStackTrace();
				return null;
			}
			if (gnf.items.size()==0) gnf=null;
			return gnf;
		}

		/**
		 * Writes the users and groups, then the next-page marker when it is non-null, then the
		 * offset when it is not -1 (cast to int), and finally the items. Returns false without
		 * writing for a null activity, feed or item list, and true otherwise.
		 */
		public static boolean SaveNewsHistory(FragmentActivity activity,Newsfeed feed) {
			boolean RETURN=false;
			if (activity==null || feed==null || feed.items==null) return RETURN;
			String key = NEWS_HISTORY+Constants._account.getID(activity);
			ArrayList<Group> ToSaveGroup = feed.groups;
			ArrayList<User> UsersToSave = feed.profiles;
			String news_from = feed.news_from;
			long news_offset = feed.news_offset;
			offline_worker.saveUserArray(activity, UsersToSave, key+USER_ARRAY);
			offline_worker.saveGroupArray(activity, ToSaveGroup, key+GROUPS_ARRAY);
			if (news_from!=null)	
				Settings.setStringFromPref(activity, key+NEWS_FROM, news_from);
			if (news_offset!=-1)
				Settings.setIntFromPref(activity, key+NEWS_OFFSET, (int) news_offset);
			offline_worker.saveNewsFeed(activity, key+NEWS_ARRAY, feed.items);
			RETURN=true;
			Log.e("", "История новостей сохранена");
			return RETURN;
		}
		
	}

	
}
