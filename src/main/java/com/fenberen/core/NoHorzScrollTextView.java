package com.fenberen.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that never reports that it can scroll horizontally, so it does not
 * take horizontal scrolls away from a horizontally scrolling parent.
 */
public class NoHorzScrollTextView extends TextView {

	public NoHorzScrollTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NoHorzScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoHorzScrollTextView(Context context) {
		super(context);
	}

	@Override
    @TargetApi(14)
    public boolean canScrollHorizontally(int direction) {
		// Always returning false lets a horizontally scrolling parent, such as a pager, take
		// horizontal gestures over this text. TargetApi(14) is used because the method exists from
		// API 14.
		return false;
    }
}
