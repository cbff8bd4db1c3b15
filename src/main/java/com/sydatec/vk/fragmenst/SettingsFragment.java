/*
 * Builds the settings screen: it inflates the settings layout, fills every control from stored
 * preferences through the Settings helper, and attaches a listener that writes each change
 * straight back. Most controls follow the same order: read the stored value, set the control, then
 * register the listener. This matters because a Spinner reports its current selection to a newly
 * attached listener once it is laid out. Some choices also act right away. These include starting
 * or stopping LongPollService, deleting saved message history, restarting the activity for a new
 * theme, and launching the system ringtone picker. A background thread loads the friend list for
 * the online-notification picker.
 */
package com.sydatec.vk.fragmenst;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.adapters.user_list_adapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.gui.OnlineManager;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.lib.offline_worker;
import com.sydatec.vk.miro.ActivityMainScreen;
import com.sydatec.vk.service.LongPollService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Group;
import vk.api.KException;
import vk.api.User;

public class SettingsFragment extends Fragment
{
	/**
	 * AQuery wrapper around the inflated root view; it is created in onCreateView and then passed
	 * into the friend picker callback.
	 */
	AQuery aq;
	/**
	 * Theme style resource id in effect when the screen was built; it changes only when the user
	 * confirms a new theme in the restart prompt.
	 */
	int start_theme=0;

