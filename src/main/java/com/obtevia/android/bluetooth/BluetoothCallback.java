/*
 * Receives whether an adapter exists, Bluetooth switching fully on or off, the start of a scan,
 * and each device found.
 */
package com.obtevia.android.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth adapter events that BluetoothConnection reports.
 */
public interface BluetoothCallback {

    void onCheckAvailability(boolean available);

    void onChangeBluetoothState(boolean enabled);

    void onDiscoveryStarting();

    void onDiscovered(BluetoothDevice device);
}
