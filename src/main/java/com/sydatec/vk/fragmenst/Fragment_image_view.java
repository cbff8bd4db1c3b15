/*
 * Shows a swipeable full-screen gallery of Photo objects in a ViewPager, with an overlay of
 * controls for the selected photo: position counter, likes, comments, tags, share and a menu.
 * onCreateView picks a bundle, builds a SamplePagerAdapter over MainArray and binds the overlay
 * for the starting index through itemDo. Each page change calls itemDo again, which reads
 * MainArray.get(GlobalPos) and rewires every button for that photo. KnowArray must run before the
 * view is created so the adapter has a list; it then refreshes the photos from the API and swaps
 * them into the adapter. Network work (likes, tags, friends, copying, refresh) runs on daemon
 * threads, and any UI change is posted back through runOnUiThread.
 */
package com.sydatec.vk.fragmenst;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.sydatec.vk.adapters.ImagePage;
import com.sydatec.vk.adapters.UserTagAdapter;
import com.sydatec.vk.adapters.user_list_adapter;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.fragmentsL.L_S_FragmentComment;
import com.sydatec.vk.lib.HackyViewPager;
import com.sydatec.vk.lib.lib;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import org.json.JSONException;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import vk.api.Group;
import vk.api.KException;
import vk.api.Photo;
import vk.api.PhotoTag;
import vk.api.User;

public class Fragment_image_view extends Fragment {

    /**
     * Photos being browsed, indexed by GlobalPos. The adapter keeps its own copy, so reassigning
     * this field changes the pages only after replacePhotos (through KnowArray or updateArray).
     */
    ArrayList<Photo> MainArray;
    /**
     * Static, so one value is shared by every instance of this fragment. itemDo writes it on each
     * page change, resetting it to 0 when the requested position is past the end of MainArray.
     */
    static int GlobalPos = 0;
    HackyViewPager pg;
    AQuery aq;
    /**
     * Set through canSeeComment. When false, itemDo hides the comment button whatever the photo's
     * comments_count is.
     */
    boolean canComment = true;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Bundle priority: saved state when it holds "index", then the fragment arguments, then
        // the activity's intent extras. newInstance stores only "index", so when the fragment
        // arguments are used "array" is absent and MainArray must already have been set.
        Bundle args;
        if (savedInstanceState != null && savedInstanceState.containsKey("index")) {
            args = savedInstanceState;
        } else if (getArguments() != null) {
            args = getArguments();
        } else {
            args = getActivity().getIntent().getExtras();
        }

        GlobalPos = args.getInt("index");
        // a recreated screen gets its photos back from the saved state
        if (MainArray == null)
            MainArray = (ArrayList<Photo>) args.getSerializable("array");

        View vi = inflater.inflate(R.layout.fragment_image_view, container, false);
        aq = new AQuery(vi);
        pg = (HackyViewPager) vi.findViewById(R.id.iPager);
        // Passing true as the first argument makes the pager draw its pages in reverse order while
        // ZoomOutPageTransformer scales and fades them.
        pg.setPageTransformer(true, new ZoomOutPageTransformer());

        // MainArray must be set through KnowArray or the saved state, because the adapter copies
        // it here.
        pg.setAdapter(new SamplePagerAdapter(MainArray, getActivity(),pg));

        // The listener is registered after this call, so it is not notified for the starting
        // position; itemDo(GlobalPos) below binds the overlay for it instead.
        pg.setCurrentItem(GlobalPos, true);
        pg.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every settled swipe rebinds the overlay and clears the tag cache for the new
                // photo.
                itemDo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Binds the overlay once for the starting page, since the initial setCurrentItem ran
        // before any page listener existed.
        itemDo(GlobalPos);

