/*
 * Runs BluetoothDiscovery.startDiscovery on a separate engine thread while the test plays the user
 * on the main thread: when the adapter is off, it answers the enable request. Afterwards it
 * delivers discovery broadcasts, and their effects are read from ShadowBluetoothConnection's
 * static lists. It also opens a BluetoothConnection over a shadow socket and checks that bytes
 * flow both ways and that failures carry codes. BluetoothConnection.adapter and searchRunning are
 * static, so setUp resets them before each test.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    App app;
    BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // The recorded device and finish lists are static, so they are emptied first.
        ShadowBluetoothConnection.reset();
        app = Robolectric.buildActivity(App.class).setup().get();
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // The code under test and the shadow calls work on this one adapter instance.
        adapter = BluetoothConnection.adapter = BluetoothAdapter.getDefaultAdapter();
        // A search left running by an earlier test would make the next start fail with code 2.
        BluetoothConnection.searchRunning = false;
    }

    /** Runs startDiscovery on an engine thread; returns its failure code, 0 when none. */
    int discoverOnEngineThread(long handle, boolean userEnables) throws Exception {
        // The array cell lets the lambda hand its code back; join makes the write visible to this
        // thread.
        final int[] code = {0};
        Thread engine = new Thread(() -> {
            try {
                BluetoothDiscovery.startDiscovery(handle);
            } catch (BluetoothException e) {
                code[0] = e.errorCode;
            }
        });
        engine.start();
        // With the adapter off, startDiscovery asks the user to enable it; the loop keeps idling
        // the main looper until that request has been started.
        if (!adapter.isEnabled()) {
            ShadowActivity.IntentForResult request;
            while ((request = shadowOf(app).getNextStartedActivityForResult()) == null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
            // Request code 2000 is the one the enable result must come back with.
            assertEquals(2000, request.requestCode);
            // The adapter state is set before the result arrives, as for a user who did or did not
            // turn Bluetooth on.
            shadowOf(adapter).setEnabled(userEnables);
            shadowOf(app).receiveResult(request.intent, userEnables ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        // The five-second bound keeps a hung engine thread from stalling the suite; isAlive then
        // fails the test instead.
        engine.join(5000);
        assertFalse(engine.isAlive());
        return code[0];
    }

    @Test
    public void disabledAdapterIsEnabledThenDevicesAndEndReachEngine() throws Exception {
        shadowOf(adapter).setEnabled(false);
        assertEquals(0, discoverOnEngineThread(5, true));
        assertTrue(adapter.isDiscovering());

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Printer");
        // Both broadcasts are queued; idling delivers them to the receiver that discovery
        // registered.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        // Each found device is recorded as handle, name and address.
        assertEquals("[5 Printer 00:11:22:33:44:55]", ShadowBluetoothConnection.devicesFound.toString());
        assertEquals("[5]", ShadowBluetoothConnection.finished.toString());
        assertFalse(BluetoothConnection.searchRunning);
    }

    @Test
    public void refusalNoAdapterAndRunningSearchFailWithTheirCodes() throws Exception {
        shadowOf(adapter).setEnabled(false);
        // A refusal gives code 1 and leaves no search running.
        assertEquals(1, discoverOnEngineThread(5, false));
        assertFalse(BluetoothConnection.searchRunning);

        shadowOf(adapter).setEnabled(true);
        assertEquals(0, discoverOnEngineThread(5, true));
        // A second start while the first search still runs fails with code 2.
        assertEquals(2, discoverOnEngineThread(7, true));

        BluetoothConnection.adapter = null;
        // Without an adapter, a start with a nonzero handle gives code 1, while handle 0 returns 0
        // and leaves BluetoothDiscovery.handle at 0.
        assertEquals(1, discoverOnEngineThread(8, true));
        assertEquals(0, discoverOnEngineThread(0, true));
        assertEquals(0, BluetoothDiscovery.handle);
    }

    @Test
    public void connectionCarriesStreamsAndClosesWithFailuresAsBluetoothException() throws Exception {
        // open stores the connection in BluetoothDiscovery.connection as well as returning it.
        Connection connection = BluetoothConnection.open("00:11:22:33:44:55");
        assertSame(connection, BluetoothDiscovery.connection);
        assertTrue(connection.isConnected());

        // A byte fed into the shadow socket's input comes out of openInputStream, and a byte
        // written reaches its output sink.
        shadowOf(((BluetoothConnection) connection).socket).getInputStreamFeeder().write(42);
        assertEquals(42, connection.openInputStream().read());
        connection.openOutputStream().write(7);
        assertEquals(7, shadowOf(((BluetoothConnection) connection).socket).getOutputStreamSink().read());

        connection.close();
        assertFalse(connection.isConnected());
        // An address that cannot be parsed surfaces as BluetoothException with code 1.
        BluetoothException e = assertThrows(BluetoothException.class, () -> BluetoothConnection.open("not an address"));
        assertEquals(1, e.errorCode);
    }
}
