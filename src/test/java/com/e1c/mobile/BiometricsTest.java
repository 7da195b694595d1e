package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricsTest {

    @Before
    public void setUp() {
        ShadowAuthCallbackAdapter.reset();
        Robolectric.buildActivity(App.class).setup();
    }

    static Cipher cipher() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    void request(long handle, int mode, Cipher cipher, String keyName) {
        Biometrics.authenticate(handle, mode, cipher, keyName);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cipherIsUnlockedByPromptAndResultReachesEngine() throws Exception {
        request(21, 2, cipher(), "key");
        assertTrue(ShadowAuthCallbackAdapter.results.isEmpty());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[21 1]", ShadowAuthCallbackAdapter.results.toString());
        assertArrayEquals(cipher().doFinal("21".getBytes(StandardCharsets.UTF_8)),
                ShadowAuthCallbackAdapter.cipherOutput.get(0));
    }

    @Test
    public void missingKeyAndOtherModesReportZeroAtOnceCancelReportsTwo() {
        request(22, 3, null, "no such key");
        request(23, 1, null, null);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        request(24, 2, null, null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "x");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[22 0, 23 0, 24 2]", ShadowAuthCallbackAdapter.results.toString());
    }
}
