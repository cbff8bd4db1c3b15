/*
 * Adapts a wall feed of WallMessage items to list rows. The constructor copies the feed's items
 * and builds user and group lookup maps, and getView fills each card through NewsReplacer using
 * those maps. Row actions feed back into the adapter: the head menu's delete callback calls
 * remove, which drops the item locally and starts a background delete request, and the like
 * listener toggles the item's like state and count before refreshing. notifyDataSetChanged clears
 * the animate flag for two seconds after each refresh. The getUsers thread can rebuild both maps
 * from the API and refreshes the list on the UI thread when done.
 */
package com.sydatec.vk.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.fragmenst.FragmentSingleWallItem;
import com.sydatec.vk.gui.NewsReplacer;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Group;
import vk.api.KException;
import vk.api.User;
import vk.api.WallFeed;
import vk.api.WallMessage;
import vk.interfac.WallNews;

@TargetApi(11)
public class WallAdapter extends BaseAdapter {

    /**
     * The adapter's own copy of the feed's messages; positions given to getView and remove index
     * into this list.
     */
    ArrayList<WallMessage> _items = null;

    Activity _activity = null;
    /**
     * Groups keyed by gid. Both maps are replaced as a whole by setUserAndGroups and getUsers
     * rather than changed in place.
     */
    Map<Long, Group> MapGroup = new HashMap<Long, Group>();
    /**
     * Owner id of the wall being shown; delete negates it when isGroup is set.
     */
    Long RootID = 0L;
    Map<Long, User> MapUser = new HashMap<Long, User>();
    /**
     * Row layout resource. When null, rows use a pooled view or the default card layout, and
     * full-read clicks open the single post; when set, full-read clicks do nothing.
     */
    Integer customView = null;
    public Group CG;
    /**
     * Pool of prepared row views that getView hands out before inflating; each one is removed from
     * the pool once used.
     */
    private ArrayList<View> views = new ArrayList<View>();

    public void setCustomView(int id) {
        customView = id;

    }

    public void setViews(ArrayList<View> views) {
        this.views = views;
    }

    public ArrayList<View> getViews() {
        return views;
    }

