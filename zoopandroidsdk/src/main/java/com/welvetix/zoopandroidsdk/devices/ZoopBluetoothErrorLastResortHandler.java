package com.welvetix.zoopandroidsdk.devices;

import android.bluetooth.BluetoothAdapter;

/**
 * When Bluetooth is off at charge time: turns it on and waits, for a bounded time, until it is.
 */
public class ZoopBluetoothErrorLastResortHandler {

    private static final long WAIT_MILLIS = 10000;

    public void waitReconnectBluetooth(BluetoothAdapter adapter) throws InterruptedException {
        adapter.enable();
        long lDeadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (!adapter.isEnabled() && System.currentTimeMillis() < lDeadline) {
            Thread.sleep(100);
        }
    }
}
