/*
 * Stand-in for the component toolkit com.sonyericsson.uicomponents, which no registry serves: a
 * small working replacement with only the members that this widget calls.
 */
package com.sonyericsson.uicomponents.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * Turns touch events into presses, drags, flings, clicks and long presses.
 */
public class GestureDetector {

    public interface GestureListener {
        void onPress(float x, float y);

        /** The change since the last drag, once the finger has moved past the touch slop. */
        void onDrag(float dx, float dy);

        /** The velocity when a drag ends, in pixels a second. */
        void onFling(float vx, float vy);

        void onClick(float x, float y);

        void onRelease();

        boolean onLongPress(float x, float y);
    }

    private final int mTouchSlop;

    private final int mLongPressMillis;

    private final GestureListener mListener;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            mIsLongPressed = true;
            mListener.onLongPress(mLastX, mLastY);
        }
    };

    private VelocityTracker mVelocityTracker;

    private boolean mIsDown;

    private boolean mIsDragging;

    private boolean mIsLongPressed;

    private float mDownX;

    private float mDownY;

    private float mLastX;

    private float mLastY;

    public GestureDetector(int touchSlop, int longPressMillis, GestureListener listener) {
        mTouchSlop = touchSlop;
        mLongPressMillis = longPressMillis;
        mListener = listener;
    }

    /**
     * @return true when the event belongs to a gesture that started with a down.
     */
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            reset();
            mIsDown = true;
            mDownX = mLastX = x;
            mDownY = mLastY = y;
            mVelocityTracker = VelocityTracker.obtain();
            mHandler.postDelayed(mLongPress, mLongPressMillis);
            mListener.onPress(x, y);
        } else if (!mIsDown) {
            return false;
        }
        mVelocityTracker.addMovement(event);

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    mIsDragging = true;
                    mHandler.removeCallbacks(mLongPress);
                }
                if (mIsDragging) {
                    mListener.onDrag(x - mLastX, y - mLastY);
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    mListener.onFling(mVelocityTracker.getXVelocity(),
                            mVelocityTracker.getYVelocity());
                } else if (mIsLongPressed) {
                    mListener.onRelease();
                } else {
                    mListener.onClick(x, y);
                }
                reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                mListener.onRelease();
                reset();
                break;
        }
        return true;
    }

    /**
     * Forgets the gesture in progress.
     */
    public void reset() {
        mHandler.removeCallbacks(mLongPress);
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mIsDown = false;
        mIsDragging = false;
        mIsLongPressed = false;
    }
}
