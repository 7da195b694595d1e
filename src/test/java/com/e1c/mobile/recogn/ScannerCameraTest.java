package com.e1c.mobile.recogn;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScannerCameraTest extends ScannerTestBase {
    @Test
    public void capturesPageInSingleMode() {
        open(false, false, 0, 1, 2);
        assertEquals(1, scanner.mode);
        shoot();
        System.out.println("CALLS " + ShadowCaptureActivity.calls + " busy=" + scanner.busy + " page=" + scanner.currentPage + " focus=" + scanner.cameraController.takePictureWhenFocused);
        assertEquals(2, scanner.mode);
        assertTrue(new File(scanner.currentPage.getDocPath()).exists());
        System.out.println(ShadowCaptureActivity.calls);
    }
}
