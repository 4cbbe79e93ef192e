/*
 * Robolectric tests of MainActivity, started through AppTest. They cover the defaults written on
 * first start, permission results that turn notification settings off, and back navigation. They
 * also cover the battery and long-sit notifications, the syncing dialog opened and closed by
 * broadcasts, a locale change, and the rule for auto-syncing on resume. Each test drives the
 * activity with broadcasts or direct calls and then reads SharedPreferences through SPUtils.
 * Static flags in BluetoothLeService and MainActivity are shared by every test, so they are reset
 * after each one.
 */
package com.obneno.ring.l8star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obneno.ring.l8star.activity.MainActivity;
import com.obneno.ring.l8star.fragment.HomePageFragment;
import com.obneno.ring.l8star.service.BluetoothLeService;
import com.obneno.ring.l8star.utils.SPUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class MainActivityTest extends AppTest {
    /**
     * Prefix of the app's own broadcast actions; each test appends the action name to it.
     */
    private static final String APP = "com.obneno.ring.l8star.";

    @After
    public void reset() {
        // These statics outlive the test's activity and service, so a value set here would carry
        // into the next test.
        BluetoothLeService.sConnectionState = 0;
        BluetoothLeService.sFirstSyncing = false;
        MainActivity.isManualSync = false;
    }

    @Test
    public void defaultsAreWrittenOnceAndTimeFormatResetOnceFor31() {
        Context app = RuntimeEnvironment.getApplication();
        // Written through the application before start, so MainActivity meets existing values.
        // user_age stays 33, which shows defaults do not overwrite a key that is set, while format
        // 1 under a "31." firmware is reset to 0.
        SPUtils.put(app, "user_age", 33);
        SPUtils.put(app, "firmware_version", "31.01.02.03");
        SPUtils.put(app, "display_time_format", 1);
        start();
        assertEquals(33, get("user_age", 0));
        assertEquals(true, get("manual_disconnect", false));
        // The default height is checked within 0.01, so 5.51 passes as any float from 5.50 to
        // 5.52.
        assertEquals(5.51f, (Float) get("user_height_foot", 0f), 0.01f);
        assertEquals(121, get("user_weight_pound", 0));
        assertEquals(true, get("exceptions_prompt", false));
        assertEquals(false, get("heart_rate", true));
        assertEquals(1, get("display_blood_pressure", 0));
        assertEquals(0, get("display_time_format", -1));

        // After a second start, format 1 and manual_disconnect false both survive, so the reset
        // and the defaults happen only on the first start.
        put("display_time_format", 1);
        put("manual_disconnect", false);
        controller.pause().stop().destroy();
        start();
        assertEquals(1, get("display_time_format", -1));
        assertEquals(false, get("manual_disconnect", true));
    }

    @Test
    public void deniedPermissionTurnsItsNotificationOff() {
        start();
        put("call_notification", true);
        put("message_notification", true);
        int denied = PackageManager.PERMISSION_DENIED;
        int granted = PackageManager.PERMISSION_GRANTED;
        // Results pair with permissions by index: RECEIVE_SMS denied turns message_notification
        // off, while READ_PHONE_STATE granted leaves call_notification on.
        activity.onRequestPermissionsResult(110, new String[] { Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE }, new int[] { denied, granted });
        assertEquals(false, get("message_notification", true));
        assertEquals(true, get("call_notification", false));
        // A denied READ_CONTACTS on its own also turns the call notice off.
        activity.onRequestPermissionsResult(110, new String[] { Manifest.permission.READ_CONTACTS },
                new int[] { denied });
        assertEquals(false, get("call_notification", true));

        put("call_notification", true);
        // A denied READ_PHONE_STATE turns it off as well, after it is switched back on.
        activity.onRequestPermissionsResult(110, new String[] { Manifest.permission.READ_PHONE_STATE },
                new int[] { denied });
        assertEquals(false, get("call_notification", true));
    }

    @Test
    public void backOnFirstPageGoesHomeElsewherePops() {
        start();
        // Drops the starts made while launching, so that the null check below sees only what back
        // from Settings started.
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.rl_setting);
        activity.onBackPressed();
        idle();
        assertEquals(HomePageFragment.class.getName(), page());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // On the home page, back starts the launcher's home intent instead of finishing the
        // activity.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void batteryAndLongSitPostTheirNotifications() {
        start();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // Each case is {percent, batt_status, expected notification count}. A notice is posted
        // only at 20% with status 3 (low battery) and at 95% with status 1 (full battery). None is
        // posted at 21% or 94%, or at 95% with the other status.
        int[][] cases = { { 20, 3, 1 }, { 20, 1, 0 }, { 21, 3, 0 }, { 94, 1, 0 }, { 95, 3, 0 }, { 95, 1, 1 } };
        for (int[] c : cases) {
            Intent battery = new Intent(APP + "ACTION_READ_BATTERY");
            battery.putExtra("batt_percentage", c[0]).putExtra("batt_status", c[1]);
            activity.sendBroadcast(battery);
            idle();
            assertEquals(c[0] + "% state " + c[1], c[2], notifications.size());
            if (c[2] == 1) {
                // A percentage of 20 or less expects the low-battery text; the battery notice has
                // id 2.
                int text = c[0] <= 20 ? R.string.low_battery : R.string.full_battery;
                assertEquals(activity.getString(text), textOf(notifications.getNotification(2)));
            }
            // Clears the notice so the next case counts from zero.
            manager.cancelAll();
        }
        broadcast(APP + "ACTION_LONGSIT_DETECTED");
        assertEquals(activity.getString(R.string.longsit_notify_content), textOf(notifications.getNotification(1)));
    }

    private static String textOf(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void syncStartsOpenTheSyncingDialogAndSyncEndOrDisconnectCloseIt() {
        start();
        broadcast(APP + "ACTION_START_MANUAL_SYNC");
        assertTrue(MainActivity.isManualSync);
        assertTrue(latestDialog().isShowing());
        broadcast(APP + "ACTION_SYNC_END");
        assertFalse(latestDialog().isShowing());
        assertFalse(MainActivity.isManualSync);

        // START_SYNCING alone opens no dialog; it opens one only while sFirstSyncing is set, and
        // it clears that flag.
        broadcast(APP + "ACTION_START_SYNCING");
        assertFalse(latestDialog().isShowing());
        BluetoothLeService.sFirstSyncing = true;
        broadcast(APP + "ACTION_START_SYNCING");
        assertTrue(latestDialog().isShowing());
        assertFalse(BluetoothLeService.sFirstSyncing);
        // A disconnect closes the dialog just as a sync end does.
        broadcast(APP + "ACTION_GATT_DISCONNECTED");
        assertFalse(latestDialog().isShowing());

        broadcast(APP + "ACTION_SHOW_SYNCING_DIALOG");
        assertTrue(latestDialog().isShowing());
        broadcast(APP + "ACTION_SYNC_END");
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void localeChangeClosesTheApp() {
        start();
        broadcast(Intent.ACTION_LOCALE_CHANGED);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeAutoSyncsOnlyAfterAFirstSyncMadeBefore901Today() {
        TimeZone zone = TimeZone.getDefault();
        // The offset is 12 h minus the time of day in UTC: at 03:00 UTC it is +9 h, which makes
        // local time 12:00.
        long now = System.currentTimeMillis();
        // A zone where it is now noon, so that "now" is after 9:01 whenever the test runs.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L - now % 86400000L), "noon"));
        try {
            start();
            BluetoothLeService.sConnectionState = 2;
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 8);
            long eight = today.getTimeInMillis();
            // The cases are: no sync ever, 10:00 today, 08:00 today and 08:00 yesterday. The
            // resume broadcasts ACTION_START_AUTO_SYNC only for the last two.
            long[] lasts = { 0L, eight + 2 * 3600000L, eight, eight - 24 * 3600000L };
            boolean[] syncs = { false, false, true, true };
            for (int i = 0; i < lasts.length; i++) {
                put("last_sync_time_long", lasts[i]);
                // Clears earlier broadcasts so that each resume is judged on its own.
                shadowOf(activity.getApplication()).clearBroadcastIntents();
                controller.pause().resume();
                idle();
                assertEquals("last " + lasts[i], syncs[i], sentActions().contains(APP + "ACTION_START_AUTO_SYNC"));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
