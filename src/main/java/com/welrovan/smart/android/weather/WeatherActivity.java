/*
 * Shows the current weather for one place and keeps that place in the "_weather" preferences under
 * latitude, longitude, city and country_code, with last_update read as the freshness stamp.
 * Startup runs initSearch, whose loadLastWeather picks the saved or default city and calls select,
 * which either fetches through reload or falls back to loadFromCache. A fix from GPS or the
 * network goes through the shared listener to onLocationFound, which likewise chooses between the
 * cache and reload. reload hands the fetch to WeatherApi and posts the result to the main thread,
 * where mWeather is replaced and updateCurrentWeather redraws the views and saves the place
 * through updateCity. Permission, location-settings and app-settings screens report back through
 * onRequestPermissionsResult and onActivityResult, which re-enter this chain, while a search
 * overlay lists cities from the cloud database and a tap calls select.
 */
package com.welrovan.smart.android.weather;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationListenerCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.welrovan.smart.android.common.ExtensionKt;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.weather.common.CalendarUtils;
import com.welrovan.smart.android.weather.common.Constants;
import com.welrovan.smart.android.weather.common.WeatherApi;
import com.welrovan.smart.android.weather.common.WeatherPreference;
import com.welrovan.smart.android.weather.models.Main;
import com.welrovan.smart.android.weather.models.OneCallResults;
import com.welrovan.smart.android.weather.models.Weather;
import com.welrovan.smart.android.weather.util.CloudDatabaseHelper;
import com.welrovan.smart.android.weather.util.DatabaseUtils;
import com.welrovan.smart.android.weather.util.DatabaseUtils.City;
import com.welrovan.smart.android.weather.util.DatabaseUtils.Coord;
import com.welrovan.smart.android.weather.util.Units;
import com.welrovan.smart.android.weather.util.UnitsUtils;
import com.welrovan.smart.android.weather.util.WeatherIconMap;
import com.welrovan.smart.android.weather.widget.PullRefreshLayout;
import com.welrovan.smart.android.weather.widget.SunWindView;
import com.welrovan.smart.android.weather.widget.dynamicweather.BaseDrawer;
import com.welrovan.smart.android.weather.widget.dynamicweather.WeatherView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen for the current weather, with location lookup, permission handling and city search.
 * Delayed runnables, location callbacks and fetch callbacks share the fields isDestroyed, loading,
 * mWeather and mProgressDialog. Each of them checks isDestroyed before touching views, so work
 * that lands after onDestroy is dropped.
 */
@SuppressWarnings("deprecation")
public class WeatherActivity extends LocalizationFragmentActivity implements Constants {
    /**
     * Index 0, the coarse permission, is also the key that isPermissionAsked checks to tell a
     * first request from a later one.
     */
    private static final String[] PERMISSIONS_LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Codes matched in onActivityResult. REQUEST_ENABLE_GPS comes back from the system
     * location-source settings, and REQUEST_CHECK_SETTINGS comes back from the Play services
     * resolution dialog.
     */
    private static final int REQUEST_ENABLE_GPS = 516, REQUEST_CHECK_SETTINGS = 214;

    /**
     * REQUEST_ENABLE_PERMISSION returns from the app-details settings screen. REQUEST_LOCATION is
     * the runtime permission request answered in onRequestPermissionsResult.
     */
    private static final int REQUEST_ENABLE_PERMISSION = 517, REQUEST_LOCATION = 1;
    /**
     * 30 * 1000 = 30000 ms, the time both the GPS and the network request wait for a single fix
     * before falling back.
     */
    private static final long LOCATION_TIMEOUT_IN_MS = 30 * 1000;
    /**
     * Static, so it outlives this screen. This class only ever sets it to true: when the unit
     * toggle changes and when a fetch succeeds.
     */
    public static boolean isWeatherChanged = false;
    /**
     * One listener instance serves every location request in this screen, because removeUpdates
     * must get the same object that was registered in order to cancel it.
     */
    private final LocationListenerCompat mLocationListener = new LocationListenerCompat() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            // Fixes that arrive after onDestroy are ignored.
            if (isDestroyed) return;
            try {
                // Clearing loading tells the pending timeout runnable that a fix arrived, so it
                // does not start its fallback.
                loading = false;
                // Moved to the UI thread because the timeout runnables also call this listener
                // directly. runOnUiThread runs the block at once when it is already on that
                // thread.
                runOnUiThread(() -> {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    // removeUpdates needs the fine permission. Calling it here ends any continuous
                    // updates that a timeout fallback started, so those stop after their first
                    // fix.
                    if (ContextCompat.checkSelfPermission(WeatherActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        LocationManagerCompat.removeUpdates(mLocationManager, this);
                    }
                    onLocationFound(location);
                });
            } catch (Exception ex) {

            }
        }

