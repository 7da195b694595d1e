package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Static state for a single Bluetooth device search; a handle of 0 cancels without doing anything.
 */
public abstract class BluetoothDiscovery
{

	public static Connection connection;
	public static long handle;

	public static void startDiscovery(long handle) throws BluetoothException
	{
		BluetoothDiscovery.handle = handle;
		if (handle == 0)
		{
			return;
		}
		
		BluetoothAdapter adapter = BluetoothConnection.adapter;
		if (adapter == null)
		{
			throw new BluetoothException("BluetoothAdapter is null", 1);
		}

		// Only one search may run at a time; the flag is shared with BluetoothConnection.
		if (BluetoothConnection.searchRunning)
		{
			throw new BluetoothException("Search already running", 2);
		}

		try
		{
			if (!adapter.isEnabled())
			{
				synchronized (App.resultLock)
				{
					// The waiting flag is set before the UI request is posted, so a quick reply is
					// not missed.
					App.resultLock.waiting = true;
				}

				// Ask the user to enable Bluetooth and wait for the answer
				App.sActivity
						.runOnUiThread(new AppActionTask(3));

				App.resultLock.waitForResult();
			}

			// The adapter is checked again because the user may refuse to enable it.
			if (!adapter.isEnabled())
			{
				throw new BluetoothException("BluetoothAdapter is null", 1);
			}

			BluetoothConnection.searchRunning = true;

			if (adapter.isDiscovering())
			{
				adapter.cancelDiscovery();
			}

			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			// On API 33 and above, the receiver says whether other apps may send to it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				App.sActivity
						.registerReceiver(BluetoothConnection.discoveryReceiver, filter, Context.RECEIVER_EXPORTED);
			}
			else
			{
				App.sActivity.registerReceiver(BluetoothConnection.discoveryReceiver, filter);
			}

			adapter.startDiscovery();

		}
		catch (SecurityException ex)
		{
			ex.printStackTrace();
			// A search refused after it was marked running is undone, so that a later one may start.
			if (BluetoothConnection.searchRunning)
			{
				BluetoothConnection.searchRunning = false;
				try
				{
					App.sActivity.unregisterReceiver(BluetoothConnection.discoveryReceiver);
				}
				catch (IllegalArgumentException notRegistered)
				{
				}
			}
			throw new BluetoothException("Need BLUETOOTH permission", 1);
		}
	}
}
