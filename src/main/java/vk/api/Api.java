/*
 * Wraps the social network's HTTP API: most public methods name one remote method, pass their
 * arguments to call as name/value pairs and turn the JSON reply into the package's model objects.
 * call builds a form body that starts with the version and the access token, post sends it and
 * reads the whole reply as UTF-8 text, and call then either throws KException for an error reply
 * or returns the response value. object, array and items cast or unwrap that value, and list,
 * users, groups, longs and wallFeed turn arrays into lists. The token is the only instance state
 * and is set once by the constructor. The long poll goes through post directly, against the server
 * that getLongPollServer returns.
 */
package vk.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import github.ankushsachdeva.emojicon.emoji.stickersList;
import vk.utilits.WrongResponseCodeException;

/**
 * The client of the social network's API. Every request is signed with the access token alone.
 */
public class Api
{
    /**
     * The API's base address, a setting: the system property vk.api.base, or the real one.
     */
    public static String BASE_URL = System.getProperty("vk.api.base", "https://api.vk.com/");
    /**
     * Sent as the v parameter at the head of every call body, so it applies to all remote methods
     * at once.
     */
    static final String VERSION = "5.21";

    /**
     * Final, so one Api instance always signs with the same token; it is URL-encoded into every
     * call body.
     */
    private final String access_token;

    public Api(String access_token, String api_id)
    {
        this.access_token = access_token;
    }

    /**
     * A message removed from a dialog, as the long poll reports it. rpm is the message that
     * now heads the dialog; no_more_history is set when the dialog has none left.
     */
    public static class UserMessage implements Serializable
    {
        private static final long serialVersionUID = 1L;
        /**
         * connectLongPoll fills mid and uid from slots 1 and 3 of an event of kind 2 whose flags
         * include 128.
         */
        public long mid;
        public long uid;
        public Message rpm;
        public boolean no_more_history;
    }

    /**
     * Turns the server's HTML entities and line breaks back into plain text.
     */
    public static String unescape(String text)
    {
        // A null input passes through unchanged, so fields read with optString(key, null), as in
        // Album.parse, stay null.
        if (text == null)
            return null;
        // "&amp;" is replaced last so that already-escaped entities decode only once: "&amp;lt;"
        // becomes "&lt;" and not "<".
        return text.replace("&quot;", "\"").replace("<br>", "\n").replace("<br/>", "\n")
                .replace("&gt;", ">").replace("&lt;", "<").replace("&#39;", "'")
                .replace("&amp;", "&");
    }

    // ---- transport

    /**
     * Sends method with the given name/value pairs (null values are left out) and returns the
     * reply's response; an error reply throws KException with the server's message.
     */
    private Object call(String method, Object... params) throws IOException, JSONException, KException
    {
        // encode turns a null token into an empty string, so the request is still sent, with an
        // empty access_token.
        StringBuilder body = new StringBuilder("v=" + VERSION + "&access_token=" + encode(access_token));
        // params alternate name, value: even indexes are names and odd indexes are values, so an
        // odd count throws ArrayIndexOutOfBoundsException. A null value drops the whole pair,
        // which lets callers pass optional arguments without checking them. Names are appended as
        // given; only values are encoded.
        for (int i = 0; i < params.length; i += 2)
            if (params[i + 1] != null)
                body.append('&').append(params[i]).append('=').append(encode(value(params[i + 1])));
        // A reply that is not a JSON object throws JSONException here, before any error check.
        JSONObject reply = new JSONObject(post(BASE_URL + "method/" + method, body.toString()));
        // An error reply becomes a KException carrying error_code, or 0 when it is absent, and
        // error_msg, or "" when it is absent.
        if (reply.has("error"))
        {
            JSONObject error = reply.getJSONObject("error");
            throw new KException(error.optInt("error_code"), error.optString("error_msg"));
        }
        // The response can be an object, an array or a bare number depending on the method;
        // callers cast it, and get throws JSONException when the key is missing.
        return reply.get("response");
    }

    private JSONObject object(String method, Object... params) throws IOException, JSONException, KException
    {
        // Only for methods whose response is an object; anything else throws ClassCastException.
        return (JSONObject) call(method, params);
    }

    private JSONArray array(String method, Object... params) throws IOException, JSONException, KException
    {
        // Only for methods whose response is a bare array; a paged object reply throws
        // ClassCastException.
        return (JSONArray) call(method, params);
    }

    private JSONArray items(String method, Object... params) throws IOException, JSONException, KException
    {
        // Unwraps a paged reply of the form {count, items}; the count is discarded, so callers
        // page by their own offset and count.
        return object(method, params).getJSONArray("items");
    }

    /**
     * Booleans become "1" or "0", so false is still sent and not left out. Collections become
     * comma lists, and anything else goes through String.valueOf: true gives "1", a list of 5 and
     * 9 gives "5,9", and the Long 42 gives "42".
     */
    private static String value(Object v)
    {
        if (v instanceof Boolean)
            return (Boolean) v ? "1" : "0";
        if (v instanceof Collection)
            return join((Collection<?>) v);
        return String.valueOf(v);
    }

    private static String join(Collection<?> values)
    {
        StringBuilder s = new StringBuilder();
        // A comma is added only while another element follows: [1, 2, 3] gives "1,2,3", one
        // element gives no comma and an empty collection gives "".
        for (Iterator<?> it = values.iterator(); it.hasNext(); )
            s.append(it.next()).append(it.hasNext() ? "," : "");
        return s.toString();
    }

