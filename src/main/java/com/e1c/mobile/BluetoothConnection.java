/*
 * Bluetooth for the engine: device search and RFCOMM connections. The static adapter,
 * searchRunning flag and receiver are shared by every search. The receiver reports each found
 * device and the end of the search to the engine under BluetoothDiscovery.handle, and it
 * unregisters itself when the search finishes. open cancels any search, connects a socket to the
 * given address and stores the connection in BluetoothDiscovery.connection. The instance methods
 * turn IOException into BluetoothException with code 1.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth side of the engine. The static part is the device search that BluetoothDiscovery starts:
 * the receiver reports each found device and the end of the search to the engine with
 * BluetoothDiscovery.handle. An instance is an RFCOMM (serial port profile) stream connection.
 */
public final class BluetoothConnection implements Connection {

    /**
     * The well-known Serial Port Profile service class UUID, used to find the serial service on
     * the remote device.
     */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * getDefaultAdapter returns null on a device without Bluetooth, which is why open checks it
     * first.
     */
    public static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public static boolean searchRunning;
    public static final BroadcastReceiver discoveryReceiver = new DiscoveryReceiver();

    static native void NativeOnDeviceFound(long handle, String name, String address);

    static native void NativeOnDiscoveryFinished(long handle);

    static final class DiscoveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A handle of 0 means no engine request to report to. A device missing from the
                // extra is skipped.
                if (BluetoothDiscovery.handle != 0 && device != null) {
                    NativeOnDeviceFound(BluetoothDiscovery.handle, device.getName(), device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                searchRunning = false;
                // The receiver unregisters itself here, so the next search has to register it
                // again.
                App.sActivity.unregisterReceiver(this);
                if (BluetoothDiscovery.handle != 0) {
                    NativeOnDiscoveryFinished(BluetoothDiscovery.handle);
                }
            }
        }
    }

    final BluetoothSocket socket;

    BluetoothConnection(BluetoothSocket socket) {
        this.socket = socket;
    }

    /**
     * Engine entry: connects to the device with the given address; the connection is kept in
     * BluetoothDiscovery.connection.
     */
    public static Connection open(String address) throws BluetoothException {
        if (adapter == null) {
            throw new BluetoothException("BluetoothAdapter is null", 1);
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            // A running search slows the connection down.
            adapter.cancelDiscovery();
            // connect blocks until the link is up or fails, so open must not run on the UI thread.
            socket.connect();
            BluetoothDiscovery.connection = new BluetoothConnection(socket);
            return BluetoothDiscovery.connection;
        } catch (IOException | IllegalArgumentException e) {
            throw new BluetoothException("Cannot connect to " + address + ": " + e.getMessage(), 1);
        } catch (SecurityException e) {
            // Thrown when the app lacks Bluetooth permission.
            throw new BluetoothException("Need BLUETOOTH permission", 1);
        }
    }

    @Override
    public void close() throws BluetoothException {
        try {
            socket.close();
        } catch (IOException e) {
            throw new BluetoothException(e.getMessage(), 1);
        }
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public OutputStream openOutputStream() throws BluetoothException {
        try {
            // The streams belong to the socket and end when close closes it.
            return socket.getOutputStream();
        } catch (IOException e) {
            throw new BluetoothException(e.getMessage(), 1);
        }
    }

    @Override
    public InputStream openInputStream() throws BluetoothException {
        try {
            return socket.getInputStream();
        } catch (IOException e) {
            throw new BluetoothException(e.getMessage(), 1);
        }
    }
}
