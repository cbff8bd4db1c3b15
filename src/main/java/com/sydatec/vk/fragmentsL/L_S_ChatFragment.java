/*
 * Shows a group chat: it loads the member list and the latest 30 messages on a background load,
 * marks unread incoming messages as read, and fills a DialogAdapter that reuses pre-inflated row
 * views. A popup on the back button lets the user add a friend, show or remove members, or leave
 * the chat. Each of those network calls runs on its own daemon thread and changes the shared Users
 * list. Sends and stickers go to ChatID through the SendingFragment hooks. Messages pushed through
 * RecipientsManager are merged into the adapter; the fragment registers for them in onCreateView
 * and unregisters in onDestroy.
 */
package com.sydatec.vk.fragmentsL;

import android.app.Dialog;
import android.app.NotificationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sydatec.vk.adapters.DialogAdapter;
import com.sydatec.vk.adapters.user_list_adapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.interfaces.Recipient;
import com.sydatec.vk.interfaces.SendingFragment;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.attachment_button;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Map;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;
import vk.api.Message;
import vk.api.User;

public class L_S_ChatFragment extends SendingFragment implements Recipient {

	/**
	 * Chat members. Each load replaces the whole list, and the add, drop and remove paths change
	 * it from worker threads.
	 */
	ArrayList<User> Users = new ArrayList<User>();
	/**
	 * Message history. It stays null until LoadingItemsInThread runs, so PostLoadingItemsInThread,
	 * ApplyLoading and MoreLoadingItemsInThread rely on that load having happened first.
	 */
	ArrayList<Message> dial = null;

	/**
	 * Read from the "ChatID" bundle key and used as the target of every send, history and member
	 * call. It stays 0 when no bundle is found.
	 */
	Long ChatID = 0L;
	DialogAdapter DA;
	/**
	 * Read from "CHAT_DADDY" with a default of 0. Any nonzero value hides the remove-member item
	 * in the popup.
	 */
	long ChatDaddy = 0;

	/**
	 * Horizontal strip of member previews inside mainScroll. HEAD is hidden while the strip is
	 * visible and shown again after a removal.
	 */
	LinearLayout ScrollLay;
	HorizontalScrollView mainScroll;
	View HEAD;
	/**
	 * Ten message rows are inflated ahead of time and handed to the adapter through setView in
	 * LoadingItemsInThread.
	 */
	ArrayList<View> ViewForAdapter = new ArrayList<View>();

