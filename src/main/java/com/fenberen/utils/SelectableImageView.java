/*
 * An ImageView that lays a color tint over its image while pressed and removes it on release.
 * setPressed applies or clears the filter and then always passes the state to the superclass. The
 * tint starts as a resource color read in init, and setPressedColor can replace it.
 */
package com.fenberen.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenberen.core.R;

public class SelectableImageView extends ImageView implements Logging.MessageLogger {

	private final static String TAG = "SelectableImageView";
	/**
	 * Holds an ARGB color; a new value only shows on the next press, since an active filter is not
	 * reapplied.
	 */
	int mImgViewSelectedColor;
	final boolean qLogging =false;
	/**
	 * When true, pressing leaves any existing color filter untouched.
	 */
	boolean mOverrideSetPressed = false;
	
	public SelectableImageView(Context context) {
		super(context);
		init();
	}
	
	public SelectableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		
	}
	
	public SelectableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		
		mImgViewSelectedColor = getResources().getColor(R.color.transparent40percent_white);
	}

	@Override
	public void logMessage(String message, int verbosity) {
		if(qLogging){
			Logging.logInfoIfEnabled(TAG, message, verbosity);
		}
	}
	
	@Override
    public void setPressed(boolean pressed){
		
		logMessage("setPressed :: " + Boolean.toString(pressed), 3);
		
		if(!mOverrideSetPressed){
			if(pressed){
				// SRC_ATOP paints the tint only where the image already has opaque pixels, so
				// transparent areas stay clear.
				setColorFilter(mImgViewSelectedColor, PorterDuff.Mode.SRC_ATOP);
			}else{
				clearColorFilter();
			}
		}
		super.setPressed(pressed);
	}
	
	/**
	 * set the color of this imageview when it has been pressed.
	 * @param colorSelected - the color applied while pressed
	 */
	public void setPressedColor(int colorSelected){
		mImgViewSelectedColor = colorSelected;
	}

}
