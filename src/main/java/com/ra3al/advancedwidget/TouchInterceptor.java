package com.ra3al.advancedwidget;

import android.view.View;
import android.view.ViewParent;

/**
 * Keeps a gesture that a widget has taken from being intercepted by the home screen around it.
 */
public class TouchInterceptor {

    /**
     * Asks the view's parents to stop intercepting the current gesture.
     */
    public static void stopIntercept(View view) {
        ViewParent parent = view.getParent();
        if (parent != null) {
            // The request reaches every ancestor of the view, and Android clears it again when the
            // gesture ends.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }
}
