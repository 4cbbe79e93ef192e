/*
 * Decides from two stored settings whether a ring is bound, then shows either that ring with an
 * unbind action or a live list of Bluetooth LE scan results. Scan callbacks are moved onto the UI
 * thread and deduplicated by address. Tapping a row stops the scan, stores the address, asks
 * MainActivity to connect and redraws. Unbinding disconnects, clears the address and redraws,
 * which starts a new scan; the scan stops when the view is destroyed.
 */
package com.obneno.ring.l8star.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obneno.ring.l8star.R;
import com.obneno.ring.l8star.utils.SPUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * My device: while no ring is bound, scans for rings over Bluetooth LE and lists each one found
 * by name and address; tapping one binds it and connects to it. While a ring is bound, shows that
 * ring and an unbind action.
 */
@SuppressWarnings("deprecation")
public class SearchFragment extends BaseFragment implements BluetoothAdapter.LeScanCallback {
    private BluetoothAdapter adapter;
    private View llBound;
    private View svDevices;
    private TextView tvBound;
    private LinearLayout llDevices;
    /**
     * Addresses already listed in the current scan; cleared when each scan starts, so a device
     * appears once per scan.
     */
    private final Set<String> found = new HashSet<String>();
    /**
     * True only while a scan started here is running; stopScan depends on it, and late scan
     * callbacks check it.
     */
    private boolean scanning;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    protected int getResourceId() {
        return R.layout.fragment_search;
    }

    @Override
    protected void init() {
        initTitleBar(R.string.my_device);
        adapter = BluetoothAdapter.getDefaultAdapter();
        llBound = getView().findViewById(R.id.ll_bound);
        svDevices = getView().findViewById(R.id.sv_devices);
        tvBound = (TextView) getView().findViewById(R.id.tv_bound);
        llDevices = (LinearLayout) getView().findViewById(R.id.ll_devices);
        getView().findViewById(R.id.tv_unbind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unbind();
            }
        });
        show();
    }

    /** Shows the bound ring, or scans for rings when none is bound. */
    private void show() {
        String address = (String) SPUtils.get(mContext, "target_address", "");
        // A ring counts as bound only when no manual disconnect is stored and an address is. The
        // defaults, true and empty, mean not bound.
        boolean bound = !(Boolean) SPUtils.get(mContext, "manual_disconnect", true) && !address.equals("");
        llBound.setVisibility(bound ? View.VISIBLE : View.GONE);
        svDevices.setVisibility(bound ? View.GONE : View.VISIBLE);
        if (bound) {
            String name = adapter == null ? null : adapter.getRemoteDevice(address).getName();
            tvBound.setText(label(name, address));
        } else {
            found.clear();
            llDevices.removeAllViews();
            // startLeScan returns false when the scan cannot start, which leaves scanning false.
            // With no adapter nothing scans and the list stays empty.
            scanning = adapter != null && adapter.startLeScan(this);
        }
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set.add returns false for an address already shown, so repeated advertisements
                // add no second row.
                if (!scanning || !found.add(device.getAddress())) {
                    return;
                }
                TextView row = (TextView) LayoutInflater.from(mContext).inflate(R.layout.item_device, llDevices, false);
                row.setText(label(device.getName(), device.getAddress()));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bind(device.getAddress());
                    }
                });
                llDevices.addView(row);
            }
        });
    }

    private void bind(String address) {
        stopScan();
        SPUtils.put(mContext, "target_address", address);
        SPUtils.put(mContext, "manual_disconnect", false);
        mainActivity.connectToBLE(address);
        show();
    }

    private void unbind() {
        // Reconnecting is stopped before the disconnect, so the drop it causes does not connect
        // again.
        mainActivity.stopReconnect();
        mainActivity.disconnectFromBLE();
        SPUtils.put(mContext, "manual_disconnect", true);
        SPUtils.put(mContext, "target_address", "");
        show();
    }

    private void stopScan() {
        if (scanning) {
            adapter.stopLeScan(this);
            scanning = false;
        }
    }

    private static String label(String name, String address) {
        // An unnamed device shows only its address; a named one shows the name above the address.
        return name == null ? address : name + "\n" + address;
    }

    @Override
    public void onDestroyView() {
        stopScan();
        super.onDestroyView();
    }
}
