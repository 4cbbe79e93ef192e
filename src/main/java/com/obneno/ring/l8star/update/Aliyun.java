package com.obneno.ring.l8star.update;

import android.content.Context;

// SKELETON: filled by the firmware update work (issue 4).
public class Aliyun {
    public static boolean otaGetting = false;
    private Context mContext;

    public Aliyun(Context context) {
        mContext = context;
    }

    public void initOSSClient() {
    }

    public void getOTAFiles() {
    }

    public boolean chkOTA() {
        return false;
    }

    public void downloadOTAFile() {
    }
}
