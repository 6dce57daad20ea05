/*
 * Hosts a NoteFlip view as an advanced widget by forwarding the framework's lifecycle calls to it.
 * onCreate builds the view with the widget id, and start, stop, focus and defocus are passed
 * straight through, while resume and pause do nothing. A static counter shared by every instance
 * in the process decides whether configure accepts a new widget.
 */
package com.sonyericsson.advancedwidget.notewidgetx;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.sonyericsson.advancedwidget.framework.AdvWidget;
import com.sonyericsson.advancedwidget.notewidget.NoteFlip;

public class SemcWidget extends AdvWidget {

    private static final String TAG = SemcWidget.class.getSimpleName();
    private static final boolean DEBUG_PRINT = false;

    /**
     * Shared across instances: incremented in onCreate and decremented in onDestroy.
     */
    private static int mInstanceCount = 0;

    private NoteFlip mWidgetView;

    private int[] mWidgetSpan = new int[] {2, 2};

    /* (non-Javadoc)
     * @see com.sonyericsson.advancedwidget.framework.AdvWidget#configure(android.content.Context)
     */
    @Override
    public int configure(Context activity) {
        // With two created instances the count is 2, so a toast is shown and -1 returned; with one
        // or none the config is saved and 1 returned.
        if (mInstanceCount > 1) {
            Toast.makeText(getContext(), R.string.note_max_nbr_txt, Toast.LENGTH_SHORT).show();
            return -1;
        } else {
            saveConfig(getConfig(true));
            return 1;
        }
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.advancedwidget.framework.AdvWidget#onCreate(android.content.Context)
     */
    @Override
    public void onCreate(Context context) {
        mInstanceCount++;
        // The view must exist before onStart, onFocus, onDefocus, onStop or getContentView run,
        // since they use it without a null check.
        mWidgetView = new NoteFlip(getContext(), this, getId().toString());
    }

    @Override
    public void onStart() {
        mWidgetView.start();
    }

    @Override
    public void onStop() {
        mWidgetView.stop();
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.advancedwidget.framework.AdvWidget#onDestroy()
     */
    @Override
    public void onDestroy() {
        mInstanceCount--;
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.advancedwidget.framework.AdvWidget#onResume()
     */
    @Override
    public void onResume() {
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.advancedwidget.framework.AdvWidget#onPause()
     */
    @Override
    public void onPause() {
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.advancedwidget.framework.AdvWidget#onFocus()
     */
    @Override
    public void onFocus() {
        mWidgetView.focus();
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.advancedwidget.framework.AdvWidget#onDefocus()
     */
    @Override
    public void onDefocus() {
        mWidgetView.defocus();
    }

    @Override
    public int[] getSpanXY() {
        // Returns a fresh array so callers cannot change the stored span.
        return new int[] {mWidgetSpan[0], mWidgetSpan[1]};
    }

    @Override
    public View getContentView() {
        return mWidgetView;
    }
}
