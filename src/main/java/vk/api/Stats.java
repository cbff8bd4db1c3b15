/*
 * Turns a JSON array of per-day statistics into a list of DayStat entries, one per element and in
 * array order. DayStat.parse copies each counter only when its key is present, so a missing key
 * leaves that field null rather than 0. It also turns the sex array into female and male visitor
 * counts, and the cities and age arrays into maps from name to visitors.
 */
package vk.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Stats implements Serializable {
    private static final long serialVersionUID = 1L;
    public ArrayList<DayStat> DateArray = new ArrayList<DayStat>();


    public static class DayStat implements Serializable {

        /**
         * Counters are boxed so an absent key stays null and is not confused with a zero count.
         */
        public Long views;//views
        public Long visitors;//visitors
        public String day;

        public Long reach;//reach
        public Long reach_subscribers;//reach_subscribers

        public Long sex_f;//sex_f
        public Long sex_m;//sex_m
        public Map<String, Long> cites;
        public Map<String, Long> countries;
        public Map<String, Long> sex_age;
        public Map<String, Long> age;

        /**
         * The maps are created only when their array exists, so an empty array gives an empty map
         * and a missing one leaves the map null.
         */
        public static DayStat parse(JSONObject o)
        {
            DayStat ds = new DayStat();
            if (o.has("views"))
                ds.views = o.optLong("views");

            if (o.has("visitors"))
                ds.visitors = o.optLong("visitors");


            if (o.has("reach"))
                ds.reach = o.optLong("reach");

            if (o.has("reach_subscribers"))
                ds.reach_subscribers = o.optLong("reach_subscribers");

            if (o.has("day"))
                ds.day = o.optString("day");

            // Each sex entry whose value is f or m and that has a visitors count sets the matching
            // field, and a later entry with the same value overwrites an earlier one. Example:
            // [{value:f,visitors:3},{value:m,visitors:5}] gives sex_f 3 and sex_m 5.
            if (o.has("sex"))
            {
                JSONArray sex = o.optJSONArray("sex");
                if (sex  != null )
                {
                    for (int i = 0; i < sex.length(); i++)
                    {
                        JSONObject candidate = sex.optJSONObject(i);

                        if(candidate.has("value") && candidate.optString("value","").equals("f")  && candidate.has("visitors"))
                        {
                            ds.sex_f  = candidate.optLong("visitors");
                        }

                        if(candidate.has("value") && candidate.optString("value","").equals("m")  && candidate.has("visitors"))
                        {
                            ds.sex_m = candidate.optLong("visitors");
                        }
                    }
                }
            }
            // Entries without both name and visitors are skipped, and a repeated name keeps the
            // last count.
            if (o.has("cities"))
            {
                JSONArray cities = o.optJSONArray("cities");
                if(cities != null)
                {
                    ds.cites = new HashMap<String, Long>();
                    for (int i = 0; i < cities.length(); i++)
                    {
                        JSONObject candidate = cities.optJSONObject(i);
                        if(candidate.has("name") && candidate.has("visitors"))
                        {
                            ds.cites.put(candidate.optString("name",""),candidate.optLong("visitors",-1));
                        }
                    }

                }
            }
            // Age groups are read like cities and keyed by each entry's name.
            if (o.has("age"))
            {
                JSONArray cities = o.optJSONArray("age");
                if(cities != null)
                {
                    ds.age = new HashMap<String, Long>();
                    for (int i = 0; i < cities.length(); i++)
                    {
                        JSONObject candidate = cities.optJSONObject(i);
                        if(candidate.has("name") && candidate.has("visitors"))
                        {
                            ds.age.put(candidate.optString("name",""),candidate.optLong("visitors",-1));
                        }
                    }

                }
            }
            return ds;
        }
    }


    /**
     * An empty array gives a Stats whose DateArray is empty.
     */
    public static Stats parse(JSONArray array) {
        Stats stats = new Stats();
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject value = array.optJSONObject(i);
            DayStat cds = DayStat.parse(value);
            stats.DateArray.add(cds);
        }
        return stats;
    }
}