        return vi;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both keys are read back by onCreateView. Saving the list lets a recreated fragment
        // rebuild its pages without another KnowArray call.
        outState.putInt("index", GlobalPos);
        outState.putSerializable("array", MainArray);
    }

    /**
     * Opens the comment screen for the photo at GlobalPos in place of the flexLay content. The
     * back stack entry lets Back return to the gallery.
     */
    public void openComenst(){

        L_S_FragmentComment cf = L_S_FragmentComment.newInstance(MainArray.get(GlobalPos));
        // The group goes through a static field of the comment fragment, set before the
        // transaction commits so the new fragment can read it.
        L_S_FragmentComment.CG = CG;

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fTrans = fm.beginTransaction();
        fTrans.replace(R.id.flexLay, cf, "image");
        fTrans.addToBackStack(null);
        fTrans.commit();
    }
    /**
     * Stores only the start index. The caller still has to supply the photos through KnowArray
     * before the view is created, because onCreateView reads "array" only from a saved-state
     * bundle.
     */
    public static Fragment_image_view newInstance(int index) {
        Fragment_image_view f = new Fragment_image_view();

        Bundle args = new Bundle();
        args.putInt("index", index);

        f.setArguments(args);

        return f;
    }
    /**
     * Must be called before the view binds a page; itemDo reads the flag each time it rebinds.
     */
    public void canSeeComment(boolean the_c){
        canComment = the_c;
    }
    /**
     * Copies the list synchronously so onCreateView has pages to show. It then asks the API for
     * fresh copies of the same photos on a daemon thread. A non-empty result replaces both
     * MainArray and the adapter's list and rebinds the overlay. A null or empty result keeps the
     * first copy, and any exception is printed and dropped.
     */
    public void KnowArray(ArrayList<Photo> the_array){


        MainArray = new ArrayList<Photo>(the_array);
        Thread TH = new Thread(){
            @Override
            public void run() {
                try {
                    // Builds a comma-separated id list. For example, owner 5 pid 10 without a key
                    // and owner 7 pid 3 with key k give "5_10,7_3_k".
                    String photos = "";
                    for (int i = 0; i <MainArray.size() ; i++) {
                        photos+= MainArray.get(i).owner_id+"_"+MainArray.get(i).pid;
                        // The access key suffix is added only when the key is non-null and
                        // non-empty.
                        if(MainArray.get(i).access_key != null && MainArray.get(i).access_key.length() != 0){
                            photos+= "_"+MainArray.get(i).access_key;
                        }
                        // The separator is skipped after the last entry, so there is no trailing
                        // comma.
                        if(i != MainArray.size()-1){
                            photos+= ",";
                        }
                    }
                    // Blocking network call on this background thread.
                    final ArrayList<Photo> AP = ManagerAPI.api(getActivity()).getPhotosById(photos);

                    if(AP != null && AP.size() != 0){
                        // MainArray is replaced before the attachment check, so a fragment whose
                        // view is created later still builds its adapter from the refreshed list.
                        MainArray = new ArrayList<Photo>(AP);
                        if(getActivity() == null)return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // read on the UI thread, after onCreateView has set pg
                                final SamplePagerAdapter SPA = pg == null ? null : (SamplePagerAdapter) pg.getAdapter();
                                // No adapter means the view does not exist yet. Then only
                                // MainArray holds the update, and onCreateView will pick it up.
                                if(SPA == null)return;
                                SPA.replacePhotos(AP);
                                // Rebinds the overlay so refreshed counts and like state for the
                                // current photo appear.
                                itemDo(GlobalPos);
                            }
                        });
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.run();
            }
        };
        TH.setDaemon(true);
        TH.start();

    }
    /**
     * Shows a friend picker dialog right away with a loading indicator, then loads the friend list
     * on a daemon thread. Tapping a friend opens communicationFragment with that user and the
     * photo in place of flexLay, adds a back stack entry and closes the dialog.
     */
    public void SendingToFriend(final Photo photo){
        final Dialog dialog = lib.GetRightDialog(getActivity(), true, 320);
        dialog.setContentView(R.layout.dialog_albums_pick);

        View vi = dialog.findViewById(R.id.root);
        final AQuery aq = new AQuery(vi);

        final View loadView = dialog.findViewById(R.id.dialog_albums_loadindic);
        // The loading indicator stays visible and the title bar hidden until the friend list
        // arrives. If the request fails or returns null, the dialog stays in this state.
        loadView.setVisibility(View.VISIBLE);
        final View titleView  = dialog.findViewById(R.id.dialog_album_title_lay);
        titleView.setVisibility(View.GONE);

        final ListView AList = (ListView) dialog.findViewById(R.id.dialog_album_list);

        ImageButton Search = (ImageButton) dialog.findViewById(R.id.pick_search);
        Search.setVisibility(View.VISIBLE);
        final Button chatCreate = (Button) dialog.findViewById(R.id.chat_creator);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_album_title);

        title.setText(getString(R.string.home_panel_friends));


        TextView load_title = (TextView) dialog.findViewById(R.id.picker_title);
        load_title.setText(getString(R.string.friends_loading));

        Thread TH = new Thread(){
            @Override
            public void run() {
                try {
                    final ArrayList<User> AU = ManagerAPI.api(getActivity()).getFriends(0L,null,null);
                    if(AU != null){
                        if(getActivity() == null)return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final user_list_adapter ula = new user_list_adapter(getActivity(), AU, chatCreate);
                                ula.DissableListners();
                                AList.setAdapter(ula);
                                loadView.setVisibility(View.GONE);
                                // Search wiring waits until now because its handlers need the
                                // adapter and the full friend list to restore from.
                                ShowSearchFriendDialog(aq, Search, ula, AU);
                                titleView.setVisibility(View.VISIBLE);

                                AList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                                        // Both the user id and the User object are taken from the
                                        // adapter's getArray() at the clicked position, not from
                                        // AU.
                                        Fragment cf = communicationFragment.newInstance(ula.getArray().get(position).uid,photo, ula.getArray().get(position));

                                        FragmentManager fm = getActivity().getSupportFragmentManager();
                                        FragmentTransaction fTrans = fm.beginTransaction();
                                        fTrans.replace(R.id.flexLay, cf, "image");
                                        fTrans.addToBackStack(null);
                                        fTrans.commit();
                                        dialog.dismiss();
                                    }
                                });

                            }
                            // Switches the dialog between its title bar and a search bar.
                            // Non-empty text submitted from the keyboard or the search icon calls
                            // ula.search. Empty text, or the cancel icon, restores the full list
                            // through SetAdapterForUpdate(users) and goes back to the title bar.
                            private void ShowSearchFriendDialog(final AQuery aq, ImageButton search, final user_list_adapter ula, final ArrayList<User> users) {


                                ImageView cancel = (ImageView) aq.id(R.id.searching_cancel).getView();
                                // Both icons are theme drawables tinted with the theme's
                                // head_text_color.
                                cancel.setImageDrawable(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_delete), R.attr.head_text_color));

                                ImageView ok = (ImageView) aq.id(R.id.searching_button).getView();
                                ok.setImageDrawable(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(),R.attr.ic_search), R.attr.head_text_color));

                                cancel.setVisibility(View.VISIBLE);
                                EditText text_to_search = aq.id(R.id.searching_edit).getEditText();

                                text_to_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                    @Override
                                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                        // Accepts the keyboard's search or done action, or a
                                        // hardware Enter key-down event.
                                        if (actionId == EditorInfo.IME_ACTION_SEARCH
                                                || actionId == EditorInfo.IME_ACTION_DONE

                                                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                                            String forSearch = aq.id(R.id.searching_edit).getText().toString();
                                            if( forSearch != null && forSearch.length() != 0){

                                                ula.search(forSearch);

                                            } else {

                                                ula.SetAdapterForUpdate(users);
                                                aq.id(R.id.dialog_album_title_lay).visible();
                                                aq.id(R.id.pick_search).visible();
                                                aq.id(R.id.dialog_searching_lay).gone();

                                            }
                                            // Returning true consumes the action, so the editor
                                            // does no further handling of it.
                                            return true;
                                        }

                                        return false;
                                    }
                                });
                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        ula.SetAdapterForUpdate(users);
                                        aq.id(R.id.dialog_album_title_lay).visible();
                                        aq.id(R.id.pick_search).visible();
                                        aq.id(R.id.dialog_searching_lay).gone();
                                    }
                                });
                                aq.id(R.id.searching_button).clicked(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String forSearch = aq.id(R.id.searching_edit).getText().toString();
                                        if( forSearch != null && forSearch.length() != 0){

                                            ula.search(forSearch);

                                        } else {

                                            ula.SetAdapterForUpdate(users);
                                            aq.id(R.id.dialog_album_title_lay).visible();
                                            aq.id(R.id.pick_search).visible();
                                            aq.id(R.id.dialog_searching_lay).gone();

                                        }
                                    }
                                });
                                // This button only reveals the search bar. Searching itself starts
                                // from the edit field or the searching_button icon.
                                search.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        aq.id(R.id.dialog_album_title_lay).gone();
                                        aq.id(R.id.pick_search).gone();
                                        aq.id(R.id.dialog_searching_lay).visible();

                                    }
                                });

                            }
                        });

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

                super.run();
            }
        };
        TH.setDaemon(true);
        TH.start();
        // The dialog appears before the friend request finishes; the thread fills it in when
        // results arrive.
        dialog.show();
    }
    /**
     * Popup with three actions on the photo at GlobalPos. save_to_album calls photosCopy on a
     * daemon thread and then shows a toast. copy_link puts a link built from owner_id and pid on
     * the clipboard. photo_save opens the download dialog for the URL given by
     * lib.getMostMaximalPhoto. Every item click returns true.
     */
    private void showPopupMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(),v);
        popupMenu.getMenuInflater().inflate(R.menu.photo_actions,popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.save_to_album:



                        Thread TH = new Thread(){
                            @Override
                            public void run() {

                                try {
                                    if(getActivity() != null){

                                        // GlobalPos is read when the thread runs, not when the
                                        // menu item was tapped.
                                        final Photo p = MainArray.get(GlobalPos);

                                        ManagerAPI.api(getActivity()).photosCopy(p.owner_id,p.pid,p.access_key);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(),"Фотография сохранена в альбом \"Сохраненные фотографии\"",Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        TH.setDaemon(true);
                        TH.start();


                        break;
                    case R.id.copy_link:
                        // The toast is shown before the clip is written.
                        Toast.makeText(getActivity(), "Ссылка на фото скопированна",Toast.LENGTH_LONG).show();

                        ClipboardManager clipboard = (ClipboardManager)
                                getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);

                        // The link is built only from owner_id and pid; access_key is not
                        // included.
                        String link = "http://vk.com/photo"+MainArray.get(GlobalPos).owner_id+"_"+MainArray.get(GlobalPos).pid;


                        ClipData clip = ClipData.newPlainText("Message", link);
                        clipboard.setPrimaryClip(clip);


                        break;
                    case R.id.photo_save:

                        lib.OpenDialogDownload(getActivity(), lib.getMostMaximalPhoto(MainArray.get(GlobalPos)), true, null);


                        break;

                }
                return true;
            }
        });

        popupMenu.show();

    }


    /**
     * Static nested adapter, so it holds no reference to the fragment and works only on its own
     * photoList copy. Each page is a view tagged with its position string, and the view object
     * itself is the page key. RectMap stores one baseline display rectangle per position for zoom
     * detection.
     */
    static class SamplePagerAdapter extends PagerAdapter {
        ArrayList<Photo> photoList;
        Activity activity;
        /**
         * Filled on a page's first matrix change with a non-zero height. destroyItem and
         * replacePhotos leave it as it is, so baselines stay tied to positions.
         */
        Map<Integer, RectF> RectMap;
        HackyViewPager pager;
        public SamplePagerAdapter(ArrayList<Photo> mainArray, FragmentActivity activity,HackyViewPager pager) {

            // Copy, so later changes to the caller's list do not change getCount until
            // replacePhotos.
            photoList = new ArrayList<Photo>(mainArray);
            this.activity = activity;
            this.pager = pager;
            RectMap = new HashMap<Integer, RectF>();
        }

        @Override
        public int getCount() {
            return photoList.size();
        }

        @Override
        public void notifyDataSetChanged() {

            // PagerAdapter's own refresh does not rebuild pages that already exist, so this loop
            // reloads the image of every live child. It finds each child's photo through the
            // position tag set in instantiateItem and uses a cached bitmap when one exists;
            // otherwise it loads from the URL with the progress view and a fade-in.
            for (int i = 0; i <pager.getChildCount() ; i++) {
                View vi = pager.getChildAt(i);
                if(vi != null){
                    AQuery aq = new AQuery(vi);
                    int GlobalP = Integer.parseInt(vi.getTag().toString());
                    Bitmap b = aq.getCachedImage(lib.getMaximalPhoto(photoList.get(GlobalP), activity));
                    if(b == null){
                        aq.id(R.id.photo_view).progress(R.id.photo_progress).image(lib.getMaximalPhoto(photoList.get(GlobalP), activity), true, true, 0, 0, null, R.anim.fadein);
                    } else {
                        aq.id(R.id.photo_view).progress(R.id.photo_progress).image(b);
                    }

                }
            }


            // Called after the reloads so the pager also picks up any change in count.
            super.notifyDataSetChanged();
        }



        /**
         * Inflates one page, tags it with its position and attaches the zoom listener. It then
         * loads the photo image, from cache when available, and adds the page to the container.
         */
        @Override
        public View instantiateItem(ViewGroup container, final int position) {


            // Creating a page re-enables swiping, which clears any lock left by a zoomed page.
            pager.setEnable(true);

            final View vi = LayoutInflater.from(activity).inflate(R.layout.xml_photo_view_with_progress,null);
            // The position is stored as text, for example "3", and notifyDataSetChanged parses it
            // back with Integer.parseInt.
            vi.setTag(""+position);

            PhotoView photoView = (PhotoView) vi.findViewById(R.id.photo_view);
            // The inner PhotoView gets a separate tag: "tag" followed by the photo's pid.
            photoView.setTag("tag"+photoList.get(position).pid);
            photoView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {

                @Override
                public void onMatrixChanged(RectF rect) {
                    // Zoom detection: the first rectangle seen for this position becomes the
                    // baseline, and later ones are compared by height. Zooming in makes the
                    // displayed rectangle taller, so the ratio falls. With a baseline height of
                    // 1000, a current height of 1600 gives 0.625, below 0.7, so swiping locks and
                    // the overlay fades out. A height of 1200 gives about 0.83, so swiping unlocks
                    // and the overlay returns.
                    if(rect.height() != 0){

                        RectF scale;
                        if(RectMap.containsKey(position)){
                            scale = RectMap.get(position);
                            Log.v("scale", "getFromMap");
                        } else {
                            scale = new RectF(rect);
                            RectMap.put(position, scale);
                            Log.v("scale","set scale");

                        }
                        Float ScalerH = scale.height()/rect.height();
                        Float ScalerW = scale.width()/rect.width();
                        Log.v("scale",ScalerH+" = "+scale.height()+"/"+rect.height());


                        // AQuery over the activity finds the overlay bars in the activity layout
                        // rather than in this page's view.
                        AQuery aq = new AQuery(activity);
                        if(ScalerH < 0.7f){
                            pager.setEnable(false);

                            // The visibility checks keep the fade animations from restarting on
                            // every matrix change while the state stays the same.
                            if(aq.id(R.id.z_top_lay).getView().getVisibility() == View.VISIBLE){

                                aq.id(R.id.z_bot_lay).gone().animate(R.anim.fadeout);
                                aq.id(R.id.z_top_lay).gone().animate(R.anim.fadeout);
                            }
                        } else {
                            pager.setEnable(true);
                            if(aq.id(R.id.z_top_lay).getView().getVisibility() == View.GONE){
                                aq.id(R.id.z_bot_lay).visible().animate(R.anim.fadein);
                                aq.id(R.id.z_top_lay).visible().animate(R.anim.fadein);
                            }
                        }
                    }

                }
            });



                    AQuery aq = new AQuery(vi);


                    Bitmap b = aq.getCachedImage(lib.getMaximalPhoto(photoList.get(position), activity));
                    if(b == null){
                        aq.id(R.id.photo_view).progress(R.id.photo_progress).image(lib.getMaximalPhoto(photoList.get(position), activity), true, true, 0, 0, null, R.anim.fadein);
                    } else {
                        aq.id(R.id.photo_view).progress(R.id.photo_progress).image(b);
                    }


            // Each page fills the pager in both directions.
            container.addView(vi, ViewPager.LayoutParams.FILL_PARENT, ViewPager.LayoutParams.FILL_PARENT);
            return vi;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes only the view.
            container.removeView((View) object);
        }




        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the view itself, so identity comparison is enough.
            return view == o;
        }


        /**
         * Replaces the pages' source list with a copy and reloads every live page through the
         * overridden notifyDataSetChanged.
         */
        public void replacePhotos(ArrayList<Photo> photos) {
            photoList = new ArrayList<Photo>(photos);
            notifyDataSetChanged();
        }
    }
    /**
     * Tags and profiles loaded for the current page's tag dialog. itemDo clears both on every page
     * change, and the tag button's UI callback fills them.
     */
    ArrayList<PhotoTag> Tags = null;
    ArrayList<User> AU = null;
    /**
     * Group handed to the comment fragment by openComenst; set through setGroup.
     */
    public Group CG = null;

    /**
     * Center dialog listing the cached Tags and AU through UserTagAdapter. The adapter also
     * receives the photo and the dialog itself.
     */
    private void CreateDialogTag(final Photo current) {
        Dialog dialog = lib.GetCenterDialog(getActivity(),true, 320);
        dialog.setContentView(R.layout.dialog_albums_pick);
        View vi = dialog.findViewById(R.id.root);
        AQuery aq = new AQuery(vi);
        aq.id(R.id.dialog_album_title).text(R.string.tags_users);
        ListView list = (ListView) vi.findViewById(R.id.dialog_album_list);
        list.setAdapter(new UserTagAdapter(getActivity(), Tags, AU,current,dialog));
        dialog.show();
    }
    /**
     * Binds the overlay to one photo. It clears the tag cache, sets GlobalPos, draws the tag,
     * like, comment and counter controls, and rewires every button to act on that photo.
     */
    protected void itemDo(int pos) {
        Tags = null;
        AU = null;
        GlobalPos = pos;
        // An out-of-range position restarts at the first photo. With 5 photos, pos 7 becomes 0.
        if(pos >= MainArray.size())GlobalPos = 0;
        final Photo current = MainArray.get(GlobalPos);

        Drawable share = lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_share), R.attr.icon_color_wall);

        Drawable menu = lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_menu), R.attr.icon_color_wall);
        Drawable friend = lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(),R.attr.ic_mark_users), R.attr.icon_color_wall);

        aq.id(R.id.z_menu).image(menu);
        aq.id(R.id.z_share).image(share);

        // Each compound drawable is cleared before the new one is set; the like and comment
        // buttons below follow the same pattern.
        aq.id(R.id.z_friend).getButton().setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        aq.id(R.id.z_friend).getButton().setCompoundDrawablesWithIntrinsicBounds(null,null,friend,null);
        // A photo with no tags hides the tag button; otherwise the button shows the tag count.
        if(current.tags == 0)
        {
            aq.id(R.id.z_friend_lay).gone();
        } else {
            aq.id(R.id.z_friend_lay).visible();
            aq.id(R.id.z_friend).text(""+current.tags);

        }


        // The counter is 1-based: GlobalPos 0 of 5 photos is formatted with 1 and 5.
        aq.id(R.id.z_top_text).text(String.format(getString(R.string.photo_from), GlobalPos + 1, MainArray.size())).animate(R.anim.fadein);
        // The like button is redrawn only when both user_likes and like_count are known. A zero
        // count shows empty text instead of "0".
        if(current.user_likes != null && current.like_count != null){

            aq.id(R.id.z_photo_like).getButton().setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);

            aq.id(R.id.z_photo_like).getButton().setCompoundDrawablesWithIntrinsicBounds(null,null, lib.getLikeDraw(getActivity(), current.user_likes, current.like_count),null);
            aq.id(R.id.z_photo_like).text((current.like_count == 0)? "" :  ""+current.like_count).animate(R.anim.fadein);
            aq.id(R.id.z_photo_like).visible();
        }
        // Captured so the click handlers act on the photo and position that were bound here, even
        // after GlobalPos moves on.
        final Photo shown = current;
        final int shownPos = GlobalPos;
        // Only a null like_count hides the button here; a null user_likes alone leaves it as the
        // previous photo left it.
        if(current.like_count == null){
            aq.id(R.id.z_photo_like).gone();

        }
        if(current.comments_count == null){
            aq.id(R.id.z_photo_comment).gone();
        }

        // Opens the tag dialog straight from the cache when it is filled. Otherwise it shows a
        // progress dialog and loads the tags and tagged profiles on a daemon thread.
        aq.id(R.id.z_friend).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final ProgressDialog pd = new ProgressDialog(getActivity());
                pd.setIndeterminate(true);
                pd.setTitle(R.string.please_wait);
                pd.setCanceledOnTouchOutside(false);


                // Reloads the images of the live pages before the request starts.
                SamplePagerAdapter spa = (SamplePagerAdapter) pg.getAdapter();

                spa.notifyDataSetChanged();

                Thread th = new Thread(){
                    @Override
                    public void run() {
                        try {
                            // owner_id is stored as text and parsed to a long. Each tag
                            // contributes both its uid and its placer_id to the profile request,
                            // so one user can appear more than once in the id list.
                            final ArrayList<PhotoTag> tags = ManagerAPI.api(getActivity()).getPhotoTagsById(current.pid,Long.parseLong(current.owner_id));
                            ArrayList<String> au= new ArrayList<>();
                            for (int i = 0; i <tags.size() ; i++) {

                                au.add(""+tags.get(i).uid);
                                au.add(""+tags.get(i).placer_id);

                             }

                            final ArrayList<User> users = ManagerAPI.api(getActivity()).getProfiles(au, null, "");
                            // The progress dialog is dismissed before the attachment check, so it
                            // closes even when the fragment has been detached.
                            pd.dismiss();
                            if(getActivity() == null)return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A result that arrives after the user has swiped to another
                                    // page is dropped, so it is never cached for the wrong photo.
                                    if(GlobalPos != shownPos)return;
                                    Tags = tags;
                                    AU = users;
                                    CreateDialogTag(shown);
                                }
                            });


                        } catch (Exception e) {
                            // On failure nothing is cached, so the next tap sends the requests
                            // again.
                            pd.dismiss();
                            e.printStackTrace();
                        }


                        super.run();
                    }
                };
                th.setDaemon(true);

                // Once the tags and profiles of this page have been loaded, the dialog opens again
                // without a new request.
                if(Tags != null && AU != null){

                    CreateDialogTag(shown);
                } else {

                    pd.show();
                    th.start();
                }
            }
        });
        aq.id(R.id.z_menu).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is anchored to the tapped menu button.
                showPopupMenu(v);
            }
        });
        aq.id(R.id.z_share).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always shares the photo bound to this overlay, not whatever GlobalPos holds when
                // the tap happens.
                SendingToFriend(shown);
            }
        });


        // Optimistic like toggle: it flips user_likes, redraws the icon and adjusts the count at
        // once, then sends deleteLike or addLike on a daemon thread. Request errors are only
        // printed and the local state is not reverted. A liked photo with 4 likes becomes unliked
        // with 3; an unliked photo with 0 becomes liked with 1.
        aq.id(R.id.z_photo_like).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(shown != null && shown.user_likes != null){
                    if(shown.user_likes == true){
                        // In this branch user_likes was true, so it becomes false. In the matching
                        // line of the else branch it becomes true.
                        shown.user_likes = (shown.user_likes)? false : true;
                        aq.id(R.id.z_photo_like).getButton().setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                        aq.id(R.id.z_photo_like).getButton().setCompoundDrawablesWithIntrinsicBounds(null,null, lib.getLikeDraw(getActivity(), current.user_likes, current.like_count),null);
                        if(shown.like_count != null){
                            shown.like_count--;
                            // Dropping to zero shows empty text rather than "0".
                            aq.id(R.id.z_photo_like).text((shown.like_count == 0)? "" :  ""+shown.like_count).animate(R.anim.fadein);
                        }
                        Thread THH = new Thread(){
                            @Override
                            public void run() {
                                try {
                                    // A non-numeric owner_id ends in a caught
                                    // NumberFormatException, and no request is sent.
                                    if(getActivity() != null)   ManagerAPI.api(getActivity()).deleteLike(Long.parseLong(shown.owner_id), shown.pid,  "photo");


                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (KException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        THH.setDaemon(true);
                        THH.start();
                    } else {
                        shown.user_likes = (shown.user_likes)? false : true;
                        aq.id(R.id.z_photo_like).getButton().setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                        aq.id(R.id.z_photo_like).getButton().setCompoundDrawablesWithIntrinsicBounds(null,null, lib.getLikeDraw(getActivity(), current.user_likes, current.like_count),null);

                        if(shown.like_count != null){
                            shown.like_count++;
                            aq.id(R.id.z_photo_like).text((shown.like_count == 0)? "" :  ""+shown.like_count).animate(R.anim.fadein);
                        }
                        Thread THH = new Thread(){
                            @Override
                            public void run() {
                                try {
                                    // Adds the like for the same owner and pid that the delete
                                    // branch uses.
                                    if(getActivity() != null) ManagerAPI.api(getActivity()).addLike(Long.parseLong(shown.owner_id), shown.pid, "photo", "", "");


                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (KException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        THH.setDaemon(true);
                        THH.start();
                    }

                }


            }
        });
        // A long press opens lib.whoLike only when the count is non-zero. Returning false for zero
        // leaves the long press unconsumed.
        aq.id(R.id.z_photo_like).longClicked(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                boolean result = false;
                if(shown.like_count == 0){
                    result = false;
                } else {
                    lib.whoLike(getActivity(), shown);
                    result = true;
                }
                return result;
            }
        });

        // The comment button shows only when comments are allowed and the photo has a known
        // comment count.
        if(canComment){
            if(current.comments_count != null){
                aq.id(R.id.z_photo_comment).visible();


            } else {
                aq.id(R.id.z_photo_comment).gone();
            }
        } else {
            aq.id(R.id.z_photo_comment).gone();
        }
        // The listener is attached even while the button is hidden; it only fires once itemDo
        // shows the button.
        aq.id(R.id.z_photo_comment).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openComenst();
            }
        });
        // Zero comments get the empty icon and no text; any other count gets the filled icon and
        // the number.
        if(current.comments_count != null){

            Drawable comm;

            if(current.comments_count == 0){
                comm = lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(),R.attr.button_comment_empty), R.attr.icon_color_wall);

            } else {
                comm = lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(),R.attr.button_comment_on), R.attr.icon_color_wall);


            }
            aq.id(R.id.z_photo_comment).getButton().setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
            aq.id(R.id.z_photo_comment).getButton().setCompoundDrawablesWithIntrinsicBounds(null,null,comm,null);
            aq.id(R.id.z_photo_comment).text((current.comments_count == 0)? "" :  ""+current.comments_count).animate(R.anim.fadein);
        }


    }

    /**
     * Reads the index from the fragment arguments, not from GlobalPos, so it reports the starting
     * index. Arguments must have been set, as newInstance does.
     */
    public  int getShownIndex(){

        return getArguments().getInt("index", 0);
    }
    /**
     * Rebinds the overlay, then moves the pager. If the pager's current page changes,
     * onPageSelected runs itemDo again for the same position. Needs the view to exist.
     */
    public void setImage(int pos){
        itemDo(pos);

        if(MainArray != null){

            ViewPager pg = (ViewPager) getView().findViewById(R.id.iPager);
            pg.setCurrentItem(pos);

        }
    }

    /**
     * Toggles both overlay bars together, choosing the direction from the top bar's visibility.
     */
    public void showOptions(){

        if(aq.id(R.id.z_top_lay).getView().getVisibility() == View.GONE){

            aq.id(R.id.z_top_lay).animate(R.anim.fadein).visible();
            aq.id(R.id.z_bot_lay).animate(R.anim.fadein).visible();
        } else {
            aq.id(R.id.z_top_lay).animate(R.anim.fadeout).gone();
            aq.id(R.id.z_bot_lay).animate(R.anim.fadeout).gone();
        }
    }
    /**
     * Pushes the current MainArray into the adapter. Does nothing before the view or its adapter
     * exists.
     */
    public void updateArray(){

        if(getView() != null){

            ViewPager pg = (ViewPager) getView().findViewById(R.id.iPager);
            SamplePagerAdapter ip = (SamplePagerAdapter) pg.getAdapter();
            if(ip != null){
                ip.replacePhotos(MainArray);
            }
        }
    }
    /**
     * Page transformer that shrinks and fades pages as they slide. Within one page width of the
     * center, a page scales between MIN_SCALE and 1 and its alpha maps linearly from MIN_ALPHA to
     * 1. At position 0.1, scale is max(0.85, 0.9) = 0.9 and alpha is 0.5 + (0.05 / 0.15) × 0.5 ≈
     * 0.67. At 0.5 or further, scale stays 0.85 and alpha 0.5.
     */
    public class ZoomOutPageTransformer   implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Margins measure how much the page shrank on each side; they are used to pull the
                // scaled page toward the center.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    // A page left of center moves right and one right of center moves left. With
                    // width 1080, height 1920 and scale 0.9, horzMargin is 54 and vertMargin 96,
                    // giving a shift of 54 − 48 = 6 pixels.
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view. setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA+(((scaleFactor - MIN_SCALE) / (1 - MIN_SCALE)) * (1 - MIN_ALPHA)));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha( 0);
            }
        }
    }

    /**
     * Stores the group that openComenst later passes to the comment fragment through its static CG
     * field.
     */
    public void setGroup(Group group) {

        this.CG = group;
    }
}
