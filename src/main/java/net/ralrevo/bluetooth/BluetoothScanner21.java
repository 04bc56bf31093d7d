/*
 * Scans for LE devices through the adapter's BluetoothLeScanner and passes each result's device to
 * onDeviceFound, so the listener gets its address and name. getInstance keeps one shared scanner
 * for the process.
 */
package net.ralrevo.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;

/**
 * Scans for LE devices with BluetoothLeScanner (API 21).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothScanner21 extends BluetoothScanner {

    /**
     * Made on the first getInstance and kept; the context of every later call is ignored.
     */
    private static BluetoothScanner21 instance;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Unlike the API 18 scanner, nothing is posted to a Handler here; the listener runs on
            // whatever thread delivers the result.
            onDeviceFound(result.getDevice());
        }
    };

    public static BluetoothScanner21 getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothScanner21(context);
        }
        return instance;
    }

    private BluetoothScanner21(Context context) {
        super(context);
    }

    @Override
    public void startScan() {
        onStarted();
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(scanCallback);
    }

    @Override
    public void stopScan() {
        // The scan to stop is matched by the same callback object given to startScan.
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanCallback);
        onStopped();
    }
}