        // Provider on/off and status changes are ignored; only onLocationChanged drives the flow.
        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    /**
     * The result the views are drawn from. It stays null until the cache or a fetch supplies one,
     * and reload and detectLocation use its null state to decide whether their progress dialogs
     * can be cancelled.
     */
    public OneCallResults mWeather;
    /**
     * Filled by onCreate and lazily by getSharedPreferences(). Code that reads this field directly
     * relies on one of those having run first.
     */
    private SharedPreferences sharedPreferences;
    private SunWindView todayView;
    private WeatherView mDynamicWeather;
    /**
     * Set in onDestroy and read by every delayed runnable and async callback before it touches
     * views.
     */
    private boolean isDestroyed = false;
    /**
     * Shared by all instances and loaded once from the icon-font asset. getTypeface fills it on
     * first use, and onCreate calls it so the font is ready before any view needs it.
     */
    public static Typeface typeface;
    public static Typeface getTypeface(Context context) {
        if (typeface == null)
            typeface = Typeface.createFromAsset(context.getAssets(), "font/weathericons-regular-webfont.ttf");
        return typeface;
    }
    /**
     * Opens the private "_weather" file on first call and returns the same instance afterwards.
     */
    private SharedPreferences getSharedPreferences() {
        if(sharedPreferences == null){
            sharedPreferences = getSharedPreferences("_weather", Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }
    /**
     * Multiplies by the screen density and rounds. For example, 180 dp at density 2.0 gives 360
     * px, and 4 dp at density 2.625 gives 10.5, which rounds to 11.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * The pull-to-refresh container. Its spinner doubles as the busy indicator for location and
     * fetch work throughout the class.
     */
    private PullRefreshLayout mRefreshLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTypeface(this);
        setContentView(R.layout.activity_weather);
        mRefreshLayout = findViewById(R.id.swipe_refresh);

        // The scroll position drives both the pull-to-refresh enable state and the header's
        // fade-in.
        NestedScrollView scrollView = findViewById(R.id.w_WeatherScrollView);
        View header = findViewById(R.id.header);
        // Reset on every creation of this screen, before any fetch starts.
        WeatherApi.INSTANCE.setLoadedApi(false);
        // Scroll distance, in pixels, over which the header goes from clear to fully tinted.
        final int height = dpToPx(180);
        final int elevation = dpToPx(4);
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Pull-to-refresh is enabled only when the content is at its top, so dragging down
            // mid-page scrolls instead of refreshing.
            mRefreshLayout.setEnabled(!v.canScrollVertically(-1));
            // Scroll is capped at height, so ratio runs from 0 to 1. At density 2, height is 360
            // px; a scrollY of 90 gives 0.25, an alpha of (int) 37.5 = 37, and an elevation of 8 *
            // 0.25 = 2 px.
            float ratio = Math.min(scrollY, height) / (height * 1.0f);
            int alpha = (int) (150.0f * ratio);
            header.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
            // setElevation exists only from API 21, so older devices get the tint without the
            // shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                header.setElevation(elevation * ratio);
            }
        });
        // Set directly so the later methods that read the field find it filled.
        sharedPreferences = getSharedPreferences("_weather", Context.MODE_PRIVATE);
        todayView = findViewById(R.id.astro_view);
        mDynamicWeather = findViewById(R.id.dynamic_view);
        ToggleButton toggleButton = findViewById(R.id.chkState);
        // Checked means metric units.
        toggleButton.setChecked(UnitsUtils.INSTANCE.getPreferredUnits(getApplicationContext()) == Units.METRIC);
        // Saves the unit choice, then redraws from the cached result without a network call. The
        // flag is raised even when no cache exists.
        toggleButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            WeatherPreference.saveTemperatureUnit(getApplicationContext(), isChecked);
            OneCallResults weatherFromCache = WeatherApi.INSTANCE.getCachedResult(this, false);
            if (weatherFromCache != null) {
                mWeather = weatherFromCache;
                updateCurrentWeather(null);
            }
            isWeatherChanged = true;
        });
        // Refresh button: reload() picks either location-based refresh or a fetch for the saved
        // point.
        findViewById(R.id.ib_refresh).setOnClickListener(view -> reload());
        // Neutral animation until a result gives a real condition.
        mDynamicWeather.setDrawerType(BaseDrawer.Type.UNKNOWN_D);
        mRefreshLayout.setOnRefreshListener(this::refresh);
        // Must be set before initSearch, since loadLastWeather may reach loadCurrentLocation,
        // which calls into mLocationManager.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        initSearch();
        // Draws any cached result at once, while a fetch that initSearch started may still be
        // running.
        loadFromCacheOnly();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the weather animation view in step with the screen's resume and pause.
        mDynamicWeather.onResume();
    }

    @Override
    protected void onPause() {
        mDynamicWeather.onPause();
        super.onPause();
    }

    private LocationManager mLocationManager;

    @Override
    protected void onStop() {
        // A progress dialog still showing when the screen stops is closed, since the location
        // requests are removed next and no fix will arrive to close it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        try {
            // Stops any pending single or continuous location updates while the screen is not
            // visible.
            if (mLocationManager != null)
                LocationManagerCompat.removeUpdates(mLocationManager, mLocationListener);
        } catch (Exception ex) {
        }
        // Clears the spinner so it is not left running on return.
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // Closes the city database that initSearch opened with init.
        CloudDatabaseHelper.INSTANCE.close();
        // Set before removing updates, so any callback already queued sees the flag and returns.
        isDestroyed = true;
        // Continuous updates that a location timeout started while the screen was stopped.
        if (mLocationManager != null)
            LocationManagerCompat.removeUpdates(mLocationManager, mLocationListener);
        // Releases the animation view's resources.
        mDynamicWeather.onDestroy();
        super.onDestroy();
    }


    /**
     * Redraws every weather view from mWeather. A non-null city comes from a fresh fetch, and it
     * both names the place and stamps the update time as now; with null, the saved name from the
     * result and the result's own dt are used instead.
     */
    private void updateCurrentWeather(String city) {
        // With no result, or a result without condition entries, nothing is drawn and the views
        // keep their previous text.
        if (mWeather == null) return;
        if (mWeather.getWeather() == null || mWeather.getWeather().isEmpty()) return;
        // Only the first condition entry is shown.
        Weather weather = mWeather.getWeather().get(0);
        // Day or night from the result's sunrise and sunset picks both the animation and the icon
        // glyph.
        boolean nightTime = WeatherIconMap.isNight(mWeather.getSys().getSunrise(), mWeather.getSys().getSunset());
        BaseDrawer.Type conditionCode = WeatherIconMap.convertWeatherType(weather.getId(), nightTime);
        mDynamicWeather.setDrawerType(conditionCode);
        todayView.setData(mWeather, nightTime);
        Main main = mWeather.getMain();
        // Local time is shown only when the place's zone differs from the device's; otherwise the
        // field is blanked.
        if (CalendarUtils.INSTANCE.isSameTimeZone(mWeather.getTimezone())) {
            setText(R.id.tv_now_time, "");
        } else {
            setText(R.id.tv_now_time, getResources().getString(R.string.local) + ":" + CalendarUtils.INSTANCE.getFullTime(mWeather.getTimezone()));
        }
        setText(R.id.tv_now_condition, weather.getMain());
        setText(R.id.tv_now_condition_desc, weather.getDescription());
        // Temperatures are converted to the preferred unit by UnitsUtils and given its degree
        // sign.
        setText(R.id.tv_now_temp, UnitsUtils.INSTANCE.getTemperatureInt(main.getTemp(), this) + UnitsUtils.INSTANCE.getDegreesUnits(this));
        setText(R.id.tv_now_real_feel, "\uF055 " + UnitsUtils.INSTANCE.getTemperatureInt(main.getFeelsLike(), this) + UnitsUtils.INSTANCE.getDegreesUnits(this));
        setText(R.id.tv_now_rain, getString(R.string.icon_cloudiness) + " " + mWeather.getClouds().getAll() + getString(R.string.percent_sign));
        setText(R.id.tv_now_icon, WeatherIconMap.getIconOpen(weather.getId(), nightTime));
        setText(R.id.tv_now_visibility, "\uF075 " + UnitsUtils.INSTANCE.visibilityToUnit(mWeather.getVisibility(), this));
        setText(R.id.tv_now_humidity, getString(R.string.icon_humidity) + " " + main.getHumidity().intValue() + getString(R.string.percent_sign));
        // Saves the coordinates and name shown, so later runs and distance checks start from this
        // place.
        updateCity(
                mWeather.getCoord().getLat(),
                mWeather.getCoord().getLon(),
                city != null ? city : mWeather.getName()
        );
        if (city != null) {
            // A fresh fetch is stamped with the current time.
            setText(R.id.tv_update_time, (DateUtils.getRelativeTimeSpanString(System.currentTimeMillis())).toString());
        } else {
            // dt is in seconds, so it is multiplied by 1000 to get the milliseconds that DateUtils
            // expects.
            setText(R.id.tv_update_time, (DateUtils.getRelativeTimeSpanString(mWeather.getDt() * 1000L)).toString());
        }
    }

    /**
     * Builds the header label from the saved city and country code. "Lyon" with "FR" gives "Lyon,
     * FR"; if one is empty, the other is shown alone, and if both are empty the label is blank. It
     * also stops the spinner, since this is the last step after a save.
     */
    private void setCity() {
        String cityname = getSharedPreferences().getString("city", "");
        // Reads the field directly; the getSharedPreferences() call on the line above guarantees
        // it is set.
        String countryCode = sharedPreferences.getString("country_code", "");
        String city = (!cityname.isEmpty() && !countryCode.isEmpty()) ? (cityname + ", " + countryCode) : (cityname + countryCode);
        setText(R.id.tv_city_name, city);
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Saves the shown place. For a chosen city (location mode off), the values are written and
     * shown on the main thread straight away. In location mode, the country code is first looked
     * up by reverse geocoding on the IO thread, and the label is then refreshed on the main
     * thread.
     */
    private void updateCity(final double lat, final double lon, final String cityName) {
        if (!WeatherPreference.isUseLocationEnabled(getApplicationContext())) {
            final SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putFloat("latitude", (float)lat);
            editor.putFloat("longitude", (float)lon);
            editor.putString("city", cityName);
            editor.apply();
            setCity();
            return;
        }
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            try {
                final SharedPreferences.Editor editor = getSharedPreferences().edit();
                // The geocoder can block, which is why this runs on the IO executor. Only the
                // first address is requested.
                List<Address> geocoderResults = new Geocoder(this, Locale.getDefault()).getFromLocation(lat, lon, 1);
                // The city name and country code are saved only when the geocoder returns an
                // address; the coordinates are saved either way.
                if (!geocoderResults.isEmpty()) {
                    String countryCode = geocoderResults.get(0).getCountryCode();
                    editor.putString("city", cityName);
                    editor.putString("country_code", countryCode);
                }
                editor.putFloat("latitude", (float)lat);
                editor.putFloat("longitude", (float)lon);
                editor.apply();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Views may only change on the main thread.
            AppExecutors.INSTANCE.executeOnMainThread(this::setCity);
        });
    }

    @Override
    public void onBackPressed() {
        // An open search overlay is closed first, so back does not leave the screen.
        if (findViewById(R.id.search_root).getVisibility() == View.VISIBLE) {
            findViewById(R.id.search_root).setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Ids that are missing or not a TextView are silently skipped.
     */
    private void setText(int id, String text) {
        View view = findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    /**
     * The view's layout params must be FrameLayout params, or the cast throws. The top margin
     * pushes the view below the status bar.
     */
    private void updateStatusMargin(View view) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.topMargin = ExtensionKt.getStatusBarHeight(this);
        view.setLayoutParams(params);
    }

    /**
     * The adapter the search overlay lists cities with. It receives copies of mCities through
     * submitItems.
     */
    private SearchCityAdapter mSearchCityAdapter;
    /**
     * Working list for the overlay; cleared and refilled in place, then handed to the adapter as a
     * copy.
     */
    private List<City> mCities;

    /**
     * Sets up the overlay's list and status-bar insets, wires the search view, and ends by loading
     * the last weather. This makes it the start of the first data load as well as the search
     * setup.
     */
    private void initSearch() {
        RecyclerView recyclerView = findViewById(R.id.search_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mCities = new ArrayList<>();
        recyclerView.setAdapter(mSearchCityAdapter = new SearchCityAdapter(this, mCities));
        updateStatusMargin(findViewById(R.id.swipe_refresh));
        findViewById(R.id.header).setPadding(0, ExtensionKt.getStatusBarHeight(this), 0, 0);
        findViewById(R.id.search_root).setPadding(0, ExtensionKt.getStatusBarHeight(this), 0, 0);

        SearchView searchView = findViewById(R.id.search_view);
        // Without a search view in the layout, the method returns here, before the database is
        // opened and before loadLastWeather runs.
        if (searchView == null) {
            return;
        }

        // Opening search clears the old query and list, expands the field, and seeds the list with
        // the last saved city as a shortcut.
        findViewById(R.id.ib_search).setOnClickListener((View view) -> {
            findViewById(R.id.search_root).setVisibility(View.VISIBLE);
            searchView.setQuery("", false);
            mCities.clear();
            searchView.setIconified(false);
            loadLastFoundCity();
        });
        // The database must be ready before the first filter runs a search on it.
        CloudDatabaseHelper.INSTANCE.init(this);
        searchView.setQueryHint(getString(R.string.hint_activity_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Queries of one character or fewer clear the list.
                if (query.length() > 1) {
                    // The Filter runs the database search off the UI thread and then publishes on
                    // it.
                    mSearchCityAdapter.getFilter().filter(query);
                } else {
                    mCities.clear();
                    // Submitting the cleared list empties the visible rows.
                    mSearchCityAdapter.submitItems(mCities);
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                // The same rule applies while typing: "L" clears the list, while "Ly" runs a
                // search.
                if (query.length() > 1) {
                    mSearchCityAdapter.getFilter().filter(query);
                } else {
                    mCities.clear();
                    mSearchCityAdapter.submitItems(mCities);
                }

                return true;
            }
        });
        // Returning false lets the search view carry out its default close after the overlay is
        // hidden.
        searchView.setOnCloseListener(() -> {
            findViewById(R.id.search_root).setVisibility(View.GONE);
            return false;
        });
        // Shows the saved or default city, or starts locating when there is none.
        loadLastWeather();
    }

    /**
     * Starts one GPS fix, with a fallback after 30 s. It does nothing without the fine permission,
     * and any exception it raises is swallowed with the spinner left on.
     */
    public void gpsRequestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                mRefreshLayout.setRefreshing(true);
                // The caller's looper receives both the listener calls and the timeout, so this
                // must be called from a looper thread; every caller here is on the main thread.
                Looper looper = Looper.myLooper();
                // Removing first means a repeated call does not leave two registrations for the
                // one listener.
                LocationManagerCompat.removeUpdates(mLocationManager, mLocationListener);
                mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, looper);
                // Marks a request as outstanding. The listener clears it, and the timeout reads
                // it.
                loading = true;
                // After LOCATION_TIMEOUT_IN_MS (30 * 1000 = 30000 ms) the single request is
                // dropped. If no fix came in, the last best location is used. If there is none,
                // continuous GPS updates are started, and these stop only when a fix arrives or
                // onStop or onDestroy runs. Nothing is started once the screen is destroyed.
                new Handler(looper).postDelayed(() -> {
                    if (isDestroyed) return;
                    LocationManagerCompat.removeUpdates(mLocationManager, mLocationListener);
                    if (loading) {
                        // The best fix that WeatherApi can find among the providers' last known
                        // locations.
                        Location lastKnownLocation = WeatherApi.INSTANCE.getLastBestLocation(this);
                        if (lastKnownLocation != null) {
                            mRefreshLayout.setRefreshing(false);
                            // Fed through the listener, so a fallback fix follows the same path as
                            // a live one.
                            mLocationListener.onLocationChanged(lastKnownLocation);
                        } else {
                            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
                        }
                    }
                }, LOCATION_TIMEOUT_IN_MS);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Decides between reusing cached weather and fetching for the new fix. Any exception is
     * swallowed, which leaves the spinner in its current state.
     */
    private void onLocationFound(Location location) {
        try {
            boolean connected = ExtensionKt.isNetworkAvailable(this);
            // The default 0 for both values means nothing has been saved yet; the distance is then
            // measured from 0,0.
            float lat = getSharedPreferences().getFloat("latitude", 0);
            float lon = getSharedPreferences().getFloat("longitude", 0);
            long lastUpdate = getSharedPreferences().getLong("last_update", 0);

            // Distance from the saved point to the fix, in the units WeatherApi.distance returns.
            double diff = WeatherApi.INSTANCE.distance(lat, lon, location.getLatitude(), location.getLongitude());
            // Reuses the cache when the fix is under 30 from the saved point and the last update
            // is under an hour old (3600000 ms). The 2 second delay lets the refresh indicator show
            // before the cache is loaded.
            if (Math.abs(diff) < 30.0 && lastUpdate + 3600000L > System.currentTimeMillis()) {
                // The locating dialog is no longer needed once the cache is chosen.
                if (mProgressDialog != null) mProgressDialog.dismiss();
                mRefreshLayout.setRefreshing(true);

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (isDestroyed) return;
                    mRefreshLayout.setRefreshing(false);
                    loadFromCache();
                }, 2 * 1000);
                return;
            }
            // Switches to location mode, so later refreshes follow the device and updateCity
            // reverse-geocodes the country code.
            WeatherPreference.setUseLocationEnabled(getApplicationContext(), true);
            if (connected) {
                // The spinner stays on until the fetch result is posted.
                mRefreshLayout.setRefreshing(true);
                Coord coord = new Coord();
                coord.setLat(location.getLatitude());
                coord.setLon(location.getLongitude());
                // reload touches views, so it runs on the UI thread.
                runOnUiThread(() -> {
                    reload(coord, null);
                });
            } else {
                runOnUiThread(() -> {
                    if (isDestroyed) return;
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    mRefreshLayout.setRefreshing(false);
                    // Without a network there is nothing to fetch, so the user only gets a short
                    // notice.
                    Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * True from the moment a single fix is requested until the listener receives a fix.
     */
    private boolean loading = false;

    /**
     * Starts one network-provider fix with a 30 s fallback. It needs only the coarse permission,
     * and does nothing without it.
     */
    public void networkRequestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mRefreshLayout.setRefreshing(true);
            // As with GPS, the looper of the calling thread receives both the callbacks and the
            // timeout.
            Looper looper = Looper.myLooper();
            // A single network fix is requested at once. If none came in after 30 s, the newer
            // cached fix of network or GPS is used. When neither has one, continuous network
            // updates are requested.
            LocationManagerCompat.removeUpdates(mLocationManager, mLocationListener);
            mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mLocationListener, looper);
            loading = true;
            new Handler(looper).postDelayed(() -> {
                if (isDestroyed) return;
                LocationManagerCompat.removeUpdates(mLocationManager, mLocationListener);
                // A fix that already arrived leaves nothing to do.
                if (!loading) return;
                Location lastNetwork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Location lastGps = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // The newer of the two cached fixes wins. If network and GPS have the same time,
                // the network fix is used.
                if (lastNetwork != null && (lastGps == null || lastNetwork.getTime() >= lastGps.getTime())) {
                    mLocationListener.onLocationChanged(lastNetwork);
                } else if (lastGps != null) {
                    mLocationListener.onLocationChanged(lastGps);
                } else
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
            }, LOCATION_TIMEOUT_IN_MS);
        }
    }

    /**
     * Asks for permission when fine location is missing, and otherwise starts locating through
     * detectLocation.
     */
    private void requestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
            return;
        }
        detectLocation();
    }

    /**
     * Uses the last best fix when GPS is on. If there is none, it checks the location settings; if
     * GPS is off or absent, it shows the settings alert. It never starts a live request itself.
     */
    private void loadCurrentLocation() {
        boolean gpsEnabled = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
            return;
        }
        // A device without a GPS provider counts as GPS disabled.
        if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            gpsEnabled = true;
        if (gpsEnabled) {

            Location loc = WeatherApi.INSTANCE.getLastBestLocation(this);
            if (loc == null) requestLocationSettings();
            else
                onLocationFound(loc);
        } else {
            showSettingsAlert();
        }
    }

    /**
     * Shared by the locating and loading flows. reload keeps a dialog that is already showing
     * rather than stacking a second one.
     */
    private AlertDialog mProgressDialog;

    /**
     * Picks the provider for a live fix (GPS first, then network) and shows a locating dialog.
     * With neither provider enabled, it checks the location settings instead.
     */
    private void detectLocation() {
        boolean locationGpsEnabled = false, locationNetworkEnabled = false;
        LocationManagerCompat.isLocationEnabled(mLocationManager);
        if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            locationGpsEnabled = true;
        if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            locationNetworkEnabled = true;


        // A new dialog is built on each call and replaces the field.
        mProgressDialog = (new ProgressDialog(this).setMessage(getString(R.string.progressDialog_gps_locate))).create();
        // The dialog can be dismissed only when weather is already on screen, so a first launch
        // waits for a location.
        mProgressDialog.setCancelable(mWeather != null);
        // Cancel unregisters the listener; the spinner and the loading flag are left as they are.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
            try {
                LocationManagerCompat.removeUpdates(mLocationManager, mLocationListener);
            } catch (SecurityException ex) {
            }
        });

        // GPS is preferred whenever it is enabled.
        if (locationGpsEnabled) {
            gpsRequestLocation();
            // The dialog is not shown on a finishing screen, which would fail to attach it.
            if (!isFinishing())
                runOnUiThread(mProgressDialog::show);
        } else if (locationNetworkEnabled) {
            networkRequestLocation();
            if (!isFinishing())
                runOnUiThread(mProgressDialog::show);
        } else {
            requestLocationSettings();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the app-details screen: permission is checked again, since the user may have
        // granted it there.
        if (REQUEST_ENABLE_PERMISSION == requestCode) {
            requestLocation();
        } else if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                // The user accepted the system settings change, so locating starts again.
                case RESULT_OK:
                    detectLocation();
                    break;
                // The user declined, so the alert offering the location settings screen is shown.
                case RESULT_CANCELED:
                    showSettingsAlert();
                    break;
                default:
                    break;
            }
        } else if (requestCode == REQUEST_ENABLE_GPS) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // A new manager is fetched here, though mLocationManager is the same system service.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                loadCurrentLocation();
            }
        }
    }

    /**
     * Refresh-button entry point. The spinner starts at once; location mode goes through refresh,
     * otherwise the saved point is fetched.
     */
    private void reload() {
        mRefreshLayout.setRefreshing(true);
        if (WeatherPreference.isUseLocationEnabled(this)) {
            refresh();
        } else {
            reload(null, null);
        }
    }

    /**
     * Pull-to-refresh entry. In location mode it compares the last best fix with the saved point,
     * and reuses the cache when the fix is close and recent; otherwise it fetches for the fix.
     * Outside location mode it fetches the saved point and falls back to the settings check when
     * no point exists.
     */
    private void refresh() {
        if (WeatherPreference.isUseLocationEnabled(this)) {
            boolean gpsEnabled = false;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
                return;
            }
            if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                gpsEnabled = true;
            if (gpsEnabled) {
                // Only a cached fix is used here; no live request is started.
                Location loc = WeatherApi.INSTANCE.getLastBestLocation(this);
                if (loc == null) {
                    requestLocationSettings();
                    // The spinner is stopped since no fetch follows.
                    mRefreshLayout.setRefreshing(false);
                    return;
                }
                float lat = getSharedPreferences().getFloat("latitude", 0);
                float lon = getSharedPreferences().getFloat("longitude", 0);
                long lastUpdate = getSharedPreferences().getLong("last_update", 0);

                double diff = WeatherApi.INSTANCE.distance(lat, lon, loc.getLatitude(), loc.getLongitude());

                // The threshold is 100 here, compared with 30 in onLocationFound, and the recency
                // limit is 3600000 ms (one hour). A distance of 50 with a last update 20 minutes
                // ago reuses the cache; the same distance two hours after the last update fetches.
                if (Math.abs(diff) < 100.0 && lastUpdate + 3600000L > System.currentTimeMillis()) {
                    // The 4 second delay keeps the spinner visible before the cached result is
                    // drawn.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (isDestroyed) return;
                        if (mProgressDialog != null) mProgressDialog.dismiss();
                        mRefreshLayout.setRefreshing(false);
                        loadFromCache();
                    }, 4 * 1000);
                    return;
                }
                // Farther away or older, the weather is fetched for the fix, not the saved point.
                Coord coord = new Coord();
                coord.setLat(loc.getLatitude());
                coord.setLon(loc.getLongitude());
                reload(coord, null);
            } else {
                requestLocationSettings();
                mRefreshLayout.setRefreshing(false);
            }

        } else if (!reload(null, null)) requestLocationSettings();
    }

    /**
     * Asks Play services whether high-accuracy location is on. If it is, requestLocation runs. If
     * it is not but can be fixed, the system dialog is shown, and its answer comes back as
     * REQUEST_CHECK_SETTINGS.
     */
    private void requestLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY));
        // The dialog is shown even when the user dismissed it before.
        builder.setAlwaysShow(true);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        LocationServices.getSettingsClient(this)
                .checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(locationSettingsResponse -> requestLocation())
                .addOnFailureListener(e -> {
                    int statusCode = ((ApiException) e).getStatusCode();
                    switch (statusCode) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                if (e instanceof ResolvableApiException) {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // The result arrives in onActivityResult under
                                    // REQUEST_CHECK_SETTINGS.
                                    rae.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                                }
                            } catch (Exception sendEx) {
                                Log.e("GPS", "Unable to execute request.");
                            }
                            break;
                        // The settings cannot be changed from a dialog here, so the failure is
                        // only logged.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.e("GPS", "Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
                    }
                })
                .addOnCanceledListener(() -> Log.e("GPS", "checkLocationSettings -> onCanceled"));
    }


    /**
     * Opens the system location-source screen; the return is handled under REQUEST_ENABLE_GPS.
     * Failing to open it is ignored.
     */
    private void openGpsEnableSetting() {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, REQUEST_ENABLE_GPS);
        } catch (Exception ex) {
        }
    }

    /**
     * Blocking alert offering the location settings. It cannot be dismissed by tapping outside or
     * pressing back, and both buttons stop the spinner.
     */
    private void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.alert_gps_title);
        alertDialog.setMessage(R.string.alert_gps_msg);
        alertDialog.setPositiveButton(R.string.btn_settings, (dialog, which) -> {
            openGpsEnableSetting();
            mRefreshLayout.setRefreshing(false);
        });
        alertDialog.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
            dialog.cancel();
            mRefreshLayout.setRefreshing(false);
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * A separate preferences file that records which permissions have been requested.
     */
    private static final String fPermissionPrefs = "_permission";
    /**
     * Key prefix; the full key is this followed by the permission name.
     */
    private static final String fAskedFirst = "asked_first";

    /**
     * Marks each given permission as asked. It is called after every location permission result,
     * so later denials can be told apart from a first request.
     */
    public static void firstTimeAskingPermission(Context context, String[] permissions) {
        SharedPreferences prefs = context.getSharedPreferences(fPermissionPrefs, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String permission : permissions) {
            editor.putBoolean(fAskedFirst + permission, true);
            editor.apply();
        }
    }

    /**
     * False until firstTimeAskingPermission has recorded the permission.
     */
    public static boolean isPermissionAsked(Context context, String permission) {
        SharedPreferences prefs = context.getSharedPreferences(fPermissionPrefs, MODE_PRIVATE);
        return prefs.getBoolean(fAskedFirst + permission, false);
    }

    private void requestLocationPermission() {
        //if permission already permanently denied set a new intent to open app settings
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // With no rationale needed, a permission never asked is requested normally, while one
            // asked before and still denied is sent to the app settings screen instead.
            if (!isPermissionAsked(this, PERMISSIONS_LOCATION[0])) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION, REQUEST_LOCATION);
                return;
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.no_permission)
                        .setMessage("Allow location permission from setting")
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // On return, onActivityResult calls requestLocation, which
                                    // checks the permission again.
                                    startActivityForResult(getAppSettings(WeatherActivity.this), REQUEST_ENABLE_PERMISSION);
                                } catch (Exception ex) {
                                }
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();

                return;
            }
        }
        // The rationale case: the user denied once without blocking, so the system dialog is shown
        // again.
        ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION, REQUEST_LOCATION);
    }

    /**
     * Builds an intent for this app's details screen, opened without history and kept out of
     * recents.
     */
    public static Intent getAppSettings(final Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            return intent;
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            return intent;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            // Recorded first, so a later refusal can be told apart from the first request.
            firstTimeAskingPermission(this, permissions);
            //location  permission
            if (verifyPermissions(grantResults)) {
                // loadFromCache draws any cache, or else starts a fetch or a location lookup now
                // that permission exists.
                loadFromCache();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * True only when the saved point is missing (either coordinate zero), permission is granted,
     * there is no last best fix, and neither GPS nor network is enabled. Without permission, it
     * asks for it and returns false.
     */
    private boolean isNoLocation() {
        float lat = getSharedPreferences().getFloat("latitude", 0);
        float lon = getSharedPreferences().getFloat("longitude", 0);
        if (lat == 0 || lon == 0) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
                return false;
            }
            Location loc = WeatherApi.INSTANCE.getLastBestLocation(this);
            if (loc == null) {
                boolean gpsEnabled = false, networkEnabled = false;
                if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    gpsEnabled = true;
                if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    networkEnabled = true;
                return (!gpsEnabled && !networkEnabled);
            } else return false;
        }
        return false;
    }

    /**
     * Fetches weather for coord, or for the saved point when coord is null. It returns false only
     * when there is no saved point and initUserData cannot provide one. It also returns true once
     * the screen is destroyed, without doing anything.
     */
    private boolean reload(final Coord coord, final String cityName) {
        if (isDestroyed) return true;
        SharedPreferences prefs = getSharedPreferences();
        double lat, lon;
        long lastUpdate = prefs.getLong("last_update", 0);
        // A diff of 1 selects the longest cache window, 180 minutes, which applies to the saved
        // point and to coords when nothing was saved.
        double diff = 1;
        if (coord == null) {
            lat = prefs.getFloat("latitude", 0);
            lon = prefs.getFloat("longitude", 0);
            // Both coordinates at 0 mean nothing was saved. initUserData is expected to write the
            // preference values that are read again below.
            if (lat == 0 && lon == 0) {
                if (WeatherApi.INSTANCE.initUserData(getApplicationContext())) {
                    lat = prefs.getFloat("latitude", 0);
                    lon = prefs.getFloat("longitude", 0);
                } else {
                    return false;
                }
            }
        } else {
            lat = coord.getLat();
            lon = coord.getLon();
            double savedLat = prefs.getFloat("latitude", 0);
            double savedLon = prefs.getFloat("longitude", 0);
            // The distance is measured against the previous point, before setCity or updateCity
            // overwrite it.
            if (savedLat != 0 && savedLon != 0) {
                diff = WeatherApi.INSTANCE.distance(savedLat, savedLon, lat, lon);
            }
        }
        mRefreshLayout.setRefreshing(true);
        // A dialog already showing from the locating step is kept.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = (new ProgressDialog(this).setMessage(getString(R.string.loading_please_wait))).create();
            mProgressDialog.setCancelable(mWeather != null);
            mProgressDialog.show();
        }
        int minutes = 0;

        // the further the new place is from the saved one, the sooner the cached data expires
        if (diff > 30000) {
            minutes = 0;
        } else if (diff > 10000) {
            minutes = 30;
        } else if (diff > 5000) {
            minutes = 60;
        } else if (diff > 1000) {
            minutes = 120;
        } else {
            minutes = 180;
        }
        // True when offline, or when the last update is younger than the window. For example, a
        // diff of 12000 gives 30 minutes (1800000 ms), so an update 10 minutes old yields true and
        // one 45 minutes old yields false.
        boolean reload = !ExtensionKt.isNetworkAvailable(getApplicationContext()) || ((System.currentTimeMillis() - lastUpdate) < (minutes * 60 * 1000));
        Log.e("reload", "$distance:" + diff + " reload:" + reload + " $minutes" + minutes + " diff=> " + ((System.currentTimeMillis() - lastUpdate) / 1000));
        // The callback may run off the main thread, so every view change, and mWeather that the
        // views are drawn from, goes through mMainHandler.
        WeatherApi.INSTANCE.fetchWeather(this, reload, lat, lon, "", cityName, result -> {
            // A callback landing after onDestroy changes nothing.
            if (isDestroyed) return;
            Log.e("fetchWeather", "fetchWeather:" + reload + " $" + result);
            if (result instanceof WeatherApi.WeatherResult.Success) {
                mMainHandler.post(() -> {
                    // mWeather is replaced on the main thread, so drawing never sees it change
                    // mid-update.
                    mWeather = ((WeatherApi.WeatherResult.Success) result).getData();
                    isWeatherChanged = true;
                    updateCurrentWeather(((WeatherApi.WeatherResult.Success) result).getCity());
                    if (mProgressDialog != null && !isDestroyed) {
                        mProgressDialog.dismiss();
                    }
                    mRefreshLayout.setRefreshing(false);
                });
            } else if (result instanceof WeatherApi.WeatherResult.Error) {
                mMainHandler.post(() -> {
                    mRefreshLayout.setRefreshing(false);
                    if (mProgressDialog != null && !isDestroyed) {
                        mProgressDialog.dismiss();
                    }
                    // Any failure falls back to the cache, or to an error dialog.
                    loadFromCacheOrError(((WeatherApi.WeatherResult.Error) result).getMessage());
                });
            }
        });
        return true;
    }

    /**
     * Draws cached weather if present. It never fetches, locates, or shows dialogs, so it is safe
     * to call at creation.
     */
    private void loadFromCacheOnly() {
        OneCallResults weatherFromCache = WeatherApi.INSTANCE.getCachedResult(this, false);
        if (weatherFromCache != null) {
            mWeather = weatherFromCache;
            updateCurrentWeather(null);
        }
    }

    /**
     * Uses the cache first. If there is none and the device is online, it locates or fetches; if
     * offline, it shows a dialog whose OK button closes the screen.
     */
    private void loadFromCache() {
        OneCallResults weatherFromCache = WeatherApi.INSTANCE.getCachedResult(this, false);
        if (weatherFromCache != null) {
            mWeather = weatherFromCache;
            updateCurrentWeather(null);
        } else if (ExtensionKt.isNetworkAvailable(this)) {
            // isNoLocation may itself request permission, in which case it returns false and the
            // code falls through to reload.
            boolean noLocation = isNoLocation();
            if (noLocation) {
                loadCurrentLocation();
            } else {
                // reload returns false only when no saved point exists, so locating is the
                // fallback.
                boolean reloaded = reload(null, null);
                if (!reloaded)
                    loadCurrentLocation();
            }
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.no_internet)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish()).create().show();
        }
    }

    /**
     * Main-thread handler used to post fetch results from a callback thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * After a failed fetch, shows the cache read with its flag set to true, unlike the other
     * callers. Without a cache, it shows the offline dialog or a generic retry dialog, and both
     * close the screen. Online with a null message, nothing is shown.
     */
    private void loadFromCacheOrError(String message) {
        if (!isDestroyed && !isFinishing()) {
            OneCallResults weatherFromCache = WeatherApi.INSTANCE.getCachedResult(WeatherActivity.this, true);
            if (weatherFromCache != null) {
                mWeather = weatherFromCache;
                updateCurrentWeather(null);
            } else if (!WeatherApi.INSTANCE.isNetworkAvailable(this)) {
                (new AlertDialog.Builder(this)).setMessage(com.welrovan.smart.android.core.R.string.no_internet).setPositiveButton(
                        android.R.string.ok,
                        (dialog, which) -> finish()).create().show();
            } else if (message != null) {
                (new AlertDialog.Builder(this)).setMessage("Please try after some time").setPositiveButton(
                        android.R.string.ok,
                        (dialog, which) -> finish()).create().show();
            }
        }
    }


    /**
     * An empty result array, which the system gives when a request is interrupted, counts as
     * denied. Otherwise every entry must be granted: [GRANTED, DENIED] gives false.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) return false;

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Hides the overlay and fetches the chosen city when online, or falls back to the cache. The
     * city is saved after reload has already read the old point, so the cache window is based on
     * how far the new city is from the previous one.
     */
    private void select(City city) {
        findViewById(R.id.search_root).setVisibility(View.GONE);
        boolean connected = ExtensionKt.isNetworkAvailable(this);
        if (connected && city != null) {
            // A null name is passed through unchanged as null.
            String cityName = (city.getName() != null) ? city.getName() : null;
            reload(city.getCoord(), cityName);
        } else {
            loadFromCache();
        }
        setCity(city);
    }

    /**
     * Saves the city as the current place and leaves location mode, so refreshes fetch these
     * coordinates instead of following the device.
     */
    private void setCity(City city) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("city", city.getName());
        editor.putString("country_code", city.getCountry());
        editor.putFloat("latitude", city.getCoord().getLat().floatValue());
        editor.putFloat("longitude", city.getCoord().getLon().floatValue());
        // commit writes synchronously, so reads right after it see the new city.
        editor.commit();
        WeatherPreference.setUseLocationEnabled(getApplicationContext(), false);

    }

    /**
     * Puts the last place into the search list as a shortcut row. If there is no saved name and no
     * default city, or the coordinates are zero, it starts locating instead.
     */
    private void loadLastFoundCity() {
        City city;
        String cityname = getSharedPreferences().getString("city", "");
        if (cityname.isEmpty()) {
            city = WeatherApi.INSTANCE.initUserCityData(getApplicationContext());
            if (city == null) {
                loadCurrentLocation();
                return;
            }
        } else {
            city = new City();
            // The field is set, since getSharedPreferences() ran just above.
            String countryCode = sharedPreferences.getString("country_code", "");
            float lat = sharedPreferences.getFloat("latitude", 0);
            float lon = sharedPreferences.getFloat("longitude", 0);
            // A name saved without coordinates is treated as no place.
            if (lon == 0 && lat == 0) {
                loadCurrentLocation();
                return;
            }
            // A city built from preferences gets id -1, which the adapter uses as its stable id.
            city.setId(-1);
            city.setName(cityname);
            city.setCountry(countryCode);
            city.setCoord(new DatabaseUtils.Coord(Double.valueOf(lat), Double.valueOf(lon)));
        }
        // Appended to the working list; the adapter receives a copy.
        mCities.add(city);
        mSearchCityAdapter.submitItems(mCities);
    }

    /**
     * Same construction as loadLastFoundCity, but the city is selected so its weather loads right
     * away. This is the first load started from onCreate.
     */
    private void loadLastWeather() {
        City city;
        String cityname = getSharedPreferences().getString("city", "");
        if (cityname.isEmpty()) {
            city = WeatherApi.INSTANCE.initUserCityData(getApplicationContext());
            if (city == null) {
                loadCurrentLocation();
                return;
            }
        } else {
            city = new City();
            String countryCode = sharedPreferences.getString("country_code", "");
            float lat = sharedPreferences.getFloat("latitude", 0);
            float lon = sharedPreferences.getFloat("longitude", 0);
            if (lon == 0 && lat == 0) {
                loadCurrentLocation();
                return;
            }
            city.setId(-1);
            city.setName(cityname);
            city.setCountry(countryCode);
            city.setCoord(new DatabaseUtils.Coord(Double.valueOf(lat), Double.valueOf(lon)));
        }
        // Also added to the working list, though the overlay clears it again before searching.
        mCities.add(city);
        select(city);
    }

    /**
     * Search results adapter. Lists are diffed off the main thread by AsyncListDiffer, and rows
     * bolden the part that matches the current query.
     */
    private static class SearchCityAdapter extends RecyclerView.Adapter<SearchCityAdapter.SearchCityHolder>
            implements Filterable {
        /**
         * Rows with the same id are treated as the same item; a row rebinds when its name or
         * country changes.
         */
        private static final DiffUtil.ItemCallback<City> CITY_DIFF = new DiffUtil.ItemCallback<City>() {

            @Override
            public boolean areItemsTheSame(@NonNull City oldItem, @NonNull City newItem) {
                return Objects.equals(oldItem.getId(), newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(@NonNull City oldItem, @NonNull City newItem) {
                return Objects.equals(oldItem.getName(), newItem.getName()) && Objects.equals(oldItem.getCountry(), newItem.getCountry());
            }
        };

        private final WeatherActivity mActivity;
        private final LayoutInflater mInflater;
        /**
         * Holds the list the rows are drawn from. Each list handed to it must not be changed
         * afterwards.
         */
        private final AsyncListDiffer<City> differ = new AsyncListDiffer<>(this, CITY_DIFF);
        /**
         * The last published query, used when binding rows to pick what gets bold.
         */
        private String currentQuery = "";

        SearchCityAdapter(WeatherActivity activity, List<City> cities) {
            mActivity = activity;
            mInflater = activity.getLayoutInflater();
            // Copied, so later changes to the caller's list do not touch the list being diffed.
            differ.submitList(cities != null ? new ArrayList<>(cities) : Collections.emptyList());
            // Scroll state is restored only once the list has items.
            setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY);
            // Stable ids come from getItemId, so each listed city needs its own id.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            // The city's id, unboxed to a long.
            return differ.getCurrentList().get(position).getId();
        }

        private City getItem(int position) {
            return differ.getCurrentList().get(position);
        }

        /**
         * Every submission is a copy, because callers such as the search listener keep clearing
         * and refilling the same list.
         */
        public void submitItems(List<City> cities) {
            differ.submitList(new ArrayList<>(cities));
        }

        @Override
        public int getItemCount() {
            return differ.getCurrentList().size();
        }

        @Override
        public void onBindViewHolder(SearchCityHolder holder, int position) {
            holder.bindCity(getItem(position), currentQuery);
        }

        @NonNull
        @Override
        public SearchCityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.city_item, parent, false);
            return new SearchCityHolder(mActivity, view);
        }

        @Override
        public Filter getFilter() {
            // A new Filter per call. performFiltering runs on the Filter's worker thread and
            // publishResults on the UI thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    final String query = constraint == null ? "" : constraint.toString();
                    // The cloud database search for the raw query text.
                    List<City> found = CloudDatabaseHelper.INSTANCE.searchCity(mActivity, query);
                    // A null result is shown as no rows.
                    if (found == null) found = Collections.emptyList();
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    final String query = constraint == null ? "" : constraint.toString();
                    // The query is stored before submitting, so rows bound for this list use it
                    // for highlighting.
                    currentQuery = query;
                    // Anything but a list is treated as no results.
                    List<City> safe = (results != null && results.values instanceof List<?>)
                            ? (List<City>) results.values
                            : Collections.emptyList();
                    submitItems(safe);
                }

            };
        }

        /**
         * A row showing one city; a tap selects it in the activity.
         */
        public static class SearchCityHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final TextView mCityName;
            private final TextView mCountryName;

            private final WeatherActivity mActivity;
            /**
             * The city last bound to this row, used by the click handler.
             */
            private City mCity;

            SearchCityHolder(WeatherActivity activity, View itemView) {
                super(itemView);
                mActivity = activity;
                mCityName = itemView.findViewById(R.id.city_name);
                mCountryName = itemView.findViewById(R.id.country_code);
                itemView.setOnClickListener(this);
            }

            /**
             * Sets plain text first, then makes bold the name matches, or, failing those, the
             * country matches; a row never highlights both. Query "ly" with name "Lyon" shows "Ly"
             * in bold, while query "fr" matching only country "FR" makes the country bold.
             */
            void bindCity(City city, String query) {
                mCity = city;
                final String name = city.getName();
                final String country = city.getCountry();

                mCityName.setText(name);
                mCountryName.setText(country);
                // An empty query leaves the plain text.
                if (query == null || query.isEmpty()) return;
                // Lowercasing with Locale.ROOT keeps the match independent of the device language.
                String q = query.toLowerCase(Locale.ROOT);
                boolean matchName = name != null && name.toLowerCase(Locale.ROOT).contains(q);
                boolean matchCountry = country != null && country.toLowerCase(Locale.ROOT).contains(q);
                if (matchName) {
                    highlightText(mCityName, name, query);
                    mCountryName.setText(country);
                } else if (matchCountry) {
                    highlightText(mCountryName, country, query);
                    mCityName.setText(name);
                } else {
                    mCityName.setText(name);
                    mCountryName.setText(country);
                }
            }


            /**
             * Makes every case-insensitive occurrence of the query bold. The query is quoted so
             * characters like "." match literally. For "an" in "Santander", spans [1,3) and [4,6)
             * are set. On any error, the plain text is shown.
             */
            public static void highlightText(TextView textView, String fullText, String queryText) {
                try {
                    SpannableStringBuilder builder = new SpannableStringBuilder(fullText);
                    Pattern pattern = Pattern.compile(Pattern.quote(queryText), Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(fullText);
                    while (matcher.find()) {
                        StyleSpan span = new StyleSpan(Typeface.BOLD);
                        builder.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    textView.setText(builder);
                } catch (Exception e) {
                    textView.setText(fullText);
                }
            }

            @Override
            public void onClick(View v) {
                // The tapped row turns light grey before the city is selected.
                v.setBackgroundColor(Color.rgb(227, 227, 227));
                mActivity.select(mCity);
            }
        }
    }

    /**
     * Adapter that keeps the caller's list and rewrites it in place, notifying a full data change
     * after each new result.
     */
    private static class SearchCityAdapter2 extends RecyclerView.Adapter<SearchCityAdapter2.SearchCityHolder>
            implements Filterable {
        private final WeatherActivity mActivity;
        private final List<City> mCities;
        private final LayoutInflater mInflater;
        private String currentQuery = "";

        SearchCityAdapter2(WeatherActivity activity, List<City> cities) {
            mCities = cities;
            mActivity = activity;
            mInflater = activity.getLayoutInflater();
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows.
            return mCities != null ? mCities.size() : 0;
        }

        @Override
        public void onBindViewHolder(SearchCityHolder holder, int position) {
            // Guards against binding a position past the list's current end.
            if (position >= mCities.size()) return;
            holder.bindCity(mCities.get(position), currentQuery);
        }

        @NonNull
        @Override
        public SearchCityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.city_item, parent, false);
            return new SearchCityHolder(mActivity, view);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // The query is stored first, so the search and the later binding use the same
                    // text.
                    currentQuery = constraint.toString();
                    // The search runs on the IO executor, and its filled results are passed to
                    // publishResults from the main executor.
                    AppExecutors.INSTANCE.executeOnIoThread(() -> {
                        List<City> found = CloudDatabaseHelper.INSTANCE.searchCity(mActivity, currentQuery);
                        results.values = found;
                        results.count = found.size();
                        AppExecutors.INSTANCE.executeOnMainThread(() -> publishResults(currentQuery,results));
                    });

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Rows are replaced only when the new list is a List and is not equal to the
                    // current one.
                    if (results.values instanceof List<?> && !((List<?>) results.values).equals(mCities)) {
                        mCities.clear();
                        List<City> items = (List<City>) results.values;
                        if (!items.isEmpty()) mCities.addAll(items);
                        notifyDataSetChanged();
                    }
                }

            };
        }

        public static class SearchCityHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final TextView mCityName;
            private final TextView mCountryName;

            private final WeatherActivity mActivity;
            private City mCity;

            SearchCityHolder(WeatherActivity activity, View itemView) {
                super(itemView);
                mActivity = activity;
                mCityName = itemView.findViewById(R.id.city_name);
                mCountryName = itemView.findViewById(R.id.country_code);
                itemView.setOnClickListener(this);
            }

            /**
             * The name is checked before the country, and only one of them is highlighted. The
             * query must not be null.
             */
            void bindCity(City city, String query) {
                mCity = city;
                mCityName.setText(city.getName());
                mCountryName.setText(city.getCountry());

                if (!query.isEmpty()) {
                    // Lowercasing here uses the default locale.
                    if (city.getName().toLowerCase().contains(query.toLowerCase())) {
                        highlightText(mCityName, city.getName(), query);
                    } else if (city.getCountry().toLowerCase().contains(query.toLowerCase())) {
                        highlightText(mCountryName, city.getCountry(), query);
                    }
                }
            }


            /**
             * Same highlighting as SearchCityAdapter's holder: every case-insensitive occurrence
             * becomes bold, with the plain text shown on error.
             */
            public static void highlightText(TextView textView, String fullText, String queryText) {
                try {
                    SpannableStringBuilder builder = new SpannableStringBuilder(fullText);
                    Pattern pattern = Pattern.compile(Pattern.quote(queryText), Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(fullText);
                    while (matcher.find()) {
                        StyleSpan span = new StyleSpan(Typeface.BOLD);
                        builder.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    textView.setText(builder);
                } catch (Exception e) {
                    textView.setText(fullText);
                }
            }

            @Override
            public void onClick(View v) {
                // Grey feedback on the tapped row, then the selection is handed to the activity.
                v.setBackgroundColor(Color.rgb(227, 227, 227));
                mActivity.select(mCity);
            }
        }
    }

}
