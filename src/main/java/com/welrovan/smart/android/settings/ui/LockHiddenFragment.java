package com.welrovan.smart.android.settings.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.welrovan.smart.android.lock.PatternActivity;

/**
 * The lock of the hidden apps: sets its pattern (the stored one must be drawn first), then goes
 * back to the hidden apps.
 */
public class LockHiddenFragment extends BaseSettingFragment {
    /**
     * Registered in a field initializer, because launchers must be registered before the fragment
     * is created. Any result, OK or cancelled, pops this screen.
     */
    private final ActivityResultLauncher<Intent> mPattern = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> getParentFragmentManager().popBackStack());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launched only on first creation; after recreation the registered launcher still receives
        // the result.
        if (savedInstanceState == null) {
            mPattern.launch(new Intent(getContext(), PatternActivity.class).putExtra("verify_n_create", true));
        }
    }
}
