/*
 * Scanner using the older BluetoothAdapter LE scan API. start begins a scan whose callback passes
 * each result to found. A delayed task then stops the scan after SCAN_PERIOD and calls finish.
 */
package com.jalsatra.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

public class BleScanKitkat extends BleScan {


    /**
     * Scan length in milliseconds; 10000 is ten seconds.
     */
    private static final long SCAN_PERIOD = 10000;
    private boolean mScanning;
    private Handler mHandler = new Handler();

    public BleScanKitkat(){

    }

    @Override
    public void start() {
        scanLeDevice(true);
    }

    @Override
    public void stop() {
        scanLeDevice(false);
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            found(device, rssi);
        }
    };

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // The stop task is posted before the scan starts, so every started scan is stopped and
            // reported once the period passes. stop() does not remove this task, so finish still
            // runs after an early stop.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    finish();
                }
            }, SCAN_PERIOD);
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

    }

    private int getCompanyId(byte[] scanRecord) {
        return ((0xff & scanRecord[6]) << 8) + (0xff & scanRecord[5]);
    }

    private boolean isBeacone(byte[] scanRecord) {
        return (0xff & scanRecord[6]) == 0xb1;
    }

}
