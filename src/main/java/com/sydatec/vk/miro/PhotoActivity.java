/*
 * Hosts one image fragment under the tag "image". The fragment is a statically supplied
 * customFrag, an album view built from "aid"/"uid" extras, or a full-screen viewer built from
 * "array"/"pos" extras. The activity also uploads one or many images to the album in aid/uid. Each
 * upload asks the API for an upload server, posts a multipart file to it, reads the JSON reply,
 * and saves the photo through the API. After a successful upload the activity recreates itself so
 * the album reloads.
 */
package com.sydatec.vk.miro;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.fragmenst.Fragment_image_view;
import com.sydatec.vk.fragmenst.imageFragment;
import com.sydatec.vk.fragmentsL.LPhotoFragment;
import com.sydatec.vk.lib.ImagePutter;
import com.sydatec.vk.lib.RecipientsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import vk.api.Group;
import vk.api.KException;

public class PhotoActivity extends FragmentActivity {

	/**
	 * When set before launch, it is shown instead of reading extras. It is cleared on destroy, so
	 * a later launch falls back to the extras.
	 */
	public static Fragment customFrag = null;

	/**
	 * Cleared only if it still points to this instance. Destroying an older instance after a newer
	 * one has started therefore leaves the newer reference intact.
	 */
	public static PhotoActivity _PhotoActivity = null;
	@Override
	protected void onDestroy() {
customFrag = null;
		if (_PhotoActivity == this)
			_PhotoActivity = null;
		super.onDestroy();
	}

	
/**
 * Uploads a single image given by a MediaStore content Uri on a daemon thread, while a spinner is
 * shown.
 */
public void StartDownloadImage(Uri currImageURI){
	        
		    ProgressDialog dialog = ProgressDialog.show(this, "", 
		                this.getString(R.string.info_dialog_uploading), true);
		      dialog.setCanceledOnTouchOutside(false);
		    
		    Thread TH = new Thread() {
		        @Override
				public void run() {
		        	
		        	try{
		        		String server;
		        		
		        	// a negative uid is a group id
		        	if(PhotoActivity.this.uid<0)	
		        	   server = ManagerAPI.api(PhotoActivity.this).photosGetUploadServer(PhotoActivity.this.aid,-PhotoActivity.this.uid);
		        	else
		        	   server = ManagerAPI.api(PhotoActivity.this).photosGetUploadServer(PhotoActivity.this.aid,0L);
		        	
		       
		        // getPath resolves the content Uri to a file path. A null path makes the File
		        // constructor throw, and the generic catch handles it.
		        JSONObject o = uploadImage(server,new File(getPath(currImageURI)));
		        
		        // Reads the fields the upload server returns; photosSave needs all of them.
		        String serverme = o.getString("server");
		    	String photo = o.getString("photos_list");
		    	String hash = o.getString("hash");
		    	Long aid = o.getLong("aid");
		        	
		    	// Waits 1.5 s between the upload and the save call.
		    	sleep(1500);
		    	
		    	// For a group, the negative uid is passed unchanged here, while the upload-server
		    	// call above received its positive value.
		    	if(PhotoActivity.this.uid<0)
		        ManagerAPI.api(PhotoActivity.this).photosSave(serverme, photo, aid, PhotoActivity.this.uid, hash, "");
		        	else
		        ManagerAPI.api(PhotoActivity.this).photosSave(serverme, photo, aid,0L, hash, "");
		        	
		        	// Recreating the activity rebuilds the album fragment, so it shows the new
		        	// photo.
		        	dialog.dismiss();
		        	runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							PhotoActivity.this.recreate();
						}
					});

		        	} catch (MalformedURLException e) {
		    			dialog.dismiss();
		    			e.printStackTrace();
		    		} catch (IOException e) {
		    			dialog.dismiss();
		    			e.printStackTrace();
		    		} catch (JSONException e) {
		    			dialog.dismiss();
		    			e.printStackTrace();
		    		} catch (KException e) {
		    			dialog.dismiss();
		    			e.printStackTrace();
		    		} catch (Exception e) {
		    			dialog.dismiss();
		    			e.printStackTrace();
		    		}

		            super.run();
		        }
		    };
		    TH.setDaemon(true);
			TH.start();
	        
	        
	        
	  }
	
	/**
	 * Sends the file as one multipart part named "photo" with the type image/jpeg, whatever the
	 * file's real format, and returns the parsed reply.
	 */
	protected JSONObject uploadImage(String url, File img)
			throws Exception {
		HttpPost post = new HttpPost(url);
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		FileBody fileBody = new FileBody(img,"image/jpeg");
		reqEntity.addPart("photo", fileBody);
	
		post.setEntity(reqEntity);

		JSONObject ret = baseRequest(post);

		return ret;
	}

/**
 * Executes the request on a fresh DefaultHttpClient and reads the body line by line, re-adding the
 * system line separator. It then parses the text as one JSON object, so a non-JSON body throws
 * JSONException. The reader is closed in finally even when parsing fails.
 */
