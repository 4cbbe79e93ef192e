package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

/**
 * Plain stand-in for the Umeng share and sign-in SDK, which is served by no registry here and is
 * not rebuilt: it takes the activity results that MainActivity hands on, and does nothing with them.
 */
public class UMShareAPI {
    private static UMShareAPI sInstance;

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
