// Stand-in for com.octo.android.robodemo.DrawViewAdapter of the RoboDemo overlay library (served by no registry):
// supplies the points, their drawable and their text style to the overlay of DemoActivity.
package com.octo.android.robodemo;

import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public interface DrawViewAdapter
{
	int getPointsCount();

	LabeledPoint getPointAt(int position);

	Drawable getPointDrawable(LabeledPoint point);

	TextPaint getTextPaint(LabeledPoint point);
}
