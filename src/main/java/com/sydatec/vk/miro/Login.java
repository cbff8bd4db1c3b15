/*
 * Runs the login screen. It shows a list of saved accounts and a WebView that loads the API's
 * authorization page. When the page redirects, it reads the access token and user id from the URL,
 * saves the account, and loads the profile name and photo on a background thread. Confirming an
 * account opens ActivityMainScreen, and when auto-auth is on that step happens at once. The nested
 * fragments and the static ChangeFragment reach the activity only through the static
 * _InstanceLogin, so they work only after onCreate has set it.
 */
package com.sydatec.vk.miro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.sydatec.vk.adapters.account_adapter;
import com.sydatec.vk.api.Account;
import com.sydatec.vk.api.ActivityLoginManager;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.lib.ImageThreadloader;
import com.sydatec.vk.lib.lib;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Auth;
import vk.api.User;

public class Login extends FragmentActivity {
	
	
	 /**
	  * Points at the most recently created Login. Every fragment callback, dialog and background
	  * thread below uses it as its Context.
	  */
	 static Login _InstanceLogin;
	 /**
	  * Set by LogoFragment.onCreateView and read by its onResume, so it always targets the latest
	  * inflated logo view.
	  */
	 public static AQuery aq;  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity_login);
		setTheme(R.style.MainTheme);
		
		_InstanceLogin = this;

		// Runs only on first creation. After a recreate the fragment manager restores the existing
		// fragment, and adding another here would stack a second authFragment in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new authFragment(), "login").commit();
		}
	}

	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(_InstanceLogin, "YOUR_FLURRY_API_KEY");
		super.onStart();
	}

	/**
	 * Removes only a fragment tagged "login", then adds the candidate under the tag "auth". A
	 * fragment added earlier under "auth" is left in the container.
	 */
	public static void ChangeFragment(Fragment candidate) {
		FragmentManager fm = _InstanceLogin.getSupportFragmentManager();
		FragmentTransaction fTrans = fm.beginTransaction();

		if (fm.findFragmentByTag("login") != null)
			fTrans.remove(fm.findFragmentByTag("login"));
		fTrans.add(R.id.container, candidate, "auth").commit();
	}
	
	/**
	 * Shows the logo text, fades it in, and replaces itself with an authFragment once the fade
	 * ends.
	 */
	public static class LogoFragment extends Fragment {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_logo,
					container, false);
			aq = new AQuery(rootView);
					
			
			return rootView;
		}

		@Override
		public void onResume() {
			

			// The animation restarts on every resume, and its end always calls ChangeFragment.
			// Each resume therefore adds another authFragment.
			aq.id(R.id.txt_logo).animate(R.anim.fadein, new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation arg0) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation arg0) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation arg0) {
							
							ChangeFragment(new authFragment());
						}
					});

			super.onResume();
		}
		
		
		
		
	
	}
	
	/**
	 * Holds the account list, the auto-auth checkbox, the confirm button and the login WebView. It
	 * switches between the list layout and the web layout by toggling their visibility.
	 */
	public static class authFragment extends Fragment {
		
		/**
		 * User id parsed from the redirect. The profile thread reads it after parseUrl has set it.
		 */
		long ID;
		View webLay;
		View auth_view;
		WebView webview;
		account_adapter AllAccount;
		ListView Account_list;
		Dialog loginDialog=null;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.activity_login,
					container, false);
			
			// Registers the stored account in ActivityLoginManager so the adapter built below
			// lists it.
			if (Constants._account.load(_InstanceLogin)) {
				ActivityLoginManager.AddAccount(Constants._account, _InstanceLogin);
			}
			
			// Position 0 opens the web login, any other position picks a saved account
			AuthClicked = new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// The adapter must set each row's content description to its decimal position.
    				// Any other text makes parseInt throw NumberFormatException.
    				int pos = Integer.parseInt(v.getContentDescription().toString());
					if (pos==0){
	    				auth_view.setVisibility(View.GONE);
	
	    				webview.getSettings().setJavaScriptEnabled(true);
	    				// The cache and cookies are cleared so the authorization page starts
	    				// without any earlier session in the WebView.
	    				webview.clearCache(true);
	    				webview.setWebViewClient(new FacebookWebViewClient());
	    				CookieSyncManager.createInstance(_InstanceLogin);
	    				CookieManager cookieManager = CookieManager.getInstance();
	    				cookieManager.removeAllCookie();
	
	    				webLay.setVisibility(View.VISIBLE);
	    				AQuery aqq = new AQuery(webLay);
	    				aqq.id(R.id.web_top).animate(R.anim.push_from_up_in);
	    				aqq.id(R.id.www).animate(R.anim.push_from_down_in);
	    				webview.loadUrl(Auth.getUrl(Constants.API_ID, Auth.getSettings()));
    				}else{
    					// The row position is shifted by one because row 0 is the web-login entry,
    					// so pos 3 loads the adapter's account at index 2. Save and restore then
    					// make that account the current stored one.
    					Constants._account.load(_InstanceLogin,""+AllAccount.getAccount(pos-1));
    					Constants._account.save(_InstanceLogin);
    					Constants._account.restore(_InstanceLogin);
    					AllAccount.notifyDataSetChanged();
    				}
    			}
    		};
    		
    		// AuthClicked must already be assigned here, because the adapter hands it to its rows.
    		AllAccount = new account_adapter(_InstanceLogin,AuthClicked);
    		
			Account_list = (ListView)rootView.findViewById(R.id.account_list);
			
			View help = rootView.findViewById(R.id.help_me);
			help.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                     lib.showSimpleDialogOK(_InstanceLogin, getActivity().getResources().getString(R.string.help_me));
				}
			});
			
			auth_view = rootView.findViewById(R.id.list_lay);
			
			Account_list.setAdapter(AllAccount);
			
			webLay = rootView.findViewById(R.id.webLay);
			webview = (WebView) rootView.findViewById(R.id.www);
			
			CheckBox auto_auth = (CheckBox)rootView.findViewById(R.id.auto_auth);
			// Shows the stored AUTO_AUTH_APP flag, which defaults to false when nothing has been
			// saved.
			auto_auth.setChecked(Settings.getrSet(_InstanceLogin, "AUTO_AUTH_APP",false));
			
			auto_auth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Settings.setAudioPlayerSet(_InstanceLogin, "AUTO_AUTH_APP", isChecked);	
				}
			});
			
			View account_ok = rootView.findViewById(R.id.account_ok);
			account_ok.setOnClickListener(new View.OnClickListener() {
				
				// Starts the main screen without animation and finishes Login, so Back does not
				// return to the login screen.
				private void GoPlay(){
					Intent myIntent = new Intent(_InstanceLogin, ActivityMainScreen.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					_InstanceLogin.startActivity(myIntent);
					_InstanceLogin.finish();
										
				}
				@Override
				public void onClick(View v) {
					// Builds the API from the current account first, then stops with a message if
					// that user id is not in the saved account list.
					Account account = Constants._account;
					
					ManagerAPI.createApi(account.access_token, ""+account.user_id);

					if(!ActivityLoginManager.GetAccountList(_InstanceLogin).contains(account.user_id)){
						lib.showSimpleDialogOK(_InstanceLogin, _InstanceLogin.getResources().getString(R.string.s_account_not_picked));
						return;
					}					
			    	
			            Drawable profileDraw = Account.loadDrawable(getActivity(), ""+account.user_id);

			            // The first confirmation shows the settings dialog. Its button sets
			            // _USER_PRESET_DONE and then continues, so later confirmations go straight
			            // to GoPlay.
			            if(Settings.getrSet(getActivity(), "_USER_PRESET_DONE", false)){
			            
			            	GoPlay();
			            }
			            else{
			            	lib.showSettingsDialog(_InstanceLogin, profileDraw, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Settings.SetTriger(_InstanceLogin, "_USER_PRESET_DONE", true);
									GoPlay();
								}
							});
			            	return;
			            }
				}		
			});
			
			// With no stored account, the WebView gets the same setup as the row-0 click but stays
			// hidden until that row is tapped.
			if (!Constants._account.load(_InstanceLogin)) {

				Constants._account.restore(_InstanceLogin);
				if (webview != null) {
					webview.getSettings().setJavaScriptEnabled(true);
					webview.clearCache(true);
					webview.setWebViewClient(new FacebookWebViewClient());
					CookieSyncManager.createInstance(_InstanceLogin);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();

					Auth.getUrl(Constants.API_ID,
							Auth.getSettings());
				}

			} 
			else {
				// Auto-auth is off, so the user stays on this screen and picks an account.
				if(!Settings.getrSet(_InstanceLogin, "AUTO_AUTH_APP",false)){
					return rootView;					
				}
				
				// Auto-auth is on, so the API is built from the stored token and the main screen
				// replaces Login before this view is ever shown.
				ManagerAPI.createApi(Constants._account.access_token, Constants.API_ID);
				
				Intent myIntent = new Intent(_InstanceLogin, ActivityMainScreen.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				_InstanceLogin.startActivity(myIntent);
				_InstanceLogin.finish();
			}
			
			return rootView;
		}
		
		/**
		 * Assigned at the start of onCreateView, before the adapter that uses it is created.
		 */
		View.OnClickListener AuthClicked;
		
		/**
		 * Of its overrides, only onPageStarted does more than call the base class: it hands each
		 * started URL to parseUrl.
		 */
		class FacebookWebViewClient extends WebViewClient {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The URL is checked as soon as navigation begins, so the redirect is caught
				// before its page loads.
				parseUrl(url);
			}

		}

		// Picks the access token and user id out of the login redirect and stores the account
		private void parseUrl(String url) {
			try {
				if (url == null) {
					return;
				}

				// Both redirect prefixes are accepted. Any other URL, such as the login form
				// itself, is ignored.
				if (url.startsWith(Auth.redirect_url)
						|| url.startsWith(Auth.redirect_url_nohttps)) {

					// A redirect that carries error= is ignored, and the WebView stays visible.
					if (!url.contains("error=")) {
						// auth[0] is the token and auth[1] the user id in decimal. If the id does
						// not parse, the outer catch shows the network error alert.
						String[] auth = Auth.parseRedirectUrl(url);

						ManagerAPI.createApi(auth[0], Constants.API_ID);
						ID = Long.parseLong(auth[1]);
						Constants._account.access_token = auth[0];
						Constants._account.user_id = ID;
						Constants._account.save(_InstanceLogin);
						auth_view.setVisibility(View.VISIBLE);
						webLay.setVisibility(View.GONE);
						
						// A separate Account instance is added, so the saved list holds its own
						// entry apart from Constants._account.
						Account temp = new Account();
						temp.user_id = ID;
						temp.access_token = auth[0];
						
						ActivityLoginManager.AddAccount(temp, _InstanceLogin);
						
						// A default name is stored first so the list has a label even if the
						// profile fetch fails.
						Settings.setStringFromPref(_InstanceLogin, "USERNAME"+ID, getActivity().getString(R.string.no_name_profile));
						
						// A non-cancelable spinner stays up until the profile thread dismisses it,
						// on success or on failure.
						ProgressDialog dialog = ProgressDialog.show(_InstanceLogin,
								getActivity().getString(R.string.get_info),getActivity().getString(R.string.please_wait), true);
						dialog.setCancelable(false);
						
						 // The network calls run off the UI thread. The thread fetches the
						 // profile, stores the name, downloads the photo, and then rebuilds the
						 // list on the UI thread.
						 Thread TH = new Thread() {
						        @Override
								public void run() {
						        	try{
						        	ArrayList<String> AL = new ArrayList<String>();
						        	AL.add(""+ID);
						        	ArrayList<User> AU = ManagerAPI.api(_InstanceLogin).getProfiles(AL, null, "");
						        	// An empty profile list makes get(0) throw. The catch below
						        	// then only dismisses the spinner and keeps the default name.
						        	String name = lib.getNameFromUser(AU.get(0)).toString();
						        	Settings.setStringFromPref(_InstanceLogin, "USERNAME"+ID, name);
						        	String url = lib.getPhotoFromUser(AU.get(0));
						        	
						        	ImageThreadloader it = new ImageThreadloader();
									Drawable d = it.loadImageFromUrl(url);
									
									// The photo is stored only when the download returned a
									// drawable.
									if(_InstanceLogin!=null && d!=null)
									Account.SetMainDraw(d, _InstanceLogin, url, ""+ID);
						        	
									if(_InstanceLogin!=null)
						        	_InstanceLogin.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										
										// A new adapter is built so the list re-reads the
										// accounts, including the name and photo just saved.
										AllAccount = new account_adapter(_InstanceLogin,AuthClicked);
										Account_list.setAdapter(AllAccount);
										
										dialog.dismiss();
										
										// Refreshes the list once more, 300 ms later, on the main
										// thread.
										new Handler().postDelayed(new Runnable(){

								            @Override
								            public void run() {
								            	if(AllAccount!=null)
								            	AllAccount.notifyDataSetChanged();
								        		}	
									        }, 300L);

										
									}
									});
						        	}
						        	catch(Exception e){
						        		dialog.dismiss();
						        		
						        	}
						            super.run();
						        }
						    };
						    // As a daemon, this thread does not keep the process alive.
						    TH.setDaemon(true);
							TH.start();
					}
				}
			} catch (Exception e) {
						// Any exception on this path shows a network error alert. Tapping OK ends
						// the whole process with System.exit(0).
						_InstanceLogin.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(_InstanceLogin);
								builder.setMessage(R.string.e_network)
								       .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
								           public void onClick(DialogInterface dialog, int id) {
								        	   
								        	   
								        	   System.exit(0);
								        	   
											}
								       });
								
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						});
				e.printStackTrace();
			}
		}
		
		
		
	}
	
	
				
}
