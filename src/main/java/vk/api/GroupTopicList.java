/*
 * Parses a page of community topics together with the profiles of their authors. Each topic is
 * given the group id passed in, whatever its own JSON said.
 */
package vk.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupTopicList
{
    public ArrayList<GroupTopic> TopicList = new ArrayList<GroupTopic>();
    public ArrayList<User> AU = new ArrayList<User>();

    /**
     * Reads {items, profiles}; each topic is of the group gid.
     */
    public static GroupTopicList parse(JSONObject response, long gid) throws JSONException
    {
        GroupTopicList list = new GroupTopicList();
        JSONArray items = response.optJSONArray("items");
        // A missing "items" array yields no topics, but the profiles are still read.
        for (int i = 0; items != null && i < items.length(); i++)
        {
            GroupTopic t = GroupTopic.parse(items.getJSONObject(i));
            // The caller's gid replaces the one parsed from the item, and -5 and 5 both give 5.
            t.gid = Math.abs(gid);
            list.TopicList.add(t);
        }
        list.AU = User.parseUsers(response.optJSONArray("profiles"));
        return list;
    }
}
