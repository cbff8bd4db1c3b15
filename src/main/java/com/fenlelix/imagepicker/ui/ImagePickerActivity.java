/*
 * Shows every image path the media store returns, newest first, as a grid of thumbnails and lets
 * the user toggle each one on and off. The lists paths and picked are shared by the adapter, the
 * grid's click listener and the done button. A tap adds or removes a path in picked and redraws
 * the grid, whose check mark reads picked. Done turns picked, in tap order, into file Uris under
 * TAG_IMAGE_URI, while cancel returns RESULT_CANCELED with no data.
 */
package com.fenlelix.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.androidquery.AQuery;
import com.fenlelix.imagepicker.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Lets the user pick one or more images of the device's gallery. The result carries them as
 * file:// Uris in the TAG_IMAGE_URI Parcelable array, in the order they were picked.
 */
public class ImagePickerActivity extends Activity {

    /**
     * Filled once in onCreate, and a grid position indexes straight into it.
     */
    private final ArrayList<String> paths = new ArrayList<String>();
    /**
     * Selected paths in the order they were first tapped; toggling keeps each path in it at most
     * once.
     */
    private final ArrayList<String> picked = new ArrayList<String>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only the DATA column, the file path, is read, with the most recently added first; a null
        // cursor leaves the grid empty.
        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (c != null) {
            while (c.moveToNext())
                paths.add(c.getString(0));
            // Everything is copied into paths first, so the cursor is not needed after this.
            c.close();
        }

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public Object getItem(int position) {
                return paths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The grid hands back recycled views, so a view is inflated only when none is
                // offered, and both the image and the mark are rebound for this position every
                // time.
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.grid_item_gallery_thumbnail, parent, false);
                AQuery aq = new AQuery(convertView);
                // Loads the file as the thumbnail, with 200 as AQuery's target width.
                aq.id(R.id.thumbnail_image).image(new File(paths.get(position)), 200);
                // The mark follows picked, so after notifyDataSetChanged every visible cell shows
                // the current selection; contains is a linear scan of picked.
                aq.id(R.id.selected_photo).getView().setVisibility(picked.contains(paths.get(position)) ? View.VISIBLE : View.GONE);
                return convertView;
            }
        };
        GridView grid = (GridView) findViewById(R.id.gallery_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = paths.get(position);
                // remove returns true when the path was already picked, which makes a second tap
                // unselect it; otherwise it is appended. For example, tapping A, then B, then A
                // leaves [B].
                if (!picked.remove(path))
                    picked.add(path);
                // Redraws the visible cells so their marks match picked.
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.action_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.action_btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Uris follow picked's order; with nothing picked the array is empty and the
                // result is still RESULT_OK.
                Parcelable[] uris = new Parcelable[picked.size()];
                for (int i = 0; i < uris.length; i++)
                    uris[i] = Uri.fromFile(new File(picked.get(i)));
                setResult(RESULT_OK, new Intent().putExtra("TAG_IMAGE_URI", uris));
                finish();
            }
        });
    }
}
