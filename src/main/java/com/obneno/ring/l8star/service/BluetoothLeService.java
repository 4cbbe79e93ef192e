/*
 * A started, sticky service that holds at most one BluetoothGatt connection and lets the rest of
 * the app reach it through static methods on the single live instance. GATT callbacks are posted
 * to the main thread, where a FIFO queue of Op requests is drained one at a time: next sends a
 * request and sets busy, and the matching write, descriptor or read callback calls done to send
 * the next one. Settings changes arrive as broadcasts and become one-byte-per-value command
 * writes. Connection, sync, battery and alert events go back out as broadcasts, and a drop
 * reconnects to the stored ring unless stopReconnect was called.
 */
package com.obneno.ring.l8star.service;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.obneno.ring.l8star.R;
import com.obneno.ring.l8star.activity.MainActivity;
import com.obneno.ring.l8star.utils.SPUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The app's connection to the ring over Bluetooth LE GATT. It connects to the bound ring when it
 * starts and after an unexpected drop, and once the ring's services are found sets its clock,
 * reads its firmware version and battery through the standard GATT services and syncs the day's
 * steps. It writes the settings that the pages announce and the phone's notices to the ring as
 * vendor commands. The other classes reach it through its static members; GATT requests go out
 * one at a time.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * Prefix of every action this service sends and receives; onReceive strips it before comparing
     * the rest.
     */
    private static final String ACTION = "com.obneno.ring.l8star.";
    /**
     * Fixed id, so each step update replaces the one ongoing notification.
     */
    private static final int NOTIFICATION_ID = 3;

    /*
     * The ring's own command protocol is not known. The vendor service, its command and firmware
     * update characteristics and the restore command are this app's own plain choice; the restore
     * command takes the form of the firmware update's start {1, -1} and end {2, -1} commands.
     */
    public static final UUID VENDOR_SERVICE = UUID.fromString("5a2d0000-8e0b-4c3f-9d6e-3b7a1c4f0e21");
    public static final UUID COMMAND_CHARACTERISTIC = UUID.fromString("5a2d0001-8e0b-4c3f-9d6e-3b7a1c4f0e21");
    public static final UUID OTA_CHARACTERISTIC = UUID.fromString("5a2d0002-8e0b-4c3f-9d6e-3b7a1c4f0e21");
    /**
     * This array is enqueued without a copy, unlike the value passed to writeOTACharacteristic.
     */
    public static final byte[] RESTORE_COMMAND = { 3, -1 };
    /*
     * The other commands, one write each: the command byte, then each value as one byte, but the
     * target steps as three, low byte first. A notice's values are its source, by its switch's
     * index in NOTICE_SOURCES, then its text in UTF-8. The ring notifies LONGSIT_ALERT on the
     * command characteristic, and gives the day's steps on the steps characteristic as four
     * bytes, low byte first.
     */
    public static final byte DISPLAY_COMMAND = 4, LONGSIT_COMMAND = 5, MEASURE_COMMAND = 6, VIBRATE_COMMAND = 7,
            PROFILE_COMMAND = 8, FIND_COMMAND = 9, NOTICE_COMMAND = 10, LONGSIT_ALERT = 11;
    public static final UUID STEPS_CHARACTERISTIC = UUID.fromString("5a2d0003-8e0b-4c3f-9d6e-3b7a1c4f0e21");
    /**
     * A notice's source byte is the switch's index in this list, so inserting or reordering
     * entries changes what the ring is sent.
     */
    public static final List<String> NOTICE_SOURCES = Arrays.asList("call_notification", "message_notification",
            "wechat_notification", "qq_notification", "fb_notification", "twitter_notification",
            "whatsapp_notification", "instagram_notification", "line_notification");
    /** The bytes of one write at the default MTU. */
    private static final int WRITE_SIZE = 20;

    // Standard GATT services and characteristics
    private static final UUID CURRENT_TIME_SERVICE = sig(0x1805);
    private static final UUID CURRENT_TIME = sig(0x2A2B);
    private static final UUID DEVICE_INFORMATION = sig(0x180A);
    private static final UUID FIRMWARE_REVISION = sig(0x2A26);
    private static final UUID BATTERY_SERVICE = sig(0x180F);
    private static final UUID BATTERY_LEVEL = sig(0x2A19);
    private static final UUID BATTERY_POWER_STATE = sig(0x2A1A);
    /**
     * Client configuration descriptor, written to turn on the ring's notifications.
     */
    private static final UUID CLIENT_CONFIG = sig(0x2902);
    private static final UUID HEART_RATE = sig(0x180D);
    private static final UUID BLOOD_PRESSURE = sig(0x1810);

    /** The GATT state, one of BluetoothProfile.STATE_*. */
    public static int sConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Set when each sync starts: true for the sync that follows a successful clock write, false
     * for one requested by broadcast.
     */
    public static boolean sFirstSyncing = false;

    /**
     * The live service, or null before onCreate and after onDestroy. While it is null the static
     * methods return false, null or an empty set, or do nothing.
     */
    private static BluetoothLeService sInstance;

    /**
     * Main-thread handler that callbacks and enqueue post to, so queue handling and GATT state
     * changes run in order on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending requests in arrival order; cleared whenever the connection is closed.
     */
    private final LinkedList<Op> queue = new LinkedList<Op>();
    /**
     * True while one request awaits its callback. Android's BluetoothGatt takes one outstanding
     * operation at a time, so next waits for done.
     */
    private boolean busy;
    private BluetoothAdapter adapter;
    /**
     * Volatile because the static getters read it from their callers' threads.
     */
    private volatile BluetoothGatt gatt;
    /**
     * Set by stopReconnect and cleared by each connectTo, so it affects only the drop that
     * follows.
     */
    private boolean reconnectStopped;

    /** One GATT request: a read when value is null, else a write of value, to descriptor if set. */
    private static class Op {
        /**
         * The connection the request was made for; next drops the request if gatt has since been
         * replaced.
         */
        final BluetoothGatt gatt;
        final UUID service;
        final UUID characteristic;
        final byte[] value;
        /**
         * Not final, so a descriptor write can be marked after construction, as onDiscovered does.
         */
        UUID descriptor;

        Op(BluetoothGatt gatt, UUID service, UUID characteristic, byte[] value) {
            this.gatt = gatt;
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so the static methods work as soon as the service exists.
        sInstance = this;
        adapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter();
        // Each name is registered with the prefix, and onReceive compares against the same names
        // after removing it.
        for (String action : new String[] { "ACTION_SET_DISPLAY", "ACTION_SET_LONGSIT", "ACTION_SET_MEASURE",
                "ACTION_SET_VIBRATE", "ACTION_SET_PROFILE", "ACTION_TARGET_STEPS_CHANGED", "ACTION_TARGET_SLEEP_CHANGED",
                "ACTION_UNIT_CHANGED", "ACTION_FIND_WRISTBAND", "ACTION_START_AUTO_SYNC" }) {
            filter.addAction(ACTION + action);
        }
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start; connectTo returns early when it is already connecting or connected
        // to the same address.
        connectBound();
        // Sticky, so the system restarts the service, and a restart reconnects through this
        // method.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        sInstance = null;
        closeGatt();
        // Drops callbacks and queued requests that are still waiting on the main thread.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean getConnectionState() {
        return sConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /** Connects to the ring with this address; false when Bluetooth or the address is unusable. */
    public static boolean connect(String address) {
        BluetoothLeService service = sInstance;
        // A missing service or a null address returns false without touching Bluetooth.
        return service != null && address != null && service.connectTo(address);
    }

    public static void disconnect() {
        BluetoothLeService service = sInstance;
        if (service == null || service.gatt == null) {
            return;
        }
        // When connected, gatt.disconnect lets the callback report the drop, close the gatt and
        // decide whether to reconnect. Otherwise the gatt is closed at once and no disconnect
        // broadcast is sent.
        if (sConnectionState == BluetoothProfile.STATE_CONNECTED) {
            service.gatt.disconnect();
        } else {
            service.closeGatt();
        }
    }

    /** The next drop does not reconnect, until the next connect. */
    public static void stopReconnect() {
        if (sInstance != null) {
            sInstance.reconnectStopped = true;
        }
    }

    public static BluetoothDevice getConnectedDevice() {
        BluetoothGatt current = getBluetoothGatt();
        // Null while connecting or disconnected, even though a gatt object exists then.
        return current != null && getConnectionState() ? current.getDevice() : null;
    }

    public static Set<BluetoothDevice> getBoundDevices() {
        BluetoothLeService service = sInstance;
        if (service == null || service.adapter == null) {
            return Collections.emptySet();
        }
        return service.adapter.getBondedDevices();
    }

    public static BluetoothGatt getBluetoothGatt() {
        BluetoothLeService service = sInstance;
        return service == null ? null : service.gatt;
    }

    /** Writes the factory-reset command to the ring's command characteristic. */
    public static void restoreWristband(BluetoothGatt gatt) {
        // Uses the gatt the caller passes; if it is not the current one, next discards the
        // request.
        if (sInstance != null && gatt != null) {
            sInstance.enqueue(new Op(gatt, VENDOR_SERVICE, COMMAND_CHARACTERISTIC, RESTORE_COMMAND));
        }
    }

    /** Writes the bytes as given to the ring's firmware update characteristic. */
    public static void writeOTACharacteristic(byte[] value) {
        BluetoothLeService service = sInstance;
        if (service != null && service.gatt != null) {
            // Cloned when enqueued, so the caller may refill its buffer while the write waits in
            // the queue.
            service.enqueue(new Op(service.gatt, VENDOR_SERVICE, OTA_CHARACTERISTIC, value.clone()));
        }
    }

    /** Writes a notice from the source with this switch, when the switch is on: the text cut to fit one write. */
    public static void sendNotice(Context context, String source, String text) {
        BluetoothLeService service = sInstance;
        // The source string is also its settings key, and a switch that was never set counts as
        // off.
        if (service == null || !(Boolean) SPUtils.get(context, source, false)) {
            return;
        }
        byte[] utf8 = text.getBytes(Charset.forName("UTF-8"));
        // Two bytes go to the command and source, leaving 18 for text; for example, 30 bytes of
        // text are first cut to 18.
        int length = Math.min(utf8.length, WRITE_SIZE - 2);
        // A byte of the form 10xxxxxx continues a UTF-8 character, so the cut backs up until the
        // first dropped byte starts a character. For example, a three-byte character at bytes 16
        // to 18 brings length down from 18 to 16.
        while (length < utf8.length && (utf8[length] & 0xC0) == 0x80) {
            length--; // not inside a character
        }
        // copyOf pads with zeros to the final length, then the text fills from index 2. A source
        // missing from the list gives index -1, sent as byte 0xFF.
        byte[] value = Arrays.copyOf(new byte[] { NOTICE_COMMAND, (byte) NOTICE_SOURCES.indexOf(source) }, length + 2);
        System.arraycopy(utf8, 0, value, 2, length);
        // Goes through write, so nothing is sent while disconnected.
        service.write(value);
    }

    /** Posts or updates the service's ongoing notification with the day's step count. */
    @SuppressWarnings("deprecation")
    public static void updateNotification(int value) {
        BluetoothLeService service = sInstance;
        if (service == null) {
            return;
        }
        Notification notification = new Notification.Builder(service).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(R.string.steps_today, value)).setOngoing(true).build();
        // The same id each time replaces the notification, so each sync updates the one ongoing
        // step count while the service stays in the foreground.
        service.startForeground(NOTIFICATION_ID, notification);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every registered action starts with ACTION, so the substring leaves the short name,
            // such as ACTION_SET_DISPLAY.
            String action = intent.getAction().substring(ACTION.length());
            if (action.equals("ACTION_SET_DISPLAY")) {
                command(DISPLAY_COMMAND, value("display_time_format", 0), value("display_lift_to_view", 0));
            } else if (action.equals("ACTION_SET_LONGSIT")) {
                // The long-sit switch goes as 1 or 0, then the minutes; each value has to fit in a
                // byte, because command keeps only the low eight bits.
                command(LONGSIT_COMMAND, value("long_sit", false), value("long_sit_time", 60));
            } else if (action.equals("ACTION_SET_MEASURE")) {
                command(MEASURE_COMMAND, value("measure_hr", 0), value("measure_bp", 0));
            } else if (action.equals("ACTION_SET_VIBRATE")) {
                command(VIBRATE_COMMAND, value("message_shock", true));
            } else if (action.equals("ACTION_FIND_WRISTBAND")) {
                command(FIND_COMMAND);
            } else if (action.equals("ACTION_START_AUTO_SYNC")) {
                sync(false);
            } else { // the profile, its targets and its unit
                // Steps take three bytes, low byte first, because command keeps only the low byte
                // of each value: 8000 (0x1F40) goes out as 0x40, 0x1F, 0x00.
                int steps = value("target_steps", 8000);
                command(PROFILE_COMMAND, value("user_sex", 0), value("user_age", 20), value("user_height", 168),
                        value("user_weight", 55), steps, steps >> 8, steps >> 16, value("target_sleep", 8),
                        "miles".equals(SPUtils.get(context, "unit", "kilometers")) ? 1 : 0);
            }
        }
    };

    /** A stored setting as a number: a flag as 1 or 0. */
    private int value(String key, Object defaultValue) {
        // A Boolean becomes 1 or 0, for example long_sit true becomes 1; any other value is cast
        // to Integer.
        Object value = SPUtils.get(this, key, defaultValue);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : (Integer) value;
    }

    private void command(byte command, int... values) {
        // One byte for the command plus one per value. A value above 255 or below 0 keeps only its
        // low eight bits, so 300 becomes 44.
        byte[] value = new byte[values.length + 1];
        value[0] = command;
        for (int i = 0; i < values.length; i++) {
            value[i + 1] = (byte) values[i];
        }
        write(value);
    }

    /** Writes to the ring's command characteristic; not connected, nothing is written. */
    private void write(byte[] value) {
        // Checks both the object and the state, because gatt already exists while a connection is
        // still being made.
        if (gatt != null && getConnectionState()) {
            enqueue(new Op(gatt, VENDOR_SERVICE, COMMAND_CHARACTERISTIC, value));
        }
    }

    /** Reads the day's steps from the connected ring, if it gives them. */
    private void sync(boolean first) {
        // Skipped entirely for a ring without the steps characteristic, so then no start or end
        // broadcast is sent.
        if (gatt != null && getConnectionState() && find(gatt, VENDOR_SERVICE, STEPS_CHARACTERISTIC) != null) {
            sFirstSyncing = first;
            // The start broadcast goes out now; the end broadcast follows in onCharacteristicRead
            // whether or not the read succeeded.
            sendBroadcast(new Intent(ACTION + "ACTION_START_SYNCING"));
            enqueue(new Op(gatt, VENDOR_SERVICE, STEPS_CHARACTERISTIC, null));
        }
    }

    /** Connects to the bound ring, if there is one. */
    private void connectBound() {
        String target = (String) SPUtils.get(this, "target_address", "");
        // With no switch stored this counts as no manual disconnect, so a stored address alone
        // leads to a connection.
        if (!(Boolean) SPUtils.get(this, "manual_disconnect", false) && !target.isEmpty()) {
            connectTo(target);
        }
    }

    private boolean connectTo(String address) {
        // checkBluetoothAddress rejects any string not in the form of six colon-separated
        // uppercase hex pairs, which getRemoteDevice below requires.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // A new connect turns reconnecting back on after stopReconnect.
        reconnectStopped = false;
        if (gatt != null) {
            // Same ring and not disconnected: the existing connection is kept rather than
            // restarted.
            if (sConnectionState != BluetoothProfile.STATE_DISCONNECTED && address.equals(gatt.getDevice().getAddress())) {
                return true;
            }
            closeGatt();
        }
        // autoConnect is false, so this is a direct attempt; later drops are retried through
        // onStateChange.
        gatt = adapter.getRemoteDevice(address).connectGatt(this, false, callback);
        if (gatt == null) {
            return false;
        }
        // Set only once a gatt object exists, so a failed connectGatt leaves the state as it was.
        sConnectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    private void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        // Queued requests belong to the closed gatt, so they and busy are reset. Without this the
        // next connection would wait on a callback that never comes.
        queue.clear();
        busy = false;
        sConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * These callbacks run on a binder thread. Each one takes what it needs and posts to the main
     * handler, except onCharacteristicChanged, which only broadcasts.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onStateChange(g, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDiscovered(g);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic c, final int status) {
            // UUID and value are taken on the callback thread, before a later request can set a
            // new value on the same characteristic.
            final UUID uuid = c.getUuid();
            final byte[] value = c.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt) {
                        return;
                    }
                    // A successful clock write starts the first step sync; a failed one does not.
                    if (uuid.equals(CURRENT_TIME) && status == BluetoothGatt.GATT_SUCCESS) {
                        sendBroadcast(new Intent(ACTION + "ACTION_SET_TIME_SUCCESSFUL"));
                        sync(true);
                    } else if (uuid.equals(COMMAND_CHARACTERISTIC) && status == BluetoothGatt.GATT_SUCCESS
                            && value[0] == FIND_COMMAND) {
                        sendBroadcast(new Intent(ACTION + "ACTION_FIND_WRISTBAND_SUCCESSFUL"));
                    }
                    // done runs for every write on the current gatt, success or not, so one
                    // failure does not stall the queue.
                    done();
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        // The notification-enable write needs nothing beyond freeing the queue.
                        done();
                    }
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] value = c.getValue();
            // Runs on the binder thread; it only sends a broadcast and touches no queue state.
            if (c.getUuid().equals(COMMAND_CHARACTERISTIC) && value != null && value.length > 0 && value[0] == LONGSIT_ALERT) {
                sendBroadcast(new Intent(ACTION + "ACTION_LONGSIT_DETECTED"));
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(final BluetoothGatt g, BluetoothGattCharacteristic c, final int status) {
            final UUID uuid = c.getUuid();
            final byte[] value = c.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt) {
                        return;
                    }
                    // Failed or empty reads are not parsed, but they still free the queue below.
                    if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
                        onRead(uuid, value);
                    }
                    // A started sync gets its end broadcast even when the read failed.
                    if (uuid.equals(STEPS_CHARACTERISTIC)) {
                        sendBroadcast(new Intent(ACTION + "ACTION_SYNC_END"));
                    }
                    done();
                }
            });
        }
    };

    private void onStateChange(BluetoothGatt g, int newState) {
        Log.i(TAG, "onStateChange() - " + newState);
        // Callbacks from a gatt that was already closed or replaced are ignored.
        if (g != gatt) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            sConnectionState = BluetoothProfile.STATE_CONNECTED;
            sendBroadcast(new Intent(ACTION + "ACTION_GATT_CONNECTED"));
            // The result arrives in onServicesDiscovered, and nothing is queued until then.
            g.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Closing first gives a reconnect a clean state, and the broadcast goes out with the
            // state already disconnected.
            closeGatt();
            sendBroadcast(new Intent(ACTION + "ACTION_GATT_DISCONNECTED"));
            if (!reconnectStopped) {
                connectBound();
            }
        }
    }

    private void onDiscovered(BluetoothGatt g) {
        if (g != gatt) {
            return;
        }
        // Capabilities are stored and announced before any request is queued, so pages can adjust
        // as soon as the services are known.
        SPUtils.put(this, "has_measure", g.getService(HEART_RATE) != null || g.getService(BLOOD_PRESSURE) != null);
        BluetoothGattCharacteristic command = find(g, VENDOR_SERVICE, COMMAND_CHARACTERISTIC);
        SPUtils.put(this, "has_restore", command != null);
        // Battery status is reset to not charging until the power state read below replaces it.
        SPUtils.put(this, "batt_status", MainActivity.BATT_STATE_NOT_CHARGING);
        sendBroadcast(new Intent(ACTION + "ACTION_CHK_MEASURE"));
        sendBroadcast(new Intent(ACTION + "ACTION_CHK_RESTORE"));

        if (command != null) { // the ring's alerts
            // Notifications must be enabled both locally and on the ring through the configuration
            // descriptor, and that descriptor write is queued like any other request.
            g.setCharacteristicNotification(command, true);
            Op notify = new Op(g, VENDOR_SERVICE, COMMAND_CHARACTERISTIC, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            notify.descriptor = CLIENT_CONFIG;
            enqueue(notify);
        }
        // Queue order is notification setup, clock, firmware, power state, then level, so the
        // status stored from the power state is ready when the level broadcast reads it.
        enqueue(new Op(g, CURRENT_TIME_SERVICE, CURRENT_TIME, currentTime()));
        enqueue(new Op(g, DEVICE_INFORMATION, FIRMWARE_REVISION, null));
        enqueue(new Op(g, BATTERY_SERVICE, BATTERY_POWER_STATE, null));
        enqueue(new Op(g, BATTERY_SERVICE, BATTERY_LEVEL, null));
    }

    private void onRead(UUID uuid, byte[] value) {
        if (uuid.equals(FIRMWARE_REVISION)) {
            SPUtils.put(this, "firmware_version", new String(value, Charset.forName("UTF-8")).trim());
        } else if (uuid.equals(BATTERY_LEVEL) && value.length > 0) {
            // Masked to read the byte as unsigned, so byte -1 becomes 255.
            int percentage = value[0] & 0xFF;
            SPUtils.put(this, "batt_percentage", percentage);
            Intent intent = new Intent(ACTION + "ACTION_READ_BATTERY");
            intent.putExtra("batt_percentage", percentage);
            intent.putExtra("batt_status", (Integer) SPUtils.get(this, "batt_status", MainActivity.BATT_STATE_NOT_CHARGING));
            sendBroadcast(intent);
        } else if (uuid.equals(BATTERY_POWER_STATE) && value.length > 0) {
            // Two-bit fields: bits 2 to 3 are discharging and bits 4 to 5 are charging. For
            // example, 0x3A gives discharging 2 and charging 3, which means charging.
            int discharging = value[0] >> 2 & 3, charging = value[0] >> 4 & 3; // 3 is yes, 2 is no
            // Charged means neither charging nor discharging; any other combination counts as not
            // charging.
            SPUtils.put(this, "batt_status", charging == 3 ? MainActivity.BATT_STATE_CHARGING
                    : charging == 2 && discharging == 2 ? MainActivity.BATT_STATE_CHARGED : MainActivity.BATT_STATE_NOT_CHARGING);
        } else if (uuid.equals(STEPS_CHARACTERISTIC) && value.length >= 4) {
            // Records the sync time, then shows the count. Only the first four bytes are read, so
            // {0x10, 0x27, 0, 0} gives 10000.
            SPUtils.put(this, "last_sync_time_long", System.currentTimeMillis());
            updateNotification(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt());
        }
    }

    /** Queues a request from any thread; the queue itself runs on the main thread. */
    private void enqueue(final Op op) {
        // Posting keeps every queue change on the main thread, and requests posted from one thread
        // run in the order they were posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                queue.add(op);
                next();
            }
        });
    }

    private void done() {
        // Called from each completion callback to free the slot and send the next request.
        busy = false;
        next();
    }

    /** Sends the next request unless one is outstanding; a ring that lacks its characteristic skips it. */
    @SuppressWarnings("deprecation")
    private void next() {
        // Loops past requests that cannot be sent, so one missing characteristic does not stall
        // the rest; it stops at the first request that starts.
        while (!busy && !queue.isEmpty()) {
            Op op = queue.poll();
            // A request made for an older gatt is dropped here.
            BluetoothGattCharacteristic c = op.gatt == gatt ? find(gatt, op.service, op.characteristic) : null;
            if (c == null) {
                continue;
            }
            if (op.descriptor != null) {
                BluetoothGattDescriptor d = c.getDescriptor(op.descriptor);
                // A missing descriptor leaves busy false, so the loop moves on.
                if (d != null) {
                    d.setValue(op.value);
                    busy = gatt.writeDescriptor(d);
                }
            } else if (op.value == null) {
                // busy takes the return value. When the stack refuses a request, no callback will
                // come, so the loop tries the next one.
                busy = gatt.readCharacteristic(c);
            } else {
                c.setValue(op.value);
                busy = gatt.writeCharacteristic(c);
            }
        }
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt g, UUID service, UUID characteristic) {
        BluetoothGattService s = g.getService(service);
        // Null when either the service or the characteristic is absent.
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    /** The standard 10-byte Current Time value for now. */
    private static byte[] currentTime() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Year low byte first, month 1 to 12, then the weekday shifted from Calendar's
        // Sunday-first numbering to a Monday-first 1 to 7: Sunday (1) gives (1+5)%7+1 = 7, and
        // Monday (2) gives 1. Milliseconds become 256ths of a second, so 500 ms gives 128.
        return new byte[] { (byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND), (byte) ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1),
                (byte) (c.get(Calendar.MILLISECOND) * 256 / 1000), 1 };
    }

    private static UUID sig(int id) {
        // Places a 16-bit id inside the Bluetooth base UUID, so 0x2A19 gives
        // 00002a19-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }
}
