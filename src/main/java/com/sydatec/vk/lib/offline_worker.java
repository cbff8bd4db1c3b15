package com.sydatec.vk.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mi.vslav.miro.R;

import vk.api.Attachment;
import vk.api.Audio;
import vk.api.Group;
import vk.api.Link;
import vk.api.Message;
import vk.api.NewsItem;
import vk.api.Newsfeed;
import vk.api.Note;
import vk.api.Photo;
import vk.api.User;
import vk.api.Video;
import vk.interfac.WallNews;

/**
 * All members are static; apart from the key infix below, everything persistent lives in
 * SharedPreferences files, values stored through Settings and private files.
 */
public class offline_worker {
	
	/**
	 * Infix for the Settings keys that hold attachment texts; a note with nid 5, date 10 and
	 * owner_id 7 stores its title under "titleTEXT_DECS_SETTINGS5_10_7".
	 */
	private static final String TEXT_DECS = "TEXT_DECS_SETTINGS";

	private static Newsfeed getOfflineNews(Context _context){
		Newsfeed gnf = new Newsfeed();
		getOfflineGroupList(_context, "userNews");
		getOfflineNews(_context, "userNews");
		getOfflineUserList(_context, "userNews");
		
		return gnf;
	}

	/**
	 * Rebuilds news items from the parallel lists in file key, index by index up to "news_count";
	 * unlike the user readers it does not clamp, so each list must hold at least that many entries
	 * or get(i) throws IndexOutOfBoundsException. A missing file gives count 0 and an empty
	 * result.
	 */
	private static ArrayList<NewsItem> getOfflineNews(Context _context, String key) {
		SharedPreferences spref = _context.getSharedPreferences(key, Context.MODE_PRIVATE);
		String s =spref.getString("n_source_id", "");
		ArrayList<Long> n_source_id = getLongArray(s);
		ArrayList<Long> n_from_id = getLongArray(spref.getString("n_from_id", ""));
		ArrayList<Long> n_copy_owner_id = getLongArray(spref.getString("n_copy_owner_id", ""));
		ArrayList<Long> n_post_id = getLongArray(spref.getString("n_post_id", ""));
		ArrayList<Long> n_date = getLongArray(spref.getString("n_date", ""));
		ArrayList<Integer> n_like_count = getIntArray(spref.getString("n_like_count", ""));
		ArrayList<String> n_text = getStringArray(spref.getString("n_text", ""));
		ArrayList<Boolean> n_user_like = getBooleanArray(spref.getString("n_user_like", ""));
		
		
		ArrayList<NewsItem> resutlate = new ArrayList<NewsItem>();
		
		int news_count = spref.getInt("news_count", 0);
			
			for(int i = 0; i<news_count; i++){
				NewsItem CN = new NewsItem();
				CN.source_id = n_source_id.get(i);
				CN.from_id = n_from_id.get(i);
				CN.copy_owner_id = n_copy_owner_id.get(i);
				CN.post_id = n_post_id.get(i);
				CN.date = n_date.get(i);
				CN.like_count = n_like_count.get(i);
				CN.text = n_text.get(i);
				CN.user_like = n_user_like.get(i);
				// Attachments are not read here; each item gets an empty list, whereas getNewsFeed
				// loads them from the per-post attachment file.
				CN.attachments = new ArrayList<Attachment>();
				resutlate.add(CN);
			}
		return resutlate;
	}
	
	/**
	 * Rebuilds groups for "group_count" entries; names come back from Settings through the
	 * "NameGroup"+gid keys that saveGroupArray listed in "gnames". The gid and gnames lists must
	 * each have at least that many entries.
	 */
	public static ArrayList<Group> getOfflineGroupList(Context _context, String key) {

		SharedPreferences spref = _context.getSharedPreferences(key, Context.MODE_PRIVATE);
		String s =spref.getString("gid", "");
		ArrayList<Long> gid = getLongArray(s);
		ArrayList<String> gnames = getStringArray(spref.getString("gnames", ""));
		
		
		ArrayList<String> gphotos = getStringArray(spref.getString("gphotos", ""));
		
		int count = spref.getInt("group_count", 0);
		ArrayList<Group> AG = new ArrayList<Group>();
		for(int i=0;i<count;i++){
			Group g = new Group();
			g.gid = gid.get(i);
			g.name = Settings.getStringFromPref(_context, gnames.get(i));
			// An absent "gphotos" parses to an empty list, and then photo is left unset; a
			// non-empty list has to cover every index.
			if (gphotos.size() != 0) {
				g.photo = gphotos.get(i);
			}
			AG.add(g);
		}
		return AG;
	}

	/**
	 * Writes groups as parallel lists: two groups with gid 10 and 20 give "gid" = "[10, 20]",
	 * "gnames" = "[NameGroup10, NameGroup20]" and "group_count" = 2, while the names themselves go
	 * to Settings under those keys.
	 */
	public static void saveGroupArray(Context _context, ArrayList<Group> GroupArray, String key) {
		
		SharedPreferences spref = _context.getSharedPreferences(key, Context.MODE_PRIVATE);
		
		Editor edit = spref.edit();
		
		ArrayList<Long> gid = new ArrayList<Long>();
		ArrayList<String> gnames = new ArrayList<String>();
		ArrayList<String> Photo = new ArrayList<String>();
		
		// With a null list nothing is put, so the commit leaves the previous contents of the file
		// as they were.
		if (GroupArray != null) {
			for(int i=0;i<GroupArray.size();i++){
				Settings.setStringFromPref(_context, "NameGroup"+GroupArray.get(i).gid, GroupArray.get(i).name);
				gnames.add("NameGroup"+GroupArray.get(i).gid);
				gid.add(GroupArray.get(i).gid);
				// Stores whichever URL lib.getPhotoFromGroup picks for the group;
				// getOfflineGroupList puts it back into photo.
				Photo.add(lib.getPhotoFromGroup(GroupArray.get(i)));
			}
			
			
			String s =gid.toString();
			edit.putString("gid",s );
			
			s = gnames.toString();
			edit.putString("gnames", s);
			
			s = Photo.toString();
			edit.putString("gphotos", s);
			
			
			edit.putInt("group_count", GroupArray.size());
		}
		edit.commit();
	}

