/*
 * Starts the system camera or gallery picker for a result and reports through CameraResult whether
 * a non-empty picture now sits at the chosen path. The hosting activity must forward its result to
 * onResult. getPhoto2Camera or getPhoto2Album must run first, because each stores the path that
 * onResult and save read. The camera app writes to the path itself; a gallery pick is copied there
 * from its content URI.
 */
package com.obneno.ring.l8star.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a picture from the system camera or gallery app and saves it at the path given.
 */
public class SystemCameraProxy {
    public static final String TAG = SystemCameraProxy.class.getSimpleName();
    /**
     * Request codes that let onResult tell its own results apart from the activity's other
     * results.
     */
    public static final int REQUEST_CAMERA = 201;
    public static final int REQUEST_ALBUM = 202;

    public interface CameraResult {
        void onSuccess(String path);

        void onFail();
    }

    private final CameraResult result;
    private final Activity activity;
    private String path;

    public SystemCameraProxy(CameraResult result, Activity activity) {
        this.result = result;
        this.activity = activity;
    }

    /**
     * Opens the camera app to save a photo at path.
     */
    public void getPhoto2Camera(String path) {
        this.path = path;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app is handed the file to write into, so onResult never reads the intent for
        // a camera request.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Opens the gallery to pick a picture, to be saved at path.
     */
    public void getPhoto2Album(String path) {
        this.path = path;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_ALBUM);
    }

    public void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM) {
            return;
        }
        // Only a gallery pick carries a content URI to copy; after a camera request the file was
        // already written by the camera app.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
            save(data.getData());
        }
        // Success is judged by the file. A cancelled request or a failed copy leaves it missing or
        // empty, so its length is 0, the leftover is deleted and onFail is called.
        if (resultCode == Activity.RESULT_OK && new File(path).length() > 0) {
            result.onSuccess(path);
        } else {
            new File(path).delete();
            result.onFail();
        }
    }

    private void save(Uri picture) {
        try (InputStream in = activity.getContentResolver().openInputStream(picture);
                OutputStream out = new FileOutputStream(path)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot save " + picture, e);
        }
    }
}
