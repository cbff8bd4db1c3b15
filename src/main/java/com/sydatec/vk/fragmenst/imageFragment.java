/*
 * Shows either the albums of a user or group or the photos of one album, depending on whether the
 * launch bundle carries an "aid" key, and lets the user add to them. The bundle comes from saved
 * state, fragment arguments or the activity's intent extras, and the fields filled from it steer
 * every later step. Loading and album creation run on daemon threads that start themselves when
 * constructed, call ManagerAPI, and post results back with runOnUiThread after rechecking
 * getActivity(). In album mode the add button opens a picker of device images whose chosen paths
 * go to PhotoActivity.StartDownloadImages. In list mode it opens an album-creation dialog, and a
 * successful creation reloads the list.
 */
package com.sydatec.vk.fragmenst;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.sydatec.vk.adapters.AlbumAdapter_GridActiv;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.fragmentsL.LPhotoFragment;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.PhotoActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Album;
import vk.api.Group;
import vk.api.KException;
import vk.api.Photo;

/**
 * The fields are written in onCreateView and read by the loader threads, so the bundle must be
 * parsed before any loader is constructed.
 */
public class imageFragment extends Fragment {
	AQuery imageQuery;
	PullToRefreshGridView ImageGrid;
	/**
	 * A uid of 0 stands for the signed-in account: itsMe treats it as the user's own, and
	 * ImageLoad replaces it with the account ID before calling the API.
	 */
	Long uid = (long) 0;
	Group CG;
	boolean isGroup = false, itsMe = false, work = false, closeAfter = false;
	/**
	 * A positive album ID is required before the upload button is shown in album mode.
	 */
	Long aid = (long) 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle bundle;
		// Saved state that holds a uid takes precedence over fragment arguments, which take
		// precedence over the activity's intent extras.
		if (savedInstanceState != null && savedInstanceState.containsKey("uid")) {
			bundle = savedInstanceState;
		} else if (getArguments() != null) {
			bundle = getArguments();
		} else {
			bundle = getActivity().getIntent().getExtras();
		}
		View vi = inflater.inflate(R.layout.fragment_album_active, null);

		imageQuery = new AQuery(vi);
		Button button = imageQuery.id(R.id.image_create).getButton();
		// The add icon is taken from a theme attribute, passed through lib.applyColorFilter with
		// the head text colour attribute, and placed on the right side of the button.
		Drawable draw = lib.applyColorFilter(getActivity(),
				lib.getIntFromTheme(getActivity(), R.attr.ic_add_albums),
				R.attr.head_text_color);
		button.setCompoundDrawablesWithIntrinsicBounds(null, null, draw, null);

