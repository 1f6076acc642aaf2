/*
 * Shows one clock digit as a TextSwitcher that is its own ViewFactory, so makeView builds each
 * child TextView with the style held in the fields. The theme methods update those fields and push
 * them to the existing children through applyToAllChildren. The variants that take a TextView give
 * the clock's colon the same style. myTextView records the last child made, and the mode calls use
 * it to check that children exist.
 */
package com.welrovan.smart.android.booster;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.diy.themepack.ThemeFactory;
import com.welrovan.smart.android.diy.themepack.ThemePack;
import com.welrovan.smart.android.settings.ThemeSettings;
import com.welrovan.smart.android.utils.TypefaceHelper;

@SuppressWarnings("SuspiciousNameCombination")
public class DigitalSwitcher extends TextSwitcher implements ViewSwitcher.ViewFactory
{
    private int mShadowColor = Color.BLACK, mTextColor = Color.WHITE;
    /**
     * Pixel size, read directly by DigitalClockView to size the colon.
     */
    float mTextSize = 57F;
    public Typeface mTypeface = null;
    /**
     * The constructor's attribute default is true, so digits take their style from the theme
     * settings unless the layout sets this false.
     */
    private boolean isWidget = false;
    
    private float mShadowDx, mShadowDy, mShadowRadius;
    private TextView myTextView;
    
    public DigitalSwitcher(Context context) {
        this(context, null);
    }
     
    public DigitalSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.DigitalSwitcher);
        isWidget = a.getBoolean(R.styleable.DigitalSwitcher_is_widget, true);
        // The offset is truncated to whole pixels; the fallback 57 is taken as raw pixels.
        mTextSize = a.getDimensionPixelOffset(R.styleable.DigitalSwitcher_digital_size, 57);
       
        mShadowDx = a.getDimensionPixelOffset(R.styleable.DigitalSwitcher_digital_shadow_dx, 0);
        mShadowDy = a.getDimensionPixelOffset(R.styleable.DigitalSwitcher_digital_shadow_dy, 0);
        mShadowRadius = a.getDimensionPixelOffset(R.styleable.DigitalSwitcher_digital_shadow_radius, 0);
        a.recycle();
        // ViewSwitcher.setFactory creates both children at once through makeView, so the
        // attributes must already be read here.
        setFactory(this);  		
    }

    @Override
    public View makeView() 
    {
        TextView t = new TextView(getContext());
        // The layout editor gets a plain "0" and skips the theme lookups.
        if(!isInEditMode())
        {
	        if(isWidget)
	        {
	        	ThemePack pack = ThemeFactory.get(getContext()).getTheme();
	        	mTextColor = ThemeSettings.get(getContext()).getClockTimeColor();
	        	mShadowColor = ThemeSettings.get().getClockTimeShadowColor();
	        	mTypeface = pack.getWidgetTypeface();
	        }
        }
        else
        {
        	t.setText("0");
        }
        // Falls back to the bundled font asset when no typeface came from a theme.
        if(mTypeface == null)
        	mTypeface = TypefaceHelper.get(getContext(), "font/helveticanue.ttf");
        t.setTypeface(mTypeface);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        t.setTextColor(mTextColor);
        // A shadow color of 0 leaves the new child without a shadow.
        if (mShadowColor != 0)
        	t.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
        myTextView = t;
        return t;
    }
    
    public void setLockPack(LockInterface theme)
    {
    	// Lock theme colors come from named keys, with built-in defaults when a key is missing.
    	mTextColor = theme.getColor("clock_time", Color.WHITE);
    	mShadowColor = theme.getColor("clock_time_shadow", 520093696);
    	mTypeface = theme.getTimeTypeface();
    	applyToAllChildren(mTextColor, mTypeface, mShadowColor);
	}
    
    public void setLockPack(LockInterface theme, TextView dot)
    {
    	mTextColor = theme.getColor("clock_time", Color.WHITE);
    	mShadowColor = theme.getColor("clock_time_shadow", 520093696);
    	mTypeface = theme.getTimeTypeface();
    	applyToAllChildren(mTextColor, mTypeface, mShadowColor);
    	dot.setTextColor(mTextColor);
    	// The colon takes this digit's size, so it lines up with the digits.
    	dot.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        if(mTypeface != null)
        	dot.setTypeface(mTypeface);
        if (mShadowColor != 0)
        	dot.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
        else
        	dot.getPaint().clearShadowLayer();
    }
    
    public void updateTypeface(Typeface tp)
    {
    	mTypeface = tp;
    	// Both children take it, so the digits keep one font as the switcher alternates them.
    	for(int i=0; i<getChildCount(); i++)
    		((TextView)getChildAt(i)).setTypeface(tp);
	}
    
    /**
     * Only the children change; the stored colors stay as they were, so reset() can bring back the
     * theme style.
     */
    public void toAmoledUI()
    {
    	if(myTextView != null)
    		applyToAllChildren(Color.WHITE, mTypeface, 0);
	}
    
    public void toAmoledUI(TextView dot)
    {
    	if(myTextView != null)
    	{
    		applyToAllChildren(Color.WHITE, mTypeface, 0);
    		dot.setTextColor(Color.WHITE);
    		if(mTypeface != null)
            	dot.setTypeface(mTypeface);
    		dot.getPaint().clearShadowLayer();
    	}
	}
    
    /**
     * Overrides ViewSwitcher.reset without calling super, so it only re-applies the stored style
     * and leaves child visibility unchanged.
     */
    @Override
    public void reset()
    {
    	if(myTextView != null)
    		applyToAllChildren(mTextColor, mTypeface, mShadowColor);
	}
    
    /**
     * The size, color, font and shadow rules are copied onto the colon, the same way setLockPack
     * does.
     */
    public void copyReset(TextView dot)
    {
    	dot.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
    	dot.setTextColor(mTextColor);    	
    	if(mTypeface != null)
        	dot.setTypeface(mTypeface);
    	if (mShadowColor != 0)
    		dot.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
    	else
    		dot.getPaint().clearShadowLayer();
	}
    
    /**
     * dropcolor only decides whether a shadow is drawn; the shadow always uses mShadowColor, so
     * toAmoledUI passing 0 clears it, while reset passing a nonzero mShadowColor restores it.
     */
    private void applyToAllChildren(int color, Typeface tf, int dropcolor)
    {
    	for(int i=0; i<getChildCount(); i++)
    	{
    		View v = getChildAt(i);
    		// Children that are not TextViews are skipped.
    		if(v instanceof TextView)
    		{
    			TextView tv = (TextView)v;
    			tv.setTextColor(color);
    			if(tf != null)
    				tv.setTypeface(tf);
    			if(dropcolor != 0)
    				tv.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
		        else
		        	tv.getPaint().clearShadowLayer();
    		}
    	}
    }
    
}
