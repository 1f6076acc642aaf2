/*
 * Builds the launcher's animators; each ObjectAnimator from ofFloat cancels any running
 * ObjectAnimator with the same target and property when it starts.
 */
package com.welrovan.smart.android;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Animators of the launcher's screens.
 */
public class LauncherAnimUtils {

    public static AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }

    public static ObjectAnimator ofFloat(View target, String propertyName, float... values) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(target, propertyName, values);
        anim.setAutoCancel(true);
        return anim;
    }
}
