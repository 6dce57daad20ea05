/*
 * Stand-in for the component toolkit com.sonyericsson.uicomponents, which no registry serves: a
 * small working replacement with only the members that this widget calls.
 */
package com.sonyericsson.uicomponents;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A nine-patch bitmap stretched to the component's size; a bitmap without a nine-patch chunk is
 * stretched whole.
 */
public class NinePatchImage extends Component {

    private final Bitmap mBitmap;

    private final NinePatch mNinePatch;

    /** The nine-patch's padding around its content area. */
    private final Rect mContentPadding = new Rect();

    public NinePatchImage(Bitmap bitmap) {
        mBitmap = bitmap;
        byte[] chunk = bitmap.getNinePatchChunk();
        if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
            mNinePatch = new NinePatch(bitmap, chunk);
            // The serialized chunk holds the padding as four ints (left, right, top, bottom)
            // after its four count bytes and two offsets.
            ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
            mContentPadding.set(buffer.getInt(12), buffer.getInt(20), buffer.getInt(16),
                    buffer.getInt(24));
        } else {
            mNinePatch = null;
        }
        setSize(bitmap.getWidth(), bitmap.getHeight());
    }

    public NinePatchImage(Resources res, int id) {
        this(BitmapFactory.decodeResource(res, id));
    }

    /**
     * Sizes the image so that its content area is width by height.
     */
    public void setContentSize(float width, float height) {
        setSize(width + mContentPadding.left + mContentPadding.right,
                height + mContentPadding.top + mContentPadding.bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF dst = new RectF(mScreenX, mScreenY, mScreenX + getWidth(), mScreenY + getHeight());
        if (mNinePatch != null) {
            mNinePatch.draw(canvas, dst);
        } else {
            canvas.drawBitmap(mBitmap, null, dst, null);
        }
    }
}
