/*
 * Stand-in for the component toolkit com.sonyericsson.uicomponents, which no registry serves: a
 * small working replacement with only the members that this widget calls.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * A bitmap turned in 3D and scaled about its pivot. Without a bitmap it draws nothing.
 */
public class Image3d extends Component {

    private final Paint mPaint = new Paint();

    /** How far the eye is from the screen, in pixels, as with android.graphics.Camera. */
    private static final double CAMERA_DISTANCE = 576;

    private final Matrix mMatrix = new Matrix();

    private Bitmap mBitmap;

    private float mRotationX;

    private float mRotationY;

    private float mRotationZ;

    private float mScaleX = 1.0f;

    private float mScaleY = 1.0f;

    public Image3d() {
    }

    public Image3d(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    /**
     * Sets the bitmap; the component takes its size.
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        if (bitmap != null) {
            setSize(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setFiltering(boolean filtering) {
        mPaint.setFilterBitmap(filtering);
    }

    /**
     * Sets the rotation about each axis, in degrees.
     */
    public void setRotation(float x, float y, float z) {
        mRotationX = x;
        mRotationY = y;
        mRotationZ = z;
    }

    public void setScaling(float scale) {
        setScaling(scale, scale);
    }

    public void setScaling(float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    /**
     * Turns the bitmap's corners about the pivot, projects them as seen from a camera at
     * CAMERA_DISTANCE in front of the screen, and maps the bitmap onto them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        float w = mBitmap.getWidth();
        float h = mBitmap.getHeight();
        float[] src = {0, 0, w, 0, w, h, 0, h};
        float[] dst = new float[8];
        double ax = Math.toRadians(mRotationX);
        double ay = Math.toRadians(mRotationY);
        double az = Math.toRadians(mRotationZ);
        for (int i = 0; i < 8; i += 2) {
            double x = (src[i] + mScreenX - pivotScreenX()) * mScaleX;
            double y = (src[i + 1] + mScreenY - pivotScreenY()) * mScaleY;
            // About x: the top edge turns away from the viewer for a positive angle.
            double z = -y * Math.sin(ax);
            y = y * Math.cos(ax);
            double x1 = x * Math.cos(ay) + z * Math.sin(ay);
            z = z * Math.cos(ay) - x * Math.sin(ay);
            x = x1 * Math.cos(az) - y * Math.sin(az);
            y = x1 * Math.sin(az) + y * Math.cos(az);
            double f = CAMERA_DISTANCE / (CAMERA_DISTANCE + z);
            dst[i] = (float) (pivotScreenX() + x * f);
            dst[i + 1] = (float) (pivotScreenY() + y * f);
        }
        mMatrix.setPolyToPoly(src, 0, dst, 0, 4);
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
    }
}