	/**
	 * Everything happens in this one method, which returns the fully wired root view.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (savedInstanceState == null)
		{
			// If we are creating a fragment from a savedInstanceState, we don't need to do any of the arguments stuff
			if (getArguments() != null)
			{
				Bundle args = getArguments();
			}
			else
			{
				Bundle extras = getActivity().getIntent().getExtras();
			}
		}

		// Inflates with a null parent, so layout parameters declared on the XML root are not
		// applied; the hosting container attaches the view.
		View vi = inflater.inflate(R.layout.activity_settings, null);

		aq = new AQuery(vi);

		Spinner ImageSize = (Spinner) vi.findViewById(R.id.s_image_size);
		// Maps the stored image resolution string to a spinner position: "large" is 0, "default"
		// is 1, and any other value is 2. The listener set later reverses this, so position 2
		// stores "small".
		if(Settings.getImageResSettings(getActivity()).compareTo("default")==0) ImageSize.setSelection(1);
		else if(Settings.getImageResSettings(getActivity()).compareTo("large")==0) ImageSize.setSelection(0);
		else ImageSize.setSelection(2);

		Spinner OnStartDoit = (Spinner) vi.findViewById(R.id.s_onstartdoit);
		// The chosen position is stored as the preference value itself, with 0 when nothing is
		// stored yet.
		OnStartDoit.setSelection(Settings.getIntFromPref(getActivity(), "ON_START_DO_IT", 0));
		OnStartDoit.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Settings.setIntFromPref(getActivity(), "ON_START_DO_IT", position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		vi.findViewById(R.id.home_sing).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stores AUTO_AUTH_APP as false before relaunching, so the fresh start reads
				// false. It then restarts the package's launch activity with CLEAR_TOP and
				// finishes the current one.
				Settings.setAudioPlayerSet(getActivity(), "AUTO_AUTH_APP", false);
				Intent i = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				getActivity().finish();
			}
		});


		RadioButton exit_back =(RadioButton) vi.findViewById(R.id.s_back_to_exit);
		RadioButton menu_back =(RadioButton) vi.findViewById(R.id.s_back_to_menu);
		RadioButton ebanoe_upravlenie =(RadioButton) vi.findViewById(R.id.s_ebanoe_upravlenie);

		// The back-button preference is a nullable Integer: 0 means menu_back, 1 means exit_back
		// and 2 means ebanoe_upravlenie. When nothing is stored, 0 is written and menu_back is
		// checked; unknown numbers leave all three unchecked.
		if(Settings.getIntFromPref(getActivity(), "ON_BACK_DOIT_INT")!=null)
		{
			int pos= Settings.getIntFromPref(getActivity(), "ON_BACK_DOIT_INT");
			switch (pos)
			{
			case 0:
				menu_back.setChecked(true);
				break;
			case 1:
				exit_back.setChecked(true);
				break;
			case 2:
				ebanoe_upravlenie.setChecked(true);
				break;

			default:
				break;
			}
		}
		else
		{
			Settings.setIntFromPref(getActivity(), "ON_BACK_DOIT_INT", 0);
			menu_back.setChecked(true);
		}

		// Each radio listener writes only when it becomes checked. The button being unchecked in
		// the same group also fires, and without the isChecked guard it would overwrite the new
		// value.
		exit_back.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					Settings.setIntFromPref(getActivity(), "ON_BACK_DOIT_INT", 1);
				}
			}
		});

		menu_back.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					Settings.setIntFromPref(getActivity(), "ON_BACK_DOIT_INT", 0);
				}
			}
		});

		ebanoe_upravlenie.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					Settings.setIntFromPref(getActivity(), "ON_BACK_DOIT_INT", 2);
				}
			}
		});

		//====================Беда с друзьями=======================
		final Button Clear_fr = (Button) vi.findViewById(R.id.s_clear_friends);
		final Button setFriends = (Button) vi.findViewById(R.id.s_pick_friends);

		// The button label shows how many friends OnlineManager already holds, for example "(3)",
		// and falls back to the plain label when the list is empty.
		if(OnlineManager.hasFriendsInList(getActivity()))
		{
			setFriends.setText("Добавить друзей ("+OnlineManager.getSize(getActivity())+")");
		}else
		{
			setFriends.setText("Выбрать друзей");
		}

		Clear_fr.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clears the stored friend list and resets the label to match the empty state.
				OnlineManager.removeFriendsList(getActivity());
				setFriends.setText("Выбрать друзей");
			}
		});

		setFriends.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Opens a picker dialog that reuses the album-pick layout. Its title bar is
				// hidden, the loading indicator is shown, and the chat_creator button is
				// relabelled as the confirm action for notifications.
				final Dialog dialog = lib.GetRightDialog(getActivity(), true, 320);
				dialog.setContentView(R.layout.dialog_albums_pick);
				final View loadView = dialog.findViewById(R.id.dialog_albums_loadindic);
				loadView.setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.dialog_album_title_lay).setVisibility(View.GONE);
				final ListView AList = (ListView) dialog.findViewById(R.id.dialog_album_list);
				final ImageButton Search = (ImageButton) dialog.findViewById(R.id.pick_search);
				final Button chatCreate = (Button) dialog.findViewById(R.id.chat_creator);
				((TextView) dialog.findViewById(R.id.dialog_album_title)).setText("Друзья");
				((TextView) dialog.findViewById(R.id.picker_title)).setText("загрузка друзей");
				chatCreate.setText("Уведомлять об их появлении");
				chatCreate.setVisibility(View.VISIBLE);
				// Network work runs off the UI thread. Only when the result is non-null does the
				// list setup move back to the UI thread through runOnUiThread. If the call throws
				// or returns null, the dialog keeps its loading indicator and an empty list.
				Thread TH=new Thread()
				{

					@Override
					public void run()
					{
						try
						{
							// Fetches the current user's friends; each checked exception type is
							// only printed.
							final ArrayList<User> AU=ManagerAPI.api(getActivity()).getFriends(0L, null, null);
							if(AU!=null)
								getActivity().runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// The adapter shows checkboxes through CheckList, and its
										// own listeners are turned off through DissableListners.
										// Selection is then read only when the confirm button is
										// pressed.
										final user_list_adapter ula=new user_list_adapter(getActivity(), AU, null);
										ula.CheckList();
										ula.DissableListners();
										AList.setAdapter(ula);
										loadView.setVisibility(View.GONE);
										ShowSearchFriendDialog(aq, Search, ula, AU);
										chatCreate.setOnClickListener(new View.OnClickListener()
										{

											@Override
											public void onClick(View v)
											{
												// Disables the button at once so a second tap cannot
												// add the same users again before the dismiss takes
												// effect.
												v.setEnabled(false);
												final ArrayList<User> au=ula.getCheckedUser();

												// Adds the checked users to the stored list, then
												// rebuilds the label from the new size.
												OnlineManager.addToList(getActivity(), au);

												setFriends.setText("Добавить друзей ("+OnlineManager.getSize(getActivity())+")");

												dialog.dismiss();
											}
										});

									}

									private void ShowSearchFriendDialog(AQuery aq, ImageButton search, user_list_adapter ula, ArrayList<User> aU)
									{
									}
								});
						}
						catch (MalformedURLException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						catch (KException e)
						{
							e.printStackTrace();
						}
						super.run();
					}

				};

				// As a daemon thread it does not keep the JVM alive. The dialog is shown right
				// after start, so it appears while loading is still in progress.
				TH.setDaemon(true);
				TH.start();
				dialog.show();
			}
		});
		//===========Конец беды с друзьями=========================

		vi.findViewById(R.id.s_test).setVisibility(View.GONE);
		vi.findViewById(R.id.s_test).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
			}
		});

		// Each checkbox below reads its key with a default of false and writes the new state on
		// every toggle.
		CheckBox Beta_Dialog = (CheckBox) vi.findViewById(R.id.s_beta_messages);

		Beta_Dialog.setChecked(Settings.getrSet(getActivity(), "BETA_DIALOGS", false));

		Beta_Dialog.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Settings.SetTriger(getActivity(), "BETA_DIALOGS", isChecked);

			}
		});

		CheckBox OnlineSound = (CheckBox) vi.findViewById(R.id.s_online_sound);
		OnlineSound.setChecked(Settings.getrSet(getActivity(), "ONLINE_SOUND", false));
		OnlineSound.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Settings.SetTriger(getActivity(), "ONLINE_SOUND", isChecked);
			}
		});


		// The OnlineManager checkbox controls both friend buttons. They are enabled only while
		// ONLINE_MANAGER_APP is true, both on first build and on every toggle.
		CheckBox OnlineManager1 = (CheckBox) vi.findViewById(R.id.s_online_manager);

		OnlineManager1.setChecked(Settings.getrSet(getActivity(), "ONLINE_MANAGER_APP", false));

		if(Settings.getrSet(getActivity(), "ONLINE_MANAGER_APP", false))
		{
			Clear_fr.setEnabled(true);
			setFriends.setEnabled(true);
		}else
		{
			Clear_fr.setEnabled(false);
			setFriends.setEnabled(false);
		}

		OnlineManager1.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Settings.SetTriger(getActivity(), "ONLINE_MANAGER_APP", isChecked);
				if(isChecked)
				{
					Clear_fr.setEnabled(true);
					setFriends.setEnabled(true);
				}else
				{
					Clear_fr.setEnabled(false);
					setFriends.setEnabled(false);
				}
			}
		});

		// API levels above 13 take the first branch. The older branch binds the same settings and
		// also adds the CIRCLE_AVA checkbox, which exists only there.
		if(Build.VERSION.SDK_INT>13)
		{
			CheckBox s_full_news =(CheckBox) vi.findViewById(R.id.s_full_news);
			s_full_news.setChecked(Settings.getrSet(getActivity(), "FULL_NEWS_WALL", false));

			s_full_news.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Settings.setAudioPlayerSet(getActivity(), "FULL_NEWS_WALL", isChecked);
				}
			});

			//==============FULL_SCREEN_MODE
			CheckBox s_full_screen_mode= (CheckBox) vi.findViewById(R.id.s_full_screen_mode);
			s_full_screen_mode.setChecked(Settings.getrSet(getActivity(), "FULLSCREEN_MODE_M", false));

			s_full_screen_mode.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Settings.setAudioPlayerSet(getActivity(), "FULLSCREEN_MODE_M", isChecked);
				}
			});

			//===============Компакт стенки
			CheckBox s_compact_wall =(CheckBox) vi.findViewById(R.id.s_compact_wall);

			s_compact_wall.setChecked(Settings.getrSet(getActivity(), "WALL_MINI_VIEW", false));

			s_compact_wall.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Settings.setAudioPlayerSet(getActivity(), "WALL_MINI_VIEW", isChecked);
				}
			});


			CheckBox s_offline =(CheckBox) vi.findViewById(R.id.s_offline);

			s_offline.setChecked(Settings.getrSet(getActivity(), "OFFLINE_WORK_APP", false));

			s_offline.setOnCheckedChangeListener(new  OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Settings.setAudioPlayerSet(getActivity(), "OFFLINE_WORK_APP", isChecked);
				}
			});

			CheckBox s_ava_prof =(CheckBox) vi.findViewById(R.id.s_ava_prof);
			s_ava_prof.setChecked(Settings.getrSet(getActivity(), "UsersViews", false));
			s_ava_prof.setOnCheckedChangeListener(new  OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Settings.setAudioPlayerSet(getActivity(), "UsersViews", isChecked);
				}
			});


			CheckBox s_save_history =(CheckBox) vi.findViewById(R.id.s_save_history_cb);
			// setChecked takes a primitive boolean, so getTrigers must hold a non-null value for
			// this key or unboxing throws. The same applies to the push and notification-image
			// keys below.
			s_save_history.setChecked(Settings.getTrigers(getActivity()).get("SAVE_HISTORY_MESSAGES"));
			s_save_history.setOnCheckedChangeListener(new  OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Turning history off first deletes the stored offline messages, then stores
					// the false flag.
					if(!isChecked) offline_worker.remove_offline_message(getActivity());
					Settings.setAudioPlayerSet(getActivity(), "SAVE_HISTORY_MESSAGES", isChecked);
				}
			});

			CheckBox s_switch__PUSH =(CheckBox) vi.findViewById(R.id.s_switch_push_cb);

			s_switch__PUSH.setChecked(Settings.getTrigers(getActivity()).get("_PUSH_NOTY_ENABLE"));

			s_switch__PUSH.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Settings.SetTriger(getActivity(), "_PUSH_NOTY_ENABLE", isChecked);
					// The preference is saved before the service is started or stopped, so the
					// service sees the new value whenever it reads it.
					if(isChecked)
					{
						getActivity().startService(new Intent(getActivity(),LongPollService.class));
					}else
					{
						getActivity().stopService(new Intent(getActivity(),LongPollService.class));
					}
				}
			});

			CheckBox s_switch_nott_image =(CheckBox) vi.findViewById(R.id.s_switch_nott_image_cb);

			s_switch_nott_image.setChecked(Settings.getTrigers(getActivity()).get("IMA_NOTY_ENABLE"));

			s_switch_nott_image.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Settings.SetTriger(getActivity(), "IMA_NOTY_ENABLE", isChecked);
				}
			});

			// On API 14 and 15 the notification-image switch and its note are hidden. The listener
			// is still attached but cannot be reached.
			if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				s_switch_nott_image.setVisibility(View.GONE);
				vi.findViewById(R.id.ui_note).setVisibility(View.GONE);
			}

		}
		else // старье всеж
		{
			CheckBox s_compact_wall =(CheckBox) vi.findViewById(R.id.s_compact_wall);
			s_compact_wall.setChecked(Settings.getrSet(getActivity(), "WALL_MINI_VIEW", false));
			s_compact_wall.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Settings.setAudioPlayerSet(getActivity(), "WALL_MINI_VIEW", isChecked);
				}
			});

			// CIRCLE_AVA is saved through SetTriger and read through getrSet, the same pairing
			// used for BETA_DIALOGS and ONLINE_SOUND.
			CheckBox MINIAVA =(CheckBox) vi.findViewById(R.id.s_switch_miniavas);
			MINIAVA.setChecked(Settings.getrSet(getActivity(), "CIRCLE_AVA", false));
			MINIAVA.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Settings.SetTriger(getActivity(), "CIRCLE_AVA", isChecked);
				}
			});

			CheckBox s_full_news =(CheckBox) vi.findViewById(R.id.s_full_news);
			s_full_news.setChecked(Settings.getrSet(getActivity(), "FULL_NEWS_WALL", false));
			s_full_news.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Settings.setAudioPlayerSet(getActivity(), "FULL_NEWS_WALL", isChecked);
				}
			});

			CheckBox s_full_screen_mode= (CheckBox) vi.findViewById(R.id.s_full_screen_mode);
			s_full_screen_mode.setChecked(Settings.getrSet(getActivity(), "FULLSCREEN_MODE_M", false));
			s_full_screen_mode.setOnCheckedChangeListener(new OnCheckedChangeListener()

			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Settings.setAudioPlayerSet(getActivity(), "FULLSCREEN_MODE_M", isChecked);
				}
			});

			CheckBox s_offline =(CheckBox) vi.findViewById(R.id.s_offline);
			s_offline.setChecked(Settings.getrSet(getActivity(), "OFFLINE_WORK_APP", false));
			s_offline.setOnCheckedChangeListener(new  OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Settings.setAudioPlayerSet(getActivity(), "OFFLINE_WORK_APP", isChecked);
				}
			});


			CheckBox s_ava_prof =(CheckBox) vi.findViewById(R.id.s_ava_prof);
			s_ava_prof.setChecked(Settings.getrSet(getActivity(), "UsersViews", false));
			s_ava_prof.setOnCheckedChangeListener(new  OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Settings.setAudioPlayerSet(getActivity(), "UsersViews", isChecked);
				}
			});

			CheckBox full_scr =(CheckBox) vi.findViewById(R.id.s_save_history_cb);
			full_scr.setChecked(Settings.getTrigers(getActivity()).get("SAVE_HISTORY_MESSAGES"));
			full_scr.setOnCheckedChangeListener(new  OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(!isChecked) offline_worker.remove_offline_message(getActivity());
					Settings.setAudioPlayerSet(getActivity(), "SAVE_HISTORY_MESSAGES", isChecked);
				}
			});


			CheckBox s_switch__PUSH =(CheckBox) vi.findViewById(R.id.s_switch_push_cb);

			s_switch__PUSH.setChecked(Settings.getTrigers(getActivity()).get("_PUSH_NOTY_ENABLE"));

			s_switch__PUSH.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Settings.SetTriger(getActivity(), "_PUSH_NOTY_ENABLE", isChecked);
					if(isChecked)
					{
						getActivity().startService(new Intent(getActivity(),LongPollService.class));
					}else
					{
						getActivity().stopService(new Intent(getActivity(),LongPollService.class));
					}
				}
			});

			CheckBox s_switch_nott_image =(CheckBox) vi.findViewById(R.id.s_switch_nott_image_cb);

			s_switch_nott_image.setChecked(Settings.getTrigers(getActivity()).get("IMA_NOTY_ENABLE"));

			s_switch_nott_image.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Settings.SetTriger(getActivity(), "IMA_NOTY_ENABLE", isChecked);
				}
			});

			// This branch runs only below API 14, so this condition is always true here and the
			// notification-image controls are always hidden.
			if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				s_switch_nott_image.setVisibility(View.GONE);
				vi.findViewById(R.id.ui_note).setVisibility(View.GONE);
			}
		}
		//==================настройки размера картинок=====================
		ImageSize.setOnItemSelectedListener(new OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// Reverse of the earlier mapping: 0 stores "large", 1 stores "default" and 2
				// stores "small". This runs again when the spinner first reports its selection.
				switch (pos)
				{
				case 0:

					Settings.setImageResSettings(getActivity(), "large");

					break;
				case 1:
					Settings.setImageResSettings(getActivity(), "default");
					break;

				case 2:
					Settings.setImageResSettings(getActivity(), "small");
					break;

				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		Spinner cache_level =(Spinner) vi.findViewById(R.id.s_image_cache_spiner);

		// The cache level is a nullable Integer. When nothing is stored, position 1 is selected
		// and 1 is saved, so later reads always find a value; otherwise the stored number is used
		// directly as the position.
		Integer cache_l = Settings.getIntFromPref(getActivity(), "CACHE_LEVEL_IMAGE");
		if (cache_l == null)
		{
			cache_level.setSelection(1);
			Settings.setIntFromPref(getActivity(), "CACHE_LEVEL_IMAGE", 1);
		}
		else
		{
			cache_level.setSelection(cache_l.intValue());
		}

		cache_level.setOnItemSelectedListener(new OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				Settings.setIntFromPref(getActivity(), "CACHE_LEVEL_IMAGE", pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		//==================text_Size
		Spinner textSize =(Spinner) vi.findViewById(R.id.s_text_size);
		// The stored text size is an Android text-appearance style id, not a position. No stored
		// value means position 0, the system default, and the switch turns Large, Medium and Small
		// into positions 1, 2 and 3. An unknown id leaves the spinner at its layout default.
		Integer tsize=Settings.getIntFromPref(getActivity(), "WALL_TEXTSIZE_APP");
		if(tsize==null)
		{
			textSize.setSelection(0);
		}else
		{
			switch (tsize)
			{
			case android.R.style.TextAppearance_DeviceDefault_Large:
				textSize.setSelection(1);
				break;
			case android.R.style.TextAppearance_DeviceDefault_Medium:
				textSize.setSelection(2);
				break;
			case android.R.style.TextAppearance_DeviceDefault_Small:
				textSize.setSelection(3);
				break;

			default:
				break;
			}
		}
		textSize.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// Position 0 removes the key instead of storing a value, so readers see null,
				// which is the same state the loading code maps back to position 0.
				switch (pos)
				{
				case 0:
					Settings.removeIntFromPref(getActivity(), "WALL_TEXTSIZE_APP");
					break;
				case 1:
					Settings.setIntFromPref(getActivity(), "WALL_TEXTSIZE_APP", android.R.style.TextAppearance_DeviceDefault_Large);
					break;
				case 2:
					Settings.setIntFromPref(getActivity(), "WALL_TEXTSIZE_APP", android.R.style.TextAppearance_DeviceDefault_Medium);
					break;

				case 3:
					Settings.setIntFromPref(getActivity(), "WALL_TEXTSIZE_APP", android.R.style.TextAppearance_DeviceDefault_Small);
					break;

				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		//==================text_Size

		//===================Остальное
		CheckBox hiden =(CheckBox) vi.findViewById(R.id.s_hide_text);
		hiden.setChecked(Settings.getrSet(getActivity(), "PISH_INCOGN_MODE", false));
		hiden.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Settings.setAudioPlayerSet(getActivity(), "PISH_INCOGN_MODE", isChecked);
			}
		});

		final CheckBox vib =(CheckBox) vi.findViewById(R.id.s_vibro);

		// The vibration and light checkboxes are final because the ringtone listener shows or
		// hides them.
		vib.setChecked(Settings.getAudioPlayerSet(getActivity(), "VIBRATE_NOTY"));

		vib.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Settings.setAudioPlayerSet(getActivity(), "VIBRATE_NOTY", isChecked);
			}
		});

		final CheckBox lig =(CheckBox) vi.findViewById(R.id.s_light);
		lig.setChecked(Settings.getAudioPlayerSet(getActivity(), "LIGHTS_NOTY"));

		lig.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Settings.setAudioPlayerSet(getActivity(), "LIGHTS_NOTY", isChecked);
			}
		});

		// List of theme style ids; a spinner position is used directly as an index into it, so the
		// spinner entries must be in the same order.
		final ArrayList<Integer> Themes=Constants.getThemes();;

		final Spinner theme_profile=(Spinner) vi.findViewById(R.id.s_profile_view);

		// Guarantees STYLE_APP is non-null before the unboxing assignment on the next line, with
		// MainTheme as the default.
		if(Settings.getIntFromPref(getActivity(), "STYLE_APP")==null) Settings.setIntFromPref(getActivity(), "STYLE_APP", R.style.MainTheme);

		start_theme=Settings.getIntFromPref(getActivity(), "STYLE_APP");

		// Selects the spinner row whose style id equals the stored theme. If the stored id is not
		// in the list, the spinner stays at its layout default.
		for(int i=0;i<Themes.size();i++)
		{
			if(Themes.get(i).equals(Settings.getIntFromPref(getActivity(), "STYLE_APP")) ) theme_profile.setSelection(i);
		}

		// get selected index when you pick
		theme_profile.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// Captures the theme in effect now, so the dialog callbacks below can restore it
				// even if start_theme changes later.
				final int st=start_theme;
				final int pickedTheme=Themes.get(pos);

				// Applies the picked theme to the activity for a moment, so the theme attribute
				// can be resolved against it in the following check.
				getActivity().setTheme(pickedTheme);

				// The full_app_theme attribute of the picked theme resolves to a boolean resource.
				// When it is true and the app is not the full version, the choice is refused: the
				// spinner goes back to the old theme's row and the old theme is restored.
				if(getResources().getBoolean(lib.getIntFromTheme(getActivity(), R.attr.full_app_theme)) && !lib.isfull(getActivity()))
				{
					lib.showDialogFullV(getActivity(), "Выбранная вами тема доступна только в полной версии приложения. Вы можете приобрести ее в Google Play");
					for(int i=0;i<Themes.size();i++)
					{
						if(Themes.get(i).equals(st)) theme_profile.setSelection(i);
					}
					getActivity().setTheme(st);
				}else
				{
					// The old theme is restored here as well, because the change takes effect only
					// through the confirm path below.
					getActivity().setTheme(st);
					// When the first spinner callback reports the current theme, pickedTheme
					// equals start_theme, so no prompt appears. The same holds when this branch
					// runs after the spinner is reset to the old row.
					if(start_theme!=pickedTheme) //============если нужно перезапустить и применить
					{
						String message="Изменения вступят в силу после перезапуска программы. Применить тему и перезапустить приложение?";
						AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
						builder.setMessage(message)
							.setPositiveButton("Да", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									// Updates start_theme and the stored STYLE_APP before
									// recreate, so the rebuilt activity and the new fragment read
									// the confirmed theme.
									start_theme=pickedTheme;
									Settings.setIntFromPref(getActivity(), "STYLE_APP", pickedTheme);

									getActivity().recreate();
								}
							}).setNegativeButton("Нет", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									// Declining moves the spinner back to the old theme's row.
									// That fires this listener again, which shows no prompt here
									// because the position matches start_theme.
									for(int i=0;i<Themes.size();i++)
									{
										if(Themes.get(i).equals(st)) theme_profile.setSelection(i);
									}
									dialog.dismiss();
								}
							});
						Dialog d = builder.create();
						d.show();
					}
					int index=Themes.get(pos);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Two android.resource URIs into this package, built from the package name and fixed
		// resource numbers. They are compared as strings with the stored ringtone.
		final String RINGDEF="android.resource://" + getActivity().getPackageName() + "/2131034116";
		final String RING_SILENCE="android.resource://" + getActivity().getPackageName() + "/2131034115";

		Spinner s_ringtone=(Spinner) vi.findViewById(R.id.s_ringtone);

		// "default" selects row 0 and hides the vibration and light options. Otherwise the stored
		// URI picks row 1 for RINGDEF, row 2 for RING_SILENCE, or row 3 for any other value.
		if(Settings.getRingtone(getActivity()).compareTo("default")==0)
		{
			s_ringtone.setSelection(0);
			vib.setVisibility(View.GONE);
			lig.setVisibility(View.GONE);
		} else
		{
			vib.setVisibility(View.VISIBLE);
			lig.setVisibility(View.VISIBLE);

			if(Settings.getRingtone(getActivity()).compareTo(RINGDEF)==0) s_ringtone.setSelection(1);
			else if(Settings.getRingtone(getActivity()).compareTo(RING_SILENCE)==0) s_ringtone.setSelection(2);
			else s_ringtone.setSelection(3);
		}

		s_ringtone.setOnItemSelectedListener(new OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// Rows 0 to 2 store a fixed ringtone value. Vibration and light stay visible for
				// every choice except row 0.
				switch (pos)
				{
				case 0:
					Settings.setRing(getActivity(), "default");
					vib.setVisibility(View.GONE);
					lig.setVisibility(View.GONE);
					break;
				case 2:
					Settings.setRing(getActivity(), RING_SILENCE);
					vib.setVisibility(View.VISIBLE);
					lig.setVisibility(View.VISIBLE);
					break;
				case 1:
					Settings.setRing(getActivity(), RINGDEF);
					vib.setVisibility(View.VISIBLE);
					lig.setVisibility(View.VISIBLE);
					break;
				case 3:
					vib.setVisibility(View.VISIBLE);
					lig.setVisibility(View.VISIBLE);
					// The system picker opens only when the stored ringtone is "default" or
					// RINGDEF. When the spinner first reports row 3 for an already stored custom
					// ringtone, it does not reopen the picker.
					if(Settings.getRingtone(getActivity()).compareTo("default")==0 || Settings.getRingtone(getActivity()).compareTo(RINGDEF)==0)
					{
						Intent tmpIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

						tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

						// The picker is started from the main activity instance, so its result
						// arrives in that activity's onActivityResult with request code 4, not in
						// this fragment.
						ActivityMainScreen._instance.startActivityForResult(tmpIntent, 4);
					}

					break;

				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});


		// Without the full version, the image resolution is forced to "default" and both the size
		// and text-size spinners are disabled. This runs after their listeners are attached.
		if(!lib.isfull(getActivity()))
		{
			Settings.setImageResSettings(getActivity(), "default");
			ImageSize.setEnabled(false);
			textSize.setEnabled(false);
		}

		View Exit=vi.findViewById(R.id.s_exit);

		Exit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Deletes the saved account, then ends the app's own process at once.
				Constants._account.delete(getActivity());
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		View About=vi.findViewById(R.id.s_about);

		About.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The about dialog holds a web link, the version line, and two entries that open
				// walls in the main pane.
				final Dialog dialog=lib.GetCenterDialog(getActivity(), true, 0);
				dialog.setContentView(R.layout.xml_about);
				View author=dialog.findViewById(R.id.ab_author);
				View group=dialog.findViewById(R.id.ab_group);
				View site= dialog.findViewById(R.id.to_site);
				site.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://subtlepatterns.com"));
						startActivity(marketIntent);
						dialog.dismiss();
					}
				});
				// pInfo stays null if the package lookup fails, and then the version text is left
				// unchanged.
				PackageInfo pInfo = null;
				try
				{
					pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
				if(pInfo!=null)
				{
					String version = pInfo.versionName;
					TextView vertxt=(TextView) dialog.findViewById(R.id.version);
					// Appends the versionName to the existing label and adds " free" when the app
					// is not the full version.
					vertxt.setText(vertxt.getText()+" "+version+(lib.isfull(getActivity())? "": " free"));
				}
				author.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Opens the wall for the fixed id in the middle pane, then closes the
						// dialog.
						ActivityMainScreen.ChangeMidFragmenTo(WallFragment.newInstance(getActivity(), 27754754L, false, null));
						dialog.dismiss();
					}
				});
				group.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Group g= new Group();
						g.gid=52075753L;
						g.is_admin=false;
						// Same call as the author entry but with the flag argument set to true.
						ActivityMainScreen.ChangeMidFragmenTo(WallFragment.newInstance(getActivity(), 52075753L, true, null));
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		return vi;
	}

	/**
	 * Factory that attaches an empty argument bundle, so getArguments() is non-null when
	 * onCreateView runs without saved state.
	 */
	public static SettingsFragment newInstance()
	{
		SettingsFragment ef = new SettingsFragment();
		Bundle args = new Bundle();
		ef.setArguments(args);
		return ef;
	}
}