    @Override
    public void notifyDataSetChanged() {
        // animate stays false during a refresh and is set back to true 2000 ms later. new
        // Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the UI thread.
        animate = false;
        super.notifyDataSetChanged();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animate = true;
            }
        }, 2000);
    }


    /**
     * Marks the wall as a group wall: the admin flag goes to the head menu, the group goes to
     * comment clicks, and delete sends the negated owner id.
     */
    public void setIsAdmin(Group group) {
        isGroupAdmin = group.is_admin;
        isGroup = true;
        CG = group;
    }


    String empty = "";
    private LayoutInflater _inflater = null;
    public boolean isGroupAdmin = false;

    public void emptyText(String string) {
        empty = string;

    }


    public boolean isGroup = false;

    /**
     * If the feed has no prebuilt maps, they are built from its profile and group lists. Otherwise
     * they are copied, so later changes to the adapter's maps leave the feed's maps untouched.
     */
    public WallAdapter(FragmentActivity a, WallFeed mainWall, long userid) {

        _items = new ArrayList<WallMessage>(mainWall.items);
        _activity = a;
        empty = _activity.getString(R.string.load_wall_empty);
        RootID = userid;
        _inflater = LayoutInflater.from(a);

        if (mainWall.mapGroup.size() == 0 && mainWall.mapUser.size() == 0) {
            setUserAndGroups(mainWall.profiles, mainWall.groups);
        } else {
            MapUser = new HashMap<Long, User>(mainWall.mapUser);
            MapGroup = new HashMap<Long, Group>(mainWall.mapGroup);

        }


    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        // A convertView that carries a tag is not reused. Views are taken from the custom layout
        // first, then from the pool, then from the default card layout.
        if (vi == null || vi.getTag() != null) {


            if (customView == null)

            {
                if (views.size() == 0)
                    vi = _inflater.inflate(R.layout.llay_news_card, null);
                else {
                    vi = views.get(0);
                    views.remove(0);
                }
            } else
                vi = _inflater.inflate(customView, null);


        }

        AQuery aq = new AQuery(vi);
        final WallMessage newsItem = _items.get(position);

        NewsReplacer.placeHead(_activity, aq, MapUser, MapGroup, newsItem);
        NewsReplacer.placeTagAttachText(_activity, aq, newsItem, true);
        // The delete callback captures this row's position, so remove drops the item at that
        // index.
        NewsReplacer.setHeadMenu(_activity, aq, newsItem, this, isGroupAdmin, RootID, MapUser, MapGroup, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(position);
            }
        });
        // Each listener is given this row's message. fullReadClick also receives the maps as they
        // are at bind time.
        NewsReplacer.placeBottom(_activity, aq, newsItem, new likeClick(newsItem, newsItem.GetSourceId()), new NewsAdapter.NewsCommentClick(newsItem, CG), new fullReadClick(newsItem, MapUser, MapGroup));

        return vi;
    }


    private void findAllTextView(View v) {

        // Walks the view tree recursively and applies the stored text appearance pref to each
        // TextView. Nothing changes when the pref is absent. The argument is cast to ViewGroup, so
        // it must be a ViewGroup.
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {

            View a = ((ViewGroup) v).getChildAt(i);
            if (a instanceof ViewGroup)
                findAllTextView(a);
            else if (a instanceof TextView) {
                if (Settings.getIntFromPref(_activity, "WALL_TEXTSIZE_APP") != null) {
                    ((TextView) a).setTextAppearance(_activity, Settings.getIntFromPref(_activity, "WALL_TEXTSIZE_APP"));
                }
            }
        }
    }


    /**
     * Replaces the whole list with the new feed's items rather than appending, and rebuilds both
     * maps. It returns false and changes nothing when the adapter currently holds no items.
     */
    public boolean addWallMessage(WallFeed wM) {

        if (_items == null || _items.size() == 0)
            return false;


        _items.clear();
        _items.addAll(wM.items);
        setUserAndGroups(wM.profiles, wM.groups);

        return true;


    }


    public void remove(int pos) {
        // The message is taken for the server delete before the local removal, so the index shift
        // from _items.remove cannot affect which post is deleted.
        delete(_items.get(pos));
        _items.remove(pos);
        notifyDataSetChanged();
    }

    private void delete(final WallMessage wallMessage) {

        // Runs on a daemon thread. Failures are only printed, and the item stays removed from the
        // list either way.
        final Thread TH = new Thread() {
            @Override
            public void run() {
                try {


                    long RootId = RootID;
                    // For example, RootID 42 on a group wall sends owner id -42.
                    if (isGroup)
                        RootId = -RootId;
                    ManagerAPI.api(_activity).deleteWallPost(RootId, wallMessage.id);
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

    }


    boolean nonLike = false;

    public void nonLike() {
        nonLike = true;
    }

    /**
     * Builds new maps on every call; if an id appears twice, the later entry wins.
     */
    public void setUserAndGroups(ArrayList<User> users, ArrayList<Group> groups) {


        MapUser = new HashMap<Long, User>();
        MapGroup = new HashMap<Long, Group>();

        for (int i = 0; i < users.size(); i++) {
            MapUser.put(users.get(i).uid, users.get(i));

        }

        for (int i = 0; i < groups.size(); i++) {
            MapGroup.put(groups.get(i).gid, groups.get(i));
        }

    }

    Boolean animate = true;

    private class likeClick implements View.OnClickListener {

        long fromId;
        WallMessage Item;


        public likeClick(WallMessage newsItem, final long from_id) {
            // The owner sent with like and unlike requests comes from the item's to_id.
            fromId = newsItem.to_id;
            Item = newsItem;
        }

        @Override
        public void onClick(View v) {
            // The local state flips right after the request is sent, and the count moves by one,
            // so the row redraws at once through notifyDataSetChanged.
            if (Item.user_like) {
                ActivityMainScreen.disslikeThis(fromId, Item.id, "post");
                Item.user_like = false;
                Item.like_count--;


            } else {
                ActivityMainScreen.likeThis(fromId, Item.id, "post");
                Item.user_like = true;
                Item.like_count++;
            }
            notifyDataSetChanged();
        }

    }

    Runnable notifyTask = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    /**
     * The constructor collects the distinct from_id and copy_owner_id values of the given
     * messages; run then fetches their profiles and groups.
     */
    private class getUsers extends Thread {


        ArrayList<String> User = null;
        ArrayList<String> Groups = null;

        public getUsers(ArrayList<WallMessage> _items) {
            super();

            this.setDaemon(true);
            User = new ArrayList<String>();
            Groups = new ArrayList<String>();


            ArrayList<Long> UserAndGroups = new ArrayList<Long>();

            for (int i = 0; i < _items.size(); i++) {

                if (!UserAndGroups.contains(_items.get(i).from_id))
                    UserAndGroups.add(_items.get(i).from_id);
                if (!UserAndGroups.contains(_items.get(i).copy_owner_id))
                    UserAndGroups.add(_items.get(i).copy_owner_id);


            }


            for (int i = 0; i < UserAndGroups.size(); i++) {

                // Positive ids are users, negative ids are groups by absolute value, and zero is
                // skipped. For example, from_id 5 and copy_owner_id -7 give User ["5"] and Groups
                // ["7"].
                if (UserAndGroups.get(i) != 0) {
                    if (UserAndGroups.get(i) > 0)
                        User.add("" + String.valueOf(UserAndGroups.get(i)));
                    else
                        Groups.add("" + Math.abs(UserAndGroups.get(i)));

                }

            }


        }


        @Override
        public void run() {

            ArrayList<User> UA = new ArrayList<User>();
            ArrayList<Group> G = new ArrayList<Group>();

            try {
                if (User.size() != 0) {
                    UA = new ArrayList<User>(ManagerAPI.api(_activity).getProfiles(User, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50", null));
                }

                if (Groups.size() != 0) {
                    G = new ArrayList<Group>(ManagerAPI.api(_activity).getGroups(Groups, null, "place,wiki_page,city,country,description,start_date,finish_date,site"));
                }

                // The maps are replaced only after both requests return, so an IO or JSON failure
                // leaves the previous maps in place.
                MapUser = new HashMap<Long, User>();
                MapGroup = new HashMap<Long, Group>();


                for (int i = 0; i < UA.size(); i++) {
                    MapUser.put(UA.get(i).uid, UA.get(i));
                }

                for (int i = 0; i < G.size(); i++) {
                    MapGroup.put(G.get(i).gid, G.get(i));
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (KException e) {
                // On KException, waits 200 ms and repeats both requests once. If the retry also
                // fails, the maps are left as they are.
                try {
                    sleep(200);
                    if (User.size() != 0) {
                        UA = new ArrayList<User>(ManagerAPI.api(_activity).getProfiles(User, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50", null));
                    }

                    if (Groups.size() != 0) {
                        G = new ArrayList<Group>(ManagerAPI.api(_activity).getGroups(Groups, null, "place,wiki_page,city,country,description,start_date,finish_date,site"));
                    }

                    MapUser = new HashMap<Long, User>();
                    MapGroup = new HashMap<Long, Group>();


                    for (int i = 0; i < UA.size(); i++) {
                        MapUser.put(UA.get(i).uid, UA.get(i));
                    }

                    for (int i = 0; i < G.size(); i++) {
                        MapGroup.put(G.get(i).gid, G.get(i));
                    }

                } catch (Exception e1) {
                    e.printStackTrace();
                }
                e.printStackTrace();
            }

            // The refresh is posted to the UI thread, and it runs whether or not the requests
            // succeeded.
            _activity.runOnUiThread(notifyTask);

        }

    }

    /**
     * Keeps the maps it was constructed with, so a later replacement of the adapter's map fields
     * does not affect listeners that already exist.
     */
    public class fullReadClick implements View.OnClickListener {
        WallNews newsItem;
        Map<Long, User> mapUser;
        Map<Long, Group> mapGroup;

        public fullReadClick(WallNews newsItem, Map<Long, User> mapUser, Map<Long, Group> mapGroup) {

            this.newsItem = newsItem;
            this.mapUser = mapUser;
            this.mapGroup = mapGroup;
        }

        @Override
        public void onClick(View v) {
            if (customView == null)
                ActivityMainScreen.openFragmentCustom(FragmentSingleWallItem.newInstance(newsItem, mapUser, mapGroup));


        }

    }
}
