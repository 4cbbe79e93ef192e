/*
 * Connects a ring through AppTest's helpers, with a vendor service whose command characteristic
 * receives writes. It then feeds the notification listener, a phone-state broadcast and an SMS
 * broadcast. Each test checks the last bytes written to the ring: 10, a source byte, then the text
 * in UTF-8. The sources the tests expect are 2 for WeChat, 0 for a call and 1 for an SMS.
 */
package com.obneno.ring.l8star;

import static com.obneno.ring.l8star.service.BluetoothLeService.COMMAND_CHARACTERISTIC;
import static com.obneno.ring.l8star.service.BluetoothLeService.VENDOR_SERVICE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.obneno.ring.l8star.service.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The phone's notices to a connected ring: app notifications, calls and SMS. */
public class NoticeTest extends AppTest {
    private static final String A = "AA:BB:CC:DD:EE:01";
    private BluetoothGatt gatt;

    private void connect() {
        startWithService();
        bound(A);
        // The command characteristic starts empty; the checks read what the shadow GATT records as
        // written.
        gatt = answer(A, svc(VENDOR_SERVICE, new byte[0], COMMAND_CHARACTERISTIC));
    }

    /** The last write to the ring is this notice: the notice command, its source, its text. */
    private void assertNotice(int source, String text) {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        // Arrays.copyOf pads with zeros to the text length plus 2, and the text then fills from
        // index 2. For example, "Ann" from a call gives {10, 0, 'A', 'n', 'n'}.
        byte[] expected = Arrays.copyOf(new byte[] { 10, (byte) source }, utf8.length + 2);
        System.arraycopy(utf8, 0, expected, 2, utf8.length);
        assertArrayEquals(expected, shadowOf(gatt).getLatestWrittenBytes());
    }

    @SuppressWarnings("deprecation")
    private void post(NotificationService listener, String pkg, String title) {
        Notification notification = new Notification.Builder(activity).setContentTitle(title).build();
        // The package serves as both package and op package, with notification id 1 and no tag.
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, notification,
                Process.myUserHandle(), 0L));
        idle();
    }

    @Test
    public void theSystemFindsTheListenerAndWeChatNotificationsReachTheRingWithWeChatOn() {
        connect();
        List<ResolveInfo> found = activity.getPackageManager()
                .queryIntentServices(new Intent(NotificationListenerService.SERVICE_INTERFACE), 0);
        // The manifest must declare the listener under the BIND_NOTIFICATION_LISTENER_SERVICE
        // permission for the system to find it.
        assertEquals(NotificationService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, found.get(0).serviceInfo.permission);

        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
        post(listener, "com.tencent.mm", "Ann");
        // wechat_notification is not set yet, so nothing reaches the ring.
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        put("wechat_notification", true);
        post(listener, "com.tencent.mm", "12345678901234567\u00e9"); // the é would end past one write
        // The 2 header bytes plus 17 digits make 19 bytes, and é's two UTF-8 bytes would bring the
        // write to 21, so the whole character is left out.
        assertNotice(2, "12345678901234567");
    }

    /** The contacts: 5551234 is Ann's. */
    public static class Contacts extends PagesTest.MediaProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns are whatever projection the app asks for, so "Ann" fills the first one.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only a lookup ending in 5551234 gets a row; any other number gets an empty cursor.
            if (uri.getLastPathSegment().equals("5551234")) {
                cursor.addRow(new Object[] { "Ann" });
            }
            return cursor;
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void aRingingCallGivesTheCallersNameFromTheContactsElseTheNumber() {
        // Registered under the contacts authority before the app starts, so the call lookup
        // reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        connect();
        put("call_notification", true);
        for (String number : new String[] { "5559876", "5551234" }) {
            activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
            idle();
            // 5559876 has no contact, so the ring gets the number itself.
            assertNotice(0, number.equals("5551234") ? "Ann" : number);
        }
    }

    @Test
    public void anSmsGivesItsSender() {
        connect();
        put("message_notification", true);
        // An SMS-DELIVER from +15551234567 saying "A"
        byte[] pdu = { 0, 4, 11, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7, 0, 0, 0x62, 0x10, 0x21, 0x41,
                0x52, 0, 0, 1, 0x41 };
        // The "pdus" extra holds an array of raw PDUs, here a single one.
        activity.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu }));
        idle();
        assertNotice(1, "+15551234567");
    }
}
