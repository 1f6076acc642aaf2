/*
 * Shows the entries of R.array.settings_entries in a list. A tap builds that entry's screen and
 * adds it over content_settings on the back stack. A back-stack listener hides the list while any
 * screen is on the stack, and shows it again, resetting the title, once the stack is empty.
 * Activity results are passed to the permissions screen when it is the one shown in
 * content_settings.
 */
package com.welrovan.smart.android.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welrovan.smart.android.R;

/**
 * The launcher's settings: a list of the settings screens, each shown in content_settings.
 */
public class SettingsActivity extends FragmentActivity {
    private ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mList = findViewById(R.id.settings_list);
        mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.settings_entries)));
        // The tap's position picks the screen, so createScreen must follow the array's order.
        mList.setOnItemClickListener((parent, view, position, id) -> show(createScreen(position)));
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // An empty back stack means no screen is shown, only the list.
            boolean atList = getSupportFragmentManager().getBackStackEntryCount() == 0;
            mList.setVisibility(atList ? View.VISIBLE : View.GONE);
            if (atList) setTitle(R.string.title_settings);
        });
    }

    /** The screen of the entry, in the order of R.array.settings_entries. */
    private static Fragment createScreen(int position) {
        switch (position) {
            case 0:
                return new ThemeSettingFragment();
            case 1:
                return HideAppsFragment.getInstance(false);
            case 2:
                return HideAppsFragment.getInstance(true);
            case 3:
                return new IconSizeFragment();
            // Position 4, and any position past the known ones, opens the permissions screen.
            default:
                return new PermissionsCheckNewFragment();
        }
    }

    /** The system screens that the permissions screen opens answer here: the screen refreshes its row. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the screen now in content_settings is asked; a result that arrives while another
        // screen is there is not forwarded.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_settings);
        if (shown instanceof PermissionsCheckNewFragment) {
            ((PermissionsCheckNewFragment) shown).onActivityResultHandle(requestCode, resultCode, data);
        }
    }

    void show(Fragment fragment) {
        // Uses add, not replace, so the list's fragments pile up; Back pops the top one and the
        // back-stack listener updates the list's visibility.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_settings, fragment)
                .addToBackStack(null)
                .commit();
    }
}
