/*
 * Publishes the application context in a static field during onCreate, for the static lookups in
 * the other classes.
 */
package com.jaltelix.eyeshield;

import android.app.Application;
import android.content.Context;

public class BaseApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this.getApplicationContext();
    }
}
