package com.obneno.ring.l8star.service;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.obneno.ring.l8star.R;
import com.obneno.ring.l8star.utils.SPUtils;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;

/**
 * The app's connection to the ring over Bluetooth LE GATT. It connects to a ring, reconnects to
 * the bound ring after an unexpected drop, and once the ring's services are found sets its clock
 * and reads its firmware version and battery level through the standard GATT services. The other
 * classes reach it through its static members; GATT requests go out one at a time.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();
    private static final String ACTION = "com.obneno.ring.l8star.";
    private static final int NOTIFICATION_ID = 3;

    /*
     * The ring's own command protocol is not known. The vendor service, its command and firmware
     * update characteristics and the restore command are this app's own plain choice; the restore
     * command takes the form of the firmware update's start {1, -1} and end {2, -1} commands.
     */
    public static final UUID VENDOR_SERVICE = UUID.fromString("5a2d0000-8e0b-4c3f-9d6e-3b7a1c4f0e21");
    public static final UUID COMMAND_CHARACTERISTIC = UUID.fromString("5a2d0001-8e0b-4c3f-9d6e-3b7a1c4f0e21");
    public static final UUID OTA_CHARACTERISTIC = UUID.fromString("5a2d0002-8e0b-4c3f-9d6e-3b7a1c4f0e21");
    public static final byte[] RESTORE_COMMAND = { 3, -1 };

    // Standard GATT services and characteristics
    private static final UUID CURRENT_TIME_SERVICE = sig(0x1805);
    private static final UUID CURRENT_TIME = sig(0x2A2B);
    private static final UUID DEVICE_INFORMATION = sig(0x180A);
    private static final UUID FIRMWARE_REVISION = sig(0x2A26);
    private static final UUID BATTERY_SERVICE = sig(0x180F);
    private static final UUID BATTERY_LEVEL = sig(0x2A19);
    private static final UUID HEART_RATE = sig(0x180D);
    private static final UUID BLOOD_PRESSURE = sig(0x1810);

    /** The GATT state, one of BluetoothProfile.STATE_*. */
    public static int sConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    public static boolean sFirstSyncing = false;

    private static BluetoothLeService sInstance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<Op> queue = new LinkedList<Op>();
    private boolean busy;
    private BluetoothAdapter adapter;
    private volatile BluetoothGatt gatt;
    private boolean reconnectStopped;

    /** One GATT request: a read when value is null, else a write of value. */
    private static class Op {
        final BluetoothGatt gatt;
        final UUID service;
        final UUID characteristic;
        final byte[] value;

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
        sInstance = this;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sInstance = null;
        closeGatt();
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
        return service != null && address != null && service.connectTo(address);
    }

    public static void disconnect() {
        BluetoothLeService service = sInstance;
        if (service == null || service.gatt == null) {
            return;
        }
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
        if (sInstance != null && gatt != null) {
            sInstance.enqueue(new Op(gatt, VENDOR_SERVICE, COMMAND_CHARACTERISTIC, RESTORE_COMMAND));
        }
    }

    /** Writes the bytes as given to the ring's firmware update characteristic. */
    public static void writeOTACharacteristic(byte[] value) {
        BluetoothLeService service = sInstance;
        if (service != null && service.gatt != null) {
            service.enqueue(new Op(service.gatt, VENDOR_SERVICE, OTA_CHARACTERISTIC, value.clone()));
        }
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
        service.startForeground(NOTIFICATION_ID, notification);
    }

    private boolean connectTo(String address) {
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        reconnectStopped = false;
        if (gatt != null) {
            if (sConnectionState != BluetoothProfile.STATE_DISCONNECTED && address.equals(gatt.getDevice().getAddress())) {
                return true;
            }
            closeGatt();
        }
        gatt = adapter.getRemoteDevice(address).connectGatt(this, false, callback);
        if (gatt == null) {
            return false;
        }
        sConnectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    private void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        queue.clear();
        busy = false;
        sConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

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
            final UUID uuid = c.getUuid();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt) {
                        return;
                    }
                    if (uuid.equals(CURRENT_TIME) && status == BluetoothGatt.GATT_SUCCESS) {
                        sendBroadcast(new Intent(ACTION + "ACTION_SET_TIME_SUCCESSFUL"));
                    }
                    done();
                }
            });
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
                    if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
                        onRead(uuid, value);
                    }
                    done();
                }
            });
        }
    };

    private void onStateChange(BluetoothGatt g, int newState) {
        Log.i(TAG, "onStateChange() - " + newState);
        if (g != gatt) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            sConnectionState = BluetoothProfile.STATE_CONNECTED;
            sendBroadcast(new Intent(ACTION + "ACTION_GATT_CONNECTED"));
            g.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            closeGatt();
            sendBroadcast(new Intent(ACTION + "ACTION_GATT_DISCONNECTED"));
            String target = (String) SPUtils.get(this, "target_address", "");
            if (!reconnectStopped && !(Boolean) SPUtils.get(this, "manual_disconnect", false) && !target.isEmpty()) {
                connectTo(target);
            }
        }
    }

    private void onDiscovered(BluetoothGatt g) {
        if (g != gatt) {
            return;
        }
        SPUtils.put(this, "has_measure", g.getService(HEART_RATE) != null || g.getService(BLOOD_PRESSURE) != null);
        SPUtils.put(this, "has_restore", find(g, VENDOR_SERVICE, COMMAND_CHARACTERISTIC) != null);
        sendBroadcast(new Intent(ACTION + "ACTION_CHK_MEASURE"));
        sendBroadcast(new Intent(ACTION + "ACTION_CHK_RESTORE"));

        enqueue(new Op(g, CURRENT_TIME_SERVICE, CURRENT_TIME, currentTime()));
        enqueue(new Op(g, DEVICE_INFORMATION, FIRMWARE_REVISION, null));
        enqueue(new Op(g, BATTERY_SERVICE, BATTERY_LEVEL, null));
    }

    private void onRead(UUID uuid, byte[] value) {
        if (uuid.equals(FIRMWARE_REVISION)) {
            SPUtils.put(this, "firmware_version", new String(value, Charset.forName("UTF-8")).trim());
        } else if (uuid.equals(BATTERY_LEVEL) && value.length > 0) {
            int percentage = value[0] & 0xFF;
            SPUtils.put(this, "batt_percentage", percentage);
            Intent intent = new Intent(ACTION + "ACTION_READ_BATTERY");
            intent.putExtra("batt_percentage", percentage);
            sendBroadcast(intent);
        }
    }

    /** Queues a request from any thread; the queue itself runs on the main thread. */
    private void enqueue(final Op op) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                queue.add(op);
                next();
            }
        });
    }

    private void done() {
        busy = false;
        next();
    }

    /** Sends the next request unless one is outstanding; a ring that lacks its characteristic skips it. */
    @SuppressWarnings("deprecation")
    private void next() {
        while (!busy && !queue.isEmpty()) {
            Op op = queue.poll();
            BluetoothGattCharacteristic c = op.gatt == gatt ? find(gatt, op.service, op.characteristic) : null;
            if (c == null) {
                continue;
            }
            if (op.value == null) {
                busy = gatt.readCharacteristic(c);
            } else {
                c.setValue(op.value);
                busy = gatt.writeCharacteristic(c);
            }
        }
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt g, UUID service, UUID characteristic) {
        BluetoothGattService s = g.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    /** The standard 10-byte Current Time value for now. */
    private static byte[] currentTime() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        return new byte[] { (byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND), (byte) ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1),
                (byte) (c.get(Calendar.MILLISECOND) * 256 / 1000), 1 };
    }

    private static UUID sig(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }
}
