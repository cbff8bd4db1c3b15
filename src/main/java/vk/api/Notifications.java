/*
 * Holds a notifications response: the notification list, the user profiles and groups it refers
 * to, the paging values new_offset and new_from, and last_viewed.
 */
package vk.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications implements Serializable
{
	private static final long serialVersionUID = 1L;
	public ArrayList<Notification> notifications;
    public ArrayList<User> profiles;
    public ArrayList<Group> groups;
    public Long last_viewed;
    public Integer new_offset;
    public String new_from;

    public Notifications()
    {
    	notifications = new ArrayList<Notification>();
    	profiles = new ArrayList<User>();
    	groups = new ArrayList<Group>();
    }

    /**
     * A null response yields empty lists and null paging fields. Profiles, groups and
     * notifications are parsed only when items is present, and a missing profiles or groups array
     * keeps the empty list. last_viewed and new_offset default to 0 through optLong and optInt,
     * while new_from defaults to null.
     */
    public static Notifications parse(JSONObject response) throws JSONException
    {
        Notifications full_notifications = new Notifications();
        full_notifications.notifications = new ArrayList<Notification>();

        if (response!=null)
        {
        	
            JSONArray array = response.optJSONArray("items");
            JSONArray profiles_array = response.optJSONArray("profiles");
            JSONArray groups_array = response.optJSONArray("groups");
            full_notifications.last_viewed = response.optLong("last_viewed");
            full_notifications.new_offset = response.optInt("new_offset");
            full_notifications.new_from = response.optString("new_from",null);
            if (array!=null)
            {
            	if (profiles_array!=null)
            	{
            		full_notifications.profiles = User.parseUsers(profiles_array);
            	}
            	if (groups_array!=null)
            	{
            		full_notifications.groups = Group.parseGroups(groups_array);
            	}
                full_notifications.notifications = Notification.parseNotifications(array);
            }
        }

        return full_notifications;
    }
}
