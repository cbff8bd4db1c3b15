/*
 * Parses a user profile from JSON. Counters, presence, rights and the picture urls go on User, and
 * the personal details go on Info. Info turns coded answers into display text. parseUsers parses
 * arrays, and combination merges in a second load of the same user.
 */
package vk.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable
{
    private static final long serialVersionUID = 1L;
    public long uid;
    public String first_name;
    public String last_name;
    public String maiden_name;
    public String domain;
    public String status;
    public String birthdate;
    public String city;
    public String home_town;
    public String home_phone;
    public String mobile_phone;
    /**
     * Boxed fields are null when the JSON lacks the key, so the UI can tell "unknown" from false
     * or 0.
     */
    public Boolean has_mobile;
    public Integer sex;
    public Boolean online;
    public Boolean online_mobile;
    public long last_seen;
    public Integer can_post;
    public Integer can_write_private_message;
    public int bdate_visibility;
    public int mutual_friends;
    public int audios_count;
    public int followers_count;
    public int friends_count;
    public int groups_count;
    public int notes_count;
    public int photos_count;
    public int user_photos_count;
    public int user_videos_count;
    public int videos_count;
    /**
     * photo, photo_medium and photo_big come from photo_50, photo_100 and photo_200.
     */
    public String photo;
    public String photo_medium;
    public String photo_medium_rec;
    public String photo_big;
    public String photo_400;
    public String photo_max_orig;
    public String src_xbig;
    /**
     * Created with the User and filled by parse, so it is never null after parsing.
     */
    public Info info = new Info();

    /**
     * The profile's free-text and personal fields.
     */
    public static class Info implements Serializable
    {
        private static final long serialVersionUID = 1L;
        public String cityString;
        public String skype;
        public String activities;
        public String interests;
        public String movies;
        public String tv;
        public String books;
        public String games;
        public String quotes;
        public String about;
        public String religion;
        public String inspired_by;
        public int relation;
        public Long relation_partner_id;
        public Integer smoking;
        public Integer alcohol;
        public Integer political;
        public Integer life_main;
        public Integer people_main;

        /**
         * Index 0 is empty, so code 0 (not set) shows nothing. The labels in the other arrays
         * follow the server's numeric codes, from 1 up.
         */
        private static final String[] RELATION_MALE = {"", "Не женат", "Есть подруга", "Помолвлен",
                "Женат", "Всё сложно", "В активном поиске", "Влюблён", "В гражданском браке"};
        private static final String[] RELATION_FEMALE = {"", "Не замужем", "Есть друг", "Помолвлена",
                "Замужем", "Всё сложно", "В активном поиске", "Влюблена", "В гражданском браке"};
        private static final String[] POLITICAL = {"", "Коммунистические", "Социалистические", "Умеренные",
                "Либеральные", "Консервативные", "Монархические", "Ультраконсервативные", "Индифферентные",
                "Либертарианские"};
        private static final String[] LIFE_MAIN = {"", "Семья и дети", "Карьера и деньги",
                "Развлечения и отдых", "Наука и исследования", "Совершенствование мира",
                "Саморазвитие", "Красота и искусство", "Слава и влияние"};
        private static final String[] PEOPLE_MAIN = {"", "Ум и креативность", "Доброта и честность",
                "Красота и здоровье", "Власть и богатство", "Смелость и упорство", "Юмор и жизнелюбие"};
        private static final String[] ALCO_SMOKE = {"", "Резко негативное", "Негативное",
                "Компромиссное", "Нейтральное", "Положительное"};

        /**
         * The relationship status in the words that fit the given sex (1 female); empty when
         * none is set.
         */
        public String getRetation(Integer sex)
        {
            // Only sex 1 picks the female words. A null sex or any other value uses the male
            // words.
            String[] words = sex != null && sex == 1 ? RELATION_FEMALE : RELATION_MALE;
            return text(words, relation);
        }

        public String getPolit()
        {
            return text(POLITICAL, political);
        }

        public String getlifeMain()
        {
            return text(LIFE_MAIN, life_main);
        }

        public String getPeopleMain()
        {
            return text(PEOPLE_MAIN, people_main);
        }

        /**
         * Takes its code as an argument because smoking and alcohol share the one scale.
         */
        public String getAlcoSmoke(Integer value)
        {
            return text(ALCO_SMOKE, value);
        }

        private static String text(String[] words, Integer code)
        {
            // A null, negative or too-large code gives "". For example, a relation of 9 indexes
            // past the 9 entries of its array.
            if (code == null || code < 0 || code >= words.length)
                return "";
            return words[code];
        }
    }

    public static User parse(JSONObject o) throws JSONException
    {
        User u = new User();
        // When "id" exists it must be numeric, or getLong throws. Otherwise "uid" or 0 is used.
        u.uid = o.has("id") ? o.getLong("id") : o.optLong("uid");
        u.first_name = Api.unescape(o.optString("first_name", null));
        u.last_name = Api.unescape(o.optString("last_name", null));
        u.maiden_name = o.optString("maiden_name", null);
        u.domain = o.optString("domain", null);
        u.status = o.has("status") ? Api.unescape(o.optString("status")) : null;
        u.birthdate = o.optString("bdate", null);
        JSONObject city = o.optJSONObject("city");
        // Only the city title is kept. Info.cityString is not set here.
        if (city != null)
            u.city = city.optString("title", null);
        u.home_town = o.optString("home_town", null);
        u.home_phone = o.optString("home_phone", null);
        u.mobile_phone = o.optString("mobile_phone", null);
        if (o.has("has_mobile"))
            u.has_mobile = o.optInt("has_mobile") == 1;
        if (o.has("sex"))
            u.sex = o.optInt("sex");
        // Presence comes whole: when online is known, online_mobile absent means not on mobile.
        if (o.has("online"))
        {
            u.online = o.optInt("online") == 1;
            u.online_mobile = o.optInt("online_mobile") == 1;
        }
        JSONObject last_seen = o.optJSONObject("last_seen");
        // Only the time of the last visit is kept, and it is 0 when absent.
        if (last_seen != null)
            u.last_seen = last_seen.optLong("time");
        if (o.has("can_post"))
            u.can_post = o.optInt("can_post");
        if (o.has("can_write_private_message"))
            u.can_write_private_message = o.optInt("can_write_private_message");
        // A missing key gives 0 here.
        u.bdate_visibility = o.optInt("bdate_visibility");
        // The count of friends in common is read from "common_count".
        u.mutual_friends = o.optInt("common_count");
        JSONObject counters = o.optJSONObject("counters");
        if (counters != null)
        {
            u.audios_count = counters.optInt("audios");
            u.followers_count = counters.optInt("followers");
            u.friends_count = counters.optInt("friends");
            u.groups_count = counters.optInt("groups");
            u.notes_count = counters.optInt("notes");
            u.photos_count = counters.optInt("photos");
            u.user_photos_count = counters.optInt("user_photos");
            u.user_videos_count = counters.optInt("user_videos");
            u.videos_count = counters.optInt("videos");
        }
        u.photo = o.optString("photo_50", null);
        u.photo_medium = o.optString("photo_100", null);
        u.photo_medium_rec = o.optString("photo_medium_rec", null);
        u.photo_big = o.optString("photo_200", null);
        u.photo_400 = o.optString("photo_400_orig", null);
        u.photo_max_orig = o.optString("photo_max_orig", null);
        // Prefers photo_max_orig and falls back to photo_400_orig, or null when both are missing.
        u.src_xbig = u.photo_max_orig != null ? u.photo_max_orig : u.photo_400;

        Info info = u.info;
        info.skype = o.optString("skype", null);
        info.activities = o.optString("activities", null);
        info.interests = o.optString("interests", null);
        info.movies = o.optString("movies", null);
        info.tv = o.optString("tv", null);
        info.books = o.optString("books", null);
        info.games = o.optString("games", null);
        info.quotes = o.optString("quotes", null);
        info.about = o.optString("about", null);
        // 0 when absent, which getRetation shows as "".
        info.relation = o.optInt("relation");
        JSONObject partner = o.optJSONObject("relation_partner");
        if (partner != null)
            info.relation_partner_id = partner.optLong("id");
        JSONObject personal = o.optJSONObject("personal");
        // Without a "personal" object, these codes stay null and the getters return "".
        if (personal != null)
        {
            info.religion = personal.optString("religion", null);
            info.inspired_by = personal.optString("inspired_by", null);
            if (personal.has("political"))
                info.political = personal.optInt("political");
            if (personal.has("life_main"))
                info.life_main = personal.optInt("life_main");
            if (personal.has("people_main"))
                info.people_main = personal.optInt("people_main");
            if (personal.has("smoking"))
                info.smoking = personal.optInt("smoking");
            if (personal.has("alcohol"))
                info.alcohol = personal.optInt("alcohol");
        }
        return u;
    }

    public static ArrayList<User> parseUsers(JSONArray array) throws JSONException
    {
        ArrayList<User> users = new ArrayList<User>();
        // A null array gives an empty list, and any entry that is not an object is skipped.
        if (array == null)
            return users;
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject o = array.optJSONObject(i);
            if (o != null)
                users.add(parse(o));
        }
        return users;
    }

    /**
     * Copies what a second request for the same user brought (status, counters and rights)
     * into target.
     */
    public static void combination(User target, User extra)
    {
        // The status and both rights are taken only when extra has them. The counters are always
        // overwritten, so an extra loaded without counters sets them all to 0.
        if (extra.status != null)
            target.status = extra.status;
        target.audios_count = extra.audios_count;
        target.followers_count = extra.followers_count;
        target.friends_count = extra.friends_count;
        target.groups_count = extra.groups_count;
        target.notes_count = extra.notes_count;
        target.photos_count = extra.photos_count;
        target.user_photos_count = extra.user_photos_count;
        target.user_videos_count = extra.user_videos_count;
        target.videos_count = extra.videos_count;
        if (extra.can_post != null)
            target.can_post = extra.can_post;
        if (extra.can_write_private_message != null)
            target.can_write_private_message = extra.can_write_private_message;
    }
}
