/*
 * An Application subclass that adds nothing beyond the default onCreate.
 */
package com.sollanex.hollo.bookreader;

import android.app.Application;

public class LaunchApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }

}
