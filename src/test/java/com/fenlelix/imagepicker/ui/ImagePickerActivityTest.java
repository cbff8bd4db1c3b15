/*
 * Checks in Robolectric that the image picker lists the gallery's images and returns the picked
 * ones as file URIs in the order tapped. A fake provider under the media authority serves three
 * image paths. The test taps grid cells, one of them twice, presses done, and reads the activity's
 * result code and intent.
 */
package com.fenlelix.imagepicker.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.GridView;

import com.fenlelix.imagepicker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerActivityTest {

    /** The device's gallery: three images, newest first. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the URI, selection and order and always gives the same three rows. Each row
         * holds one value, so the picker's projection must name exactly one column, or
         * MatrixCursor.addRow throws.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{"/sdcard/DCIM/c.jpg"});
            c.addRow(new Object[]{"/sdcard/DCIM/b.jpg"});
            c.addRow(new Object[]{"/sdcard/DCIM/a.jpg"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void twoPickedImagesComeBackAsFileUris() {
        Robolectric.buildContentProvider(Gallery.class).create("media");
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.gallery_grid);
        assertEquals(3, grid.getAdapter().getCount());

        // Rows are newest first, so position 2 is a.jpg and 1 is b.jpg. Position 0, c.jpg, is
        // tapped twice, picked then unpicked, leaving two picks in tap order: a.jpg, then b.jpg.
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 0, 0);
        picker.findViewById(R.id.action_btn_done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        Parcelable[] uris = result.getParcelableArrayExtra("TAG_IMAGE_URI");
        assertEquals(2, uris.length);
        assertEquals(Uri.parse("file:///sdcard/DCIM/a.jpg"), uris[0]);
        assertEquals("/sdcard/DCIM/b.jpg", ((Uri) uris[1]).getPath());
    }
}
