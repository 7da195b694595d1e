package com.e1c.mobile;

import android.os.AsyncTask;

/**
 * Background work chosen by mode. Mode 1 is AutoFocusManager's repeating task: it waits
 * retryDelayMs and then starts the next autofocus, unless it was cancelled or focusing stopped
 * meanwhile.
 */
public final class BackgroundTask extends AsyncTask<Void, Void, Void> {
    public final int mode;
    public final Object owner;

    public BackgroundTask(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // params is null here: AutoFocusManager starts the task with (Void[]) null.
        if (mode == 1) {
            AutoFocusManager manager = (AutoFocusManager) owner;
            try {
                // retryDelayMs is read when the wait begins; a later change applies to the next
                // round.
                Thread.sleep(manager.retryDelayMs);
            } catch (InterruptedException e) {
                // cancel(true) interrupts the wait; the check below then skips the focus.
            }
            // The check and the start happen together under the manager's monitor, so other code
            // that locks the manager cannot change focusing between them.
            synchronized (manager) {
                if (!isCancelled() && manager.focusing)
                    manager.startAutoFocus();
            }
        }
        return null;
    }
}
