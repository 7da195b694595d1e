// Stands in for the native engine on the HTTPConnectionImpl side: keeps, per request handle, the status,
// response headers, body bytes, effective auth and errors the Java side reports; computes MD4 with
// BouncyCastle; answers a client-certificate request with what a test or run put in clientCertificate.
package com.e1c.mobile;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(HTTPConnectionImpl.class)
public class ShadowHTTPConnectionImpl {

    /** What the engine holds for one request. */
    public static final class Result {
        public int status = -1;
        public final List<String> headers = new ArrayList<>();
        public final ByteArrayOutputStream body = new ByteArrayOutputStream();
        public final List<Integer> effectiveAuth = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();
        public int errorCode;

        public String body() {
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static final Map<Long, Result> results = new ConcurrentHashMap<>();
    /** PKCS#12 data and password the engine hands over when asked for a client certificate (null: none). */
    public static volatile byte[] clientCertificate;
    public static volatile String clientCertificatePassword;
    public static final List<Long> certificateRequests = new ArrayList<>();

    public static Result of(long handle) {
        return results.computeIfAbsent(handle, h -> new Result());
    }

    public static synchronized void reset() {
        results.clear();
        certificateRequests.clear();
        clientCertificate = null;
        clientCertificatePassword = null;
    }

    @Implementation
    protected static void NativeError(long handle, String str, int code) {
        Result r = of(handle);
        r.errors.add(code + " " + str);
        r.errorCode = code;
    }

    @Implementation
    protected static void NativeResultStatus(long handle, int status) {
        of(handle).status = status;
    }

    @Implementation
    protected static void NativeAddResponseHeader(long handle, String header) {
        of(handle).headers.add(header);
    }

    @Implementation
    protected static void NativeSetEffectiveAuth(long handle, int scheme) {
        of(handle).effectiveAuth.add(scheme);
    }

    @Implementation
    protected static boolean NativeWriteResult(long handle, byte[] buffer, int len) {
        of(handle).body.write(buffer, 0, len);
        return true;
    }

    @Implementation
    protected static void NativeCalcMD4(byte[] srcData, byte[] dstData) {
        MD4Digest md4 = new MD4Digest();
        md4.update(srcData, 0, srcData.length);
        md4.doFinal(dstData, 0);
    }

    @Implementation
    protected static synchronized int NativeChooseClientCertificate(long handle, byte[][] result) {
        certificateRequests.add(handle);
        if (clientCertificate == null)
            return 0;
        result[0] = clientCertificate;
        result[1] = clientCertificatePassword != null
                ? clientCertificatePassword.getBytes(StandardCharsets.UTF_8) : null;
        return 1;
    }
}
