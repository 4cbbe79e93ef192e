package com.obneno.ring.l8star.utils;

import android.os.Environment;

import java.io.File;

public class FileAccessor {
    /**
     * The app's picture folder on external storage, made when missing.
     */
    public static String getPictruePath() {
        File folder = new File(Environment.getExternalStorageDirectory(), "L8STAR/picture");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getPath();
    }
}
