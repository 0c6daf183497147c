/*
 * A horizontal list that gives each child a static perspective transform, so children farther from
 * the middle of the padded content area are drawn deeper and look smaller, giving a cover-flow
 * effect.
 */
package com.fenberen.core;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;

import com.fenberen.horzListView.HorizontalListView;

public class Carousel extends HorizontalListView {

	private int mCoverflowCenter;
	private Context mContext;

	public Carousel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this the view never asks for the children's transformations below.
		setStaticTransformationsEnabled(true);
	}

	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	// Pushes each child back along the Z axis in proportion to its distance from the center
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation transformation) {

		final int childCenter = getCenterOfView(child);
		final int childWidth = child.getWidth();

		int lw = child.getLayoutParams().width;
		int lh = child.getLayoutParams().height;
		transformation.clear();
		transformation.setTransformationType(Transformation.TYPE_MATRIX);

		final Matrix matrix = transformation.getMatrix();

		// Middle of the content area. With width 1000 and padding 50 on each side this is
		// (1000-100)/2+50 = 500; a child centered at 300 then gets offset 200 and depth 100+200 =
		// 300.
		int maxScrollPos = (getWidth()-getPaddingLeft()-getPaddingRight() )/2 +getPaddingLeft();

		float screenLocationOffset = (maxScrollPos== childCenter)? 0 : (float)(maxScrollPos -childCenter);

		Camera mCamera = new Camera();
		mCamera.translate(0, 0, 100.0f);
		mCamera.translate(0, 0, Math.abs(screenLocationOffset));
		mCamera.getMatrix(matrix);

		int translateX = lw/2;
		int translateY = lh/2;
		// Moving to the child's half-size point and back centers the perspective on the child
		// rather than on its top-left corner.
		matrix.preTranslate(-translateX, -translateY);
		matrix.postTranslate(translateX, translateY);

		return true;
	}
}