    private static String encode(String s) throws IOException
    {
        // Form encoding: spaces become "+", and the commas of joined lists become %2C.
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static String post(String url, String body) throws IOException
    {
        // The read timeout of 60 s is above the 25 s wait the long poll asks the server for, so an
        // idle poll returns before the connection gives up.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // With a null body nothing is written and the method stays the default GET;
            // connectLongPoll relies on this and puts all its parameters in the URL.
            if (body != null)
            {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Any status other than 200 throws WrongResponseCodeException before the body is read,
            // so an error page never reaches the JSON parser.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new WrongResponseCodeException("Server answered " + code);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The bytes are collected in full before they are decoded, so a multi-byte UTF-8
            // character split between two reads still decodes correctly.
            for (int n; (n = in.read(buf)) > 0; )
                bytes.write(buf, 0, n);
            in.close();
            return bytes.toString("UTF-8");
        }
        finally
        {
            // In finally, so the connection is released on timeouts, bad status codes and write
            // failures too.
            connection.disconnect();
        }
    }

    private static ArrayList<User> users(JSONArray a) throws JSONException
    {
        return User.parseUsers(a);
    }

    private static ArrayList<Group> groups(JSONArray a) throws JSONException
    {
        return Group.parseGroups(a);
    }

    /**
     * Lets list take method references such as Album::parse or a lambda like the one in getNotes.
     */
    private interface Parser<T>
    {
        T parse(JSONObject o) throws JSONException;
    }

    /**
     * Each object of the array, read by parser.
     */
    private static <T> ArrayList<T> list(JSONArray a, Parser<T> parser) throws JSONException
    {
        // Keeps the server's order; an element that is not an object makes getJSONObject throw,
        // and the whole list is lost.
        ArrayList<T> out = new ArrayList<T>();
        for (int i = 0; i < a.length(); i++)
            out.add(parser.parse(a.getJSONObject(i)));
        return out;
    }

    private static ArrayList<Long> longs(JSONArray a) throws JSONException
    {
        ArrayList<Long> out = new ArrayList<Long>();
        // getLong throws JSONException for an element that cannot be read as a number.
        for (int i = 0; i < a.length(); i++)
            out.add(a.getLong(i));
        return out;
    }

    /**
     * Needs a reply sent with extended=1: items become WallMessages, and profiles and groups are
     * read with optJSONArray, which gives null when the key is absent.
     */
    private static WallFeed wallFeed(JSONObject r) throws JSONException
    {
        WallFeed feed = new WallFeed();
        JSONArray items = r.getJSONArray("items");
        for (int i = 0; i < items.length(); i++)
            feed.items.add(WallMessage.parse(items.getJSONObject(i)));
        feed.profiles = users(r.optJSONArray("profiles"));
        feed.groups = groups(r.optJSONArray("groups"));
        // mapUser and mapGroup index the authors by uid and gid for lookup by the posts; a
        // repeated id keeps the last entry.
        for (User u : feed.profiles)
            feed.mapUser.put(u.uid, u);
        for (Group g : feed.groups)
            feed.mapGroup.put(g.gid, g);
        return feed;
    }

    /**
     * Maps 0 and negative ids to null so call leaves the parameter out: positive(0) gives null,
     * and positive(7) gives 7.
     */
    private static Long positive(long id)
    {
        return id > 0 ? id : null;
    }

    // ---- users, account, friends, status

    public ArrayList<User> getProfiles(Collection<String> uids, String fields, String name_case) throws IOException, JSONException, KException
    {
        // uids is joined into one comma list by value, so any number of ids takes a single
        // request.
        return users(array("users.get", "user_ids", uids, "fields", fields, "name_case", name_case));
    }

    public ArrayList<User> searchUser(String q, String fields, boolean online, boolean has_photo, int sex, String age_from,
            String age_to, String hometown, long count, Long offset) throws IOException, JSONException, KException
    {
        // online and has_photo are always sent as 1 or 0, and sex is always sent, even as 0; a
        // null offset or null text filters are left out.
        return users(items("users.search", "q", q, "fields", fields, "online", online, "has_photo", has_photo, "sex", sex,
                "age_from", age_from, "age_to", age_to, "hometown", hometown, "count", count, "offset", offset));
    }

    public ArrayList<User> getFollowers(long uid, int offset, int count, String fields) throws IOException, JSONException, KException
    {
        return users(items("users.getFollowers", "user_id", uid, "offset", offset, "count", count, "fields", fields));
    }

    /**
     * The users (profiles) or the communities that uid follows.
     */
    private JSONArray subscriptions(long uid, String fields, boolean profiles) throws IOException, JSONException, KException
    {
        // extended=1 returns users and communities mixed in one list, each tagged with a type.
        JSONArray items = items("users.getSubscriptions", "user_id", uid, "extended", 1, "fields", fields);
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++)
            if ("profile".equals(items.getJSONObject(i).optString("type")) == profiles)
                out.put(items.getJSONObject(i));
        return out;
    }

    public ArrayList<User> getSubscriptions(long uid, String fields) throws IOException, JSONException, KException
    {
        return users(subscriptions(uid, fields, true));
    }

    public ArrayList<Group> getGSubscriptions(long uid, String fields) throws IOException, JSONException, KException
    {
        return groups(subscriptions(uid, fields, false));
    }

    public ArrayList<City> getCities(Collection<Long> cids) throws IOException, JSONException, KException
    {
        // The response is a bare array, so array and not items is used.
        return list(array("database.getCitiesById", "city_ids", cids), City::parse);
    }

    public User getAccountInfo() throws IOException, JSONException, KException
    {
        return User.parse(object("account.getProfileInfo"));
    }

    public boolean setAccountInfo(User user, Long relation_partner_id) throws IOException, JSONException, KException
    {
        // True only when the reply's changed field is 1. user.info is dereferenced, so it must not
        // be null, while null names, dates or partner ids are simply not sent.
        return object("account.saveProfileInfo", "first_name", user.first_name, "last_name", user.last_name,
                "maiden_name", user.maiden_name, "sex", user.sex, "relation", user.info.relation,
                "relation_partner_id", relation_partner_id, "bdate", user.birthdate, "bdate_visibility", user.bdate_visibility,
                "home_town", user.home_town).optInt("changed") == 1;
    }

    public void setOnlineMe() throws IOException, JSONException, KException
    {
        call("account.setOnline");
    }

    public Integer AreFrends(Long uid) throws IOException, JSONException, KException
    {
        // Reads friend_status from the first entry only; an empty reply throws JSONException.
        return array("friends.areFriends", "user_ids", uid).getJSONObject(0).getInt("friend_status");
    }

    public ArrayList<User> getFriends(long uid, String fields, String name_case) throws IOException, JSONException, KException
    {
        // positive leaves user_id out for 0 or a negative uid. A null fields falls back to
        // "first_name,last_name", and the order is always "hints".
        return users(items("friends.get", "user_id", positive(uid), "fields", fields == null ? "first_name,last_name" : fields,
                "name_case", name_case, "order", "hints"));
    }

    public ArrayList<Object[]> getRequestsFriends() throws IOException, JSONException, KException
    {
        // The items are read as ids; each becomes a one-element Object array, in the order the
        // server gives.
        JSONArray ids = items("friends.getRequests");
        ArrayList<Object[]> out = new ArrayList<Object[]>();
        for (int i = 0; i < ids.length(); i++)
            out.add(new Object[] {ids.getLong(i)});
        return out;
    }

    public ArrayList<User> getSuggestions(String filter, String fields) throws IOException, JSONException, KException
    {
        return users(items("friends.getSuggestions", "filter", filter, "fields", fields));
    }

    public long addFriend(long uid) throws IOException, JSONException, KException
    {
        // friends.add answers with a bare number, which is cast to Number and returned as a long.
        return ((Number) call("friends.add", "user_id", uid)).longValue();
    }

    public void deleteFriend(long uid) throws IOException, JSONException, KException
    {
        call("friends.delete", "user_id", uid);
    }

    public VkStatus getStatus(Long uid) throws IOException, JSONException, KException
    {
        // optString gives "" for a missing text; audio is parsed only when the reply holds an
        // audio object.
        JSONObject r = object("status.get", "user_id", uid);
        VkStatus status = new VkStatus();
        status.text = unescape(r.optString("text"));
        if (r.optJSONObject("audio") != null)
            status.audio = Audio.parse(r.getJSONObject("audio"));
        return status;
    }

