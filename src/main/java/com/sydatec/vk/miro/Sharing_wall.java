/*
 * Takes text or images shared from another app into a compose screen and posts them to a wall the
 * user chooses. Incoming text fills the input field, and images go to the attachment button, which
 * uploads or holds them. The send button opens a four-way chooser: own wall, a picked user's wall,
 * or a picked group's wall from one of two group lists. Each choice reads the text and attachments
 * on a daemon thread and calls createWallPost. On success the activity finishes, and for the user
 * and group targets it first opens the main screen with that target stored in
 * ActivityMainScreen.ONRESUMEOPEN.
 */
package com.sydatec.vk.miro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.interfaces.OnGroupReturn;
import com.sydatec.vk.interfaces.OnUserReturn;
import com.sydatec.vk.lib.attachment_button;
import com.sydatec.vk.lib.lib;

import java.util.ArrayList;
import java.util.Collection;

import mi.vslav.miro.R;

import vk.api.Group;
import vk.api.User;

public class Sharing_wall extends Activity {
	attachment_button attachButton;
	EditText sendtext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The stored style is applied before the layout is inflated. MainTheme is the fallback
        // when none is stored.
        Integer stile = Settings.getIntFromPref(this,"STYLE_APP");
        if(stile==null) stile=R.style.MainTheme;
        setTheme( stile );
        setContentView(R.layout.activity_flexible);
        
		super.onCreate(savedInstanceState);
   		setContentView(R.layout.activity_sharing_wall);
  		
  		Intent m_intent = getIntent();
  		String method = m_intent.getAction();
  		String type = m_intent.getType();
  				
  		final AQuery communicationQuery = new AQuery(this);
        communicationQuery.id(R.id.input_add_attach).getView().setContentDescription("desc");
        // Each icon is drawn from a theme attribute and tinted with the theme's active icon
        // colour, so the icons follow the chosen style.
        communicationQuery.id(R.id.input_add_attach).getImageView().setBackgroundDrawable( lib.applyColorFilter(this, lib.getIntFromTheme(this, R.attr.ic_add_attach),R.attr.icon_color_activ) );
        communicationQuery.id(R.id.input_smiles_btn).image( lib.applyColorFilter(this, lib.getIntFromTheme(this, R.attr.ic_smile),R.attr.icon_color_activ) );         
        communicationQuery.id(R.id.input_send).image( lib.applyColorFilter(this, lib.getIntFromTheme(this, R.attr.ic_send),R.attr.icon_color_activ) );
   
        attachButton = (attachment_button) findViewById(R.id.input_add_attach);
        // The attachment button is given the activity, and the share handlers further down add
        // URIs to it. It must be set before the intent is handled.
        attachButton.setActivity(this);
        sendtext = (EditText) findViewById(R.id.fast_input_to_send);

