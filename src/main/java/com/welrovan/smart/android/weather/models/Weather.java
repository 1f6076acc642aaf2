package com.welrovan.smart.android.weather.models;

/**
 * One weather condition of a result: its condition code, group and description.
 */
public class Weather {
    private final int id;
    private final String main;
    private final String description;

    /**
     * fromJson fills all three from required fields.
     */
    public Weather(int id, String main, String description) {
        this.id = id;
        this.main = main;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }
}
