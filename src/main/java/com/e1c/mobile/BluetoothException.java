/*
 * Checked exception that carries a numeric error code with its message; BluetoothDiscovery raises
 * code 1 and, for an already running search, code 2.
 */
package com.e1c.mobile;

public final class BluetoothException extends Exception {
    public final int errorCode;

    public BluetoothException(String errorMessage, int errorCode) {
        super(errorMessage);
        this.errorCode = errorCode;
    }
}
