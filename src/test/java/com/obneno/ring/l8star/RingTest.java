/*
 * Tests the ring link through the BluetoothLeService that AppTest starts, with Robolectric's
 * shadow GATT playing the ring. A ring is bound from the My device scan list or preset in
 * SharedPreferences. answer() then connects it and offers services built from SIG-base UUIDs.
 * Tests read what the app stored, broadcast and wrote to characteristics. They cover the order of
 * the service's requests, reconnection after a drop, settings changes written as command bytes,
 * and the notices that follow ring values.
 */
package com.obneno.ring.l8star;

import static com.obneno.ring.l8star.service.BluetoothLeService.COMMAND_CHARACTERISTIC;
import static com.obneno.ring.l8star.service.BluetoothLeService.LONGSIT_ALERT;
import static com.obneno.ring.l8star.service.BluetoothLeService.OTA_CHARACTERISTIC;
import static com.obneno.ring.l8star.service.BluetoothLeService.RESTORE_COMMAND;
import static com.obneno.ring.l8star.service.BluetoothLeService.STEPS_CHARACTERISTIC;
import static com.obneno.ring.l8star.service.BluetoothLeService.VENDOR_SERVICE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obneno.ring.l8star.fragment.AlarmFragment;
import com.obneno.ring.l8star.fragment.SettingFragment;
import com.obneno.ring.l8star.service.BluetoothLeService;
import com.obneno.ring.l8star.utils.SPUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

/** The ring connection, with Robolectric's Bluetooth shadows as the ring. */
public class RingTest extends AppTest {
    /**
     * Two ring addresses, and the prefix of the app's broadcast actions.
     */
    private static final String A = "AA:BB:CC:DD:EE:01", B = "AA:BB:CC:DD:EE:02", ACT = "com.obneno.ring.l8star.";
    private BluetoothAdapter adapter;

    private void startApp() {
        startWithService();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * A standard service holding one characteristic, both built on the SIG base UUID by sig().
     */
    private static BluetoothGattService std(int service, int characteristic, byte[] value) {
        return svc(sig(service), value, sig(characteristic));
    }

    /** The app starts with the ring at A bound, and the ring answers with these services. */
    private BluetoothGatt startBound(BluetoothGattService... services) {
        // Written before start so MainActivity finds a bound ring and connects at launch.
        SPUtils.put(RuntimeEnvironment.getApplication(), "target_address", A);
        SPUtils.put(RuntimeEnvironment.getApplication(), "manual_disconnect", false);
        startApp();
        return answer(A, services);
    }

    /**
     * Takes ints so that bytes above 127 can be written as is: 168 becomes (byte) -88.
     */
    private static void wrote(BluetoothGatt gatt, int... bytes) {
        byte[] expected = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            expected[i] = (byte) bytes[i];
        }
        assertArrayEquals(expected, shadowOf(gatt).getLatestWrittenBytes());
    }

    private String notificationText(int id) {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 reads the service's foreground notification; any other id reads the
        // NotificationManager, where 1 is long sit and 2 is battery.
        Notification notification = id == 0 ? shadowOf(service.get()).getLastForegroundNotification() : shadowOf(nm).getNotification(id);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void press(DialogAction action) {
        ((MaterialDialog) latestDialog()).getActionButton(action).performClick();
        idle();
    }

    @Test
    public void myDeviceListsFoundRingsAndBindingOneOpensTheRefusedRows() throws Exception {
        startApp();
        click(R.id.rl_setting);
        tap(R.id.rl_alarm);
        // Alarm refuses with a toast while no ring is bound.
        assertEquals(activity.getString(R.string.bind_device_fist), ShadowToast.getTextOfLatestToast());
        tap(R.id.rl_mine);
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // A is found twice and B once; the name is "Ring " plus the last character of the address.
        for (String address : new String[] { A, B, A }) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            shadowOf(device).setName("Ring " + address.charAt(16));
            scan.onLeScan(device, -60, new byte[0]);
        }
        LinearLayout list = activity.findViewById(R.id.ll_devices);
        // Two rows, so the repeated A is listed once.
        assertEquals(2, list.getChildCount());
        assertEquals("Ring 2\n" + B, ((TextView) list.getChildAt(1)).getText().toString());
        list.getChildAt(1).performClick();
        idle();
        assertEquals(B, get("target_address", ""));
        assertEquals(false, get("manual_disconnect", true));
        // Binding a ring stops the scan.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        answer(B);
        assertEquals(B, activity.getConnectedDevice().getAddress());
        assertEquals("Ring 2\n" + B, ((TextView) activity.findViewById(R.id.tv_bound)).getText().toString());
        // Back to Settings, where Alarm now opens because a ring is bound.
        activity.onBackPressed();
        idle();
        tap(R.id.rl_alarm);
        assertEquals(AlarmFragment.class.getName(), page());
    }

