/*
 * Turns VK attachment links in comment text into previews in a horizontal row and returns the text
 * with those links cut out. parse finds each link by its prefix. Photo and video previews are
 * added at once, then filled by a daemon worker thread that posts its changes back through the
 * stored Activity, so parse needs a non-null Activity. A failed load removes only that preview.
 */
package com.sydatec.vk.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.miro.PhotoActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;
import vk.api.Photo;
import vk.api.Video;

public class comment_attach extends LinearLayout {
	/**
	 * The loader threads post their UI updates through this. parse overwrites it even with null,
	 * while SetActivity ignores null.
	 */
	Activity _Activity = null;
	/**
	 * Prefixes are matched literally anywhere in the text. TypeOfAttachement checks them in the
	 * order photo, video, audio, doc.
	 */
	public static final String PHOTO = "http://vk.com/photo";
	public static final String VIDEO = "http://vk.com/video";
	public static final String AUDIO = "http://vk.com/audio";
	public static final String DOC   = "http://vk.com/doc";
	
	WebView CurrentWebView = null;
	
	public comment_attach(Context context) {
		super(context);
		init();
	}
	public comment_attach(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}	
	public comment_attach(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public void SetActivity(Activity _activity){
		if (_activity != null)
			_Activity = _activity;
	}
	
	/**
	 * Starts hidden with GONE so a comment with no links takes no space. replacePhoto,
	 * replaceVideo and replaceAudio make it visible.
	 */
	private void init(){
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setVisibility(View.GONE);
	}
	
	private boolean find(String message){
		return 	message.contains(AUDIO)||
				message.contains(PHOTO)||
				message.contains(VIDEO)||
				message.contains(DOC);
	}
	
	private String TypeOfAttachement(String message){
		if (message.contains(PHOTO)) return PHOTO;
		if (message.contains(VIDEO)) return VIDEO;
		if (message.contains(AUDIO)) return AUDIO;
		if (message.contains(DOC))   return DOC;
		return null;
	}
	public String parse(Activity _activity,String mes){
		_Activity = _activity;
		String message = mes;
		while (find(message)){
			
			String MyType = TypeOfAttachement(message);
			if (MyType!=null&&message.contains(MyType)){
				int st = message.indexOf(MyType);
				String s = message.substring(st);
				// The id runs from the end of the prefix to the next whitespace, or to the end of the
				// text.
				int end = s.split("\\s", 2)[0].length();
				if (end==-1) end = s.length(); 
				String sme = message.substring(st+MyType.length(), st + end);
				if (MyType.compareTo(PHOTO)==0) replacePhoto(sme);
				if (MyType.compareTo(AUDIO)==0) replaceAudio(sme);
				if (MyType.compareTo(VIDEO)==0) replaceVideo(sme);
				
				// literal replacement, so links with regex characters are removed too
				message = message.replace(MyType+sme," ");
			}
		}
		return message;
	}
	/**
	 * Adds a square placeholder from attachment_video_preview at once. 128 * density + 0.5 rounds
	 * 128dp to the nearest pixel, so density 1.5 gives 192. A worker thread then fills in the
	 * first result's picture, taking image_big before image, and its duration. A null or empty
	 * result leaves the placeholder unfilled, while the four caught exceptions remove it.
	 */
	private void replaceVideo(final String sme5){
		
		final View mainLay =LayoutInflater.from(getContext()).inflate(R.layout.attachment_video_preview, null);
		final float scale = getContext().getResources().getDisplayMetrics().density;
		int pixels = (int) (128 * scale + 0.5f);
		mainLay.setLayoutParams(new LinearLayout.LayoutParams(pixels, pixels));
		this.addView(mainLay);
		Thread TH = new Thread(){
			public void run(){
				try {
					final ArrayList<Video> av =  ManagerAPI.api(getContext()).getVideo(sme5, 0L, 0L, "320", 100L, 0L);
					if (av!=null && av.size()!=0){
						_Activity.runOnUiThread(new Runnable(){
							public void run(){
								Video vv =  av.get(0);
								ImageView imv = (ImageView) mainLay.findViewById(R.id.PreviewImage);
								AQuery aq = new AQuery(imv);
								String S = vv.image_big;
								if (S == null)
									S = vv.image;
								if (S!=null)
									ThrederImage.SetThreadmage(getContext(), imv, S,false,false);
								
								TextView duration = (TextView)mainLay.findViewById(R.id.duration);
								duration.setText(lib.ConstructData(Long.valueOf(vv.duration)));
								
								mainLay.setVisibility(View.VISIBLE);
								mainLay.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v) {
									}
								});
							} });
					}
					
				} catch (MalformedURLException e) {
					  _Activity.runOnUiThread(new remover(mainLay));
					e.printStackTrace();
				} catch (IOException e) {
					  _Activity.runOnUiThread(new remover(mainLay));
					e.printStackTrace();
				} catch (JSONException e) {
					 _Activity.runOnUiThread(new remover(mainLay));
					e.printStackTrace();
				} catch (KException e) {
					_Activity.runOnUiThread(new remover(mainLay));
					e.printStackTrace();
				}
				
			super.run();
			}
		};TH.setDaemon(true);TH.start();
		this.setVisibility(View.VISIBLE);
	}
	private void replaceAudio(String sme){
		this.setVisibility(View.VISIBLE);
	}
	/**
	 * Removes one preview from this layout. It is posted with runOnUiThread because views may only
	 * be changed on the UI thread.
	 */
	class remover implements Runnable{
		View _cView;
		public remover(View v){
			_cView = v;
		}
		@Override
		public void run() {
			comment_attach.this.removeView(_cView);
			
		}
		
	}
	/**
	 * Adds a 128dp square, center-cropped ImageView at once. A worker thread then loads the photos
	 * by id and draws the first one through lib.getOptimalPhoto; the caught exceptions remove the
	 * view.
	 */
	private void replacePhoto(final String sme){
		final ImageView im = new ImageView(getContext());
		float scale = getContext().getResources().getDisplayMetrics().density;
		int pixels = (int) (128 * scale + 0.5f);
		im.setLayoutParams(new LinearLayout.LayoutParams(pixels, pixels));
		im.setPadding(1, 1, 1, 1);
		im.setScaleType(ImageView.ScaleType.CENTER_CROP);
		AQuery aq = new AQuery(im);
		this.addView(im);
		this.setVisibility(View.VISIBLE);
		Thread TH = new Thread(){
			public void run(){
				try {
					final ArrayList<Photo> photos =  ManagerAPI.api(_Activity).getPhotosById(sme);
					if (photos!=null && photos.size()!=0){
						_Activity.runOnUiThread(new Runnable(){
							public void run(){
								Photo vv =  photos.get(0);
								ThrederImage.SetThreadmage(_Activity, im, lib.getOptimalPhoto(vv),false,false);
								
								im.setOnClickListener(new View.OnClickListener(){
									public void onClick(View v) {
										// Opens PhotoActivity at pos 0 with the whole fetched list
										// wrapped in ImagePutter under "array". NO_HISTORY keeps
										// that activity off the back stack once the user leaves
										// it.
										Intent intent = new Intent(getContext(), PhotoActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
										Bundle b = new Bundle();
										ImagePutter iput = new ImagePutter(photos);
										b.putSerializable("array", iput);
										b.putInt("pos", 0);
										intent.putExtras(b);
										getContext().startActivity(intent);
									}
									});
							} });
					}
					
				} catch (MalformedURLException e) {
					  _Activity.runOnUiThread(new remover(im));
					e.printStackTrace();
				} catch (IOException e) {
					  _Activity.runOnUiThread(new remover(im));
					e.printStackTrace();
				} catch (JSONException e) {
					 _Activity.runOnUiThread(new remover(im));
					e.printStackTrace();
				} catch (KException e) {
					_Activity.runOnUiThread(new remover(im));
					e.printStackTrace();
				}
				
			super.run();
			}
		};TH.setDaemon(true);TH.start();
	}
	
	/**
	 * Drops all previews but keeps the current visibility, so a row that was shown stays visible
	 * while empty.
	 */
	public void reset(){
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.removeAllViews();
	}
}
