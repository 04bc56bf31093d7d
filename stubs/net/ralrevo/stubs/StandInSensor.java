package net.ralrevo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

/**
 * Stand-in for the boat's Bluetooth LE sensor, a device that is not here. It plays the sensor
 * through Robolectric's Bluetooth shadows, no more: it is reported to LE scans, accepts a GATT
 * connection, offers the Device Information service with the configuration characteristic and
 * the sensor service with its seven characteristics, and delivers notifications, each a line
 * "<characteristic uuid> <payload in hex>", through the app's GATT callback.
 */
public class StandInSensor {

    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    public static final String NAME = "Stand-in sensor";

    private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIGURATION = UUID.fromString("6e400100-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID SENSOR_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final BluetoothGattCharacteristic configuration;
    public final BluetoothGattService sensorService;
    public BluetoothGatt gatt;

    // configuration: the five bytes the sensor holds, baud rate most significant byte first, then
    // the warning voltage; null for a sensor without the Device Information service
    public StandInSensor(byte[] configuration) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);

        final BluetoothGattService deviceInformation =
                new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        this.configuration = new BluetoothGattCharacteristic(CONFIGURATION,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        this.configuration.setValue(configuration);
        deviceInformation.addCharacteristic(this.configuration);

        sensorService = new BluetoothGattService(SENSOR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 4; i <= 10; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                    UUID.fromString(String.format("6e4000%02x-b5a3-f393-e0a9-e50e24dcca9e", i)),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
            sensorService.addCharacteristic(c);
        }

        // a connection is accepted as the radio would: the state change arrives after connectGatt
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            if (configuration != null) shadowOf(gatt).addDiscoverableService(deviceInformation);
            shadowOf(gatt).addDiscoverableService(sensorService);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(device)
                    .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        });
    }

    // makes the sensor heard once more by LE scans (Robolectric's scanner reports what it has
    // heard when a scan starts)
    public void advertise() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, -60, System.nanoTime()));
    }

    public byte[] configuration() {
        return configuration.getValue();
    }

    // delivers one notification line; a characteristic whose notifications are not turned on
    // sends nothing
    public void notify(String line) {
        String[] fields = line.trim().split("\\s+");
        BluetoothGattCharacteristic c = sensorService.getCharacteristic(UUID.fromString(fields[0]));
        if (gatt != null && Arrays.equals(c.getDescriptor(CLIENT_CONFIGURATION).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            c.setValue(HexFormat.of().parseHex(fields[1]));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        }
    }

    // the sensor goes out of range
    public void lose() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }
}