		ImageGrid = (PullToRefreshGridView) imageQuery.id(R.id.imageList)
				.getView();
		ActiveTopBar ATbar = (ActiveTopBar) imageQuery.id(R.id.activeTopBar)
				.getView();
		lib.setOnScroll(ImageGrid, ATbar);
		if (bundle != null) {
			// An "aid" key selects album mode. Bundle.getLong returns 0 for an absent key, so a
			// missing "uid" falls back to the signed-in account.
			if (bundle.containsKey("aid")) {
				aid = bundle.getLong("aid");
				uid = bundle.getLong("uid");
				// Here isGroup follows the presence of the "Group" key rather than the "isGroup"
				// boolean. The newInstance methods write both keys together.
				if (bundle.containsKey("Group")) {
					isGroup = true;
					CG = (Group) bundle.getSerializable("Group");
				}

				String title = bundle.getString("title");

				imageQuery.id(R.id.image_title).text(title);

				final View add_to_album = imageQuery.id(R.id.image_create)
						.getView();
				itsMe = (uid == 0 || uid.equals(Constants._account
						.getID(getActivity())));
				// For example, the user's own album with aid 5 shows the button, a group album
				// whose CG.is_admin is false hides it, and aid 0 hides it in every case.
				if ((itsMe && aid > 0) || (isGroup && CG.is_admin && aid > 0))
					add_to_album.setVisibility(View.VISIBLE);
				else
					add_to_album.setVisibility(View.GONE);

				add_to_album.setOnClickListener(new View.OnClickListener() {
					Boolean need = true;

					@Override
					public void onClick(View v) {
						// Each click gets its own flag. The progress dialog's cancel handler
						// clears it so the background thread does not open the picker after the
						// user has backed out.
						need = true;
						// A one-element array lets the anonymous cancel listener change a flag the
						// worker thread reads later. It is checked only after all thumbnails are
						// loaded, so cancelling skips the picker but not the loading.
						final boolean[] show = { true };
						final ProgressDialog pd = ProgressDialog.show(
								getActivity(),
								getString(R.string.upload_image),
								getString(R.string.please_wait), true, true,
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
										show[0] = false;
									}
								});

						final String[] columns = {
								MediaStore.Images.Media.DATA,
								MediaStore.Images.Media._ID };
						final String orderBy = MediaStore.Images.Media._ID;
						// managedQuery ties the cursor to the activity lifecycle. Ordering by _ID
						// ascending is what the adapter reverses to show the highest IDs first.
						final Cursor imagecursor = getActivity()
								.managedQuery(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										columns, null, null, orderBy);
						// The arrays are sized from the count taken now, on the UI thread, and the
						// worker fills index i from cursor row i.
						final int n = imagecursor.getCount();
						final Bitmap[] thumbs = new Bitmap[n];
						final String[] paths = new String[n];
						final ContentResolver resolver = getActivity().getContentResolver();
						// The activity is captured before the thread starts because getActivity()
						// may return null once the fragment is detached.
						final Activity act = getActivity();

						// Load thumbnails off the UI thread, then show the picker
						Thread TH = new Thread() {
							public void run() {
								if (!imagecursor.isClosed()) {
									for (int i = 0; i < n; i++) {
										final int image_column_index = imagecursor
												.getColumnIndex(MediaStore.Images.Media._ID);
										// Each row is visited by absolute position, and its _ID is
										// used to fetch a MICRO_KIND thumbnail from the content
										// resolver.
										imagecursor.moveToPosition(i);
										final int id = imagecursor
												.getInt(image_column_index);

										final int dataColumnIndex = imagecursor
												.getColumnIndex(MediaStore.Images.Media.DATA);
										thumbs[i] = MediaStore.Images.Thumbnails
												.getThumbnail(
														resolver,
														id,
														MediaStore.Images.Thumbnails.MICRO_KIND,
														null);

										// The path is read only while the cursor is still open, so
										// a slot can stay null if the cursor closes mid-loop.
										if (!imagecursor.isClosed())
											paths[i] = imagecursor
													.getString(dataColumnIndex);
									}
									if (show[0])
										act.runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														// The fragment may have been detached while
														// thumbnails were loading, so the picker is built
														// only if an activity is still attached.
														if (getActivity() == null)
															return;
														pd.dismiss();
														final Dialog D = lib.GetRightDialog(
																getActivity(),
																true, 0);
														D.setContentView(R.layout.xx_pick_grid);
														GridView imagegrid = (GridView) D
																.findViewById(R.id.PhoneImageGrid);
														// The listener fields hand the loaded arrays to
														// ImageAdapter. The selection array is recreated on
														// each opening, so earlier picks do not carry over.
														count = n;
														thumbnails = thumbs;
														arrPath = paths;
														thumbnailsselection = new boolean[n];
														imageAdapter = new ImageAdapter();
														imagegrid.setAdapter(imageAdapter);
														// The cursor is removed from the activity's managed
														// list before it is closed, so the activity does not
														// act on a cursor that is already closed.
														getActivity().stopManagingCursor(imagecursor);
														imagecursor.close();
														final Button selectBtn = (Button) D
																.findViewById(R.id.selectBtn);
														selectBtn
																.setOnClickListener(new View.OnClickListener() {
																	public void onClick(
																			View v) {
																		final int len = thumbnailsselection.length;
																		int cnt = 0;
																		String selectImages = "";
																		ArrayList<Uri> AURI = new ArrayList<Uri>();
																		// Selected entries are gathered in cursor order, and
																		// each stored file path is parsed into a Uri.
																		for (int i = 0; i < len; i++) {
																			if (thumbnailsselection[i]) {
																				cnt++;
																				selectImages = selectImages
																						+ arrPath[i]
																						+ "|";
																				AURI.add(Uri.parse(arrPath[i]));
																			}
																		}
																		// Only a PhotoActivity host receives the URIs
																		// together with the picker dialog. With another
																		// host, a non-empty selection does nothing.
																		if (cnt == 0) {
																			lib.showSuperToast(
																					getActivity(),
																					getString(R.string.no_picked_files));
																		} else {
																			if (getActivity() instanceof PhotoActivity) {
																				PhotoActivity p = (PhotoActivity) getActivity();
																				p.StartDownloadImages(
																						AURI,
																						D);
																			}
																		}
																	}
																});

														D.show();
													}
												});
									super.run();
								}
							}
						};
						TH.setDaemon(true);
						TH.start();
					}

					private Bitmap[] thumbnails;
					private boolean[] thumbnailsselection;
					private String[] arrPath;
					private int count;
					private ImageAdapter imageAdapter;

					// The adapter reads count, thumbnails and thumbnailsselection from the
					// enclosing click listener rather than holding copies of its own.
					class ImageAdapter extends BaseAdapter {

						private LayoutInflater mInflater;

						public ImageAdapter() {
							mInflater = (LayoutInflater) getActivity()
									.getSystemService(
											Context.LAYOUT_INFLATER_SERVICE);
						}

						public int getCount() {
							return count;
						}

						public Object getItem(int position) {
							return position;
						}

						public long getItemId(int position) {
							return position;
						}

						public View getView(int pos, View convertView,
								ViewGroup parent) {
							// Items are shown in reverse order (newest first)
							final int position = count-1-pos;
							ViewHolder holder;
							if (convertView == null) {
								holder = new ViewHolder();
								convertView = mInflater.inflate(
										R.layout.xx_pick_adapter_item, null);
								holder.imageview = (ImageView) convertView
										.findViewById(R.id.thumbImage);
								holder.checkbox = (CheckBox) convertView
										.findViewById(R.id.itemCheckBox);

								convertView.setTag(holder);
							} else {
								holder = (ViewHolder) convertView.getTag();
							}
							// Both views carry the reversed position as their view ID, which the
							// click handlers use to index thumbnailsselection. For example, with
							// count 10, grid position 0 gets ID 9.
							holder.checkbox.setId(position);
							holder.imageview.setId(position);
							// The handler is set again on every bind, so a recycled row toggles
							// the slot of its current item rather than one it showed earlier.
							holder.checkbox.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									CheckBox cb = (CheckBox) v;
									int id = cb.getId();
									if (thumbnailsselection[id]) {
										cb.setChecked(false);
										thumbnailsselection[id] = false;
									} else {
										cb.setChecked(true);
										thumbnailsselection[id] = true;
									}
								}
							});
							final CheckBox cb = holder.checkbox;
							// The final checked state is written from the selection array, so the
							// checkbox ends up matching the flipped array value.
							holder.imageview.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									cb.setChecked(!cb.isChecked());
									int id = cb.getId();
									if (thumbnailsselection[id]) {
										cb.setChecked(false);
										thumbnailsselection[id] = false;
									} else {
										cb.setChecked(true);
										thumbnailsselection[id] = true;
									}
								}
							});
							holder.imageview
									.setImageBitmap(thumbnails[position]);
							// Views are recycled, so the checked state must be restored from the
							// array on every bind.
							holder.checkbox.setChecked(thumbnailsselection[position]);
							holder.id = position;
							return convertView;
						}
					}

					class ViewHolder {
						ImageView imageview;
						CheckBox checkbox;
						int id;
					}
				});
			} else {
				// In list mode the group flag comes from the bundle's "isGroup" boolean.
				uid = bundle.getLong("uid");
				isGroup = bundle.getBoolean("isGroup");

				if (bundle.containsKey("Group")) {
					CG = (Group) bundle.getSerializable("Group");
				}

				itsMe = (uid == 0 || uid.equals(Constants._account
						.getID(getActivity())));
			}
		}
		ImageGrid.getRefreshableView().setNumColumns(
				getResources().getInteger(R.integer.user_in_row));

		// Album mode reloads photos on pull-to-refresh. Each albumLoad starts itself in its
		// constructor, so creating one is enough.
		if (bundle != null && bundle.containsKey("aid")) {
			ImageGrid
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

						@Override
						public void onRefresh(
								PullToRefreshBase<GridView> refreshView) {

							new albumLoad();

						}
					});

			new albumLoad();

		} else {

			// In list mode the create button depends only on itsMe, so it stays hidden for groups
			// unless uid resolves to the signed-in account.
			if (itsMe)
				imageQuery.id(R.id.image_create).visible();
			else
				imageQuery.id(R.id.image_create).gone();

			imageQuery.id(R.id.image_create)
					.clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final Dialog dialog = lib.GetRightDialog(
									getActivity(), true, 320);
							dialog.setContentView(R.layout.dialog_add_album);

							final View progView = dialog
									.findViewById(R.id.dialog_progress);
							final TextView headView = (TextView) dialog
									.findViewById(R.id.dialog_head);

							View okView = dialog.findViewById(R.id.dialog_ok);
							View cancelView = dialog
									.findViewById(R.id.dialog_cancel);
							final Spinner priv = (Spinner) dialog
									.findViewById(R.id.dialog_private);
							final Spinner cpriv = (Spinner) dialog
									.findViewById(R.id.dialog_comment_private);
							final EditText TE = (EditText) dialog
									.findViewById(R.id.dialog_edit_title);
							final EditText DE = (EditText) dialog
									.findViewById(R.id.dialog_edit_desc);
							cancelView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							okView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// An empty title only shows a toast. Otherwise the form's
									// header is swapped for the progress view while CreateAlbum
									// runs with the two spinner positions.
									if (!TE.getText().toString().equals(""))
									{
										TE.setActivated(false);
										DE.setActivated(false);
										new CreateAlbum(TE.getText()
												.toString(), DE.getText()
												.toString(), priv
												.getSelectedItemPosition(),
												cpriv.getSelectedItemPosition(),
												dialog);
										progView.setVisibility(View.VISIBLE);
										headView.setVisibility(View.GONE);
									} else
										Toast.makeText(
												getActivity(),
												getString(R.string.enter_album_name),
												Toast.LENGTH_LONG).show();

								}
							});
							dialog.show();

						}
					});
			ImageGrid
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

						@Override
						public void onRefresh(
								PullToRefreshBase<GridView> refreshView) {

							new ImageLoad();

						}
					});
			ImageGrid.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					// Returning false leaves the long press unconsumed.
					return false;
				}
			});

			new ImageLoad();
		}
		return vi;
	}

	/**
	 * Builds an LPhotoFragment with "uid" and "isGroup", plus the Group when one is given. No
	 * "aid" key is written, which this class's onCreateView reads as list mode.
	 */
	public static LPhotoFragment newInstance(Long uid, Group g) {
		LPhotoFragment ef = new LPhotoFragment();
		Bundle args = new Bundle();
		args.putLong("uid", uid);
		if (g != null) {
			args.putBoolean("isGroup", true);
			args.putSerializable("Group", g);
		} else
			args.putBoolean("isGroup", false);

		ef.setArguments(args);
		return ef;
	}

	/**
	 * Only sets closeAfter to true.
	 */
	public void CloseInGetOut() {
		closeAfter = true;
	}

	/**
	 * Adds "aid" and "title" to the same keys, which this class's onCreateView reads as album
	 * mode.
	 */
	public static LPhotoFragment newInstance(long aid, long uid, String title,
			Group g) {
		LPhotoFragment ef = new LPhotoFragment();
		Bundle args = new Bundle();
		args.putLong("aid", aid);
		args.putLong("uid", uid);
		args.putString("title", title);
		if (g != null) {
			args.putBoolean("isGroup", true);
			args.putSerializable("Group", g);
		} else
			args.putBoolean("isGroup", false);

		ef.setArguments(args);
		return ef;
	}

	/**
	 * The constructor touches the progress view and then starts the thread, so it must be called
	 * on the UI thread; CreateAlbum posts it there for that reason.
	 */
	public class ImageLoad extends Thread {
		public ImageLoad() {
			imageQuery.id(R.id.progress).visible();
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				if (getActivity() == null)
					return;
				// Groups are addressed by negative IDs. For example, group uid 42 becomes -42, uid
				// 0 becomes the account ID, and a uid that is already negative is kept.
				long uuid = uid;
				if (isGroup && uuid > 0)
					uuid = -uid;
				if (uuid == 0)
					uuid = Constants._account.getID(getActivity());
				final ArrayList<Album> AA = new ArrayList<Album>(ManagerAPI
						.api(getActivity()).getAlbums(uuid));
				// The API call may take long enough for the fragment to be detached, so the
				// activity is checked again before posting.
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							// The adapter receives albums with a null photo list. The empty view
							// is shown by the grid when that list has no items.
							ImageGrid.setAdapter(new AlbumAdapter_GridActiv(
									getActivity(), AA, null, CG));
							TextView txt = new TextView(getActivity());
							txt.setPadding(40, 40, 40, 40);
							txt.setGravity(Gravity.CENTER);
							txt.setText(getString(R.string.no_albums));
							ImageGrid.setEmptyView(txt);
							ImageGrid.onRefreshComplete();
							imageQuery.id(R.id.progress).invisible();
						}
					}
				});
			} catch (Exception e) {
				// Every exception, including one from the API call, ends up here, which replaces
				// the empty view with a load error and stops the refresh indicator.
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView txt = new TextView(getActivity());
						txt.setPadding(40, 40, 40, 40);
						txt.setGravity(Gravity.CENTER);
						txt.setText(getString(R.string.albums_load_error));
						ImageGrid.setEmptyView(txt);
						ImageGrid.onRefreshComplete();
						imageQuery.id(R.id.progress).invisible();
					}
				});
				e.printStackTrace();
			}
			// This Thread subclass is created with no Runnable target, so super.run() returns
			// without doing anything.
			super.run();
		}

	}

	private class albumLoad extends Thread {
		public albumLoad() {
			imageQuery.id(R.id.progress).visible();
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			// Unlike ImageLoad, this passes uid and aid to getPhotos unchanged, without the group
			// negation or the zero substitution.
			if (getActivity() == null)
				return;
			try {
				long ahha = aid;
				ahha = uid;

				final ArrayList<Photo> ap = ManagerAPI.api(getActivity())
						.getPhotos(uid, aid);
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null)
							return;
						if (ImageGrid != null) {
							// The adapter is given the photo list with a null album list, the
							// reverse of ImageLoad.
							ImageGrid.setAdapter(new AlbumAdapter_GridActiv(
									getActivity(), null, ap, CG));
							TextView txt = new TextView(getActivity());
							txt.setPadding(40, 40, 40, 40);
							txt.setGravity(Gravity.CENTER);
							txt.setText(getString(R.string.no_photo));

							ImageGrid.setEmptyView(txt);
							ImageGrid.onRefreshComplete();
							imageQuery.id(R.id.progress).invisible();
						}
					}
				});
			} catch (Exception e) {
				if (getActivity() == null)
					return;
				// The error runnable does not recheck getActivity(), so it relies on the check
				// made just before it was posted.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView txt = new TextView(getActivity());
						txt.setPadding(40, 40, 40, 40);
						txt.setGravity(Gravity.CENTER);
						txt.setText(getString(R.string.photo_load_error));

						ImageGrid.setEmptyView(txt);
						ImageGrid.onRefreshComplete();
						imageQuery.id(R.id.progress).invisible();
					}
				});
			}
			super.run();
		}

	}

	/**
	 * Holds the form values and the dialog so that a failure can restore the dialog's form.
	 */
	private class CreateAlbum extends Thread {
		String name, desc;
		int P, CP;
		Dialog _Dialog;

		public CreateAlbum(String name, String desc, int P, int CP, Dialog dialog) {
			this.name = name;
			this.desc = desc;
			this.P = P;
			this.CP = CP;
			_Dialog = dialog;
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				if (getActivity() == null)
					return;
				// The spinner positions are sent as decimal strings; for example, position 2
				// becomes "2".
				ManagerAPI.api(getActivity()).createAlbum(name, P + "", CP + "",
						desc);

				// The dialog is dismissed on success before the album list reload is posted to the
				// UI thread.
				_Dialog.dismiss();
				if (getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new ImageLoad();
						}
					});

			} catch (MalformedURLException e) {
				e.printStackTrace();
				showFailed();
			} catch (IOException e) {
				e.printStackTrace();
				showFailed();
			} catch (JSONException e) {
				e.printStackTrace();
				showFailed();
			} catch (KException e) {
				e.printStackTrace();
				showFailed();
			}
			super.run();
		}

		// The dialog shows its form again and the failure is told.
		private void showFailed() {
			// The activity is captured once, so the posted runnable uses it even if the fragment
			// is detached meanwhile.
			final Activity a = getActivity();
			if (a == null)
				return;
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_Dialog.findViewById(R.id.dialog_progress).setVisibility(View.GONE);
					_Dialog.findViewById(R.id.dialog_head).setVisibility(View.VISIBLE);
					Toast.makeText(a, a.getString(R.string.error_on_album_adding), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

}
