/*
 * Wraps the platform Bluetooth adapter for one screen: checking and enabling it, listing bonded
 * devices, scanning, then connecting an RFCOMM socket and exchanging bytes. Adapter and scan
 * events reach a BluetoothCallback through broadcast receivers, which stay registered until
 * disconnect or stopDiscovery. Connection progress goes to a SocketConnectCallback. Incoming bytes
 * and later read or write failures go to the SocketTransmitCallback set through SocketWriter. The
 * socket, its streams and the opened and closing flags are shared by the caller, the connect
 * thread and the reader thread, and close() resets them. write returns false until connect has
 * opened the socket.
 */
package com.obtevia.android.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.obtevia.android.net.SocketConnectCallback;
import com.obtevia.android.net.SocketTransmitCallback;
import com.obtevia.android.net.SocketWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/**
 * Serial link to one device over an RFCOMM socket. Connecting and reading run on worker threads;
 * every callback is posted to the main thread, because the screens touch their views from them.
 */
public class BluetoothConnection implements SocketWriter {
    /**
     * Service record UUID given to createRfcommSocketToServiceRecord; the remote device must offer
     * a service under it for connect to succeed.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Activity activity;
    /**
     * Both receivers are registered on and removed from the application context; the activity is
     * kept only to start the enable request.
     */
    private final Context context;
    /**
     * Final and null when there is no Bluetooth service; isAvailable and isEnabled handle that,
     * while the device and discovery methods expect isAvailable to be true.
     */
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothCallback callback;
    private SocketConnectCallback connectCallback;
    private SocketTransmitCallback transmitCallback;

    /**
     * Written by the connect thread and cleared by close from any thread.
     */
    private BluetoothSocket socket;
    private InputStream in;
    private OutputStream out;
    private Thread reader;
    /**
     * Volatile because the connect, reader and calling threads read and write both flags without a
     * common lock.
     */
    private volatile boolean opened = false;
    /**
     * Set by disconnect before closing, so the reader's resulting IOException is taken as a stop,
     * not a failure; connect clears it.
     */
    private volatile boolean closing = false;
    /**
     * Each receiver is created and registered at most once until it is unregistered and set back
     * to null.
     */
    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver discoveryReceiver;

    public BluetoothConnection(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager == null ? null : manager.getAdapter();
    }

    public void setCallback(BluetoothCallback callback) {
        this.callback = callback;
    }

