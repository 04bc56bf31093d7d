/*
 * Scans for LE devices with the adapter's startLeScan and passes each reported device to the base
 * onDeviceFound on the main thread. getInstance keeps one shared scanner for the process. The same
 * callback object is given to startLeScan and stopLeScan, which identifies the scan by it.
 */
package net.ralrevo.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Scans for LE devices with BluetoothAdapter.startLeScan (API 18).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothScanner18 extends BluetoothScanner {

    /**
     * Made on the first getInstance and kept; the context of every later call is ignored.
     */
    private static BluetoothScanner18 instance;

    // results arrive on a binder thread; the listener is called on the main thread
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            handler.post(new Runnable() {
                public void run() {
                    onDeviceFound(device);
                }
            });
        }
    };

    public static BluetoothScanner18 getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothScanner18(context);
        }
        return instance;
    }

    private BluetoothScanner18(Context context) {
        super(context);
    }

    @Override
    public void startScan() {
        // Only isScanning and the listener are set here; no receiver is registered, and the
        // overridden stopScan does not unregister one.
        onStarted();
        BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback);
    }

    @Override
    public void stopScan() {
        // Must pass the callback that started the scan; onStopped then clears isScanning and tells
        // the listener.
        BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
        onStopped();
    }
}
