/*
 * Shows the now-playing screen for the audio service: the activity applies a stored theme and
 * hosts one fragment that builds the player controls. The fragment reads the current song and
 * position from AudioService, wires the next, previous, play, repeat, shuffle and list-toggle
 * buttons, and persists those toggles through Settings. It registers with RecipientsManager so
 * that send can update the view on service events. Playset is the shared redraw used at creation,
 * on play clicks and from send. Registration happens in onCreateView and is undone in onDestroy.
 */
package com.sydatec.mifril;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.sydatec.vk.adapters.Tracklist_adapter;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.gui.PlayerRecipient;
import com.sydatec.vk.interfaces.Recipient;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.service.AudioService;

import mi.vslav.miro.R;

import vk.api.Audio;

public class PlayerActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A stored theme id wins and MainTheme is the fallback; setTheme must run before
		// setContentView so the layout inflates with that theme's attributes.
		Integer stile = Settings.getIntFromPref(this, "STYLE_APP");
		if (stile == null)
			stile = R.style.MainTheme;
		setTheme(stile);
		
		setContentView(R.layout.activity_player);
		
		// The fragment is added only on a fresh start, because after recreation the fragment
		// manager restores it and adding again would stack a duplicate.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	/**
	 * Player view that also acts as a Recipient, so RecipientsManager can push service events into
	 * send while the fragment is registered.
	 */
	public static class PlaceholderFragment extends Fragment implements Recipient {
		/**
		 * Set in onCreateView; Playset and send use mAnim and aq, so they rely on onCreateView
		 * having run first.
		 */
		AnimationDrawable mAnim;
		Tracklist_adapter Tracker;
		AQuery aq;

		public PlaceholderFragment() {
		}

		/**
		 * Undoes both registrations made in onCreateView, the adapter's and this recipient's, so
		 * neither keeps receiving events after destruction.
		 */
		public void onDestroy() {
			if (Tracker != null) 
				Tracker.UnReg();
			
			UnReg();
			super.onDestroy();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View rootView = inflater.inflate(R.layout.fragment_player, container, false);
			ImageView image = (ImageView) rootView.findViewById(R.id.pl_ico);
			image.setImageResource(R.anim.player_anim);
			// Registered before the view is fully wired, so send may be called as soon as this
			// line runs.
			Reg();
			
			// The cast needs player_anim to resolve to an animation list; any other drawable type
			// throws ClassCastException here.
			mAnim = (AnimationDrawable) image.getDrawable();
			mAnim.setColorFilter(getActivity().getResources().getColor(lib.getIntFromTheme(getActivity(), R.attr.head_text_color)), PorterDuff.Mode.MULTIPLY);
			aq = new AQuery(rootView);
			aq.id(R.id.pl_list).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.play_list), R.attr.head_text_color));
			aq.id(R.id.pl_menu).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_menu), R.attr.head_text_color));
			aq.id(R.id.pl_next).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.play_next), R.attr.head_text_color));
			aq.id(R.id.pl_prev).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.play_prev), R.attr.head_text_color));
			// Hands the seek bar to AudioService; send re-registers it on playback events and
			// unregisters it when the notification closes.
			AudioService.registerProgressBar(aq.id(R.id.pl_seek).getSeekBar());
			aq.id(R.id.pl_seek).getSeekBar().setThumb(lib.applyColorFilter(getActivity(), R.drawable.pxl_thm, R.attr.like_color_filter));
			
			Audio a = AudioService.WhatsPlaySong();
			// With no current song the activity is finished and the bare view returned, so none of
			// the listeners below are attached.
			if (a == null) {
				if (getActivity() != null)
					getActivity().finish();
				return rootView;
			}
			
			// Null artist gives an empty line; otherwise the title is appended, with a placeholder
			// string for a null title, e.g. artist A and title null gives "A - " plus that
			// placeholder.
			aq.id(R.id.pl_atrist).text(a.artist == null ? "" : a.artist + " - " + (a.title == null ? getActivity().getString(R.string.no_naming_item) : a.title));
			int pos = AudioService.WhatsPlay();
			// Position is zero-based and -1 means none, so pos 2 in a list of 10 formats as 3 and
			// 10.
			if (pos != -1)
				aq.id(R.id.pl_titlte).text(String.format(getActivity().getString(R.string.play_num_from_num), pos + 1, AudioService.PlayArray.size()));
			else
				aq.id(R.id.title).text("");

			mAnim.start();

			aq.id(R.id.pl_next).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					AudioService.nextStart();
				}
			});
			
			aq.id(R.id.pl_prev).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					AudioService.prevStart();
				}
			});
			
			// These values only pick the initial icons; the click handlers re-read the preference
			// each time, so a toggle always inverts the stored value.
			final boolean Playmode = Settings.getAudioPlayerSet(getActivity(), "PLAY_MODE_AUDIO");
			final boolean mixing = Settings.getAudioPlayerSet(getActivity(), "MIXING_AUDIO");
			
			if (Playmode)
				aq.id(R.id.pl_repeat).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.play_repeat), R.attr.audio_check_color));
			else
				aq.id(R.id.pl_repeat).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.play_repeat), R.attr.head_text_color));
			
			// Inverts the stored repeat flag, tints the icon with the check colour when on and the
			// header colour when off, then saves the new value.
			aq.id(R.id.pl_repeat).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					boolean playmode = !Settings.getAudioPlayerSet(getActivity(), "PLAY_MODE_AUDIO");
					
					if (playmode)
						aq.id(R.id.pl_repeat).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.play_repeat), R.attr.audio_check_color));
					else
						aq.id(R.id.pl_repeat).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.play_repeat), R.attr.head_text_color));
					
					Settings.setAudioPlayerSet(getActivity(), "PLAY_MODE_AUDIO", playmode);
				}
			});
			
			if (mixing)
				aq.id(R.id.pl_shafl).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.play_shafl), R.attr.audio_check_color));
			else
				aq.id(R.id.pl_shafl).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.play_shafl), R.attr.head_text_color));
			
			// Same toggle pattern as repeat, applied to the MIXING_AUDIO preference and the
			// shuffle icon.
			aq.id(R.id.pl_shafl).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					boolean mixing = !Settings.getAudioPlayerSet(getActivity(), "MIXING_AUDIO");
					
					if (mixing)
						aq.id(R.id.pl_shafl).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.play_shafl), R.attr.audio_check_color));
					else
						aq.id(R.id.pl_shafl).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.play_shafl), R.attr.head_text_color));
					
					Settings.setAudioPlayerSet(getActivity(), "MIXING_AUDIO", mixing);
				}
			});
			
			// Redraws every registered PlayerRecipient instance, flips the shared isPlay flag,
			// redraws this fragment, then asks AudioService to play.
			aq.id(R.id.pl_play).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					for (int i = 0; i < PlayerRecipient._instances.size(); i++)
						PlayerRecipient._instances.get(i).Playset();
					
					PlayerRecipient.isPlay = !PlayerRecipient.isPlay;
					Playset();

					AudioService.PlaySong();
				}
			});
			
			Playset(); //Установка значений для плеера
			
			// A stored true shows the animated icon and hides the track list; false or missing
			// shows the list.
			if (Settings.getrSet(getActivity(), "players_list_or_animate", false)) {
				aq.id(R.id.pl_list).gone();
				aq.id(R.id.pl_ico).visible();
			} else {
				aq.id(R.id.pl_ico).gone();
				aq.id(R.id.pl_list).visible();
			}

			// onCreateView can run again on the same fragment instance, so any earlier adapter is
			// unregistered before it is replaced.
			if (Tracker != null) 
				Tracker.UnReg();
			
			Tracker = new Tracklist_adapter((FragmentActivity) getActivity(), AudioService.PlayArray, false);
			Tracker.Reg();
			aq.id(R.id.pl_list).adapter(Tracker);
			
			aq.id(R.id.pl_list_show).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					// New value true shows the icon and hides the list, matching the reading at
					// creation, then the value is stored.
					boolean Set = !Settings.getrSet(getActivity(), "players_list_or_animate", false);
					if (Set) {
						aq.id(R.id.pl_ico).visible().animate(R.anim.push_left_in);
						aq.id(R.id.pl_list).gone().animate(R.anim.push_left_out);
					} else {
						aq.id(R.id.pl_list).visible().animate(R.anim.push_left_in);
						aq.id(R.id.pl_ico).gone().animate(R.anim.push_left_out);
					}

					Settings.SetTriger(getActivity(), "players_list_or_animate", Set);
				}
			});

			aq.id(R.id.pl_menu).clicked(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});

			return rootView;
		}

		/**
		 * Redraws text, list selection, the play or pause icon and the animation from the current
		 * song and the shared isPlay flag; it does nothing when no song is playing.
		 */
		public void Playset() {
			Audio a = AudioService.WhatsPlaySong();
			if (a != null) {
				aq.id(R.id.pl_atrist).text(a.artist == null ? "" : a.artist + " - " + (a.title == null ? getActivity().getString(R.string.no_naming_item) : a.title));
				int pos = AudioService.WhatsPlay();
				if (pos != -1) {
					aq.id(R.id.pl_titlte).text(String.format(getActivity().getString(R.string.play_num_from_num), pos + 1, AudioService.PlayArray.size()));
					// Selection keeps one row above the current track when possible: pos 5 selects
					// row 4, while pos 1 and pos 0 select themselves.
					if (pos - 1 > 0)
						aq.id(R.id.pl_list).setSelection(pos - 1);
					else
						aq.id(R.id.pl_list).setSelection(pos);
				} else
					aq.id(R.id.pl_titlte).text("");
				
				Drawable D;
				int themecol = lib.getIntFromTheme(getActivity(), R.attr.head_text_color);
				getResources().getColor(themecol);
				// Stopped means a halted animation and the play icon; playing means a running
				// animation and the pause icon.
				if (!PlayerRecipient.isPlay) {
					mAnim.stop();
					D = lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.play_play), R.attr.head_text_color);
					 
					aq.id(R.id.pl_play).image(D);
				} else {
					mAnim.start();
					D = lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.play_pause), R.attr.head_text_color);
					
					aq.id(R.id.pl_play).image(D);
				}
			}
		}
		
		/**
		 * Only event types 4 and 6 are handled; any other type is ignored apart from the theme
		 * lookup.
		 */
		public void send(int type, Object what) {
			Drawable D;
			
			int themecol = lib.getIntFromTheme(getActivity(), R.attr.head_text_color);
			getResources().getColor(themecol);
			
			// Type 4 first clears the artist line, so a null payload leaves it empty; otherwise it
			// shows artist and title unchecked for null.
			if (type == 4) {
				aq.id(R.id.pl_atrist).text("");
				if (what == null) return;
				
				Audio au = (Audio) what;
				aq.id(R.id.pl_atrist).text(au.artist + " - " + au.title);
			}
			
			if (type == 6) {
				String action = (String) what;
				// Forcing isPlay to false and then flipping it leaves it true, so the toggle
				// action always ends with the pause icon and the running animation.
				if ("playService.ACTION_TOGGLE_PLAYBACK".equals(action)) {
					PlayerRecipient.isPlay = false;
					for (int i = 0; i < PlayerRecipient._instances.size(); i++)
						PlayerRecipient._instances.get(i).Playset();
					
					PlayerRecipient.isPlay = !PlayerRecipient.isPlay;
					Playset();
					
					AudioService.registerProgressBar(aq.id(R.id.pl_seek).getSeekBar());
				} else if ("playService.ACTION_NEXT_SONG".equals(action)) {
					AudioService.registerProgressBar(aq.id(R.id.pl_seek).getSeekBar());
				} else if ("playService.ACTION_PREVIOUS_SONG".equals(action)) {
					AudioService.registerProgressBar(aq.id(R.id.pl_seek).getSeekBar());
				}  else if ("playService.ACTION_CLOSE_NOTIFICATION".equals(action)) {
					D = lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.play_play), R.attr.head_text_color);
					aq.id(R.id.pl_play).image(D);
					
					AudioService.unregisterProgressBar(aq.id(R.id.pl_seek).getSeekBar());
				}
			}
		}

		/**
		 * Reg and UnReg are paired: onCreateView registers and onDestroy unregisters.
		 */
		public void Reg() {
			RecipientsManager.getInstance().RegisterRecipient(this);
		}

		public void UnReg() {
			RecipientsManager.getInstance().UnRegisterRecipient(this);
		}
	}
}
