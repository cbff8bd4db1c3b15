/*
 * Shows, in a grid, either the albums of a user or group or the photos inside one album, and lets
 * the owner add an album or pick images to upload. onCreateView picks the mode from the bundle: an
 * "aid" key selects photo mode, and its absence selects album-list mode through alb_list. The
 * PullFragment base runs LoadingItemsInThread to fill AP or AA, then ApplyLoading or
 * ErrorLoadingItems. The add button opens a create-album dialog whose CreateAlbum thread reloads
 * on success. In photo mode it instead registers this fragment as a Recipient before the image
 * picker opens, so send can receive the chosen URIs.
 */
package com.sydatec.vk.fragmentsL;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.fenlelix.imagepicker.ui.ImagePickerActivity;
import com.sydatec.vk.adapters.AlbumAdapter_GridActiv;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.gui.FlyButton;
import com.sydatec.vk.interfaces.PullFragment;
import com.sydatec.vk.interfaces.Recipient;
import com.sydatec.vk.lib.RecipientsManager;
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

public class LPhotoFragment extends PullFragment implements Recipient
{
	/**
	 * Group passed in the bundle under "Group"; it is handed to the adapter and its is_admin is
	 * read in photo mode.
	 */
	Group CG;
	/**
	 * Owner id, where 0 stands for the signed-in account, as the itsMe checks and
	 * LoadingItemsInThread show.
	 */
	public Long uid = 0L;
	boolean isGroup = false;
	/**
	 * True when uid is 0 or equals the signed-in account id; it decides whether the add button is
	 * shown.
	 */
	boolean itsMe = false;
	/**
	 * Album shown in photo mode; it stays 0 in album-list mode.
	 */
	Long aid = 0L;
	/**
	 * Photo list from the last photo-mode load; AA below holds the album-list result, and each
	 * mode fills only its own list.
	 */
	ArrayList<Photo> AP = null;
	ArrayList<Album> AA = null;
	/**
	 * True for album-list mode, which is set when the bundle has no "aid" key; every later branch
	 * follows this flag.
	 */
	boolean alb_list = false;

	public LPhotoFragment()
	{

	}

	@Override
	public View onCreateView( LayoutInflater inflater,     ViewGroup container, Bundle savedInstanceState )
	{
		Bundle bundle;
		TAG = "LPhoto";

		// When vi survives from an earlier creation, the same view is reused. It is first detached
		// from its old parent, because a view that has a parent cannot be added to the new
		// container, and the bundle is not read again.
		if (vi != null)
		{
			ViewParent parent = vi.getParent();
			if (parent instanceof ViewManager)
			{
				ViewManager viewManager = (ViewManager) parent;
				viewManager.removeView(vi);
			}
			return vi;
		}

		// Saved state wins only if it holds "uid"; otherwise the fragment arguments are used, then
		// the activity's intent extras. If all are absent, the fields keep their defaults, which
		// give photo mode with uid 0 and aid 0.
		if ( savedInstanceState != null && savedInstanceState.containsKey("uid") )
			bundle = savedInstanceState;
		else if ( getArguments() != null )
			bundle = getArguments();
		else
			bundle = getActivity().getIntent().getExtras();

		// Inflates the layout with the grid; this comes before SetAlbumsHead, which writes the
		// title into that layout.
		Setparams(inflater, R.layout.fragment_album_active, R.id.imageList);

		if ( bundle != null )
		{
			if ( bundle.containsKey("aid") )
			{
				aid = bundle.getLong("aid");
				uid = bundle.getLong("uid");
				if (bundle.containsKey("Group"))
				{
					isGroup = true;
					CG = (Group)bundle.getSerializable("Group");
				}
				SetAlbumsHead(bundle);
			}
			else
			{
				alb_list = true;
				uid = bundle.getLong("uid");
				// In album-list mode the group flag comes from an explicit boolean, while photo
				// mode infers it from whether "Group" is present.
				isGroup = bundle.getBoolean("isGroup");
				if (bundle.containsKey("Group"))
					CG = (Group)bundle.getSerializable("Group");

				// equals is used because uid is a boxed Long, and comparing two Long objects with
				// == would test identity.
				itsMe = ( uid == 0 || (uid.equals(Constants._account.getID(getActivity()))));
			}
		}

		((GridView)getRefreshableView()).setNumColumns(getResources().getInteger(R.integer.user_in_row));

		return vi;
	}

