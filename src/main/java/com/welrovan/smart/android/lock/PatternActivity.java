/*
 * Shows either a check of the stored recovery pattern or the drawing of a new one. onCreate picks
 * the mode from whether LockSetting holds a non-empty pattern and from the create_only and
 * verify_n_create intent extras. A PatternLockLayout shows the Unlock or Draw stage and reports
 * back through mListener. On success, mListener saves the hashed pattern for any stage other than
 * Unlock, then sets RESULT_OK and finishes, unless verify_n_create asks for a new pattern after
 * unlocking. On a device with biometric or screen-lock security, a reset menu item lets the user
 * skip the old pattern: a passed biometric prompt or system credential screen switches the layout
 * to Draw.
 */
package com.welrovan.smart.android.lock;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.lock.pattern.LockPatternView;
import com.welrovan.smart.android.screenlock.widget.PatternLockLayout;
import com.welrovan.smart.android.settings.LockSetting;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

public class PatternActivity extends LocalizationFragmentActivity {

    /**
     * Request code given to startActivityForResult for the system credential screen;
     * onActivityResult acts only on results carrying it.
     */
    private static final int CODE_AUTHENTICATION_VERIFICATION = 241;

    private PatternLockLayout mPatternLayout;

    /**
     * Set in onCreate from the verify_n_create extra, and only when a stored pattern is being
     * verified; when true, a correct pattern leads on to drawing a new one instead of finishing.
     */
    private boolean createNew = false;
    /**
     * Read by onPrepareOptionsMenu to show or hide the reset item; it becomes true only in the
     * unlock stage on a secured device.
     */
    private boolean showResetOption = false;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem option = menu.findItem(R.id.reset_lock);
        if (option != null) {
            option.setTitle(R.string.menu_reset_pattern);
            option.setVisible(showResetOption);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @brief  是否有生物识别或锁屏防护
     */
    boolean isSecured() {
        // Any exception from the biometric or keyguard checks counts as not secured, which keeps
        // the reset option hidden.
        try {
            if (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    == BiometricManager.BIOMETRIC_SUCCESS) {
                return true;
            }
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            return keyguardManager.isKeyguardSecure();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reset_lock, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.reset_lock) {
            initLock();
        }
        return true;
    }

    /**
     * @brief  生物识别或系统锁屏验证
     */
    private void initLock() {
        try {
            // This asks canAuthenticate() with no arguments, unlike isSecured, which asks for
            // strong biometrics. Success runs the in-app prompt; otherwise, on Lollipop and later,
            // the system screen-lock confirmation is started and its result lands in
            // onActivityResult. If neither is available, nothing happens.
            if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                Executor executor = ContextCompat.getMainExecutor(this);
                BiometricPrompt biometricPrompt = new BiometricPrompt(PatternActivity.this, executor, getAuthenticationCallback());
                biometricPrompt.authenticate(buildBiometricPrompt());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (keyguardManager.isKeyguardSecure()) {
                    Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.reset_lock_title_pattern), getString(R.string.reset_lock_msg_pattern));
                    startActivityForResult(authIntent, CODE_AUTHENTICATION_VERIFICATION);
                }
            }
        } catch (Exception e) {
            // If the biometric path throws, the keyguard confirmation is tried instead; a second
            // failure is swallowed, so the menu tap then does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    if (keyguardManager.isKeyguardSecure()) {
                        Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.reset_lock_title_pattern), getString(R.string.reset_lock_msg_pattern));
                        startActivityForResult(authIntent, CODE_AUTHENTICATION_VERIFICATION);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * BiometricPrompt requires negative button text when device credentials are not allowed;
     * build() throws without it.
     */
    private BiometricPrompt.PromptInfo buildBiometricPrompt() {
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.reset_lock_title_pattern))
                .setDescription(getString(R.string.reset_lock_msg_pattern))
                .setNegativeButtonText(getString(R.string.btn_cancel))
                .build();
    }

    /**
     * Only success has an effect: it moves the layout to the Draw stage so a new pattern can be
     * set without the old one. Errors and failed attempts just defer to the base callbacks,
     * leaving the unlock stage showing.
     */
    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {
        return new BiometricPrompt.AuthenticationCallback() {

            private static final String TAG = "Biometric";

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                mPatternLayout.initView(PatternLockLayout.Stage.Draw);
                setTitle(R.string.lock_create_an_unlock_pattern);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Zero for both animation resources turns off the transition animation for this screen.
        overridePendingTransition(0, 0);
    }

    /**
     * Closes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    public void onBackPressed(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is passed to the base onCreate before setContentView, so the layout inflates
        // with the dark or light style.
        super.onCreate(savedInstanceState, ThemeUtils.isDark
                ? com.welrovan.smart.android.core.R.style.LockApp_Dark
                : com.welrovan.smart.android.core.R.style.LockApp_Light);
        setContentView(R.layout.activity_pattern);

        mPatternLayout = findViewById(R.id.pattern_layout);
        // The stored recovery pattern goes to the layout together with mListener. A null or empty
        // value, or the create_only extra, sends the screen straight to the Draw stage with no
        // reset option.
        String pattern = LockSetting.get().getRecoveryPattern();
        mPatternLayout.setIOnPatternListener(pattern, mListener);
        if (pattern != null && !pattern.isEmpty() && !getIntent().hasExtra("create_only")) {
            // verify_n_create is read only when present; if it is absent, createNew stays false.
            if (getIntent().hasExtra("verify_n_create"))
                createNew = getIntent().getBooleanExtra("verify_n_create", false);

            showResetOption = isSecured();
            setTitle(R.string.lock_draw_pattern_to_unlock);
            mPatternLayout.initView(PatternLockLayout.Stage.Unlock);
        } else {
            mPatternLayout.initView(PatternLockLayout.Stage.Draw);
            setTitle(R.string.lock_create_an_unlock_pattern);
            showResetOption = false;
        }
        // Re-runs onPrepareOptionsMenu so the new showResetOption takes effect.
        invalidateOptionsMenu();
        initUserImage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from the credential screen opens the Draw stage; a cancel leaves the
        // unlock stage in place.
        if (CODE_AUTHENTICATION_VERIFICATION == requestCode) {
            if (resultCode == RESULT_OK) {
                mPatternLayout.initView(PatternLockLayout.Stage.Draw);
                setTitle(R.string.lock_create_an_unlock_pattern);
            }
        }
    }

    /**
     * @brief  加载用户头像
     */
    private void initUserImage() {
        ImageView imageView = findViewById(R.id.image_avatar);
        // The avatar is read from the app's private files directory; if that file is missing, a
        // bundled drawable is shown instead.
        File file = new File(getFilesDir(), "_avatar.png");
        if (file.exists()) {
            // With disk caching off, Glide decodes from the file itself and keeps no disk copy
            // that could lag behind a replaced avatar.
            Glide.with(this)
                    .asBitmap()
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .fitCenter()
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.lock_profile_avatar);
        }
    }

    private final PatternLockLayout.IOnPatternListener mListener = new PatternLockLayout.IOnPatternListener() {
        @Override
        public void onPatternSuccess(PatternLockLayout.Stage stage, List<LockPatternView.Cell> patterns) {
            // In Unlock with createNew set, the layout switches to Draw and the activity stays
            // open; in Unlock otherwise, it finishes with RESULT_OK.
            if (stage == PatternLockLayout.Stage.Unlock) {
                if (createNew) {
                    // Switch to draw modal
                    mPatternLayout.initView(PatternLockLayout.Stage.Draw);
                    return;
                }
            } else {
                // For any stage other than Unlock, the drawn cells are hashed and stored as the
                // new recovery pattern; a null list still finishes with RESULT_OK, without saving.
                if (patterns != null) {
                    LockSetting.get().setRecoveryPattern(LockPatternUtils.patternToSha1(patterns));
                }
            }
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onPatternWrong(PatternLockLayout.Stage stage) {

        }

        @Override
        public void onForgotPattern() {

        }
    };
}