    public void setStatus(String text, String audio) throws IOException, JSONException, KException
    {
        // An empty audio string is treated like null, so the audio parameter is left out.
        call("status.set", "text", text, "audio", audio == null || audio.length() == 0 ? null : audio);
    }

    // ---- wall, comments, likes

    public WallFeed getWallMessages(Long owner_id, int count, int offset, String filter) throws IOException, JSONException, KException
    {
        // extended=1 makes the reply carry the profiles and groups arrays that wallFeed reads.
        return wallFeed(object("wall.get", "owner_id", owner_id, "count", count, "offset", offset, "filter", filter, "extended", 1));
    }

    public ArrayList<WallMessage> getWallMessagesOnly(Long owner_id, int count, int offset, String filter) throws IOException, JSONException, KException
    {
        return getWallMessages(owner_id, count, offset, filter).items;
    }

    /**
     * The wall with its owner: current (a user, state as areFriends gives it, 4 for one's own)
     * or gcurrent (a community, named by its positive id; state 1 for a member, with request and
     * invitation).
     */
    public WallFeed getAllWallMessages(long owner_id, String fields, int count, int offset, String filter, boolean is_user) throws IOException, JSONException, KException
    {
        // A community wall is asked for with a negative owner id whatever sign the caller used: 42
        // and -42 both give -42 here, and both give 42 for the community calls below.
        WallFeed feed = getWallMessages(is_user ? owner_id : -Math.abs(owner_id), count, offset, filter);
        if (is_user)
        {
            // get(0) throws IndexOutOfBoundsException when users.get returns an empty array.
            feed.current = users(array("users.get", "user_ids", owner_id, "fields", fields)).get(0);
            // users.get without ids is asked for the caller's own profile, and its uid decides
            // whether the wall is one's own. With the friendship check this makes up to four
            // requests for one wall.
            long me = users(array("users.get")).get(0).uid;
            feed.state = me == owner_id ? 4 : AreFrends(owner_id);
        }
        else
        {
            long gid = Math.abs(owner_id);
            feed.gcurrent = groups(array("groups.getById", "group_ids", gid, "fields", fields)).get(0);
            // One isMember call with extended=1 fills all three community flags; optInt gives 0
            // for any that are missing.
            JSONObject m = object("groups.isMember", "group_id", gid, "extended", 1);
            feed.state = m.optInt("member");
            feed.request = m.optInt("request");
            feed.invitation = m.optInt("invitation");
        }
        return feed;
    }

    public WallFeed getWallById(String posts) throws IOException, JSONException, KException
    {
        return wallFeed(object("wall.getById", "posts", posts, "extended", 1));
    }

    public long createWallPost(Long owner_id, String message, Collection<String> attachments, Long publish_date, String services,
            boolean friends_only, boolean from_group, boolean signed, String lat, String lon, String place_id, String post_id) throws IOException, JSONException, KException
    {
        // lon goes out under the name "long". The three booleans are always sent as 1 or 0, while
        // null text, place or date are left out; the result is the new post_id.
        return object("wall.post", "owner_id", owner_id, "message", message, "attachments", attachments, "publish_date", publish_date,
                "services", services, "friends_only", friends_only, "from_group", from_group, "signed", signed, "lat", lat,
                "long", lon, "place_id", place_id, "post_id", post_id).getLong("post_id");
    }

    public void editWallPost(long owner_id, long post_id, String message, Collection<String> attachments, String lat, String lon,
            long publish_date, String place_id, String services) throws IOException, JSONException, KException
    {
        // publish_date goes through positive, so 0 leaves the post's date unchanged on the wire by
        // omitting it.
        call("wall.edit", "owner_id", owner_id, "post_id", post_id, "message", message, "attachments", attachments,
                "lat", lat, "long", lon, "publish_date", positive(publish_date), "place_id", place_id, "services", services);
    }

    public void deleteWallPost(Long owner_id, Long post_id) throws IOException, JSONException, KException
    {
        call("wall.delete", "owner_id", owner_id, "post_id", post_id);
    }

    public long createWallRePost(String object, String message, long group_id) throws IOException, JSONException, KException
    {
        // group_id of 0 or below is omitted; the new post id comes from the object reply.
        return object("wall.repost", "object", object, "message", message, "group_id", positive(group_id)).getLong("post_id");
    }

    public CommentList getWallComments(Long owner_id, long post_id, int offset, int count) throws IOException, JSONException, KException
    {
        // need_likes and extended are fixed at 1, so CommentList.parse gets like data and author
        // profiles.
        return CommentList.parse(object("wall.getComments", "owner_id", owner_id, "post_id", post_id, "offset", offset,
                "count", count, "need_likes", 1, "extended", 1));
    }

    public long createWallComment(Long owner_id, Long post_id, boolean from_group, String text, Collection<String> attachments,
            Long reply_to_cid, String a, String b) throws IOException, JSONException, KException
    {
        // Returns comment_id from the object reply; a null reply_to_cid or attachments are left
        // out.
        return object("wall.addComment", "owner_id", owner_id, "post_id", post_id, "from_group", from_group, "text", text,
                "attachments", attachments, "reply_to_comment", reply_to_cid).getLong("comment_id");
    }

    public long createWallComment(Long owner_id, Long post_id, boolean from_group, Long reply_to_cid, int sticker_id) throws IOException, JSONException, KException
    {
        // The sticker form sends no text; sticker_id is always sent.
        return object("wall.addComment", "owner_id", owner_id, "post_id", post_id, "from_group", from_group,
                "reply_to_comment", reply_to_cid, "sticker_id", sticker_id).getLong("comment_id");
    }

    /**
     * Deletes a comment of a post ("post"), photo, video or topic.
     */
    public void deleteComment(String type, long owner_id, long cid) throws IOException, JSONException, KException
    {
        // "topic" goes to board.deleteComment with a positive group_id; "post" maps to wall and
        // "photo" to photos, and any other type, "video" included, maps to video. A null type
        // throws NullPointerException.
        if (type.equals("topic"))
            call("board.deleteComment", "group_id", Math.abs(owner_id), "comment_id", cid);
        else
            call((type.equals("post") ? "wall" : type.equals("photo") ? "photos" : "video") + ".deleteComment",
                    "owner_id", owner_id, "comment_id", cid);
    }

    public long addLike(long owner_id, long item_id, String type, String access_key, String ref) throws IOException, JSONException, KException
    {
        // Returns the object reply's likes field, the updated count.
        return object("likes.add", "owner_id", owner_id, "item_id", item_id, "type", type, "access_key", access_key, "ref", ref).getLong("likes");
    }

    public long deleteLike(long owner_id, long item_id, String type) throws IOException, JSONException, KException
    {
        return object("likes.delete", "owner_id", owner_id, "item_id", item_id, "type", type).getLong("likes");
    }

