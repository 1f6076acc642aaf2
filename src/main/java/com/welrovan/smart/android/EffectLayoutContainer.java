/*
 * Runs a panel of transition-effect thumbnails shown under a PagedView, which may be a Workspace.
 * initEffect must run first: it stores the paged view that the other methods use, builds the
 * thumbnails on an IO thread and adds them on the main thread. Tapping a thumbnail applies its
 * effect, saves it as the desktop effect for a Workspace or the pager transition otherwise, moves
 * the highlight and previews the effect. showEffectLayout shrinks and lifts the paged view while
 * fading the panel in, or reverses that, and starts or stops the preview posted on the main-thread
 * handler.
 */
package com.welrovan.smart.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ThemeSettings;

import java.util.ArrayList;
import java.util.List;

public class EffectLayoutContainer extends FrameLayout {

    /**
     * The show or hide animation last started, cancelled when the panel is shown or hidden again.
     */
    AnimatorSet animator;
    /**
     * Direction of the next preview step, 1 or -1. Each step flips it, so after a two-step preview
     * it is back at its starting value.
     */
    private int offset = 1;
    /**
     * Preview steps run since the preview last started. It is reset to 0 before each new start so
     * the runnable moves twice and then stops.
     */
    private int animCount = 0;
    // Previews the current effect by scrolling the pages forth and back once
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            animCount++;

            int currentPage = pagedView.getCurrentPage();
            if (pagedView instanceof Workspace) {
                if (offset > 0) {
                    pagedView.scrollRight();
                } else {
                    pagedView.scrollLeft();
                }
            } else {
                // Other paged views move by page index. For example, page 2 with offset 1 snaps to
                // page 3, and the next step, with offset -1, snaps one page back.
                pagedView.snapToPage(currentPage + offset);
            }
            offset = -offset;

            // After the second step the view has gone forth and back, so nothing more is posted.
            if (animCount >= 2) return;

