// Stand-in for com.octo.android.robodemo.DemoActivity of the RoboDemo overlay library (served by no registry):
// an activity (meant to have a translucent theme) that dims the screen and draws labelled points over it,
// with a "never show again" check box kept through RoboDemo.
package com.octo.android.robodemo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class DemoActivity extends Activity
{
	private String mDemoId;
	private ArrayList<LabeledPoint> mPoints;
	private CheckBox mNeverShowAgain;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mDemoId = getIntent().getStringExtra(RoboDemo.EXTRA_DEMO_ID);
		mPoints = getIntent().getParcelableArrayListExtra(RoboDemo.EXTRA_POINTS);
		if (mPoints == null)
			mPoints = new ArrayList<LabeledPoint>();

		FrameLayout root = new FrameLayout(this);
		DrawView drawView = new DrawView(this, getDrawViewAdapter());
		drawView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onTap(v);
			}
		});
		root.addView(drawView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		mNeverShowAgain = new CheckBox(this);
		mNeverShowAgain.setText("Never show again");
		mNeverShowAgain.setTextColor(Color.WHITE);
		bar.addView(mNeverShowAgain);
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		bar.addView(ok);
		root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(root);
	}

	/** The points passed through RoboDemo.prepareDemoActivityIntent. */
	public List<LabeledPoint> getListPoints()
	{
		return mPoints;
	}

	public abstract DrawViewAdapter getDrawViewAdapter();

	/** Called for a tap on the overlay; closes the demo unless overridden. */
	public void onTap(View view)
	{
		finish();
	}

	@Override
	public void finish()
	{
		if (mNeverShowAgain != null && mNeverShowAgain.isChecked())
			RoboDemo.setNeverShowAgain(this, mDemoId);
		super.finish();
	}

	/** Dims the screen and draws each point's drawable with its label beside it. */
	private static class DrawView extends View
	{
		private final DrawViewAdapter mAdapter;
		private final int[] mLocation = new int[2];

		DrawView(Context context, DrawViewAdapter adapter)
		{
			super(context);
			mAdapter = adapter;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			canvas.drawColor(0xB0000000);
			getLocationOnScreen(mLocation);
			int margin = Math.round(8 * getResources().getDisplayMetrics().density);
			for (int i = 0; i < mAdapter.getPointsCount(); i++)
			{
				LabeledPoint point = mAdapter.getPointAt(i);
				int x = point.getX() - mLocation[0];
				int y = point.getY() - mLocation[1];

				Drawable drawable = mAdapter.getPointDrawable(point);
				int halfW = Math.max(drawable.getIntrinsicWidth(), 0) / 2;
				int halfH = Math.max(drawable.getIntrinsicHeight(), 0) / 2;
				drawable.setBounds(x - halfW, y - halfH, x + halfW, y + halfH);
				drawable.draw(canvas);

				if (point.getText() == null)
					continue;
				TextPaint paint = mAdapter.getTextPaint(point);
				int maxWidth = getWidth() - 2 * margin;
				int textWidth = Math.min(maxWidth, (int) Math.ceil(paint.measureText(point.getText())));
				StaticLayout layout = new StaticLayout(point.getText(), paint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
				int left = Math.max(margin, Math.min(x - textWidth / 2, getWidth() - margin - textWidth));
				// Below the point in the upper half of the screen, above it in the lower half.
				int top = y < getHeight() / 2 ? y + halfH + margin : y - halfH - margin - layout.getHeight();
				canvas.save();
				canvas.translate(left, top);
				layout.draw(canvas);
				canvas.restore();
			}
		}
	}
}