    public ArrayList<Long> getLikeUsers(String type, Long item_id, Long owner_id) throws IOException, JSONException, KException
    {
        // A single request with count 1000, so only that first page of user ids is returned.
        return longs(items("likes.getList", "type", type, "item_id", item_id, "owner_id", owner_id, "count", 1000));
    }

    // ---- news feed and notices

    private Newsfeed feed(boolean is_comments, String method, Object... params) throws IOException, JSONException, KException
    {
        // is_comments tells Newsfeed.parse which reply layout to read.
        return Newsfeed.parse(object(method, params), is_comments);
    }

    private static Long time(long t)
    {
        // A time of 0 or below means no bound, so the parameter is left out.
        return t > 0 ? t : null;
    }

    /**
     * count items at most; a following page is asked for with the start_from this one gave.
     */
    public Newsfeed getNews(long start_time, long count, long end_time, String start_from, String filters, String fields) throws IOException, JSONException, KException
    {
        // count is always sent; the time bounds go through time and drop out when they are 0.
        return feed(false, "newsfeed.get", "start_time", time(start_time), "count", count, "end_time", time(end_time),
                "start_from", start_from, "filters", filters, "fields", fields);
    }

    public Newsfeed getRecomendNews(long start_time, long count, long end_time, String start_from) throws IOException, JSONException, KException
    {
        return feed(false, "newsfeed.getRecommended", "start_time", time(start_time), "count", count, "end_time", time(end_time),
                "start_from", start_from);
    }

    public Newsfeed searchNews(String q, long start_time, int count, long end_time, String start_from) throws IOException, JSONException, KException
    {
        // extended=1 so the search reply carries author profiles and communities.
        return feed(false, "newsfeed.search", "q", q, "start_time", time(start_time), "count", count, "end_time", time(end_time),
                "start_from", start_from, "extended", 1);
    }

    public Newsfeed getNewsComments(long count, long offset, long start_time, long end_time, String start_from) throws IOException, JSONException, KException
    {
        // Passes true so the reply is parsed as a comments feed.
        return feed(true, "newsfeed.getComments", "count", count, "offset", offset, "start_time", time(start_time),
                "end_time", time(end_time), "start_from", start_from);
    }

    public void AddNewsBan(Long uid, Long gid) throws IOException, JSONException, KException
    {
        // A community id is sent without its sign; a null user or community id is left out, and
        // both may be sent at once.
        call("newsfeed.addBan", "user_ids", uid, "group_ids", gid == null ? null : Math.abs(gid));
    }

    public Notifications getNotifications(String filters, Long start_time, long end_time, Integer offset, int count, String start_from) throws IOException, JSONException, KException
    {
        // start_time is first checked for null and then goes through time, so both null and 0
        // leave it out.
        return Notifications.parse(object("notifications.get", "filters", filters, "start_time", start_time == null ? null : time(start_time),
                "end_time", time(end_time), "offset", offset, "count", count, "start_from", start_from));
    }

    public void resetUnreadNotifications() throws IOException, JSONException, KException
    {
        call("notifications.markAsViewed");
    }

    // ---- messages and the long poll

    private static Long chat(Long chat_id)
    {
        // Null and 0 both mean "no chat", so callers can pass either.
        return chat_id == null || chat_id == 0 ? null : chat_id;
    }

    public String sendMessage(Long uid, Long chat_id, String message, String title, String type, Collection<String> attachments,
            Collection<Long> forward_messages, String lat, String lon, String guid, String captcha) throws IOException, JSONException, KException
    {
        // When a chat id is given, user_id is withheld and the message goes to the chat.
        // attachments is sent under the name "attachment". The bare response, the new message id,
        // is returned as text.
        return String.valueOf(call("messages.send", "user_id", chat(chat_id) == null ? uid : null, "chat_id", chat(chat_id),
                "message", message, "title", title, "type", type, "attachment", attachments, "forward_messages", forward_messages,
                "lat", lat, "long", lon, "guid", guid));
    }

    public void SendSticker(int sticker_id, Long uid, Long chat_id) throws IOException, JSONException, KException
    {
        // Chooses the user or the chat the same way sendMessage does.
        call("messages.send", "user_id", chat(chat_id) == null ? uid : null, "chat_id", chat(chat_id), "sticker_id", sticker_id);
    }

    public ArrayList<Message> getMessagesHistory(long uid, long chat_id, long me, long offset, int count) throws IOException, JSONException, KException
    {
        // chat_id 0 selects the dialog with uid; any other value sends chat_id alone.
        return list(items("messages.getHistory", "user_id", chat_id == 0 ? uid : null, "chat_id", chat_id == 0 ? null : chat_id,
                "offset", offset, "count", count), Message::parse);
    }

    public ArrayList<Message> getMessagesDialogs(long offset, int count) throws IOException, JSONException, KException
    {
        // Each item wraps its message; unread_count is set only when the item has an unread field,
        // else Message's own default stays.
        JSONArray items = items("messages.getDialogs", "offset", offset, "count", count);
        ArrayList<Message> out = new ArrayList<Message>();
        for (int i = 0; i < items.length(); i++)
        {
            Message m = Message.parse(items.getJSONObject(i).getJSONObject("message"));
            if (items.getJSONObject(i).has("unread"))
                m.unread_count = items.getJSONObject(i).getInt("unread");
            out.add(m);
        }
        return out;
    }

    /**
     * The dialogs, and the users they are with: [ArrayList of Message, ArrayList of User].
     */
    public ArrayList<Object> getMessagesDialogsWithUsers(long offset, int count, String fields) throws IOException, JSONException, KException
    {
        // The dialogs and the profile lookup take two requests: uids holds each dialog's uid once,
        // as text, in order of first appearance.
        ArrayList<Message> dialogs = getMessagesDialogs(offset, count);
        ArrayList<String> uids = new ArrayList<String>();
        for (Message m : dialogs)
            if (!uids.contains("" + m.uid))
                uids.add("" + m.uid);
        ArrayList<Object> out = new ArrayList<Object>();
        out.add(dialogs);
        // An empty dialog list skips the profile request and gives an empty user list.
        out.add(uids.isEmpty() ? new ArrayList<User>() : getProfiles(uids, fields, null));
        return out;
    }

    public ArrayList<Message> searchMessages(String q, int offset, int count) throws IOException, JSONException, KException
    {
        return list(items("messages.search", "q", q, "offset", offset, "count", count), Message::parse);
    }

    public void deleteMessage(String mids) throws IOException, JSONException, KException
    {
        call("messages.delete", "message_ids", mids);
    }

    public void deleteMessageThread(Long uid, Long chat_id) throws IOException, JSONException, KException
    {
        // The user or the chat is picked as in sendMessage.
        call("messages.deleteDialog", "user_id", chat(chat_id) == null ? uid : null, "chat_id", chat(chat_id));
    }

    public void markAsNewOrAsRead(Collection<Long> mids, boolean as_read) throws IOException, JSONException, KException
    {
        // as_read picks the method; the ids are joined into one comma list.
        call(as_read ? "messages.markAsRead" : "messages.markAsNew", "message_ids", mids);
    }

