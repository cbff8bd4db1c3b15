/*
 * Factory overloads that each build an L_S_FragmentComunication for one user ID. Each overload
 * sets the given User on the compan field directly, not in the arguments bundle. The arguments
 * always hold the ID under "User", and most overloads add one serializable item under a key that
 * names its type: "Photo", "Video", "Audio", "Wall", "doc" or "ArrayMessages". The receiving
 * fragment can tell which overload made it by which of these keys is present.
 */
package com.sydatec.vk.fragmenst;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sydatec.vk.fragmentsL.L_S_FragmentComunication;

import java.util.ArrayList;

import vk.api.Audio;
import vk.api.Document;
import vk.api.Photo;
import vk.api.User;
import vk.api.Video;
import vk.api.WallMessage;

public class communicationFragment {
	 
	 /**
	  * The only overload with no attached item; p is unboxed by putLong, so null throws
	  * NullPointerException.
	  */
	 public static Fragment newInstance(Long p, User compain) {
				L_S_FragmentComunication df = new L_S_FragmentComunication();
				df.compan = compain;
				Bundle args = new Bundle();
				args.putLong("User", p);
				df.setArguments(args);
				return df;
	}

	 public static Fragment newInstance(long user, Photo object, User compain) {
				L_S_FragmentComunication df = new L_S_FragmentComunication();
				df.compan = compain;
				Bundle args = new Bundle();
				args.putLong("User", user);
				// Stored with putSerializable, so the Photo must be serializable.
				args.putSerializable("Photo", object);
				df.setArguments(args);
				return df;
	}

	 public static Fragment newInstance(long uid, Video object, User compain) {
				L_S_FragmentComunication df = new L_S_FragmentComunication();
				df.compan = compain;
				Bundle args = new Bundle();
				args.putLong("User", uid);
				args.putSerializable("Video", object);
				df.setArguments(args);
				return df;
	}
	 public static Fragment newInstance(long uid, Audio object, User compain) {
				L_S_FragmentComunication df = new L_S_FragmentComunication();
				df.compan = compain;
				Bundle args = new Bundle();
				args.putLong("User", uid);
				args.putSerializable("Audio", object);
				df.setArguments(args);
				return df;
	}
	 
	 public static Fragment newInstance(long uid, WallMessage newsItem, User compain) {
				L_S_FragmentComunication df = new L_S_FragmentComunication();
				df.compan = compain;
				Bundle args = new Bundle();
				args.putLong("User", uid);
				// The wall message is stored under "Wall", not under a key named after its
				// parameter.
				args.putSerializable("Wall", newsItem);
				df.setArguments(args);
				return df;
	}
	 
	 public static Fragment newInstance(long uid, Document object, User compain) {
				L_S_FragmentComunication df = new L_S_FragmentComunication();
				df.compan = compain;
				Bundle args = new Bundle();
				args.putLong("User", uid);
				args.putSerializable("doc", object);
				df.setArguments(args);
				return df;
	 }

	 public static Fragment newInstance(long uid, ArrayList<Long> object, User compain) {
				L_S_FragmentComunication df = new L_S_FragmentComunication();
				df.compan = compain;
				Bundle args = new Bundle();
				args.putLong("User", uid);
				// An ArrayList is serializable, so the list of message IDs goes into the bundle as
				// one entry.
				args.putSerializable("ArrayMessages", object);
				df.setArguments(args);
				return df;
	 }
}
