// Stands in for the camera device next to the scanner's engine stand-in: Robolectric's Camera shadow,
// with the picture a run or a test gives it (picture) handed to takePicture's JPEG callback, which
// Robolectric's shadow leaves uncalled in the four-callback form.
package com.e1c.mobile.recogn;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowScannerCamera extends ShadowCamera {
    /** The JPEG the next takePicture hands over; an empty one when nothing was given. */
    public static volatile byte[] picture;

    @RealObject private Camera camera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        // Raw and postview callbacks stay uncalled, unlike Android's Camera.
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(picture != null ? picture : new byte[0], camera);
        }
    }
}
