/*
 * Adds three child views to the support Toolbar in code: a white logotype text, a white header
 * text, and a Done button hidden until initPinPoint. showLogotype and showHeader switch which of
 * the two texts is visible, one at a time, and getHeaderText returns the text of whichever is
 * showing.
 */
package com.cyridor.app.base;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyridor.unicab.app.R;

/**
 * The app's toolbar: a logotype or a screen header, and a Done button shown for pin-point
 * picking.
 */
public class CustomToolbar extends Toolbar {
    private final TextView mLogotype;
    private final TextView mHeader;
    private final Button mDoneButton;

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLogotype = new TextView(context);
        mLogotype.setText(R.string.app_name);
        mLogotype.setTextSize(20);
        mLogotype.setTextColor(Color.WHITE);
        mHeader = new TextView(context);
        mHeader.setTextSize(18);
        mHeader.setTextColor(Color.WHITE);
        mDoneButton = new Button(context);
        mDoneButton.setText(R.string.Done);
        // Hidden at start; initPinPoint is what reveals it, and nothing in this class hides it
        // again.
        mDoneButton.setVisibility(View.GONE);
        addView(mLogotype);
        addView(mHeader);
        addView(mDoneButton);
        // Starts in logotype mode, so the header, which has no text yet, stays hidden.
        showLogotype();
    }

    public void showLogotype() {
        mLogotype.setVisibility(View.VISIBLE);
        mHeader.setVisibility(View.GONE);
    }

    public void showHeader() {
        mLogotype.setVisibility(View.GONE);
        mHeader.setVisibility(View.VISIBLE);
    }

    public void setHeader(int resId) {
        mHeader.setText(resId);
    }

    /** Readies the Done button that confirms a point picked on the map. */
    public void initPinPoint() {
        mDoneButton.setVisibility(View.VISIBLE);
    }

    public View getDoneButton() {
        return mDoneButton;
    }

    public CharSequence getHeaderText() {
        // Visibility decides the result, not content: after showLogotype the app name is returned
        // even if a header text was set.
        return mHeader.getVisibility() == View.VISIBLE ? mHeader.getText() : mLogotype.getText();
    }
}
