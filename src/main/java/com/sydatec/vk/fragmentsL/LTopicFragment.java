/*
 * Lists the topics of one group and, when the group allows it, offers a dialog to start a new
 * topic. onCreateView reads gid from saved state, arguments or intent extras, and reads CG from
 * arguments only. The base class runs LoadingItemsInThread to fill G_TOPIC, then ApplyLoading
 * builds the list adapter from it. The add dialog posts the new topic on its own thread, and on
 * success it dismisses itself and starts a new LoadingThread so the list is reloaded.
 */
package com.sydatec.vk.fragmentsL;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sydatec.vk.adapters.group_topic_adapter;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.gui.FlyButton;
import com.sydatec.vk.interfaces.PullFragment;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.lib;

import java.io.IOException;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Group;
import vk.api.GroupTopicList;
import vk.api.KException;

/**
 * Lists the topics of group gid, with pull-to-refresh switched off.
 */
public class LTopicFragment extends PullFragment
{
	/**
	 * Group id; Bundle.getLong yields 0 when the key is missing.
	 */
	Long gid;
	/**
	 * Topics from the last load; it stays null until a load returns a list.
	 */
	GroupTopicList G_TOPIC = null;
	/**
	 * Group read only from fragment arguments under "group"; without it initFlyButton adds no
	 * create button.
	 */
	public Group CG;
	Boolean is_admin = false;

	public LTopicFragment()
	{

	}

	@Override
	public View onCreateView( LayoutInflater inflater,   ViewGroup container, Bundle savedInstanceState )
	{
		Bundle bundle;

		// Saved state is used only when it holds "gid"; otherwise the arguments are used, then the
		// activity's intent extras.
		if ( savedInstanceState != null && savedInstanceState.containsKey("gid") )
			bundle = savedInstanceState;
		else if ( getArguments() != null )
			bundle = getArguments();
		else
			bundle = getActivity().getIntent().getExtras();

		if (bundle != null)
		{
			gid = bundle.getLong("gid");
			is_admin = bundle.getBoolean("is_admin");
		}
		// CG is taken from the arguments even when gid came from saved state, so a restored
		// fragment still needs its arguments for the create button.
		if (getArguments() != null && getArguments().containsKey("group"))
			CG = (Group) getArguments().getSerializable("group");

		Setparams(inflater, R.layout.fragment_topic, R.id.topicList);
		
		((PullToRefreshBase)PullObject).setMode(PullToRefreshBase.Mode.DISABLED);
		// An empty header view is added as the list's first row, above the topics.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.empty_header, null);
		((ListView)getRefreshableView()).addHeaderView(view);

		return vi;
	}

	@Override
	protected void ActivateSearchHead() {

	}

	@Override
	protected boolean GetFromHistory() {
		return false;
	}

	@Override
	protected boolean SaveHistoryInThread() {
		return false;
	}

	@Override
	protected Object LoadAdditionHistoryInThread() throws KException, IOException, JSONException
	{
		return null;
	}

	@Override
	protected void ApplyHistoryLoading( Object ident )
	{

	}

	@Override
	protected void LoadingItemsInThread() throws KException, IOException, JSONException
	{
		// Runs on the loader thread, not the UI thread; the arguments 1, 100 and 0 are passed as
		// given.
		G_TOPIC = ManagerAPI.api(getActivity()).getGroupTopics(gid, 1, 100, 0);
	}

	@Override
	protected void ApplyLoading() {
		// The empty view is set in both cases, so a null result or an empty list shows the
		// no-topics text.
		if (G_TOPIC != null)
		{
			group_topic_adapter GTA = new group_topic_adapter(getActivity(), G_TOPIC, CG);
			setAdapter(GTA);
		}
		setEmptyView(lib.getEmptyTextView(getActivity(), getString(R.string.no_topic_in_group)));
	}

	@Override
	protected void AddLoadingItemsInThread() throws KException, IOException, JSONException {
	}

	@Override
	protected void ApplyAddLoading() {
	}

	@Override
	protected void SearchLoadInThread( String q ) throws KException, IOException, JSONException {
	}

	@Override
	protected void ApplySearch() {
	}

	@Override
	protected void ErrorSearchItems() {
	}

	@Override
	protected void ErrorLoadingItems() {
		// A failed load replaces the empty text with an error message; any adapter from an earlier
		// load is left in place.
		setEmptyView(lib.getEmptyTextView(getActivity(), getString(R.string.topic_group_load_error)));
	}