    public void setMessageActivity(Long uid, Long chat_id, boolean typing) throws IOException, JSONException, KException
    {
        // Not typing leaves type out, since a null value is dropped by call.
        call("messages.setActivity", "user_id", chat(chat_id) == null ? uid : null, "chat_id", chat(chat_id), "type", typing ? "typing" : null);
    }

    public Long chatCreate(Collection<Long> uids, String title) throws IOException, JSONException, KException
    {
        // The reply is the new chat's id as a bare number.
        return ((Number) call("messages.createChat", "user_ids", uids, "title", title)).longValue();
    }

    public ArrayList<User> getChatUsers(Long chat_id, String fields) throws IOException, JSONException, KException
    {
        return users(array("messages.getChatUsers", "chat_id", chat_id, "fields", fields));
    }

    public void addUserToChat(Long chat_id, Long uid) throws IOException, JSONException, KException
    {
        call("messages.addChatUser", "chat_id", chat_id, "user_id", uid);
    }

    public void removeUserFromChat(Long chat_id, Long uid) throws IOException, JSONException, KException
    {
        call("messages.removeChatUser", "chat_id", chat_id, "user_id", uid);
    }

    /**
     * {key, server, ts}; ts is a Long.
     */
    public Object[] getLongPollServer() throws IOException, JSONException, KException
    {
        // ts is read with getLong and boxed, matching the Long that connectLongPoll takes.
        JSONObject r = object("messages.getLongPollServer");
        return new Object[] {r.getString("key"), r.getString("server"), r.getLong("ts")};
    }

    /**
     * Waits for the events after ts. Null when the session is gone; otherwise eight slots: the
     * new ts, new messages, typing users, users gone online, users gone offline, users whose
     * messages were read, the unread count (or null) and removed messages (or null).
     */
    public ArrayList<Object> connectLongPoll(String server, String key, Long ts) throws IOException, JSONException, KException
    {
        // The URL is built by hand: the key is encoded, the server is inserted as given and the
        // body is null, so post sends a GET. wait=25 stays below post's 60 s read timeout.
        JSONObject r = new JSONObject(post("http://" + server + "?act=a_check&key=" + encode(key) + "&ts=" + ts + "&wait=25&mode=2", null));
        ArrayList<Object> out = new ArrayList<Object>();
        if (r.has("failed"))
        {
            // failed equal to 1 goes on with an empty updates list, so the caller gets the usual
            // eight slots and the new ts; the reply must still contain ts, or getLong below
            // throws.
            if (r.getInt("failed") != 1)
                return null;
            r.put("updates", new JSONArray());
        }
        ArrayList<Message> messages = new ArrayList<Message>();
        ArrayList<Long> typing = new ArrayList<Long>(), online = new ArrayList<Long>(), offline = new ArrayList<Long>(),
                read = new ArrayList<Long>();
        ArrayList<UserMessage> removed = new ArrayList<UserMessage>();
        Long unread = null;
        JSONArray updates = r.getJSONArray("updates");
        for (int i = 0; i < updates.length(); i++)
        {
            JSONArray e = updates.getJSONArray(i);
            // Slot 0 is the event kind; kinds not listed in the switch are ignored.
            switch (e.getInt(0))
            {
                case 4:
                {
                    Message m = new Message();
                    long peer = e.getLong(3);
                    m.mid = String.valueOf(e.getLong(1));
                    // Bit 2 of the flags makes the message outgoing, and bit 1 marks it unread
                    // with read_state "0": flags 3 give an outgoing, unread message, and flags 0
                    // give an incoming, read one.
                    m.is_out = (e.getInt(2) & 2) != 0;
                    m.read_state = (e.getInt(2) & 1) != 0 ? "0" : "1";
                    m.date = String.valueOf(e.getLong(4));
                    m.title = unescape(e.optString(5));
                    m.body = unescape(e.optString(6));
                    JSONObject extra = e.optJSONObject(7);
                    // A peer above 2000000000 is treated as a chat: peer 2000000007 gives chat_id
                    // 7, and the sender comes from the extra object's from field, or 0 without
                    // one.
                    if (peer > 2000000000L)
                    {
                        m.chat_id = peer - 2000000000L;
                        m.uid = extra != null ? extra.optLong("from", 0) : 0;
                    }
                    else
                        m.uid = peer;
                    messages.add(m);
                    break;
                }
                case 2:
                    // Only kind 2 events whose flags include 128 are collected; other flag changes
                    // are dropped.
                    if ((e.getInt(2) & 128) != 0)
                    {
                        UserMessage um = new UserMessage();
                        um.mid = e.getLong(1);
                        um.uid = e.optLong(3);
                        removed.add(um);
                    }
                    break;
                case 6:
                case 7:
                    // Kinds 6 and 7 go into the same list, so the caller cannot tell them apart.
                    read.add(e.getLong(1));
                    break;
                case 8:
                    // The id in slot 1 is negated before it is stored: -55 is stored as 55, and
                    // the same holds for offline below.
                    online.add(-e.getLong(1));
                    break;
                case 9:
                    offline.add(-e.getLong(1));
                    break;
                case 61:
                case 62:
                    // Kinds 61 and 62 both add slot 1 to the typing list.
                    typing.add(e.getLong(1));
                    break;
                case 80:
                    // If several kind 80 events arrive, the last one wins.
                    unread = e.getLong(1);
                    break;
            }
        }
        // Callers read the result by position, so this order of eight slots must not change.
        out.add(r.getLong("ts"));
        out.add(messages);
        out.add(typing);
        out.add(online);
        out.add(offline);
        out.add(read);
        out.add(unread);
        // Removed messages are null when there are none, unlike the other lists, which are always
        // present even when empty.
        out.add(removed.isEmpty() ? null : removed);
        return out;
    }

    // ---- photos

    public ArrayList<Album> getAlbums(Long owner_id) throws IOException, JSONException, KException
    {
        // need_covers=1 makes the reply carry the thumb_src fields that Album.parse reads.
        return list(items("photos.getAlbums", "owner_id", owner_id, "need_covers", 1), Album::parse);
    }

    public ArrayList<Album> getAlbums(long owner_id, int need_system) throws IOException, JSONException, KException
    {
        // need_system is always sent as given, with covers.
        return list(items("photos.getAlbums", "owner_id", owner_id, "need_system", need_system, "need_covers", 1), Album::parse);
    }

    public void createAlbum(String title, String privacy, String comment_privacy, String description) throws IOException, JSONException, KException
    {
        call("photos.createAlbum", "title", title, "privacy", privacy, "comment_privacy", comment_privacy, "description", description);
    }

    public void editAlbum(long aid, String title, String privacy, String comment_privacy, String description) throws IOException, JSONException, KException
    {
        call("photos.editAlbum", "album_id", aid, "title", title, "privacy", privacy, "comment_privacy", comment_privacy, "description", description);
    }