	/**
	 * Same layout as the user part of saveOfflineMessage: "names" holds "NameUser"+uid keys for
	 * first names, and the list stored under "firstName" holds "lastNameUser"+uid keys, which
	 * getOfflineUserList reads back into last_name.
	 */
	public static void saveUserArray(Context _context, ArrayList<User> userArray, String key) {
		SharedPreferences spref = _context.getSharedPreferences(key, Context.MODE_PRIVATE);
		Editor edit = spref.edit();
		ArrayList<Long> auid = new ArrayList<Long>();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> firstName = new ArrayList<String>();
		ArrayList<String> Photo = new ArrayList<String>();
		
		// "user_count" is only written inside this branch, so a null list keeps the old count and
		// lists.
		if (userArray != null) {
			for(int i=0;i<userArray.size();i++){
				auid.add(userArray.get(i).uid);
				Settings.setStringFromPref(_context, "NameUser"+userArray.get(i).uid, userArray.get(i).first_name);
				names.add("NameUser"+userArray.get(i).uid);
				
				Settings.setStringFromPref(_context, "lastNameUser"+userArray.get(i).uid, userArray.get(i).last_name);
				firstName.add("lastNameUser"+userArray.get(i).uid);
				
				Photo.add(lib.getPhotoFromUser(userArray.get(i)));
				
			}
			String s =auid.toString();
			edit.putString("auid",s );
			
			s = names.toString();
			edit.putString("names", s);
			
			s = firstName.toString();
			edit.putString("firstName", s);

			s = Photo.toString();
			edit.putString("Photo", s);
			
			edit.putInt("user_count", userArray.size());
		}
		edit.commit();
	}

	/**
	 * Writes the same keys as saveUserArray plus "BDate", whose birthdates go into the list
	 * directly rather than through Settings; getOfflineUserBDateList is the matching reader.
	 */
	public static void saveUserBDateArray(Context _context, ArrayList<User> userArray, String key) {
		SharedPreferences spref = _context.getSharedPreferences(key, Context.MODE_PRIVATE);
		
		Editor edit = spref.edit();
		ArrayList<Long> auid = new ArrayList<Long>();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> BDate = new ArrayList<String>();
		ArrayList<String> Photo = new ArrayList<String>();
		ArrayList<String> firstName = new ArrayList<String>();
		
		if (userArray != null) {
			for(int i=0;i<userArray.size();i++){
				auid.add(userArray.get(i).uid);
				Settings.setStringFromPref(_context, "NameUser"+userArray.get(i).uid, userArray.get(i).first_name);
				names.add("NameUser"+userArray.get(i).uid);
				
				Settings.setStringFromPref(_context, "lastNameUser"+userArray.get(i).uid, userArray.get(i).last_name);
				firstName.add("lastNameUser"+userArray.get(i).uid);
				BDate.add(userArray.get(i).birthdate);
				Photo.add(lib.getPhotoFromUser(userArray.get(i)));
			}
			String s =auid.toString();
			edit.putString("auid",s );
			
			s = names.toString();
			edit.putString("names", s);
			
			s = firstName.toString();
			edit.putString("firstName", s);
			
			s = BDate.toString();
			edit.putString("BDate", s);
			
			s = Photo.toString();
			edit.putString("Photo", s);
			
			edit.putInt("user_count", userArray.size());
		}
		edit.commit();

	}

	public static ArrayList<User> getOfflineUserBDateList(Context _context, String key) {
		// A null context or key, and a file with no entries at all, give an empty list before any
		// parsing.
		if (_context == null || key == null) {return new ArrayList<User>();}
		SharedPreferences spref = _context.getSharedPreferences(key, Context.MODE_PRIVATE);
		if (spref.getAll().size() == 0) { return new ArrayList<User>(); }
		String s =spref.getString("auid", "");
		ArrayList<Long> auid = getLongArray(s);
		ArrayList<String> names = getStringArray(spref.getString("names", ""));
		ArrayList<String> firstName = getStringArray(spref.getString("firstName", ""));
		
		ArrayList<String> BDate = getStringArray(spref.getString("BDate", ""));
		
		ArrayList<String> Photo = getStringArray(spref.getString("Photo", ""));
		
		
		int count = spref.getInt("user_count", 0);
		// Проверка существования данных
		if (auid.size() < count) {count = auid.size();}
		if (names.size() < count) { count = names.size();}
		if (firstName.size() < count) { count = firstName.size();}
		// Birthdates and photos are optional: missing entries are padded with "" up to the count
		// instead of lowering it.
		while (BDate.size() < count) { BDate.add("");}
		while (Photo.size() < count) { Photo.add("");}
		
		ArrayList<User> AU = new ArrayList<User>();
		for(int i=0;i<count;i++){
			// Проверка существования данных
			if (i == count) { return AU; }
			
			User u = new User();
			u.uid = auid.get(i);
			// The stored entries are Settings keys; the two-argument getStringFromPref turns them
			// back into the names.
			u.first_name = Settings.getStringFromPref(_context, names.get(i));
			u.last_name = Settings.getStringFromPref(_context, firstName.get(i));
			// Online status is not stored, so every user restored here is marked offline.
			u.online = false;
			u.birthdate = BDate.get(i);
			u.photo_400 = Photo.get(i);
			
			AU.add(u);
		}
		return AU;
	}
	
	public static void saveOfflineMessage(Context _context, String key, ArrayList<Message> dial, ArrayList<User> userArray) {
		
		// Messages and users go onto one editor and are committed once at the end, so both parts
		// of the file are written together; a null context, key or dial writes nothing, while a
		// null userArray writes only the messages.
		if (_context == null || key == null || dial == null) { return; }
		
		
		SharedPreferences spref = _context.getSharedPreferences(key, Context.MODE_PRIVATE);
			
		Editor edit = spref.edit();
		
		// saveArrayMessage only puts values on the editor; the commit at the end of this method
		// writes them.
		saveArrayMessage(_context, edit, dial);
		
		
		ArrayList<Long> auid = new ArrayList<Long>();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> firstName = new ArrayList<String>();
		ArrayList<String> Photos = new ArrayList<String>();
		
		// Запись пользователей
		if (userArray != null) {
			for(int i=0;i<userArray.size();i++){
				auid.add(userArray.get(i).uid);
				Settings.setStringFromPref(_context, "NameUser"+userArray.get(i).uid, userArray.get(i).first_name);
				names.add("NameUser"+userArray.get(i).uid);
				Settings.setStringFromPref(_context, "lastNameUser"+userArray.get(i).uid, userArray.get(i).last_name);
				firstName.add("lastNameUser"+userArray.get(i).uid);
				
				Photos.add(lib.getPhotoFromUser(userArray.get(i)));
			}
			String s =auid.toString();
			edit.putString("auid",s );
			s = names.toString();
			edit.putString("names", s);
			s = firstName.toString();
			edit.putString("firstName", s);
			
			s = Photos.toString();
			edit.putString("Photo", s);
			
			edit.putInt("user_count", userArray.size());
		}
		edit.commit();
	}
	
	/**
	 * Loads a cached avatar from the private file "user_drawable"+uid written by SaveUserDrawable;
	 * a missing file or a read error gives null.
	 */
	public static Drawable getUserDrawable(Context _context, Long uid) {
		
		BitmapDrawable drawable;
		
		FileInputStream fstream = null;
		try {
			fstream = _context.openFileInput("user_drawable"+uid);
			BufferedInputStream buf = new BufferedInputStream(fstream);
			// The file is read into one array sized from available() and decoded by BitmapFactory;
			// bytes that are not an image make decodeByteArray return null, which yields a
			// drawable without a bitmap.
			byte[] bitMapA = new byte[buf.available()];
			buf.read(bitMapA);
			Bitmap b = BitmapFactory.decodeByteArray(bitMapA, 0, bitMapA.length);
			drawable = new BitmapDrawable(_context.getResources(), b);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			drawable = null;
		} catch (IOException e) {
			e.printStackTrace();
			drawable = null;
		} finally {
			// The stream is closed in finally on every path, including both failures.
			if (fstream != null) {
				try {
					fstream.close();
				} catch (IOException e) {}
			}
		}
		return drawable;
	}
	
