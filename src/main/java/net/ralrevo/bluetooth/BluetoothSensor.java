/*
 * Connects to a Bluetooth LE marine sensor and decodes its notified characteristics into position,
 * heading, speed, wind, ground track, depth and battery values. Each value is passed on as a
 * listener callback and as an NMEA 0183 sentence. connect starts a chain of GATT callbacks:
 * connecting triggers service discovery, and discovery may read and rewrite a configuration
 * characteristic. Each setup step ends in enableServices, which turns on notifications one
 * descriptor at a time before reporting onConnected. The on...Updated methods stamp the time of
 * each input so later values can combine with recent ones, such as declination from the last
 * position. updateNmea keeps the newest sentence of each kind, and getNmeaLog returns the ones
 * that are still fresh.
 */
package net.ralrevo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class BluetoothSensor {


    /**
     * Null when the device has no Bluetooth; startCapture then reports "no adapter" instead of
     * connecting.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by startCapture and cleared by stopCapture; the GATT callbacks use the gatt they are
     * handed, not this field.
     */
    public BluetoothGatt mBluetoothGatt;

    public Context context;

    /**
     * Service whose characteristics enableServices subscribes to; a peer without it is
     * disconnected with "no sensor service".
     */
    private UUID serviceUUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Each characteristic identifier below selects one payload layout in onCharacteristicChanged.
     */
    private UUID positionUUID = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID headingUUID = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID speedUUID = UUID.fromString("6e400006-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID windUUID = UUID.fromString("6e400007-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID batteryUUID = UUID.fromString("6e400008-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID groundUUID = UUID.fromString("6e400009-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID depthUUID = UUID.fromString("6e40000a-b5a3-f393-e0a9-e50e24dcca9e");


    /**
     * Standard client characteristic configuration descriptor; writing the enable-notification
     * value to it makes the peer start sending that characteristic's changes.
     */
    private UUID descriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private UUID deviceinformationUUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Read after discovery to compare the peer's stored baud rate and warning voltage with
     * baudRate and warnVoltage.
     */
    private UUID configurationUUID = UUID.fromString("6e400100-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * True from construction until cancel.
     */
    public boolean isActive = false;

    /**
     * Newest sentence of each Sentence kind, indexed by ordinal, with the time it was built.
     */
    private String[] sentenceLog = new String[Sentence.values().length];
    private Long[] sentenceLogTime = new Long[Sentence.values().length];


    /**
     * Time of the last value for each Input, indexed by ordinal; it is null until the first value,
     * which haveInput treats as no input.
     */
    private Long[] inputLog = new Long[Input.values().length];
    /**
     * Milliseconds for which an input counts as current in haveInput.
     */
    public int resetTimout = 5000;

    private String address = "";
    public String  name = "";

    private BluetoothListener bluetoothListener;
    /**
     * Set only by setConfiguration; while false, reading the configuration never leads to a write.
     */
    private boolean isConfigurationChanged = false;
    /**
     * Values written to the configuration characteristic when they differ from what the peer
     * holds.
     */
    public int baudRate = 4800;
    public int warnVoltage = 8;


    /**
     * NMEA field formats fixed to English so the decimal separator is a point; the constructor
     * applies their patterns.
     */
    DecimalFormat formatLatDeg = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
    DecimalFormat formatLonDeg = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
    DecimalFormat formatMin = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
    DecimalFormat formatDec = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);

    public BluetoothSensor(Context context) {
        Log.d("BluetoothSensor", "init");

        this.context = context;
        isActive = true;
        final BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // Degrees are zero-padded to two or three digits, so longitude 7 becomes "007". Minutes
        // get six decimals, so 30.5 becomes "30.500000". Other values get one decimal, so 5
        // becomes "5.0".
        formatLatDeg.applyPattern("00");
        formatLonDeg.applyPattern("000");
        formatMin.applyPattern("00.000000");
        formatDec.applyPattern("0.0");
        // Empty strings keep getNmeaLog from emitting null, and zero times mark every sentence as
        // never sent.
        Arrays.fill(sentenceLog, "");
        Arrays.fill(sentenceLogTime, 0L);

    }

    public void connect(String address) {
        Log.d("BluetoothSensor", "connect " + address);

        // Kept so that startCapture can connect to the same address again later.
        this.address = address;
        startCapture();
    }


    public void disconnect(String reason) {
        Log.d("BluetoothSensor", "disconnect ");

        stopCapture(reason);
    }

    public void startCapture() {
        Log.d("BluetoothSensor", "startCapture " + address);

        if (mBluetoothAdapter == null) {
            onDisconnected("no adapter");
        } else {

            // getRemoteDevice does not contact the device; whether it can be reached shows only
            // when connectGatt reports a state change.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

            if (device == null) {
                onDisconnected("no device");
            } else {
                name = device.getName();
                Log.d("BluetoothSensor","mBluetoothGatt = device.connectGatt");
                // autoConnect false asks for a direct connection attempt; every later step runs
                // from mGattCallback.
                mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
            }
        }
    }

    public void stopCapture(String reason) {
        Log.d("SR_BLE","stopCapture " + reason);

        // Disconnects before closing. Clearing the field makes a second stopCapture skip straight
        // to the report.
        if (mBluetoothGatt != null) {
            Log.d("SR_BLE","mBluetoothGatt.disconnect");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Listeners hear the reason even when no connection existed.
        onDisconnected(reason);

    }


    /**
     * Each callback either issues the next GATT request or ends setup. The chain is connect,
     * discover, an optional configuration read and write, then descriptor writes until
     * onConnected.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d("BluetoothSensor", "onConnectionStateChange " + status + " " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Characteristics can be looked up only after discovery, so setup continues in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onDisconnected("disconnected");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            Log.d("BluetoothSensor", "onServicesDiscovered " + status + " ");

            BluetoothGattCharacteristic configCharacteristic;

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The configuration characteristic lives in the Device Information service. When
                // it is present it is read first, and enableServices is then reached through
                // onCharacteristicRead or onCharacteristicWrite instead of from here.
                BluetoothGattService services = gatt.getService(deviceinformationUUID);

                if (services != null) {
                    configCharacteristic = services.getCharacteristic(configurationUUID);
                    if (configCharacteristic != null) {
                        gatt.readCharacteristic(configCharacteristic);
                    } else {
                        enableServices(gatt);
                    }
                } else {
                    // Without the Device Information service there is no configuration to settle.
                    enableServices(gatt);
                }
            } else {
                onDisconnected("no service discovered");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Every descriptor write callback, whatever its status, re-enters enableServices,
            // which moves on to the next descriptor that has no value yet.
            Log.d("BluetoothSensor", "onDescriptorWrite " + descriptor.getCharacteristic().getUuid().toString() + " " + descriptor.getUuid().toString() + " " + descriptor.getValue().toString() + " = " + status);
            enableServices(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] pay;
            UUID cuuid;

            int storedBaudRate;
            int storedWarnVoltage;
            byte[] value;

            boolean needToChange = false;

            cuuid = characteristic.getUuid();
            pay = characteristic.getValue();

            Log.d("BluetoothSensor", "onCharacteristicRead " + cuuid + " size " + (pay != null ? pay.length : 0) + " ststus " + status);

            if (pay != null) {
                // Only the configuration characteristic is read here; all other characteristics
                // arrive as notifications.
                if (cuuid.compareTo(configurationUUID) == 0) {

                    // When setConfiguration was never called, needToChange stays false and setup
                    // goes straight on to notifications.
                    if (isConfigurationChanged) {
                        if (pay.length >= 5) {
                            // most significant byte first, as written below
                            storedBaudRate = ((0x000000FF & pay[0]) << 24) | ((0x000000FF & pay[1]) << 16) | ((0x000000FF & pay[2]) << 8) | (0x000000FF & pay[3]);
                            // Example: bytes 00 00 12 C0 08 give storedBaudRate 4800 and
                            // storedWarnVoltage 8. These match the defaults, so nothing is
                            // written.
                            storedWarnVoltage = (0x000000FF & pay[4]);

                            Log.d("BluetoothSensor", "onCharacteristicRead storedBaudRate = " + storedBaudRate + " warning voltage = " + storedWarnVoltage);

                            if (storedBaudRate != baudRate) {
                                needToChange = true;
                            }
                            if (storedWarnVoltage != warnVoltage) {
                                needToChange = true;
                            }
                        } else {
                            // A payload shorter than five bytes cannot hold both values, so the
                            // whole configuration is written.
                            needToChange = true;
                        }
                    }

                    if (needToChange) {
                        // Same layout as the read: four bytes of baudRate, most significant first,
                        // then warnVoltage cut to one byte. 4800 and 8 become 00 00 12 C0 08.
                        value = new byte[]{
                                (byte) (baudRate >>> 24),
                                (byte) (baudRate >>> 16),
                                (byte) (baudRate >>> 8),
                                (byte) baudRate,

                                (byte) warnVoltage
                        };

                        characteristic.setValue(value);
                        // Setup continues from onCharacteristicWrite once the write completes.
                        gatt.writeCharacteristic(characteristic);

                    } else {
                        enableServices(gatt);

                    }
                }
            }
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("BluetoothSensor", "onCharacteristicWrite " + characteristic.getUuid().toString() + " = " + status);

            // Called whatever the status, so a failed configuration write does not stop setup.
            enableServices(gatt);
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            byte[] pay;
            UUID cuuid;

            cuuid = characteristic.getUuid();

            pay = characteristic.getValue();

            if (pay != null) {
                // Each branch checks the minimum payload length for its layout; a shorter payload
                // or an unknown characteristic is ignored. Multi-byte fields are least significant
                // byte first.
                if(cuuid.compareTo(positionUUID ) == 0 && pay.length >= 17){
                    long datetimeseconds;
                    int miliseconds;
                    int slatdeg;
                    long slatdec;
                    int slondeg;
                    long slondec;

                    double lat;
                    double lon;
                    double latd;
                    double latmin;
                    double lond;
                    double lonmin;

                    Location location;

                    // Four bytes of seconds since the epoch, least significant first.
                    datetimeseconds = (0x000000FF & pay[0]) | ((0x000000FF & pay[1]) << 8) | ((0x000000FF & pay[2]) << 16) | ((0x000000FF & pay[3]) << 24);
                    // The fifth byte counts hundredths of a second, so 25 becomes 250 ms.
                    miliseconds = (0x000000FF & pay[4]) * 10;

                    // coordinates arrive as signed degrees*100 + whole minutes, plus fractional minutes in units of 1e-8
                    slatdeg = (short) ((0x000000FF & pay[5]) | ((0x000000FF & pay[6]) << 8));
                    slatdec = (0x000000FF & pay[7]) | ((0x000000FF & pay[8]) << 8) | ((0x000000FF & pay[9]) << 16) | ((0x000000FF & pay[10]) << 24);
                    slondeg = (short) ((0x000000FF & pay[11]) | ((0x000000FF & pay[12]) << 8));
                    slondec = (0x000000FF & pay[13]) | ((0x000000FF & pay[14]) << 8) | ((0x000000FF & pay[15]) << 16) | ((0x000000FF & pay[16]) << 24);

                    // Integer division truncates toward zero, splitting 4530 into 45 degrees and
                    // 30 minutes. A fraction of 50000000 makes the minutes 30.5, so lat = 45 +
                    // 30.5/60 = 45.508333. Minutes come from absolute values, so -4530 gives -45
                    // and 30, and the minutes are subtracted. The sign comes from slatdeg and
                    // slondeg, since 0 degrees has none: -30 is 0 degrees 30 minutes south.
                    latd = slatdeg / 100;
                    latmin = Math.abs(slatdeg) - Math.abs(latd * 100);
                    latmin = latmin + (double) slatdec / 100000000;

                    if (slatdeg >= 0) {
                        lat = latd + (latmin / 60);
                    } else {
                        lat = latd - (latmin / 60);
                    }

                    lond = slondeg / 100;
                    lonmin = Math.abs(slondeg) - Math.abs(lond * 100);
                    lonmin = lonmin + (double) slondec / 100000000;

                    if (slondeg >= 0) {
                        lon = lond + (lonmin / 60);
                    } else {
                        lon = lond - (lonmin / 60);
                    }
                    // The Location has no provider name and altitude 0; that altitude also feeds
                    // GeomagneticField in onLocationUpdated.
                    location = new Location("");
                    location.setAltitude(0);
                    location.setLatitude(lat);
                    location.setLongitude(lon);
                    // Example: 1000 seconds and 250 ms give time 1000250.
                    location.setTime(datetimeseconds * 1000 + miliseconds);

                    // A zero seconds value is not reported, so POSITION stays unregistered and
                    // declination is not updated.
                    if (datetimeseconds > 0) {

                        onLocationUpdated(location);
                    }
                } else if(cuuid.compareTo(headingUUID ) == 0 && pay.length >= 3){
                    int btrue;
                    int heading;
                    // Heading in whole degrees as an unsigned 16-bit value; a third byte of 1
                    // marks true north, and any other value means magnetic.
                    heading = (0x000000FF & pay[0]) | ((0x000000FF & pay[1]) << 8);
                    btrue = (0x000000FF & pay[2]);

                    Log.d("BluetoothSensor resolve", "heading "+heading+" "+btrue);

                    if (btrue == 1) {

                        onCompassUpdated(heading, true);
                    } else {
                        onCompassUpdated(heading, false);
                    }

                }else if(cuuid.compareTo(speedUUID ) == 0 && pay.length >= 2){

                    int sspeed;
                    float speed;
                    sspeed = (0x000000FF & pay[0]) | ((0x000000FF & pay[1]) << 8);
                    // Speed arrives in hundredths, so 523 becomes 5.23.
                    speed = sspeed / 100f;

                    Log.d("BluetoothSensor resolve", "speed "+ speed);

                    onSpeedUpdated(speed);


                }else if(cuuid.compareTo(windUUID ) == 0 && pay.length >= 5){

                    int frame;
                    int wind;
                    float speed;

                    // Layout: angle in degrees, then a frame byte, then speed in hundredths.
                    wind = (0x000000FF & pay[0]) | ((0x000000FF & pay[1]) << 8);
                    frame = (0x000000FF & pay[2]);
                    speed = (0x000000FF & pay[3]) | ((0x000000FF & pay[4]) << 8);
                    speed = speed / 100f;

                    Log.d("BluetoothSensor resolve", "wind "+wind+" "+frame+" "+speed);

                    // Frame 0 is apparent wind, 1 is true wind, and 2 and 3 are ground wind with a
                    // true or a magnetic direction. Any other frame is dropped.
                    switch (frame) {
                        case 0:
                            onApparentWindUpdated(wind, speed);
                            break;
                        case 1:
                            onTrueWindUpdated(wind, speed);
                            break;
                        case 2:
                            onGroundWindUpdated(wind, speed, true);
                            break;
                        case 3:
                            onGroundWindUpdated(wind, speed, false);
                            break;
                    }

                }else if(cuuid.compareTo(batteryUUID ) == 0 && pay.length >= 2){
                    int sbattery;
                    float battery;
                    sbattery = (0x000000FF & pay[0]) | ((0x000000FF & pay[1]) << 8);
                    // Tenths of a volt: 124 becomes 12.4.
                    battery = sbattery / 10f;

                    Log.d("BluetoothSensor resolve", "battery " + battery);

                    onBatteryUpdated(battery);

                }else if(cuuid.compareTo(groundUUID ) == 0 && pay.length >= 5){

                    int btrue;
                    int cog;
                    float sog;
                    float ssog;

                    // Layout: course in degrees, a true-north flag byte, then speed in hundredths,
                    // so 250 becomes 2.5.
                    cog = (0x000000FF & pay[0]) | ((0x000000FF & pay[1]) << 8);
                    btrue = (0x000000FF & pay[2]);
                    ssog = (0x000000FF & pay[3]) | ((0x000000FF & pay[4]) << 8);

                    sog = ssog / 100f;

                    Log.d("BluetoothSensor resolve", "ground " +cog+" "+sog);


                    if (btrue == 1) {
                        onGroundUpdated(cog, true, sog);
                    } else {
                        onGroundUpdated(cog, false, sog);
                    }

                }else if(cuuid.compareTo(depthUUID ) == 0 && pay.length >= 6){

                    int sdepth;
                    int sdepthoffset;
                    float depth;
                    float depthoffset;

                    // A 32-bit depth and a signed 16-bit offset, both in tenths; offset bytes F6
                    // FF give -10, which becomes -1.0.
                    sdepth = (0x000000FF & pay[0]) | ((0x000000FF & pay[1]) << 8)| ((0x000000FF & pay[2]) << 16) | ((0x000000FF & pay[3]) << 24);
                    sdepthoffset = (short) ((0x000000FF & pay[4]) | ((0x000000FF & pay[5]) << 8));

                    depth = sdepth / 10f;
                    depthoffset = sdepthoffset / 10f;

                    Log.d("BluetoothSensor resolve", "depth "+depth+" "+depthoffset);

                    onDepthUpdated(depth, depthoffset);

                }
            }
        }

    };

    /**
     * Takes effect only at the next configuration read during setup. It must be called before
     * services are discovered to reach the peer.
     */
    public void setConfiguration(int baudrate, int warnVoltage) {

        isConfigurationChanged = true;

        this.baudRate = baudrate;
        this.warnVoltage = warnVoltage;
    }


    public void setBluetoothListener(BluetoothListener bluetoothListener) {
        this.bluetoothListener = bluetoothListener;
    }

    public void removeBluetoothListener() {
        bluetoothListener = null;
    }


    /**
     * Runs after each setup step. Each pass scans the sensor service from its first characteristic
     * and either issues one descriptor write or, when none is pending, reports onConnected.
     */
    private void enableServices(BluetoothGatt gatt) {

        Log.d("SR_BLE","enableServices");
        BluetoothGattService services;
        BluetoothGattCharacteristic c;
        BluetoothGattDescriptor dr;

        services = gatt.getService(serviceUUID);

        if (services != null) {
            List<BluetoothGattCharacteristic> list = services.getCharacteristics();

            // enable notifications one characteristic at a time; onDescriptorWrite calls back here for the next one
            for (int i = 0; i < list.size(); i++) {
                c = list.get(i);

                dr = c.getDescriptor(descriptorUUID);
                if (dr == null) continue; // a characteristic that does not notify has no such descriptor

                Log.d("BluetoothSensor", "enableServices check " + dr.getCharacteristic().getUuid().toString() + " " + dr.getUuid().toString() + " = " + dr.getValue() + " " + dr.getPermissions());

                // A null value means this client has not written the descriptor yet. The value set
                // below marks it as done, so the next pass, entered from onDescriptorWrite, moves
                // on to the following characteristic. onConnected is reached only when every
                // descriptor has a value.
                if (dr.getValue() == null) {

                    Log.d("BluetoothSensor", "enableServices value " + dr.getCharacteristic().getUuid().toString() + " " + dr.getUuid().toString() + " = " + dr.getValue());

                    // This enables local delivery of notifications, and the descriptor write asks
                    // the peer to send them. Android GATT handles one request at a time, so the
                    // method returns and waits for onDescriptorWrite.
                    gatt.setCharacteristicNotification(c, true);
                    dr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    gatt.writeDescriptor(dr);
                    return;
                }
            }
            // Reached when every descriptor already holds a value, including when no
            // characteristic has this descriptor.
            onConnected();
        } else {
            // not the sensor: let it go, so the connect does not hang
            stopCapture("no sensor service");
        }

    }


    /**
     * Stamps the wall-clock time of the latest value of this input.
     */
    private void registerInput(Input input) {
        inputLog[input.ordinal()] = new Date().getTime();
    }


    /**
     * True only if a value arrived within resetTimout milliseconds. With 5000, a position from 6
     * seconds ago no longer counts, so fields that depend on declination are left empty.
     */
    public boolean haveInput(Input input) {
        Long time = new Date().getTime();
        return inputLog[input.ordinal()] != null && (time - inputLog[input.ordinal()] < resetTimout);
    }

    /**
     * Kinds of decoded input whose freshness inputLog tracks by ordinal.
     */
    public enum Input {
        POSITION,
        GROUND,
        COMPASS,
        SPEED,
        APARENTWIND,
        TRUEWIND,
        GROUNDWIND,
        DEPTH,
        BATTERY
    }

    /**
     * Builds MWV with the relative reference R and the speed scaled by 1.9438444 into knots.
     */
    public void onApparentWindUpdated(int awa, float aws) {
        registerInput(Input.APARENTWIND);

        if (bluetoothListener != null) {
            bluetoothListener.onApparentWindUpdated(awa, aws);
        }
        updateNmea(Sentence.MWV, formatDec.format(awa) + ",R," +
                formatDec.format(aws * 1.9438444f) + ",N," +
                "A"
        );

    }

    /**
     * Same MWV layout marked T. It replaces any stored apparent-wind MWV, since both share one
     * slot in sentenceLog.
     */
    public void onTrueWindUpdated(int twa, float tws) {
        registerInput(Input.TRUEWIND);

        if (bluetoothListener != null) {
            bluetoothListener.onTrueWindUpdated(twa, tws);
        }
        updateNmea(Sentence.MWV, formatDec.format(twa) + ",T," +
                formatDec.format(tws * 1.9438444f) + ",N," +
                "A"
        );
    }

    public void onGroundWindUpdated(int gwd, float gws, boolean isTrue) {
        registerInput(Input.GROUNDWIND);

        float gwdt;

        if (bluetoothListener != null) {
            bluetoothListener.onGroundWindUpdated(gwd, gws, isTrue);
        }

        // MWD carries the true and magnetic direction, the speed in knots and the unscaled speed
        // labelled M. The missing direction is derived from declination only while a position is
        // current; otherwise its two fields stay empty.
        if (isTrue) {
            if (haveInput(Input.POSITION)) {
                // Magnetic is true minus declination, wrapped into range: 10 with declination 15
                // gives -5, then 355.
                gwdt = gwd - declination;
                if (gwdt > 360) gwdt = gwdt - 360;
                if (gwdt < 0) gwdt = 360 + gwdt;

                updateNmea(Sentence.MWD, formatDec.format(gwd) + ",T," +
                        formatDec.format(gwdt) + ",M," +
                        formatDec.format(gws * 1.9438444f) + ",N," +
                        formatDec.format(gws) + ",M"
                );
            } else {
                updateNmea(Sentence.MWD, formatDec.format(gwd) + ",T," +
                        "," +
                        "," +
                        formatDec.format(gws * 1.9438444f) + ",N," +
                        formatDec.format(gws) + ",M"
                );
            }
        } else {
            if (haveInput(Input.POSITION)) {
                // True is magnetic plus declination: 350 with declination 15 gives 365, then 5.
                gwdt = gwd + declination;
                if (gwdt > 360) gwdt = gwdt - 360;
                if (gwdt < 0) gwdt = 360 + gwdt;

                updateNmea(Sentence.MWD, formatDec.format(gwdt) + ",T," +
                        formatDec.format(gwd) + ",M," +
                        formatDec.format(gws * 1.9438444f) + ",N," +
                        formatDec.format(gws) + ",M"
                );
            } else {
                updateNmea(Sentence.MWD, "" +
                        "," +
                        "," +
                        formatDec.format(gwd) + ",M," +
                        formatDec.format(gws * 1.9438444f) + ",N," +
                        formatDec.format(gws) + ",M"
                );
            }
        }
    }


    /**
     * declination is refreshed by each position. compassHeading and isTrueHeading keep the last
     * compass reading for VHW, which is built when speed arrives.
     */
    private float declination = 0f;
    private float compassHeading = 0f;
    private boolean isTrueHeading = false;

    public void onCompassUpdated(int bearing, boolean isTrue) {
        registerInput(Input.COMPASS);

        if (bluetoothListener != null) {
            bluetoothListener.onCompassUpdated(bearing, isTrue);
        }
        compassHeading = bearing;
        isTrueHeading = isTrue;

        // While speed is current, the heading goes out inside VHW, so HDT and HDM are built only
        // when there is no current speed.
        if (isTrue) {
            if (!haveInput(Input.SPEED)) {
                updateNmea(Sentence.HDT, formatDec.format(bearing) + ",T");
            }
        } else {
            if (!haveInput(Input.SPEED)) {
                updateNmea(Sentence.HDM, formatDec.format(bearing) + ",M");
            }
        }
    }

    public void onSpeedUpdated(float speed) {
        registerInput(Input.SPEED);
        float cmpassmagn;
        float cmpasstrue;

        if (bluetoothListener != null) {
            bluetoothListener.onSpeedUpdated(speed);
        }
        //delete hdt, hdm messages - not needed here anymore
        sentenceLogTime[Sentence.HDT.ordinal()] = 0L;
        sentenceLogTime[Sentence.HDM.ordinal()] = 0L;

        // VHW needs a current compass reading for its heading; without one, only the speed fields
        // are filled. The other heading reference is derived through declination when a position
        // is current.
        if (haveInput(Input.COMPASS)) {
            if (isTrueHeading) {
                if (haveInput(Input.POSITION)) {
                    cmpassmagn = compassHeading - declination;
                    if (cmpassmagn > 360) cmpassmagn = cmpassmagn - 360;
                    if (cmpassmagn < 0) cmpassmagn = 360 + cmpassmagn;

                    updateNmea(Sentence.VHW, formatDec.format(compassHeading) + ",T," +
                            formatDec.format(cmpassmagn) + ",M," +
                            formatDec.format(speed * 1.9438444f) + ",N," +
                            formatDec.format(speed * 3.6f) + ",K"
                    );
                } else {

                    updateNmea(Sentence.VHW, formatDec.format(compassHeading) + ",T," +
                            "," +
                            "," +
                            formatDec.format(speed * 1.9438444f) + ",N," +
                            formatDec.format(speed * 3.6f) + ",K"
                    );
                }
            } else {
                if (haveInput(Input.POSITION)) {
                    // Example: magnetic 100 with declination -3 gives true 97.
                    cmpasstrue = compassHeading + declination;
                    if (cmpasstrue > 360) cmpasstrue = cmpasstrue - 360;
                    if (cmpasstrue < 0) cmpasstrue = 360 + cmpasstrue;

                    updateNmea(Sentence.VHW, formatDec.format(cmpasstrue) + ",T," +
                            formatDec.format(compassHeading) + ",M," +
                            formatDec.format(speed * 1.9438444f) + ",N," +
                            formatDec.format(speed * 3.6f) + ",K"
                    );
                } else {
                    updateNmea(Sentence.VHW, "" +
                            "," +
                            "," +
                            formatDec.format(compassHeading) + ",M," +
                            formatDec.format(speed * 1.9438444f) + ",N," +
                            formatDec.format(speed * 3.6f) + ",K"
                    );
                }
            }
        } else {

            updateNmea(Sentence.VHW, "" +
                    "," +
                    "," +
                    "," +
                    "," +
                    formatDec.format(speed * 1.9438444f) + ",N," +
                    formatDec.format(speed * 3.6f) + ",K"
            );
        }
    }


    /**
     * Last ground course and speed, used in RMC when a position arrives while this input is still
     * current; no sentence is built from here.
     */
    private float sogGround = 0f;
    private int cogGround = 0;
    private boolean isTrueGround = true;

    public void onGroundUpdated(int bearing, boolean isTrue, float speed) {
        registerInput(Input.GROUND);

        if (bluetoothListener != null) {
            bluetoothListener.onGroundUpdated(bearing, isTrue, speed);
        }

        cogGround = bearing;
        isTrueGround = isTrue;
        sogGround = speed;

    }

    /**
     * Besides passing the fix on, this refreshes declination and builds RMC, the only sentence
     * that carries the position.
     */
    public void onLocationUpdated(Location location) {
        registerInput(Input.POSITION);

        if (bluetoothListener != null) {
            bluetoothListener.onLocationUpdated(location);
        }
        Date d = new Date(location.getTime());

        // RMC time and date are formatted in UTC.
        SimpleDateFormat t = new SimpleDateFormat("HHmmss.SSS", Locale.US);
        SimpleDateFormat ds = new SimpleDateFormat("ddMMyy", Locale.US);
        t.setTimeZone(TimeZone.getTimeZone("UTC"));
        ds.setTimeZone(TimeZone.getTimeZone("UTC"));

        String lat, lon;
        double latDec, latDeg, lonDec, lonDeg;
        int cogt;

        lat = "N";
        lon = "E";
        // Splits the absolute value into whole degrees and decimal minutes: -45.508333 gives 45
        // and 30.5, written 4530.500000 with hemisphere S.
        latDec = Math.abs(location.getLatitude());
        latDeg = (int) latDec;
        latDec = (latDec - latDeg) * 60;
        if (location.getLatitude() < 0) lat = "S";

        lonDec = Math.abs(location.getLongitude());
        lonDeg = (int) lonDec;
        lonDec = (lonDec - lonDeg) * 60;
        if (location.getLongitude() < 0) lon = "W";

        // Declination is positive when magnetic north lies east of true north, so other methods
        // add it to magnetic values to get true ones.
        GeomagneticField geom = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), location.getTime());

        declination = geom.getDeclination();


        // RMC fields: UTC time, status A, latitude, longitude, speed in knots, true course, date,
        // then empty magnetic variation fields. Speed and course are empty when no ground input is
        // current.
        if (haveInput(Input.GROUND)) {
            if (isTrueGround) {
                updateNmea(Sentence.RMC,
                        t.format(d) + "," +
                                "A" + "," +
                                formatLatDeg.format(latDeg) + formatMin.format(latDec) + "," + lat + "," +
                                formatLonDeg.format(lonDeg) + formatMin.format(lonDec) + "," + lon + "," +
                                formatDec.format(sogGround * 1.9438444f) + "," +
                                formatDec.format(cogGround) + "," +
                                ds.format(d) + "," +
                                "," +
                                ""
                );

            } else {
                // A magnetic course becomes true by adding declination and rounding: 100 with
                // declination 2.4 gives 102.
                cogt = Math.round(cogGround + declination);
                if (cogt > 360) cogt = cogt - 360;
                if (cogt < 0) cogt = 360 + cogt;

                updateNmea(Sentence.RMC,
                        t.format(d) + "," +
                                "A" + "," +
                                formatLatDeg.format(latDeg) + formatMin.format(latDec) + "," + lat + "," +
                                formatLonDeg.format(lonDeg) + formatMin.format(lonDec) + "," + lon + "," +
                                formatDec.format(sogGround * 1.9438444f) + "," +
                                formatDec.format(cogt) + "," +
                                ds.format(d) + "," +
                                "," +
                                ""
                );
            }
        } else {
            updateNmea(Sentence.RMC,
                    t.format(d) + "," +
                            "A" + "," +
                            formatLatDeg.format(latDeg) + formatMin.format(latDec) + "," + lat + "," +
                            formatLonDeg.format(lonDeg) + formatMin.format(lonDec) + "," + lon + "," +
                            "," +
                            "," +
                            ds.format(d) + "," +
                            "," +
                            ""
            );

        }
    }


    public void onBatteryUpdated(float voltage) {
        registerInput(Input.BATTERY);

        if (bluetoothListener != null) {
            bluetoothListener.onBatteryUpdated(voltage);
        }
        // XDR reading of type U with the voltage in V and an empty transducer name.
        updateNmea(Sentence.XDR, "U," +
                formatDec.format(voltage) + ",V," +
                ","
        );
    }

    /**
     * The second argument is the depth offset decoded in onCharacteristicChanged; it fills the DPT
     * offset field.
     */
    public void onDepthUpdated(float depth, float frame) {
        registerInput(Input.DEPTH);

        if (bluetoothListener != null) {
            bluetoothListener.onDepthUpdated(depth, frame);
        }
        updateNmea(Sentence.DPT, formatDec.format(depth) + ","
                + formatDec.format(frame)
        );
    }


    /**
     * Builds one NMEA sentence with talker SR, stores it as the newest of its kind, and forwards
     * it to the listener.
     */
    private void updateNmea(Sentence command, String parameter) {
        char cs;
        Long time = new Date().getTime();
        String val = "SR" + command.toString() + "," + parameter;
        Log.e("BluetoothSensor", "updateNmea " + val);

        // NMEA checksum: XOR of all characters between '$' and '*'
        cs = 0;
        for (int i = 0; i < val.length(); i++) {
            cs ^= val.charAt(i);
        }
        // The checksum is written as two uppercase hex digits, so 10 becomes 0A.
        val = "$" + val + "*" + String.format("%02X", (int) cs);
        sentenceLog[command.ordinal()] = val;
        sentenceLogTime[command.ordinal()] = time;

        if (bluetoothListener != null) {
            bluetoothListener.onNmeaUpdated(val);
        }
    }


    /**
     * Returns the newest sentence of each kind built less than timeOffsetms ago, in Sentence order
     * and one per line, or an empty string when none qualify. A kind with time 0, never built or
     * zeroed by onSpeedUpdated, appears only if the offset exceeds the current epoch time.
     */
    public String getNmeaLog(int timeOffsetms) {
        String log = "";
        long now = new Date().getTime();
        for (int i = 0; i < Sentence.values().length; i++) {
            if (now - sentenceLogTime[i] < timeOffsetms) {
                log = log + sentenceLog[i] + "\n";
            }
        }
        return log;
    }


    /**
     * One slot per sentence type, so a later sentence of a type replaces the earlier one in the
     * log, whatever its content.
     */
    private enum Sentence {
        RMC,
        VHW,
        HDT,
        HDM,
        MWV,
        MWD,
        DPT,
        XDR
    }

    /**
     * Set only after enableServices finishes all descriptor writes, and cleared by every
     * disconnect report.
     */
    private boolean isConnected = false;
    public boolean isConnected(){
        return isConnected;
    }

    /**
     * Called by enableServices once setup is complete.
     */
    public void onConnected(){
        isConnected = true;
        if (bluetoothListener != null) {
            bluetoothListener.onConnected();
        }
    }

    /**
     * Reached from stopCapture, failed setup steps and peer disconnects; it does not close
     * mBluetoothGatt itself.
     */
    public void onDisconnected(String reason) {
        Log.d("BluetoothSensor", "onDisconnected " + reason);

        isConnected = false;
        if (bluetoothListener != null) {
            bluetoothListener.onDisconnected(reason);
        }
    }

    /**
     * The listener is removed only after stopCapture, so it still receives the "cancelled"
     * disconnect.
     */
    public void cancel() {
        Log.d("BluetoothSensor", "cancel");
        stopCapture("cancelled");
        isActive = false;
        this.removeBluetoothListener();
    }

}
