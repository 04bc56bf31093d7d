/*
 * Declares one callback per thing a sensor reports: the NMEA text, connecting, disconnecting with
 * a reason, wind as angle and speed (ground wind with an isTrue flag), heading with isTrue, speed,
 * ground track and speed, position, battery voltage and depth with a second value.
 */
package net.ralrevo.bluetooth;

import android.location.Location;

/**
 * Events of a BluetoothSensor. Every event does nothing here; a listener overrides the ones it
 * needs.
 */
public abstract class BluetoothListener {

    public void onNmeaUpdated(String message) {
    }

    public void onConnected() {
    }

    public void onDisconnected(String reason) {
    }

    public void onApparentWindUpdated(int awa, float aws) {
    }

    public void onTrueWindUpdated(int twa, float tws) {
    }

    public void onGroundWindUpdated(int gwd, float gws, boolean isTrue) {
    }

    public void onCompassUpdated(int bearing, boolean isTrue) {
    }

    public void onSpeedUpdated(float speed) {
    }

    public void onGroundUpdated(int bearing, boolean isTrue, float speed) {
    }

    public void onLocationUpdated(Location location) {
    }

    public void onBatteryUpdated(float voltage) {
    }

    public void onDepthUpdated(float depth, float frame) {
    }
}