private JSONObject baseRequest(HttpUriRequest request) throws Exception {
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent()));
				StringBuffer sb = new StringBuffer();
				String NL = System.getProperty("line.separator");
				while (true) {
					String line = in.readLine();
					if (line == null)
						break;
					sb.append(line + NL);
				}
				return new JSONObject(sb.toString());
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}
			

	/**
	 * Returns null when the query yields no cursor. Otherwise it reads the DATA column of the
	 * first row.
	 */
	protected String getPath(Uri uri) {
		
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if(cursor != null){
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		}
		return path;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The saved style id is used when present; when nothing is stored (null) the theme falls
		// back to MainTheme.
		Integer stile = Settings.getIntFromPref(this, "STYLE_APP");
		
		if(stile==null)
		stile = R.style.MainTheme;
		
		// The theme is applied before setContentView so the layout inflates with it.
		setTheme(stile);
		setContentView(R.layout.activity_flexible);
		super.onCreate(savedInstanceState);
		_PhotoActivity =  this;
		if (customFrag != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fTrans = fm.beginTransaction();

			// A restored "image" fragment is removed first, so only one fragment sits in flexLay
			// after a recreate.
			if (fm.findFragmentByTag("image") != null)
				fTrans.remove(fm.findFragmentByTag("image"));

			fTrans.add(R.id.flexLay, customFrag, "image");

			fTrans.commit();

		}
		else{
		// The intent must carry extras here. Without them getExtras returns null and containsKey
		// throws.
		Bundle extras =	getIntent().getExtras();
		
		if(extras.containsKey("aid")){
			// Stores the album context in fields that both upload methods read later.
			aid = extras.getLong("aid");
			uid = extras.getLong("uid");
			Group group = (Group) extras.getSerializable("Group");
			String title = extras.getString("title");
			LPhotoFragment im = imageFragment.newInstance(aid, uid, title, group);
			
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fTrans = fm.beginTransaction();

		if (fm.findFragmentByTag("image") != null)
			fTrans.remove(fm.findFragmentByTag("image"));

		fTrans.add(R.id.flexLay, im, "image");

		fTrans.commit();
		}
		
		if(extras.containsKey("array")){
			// The serialized ImagePutter carries the image array, and pos picks the image shown
			// first.
			ImagePutter ip = (ImagePutter) extras.getSerializable("array");
			int pos = extras.getInt("pos");
			Fragment_image_view im = Fragment_image_view.newInstance(pos);
			im.KnowArray(ip.ap);
			
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fTrans = fm.beginTransaction();

		if (fm.findFragmentByTag("image") != null)
			fTrans.remove(fm.findFragmentByTag("image"));

		fTrans.add(R.id.flexLay, im, "image");

		fTrans.commit();
		}
		
		}
		
		
	}
	
	/**
	 * Album id and owner id. They are set only by the aid branch of onCreate and stay 0 otherwise.
	 */
	long uid,aid;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
		    switch (requestCode) {
		    // For request 777, the picked Uris arrive as a Parcelable array and are forwarded to
		    // recipient 0 of RecipientsManager.
		    case 777:
		    	
		    	Bundle extras = data.getExtras();
		    	   
		    	 Parcelable[] pp = data.getParcelableArrayExtra("TAG_IMAGE_URI");
				 
		    	 Uri[] your_array = new Uri[pp.length];
		    	 // Copied with arraycopy because a Parcelable[] cannot be cast to Uri[]. The copy
		    	 // checks each element's type and throws ArrayStoreException on a non-Uri element.
		    	 System.arraycopy( pp, 0, your_array, 0, pp.length );
		    	 
		    	 Log.v("", "");
		    	 RecipientsManager.getInstance().SendToRecipient(0, your_array);
		    	 break;
		    }
		}
	}
	
	/**
	 * Uploads the Uris in order on a daemon thread, each through the same server, upload and save
	 * steps as the single upload, with a horizontal progress dialog.
	 */
	public void StartDownloadImages(final ArrayList<Uri> Auri,final Dialog d){
        
	    final ProgressDialog dialog = new ProgressDialog(this);
	    dialog.setTitle("");
	      dialog.setMessage(getResources().getString(R.string.info_mass_dialog_uploading));
	     dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	     dialog.setIndeterminate(true);
	      dialog.setCanceledOnTouchOutside(false);
	      dialog.show();
	    	
	    Thread TH = new Thread() {
	        @Override
			public void run() {
	        	
	        	try{

	        	for(int i=0;i<Auri.size();i++){
	        		final Uri imageUri = Auri.get(i);
	        		
	        		final int jk = i;
	        		
	        		runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Shows a one-based counter, so the third of five files reads 3 and 5.
							// Progress resets to 0 for each file.
							dialog.setMessage(String.format(getString(R.string.uploading_more_one_files), (jk+1),Auri.size()));
							 dialog.setProgress(0);
						}
					});
	        		
	        		final String server;
	        		
		        	if(uid<0)	
		        	   server = ManagerAPI.api(PhotoActivity.this).photosGetUploadServer(aid,-uid);
		        	else
		        	   server = ManagerAPI.api(PhotoActivity.this).photosGetUploadServer(aid,0L);
	        		
				        // Uses imageUri.getPath() directly, so these Uris must carry file paths,
				        // unlike the MediaStore lookup in the single upload. The dialog is passed
				        // along to the upload call.
				        JSONObject o = ActivityMainScreen.uploadImageNew(PhotoActivity.this,dialog, server,new File(imageUri.getPath()));
				        
				        String serverme = o.getString("server");
				    	String photo = o.getString("photos_list");
				    	String hash = o.getString("hash");
				    	Long aaid = o.getLong("aid");
				        	
				    	sleep(1500);
				    	
				    	if(uid<0)
				        ManagerAPI.api(PhotoActivity.this).photosSave(serverme, photo, aaid, uid, hash, "");
				        	else
				        ManagerAPI.api(PhotoActivity.this).photosSave(serverme, photo, aaid,0L, hash, "");
	        	}
	        	
	        	// After the last file, the caller's dialog is closed when one was given, and the
	        	// activity recreates to show the new photos.
	        	runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						if(d!=null)
						d.dismiss();
						
						PhotoActivity.this.recreate();
						
					}

					
				});

	        	dialog.dismiss();
		        
	        	} catch (Exception e){
	    			dialog.dismiss();
	    		} 

	            super.run();
	        }
	    };
	    TH.setDaemon(true);
		TH.start();
		    
	  }

}
