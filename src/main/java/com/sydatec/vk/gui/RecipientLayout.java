/*
 * A panel of three badge counters for messages, friends and answers that registers with
 * RecipientsManager while attached to a window and receives numbered signals through send. Each
 * counter setter hides its own row at zero, stores the value in its JumpText and calls amVisible,
 * which hides the whole panel when all three counters are zero. The content description, read once
 * in init, picks a mode that limits which signals send honours. Tapping a row swaps the main
 * screen's middle fragment, and the answers and messages rows also reset their own count.
 */
package com.sydatec.vk.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.sydatec.vk.fragmenst.DialogsFragment;
import com.sydatec.vk.fragmenst.Fragment_news_otvet;
import com.sydatec.vk.fragmenst.FriendsPager;
import com.sydatec.vk.interfaces.Recipient;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Message;

public class RecipientLayout extends LinearLayout implements Recipient{
	
	RecipientLayout _instance;
	AQuery recipientQuery;
	/**
	 * Mode 0 lets every signal through; 1, 2 and 3 come from the MessagesOnly, FriendsOnly and
	 * NewsOnly strings and limit send to message, friend or answer signals.
	 */
	int mode = 0;
	
	JumpText JMessage;
	JumpText JFriend;
	JumpText JAnswers;
	
	public RecipientLayout(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}

