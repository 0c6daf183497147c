package com.fenberen.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.fenberen.core.R;

/**
 * Circle view drawn with a radial gradient from the circle color to the fading edge color.
 */
public class CircleView extends View {
	/**
	 * Created fresh on every draw, so it is null until the first onDraw.
	 */
	private Paint qPaint;
	/**
	 * Defaults to opaque red when the layout gives no color; the fading edge uses the same
	 * default, which makes the gradient a flat color.
	 */
	private int qCircleColor=0xffFF0000;
	private int qCircleFadingEdgeColor=0xffFF0000;
	private float qCircleRadius=0;
	
	public CircleView(Context context) {
		super(context);
		init(null, 0);
	}

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }
    
    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CircleView, defStyle, 0);
        
        qCircleColor = a.getColor(
        		R.styleable.CircleView_circleColor,
        		qCircleColor);
        
        qCircleFadingEdgeColor = a.getColor(
        		R.styleable.CircleView_circleFadingEdgeColor,
        		qCircleFadingEdgeColor);
        
        // Read as a whole pixel offset; a missing attribute gives radius 0, which measures as 0 x
        // 0 unless the parent fixes the size.
        qCircleRadius = a.getDimensionPixelOffset(
        		R.styleable.CircleView_circleRadius,
                0);
        
        a.recycle();
    }
	
    private void initCircle(Canvas canvas){
        qPaint = new Paint();
        qPaint.setColor(qCircleColor);
        qPaint.setStrokeWidth(1);
        qPaint.setStyle(Paint.Style.FILL);
        
        // The gradient is centred on the view, but the circle is drawn at (radius, radius); they
        // line up only when the view is exactly 2 x radius, e.g. radius 20 in a 40 x 40 view.
        qPaint.setShader(new RadialGradient(getWidth()/2, getHeight()/2, qCircleRadius, qCircleColor, qCircleFadingEdgeColor, Shader.TileMode.MIRROR));
        
        // Draw the circle
        canvas.drawCircle(qCircleRadius,qCircleRadius,qCircleRadius,qPaint);
    }
    
    /**
     * Gets the circle color attribute value.
     */
    public int getCircleColor() {
        return qCircleColor;
    }

    /**
     * Gets the circle radius attribute value.
     */
    public float getCircleDimension() {
        return qCircleRadius;
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {
       super.onDraw(canvas);

       // TODO: consider storing these as member variables to reduce
       // allocations per draw cycle.
       
       initCircle(canvas);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Try for a width based on our minimum
        int minw = (int) (qCircleRadius*2);

        // Try for a height based on our minimum
        int minh = (int) (qCircleRadius*2);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int w1 = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int h1 = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = w1;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(minw, w1);
        } else {
            //Be whatever you want
            width = minw;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = h1;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(minh, h1);
        } else {
            //Be whatever you want
            height = minh;
        }

        // Must call this to store the measurements
        setMeasuredDimension(width, height);
    }
    
    /**
     * Sets the circle color attribute value.
     * @param circleColor The circle color to use.
     */
    public void setCircleColor(int circleColor) {
    	// No invalidate here, so the new color shows only on the next redraw; the gradient uses it
    	// then too.
    	qCircleColor = circleColor;
    	// the paint only exists after the first draw
    	if (qPaint != null) {
            qPaint.setColor(qCircleColor);
    	}
    }

    /**
     * Sets the circle radius attribute value and redraws the view.
     * @param circleDimension The circle radius to use.
     */
    public void setCircleDimension(float circleDimension) {
    	qCircleRadius = circleDimension;
        invalidate();
    }
}
