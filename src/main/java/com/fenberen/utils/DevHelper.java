/*
 * Builds a three-line diagnostic text from a context: the screen density bucket, the screen size
 * bucket and the value of the resFolderIdentifier string resource.
 */
package com.fenberen.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.fenberen.core.R;

public class DevHelper {

	/**
	 * Read on every report call, so each report reflects the context's current resources and
	 * configuration.
	 */
	private final Context context;
	
	public DevHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Help pinpoint issues that deal with viewing assets on device screens
	 * that are made up of varying densities and sizes.
	 * @return	a compiled string holding the screen's density and size.
	 */
	public String getScreenDensityAndSize() {
		// densityDpi is compared exactly against the platform constants, so a value between two
		// buckets matches none of them.
		int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		String densityString = Const.GENERAL_NULL;
		switch (densityDpi) {	// Information from http://developer.android.com/guide/practices/screens_support.html
			case DisplayMetrics.DENSITY_LOW:
				densityString = "ldpi";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				densityString = "mdpi / default";
				break;
			case DisplayMetrics.DENSITY_TV:
				densityString = "tvdpi";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				densityString = "hdpi";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				densityString = "xhdpi";
				break;
			// A 400 dpi screen, like any unmatched density, keeps the GENERAL_NULL text as its
			// label.
			case DisplayMetrics.DENSITY_400:
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				densityString = "xxhdpi";
				break;
			default:
				break;
		}
		
		String screenSize = null;
		// Masking keeps only the size bits of screenLayout, so other layout flags do not affect
		// which case matches.
		int masked = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (masked) { // information from http://developer.android.com/training/multiscreen/screensizes.html#ScreenSizes 
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			screenSize = "large";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			screenSize = "normal";
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			screenSize = "small";
			break;
		case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
			screenSize = "undefined";
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			screenSize = "xlarge";
			break;
		case Configuration.SCREENLAYOUT_SIZE_MASK:
			screenSize = "mask";
			break;
		default:
			screenSize = "Default";
			break;
		}
		
		// Lines are joined with newline characters, giving for example "Screen Density = hdpi",
		// then "Screen Size = normal", then the resource value.
		String report = "Screen Density = " + densityString + "\n"
				+ "Screen Size = " + screenSize + "\n"
				+ "Res Folder = " + context.getString(R.string.resFolderIdentifier);
		return report;
	}
}
