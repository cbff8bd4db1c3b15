package com.sydatec.vk.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.mifril.PlayerActivity;
import com.sydatec.vk.adapters.Tracklist_adapter;
import com.sydatec.vk.adapters.poll_adapter;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.fragmenst.FragmentDocs;
import com.sydatec.vk.fragmenst.FragmentSingleWallItem;
import com.sydatec.vk.miro.ActivityMainScreen;
import com.sydatec.vk.miro.PhotoActivity;
import com.sydatec.vk.miro.VideoActivity;
import com.sydatec.vk.service.AudioService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Album;
import vk.api.Attachment;
import vk.api.Audio;
import vk.api.Document;
import vk.api.KException;
import vk.api.Link;
import vk.api.Message;
import vk.api.Photo;
import vk.api.Sticker;
import vk.api.User;
import vk.api.Video;
import vk.api.VkPoll;
import vk.api.VkPollAnswer;
import vk.api.WallMessage;

/**
 * The context must be an Activity, because init casts it to read display metrics; the setters also
 * cast the activity they receive to FragmentActivity.
 */
@SuppressLint("JavascriptInterface")
public class attachment_photo extends TableLayout {
	/**
	 * Activity from the last setImages, setPhotoTag or setAddedPhotos call; it starts activities,
	 * builds dialogs and receives runOnUiThread work, so the fillers expect it to be set.
	 */
	public  Activity _cActivity;
	/**
	 * Per-type buckets, each created lazily by setImages on the first matching attachment and only
	 * cleared by reset, never set back to null; a null list means that kind has not appeared since
	 * construction.
	 */
	private ArrayList<Photo> Photos = null;
	private ArrayList<Attachment> VideoAndAlbums = null;
	private ArrayList<Attachment> OtherAttach = null;
	private ArrayList<Document> Docs = null;
	private ArrayList<VkPoll> Polls = null;
	private ArrayList<Audio> AudioArray = null;
	private ArrayList<Message> messages = null;
	/**
	 * Only one sticker is kept; a later sticker attachment replaces an earlier one.
	 */
	private Sticker sick = null;
	/**
	 * Chooses the larger wall sizing in ReplaceOnePhoto and FIT_CENTER over CENTER_INSIDE in
	 * ReplaceImage; it starts true, but reset sets it false, so a reused view needs IsWall again.
	 */
	private boolean 		isWall = true;
	private boolean IRegPlay = false;
	private ScaleType 		GlobalScale = ScaleType.CENTER_CROP;
	/**
	 * When false, photo, video and poll tiles get no click handlers and the doc layout helper
	 * receives false; reset does not restore it.
	 */
	private boolean			EnabledListners = true;
	/**
	 * Divisor for video, sticker and grid heights; read from the ScaleFactor string resource in
	 * init and overridable through SetScale.
	 */
	float scaleFactor = 1.0f;
	/**
	 * When true, video and album tiles use half the base height instead of 0.75*H/scaleFactor.
	 */
	private boolean supersmall = false;
	/**
	 * When false, ShowTable skips video and album tiles entirely.
	 */
	private boolean VideoReplace = true;
	private ImageView currentAudioPlayButton = null;
	public attachment_photo(Context context) {
		super(context);
		init();
	}