        View btn_send = findViewById(R.id.input_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Sharing_wall.this);
				// The order of these labels fixes the meaning of which in the switch below: 0 own
				// wall, 1 a user, 2 my group, 3 another group.
				final String[] items = new  String[]{
						getString(R.string.send_post_my_wall),
						getString(R.string.send_post_my_friend),
						getString(R.string.send_post_to_my_group),
						getString(R.string.send_post_to_other_group)
				};
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
						case 0: /* on your wall */
							Thread getAttachThreadWall = new Thread(){
								@Override
								public void run() {
									// The attachment list and text are read on the worker thread
									// at send time, so anything added before the tap is included.
									Collection<String> attach = attachButton.getAttachmentArray();
									try {
										// The owner is the signed-in account's own ID. The other
										// cases pass a picked user's uid or a negated group gid.
										ManagerAPI.api(getApplicationContext()).createWallPost(
												Constants._account.getID(Sharing_wall.this), sendtext.getText().toString(), attach, null,
												"", false, false, false,
												"", "", "", ""
										);
										Sharing_wall.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												lib.showSuperToast(Sharing_wall.this,getString(R.string.repost_on_you_wall_ok));
												finish();
										}});
									} catch (Exception e) {
										Sharing_wall.this.runOnUiThread(sendErrorToast);
										e.printStackTrace();
									}									
								}								
							};
							getAttachThreadWall.setDaemon(true);
							getAttachThreadWall.start();
							break;
						
						case 1: /* on another wall! */
							lib.pickUser(Sharing_wall.this, new OnUserReturn() {
								@Override
								public void PickedUser(final User user) {
									// A user with can_post 0 gets an info dialog and no post is
									// attempted.
									if( user.can_post.intValue() == 0 ){
										lib.showSimpleDialogOK(Sharing_wall.this, getString(R.string.user_ban_repost_from_you)); return;
									}
									Thread getAttachThreadUser = new Thread(){
										@Override
										public void run() {
											Collection<String> attach = attachButton.getAttachmentArray();
											try {
												ManagerAPI.api(getApplicationContext()).createWallPost(
														user.uid, sendtext.getText().toString(), attach, null,
														"", false, false, false,
														"", "", "", ""
												);
												Sharing_wall.this.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														lib.showSuperToast(Sharing_wall.this,getString(R.string.repost_on_friend_wall_ok));
														// The target is stored in a static field before the
														// main screen starts, so that screen can read it
														// when it resumes.
														ActivityMainScreen.ONRESUMEOPEN = user;
														Intent yeahDude = new Intent(Sharing_wall.this,ActivityMainScreen.class);
														startActivity(yeahDude);
														finish();
												}});
											} catch (Exception e) {
												Sharing_wall.this.runOnUiThread(sendErrorToast);
												e.printStackTrace();
											}									
										}								
									};
									getAttachThreadUser.setDaemon(true);
									getAttachThreadUser.start();
								}
							}).onClick(attachButton); 
							break;
							
						case 2: /* in my group */
							lib.pickGroup(Sharing_wall.this, new OnGroupReturn() {
								@Override
								public void PickedGroup(final Group group) {
									Thread getAttachThreadUser = new Thread(){
										@Override
										public void run() {
											Collection<String> attach = attachButton.getAttachmentArray();
											try {
												// This differs from the other-group case only in the
												// seventh argument, true here, and in pickGroup
												// being called with true.
												ManagerAPI.api(getApplicationContext()).createWallPost(
														-group.gid, sendtext.getText().toString(), attach, null,
														"", false, true, false,
														"", "", "", ""
												);
												Sharing_wall.this.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														lib.showSuperToast(Sharing_wall.this,getString(R.string.repost_on_group_wall_ok)+group.name+"\"" );
														ActivityMainScreen.ONRESUMEOPEN = group;
														Intent yeahDude = new Intent(Sharing_wall.this,ActivityMainScreen.class);
														startActivity(yeahDude);
														finish();
												}});
											} catch (Exception e) {
												Sharing_wall.this.runOnUiThread(sendErrorToast);
												e.printStackTrace();
											}									
										}								
									};
									getAttachThreadUser.setDaemon(true);
									getAttachThreadUser.start();
								}
							}, true);
							break;
							
						case 3: /* in other's group */
							lib.pickGroup(Sharing_wall.this, new OnGroupReturn() {
								@Override
								public void PickedGroup(final Group group) {
									Thread getAttachThreadUser = new Thread(){
										@Override
										public void run() {
											Collection<String> attach = attachButton.getAttachmentArray();
											try {
												ManagerAPI.api(getApplicationContext()).createWallPost(
														-group.gid, sendtext.getText().toString(), attach, null,
														"", false, false, false,
														"", "", "", ""
												);
												Sharing_wall.this.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														lib.showSuperToast(Sharing_wall.this,getString(R.string.repost_on_other_group_wall_ok)+group.name+"\"" );
														ActivityMainScreen.ONRESUMEOPEN = group;
														Intent yeahDude = new Intent(Sharing_wall.this,ActivityMainScreen.class);
														startActivity(yeahDude);
														finish();
												}});
											} catch (Exception e) {
												Sharing_wall.this.runOnUiThread(sendErrorToast);
												e.printStackTrace();
											}									
										}								
									};
									getAttachThreadUser.setDaemon(true);
									getAttachThreadUser.start();
								}
							}, false);
							break;
						}
					}					
				});
				AlertDialog alert = builder.create(); alert.show();	
			}		
        });       
 
        // Plain text fills the input field. Any image type, single or multiple, goes to the
        // attachment button. Other types are ignored.
        if (Intent.ACTION_SEND.equals(method) && type != null) {
	        if ("text/plain".equals(type)) {
	            handleSendText(m_intent); // Handle text being sent
	        } else if (type.startsWith("image/")) {
	            handleSendImage(m_intent); // Handle single image being sent
	        }
	    } else if (Intent.ACTION_SEND_MULTIPLE.equals(method) && type != null) {
	        if (type.startsWith("image/")) {
	            handleSendMultipleImages(m_intent); // Handle multiple images being sent
	        }
	    }
        
	}
	Runnable sendErrorToast = new Runnable() {
		@Override
		public void run() { Toast.makeText(getApplicationContext(), getString( R.string.error_on_send ), Toast.LENGTH_LONG).show(); }
    };
	private void handleSendMultipleImages(Intent intent) {
	    ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	    if (imageUris != null) {
	        // An empty list or a missing attachment button leaves the activity unchanged.
	        if( imageUris.size() == 0 || attachButton == null ) return;
	        // The images are queued with the signed-in account's ID, unlike onActivityResult,
	        // which passes 0L for both IDs.
	        attachButton.putMassUri(imageUris,1,Constants._account.getID(getApplicationContext()),0L);
	    }
	}
	private void handleSendImage(Intent intent) {
	    Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    if (imageUri != null) {
	        if( attachButton != null )
	    	        attachButton.putUri(imageUri,1,Constants._account.getID(getApplicationContext()),0L);
	    	    
	        	Log.v("Image",imageUri.toString());
	    }
	}
	
	/**
	 * Only request code 1 with RESULT_OK is handled; the picked content URI is added as one more
	 * attachment.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data); 	
        if (resultCode == RESULT_OK) { 
        	if (requestCode == 1) { 
        		Uri currImageURI = data.getData();
           		if(attachButton != null) attachButton.putUri(currImageURI,1,0L,0L);
           	}
        }
    }
	
	private void handleSendText(Intent intent) {
	    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
	    if (sharedText != null) {
	    	    // Shared text replaces whatever is in the input field, and the user can still edit
	    	    // it before sending.
	    	    if(sendtext != null) sendtext.setText(sharedText);
	    	    Log.v("Text",sharedText);
	    }
	}
}