	/**
	 * Writes the album title into the header and recomputes itsMe for photo mode.
	 */
	private void  SetAlbumsHead( Bundle bundle )
	{
		String title = bundle.getString("title");
		aQuery.id(R.id.image_title).text(title);
		aQuery.id(R.id.RootImage).getView();

		itsMe = ( uid == 0 || uid.equals(Constants._account.getID(getActivity())));
	}

	@Override
	protected void ActivateSearchHead() {}

	@Override
	protected boolean GetFromHistory() { return false; }

	@Override
	protected boolean SaveHistoryInThread() { return false; }

	@Override
	protected Object LoadAdditionHistoryInThread() throws KException, IOException, JSONException
	{
		return null;
	}

	@Override
	protected void ApplyHistoryLoading( Object ident ) {}

	@Override
	protected void LoadingItemsInThread() throws KException, IOException, JSONException
	{
		if ( ! alb_list )
		{
			AP = ManagerAPI.api(getActivity()).getPhotos(uid, aid);
		}
		else
		{
			// Groups are addressed by negative ids, so a group uid of 42 is requested as -42; an
			// id of 0 falls back to the signed-in account.
			long id = uid;
			if ( isGroup && id > 0 )
				id = -uid;
			if ( id == 0 )
				id = Constants._account.getID(getActivity());
			// Copies the returned albums into a new list held in AA, which ApplyLoading reads.
			AA = new ArrayList<Album>(ManagerAPI.api( getActivity() ).getAlbums(id));
		}
	}

	@Override
	protected void ApplyLoading()
	{
		// a load that ends after PhotoActivity recreated itself finds this fragment detached
		if (getActivity() == null)
			return;
		if ( ! alb_list )
		{
			// Photo mode passes the photo list and null for albums; the album branch below does
			// the reverse.
			final AlbumAdapter_GridActiv AGP = new AlbumAdapter_GridActiv(getActivity(), null, AP, CG);
			setAdapter(AGP);

			TextView txt = new TextView(getActivity());
			txt.setPadding(40, 40, 40, 40);
			txt.setGravity(Gravity.CENTER);
			txt.setText(getString(R.string.no_photo));
			setEmptyView(txt);

			((GridView)getRefreshableView()).post(new Runnable() {
				@Override
				public void run() {
					AGP.animate = false;
				}
			});
		}
		else
		{
			final AlbumAdapter_GridActiv AGP = new AlbumAdapter_GridActiv(getActivity(), AA, null, CG);
			setAdapter(AGP);

			TextView txt = new TextView(getActivity());
			txt.setPadding(40, 40, 40, 40);
			txt.setGravity(Gravity.CENTER);
			txt.setText(getString(R.string.no_albums));
			setEmptyView(txt);

			((GridView)getRefreshableView()).post(new Runnable() {
				@Override
				public void run() {
					AGP.animate = false;
				}
			});
		}
	}

	@Override
	protected void AddLoadingItemsInThread() throws KException, IOException, JSONException {}

	@Override
	protected void ApplyAddLoading() {}

	@Override
	protected void SearchLoadInThread( String q ) throws KException, IOException, JSONException {}

	@Override
	protected void ApplySearch() {}

	@Override
	protected void ErrorSearchItems() {}

