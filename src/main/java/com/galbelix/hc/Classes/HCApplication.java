package com.galbelix.hc.Classes;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static helpers that have no context of their own.
 */
public class HCApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
