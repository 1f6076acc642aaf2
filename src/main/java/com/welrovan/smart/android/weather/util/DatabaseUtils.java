/*
 * Mutable rows for the cities found by the server-side city search: a coordinate pair, and a city
 * with id, name, country and coordinate. CloudDatabaseHelper fills City through its setters, and
 * OneCallResults builds a Coord from each answer's lat and lon.
 */
package com.welrovan.smart.android.weather.util;

/**
 * The rows of the city database.
 */
public class DatabaseUtils {

    public static class Coord {
        /**
         * Boxed, so the no-argument constructor leaves both values null until a setter or the
         * two-argument constructor sets them.
         */
        private Double lat;
        private Double lon;

        public Coord() {
        }

        public Coord(Double lat, Double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        public Double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public Double getLon() {
            return lon;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }
    }

    public static class City {
        /**
         * Stays 0 until setId runs.
         */
        private int id;
        private String name;
        private String country;
        private Coord coord;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public Coord getCoord() {
            return coord;
        }

        public void setCoord(Coord coord) {
            this.coord = coord;
        }
    }
}
