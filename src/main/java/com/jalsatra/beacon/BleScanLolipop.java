/*
 * Scanner using BluetoothLeScanner. start takes the scanner from the adapter, builds an empty
 * filter list and low-power settings with no report delay, and starts scanning. Results go through
 * scanCallback to found, and a delayed task stops the scan and calls finish.
 */
package com.jalsatra.beacon;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BleScanLolipop extends BleScan {


    private BluetoothLeScanner scanner;
    private List<ScanFilter> filters;
    private ScanSettings settings;

    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            found(result.getDevice(), result.getRssi());
        }
    };

    @Override
    public void start() {

        // start must run before stop, which uses this scanner.
        scanner = mBluetoothAdapter.getBluetoothLeScanner();

        filters = new ArrayList<ScanFilter>();
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .setReportDelay(0)
                .build();

        startScan();

        Log.i("SCAN", "START");
    }

    private void startScan(){

        // If Bluetooth is off no scan starts, yet the stop task below is still posted, so finish
        // reports the set, possibly empty, after ten seconds regardless.
        if (mBluetoothAdapter.isEnabled()) {
            scanner.startScan(filters, settings, scanCallback);
        }

        // Stops the scan after 10 seconds and reports the found devices
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if(mBluetoothAdapter.isEnabled())
                    scanner.stopScan(scanCallback);

                finish();
            }
        }, 10000);

    }

    @Override
    public void stop() {
        scanner.stopScan(scanCallback);
    }
}
