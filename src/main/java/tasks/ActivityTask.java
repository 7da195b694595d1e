package tasks;

import com.e1c.mobile.recogn.CaptureActivity;

/**
 * A task posted to the scanner's worker thread, chosen by kind. Kind 3 stores a captured JPEG and
 * hands the page to recognition.
 */
public final class ActivityTask implements Runnable {
    public final int kind;
    public final CaptureActivity activity;
    public final byte[] data;

    public ActivityTask(int kind, CaptureActivity activity, byte[] data) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void run() {
        // Only kind 3 does anything; every other kind runs as a no-op.
        switch (kind) {
            case 3:
                // Called on whichever thread runs this task.
                activity.onPictureTaken(data);
                break;
            default:
                break;
        }
    }
}
