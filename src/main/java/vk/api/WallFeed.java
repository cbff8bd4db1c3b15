/*
 * Holds one wall page: its posts, the users and groups they refer to, lookup maps by id, the
 * current user or group, and three counters that start at -1.
 */
package vk.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WallFeed
{
    public ArrayList<User> profiles;
    public ArrayList<Group> groups;
    public ArrayList<WallMessage> items;
    public Map<Long, User> mapUser;
    public Map<Long, Group> mapGroup;
    public User current ;
    public Group gcurrent ;
    public int state;
    public int request;
    public int invitation;

    /**
     * items and both maps start empty, while profiles and groups are left null until filled.
     */
    public WallFeed()
    {
        items = new ArrayList<WallMessage>();
        mapUser = new HashMap<Long, User>();
        mapGroup = new HashMap<Long, Group>();
        state=-1;
        request=-1;
        invitation=-1;
    }
}
