/*
 * Binds audio rows in track lists, plays or pauses tracks through AudioService, caches tracks as
 * mp3 files in the external cache directory, and shares tracks with friends. Two lists of
 * "owner_aid" keys live in default SharedPreferences: the user's own audio list under MY_AUDIO and
 * the cached list under MY_CACHE_AUDIO. Each cached key also has its own state and metadata
 * entries, which getChachedAudio reads back. setAudio wires row buttons to the toggle methods
 * (addtoCacheList/removeFromCache, addToMyAudio/removeMyAudio, ShareAudio). Downloads and API
 * calls run on daemon threads, and the preferences are committed before those threads start.
 */
package com.sydatec.vk.gui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.mifril.PlayerActivity;
import com.sydatec.vk.adapters.Tracklist_adapter;
import com.sydatec.vk.adapters.user_list_adapter;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.fragmenst.communicationFragment;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.lib.offline_worker;
import com.sydatec.vk.miro.ActivityMainScreen;
import com.sydatec.vk.service.AudioService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Audio;
import vk.api.KException;
import vk.api.User;

public class audio_manager
{
	/**
	 * Preference key holding the user's own audio list, stored as ArrayList.toString() of
	 * "owner_aid" strings, e.g. "[5_10, 5_11]".
	 */
	private final static String MY_AUDIO = "MY_AUDIO_LIST_NEW_EDIT";
	/**
	 * Preference key holding the list of cached "owner_aid" keys, in the same toString format as
	 * MY_AUDIO.
	 */
	private final static String MY_CACHE_AUDIO = "MY_CACHE_AUDIO";
	/**
	 * Suffix appended to an "owner_aid" key to store its cache state: addtoCacheList writes 1
	 * before the download starts, a finished download writes 2, and an interrupted or failed one
	 * writes 0.
	 */
	private final static String STATE = "state_audio"; 
	
	/**
	 * These three suffixes store per-key metadata so that cached tracks can be listed without any
	 * network access.
	 */
	private final static String SONGNAME = "SONGNAME";
	private final static String ARTIST = "ARTIST";
	private final static String DURATION ="DURATION";
	
	/**
	 * Used both as the read chunk size and as the BufferedOutputStream buffer size.
	 */
	protected final static int DOWNLOAD_BUFFER_SIZE = 1024;
	/**
	 * Last row highlighted by a click in a row with no adapter; the next such click resets its
	 * icon and background.
	 */
	public  static View prevView = null;
	

