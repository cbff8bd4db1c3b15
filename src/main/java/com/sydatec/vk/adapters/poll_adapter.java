/*
 * Shows the answers of a poll. While the user has not voted (answer_id 0), each row is a radio
 * button, and clicking one sends the vote on a background thread, fetches the poll again and, back
 * on the UI thread, swaps in the new poll and answers and refreshes the list. After a vote, each
 * row instead shows the answer text, percentage and vote count, with a progress bar set to the
 * rate.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.androidquery.AQuery;
import com.sydatec.vk.api.ManagerAPI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;
import vk.api.VkPoll;
import vk.api.VkPollAnswer;

public class poll_adapter extends BaseAdapter{
	Activity _activity;
	LayoutInflater _Inflater;
	VkPoll MainPoll;
	ArrayList<VkPollAnswer> Answer=new ArrayList<VkPollAnswer>();
	
	public poll_adapter(Activity _cActivity,VkPoll vp,ArrayList<VkPollAnswer> vA) {
		_activity=_cActivity;
		// Copies the answers so that later changes to the caller's list do not change the rows.
		Answer=new ArrayList<VkPollAnswer>(vA);
		_Inflater=LayoutInflater.from(_activity);
		MainPoll=vp;
	}
	@Override
	public int getCount() {
		return Answer.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	private void update(){
		notifyDataSetChanged();
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		if(vi==null)
			vi=_Inflater.inflate(R.layout.item_poll_adapter, null);
		AQuery aq=new AQuery(vi);
		final int pos=position;
		// answer_id 0 selects voting mode. Because MainPoll is replaced after a vote, the next
		// bind switches every row to results.
		if(MainPoll.answer_id==0){
			aq.id(R.id.poll_answer_have).gone();
			aq.id(R.id.poll_answer_need).visible();
			RadioButton RB=(RadioButton) vi.findViewById(R.id.poll_variant);
			RB.setText(Answer.get(position).text);
			RB.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Thread TH=new Thread(){

						@Override
						public void run() {
							try {
								// Votes for the answer at the position captured when the row was
								// bound.
								ManagerAPI.api(_activity).addPollVote(MainPoll.id, Answer.get(pos).id, MainPoll.owner_id);
								final VkPoll newPoll=ManagerAPI.api(_activity).getPoll(MainPoll.id,MainPoll.owner_id);
								final ArrayList<VkPollAnswer> VA=VkPoll.getPollAnswers(newPoll.answers_json);
								// The new data and notifyDataSetChanged must be applied on the UI thread.
								_activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										MainPoll=newPoll;
										// If the answers cannot be parsed, the old answers stay,
										// but MainPoll is still replaced, so the rows switch to
										// results.
										if(VA!=null)
											Answer=new ArrayList<VkPollAnswer>(VA);
										update();
									}
								});
								
							} catch (MalformedURLException e) {
								// On any failure, nothing is posted to the UI thread, and the rows
								// stay in voting mode.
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
		}else{
			aq.id(R.id.poll_answer_have).visible();
			aq.id(R.id.poll_answer_need).gone();
			// For text "Yes", rate 40 and votes 12, the row reads "Yes 40% 12 чел.".
			aq.id(R.id.poll_answer_percent).text(Answer.get(position).text+" "+Answer.get(position).rate+"% "+Answer.get(position).votes+" чел.");
			aq.id(R.id.poll_progress).getProgressBar().setProgress(Answer.get(position).rate);
		}
		return vi;
	}

}
