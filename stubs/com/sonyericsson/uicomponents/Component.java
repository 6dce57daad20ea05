/*
 * Stand-in for the component toolkit com.sonyericsson.uicomponents, which no registry serves: a
 * small working replacement with only the members that this widget calls.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * A node of a tree of drawable parts. A component is placed by its pivot point: the root's
 * position is where its pivot sits in the view, a child's is the offset of its pivot from its
 * parent's pivot.
 */
public class Component {

    /** Left and top of the component in the view, updated when it is drawn or laid out. */
    protected float mScreenX;

    protected float mScreenY;

    /** Extra room around the component that still takes touches. */
    protected final RectF mPadding = new RectF();

    private Component mParent;

    private final ArrayList<Component> mChildren = new ArrayList<Component>();

    private float mWidth;

    private float mHeight;

    private float mX;

    private float mY;

    private float mPivotX = 0.5f;

    private float mPivotY = 0.5f;

    private boolean mVisible = true;

    public void setSize(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * Sets the pivot as fractions of the component's size.
     */
    public void setPivotPoint(float x, float y) {
        mPivotX = x;
        mPivotY = y;
    }

    public void setMargin(float margin) {
        mPadding.set(margin, margin, margin, margin);
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void addChild(Component child) {
        child.mParent = this;
        mChildren.add(child);
    }

    /**
     * Draws this component, then its visible children in the order they were added.
     */
    public void draw(Canvas canvas) {
        updateScreenPosition();
        onDraw(canvas);
        for (Component child : mChildren) {
            if (child.mVisible) {
                child.draw(canvas);
            }
        }
    }

    /**
     * Moves this component so that its point (x, y) lies on other's point (ox, oy), all as
     * fractions of the components' sizes.
     */
    public void layout(Component other, float ox, float oy, float x, float y) {
        other.updateScreenPosition();
        float left = other.mScreenX + ox * other.mWidth - x * mWidth;
        float top = other.mScreenY + oy * other.mHeight - y * mHeight;
        mX = left + mPivotX * mWidth - (mParent == null ? 0 : mParent.pivotScreenX());
        mY = top + mPivotY * mHeight - (mParent == null ? 0 : mParent.pivotScreenY());
        updateScreenPosition();
    }

    public boolean containsTouch(float x, float y) {
        return x >= mScreenX - mPadding.left && y >= mScreenY - mPadding.top
                && x <= mScreenX + mWidth + mPadding.right
                && y <= mScreenY + mHeight + mPadding.bottom;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Draws the component itself, with its pivot at (pivotX, pivotY) in the view.
     */
    protected void onDraw(Canvas canvas) {
    }

    protected float pivotScreenX() {
        return (mParent == null ? 0 : mParent.pivotScreenX()) + mX;
    }

    protected float pivotScreenY() {
        return (mParent == null ? 0 : mParent.pivotScreenY()) + mY;
    }

    private void updateScreenPosition() {
        mScreenX = pivotScreenX() - mPivotX * mWidth;
        mScreenY = pivotScreenY() - mPivotY * mHeight;
    }
}
