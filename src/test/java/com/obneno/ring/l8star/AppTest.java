package com.obneno.ring.l8star;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;

import com.obneno.ring.l8star.activity.MainActivity;
import com.obneno.ring.l8star.fragment.SettingFragment;
import com.obneno.ring.l8star.service.BluetoothLeService;
import com.obneno.ring.l8star.utils.SPUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shared steps of the app's tests: the app started from MainActivity as the launcher starts it,
 * pages opened by their rows, the broadcasts the app sent, and a ring played through Robolectric's
 * Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ServiceController<BluetoothLeService> service;

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Starts the app and the ring service that it starts, with Bluetooth on. */
    protected void startWithService() {
        start();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(BluetoothLeService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(BluetoothLeService.class, started).create().startCommand(0, 1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Binds the ring at this address as My device does, and connects to it. */
    protected void bound(String address) {
        put("target_address", address);
        put("manual_disconnect", false);
        assertTrue(activity.connectToBLE(address));
    }

    /** The ring at this address answers the app's connection, offering these services. */
    protected BluetoothGatt answer(String address, BluetoothGattService... services) {
        BluetoothGatt gatt = BluetoothLeService.getBluetoothGatt();
        assertEquals(address, gatt.getDevice().getAddress());
        for (BluetoothGattService s : services) {
            shadowOf(gatt).addDiscoverableService(s);
        }
        shadowOf(gatt).notifyConnection(address);
        idle();
        return gatt;
    }

    protected static BluetoothGattService svc(UUID uuid, byte[] value, UUID... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            ch.setValue(value);
            s.addCharacteristic(ch);
        }
        return s;
    }

    /** The Battery service with the level and the Battery Power State. */
    protected static BluetoothGattService battery(int percent, int state) {
        BluetoothGattService s = svc(sig(0x180F), new byte[] { (byte) percent }, sig(0x2A19), sig(0x2A1A));
        s.getCharacteristics().get(1).setValue(new byte[] { (byte) state });
        return s;
    }

    protected static UUID sig(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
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

    /** The view with this id on the page on top: ids such as tv_title recur on the pages below. */
    protected View onTop(int id) {
        return activity.getSupportFragmentManager().findFragmentByTag(page()).getView().findViewById(id);
    }

    /** Clicks on the page on top, past Settings' 300 ms guard, which reads the wall clock. */
    protected void tap(int id) throws Exception {
        setStatic("CLICK_PAGE_TIME", 0L);
        onTop(id).performClick();
        idle();
    }

    /** Sets the picker of the dialog that this row opens, then confirms. */
    protected void pick(int row, int picker, int value) throws Exception {
        tap(row);
        Dialog dialog = latestDialog();
        ((NumberPicker) dialog.findViewById(picker)).setValue(value);
        dialog.findViewById(R.id.tv_positive).performClick();
        idle();
    }

    protected static void setStatic(String name, long value) throws Exception {
        Field field = SettingFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setLong(null, value);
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