	@Override
	protected void ErrorAddLoadingItems() {
	}

	@Override
	protected void initFlyButton()
	{
		// The add button is wired and shown only when CG is set and it can_create_topic.
		// Otherwise the FlyButton is left as the layout defines it.
		if (CG != null && CG.can_create_topic != 0)
		{
			final FlyButton FB = (FlyButton) aQuery.id(R.id.RootImage).getView();
			FB.setVisibility(View.VISIBLE);
			FB.SetImageRes(lib.getIntFromTheme(getActivity(), R.attr.ic_add), new OnClickListener()
			{
				@Override public void onClick( View v )
				{
					// Reuses the dialog_add_album layout: its privacy row is hidden, and its
					// labels are rewritten for a topic title and text.
					final Dialog dialog = lib.GetCenterDialog(getActivity(), true, 5*64);
					// Type 24 is sent on open and type 25 from the dismiss listener, as in the
					// album dialog.
					RecipientsManager.getInstance().SendToRecipient(24, null);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
												{
													@Override
													public void onDismiss(DialogInterface dialog)
													{
														RecipientsManager.getInstance().SendToRecipient(25, null);
													}
												}
					);
					dialog.setContentView(R.layout.dialog_add_album);
					final View dialog_head = dialog.findViewById(R.id.dialog_head);
					final View dialog_progress = dialog.findViewById(R.id.dialog_progress);
					dialog.findViewById(R.id.dialog_private_lay).setVisibility(View.GONE);

					TextView head = (TextView)dialog.findViewById(R.id.dialog_head);
					head.setText(getString(R.string.create_theme_topic));
					TextView alb_name = (TextView)dialog.findViewById(R.id.item_alb_name);
					alb_name.setText(getString(R.string.topic_theme_name));
					TextView desc_name = (TextView)dialog.findViewById(R.id.item_player_songname);
					desc_name.setText(getString(R.string.topic_text));

					TextView load_name = (TextView)dialog.findViewById(R.id.album_add_btn);
					load_name.setText(getString(R.string.creating_topic));

					final EditText title = (EditText)dialog.findViewById(R.id.dialog_edit_title);
					final EditText text = (EditText)dialog.findViewById(R.id.dialog_edit_desc);

					final View ok = dialog.findViewById(R.id.dialog_ok);
					ok.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							// The header is swapped for the progress view before the request
							// starts, and the failure path swaps them back.
							dialog_head.setVisibility(View.GONE);
							dialog_progress.setVisibility(View.VISIBLE);
							Thread TH = new Thread()
							{
								@Override
								public void run()
								{
									try
									{
										// The two trailing empty strings are sent as given.
										ManagerAPI.api(getActivity()).createGroupTopic(gid, title.getText().toString(), text.getText().toString(), "", "");
										// On success the dialog closes, and the reload is started
										// on the UI thread.
										dialog.dismiss();
										getActivity().runOnUiThread(new Runnable()
																	{
																		@Override
																		public void run()
																		{
																			new LoadingThread();
																		}
																	}
										);
									}
									catch ( Exception e )
									{
										e.printStackTrace();
										// Posting to dialog_progress runs the restore on the UI
										// thread without needing the activity.
										dialog_progress.post(new Runnable()
										{
											@Override
											public void run()
											{
												dialog_progress.setVisibility(View.GONE);
												dialog_head.setVisibility(View.VISIBLE);
												Toast.makeText(dialog.getContext(), R.string.error_on_send, Toast.LENGTH_LONG).show();
											}
										});
									}
									super.run();
								}
							};
							// As a daemon thread, it does not keep the process alive if the app
							// exits mid-request.
							TH.setDaemon(true);
							TH.start();
						}
					});
					View cancel = dialog.findViewById(R.id.dialog_cancel);
					cancel.setOnClickListener(new OnClickListener()
											  {
												  @Override
												  public void onClick( View v )
												  {
													  dialog.dismiss();
												  }
											  }
					);

					// Window attributes are set before show: wrap-content height, centered gravity
					// and the fade animation.
					WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					lp.gravity = Gravity.CENTER;
					dialog.getWindow().setWindowAnimations(R.style.FadeDialogAnimation);
					dialog.getWindow().setAttributes(lp);
					dialog.show();
				}
			});
		}


	}

	@Override protected void initTopBarButtons() {  }



}
