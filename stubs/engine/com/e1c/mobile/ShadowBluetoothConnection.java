// Stands in for the native engine: receives the Bluetooth search results that BluetoothConnection's
// discovery receiver reports, and keeps them for a run or a test to read.
package com.e1c.mobile;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothConnection.class)
public class ShadowBluetoothConnection {
    /** One line per device found: "handle name address". */
    public static final List<String> devicesFound = new ArrayList<>();
    /** The handles whose search ended. */
    public static final List<Long> finished = new ArrayList<>();

    public static void reset() {
        devicesFound.clear();
        finished.clear();
    }

    @Implementation
    protected static void NativeOnDeviceFound(long handle, String name, String address) {
        devicesFound.add(handle + " " + name + " " + address);
    }

    @Implementation
    protected static void NativeOnDiscoveryFinished(long handle) {
        finished.add(handle);
    }
}
