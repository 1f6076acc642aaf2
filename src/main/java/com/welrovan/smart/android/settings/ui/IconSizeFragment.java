/*
 * Settings screen for launcher icon size with a notification-badging status row. A seek bar from
 * 70 to 125 stores its value divided by 100 as the icon size modifier and redraws six sample icons
 * at that size. The badging row shows whether notification access is enabled and opens a
 * permission dialog when it is not. An observer on two Secure settings, live from onCreateView to
 * onDestroyView, refreshes that row when the access state changes.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.PagedViewIcon;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.utils.PermissionUtils;
import com.welrovan.smart.android.utils.SettingsObserver;
import com.xw.repo.BubbleSeekBar;

public class IconSizeFragment extends BaseSettingFragment {

    private PagedViewIcon icon1;
    private PagedViewIcon icon2;
    private PagedViewIcon icon3;
    private PagedViewIcon icon4;
    private PagedViewIcon icon5;
    private PagedViewIcon icon6;

    private IconBadgingObserver mIconBadgingObserver;
    private ImageView imNotification;
    private TextView tvNotification;

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) getActivity().setTitle(R.string.setting_title_iconsize);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_iconsize, container, false);
        icon1 = rootView.findViewById(R.id.icon1);
        icon2 = rootView.findViewById(R.id.icon2);
        icon3 = rootView.findViewById(R.id.icon3);
        icon4 = rootView.findViewById(R.id.icon4);
        icon5 = rootView.findViewById(R.id.icon5);
        icon6 = rootView.findViewById(R.id.icon6);
        BubbleSeekBar bubbleSeekBar = rootView.findViewById(R.id.seek_icon_size);
        // The range is in percent, so 70 to 125 maps to modifiers 0.7 to 1.25.
        bubbleSeekBar.getConfigBuilder()
                .min(70)
                .max(125)
                .sectionTextInterval(1)
                .build();
        // The stored modifier is a fraction, so 0.9 puts the slider at 90.
        bubbleSeekBar.setProgress(AppSettings.get().getIconSizeModifier() * 100f);

        icon1.setEnabled(false);
        icon2.setEnabled(false);
        icon3.setEnabled(false);
        icon4.setEnabled(false);
        icon5.setEnabled(false);
        icon6.setEnabled(false);

        // Six fixed sample icons with bundled images preview the size; they do not stand for
        // installed apps.
        icon1.applyDirect(getString(R.string.title_themes), R.drawable.app_launcher_theme);
        icon2.applyDirect(getString(R.string.title_cmm_setting), R.drawable.app_launcher_setting);
        icon3.applyDirect(getString(R.string.title_settings), R.drawable.app_system_settings);
        icon4.applyDirect("Facebook", R.drawable.app_facebook);
        icon5.applyDirect("File Manager", R.drawable.app_filemanager);
        icon6.applyDirect("WhatsApp", R.drawable.app_whatsapp);
        bubbleSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                // Every change is saved at once with no confirm step; for example, progress 110
                // stores 1.1 and redraws each sample at 110.
                AppSettings.get().setIconSizeModifier(progress / 100f);
                icon1.onUpdatePreview(progress);
                icon2.onUpdatePreview(progress);
                icon3.onUpdatePreview(progress);
                icon4.onUpdatePreview(progress);
                icon5.onUpdatePreview(progress);
                icon6.onUpdatePreview(progress);
                Launcher.mShouldRestart = true;
            }
        });

        imNotification = rootView.findViewById(R.id.im_general_notification);
        tvNotification = rootView.findViewById(R.id.tv_general_notification_summery);

        final Activity activity = getActivity();
        if (activity != null) {
            rootView.findViewById(R.id.lin_general_notification).setOnClickListener(v -> {
                // Opens the permission dialog only while access is off; otherwise a toast says it
                // is already allowed.
                if (!INotificationController.isEnabled(activity)) {
                    PermissionUtils.showNotificationDialog(activity, null);
                } else {
                    Toast.makeText(activity, "Permission already allowed", Toast.LENGTH_LONG).show();
                }
            });

            // Watches the two Secure settings and refreshes the badge row when notification access
            // changes. It is registered only while there is an activity, and unregistered in
            // onDestroyView, so a rebuilt view registers it anew.
            mIconBadgingObserver = new IconBadgingObserver(activity.getContentResolver(), this);
            mIconBadgingObserver.register(NOTIFICATION_BADGING, NOTIFICATION_ENABLED_LISTENERS);

            // Sets the row's first state, since the observer reports only later changes.
            onNotificationSettingChanged(INotificationController.isEnabled(activity));
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here pairs with the registration in onCreateView and drops the reference
        // so the next view starts fresh.
        if (mIconBadgingObserver != null) {
            mIconBadgingObserver.unregister();
            mIconBadgingObserver = null;
        }
        super.onDestroyView();
    }

    /**
     * Secure setting keys passed to the observer; a change in either triggers a recheck of
     * notification access.
     */
    public static final String NOTIFICATION_BADGING = "notification_badging";
    private static final String NOTIFICATION_ENABLED_LISTENERS = "enabled_notification_listeners";

    private void onNotificationSettingChanged(boolean newState) {
        if (getActivity() == null) return;
        // The views are null before onCreateView has run, so the row is updated only once it
        // exists; text and icon both follow newState.
        if (imNotification != null) {
            tvNotification.setText(newState ? R.string.icon_badging_desc_on : R.string.icon_badging_desc_off);
            imNotification.setImageResource(newState ? R.drawable.ic_dy_applied_done : R.drawable.ic_warning);
        }
    }

    /**
     * Keeps the last seen access state so the fragment is told only when the state really changes,
     * not on every settings change.
     */
    private static class IconBadgingObserver extends SettingsObserver.Secure {
        final IconSizeFragment fragment;
        boolean serviceEnabled;

        public IconBadgingObserver(ContentResolver resolver, IconSizeFragment fragment) {
            super(resolver);
            this.fragment = fragment;
            if(fragment.getActivity() != null) {
                serviceEnabled = INotificationController.isEnabled(fragment.getActivity());
            }
        }

        @Override
        public void onSettingChanged(boolean enabled) {
            // Nothing is done when the callback reports false or the fragment has no activity to
            // check access with.
            if (!enabled || fragment.getActivity() == null) return;
            boolean newState = INotificationController.isEnabled(fragment.getActivity());
            if (newState != serviceEnabled) {
                serviceEnabled = newState;
                fragment.onNotificationSettingChanged(newState);
            }
        }
    }
}
