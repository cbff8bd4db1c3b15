/*
 * Reads a banned user from JSON, taking the ban details from the nested ban_info object, and maps
 * the numeric reason code to a text label.
 */
package vk.api;

import org.json.JSONObject;

public class BannedUser
{
    public Long uid;
    public String first_name;
    public String last_name;
    public long date;
    /**
     * When the ban ends; 0 is for ever.
     */
    public long ended;
    public String comment;
    public int reason;

    private static final String[] REASONS = {"другое", "спам", "оскорбление участников",
            "нецензурные выражения", "сообщения не по теме"};

    public static BannedUser parse(JSONObject o)
    {
        BannedUser b = new BannedUser();
        // "id" wins when present. Otherwise "user_id" is used, giving 0 if that is also missing,
        // so uid is never null here.
        b.uid = o.has("id") ? o.optLong("id") : o.optLong("user_id");
        b.first_name = o.optString("first_name", null);
        b.last_name = o.optString("last_name", null);
        // Without ban_info, date, ended and reason stay 0 and comment stays null.
        JSONObject info = o.optJSONObject("ban_info");
        if (info != null)
        {
            b.date = info.optLong("date");
            b.ended = info.optLong("end_date");
            b.reason = info.optInt("reason");
            b.comment = info.optString("comment", null);
        }
        return b;
    }

    public String getReason()
    {
        // Codes outside 0..4 fall back to the first label, e.g. reason 7 or -1 both give
        // REASONS[0].
        return reason >= 0 && reason < REASONS.length ? REASONS[reason] : REASONS[0];
    }
}