    public void deleteAlbum(long aid) throws IOException, JSONException, KException
    {
        call("photos.deleteAlbum", "album_id", aid);
    }

    public ArrayList<Photo> getPhotos(Long owner_id, Long album_id) throws IOException, JSONException, KException
    {
        // extended=1 asks for the extra photo data Photo.parse can read.
        return list(items("photos.get", "owner_id", owner_id, "album_id", album_id, "extended", 1), Photo::parse);
    }

    public ArrayList<Photo> getAllPhotos(Long owner_id, long offset, long count) throws IOException, JSONException, KException
    {
        return list(items("photos.getAll", "owner_id", owner_id, "offset", offset, "count", count, "extended", 1), Photo::parse);
    }

    public ArrayList<Photo> getPhotosWithUser(Long uid, long offset, long count) throws IOException, JSONException, KException
    {
        return list(items("photos.getUserPhotos", "user_id", uid, "offset", offset, "count", count, "extended", 1), Photo::parse);
    }

    public ArrayList<Photo> getPhotosById(String photos) throws IOException, JSONException, KException
    {
        // photos.getById answers with a bare array, so array is used and not items.
        return list(array("photos.getById", "photos", photos, "extended", 1), Photo::parse);
    }

    public ArrayList<PhotoTag> getPhotoTagsById(long pid, long owner_id) throws IOException, JSONException, KException
    {
        return list(array("photos.getTags", "photo_id", pid, "owner_id", owner_id), PhotoTag::parse);
    }

    public void deletePhoto(long owner_id, long pid) throws IOException, JSONException, KException
    {
        call("photos.delete", "owner_id", owner_id, "photo_id", pid);
    }

    public void photosCopy(String owner_id, long pid, String access_key) throws IOException, JSONException, KException
    {
        // owner_id is taken as text here and sent unchanged.
        call("photos.copy", "owner_id", owner_id, "photo_id", pid, "access_key", access_key);
    }

    public CommentList getPhotoComments(long pid, long owner_id, int offset, int count) throws IOException, JSONException, KException
    {
        return CommentList.parse(object("photos.getComments", "photo_id", pid, "owner_id", owner_id, "offset", offset, "count", count,
                "need_likes", 1, "extended", 1));
    }

    public long createPhotoComment(Long pid, Long owner_id, String message, boolean from_group, Collection<String> attachments,
            Long reply_to_cid, String a, String b) throws IOException, JSONException, KException
    {
        // photos.createComment answers with a bare number, the new comment id.
        return ((Number) call("photos.createComment", "photo_id", pid, "owner_id", owner_id, "message", message, "from_group", from_group,
                "attachments", attachments, "reply_to_comment", reply_to_cid)).longValue();
    }

    public long createPhotoComment(Long pid, Long owner_id, boolean from_group, Long reply_to_cid, int sticker_id) throws IOException, JSONException, KException
    {
        return ((Number) call("photos.createComment", "photo_id", pid, "owner_id", owner_id, "from_group", from_group,
                "reply_to_comment", reply_to_cid, "sticker_id", sticker_id)).longValue();
    }

    public String photosGetUploadServer(long album_id, long group_id) throws IOException, JSONException, KException
    {
        // The community id loses its sign, and 0 leaves it out: -15 and 15 both send 15.
        return object("photos.getUploadServer", "album_id", album_id, "group_id", positive(Math.abs(group_id))).getString("upload_url");
    }

    public String photosGetWallUploadServer(long user_id, long group_id) throws IOException, JSONException, KException
    {
        // Only the community id is sent, without its sign, and only when it is not 0.
        return object("photos.getWallUploadServer", "group_id", positive(Math.abs(group_id))).getString("upload_url");
    }

    public String photosGetMessagesUploadServer() throws IOException, JSONException, KException
    {
        return object("photos.getMessagesUploadServer").getString("upload_url");
    }

    public ArrayList<Photo> photosSave(String server, String photos_list, Long album_id, long group_id, String hash, String caption) throws IOException, JSONException, KException
    {
        // A null album_id is left out, and group_id is sent unsigned and only when it is not 0.
        return list(array("photos.save", "server", server, "photos_list", photos_list, "album_id", album_id,
                "group_id", positive(Math.abs(group_id)), "hash", hash, "caption", caption), Photo::parse);
    }

    public ArrayList<Photo> saveWallPhoto(String server, String photo, String hash, long user_id, long group_id) throws IOException, JSONException, KException
    {
        // user_id is sent only when positive, and group_id is sent unsigned when it is not 0.
        return list(array("photos.saveWallPhoto", "server", server, "photo", photo, "hash", hash, "user_id", positive(user_id),
                "group_id", positive(Math.abs(group_id))), Photo::parse);
    }

    public String photosGetOwnerPhotoUploadServer() throws IOException, JSONException, KException
    {
        return object("photos.getOwnerPhotoUploadServer").getString("upload_url");
    }

    /**
     * Makes the uploaded photo the account's own; returns its address.
     */
    public String saveOwnerPhoto(String server, String photo, String hash) throws IOException, JSONException, KException
    {
        return object("photos.saveOwnerPhoto", "server", server, "photo", photo, "hash", hash).getString("photo_src");
    }

    public ArrayList<Photo> saveMessagesPhoto(String server, String photo, String hash) throws IOException, JSONException, KException
    {
        // The saved message photos come back as a bare array.
        return list(array("photos.saveMessagesPhoto", "server", server, "photo", photo, "hash", hash), Photo::parse);
    }

    // ---- video and audio

    public ArrayList<Video> getVideo(String videos, long owner_id, long album_id, String width, long count, long offset) throws IOException, JSONException, KException
    {
        // An owner_id of 0 is left out, and album_id is sent only when positive.
        return list(items("video.get", "videos", videos, "owner_id", owner_id == 0 ? null : owner_id, "album_id", positive(album_id),
                "width", width, "count", count, "offset", offset), Video::parse);
    }

    public ArrayList<Video> getUserVideo(long uid) throws IOException, JSONException, KException
    {
        return list(items("video.getUserVideos", "user_id", uid), Video::parse);
    }

    public ArrayList<Video> searchVideo(String q, String sort, String hd, long count, long offset) throws IOException, JSONException, KException
    {
        return list(items("video.search", "q", q, "sort", sort, "hd", hd, "count", count, "offset", offset), Video::parse);
    }

    public void addVideo(long vid, long owner_id) throws IOException, JSONException, KException
    {
        call("video.add", "video_id", vid, "owner_id", owner_id);
    }

    public void deleteVideo(long vid, long owner_id) throws IOException, JSONException, KException
    {
        call("video.delete", "video_id", vid, "owner_id", owner_id);
    }

    public void VideoEdit(long owner_id, long vid, String name, String desc) throws IOException, JSONException, KException
    {
        call("video.edit", "owner_id", owner_id, "video_id", vid, "name", name, "desc", desc);
    }

