/*
 * Gives the RoboDemo DemoActivity the adapter it uses to draw its demo overlay. That adapter gets
 * the pressed lock-screen handle drawable, a white text paint with a dark shadow, and the points
 * from the inherited getListPoints. Taps on the demo are ignored.
 */
package com.fenberen.core;

import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import com.octo.android.robodemo.DefaultDrawViewAdapter;
import com.octo.android.robodemo.DemoActivity;
import com.octo.android.robodemo.DrawViewAdapter;

public class RoboActivity extends DemoActivity {
    private static final int DEFAULT_FONT_SIZE = 22;

    @Override
    public DrawViewAdapter getDrawViewAdapter() {
        Drawable drawable = getResources().getDrawable(R.drawable.ic_lockscreen_handle_pressed);
        return new DefaultDrawViewAdapter(this, drawable, getTextPaint(), getListPoints());
    }

    private TextPaint getTextPaint() {
        TextPaint paint = new TextPaint();
        paint.setColor(getResources().getColor(android.R.color.white));
        paint.setShadowLayer(2, 0, 2, getResources().getColor(android.R.color.black));
        paint.setAntiAlias(true);
        // Converts 22 dp to pixels for the current display, giving 44 px at density 2.0.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_FONT_SIZE, getResources().getDisplayMetrics()));
        return paint;
    }

    @Override
    public void onTap(View view) {
    	
    }
}
