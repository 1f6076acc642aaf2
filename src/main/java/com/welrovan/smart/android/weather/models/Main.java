/*
 * Immutable holder of one result's temperature, felt temperature and humidity, filled by
 * OneCallResults.fromJson. Humidity is boxed so it can be null, while both temperatures are plain
 * doubles.
 */
package com.welrovan.smart.android.weather.models;

/**
 * The measured values of a result, temperatures in degrees Celsius.
 */
public class Main {
    private final double temp;
    private final double feelsLike;
    private final Integer humidity;

    public Main(double temp, double feelsLike, Integer humidity) {
        this.temp = temp;
        this.feelsLike = feelsLike;
        this.humidity = humidity;
    }

    public double getTemp() {
        return temp;
    }

    public double getFeelsLike() {
        return feelsLike;
    }

    public Integer getHumidity() {
        return humidity;
    }
}
