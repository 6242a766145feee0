/*
 * Stand-in for iBeacon devices near the phone. While started, it delivers each beacon's
 * advertisement (uuid, major, minor, tx power, with its RSSI) every 100 ms to the BLE scan
 * callbacks that are registered at that moment with the scanner, which Robolectric hosts.
 */
package com.galdelia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconDevices {
    private static final long INTERVAL_MILLIS = 100;

    /** One advertising iBeacon and the RSSI it is received with. */
    private static class Beacon {
        final byte[] advertisement;
        final int rssi;

        Beacon(String uuid, int major, int minor, int txPower, int rssi) {
            UUID id = UUID.fromString(uuid);
            // Flags, then Apple's manufacturer data: 4C 00 02 15, uuid, major, minor, tx power;
            // padded to the 62 bytes of a scan record.
            advertisement = ByteBuffer.allocate(62)
                    .put(new byte[] {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                    .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                    .putShort((short) major).putShort((short) minor).put((byte) txPower)
                    .array();
            this.rssi = rssi;
        }
    }

    private final List<Beacon> beacons = new CopyOnWriteArrayList<>();
    private volatile Thread thread;

    public void add(String uuid, int major, int minor, int txPower, int rssi) {
        beacons.add(new Beacon(uuid, major, minor, txPower, rssi));
    }

    public void start() {
        Thread advertising = new Thread(() -> {
            while (thread == Thread.currentThread()) {
                advertiseOnce();
                SystemClock.sleep(INTERVAL_MILLIS);
            }
        }, "BeaconDevices");
        thread = advertising;
        advertising.start();
    }

    public void stop() {
        thread = null;
    }

    private void advertiseOnce() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<ScanCallback> callbacks;
        try {
            callbacks = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        } catch (ConcurrentModificationException e) {
            return; // the scan was started or stopped meanwhile: deliver on the next round
        }
        for (Beacon beacon : beacons) {
            ScanResult result = new ScanResult(adapter.getRemoteDevice("02:00:00:00:00:01"),
                    ScanRecord.parseFromBytes(beacon.advertisement), beacon.rssi, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : callbacks) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
