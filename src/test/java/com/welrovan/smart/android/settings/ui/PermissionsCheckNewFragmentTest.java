package com.welrovan.smart.android.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovan.smart.android.LauncherRobolectric;
import com.welrovan.smart.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsCheckNewFragmentTest {
    private SettingsActivity activity;

    @Before
    public void setUp() {
        LauncherRobolectric.reset();
        LauncherRobolectric.startLauncher();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.settings_list);
        // The fifth entry (position and id 4) opens the permissions screen.
        list.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int titleRes) {
        String title = activity.getString(titleRes);
        // Rows are split into runtime permissions and special accesses; titles are expected to be
        // unique across both.
        for (int container : new int[]{R.id.lin_main, R.id.lin_special}) {
            ViewGroup rows = activity.findViewById(container);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                if (title.equals(((TextView) row.findViewById(R.id.title_perm)).getText().toString())) return row;
            }
        }
        // A missing title fails the test here instead of returning null.
        throw new AssertionError("no row " + title);
    }

    private boolean allowed(int titleRes) {
        ImageView check = row(titleRes).findViewById(R.id.image_check);
        // Whether a row counts as allowed is read from the resource its check icon was made from.
        return shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.ic_settings_allowed;
    }

    @Test
    public void rowsAskForWhatIsMissingAndRefreshFromTheAnswer() {
        ViewGroup main = activity.findViewById(R.id.lin_main);
        ViewGroup special = activity.findViewById(R.id.lin_special);
        assertEquals(4, main.getChildCount());
        assertEquals(4, special.getChildCount());
        assertTrue(!allowed(R.string.permission_title_contact));
        assertTrue(!allowed(R.string.permission_title_nokill));

        // a runtime permission: asked for, then the row follows the answer
        row(R.string.permission_title_contact).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The permission is granted before the answer arrives so that the actual state matches it;
        // 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertTrue(allowed(R.string.permission_title_contact));

        // a special access: the system screen, whose answer comes back with the row's request code
        row(R.string.permission_title_nokill).performClick();
        Intent battery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, battery.getAction());
        // Exemption is set before the result comes back, so the refreshed row can see it.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        shadowOf(activity).receiveResult(battery, Activity.RESULT_OK, null);
        assertTrue(allowed(R.string.permission_title_nokill));

        // a forwarded runtime answer refreshes the row of its ordinal: 992 is Location
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionsCheckNewFragment screen = (PermissionsCheckNewFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.content_settings);
        // Delivered straight to the fragment; the phone row staying unallowed shows that only the
        // row of that code is refreshed.
        screen.onActivityResultHandle(992, Activity.RESULT_OK, null);
        assertTrue(allowed(R.string.permission_title_location));
        assertTrue(!allowed(R.string.permission_title_phone));
    }
}