    public void setConnectCallback(SocketConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    @Override
    public void setTrasmitCallback(SocketTransmitCallback callback) {
        this.transmitCallback = callback;
    }

    /**
     * The callback is called directly on the calling thread, not through the handler, as well as
     * the result being returned.
     */
    public boolean isAvailable() {
        boolean available = adapter != null;
        if (callback != null) {
            callback.onCheckAvailability(available);
        }
        return available;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the user to switch Bluetooth on; the answer comes back through onChangeBluetoothState.
     */
    public boolean enableDevice() {
        // Returns false only without an adapter; true does not mean Bluetooth is on, only that a
        // request was made or was not needed.
        if (adapter == null) {
            return false;
        }
        if (!adapter.isEnabled()) {
            // Registered once and kept until disconnect, so repeated calls stack no receivers and
            // later switches keep being reported.
            if (stateReceiver == null) {
                stateReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        // Intermediate states such as turning on, and the ERROR default for a
                        // missing extra, match neither branch and are ignored.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        if (callback != null && state == BluetoothAdapter.STATE_ON) {
                            callback.onChangeBluetoothState(true);
                        } else if (callback != null && state == BluetoothAdapter.STATE_OFF) {
                            callback.onChangeBluetoothState(false);
                        }
                    }
                };
                context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
            // The user's answer comes back only through the state broadcast, not as an activity
            // result.
            activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
        return true;
    }

    public Collection<BluetoothDevice> getPairedDevices() {
        return adapter.getBondedDevices();
    }

    public BluetoothDevice getDevice(String address) {
        return adapter.getRemoteDevice(address);
    }

    public boolean isPairedDevice(BluetoothDevice device) {
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        return bonded != null && bonded.contains(device);
    }

    public void startDiscovery() {
        // Registered before startDiscovery so the started broadcast cannot be missed, and reused
        // until stopDiscovery clears it.
        if (discoveryReceiver == null) {
            discoveryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Events arriving while no callback is set are dropped, not queued.
                    if (callback == null) {
                        return;
                    }
                    if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                        callback.onDiscoveryStarting();
                    } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                        callback.onDiscovered((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(discoveryReceiver, filter);
        }
        adapter.startDiscovery();
    }

    public void stopDiscovery() {
        // Unregistering only a receiver this object registered, since unregistering an unknown one
        // throws.
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        if (discoveryReceiver != null) {
            context.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
        }
    }

    /**
     * Opens the socket on a worker thread. Success is reported by onOpenConnection and then
     * onConnected; a failure by onFailedToOpenConnection alone.
     */
    public void connect(final BluetoothDevice device) {
        // Only onConnecting runs on the calling thread; every later connect callback is posted to
        // the main thread.
        if (connectCallback != null) {
            connectCallback.onConnecting();
        }
        // Reset so a read failure on this new link is reported even after an earlier disconnect.
        closing = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A running scan slows the connect down, so it is cancelled first.
                    adapter.cancelDiscovery();
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    // Blocks until the link is up or throws IOException, which is why this runs on
                    // a worker thread.
                    s.connect();
                    in = s.getInputStream();
                    out = s.getOutputStream();
                    socket = s;
                    // Set after the streams and socket, so a thread that reads opened as true also
                    // sees them.
                    opened = true;
                } catch (IOException e) {
                    // Clears whatever was assigned before the failure; only
                    // onFailedToOpenConnection is posted, never onConnected(false).
                    close();
                    post(new Runnable() {
                        public void run() {
                            if (connectCallback != null) connectCallback.onFailedToOpenConnection();
                        }
                    });
                    return;
                }
                post(new Runnable() {
                    public void run() {
                        if (connectCallback != null) connectCallback.onOpenConnection();
                    }
                });
                // onOpenConnection is queued before any chunk, but the reader starts before
                // onConnected is posted, so a chunk can reach the main thread ahead of
                // onConnected.
                startReading();
                post(new Runnable() {
                    public void run() {
                        if (connectCallback != null) connectCallback.onConnected(true);
                    }
                });
            }
        }).start();
    }

    public boolean isOpened() {
        // All three must hold: the flag, a socket close has not cleared, and the platform's own
        // connected state.
        return opened && socket != null && socket.isConnected();
    }

    @Override
    public synchronized boolean write(byte[] data) {
        if (!isOpened()) {
            return false;
        }
        try {
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            // A write failure closes the link and posts onErrorOccured, then returns false.
            failed();
            return false;
        }
    }

    /**
     * Safe to call any number of times; a read that ends because of it is not an error.
     */
    public void disconnect() {
        // Set first so the reader, whose blocked read ends with an IOException once close shuts
        // the socket, exits quietly.
        closing = true;
        stopDiscovery();
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (reader != null) {
            reader.interrupt();
            reader = null;
        }
        // Closing the socket is what ends the reader's blocking read; a second disconnect finds
        // everything already null.
        close();
    }

    private void startReading() {
        // Kept in a local so the loop keeps the same stream after close nulls the field.
        final InputStream input = in;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    while (true) {
                        // Blocks until bytes arrive; -1 means the stream has ended and is handled
                        // like a read error.
                        int length = input.read(buffer);
                        if (length < 0) {
                            throw new IOException("end of stream");
                        }
                        // A fresh copy per read, because buffer is overwritten before the posted
                        // runnable runs; a 12-byte read gives a 12-byte chunk.
                        final byte[] chunk = new byte[length];
                        System.arraycopy(buffer, 0, chunk, 0, length);
                        post(new Runnable() {
                            public void run() {
                                // Read when the runnable runs, so a callback set after the bytes
                                // arrived still gets chunks already queued.
                                SocketTransmitCallback cb = transmitCallback;
                                // A null isCanceled counts as not canceled; the boolean
                                // onDataArrived returns is not used here.
                                if (cb != null && !Boolean.TRUE.equals(cb.isCanceled())) {
                                    cb.onDataArrived(chunk.length, chunk);
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // Outside disconnect, an error or end of stream closes the link and reports
                    // onErrorOccured.
                    if (!closing) {
                        failed();
                    }
                }
            }
        });
        // A daemon thread, so a reader still blocked in read does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    private void failed() {
        // Closes before posting, so the error handler already sees isOpened as false.
        close();
        post(new Runnable() {
            public void run() {
                if (transmitCallback != null) transmitCallback.onErrorOccured();
            }
        });
    }

    /**
     * opened is cleared first so isOpened turns false at once.
     */
    private synchronized void close() {
        opened = false;
        // An IOException from any close is swallowed and the three fields are nulled regardless.
        try {
            if (in != null) in.close();
            if (out != null) out.close();
            if (socket != null) socket.close();
        } catch (IOException e) {
            // already closed
        }
        in = null;
        out = null;
        socket = null;
    }

    private void post(Runnable r) {
        handler.post(r);
    }
}