    public String saveVideo(String name, String description, String link, int is_private, int wallpost, Long group_id, int repeat) throws IOException, JSONException, KException
    {
        // Returns the upload_url from the reply; a null group_id is left out.
        return object("video.save", "name", name, "description", description, "link", link, "is_private", is_private,
                "wallpost", wallpost, "group_id", group_id, "repeat", repeat).getString("upload_url");
    }

    public CommentList getVideoComments(long vid, long owner_id, int offset, int count) throws IOException, JSONException, KException
    {
        // Likes and author data are always asked for.
        return CommentList.parse(object("video.getComments", "video_id", vid, "owner_id", owner_id, "offset", offset, "count", count,
                "need_likes", 1, "extended", 1));
    }

    public long createVideoComment(Long vid, Long owner_id, String message, boolean from_group, Collection<String> attachments,
            Long reply_to_cid, String a, String b) throws IOException, JSONException, KException
    {
        // The reply is a bare number, the new comment id.
        return ((Number) call("video.createComment", "video_id", vid, "owner_id", owner_id, "message", message, "from_group", from_group,
                "attachments", attachments, "reply_to_comment", reply_to_cid)).longValue();
    }

    public long createVideoComment(Long vid, Long owner_id, boolean from_group, Long reply_to_cid, int sticker_id) throws IOException, JSONException, KException
    {
        return ((Number) call("video.createComment", "video_id", vid, "owner_id", owner_id, "from_group", from_group,
                "reply_to_comment", reply_to_cid, "sticker_id", sticker_id)).longValue();
    }

    public ArrayList<Audio> getAudio(Long uid, Long gid, Long album_id, Collection<Long> aids) throws IOException, JSONException, KException
    {
        // Null and 0 are treated alike for each id, and an empty or null id list is left out, so
        // getAudio(null, null, null, null) sends no filters at all.
        return list(items("audio.get", "owner_id", uid == null || uid == 0 ? null : uid, "group_id", gid == null || gid == 0 ? null : gid,
                "album_id", album_id == null || album_id == 0 ? null : album_id, "audio_ids", aids == null || aids.isEmpty() ? null : aids), Audio::parse);
    }

    public ArrayList<Audio> getAudioById(String audios) throws IOException, JSONException, KException
    {
        // audio.getById and audio.getPopular answer with bare arrays, while getRecommendations,
        // search and getAlbums use paged replies.
        return list(array("audio.getById", "audios", audios), Audio::parse);
    }

    public ArrayList<Audio> getAudioPopular() throws IOException, JSONException, KException
    {
        return list(array("audio.getPopular"), Audio::parse);
    }

    public ArrayList<Audio> getAudioRecommendations() throws IOException, JSONException, KException
    {
        return list(items("audio.getRecommendations"), Audio::parse);
    }

    public ArrayList<Audio> searchAudio(String q, String sort, String lyrics, long count, long offset) throws IOException, JSONException, KException
    {
        return list(items("audio.search", "q", q, "sort", sort, "lyrics", lyrics, "count", count, "offset", offset), Audio::parse);
    }

    public ArrayList<AudioAlbum> getAudioAlbums(Long owner_id, int offset, int count) throws IOException, JSONException, KException
    {
        return list(items("audio.getAlbums", "owner_id", owner_id, "offset", offset, "count", count), AudioAlbum::parse);
    }

    public void addAudio(long aid, long oid, int gid) throws IOException, JSONException, KException
    {
        // A gid of 0 leaves group_id out.
        call("audio.add", "audio_id", aid, "owner_id", oid, "group_id", gid == 0 ? null : gid);
    }

    public void deleteAudio(long aid, long oid) throws IOException, JSONException, KException
    {
        call("audio.delete", "audio_id", aid, "owner_id", oid);
    }

    // ---- documents and notes

    public ArrayList<Document> getDocumenst(Long owner_id, Number count, Number offset) throws IOException, JSONException, KException
    {
        // count and offset are Numbers, so either may be null and is then left out.
        return list(items("docs.get", "owner_id", owner_id, "count", count, "offset", offset), Document::parse);
    }

    public void addDocumenst(long owner_id, long did) throws IOException, JSONException, KException
    {
        call("docs.add", "owner_id", owner_id, "doc_id", did);
    }

    public void deleteDocumenst(long owner_id, long did) throws IOException, JSONException, KException
    {
        call("docs.delete", "owner_id", owner_id, "doc_id", did);
    }

    public String GetDocUploadServer(Long group_id) throws IOException, JSONException, KException
    {
        // A null group_id is left out.
        return object("docs.getUploadServer", "group_id", group_id).getString("upload_url");
    }

    public void DocSave(String file, String title, String tags) throws IOException, JSONException, KException
    {
        call("docs.save", "file", file, "title", title, "tags", tags);
    }

    public ArrayList<Note> getNotes(long uid, Collection<Long> nids, String sort, long count, long offset) throws IOException, JSONException, KException
    {
        // An empty or null nids is left out; each note is parsed with true passed to Note.parse.
        return list(items("notes.get", "user_id", uid, "note_ids", nids == null || nids.isEmpty() ? null : nids, "sort", sort,
                "count", count, "offset", offset), o -> Note.parse(o, true));
    }

    public void createNote(String title, String text) throws IOException, JSONException, KException
    {
        call("notes.add", "title", title, "text", text);
    }

    public void deleteNote(long nid) throws IOException, JSONException, KException
    {
        call("notes.delete", "note_id", nid);
    }

    // ---- communities and topics

    public ArrayList<Group> getGroups(Collection<String> gids, String group_id, String fields) throws IOException, JSONException, KException
    {
        // An empty group_id string is treated like null and left out; gids is joined into one
        // comma list.
        return groups(array("groups.getById", "group_ids", gids, "group_id", group_id == null || group_id.length() == 0 ? null : group_id,
                "fields", fields));
    }

    public ArrayList<Group> getUserGroups(Long uid) throws IOException, JSONException, KException
    {
        // Delegates with no filter, so the filter parameter is not sent.
        return getUserGroups(uid, null);
    }

    public ArrayList<Group> getUserGroups(Long uid, String filter) throws IOException, JSONException, KException
    {
        // A uid of null or 0 is left out; extended=1 asks for full community objects and not bare
        // ids.
        return groups(items("groups.get", "user_id", uid == null || uid == 0 ? null : uid, "extended", 1, "filter", filter));
    }

    public ArrayList<Group> searchGroup(String q, long count, long offset) throws IOException, JSONException, KException
    {
        return groups(items("groups.search", "q", q, "count", count, "offset", offset));
    }

    public ArrayList<Group> getInvitesGroups(long count, long offset) throws IOException, JSONException, KException
    {
        return groups(items("groups.getInvites", "count", count, "offset", offset));
    }

    public ArrayList<User> getGroupsMembers(Long gid, int count, int offset, String sort, String filter) throws IOException, JSONException, KException
    {
        // count is capped at 1000: asking for 5000 sends 1000. The profile fields are fixed and
        // ignore any caller choice.
        return users(items("groups.getMembers", "group_id", gid, "count", Math.min(count, 1000), "offset", offset, "sort", sort,
                "filter", filter, "fields", "photo_50,photo_100,photo_200,online,sex,bdate,last_seen"));
    }

