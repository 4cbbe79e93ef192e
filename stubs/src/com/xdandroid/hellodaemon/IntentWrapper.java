package com.xdandroid.hellodaemon;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for HelloDaemon's IntentWrapper (served by no registry here): back on the last page
 * sends the user to the home screen, so the app and its ring connection keep running.
 */
public class IntentWrapper {
    public static void onBackPressed(Activity activity) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(home);
    }
}
