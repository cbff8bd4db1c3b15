/*
 * Reads a poll from JSON into a serializable VkPoll that keeps its answers as raw JSON text.
 * getPollAnswers turns that text into VkPollAnswer objects when they are needed, so parse must
 * have filled answers_json first.
 */
package vk.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkPoll implements Serializable
{
    private static final long serialVersionUID = 1L;
    public long id;
    public long owner_id;
    public String question;
    public long answer_id;
    public String answers_json;

    public static VkPoll parse(JSONObject o)
    {
        VkPoll p = new VkPoll();
        p.id = o.optLong("id", o.optLong("poll_id"));
        p.owner_id = o.optLong("owner_id");
        p.question = Api.unescape(o.optString("question", null));
        p.answer_id = o.optLong("answer_id");
        JSONArray answers = o.optJSONArray("answers");
        // Storing [] when the answers array is absent lets getPollAnswers return an empty list
        // instead of failing.
        p.answers_json = answers != null ? answers.toString() : "[]";
        return p;
    }

    public static ArrayList<VkPollAnswer> getPollAnswers(String answers_json) throws JSONException
    {
        ArrayList<VkPollAnswer> answers = new ArrayList<VkPollAnswer>();
        // Throws JSONException on text that is not a JSON array, and getJSONObject below throws on
        // any element that is not an object; the opt calls for the fields default instead.
        JSONArray array = new JSONArray(answers_json);
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject o = array.getJSONObject(i);
            VkPollAnswer a = new VkPollAnswer();
            a.id = o.optLong("id");
            a.text = Api.unescape(o.optString("text"));
            a.votes = o.optInt("votes");
            a.rate = o.optInt("rate");
            answers.add(a);
        }
        return answers;
    }
}