	/**
	 * Builds the download thread but does not start it, while the progress dialog is shown right
	 * away; the caller must start the thread, or the dialog stays until Ok is pressed. audioname
	 * is the "owner_aid" key and serves as both the file name stem and the state key prefix.
	 */
	public static Thread getDownloadThread(final Activity activity,final String audioname,final String audioUrl)
	{	
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setTitle(activity.getString(R.string.file_caching));
		pd.setMessage(activity.getString(R.string.file_caching_in_progress));
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setIndeterminate(false);
		pd.setButton(ProgressDialog.BUTTON_POSITIVE,
				activity.getString(R.string.Ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						pd.dismiss();
					}
				});
		pd.show();
		new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
			}
		};
		 Thread down = new Thread()
		 {
			 
		     @Override
			public void run() 
		     {
		    	 	
		            int count;
		            String fileName = "";
		            File outFile;
		            InputStream stream = null;
		            FileOutputStream fos = null;
		            BufferedOutputStream bos = null;
		            try 
		            {
		                URL url = new URL(audioUrl);
		                URLConnection conn = url.openConnection();
		                conn.setUseCaches(false);
		                // getContentLength returns -1 when the length is unknown, and -1 / 1024
		                // gives a max of 0; for 5,000,000 bytes the max is 4882 KB.
		                int fileSize = conn.getContentLength();
		                fileName = audioname+".mp3";
		                int fileSizeInKB = fileSize / 1024;
		             
		                
		                stream = null;
		              
		                pd.setMax(fileSizeInKB);

		                stream = new BufferedInputStream(conn.getInputStream());

		        
		                fos = null;
		                bos = null;

		                // This path, external cache dir plus "/owner_aid.mp3", is the one that
		                // removeFromCache, RemoveCache and getFile also build.
		                outFile = new File(activity.getExternalCacheDir() + "/" + fileName);

		                fos = new FileOutputStream(outFile);
		                bos = new BufferedOutputStream(fos, DOWNLOAD_BUFFER_SIZE);

		                byte data[] = new byte[DOWNLOAD_BUFFER_SIZE];
		                int total = 0;
		                int totalInKB = 0;
		                // The loop ends when read returns -1 at end of stream, or when an
		                // interrupt is seen; the interrupt is checked only before each read.
		                while (true && !isInterrupted()) 
		                {
		                    if ((count = stream.read(data, 0, data.length)) < 0)
		                        break;

		                    bos.write(data, 0, count);
		                    total += count;
		                    // Progress counts whole kilobytes read so far; for example, after
		                    // 3,500 bytes the bar shows 3.
		                    totalInKB = (total / 1024);

		                    pd.setProgress(totalInKB);
		                    Log.v("DOWNLOAD", totalInKB + "");
		                }

		                bos.close();
		                fos.close();
		                stream.close();
		                // On interrupt the state goes back to 0 and the partial file is deleted,
		                // but the key stays in the MY_CACHE_AUDIO list in this branch.
		                if (isInterrupted()) 
		                {
		                	
		                	SharedPreferences sp = PreferenceManager
									.getDefaultSharedPreferences(activity);
							SharedPreferences.Editor edit = sp.edit();
							edit.putInt(audioname+STATE, 0);
							edit.commit();
							outFile.delete();
		                	pd.dismiss();
		                } else 
		                {
		                	SharedPreferences sp = PreferenceManager
									.getDefaultSharedPreferences(activity);
							SharedPreferences.Editor edit = sp.edit();
							// State 2 is written only after every stream has been closed without
							// an exception.
							edit.putInt(audioname+STATE, 2);
							edit.commit();
		                    Log.v("DOWNLOAD", "COMPLETE");
		                    pd.dismiss();
		                }
		            } catch (Exception e) 
		            {
		            	
		            	// On an exception the streams are closed, the state is reset, the partial
		            	// file is deleted, the key leaves the cached list and the dialog is closed.
		            	closeQuietly(bos);
		            	closeQuietly(fos);
		            	closeQuietly(stream);
		            	SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(activity);
						SharedPreferences.Editor edit = sp.edit();
						edit.putInt(audioname+STATE, 0);
						// The key is removed by value, so a key that is not in the list leaves the
						// list unchanged.
						ArrayList<String> cached = offline_worker.getStringArray(sp.getString(MY_CACHE_AUDIO, null));
						cached.remove(audioname);
						// An empty list is removed rather than stored as "[]", so HaveInCache and
						// getChachedAudio then see null.
						if(cached.size() == 0)
							edit.remove(MY_CACHE_AUDIO);
						else
							edit.putString(MY_CACHE_AUDIO, cached.toString());
						edit.commit();
						new File(activity.getExternalCacheDir() + "/" + audioname + ".mp3").delete();
						pd.dismiss();
		            }

		            super.run();
		     }
		    };

		return down;
		 
	}

	/**
	 * Skips null and swallows IOException, so a failure closing one stream still lets the caller
	 * close the next one.
	 */
	private static void closeQuietly(Closeable c)
	{
		if(c == null)
			return;
		try
		{
			c.close();
		} catch (IOException e)
		{
		}
	}
	
	/**
	 * Rebuilds Audio objects from the cached key list: owner and aid are parsed from each key, and
	 * title, artist and duration come from the metadata entries, with string resources and 0 as
	 * defaults. The url "offline" marks each result, which makes setAudio hide the add button and
	 * drop the row when the track is uncached. Returns an empty list when no cache list is stored.
	 */
	public static ArrayList<Audio> getChachedAudio (Activity activity)
	{
		ArrayList<Audio> audios = new ArrayList<Audio>();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		String strs = sp.getString(MY_CACHE_AUDIO, null);
		if(strs != null)
		{
			ArrayList<String> s = offline_worker.getStringArray(strs);
			for (int i = 0; i < s.size(); i++) 
			{
				Audio nudio = new Audio();
				nudio.owner_id = getOwner(s.get(i));
				nudio.aid = getAid(s.get(i));
				nudio.artist = sp.getString(s.get(i)+ARTIST, activity.getString(R.string.author));
				nudio.title =  sp.getString(s.get(i)+SONGNAME, activity.getString(R.string.no_name_audio));
				nudio.duration = sp.getLong(s.get(i)+DURATION, 0);
				nudio.url = "offline";
				audios.add(nudio);
			}
			
		}
		return audios;
	}
	
	/**
	 * The list key is removed and committed first, then each file "owner_aid.mp3" is deleted if it
	 * exists.
	 */
	public static void RemoveCache(FragmentActivity activity)
	{
		ArrayList<String> s = new ArrayList<String>();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		String strs = sp.getString(MY_CACHE_AUDIO, null);
		SharedPreferences.Editor edit = sp.edit();
		s = offline_worker.getStringArray(strs);
		edit.remove(MY_CACHE_AUDIO);
		edit.commit();
		for (int i = 0; i < s.size(); i++) 
		{
			String fileName = s.get(i) +".mp3";

            File outFile = new File(activity.getExternalCacheDir() + "/" + fileName);
            if(outFile.exists())
            {
            	outFile.delete();
            }
		}
	}
	
	/**
	 * Takes the text before the first underscore, so "123_456" gives 123 and "-5_10" gives -5;
	 * with no underscore, substring(0, -1) throws and the result is 0.
	 */
	private static long getOwner(String s)
	{
		long owner_id;
		try 
		{
			String owners  = s.substring(0,s.indexOf("_"));
			owner_id = Long.parseLong(owners);
		} catch (Exception e) 
		{
			owner_id = 0;
		}
		return owner_id;
	}
	
	/**
	 * Takes the text after the first underscore, so "123_456" gives 456; with no underscore,
	 * indexOf gives -1 + 1 = 0, so "789" parses whole as 789.
	 */
	private static long getAid(String s)
	{
		long aid;
		try 
		{
			String aids  = s.substring(s.indexOf("_")+1);
			aid = Long.parseLong(aids);
		} catch (Exception e) 
		{
			aid = 0;
		}
		return aid;
	}

	/**
	 * Binds the row with click listeners attached.
	 */
	public static void setAudio (final Activity activity,final Audio currentAudio,View view,boolean Anim,final int pos,final Tracklist_adapter rootAdapter,final ArrayList<Audio> audioArray)
	{
		 setAudio ( activity, currentAudio, view, Anim, pos, rootAdapter, audioArray,true);
	}

	/**
	 * Renders one row: icons, menu visibility, cache indicator, highlight and texts are always
	 * refreshed, and when Listners is true the click handlers are attached as well. pos indexes
	 * audioArray, and the handlers read audioArray.get(position) only when clicked. A null
	 * rootAdapter marks a standalone row, which handles its own highlight through prevView and
	 * uses the icon_color_wall tint.
	 */
	public static void setAudio (final Activity activity,final Audio currentAudio,final View view,boolean Anim,final int pos,final Tracklist_adapter rootAdapter,final ArrayList<Audio> audioArray,boolean Listners)
	{
		final int iconColor;
		if(rootAdapter == null)
		{
			iconColor = R.attr.icon_color_wall;
		}
		else
		{
			iconColor = R.attr.icon_color_activ;
		}
		// The handlers below capture this AQuery, so each of them acts on this row's view.
		final AQuery aq = new AQuery(view);

		if(activity instanceof ActivityMainScreen)
		{
			if(Settings.getrSet(activity,"ANIM_DIALOG_APP", true) && Anim)
				aq.animate(R.anim.audioscale);
		}
		
		aq.id(R.id.at_menu_button).image(lib.applyColorFilter(activity, lib.getIntFromTheme(activity, R.attr.ic_menu), iconColor));
			
		final int position = pos;
		if(Listners)
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					// Resets the highlight on the standalone row clicked earlier, because no
					// adapter will redraw it.
					if(prevView != null){
						AQuery aqq=new AQuery(prevView);

						aqq.id(R.id.at_audio_image).image(
								lib.applyColorFilter(activity,
										android.R.drawable.ic_media_play, iconColor));
						aqq.id(R.id.at_root).background(android.R.color.transparent);
						prevView = null;
					}
					
					
					
					// Clicking the row that is playing pauses it; tracks are matched by aid alone,
					// not by owner_id.
					if(AudioService.WhatsPlaySong() != null && AudioService.IsWorkPlay() && (AudioService.WhatsPlaySong().aid == audioArray.get(position).aid))
					{
						AudioService.pauseMusic();
						if(rootAdapter != null)
						{
							rootAdapter.notifyDataSetChanged();
						} else
						{
							aq.id(R.id.at_audio_image).image(
									lib.applyColorFilter(activity,
											android.R.drawable.ic_media_play, iconColor));
							aq.id(R.id.at_root).background(android.R.color.transparent);
						}
					} else
					{
						// The queue gets a copy, so later edits to audioArray, such as removed
						// rows, do not shift the playing queue.
						AudioService.PlayArray = new ArrayList<Audio>(audioArray);
						// focusedChild is checked again when rows are bound, so the new track
						// stays highlighted after the adapter redraws.
						Tracklist_adapter.focusedChild = audioArray.get(position).aid;
						AudioService.startSong(position);
						if(rootAdapter != null)
						{
							rootAdapter.notifyDataSetChanged();
						} else
						{
							aq.id(R.id.at_audio_image).image(
									lib.applyColorFilter(activity,
											android.R.drawable.ic_media_pause, iconColor));
							aq.id(R.id.at_root).backgroundColor(activity.getResources().getColor(
									lib.getIntFromTheme(activity, R.attr.messages_not_read)));
						}
					}
					
				
					// Only standalone rows are remembered, because adapter rows are redrawn by
					// notifyDataSetChanged.
					if(rootAdapter == null)
					{
						prevView = (View) view;
					}
					
					// The player screen opens only when the host is ActivityMainScreen.
					if(activity instanceof ActivityMainScreen)
					{
						Intent intent = new Intent(activity, PlayerActivity.class);
						activity.startActivity(intent);
					} 
				}
			});
		aq.id(R.id.at_main_audio).visible();
		aq.id(R.id.at_menu_audio).gone();

		
		// Collapses the action menu back to the main row, but only if the menu is still visible
		// when the delayed post fires.
		final Runnable run = new Runnable()
		{
			@Override
			public void run() 
			{
					if(aq != null && aq.id(R.id.at_menu_audio).getView().getVisibility() == View.VISIBLE)
					{
						aq.id(R.id.at_main_audio).animate(R.anim.slide_in_from_top).visible();
						aq.id(R.id.at_menu_audio).animate(R.anim.slide_out_to_bottom).gone();
					}
			}
		};
		
		if(Listners)
			aq.id(R.id.at_cache_me).clicked(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) 
				{
					// Toggles cache membership based on the stored list at click time, not on the
					// icon that is shown.
					if(!HaveInCache(activity, audioArray.get(position)))
					{
						addtoCacheList(activity, audioArray.get(position));
					} else
					{
						removeFromCache(activity, audioArray.get(position));
						// An offline row exists only because the track was cached, so once
						// uncached it is removed from the adapter's list.
						if(audioArray.get(position).url.compareTo("offline") == 0 && rootAdapter!=null)
						{
							rootAdapter.audioArray.remove(position);
							rootAdapter.notifyDataSetChanged();
						}
					}
					aq.id(R.id.at_main_audio).animate(R.anim.slide_in_from_top).visible();
					aq.id(R.id.at_menu_audio).animate(R.anim.slide_out_to_bottom).gone();
				}
			});
		// Rows with the url "offline" come from getChachedAudio, and their add button is hidden.
		if(currentAudio.url.equals("offline"))
		{
			aq.id(R.id.at_add).gone();
		}
		
		if(Listners)
			aq.id(R.id.at_add).clicked(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) 
				{
					// Toggles the own-list membership; when the track is removed, its row also
					// leaves the adapter's list.
					if(!itsMyAudio(activity, audioArray.get(position)))
					{
						addToMyAudio(activity, audioArray.get(position));
					} else
					{
						removeMyAudio(activity, audioArray.get(position));
						if(rootAdapter != null) 
						{
							rootAdapter.audioArray.remove(position);
							rootAdapter.notifyDataSetChanged();
						}
					}
					aq.id(R.id.at_main_audio).animate(R.anim.slide_in_from_top).visible();
					aq.id(R.id.at_menu_audio).animate(R.anim.slide_out_to_bottom).gone();
				}
			});
		
		// Sharing opens a conversation fragment through ActivityMainScreen, so the button is
		// hidden on any other host.
		if(!(activity instanceof ActivityMainScreen))
		{
			aq.id(R.id.at_send).gone();
		} 
		if(Listners)
			aq.id(R.id.at_send).clicked(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) 
				{
					ShareAudio(activity, audioArray.get(position));
					aq.id(R.id.at_main_audio).animate(R.anim.slide_in_from_top).visible();
					aq.id(R.id.at_menu_audio).animate(R.anim.slide_out_to_bottom).gone();
				}
			});
	
		aq.id(R.id.at_cache_indic).image(lib.applyColorFilter(activity, lib.getIntFromTheme(activity, R.attr.ic_audio_cache), iconColor));
		
		// The indicator follows list membership, so it shows while the download is still in
		// progress.
		if(!HaveInCache(activity, audioArray.get(position))){
			aq.id(R.id.at_cache_indic).gone();
		} else {
			aq.id(R.id.at_cache_indic).visible();
		}
		
		if(Listners)
			aq.id(R.id.at_menu_button).clicked(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) 
				{ 
					// Opening the menu sets its labels and icons from the current cache and
					// own-list state, so they match what each toggle will do.
					aq.id(R.id.at_main_audio).animate(R.anim.slide_out_to_top).gone();
					aq.id(R.id.at_menu_audio).animate(R.anim.slide_in_from_bottom).visible();
					
					int draw;
					if(!HaveInCache(activity, audioArray.get(position)))
					{
						draw = R.attr.ic_audio_cache;
						aq.id(R.id.at_cache_me).text(R.string._au_cache);
					} else
					{
						draw = R.attr.ic_delete;
						aq.id(R.id.at_cache_me).text(R.string._au_cache_remove);
					}
					
					

					Drawable d = lib.resize(activity, lib.getDrawableFromTheme(activity, draw), activity.getResources().getColor(lib.getIntFromTheme(activity, R.attr.icon_color_wall)), 48);
					// Compound drawables are cleared first, then set to the resized theme icon
					// tinted with icon_color_wall.
					aq.id(R.id.at_cache_me).getButton().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					aq.id(R.id.at_cache_me).getButton().setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
				
					if(!itsMyAudio(activity, audioArray.get(position)))
					{
						draw = R.attr.ic_plus;
						aq.id(R.id.at_add).text(R.string._au_add);
					} else
					{
						draw = R.attr.ic_delete;
						aq.id(R.id.at_add).text(R.string._au_remove);
					}
					
					d = lib.resize(activity, lib.getDrawableFromTheme(activity, draw), activity.getResources().getColor(lib.getIntFromTheme(activity, R.attr.icon_color_wall)), 48);
					aq.id(R.id.at_add).getButton().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					aq.id(R.id.at_add).getButton().setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
					
					
					 d = lib.resize(activity, lib.getDrawableFromTheme(activity, R.attr.ic_share), activity.getResources().getColor(lib.getIntFromTheme(activity, R.attr.icon_color_wall)), 48);
					 aq.id(R.id.at_send).getButton().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					 aq.id(R.id.at_send).getButton().setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
					 
					 
					// The menu closes by itself after 3000 ms if none of its buttons was pressed.
					new Handler().postDelayed(run, 3000);
				}
			});
		
	
		// A row is highlighted when its aid is the focused one or the one currently playing;
		// otherwise it gets the normal background.
		if(Tracklist_adapter.focusedChild == currentAudio.aid || ( AudioService.WhatsPlaySong() != null && (AudioService.WhatsPlaySong().aid == currentAudio.aid)))
		{
			aq.id(R.id.at_audio_image).image(
					lib.applyColorFilter(activity, android.R.drawable.ic_media_pause, iconColor));
			aq.id(R.id.at_root).backgroundColor(activity.getResources().getColor(
					lib.getIntFromTheme(activity, R.attr.messages_not_read)));
			
		} else
		{
			aq.id(R.id.at_audio_image).image(
					lib.applyColorFilter(activity, android.R.drawable.ic_media_play, iconColor));
			aq.id(R.id.at_root).backgroundColor(activity.getResources().getColor(
					lib.getIntFromTheme(activity, R.attr.messages_normal)));
			// Standalone rows override the messages_normal background with transparent.
			if(rootAdapter == null)
			{
				aq.id(R.id.at_root).backgroundColor(activity.getResources().getColor(
						android.R.color.transparent));
			}
		}

	

	
		aq.id(R.id.at_audio_title).text(currentAudio.artist);
		aq.id(R.id.at_audio_song).text(currentAudio.title);
		aq.id(R.id.at_audio_duration).text(
				lib.ConstructData(currentAudio.duration));
	}
	
	/**
	 * Replaces the stored own list as a whole with the given tracks' "owner_aid" keys, in list
	 * order.
	 */
	public static void saveMyAudioList(Activity activity,ArrayList<Audio> audios)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

		
		ArrayList<String> along = new ArrayList<String>();
		for (int i = 0; i < audios.size(); i++) 
		{
			along.add(audios.get(i).owner_id + "_" + audios.get(i).aid);
		}
		String s = along.toString();
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(MY_AUDIO, s);
		edit.commit();
		
	}
	/**
	 * Does nothing if the key is already cached. Otherwise it stores the key, state 1 and the
	 * metadata in one commit, then starts the download on a daemon thread.
	 */
	public static void addtoCacheList(final Activity activity,final Audio audio)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		String strs = sp.getString(MY_CACHE_AUDIO, null);
		ArrayList<String> s = new ArrayList<String>();
		s = offline_worker.getStringArray(strs);
		if(!s.contains(audio.owner_id + "_" + audio.aid))
		{
			s.add(audio.owner_id + "_" + audio.aid);
			SharedPreferences.Editor edit = sp.edit();
			edit.putInt(audio.owner_id + "_" + audio.aid+STATE, 1);
			
			
			edit.putString(audio.owner_id + "_" + audio.aid+ARTIST, audio.artist);
			edit.putString(audio.owner_id + "_" + audio.aid+SONGNAME, audio.title);
			edit.putLong(audio.owner_id + "_" + audio.aid+DURATION, audio.duration);
			
			edit.putString(MY_CACHE_AUDIO, s.toString());
			edit.commit();
			// The download thread is a daemon, so it does not keep the process alive.
			Thread thread1 = getDownloadThread(activity,audio.owner_id + "_" + audio.aid,audio.url);
			thread1.setDaemon(true);
			thread1.start();
		}
		
	}
	/**
	 * Removes the key from the cached list, storing no key at all when the list becomes empty,
	 * then deletes the mp3 file if it exists.
	 */
	protected static void removeFromCache(final Activity activity,final Audio audio)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		String strs = sp.getString(MY_CACHE_AUDIO, null);
		ArrayList<String> s = new ArrayList<String>();
		s = offline_worker.getStringArray(strs);
		
		s.remove(audio.owner_id + "_" + audio.aid);
		SharedPreferences.Editor edit = sp.edit();
		if(s.size() == 0)
		{
			edit.remove(MY_CACHE_AUDIO);
		} else
		{
			edit.putString(MY_CACHE_AUDIO, s.toString());
		}
		edit.commit();
		String fileName = audio.owner_id + "_" + audio.aid +".mp3";
		 File outFile = new File(activity.getExternalCacheDir() + "/" + fileName);    
		 if(outFile.exists())
         {
         	outFile.delete();
         }
		
	}
	/**
	 * The local list is updated and committed before the addAudio call runs on a daemon thread. An
	 * exception from the call is swallowed, and the local list keeps the added key.
	 */
	public static void addToMyAudio(final Activity activity,final Audio audio)
	{
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(activity);

		String strs = sp.getString(MY_AUDIO, null);
		ArrayList<String> along;
		
		if(strs == null)
		{
			along = new ArrayList<String>();
			
		} else
		{
			along = offline_worker.getStringArray(strs);

		}
		
		if(!along.contains(audio.owner_id + "_" + audio.aid))
			along.add(audio.owner_id + "_" + audio.aid);
		
		// A duplicate key is not added twice, but the list is written back in either case.
		sp.edit().putString(MY_AUDIO, along.toString()).commit();
		
		Thread thread1 = new Thread() 
		{
			
			 @Override
			 public void run()
			 {
				 
					try
					{
						ManagerAPI.api(activity).addAudio(audio.aid, audio.owner_id,0);
					} catch (Exception e) 
					{

					}
					super.run();
			}
		};
		thread1.setDaemon(true);
		thread1.start();

	}
	
	/**
	 * Mirrors addToMyAudio: the key is removed locally first, then deleteAudio runs in the
	 * background, and its exception is only printed.
	 */
	public static void removeMyAudio(final Activity activity,final Audio audio)
	{
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(activity);

		String strs = sp.getString(MY_AUDIO, null);
		ArrayList<String> along;
		
		if(strs == null)
		{
			along = new ArrayList<String>();
			
		} else
		{
			along = offline_worker.getStringArray(strs);

		}
		
		if(along.contains(audio.owner_id + "_" + audio.aid))
			along.remove(audio.owner_id + "_" + audio.aid);
				
		sp.edit().putString(MY_AUDIO, along.toString()).commit();
		
		Thread thread1 = new Thread() 
		{
			
			 @Override
			 public void run()
			 {
				 
					try
					{
						ManagerAPI.api(activity).deleteAudio(audio.aid, audio.owner_id);
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
					super.run();
			}
		};
		thread1.setDaemon(true);
		thread1.start();

	}
	
	/**
	 * Returns false when no own list is stored; otherwise it checks for the exact "owner_aid"
	 * string.
	 */
	public static boolean itsMyAudio(final Activity activity,final Audio audio)
	{
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(activity);

		String strs = sp.getString(MY_AUDIO, null);
		
		boolean isExist;
		if(strs == null)
		{
			isExist =false;	
		} else
		{

			List<String> along = offline_worker.getStringArray(strs);
			
			isExist = along.contains(audio.owner_id + "_" + audio.aid);
		
		}

		return isExist;
	}
	

	/**
	 * Same lookup on the cached list, so it is true as soon as addtoCacheList stores the key,
	 * whatever the download state is.
	 */
	public static boolean HaveInCache (final Context activity, final Audio audio)
	{
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(activity);

		String strs = sp.getString(MY_CACHE_AUDIO, null);
		
		boolean isExist;
		if(strs == null)
		{
			isExist =false;
			
		} else
		{

			List<String> along = offline_worker.getStringArray(strs);
			
			isExist = along.contains(audio.owner_id + "_" + audio.aid);
		
		}

		return isExist;
	}
	
	/**
	 * Shows the dialog with a loading indicator at once and fills the friend list from a
	 * background thread, with UI changes routed through runOnUiThread. If loading throws, the
	 * dialog is dismissed; if it returns null, the indicator stays visible.
	 */
	private static void ShareAudio(final Activity activity,final Audio audio)
	{
		
		// The dialog opens with its title hidden and the loading view shown; both switch once the
		// friend list arrives.
		final Dialog dialog = lib.GetCenterDialog(activity, true, 0);
		dialog.setContentView(R.layout.dialog_albums_pick);
        
        
		final View loadView = dialog.findViewById(R.id.dialog_albums_loadindic);
        loadView.setVisibility(View.VISIBLE);
       
        
        final View titleView = dialog.findViewById(R.id.dialog_album_title_lay);
        titleView.setVisibility(View.GONE);
        
        final ListView albumList = (ListView)dialog.findViewById(R.id.dialog_album_list);
        final Button chatCreate = (Button)dialog.findViewById(R.id.chat_creator);
      
        TextView title = (TextView)dialog.findViewById(R.id.dialog_album_title);
        title.setText(activity.getString(R.string.home_panel_friends));
        TextView loadTitle = (TextView)dialog.findViewById(R.id.picker_title);
  
        loadTitle.setText(activity.getString(R.string.friends_loading));
		
		Thread thread = new Thread()
		{
		
			 @Override
			 public void run()
			 {
				 
						try
						{
							// The network call runs on the background thread, and every change to
							// the views is posted to the UI thread.
							final ArrayList<User> friends = ManagerAPI.api(activity).getFriends(0, null, null);
							if(friends!=null)
							{
								activity.runOnUiThread(new Runnable()
								{
									
									@Override
									public void run() {
										final user_list_adapter adapter = new user_list_adapter(activity ,friends,chatCreate);
										// The adapter is built with the chat-create button and
										// then has DissableListners called on it; the only click
										// handling set here is the list's item listener.
										adapter.DissableListners();
										albumList.setAdapter(adapter);
										loadView.setVisibility(View.GONE);
										titleView.setVisibility(View.VISIBLE);
										albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

											@Override
											public void onItemClick(
													AdapterView<?> arg0,
													View arg1, int arg2,
													long arg3) {
												// The picked friend's uid, the audio and the User at
												// the same index are passed to the new fragment; the
												// dialog is dismissed after the fragment opens.
												Fragment cf = communicationFragment.newInstance(adapter.getArray().get(arg2).uid, audio, friends.get(arg2));
												ActivityMainScreen.openFragmentCustom(cf);
												dialog.dismiss();
											}
										});
									}	
								});
								
							}
						
						}
						catch (MalformedURLException e) {
							e.printStackTrace();
							dismissOnUiThread(activity, dialog);
						}
						catch (IOException e) {
							e.printStackTrace();
							dismissOnUiThread(activity, dialog);
						}
						catch (JSONException e) {
							e.printStackTrace();
							dismissOnUiThread(activity, dialog);
						}
						catch (KException e) {
							e.printStackTrace();
							dismissOnUiThread(activity, dialog);
						}
					
					super.run();
					

			}
		};
		
		// The dialog is shown right after the thread starts; posted UI updates run on the UI
		// thread only after this call returns.
		thread.setDaemon(true);
		thread.start();
		dialog.show();
	}

	/**
	 * The catch blocks run on the worker thread, so the dismiss is posted to the UI thread, where
	 * dialogs must be handled.
	 */
	private static void dismissOnUiThread(final Activity activity, final Dialog dialog)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Builds the Uri of "owner_aid.mp3" in the external cache directory whether or not the file
	 * exists or has finished downloading.
	 */
	public static Uri getFile(Context context ,Audio audio)
	{
		String fileName = audio.owner_id + "_" + audio.aid +".mp3";
		 File outFile = new File(context.getExternalCacheDir() + "/" + fileName);    
		 
		 return Uri.fromFile(outFile);
	}
	

}
