/*
 * Appends lines to a text file opened once in append mode, so earlier contents survive. Open,
 * write and close errors are only logged. After a failed open or a stop the writer is null, and
 * update and stop then do nothing.
 */
package com.obneno.ring.l8star._log;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A text file that lines are appended to, one a call, until stop closes it.
 */
public class _DB {
    private static final String TAG = _DB.class.getSimpleName();
    private Writer writer;

    public _DB(String path) {
        try {
            writer = new FileWriter(path, true);
        } catch (IOException e) {
            Log.e(TAG, "cannot open " + path, e);
        }
    }

    public void update(String line) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(line + "\n");
        } catch (IOException e) {
            Log.e(TAG, "cannot write", e);
        }
    }

    public void stop() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "cannot close", e);
        }
        // Cleared even when close threw, so a second stop, or an update after stop, returns at the
        // null check.
        writer = null;
    }
}
