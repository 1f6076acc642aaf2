/*
 * Builds itself in code as a vertical stack: a centred message on top, then a pattern grid filling
 * the remaining height. The layout listens to the grid, and each finished pattern is judged by the
 * current stage. Draw accepts any pattern of MIN_PATTERN_SIZE dots or more. Unlock accepts one
 * whose patternToSha1 result equals the string given to setIOnPatternListener. Success goes to the
 * listener with the pattern and changes nothing on screen; failure marks the grid wrong, shows a
 * message and tells the listener. initView picks the stage and resets the display.
 */
package com.welrovan.smart.android.screenlock.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.lock.pattern.LockPatternView;

import java.util.List;

/**
 * The pattern pad: a message over the pattern grid. In the Unlock stage a pattern must match the
 * stored one; in the Draw stage a new pattern of at least four dots is taken.
 */
public class PatternLockLayout extends LinearLayout implements LockPatternView.OnPatternListener {
    /**
     * In the Draw stage, a three-dot pattern is refused as too short and a four-dot one is
     * accepted.
     */
    private static final int MIN_PATTERN_SIZE = 4;

    public enum Stage {
        Unlock, Draw
    }

    public interface IOnPatternListener {
        void onPatternSuccess(Stage stage, List<LockPatternView.Cell> patterns);

        void onPatternWrong(Stage stage);

        void onForgotPattern();
    }

    private final TextView mMessage;
    private final LockPatternView mPatternView;
    private String mPattern;
    private IOnPatternListener mListener;
    /**
     * Stays Unlock until initView sets another stage.
     */
    private Stage mStage = Stage.Unlock;

    public PatternLockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mMessage = new TextView(context);
        mMessage.setGravity(Gravity.CENTER);
        addView(mMessage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mPatternView = new LockPatternView(context);
        mPatternView.setOnPatternListener(this);
        // Height 0 with weight 1 gives the grid all the height the message does not take.
        addView(mPatternView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** The stored pattern's SHA-1, which the Unlock stage checks against. */
    public void setIOnPatternListener(String pattern, IOnPatternListener listener) {
        mPattern = pattern;
        mListener = listener;
    }

    /**
     * Clears the message and the drawn pattern, so a wrong marking from the previous try does not
     * carry into the new stage.
     */
    public void initView(Stage stage) {
        mStage = stage;
        mMessage.setText(null);
        mPatternView.clearPattern();
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // Draw checks only the length; Unlock compares hashes, so a pattern of any length that
        // hashes to the stored string passes.
        boolean right = mStage == Stage.Draw ? pattern.size() >= MIN_PATTERN_SIZE
                : LockPatternUtils.patternToSha1(pattern).equals(mPattern);
        if (right) {
            // Without a listener, a right pattern is accepted silently and the grid keeps showing
            // it.
            if (mListener != null) mListener.onPatternSuccess(mStage, pattern);
            return;
        }
        // The wrong pattern stays drawn in the wrong mode until the grid is cleared, for example
        // by initView.
        mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        mMessage.setText(mStage == Stage.Draw ? R.string.lock_pattern_too_short : R.string.lock_pattern_wrong);
        if (mListener != null) mListener.onPatternWrong(mStage);
    }
}