            mHandler.postDelayed(mRunnable, 1050);
        }
    };
    /**
     * Set by initEffect. The methods and the runnable all dereference it, so none of them may run
     * before initEffect.
     */
    private PagedView pagedView;
    /**
     * A main-looper handler, so preview steps touch views on the UI thread. Calling
     * removeCallbacks on it cancels a pending step.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            // Only thumbnails carry a String tag, the effect value set in initEffect. Other clicks
            // are ignored.
            if (tag instanceof String) {
                String ef = (String) tag;
                // Drops any pending preview step before restarting, so two previews never
                // interleave.
                mHandler.removeCallbacks(mRunnable);
                PagedView.setFromString(pagedView, ef);
                if (pagedView instanceof Workspace) {
                    AppSettings.get().setDesktopEffect(ef);
                } else {
                    AppSettings.get().setPagerScreenTransition(ef);
                }
                onEffectSelected();

                animCount = 0;
                int currentPage = pagedView.getCurrentPage();
                // Picks a direction that has a page to move to. With 5 pages, page 4 gives -1 and
                // page 0 or 1 gives 1. A middle page keeps the direction left by the last preview.
                if (currentPage >= pagedView.getPageCount() - 1) {
                    offset = -1;
                } else if (currentPage <= 1) {
                    offset = 1;
                }
                // A shorter delay than on show, since the panel is already open.
                mHandler.postDelayed(mRunnable, 300);
            }
        }
    };

    public EffectLayoutContainer(Context context) {
        super(context);
    }

    public EffectLayoutContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EffectLayoutContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void initEffect(PagedView pagedView) {
        this.pagedView = pagedView;
        // effects[i] pairs with the drawable at index i of the typed array. Both are read here on
        // the calling thread and captured by the IO task.
        final String[] effects = getResources().getStringArray(R.array.transition_effect_values_n);
        final TypedArray transitionDrawables = getResources().obtainTypedArray(R.array.transition_effect_drawables_n);
        final LinearLayout ln = findViewById(R.id.lin_effect);
        AppExecutors.INSTANCE.executeOnIoThread(new Runnable() {

            @Override
            public void run() {

                final List<ImageView> itemList = new ArrayList<>();

                LayoutInflater inflater = LayoutInflater.from(getContext());
                int effectSelectColor = ThemeSettings.get(getContext()).effectSelectColor();

                for (int i = 0; i < effects.length; i++) {
                    String ef = effects[i];
                    // Passing ln with attachToRoot false gives the item LinearLayout params
                    // without adding it yet. The items are added on the main thread below.
                    ImageView v = (ImageView) inflater.inflate(R.layout.item_effect_image, ln, false);
                    v.setTag(ef);
                    // Falls back to ef_none when the typed array has no resource at index i.
                    int img = transitionDrawables.getResourceId(i, R.drawable.ef_none);
                    // Marks the active effect with an SRC_ATOP tint and gives the others a clear
                    // background and no filter. onEffectSelected applies the same rule later.
                    if (ef.equals(pagedView.getEffectName())) {
                        v.setColorFilter(effectSelectColor, PorterDuff.Mode.SRC_ATOP);
                        v.setSelected(true);
                    } else {
                        v.setBackgroundColor(0);
                        v.setSelected(false);
                        v.clearColorFilter();
                    }
                    v.setImageResource(img);
                    itemList.add(v);
                    v.setOnClickListener(itemClick);
                }
                // Recycled once every index is read, so the TypedArray must not be used after this
                // loop.
                transitionDrawables.recycle();

                AppExecutors.INSTANCE.executeOnMainThread(() -> {
                    for (View v : itemList) {
                        ln.addView(v);
                    }
                });
            }
        });
    }

    public void showEffectLayout(Launcher launcher, boolean show) {
        showEffectLayout(launcher, show, true);
    }

    public void showEffectLayout(Launcher launcher, boolean show, boolean anim) {
        if (show) {
            setVisibility(VISIBLE);
            // Cancels a running show or hide so two sets never drive the same properties at once.
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            if (anim) {
                // 40dp converted to pixels. The paged view rises by this amount while scaling to
                // 80%.
                int value = Tool.dp2px(40, getContext());
                ObjectAnimator anim1 = ObjectAnimator.ofFloat(pagedView, "scaleX", 1f, 0.8f);
                ObjectAnimator anim2 = ObjectAnimator.ofFloat(pagedView, "scaleY", 1f, 0.8f);
                ObjectAnimator anim3 = ObjectAnimator.ofFloat(pagedView, "translationY", 0f, -value);
                ObjectAnimator anim4 = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);

                // All four property animators, plus the Workspace background one, share the 300 ms
                // duration and start together.
                AnimatorSet set = LauncherAnimUtils.createAnimatorSet();
                set.setDuration(300);
                if (pagedView instanceof Workspace) {
                    set.playTogether(anim1, anim2, anim3, anim4, ((Workspace) pagedView).getBackgroundAnimator(launcher, true));
                } else {
                    set.playTogether(anim1, anim2, anim3, anim4);
                }
                animator = set;
                set.start();
            } else {
                // Without animation the end state is applied at once, matching where the animated
                // path finishes.
                if (pagedView instanceof Workspace) {
                    ((Workspace) pagedView).setBackground(true);
                }
                pagedView.setScaleX(0.8f);
                pagedView.setScaleY(0.8f);
                pagedView.setTranslationY(-Tool.dp2px(40, getContext()));
                setAlpha(1f);
            }

            animCount = 0;

            String ef = pagedView.getEffectName();

            String[] effects = getResources().getStringArray(R.array.transition_effect_values_n);
            // A linear search for the active effect's index. If the effect is not in the array,
            // position ends at effects.length.
            int position = 0;
            for (String effect : effects) {
                if (ef.equals(effect)) {
                    break;
                }
                position++;
            }

            final int index = position;
            final HorizontalScrollView scr = findViewById(R.id.effect_scroll);
            // Posted so it runs after layout, when the child widths are known.
            scr.post(new Runnable() {

                @Override
                public void run() {
                    LinearLayout ln = findViewById(R.id.lin_effect);
                    // No thumbnails yet while the IO-thread build runs: nothing to scroll to.
                    if (ln.getChildCount() == 0) return;
                    // Assumes equal-width thumbnails. Index 3 with 60 px items scrolls to 180 px,
                    // which puts the active thumbnail at the left edge.
                    int scroll = index * ln.getChildAt(0).getWidth();
                    scr.scrollTo(scroll, 0);

                }
            });

            int currentPage = pagedView.getCurrentPage();
            if (currentPage >= pagedView.getPageCount() - 1) {
                offset = -1;
            } else if (currentPage <= 1) {
                offset = 1;
            }

            // The first preview step runs 1050 ms later, after the 300 ms show animation has
            // finished.
            mHandler.postDelayed(mRunnable, 1050);

        } else {
            // Stops the preview first, even when the panel is already hidden.
            mHandler.removeCallbacks(mRunnable);

            // Nothing to reverse when the panel is not showing, so a repeated hide does nothing
            // more.
            if (getVisibility() != VISIBLE) return;

            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            if (anim) {
                ObjectAnimator anim1 = ObjectAnimator.ofFloat(pagedView, "scaleX", 0.8f, 1f);
                ObjectAnimator anim2 = ObjectAnimator.ofFloat(pagedView, "scaleY", 0.8f, 1f);
                // This single-value form animates translationY from its current value back to 0.
                ObjectAnimator anim3 = LauncherAnimUtils.ofFloat(pagedView, "translationY", 0f);
                ObjectAnimator anim4 = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);

                AnimatorSet set = LauncherAnimUtils.createAnimatorSet();
                set.setDuration(300);
                if (pagedView instanceof Workspace) {
                    set.playTogether(anim1, anim2, anim3, anim4, ((Workspace) pagedView).getBackgroundAnimator(launcher, false));
                } else {
                    set.playTogether(anim1, anim2, anim3, anim4);
                }
                set.addListener(new AnimatorListenerAdapter() {
                    // Set by onAnimationCancel. An Android AnimatorSet still calls onAnimationEnd
                    // after a cancel, so this flag tells the two cases apart.
                    private boolean cancelled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A hide cancelled by showing the panel again leaves it shown.
                        if (cancelled) return;
                        // Hiding the panel and leaving overview mode wait until the set ends, so
                        // the reverse animation plays out first.
                        setVisibility(GONE);
                        pagedView.setAlpha(1f);
                        if (pagedView instanceof Workspace) {
                            ((Workspace) pagedView).exitOverviewMode(false);
                            ((Workspace) pagedView).setEffectOff();
                        }

                    }
                });
                animator = set;
                set.start();
            } else {
                // Immediate hide: restores the paged view at once, then does the same clean-up the
                // animated path runs at its end.
                pagedView.setScaleX(1f);
                pagedView.setScaleY(1f);
                pagedView.setTranslationY(0);
                setAlpha(0f);
                setVisibility(GONE);
                if (pagedView instanceof Workspace) {
                    ((Workspace) pagedView).setBackground(false);
                }
                pagedView.setAlpha(1f);
                if (pagedView instanceof Workspace) {
                    ((Workspace) pagedView).exitOverviewMode(false);
                    ((Workspace) pagedView).setEffectOff();
                }
            }
        }
    }

    private void onEffectSelected() {
        LinearLayout lin = findViewById(R.id.lin_effect);
        String[] effects = getResources().getStringArray(R.array.transition_effect_values_n);

        // Recolours the existing thumbnails in place instead of rebuilding them.
        int effectSelectColor = ThemeSettings.get().effectSelectColor();
        for (int i = 0; i < lin.getChildCount(); i++) {

            // Child i maps to effects[i mod length]. With one child per effect, as initEffect
            // builds them, this is just i.
            int index = i % effects.length;
            String ef = effects[index];
            ImageView v = (ImageView) lin.getChildAt(i);

            if (ef.equals(pagedView.getEffectName())) {
                v.setSelected(true);
                v.setColorFilter(effectSelectColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                v.setSelected(false);
                v.setBackgroundColor(0);
                v.clearColorFilter();
            }
        }
    }
}