	@Override
	public void initViews() {
		// Times the inflation of the ten rows and logs the milliseconds. The rows exist before
		// super.initViews runs.
		final long current = System.currentTimeMillis();
		final LayoutInflater infl = LayoutInflater.from(getActivity());
		for (int i = 0; i < 10; i++) {
			ViewForAdapter.add(infl.inflate(R.layout.llay_lite_message, null));
		}
		long end = System.currentTimeMillis();
		long res = end - current;
		android.util.Log.e("создание ", "" + res);
		super.initViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Restore instance state
		Bundle bundle = null;
		// Saved state wins only if it carries "ChatID". Otherwise the fragment arguments are used,
		// then the activity's intent extras, which can be null and leave ChatID at 0.
		if (savedInstanceState != null && savedInstanceState.containsKey("ChatID")) {
			bundle = savedInstanceState;
		} else if (getArguments() != null) {
			bundle = getArguments();
		} else {
			bundle = getActivity().getIntent().getExtras();
		}

		int FLAG = 1048849;
		if (bundle != null) {
			ChatID = bundle.getLong("ChatID");
			Log.v("CHAT_ID", "" + ChatID);

			NotificationManager nm = (NotificationManager) getActivity()
					.getSystemService(getActivity().NOTIFICATION_SERVICE);
			// Cancels the notification whose id is the chat id narrowed to int, so a chat id above
			// Integer.MAX_VALUE maps to a wrapped value.
			nm.cancel(ChatID.intValue());
			ChatDaddy = bundle.getLong("CHAT_DADDY", 0);

		}

		Setparams(inflater, R.layout.l_fragment_chat_comun, R.id.dialogList,
				FLAG);

		ScrollLay = (LinearLayout) vi
				.findViewById(R.id.chat_user_lay);
		mainScroll = (HorizontalScrollView) vi
				.findViewById(R.id.chat_users);
		HEAD = (View) vi.findViewById(R.id.menu_lay);

		// back btn
		aQuery.id(R.id.backBtn)
				.image(lib.applyColorFilter(getActivity(),
						lib.getIntFromTheme(getActivity(), R.attr.ic_menu),
						R.attr.head_text_color));
		aQuery.id(R.id.backBtn).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopup(v);
			}
		});

		// BOTH lets the list be pulled from its top and from its bottom.
		PullList.setMode(PullToRefreshBase.Mode.BOTH);

		// Starts delivery of pushed events to send(); onDestroy undoes it through UnReg.
		Reg();

		return vi;
	}

	@Override
	public void onDestroy() {
		UnReg();
		super.onDestroy();
	}

	public void showPopup(View v) {

		if (getActivity() == null) {
			return;
		}

		PopupMenu popup = new PopupMenu(getActivity(), v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.chat_actions, popup.getMenu());

		// A nonzero ChatDaddy hides member removal, but adding, viewing and leaving stay
		// available.
		if (ChatDaddy != 0) {
			popup.getMenu().findItem(R.id.removeUser).setVisible(false);
		}

		popup.getMenu().findItem(R.id.look)
				.setTitle(getActivity().getString(R.string.conference_members));

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				// Handled items return true. Any other id returns false, so the click counts as
				// not consumed.
				switch (item.getItemId()) {
				case R.id.addUser:
					ShowAddUserDialog();
					return true;
				case R.id.removeUser:
					CreateChatUserList(false);
					return true;
				case R.id.look:
					CreateChatUserList(true);
					return true;
				case R.id.chat_exit:
					// Removes the current account from the chat on a background thread. The main
					// screen is closed once the request succeeds; a failed request is only
					// printed and the screen stays open.
					Thread th = new Thread() {
						@Override
						public void run() {
							try {

								if (getActivity() == null) {
									return;
								}

								// Passing the current account's own id removes that account, which
								// is how leaving the chat works.
								ManagerAPI
										.api(getActivity())
										.removeUserFromChat(
												ChatID,
												Constants._account
														.getID(getActivity()));

								// Checked again because the fragment may have detached while the
								// request was running.
								if (getActivity() == null) {
									return;
								}

								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										ActivityMainScreen
												._instance.Close();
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
					};

					th.setDaemon(true);
					th.start();

					return true;
				default:
					return false;
				}

			}

			// Adds a member on a daemon thread. All four catch branches call dropUser, which
			// undoes the local add made in the list click handler. An early return when the
			// fragment is detached skips both the request and the drop.
			void addToChat(final long id) {
				Thread th = new Thread() {
					@Override
					public void run() {
						try {

							if (getActivity() == null) {
								return;
							}

							ManagerAPI.api(getActivity()).addUserToChat(ChatID,
									id);
						} catch (MalformedURLException e) {
							e.printStackTrace();
							dropUser(id);
						} catch (IOException e) {
							e.printStackTrace();
							dropUser(id);
						} catch (JSONException e) {
							e.printStackTrace();
							dropUser(id);
						} catch (KException e) {
							e.printStackTrace();
							dropUser(id);
						}
						super.run();
					}
				};

				th.setDaemon(true);
				th.start();
			}

			// Opens the dialog at once with the loading indicator on and the title row hidden. A
			// thread fetches friends and then, on the UI thread, installs the adapter and swaps
			// the indicator for the title. If the fetch returns null or throws, the indicator
			// stays.
			private void ShowAddUserDialog() {

				final Dialog dialog = lib.GetRightDialog(getActivity(), true,
						320);
				dialog.setContentView(R.layout.dialog_albums_pick);
				final View loadView = dialog
						.findViewById(R.id.dialog_albums_loadindic);
				loadView.setVisibility(View.VISIBLE);
				final View titleView = dialog
						.findViewById(R.id.dialog_album_title_lay);
				titleView.setVisibility(View.GONE);
				final ListView AList = (ListView) dialog
						.findViewById(R.id.dialog_album_list);
				final TextView title = (TextView) dialog
						.findViewById(R.id.dialog_album_title);
				title.setText(getActivity().getString(
						R.string.home_panel_friends));
				final TextView load_title = (TextView) dialog
						.findViewById(R.id.picker_title);
				load_title.setText(getActivity().getString(
						R.string.friends_loading));

				Thread TH = new Thread() {
					@Override
					public void run() {
						try {

							if (getActivity() == null) {
								return;
							}

							final ArrayList<User> AU = ManagerAPI.api(
									getActivity()).getFriends(0,null,null);
							if (AU != null) {

								if (getActivity() == null) {
									return;
								}

								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {

										// The fragment can detach between posting this runnable
										// and its run, so it is checked once more here.
										if (getActivity() == null) {
											return;
										}

										user_list_adapter ula = new user_list_adapter(
												getActivity(), AU);
										ula.DissableListners();
										AList.setAdapter(ula);

										loadView.setVisibility(View.GONE);
										titleView.setVisibility(View.VISIBLE);

										AList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, int pos, long id) {
												// The friend is added to the local member list
												// before the request runs, and a failed request
												// takes it out again.
												Users.add(AU.get(pos));
												// pos indexes AU directly, since this plain ListView
												// has no header rows offsetting the position.
												addToChat(AU.get(pos).uid);
												dialog.dismiss();
											}
										});
									}
								});
							}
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
				};

				TH.setDaemon(true);
				TH.start();
				dialog.show();
			};
		});

		popup.show();
	}

	/**
	 * Rebuilds the member strip from Users and hides the header. pick=true shows the members only.
	 * pick=false shows a delete marker on each preview and makes it removable by tap. The loop
	 * stops early if the fragment detaches.
	 */
	void CreateChatUserList(boolean pick) {
		ScrollLay.removeAllViews();
		mainScroll.setVisibility(View.VISIBLE);
		HEAD.setVisibility(View.GONE);
		for (int i = 0; i < Users.size() && getActivity() != null; i++) {
			View prev = LayoutInflater.from(getActivity()).inflate(
					R.layout.chat_prev, null);
			ScrollLay.addView(prev);
			ImageView im = (ImageView) prev.findViewById(R.id.chat_ava);
			ImageView picker = (ImageView) prev.findViewById(R.id.chat_udel);
			if (pick) {
				picker.setVisibility(View.INVISIBLE);
			} else {
				picker.setVisibility(View.VISIBLE);
				// The index travels as the content description and is parsed back on click, so it
				// refers to Users as it stood when the strip was built.
				prev.setContentDescription("" + i);
				prev.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int pos = Integer.parseInt(v.getContentDescription()
								.toString());
						removeFromChat(Users.get(pos).uid, Users.get(pos));
						mainScroll.setVisibility(View.GONE);
						HEAD.setVisibility(View.VISIBLE);
					}
				});
			}
			TextView txt = (TextView) prev.findViewById(R.id.chat_name_user);
			txt.setText(lib.getNameFromUser(Users.get(i)));
			im.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The CIRCLE_AVA setting, default false, is passed to the image loader for each
			// avatar.
			boolean corp = Settings.getrSet(getActivity(), "CIRCLE_AVA", false);
			ThrederImage.SetThreadmage(getActivity(), im,
					lib.getPhotoFromUserList(Users.get(i), getActivity()),
					corp, true);
		}
	}

	/**
	 * Removes only the first member whose uid matches. An id not in the list changes nothing.
	 */
	private void dropUser(long id) {
		for (int i = 0; i < Users.size(); i++) {
			if (Users.get(i).uid == id) {
				Users.remove(i);
				break;
			}
		}
	}

	/**
	 * The member is dropped from Users only after the request returns normally. On any exception
	 * the entry stays, while the strip has already been hidden by the click handler.
	 */
	void removeFromChat(final long id, final User user) {
		Thread th = new Thread() {
			@Override
			public void run() {
				try {

					if (getActivity() == null) {
						return;
					}

					ManagerAPI.api(getActivity())
							.removeUserFromChat(ChatID, id);

					dropUser(id);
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
		};

		th.setDaemon(true);
		th.start();
	}

	@Override
	public void SendInThread(String text_to_send, attachment_button atb,
			boolean from_group, boolean sign, long timeToPost)
			throws KException, IOException, JSONException {
		// Copies the attachment list and sends no forwarded messages. The 0L peer together with
		// ChatID addresses the message to this chat.
		ArrayList<String> attachments = new ArrayList<String>(
				atb.getAttachmentArray());
		ArrayList<Long> forwardIds = new ArrayList<Long>();

		ManagerAPI.api(getActivity()).sendMessage(0L, ChatID, text_to_send, "",
				"", attachments, forwardIds, "", "", "", "");

		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					new LoadindThread();
				}
			});
		}

		// Unless OFFLINE_WORK_APP is set, the account is marked online after each send.
		if (!Settings.getrSet(getActivity(), "OFFLINE_WORK_APP", false)) {
			ManagerAPI.api(getActivity()).setOnlineMe();
		}
	}

	@Override
	public void Presend(String text_to_send, attachment_button atb) {
	}

	@Override
	public void LoadingItemsInThread() throws KException, IOException,
			JSONException {
		// Members are fetched before the history because the adapter is built from both. The
		// adapter is created here on the worker thread and attached later in ApplyLoading.
		Users = ManagerAPI.api(getActivity())
				.getChatUsers(
						ChatID,
						"uid,first_name,last_name,last_seen,nickname,domain,sex,bdate,city,country,timezone,photo,photo_medium_rec,photo_big, photo_max_orig, has_mobile,rate,contacts,education,online");

		dial = new ArrayList<Message>(ManagerAPI.api(getActivity())
				.getMessagesHistory(0, ChatID, Constants._account.user_id,
						Long.valueOf(0L), 30));
		DA = new DialogAdapter(getActivity(), dial, Users);
		DA.setView(ViewForAdapter);
	}

	@Override
	public void PostLoadingItemsInThread() throws KException, IOException,
			JSONException {

		ArrayList<Long> MI = new ArrayList<Long>();
		// Collects the ids of incoming messages whose read_state decodes to 0. For example, an
		// incoming message with read_state "0" and mid "12" adds 12, and an outgoing one is
		// skipped. A non-numeric read_state or mid makes decode throw.
		for (int i = 0; i < dial.size(); i++) {
			if ((Integer.decode(dial.get(i).read_state).intValue() == 0)
					&& (!dial.get(i).is_out)) {
				MI.add(Long.decode(dial.get(i).mid));
			}
		}

		// One request marks the whole batch, and none is made when nothing is unread.
		if (MI.size() != 0) {
			ManagerAPI.api(getActivity()).markAsNewOrAsRead(MI, true);
		}

		super.PostLoadingItemsInThread();
	}

	@Override
	public void ApplyLoading() {
		DA.SetEmptyText(getActivity().getString(
				R.string.message_histoty_in_here));
		PullList.setAdapter(DA);
		// Selecting dial.size() scrolls the list to its newest, last row.
		PullList.getRefreshableView().setSelection(dial.size());
	}

	@Override
	public void LoadingError() {
	}

	@Override
	public void MoreLoadingItemsInThread() throws KException, IOException,
			JSONException {
		// The member list is replaced again, so names resolved for the older page come from a
		// fresh fetch.
		Users = ManagerAPI.api(getActivity()).getChatUsers(ChatID,
				"uid,first_name,last_name,last_seen,nickname,domain,sex,bdate,city,country,timezone,photo,photo_medium_rec,photo_big, photo_max_orig, has_mobile,rate,contacts,education,online");
		// The offset is the number of items already in the list, without the list's own header
		// and footer views, and the count is offset + 30. With 30 shown: offset 30, count 60.
		int pos = PullList.getRefreshableView().getCount() - 2;
		if (getActivity() != null) {
			ArrayList<Message> diala = new ArrayList<Message>(
					ManagerAPI
							.api(getActivity())
							.getMessagesHistory(0, ChatID,
									Constants._account.user_id, Long.valueOf(pos),
									pos + 30));
			// A toast is shown when no more messages come back.
			if ((diala.size() == 0) && (getActivity() != null)) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(
								getActivity(),
								getActivity().getString(
										R.string.no_message_in_history), Toast.LENGTH_LONG)
								.show();
					}
				});
			}

			// Older messages are appended to the end of dial. A detached fragment skips both the
			// fetch and the append.
			dial.addAll(diala);
		}
	}

	@Override
	public void ApplyMoreLoading() {

		// Keeps the view near the row that was on screen. For example, with 32 rows oldPos is 31;
		// after 30 more rows the count is 62 and the selection becomes 31.
		int oldPos = PullList.getRefreshableView().getCount() - 1;
		// This local adapter, taken from the list, hides the DA field, and nothing happens if no
		// adapter is set yet.
		DialogAdapter DA = (DialogAdapter) getAdapter();
		if (DA != null) {
			DA.addM(dial);
			DA.notifyDataSetChanged();
			PullList.getRefreshableView().setSelection(
					PullList.getRefreshableView().getCount() - oldPos);
		}
	}

	@Override
	public void SendStickerInThread(int smileID) throws KException,
			IOException, JSONException {
		// The sticker goes to ChatID, with null passed as the middle argument.
		ManagerAPI.api(getActivity()).SendSticker(smileID, null, ChatID);
	}

	@Override
	public void send(int type, Object what) {

		// type 8: a new message arrived
		if (type == 8) {
			// The payload must be a list holding the Message at index 0 and a uid-to-User map at
			// index 1. Any other shape fails the casts with ClassCastException.
			ArrayList<Object> AO = (ArrayList<Object>) what;
			Message m = (Message) AO.get(0);
			Map<Long, User> LU = (Map<Long, User>) AO.get(1);
			DialogAdapter DA = (DialogAdapter) getAdapter();

			if (DA != null) {
				// The adapter is given ChatID to decide whether the message belongs here. The
				// refresh is then posted to the UI thread because send may arrive from another
				// thread.
				DA.replaceNewMessage(ChatID, m, LU);

				if (getActivity() != null) {
					getActivity().runOnUiThread(JustUpdate);
				}
			}

		}
	}

	@Override
	public void Reg() {
		RecipientsManager.getInstance().RegisterRecipient(this);
	}

	@Override
	public void UnReg() {
		RecipientsManager.getInstance().UnRegisterRecipient(this);
	}

	/**
	 * Does nothing while the list has no child views. Otherwise it refreshes the adapter and jumps
	 * to dial.size(), the last row, so new messages come into view.
	 */
	Runnable JustUpdate = new Runnable() {

		@Override
		public void run() {

			if (PullList.getChildCount() == 0) {
				return;
			}

			DialogAdapter DA = (DialogAdapter) getAdapter();
			if (DA != null) {
				DA.notifyDataSetChanged();

				if (PullList != null && PullList.getRefreshableView() != null
						&& dial != null) {
					PullList.getRefreshableView().setSelection(dial.size());
				}
			}
		}
	};
}
