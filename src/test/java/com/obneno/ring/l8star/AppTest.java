package com.obneno.ring.l8star;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.obneno.ring.l8star.activity.MainActivity;
import com.obneno.ring.l8star.utils.SPUtils;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of the app's tests: the app started from MainActivity as the launcher starts it,
 * pages opened by their rows, and the broadcasts the app sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view with this id on the page on top, then lets the main looper run. */
    protected void click(int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + id);
        }
        view.performClick();
        idle();
    }

    protected String page() {
        return activity.getCurrentFragment();
    }

    protected void put(String key, Object value) {
        SPUtils.put(activity, key, value);
    }

    protected Object get(String key, Object defaultValue) {
        return SPUtils.get(activity, key, defaultValue);
    }

    protected void broadcast(String action) {
        activity.sendBroadcast(new Intent(action));
        idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The actions of the broadcasts the app sent, oldest first. */
    protected List<String> sentActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
