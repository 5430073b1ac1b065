/*
 * Base class for the platform-specific scanners. init stores the adapter and the listener,
 * subclasses feed each sighted device into found, and finish hands the accumulated set to the
 * listener.
 */
package com.jalsatra.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Set;

public abstract class BleScan {

    protected static final String TAG = "BleScan";

    protected BluetoothAdapter mBluetoothAdapter;
    protected BLEService.Listener listener;
    protected boolean enabled;
    /**
     * A set, so a device seen many times in one scan is reported once, by its address.
     */
    Set<String> devicesList = new HashSet<>();

    public void init(BluetoothAdapter mBluetoothAdapter, BLEService.Listener listener) {
        this.mBluetoothAdapter = mBluetoothAdapter;
        this.listener = listener;
    }



    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void found(BluetoothDevice device, int rssi) {
        devicesList.add(device.getAddress());
    }

    public void finish() {
        listener.onDevicesFound(devicesList);
    }

    public abstract void start();

    public abstract void stop();
}
