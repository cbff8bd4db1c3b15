/*
 * Builds a City from a JSON object, taking its name from "title" or else "name", or null.
 */
package vk.api;

import org.json.JSONObject;

public class City
{
    public String name;

    public static City parse(JSONObject o)
    {
        City c = new City();
        c.name = o.optString("title", o.optString("name", null));
        return c;
    }
}
