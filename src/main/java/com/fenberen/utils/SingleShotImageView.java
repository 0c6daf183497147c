package com.fenberen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * ImageView that recycles its bitmap when detached, unless the bitmap is pixel-identical to the
 * stub placeholder set through setStubId.
 */
public class SingleShotImageView extends ImageView {
    private Context mContext;
    private int stub_id;

    public SingleShotImageView(Context context) {
        super(context);
        init(context);
    }

    public SingleShotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SingleShotImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Assumes the drawable is a non-null BitmapDrawable. Any other drawable fails this cast,
        // and a null one fails the getBitmap call.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
        Bitmap bitmap = bitmapDrawable.getBitmap();

        // Decodes the stub fresh each time only to compare pixels. It is recycled below whatever
        // the comparison result is.
        Bitmap bitmap2 = BitmapFactory.decodeResource(mContext.getResources(), stub_id);
        ByteBuffer buffer1 = ByteBuffer.allocate(bitmap2.getHeight() * bitmap2.getRowBytes());
        bitmap2.copyPixelsToBuffer(buffer1);

        ByteBuffer buffer2 = ByteBuffer.allocate(bitmap.getHeight() * bitmap.getRowBytes());
        bitmap.copyPixelsToBuffer(buffer2);

        // only recycle the shown bitmap when it differs from the stub placeholder
        if (!Arrays.equals(buffer1.array(), buffer2.array())) {
            bitmap.recycle();
            // set the drawable to null to prevent onDraw from getting called again
            setImageDrawable(null);
            // Clears the background as well, so that no drawable still references the recycled
            // bitmap.
            setBackgroundDrawable(null);
            Log.d("SingleShotImageView", "Bitmap marked for recycle.");
        }

        bitmap2.recycle();

        // call to let the GC cleanup that bitmap, but don't assume it will happen
        System.gc();
    }

    public void setStubId(int stubId) {
        stub_id = stubId;
    }

}
