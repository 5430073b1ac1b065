/*
 * Picks a BLE scanner by platform level (level 21 and up gets BleScanLolipop, older levels get
 * BleScanKitkat), hands it the Bluetooth adapter and the listener, and starts it at once when
 * Bluetooth is on; the scanner later reports the collected MAC addresses through
 * Listener.onDevicesFound.
 */
package com.jalsatra.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import java.util.Set;

public class BLEService {

    private static final String TAG = "BLEService";
    private BluetoothAdapter mBluetoothAdapter;
    private BleScan bleScan;
    private static final int REQUEST_ENABLE_BT = 123;


    public BLEService(Context context, Listener listener){


        final BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // Without an adapter the constructor stops here and bleScan stays null.
        if (mBluetoothAdapter == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bleScan = new BleScanLolipop();
        } else {
            bleScan = new BleScanKitkat();
        }

        bleScan.init(mBluetoothAdapter, listener);

        // When Bluetooth is off no scan starts, so this construction never reaches the listener.
        if (mBluetoothAdapter.isEnabled()) {
            bleScan.start();
        }

    }

    public interface Listener {
        public void onDevicesFound(Set<String> devicesList);
    }

    public void setEnabled(boolean enabled){
        bleScan.setEnabled(enabled);
    }

    public BleScan getBleScan(){
        return bleScan;
    }
}
