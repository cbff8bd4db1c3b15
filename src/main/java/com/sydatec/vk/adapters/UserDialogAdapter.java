/*
 * Shows the list of conversations, both private dialogs and group chats, building each row from a
 * Message and the User found for its uid. Row 0 is an empty header, so adapter positions are one
 * ahead of indices in _dialogs. getView calls setNormarDiolog or setChatBegin depending on whether
 * chat_id is set. replaceNewMessage and replaceIncomNewMessage move new messages to the top.
 * Clicks open the dialog or chat through ActivityMainScreen, and a confirmed long press removes
 * the row and deletes the thread on a background thread.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.api.UserVKprofile;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;
import vk.api.Message;
import vk.api.User;

public class UserDialogAdapter extends BaseAdapter {
	
	 
	
	 Drawable ic_online_pc,ic_online_mobile,ic_has_attach; 
	 
	 /**
	  * Pool of spare row views: getView takes and removes the first one before inflating a new
	  * row. setArrayView installs the given list itself, so the caller and the adapter share it.
	  */
	 private ArrayList<View> arrayView = new ArrayList<View>();
	 Activity _parent = null;
	 public ArrayList<Message> _dialogs = null;
     public Map<Long, User> _forUser  = null;
     long MaxTime = 0;
     /**
      * Own profile picture, cropped once and then reused as the outgoing mark in every row; it
      * stays null until the profile loader delivers it.
      */
     Bitmap UserBitmap = null;
     public UserDialogAdapter(Activity parent, ArrayList<Message> listOfMessage, Map<Long, User> forUser){
    	
    	
    	 // anim is static, so this check sets its default only once; later adapters keep whatever
    	 // value it already holds.
    	 if(anim==null) anim = false;
    	
    	 
    	 _parent = parent;
    	 // Without a parent, the adapter falls back to the main screen's static instance, and
    	 // every later step uses _parent.
    	 if(parent == null){ 
    		 _parent = ActivityMainScreen._instance;
    	 }    	
      
    	 emptyText = _parent.getString(R.string.load_dialog_list_empty);
    	
    	
    	 if(listOfMessage == null)
    		 listOfMessage = new ArrayList<Message>();    	 
    	 _dialogs = new ArrayList<Message>(listOfMessage);
    	 // forUser must not be null, because the HashMap copy constructor throws
    	 // NullPointerException on a null map; a null message list is turned into an empty one
    	 // above.
    	 _forUser = new HashMap<Long, User>(forUser);
    	 
    	 Height = 48;
    	      	 
    	 if(_parent !=null){
    		 inflater = (LayoutInflater) _parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	 }
    	 
    	
    
    	 // The three tinted icons are built on a daemon thread, so the constructor does not wait
    	 // for them and the fields stay null until that thread finishes.
    	 Thread TH = new Thread(){
    		 @Override
    		public void run() {
    			  ic_online_pc = lib.applyColorFilter(_parent, R.drawable.ic_online_pc, R.attr.icon_color_activ);
    	         ic_online_mobile = lib.applyColorFilter(_parent, R.drawable.ic_online_mobile, R.attr.icon_color_activ);
    	         ic_has_attach = lib.applyColorFilter(_parent, R.drawable.ic_has_attach, R.attr.icon_color_wall);
    	         
    			super.run();
    		}
    	 };
    	 
    	 TH.setDaemon(true);
    	 TH.start();
    	
    	 
    	 
      
     }
     int Height;
      

	
	 public void setArrayView(ArrayList<View> arrayView) {
		this.arrayView = arrayView;
	}

	public ArrayList<View> getArrayView() {
		return arrayView;
	}
	 LayoutInflater inflater;
	 public static Boolean global_anim = true;
	 public static Boolean anim;

	 
	 String emptyText ;
	 public void SetEmptyText(String txt){
		 emptyText = txt;
	 }
	
     
	@Override
	public int getCount() {
		
		// With no dialogs the header is dropped too; otherwise one extra row is counted for it.
		// For example, 3 dialogs give a count of 4, and rows 1 to 3 map to indices 0 to 2.
		if(_dialogs.size()==0)return 0;
		return _dialogs.size() + 1; 
	}

	@Override
	public Object getItem(int position) { 
		if(_dialogs!=null)
		return _dialogs.get(position);
		else return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public long getItemId(int position) { 
		return 0;
	}
     
	@SuppressWarnings({ "rawtypes", "unused" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) { 
	      
		
		View vi = convertView;   
		 
		 long start = System.currentTimeMillis();
		 
		 if(position == 0)
		 {
			 vi = inflater.inflate(R.layout.empty_header,null);
			 // The tag marks the header, so the reuse check below never fills it with message
			 // data; a tagged view is replaced by a pooled or newly inflated row.
			 vi.setTag("OO");
			 return vi;
		 }
		  
		
	       if(vi==null || vi.getTag()!=null)
	       {
	           if(arrayView.size() == 0)
	       		   vi = inflater.inflate(R.layout.llay_adapter_message, null); 
	           else{
	       		   vi = arrayView.get(0);
	       		   arrayView.remove(0); 
	           } 
	           AQuery aq = new AQuery(vi);
	           // The unread badge background is tinted only when a row is created or taken from
	           // the pool, not on each rebind.
	           aq.id(R.id.txt_unread).getView().setBackgroundDrawable(lib.applyColorFilter(_parent, lib.getIntFromTheme(_parent, R.attr.message_select_color), R.attr.icon_color_activ));
	       }
	   	  
	        
	         AQuery aq = new AQuery(vi);
	         
	         // Shifts past the header, so position 1 reads _dialogs.get(0).
	         int posit = position - 1;
	         Message m = _dialogs.get(posit);
	         User u = null;
	         
	         
	         // u is null when the sender is not in _forUser, and both row builders handle that
	         // case.
	         u = _forUser.get(m.uid);
	       
	        
	         
	         // The badge shows only for a non-null, non-zero count; for example, 3 gives "+3",
	         // while null and 0 hide it.
	         if(m.unread_count!=null){
	        
		         if(m.unread_count!=0){
		        	 aq.id(R.id.txt_unread).visible().text("+"+m.unread_count);
		         }else{
		        	 aq.id(R.id.txt_unread).gone();
		         }
	         }else{
	        	 aq.id(R.id.txt_unread).gone();
	         }
	         
	         if(m.chat_id == null)
	         {
	        	 setNormarDiolog(m, u, posit, vi);
	         }
	         else
	         {
	        	 setChatBegin(m, u, posit, vi);
	        	 
	        	 
	         }
	         
	         long end = System.currentTimeMillis();
	         long time = (end - start);
	         if(time>MaxTime)MaxTime = time;
		
		return vi;
	}

	/**
	 * Fills a group-chat row with the chat photo or a tinted conference icon, the title or the
	 * generic chat label, and the date. A click opens the chat by chat_id. Online dots are always
	 * hidden for chats.
	 */
	private void setChatBegin(final Message m,final User u,final int position, View vi) {
		 if(_parent!=null){
		
			 final int pos = position;
			 
			 // The content description records the dialog index, not the adapter position.
			 vi.setContentDescription(""+position);
			 vi.setOnTouchListener(null);
		     final AQuery aq = new AQuery(vi);
		     
		     //long press to delete chat
		     
		     View.OnLongClickListener OnLongListner = new View.OnLongClickListener() {
				
				 

				
                 @Override
                 public boolean onLongClick(View v) { 
                      
                     ((Vibrator) _parent.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                     lib.showSimpleDialogOK(_parent, "Удалить переписку?", "Удалить", new Runnable() {
						
						@Override
						public void run() {
							// The message's current index is looked up, since the list may have been reordered.
							int idx = _dialogs.indexOf(m);
							if(idx >= 0) remove(idx);
						}
					});
                     
                     // Returning true consumes the long press, so the row's click listener does
                     // not fire as well.
                     return true;
                 }          
         };
         vi.setOnLongClickListener(OnLongListner);
			 

			
		     
		     aq.id(R.id.online_dote_im).gone();
			 aq.id(R.id.mobile_dote_im).gone();
		     
		       	ImageView ima = aq.id(R.id.ava_Preview).getImageView();
		       	
		       	String url = lib.getChatPhoto(m);
		       	
		    	// The CIRCLE_AVA setting, false by default, decides whether the avatar is cropped
		    	// to a circle.
		    	boolean corp = Settings.getrSet(_parent, "CIRCLE_AVA", false);
	        	if( url!=null && url.length()!=0)
	        		ThrederImage.SetThreadmage(_parent,aq.id(R.id.ava_Preview).getImageView(), url, corp, true);
		    	else
		    		ima.setImageDrawable(lib.applyColorFilter(_parent, R.drawable.ic_conference, R.attr.icon_color_activ));
		    			
		    	
		    	
		    
		    	
		    	View la = vi.findViewById(R.id.rooe);
		    	// read_state must hold an integer string. A value of 0 on an incoming message
		    	// highlights the row; anything else gets the normal background.
		    	if(Integer.parseInt(m.read_state)==0 && !m.is_out){
		    		la.setBackgroundResource( lib.getIntFromTheme(_parent, R.attr.messages_hightlight));
		    	}else{
		    		la.setBackgroundResource( lib.getIntFromTheme(_parent, R.attr.messages_normal));
		    	}
		    	
		    	
		      	
		    	
		    	
		      	aq.id(R.id.txt_body).text(m.BodySequence);
		      	// An empty body is labelled by the type of the first attachment. When that type is
		      	// not photo, video, audio or sticker and the text is still empty, the generic
		      	// message label is used.
		      	if(m.body.length()==0){
		      			if(m.attachments.size() == 0){
							aq.id(R.id.txt_body).text(_parent.getString(R.string.message));
						}else{
						
			      			if(m.attachments.get(0).type.equals("photo"))
			      				aq.id(R.id.txt_body).text(_parent.getString(R.string.photo)); 
			      			if(m.attachments.get(0).type.equals("video"))
			      				aq.id(R.id.txt_body).text(_parent.getString(R.string.video)); 
			      			if(m.attachments.get(0).type.equals("audio"))
			      				aq.id(R.id.txt_body).text(_parent.getString(R.string.audio)); 
			      			if(m.attachments.get(0).type.equals("sticker"))
			      				aq.id(R.id.txt_body).text(_parent.getString(R.string.sticker)); 
			      			
							if (aq.id(R.id.txt_body).getText().toString().length() == 0)
								aq.id(R.id.txt_body).text(_parent
										.getString(R.string.message));
						}
		      		 
		      			
		       	}
		      	
		      	
		      	
		      	if(m.title !=null && m.title.length()!=0)
		      		aq.id(R.id.txt_username).text(m.title);
		      	else
		      		aq.id(R.id.txt_username).text(_parent.getString(R.string.chat));
		      	
		      	// m.date must parse as a long, or NumberFormatException is thrown.
		      	long timeStamp = Long.parseLong(m.date);
		        
		        String DATELIB = lib.getDataFrom(_parent, timeStamp, false);
		     
		         
		        
		        aq.id(R.id.txt_date).text(DATELIB);
		      
		        
		        // When the sender is known, ThrederImage loads that user's photo into funcImage.
		        if(u!=null){
		        	aq.id(R.id.txt_body).text(m.BodySequence);
		  	        ThrederImage.SetThreadmage(_parent, aq.id(R.id.funcImage).getImageView(), lib.getPhotoFromUser(u), true, false);
		        }
		       
		        
		        
		        // Outgoing messages show the own avatar in funcImage. While read_state is 0 they
		        // also get the not-read background, which overrides the one set above.
		        if(m.is_out){
		        	
		        	
		        	if(Integer.parseInt(m.read_state)==0){
			        	la.setBackgroundResource( lib.getIntFromTheme(_parent, R.attr.messages_not_read));
			        }else{
			        	la.setBackgroundResource( lib.getIntFromTheme(_parent, R.attr.messages_normal));
			        }
		        	
		        	aq.id(R.id.funcImage).visible();
		        	
		        	// The first row that needs the picture starts the load, and the callback
		        	// stores the cropped bitmap so later rows reuse it. Rows bound before it
		        	// arrives each start their own load.
		        	if(UserBitmap == null){
		        		Constants._VK_Profile.load(_parent, new UserVKprofile.OnBitmapLoaded() {
		        			
		        			
		        			@Override
		        			public void OnLoad(Drawable d) {
		        				BitmapDrawable bd = (BitmapDrawable) d;
		        				UserBitmap =  lib.getCroppedBitmap(bd.getBitmap());
		        				aq.id(R.id.funcImage).image(UserBitmap);
		        				
		        			}
		        		});
		        	}else{
		        		 
		        		aq.id(R.id.funcImage).image(UserBitmap);
		        		
		        	}
		        }  
		        vi.setOnClickListener(new openChat(m)); 
		 }
	}

	/**
	 * Fills a private-dialog row: the sender's avatar (tapping it opens the profile), the name or
	 * raw uid, online marks and the date. A click opens the dialog. The layout steps mirror
	 * setChatBegin.
	 */
	private void setNormarDiolog(final Message m,final User u,final int position, View vi) {
		 if(_parent!=null){
			 final int pos = position;
			 vi.setContentDescription(""+position);
			 vi.setOnTouchListener(null);
		     final AQuery aq = new AQuery(vi);
		     
		   //long press to delete chat
		     
		     View.OnLongClickListener OnLongListner = new View.OnLongClickListener() {
				
				 

				
                 @Override
                 public boolean onLongClick(View v) { 
                      
                     ((Vibrator) _parent.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                     lib.showSimpleDialogOK(_parent, "Удалить переписку?", "Удалить", new Runnable() {
						
						@Override
						public void run() {
							int idx = _dialogs.indexOf(m);
							if(idx >= 0) remove(idx);
						}
					});
                     
                     return true;
                 }          
         };
         vi.setOnLongClickListener(OnLongListner);
		     
		     // Avatar clicks do nothing for an unknown sender; otherwise they open the profile and
		     // close the right drawer.
		     aq.id(R.id.ava_Preview).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ImageView view = (ImageView) v;
					if(u == null) return;
					ActivityMainScreen.OpenFragmentProfile(u, u.uid);
					ActivityMainScreen.CloseRightDrawler();
					
					
					
				}
			});
			    
		    	View la = vi.findViewById(R.id.rooe);
		    	if(Integer.parseInt(m.read_state)==0 && !m.is_out){
		    		la.setBackgroundResource( lib.getIntFromTheme(_parent, R.attr.messages_hightlight));
		    	}else{
		    		la.setBackgroundResource( lib.getIntFromTheme(_parent, R.attr.messages_normal));
		    	}
		    	
		      	
		     
		    	
		       
		      	aq.id(R.id.txt_body).text(m.BodySequence);
		      	if(m.body.length()==0){
		      		if(m.attachments.size() == 0){
						aq.id(R.id.txt_body).text(_parent.getString(R.string.message));
					}else{
						
		      			if(m.attachments.get(0).type.equals("photo"))
		      				aq.id(R.id.txt_body).text(_parent.getString(R.string.photo)); 
		      			if(m.attachments.get(0).type.equals("video"))
		      				aq.id(R.id.txt_body).text(_parent.getString(R.string.video)); 
		      			if(m.attachments.get(0).type.equals("audio"))
		      				aq.id(R.id.txt_body).text(_parent.getString(R.string.audio)); 
		      			if(m.attachments.get(0).type.equals("sticker"))
		      				aq.id(R.id.txt_body).text(_parent.getString(R.string.sticker)); 
		      			
		      			
		      			if (aq.id(R.id.txt_body).getText().toString().length() == 0)
							aq.id(R.id.txt_body).text(_parent
									.getString(R.string.message));
					}
		       	}
		      	
		    	
		    
		    		boolean corp = Settings.getrSet(_parent, "CIRCLE_AVA", false);
		    
			        ThrederImage.SetThreadmage(_parent, aq.id(R.id.ava_Preview).getImageView(), lib.getPhotoFromUserList(u,_parent), corp, true);
		        
		        
		      	
		        long timeStamp = Long.parseLong(m.date);
		        
		        String DATELIB = lib.getDataFrom(_parent, timeStamp, false);
		     
		         
		        
		        aq.id(R.id.txt_date).text(DATELIB);
		        
		        
		        aq.id(R.id.online_dote_im).gone();
		        aq.id(R.id.mobile_dote_im).gone();
		         
		        
		         
		        Drawable ic_OnlineDote = lib.applyColorFilter(_parent, R.drawable.ic_online_pc,R.attr.online_color);
		        Drawable ic_OnlineMobileDote = lib.applyColorFilter(_parent, R.drawable.ic_online_mobile,R.attr.online_color);
		        
		        // Online marks: an online user gets the pc dot, online_mobile swaps it for the
		        // mobile dot, and an offline user gets neither.
		        if(u!=null){
		        	if(u.online){
		        		aq.id(R.id.online_dote_im).visible();
		        		if(u.online_mobile){
		        			aq.id(R.id.online_dote_im).gone();
		        			aq.id(R.id.mobile_dote_im).visible();
		        		}
		        	}else{
		        		aq.id(R.id.online_dote_im).gone();
		        		aq.id(R.id.mobile_dote_im).gone();
		        	} 
		  	      aq.id(R.id.txt_username).text(u.first_name + " "+u.last_name);
		        }else{
		        	 // An unknown sender is shown by its numeric uid instead of a name.
		        	 aq.id(R.id.txt_username).text(m.uid+"");
		        }
		        
		        if(m.is_out){
		        	if(Integer.parseInt(m.read_state)==0){
			        	la.setBackgroundResource( lib.getIntFromTheme(_parent, R.attr.messages_not_read));
			        }else{
			        	la.setBackgroundResource( lib.getIntFromTheme(_parent, R.attr.messages_normal));
			        }
		        	
		        	
		        	
		        	aq.id(R.id.funcImage).visible();
		        	if(UserBitmap == null)
		        	{
			        	
			        	// When load returns true, the picture is read at once from GetMainDraw and
			        	// cropped instead of waiting for the callback.
			        	if(Constants._VK_Profile.load(_parent, new UserVKprofile.OnBitmapLoaded() {
			        		
			        		
			        		@Override
			        		public void OnLoad(Drawable d) {
			        			BitmapDrawable bd = (BitmapDrawable) d;
			        			UserBitmap =  lib.getCroppedBitmap(bd.getBitmap());
			        			aq.id(R.id.funcImage).image(UserBitmap);
			        			
			        		}
			        	})){
			        		 UserBitmap =  lib.getCroppedBitmap(((BitmapDrawable) Constants._VK_Profile.GetMainDraw()) .getBitmap());
			        		aq.id(R.id.funcImage).image(UserBitmap);
			        	}
		        		
		        	}else{
		        		aq.id(R.id.funcImage).image(UserBitmap);
		        	}
		        	
		        }else{
		        	// funcImage is hidden for incoming messages, so a row recycled from an
		        	// outgoing message does not keep it.
		        	aq.id(R.id.funcImage).gone();
		        }

		        

		      	vi.setOnClickListener(new openDialoger(m, u)); 
		 }
		
	}
	 

	/**
	 * Click handler for private dialogs: it clears the unread count, marks an incoming message
	 * read locally and redraws. Then it opens the dialog for the sender's uid with the known User,
	 * which may be null.
	 */
	public class openDialoger implements View.OnClickListener {
		Message firstMessage;
		User us;
		public openDialoger(Message mes, User u){
			firstMessage = mes;
			us = u;
		}

		@Override
		public void onClick(View v) {
			if(firstMessage.unread_count !=null)firstMessage.unread_count = null;
			if(!firstMessage.is_out) firstMessage.read_state = "1";
			notifyDataSetChanged();
		 
			ActivityMainScreen.openFragmentDialog(firstMessage.uid, us);	
			
		}
	} 

	/**
	 * Applies the same local read marking as openDialoger, then opens the chat by chat_id and
	 * closes the right drawer.
	 */
	public class openChat implements View.OnClickListener {
		Message firstMessage;
		public openChat(Message mes){
			firstMessage = mes;
		}

		@Override
		public void onClick(View v) {
			 
			if(firstMessage.unread_count !=null) firstMessage.unread_count = null;
			if(!firstMessage.is_out)firstMessage.read_state = "1";
			notifyDataSetChanged();
		
			ActivityMainScreen.openFragmentChat(firstMessage.chat_id);	
			ActivityMainScreen.CloseRightDrawler();
		}
	}
	
	 
	/**
	 * Replaces the contents of both collections in place, keeping the same list and map objects.
	 * It does not notify the list, so the caller must call notifyDataSetChanged. It always returns
	 * true.
	 */
	public boolean addReplaceToAdapter(Map<Long, User> listOfUser, ArrayList<Message> listOfMessage){
		
		_dialogs.clear();
		_dialogs.addAll(listOfMessage);
		
		_forUser.clear();
		_forUser.putAll(listOfUser);
		
		return true;
	}
	
	
	
	/**
	 * Users missing from _forUser are added, and existing entries are kept. The message then
	 * replaces the dialog with the same chat_id (for chats) or the same uid (otherwise) and moves
	 * to the top; if nothing matches, it is inserted at the top. For example, [A uid 5, B uid 7]
	 * plus m with uid 7 gives [m, A]. The list is not notified here.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void replaceNewMessage(Message m, Map<Long, User> users) { 
		 if(users!=null){
			 Iterator it = users.entrySet().iterator();
		     while (it.hasNext()) {
		        
		        Map.Entry<Long, User> pairs = (Map.Entry<Long, User>)it.next();
		        if(!_forUser.containsKey(pairs.getKey()))
		        _forUser.put(pairs.getKey(), pairs.getValue()); 
		    }
		 } 
		if(m.chat_id !=null){
			
			
			
			boolean added = false;
			for(int i = 0;i<_dialogs.size();i++){
				
			if(_dialogs.get(i).chat_id!=null){
				 
				if(_dialogs.get(i).chat_id.equals(m.chat_id)){
					 _dialogs.remove(i);
					 _dialogs.add(0, m); 
					 added = true;
					 break;
				}
			}
			
		}
			if(!added)
				_dialogs.add(0, m);
			
		}else{
			
			
			boolean added = false;
			for(int i = 0;i<_dialogs.size();i++){
			
			if(_dialogs.get(i).uid ==  m.uid){
				 _dialogs.remove(i);
				 _dialogs.add(0, m); 
				 added = true;
				 break;
			}
		}
			if(!added)
				_dialogs.add(0, m);
		
		}
		 
	} 
	
	/**
	 * Handles only private messages, using the same uid move-to-top rule as replaceNewMessage.
	 * Chat messages are ignored, and users are not updated.
	 */
	public void replaceIncomNewMessage(Message m) {
		 
		if(m.chat_id == null){
		
			boolean added = false;
			for(int i = 0;i<_dialogs.size();i++){
			
			if(_dialogs.get(i).uid ==  m.uid){
				 _dialogs.remove(i);
				 _dialogs.add(0, m); 
				 added = true;
				 break;
			}
		 
		
		}
			if(!added)
				_dialogs.add(0, m);
			
	}
}
	
	

	
	/**
	 * pos is an index into _dialogs, not an adapter position. The row disappears at once, and the
	 * server delete runs afterwards on its own thread.
	 */
	public void remove(int pos){
		Message m = _dialogs.get(pos);
		_dialogs.remove(pos);
		delete(m);
		notifyDataSetChanged();
	}
	 
	/**
	 * Chats with a member list are deleted by admin_id and chat_id; all others are deleted by uid
	 * and chat_id. Failures are only printed, and the row stays removed locally.
	 */
	private void delete(final Message message ){
			Thread TH = new Thread(){
			public void run() {
				  
				Log.v("", "");
				
				try {
					
					if(message.chat_members!=null && message.chat_id!=null){
						 ManagerAPI.api(_parent).deleteMessageThread(message.admin_id, message.chat_id);
					}else{
						 ManagerAPI.api(_parent).deleteMessageThread(message.uid,message.chat_id);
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
			};
		};
		 
		TH.setDaemon(true);
		TH.start();
	}


	/**
	 * Returns a new list of the known users in the HashMap's iteration order, which is not
	 * defined.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList<User> GetUsers() {
		ArrayList<User> res = new ArrayList<User>();
		Iterator it = _forUser.entrySet().iterator();
	     while (it.hasNext()) {
	        Map.Entry<Long, User> pairs = (Map.Entry<Long, User>)it.next();
	        res.add(pairs.getValue());
	    }
		return res;
	}


	/**
	 * Marks every private dialog with this uid as read and zeroes its unread count, skipping chat
	 * rows even when their uid matches, then redraws the list.
	 */
	public void readAllMessages(Long uID) {
		
		for(int i=0;i<_dialogs.size();i++){
		    	Message m = _dialogs.get(i);
		    	if(m.chat_id!=null) continue;
		    	if(m.uid == uID){
		    		m.read_state = "1";
		    		m.unread_count = 0;
		    }
	    }
	    	
		notifyDataSetChanged();
		
	}
    

}
