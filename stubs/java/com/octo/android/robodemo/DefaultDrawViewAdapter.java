// Stand-in for com.octo.android.robodemo.DefaultDrawViewAdapter of the RoboDemo overlay library (served by no
// registry): one drawable and one text style for every point of a list.
package com.octo.android.robodemo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import java.util.List;

public class DefaultDrawViewAdapter implements DrawViewAdapter
{
	private final Drawable mDrawable;
	private final TextPaint mTextPaint;
	private final List<LabeledPoint> mPoints;

	public DefaultDrawViewAdapter(Context context, Drawable drawable, TextPaint textPaint, List<LabeledPoint> points)
	{
		mDrawable = drawable;
		mTextPaint = textPaint;
		mPoints = points;
	}

	@Override
	public int getPointsCount()
	{
		return mPoints.size();
	}

	@Override
	public LabeledPoint getPointAt(int position)
	{
		return mPoints.get(position);
	}

	@Override
	public Drawable getPointDrawable(LabeledPoint point)
	{
		return mDrawable;
	}

	@Override
	public TextPaint getTextPaint(LabeledPoint point)
	{
		return mTextPaint;
	}
}
