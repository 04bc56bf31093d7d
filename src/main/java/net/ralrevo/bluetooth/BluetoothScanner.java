/*
 * Runs classic Bluetooth discovery and reports it to one OnEventListener. startScan registers a
 * receiver for found and finished broadcasts, sets isScanning and asks the default adapter to
 * discover. Each found device goes on as its address and name. stopScan unregisters the receiver,
 * cancels discovery and clears isScanning. The LE subclasses reuse onStarted, onStopped and
 * onDeviceFound, so the listener sees the same events whichever scan runs.
 */
package net.ralrevo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Finds Bluetooth devices with classic discovery, for Android below 4.3 where there is no LE
 * scan. BluetoothScanner18 and BluetoothScanner21 scan for LE devices instead.
 */
public class BluetoothScanner {

    public interface OnEventListener {
        void onScanStarted();

        void onScanStopped();

        // id is the device's address
        void onScanResult(String id, String name);
    }

    /**
     * Set only by onStarted and onStopped; the receiver reads it so that a finished discovery
     * stops the scan only while one is running.
     */
    public boolean isScanning = false;

    private Context context;
    private OnEventListener onEventListener;

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // getName() can be null for a device whose name is not known; it is passed on as
                // is.
                onDeviceFound(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (isScanning) {
                // discovery finished by itself
                stopScan();
            }
        }
    };

    public BluetoothScanner(Context context) {
        // The application context outlives any Activity, which matters because the LE subclasses
        // keep one instance for the whole process.
        this.context = context.getApplicationContext();
    }

    /**
     * Only one listener is held; a later call replaces it, and null silences all events.
     */
    public void onEvent(OnEventListener listener) {
        onEventListener = listener;
    }

    public void startScan() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered before discovery starts so no early ACTION_FOUND is missed;
        // stopScan unregisters it, and unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered.
        context.registerReceiver(discoveryReceiver, filter);
        // isScanning is true before any broadcast can arrive, so the finished branch of the
        // receiver applies from the first broadcast.
        onStarted();
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    public void stopScan() {
        context.unregisterReceiver(discoveryReceiver);
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        onStopped();
    }

    protected void onStarted() {
        isScanning = true;
        if (onEventListener != null) {
            onEventListener.onScanStarted();
        }
    }

    protected void onStopped() {
        isScanning = false;
        if (onEventListener != null) {
            onEventListener.onScanStopped();
        }
    }

    protected void onDeviceFound(BluetoothDevice device) {
        if (onEventListener != null) {
            onEventListener.onScanResult(device.getAddress(), device.getName());
        }
    }
}
