/*
 * Stand-in for the BubbleSeekBar library (com.xw.repo), which no registry serves: a slider with a
 * float range that reports its progress. Only the members the app calls.
 */
package com.xw.repo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class BubbleSeekBar extends SeekBar {
    private float mMin = 0;
    private float mMax = 100;
    private OnProgressChangedListener mListener;
    private final ConfigBuilder mConfigBuilder = new ConfigBuilder();

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mListener != null) {
                    // The bar moves in whole steps, so progressFloat is always a whole number. The
                    // library can report fractions.
                    float value = mMin + progress;
                    mListener.onProgressChanged(BubbleSeekBar.this, Math.round(value), value, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public ConfigBuilder getConfigBuilder() {
        return mConfigBuilder;
    }

    /** Moves the slider to the value, within the range. */
    public void setProgress(float progress) {
        super.setProgress(Math.round(Math.max(mMin, Math.min(mMax, progress)) - mMin));
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mListener = listener;
    }

    public class ConfigBuilder {
        private float min = 0;
        private float max = 100;

        public ConfigBuilder min(float min) {
            this.min = min;
            return this;
        }

        public ConfigBuilder max(float max) {
            this.max = max;
            return this;
        }

        /** Every how many steps a value is written under the bar; the stand-in writes none. */
        public ConfigBuilder sectionTextInterval(int interval) {
            return this;
        }

        public void build() {
            mMin = min;
            mMax = max;
            setMax(Math.round(max - min));
        }
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    public abstract static class OnProgressChangedListenerAdapter implements OnProgressChangedListener {
        @Override
        public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
        }
    }
}
