/*
 * Exercises Biometrics.authenticate under Robolectric. Each request is started and the main looper
 * drained so the prompt shows; then the shadow prompt is answered with success or an error. What
 * reaches the engine is read back from the static lists of ShadowAuthCallbackAdapter. A provider
 * registered once per JVM maps the "AndroidKeyStore" KeyStore type to an in-memory map, so a key
 * name can be resolved on the host.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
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
    /**
     * Shared by the in-memory store's "pin" entry, the CBC cipher handed in directly and the GCM
     * decryption check, so output from either path can be checked with the same key.
     */
    static final SecretKeySpec KEY = new SecretKeySpec(new byte[16], "AES");

    /** The device's "AndroidKeyStore", which the host lacks: holds the key "pin". */
    public static final class DeviceKeyStore extends KeyStoreSpi {
        final Map<String, Key> keys = new HashMap<>(Collections.singletonMap("pin", KEY));
        /**
         * Only key entries are kept: certificate lookups return null or false and store/load do
         * nothing, which is enough for lookup by alias.
         */
        public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Putting a key under an existing alias replaces it; the raw-bytes variant stores nothing.
         */
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        public void engineSetCertificateEntry(String alias, Certificate cert) { }
        public void engineDeleteEntry(String alias) { keys.remove(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        public int engineSize() { return keys.size(); }
        public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public void engineStore(OutputStream stream, char[] password) { }
        public void engineLoad(InputStream stream, char[] password) { }
    }

    @Before
    public void setUp() {
        // The adapter's lists are static and the assertions compare their whole contents, so
        // entries left by an earlier test must be cleared first.
        ShadowAuthCallbackAdapter.reset();
        Robolectric.buildActivity(App.class).setup();
        // Security providers are process-wide and outlive a single test, so the provider is added
        // only when no provider of that name exists yet.
        if (Security.getProvider("DeviceKeyStore") == null) {
            Provider provider = new Provider("DeviceKeyStore", "1", "") { };
            // Maps the KeyStore type "AndroidKeyStore" to DeviceKeyStore, so KeyStore.getInstance
            // with that type resolves to it on the host.
            provider.put("KeyStore.AndroidKeyStore", DeviceKeyStore.class.getName());
            Security.addProvider(provider);
        }
    }

    /**
     * Returns a new encrypting AES/CBC cipher with a fixed IV, so two calls give identical
     * ciphertext for the same input, which the first test relies on.
     */
    static Cipher cipher() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(new byte[16]));
        return cipher;
    }

    /**
     * Drains the main looper after the call so the prompt is on screen before the test answers it.
     */
    void request(long handle, int mode, Cipher cipher, String keyName) {
        Biometrics.authenticate(handle, mode, cipher, keyName);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Completes the current prompt successfully and drains the looper so the callback's result is
     * delivered.
     */
    void answer() {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cipherOrNamedKeyIsUnlockedByPromptAndResultReachesEngine() throws Exception {
        // Mode 2 with a ready cipher: nothing is reported until the prompt is answered.
        request(21, 2, cipher(), null);
        assertTrue(ShadowAuthCallbackAdapter.results.isEmpty());
        answer();
        // Mode 3 by key name: alias "pin" is looked up in the in-memory store.
        request(22, 3, null, "pin");
        answer();

        // Each entry pairs the handle with result 1, in request order.
        assertEquals("[21 1, 22 1]", ShadowAuthCallbackAdapter.results.toString());
        // The handed-in cipher encrypted the handle's digits, so a fresh cipher with the same
        // setup yields the same bytes for "21".
        assertArrayEquals(cipher().doFinal("21".getBytes(StandardCharsets.UTF_8)),
                ShadowAuthCallbackAdapter.cipherOutput.get(0));
        // The named-key path produced AES/GCM output; its IV is taken from the recorded cipher,
        // and with a 128-bit tag the decryption gives back "22".
        Cipher decrypt = Cipher.getInstance("AES/GCM/NoPadding");
        decrypt.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, ShadowAuthCallbackAdapter.ciphers.get(1).getIV()));
        assertEquals("22", new String(decrypt.doFinal(ShadowAuthCallbackAdapter.cipherOutput.get(1)), StandardCharsets.UTF_8));
    }

    @Test
    public void missingKeyAndOtherModesReportZeroAtOnceCancelReportsTwo() {
        // An unknown alias and mode 1 both report 0 at once, without leaving a prompt on screen.
        request(23, 3, null, "no such key");
        request(24, 1, null, null);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        // Mode 2 without a cipher still shows a prompt; a user cancel then reports 2.
        request(25, 2, null, null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "x");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[23 0, 24 0, 25 2]", ShadowAuthCallbackAdapter.results.toString());
    }
}
