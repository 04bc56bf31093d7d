/*
 * Tests BluetoothSensor under Robolectric. Each test builds a sensor whose listener records every
 * NMEA sentence, then either calls the reading methods directly or connects it to a StandInSensor
 * whose notifications are turned into sentences. They cover how heading, speed, wind and position
 * combine into sentences, sentences dropping out of the log, the GATT connection path, and the
 * checksum format.
 */
package net.ralrevo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import net.ralrevo.stubs.StandInSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSensorTest {

    private static final String POSITION = "6e400004-b5a3-f393-e0a9-e50e24dcca9e ";

    /**
     * Filled in arrival order by the listener from setUp, so last() is the newest sentence; it
     * throws while nothing has been sent.
     */
    private final ArrayList<String> sentences = new ArrayList<String>();
    private BluetoothSensor sensor;

    @Before
    public void setUp() {
        sensor = new BluetoothSensor(RuntimeEnvironment.getApplication());
        sensor.setBluetoothListener(new BluetoothListener() {
            @Override
            public void onNmeaUpdated(String message) {
                sentences.add(message);
            }
        });
    }

    private String last() {
        return sentences.get(sentences.size() - 1);
    }

    private StandInSensor connect(byte[] stored) {
        StandInSensor standIn = new StandInSensor(stored);
        // 4800 baud and 8 V equal the stored bytes 00 00 12 C0 08 (0x12C0 = 18 × 256 + 192 =
        // 4800), which is what lets a stored configuration be left unwritten.
        sensor.setConfiguration(4800, 8);
        sensor.connect(StandInSensor.ADDRESS);
        // Runs the posted connection change and the GATT steps after it, so isConnected is checked
        // only once the main looper is idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sensor.isConnected());
        return standIn;
    }

    private static String format(float value) {
        // Locale.ENGLISH keeps a dot as decimal separator, as in the sentences.
        return String.format(Locale.ENGLISH, "%.1f", value);
    }

    @Test
    public void trueAndMagneticNeedARecentPosition() throws Exception {
        sensor.onCompassUpdated(100, true);
        sensor.onSpeedUpdated(5f);
        // Speed is taken in m/s: 5 × 3.6 = 18.0 km/h and 5 / 0.5144 ≈ 9.7 kn; with no position
        // only the true heading field is filled.
        assertTrue(last().startsWith("$SRVHW,100.0,T,,,9.7,N,18.0,K*"));
        sensor.onGroundWindUpdated(200, 5f, true);
        assertTrue(last().startsWith("$SRMWD,200.0,T,,,9.7,N,5.0,M*"));

        Location here = new Location("");
        here.setLatitude(54.3);
        here.setLongitude(10.1);
        here.setTime(1782907200000L);
        // Altitude 0 and the position's own time give the declination the sensor is expected to
        // apply.
        float declination = new GeomagneticField(54.3f, 10.1f, 0, here.getTime()).getDeclination();
        sensor.onLocationUpdated(here);
        sensor.onSpeedUpdated(5f);
        // Magnetic is true minus declination, for example 100 − 4.0 would give 96.0,M.
        assertTrue(last().startsWith("$SRVHW,100.0,T," + format(100 - declination) + ",M,9.7,N,18.0,K*"));
        sensor.onGroundWindUpdated(200, 5f, false);
        // A magnetic ground wind direction becomes true by adding the declination, the inverse of
        // the heading case.
        assertTrue(last().startsWith("$SRMWD," + format(200 + declination) + ",T,200.0,M,9.7,N,5.0,M*"));

        // Shortens how long a position counts as recent, so a 600 ms sleep is enough to expire it.
        sensor.resetTimout = 500;
        Thread.sleep(600); // the position is no longer recent
        sensor.onCompassUpdated(100, false);
        sensor.onSpeedUpdated(5f);
        // With the position expired, a magnetic heading leaves the true fields empty.
        assertTrue(last().startsWith("$SRVHW,,,100.0,M,9.7,N,18.0,K*"));
    }

    @Test
    public void speedTakesOverHeading() {
        sensor.onCompassUpdated(90, true);
        assertTrue(last().startsWith("$SRHDT,90.0,T*"));
        // getNmeaLog takes a window in milliseconds; 5000 covers everything this test has sent.
        assertTrue(sensor.getNmeaLog(5000).contains("$SRHDT"));

        sensor.onSpeedUpdated(5f);
        // Once speed is known the heading goes out inside VHW, and the lone HDT sentence leaves
        // the log.
        assertFalse(sensor.getNmeaLog(5000).contains("$SRHDT"));
        int count = sentences.size();
        sensor.onCompassUpdated(91, false);
        // A later heading, here magnetic, adds no sentence of its own.
        assertEquals(count, sentences.size());
    }

    @Test
    public void staleSentencesLeaveTheStatus() throws Exception {
        sensor.onBatteryUpdated(12.5f);
        // Longer than the 500 ms window passed to getNmeaLog below, so the battery sentence (XDR)
        // is too old while the depth one is fresh.
        Thread.sleep(600);
        sensor.onDepthUpdated(12.3f, -1f);
        String log = sensor.getNmeaLog(500);
        assertTrue(log.contains("$SRDPT,12.3,-1.0*"));
        assertFalse(log.contains("$SRXDR"));
    }

    @Test
    public void aStoredConfigurationEqualToTheSettingsIsNotWritten() {
        // Baud rate 0x000012C0 = 4800, most significant byte first, then 8 V, the same values
        // connect() sets.
        byte[] stored = {0, 0, 0x12, (byte) 0xC0, 8};
        // a write would replace the characteristic's value with a new array
        assertSame(stored, connect(stored).configuration());
    }

    @Test
    public void connectsWithoutDeviceInformationPastACharacteristicThatDoesNotNotify() {
        StandInSensor standIn = new StandInSensor(null);
        // A write-only characteristic without a notification descriptor; connecting has to pass
        // over it and still finish.
        standIn.sensorService.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        sensor.connect(StandInSensor.ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sensor.isConnected());
    }

    @Test
    public void aDeviceWithoutTheSensorServiceIsLetGo() {
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02");
        sensor.connect(other.getAddress());
        // The sensor's GATT handle is read directly so the shadow can be given a service before
        // the connection state changes.
        BluetoothGatt gatt = sensor.mBluetoothGatt;
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(other).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        // Finding only a service other than the sensor service must end with the GATT closed.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void positionsNearZeroKeepTheirHemisphere() {
        StandInSensor standIn = connect(new byte[5]);
        standIn.notify(POSITION + "4001456a001e00000000001e0000000000"); // 0°30' N, 0°30' E
        // 0°30' is written as degrees then minutes, 0030.000000 for latitude and 00030.000000 with
        // three degree digits for longitude; a zero degree part must not lose the hemisphere.
        assertTrue(last().startsWith("$SRRMC,120000.000,A,0030.000000,N,00030.000000,E,"));
        standIn.notify(POSITION + "4001456a00e2ff00000000e2ff00000000"); // 0°30' S, 0°30' W
        assertTrue(last().startsWith("$SRRMC,120000.000,A,0030.000000,S,00030.000000,W,"));
    }

    @Test
    public void checksumHasTwoDigits() {
        sensor.onApparentWindUpdated(0, 5.15f);
        // 5.15 m/s × 1.944 ≈ 10.0 kn; the checksum, the XOR of the characters between $ and *, is
        // always two hex digits, so a value below 0x10 keeps its leading zero.
        assertEquals("$SRMWV,0.0,R,10.0,N,A*0D", last());
    }
}