	/**
	 * Starts one low-priority daemon thread that walks userArray in order and, for each user whose
	 * avatar URL changed since the last save, downloads the image and hands it to
	 * SaveUserDrawable. An empty URL returns from run(), so users after it are not processed
	 * either, and any exception ends the walk and is only printed.
	 */
	public static void SaveUsersDrawable(final Context _context, final ArrayList<User> userArray) {
		
		
		Thread TH = new Thread("userData") {
			@Override
			public void run() {
				int i = 0;
				try {
					for (i = 0; i<userArray.size();i++) {
						String S = lib.getPhotoFromUser(userArray.get(i));
						// Если вернётся пустая ссылка, дальше не сохраняем.
						
						if (S.length() == 0) { return; }
						// NeedUpdateUserDrawable compares against the URL recorded after the last
						// save, so an unchanged avatar is not downloaded again.
						if (NeedUpdateUserDrawable(_context, S, userArray.get(i).uid)) {
							// The download runs on this background thread; the file write then
							// runs on a further thread started by SaveUserDrawable.
							Drawable udraw = new ImageThreadloader().loadImageFromUrl(S);
							SaveUserDrawable(_context, udraw, userArray.get(i).uid, S);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				super.run();
			}
		};
		TH.setPriority(Thread.MIN_PRIORITY);
		// As a daemon thread it does not hold off JVM exit.
		TH.setDaemon(true);
		TH.start();
	}
	
	/**
	 * Returns true when the URL stored under "user_draw"+uid differs from s; with nothing stored,
	 * the default "" differs from any non-empty URL, so a user seen for the first time triggers a
	 * download.
	 */
	private static boolean NeedUpdateUserDrawable(Context _context, String s, long uid) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		return prefs.getString("user_draw"+uid, "").compareTo(s) != 0;
	}
	
	private static void SaveUserDrawable(final Context _context, Drawable d, final Long uid, final String url) {
		// The bitmap is taken on the calling thread, so a null d or one that is not a
		// BitmapDrawable throws there and is caught by the loop in SaveUsersDrawable; only the PNG
		// write happens on the new daemon thread.
		final Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
		Thread TH = new Thread(new Runnable() {
			
			@Override
			public void run() {
				FileOutputStream fos = null;
				try {
					fos = _context.openFileOutput("user_drawable"+uid, Context.MODE_PRIVATE);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
					// The URL is recorded after the file is written; if openFileOutput fails, the
					// jump to the catch skips this line and the avatar stays marked for download.
					prefs.edit().putString("user_draw"+uid, url).commit();
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (fos != null) {
					try {
						fos.close();
					}catch (Exception e) {}
				}
			}
		});
		TH.setDaemon(true);
		TH.start();
	}

	/**
	 * Reader for saveUserArray and the user part of saveOfflineMessage; it guards null arguments
	 * and an empty file like getOfflineUserBDateList and clamps the count to the shortest of the
	 * uid and name-key lists.
	 */
	public static ArrayList<User> getOfflineUserList(Context _context, String key) {
		if (_context == null || key == null) {return new ArrayList<User>();}
		SharedPreferences spref = _context.getSharedPreferences(key, Context.MODE_PRIVATE);
		if (spref.getAll().size() == 0) { return new ArrayList<User>(); }
		String s =spref.getString("auid", "");
		ArrayList<Long> auid = getLongArray(s);
		
		ArrayList<String> names = getStringArray(spref.getString("names", ""));
		ArrayList<String> firstName = getStringArray(spref.getString("firstName", ""));
		
		ArrayList<String> Photos = getStringArray(spref.getString("Photo", ""));
		
		
		int count = spref.getInt("user_count", 0);
		// Проверка существования данных
		if (auid.size() < count) { count = auid.size(); }
		if (names.size() < count) { count = names.size(); }
		if (firstName.size() < count) { count = firstName.size(); }
		// Photos stay optional: an empty list is left empty and no photo is set, while a shorter
		// non-empty list is padded with "", so count 3 with one URL gives that URL followed by two
		// empty strings.
		while (Photos.size() != 0 && Photos.size() < count) { Photos.add(""); }
		
		ArrayList<User> AU = new ArrayList<User>();
		for(int i=0;i<count;i++){
			// Проверка существования данных
			if (i == count) { return AU; }
			
			User u = new User();
			u.uid = auid.get(i);
			u.first_name = Settings.getStringFromPref(_context, names.get(i));
			u.last_name = Settings.getStringFromPref(_context, firstName.get(i));
			u.online = false;
			if (Photos.size() != 0 ) {
				u.photo = Photos.get(i);
			}
			AU.add(u);
		}
		return AU;
	}
	
	
	/**
	 * Reads the message lists written by saveOfflineMessage; null arguments or a file with no keys
	 * give an empty list without parsing.
	 */
	public static ArrayList<Message> getOfflineMessage(Context _context, String key) {
		if (_context == null || key == null) {return new ArrayList<Message>();}
		SharedPreferences spref = _context.getSharedPreferences(key, Context.MODE_PRIVATE);
		
		if (spref.getAll().size() == 0) { return new ArrayList<Message>(); }
		
		return getMessageArrayFromPreferences(spref);
	}
	
	/**
	 * Puts the message lists on the caller's editor without committing; each body goes to Settings
	 * under "body_of_"+mid+date (mid "55" and date "100" give "body_of_55100") and only that key
	 * is listed. Send_state is not among the stored fields.
	 */
	private static void saveArrayMessage(Context c, Editor edit, ArrayList<Message> dial) {
		
		ArrayList<String> read_state_array = new ArrayList<String>();
		ArrayList<String> bodys = new ArrayList<String>();
		ArrayList<String> dates = new ArrayList<String>();
		ArrayList<Long> chat_id = new ArrayList<Long>();
		ArrayList<Long> uids = new ArrayList<Long>();
		
		ArrayList<Long> SendersID = new ArrayList<Long>();
		
		ArrayList<String> mId = new ArrayList<String>();
		ArrayList<Boolean> isOut = new ArrayList<Boolean>();
		
		for(int i = 0; i<dial.size(); i++){
			Message m= dial.get(i);
			read_state_array.add(m.read_state);
			
			chat_id.add(m.chat_id);
			uids.add(m.uid);
			Settings.setStringFromPref(c, "body_of_"+m.mid+m.date, m.body);
			bodys.add("body_of_"+m.mid+m.date);
			SendersID.add(m.SenderID);
			mId.add(m.mid);
			dates.add(m.date);
			isOut.add(m.is_out);
		}
		
		// "count" is where getMessageArrayFromPreferences starts before clamping to the list
		// sizes.
		edit.putInt("count", dial.size());
		
		String s = read_state_array.toString();
		edit.putString("read_state_array", s);
		
		s = bodys.toString();
		edit.putString("bodys", s);
		
		s = dates.toString();
		edit.putString("dates", s);
		
		s= chat_id.toString();	
		edit.putString("chat_id", s);
		
		s= uids.toString();	
		edit.putString("uids", s);
		
		s= SendersID.toString();	
		edit.putString("SendersID", s);
		
		
		s= uids.toString();	
		edit.putString("uids", s);
		
		
		s= isOut.toString();	
		edit.putString("isOut", s);
		
		
		s= mId.toString();	
		edit.putString("mid", s);
		
	}
	
	/**
	 * Parses "[true, false]" into [true, false]; Boolean.parseBoolean yields false for anything
	 * but "true" in any letter case, so "null" and empty pieces become false, and a null or empty
	 * string gives an empty list.
	 */
	private static ArrayList<Boolean> getBooleanArray(String s) {
		ArrayList<Boolean> resultate = new ArrayList<Boolean>();
		if (s != null && s.length() != 0) {
			s.substring(0, s.length()-1);
			List<String> list = Arrays.asList(s.substring(1, s.length()-1).split(", "));
			for(int i = 0 ; i<list.size(); i++){
				boolean g = Boolean.parseBoolean(list.get(i));
				resultate.add(g);
			}
		}
		return resultate;
	}
	
	
	/**
	 * Works like getLongArray with Integer.decode: a "null" piece stays null, and a piece that
	 * fails to decode is logged and also added as null, so the list keeps one slot per piece.
	 */
	private static ArrayList<Integer> getIntArray(String s) {
		ArrayList<Integer> resultate = new ArrayList<Integer>();
		if (s != null && s.length() != 0) {
			s.substring(0, s.length()-1);
			List<String> list = Arrays.asList(s.substring(1, s.length()-1).split(", "));
			for(int i = 0 ; i<list.size(); i++){
				Integer g = null;
				if (list.get(i).compareTo("null") != 0) {
					try {
						g = Integer.decode(list.get(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				resultate.add(g);
			}
		}
		return resultate;
	}
	/**
	 * Reverses ArrayList.toString for Long values: "[12, null, 7]" becomes [12, null, 7]. A list
	 * written as "[]" comes back as one null entry, because the empty remainder still splits into
	 * one empty piece and Long.decode("") throws.
	 */
	public static ArrayList<Long> getLongArray(String s) {
		ArrayList<Long> resultate = new ArrayList<Long>();
		if (s != null && s.length() != 0) {
			s.substring(0, s.length()-1);
			List<String> list = Arrays.asList(s.substring(1, s.length()-1).split(", "));
			for(int i = 0 ; i<list.size(); i++){
				Long g = null;
				if (list.get(i).compareTo("null") != 0) {
					try {
						// Long.decode also accepts a sign and hex prefixes, so every value written
						// by Long.toString decodes to the same number.
						g = Long.decode(list.get(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				resultate.add(g);
			}
		}
		return resultate;
	}
	/**
	 * Drops the first and last character and splits on ", ": "[a, b]" gives [a, b], "[]" gives one
	 * empty string, and an element that itself contained ", " comes back as several pieces.
	 * String.split also drops trailing empty pieces, so an empty last element is lost. The copy
	 * into a new ArrayList makes the result growable, which the padding in the user readers needs.
	 */
	public static ArrayList<String> getStringArray(String s) {
		ArrayList<String> resultate = new ArrayList<String>();
		if (s != null && s.length() != 0) {
			s.substring(0, s.length()-1);
			List<String> list = Arrays.asList(s.substring(1, s.length()-1).split(", "));
			resultate = new ArrayList<String>(list);
		}
		return resultate;
	}
	/**
	 * Rebuilds messages from the lists of saveArrayMessage, with the count clamped to the shortest
	 * list: "count" 4 with three "dates" entries yields three messages. The "mid" list is
	 * optional; when it is empty it neither clamps nor is read, and mid stays unset.
	 */
	private static ArrayList<Message> getMessageArrayFromPreferences(SharedPreferences spref) {
		String s =spref.getString("read_state_array", "");
		ArrayList<String> read_state_array = getStringArray(s);
		ArrayList<String> bodys = getStringArray(spref.getString("bodys", ""));
		ArrayList<String> dates = getStringArray(spref.getString("dates", ""));
		ArrayList<Long> chat_id = getLongArray(spref.getString("chat_id", ""));
		
		ArrayList<Long> uids = getLongArray(spref.getString("uids", ""));
		ArrayList<Long> SendersID = getLongArray(spref.getString("SendersID", ""));
		ArrayList<Boolean> isOut = getBooleanArray(spref.getString("isOut", ""));
		
		s = spref.getString("mid", "");
		ArrayList<String> Mid;
		if (s.length() == 0) {
			Mid = new ArrayList<String>();
		}else {
			Mid = getStringArray(s);
		}
		
		int size = spref.getInt("count", 0);
		if (bodys.size() < size) {size = bodys.size();}
		if (read_state_array.size() < size) {size = read_state_array.size();}
		if (dates.size() < size) {size = dates.size();}
		if (chat_id.size() < size) {size = chat_id.size();}
		if (uids.size() < size) {size = uids.size();}
		if (SendersID.size() < size) {size = SendersID.size();}
		if (isOut.size() < size) {size = isOut.size();}
		if (Mid.size() < size && Mid.size() != 0) {size = Mid.size();}
		
		
		ArrayList<Message> Result = new ArrayList<Message>();
		for(int i = 0; i<size; i++){
			Message m = new Message();
			m.read_state = read_state_array.get(i);
			// Body text is looked up through the static ActivityMainScreen._instance rather than
			// the file's own context, and lib.smileText then builds BodySequence from it.
			m.body = Settings.getStringFromPref(ActivityMainScreen._instance, bodys.get(i), "");
			m.BodySequence = lib.smileText(ActivityMainScreen._instance, m.body, null);
			
			m.date = dates.get(i);
			m.chat_id = chat_id.get(i);
			m.SenderID = SendersID.get(i);
			m.uid = uids.get(i);
			if (!Mid.isEmpty()) {
				m.mid = Mid.get(i);
			} 
			m.is_out = isOut.get(i);
			Result.add(m);
		}
		return Result;
	}

	/**
	 * Берём отложеные сообщения
	 * @param _context
	 * @param key
	 * @return отложеные сообщения, которые не были отправлены.
	 */
	public static ArrayList<Message> get_not_recived_message(Activity _context, String key) {
		// Reads the pending messages from file key; a file with no keys gives an empty list
		// without parsing.
		SharedPreferences spref = _context.getSharedPreferences(key, Context.MODE_PRIVATE);
		
		if (spref.getAll().size() == 0) { return new ArrayList<Message>(); }
		
		ArrayList<Message> array = getMessageArrayFromPreferences(spref);
		// Все сообщения помечаются статусом ошибки.
		for(int i = 0; i<array.size(); i++){
			// saveArrayMessage does not persist Send_state, so each read here sets it afresh.
			array.get(i).Send_state = Message.STATE_ERROR;
		}
		return array;
	}

	/**
	 * Сохраняем отложеные сообщения, которые не были отправлены
	 * @param _context
	 * @param key 
	 * @param message_in_array
	 */
	public static void save_not_recived_message(Activity _context, String key, Message message_in_array) {
		SharedPreferences spref = _context.getSharedPreferences(key, Context.MODE_PRIVATE);
		// Read-modify-write of the whole list: the stored messages are read, message_in_array is
		// appended, and every list plus the count is rewritten in one commit, which also writes
		// each body into Settings again, not only the new one.
		Editor edit = spref.edit();
		ArrayList<Message> am = get_not_recived_message(_context, key);
		am.add(message_in_array);
		saveArrayMessage(_context, edit, am);
		edit.commit();
	}
	
	/**
	 * Убираем отложеные сообщения, которые были отправлены
	 * @param _context
	 * @param key 
	 * @param message_in_array
	 */
	public static void remove_not_recived_message(Activity _context, String key, Message message_in_array) {
		SharedPreferences spref = _context.getSharedPreferences(key, Context.MODE_PRIVATE);
		Editor edit = spref.edit();
		ArrayList<Message> am = get_not_recived_message(_context, key);
		
		for(int i = 0; i<am.size(); i++){
			
			// Only the first pending message whose body equals message_in_array.body is removed,
			// so of two pending messages with the same text one stays; with no match the list is
			// rewritten unchanged.
			if (am.get(i).body.equals(message_in_array.body)) {
				am.remove(i);
				break;
			}
			
		}
		
		// An emptied list is still written, as "count" 0 with "[]" lists; the file then has keys,
		// so later reads parse it and clamp to zero messages.
		saveArrayMessage(_context, edit, am);
		edit.commit();
	}
	
	
	
	public static void clear_not_recived_message(Activity _context, String key) {
		SharedPreferences spref = _context.getSharedPreferences(key, Context.MODE_PRIVATE);
		Editor edit = spref.edit();
		// Removes every key in file key, after which get_not_recived_message returns an empty list
		// at its first check.
		edit.clear();
		edit.commit();
	}
	
	
	public static void remove_offline_message(FragmentActivity activity) {
		// The dialog file name is "UserDialogs" followed by the account ID from
		// Constants._account; once cleared, getOfflineMessage on that name returns an empty list.
		SharedPreferences spref = activity.getSharedPreferences("UserDialogs"+Constants._account.getID(activity), Context.MODE_PRIVATE);
		Editor edit = spref.edit();
		edit.clear();
		edit.commit();
	}
	
	/**
	 * Сохраняем последние новости пользователя
	 * @param activity
	 * @param key
	 * @param feed
	 */
	public static void saveNewsFeed(Context activity, String key, ArrayList<?> feed) {
		// Every element must be a WallNews or the cast throws ClassCastException. Per post, the
		// text goes to Settings and the ids are listed; source 1, post 2 and date 3 give text key
		// "text123" and attachment id "123".
		SharedPreferences spref = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
		Editor edit = spref.edit();
		
		
		ArrayList<Long> n_source_id = new ArrayList<Long>();
		ArrayList<Long> n_copy_owner_id = new ArrayList<Long>();
		
		ArrayList<Long> n_post_id = new ArrayList<Long>();
		ArrayList<Long> n_date = new ArrayList<Long>();
		ArrayList<Integer> n_like_count = new ArrayList<Integer>();
		ArrayList<String> n_text = new ArrayList<String>();
		ArrayList<Boolean> n_user_like = new ArrayList<Boolean>();
		
		
		ArrayList<String> n_attach_ids = new ArrayList<String>();
		
		for(int i = 0; i<feed.size(); i++){
			WallNews CN = (WallNews) feed.get(i);
			n_source_id.add(CN.GetSourceId());
			n_copy_owner_id.add(CN.getCopyOwnerId());
			n_post_id.add(CN.getId());
			n_date.add(CN.getDate());
			n_like_count.add((int) CN.LikeCount());
			
			Settings.setStringFromPref(activity, "text"+CN.GetSourceId()+CN.getId()+CN.getDate(), CN.getText());
			
			n_text.add("text"+CN.GetSourceId()+CN.getId()+CN.getDate());
			
			
			n_user_like.add(CN.UserIsLike());
			n_attach_ids.add(""+CN.GetSourceId()+CN.getId()+CN.getDate());
		}
		
		
		String s =n_source_id.toString();
		edit.putString("n_source_id",s );
		
		
		s = n_copy_owner_id.toString();
		edit.putString("n_copy_owner_id", s);
		
		s = n_post_id.toString();
		edit.putString("n_post_id", s);
		
		s = n_date.toString();
		edit.putString("n_date", s);
		
		s = n_like_count.toString();
		edit.putString("n_like_count", s);
		
		
		s = n_text.toString();
		edit.putString("n_text", s);
		
		s = n_user_like.toString();
		edit.putString("n_user_like", s);
		
		s = n_attach_ids.toString();
		edit.putString("n_attach_ids", s);
		
		// "news_count" is the only bound getNewsFeed uses; each list above receives one entry per
		// element, so it matches their lengths.
		edit.putInt("news_count", feed.size());
		
		// The lists are committed before the attachment loop, so they are written even if saving
		// an attachment fails later.
		edit.commit();
		
		for(int i = 0; i<feed.size(); i++){
			WallNews CN = (WallNews) feed.get(i);
			ArrayList<Attachment> attach = CN.getAttachements();
			// Each post's attachments go to a preferences file of their own, named
			// id+"attachments" ("123attachments" in the example above), which getNewsFeed loads by
			// the same name.
			saveAttach(activity, ""+CN.GetSourceId()+CN.getId()+CN.getDate()+"attachments", attach);
		}
	}
	
	/**
	 * Reader for saveNewsFeed: loops "news_count" times without clamping, so each list must hold
	 * that many entries. Text comes back from Settings by the stored key, and lib.smileText builds
	 * BodySequence through ActivityMainScreen._instance.
	 */
	public static ArrayList<NewsItem> getNewsFeed(Context activity, String key) {
		SharedPreferences spref = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
		ArrayList<NewsItem> resultate = new ArrayList<NewsItem>();
		
		ArrayList<Long> n_source_id = getLongArray(spref.getString("n_source_id", ""));
		ArrayList<Long> n_copy_owner_id = getLongArray(spref.getString("n_copy_owner_id", ""));
		ArrayList<Long> n_post_id = getLongArray(spref.getString("n_post_id", ""));
		ArrayList<Long> n_date = getLongArray(spref.getString("n_date", ""));
		ArrayList<Integer> n_like_count = getIntArray(spref.getString("n_like_count", ""));
		ArrayList<String> n_text = getStringArray(spref.getString("n_text", ""));
		
		ArrayList<Boolean> n_user_like = getBooleanArray(spref.getString("n_user_like", ""));
		ArrayList<String> n_attach_ids = getStringArray(spref.getString("n_attach_ids", ""));
		
		
		int count = spref.getInt("news_count", 0);
		
		for (int i = 0; i<count; i++) {
			NewsItem ni = new NewsItem();
			ni.source_id = n_source_id.get(i);
			ni.copy_owner_id = n_copy_owner_id.get(i);
			ni.post_id = n_post_id.get(i);
			ni.date = n_date.get(i);
			ni.like_count = n_like_count.get(i);
			ni.text = Settings.getStringFromPref(activity, n_text.get(i), "");
			ni.BodySequence = lib.smileText(ActivityMainScreen._instance, ni.text, ni.groups);
			ni.user_like = n_user_like.get(i);
			// A post with no attachment file reads "attach_count" 0 and gets an empty list.
			ni.attachments = getAttachments(activity, n_attach_ids.get(i)+"attachments");
			resultate.add(ni);
		}
		
		return resultate;
	}

	/**
	 * Reads one post's attachment file; "attach_count" bounds the loop, and a missing file gives
	 * an empty list.
	 */
	private static ArrayList<Attachment> getAttachments(Context context, String key) {
		ArrayList<Attachment> aa = new ArrayList<Attachment>();
		SharedPreferences spref = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		
		ArrayList<String> types = getStringArray(spref.getString("types", ""));
		ArrayList<String> attach_object_array = getStringArray(spref.getString("attach_object_array", ""));
		
		
		int count = spref.getInt("attach_count", 0);
		for (int i = 0; i<count; i++) {
			Attachment a = new Attachment();
			a.type = types.get(i);
			String res = attach_object_array.get(i);
			// Reverses the encoding of the ToAttachString overloads: braces go back to the
			// R.string.Scoba and R.string.cScoba strings and '|' back to ',', giving the form that
			// getStringArray splits in the FromStringTo* parsers.
			res = res.replace("{", context.getString(R.string.Scoba));
			res = res.replace("}", context.getString(R.string.cScoba));
			res = res.replace("|", ",");
			
			// Exceptions from the parsers, such as a field Long.decode cannot read, are not caught
			// here and propagate out through getNewsFeed.
			if ("photo".compareTo(types.get(i)) == 0 || "posted_photo".compareTo(types.get(i)) == 0 ) {
				a.photo = FromStringToPhoto(context, res);
			}
			if ("video".compareTo(types.get(i)) == 0) {
				a.video = FromStringToVideo(context, res);
			}
			if ("audio".compareTo(types.get(i)) == 0) {
				a.audio = FromStringToAudio(context, res);
			}
			if ("link".compareTo(types.get(i)) == 0) {
				a.link = FromStringToLink(context, res);
			}
			if ("note".compareTo(types.get(i)) == 0) {
				a.note = FromStringToNote(context, res);
			}
			// Остальные типы остаются только с полем type.
			aa.add(a);
		}
		return aa;
	}
	
	/**
	 * Encodes only photo, posted_photo, video, audio, link and note attachments; each branch adds
	 * one type and one encoded object, so both lists stay the same length and index i of one
	 * matches index i of the other. Since ToAttachString turned commas into '|', the ", " join of
	 * attach_object_array cannot split an object.
	 */
	private static void saveAttach(Context activity, String key, ArrayList<Attachment> attach) {
		SharedPreferences spref = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
		Editor edit = spref.edit();
		
		ArrayList<String> types = new ArrayList<String>();
		ArrayList<String> attach_object_array = new ArrayList<String>();
		
		for (int i = 0; i<attach.size(); i++) {
			if ("photo".compareTo(attach.get(i).type) == 0 || "posted_photo".compareTo(attach.get(i).type) == 0) {
				types.add(attach.get(i).type);
				Photo p = attach.get(i).photo;
				attach_object_array.add(ToAttachString(activity, p));
			}
			if ("video".compareTo(attach.get(i).type) == 0) {
				types.add(attach.get(i).type);
				Video v = attach.get(i).video;
				attach_object_array.add(ToAttachString(activity, v));
			}
			if ("audio".compareTo(attach.get(i).type) == 0) {
				types.add(attach.get(i).type);
				Audio a = attach.get(i).audio;
				attach_object_array.add(ToAttachString(activity, a));
			}
			if ("link".compareTo(attach.get(i).type) == 0) {
				types.add(attach.get(i).type);
				Link l = attach.get(i).link;
				attach_object_array.add(ToAttachString(activity, l));
			}
			if ("note".compareTo(attach.get(i).type) == 0) {
				types.add(attach.get(i).type);
				Note n = attach.get(i).note;
				attach_object_array.add(ToAttachString(activity, n));
			}
			// Остальные типы не сохраняются.
		}
		
		if (types.size() == attach_object_array.size()) {
			String s = types.toString();
			edit.putString("types", s);
			s = attach_object_array.toString();
			edit.putString("attach_object_array", s);
			
			edit.putInt("attach_count", types.size());
			edit.commit();
		}
		
	}
	

	/**
	 * Key suffix built from nid, date and owner_id, for example "5_10_7".
	 */
	private static String getNoteID(Note n){
		return ""+n.nid +"_"+n.date +"_"+n.owner_id;
	}
	/**
	 * Reverses ToAttachString(Note): indexes 2 and 3 are Settings keys resolved to text; fewer
	 * than six fields or a non-numeric id makes get or Long.decode throw.
	 */
	private static Note FromStringToNote(Context context, String s) {
		// nid, owner_id, ключ title, ключ text, date, ncom
		Note n = new Note();
		ArrayList<String> Params = getStringArray(s);
		n.nid = Long.decode(Params.get(0));
		n.owner_id = Long.decode(Params.get(1));
		n.title = Settings.getStringFromPref(context, Params.get(2), "");
		n.text = Settings.getStringFromPref(context, Params.get(3), "");
		n.date = Long.decode(Params.get(4));
		n.ncom = Long.decode(Params.get(5));
		return n;
	}
	
	/**
	 * Null title and text are replaced by "" on the passed Note itself before they are stored.
	 */
	private static String ToAttachString(Context activity, Note n) {	
		ArrayList<String> attach_object = new ArrayList<String>();
		
		// Тексты хранятся отдельно в настройках, в строку пишутся только их ключи.
		
		attach_object.add(""+n.nid);
		attach_object.add(""+n.owner_id);
		
		if (n.title == null) { n.title = "";}
		attach_object.add("title"+TEXT_DECS+getNoteID(n));
		Settings.setStringFromPref(activity, "title"+TEXT_DECS+getNoteID(n), n.title);
		
		if (n.text == null) { n.text = "";}
		attach_object.add("text"+TEXT_DECS+getNoteID(n));
		Settings.setStringFromPref(activity, "text"+TEXT_DECS+getNoteID(n), n.text);
		attach_object.add(""+n.date);
		attach_object.add(""+n.ncom);
		
		// After toString, the R.string.Scoba and R.string.cScoba strings become braces and every
		// comma becomes '|', so the object holds none of the ", " separators used by the outer
		// list.
		String result = attach_object.toString();
		result = result.replace(activity.getString(R.string.Scoba), "{");
		result = result.replace(activity.getString(R.string.cScoba), "}");
		result = result.replace(",", "|");
		
		return result;
	}
	
	
	
	/**
	 * Suffix from url, photo_100 and photo_50 as they are at call time.
	 */
	private static String getLinkID(Link l){
		
		return l.url +"_"+l.photo_100 +"_"+l.photo_50;
	}
	/**
	 * "NULL" in either photo field is turned back into ""; title and description are Settings
	 * lookups through the listed keys.
	 */
	private static Link FromStringToLink(Context context, String s) {
		// url, ключ title, ключ description, photo_50, photo_100
		Link l = new Link();
		ArrayList<String> Params = getStringArray(s);
		l.url = Params.get(0);
		l.title = Settings.getStringFromPref(context, Params.get(1), "");
		l.description = Settings.getStringFromPref(context, Params.get(2), "");
		l.photo_50 = Params.get(3);
		if (l.photo_50.compareTo("NULL") == 0) {
			l.photo_50 = "";
		}
		l.photo_100 = Params.get(4);
		if (l.photo_100.compareTo("NULL") == 0) {
			l.photo_100 = "";
		}
		return l;
	}
	
	/**
	 * Mutates l: null texts become "", and an empty or null photo_50 or photo_100 becomes "NULL"
	 * on the object itself. The title and description keys are built before that, so they include
	 * the photo values as they were, and readers take the keys from the list rather than
	 * rebuilding them.
	 */
	private static String ToAttachString(Context activity, Link l) {	
		ArrayList<String> attach_object = new ArrayList<String>();
		
		// Пустые ссылки на фото заменяются на "NULL".
		
		if (l.url == null) {l.url = "";}
		attach_object.add(l.url);
		
		if (l.title == null) { l.title = "";}
		attach_object.add("title"+TEXT_DECS+getLinkID(l));
		Settings.setStringFromPref(activity, "title"+TEXT_DECS+getLinkID(l), l.title);
		
		if (l.description == null) { l.description = "";}
		attach_object.add("description"+TEXT_DECS+getLinkID(l));
		Settings.setStringFromPref(activity, "description"+TEXT_DECS+getLinkID(l), l.description);
		
		if (l.photo_50 == null || l.photo_50.length() == 0) { l.photo_50 = "NULL";}
		attach_object.add(l.photo_50);
		
		// As the last field, an empty photo_100 would vanish when String.split drops trailing
		// empty pieces; "NULL" keeps index 4 present.
		if (l.photo_100 == null || l.photo_100.length() == 0) { l.photo_100 = "NULL";}
		attach_object.add(l.photo_100);
		
		
		String result = attach_object.toString();
		result = result.replace(activity.getString(R.string.Scoba), "{");
		result = result.replace(activity.getString(R.string.cScoba), "}");
		result = result.replace(",", "|");
		
		
		return result;
	}
	
	private static String getAudioID(Audio a){
		return a.aid +"_"+a.duration +"_"+a.owner_id;
	}
	/**
	 * Eight fields in the order of the list above; artist and title come from Settings, the URL at
	 * index 5 is used as stored, and the other fields are decoded as numbers.
	 */
	private static Audio FromStringToAudio(Context context, String s) {
		// aid, owner_id, ключ artist, ключ title, duration, url, lyrics_id, genre_id
		Audio a = new Audio();
		ArrayList<String> Params = getStringArray(s);
		
		a.aid = Long.decode(Params.get(0));
		a.owner_id = Long.decode(Params.get(1));
		a.artist = Settings.getStringFromPref(context, Params.get(2), "");
		a.title = Settings.getStringFromPref(context, Params.get(3), "");
		a.duration = Long.decode(Params.get(4));
		a.url = Params.get(5);
		a.lyrics_id = Long.decode(Params.get(6));
		a.genre_id = Integer.decode(Params.get(7));
		return a;
	}
	/**
	 * Null artist, title and url become "" and a null lyrics_id becomes 0 on the passed Audio; the
	 * text keys use the suffix aid_duration_owner_id.
	 */
	private static String ToAttachString(Context activity, Audio a) {	
		ArrayList<String> attach_object = new ArrayList<String>();
		
		attach_object.add(""+a.aid);
		attach_object.add(""+a.owner_id);
		
		if (a.artist == null) { a.artist = "";}
		attach_object.add("artist"+TEXT_DECS+getAudioID(a));
		Settings.setStringFromPref(activity, "artist"+TEXT_DECS+getAudioID(a), a.artist);
		
		if (a.title == null) { a.title = "";}
		attach_object.add("title"+TEXT_DECS+getAudioID(a));
		Settings.setStringFromPref(activity, "title"+TEXT_DECS+getAudioID(a), a.title);
		
		attach_object.add(""+a.duration);
		
		if (a.url == null) { a.url = "";}
		attach_object.add(""+a.url);
		if (a.lyrics_id == null) { a.lyrics_id = (long) 0;}
		attach_object.add(""+a.lyrics_id);
		
		attach_object.add(""+a.genre_id);
		
		String result = attach_object.toString();
		result = result.replace(activity.getString(R.string.Scoba), "{");
		result = result.replace(activity.getString(R.string.cScoba), "}");
		result = result.replace(",", "|");
		
		return result;
	}
	private static String getVideoID(Video v){
		return v.vid +"_"+v.date +"_"+v.owner_id;
	}
	/**
	 * Fourteen fields; user_like is true only for "1", and "NULL" at index 13 becomes an empty
	 * access_key.
	 */
	private static Video FromStringToVideo(Context context, String s) {
		Video v = new Video();
		// vid, owner_id, ключ title, ключ description, duration, link, image, image_big, player,
		// user_like, like_count, views, comments_count, access_key
		ArrayList<String> Params = getStringArray(s);
		
		
		v.vid = Long.decode(Params.get(0));
		v.owner_id = Long.decode(Params.get(1));
		v.title = Settings.getStringFromPref(context, Params.get(2), "");
		v.description = Settings.getStringFromPref(context, Params.get(3), "");
		v.duration = Long.decode(Params.get(4));
		v.link = Params.get(5);
		v.image = Params.get(6);
		v.image_big = Params.get(7);
		v.player = Params.get(8);
		v.user_like = Params.get(9).compareTo("1") == 0;
		v.like_count = Integer.decode(Params.get(10));
		v.views = Integer.decode(Params.get(11));
		v.comments_count = Integer.decode(Params.get(12));
		v.access_key = Params.get(13);
		if (v.access_key.compareTo("NULL") == 0) {
			v.access_key = "";
		}
		return v;
	}
	/**
	 * Null texts on the passed Video become "" and a null user_like false; user_like is written as
	 * 1 or 0. An empty access_key, the last field, would be lost when String.split drops trailing
	 * empty pieces, so it is written as "NULL".
	 */
	private static String ToAttachString(Context activity, Video v) {	
		ArrayList<String> attach_object = new ArrayList<String>();
		
		attach_object.add(""+v.vid);
		attach_object.add(""+v.owner_id);
		
		
		if (v.title == null) { v.title = "";}
		attach_object.add("title"+TEXT_DECS+getVideoID(v));
		Settings.setStringFromPref(activity, "title"+TEXT_DECS+getVideoID(v), v.title);
		
		if (v.description == null) { v.description = "";}
		attach_object.add("description"+TEXT_DECS+getVideoID(v));
		Settings.setStringFromPref(activity, "description"+TEXT_DECS+getVideoID(v), v.description);
		
		attach_object.add(""+v.duration);
		
		if (v.link == null) { v.link = "";}
		attach_object.add(""+v.link);
		
		if (v.image == null) { v.image = "";}
		attach_object.add(""+v.image);
		
		if (v.image_big == null) { v.image_big = "";}
		attach_object.add(""+v.image_big);
		
		if (v.player == null) { v.player = "";}
		attach_object.add(""+v.player);
		
		if (v.user_like == null) { v.user_like = false; }
		attach_object.add(""+(v.user_like ? 1 : 0));
		
		attach_object.add(""+v.like_count);
		attach_object.add(""+v.views);
		attach_object.add(""+v.comments_count);
		
		if (v.access_key == null || v.access_key.length() == 0) {
			v.access_key = "NULL";
		}
		
		attach_object.add(""+v.access_key);
		
		
		String result = attach_object.toString();
		result = result.replace(activity.getString(R.string.Scoba), "{");
		result = result.replace(activity.getString(R.string.cScoba), "}");
		result = result.replace(",", "|");
		
		return result;
	}
	private static String getPhotoID(Photo p){
		return p.pid +"_"+p.aid +"_"+p.owner_id;
	}
	/**
	 * Every src size gets the single URL stored at index 3, so the restored photo has one
	 * resolution for all sizes.
	 */
	private static Photo FromStringToPhoto(Context context, String s) {
		Photo p = new Photo();
		// pid, aid, owner_id, src, ключ phototext, created, post_id, like_count, user_likes,
		// comments_count, height, width, access_key, ключ text
		
		ArrayList<String> PhotoParams = getStringArray(s);
		
		
		p.pid = Long.decode(PhotoParams.get(0));
		p.aid = Long.decode(PhotoParams.get(1));
		// owner_id is kept as a string, unlike the decoded ids before it.
		p.owner_id = PhotoParams.get(2);
		p.src = PhotoParams.get(3);
		p.src_big = PhotoParams.get(3);
		p.src_small = PhotoParams.get(3);
		p.src_xbig = PhotoParams.get(3);
		
		

		
		p.phototext = Settings.getStringFromPref(context, PhotoParams.get(4), "");
		p.created = Long.decode(PhotoParams.get(5));
		
		p.post_id = Long.decode(PhotoParams.get(6));
		
		// user_likes is read before the try, as "1" versus anything else.
		p.user_likes = PhotoParams.get(8).compareTo("1") == 0;
		
		// The four integer fields share one try: if like_count parses but height is "abc",
		// like_count and comments_count are set while height and width keep their defaults, and
		// the raw height and width entries are logged.
		try {
			p.like_count = Integer.parseInt(PhotoParams.get(7));
			p.comments_count = Integer.parseInt(PhotoParams.get(9));
			p.height = Integer.parseInt(PhotoParams.get(10));
			p.width = Integer.parseInt(PhotoParams.get(11));
		} catch (Exception e) {
			Log.d("height", PhotoParams.get(10));
			Log.d("width", PhotoParams.get(11));
			e.printStackTrace();
		}
		
		p.access_key = PhotoParams.get(12);
		p.text = PhotoParams.get(13);
		// "NULL" marks a photo without text. Otherwise index 13 is a Settings key, and the text
		// stored under it is read into text.
		if (p.text.compareTo("NULL") == 0) {
			p.text = "";
		}else {
			p.text = Settings.getStringFromPref(context, PhotoParams.get(13), "");
		}
		
		
			
		
		return p;
	}
	/**
	 * Writes all fourteen positions; src is the URL chosen by lib.getOptimalPhoto and a missing
	 * access_key becomes "". phototext always goes through a Settings key, while text uses one
	 * only when it is non-empty.
	 */
	private static String ToAttachString(Context activity, Photo p) {	
		ArrayList<String> attach_object = new ArrayList<String>();
		
		// Отсутствующие числовые поля записываются как "0".
		attach_object.add(""+p.pid);
		attach_object.add(""+p.aid);
		
		if (p.owner_id != null ) {
			attach_object.add(""+p.owner_id);
		}else {
			attach_object.add("0");
		}
		
		
		attach_object.add(""+lib.getOptimalPhoto(p));
		attach_object.add("phototext"+TEXT_DECS+getPhotoID(p));
		Settings.setStringFromPref(activity, "phototext"+TEXT_DECS+getPhotoID(p), p.phototext);
		attach_object.add(""+p.created);
		attach_object.add(""+p.post_id);
		
		if (p.like_count != null ) {
			attach_object.add(""+p.like_count);
		}else {
			attach_object.add("0");
		}
		
		if (p.user_likes != null) {
			attach_object.add(""+(p.user_likes ? 1 : 0));
		}else {
			attach_object.add("0");
		}
		if (p.comments_count != null) {
			attach_object.add(""+p.comments_count);
		}else {
			attach_object.add("0");
		}
		if (p.height != null) {
			attach_object.add(""+p.height);
		}else {
			attach_object.add("0");
		}
		if (p.width != null) {
			attach_object.add(""+p.width);
		}else {
			attach_object.add("0");
		}
		if (p.access_key != null) {
			attach_object.add(""+p.access_key);
		}else {
			attach_object.add("");
		}
		
		// "NULL" marks an empty text; an empty string at this last index would vanish when
		// String.split drops trailing empty pieces.
		if (p.text == null || p.text.length() == 0) {
			attach_object.add("NULL");
		}else {
			attach_object.add("text"+TEXT_DECS+getPhotoID(p));
			Settings.setStringFromPref(activity, "text"+TEXT_DECS+getPhotoID(p), p.text);
		}
		
		
		String result = attach_object.toString();
		result = result.replace(activity.getString(R.string.Scoba), "{");
		result = result.replace(activity.getString(R.string.cScoba), "}");
		result = result.replace(",", "|");
		
		return result;
	}
}