	@Override
	protected void ErrorLoadingItems()
	{
		if ( ! alb_list )
		{
			TextView txt = new TextView(getActivity());
			txt.setPadding(40, 40, 40, 40);
			txt.setGravity(Gravity.CENTER);
			txt.setText(getString(R.string.photo_load_error));
			setEmptyView(txt);

			onRefreshComplete();
		}
		else
		{
			TextView txt = new TextView(getActivity());
			txt.setPadding(40, 40, 40, 40);
			txt.setGravity(Gravity.CENTER);
			txt.setText(getString(R.string.albums_load_error));
			setEmptyView(txt);
		}
	}

	@Override
	protected void ErrorAddLoadingItems() {}

	/**
	 * Reports whether either mode's list has already been loaded.
	 */
	@Override
	public boolean initPullObject() { return AP != null || AA != null; }

	@Override
	protected void initFlyButton()
	{
		aQuery.id(R.id.image_create).gone();

		if ( alb_list )
		{
			if ( itsMe )
				aQuery.id(R.id.RootImage).visible();
			else
				aQuery.id(R.id.RootImage).gone();

			final FlyButton FB = (FlyButton)aQuery.id(R.id.RootImage).getView();
			if ( FB != null )
				FB.SetImageRes(lib.getIntFromTheme(getActivity(), R.attr.ic_add_albums), new OnClickListener()
				{
					@Override public void onClick( View arg0 )
					{
						// Opening the dialog is announced with type 24 here, and its dismissal
						// with type 25 in the dismiss listener below.
						RecipientsManager.getInstance().SendToRecipient(24, null);
						final Dialog dialog = lib.GetCenterDialog(getActivity(), true, 0);
						dialog.setContentView(R.layout.dialog_add_album);
						dialog.getWindow().setWindowAnimations(R.style.FadeDialogAnimation);

						final View progView = dialog.findViewById(R.id.dialog_progress);
						final TextView headView = (TextView) dialog.findViewById(R.id.dialog_head);
						final View okView = dialog.findViewById(R.id.dialog_ok);
						final View cancelView = dialog.findViewById(R.id.dialog_cancel);
						final Spinner priv = (Spinner) dialog.findViewById(R.id.dialog_private);
						final Spinner cpriv = (Spinner) dialog.findViewById(R.id.dialog_comment_private);
						final EditText TE = (EditText) dialog.findViewById(R.id.dialog_edit_title);
						final EditText DE = (EditText) dialog.findViewById(R.id.dialog_edit_desc);

						cancelView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								dialog.dismiss();
							}
						});

						okView.setOnClickListener(new View.OnClickListener()
						{
							@Override public void onClick( View v )
							{
								// An empty title only shows a toast and leaves the dialog open.
								// Otherwise the fields are deactivated, the header is swapped for
								// the progress view, and CreateAlbum starts itself from its
								// constructor.
								if (!TE.getText().toString().equals(""))
								{
									TE.setActivated(false);
									DE.setActivated(false);
									new CreateAlbum(TE.getText().toString(), DE.getText().toString(), priv.getSelectedItemPosition(), cpriv.getSelectedItemPosition(), dialog);
									progView.setVisibility(View.VISIBLE);
									headView.setVisibility(View.GONE);
								}
								else Toast.makeText(getActivity(), getString(R.string.enter_album_name), Toast.LENGTH_LONG).show();
							}
						});

						dialog.show();
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
													{
														@Override
														public void onDismiss(DialogInterface dialog)
														{
															RecipientsManager.getInstance().SendToRecipient(25, null);
														}
													}
						);

					}
				});
		}
		else
		{
			// && binds tighter than ||, so the button shows for the user's own album or for an
			// album of a group the user administers, and in both cases only when aid is positive.
			if ( itsMe && aid > 0 || isGroup && CG.is_admin && aid > 0 )
				aQuery.id(R.id.RootImage).visible();
			else
				aQuery.id(R.id.RootImage).gone();

			FlyButton FB = (FlyButton) aQuery.id(R.id.RootImage).getView();
			FB.SetImageRes(lib.getIntFromTheme(getActivity(), R.attr.ic_add_albums), new OnClickListener()
			{
				@Override public void onClick( View arg0 )
				{
					// Registers before starting the picker so the URIs delivered later through
					// send reach this fragment; request code 777 is started on the activity, not
					// on the fragment.
					Reg();
					Intent i = new Intent(getActivity(), ImagePickerActivity.class);
					getActivity().startActivityForResult(i, 777);
				}
			});
		}
	}

	@Override protected void initTopBarButtons() {}

	/**
	 * Daemon thread that creates the album; the constructor starts it at once, so creating an
	 * instance is the whole call.
	 */
	private class CreateAlbum extends Thread
	{
		String name;
		String desc;
		int P;
		int CP;
		Dialog _Dialog;

		public CreateAlbum( String name, String desc, int P, int CP, Dialog dialog)
		{
			this.name = name;
			this.desc = desc;
			this.P = P;
			this.CP = CP;
			_Dialog = dialog;
			setDaemon(true);
			start();
		}
		@Override
		public void run()
		{
			try
			{
				// A detached fragment has no activity, so the request is dropped.
				if ( getActivity() == null )
					return;
				// Spinner positions are sent as decimal strings, so position 2 becomes "2". If any
				// exception is caught, the dialog stays open, its progress view is hidden again and
				// the failure is told.
				ManagerAPI.api(getActivity()).createAlbum(name, "" + P, "" + CP, desc);
				// On success the dialog closes, and a LoadingThread is started on the UI thread so
				// the grid reloads with the new album.
				_Dialog.dismiss();
				if ( getActivity() != null )
					getActivity().runOnUiThread(new Runnable()
												{
													@Override public void run()
													{
														new LoadingThread();
													}
												}
					);
			}
			catch ( MalformedURLException e ) { e.printStackTrace(); showFailed(); }
			catch ( IOException e )           { e.printStackTrace(); showFailed(); }
			catch ( JSONException e )         { e.printStackTrace(); showFailed(); }
			catch ( KException e )          { e.printStackTrace(); showFailed(); }

			super.run();
		}

		/**
		 * Hides the progress view and restores the header on the UI thread, keeping the typed
		 * fields for another try; it does nothing when the fragment has no activity.
		 */
		private void showFailed()
		{
			final Activity a = getActivity();
			if ( a == null )
				return;
			a.runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					_Dialog.findViewById(R.id.dialog_progress).setVisibility(View.GONE);
					_Dialog.findViewById(R.id.dialog_head).setVisibility(View.VISIBLE);
					Toast.makeText(a, a.getString(R.string.error_on_album_adding), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Handles type 0 only, a Uri array of images picked after Reg. A null or empty array just
	 * unregisters. Otherwise, when the host is PhotoActivity, the URIs go to its
	 * StartDownloadImages, plus StartDownloadImage for a single URI, and the fragment unregisters
	 * in every case.
	 */
	@Override
	public void send( int type, Object what )
	{
		if ( type == 0 )
		{
			Uri[] Uris = (Uri[])what;
			if ( Uris == null || Uris.length == 0 )
				UnReg();
			else
			{
				ArrayList<Uri> AURI = new ArrayList<Uri>();
				for ( Uri uri : Uris ) AURI.add(uri);

				if ( getActivity() instanceof PhotoActivity )
				{
					PhotoActivity p = (PhotoActivity)getActivity();
					if ( AURI.size() == 1 )
						p.StartDownloadImage(AURI.get(0));
					p.StartDownloadImages(AURI, null);
				}
				UnReg();
			}
		}
	}

	/**
	 * Adds this fragment to the shared RecipientsManager so that send is called; UnReg undoes
	 * this.
	 */
	@Override public void Reg()
	{
		RecipientsManager.getInstance().RegisterRecipient(this);
	}

	@Override public void UnReg()
	{
		RecipientsManager.getInstance().UnRegisterRecipient(this);
	}






}
