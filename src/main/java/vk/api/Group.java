/*
 * Parses a community from JSON. Optional flags and rights are boxed types, so "absent" stays null
 * and differs from false or 0. parseGroups turns an array of such objects into a list.
 */
package vk.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Serializable
{
    private static final long serialVersionUID = 1L;
    public long gid;
    public String name;
    public String photo;
    public String photo_medium;
    public String photo_big;
    public String type;
    public String status;
    public String description;
    public Boolean is_admin;
    public boolean is_closed;
    public Long city;
    public String cityString;
    public int mem_count;
    public Integer can_post;
    public Integer can_create_topic;
    public int albums;
    public int audios;
    public int docs;
    public int photos;
    public int topics;
    public int videos;

    public static Group parse(JSONObject o) throws JSONException
    {
        Group g = new Group();
        // The id is stored as a positive number, so an id of -42 becomes 42. When "id" exists it
        // must be numeric, or getLong throws.
        g.gid = Math.abs(o.has("id") ? o.getLong("id") : o.optLong("gid"));
        g.name = Api.unescape(o.optString("name", null));
        g.photo = o.optString("photo_50", null);
        g.photo_medium = o.optString("photo_100", null);
        g.photo_big = o.optString("photo_200", null);
        g.type = o.optString("type", null);
        // Null when the key is missing, so the caller can tell "no status" from an empty one.
        g.status = o.has("status") ? Api.unescape(o.optString("status")) : null;
        g.description = o.has("description") ? Api.unescape(o.optString("description")) : null;
        // is_admin is left null when the server says nothing about it.
        if (o.has("is_admin"))
            g.is_admin = o.optInt("is_admin") == 1;
        // Any nonzero value counts as closed.
        g.is_closed = o.optInt("is_closed") != 0;
        JSONObject city = o.optJSONObject("city");
        // Only the city's numeric id is kept. cityString is not filled here.
        if (city != null)
            g.city = city.optLong("id");
        g.mem_count = o.optInt("members_count");
        // Null when absent, so a missing right is not read as "cannot post".
        if (o.has("can_post"))
            g.can_post = o.optInt("can_post");
        if (o.has("can_create_topic"))
            g.can_create_topic = o.optInt("can_create_topic");
        // Without a "counters" object, all six counts stay 0.
        JSONObject counters = o.optJSONObject("counters");
        if (counters != null)
        {
            g.albums = counters.optInt("albums");
            g.audios = counters.optInt("audios");
            g.docs = counters.optInt("docs");
            g.photos = counters.optInt("photos");
            g.topics = counters.optInt("topics");
            g.videos = counters.optInt("videos");
        }
        return g;
    }

    /**
     * A null array gives an empty list, and any entry that is not an object is skipped.
     */
    public static ArrayList<Group> parseGroups(JSONArray array) throws JSONException
    {
        ArrayList<Group> groups = new ArrayList<Group>();
        if (array == null)
            return groups;
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject o = array.optJSONObject(i);
            if (o != null)
                groups.add(parse(o));
        }
        return groups;
    }
}
