/*
 * STAND-IN part of the server replacement (see ApiServer): the API methods that vk.api.Api
 * calls, each computed from the data in memory. What one call adds, changes or deletes is what
 * later calls return. Bad input gets the server's error shape.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.ApiServer.ApiError;

class Methods
{
    interface Method
    {
        Object call(Params p) throws JSONException;
    }

    /** A request's parameters. */
    static class Params
    {
        final Map<String, String> map;

        Params(Map<String, String> map)
        {
            this.map = map;
        }

        String str(String key)
        {
            String v = map.get(key);
            return v == null || v.length() == 0 ? null : v;
        }

        String req(String key)
        {
            String v = str(key);
            if (v == null)
                throw new ApiError(100, "One of the parameters specified was missing or invalid: " + key + " is missing");
            return v;
        }

        long lng(String key, long def)
        {
            String v = str(key);
            try
            {
                return v == null ? def : Long.parseLong(v);
            }
            catch (NumberFormatException e)
            {
                throw new ApiError(100, "One of the parameters specified was missing or invalid: " + key + " not integer");
            }
        }

        long reqLng(String key)
        {
            req(key);
            return lng(key, 0);
        }

        List<Long> ids(String key)
        {
            List<Long> list = new ArrayList<Long>();
            String v = str(key);
            if (v != null)
                for (String s : v.split(","))
                    if (s.trim().length() > 0)
                        list.add(Long.parseLong(s.trim()));
            return list;
        }
    }

    private static final long CHAT = 2000000000L;
    private final ApiServer server;
    private final JSONObject d;
    /** The user the current request acts as: its token's user. */
    long me;
    private final Map<String, Method> methods = new HashMap<String, Method>();
    private final List<JSONArray> events = new ArrayList<JSONArray>();
    private long ts;
    private long lastViewed;
    private final String pollKey = Long.toHexString(System.nanoTime());

    Methods(ApiServer server) throws JSONException
    {
        this.server = server;
        this.d = server.data;
        this.me = server.me;
        this.ts = d.optLong("ts", 1);
        users();
        friends();
        wall();
        newsfeed();
        messages();
        photos();
        video();
        audio();
        groups();
        other();
    }

    Object call(String name, Params p) throws JSONException
    {
        Method m = methods.get(name);
        if (m == null)
            throw new ApiError(3, "Unknown method passed");
        return m.call(p);
    }

    /** The user whose long poll key this is, or 0. */
    long pollUser(String key)
    {
        return key != null && key.startsWith(pollKey + "u") ? Long.parseLong(key.substring(pollKey.length() + 1)) : 0;
    }

    /** A user who was offline comes online with a request of their own: their friends' long polls hear it. */
    void cameOnline(long uid) throws JSONException
    {
        JSONObject u = userObj(uid);
        if (u.optInt("online") == 1)
            return;
        u.put("online", 1).put("last_seen", new JSONObject().put("time", now()));
        event(friendsOf(uid), 8, -uid, 0);
    }

    // ---- data helpers

    private JSONArray list(String name) throws JSONException
    {
        if (!d.has(name))
            d.put(name, new JSONArray());
        return d.getJSONArray(name);
    }

    private List<JSONObject> all(String name) throws JSONException
    {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray a = list(name);
        for (int i = 0; i < a.length(); i++)
            out.add(a.getJSONObject(i));
        return out;
    }

    private JSONObject find(String name, String key, long value) throws JSONException
    {
        for (JSONObject o : all(name))
            if (o.optLong(key) == value)
                return o;
        return null;
    }

    private JSONObject item(String name, long owner, long id) throws JSONException
    {
        for (JSONObject o : all(name))
            if (o.optLong("id") == id && o.optLong("owner_id") == owner)
                return o;
        throw new ApiError(100, "One of the parameters specified was missing or invalid: item not found");
    }

    private void remove(String name, JSONObject o) throws JSONException
    {
        JSONArray a = list(name);
        for (int i = 0; i < a.length(); i++)
            if (a.get(i) == o)
            {
                a.remove(i);
                return;
            }
    }

    private long nextId(String name) throws JSONException
    {
        long max = 0;
        for (JSONObject o : all(name))
            max = Math.max(max, o.optLong("id"));
        return max + 1;
    }

    private static long now() throws JSONException
    {
        return System.currentTimeMillis() / 1000;
    }

    private static JSONObject page(List<?> items, long offset, long count) throws JSONException
    {
        JSONArray out = new JSONArray();
        for (long i = Math.max(offset, 0); i < items.size() && out.length() < Math.min(Math.max(count, 0), 1000); i++)
            out.put(items.get((int) i));
        return new JSONObject().put("count", items.size()).put("items", out);
    }

    private static boolean has(JSONArray a, long value) throws JSONException
    {
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.getLong(i) == value)
                return true;
        return false;
    }

    private static JSONObject copy(JSONObject o) throws JSONException
    {
        return new JSONObject(o.toString());
    }

    private static boolean contains(String text, String q) throws JSONException
    {
        return text != null && q != null && text.toLowerCase().contains(q.toLowerCase());
    }

    private static void newestFirst(List<JSONObject> list) throws JSONException
    {
        Collections.sort(list, new Comparator<JSONObject>()
        {
            @Override
            public int compare(JSONObject a, JSONObject b)
            {
                int byDate = Long.compare(b.optLong("date"), a.optLong("date"));
                return byDate != 0 ? byDate : Long.compare(b.optLong("id"), a.optLong("id"));
            }
        });
    }

    // ---- people and communities

    private JSONObject userObj(long id) throws JSONException
    {
        JSONObject u = find("users", "id", id);
        if (u == null)
            throw new ApiError(113, "Invalid user id");
        return u;
    }

    private JSONObject groupObj(long gid) throws JSONException
    {
        JSONObject g = find("groups", "id", Math.abs(gid));
        if (g == null)
            throw new ApiError(125, "Invalid group id");
        return g;
    }

    private Set<Long> friendsOf(long uid) throws JSONException
    {
        Set<Long> out = new HashSet<Long>();
        JSONArray f = list("friends");
        for (int i = 0; i < f.length(); i++)
        {
            JSONArray pair = f.getJSONArray(i);
            if (pair.getLong(0) == uid)
                out.add(pair.getLong(1));
            else if (pair.getLong(1) == uid)
                out.add(pair.getLong(0));
        }
        return out;
    }

    private boolean requested(long from, long to) throws JSONException
    {
        JSONArray r = list("requests");
        for (int i = 0; i < r.length(); i++)
            if (r.getJSONArray(i).getLong(0) == from && r.getJSONArray(i).getLong(1) == to)
                return true;
        return false;
    }

    private void removePair(String name, long a, long b, boolean either) throws JSONException
    {
        JSONArray r = list(name);
        for (int i = r.length() - 1; i >= 0; i--)
        {
            JSONArray pair = r.getJSONArray(i);
            if ((pair.getLong(0) == a && pair.getLong(1) == b) || (either && pair.getLong(0) == b && pair.getLong(1) == a))
                r.remove(i);
        }
    }

    /** role: 0 member, 1 admin; -1 when not a member */
    private int role(long gid, long uid) throws JSONException
    {
        JSONArray m = list("members");
        for (int i = 0; i < m.length(); i++)
        {
            JSONArray e = m.getJSONArray(i);
            if (e.getLong(0) == Math.abs(gid) && e.getLong(1) == uid)
                return e.optInt(2);
        }
        return -1;
    }

    /**
     * The other side of each pair of the list name (members, requests, invites) whose side
     * (0 or 1) is value: e.g. partners("requests", 1, uid) are the users who asked uid.
     */
    private List<Long> partners(String name, int side, long value) throws JSONException
    {
        List<Long> out = new ArrayList<Long>();
        JSONArray pairs = list(name);
        for (int i = 0; i < pairs.length(); i++)
            if (pairs.getJSONArray(i).getLong(side) == value)
                out.add(pairs.getJSONArray(i).getLong(1 - side));
        return out;
    }

    private List<Long> groupsOf(long uid) throws JSONException
    {
        return partners("members", 1, uid);
    }

    private List<Long> membersOf(long gid) throws JSONException
    {
        return partners("members", 0, gid);
    }

    /** The data's videos that show uid. */
    private List<JSONObject> videosWith(long uid) throws JSONException
    {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject v : all("videos"))
        {
            JSONArray users = v.optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++)
                if (users.getLong(i) == uid)
                    out.add(v);
        }
        return out;
    }

    private int countOwned(String name, long owner) throws JSONException
    {
        int n = 0;
        for (JSONObject o : all(name))
            if (o.optLong("owner_id") == owner)
                n++;
        return n;
    }

    private JSONObject user(long id, String fields) throws JSONException
    {
        JSONObject u = copy(userObj(id));
        u.put("can_post", canPostOn(id) ? 1 : 0);
        // Every profile gets can_write_private_message 1 in this stub, whatever that user allows,
        // while the network works this flag out per user from their privacy settings.
        u.put("can_write_private_message", 1);
        if (fields != null && fields.contains("counters"))
        {
            int followers = partners("requests", 1, id).size(), tagged = 0;
            for (JSONObject t : all("tags"))
                if (t.optLong("user_id") == id)
                    tagged++;
            u.put("counters", new JSONObject().put("friends", friendsOf(id).size()).put("followers", followers)
                    .put("groups", groupsOf(id).size()).put("photos", countOwned("photos", id))
                    .put("videos", countOwned("videos", id)).put("audios", countOwned("audios", id))
                    .put("notes", countOwned("notes", id)).put("user_photos", tagged).put("user_videos", videosWith(id).size()));
        }
        if (fields != null && fields.contains("common_count"))
        {
            Set<Long> common = friendsOf(id);
            common.retainAll(friendsOf(me));
            u.put("common_count", common.size());
        }
        return u;
    }

    private JSONArray users(Iterable<Long> ids, String fields) throws JSONException
    {
        JSONArray out = new JSONArray();
        for (Long id : ids)
            out.put(user(id, fields));
        return out;
    }

    private JSONObject group(long gid) throws JSONException
    {
        JSONObject g = copy(groupObj(gid));
        long id = Math.abs(gid);
        int role = role(id, me);
        g.put("is_admin", role == 1 ? 1 : 0).put("is_member", role >= 0 ? 1 : 0);
        g.put("members_count", membersOf(id).size());
        g.put("can_post", role >= 0 ? 1 : 0).put("can_create_topic", role >= 0 ? 1 : 0);
        int topics = 0;
        for (JSONObject t : all("topics"))
            if (t.optLong("group_id") == id)
                topics++;
        g.put("counters", new JSONObject().put("albums", countOwned("albums", -id)).put("audios", countOwned("audios", -id))
                .put("docs", countOwned("docs", -id)).put("photos", countOwned("photos", -id)).put("topics", topics)
                .put("videos", countOwned("videos", -id)));
        return g;
    }

    /** Adds the profiles and groups that the items name in from_id, owner_id or user_id. */
    private JSONObject extended(JSONObject reply, List<JSONObject> items) throws JSONException
    {
        Set<Long> uids = new HashSet<Long>(), gids = new HashSet<Long>();
        List<JSONObject> named = new ArrayList<JSONObject>(items);
        for (JSONObject o : items)
            for (int i = 0; o.optJSONArray("commenters") != null && i < o.getJSONArray("commenters").length(); i++)
                named.add(o.getJSONArray("commenters").getJSONObject(i));
        for (JSONObject o : named)
            for (String k : new String[] {"from_id", "owner_id", "source_id", "user_id", "created_by", "updated_by"})
                if (o.has(k) && o.get(k) instanceof Number)
                {
                    long id = o.getLong(k);
                    if (id > 0 && find("users", "id", id) != null)
                        uids.add(id);
                    else if (id < 0 && find("groups", "id", -id) != null)
                        gids.add(-id);
                }
        reply.put("profiles", users(uids, ""));
        JSONArray groups = new JSONArray();
        for (Long g : gids)
            groups.put(group(g));
        return reply.put("groups", groups);
    }

    private void users() throws JSONException
    {
        methods.put("users.get", p -> {
            List<Long> ids = p.ids("user_ids");
            if (ids.isEmpty())
                ids.add(me);
            return users(ids, p.str("fields"));
        });
        methods.put("users.search", p -> {
            List<JSONObject> found = new ArrayList<JSONObject>();
            long sex = p.lng("sex", 0), from = p.lng("age_from", 0), to = p.lng("age_to", 0);
            int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
            for (JSONObject u : all("users"))
            {
                String name = u.optString("first_name") + " " + u.optString("last_name");
                String[] bdate = u.optString("bdate").split("\\.");
                long age = bdate.length == 3 ? year - Long.parseLong(bdate[2]) : -1;
                JSONObject city = u.optJSONObject("city");
                if ((p.str("q") == null || contains(name, p.str("q")))
                        && (p.lng("online", 0) == 0 || u.optInt("online") == 1)
                        && (p.lng("has_photo", 0) == 0 || u.has("photo_50"))
                        && (sex == 0 || u.optInt("sex") == sex)
                        && (from == 0 || age >= from) && (to == 0 || (age >= 0 && age <= to))
                        && (p.str("hometown") == null || contains(u.optString("home_town"), p.str("hometown"))
                            || (city != null && contains(city.optString("title"), p.str("hometown")))))
                    found.add(user(u.getLong("id"), p.str("fields")));
            }
            return page(found, p.lng("offset", 0), p.lng("count", 20));
        });
        methods.put("users.getFollowers", p -> {
            long uid = p.lng("user_id", me);
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (Long follower : partners("requests", 1, uid))
                out.add(user(follower, p.str("fields")));
            return page(out, p.lng("offset", 0), p.lng("count", 100));
        });
        methods.put("users.getSubscriptions", p -> {
            long uid = p.lng("user_id", me);
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (Long followed : partners("requests", 0, uid))
                if (followed > 0)
                    out.add(user(followed, p.str("fields")).put("type", "profile"));
            for (Long g : groupsOf(uid))
                if (!"group".equals(groupObj(g).optString("type")))
                    out.add(group(g));
            return page(out, p.lng("offset", 0), p.lng("count", 200));
        });
        methods.put("database.getCitiesById", p -> {
            JSONArray out = new JSONArray();
            for (Long id : p.ids("city_ids"))
            {
                JSONObject c = find("cities", "id", id);
                if (c != null)
                    out.put(c);
            }
            return out;
        });
        methods.put("account.getProfileInfo", p -> userObj(me));
        methods.put("account.saveProfileInfo", p -> {
            JSONObject u = userObj(me);
            // a name is never left empty
            for (String k : new String[] {"first_name", "last_name"})
                if (p.map.containsKey(k) && p.map.get(k).trim().isEmpty())
                    throw new ApiError(100, "One of the parameters specified was missing or invalid: " + k);
            for (String k : new String[] {"first_name", "last_name", "maiden_name", "bdate", "home_town"})
                if (p.map.containsKey(k))
                    u.put(k, p.map.get(k));
            for (String k : new String[] {"sex", "relation", "bdate_visibility"})
                if (p.str(k) != null)
                    u.put(k, p.lng(k, 0));
            if (p.str("relation_partner_id") != null)
                u.put("relation_partner", new JSONObject().put("id", p.lng("relation_partner_id", 0)));
            return new JSONObject().put("changed", 1);
        });
        methods.put("account.setOnline", p -> {
            userObj(me).put("online", 1).put("last_seen", new JSONObject().put("time", now()));
            return 1;
        });
        methods.put("status.get", p -> {
            JSONObject u = userObj(p.lng("user_id", me));
            JSONObject s = new JSONObject().put("text", u.optString("status"));
            if (u.has("status_audio"))
                s.put("audio", u.get("status_audio"));
            return s;
        });
        methods.put("status.set", p -> {
            JSONObject u = userObj(me);
            u.put("status", p.map.containsKey("text") ? p.map.get("text") : "");
            u.remove("status_audio");
            if (p.str("audio") != null)
            {
                String[] a = p.str("audio").split("_");
                u.put("status_audio", item("audios", Long.parseLong(a[0]), Long.parseLong(a[1])));
            }
            return 1;
        });
    }

    private void friends() throws JSONException
    {
        methods.put("friends.get", p -> {
            long uid = p.lng("user_id", me);
            List<Long> ids = new ArrayList<Long>(friendsOf(uid));
            Collections.sort(ids);
            if (p.str("fields") == null)
                return page(ids, p.lng("offset", 0), p.lng("count", 5000));
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (Long id : ids)
                out.add(user(id, p.str("fields")));
            return page(out, p.lng("offset", 0), p.lng("count", 5000));
        });
        methods.put("friends.getRequests", p -> {
            return page(partners("requests", 1, me), p.lng("offset", 0), p.lng("count", 100));
        });
        // The filter parameter is ignored, so friends of friends are always suggested, while the
        // network lets the caller choose among mutual, contacts and mutual_contacts suggestions.
        methods.put("friends.getSuggestions", p -> {
            Set<Long> mine = friendsOf(me);
            Set<Long> seen = new HashSet<Long>();
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (Long f : mine)
                for (Long ff : friendsOf(f))
                    if (ff != me && !mine.contains(ff) && seen.add(ff))
                        out.add(user(ff, p.str("fields")));
            return page(out, p.lng("offset", 0), p.lng("count", 500));
        });
        methods.put("friends.areFriends", p -> {
            JSONArray out = new JSONArray();
            for (Long id : p.ids("user_ids"))
            {
                int status = friendsOf(me).contains(id) ? 3 : requested(me, id) ? 1 : requested(id, me) ? 2 : 0;
                out.put(new JSONObject().put("user_id", id).put("friend_status", status));
            }
            return out;
        });
        methods.put("friends.add", p -> {
            long uid = p.reqLng("user_id");
            userObj(uid);
            if (friendsOf(me).contains(uid))
                throw new ApiError(174, "Cannot add this user to friends as they are already in your friend list");
            if (requested(uid, me))
            {
                removePair("requests", uid, me, false);
                list("friends").put(new JSONArray().put(me).put(uid));
                return 2;
            }
            if (!requested(me, uid))
                list("requests").put(new JSONArray().put(me).put(uid));
            // A repeated request to the same user returns 1 again in this stub, while the network
            // answers 4 when a request is sent a second time.
            return 1;
        });
        methods.put("friends.delete", p -> {
            long uid = p.reqLng("user_id");
            boolean friend = friendsOf(me).contains(uid);
            removePair("friends", me, uid, true);
            removePair("requests", me, uid, true);
            if (friend)
                list("requests").put(new JSONArray().put(uid).put(me));
            // Only success and friend_deleted are returned, while the network also reports
            // out_request_deleted, in_request_deleted and suggestion_deleted.
            return new JSONObject().put("success", 1).put("friend_deleted", friend ? 1 : 0);
        });
    }

    // ---- likes, comments and posts

    private int likes(String type, long owner, long id, boolean mine) throws JSONException
    {
        int n = 0;
        for (JSONObject l : all("likes"))
            if (l.optString("type").equals(type) && l.optLong("owner_id") == owner && l.optLong("item_id") == id
                    && (!mine || l.optLong("user_id") == me))
                n++;
        return n;
    }

    private JSONObject likesObj(String type, long owner, long id) throws JSONException
    {
        return new JSONObject().put("count", likes(type, owner, id, false)).put("user_likes", likes(type, owner, id, true) > 0 ? 1 : 0);
    }

    private List<JSONObject> comments(String type, long owner, long id) throws JSONException
    {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject c : all("comments"))
            if (c.optString("type").equals(type) && c.optLong("owner_id") == owner && c.optLong("item_id") == id)
                out.add(c);
        return out;
    }

    private static String commentLikeType(String type) throws JSONException
    {
        return type.equals("post") ? "comment" : type + "_comment";
    }

    private JSONObject comment(JSONObject c) throws JSONException
    {
        return copy(c).put("likes", likesObj(commentLikeType(c.getString("type")), c.getLong("owner_id"), c.getLong("id")));
    }

    private JSONObject post(JSONObject stored) throws JSONException
    {
        JSONObject p = copy(stored);
        long owner = p.getLong("owner_id"), id = p.getLong("id");
        int reposts = 0;
        boolean mine = false;
        for (JSONObject o : all("posts"))
        {
            JSONArray h = o.optJSONArray("copy_history");
            if (h != null && h.getJSONObject(0).optLong("owner_id") == owner && h.getJSONObject(0).optLong("id") == id)
            {
                reposts++;
                mine |= o.optLong("from_id") == me;
            }
        }
        p.put("post_type", p.has("copy_history") ? "copy" : "post");
        p.put("likes", likesObj("post", owner, id));
        p.put("reposts", new JSONObject().put("count", reposts).put("user_reposted", mine ? 1 : 0));
        p.put("comments", new JSONObject().put("count", comments("post", owner, id).size()).put("can_post", 1));
        // the data may name an attachment as "poll-10_1": it is read as it is now; a post without
        // attachments has no such list, as on the network
        JSONArray a = p.optJSONArray("attachments");
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.get(i) instanceof String)
                a.put(i, attachment(a.getString(i)));
        return p;
    }

    private JSONObject photo(JSONObject stored) throws JSONException
    {
        JSONObject p = copy(stored);
        long owner = p.getLong("owner_id"), id = p.getLong("id");
        int tags = 0;
        for (JSONObject t : all("tags"))
            if (t.optLong("photo_id") == id && t.optLong("owner_id") == owner)
                tags++;
        return p.put("likes", likesObj("photo", owner, id)).put("comments", new JSONObject().put("count", comments("photo", owner, id).size()))
                .put("tags", new JSONObject().put("count", tags));
    }

    private JSONObject video(JSONObject stored) throws JSONException
    {
        JSONObject v = copy(stored);
        long owner = v.getLong("owner_id"), id = v.getLong("id");
        return v.put("likes", likesObj("video", owner, id)).put("comments", comments("video", owner, id).size());
    }

    /** Turns "photo5_10", "video-3_7_key", "doc..", "audio..", "poll..", "note..", "wall.." or a web address into an attachment. */
    private JSONObject attachment(String ref) throws JSONException
    {
        if (ref.startsWith("http://") || ref.startsWith("https://"))
            return new JSONObject().put("type", "link").put("link", new JSONObject().put("url", ref).put("title", ref).put("description", ""));
        String[] kinds = {"photo", "video", "audio", "doc", "poll", "note", "wall"};
        String[] stores = {"photos", "videos", "audios", "docs", "polls", "notes", "posts"};
        for (int k = 0; k < kinds.length; k++)
            if (ref.startsWith(kinds[k]))
            {
                String[] ids = ref.substring(kinds[k].length()).split("_");
                JSONObject o;
                try
                {
                    o = item(stores[k], Long.parseLong(ids[0]), Long.parseLong(ids[1]));
                }
                catch (RuntimeException e)
                {
                    break;
                }
                Object body = k == 0 ? photo(o) : k == 1 ? video(o) : k == 4 ? poll(o) : k == 6 ? post(o) : o;
                return new JSONObject().put("type", kinds[k]).put(kinds[k], body);
            }
        throw new ApiError(100, "One of the parameters specified was missing or invalid: attachments is invalid (" + ref + ")");
    }

    private JSONArray attachments(String refs) throws JSONException
    {
        JSONArray out = new JSONArray();
        if (refs != null)
            for (String r : refs.split(","))
                if (r.trim().length() > 0)
                    out.put(attachment(r.trim()));
        return out;
    }

    private JSONObject sticker(long id) throws JSONException
    {
        for (JSONObject pack : all("stickers"))
        {
            JSONArray ids = pack.getJSONArray("sticker_ids");
            for (int i = 0; i < ids.length(); i++)
                if (ids.getLong(i) == id && pack.optInt("purchased") == 1)
                {
                    String url = pack.optString("base_url", server.base + "stickers/") + id;
                    return new JSONObject().put("type", "sticker").put("sticker", new JSONObject().put("id", id)
                            .put("width", 128).put("height", 128).put("photo_64", url + "_64.png")
                            .put("photo_128", url + "_128.png").put("photo_256", url + "_256.png"));
                }
        }
        throw new ApiError(100, "One of the parameters specified was missing or invalid: this sticker is not available");
    }

    private long addComment(String type, long owner, long item, Params p) throws JSONException
    {
        JSONArray attachments = attachments(p.str("attachments"));
        if (p.lng("sticker_id", 0) != 0)
            attachments.put(sticker(p.lng("sticker_id", 0)));
        String text = p.map.containsKey("message") ? p.map.get("message") : p.map.get("text");
        if ((text == null || text.length() == 0) && attachments.length() == 0)
            throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
        long id = nextId("comments");
        long from = p.lng("from_group", 0) == 1 ? -Math.abs(owner) : me;
        JSONObject c = new JSONObject().put("id", id).put("type", type).put("owner_id", owner).put("item_id", item)
                .put("from_id", from).put("date", now()).put("text", text == null ? "" : text).put("attachments", attachments);
        if (p.lng("reply_to_comment", 0) != 0)
            c.put("reply_to_comment", p.lng("reply_to_comment", 0));
        list("comments").put(c);
        return id;
    }

    private JSONObject commentPage(String type, long owner, long item, Params p) throws JSONException
    {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject c : comments(type, owner, item))
            out.add(comment(c));
        return extended(page(out, p.lng("offset", 0), p.lng("count", 20)), out);
    }

    private void deleteComment(String type, Params p) throws JSONException
    {
        long owner = p.lng("owner_id", me), id = p.reqLng("comment_id");
        if (type.equals("topic"))
            owner = -Math.abs(p.reqLng("group_id"));
        for (JSONObject c : all("comments"))
            if (c.optString("type").equals(type) && c.optLong("owner_id") == owner && c.optLong("id") == id)
            {
                if (c.optLong("from_id") != me && owner != me && role(-owner, me) != 1)
                    throw new ApiError(15, "Access denied");
                remove("comments", c);
                return;
            }
        throw new ApiError(100, "One of the parameters specified was missing or invalid: comment not found");
    }

    /** getComments, createComment and deleteComment of photos or videos. */
    private void commentMethods(String prefix, String type, String store, String idParam)
    {
        methods.put(prefix + ".getComments", p -> commentPage(type, p.lng("owner_id", me), p.reqLng(idParam), p));
        methods.put(prefix + ".createComment", p -> {
            long owner = p.lng("owner_id", me);
            item(store, owner, p.reqLng(idParam));
            return addComment(type, owner, p.lng(idParam, 0), p);
        });
        methods.put(prefix + ".deleteComment", p -> {
            deleteComment(type, p);
            return 1;
        });
    }

    private boolean canPostOn(long owner) throws JSONException
    {
        return owner == me || (owner > 0 ? friendsOf(me).contains(owner) && userObj(owner).optInt("can_post", 1) == 1 : role(-owner, me) >= 0);
    }

    private List<JSONObject> wallOf(long owner, String filter) throws JSONException
    {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : all("posts"))
            if (o.optLong("owner_id") == owner && (filter == null || filter.equals("all")
                    || (filter.equals("owner") && o.optLong("from_id") == owner)
                    || (filter.equals("others") && o.optLong("from_id") != owner)))
                out.add(post(o));
        newestFirst(out);
        return out;
    }

    private void wall() throws JSONException
    {
        methods.put("wall.get", p -> {
            List<JSONObject> posts = wallOf(p.lng("owner_id", me), p.str("filter"));
            JSONObject reply = page(posts, p.lng("offset", 0), p.lng("count", 20));
            return p.lng("extended", 0) == 1 ? extended(reply, posts) : reply;
        });
        methods.put("wall.getById", p -> {
            List<JSONObject> posts = new ArrayList<JSONObject>();
            for (String ref : p.req("posts").split(","))
            {
                String[] ids = ref.trim().split("_");
                posts.add(post(item("posts", Long.parseLong(ids[0]), Long.parseLong(ids[1]))));
            }
            JSONObject reply = new JSONObject().put("items", new JSONArray(posts));
            return p.lng("extended", 0) == 1 ? extended(reply, posts) : posts;
        });
        methods.put("wall.post", p -> {
            long owner = p.lng("owner_id", me);
            if (!canPostOn(owner))
                throw new ApiError(214, "Access to adding post denied");
            JSONArray attachments = attachments(p.str("attachments"));
            String text = p.map.containsKey("message") ? p.map.get("message") : "";
            if (text.length() == 0 && attachments.length() == 0)
                throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
            long id = nextId("posts");
            long from = owner < 0 && p.lng("from_group", 0) == 1 && role(-owner, me) == 1 ? owner : me;
            // A future publish_date becomes the post's date, and the post shows on the wall at
            // once. The network instead keeps such a post back as postponed until that time.
            long date = p.lng("publish_date", 0) > 0 ? p.lng("publish_date", 0) : now();
            list("posts").put(new JSONObject().put("id", id).put("owner_id", owner).put("from_id", from).put("date", date)
                    .put("text", text).put("attachments", attachments).put("friends_only", p.lng("friends_only", 0)));
            return new JSONObject().put("post_id", id);
        });
        methods.put("wall.edit", p -> {
            JSONObject post = item("posts", p.lng("owner_id", me), p.reqLng("post_id"));
            if (post.optLong("from_id") != me)
                throw new ApiError(15, "Access denied");
            post.put("text", p.map.containsKey("message") ? p.map.get("message") : "");
            if (p.map.containsKey("attachments"))
                post.put("attachments", attachments(p.str("attachments")));
            return 1;
        });
        methods.put("wall.delete", p -> {
            long owner = p.lng("owner_id", me);
            JSONObject post = item("posts", owner, p.reqLng("post_id"));
            if (post.optLong("from_id") != me && owner != me && role(-owner, me) != 1)
                throw new ApiError(15, "Access denied");
            remove("posts", post);
            return 1;
        });
        methods.put("wall.repost", p -> {
            String object = p.req("object");
            long owner = p.lng("group_id", 0) != 0 ? -Math.abs(p.lng("group_id", 0)) : me;
            JSONObject post = new JSONObject().put("id", nextId("posts")).put("owner_id", owner).put("from_id", owner)
                    .put("date", now()).put("text", p.map.containsKey("message") ? p.map.get("message") : "");
            if (object.startsWith("wall"))
            {
                JSONObject original = attachment(object).getJSONObject("wall");
                post.put("copy_history", new JSONArray().put(original));
            }
            else
                post.put("attachments", new JSONArray().put(attachment(object)));
            list("posts").put(post);
            return new JSONObject().put("success", 1).put("post_id", post.getLong("id"));
        });
        methods.put("wall.getComments", p -> commentPage("post", p.lng("owner_id", me), p.reqLng("post_id"), p));
        methods.put("wall.addComment", p -> {
            long owner = p.lng("owner_id", me);
            item("posts", owner, p.reqLng("post_id"));
            return new JSONObject().put("comment_id", addComment("post", owner, p.lng("post_id", 0), p));
        });
        methods.put("wall.deleteComment", p -> {
            deleteComment("post", p);
            return 1;
        });
        methods.put("likes.add", p -> {
            String type = p.req("type");
            long owner = p.lng("owner_id", me), id = p.reqLng("item_id");
            if (likes(type, owner, id, true) == 0)
                list("likes").put(new JSONObject().put("type", type).put("owner_id", owner).put("item_id", id).put("user_id", me).put("date", now()));
            return new JSONObject().put("likes", likes(type, owner, id, false));
        });
        methods.put("likes.delete", p -> {
            String type = p.req("type");
            long owner = p.lng("owner_id", me), id = p.reqLng("item_id");
            for (JSONObject l : all("likes"))
                if (l.optString("type").equals(type) && l.optLong("owner_id") == owner && l.optLong("item_id") == id && l.optLong("user_id") == me)
                    remove("likes", l);
            return new JSONObject().put("likes", likes(type, owner, id, false));
        });
        methods.put("likes.getList", p -> {
            List<Long> ids = new ArrayList<Long>();
            for (JSONObject l : all("likes"))
                if (l.optString("type").equals(p.req("type")) && l.optLong("owner_id") == p.lng("owner_id", me)
                        && l.optLong("item_id") == p.reqLng("item_id"))
                    ids.add(l.getLong("user_id"));
            return page(ids, p.lng("offset", 0), p.lng("count", 100));
        });
    }

    // ---- the news feed and notices

    private JSONObject newsPage(List<JSONObject> posts, Params p) throws JSONException
    {
        long start = p.lng("start_time", 0), end = p.lng("end_time", -1);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject post : posts)
            if (post.getLong("date") >= start && (end <= 0 || post.getLong("date") <= end))
                items.add(post.put("type", "post").put("source_id", post.getLong("owner_id")).put("post_id", post.getLong("id")));
        newestFirst(items);
        // next_from names the last item given, "date/id": the next page starts after it
        long from = p.lng("offset", 0);
        String[] cursor = p.str("start_from") == null ? null : p.str("start_from").split("/");
        if (cursor != null && cursor.length == 2)
            for (from = 0; from < items.size(); from++)
            {
                long date = items.get((int) from).getLong("date"), id = items.get((int) from).getLong("id");
                if (date < Long.parseLong(cursor[0]) || date == Long.parseLong(cursor[0]) && id < Long.parseLong(cursor[1]))
                    break;
            }
        long count = Math.min(p.lng("count", 50), 100);
        JSONObject reply = page(items, from, count);
        reply.put("new_offset", from + count);
        if (from + count < items.size())
        {
            JSONObject last = items.get((int) (from + count - 1));
            reply.put("next_from", last.getLong("date") + "/" + last.getLong("id"));
        }
        extended(reply, items);
        for (JSONObject item : items)
            item.remove("commenters");
        return reply;
    }

    private boolean banned(long source) throws JSONException
    {
        return partners("news_bans", 0, me).contains(source);
    }

    private void newsfeed() throws JSONException
    {
        methods.put("newsfeed.get", p -> {
            Set<Long> sources = new HashSet<Long>(friendsOf(me));
            sources.add(me);
            for (Long g : groupsOf(me))
                sources.add(-g);
            List<JSONObject> posts = new ArrayList<JSONObject>();
            // the feed holds posts only: filters without "post" find none
            for (JSONObject o : all("posts"))
                if (sources.contains(o.getLong("owner_id")) && !banned(o.getLong("owner_id")) && (p.str("filters") == null || p.str("filters").contains("post")))
                    posts.add(post(o));
            return newsPage(posts, p);
        });
        methods.put("newsfeed.getRecommended", p -> {
            Set<Long> mine = new HashSet<Long>(friendsOf(me));
            mine.add(me);
            for (Long g : groupsOf(me))
                mine.add(-g);
            List<JSONObject> posts = new ArrayList<JSONObject>();
            for (JSONObject o : all("posts"))
                if (!mine.contains(o.getLong("owner_id")) && likes("post", o.getLong("owner_id"), o.getLong("id"), false) > 0)
                    posts.add(post(o));
            return newsPage(posts, p);
        });
        methods.put("newsfeed.search", p -> {
            List<JSONObject> posts = new ArrayList<JSONObject>();
            for (JSONObject o : all("posts"))
                if (contains(o.optString("text"), p.req("q")))
                    posts.add(post(o));
            return newsPage(posts, p);
        });
        methods.put("newsfeed.getComments", p -> {
            Set<Long> sources = new HashSet<Long>(friendsOf(me));
            sources.add(me);
            List<JSONObject> posts = new ArrayList<JSONObject>();
            for (JSONObject o : all("posts"))
            {
                List<JSONObject> list = comments("post", o.getLong("owner_id"), o.getLong("id"));
                if (sources.contains(o.getLong("owner_id")) && !list.isEmpty())
                {
                    JSONObject post = post(o);
                    JSONArray last = new JSONArray();
                    for (JSONObject c : list.subList(Math.max(0, list.size() - 3), list.size()))
                        last.put(comment(c));
                    post.getJSONObject("comments").put("list", last);
                    post.put("date", list.get(list.size() - 1).getLong("date"));
                    post.put("commenters", new JSONArray(list));
                    posts.add(post);
                }
            }
            return newsPage(posts, p);
        });
        methods.put("newsfeed.addBan", p -> {
            for (Long u : p.ids("user_ids"))
                list("news_bans").put(new JSONArray().put(me).put(u));
            for (Long g : p.ids("group_ids"))
                list("news_bans").put(new JSONArray().put(me).put(-Math.abs(g)));
            return 1;
        });
        methods.put("notifications.get", p -> {
            List<JSONObject> items = notices();
            long start = p.lng("start_time", 0), end = p.lng("end_time", -1);
            List<JSONObject> shown = new ArrayList<JSONObject>();
            for (JSONObject n : items)
                if (n.getLong("date") >= start && (end <= 0 || n.getLong("date") <= end))
                    shown.add(n);
            newestFirst(shown);
            List<JSONObject> people = new ArrayList<JSONObject>();
            for (JSONObject n : shown)
                people.add(new JSONObject().put("from_id", n.getLong("from_id")));
            long offset = p.lng("offset", 0);
            JSONObject reply = extended(page(shown, offset, p.lng("count", 30)), people);
            return reply.put("last_viewed", lastViewed).put("new_offset", offset + reply.getJSONArray("items").length());
        });
        methods.put("notifications.markAsViewed", p -> {
            lastViewed = now();
            return 1;
        });
    }

    /** Likes, comments and wall posts that others left on what is mine. */
    private List<JSONObject> notices() throws JSONException
    {
        List<JSONObject> out = new ArrayList<JSONObject>();
        Map<String, JSONObject> likeGroups = new HashMap<String, JSONObject>();
        for (JSONObject l : all("likes"))
        {
            String type = l.getString("type");
            if (l.getLong("owner_id") != me || l.getLong("user_id") == me || !(type.equals("post") || type.equals("photo") || type.equals("video")))
                continue;
            String key = type + l.getLong("item_id");
            JSONObject n = likeGroups.get(key);
            if (n == null)
            {
                JSONObject parent = type.equals("post") ? post(item("posts", me, l.getLong("item_id")))
                        : type.equals("photo") ? photo(item("photos", me, l.getLong("item_id"))) : video(item("videos", me, l.getLong("item_id")));
                n = new JSONObject().put("type", "like_" + type).put("date", 0).put("parent", parent)
                        .put("feedback", new JSONObject().put("items", new JSONArray()));
                likeGroups.put(key, n);
                out.add(n);
            }
            n.put("date", Math.max(n.getLong("date"), l.optLong("date"))).put("from_id", l.getLong("user_id"));
            n.getJSONObject("feedback").getJSONArray("items").put(new JSONObject().put("from_id", l.getLong("user_id")));
        }
        for (JSONObject c : all("comments"))
        {
            String type = c.getString("type");
            if (c.getLong("owner_id") != me || c.getLong("from_id") == me || type.equals("topic"))
                continue;
            JSONObject parent = type.equals("post") ? post(item("posts", me, c.getLong("item_id")))
                    : type.equals("photo") ? photo(item("photos", me, c.getLong("item_id"))) : video(item("videos", me, c.getLong("item_id")));
            out.add(new JSONObject().put("type", "comment_" + type).put("date", c.getLong("date")).put("from_id", c.getLong("from_id"))
                    .put("parent", parent).put("feedback", comment(c)));
        }
        for (JSONObject o : all("posts"))
            if (o.getLong("owner_id") == me && o.getLong("from_id") != me)
                out.add(new JSONObject().put("type", "wall").put("date", o.getLong("date")).put("from_id", o.getLong("from_id"))
                        .put("feedback", post(o)));
        return out;
    }

    // ---- messages and the long poll

    private boolean mineMessage(JSONObject m) throws JSONException
    {
        if (m.optBoolean("deleted") || has(m.optJSONArray("deleted_by"), me))
            return false;
        long peer = m.getLong("peer_id");
        if (peer > CHAT)
            return chatUsers(peer - CHAT).contains(me);
        return m.getLong("from_id") == me || peer == me;
    }

    private List<Long> chatUsers(long chat) throws JSONException
    {
        JSONObject c = find("chats", "id", chat);
        List<Long> out = new ArrayList<Long>();
        if (c != null)
            for (int i = 0; i < c.getJSONArray("users").length(); i++)
                out.add(c.getJSONArray("users").getLong(i));
        return out;
    }

    /** The peer of a message as seen by me: the other user, or CHAT + chat id. */
    private long peerOf(JSONObject m) throws JSONException
    {
        return peerOf(m, me);
    }

    private long peerOf(JSONObject m, long who) throws JSONException
    {
        long peer = m.getLong("peer_id");
        return peer > CHAT ? peer : m.getLong("from_id") == who ? peer : m.getLong("from_id");
    }

    /** Deleting a message hides it from me; the other side keeps it. */
    private void deleteForMe(JSONObject m) throws JSONException
    {
        if (!m.has("deleted_by"))
            m.put("deleted_by", new JSONArray());
        m.getJSONArray("deleted_by").put(me);
        event(Collections.singleton(me), 2, m.getLong("id"), 128, peerOf(m));
    }

    private JSONObject message(JSONObject m) throws JSONException
    {
        long peer = peerOf(m);
        JSONObject o = new JSONObject().put("id", m.getLong("id")).put("from_id", m.getLong("from_id")).put("date", m.getLong("date"))
                .put("out", m.getLong("from_id") == me ? 1 : 0).put("read_state", m.optInt("read_state"))
                .put("body", m.optString("body")).put("attachments", m.optJSONArray("attachments") == null ? new JSONArray() : m.getJSONArray("attachments"))
                .put("title", " ... ");
        if (m.has("fwd_messages"))
            o.put("fwd_messages", m.getJSONArray("fwd_messages"));
        if (peer > CHAT)
        {
            JSONObject c = find("chats", "id", peer - CHAT);
            o.put("user_id", m.getLong("from_id")).put("chat_id", peer - CHAT).put("title", c.optString("title"))
                    .put("admin_id", c.optLong("admin_id")).put("chat_active", new JSONArray(chatUsers(peer - CHAT)));
        }
        else
            o.put("user_id", peer);
        return o;
    }

    private long peerParam(Params p) throws JSONException
    {
        if (p.lng("chat_id", 0) != 0)
        {
            if (!chatUsers(p.lng("chat_id", 0)).contains(me))
                throw new ApiError(100, "One of the parameters specified was missing or invalid: chat_id is invalid");
            return CHAT + p.lng("chat_id", 0);
        }
        long uid = p.lng("user_id", p.lng("peer_id", 0));
        if (uid == 0)
            throw new ApiError(100, "One of the parameters specified was missing or invalid: user_id is missing");
        userObj(uid);
        return uid;
    }

    /** An event for the long polls of the users to. */
    private void event(java.util.Collection<Long> to, Object... values) throws JSONException
    {
        JSONArray e = new JSONArray();
        for (Object v : values)
            e.put(v);
        ts++;
        events.add(new JSONArray().put(ts).put(e).put(new JSONArray(to)));
        d.notifyAll();
    }

    /** The events for uid after ts, waiting up to waitMillis for one. */
    JSONObject events(long uid, long since, long waitMillis) throws JSONException
    {
        synchronized (d)
        {
            long until = System.currentTimeMillis() + waitMillis;
            while (ts <= since && System.currentTimeMillis() < until)
            {
                try
                {
                    d.wait(Math.max(1, until - System.currentTimeMillis()));
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
            JSONArray updates = new JSONArray();
            for (JSONArray e : events)
                if (e.getLong(0) > since && has(e.getJSONArray(2), uid))
                    updates.put(e.get(1));
            return new JSONObject().put("ts", ts).put("updates", updates);
        }
    }

    private List<JSONObject> dialogMessages(long peer) throws JSONException
    {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject m : all("messages"))
            if (mineMessage(m) && peerOf(m) == peer)
                out.add(m);
        newestFirst(out);
        return out;
    }

    private void messages() throws JSONException
    {
        methods.put("messages.send", p -> {
            long peer = peerParam(p);
            JSONArray attachments = attachments(p.str("attachment"));
            if (p.lng("sticker_id", 0) != 0)
                attachments.put(sticker(p.lng("sticker_id", 0)));
            String body = p.map.containsKey("message") ? p.map.get("message") : "";
            JSONArray fwd = new JSONArray();
            for (Long id : p.ids("forward_messages"))
            {
                JSONObject f = find("messages", "id", id);
                if (f != null && mineMessage(f))
                    fwd.put(new JSONObject().put("user_id", f.getLong("from_id")).put("date", f.getLong("date")).put("body", f.optString("body")));
            }
            if (body.length() == 0 && attachments.length() == 0 && fwd.length() == 0)
                throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
            long id = nextId("messages");
            JSONObject m = new JSONObject().put("id", id).put("from_id", me).put("peer_id", peer).put("date", now())
                    .put("body", body).put("read_state", 0).put("attachments", attachments);
            if (fwd.length() > 0)
                m.put("fwd_messages", fwd);
            list("messages").put(m);
            for (long u : peer > CHAT ? chatUsers(peer - CHAT) : java.util.Arrays.asList(me, peer))
                event(Collections.singleton(u), 4, id, u == me ? 1 + 2 : 1, peerOf(m, u), m.getLong("date"),
                        peer > CHAT ? find("chats", "id", peer - CHAT).optString("title") : " ... ", body,
                        peer > CHAT ? new JSONObject().put("from", me) : new JSONObject());
            return id;
        });
        methods.put("messages.getHistory", p -> {
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject m : dialogMessages(peerParam(p)))
                out.add(message(m));
            return page(out, p.lng("offset", 0), p.lng("count", 20));
        });
        methods.put("messages.getDialogs", p -> {
            Map<Long, JSONObject> last = new HashMap<Long, JSONObject>();
            Map<Long, Integer> unread = new HashMap<Long, Integer>();
            for (JSONObject m : all("messages"))
                if (mineMessage(m))
                {
                    long peer = peerOf(m);
                    if (!last.containsKey(peer) || last.get(peer).getLong("date") <= m.getLong("date"))
                        last.put(peer, m);
                    if (m.getLong("from_id") != me && m.optInt("read_state") == 0)
                        unread.put(peer, (unread.containsKey(peer) ? unread.get(peer) : 0) + 1);
                }
            List<JSONObject> heads = new ArrayList<JSONObject>(last.values());
            newestFirst(heads);
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject m : heads)
            {
                JSONObject entry = new JSONObject().put("message", message(m));
                if (unread.containsKey(peerOf(m)))
                    entry.put("unread", unread.get(peerOf(m)));
                out.add(entry);
            }
            return page(out, p.lng("offset", 0), p.lng("count", 20));
        });
        methods.put("messages.search", p -> {
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject m : all("messages"))
                if (mineMessage(m) && contains(m.optString("body"), p.req("q")))
                    found.add(m);
            newestFirst(found);
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject m : found)
                out.add(message(m));
            return page(out, p.lng("offset", 0), p.lng("count", 20));
        });
        methods.put("messages.delete", p -> {
            JSONObject out = new JSONObject();
            for (Long id : p.ids("message_ids"))
            {
                JSONObject m = find("messages", "id", id);
                if (m != null && mineMessage(m))
                {
                    deleteForMe(m);
                    out.put(String.valueOf(id), 1);
                }
                else
                    out.put(String.valueOf(id), 0);
            }
            return out;
        });
        methods.put("messages.deleteDialog", p -> {
            for (JSONObject m : dialogMessages(peerParam(p)))
                deleteForMe(m);
            return 1;
        });
        Method mark = p -> {
            boolean read = p.map.containsKey("read");
            for (Long id : p.ids("message_ids"))
            {
                JSONObject m = find("messages", "id", id);
                if (m != null && mineMessage(m))
                {
                    m.put("read_state", read ? 1 : 0);
                    if (read)
                        event(Collections.singleton(me), m.getLong("from_id") == me ? 7 : 6, peerOf(m), id);
                }
            }
            return 1;
        };
        methods.put("messages.markAsRead", p -> {
            p.map.put("read", "1");
            return mark.call(p);
        });
        methods.put("messages.markAsNew", mark);
        // Only the peer is checked, and no event reaches the peer's long poll. On the network the
        // other side's long poll hears a typing event.
        methods.put("messages.setActivity", p -> {
            peerParam(p);
            return 1;
        });
        methods.put("messages.createChat", p -> {
            List<Long> users = p.ids("user_ids");
            if (users.isEmpty())
                throw new ApiError(100, "One of the parameters specified was missing or invalid: user_ids is missing");
            if (!users.contains(me))
                users.add(0, me);
            long id = nextId("chats");
            list("chats").put(new JSONObject().put("id", id).put("title", p.map.containsKey("title") ? p.map.get("title") : "")
                    .put("admin_id", me).put("users", new JSONArray(users)));
            return id;
        });
        methods.put("messages.getChatUsers", p -> {
            long chat = peerParam(p) - CHAT;
            return users(chatUsers(chat), p.str("fields"));
        });
        methods.put("messages.addChatUser", p -> {
            JSONObject c = find("chats", "id", peerParam(p) - CHAT);
            long uid = p.reqLng("user_id");
            userObj(uid);
            if (!chatUsers(c.getLong("id")).contains(uid))
                c.getJSONArray("users").put(uid);
            return 1;
        });
        methods.put("messages.removeChatUser", p -> {
            JSONObject c = find("chats", "id", peerParam(p) - CHAT);
            long uid = p.reqLng("user_id");
            if (uid != me && c.optLong("admin_id") != me)
                throw new ApiError(15, "Access denied");
            JSONArray users = c.getJSONArray("users");
            for (int i = users.length() - 1; i >= 0; i--)
                if (users.getLong(i) == uid)
                    users.remove(i);
            return 1;
        });
        methods.put("messages.getLongPollServer", p -> new JSONObject().put("key", pollKey + "u" + me)
                .put("server", server.base.substring(server.base.indexOf("//") + 2) + "poll").put("ts", ts));
    }

    // ---- photos

    private JSONObject album(JSONObject a) throws JSONException
    {
        JSONObject out = copy(a);
        long owner = a.getLong("owner_id"), id = a.getLong("id");
        int size = 0;
        for (JSONObject ph : all("photos"))
            if (ph.optLong("owner_id") == owner && ph.optLong("album_id") == id)
            {
                size++;
                out.put("thumb_src", ph.optString("photo_130"));
                out.put("thumb_src_big", ph.optString("photo_604"));
            }
        return out.put("size", size);
    }

    private JSONObject albumOf(long owner, long id) throws JSONException
    {
        for (JSONObject a : all("albums"))
            if (a.optLong("owner_id") == owner && a.optLong("id") == id)
                return a;
        return null;
    }

    private JSONArray savePhotos(long owner, long album, Params p) throws JSONException
    {
        String list = p.str("photos_list") != null ? p.str("photos_list") : p.req("photo");
        JSONArray files = new JSONArray(list);
        JSONArray out = new JSONArray();
        for (int i = 0; i < files.length(); i++)
        {
            String key = files.getJSONObject(i).getString("photo");
            if (!server.files.containsKey(key) || !Integer.toHexString(key.hashCode()).equals(p.req("hash")))
                throw new ApiError(121, "Invalid hash");
            String url = server.base + "files/" + key;
            java.awt.image.BufferedImage image = null;
            try
            {
                image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(server.files.get(key)));
            }
            catch (java.io.IOException e)
            {
            }
            JSONObject photo = new JSONObject().put("id", nextId("photos")).put("album_id", album).put("owner_id", owner)
                    .put("width", image == null ? 0 : image.getWidth()).put("height", image == null ? 0 : image.getHeight())
                    .put("date", now()).put("text", p.map.containsKey("caption") ? p.map.get("caption") : "")
                    .put("photo_75", url).put("photo_130", url).put("photo_604", url).put("photo_807", url);
            list("photos").put(photo);
            out.put(photo(photo));
        }
        return out;
    }

    private JSONObject uploadServer(String kind, long album, long group) throws JSONException
    {
        return new JSONObject().put("upload_url", server.base + "upload/" + kind + "?album_id=" + album + "&group_id=" + group)
                .put("album_id", album).put("user_id", me);
    }

    private void photos() throws JSONException
    {
        methods.put("photos.getAlbums", p -> {
            long owner = p.lng("owner_id", me);
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject a : all("albums"))
                if (a.optLong("owner_id") == owner && (a.optLong("id") > 0 || p.lng("need_system", 0) == 1))
                    out.add(album(a));
            return page(out, p.lng("offset", 0), p.lng("count", 100));
        });
        methods.put("photos.createAlbum", p -> {
            long owner = p.lng("group_id", 0) != 0 ? -Math.abs(p.lng("group_id", 0)) : me;
            JSONObject a = new JSONObject().put("id", Math.max(nextId("albums"), 1)).put("owner_id", owner).put("title", p.req("title"))
                    .put("description", p.map.containsKey("description") ? p.map.get("description") : "")
                    .put("privacy", p.lng("privacy", 0)).put("comment_privacy", p.lng("comment_privacy", 0)).put("created", now());
            list("albums").put(a);
            return album(a);
        });
        methods.put("photos.editAlbum", p -> {
            JSONObject a = albumOf(p.lng("owner_id", me), p.reqLng("album_id"));
            if (a == null)
                throw new ApiError(114, "Invalid album id");
            a.put("title", p.req("title"));
            if (p.map.containsKey("description"))
                a.put("description", p.map.get("description"));
            a.put("privacy", p.lng("privacy", a.optLong("privacy"))).put("comment_privacy", p.lng("comment_privacy", a.optLong("comment_privacy")));
            return 1;
        });
        methods.put("photos.deleteAlbum", p -> {
            long owner = p.lng("group_id", 0) != 0 ? -Math.abs(p.lng("group_id", 0)) : me;
            JSONObject a = albumOf(owner, p.reqLng("album_id"));
            if (a == null)
                throw new ApiError(114, "Invalid album id");
            remove("albums", a);
            for (JSONObject ph : all("photos"))
                if (ph.optLong("owner_id") == owner && ph.optLong("album_id") == a.getLong("id"))
                    remove("photos", ph);
            return 1;
        });
        methods.put("photos.get", p -> {
            long owner = p.lng("owner_id", me), album = p.reqLng("album_id");
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject ph : all("photos"))
                if (ph.optLong("owner_id") == owner && ph.optLong("album_id") == album)
                    out.add(photo(ph));
            return page(out, p.lng("offset", 0), p.lng("count", 1000));
        });
        methods.put("photos.getAll", p -> {
            long owner = p.lng("owner_id", me);
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject ph : all("photos"))
                if (ph.optLong("owner_id") == owner)
                    out.add(photo(ph));
            newestFirst(out);
            return page(out, p.lng("offset", 0), p.lng("count", 20));
        });
        methods.put("photos.getUserPhotos", p -> {
            long uid = p.lng("user_id", me);
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject t : all("tags"))
                if (t.optLong("user_id") == uid)
                    out.add(photo(item("photos", t.getLong("owner_id"), t.getLong("photo_id"))));
            return page(out, p.lng("offset", 0), p.lng("count", 20));
        });
        methods.put("photos.getById", p -> {
            JSONArray out = new JSONArray();
            for (String ref : p.req("photos").split(","))
            {
                String[] ids = ref.trim().split("_");
                out.put(photo(item("photos", Long.parseLong(ids[0]), Long.parseLong(ids[1]))));
            }
            return out;
        });
        methods.put("photos.getTags", p -> {
            JSONArray out = new JSONArray();
            for (JSONObject t : all("tags"))
                if (t.optLong("photo_id") == p.reqLng("photo_id") && t.optLong("owner_id") == p.lng("owner_id", me))
                    out.put(t);
            return out;
        });
        methods.put("photos.delete", p -> {
            long owner = p.lng("owner_id", me);
            if (owner != me && role(-owner, me) != 1)
                throw new ApiError(15, "Access denied");
            remove("photos", item("photos", owner, p.reqLng("photo_id")));
            return 1;
        });
        methods.put("photos.copy", p -> {
            JSONObject copy = copy(item("photos", p.reqLng("owner_id"), p.reqLng("photo_id")));
            copy.put("id", nextId("photos")).put("owner_id", me).put("album_id", -15).put("date", now());
            list("photos").put(copy);
            return copy.getLong("id");
        });
        commentMethods("photos", "photo", "photos", "photo_id");
        methods.put("photos.getUploadServer", p -> {
            long album = p.reqLng("album_id"), group = Math.abs(p.lng("group_id", 0));
            if (album > 0 && albumOf(group != 0 ? -group : me, album) == null)
                throw new ApiError(114, "Invalid album id");
            return uploadServer("album", album, group);
        });
        methods.put("photos.getWallUploadServer", p -> uploadServer("wall", -7, Math.abs(p.lng("group_id", 0))));
        methods.put("photos.getMessagesUploadServer", p -> uploadServer("message", -3, 0));
        methods.put("photos.save", p -> {
            long group = p.lng("group_id", 0);
            return savePhotos(group != 0 ? -Math.abs(group) : me, p.reqLng("album_id"), p);
        });
        methods.put("photos.saveWallPhoto", p -> {
            long group = p.lng("group_id", 0);
            return savePhotos(group != 0 ? -Math.abs(group) : me, -7, p);
        });
        methods.put("photos.saveMessagesPhoto", p -> savePhotos(me, -3, p));
        methods.put("photos.getOwnerPhotoUploadServer", p -> uploadServer("owner", -6, 0));
        methods.put("photos.saveOwnerPhoto", p -> {
            JSONObject photo = savePhotos(me, -6, p).getJSONObject(0);
            String url = photo.getString("photo_604");
            userObj(me).put("photo_50", url).put("photo_100", url).put("photo_200", url).put("photo_max_orig", url);
            return new JSONObject().put("photo_src", url).put("saved", 1);
        });
    }

    // ---- video, audio, documents, notes

    private List<JSONObject> owned(String name, long owner) throws JSONException
    {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : all(name))
            if (o.optLong("owner_id") == owner)
                out.add(o);
        return out;
    }

    private JSONObject copyTo(String name, long owner, long id, long to) throws JSONException
    {
        JSONObject copy = copy(item(name, owner, id));
        copy.put("id", nextId(name)).put("owner_id", to);
        list(name).put(copy);
        return copy;
    }

    private void video() throws JSONException
    {
        methods.put("video.get", p -> {
            List<JSONObject> out = new ArrayList<JSONObject>();
            if (p.str("videos") != null)
                for (String ref : p.str("videos").split(","))
                {
                    String[] ids = ref.trim().split("_");
                    out.add(video(item("videos", Long.parseLong(ids[0]), Long.parseLong(ids[1]))));
                }
            else
                for (JSONObject v : owned("videos", p.lng("owner_id", me)))
                    if (p.lng("album_id", 0) == 0 || v.optLong("album_id") == p.lng("album_id", 0))
                        out.add(video(v));
            return page(out, p.lng("offset", 0), p.lng("count", 100));
        });
        methods.put("video.getUserVideos", p -> {
            long uid = p.lng("user_id", me);
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject v : videosWith(uid))
                out.add(video(v));
            return page(out, p.lng("offset", 0), p.lng("count", 100));
        });
        methods.put("video.search", p -> {
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject v : all("videos"))
                if (contains(v.optString("title") + " " + v.optString("description"), p.req("q")))
                    out.add(video(v));
            return page(out, p.lng("offset", 0), p.lng("count", 20));
        });
        methods.put("video.add", p -> copyTo("videos", p.reqLng("owner_id"), p.reqLng("video_id"), me).getLong("id"));
        methods.put("video.delete", p -> {
            long owner = p.lng("owner_id", me);
            if (owner != me && role(-owner, me) != 1)
                throw new ApiError(15, "Access denied");
            remove("videos", item("videos", owner, p.reqLng("video_id")));
            return 1;
        });
        methods.put("video.edit", p -> {
            JSONObject v = item("videos", p.lng("owner_id", me), p.reqLng("video_id"));
            if (p.map.containsKey("name"))
                v.put("title", p.map.get("name"));
            if (p.map.containsKey("desc"))
                v.put("description", p.map.get("desc"));
            return 1;
        });
        methods.put("video.save", p -> {
            long owner = p.lng("group_id", 0) != 0 ? -Math.abs(p.lng("group_id", 0)) : me;
            long id = nextId("videos");
            JSONObject v = new JSONObject().put("id", id).put("owner_id", owner).put("date", now()).put("duration", 0).put("views", 0)
                    .put("title", p.map.containsKey("name") ? p.map.get("name") : "").put("description", p.map.containsKey("description") ? p.map.get("description") : "");
            if (p.str("link") != null)
                v.put("player", p.str("link"));
            list("videos").put(v);
            if (p.lng("wallpost", 0) == 1)
                list("posts").put(new JSONObject().put("id", nextId("posts")).put("owner_id", owner).put("from_id", me).put("date", now())
                        .put("text", "").put("attachments", new JSONArray().put(new JSONObject().put("type", "video").put("video", v))));
            return new JSONObject().put("upload_url", server.base + "upload/video?video_id=" + id + "&owner_id=" + owner)
                    .put("video_id", id).put("owner_id", owner);
        });
        commentMethods("video", "video", "videos", "video_id");
    }

    private void audio() throws JSONException
    {
        methods.put("audio.get", p -> {
            long owner = p.lng("group_id", 0) != 0 ? -Math.abs(p.lng("group_id", 0)) : p.lng("owner_id", me);
            List<Long> ids = p.ids("audio_ids");
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject a : owned("audios", owner))
                if ((ids.isEmpty() || ids.contains(a.getLong("id"))) && (p.lng("album_id", 0) == 0 || a.optLong("album_id") == p.lng("album_id", 0)))
                    out.add(a);
            return page(out, p.lng("offset", 0), p.lng("count", 6000));
        });
        methods.put("audio.getById", p -> {
            JSONArray out = new JSONArray();
            for (String ref : p.req("audios").split(","))
            {
                String[] ids = ref.trim().split("_");
                out.put(item("audios", Long.parseLong(ids[0]), Long.parseLong(ids[1])));
            }
            return out;
        });
        // Offset, count and genre parameters are ignored, so every audio marked popular is
        // returned at once as a bare array, unlike the network, which pages this list.
        methods.put("audio.getPopular", p -> {
            JSONArray out = new JSONArray();
            for (JSONObject a : all("audios"))
                if (a.optInt("popular") == 1)
                    out.put(a);
            return out;
        });
        methods.put("audio.getRecommendations", p -> {
            Set<String> mine = new HashSet<String>();
            for (JSONObject a : owned("audios", me))
                mine.add(a.optString("artist"));
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject a : all("audios"))
                if (a.optLong("owner_id") != me && mine.contains(a.optString("artist")))
                    out.add(a);
            // The offset parameter is ignored: the page always starts at the first match, while
            // the network honours offset for recommendations.
            return page(out, 0, p.lng("count", 100));
        });
        methods.put("audio.search", p -> {
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject a : all("audios"))
                if (contains(a.optString("artist") + " - " + a.optString("title"), p.req("q")))
                    out.add(a);
            return page(out, p.lng("offset", 0), p.lng("count", 30));
        });
        methods.put("audio.getAlbums", p -> page(owned("audio_albums", p.lng("owner_id", me)), p.lng("offset", 0), p.lng("count", 50)));
        methods.put("audio.add", p -> {
            long to = p.lng("group_id", 0) != 0 ? -Math.abs(p.lng("group_id", 0)) : me;
            return copyTo("audios", p.reqLng("owner_id"), p.reqLng("audio_id"), to).getLong("id");
        });
        methods.put("audio.delete", p -> {
            long owner = p.lng("owner_id", me);
            if (owner != me && role(-owner, me) != 1)
                throw new ApiError(15, "Access denied");
            remove("audios", item("audios", owner, p.reqLng("audio_id")));
            return 1;
        });
        methods.put("docs.get", p -> page(owned("docs", p.lng("owner_id", me)), p.lng("offset", 0), p.lng("count", 100)));
        methods.put("docs.add", p -> copyTo("docs", p.reqLng("owner_id"), p.reqLng("doc_id"), me).getLong("id"));
        methods.put("docs.delete", p -> {
            long owner = p.lng("owner_id", me);
            if (owner != me)
                throw new ApiError(15, "Access denied");
            remove("docs", item("docs", owner, p.reqLng("doc_id")));
            return 1;
        });
        // A group_id parameter is ignored, and the upload URL is always the same one, while the
        // network returns an upload address for the given community when one is named.
        methods.put("docs.getUploadServer", p -> new JSONObject().put("upload_url", server.base + "upload/doc"));
        methods.put("docs.save", p -> {
            String key = p.req("file");
            if (!server.files.containsKey(key))
                throw new ApiError(100, "One of the parameters specified was missing or invalid: file is invalid");
            String name = key.substring(key.indexOf('_') + 1);
            JSONObject doc = new JSONObject().put("id", nextId("docs")).put("owner_id", me)
                    .put("title", p.str("title") != null ? p.str("title") : name).put("size", server.files.get(key).length)
                    .put("ext", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "").put("url", server.base + "files/" + key)
                    .put("tags", p.map.containsKey("tags") ? p.map.get("tags") : "");
            list("docs").put(doc);
            return new JSONArray().put(doc);
        });
        methods.put("notes.get", p -> {
            List<Long> ids = p.ids("note_ids");
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject n : owned("notes", p.lng("user_id", me)))
                if (ids.isEmpty() || ids.contains(n.getLong("id")))
                    out.add(copy(n).put("comments", comments("note", n.getLong("owner_id"), n.getLong("id")).size()));
            if (p.lng("sort", 0) == 0)
                newestFirst(out);
            return page(out, p.lng("offset", 0), p.lng("count", 20));
        });
        methods.put("notes.add", p -> {
            long id = nextId("notes");
            list("notes").put(new JSONObject().put("id", id).put("owner_id", me).put("title", p.req("title"))
                    .put("text", p.req("text")).put("date", now()));
            return id;
        });
        methods.put("notes.delete", p -> {
            remove("notes", item("notes", me, p.reqLng("note_id")));
            return 1;
        });
    }

    // ---- communities and topics

    private void admin(long gid) throws JSONException
    {
        if (role(gid, me) != 1)
            throw new ApiError(15, "Access denied: you are not an administrator of this community");
    }

    private JSONObject topic(JSONObject t) throws JSONException
    {
        JSONObject out = copy(t);
        List<JSONObject> list = comments("topic", -t.getLong("group_id"), t.getLong("id"));
        out.put("comments", list.size());
        if (!list.isEmpty())
        {
            JSONObject last = list.get(list.size() - 1);
            out.put("updated", last.getLong("date")).put("updated_by", last.getLong("from_id")).put("last_comment", last.optString("text"));
        }
        return out;
    }

    private JSONObject topicObj(long gid, long tid) throws JSONException
    {
        for (JSONObject t : all("topics"))
            if (t.optLong("group_id") == Math.abs(gid) && t.optLong("id") == tid)
                return t;
        throw new ApiError(100, "One of the parameters specified was missing or invalid: topic_id is invalid");
    }

    private void groups() throws JSONException
    {
        methods.put("groups.getById", p -> {
            JSONArray out = new JSONArray();
            List<Long> ids = p.ids("group_ids");
            if (p.str("group_id") != null)
                ids.add(p.lng("group_id", 0));
            for (Long id : ids)
                out.put(group(id));
            return out;
        });
        methods.put("groups.get", p -> {
            List<JSONObject> out = new ArrayList<JSONObject>();
            long uid = p.lng("user_id", me);
            for (Long g : groupsOf(uid))
                if (p.str("filter") == null || !p.str("filter").contains("admin") || role(g, uid) == 1)
                    out.add(group(g));
            return page(out, p.lng("offset", 0), p.lng("count", 1000));
        });
        methods.put("groups.search", p -> {
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject g : all("groups"))
                if (contains(g.optString("name"), p.req("q")))
                    out.add(group(g.getLong("id")));
            return page(out, p.lng("offset", 0), p.lng("count", 20));
        });
        methods.put("groups.getInvites", p -> {
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (Long gid : partners("invites", 1, me))
                out.add(group(gid));
            return page(out, p.lng("offset", 0), p.lng("count", 20));
        });
        methods.put("groups.getMembers", p -> {
            long gid = Math.abs(p.reqLng("group_id"));
            groupObj(gid);
            List<JSONObject> out = new ArrayList<JSONObject>();
            Set<Long> friends = friendsOf(me);
            // in the order they joined, or by id; _desc turns it round
            List<Long> members = new ArrayList<Long>(membersOf(gid));
            String sort = p.str("sort") == null ? "" : p.str("sort");
            if (sort.startsWith("id"))
                Collections.sort(members);
            if (sort.endsWith("desc"))
                Collections.reverse(members);
            for (Long uid : members)
                if (!"friends".equals(p.str("filter")) || friends.contains(uid))
                    out.add(user(uid, p.str("fields")));
            return page(out, p.lng("offset", 0), p.lng("count", 1000));
        });
        methods.put("groups.isMember", p -> {
            long gid = Math.abs(p.reqLng("group_id"));
            groupObj(gid);
            boolean invited = partners("invites", 1, me).contains(gid);
            boolean member = role(gid, me) >= 0;
            if (p.lng("extended", 0) == 0)
                return member ? 1 : 0;
            return new JSONObject().put("member", member ? 1 : 0).put("request", requested(me, -gid) ? 1 : 0).put("invitation", invited ? 1 : 0);
        });
        methods.put("groups.join", p -> {
            long gid = Math.abs(p.reqLng("group_id"));
            JSONObject g = groupObj(gid);
            for (JSONObject b : all("bans"))
                if (b.optLong("group_id") == gid && b.optLong("user_id") == me)
                    throw new ApiError(15, "Access denied: you are banned in this community");
            if (role(gid, me) < 0)
            {
                if (g.optInt("is_closed") != 0 && !p.map.containsKey("invited"))
                    list("requests").put(new JSONArray().put(me).put(-gid));
                else
                    list("members").put(new JSONArray().put(gid).put(me).put(0));
            }
            removePair("invites", gid, me, false);
            return 1;
        });
        methods.put("groups.leave", p -> {
            long gid = Math.abs(p.reqLng("group_id"));
            JSONArray m = list("members");
            for (int i = m.length() - 1; i >= 0; i--)
                if (m.getJSONArray(i).getLong(0) == gid && m.getJSONArray(i).getLong(1) == me)
                    m.remove(i);
            removePair("requests", me, -gid, false);
            return 1;
        });
        methods.put("groups.getBanned", p -> {
            long gid = Math.abs(p.reqLng("group_id"));
            admin(gid);
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject b : all("bans"))
                if (b.optLong("group_id") == gid)
                {
                    JSONObject u = userObj(b.getLong("user_id"));
                    out.add(new JSONObject().put("id", u.getLong("id")).put("first_name", u.optString("first_name"))
                            .put("last_name", u.optString("last_name")).put("ban_info", new JSONObject().put("date", b.optLong("date"))
                                    .put("end_date", b.optLong("end_date")).put("reason", b.optInt("reason")).put("comment", b.optString("comment"))));
                }
            return page(out, p.lng("offset", 0), p.lng("count", 20));
        });
        methods.put("groups.banUser", p -> {
            long gid = Math.abs(p.reqLng("group_id")), uid = p.reqLng("user_id");
            admin(gid);
            userObj(uid);
            list("bans").put(new JSONObject().put("group_id", gid).put("user_id", uid).put("date", now())
                    .put("end_date", p.lng("end_date", 0)).put("reason", p.lng("reason", 0))
                    .put("comment", p.map.containsKey("comment") ? p.map.get("comment") : ""));
            JSONArray m = list("members");
            for (int i = m.length() - 1; i >= 0; i--)
                if (m.getJSONArray(i).getLong(0) == gid && m.getJSONArray(i).getLong(1) == uid)
                    m.remove(i);
            return 1;
        });
        methods.put("groups.unbanUser", p -> {
            long gid = Math.abs(p.reqLng("group_id")), uid = p.reqLng("user_id");
            admin(gid);
            for (JSONObject b : all("bans"))
                if (b.optLong("group_id") == gid && b.optLong("user_id") == uid)
                    remove("bans", b);
            return 1;
        });
        methods.put("board.getTopics", p -> {
            long gid = Math.abs(p.reqLng("group_id"));
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject t : all("topics"))
                if (t.optLong("group_id") == gid)
                    out.add(topic(t));
            JSONObject reply = page(out, p.lng("offset", 0), p.lng("count", 40));
            return p.lng("extended", 0) == 1 ? extended(reply, out) : reply;
        });
        methods.put("board.getComments", p -> {
            long gid = Math.abs(p.reqLng("group_id"));
            topicObj(gid, p.reqLng("topic_id"));
            return commentPage("topic", -gid, p.lng("topic_id", 0), p);
        });
        methods.put("board.addTopic", p -> {
            long gid = Math.abs(p.reqLng("group_id"));
            if (role(gid, me) < 0)
                throw new ApiError(15, "Access denied");
            long id = 0;
            for (JSONObject t : all("topics"))
                if (t.optLong("group_id") == gid)
                    id = Math.max(id, t.getLong("id"));
            JSONObject t = new JSONObject().put("id", id + 1).put("group_id", gid).put("title", p.req("title"))
                    .put("created", now()).put("created_by", me).put("is_closed", 0);
            list("topics").put(t);
            if (p.str("text") != null)
                addComment("topic", -gid, id + 1, p);
            return id + 1;
        });
        methods.put("board.addComment", p -> {
            long gid = Math.abs(p.reqLng("group_id"));
            JSONObject t = topicObj(gid, p.reqLng("topic_id"));
            if (t.optInt("is_closed") == 1)
                throw new ApiError(15, "Access denied: the topic is closed");
            return addComment("topic", -gid, t.getLong("id"), p);
        });
        methods.put("board.deleteTopic", p -> {
            long gid = Math.abs(p.reqLng("group_id"));
            JSONObject t = topicObj(gid, p.reqLng("topic_id"));
            if (t.optLong("created_by") != me && role(gid, me) != 1)
                throw new ApiError(15, "Access denied");
            remove("topics", t);
            for (JSONObject c : comments("topic", -gid, t.getLong("id")))
                remove("comments", c);
            return 1;
        });
        methods.put("board.deleteComment", p -> {
            deleteComment("topic", p);
            return 1;
        });
        methods.put("stats.get", p -> {
            long gid = Math.abs(p.reqLng("group_id"));
            admin(gid);
            JSONArray days = d.optJSONObject("stats") == null ? null : d.getJSONObject("stats").optJSONArray(String.valueOf(gid));
            JSONArray out = new JSONArray();
            for (int i = 0; days != null && i < days.length(); i++)
            {
                String day = days.getJSONObject(i).getString("day");
                if ((p.str("date_from") == null || day.compareTo(p.str("date_from")) >= 0) && (p.str("date_to") == null || day.compareTo(p.str("date_to")) <= 0))
                    out.put(days.getJSONObject(i));
            }
            return out;
        });
    }

    // ---- polls, favourites, stickers

    private JSONObject poll(JSONObject stored) throws JSONException
    {
        JSONObject out = copy(stored);
        out.remove("votes");
        JSONArray votes = stored.optJSONArray("votes");
        int total = votes == null ? 0 : votes.length();
        long mine = 0;
        JSONArray answers = out.getJSONArray("answers");
        for (int a = 0; a < answers.length(); a++)
        {
            JSONObject answer = answers.getJSONObject(a);
            int n = 0;
            for (int i = 0; i < total; i++)
            {
                JSONArray v = votes.getJSONArray(i);
                if (v.getLong(1) == answer.getLong("id"))
                {
                    n++;
                    if (v.getLong(0) == me)
                        mine = answer.getLong("id");
                }
            }
            answer.put("votes", n).put("rate", total == 0 ? 0 : n * 100 / total);
        }
        return out.put("votes", total).put("answer_id", mine);
    }

    private List<JSONObject> liked(String type) throws JSONException
    {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject l : all("likes"))
            if (l.optString("type").equals(type) && l.optLong("user_id") == me)
            {
                JSONObject o = item(type.equals("post") ? "posts" : type + "s", l.getLong("owner_id"), l.getLong("item_id"));
                out.add(type.equals("post") ? post(o) : type.equals("photo") ? photo(o) : video(o));
            }
        return out;
    }

    private void other() throws JSONException
    {
        methods.put("polls.getById", p -> poll(item("polls", p.lng("owner_id", me), p.reqLng("poll_id"))));
        methods.put("polls.addVote", p -> {
            JSONObject poll = item("polls", p.lng("owner_id", me), p.reqLng("poll_id"));
            if (poll(poll).getLong("answer_id") != 0)
                throw new ApiError(250, "Access denied: you have already voted");
            boolean known = false;
            for (int i = 0; i < poll.getJSONArray("answers").length(); i++)
                known |= poll.getJSONArray("answers").getJSONObject(i).getLong("id") == p.reqLng("answer_id");
            if (!known)
                throw new ApiError(100, "One of the parameters specified was missing or invalid: answer_id is invalid");
            if (!poll.has("votes"))
                poll.put("votes", new JSONArray());
            poll.getJSONArray("votes").put(new JSONArray().put(me).put(p.lng("answer_id", 0)));
            return 1;
        });
        methods.put("polls.create", p -> {
            JSONArray given = new JSONArray(p.req("add_answers"));
            if (given.length() == 0)
                throw new ApiError(100, "One of the parameters specified was missing or invalid: add_answers is empty");
            JSONArray answers = new JSONArray();
            for (int i = 0; i < given.length(); i++)
                answers.put(new JSONObject().put("id", i + 1).put("text", given.getString(i)));
            // an owner of 0 is the current user, as when none is given
            JSONObject poll = new JSONObject().put("id", nextId("polls")).put("owner_id", p.lng("owner_id", 0) == 0 ? me : p.lng("owner_id", 0))
                    .put("question", p.req("question")).put("anonymous", p.lng("is_anonymous", 0)).put("answers", answers).put("votes", new JSONArray());
            list("polls").put(poll);
            return poll(poll);
        });
        methods.put("fave.getUsers", p -> {
            List<JSONObject> out = new ArrayList<JSONObject>();
            JSONObject fave = d.optJSONObject("fave");
            JSONArray ids = fave == null ? null : fave.optJSONArray("users");
            for (int i = 0; ids != null && i < ids.length(); i++)
                out.add(user(ids.getLong(i), p.str("fields")));
            return page(out, p.lng("offset", 0), p.lng("count", 50));
        });
        methods.put("fave.getLinks", p -> {
            JSONObject fave = d.optJSONObject("fave");
            List<Object> out = new ArrayList<Object>();
            JSONArray links = fave == null ? null : fave.optJSONArray("links");
            for (int i = 0; links != null && i < links.length(); i++)
                out.add(links.get(i));
            return page(out, p.lng("offset", 0), p.lng("count", 50));
        });
        methods.put("fave.getPhotos", p -> page(liked("photo"), p.lng("offset", 0), p.lng("count", 50)));
        methods.put("fave.getVideos", p -> page(liked("video"), p.lng("offset", 0), p.lng("count", 50)));
        methods.put("fave.getPosts", p -> {
            List<JSONObject> posts = liked("post");
            return extended(page(posts, p.lng("offset", 0), p.lng("count", 50)), posts);
        });
        methods.put("store.getProducts", p -> {
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject pack : all("stickers"))
                if (pack.optInt("purchased") == 1)
                    out.add(new JSONObject().put("id", pack.getLong("id")).put("title", pack.optString("title")).put("purchased", 1)
                            .put("stickers", new JSONObject().put("sticker_ids", pack.getJSONArray("sticker_ids"))
                                    .put("base_url", pack.optString("base_url", server.base + "stickers/"))));
            // Any type, filters or product_ids parameters are ignored: only purchased sticker
            // packs are listed, at most 100, while the network filters products as requested.
            return page(out, 0, 100);
        });
    }
}
