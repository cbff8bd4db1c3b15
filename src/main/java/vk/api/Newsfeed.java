/*
 * Parses one page of the news feed or of feed comments. Items go through NewsItem.parse with the
 * is_comments flag. The profiles and groups of the page are kept both as lists and as maps keyed
 * by id. It also reads the offset and the cursor for the next page.
 */
package vk.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Newsfeed implements Serializable
{
    private static final long serialVersionUID = 1L;
    public ArrayList<NewsItem> items = new ArrayList<NewsItem>();
    public ArrayList<User> profiles = new ArrayList<User>();
    public ArrayList<Group> groups = new ArrayList<Group>();
    public Map<Long, User> mapUser = new HashMap<Long, User>();
    public Map<Long, Group> mapGroup = new HashMap<Long, Group>();
    public int news_offset;
    public String news_from;

    /**
     * Reads {items, profiles, groups, new_offset, next_from}; groups are keyed by their
     * positive id.
     */
    public static Newsfeed parse(JSONObject response, boolean is_comments) throws JSONException
    {
        Newsfeed feed = new Newsfeed();
        JSONArray items = response.optJSONArray("items");
        // A missing "items" array gives an empty feed, but the profiles and groups are still read.
        for (int i = 0; items != null && i < items.length(); i++)
            feed.items.add(NewsItem.parse(items.getJSONObject(i), is_comments));
        feed.profiles = User.parseUsers(response.optJSONArray("profiles"));
        feed.groups = Group.parseGroups(response.optJSONArray("groups"));
        for (User u : feed.profiles)
            feed.mapUser.put(u.uid, u);
        // Group.parse already makes gid positive, so a source of -42 is found under key 42.
        for (Group g : feed.groups)
            feed.mapGroup.put(g.gid, g);
        // Read from "new_offset"; 0 when absent.
        feed.news_offset = response.optInt("new_offset");
        // "next_from" is preferred, then "new_from", then null.
        feed.news_from = response.optString("next_from", response.optString("new_from", null));
        return feed;
    }
}
