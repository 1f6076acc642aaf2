/*
 * Shows a four-digit clock with a date line and an AM/PM label, built from four DigitalSwitcher
 * digits and a colon view inflated from a layout. setCurrentTime reads the 12/24-hour setting and
 * the calendar, then calls setTime. setTime splits the hour and the minute into tens and units and
 * switches only the digits that differ from the four cached values. The styling calls pass theme,
 * typeface and AMOLED or color modes to each digit, and the minute-units digit also styles the
 * colon. The mode switches zero the cached digits before refreshing, so every nonzero digit is
 * written again.
 */
package com.welrovan.smart.android.booster;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.settings.AppSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DigitalClockView extends RelativeLayout 
{
    private final DigitalSwitcher mHour1, mHour2;
    private final DigitalSwitcher mMin1, mMin2;

    /**
     * The short pattern is used off the lock screen and the long one on it; both take the default
     * locale once, when the view is built.
     */
    private final DateFormat mDateTimeStampFormat = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());
    private final DateFormat mDateTimeStampFormatLock = new SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault());

	private final TextView dot;
	private final TextView tvDate, tvAm;
	
    /**
     * Cached digits that mirror what the switchers show; setTime compares new values against them
     * to decide which digits to switch.
     */
    private int mCurrHourNum1, mCurrHourNum2;
    private int mCurrMinNum1, mCurrMinNum2;
    private final int layoutId, mAnimIn, mAnimOut;

    public DigitalClockView(Context context) {
        this(context, null);
    }

    public DigitalClockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);        
    }
    
    public DigitalClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.DigitalClockView);
        // Without the attribute, the default clock layout is inflated.
        layoutId = a.getResourceId(R.styleable.DigitalClockView_digital_layout, R.layout.digital_clock_widget_);
        // When the attribute is absent the animation id is 0, and the digits switch unanimated.
        mAnimIn = a.getResourceId(R.styleable.DigitalClockView_anim_in, 0);
        mAnimOut = a.getResourceId(R.styleable.DigitalClockView_anim_out, 0);
        a.recycle();
        
        // The layout's children are attached to this view, so each findViewById below needs the
        // layout to define that id.
        View.inflate(getContext(), layoutId, this);
        
        mHour1 = findViewById(R.id.digital_hour1);
        mHour2 = findViewById(R.id.digital_hour2);
        mMin1 = findViewById(R.id.digital_min1);
        mMin2 = findViewById(R.id.digital_min2);
        dot = findViewById(R.id.digital_dot);
        dot.setText(":");
        // The colon uses the minute digit's pixel size, read straight from the package-private
        // field.
        dot.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMin2.mTextSize);
        // Digit switch animations are skipped on this device model
        if (!Build.MODEL.equalsIgnoreCase("Lenovo S720")) 
        {
	        // One Animation instance is shared by all four switchers.
	        final Animation anim_in = mAnimIn != 0 ? AnimationUtils.loadAnimation(getContext(), mAnimIn) : null;
	        final Animation anim_out = mAnimOut != 0 ? AnimationUtils.loadAnimation(getContext(), mAnimOut) : null;
	        mHour1.setInAnimation(anim_in);
	        mHour2.setInAnimation(anim_in);
	        mMin1.setInAnimation(anim_in);
	        mMin2.setInAnimation(anim_in);
	        mHour1.setOutAnimation(anim_out);
	        mHour2.setOutAnimation(anim_out);
	        mMin1.setOutAnimation(anim_out);
	        mMin2.setOutAnimation(anim_out);
        }
                
        // All digits start at zero to match the text set below, so the first setTime switches only
        // the digits that differ from 0.
        mCurrHourNum1 = mCurrHourNum2 = mCurrMinNum1 = mCurrMinNum2 = 0;
        
        mHour1.setText(String.valueOf(0));
        mHour2.setText(String.valueOf(mCurrHourNum2));
        mMin1.setText(String.valueOf(mCurrMinNum1));
        mMin2.setText(String.valueOf(mCurrMinNum2));
        
        tvAm = findViewById(R.id.am_view);
        tvDate = findViewById(R.id.date_view);
        
    }	
    
    /**
     * Repeats the three-argument setup for callers that pass a default style resource.
     */
    public DigitalClockView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) 
    {
         super(context, attrs, defStyle, defStyleRes);
         final TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.DigitalClockView);
         layoutId = a.getResourceId(R.styleable.DigitalClockView_digital_layout, R.layout.digital_clock_widget_);
         mAnimIn = a.getResourceId(R.styleable.DigitalClockView_anim_in, 0);
         mAnimOut = a.getResourceId(R.styleable.DigitalClockView_anim_out, 0);
         a.recycle();
         
         View.inflate(getContext(), layoutId, this);
         
         mHour1 = findViewById(R.id.digital_hour1);
         mHour2 = findViewById(R.id.digital_hour2);
         mMin1 = findViewById(R.id.digital_min1);
         mMin2 = findViewById(R.id.digital_min2);
         dot = findViewById(R.id.digital_dot);
         dot.setText(":");
         if (!Build.MODEL.equalsIgnoreCase("Lenovo S720")) 
         {
	         final Animation anim_in = mAnimIn != 0 ? AnimationUtils.loadAnimation(getContext(), mAnimIn) : null;
	         final Animation anim_out = mAnimOut != 0 ? AnimationUtils.loadAnimation(getContext(), mAnimOut) : null;
	         mHour1.setInAnimation(anim_in);
	         mHour2.setInAnimation(anim_in);
	         mMin1.setInAnimation(anim_in);
	         mMin2.setInAnimation(anim_in);
	         mHour1.setOutAnimation(anim_out);
	         mHour2.setOutAnimation(anim_out);
	         mMin1.setOutAnimation(anim_out);
	         mMin2.setOutAnimation(anim_out);
         }
         
         mCurrHourNum1 = mCurrHourNum2 = mCurrMinNum1 = mCurrMinNum2 = 0;
         
         mHour1.setText(String.valueOf(0));
         mHour2.setText(String.valueOf(mCurrHourNum2));
         mMin1.setText(String.valueOf(mCurrMinNum1));
         mMin2.setText(String.valueOf(mCurrMinNum2));
                  
         tvAm = findViewById(R.id.am_view);
         tvDate = findViewById(R.id.date_view);
    }

    /**
     * Each digit takes the lock theme, and the minute-units digit also passes the theme's color,
     * font and shadow on to the colon.
     */
    public void updateLockPack(LockInterface lp)
    {
    	mHour1.setLockPack(lp);
    	mHour2.setLockPack(lp);
    	mMin1.setLockPack(lp);
    	mMin2.setLockPack(lp, dot);
    }
    
    public void updateTypeface(Typeface tp)
    {
    	mHour1.updateTypeface(tp);
    	mHour2.updateTypeface(tp);
    	dot.setTypeface(tp);
    	mMin1.updateTypeface(tp);
    	mMin2.updateTypeface(tp);
	}
    
    /**
     * Digits turn white without shadows, then the clock refreshes with the long lock-screen date.
     */
    public void toAmoledUI()
    {
    	mCurrHourNum1 = mCurrHourNum2 = mCurrMinNum1 = mCurrMinNum2 = 0;
    	mHour1.toAmoledUI();
    	mHour2.toAmoledUI();
    	mMin1.toAmoledUI();
    	mMin2.toAmoledUI(dot);
    	setCurrentTime(true);
    }
    
    /**
     * Each digit re-applies its stored theme style, then the colon copies the minute-units digit's
     * style.
     */
    public void toColorUI()
    {
    	mCurrHourNum1 = mCurrHourNum2 = mCurrMinNum1 = mCurrMinNum2 = 0;
    	mHour1.reset();
    	mHour2.reset();
    	mMin1.reset();
    	mMin2.reset();
    	mMin2.copyReset(dot);
    	setCurrentTime(true);
    }
    
    public void copyResetTo()
	{
    	mMin2.copyReset(dot);
	}
    
    /**
     * isLock only picks the date pattern; the time part is the same either way.
     */
    public void setCurrentTime(boolean isLock)
    {
    	boolean is24Time = AppSettings.get().is24Time(getContext());
    	Calendar cal = Calendar.getInstance();
    	// HOUR gives 0 to 11 and HOUR_OF_DAY 0 to 23; at 00:30 in 12-hour mode HOUR is 0, which is
    	// shown as 12, while 24-hour mode keeps 0.
    	int hour = cal.get(is24Time ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
    	// In 12-hour mode, hour 0 is shown as 12
    	setTime(hour == 0 ? (is24Time ? hour : 12) : hour, cal.get(Calendar.MINUTE));
    	
    	// INVISIBLE keeps the label's space in the layout, so the digits don't shift when the mode
    	// changes.
    	tvAm.setVisibility(is24Time ? INVISIBLE : VISIBLE);
    	if (!is24Time)
    	{
    		// AM_PM is 0 for AM and 1 for PM.
    		tvAm.setText(Calendar.getInstance().get(Calendar.AM_PM) == 0 ? "AM" : "PM");
    	}
    		
    	// DateFormat.format(Object) accepts the Long timestamp as milliseconds since the epoch.
    	final String strDate = isLock ? mDateTimeStampFormatLock.format(new Date().getTime()) 
    			: mDateTimeStampFormat.format(new Date().getTime());
    	tvDate.setText(strDate);    	
    }
    
    /**
     * For example, going from 9:46 to 9:47, the hour matches the cache (0*10+9) and is skipped,
     * the minute tens stays 4, and only the minute-units digit switches to 7.
     */
    public void setTime(final int newHour, final int newMin) {
        if (newHour != mCurrHourNum1 * 10 + mCurrHourNum2) {
            // Hour 12 splits into 1 and 2, and hour 9 into 0 and 9.
            final int hourNum1 = newHour / 10;
            final int hourNum2 = newHour % 10;
            
            if (hourNum1 != mCurrHourNum1) {
                mCurrHourNum1 = hourNum1;
                mHour1.setText(String.valueOf(hourNum1));
            }
            if (hourNum2 != mCurrHourNum2) {
                mCurrHourNum2 = hourNum2;
                mHour2.setText(String.valueOf(hourNum2));
            }
        }
        
        if (newMin != mCurrMinNum1 * 10 + mCurrMinNum2) {
            final int minNum1 = newMin / 10;
            final int minNum2 = newMin % 10;
            
            if (minNum1 != mCurrMinNum1) {
                mCurrMinNum1 = minNum1;
                mMin1.setText(String.valueOf(minNum1));
            }
            if (minNum2 != mCurrMinNum2) {
                mCurrMinNum2 = minNum2;
                // The digit text is set only when the switcher has a next view to show it in.
                if(mMin2.getNextView() != null)
                	mMin2.setText(String.valueOf(minNum2));
            }
        }
        
    }
    
}
