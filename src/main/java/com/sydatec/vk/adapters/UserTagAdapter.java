/*
 * Shows the people tagged on a photo, one row per tag, with the tagged user's avatar, name and tag
 * time. The constructor indexes the users by uid so that each row can find the user for its tag.
 * Tapping the avatar asks for confirmation, then hands that user to ActivityMainScreen through a
 * static field and finishes this activity and any open PhotoActivity. Tapping the show-on-image
 * control finds the PhotoView for photo p in the current layout, replaces its picture with one
 * from lib.makeTagPhoto marking the tag rectangle, and dismisses dial.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;
import com.sydatec.vk.miro.PhotoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import uk.co.senab.photoview.PhotoView;

import vk.api.Photo;
import vk.api.PhotoTag;
import vk.api.User;

public class UserTagAdapter extends BaseAdapter{

	Activity _Activity;
	ArrayList<PhotoTag> Tags;
	/**
	 * Keyed by uid. If aU holds two users with the same uid, the later one replaces the earlier.
	 */
	Map<Long, User> UserMap;
	LayoutInflater _Inflater;
	Photo p;
	Dialog dial;
	public UserTagAdapter(Activity pickerAct, ArrayList<PhotoTag> TagArr, ArrayList<User> aU, Photo photo, Dialog D) {
		_Activity = pickerAct;
		// Copied, so later changes to the caller's list do not change the row count.
		Tags = new ArrayList<PhotoTag>(TagArr);
		UserMap = new HashMap<Long, User>();
		for (int i=0; i<aU.size(); i++)
			UserMap.put(aU.get(i).uid, aU.get(i));
		_Inflater = LayoutInflater.from(_Activity);
		p = photo;
		dial = D;
	}

	@Override
	public int getCount() {
		return Tags.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
        // A recycled row is reused as is; only a new row is inflated.
        if(convertView==null)
            vi = _Inflater.inflate(R.layout.adapter_user_tags, null);

        AQuery aq = new AQuery(vi);
        final PhotoTag tag = Tags.get(position);
        // A bitmap already in the AQuery cache is set at once. Otherwise the avatar URL is loaded
        // with the memory and file cache flags on and a fade-in animation.
        Bitmap b = aq.getCachedImage(lib.getPhotoFromUser(UserMap.get(tag.uid)));
        if (b == null) aq.id(R.id.tags_ava).image(lib.getPhotoFromUser(UserMap.get(tag.uid)), true, true, 0, 0, null, R.anim.fadein);
        else aq.id(R.id.tags_ava).image(b);
        aq.id(R.id.tags_ava).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String q = _Activity.getResources().getString(R.string.go_to_user_accept);
				lib.showSimpleDialogCancelOK(_Activity, q, new Runnable() {
					@Override
					public void run() {
						ActivityMainScreen screen = ActivityMainScreen._instance;
						// The chosen user is stored in a static field before the activities are
						// finished, so it survives them.
						ActivityMainScreen.ONRESUMEOPEN = UserMap.get(tag.uid);
						_Activity.finish();
			            // Cleared after finishing so that the static field does not keep the
			            // finished activity.
			            if (PhotoActivity._PhotoActivity != null) {
			            	PhotoActivity._PhotoActivity.finish();
			            	PhotoActivity._PhotoActivity = null;
			            }
					}
				});
			}
		});
        aq.id(R.id.tags_username).text(lib.getNameFromUser(UserMap.get(tag.uid)));
        aq.id(R.id.tags_when_tag).text(lib.getDataFrom(_Activity, tag.date, true));
        aq.id(R.id.tags_show_on_image).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View lay = _Activity.findViewById(R.id.photo_view_lay);
				// Views are matched by the tag "tag" plus the photo id, so pid 42 looks for
				// "tag42".
				View view = lay.findViewWithTag("tag"+p.pid);
				if (view != null)
				if (view.getClass().equals(uk.co.senab.photoview.PhotoView.class)) {
					PhotoView PView = (PhotoView) view;
					AQuery pq = new AQuery(view);
					Drawable d = PView.getDrawable();
					Bitmap b = drawableToBitmap(d);
					if (b != null) {
						// Tag coordinates are percentages and are scaled to fractions: x = 25
						// becomes 0.25. The dialog closes only when a bitmap was obtained.
						pq.image(lib.makeTagPhoto(b, tag.x/100.0, tag.y/100.0, tag.x2/100.0, tag.y2/100.0));
						dial.dismiss();
						
					}
				}
			}
		});
		return vi;
	}
	
    /**
     * A BitmapDrawable gives back its own bitmap. Any other drawable is drawn into a new ARGB_8888
     * bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

}