    /**
     * 1 for a member, 2 when a request is pending, 3 when invited, 0 otherwise.
     */
    public Integer AreMember(Long gid, boolean extended) throws IOException, JSONException, KException
    {
        // The checks run in order, so membership wins: member 1 with request 1 still gives 1.
        JSONObject r = object("groups.isMember", "group_id", gid, "extended", 1);
        return r.optInt("member") == 1 ? 1 : r.optInt("request") == 1 ? 2 : r.optInt("invitation") == 1 ? 3 : 0;
    }

    public void joinGroup(long gid, String not_sure, String a) throws IOException, JSONException, KException
    {
        // An empty not_sure is treated like null and left out.
        call("groups.join", "group_id", gid, "not_sure", not_sure == null || not_sure.length() == 0 ? null : not_sure);
    }

    public void leaveGroup(long gid) throws IOException, JSONException, KException
    {
        call("groups.leave", "group_id", gid);
    }

    public ArrayList<BannedUser> getGroupsBans(long gid, long offset, long count) throws IOException, JSONException, KException
    {
        return list(items("groups.getBanned", "group_id", gid, "offset", offset, "count", count), BannedUser::parse);
    }

    public void BanUser(long gid, long uid, Long end_date, long reason, boolean comment_visible, String comment) throws IOException, JSONException, KException
    {
        // A null end_date is left out, and comment_visible is sent as 1 or 0.
        call("groups.banUser", "group_id", gid, "user_id", uid, "end_date", end_date, "reason", reason,
                "comment_visible", comment_visible, "comment", comment);
    }

    public void UnBanUser(Long gid, Long uid) throws IOException, JSONException, KException
    {
        call("groups.unbanUser", "group_id", gid, "user_id", uid);
    }

    public Stats getGroupsStats(long gid, String date_from, String date_to) throws IOException, JSONException, KException
    {
        // stats.get answers with a bare array, which Stats.parse reads whole.
        return Stats.parse(array("stats.get", "group_id", gid, "date_from", date_from, "date_to", date_to));
    }

    public GroupTopicList getGroupTopics(Long gid, int extended, int count, int offset) throws IOException, JSONException, KException
    {
        // preview=1 is always sent, and gid is also passed to GroupTopicList.parse along with the
        // reply.
        return GroupTopicList.parse(object("board.getTopics", "group_id", gid, "extended", extended, "count", count, "offset", offset,
                "preview", 1), gid);
    }

    public CommentList getGroupTopicComments(long gid, long tid, int need_likes, int extended, int count, int offset) throws IOException, JSONException, KException
    {
        return CommentList.parse(object("board.getComments", "group_id", gid, "topic_id", tid, "need_likes", need_likes,
                "extended", extended, "count", count, "offset", offset));
    }

    public void createGroupTopic(Long gid, String title, String text, String a, String b) throws IOException, JSONException, KException
    {
        call("board.addTopic", "group_id", gid, "title", title, "text", text);
    }

    public long createGroupTopicComment(long gid, long tid, String text, boolean from_group, Collection<String> attachments,
            String a, String b) throws IOException, JSONException, KException
    {
        // board.addComment answers with a bare number, the new comment id.
        return ((Number) call("board.addComment", "group_id", gid, "topic_id", tid, "text", text, "from_group", from_group,
                "attachments", attachments)).longValue();
    }

    public long createGroupTopicComment(long gid, long tid, boolean from_group, int sticker_id) throws IOException, JSONException, KException
    {
        return ((Number) call("board.addComment", "group_id", gid, "topic_id", tid, "from_group", from_group,
                "sticker_id", sticker_id)).longValue();
    }

    public void deleteGroupTopic(long gid, long tid) throws IOException, JSONException, KException
    {
        call("board.deleteTopic", "group_id", gid, "topic_id", tid);
    }

    // ---- polls, favourites, stickers

    public VkPoll getPoll(long poll_id, long owner_id) throws IOException, JSONException, KException
    {
        return VkPoll.parse(object("polls.getById", "poll_id", poll_id, "owner_id", owner_id));
    }

    public void addPollVote(long poll_id, long answer_id, long owner_id) throws IOException, JSONException, KException
    {
        call("polls.addVote", "poll_id", poll_id, "answer_id", answer_id, "owner_id", owner_id);
    }

    public VkPoll createPoll(long owner_id, String question, boolean is_anonymous, Collection<String> answers) throws IOException, JSONException, KException
    {
        // The answers are sent as one JSON array string, such as ["Yes","No"], and not as a comma
        // list; value passes the string through and encode then escapes it.
        return VkPoll.parse(object("polls.create", "owner_id", owner_id, "question", question, "is_anonymous", is_anonymous,
                "add_answers", new JSONArray(answers).toString()));
    }

    public ArrayList<User> getFaveUsers(String fields, int count, int offset) throws IOException, JSONException, KException
    {
        return users(items("fave.getUsers", "fields", fields, "count", count, "offset", offset));
    }

    public ArrayList<Photo> getFavePhotos(int count, int offset) throws IOException, JSONException, KException
    {
        return list(items("fave.getPhotos", "count", count, "offset", offset), Photo::parse);
    }

    public ArrayList<Video> getFaveVideos(int count, int offset) throws IOException, JSONException, KException
    {
        return list(items("fave.getVideos", "count", count, "offset", offset), Video::parse);
    }

    public WallFeed getFavePosts(int count, int offset) throws IOException, JSONException, KException
    {
        return wallFeed(object("fave.getPosts", "count", count, "offset", offset, "extended", 1));
    }

    public ArrayList<Link> getFaveLinks(int count, int offset) throws IOException, JSONException, KException
    {
        return list(items("fave.getLinks", "count", count, "offset", offset), Link::parse);
    }

    public ArrayList<stickersList> getStores() throws IOException, JSONException, KException
    {
        // Only purchased sticker products are requested, with extended data so that each product
        // carries its stickers object.
        JSONArray a = items("store.getProducts", "type", "stickers", "filters", "purchased", "extended", 1);
        ArrayList<stickersList> out = new ArrayList<stickersList>();
        for (int i = 0; i < a.length(); i++)
        {
            JSONObject product = a.getJSONObject(i);
            // A product without a stickers object or without sticker_ids throws JSONException and
            // ends the whole list.
            JSONArray ids = product.getJSONObject("stickers").getJSONArray("sticker_ids");
            stickersList pack = new stickersList();
            pack.title = product.optString("title");
            pack.sticker_ids = new int[ids.length()];
            for (int j = 0; j < ids.length(); j++)
                pack.sticker_ids[j] = ids.getInt(j);
            // stiker_size always equals the length of sticker_ids.
            pack.stiker_size = ids.length();
            out.add(pack);
        }
        return out;
    }
}
