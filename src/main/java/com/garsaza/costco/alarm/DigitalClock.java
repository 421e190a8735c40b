/*
 * A LinearLayout whose timeDisplay child is found once inflation finishes. On attach to a window
 * it shows the current time, unless setLive(false) came first, in which case the owner supplies
 * the time through updateTime. Text comes from Alarms.formatTime, so it follows the 12/24-hour
 * setting.
 */
package com.garsaza.costco.alarm;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsaza.costco.R;

import java.util.Calendar;

/**
 * Shows a time of day in its timeDisplay child: the set time, or while live the clock's.
 */
public class DigitalClock extends LinearLayout {

    private TextView mTimeDisplay;
    private boolean mLive = true;

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTimeDisplay = findViewById(R.id.timeDisplay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mLive) {
            updateTime(Calendar.getInstance());
        }
    }

    /**
     * Needs onFinishInflate to have run; before that mTimeDisplay is null.
     */
    public void updateTime(Calendar c) {
        mTimeDisplay.setText(Alarms.formatTime(getContext(), c));
    }

    /**
     * Only read in onAttachedToWindow, so it must be set before the view is attached to have an
     * effect.
     */
    public void setLive(boolean live) {
        mLive = live;
    }

    public void setTypeface(Typeface tf) {
        mTimeDisplay.setTypeface(tf);
    }
}
