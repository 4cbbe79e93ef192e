package org.litepal;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for LitePal's application class (LitePal, an ORM, is served by no registry here):
 * keeps the application context that DataSupport opens the app's database with.
 */
public class LitePalApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