    @Test
    public void ringGetsItsClockAndReportsFirmwareBatteryAndFeatures() throws Exception {
        startApp();
        put("target_address", A);
        put("manual_disconnect", false);
        click(R.id.rl_setting);
        tap(R.id.rl_alarm); // bound but away: connects, and opens Alarm once the ring has the time
        assertEquals(activity.getString(R.string.syncing), ShadowToast.getTextOfLatestToast());
        BluetoothGattService time = std(0x1805, 0x2A2B, new byte[10]);
        // The services are Current Time, firmware (0x2A26), Battery, 0x180D and the vendor command
        // service; the app reads or writes each on its own.
        answer(A, time, std(0x180A, 0x2A26, "31.60.02.05".getBytes()), std(0x180F, 0x2A19, new byte[] { 15 }),
                std(0x180D, 0x2A37, new byte[2]), svc(VENDOR_SERVICE, new byte[0], COMMAND_CHARACTERISTIC));
        assertEquals(AlarmFragment.class.getName(), page());
        byte[] clock = time.getCharacteristic(sig(0x2A2B)).getValue();
        assertEquals(10, clock.length);
        // The first two clock bytes hold the year, low byte first.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (clock[0] & 255) | (clock[1] & 255) << 8);
        assertEquals("31.60.02.05", get("firmware_version", ""));
        assertEquals(15, get("batt_percentage", 0));
        // Both flags come out true with 0x180D and the vendor service offered; the one-at-a-time
        // test, which offers neither, reads both false.
        assertEquals(true, get("has_measure", false));
        assertEquals(true, get("has_restore", false));
        assertTrue(sentActions().contains(ACT + "ACTION_SET_TIME_SUCCESSFUL"));
        assertTrue(sentActions().contains(ACT + "ACTION_CHK_MEASURE"));
        // the battery broadcast reaches MainActivity's low-battery notice, the restore flag Settings' row
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // 15% is at or under 20%, so the low-battery notice (id 2) is posted.
        assertNotNull(shadowOf(nm).getNotification(2));
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_restore_factory).getVisibility());

        activity.updateNotification(4321);
        assertEquals("4321 steps today", notificationText(0));
    }

    @Test
    public void requestsGoOneAtATimeAndAMissingServiceIsSkipped() {
        startApp();
        bound(A);
        // The characteristic has no value, so the firmware read gets no answer and the battery
        // read waits behind it.
        BluetoothGattService info = std(0x180A, 0x2A26, null); // the ring holds this answer back
        BluetoothGatt gatt = answer(A, info, std(0x180F, 0x2A19, new byte[] { 80 })); // no Current Time
        // Battery is still 0: the service sends one request at a time.
        assertEquals(0, get("batt_percentage", 0));
        BluetoothGattCharacteristic firmware = info.getCharacteristic(sig(0x2A26));
        firmware.setValue("41.60.01.02");
        // Delivering the read result by hand frees the queue, and the battery read of 80 follows.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, firmware, BluetoothGatt.GATT_SUCCESS);
        idle();
        assertEquals("41.60.01.02", get("firmware_version", ""));
        assertEquals(80, get("batt_percentage", 0));
        // Without Current Time the set-time step is skipped without stalling the queue.
        assertFalse(sentActions().contains(ACT + "ACTION_SET_TIME_SUCCESSFUL"));
        assertEquals(false, get("has_measure", true));
        assertEquals(false, get("has_restore", true));
    }

    @Test
    public void aDroppedRingReconnectsAndAnUnboundOneDoesNot() throws Exception {
        startApp();
        bound(A);
        BluetoothGatt first = answer(A);
        shadowOf(first).notifyDisconnection(A);
        idle();
        assertTrue(sentActions().contains(ACT + "ACTION_GATT_DISCONNECTED"));
        // After a drop the service opens a new GATT to the same ring.
        assertNotSame(first, answer(A));
        assertTrue(activity.getConnectionState());
        click(R.id.rl_setting);
        tap(R.id.rl_mine);
        // Unbinding closes the GATT, clears target_address, sets manual_disconnect and starts a
        // fresh scan with one callback.
        click(R.id.tv_unbind);
        assertNull(BluetoothLeService.getBluetoothGatt());
        assertFalse(activity.getConnectionState());
        assertEquals("", get("target_address", "x"));
        assertEquals(true, get("manual_disconnect", false));
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void reconnectRule() {
        startApp();
        // A malformed address is refused.
        assertFalse(activity.connectToBLE("not an address"));
        bound(A);
        activity.stopReconnect();
        shadowOf(answer(A)).notifyDisconnection(A);
        idle();
        // After stopReconnect, a drop leaves no GATT.
        assertNull(BluetoothLeService.getBluetoothGatt());
        // a new connect lifts stopReconnect; manual_disconnect alone stops it too
        assertTrue(activity.connectToBLE(A));
        shadowOf(answer(A)).notifyDisconnection(A);
        idle();
        BluetoothGatt again = answer(A);
        // With manual_disconnect set, the next drop is not followed by a reconnect.
        put("manual_disconnect", true);
        shadowOf(again).notifyDisconnection(A);
        idle();
        assertNull(BluetoothLeService.getBluetoothGatt());
    }

    @Test
    public void restoreAndFirmwareUpdateWritesReachTheRing() throws Exception {
        startApp();
        bound(A);
        BluetoothGattService vendor = svc(VENDOR_SERVICE, new byte[0], COMMAND_CHARACTERISTIC, OTA_CHARACTERISTIC);
        BluetoothGatt gatt = answer(A, vendor);
        click(R.id.rl_setting);
        tap(R.id.rl_restore_factory);
        // Cancelling writes nothing, and the page stays on Settings.
        press(DialogAction.NEGATIVE);
        assertEquals(SettingFragment.class.getName(), page());
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        tap(R.id.rl_restore_factory);
        press(DialogAction.POSITIVE);
        assertEquals(SettingFragment.class.getName(), page());
        // Confirming writes RESTORE_COMMAND to the command characteristic.
        assertArrayEquals(RESTORE_COMMAND, shadowOf(gatt).getLatestWrittenBytes());
        assertArrayEquals(RESTORE_COMMAND, vendor.getCharacteristic(COMMAND_CHARACTERISTIC).getValue());

        // A 2-byte and a 20-byte payload; each reaches the OTA characteristic unchanged.
        byte[][] writes = { { 1, -1 }, { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 } };
        for (byte[] bytes : writes) {
            BluetoothLeService.writeOTACharacteristic(bytes);
            idle();
            assertArrayEquals(bytes, shadowOf(gatt).getLatestWrittenBytes());
            assertArrayEquals(bytes, vendor.getCharacteristic(OTA_CHARACTERISTIC).getValue());
        }
    }

    @Test
    public void theBoundRingIsConnectedAtStartAndTheChangedSettingsAreWrittenToIt() throws Exception {
        // Firmware is preset before start, so the settings pages see a known version.
        SPUtils.put(RuntimeEnvironment.getApplication(), "firmware_version", "31.60.02.05");
        BluetoothGatt gatt = startBound(std(0x180D, 0x2A37, new byte[2]), svc(VENDOR_SERVICE, new byte[0], COMMAND_CHARACTERISTIC));
        click(R.id.rl_setting);
        tap(R.id.rl_features);
        pick(R.id.rl_timeFormat, R.id.numberPicker, 1);
        // Time format 1 is written as 4, 1, 0: a command byte, then the values.
        wrote(gatt, 4, 1, 0);
        pick(R.id.sb_longsit, R.id.numberPicker, 2);
        // Long-sit picker value 2 is written as 5, 1, 120.
        wrote(gatt, 5, 1, 120);
        tap(R.id.rl_measure);
        tap(R.id.sb_measure_hr);
        tap(R.id.ll_back);
        // Checked after leaving the measure page, with the heart-rate switch toggled: 6, 1, 0.
        wrote(gatt, 6, 1, 0);
        tap(R.id.ll_back);
        tap(R.id.rl_notify);
        tap(R.id.sb_shock);
        wrote(gatt, 7, 0);
        activity.onBackPressed();
        idle();
        tap(R.id.rl_userinfo);
        pick(R.id.rl_age, R.id.numberPicker, 33);
        tap(R.id.unit_dist_miles);
        // Age 33 is the third byte, after the command 8 and a 0.
        wrote(gatt, 8, 0, 33, 168, 55, 0x40, 0x1F, 0, 8, 1); // 8000 steps, 8 hours, miles
        pick(R.id.rl_target, R.id.numberPicker, 9);
        // Target picker 9 gives 10000 steps: 0x2710, low byte first, is 0x10, 0x27.
        wrote(gatt, 8, 0, 33, 168, 55, 0x10, 0x27, 0, 8, 1); // 10000 steps
    }

    @Test
    public void findSaysDeviceFoundOnlyOnceTheRingTakesTheWrite() throws Exception {
        BluetoothGatt gatt = startBound(svc(VENDOR_SERVICE, new byte[0], COMMAND_CHARACTERISTIC));
        click(R.id.rl_setting);
        // Clears the guard time that would hold back the success toast.
        setStatic("TOAST_FIND_SUCCESS_TIME", 0L);
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        tap(R.id.rl_search);
        // With the write failing, no toast is shown.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        tap(R.id.rl_search);
        wrote(gatt, 9);
        // With the write succeeding, the single byte 9 reaches the ring and the success toast
        // follows.
        assertEquals(activity.getString(R.string.search_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConnectionSyncsTheDaysStepsAndAResumeTheNextDayAfter901SyncsAgain() {
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L - now % 86400000L), "noon"));
        try {
            // 0xE1, 0x10 low byte first is 0x10E1 = 4321 steps.
            BluetoothGattService vendor = svc(VENDOR_SERVICE, new byte[] { (byte) 0xE1, 0x10, 0, 0 }, STEPS_CHARACTERISTIC);
            startBound(std(0x1805, 0x2A2B, new byte[10]), vendor);
            assertTrue(latestDialog() instanceof ProgressDialog); // syncing, shown and gone
            assertFalse(latestDialog().isShowing());
            assertEquals("4321 steps today", notificationText(0));
            long last = (Long) get("last_sync_time_long", 0L);
            // The sync stores its time, at or after the start of the test.
            assertTrue(last >= now);

            // Moving the last sync back a day makes the next resume, at local noon, sync again and
            // read 0x2710 = 10000.
            put("last_sync_time_long", last - 24 * 3600000L);
            vendor.getCharacteristic(STEPS_CHARACTERISTIC).setValue(new byte[] { 0x10, 0x27, 0, 0 });
            controller.pause().resume();
            idle();
            assertEquals("10000 steps today", notificationText(0));
            assertTrue((Long) get("last_sync_time_long", 0L) >= last);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theRingsLongSitAlertPostsTheLongSitNotification() {
        BluetoothGattService vendor = svc(VENDOR_SERVICE, new byte[0], COMMAND_CHARACTERISTIC);
        BluetoothGattCharacteristic command = vendor.getCharacteristic(COMMAND_CHARACTERISTIC);
        // Adds the 0x2902 descriptor; the app writes ENABLE_NOTIFICATION_VALUE to it to turn on
        // ring notifications.
        command.addDescriptor(new BluetoothGattDescriptor(sig(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGatt gatt = startBound(vendor);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, command.getDescriptor(sig(0x2902)).getValue());
        command.setValue(new byte[] { LONGSIT_ALERT });
        // The ring's LONGSIT_ALERT arrives as a changed value on the command characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, command, command.getValue());
        idle();
        assertEquals(activity.getString(R.string.longsit_notify_content), notificationText(1));
    }

    @Test
    public void aChargingRingNearlyFullGetsTheFullBatteryNotice() {
        startBound(battery(97, 0x3B)); // present, not discharging, charging
        // 97% with this state is stored as batt_status 1, which gives the full-battery notice.
        assertEquals(1, get("batt_status", 0));
        assertEquals(activity.getString(R.string.full_battery), notificationText(2));
    }
}
