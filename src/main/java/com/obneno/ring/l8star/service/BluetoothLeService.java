package com.obneno.ring.l8star.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collections;
import java.util.Set;

// SKELETON: filled by the ring connection work (issue 3).
public class BluetoothLeService extends Service {
    public static int sConnectionState = 0;
    public static boolean sFirstSyncing = false;

    public static boolean getConnectionState() {
        return sConnectionState == 2;
    }

    public static boolean connect(String address) {
        return false;
    }

    public static void disconnect() {
    }

    public static void stopReconnect() {
    }

    public static BluetoothDevice getConnectedDevice() {
        return null;
    }

    public static Set<BluetoothDevice> getBoundDevices() {
        return Collections.emptySet();
    }

    public static BluetoothGatt getBluetoothGatt() {
        return null;
    }

    public static void restoreWristband(BluetoothGatt gatt) {
    }

    public static void writeOTACharacteristic(byte[] value) {
    }

    public static void updateNotification(int value) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
