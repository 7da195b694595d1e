/*
 * Runs one app-wide action, chosen by an integer code, on the thread it is posted to;
 * BluetoothDiscovery posts code 3 through runOnUiThread. Both branches that start an activity
 * release App.resultLock on failure, so a thread waiting for the result is not left blocked.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.Vector;
import java.util.concurrent.TimeUnit;

public final class AppActionTask implements Runnable {

	// 0: shut down, 1: process the UI queue, 2: start the pending activity, other: ask to enable Bluetooth
	public final int action;
	
	public AppActionTask(int action) {
		this.action = action;
	}
	
	public void run()
    {
        if (this.action == 2)
        {
        	try {
        		App.sActivity.startActivityForResult(App.pendingIntent, App.pendingRequestCode);
        	}
        	catch (Throwable ex)
        	{
        		System.out.println("Activity not found: " + App.pendingIntent);
                System.out.println("error: " + ex);
        	    // The failure flag is set before the release, so the woken waiter can see it.
        	    App.startActivityFailed = true;
        	    App.resultLock.release();
        	}
        	// The pending intent is cleared whether or not the start succeeded.
        	App.pendingIntent = null;
            return;
        }
        if(this.action == 1)
        	UIThread.processQueue();
        else if (this.action != 0) {
            try {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    // Request code 2000 identifies this request when its result comes back.
			    App.sActivity.startActivityForResult(enableBtIntent, 2000);
			} catch (ActivityNotFoundException e) {
				App.resultLock.release();
			}
        }
        else
        {
        	// The native side is ended first, then the executor is drained for up to 10000 ms
        	// before the native libraries are unloaded; an interrupt only cuts the wait short.
        	App.NativeAppTerm();
        	if (UIThread.executor != null)
			{
				try
				{
					UIThread.executor.shutdown();
					UIThread.executor
							.awaitTermination(10000, TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException ex)
				{
				}
				UIThread.executor = null;
			}
        	App.NativeUnLoadLibs();

        	Vector<Bitmap> images = GraphicsImpl.images;
        	// The shared image vector is cleared while holding its own monitor.
        	synchronized(images)
			{
        		images.clear();
			}
        	
        	App.sActivity.finish();
        	UIEdit.activeEdit = null;
        }
    }
}