	public attachment_photo(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public void SetScale(float scale){
		this.scaleFactor = scale;
	}
	/**
	 * Screen size in pixels, taken in init and refreshed by ShowTable; it caps single-photo sizes
	 * and gives the width available to photo rows and stickers.
	 */
	private int workWidth = 0;
	private int workHeight = 0;
	/**
	 * Inflates static_attach_lay straight into this view, so every slot the fillers look up is a
	 * child of it, and starts hidden until something is filled.
	 */
	private void init() {
		setOrientation(VERTICAL);
	     LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	  
	     this.setLayoutParams(lp);
	     /**
	      *  Inflate the view from the layout resource.
	      */
	     LayoutInflater inflater = LayoutInflater.from( getContext() );
	  
	     inflater.inflate(R.layout.static_attach_lay, this, true);
	     this.setVisibility(View.GONE);
	     // If the resource is missing or not a float, the exception is printed and scaleFactor
	     // stays 1.0.
	     try {
	    	 scaleFactor = Float.parseFloat(getContext().getResources().getString(R.string.ScaleFactor));
	     } catch (Exception e) {
			e.printStackTrace();
		}
	     DisplayMetrics displaymetrics = new DisplayMetrics();
	     ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	     
	     workWidth = displaymetrics.widthPixels ;
	     workHeight = displaymetrics.heightPixels;
	}
	public boolean isEmpty(){
		return this.getChildCount() == 0;
	}
	/**
	 * resetImages must run before the lists are cleared, since it hides video, link and doc slots
	 * only for indexes below each list's current size.
	 */
	public void reset() {
		
		resetImages();
		if (Photos != null) Photos.clear();
		if (this.VideoAndAlbums != null) this.VideoAndAlbums.clear();
		if (Polls != null) Polls.clear();
		if (this.Docs != null) Docs.clear();
		if (this.AudioArray != null) this.AudioArray.clear();
		if (this.OtherAttach != null) this.OtherAttach.clear();
		if (this.messages != null) this.messages.clear();
		if (this.sick != null) sick = null;
		this.isWall = false;
		this.VideoReplace = true;
		if (IRegPlay) { IRegPlay = false; }
		this.GlobalScale = ScaleType.CENTER_CROP;
		this.supersmall = false;
		this.setVisibility(View.GONE);
	}
	/**
	 * Photo slots are visited only when a photo list exists: i1..i6 for the tall-strip layout and
	 * im00..im09 for the grid, each hidden and its pending image task cancelled.
	 */
	private void resetImages() {
		if (Photos != null)
		for (int i=0; i<6; i++){
			int ident = getResources().getIdentifier("i"+(i+1), "id", getContext().getPackageName());
			ImageView im = (ImageView)findViewById(ident);
			im.setVisibility(View.GONE);
			ThrederImage.cancelImageTask(im);
		}
		if (Photos != null)
		for (int i=0; i<10; i++){
			int ident = getResources().getIdentifier("im0"+(i), "id", getContext().getPackageName());
			ImageView im = (ImageView)findViewById(ident);
			im.setVisibility(View.GONE);
			ThrederImage.cancelImageTask(im);
		}
		if (this.VideoAndAlbums != null)
		    for (int i=0; i<VideoAndAlbums.size(); i++){
			int ident = getResources().getIdentifier("vid0"+(i), "id", getContext().getPackageName());
			View vi = findViewById(ident);
			vi.setVisibility(View.GONE);
			ThrederImage.cancelImageTask((ImageView)vi.findViewById(R.id.PreviewImage));
		}
		if (this.OtherAttach != null) 
			for (int i=0; i<OtherAttach.size(); i++){
				int ident = getResources().getIdentifier("lnk0"+(i), "id", getContext().getPackageName());
				View VPRE = findViewById(ident);
				VPRE.setVisibility(View.GONE);
				ImageView _prev = (ImageView)VPRE.findViewById(R.id.link_image);
				ThrederImage.cancelImageTask(_prev);
		}
		if (this.Docs != null)
			for (int i=0; i<Docs.size(); i++){
				int ident = getResources().getIdentifier("doc0"+(i), "id", getContext().getPackageName());
				View DOC = findViewById(ident);
				DOC.setVisibility(View.GONE);
				ImageView ina = (ImageView)DOC.findViewById(R.id.doc_preview);
				ThrederImage.cancelImageTask(ina);
		}
		// The forwarded-message row, sticker and poll views are hidden whatever lists exist;
		// replaceMessages hides link_decs on lnk09, so it is made visible again before the row is
		// hidden.
		int ident = getResources().getIdentifier("lnk09", "id", getContext().getPackageName());
		View AA = findViewById(ident);
		AA.findViewById(R.id.link_decs).setVisibility(View.VISIBLE);
		AA.setVisibility(View.GONE);
		ImageView Im = (ImageView)findViewById(R.id.stick);
		ThrederImage.cancelImageTask(Im);
		Im.setVisibility(View.GONE);
		View VPRE = findViewById(R.id.poll_lay);
		VPRE.setVisibility(View.GONE);
	}
    /**
     * Must be called after reset, because reset sets isWall back to false.
     */
    public void IsWall(){
    	this.GlobalScale = ScaleType.FIT_CENTER;
    	this.isWall = true;
    }
	/**
	 * Appends to the existing lists rather than replacing them, so a reused view needs reset
	 * first. Types match case-insensitively and unknown types are ignored. An audio attachment
	 * goes into both AudioArray, the playlist handed to the player, and OtherAttach, which gives
	 * it a row slot, keeping audio tracks in the same relative order in both.
	 */
	public void setImages(Activity activity, ArrayList<Attachment> attach) {
		 this._cActivity = (FragmentActivity)activity;
		 
		 this.setVisibility(GONE);
		 for (int i=0; i<attach.size(); i++){
			 if (attach.get(i).type.compareToIgnoreCase("photo")==0){
				 if (Photos == null) Photos = new ArrayList<Photo>();
				 Photos.add(attach.get(i).photo);
			 }
			 if (attach.get(i).type.compareToIgnoreCase("album")==0){
				 if (this.VideoAndAlbums == null) this.VideoAndAlbums = new ArrayList<Attachment>();
				 VideoAndAlbums.add(attach.get(i));
			 }
			 if (attach.get(i).type.compareToIgnoreCase("sticker")==0){
				 sick = attach.get(i).sticker;
			 }
			 if (attach.get(i).type.compareToIgnoreCase("video")==0){
				 if (this.VideoAndAlbums == null) this.VideoAndAlbums = new ArrayList<Attachment>();
				 VideoAndAlbums.add(attach.get(i));
			 }
			 if (attach.get(i).type.compareToIgnoreCase("poll")==0){
				 if (Polls == null) Polls = new ArrayList<VkPoll>();
				 Polls.add(attach.get(i).poll);
			 }
			 if (attach.get(i).type.compareToIgnoreCase("audio")==0){
				 if (this.AudioArray == null) this.AudioArray = new ArrayList<Audio>();
				 if (this.OtherAttach == null) this.OtherAttach = new ArrayList<Attachment>();
				 OtherAttach.add(attach.get(i));
				 AudioArray.add(attach.get(i).audio);
			 }
			 if (attach.get(i).type.compareToIgnoreCase("doc")==0){
				 if (Docs == null) Docs = new ArrayList<Document>();
				 Docs.add(attach.get(i).document);
			 }
			 if (attach.get(i).type.compareToIgnoreCase("wall")==0){
				 if (this.OtherAttach == null) this.OtherAttach = new ArrayList<Attachment>();
				 OtherAttach.add(attach.get(i));
			 }
			 if (attach.get(i).type.compareToIgnoreCase("link")==0){
				 if (this.OtherAttach == null) this.OtherAttach = new ArrayList<Attachment>();
				 OtherAttach.add(attach.get(i));
			 }
			 if (attach.get(i).type.compareToIgnoreCase("message")==0){
				 if (this.messages == null) this.messages = new ArrayList<Message>();
				 messages.add(attach.get(i).message);
			 }
		 }
	}
	/**
	 * Only hides the table; no slot is filled.
	 */
	public void ShowMiniTable() {
		this.setVisibility(GONE);
	}
	/**
	 * Hides the table first; each filler shows it again, and since replaceSticker sets VISIBLE
	 * unconditionally, the table always ends visible.
	 */
	public void ShowTable() {
		this.setVisibility(GONE);
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// Base height from half the display width: a 1080px display gives 540, so iii=2 and
		// H=540/3=180, then density 3 gives 180*3+0.5, stored as 540. Below 500 iii becomes 1 (a
		// 960px display gives 480/2=240), and exactly 320 gives iii=0 with H forced to 200 before
		// density scaling.
		float width_lay = display.getWidth()*0.5f;
		int	  iii = 2;
		if (width_lay < 500)iii=1;
		if (width_lay == 320)iii=0;
		int H = (int) ( ((float)width_lay)/(iii+1));
		
		
		if (width_lay == 320) H = 200;
		final float scale = getContext().getResources().getDisplayMetrics().density;
	    int pixels = (int) (H * scale + 0.5f);
	    H = pixels;
	   Log.v("attach", "start");
		// Metrics are read again so sizes follow the current orientation rather than the one at
		// construction.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	     
	     workWidth = displaymetrics.widthPixels ;
	     workHeight = displaymetrics.heightPixels;
	     
	     // Fill order: photos, sticker, videos and albums unless noVideo was called, docs, poll,
	     // audio/wall/link rows, then forwarded messages.
	     replacePhoto(iii, H,this.Photos);
	     replaceSticker(H);
	     if (VideoReplace) replaceVideoAndAlbums(this.VideoAndAlbums, H);
	     replaceDoc(iii);
	     replacePoll();
	     replcaeOtherAttach();
	 	 replaceMessages();
	}

	/**
	 * All forwarded messages share the single lnk09 row; tapping it builds a dialog that lists
	 * every message with its own attachments.
	 */
	private void replaceMessages() {
		if (messages != null && messages.size() != 0){
			int ident = getResources().getIdentifier("lnk09", "id", getContext().getPackageName());
			View vi = findViewById(ident);
			if (vi != null){
				vi.setVisibility(View.VISIBLE);
				// The sender cache is created once per view and kept across dialog openings, so
				// profiles fetched earlier appear immediately.
				if (usersById == null) usersById = Collections.synchronizedMap(new HashMap<Long, User>());
				{
					ImageView im = (ImageView) vi.findViewById(R.id.link_image);
					TextView txt = (TextView) vi.findViewById(R.id.link_head);
					TextView txt2 = (TextView) vi.findViewById(R.id.link_decs);
					txt2.setVisibility(View.GONE);
					im.setImageResource(R.drawable.ic_income_message);
					lib.applyColorFilter(_cActivity, R.drawable.ic_income_message, R.attr.icon_color_wall);
					txt.setText("Пересланные сообщения");
					vi.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Dialog dialog = lib.GetCenterDialog(_cActivity, true, 0);
							dialog.setContentView(R.layout.xml_scroll_view);
							dialog.getWindow().setWindowAnimations(R.style.FadeDialogAnimation);
							// Sends 24 when the dialog is built and 25 from its dismiss listener,
							// so each opening is matched by a closing notice.
							RecipientsManager.getInstance().SendToRecipient(24, null);
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									RecipientsManager.getInstance().SendToRecipient(25, null);
								}
							});


							// Each message gets an inflated row holding a nested attachment_photo,
							// which is reset, filled with that message's attachments and laid out
							// by the same ShowTable path, so forwarded messages inside forwarded
							// messages nest the same way.
							LinearLayout ll = (LinearLayout)dialog.findViewById(R.id.root);
							for (int i=0;i < messages.size(); i++){
								View xml_message = LayoutInflater.from(_cActivity).inflate(R.layout.xml_resend_message, null);
								ll.addView(xml_message);
								AQuery aq = new AQuery(xml_message);
								aq.id(R.id.rms_message).text(messages.get(i).body);
								// The message date is a numeric string; Long.parseLong throws
								// NumberFormatException on anything else.
								aq.id(R.id.rms_when).text(lib.getDataFrom(_cActivity, Long.parseLong(messages.get(i).date), true));
								attachment_photo at = ((attachment_photo)aq.id(R.id.at).getView());
								at.reset();
								at.setImages(_cActivity, messages.get(i).attachments);
								at.ShowTable();
								// Threder either fills the sender name and avatar from the cache
								// at once or starts a daemon thread to fetch the profile.
								new Threder(aq, messages.get(i), usersById);
							}
							dialog.show();
						}
					});
					this.setVisibility(VISIBLE);
				}
		}} else {
			// With no forwarded messages only the row is hidden; table visibility is left to the
			// other fillers.
			int ident = getResources().getIdentifier("lnk09", "id", getContext().getPackageName());
			View vi = findViewById(ident);
			if (vi!=null){
				vi.setVisibility(View.GONE);
			}
		}
	}
	@SuppressLint("ResourceAsColor")
	private void replcaeOtherAttach() {
		if (this.OtherAttach != null){
			this.setVisibility(VISIBLE);
			for (int i=0;i<OtherAttach.size();i++){
				int ident = getResources().getIdentifier("lnk0"+i, "id", getContext().getPackageName());
				View vi = findViewById(ident);
				if (vi != null){
					vi.setVisibility(VISIBLE);
					AQuery aq = new AQuery(vi);
					// Head and description are made visible first because the wall branch hides
					// the description of its row.
					aq.id(R.id.link_head).visible();
					aq.id(R.id.link_decs).visible();
					if (OtherAttach.get(i).type.compareToIgnoreCase("audio") ==0){
						final Audio currentAudio = OtherAttach.get(i).audio;
						aq.id(R.id.link_head).text(currentAudio.artist);
						aq.id(R.id.link_decs).text(currentAudio.title);
						aq.id(R.id.link_image).image(lib.applyColorFilter(_cActivity, android.R.drawable.ic_media_play, R.attr.icon_color_wall));
						// The row is tinted with the theme's unread color when the audio service's
						// current song has the same aid, and set back otherwise so a row filled
						// earlier loses an old highlight.
						if (AudioService.WhatsPlaySong() != null && AudioService.WhatsPlaySong().aid== currentAudio.aid){
							vi.setBackgroundColor(_cActivity.getResources().getColor(lib.getIntFromTheme(_cActivity, R.attr.messages_not_read)));
						} else {
							vi.setBackgroundColor(android.R.color.transparent);
						}
						vi.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// pos ends as the last index in AudioArray with a matching aid;
								// every audio row's track was added to AudioArray alongside it in
								// setImages.
								int pos = -1;
								for (int ii=0;ii < AudioArray.size(); ii++){
									if (currentAudio.aid == AudioArray.get(ii).aid){
										pos = ii;
									}
								}
								// Tapping the song that is playing pauses it; any other tap
								// replaces the service playlist with a copy of this view's audio
								// list and starts it at pos, e.g. tapping the second of three
								// tracks plays index 1 with the other two queued.
								if (AudioService.WhatsPlaySong() != null && AudioService.IsWorkPlay() 
										&&	AudioService.WhatsPlaySong().aid== currentAudio.aid){
										AudioService.pauseMusic();
									
										
									} else {
										AudioService.PlayArray = new ArrayList<Audio>(AudioArray);
										 Tracklist_adapter.focusedChild = currentAudio.aid;
										AudioService.startSong(pos);
										
									}
								
								// The player screen opens after either branch, but only when
								// hosted in ActivityMainScreen.
								if (_cActivity instanceof ActivityMainScreen){
									Intent intent = new Intent(_cActivity, PlayerActivity.class);
									_cActivity.startActivity(intent); 
								}
							}
						});
					}
					if (OtherAttach.get(i).type.compareToIgnoreCase("wall") ==0){
						final WallMessage wall = OtherAttach.get(i).wallMessage;
						vi.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// The wall post is addressed as sourceId_postId, for example
								// "5_12" for post 12 of source 5.
								FragmentSingleWallItem fs = FragmentSingleWallItem.newInstance(wall.GetSourceId() + "_" + wall.getId());
								ActivityMainScreen.openFragmentCustom(fs);
							}
						});
						aq.id(R.id.link_head).text("Сообщение стены");
						aq.id(R.id.link_decs).gone();
						aq.id(R.id.link_image).image(R.drawable.pm_wall);
						// MULTIPLY tints the wall icon with the theme's icon color.
						aq.id(R.id.link_image).getImageView().setColorFilter(_cActivity.getResources().getColor(lib.getIntFromTheme(_cActivity, R.attr.icon_color_wall)), PorterDuff.Mode.MULTIPLY);
					}
					if (OtherAttach.get(i).type.compareToIgnoreCase("link") ==0){
						final Link lnk = OtherAttach.get(i).link;
						ImageView _prev = (ImageView)vi.findViewById(R.id.link_image);
						_prev.setScaleType(ScaleType.CENTER_CROP);
						vi.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								String url = lnk.url; 
								// Opens the URL with whichever app handles ACTION_VIEW for it,
								// started from this view's context.
								Intent i = new Intent(Intent.ACTION_VIEW);

								i.setData(Uri.parse(url));
								getContext().startActivity(i);
							}
							});
							
						// Uses the link's own picture when it reports a valid image, otherwise a
						// tinted generic link icon.
						boolean s = lnk.imageValid();
						if (s)
						aq.id(R.id.link_image).image(lnk.getPhoto());
						else 
							aq.id(R.id.link_image).image(lib.applyColorFilter(_cActivity, R.drawable.ic_attach_link, R.attr.online_color));
						aq.id(R.id.link_head).text(lnk.title);
						aq.id(R.id.link_decs).text(lnk.url);
						
					}
				}
				
			}
		}
	}
	/**
	 * Videos and albums share the "vid0"+index slots in attachment order. Tile height is
	 * 0.75*H/scaleFactor: with H=540 and scaleFactor 1 that is 405px.
	 */
	private void replaceVideoAndAlbums(ArrayList<Attachment> videoAndAlbums, int H) {
		if (videoAndAlbums != null){
			this.setVisibility(VISIBLE);
			for (int i=0; i<videoAndAlbums.size();i++){
				int ident = getResources().getIdentifier("vid0"+(i), "id", getContext().getPackageName());
				final View vi = findViewById(ident);
				vi.setVisibility(VISIBLE);
				LayoutParams PP =new LayoutParams (LayoutParams.WRAP_CONTENT, (int) (0.75*H/scaleFactor));
				PP.setMargins(2, 2, 2, 2);
				PP.weight = 1.0f;
				// superSmal replaces the params outright with a height of H/2 (270 for H=540), so
				// the margins and weight set above are dropped.
				if (supersmall) PP =new LayoutParams (LayoutParams.WRAP_CONTENT, (H/2));
				vi.setLayoutParams(PP);
				AQuery aq = new AQuery(vi);
				if (videoAndAlbums.get(i).type.compareToIgnoreCase("video") ==0){
					aq.id(R.id.VideoPlayButton).visible();
					final Video vv = videoAndAlbums.get(i).video;
					vi.setContentDescription(""+(i));
					vi.setVisibility(View.VISIBLE);
					if (EnabledListners)
						vi.setOnClickListener(new OnClickListener() {
							
							public void onClick(View v) {
								v.getContentDescription().toString();
								Intent intent = new Intent(getContext(), VideoActivity.class);
					   	        
					     		Bundle b=new Bundle();
					     		// The whole Video object travels to VideoActivity as a
					     		// serializable extra under "video".
					     		b.putSerializable("video", vv);
					     		intent.putExtras(b);
					     		_cActivity.startActivity(intent);
							}
						});
					// Prefers the large preview and falls back to the small one; when both are
					// null no image is loaded.
					String S = vv.image_big;
					if (S == null) S = vv.image;
					if (S!= null) {
						aq.id(R.id.PreviewImage).image(S, false, true, 0, 0, null,R.anim.fadein);
					}
					aq.id(R.id.duration).text(lib.ConstructData(vv.duration));
				}
				// Albums hide the play button and reuse the duration label for the title plus a
				// formatted photo count; their click handler is attached without checking
				// EnabledListners.
				if (videoAndAlbums.get(i).type.compareToIgnoreCase("album") ==0){
					final Album ca = videoAndAlbums.get(i).AlbumAttach;
					aq.id(R.id.VideoPlayButton).gone();
					vi.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
		        	    	 Intent myIntent = new Intent(_cActivity, PhotoActivity.class);
		        	    	 myIntent.putExtra("title", ca.title);
		        	    	 // PhotoActivity receives the album as the title, uid (owner id) and
		        	    	 // aid extras.
		        	    	 myIntent.putExtra("uid",ca.owner_id);
		        	    	 myIntent.putExtra("aid", ca.aid);
		        	    	 _cActivity.startActivity(myIntent);
		    		    	}
					});
					aq.id(R.id.duration).visible();
					aq.id(R.id.PreviewImage).image(ca.URL, false, true, 0, 0, null,R.anim.fadein);
					aq.id(R.id.duration).text(ca.title+" "+String.format(getContext().getString(R.string.photos_in_album), ca.size));
				}
			}
		}
	}
    /**
     * Shows a fetched poll in the album-picker dialog layout: the loading indicator is hidden, the
     * question becomes the title and answers are listed through poll_adapter. Like the
     * forwarded-message dialog, it sends 24 on creation and 25 on dismiss.
     */
    private void Dialog(final VkPoll vp, final ArrayList<VkPollAnswer> vA) {
    	final Dialog dialog = lib.GetCenterDialog(_cActivity, true, 0);
	    dialog.setContentView(R.layout.dialog_albums_pick);
	    RecipientsManager.getInstance().SendToRecipient(24, null);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				RecipientsManager.getInstance().SendToRecipient(25, null);
			}
		});
		dialog.getWindow().setWindowAnimations(R.style.FadeDialogAnimation);
		final View loadView = dialog.findViewById(R.id.dialog_albums_loadindic);
		final View titleView = dialog.findViewById(R.id.dialog_album_title_lay);
		loadView.setVisibility(View.GONE);
		titleView.setVisibility(View.VISIBLE);
		
		TextView txt = (TextView) dialog.findViewById(R.id.dialog_album_title);
		txt.setText(vp.question);
		((TextView) dialog.findViewById(R.id.picker_title)).setText("");
		
		ListView AList = (ListView)dialog.findViewById(R.id.dialog_album_list);
		AList.setAdapter(new poll_adapter(_cActivity, vp, vA));
		
		if (vp.answer_id == 0) ;
		dialog.show();
	}
	/**
	 * Fills an existing poll dialog with a results view: each answer becomes a plain line of text
	 * and rate, e.g. "Yes 40", and item clicks are removed.
	 */
	private void SetRate(Dialog dialog, VkPoll vp, ArrayList<VkPollAnswer> vA) {
		final View loadView = dialog.findViewById(R.id.dialog_albums_loadindic);
		final View titleView = dialog.findViewById(R.id.dialog_album_title_lay);
		loadView.setVisibility(View.GONE);
		titleView.setVisibility(View.VISIBLE);
		
		TextView txt = (TextView) dialog.findViewById(R.id.dialog_album_title);
		txt.setText(vp.question);
		txt.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
		((TextView) dialog.findViewById(R.id.picker_title)).setText("");
		
		ListView AList = (ListView)dialog.findViewById(R.id.dialog_album_list);
		ArrayList<String> as = new ArrayList<String>();
		for (int i=0;i<vA.size(); i++ ) as.add(vA.get(i).text + " "+ vA.get(i).rate);
		AList.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1,as));
		AList.setOnItemClickListener(null);
		
	}
	private void replaceSticker(int H) {
		if (sick != null){
			ImageView Im = (ImageView)findViewById(R.id.stick);
			LayoutParams PP =new LayoutParams (LayoutParams.WRAP_CONTENT, (int) (0.78*H/scaleFactor));
			int dim = (int) getResources().getDimension(R.dimen.work_width_att);
		    float size = (float) (workWidth - lib.DPtoPixel(_cActivity, dim));
		    int h = sick.height;
		    int w = sick.width;
		    // A zero width is treated as a square as wide as the available space.
		    if (w==0) { h = (int) size; w = (int)size; }
		    float w1 = (float) (size);
		    float k = w1/w;
		    float h1 = k*h;
		    if (h1 > workHeight){
		    	w1 = workHeight-(float) (workHeight*0.3f);
		    }
			// The image view is laid out as a fixed 128dp square with 2px margins, and
			// CENTER_INSIDE below fits the sticker inside it without cropping.
			PP =new LayoutParams (lib.DPtoPixel(_cActivity, 128), lib.DPtoPixel (_cActivity, 128));
			PP.setMargins(2, 2, 2, 2);
			PP.weight = 1.0f;
			Im.setLayoutParams(PP);
			Im.setVisibility(View.VISIBLE);
			AQuery aq = new AQuery(Im);
			ThrederImage.SetThreadmage(_cActivity, Im, lib.getSticker(sick), false, false);
			Im.setScaleType(ScaleType.CENTER_INSIDE);
		}
		// Runs whether or not there is a sticker.
		this.setVisibility(VISIBLE);
	}
	/**
	 * Every poll reuses the single poll_lay view, so with several polls the last one's question
	 * and click handler are the ones left.
	 */
	private void replacePoll() {
		if (Polls != null) {
			for (int i=0;i<Polls.size(); i++){
				final VkPoll p = Polls.get(i);
				View VPRE = findViewById(R.id.poll_lay);
				VPRE.setVisibility(VISIBLE);
				lib.applyColorFilter(_cActivity, lib.getIntFromTheme(_cActivity, R.attr.ic_poll_icon), R.attr.online_color);
				if (EnabledListners)
					VPRE.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							// The API call runs on a daemon thread, off the UI thread; on success
							// the dialog is posted back through runOnUiThread, since views may
							// only be touched there, and on any caught failure the stack trace is
							// printed and no dialog appears.
							Thread TH = new Thread(){
								public void run(){
									final VkPoll poll = p;
		    	    				try {
		    	    					final VkPoll vp = ManagerAPI.api(getContext()).getPoll(p.id, p.owner_id);
										final ArrayList<VkPollAnswer> VA = VkPoll.getPollAnswers(vp.answers_json);
										Log.v("", "poll");
		    	    					
		    	    					_cActivity.runOnUiThread(new Runnable() {
											public void run() {
												Dialog(vp,VA);
											}
										});
									} catch (MalformedURLException e) {
										e.printStackTrace();
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									} catch (KException e) {
										e.printStackTrace();
									}
		    	    				super.run();
								}
							};
							TH.setDaemon(true);
							TH.start();
						}
					});
				TextView txt = (TextView) VPRE.findViewById(R.id.poll_quest);
				txt.setText(p.question);
			}
		
			this.setVisibility(VISIBLE);
		}
	}
	/**
	 * Docs fill slots "doc0"+index; content and listeners are delegated to
	 * FragmentDocs.SetDocLayout, which receives the listener switch.
	 */
	private void replaceDoc(int iii) {
		if (Docs != null) {
			for (int i=0;i<Docs.size();i++){
				View VPRE = findViewById(getResources().getIdentifier("doc0"+i, "id", getContext().getPackageName()));
				VPRE.setVisibility(VISIBLE);
				FragmentDocs.SetDocLayout(_cActivity, VPRE, Docs.get(i), EnabledListners, null);
			}
			this.setVisibility(VISIBLE);
		}
	}
	/**
	 * Does nothing until an activity is set. Uses one of two layouts: a strip of tall photos in
	 * i1..i6 inside PhotoPic, or rows in im00..im09 built from the one, two and three-photo
	 * helpers.
	 */
	private void replacePhoto(int iii, int H, ArrayList<Photo> Photos) {
		if (_cActivity != null)
		if (Photos != null){
			
			
			// The strip is used for 5 or 6 photos when the first is more than three times as tall
			// as wide, e.g. 300x1000.
			if ((Photos.size() == 6 ||Photos.size() == 5) && Photos.get(0).height > Photos.get(0).width*3 ){
				
				View vi = findViewById(R.id.PhotoPic);
				float RS = 0;
				// RS is the summed width of all photos; each gets the share iw/RS of the strip
				// width S and keeps its aspect ratio, e.g. six photos 100px wide with S=900 give
				// RS=600 and 150px tiles, so a 100x400 photo becomes 150x600.
				for (int j=0;j<Photos.size();j++){
					RS+=Photos.get(j).width;
				}
				for (int i=0; i<Photos.size(); i++)
				{
					int ident = getResources().getIdentifier("i"+(i+1), "id", _cActivity.getPackageName());
					ImageView Im = (ImageView)vi.findViewById(ident);
					Im.setVisibility(View.VISIBLE);
					Im.setContentDescription(""+i);
					Im.setScaleType(ScaleType.CENTER_CROP);
					int dim = (int) getResources().getDimension(R.dimen.work_width_att);
				    float S = (float) ( workWidth - lib.DPtoPixel(_cActivity, dim) - lib.DPtoPixel(_cActivity, 24));
					int iw = Photos.get(i).width;
					int ih = Photos.get(i).height; 
					float wt = ((float)(iw*S))/RS; 
					float  ht = (float)(wt * ih)/iw;
					LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams((int)wt,(int) ht);
					pp.setMargins(2, 2, 2, 2);
					AQuery aq = new AQuery(Im);
					aq.image(lib.getOptimalPhoto(Photos.get(i)), false, true, 0, 0, null, R.anim.fadein);
					Im.setLayoutParams(pp);
				}
				
				this.setVisibility(VISIBLE);
				
				
			} else {
				// Row width is the screen width minus the work_width_att dimension, twice the
				// fragment padding and two 8dp insets.
				int dim = (int) getResources().getDimension(R.dimen.work_width_att);
				int p1 = (int) (getResources().getDimension(R.dimen.fragment_padding) * 2.0f);
				int p2 = lib.DPtoPixel(_cActivity, 8) * 2;
				int pad = p1 + p2;
			    float size = (float) (workWidth - dim - pad);
				
			    ScaleType type = ScaleType.CENTER_CROP;
			    if (Photos.size() >3) type = ScaleType.CENTER_CROP ;
				LayoutParams PP =new LayoutParams (LayoutParams.WRAP_CONTENT, (int) (0.78*H/scaleFactor));
				// Each count maps to a fixed arrangement; the first number passed to a helper is
				// its first im0 slot, the second the photo's index in the full list, used to open
				// the viewer on the tapped photo. For 5 photos: two in im01-im02 as indexes 0-1,
				// then three in im04-im06 as indexes 2-4. More than ten photos match no branch, so
				// no tile is placed though the table is still shown.
				if (Photos.size() == 1){
					ReplaceOnePhoto( Photos,Photos.get(0),size,PP, H, 0, 0);
				}
				if (Photos.size() == 2){
					ReplaceTwoPhotos(Photos, Photos,size, 1, 0);
				}
				if (Photos.size() == 3){
					ReplaceTreePhotos(Photos, Photos,size, 1,0);
				}
				if (Photos.size() == 4){
					ReplaceOnePhoto(Photos, Photos.get(0),size,PP, H,0, 0);
					ArrayList<Photo> AP = new ArrayList<Photo>(Photos.subList(1, 4));
					ReplaceTreePhotos(Photos, AP ,size, 1, 1);
				}
				if (Photos.size() == 5){
					ReplaceTwoPhotos(Photos, new ArrayList<Photo>(Photos.subList(0, 2)),size, 1, 0);
					ArrayList<Photo> AP = new ArrayList<Photo>(Photos.subList(2, 5));
					ReplaceTreePhotos(Photos, AP ,size, 4, 2);
				}
				if (Photos.size() == 6){
					ReplaceTreePhotos(Photos, new ArrayList<Photo>(Photos.subList(0, 3)),size, 1, 0);
					ArrayList<Photo> AP = new ArrayList<Photo>(Photos.subList(3, 6));
					ReplaceTreePhotos(Photos, AP, size, 4, 3);
				}
				if (Photos.size() == 7){
					ReplaceOnePhoto(Photos, Photos.get(0),size,PP,H, 0, 0);
					ReplaceTreePhotos(Photos, new ArrayList<Photo>(Photos.subList(1, 4)),size, 1, 1);
					
					ArrayList<Photo> AP = new ArrayList<Photo>(Photos.subList(4, 7));
					ReplaceTreePhotos(Photos, AP ,size, 4, 4);
				}
				if (Photos.size() == 8){
					ReplaceTwoPhotos(Photos, new ArrayList<Photo>(Photos.subList(0,2)),size, 1, 0);
					ReplaceTreePhotos(Photos, new ArrayList<Photo>(Photos.subList(2, 5)),size, 4, 2);
					ArrayList<Photo> AP = new ArrayList<Photo>(Photos.subList(5, 8));
					ReplaceTreePhotos(Photos, AP,size, 7, 5);
				}
				if (Photos.size() == 9){
					ReplaceTreePhotos(Photos, new ArrayList<Photo>(Photos.subList(0,3)),size, 1, 0);
					ReplaceTreePhotos(Photos, new ArrayList<Photo>(Photos.subList(3, 6)),size, 4, 3);
					ArrayList<Photo> AP = new ArrayList<Photo>(Photos.subList(6, 9));
					ReplaceTreePhotos(Photos, AP,size, 7, 6);
				}
				if (Photos.size() == 10){ ReplaceOnePhoto(Photos, Photos.get(0),size,PP,H, 0, 0);
					ReplaceTreePhotos(Photos, new ArrayList<Photo>(Photos.subList(1, 4)),size, 1, 1);
					ReplaceTreePhotos(Photos, new ArrayList<Photo>(Photos.subList(4, 7)),size, 4, 4);
					ArrayList<Photo> AP = new ArrayList<Photo>(Photos.subList(7, 10));
					ReplaceTreePhotos(Photos, AP,size, 7, 7);
				}
				
				this.setVisibility(VISIBLE);
			}
		}
	}
	/**
	 * Lays three photos in one row of equal height that fills size. dw1 and dw2 are the widths of
	 * photos 1 and 2 relative to photo 0 when all share one height, and size is split in the ratio
	 * 1:dw1:dw2. Example: size 600 with three 4:3 photos gives dw1=dw2=1 and dT=3, so each is 200
	 * wide and 150 high.
	 */
	private void ReplaceTreePhotos(ArrayList<Photo> Orig, ArrayList<Photo> Photos, float size, int startnum, int num) {
		
		
		Photo photo0 = Photos.get(0);
		Photo photo1 = Photos.get(1);
		Photo photo2 = Photos.get(2);
		float h0 = photo0.height,w0 = photo0.width;
		float h1 = photo1.height,w1 = photo1.width;
		float h2 = photo2.height,w2 = photo2.width;
		// A missing width or height is replaced by size/2, so an unknown dimension is treated as
		// part of a square.
		if (h0 == 0 || w0 == 0 || h1 == 0 || w1 == 0 || h2 == 0 ||w2 == 0){
			if (w0 == 0) w0 = size/2;
			if (w1 == 0) w1 = size/2;
			if (w2 == 0) w2 = size/2;
			if (h0 == 0) h0 = size/2;
			if (h1 == 0) h1 = size/2;
			if (h2 == 0) h2 = size/2;
		}
		float dw1=(float) (h0*w1)/(w0*h1);
		float dw2=(float) (h0*w2)/(w0*h2);
		float dT = 1+dw1+dw2;
		float nw0 = (float) (size/dT);
		float nw1 = (float) (nw0*dw1);
		float nw2 = (float) (nw0*dw2);
		// Widths are truncated to int before the heights are derived, so each height matches the
		// integer width actually given to the layout.
		float nh0 = (float) ((int)nw0*h0)/w0;
		float nh1 = (float) ((int)nw1*h1)/w1;
		float nh2 = (float) ((int)nw2*h2)/w2;
		
		LayoutParams PP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		PP.weight = 0.0f;
		LayoutParams PP0 = new LayoutParams((int) nw0, (int)nh0);PP0.width = (int)nw0;
		LayoutParams PP1 = new LayoutParams((int) nw1, (int)nh1);PP1.width = (int)nw1;
		LayoutParams PP2 = new LayoutParams((int) nw2, (int)nh2);PP2.width = (int)nw2;
		
		PP0.setMargins(2, 2, 2, 2);
		PP2.setMargins(2, 2, 2, 2);
		ReplaceImage(Orig,startnum+0, num+0, PP0, photo0);
		ReplaceImage(Orig,startnum+1,num+1, PP1, photo1);
		ReplaceImage(Orig,startnum+2, num+2,PP2, photo2);
	}
	/**
	 * Lays two photos side by side at equal height filling size. Example: size 600, an 800x600
	 * photo and a 600x800 photo give dW=(800*800)/(600*600)=1.78, nw1=600/2.78=216 and nw=384, and
	 * both heights come out 288.
	 */
	private void ReplaceTwoPhotos(ArrayList<Photo> Orig, ArrayList<Photo> Photos, float size, int startnum, int num) {
		Photo photo  = Photos.get(0);
		Photo photo2 = Photos.get(1);
		float h = photo.height,w = photo.width;
		float h1 = photo2.height,w1 = photo2.width;
		if (h == 0 || w == 0 || h1 == 0 || w1 == 0){
			if (w == 0) w = size/2;
			if (w1 == 0) w1 = size/2;
			if (h == 0) h = size/2;
			if (h1 == 0) h1 = size/2;
		}
		float dW = (float) (w*h1)/(h*w1);
		float nw1 = (float) (size/(1+dW));
		float nw = size-nw1;
		float nh = (float) (nw*h)/w;
		float nh1 = (float) (nw1*h1)/w1;
		
		LayoutParams PP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		PP.weight = 0.0f;
		LayoutParams PP1 = new LayoutParams((int) nw, (int)nh);PP1.width = (int)nw;
		LayoutParams PP2 = new LayoutParams((int) nw1, (int)nh1);PP2.width = (int)nw1;
		
		PP1.setMargins(2, 2, 2, 2);
		PP2.setMargins(2, 2, 2, 2);
		ReplaceImage(Orig,startnum+0, num+0, PP1, photo);
		ReplaceImage(Orig,startnum+1,num+1, PP2, photo2);
		Log.v("", "done");
	}
	/**
	 * Sizes a single photo to the full row width, capping tall results: with size 600 and a
	 * 1000x4000 photo h1 would be 2400, so on a 1920px screen it becomes 1920-768=1152 and w1=288.
	 * Outside a wall the width is 192dp instead, and heights over 192dp drop to 60% of that, with
	 * the width rescaled. i is the im0 slot and num the index in the full list.
	 */
	private void ReplaceOnePhoto(ArrayList<Photo> Photos, Photo photo, float size,
			LayoutParams PP, int H, int i, int num) {
		int h = photo.height,w = photo.width;
		if (w == 0) {h= (int) size; w = (int) size;}
		float w1 = (float) (size);
		float k = w1/w;
		float h1 = k*h;
		if (h1 >workHeight){
			h1 = workHeight - (float) (workHeight*0.4f);
			w1 = (float) (w*h1)/h;
			
		}
		if (!isWall) {
			w1 = lib.DPtoPixel(_cActivity, 192) ;
			k = w1/w;
			h1 = k*h;
			if (h1 > lib.DPtoPixel(_cActivity, 192)){
				h1 = lib.DPtoPixel(_cActivity, 192) - (float) (lib.DPtoPixel(_cActivity, 192)*0.4f);
				w1 = (float) (w*h1)/h;
			}
		}
		LayoutParams PP1 =  new LayoutParams((int) w1, (int)h1);
		PP1.weight = 0.0f;
		PP1.gravity = Gravity.CENTER_HORIZONTAL;
		ReplaceImage(Photos, i, num, PP1, photo);
	}
	/**
	 * Binds one im0 slot: sets its size, its index as content description, a click handler opening
	 * PhotoActivity and the image load.
	 */
	private void ReplaceImage(final ArrayList<Photo> Photos, int i, int num,
			LayoutParams PP, Photo photo) {
		int ident = getResources().getIdentifier("im0"+(i), "id", _cActivity.getPackageName());
		ImageView Im = (ImageView)findViewById(ident);
		Im.setContentDescription(""+num);
		if (EnabledListners) Im.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					Intent intent = new Intent(getContext(), PhotoActivity.class);
					intent.setFlags(1<<30);
		     		Bundle b=new Bundle();
		     		ImagePutter iput = new ImagePutter(Photos);
		     		b.putSerializable("array", iput);
		     		// The position comes from the content description set above, so the viewer
		     		// opens on the tapped photo within the whole list wrapped in ImagePutter.
		     		int inta = Integer.parseInt(v.getContentDescription().toString());
		     		
		     		b.putInt("pos", inta);
		     		intent.putExtras(b);
		     		getContext().startActivity(intent);
			}
		});
		Im.setLayoutParams(PP);
		AQuery aq = new AQuery(Im);
		String url;
		// Lists of more than six use the attachment-sized URL for every slot except im00, which
		// always gets the optimal-size URL.
		if (Photos.size() > 6) 
			url = lib.getPhotoAttach(photo);
		else
			url = lib.getOptimalPhoto(photo);
		if (i==0) url = lib.getOptimalPhoto(photo);
		aq.image(url, false, true, 0, 0, null,R.anim.fadein);
		Im.setScaleType(ScaleType.FIT_CENTER);
		if (!isWall) Im.setScaleType(ScaleType.CENTER_INSIDE);
		Im.setVisibility(View.VISIBLE);
	}
	/**
	 * Lays out photo_tags using the full display width: a 1080px display gives iii=3 and
	 * H=1080/4=270, which density 3 turns into 810. Widths below 500 give iii=2, and exactly 320
	 * gives iii=1 with H forced to 200.
	 */
	public void setPhotoTag(Activity _cActivity,
			ArrayList<Photo> photo_tags) {
		 this._cActivity = (FragmentActivity)_cActivity;
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width_lay = display.getWidth();
		int	  iii = 3;
		if (width_lay < 500)iii=2;
		if (width_lay == 320)iii=1;
		TextView txt = new TextView(getContext());
		txt.setText(String.format(getContext().getString(R.string.user_has_been_marked_photo), photo_tags.size()));
		txt.setSingleLine(true);
		txt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		txt.setFadingEdgeLength(25);
		txt.setTextSize(12);
		int H = (int) ( ((float)width_lay)/(iii+1));
		if (width_lay == 320) H = 200;
		final float scale = getContext().getResources().getDisplayMetrics().density;
	    int pixels = (int) (H * scale + 0.5f);
	    H = pixels;
	    replacePhoto(iii, H, photo_tags);
	}
	/**
	 * Same sizing as setPhotoTag, but also stores a copy of the list as Photos so resetImages
	 * later hides the photo slots.
	 */
	public void setAddedPhotos(Activity _cActivity,
			ArrayList<Photo> photos) {
		this._cActivity = (FragmentActivity)_cActivity;
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width_lay = display.getWidth();
		int	  iii = 3;
		if (width_lay < 500)iii=2;
		if (width_lay == 320)iii=1;
		TextView txt = new TextView(getContext());
		txt.setText(String.format(getContext().getString(R.string.user_add_new_protos), photos.size()));
		txt.setSingleLine(true);
		txt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		txt.setFadingEdgeLength(25);
		txt.setTextSize(14);
		int H = (int) ( ((float)width_lay)/(iii+1));
		if (width_lay == 320) H = 200;
		final float scale = getContext().getResources().getDisplayMetrics().density;
	    int pixels = (int) (H * scale + 0.5f);
	    H = pixels;
	    this.Photos = new ArrayList<Photo>(photos);
	    replacePhoto(iii, H, photos);
	}
	/**
	 * Same as the overload above, with the caption text passed in instead of formatted from a
	 * count.
	 */
	public void setAddedPhotos(Activity _cActivity,
			ArrayList<Photo> photos, String Mess) {
		this._cActivity = (FragmentActivity)_cActivity;
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width_lay = display.getWidth();
		int	  iii = 3;
		if (width_lay < 500)iii=2;
		if (width_lay == 320)iii=1;
		TextView txt = new TextView(getContext());
		txt.setText(Mess);
		txt.setSingleLine(true);
		txt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		txt.setFadingEdgeLength(25);
		txt.setTextSize(14);
		int H = (int) ( ((float)width_lay)/(iii+1));
		if (width_lay == 320) H = 200;
		final float scale = getContext().getResources().getDisplayMetrics().density;
	    int pixels = (int) (H * scale + 0.5f);
	    H = pixels;
	    this.Photos = new ArrayList<Photo>(photos);
	    replacePhoto(iii, H, photos);
	}
	/**
	 * Read while filling, so call before ShowTable; reset does not undo it.
	 */
	public void dissableAllListners(){
		EnabledListners = false;
	}
	/**
	 * Read by replaceVideoAndAlbums; reset sets it back to false.
	 */
	public void superSmal(){
		supersmall = true;
	}
	/**
	 * Read by ShowTable; reset sets it back to true.
	 */
	public void noVideo(){
		VideoReplace = false;
	}
	/**
	 * Sender profiles by uid, shared by every Threder of this view; synchronized because fetch
	 * threads write to it while the UI thread reads it.
	 */
	Map<Long,User> usersById;
	/**
	 * Fills the sender name and avatar of one forwarded-message row, either from the cache in the
	 * constructor or by fetching the profile on its own daemon thread.
	 */
	private class Threder extends Thread {
		AQuery aq;
		Message messages;
		public Threder(final AQuery aq, Message message, Map<Long, User> usersById){
			this.aq = aq;
			this.messages = message;
			attachment_photo.this.usersById = usersById;
			// On a cache hit the row is filled on the calling thread and the thread is never
			// started.
			if (attachment_photo.this.usersById.containsKey (message.SenderID)){
				aq.id(R.id.rms_sender).text(lib.getNameFromUser(attachment_photo.this.usersById.get(message.uid)));
				boolean corp = Settings.getrSet(_cActivity, "CIRCLE_AVA", false);
				ThrederImage.SetThreadmage(_cActivity, aq.id(R.id.rms_ava).getImageView(), lib.getPhotoFromUserList(attachment_photo.this.usersById.get(message.uid), getContext()), corp, true);
			} else {
				this.setDaemon(true);
				this.start();
			}
		}
		public void run(){
			Collection<String> cl = new ArrayList<String>();
			cl.add(""+messages.uid);
			final ArrayList<User> AU;
			try {
				// Requests a single profile with the listed fields; a null or empty reply ends the
				// thread without touching the row.
				AU = ManagerAPI.api(getContext()).getProfiles(cl, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50","");
				if (AU==null || AU.size() == 0) return;
				// The profile is cached before the UI update is posted, so Threders created
				// afterwards find it without fetching.
				attachment_photo.this.usersById.put(AU.get(0).uid, AU.get(0));
				_cActivity.runOnUiThread(new Runnable() {
					
					public void run() {
						if (usersById.containsKey (AU.get(0).uid)){
							aq.id(R.id.rms_sender).text(lib.getNameFromUser(usersById.get(AU.get(0).uid)));
							boolean corp = Settings.getrSet(_cActivity, "CIRCLE_AVA", false);
							ThrederImage.SetThreadmage(_cActivity, aq.id(R.id.rms_ava).getImageView(), lib.getPhotoFromUserList(usersById.get(AU.get(0).uid), getContext()), corp, true);
						}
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
		}
	}
}
