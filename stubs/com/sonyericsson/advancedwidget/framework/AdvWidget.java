/*
 * Stand-in for the home screen's advanced-widget framework, part of the home-screen program that
 * no registry serves: it keeps what the home screen hands a widget (its context, id and config)
 * and declares the calls that the home screen makes.
 */
package com.sonyericsson.advancedwidget.framework;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public abstract class AdvWidget {

    private Context mContext;

    private Integer mId;

    private Bundle mConfig;

    /**
     * How the home screen hands the widget its context and id, before any other call.
     */
    public final void attach(Context context, int id) {
        mContext = context;
        mId = id;
    }

    public Context getContext() {
        return mContext;
    }

    public Integer getId() {
        return mId;
    }

    /**
     * @return the saved config, or a new one when none is saved and create is true.
     */
    public Bundle getConfig(boolean create) {
        return mConfig == null && create ? new Bundle() : mConfig;
    }

    public void saveConfig(Bundle config) {
        mConfig = config;
    }

    /**
     * Called when the widget is added; 1 accepts it, -1 refuses it.
     */
    public abstract int configure(Context activity);

    public abstract void onCreate(Context context);

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onFocus();

    public abstract void onDefocus();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    /**
     * @return the widget's size in home-screen cells, across and down.
     */
    public abstract int[] getSpanXY();

    public abstract View getContentView();
}