	public RecipientLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}

	public RecipientLayout(Context context) {
	    super(context);
	    init();
	}
	
	private void init() {
		
		if (getContentDescription() != null) {
			if (getContentDescription().equals(getResources().getString(R.string.MessagesOnly))) mode = 1;
			if (getContentDescription().equals(getResources().getString(R.string.FriendsOnly))) mode = 2;
			if (getContentDescription().equals(getResources().getString(R.string.NewsOnly))) mode = 3;
		}
		if (_instance == null) {
			// The panel is inflated without a parent and added here with match-parent width, and
			// recipientQuery is rooted at it so the id lookups below find its children.
			View vi = LayoutInflater.from(getContext()).inflate(R.layout.zzz_gui_recipient_panel,
	                null);
	        vi.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	        addView(vi);
	        recipientQuery = new AQuery(vi);
	        
			(recipientQuery.id(R.id.gui_open_message))
			.image(lib.applyColorFilter(getContext(), 
					lib.getIntFromTheme(getContext(), R.attr.ic_message),R.attr.drawler_text_color));
			(recipientQuery.id(R.id.gui_rpanel_friends))
			.image(lib.applyColorFilter(getContext(), 
					lib.getIntFromTheme(getContext(), R.attr.ic_friends),R.attr.drawler_text_color));
			(recipientQuery.id(R.id.gui_rpanel_answ))
			.image(lib.applyColorFilter(getContext(), 
					lib.getIntFromTheme(getContext(), R.attr.ic_comment),R.attr.drawler_text_color));
			
			JMessage = (JumpText) recipientQuery.id(R.id.gui_message_count).getView();
			JMessage.setBackgroundDrawable(lib.applyColorFilter(getContext(), 
					R.drawable.circle,R.attr.drawler_noty_color));
			if (JMessage == null) {
			}
			
			// A value of 0 takes the gone branch, so the messages row starts hidden; the friend
			// and answer counters are started the same way below.
			TextMessagesValue(0);
			
			JFriend = (JumpText) recipientQuery.id(R.id.gui_friend_count).getView();
			JFriend.setBackgroundDrawable(lib.applyColorFilter(getContext(), 
					R.drawable.circle,R.attr.drawler_noty_color));
			if (JFriend == null) {
			}
			TextFriendValue(0);
			
			JAnswers = (JumpText) recipientQuery.id(R.id.gui_answer_new).getView();
			JAnswers.setBackgroundDrawable(lib.applyColorFilter(getContext(), 
					R.drawable.circle,R.attr.drawler_noty_color));
			if (JAnswers == null) {
			}
			TextAnswersValue(0);
			
			
			(recipientQuery.id(R.id.gui_answer_lay)).clicked(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityMainScreen.
					ChangeMidFragmenTo(Fragment_news_otvet.newInstance());
					TextAnswersValue(0);
				}
			});
			recipientQuery.id(R.id.gui_message_lay).clicked(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityMainScreen.
					ChangeMidFragmenTo(DialogsFragment.newInstance());
					TextMessagesValue(0);
				}
			});
			recipientQuery.id(R.id.gui_friend_lay).clicked(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityMainScreen.
					ChangeMidFragmenTo(FriendsPager.newInstance(0L));
				}
			});
		}
	}
	private void TextAnswersValue(int n){
		
		// Only exactly 0 hides the answers row; any other value, negative included, shows it.
		if (n == 0) {
			recipientQuery.id(R.id.gui_answer_lay).gone();
		}else{
			recipientQuery.id(R.id.gui_answer_lay).visible();
		}
		// The counter is written and panel visibility is recomputed only when the value changes.
		if (JAnswers.getValue() != n) {
			JAnswers.setValue(n);
			amVisible();
		}
	}
	private void TextFriendValue(int n){
		// Clamping keeps repeated decrements from signal 7 at zero: a count of 0 minus 1 gives -1,
		// stored as 0, and the row stays hidden.
		if (n < 0) {
			n = 0;
		}
		if (n == 0) {
			recipientQuery.id(R.id.gui_friend_lay).gone();
		}else{
			recipientQuery.id(R.id.gui_friend_lay).visible();
		}
		if (JFriend.getValue() != n) {
			JFriend.setValue(n);
			amVisible();
		}
	}
	private void TextMessagesValue(int n){
		if (n <= 0) {
			recipientQuery.id(R.id.gui_message_lay).gone();
		}else{
			recipientQuery.id(R.id.gui_message_lay).visible();
		}
		if (JMessage.getValue() != n) {
			JMessage.setValue(n);
			amVisible();
		}
	}
	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering before detach limits signal delivery to panels
        // that are in a window.
        Reg();
    }
	@Override
    protected void onDetachedFromWindow() {
		UnReg();
        super.onDetachedFromWindow();
    }
	// Updates the counters according to the signal type; mode limits which counters react
	@Override
	public void send(int signal, Object data) {
		if ((mode == 0 || mode == 2) &&
			signal == 2)
		{
			@SuppressWarnings("unchecked")
			ArrayList<Object[]> array = (ArrayList<Object[]>)data;
			// Signal 2 replaces the friend count with the list size, so a list of 3 entries shows
			// 3.
			TextFriendValue(array.size());
		}
		
		if ((mode == 0 || mode == 1) &&
			signal == 8)
		{
			TextMessagesValue(JMessage.getValue() + 1);
		}
		
		if ((mode == 0 || mode == 1) &&
				signal == 12) {
		        Integer delta = (Integer)data;
		        // Signal 12 carries an Integer to subtract; Math.max keeps the count at zero or
		        // above, so 2 minus 5 gives 0.
		        TextMessagesValue(Math.max(0, JMessage.getValue() - delta));
		}
		
		
		
		if ((mode == 0 || mode == 1) &&
			signal == 1){
			// For signal 1, a Long clears the count only when it is 0 and is otherwise ignored;
			// any other data is taken as a list of Message whose size becomes the count.
			if (data instanceof Long) {
				if (((Long)data).intValue() == 0) {
					TextMessagesValue(((Long)data).intValue());
				}
			}else{
				@SuppressWarnings("unchecked")
				ArrayList<Message> array = (ArrayList<Message>)data;
					TextMessagesValue(array.size());
			}
		}
		if ((mode == 0 || mode == 3) &&
			signal == 3){
			// Signal 3 unboxes its Integer as the new answers count.
			int whati = ((int)((Integer)data));
				TextAnswersValue(whati);
		}
		if ((mode == 0 || mode == 2) &&
			signal == 7){
			TextFriendValue(JFriend.getValue() - 1);
		}
		
		if ((mode == 0 || mode == 3) &&
			signal == 9){
			TextAnswersValue(0);
		}
		// Visibility is recomputed after every signal, even when no counter changed.
		amVisible();
	}
	private void amVisible(){
		
		// For example, counts 0, 0, 0 hide the panel, while 0, 1, 0 show it.
		if (JMessage.getValue() == 0 && JFriend.getValue() == 0 && JAnswers.getValue() == 0)
			setVisibility(View.GONE);
		else
			setVisibility(View.VISIBLE);
		
	}
	@Override
	public void Reg() {
		RecipientsManager.getInstance().RegisterRecipient(this);
	}
	@Override
	public void UnReg() {
		RecipientsManager.getInstance().UnRegisterRecipient(this);
	}
}
