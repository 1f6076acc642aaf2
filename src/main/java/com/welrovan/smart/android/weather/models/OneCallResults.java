/*
 * Parses the weather server's JSON answer for one place into read-only nested objects:
 * coordinates, a list of conditions, measured values, cloudiness, sun times and the place's UTC
 * offset. fromJson is the only shown code that fills the fields, so an instance made with the
 * default constructor keeps them null or zero. SunWindView reads sunrise, sunset and timezone
 * together to show local times.
 */
package com.welrovan.smart.android.weather.models;

import com.welrovan.smart.android.weather.util.DatabaseUtils.Coord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The current weather of a place as the weather server answers it (metric units).
 */
public class OneCallResults {

    public static class Sys {
        private final String country;
        private final long sunrise;
        private final long sunset;

        /**
         * Package-private, so only code in this package, such as fromJson, builds it.
         */
        Sys(String country, long sunrise, long sunset) {
            this.country = country;
            this.sunrise = sunrise;
            this.sunset = sunset;
        }

        public String getCountry() {
            return country;
        }

        /** Unix time in seconds. */
        public long getSunrise() {
            return sunrise;
        }

        public long getSunset() {
            return sunset;
        }
    }

    public static class Clouds {
        private final int all;

        Clouds(int all) {
            this.all = all;
        }

        /** Cloudiness in percent. */
        public int getAll() {
            return all;
        }
    }

    private Coord coord;
    private List<Weather> weather;
    private Main main;
    private int visibility;
    private Clouds clouds;
    private long dt;
    private Sys sys;
    private int timezone;
    private String name;

    /**
     * Required keys are read with getX calls, which throw JSONException when a key is missing or
     * has the wrong type, so a partial answer fails the whole parse. Visibility, country and name
     * use opt reads and never fail it.
     */
    public static OneCallResults fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        OneCallResults r = new OneCallResults();
        JSONObject coord = o.getJSONObject("coord");
        r.coord = new Coord(coord.getDouble("lat"), coord.getDouble("lon"));
        r.weather = new ArrayList<>();
        JSONArray weather = o.getJSONArray("weather");
        // Conditions keep the order of the JSON array; an empty array gives an empty list.
        for (int i = 0; i < weather.length(); i++) {
            JSONObject w = weather.getJSONObject(i);
            r.weather.add(new Weather(w.getInt("id"), w.getString("main"), w.getString("description")));
        }
        JSONObject main = o.getJSONObject("main");
        r.main = new Main(main.getDouble("temp"), main.getDouble("feels_like"), main.getInt("humidity"));
        // Absent visibility counts as 10000 metres, which shows as 10.0 km in metric.
        r.visibility = o.optInt("visibility", 10000);
        r.clouds = new Clouds(o.getJSONObject("clouds").getInt("all"));
        r.dt = o.getLong("dt");
        JSONObject sys = o.getJSONObject("sys");
        r.sys = new Sys(sys.optString("country"), sys.getLong("sunrise"), sys.getLong("sunset"));
        r.timezone = o.getInt("timezone");
        r.name = o.optString("name");
        return r;
    }

    public Coord getCoord() {
        return coord;
    }

    public List<Weather> getWeather() {
        return weather;
    }

    public Main getMain() {
        return main;
    }

    /** Visibility in metres. */
    public int getVisibility() {
        return visibility;
    }

    public Clouds getClouds() {
        return clouds;
    }

    /** Time of the data, unix time in seconds. */
    public long getDt() {
        return dt;
    }

    public Sys getSys() {
        return sys;
    }

    /** Shift from UTC in seconds. */
    public int getTimezone() {
        return timezone;
    }

    public String getName() {
        return name;
    }
}
