/*
 * Runs WeatherActivity under Robolectric against a local weather server started for each test,
 * with WeatherApi pointed at it, and checks the screen against the server's own JSON for the same
 * coordinates. Location comes from the shadow LocationManager, and permission and settings results
 * are handed to the activity directly. Helpers drive pull-to-refresh and search with synthetic
 * touches and query text. The screen's state sits in the _weather preferences (city, country code,
 * latitude, longitude, last_update), which tests both seed and inspect. The server's request count
 * shows whether stored data was reused or fetched again.
 */
package com.welrovan.smart.android.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.LauncherRobolectric;
import com.welrovan.smart.android.weather.common.WeatherApi;
import com.welrovan.smart.android.weather.common.WeatherPreference;
import com.welrovan.smart.android.weather.util.Units;
import com.welrovan.smart.android.weather.util.UnitsUtils;
import com.welrovan.smart.android.weather.util.WeatherIconMap;
import com.welrovan.smart.android.weather.widget.dynamicweather.WeatherView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        server = WeatherServer.start();
        WeatherApi.setBaseUrl(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Context context() {
        return LauncherRobolectric.context();
    }

    private static SharedPreferences prefs() {
        return context().getSharedPreferences("_weather", Context.MODE_PRIVATE);
    }

    private static void storeCity(String name, String country, float lat, float lon) {
        // commit writes synchronously, so the values are stored before the activity opens and
        // reads them.
        prefs().edit().putString("city", name).putString("country_code", country)
                .putFloat("latitude", lat).putFloat("longitude", lon).commit();
    }

    private static LocationManager allowLocation() {
        // Both location permissions are granted to the application, so permission checks pass
        // without any dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void giveLocation(double lat, double lon) {
        LocationManager manager = allowLocation();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The fix is stamped with the current time and set as the enabled GPS provider's last
        // known location.
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Opens the screen as Android does and lets its requests finish. */
    private static WeatherActivity open() {
        // setup takes the activity through create, start and resume before its background work is
        // drained.
        ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class).setup();
        settle();
        return controller.get();
    }

    private static void settle() {
        // Drained three times, so work that the previous round posted gets its own pass.
        for (int i = 0; i < 3; i++) LauncherRobolectric.drainBackgroundThread();
    }

    private static String text(WeatherActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The server's own answer for a point, in metric units. */
    private JSONObject serverWeather(double lat, double lon) throws Exception {
        // The server is asked directly in metric units, so the expected values do not depend on
        // the screen's unit setting.
        try (InputStream in = new URL(server.getBaseUrl() + "weather?units=metric&lat=" + lat + "&lon=" + lon).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String temperature(JSONObject weather) throws Exception {
        // Math.round rounds half up: 12.5 gives "13°C" and -0.5 gives "0°C".
        return Math.round(weather.getJSONObject("main").getDouble("temp")) + "°C";
    }

    /** The city names the search list shows. */
    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Only the list's current child views are read, so this is what is laid out, not the whole
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.city_name)).getText().toString());
        }
        return names;
    }

    private static void pull(WeatherActivity activity) {
        View layout = activity.findViewById(R.id.swipe_refresh);
        long t = SystemClock.uptimeMillis();
        // A 400 px downward pull from y 50 to y 450 in 20 px steps, with every event sharing one
        // timestamp.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int y = 70; y <= 450; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 450, 0));
        settle();
    }

    @Test
    public void storedCityShowsServerWeatherAndASecondOpenUsesTheStoredData() throws Exception {
        storeCity("Oslo", "NO", 59.9139f, 10.7522f);
        WeatherActivity activity = open();

        JSONObject expected = serverWeather(59.9139f, 10.7522f);
        JSONObject condition = expected.getJSONArray("weather").getJSONObject(0);
        JSONObject sys = expected.getJSONObject("sys");
        // The expected icon and drawer type are worked out from the server's condition id and its
        // sunrise and sunset, through WeatherIconMap.
        boolean night = WeatherIconMap.isNight(sys.getLong("sunrise"), sys.getLong("sunset"));
        assertEquals("Oslo, NO", text(activity, R.id.tv_city_name));
        assertEquals(temperature(expected), text(activity, R.id.tv_now_temp));
        assertEquals(condition.getString("description"), text(activity, R.id.tv_now_condition_desc));
        assertEquals(WeatherIconMap.getIconOpen(condition.getInt("id"), night), text(activity, R.id.tv_now_icon));
        assertEquals(WeatherIconMap.convertWeatherType(condition.getInt("id"), night),
                ((WeatherView) activity.findViewById(R.id.dynamic_view)).getDrawerType());
        assertTrue(prefs().getLong("last_update", 0) > 0);
        int requests = server.getWeatherRequests();

        WeatherActivity again = open();
        // The second open makes no new request yet shows the same temperature, so the stored data
        // was used.
        assertEquals(requests, server.getWeatherRequests());
        assertEquals(temperature(expected), text(again, R.id.tv_now_temp));
    }

    @Test
    public void unitToggleShowsTheSameWeatherInFahrenheitAndStoresTheChoice() throws Exception {
        storeCity("Oslo", "NO", 59.9139f, 10.7522f);
        WeatherActivity activity = open();
        double celsius = serverWeather(59.9139f, 10.7522f).getJSONObject("main").getDouble("temp");

        activity.findViewById(R.id.chkState).performClick();

        // For example 10.0 °C gives 10 * 9 / 5 + 32 = 50, shown as "50°F".
        assertEquals(Math.round(celsius * 9 / 5 + 32) + "°F", text(activity, R.id.tv_now_temp));
        assertEquals(Units.IMPERIAL, UnitsUtils.INSTANCE.getPreferredUnits(context()));
    }

    @Test
    public void searchListsMatchingCitiesAndTheChosenOneIsShownAndStored() throws Exception {
        storeCity("Oslo", "NO", 59.9139f, 10.7522f);
        WeatherActivity activity = open();

        activity.findViewById(R.id.ib_search).performClick();
        RecyclerView list = activity.findViewById(R.id.search_recycler_view);
        // Lets the list show the stored city before any query is typed.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(List.of("Oslo"), rows(list));

        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("ber", false);
        // Polls up to 250 times, about 5 s, letting both real time and main-looper time pass,
        // until the Oslo row is replaced by results.
        for (int i = 0; i < 250 && rows(list).contains("Oslo"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        assertEquals(List.of("Berlin", "Bern", "Bergen", "Bergamo"), rows(list));

        // Child 1 is Bern, the second result.
        list.getChildAt(1).performClick();
        settle();

        assertEquals("Bern, CH", text(activity, R.id.tv_city_name));
        assertEquals(temperature(serverWeather(46.948, 7.4474)), text(activity, R.id.tv_now_temp));
        assertEquals("Bern", prefs().getString("city", ""));
        assertEquals(46.948f, prefs().getFloat("latitude", 0), 1e-4);
    }

    @Test
    public void withoutPermissionTheScreenAsksAndThenShowsTheWeatherAtTheDeviceLocation() throws Exception {
        // No city is stored and no permission is granted, so opening asks for location.
        WeatherActivity activity = open();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);

        giveLocation(48.2082, 16.3738);
        // Robolectric shows no permission dialog, so the grant is delivered to the activity
        // directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        settle();

        assertEquals(temperature(serverWeather(48.2082, 16.3738)), text(activity, R.id.tv_now_temp));
        assertEquals(48.2082f, prefs().getFloat("latitude", 0), 1e-4);
        // Granting permission also turns on the use-location preference.
        assertTrue(WeatherPreference.isUseLocationEnabled(context()));
    }

    @Test
    public void pullToRefreshReusesWeatherUnderAnHourOldFetchesOlderAndAServerErrorKeepsTheLastData() throws Exception {
        giveLocation(48.2082, 16.3738);
        WeatherActivity activity = open();
        String shown = text(activity, R.id.tv_now_temp);
        assertEquals(1, server.getWeatherRequests());

        // at the same place, weather under an hour old is shown again without a request
        pull(activity);
        // Four seconds of main-looper time pass after the pull, so delayed work would have run,
        // yet the request count stays at 1.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertEquals(1, server.getWeatherRequests());
        assertEquals(shown, text(activity, R.id.tv_now_temp));

        // two hours later it is fetched again
        prefs().edit().putLong("last_update", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2)).commit();
        pull(activity);
        assertEquals(2, server.getWeatherRequests());

        // hours later, a few hundred metres away, the server fails
        prefs().edit().putLong("last_update", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(4)).commit();
        // 0.0018 degrees of latitude is about 200 m, so the place no longer counts as the same.
        giveLocation(48.2100, 16.3738);
        // With the server gone the fetch fails, and the dialog must appear while the last
        // temperature stays shown.
        server.stop();
        pull(activity);

        assertEquals("Please try after some time", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(shown, text(activity, R.id.tv_now_temp));
    }

    @Test
    public void pullToRefreshFetchesWhereTheDeviceNowIsAndForAChosenCityThatCity() throws Exception {
        giveLocation(48.2082, 16.3738);
        WeatherActivity activity = open();
        // The device moves after opening, and the pull must fetch for the new fix.
        giveLocation(52.52, 13.405);
        pull(activity);
        assertEquals(52.52f, prefs().getFloat("latitude", 0), 1e-4);
        assertEquals(temperature(serverWeather(52.52, 13.405)), text(activity, R.id.tv_now_temp));

        storeCity("Oslo", "NO", 59.9139f, 10.7522f);
        // With use-location off, the refresh follows the stored city, and pulling does not turn
        // use-location back on.
        WeatherPreference.setUseLocationEnabled(context(), false);
        pull(activity);
        assertEquals("Oslo, NO", text(activity, R.id.tv_city_name));
        assertEquals(temperature(serverWeather(59.9139f, 10.7522f)), text(activity, R.id.tv_now_temp));
        assertFalse(WeatherPreference.isUseLocationEnabled(context()));
    }

    /** The location settings were turned on (the system's answer to the screen's request): it looks for a fix. */
    private static void locationSettingsTurnedOn(WeatherActivity activity) {
        activity.onActivityResult(214, Activity.RESULT_OK, null);
    }

    @Test
    public void withOnlyTheNetworkProviderItsFirstFixIsShownAtOnce() throws Exception {
        storeCity("Oslo", "NO", 59.9139f, 10.7522f);
        WeatherActivity activity = open();
        LocationManager manager = allowLocation();
        // Only the network provider is enabled, so any fix can come only from it.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locationSettingsTurnedOn(activity);

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.2082);
        fix.setLongitude(16.3738);
        fix.setTime(System.currentTimeMillis());
        // A single network fix is delivered, and it must be shown without waiting for more.
        shadowOf(manager).simulateLocation(fix);
        settle();
        assertEquals(temperature(serverWeather(48.2082, 16.3738)), text(activity, R.id.tv_now_temp));
    }

    @Test
    public void leavingTheScreenBeforeAGpsFixLeavesNoLocationRequestBehind() {
        storeCity("Oslo", "NO", 59.9139f, 10.7522f);
        LocationManager manager = allowLocation();
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // closed before the 30 second wait ends, or sent to the background and closed after it
        for (boolean closedBeforeTimeout : new boolean[]{true, false}) {
            // Each pass builds a fresh activity while sharing one manager, so the second pass also
            // shows the first left nothing behind.
            ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class).setup();
            settle();
            locationSettingsTurnedOn(controller.get());
            controller.pause().stop();
            if (closedBeforeTimeout) controller.destroy();
            // Thirty seconds of main-looper time run out the wait, either after the activity is
            // destroyed or while it is stopped.
            shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
            if (!closedBeforeTimeout) controller.destroy();
            // No GPS request stays registered, whichever order was taken.
            assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        }
    }
}
