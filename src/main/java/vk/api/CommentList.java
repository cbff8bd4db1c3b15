/*
 * Parses a page of comments together with the users and groups they mention. Those users and
 * groups are keyed by id so the screen can find each author.
 */
package vk.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentList
{
    public ArrayList<Comment> comments = new ArrayList<Comment>();
    public int count;
    public Map<Long, User> userMap = new HashMap<Long, User>();
    public Map<Long, Group> groupMap = new HashMap<Long, Group>();

    /**
     * Reads {count, items, profiles, groups}.
     */
    public static CommentList parse(JSONObject response) throws JSONException
    {
        CommentList list = new CommentList();
        // Taken as the server sends it, so it need not equal comments.size().
        list.count = response.optInt("count");
        JSONArray items = response.optJSONArray("items");
        if (items != null)
            for (int i = 0; i < items.length(); i++)
                list.comments.add(Comment.parse(items.getJSONObject(i)));
        // If an id repeats, the later profile replaces the earlier one in the map. A null
        // "profiles" array adds nothing.
        for (User u : User.parseUsers(response.optJSONArray("profiles")))
            list.userMap.put(u.uid, u);
        for (Group g : Group.parseGroups(response.optJSONArray("groups")))
            list.groupMap.put(g.gid, g);
        return list;
    }
}
