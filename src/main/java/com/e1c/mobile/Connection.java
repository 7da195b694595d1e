/*
 * A connection that can be closed, checked for its state and opened as input and output streams;
 * failures surface as BluetoothException.
 */
package com.e1c.mobile;

import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {
    void close() throws BluetoothException;

    boolean isConnected();

    OutputStream openOutputStream() throws BluetoothException;

    InputStream openInputStream() throws BluetoothException;
}
