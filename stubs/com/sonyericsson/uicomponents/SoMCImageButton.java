/*
 * Stand-in for the component toolkit com.sonyericsson.uicomponents, which no registry serves: a
 * small working replacement with only the members that this widget calls.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * A button drawn as one bitmap, or another while it is pressed.
 */
public class SoMCImageButton extends Component {

    private final Bitmap mNormal;

    private final Bitmap mPressed;

    private final int mTouchSlop;

    private boolean mIsPressed;

    private float mPressX;

    private float mPressY;

    public SoMCImageButton(Bitmap normal, Bitmap pressed, int touchSlop) {
        mNormal = normal;
        mPressed = pressed;
        mTouchSlop = touchSlop;
        setSize(normal.getWidth(), normal.getHeight());
    }

    /**
     * Called when a press is released on the button.
     */
    public void onClick(float x, float y) {
    }

    /**
     * Widens the area that takes touches beyond the button's bitmap.
     */
    public void setTouchPadding(float left, float top, float right, float bottom) {
        mPadding.set(left, top, right, bottom);
    }

    public void setPressed(float x, float y, boolean pressed) {
        mPressX = x;
        mPressY = y;
        mIsPressed = pressed;
    }

    /**
     * @return true when the button takes the event.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        boolean wasPressed = mIsPressed;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(x, y, containsTouch(x, y));
                return mIsPressed;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(x - mPressX, y - mPressY) > mTouchSlop || !containsTouch(x, y)) {
                    mIsPressed = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                mIsPressed = false;
                if (wasPressed && containsTouch(x, y)) {
                    onClick(x, y);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsPressed = false;
                break;
        }
        return wasPressed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mIsPressed ? mPressed : mNormal, mScreenX, mScreenY, null);
    }
}
