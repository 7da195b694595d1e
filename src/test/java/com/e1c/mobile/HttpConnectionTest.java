/*
 * Drives HTTPConnectionImpl the way the engine does, against small servers on the loopback
 * address. Srv accepts connections on a daemon thread, parses one request from each and writes the
 * handler's raw reply. sendRequest reports to the engine through ShadowHTTPConnectionImpl, whose
 * results are read back per handle. The tests cover whole bodies, independent connections,
 * redirect limits, Basic and NTLMv2 authentication, TLS trust and pinning, client certificates,
 * connection errors, bad URLs and cookies. TLS material is generated per test as self-signed EC
 * certificates held in PKCS12 stores.
 */
package com.e1c.mobile;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.Assert.*;

import android.webkit.CookieManager;
import com.e1c.mobile.ShadowHTTPConnectionImpl.Result;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HTTPConnectionImpl driven as the engine drives it, against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
    static final InetAddress LO = InetAddress.getLoopbackAddress();
    /**
     * Password for every generated key store and key entry.
     */
    static final char[] PW = "pw".toCharArray();

    static final class Req {
        String method, path, peer;
        /**
         * Names compare case-insensitively, so lookups work whatever case the client sent.
         */
        final Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /**
         * Stays empty when the request carried no Content-Length.
         */
        byte[] body = new byte[0];
    }

    /** One request per connection; the handler's answer is written as is (header names keep their case). */
    static final class Srv implements Closeable {
        final ServerSocket ss;
        final List<Req> reqs = new CopyOnWriteArrayList<>();

        /**
         * The loop runs until the server socket is closed; any exception, including accept failing
         * after close, just ends that connection and the loop checks again.
         */
        Srv(ServerSocket ss, Function<Req, String> handler) {
            this.ss = ss;
            Thread t = new Thread(() -> {
                while (!ss.isClosed())
                    try (Socket s = ss.accept()) {
                        InputStream in = s.getInputStream();
                        Req q = new Req();
                        // The request line splits on spaces into method and path.
                        String[] first = line(in).split(" ");
                        q.method = first[0];
                        q.path = first[1];
                        // Headers end at the first empty line; each one is split at its first
                        // colon and the value trimmed.
                        for (String l; !(l = line(in)).isEmpty(); )
                            q.h.put(l.substring(0, l.indexOf(':')), l.substring(l.indexOf(':') + 1).trim());
                        if (q.h.containsKey("Content-Length"))
                            q.body = in.readNBytes(Integer.parseInt(q.h.get("Content-Length")));
                        // Over TLS, the client certificate's subject is recorded when one was
                        // presented; otherwise peer stays null.
                        if (s instanceof SSLSocket)
                            try {
                                q.peer = ((X509Certificate) ((SSLSocket) s).getSession().getPeerCertificates()[0])
                                        .getSubjectX500Principal().getName();
                            } catch (SSLPeerUnverifiedException e) { }
                        // Recorded before the reply goes out, so a test that has its response also
                        // sees the request.
                        reqs.add(q);
                        // ISO-8859-1 maps each char to one byte, so the reply is sent exactly as
                        // written.
                        s.getOutputStream().write(handler.apply(q).getBytes(ISO_8859_1));
                    } catch (Exception e) { }
            });
            t.setDaemon(true);
            t.start();
        }

        String url(String scheme, String path) { return scheme + "://127.0.0.1:" + ss.getLocalPort() + path; }

        public void close() throws IOException { ss.close(); }
    }

    /**
     * Reads single bytes up to LF, dropping CR, so any body stays unread for readNBytes; end of
     * stream first throws EOFException.
     */
    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; )
            if (c < 0) throw new EOFException(); else if (c != '\r') b.append((char) c);
        return b.toString();
    }

    /**
     * Content-Length is the body's char count, equal to its byte count under ISO-8859-1; for
     * example "PUT v 3000" gives Content-Length: 10. Connection: close ends every exchange.
     */
    static String resp(int code, String headers, String body) {
        return "HTTP/1.1 " + code + " X\r\n" + headers + "Content-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body;
    }

    /**
     * Sends with no client certificate and the fourth argument true, under which an unpinned
     * self-signed server fails, then returns what the shadow recorded for handle h.
     */
    static Result send(HTTPConnectionImpl c, long h) {
        c.sendRequest(null, null, false, true, null, null);
        return ShadowHTTPConnectionImpl.of(h);
    }

    @Before
    public void setUp() {
        // Shadow results and engine files are static, so they are cleared before each test.
        ShadowHTTPConnectionImpl.reset();
        ShadowNativeFileInputStream.clear();
    }

    @Test
    public void requestAndResponseTravelWhole() throws Exception {
        byte[] body = new byte[3000];
        Arrays.fill(body, (byte) 'b');
        // /none answers 404 with an empty body; every other path echoes method, X-Req value and
        // body length.
        try (Srv s = new Srv(new ServerSocket(0, 50, LO), q -> q.path.equals("/none") ? resp(404, "", "")
                : resp(201, "X-One: 1\r\nX-Two: 2\r\n", q.method + " " + q.h.get("X-Req") + " " + q.body.length))) {
            HTTPConnectionImpl c = HTTPConnectionImpl.create(1, s.url("http", "/p"), "PUT");
            c.addRequestHeader("X-Req", "v");
            c.setTimeout(5000);
            c.setBody(body);
            Result r = send(c, 1);
            assertEquals(201, r.status);
            assertTrue(r.headers.toString(), r.headers.containsAll(List.of("X-One: 1", "X-Two: 2", "Content-Length: 10")));
            assertEquals("PUT v 3000", r.body());
            assertArrayEquals(body, s.reqs.get(0).body);
            // An error status without a body is a result, not a failure.
            Result none = send(HTTPConnectionImpl.create(2, s.url("http", "/none"), "GET"), 2);
            assertEquals(404, none.status);
            assertEquals(List.of(), none.errors);
        }
    }

    @Test
    public void stalledDownloadHoldsUpNoOtherConnection() throws Exception {
        // Holds the slow server after it has sent two of the four promised body bytes.
        CountDownLatch stalled = new CountDownLatch(1);
        try (ServerSocket slow = new ServerSocket(0, 50, LO);
             Srv s = new Srv(new ServerSocket(0, 50, LO), q -> resp(200, "", "quick"))) {
            Thread server = new Thread(() -> {
                try (Socket so = slow.accept()) {
                    so.getOutputStream().write("HTTP/1.1 200 X\r\nContent-Length: 4\r\n\r\nab".getBytes(ISO_8859_1));
                    stalled.await();
                    so.getOutputStream().write("cd".getBytes(ISO_8859_1));
                } catch (Exception e) { }
            });
            server.start();
            Thread download = new Thread(() -> send(HTTPConnectionImpl.create(60, "http://127.0.0.1:" + slow.getLocalPort() + "/", "GET"), 60));
            download.start();
            // Once the stalled download has delivered "ab", a second connection must complete
            // while the first still hangs.
            AudioTrackImplTest.await(() -> ShadowHTTPConnectionImpl.of(60).body().equals("ab"));
            Thread other = new Thread(() -> send(HTTPConnectionImpl.create(61, s.url("http", "/"), "GET"), 61));
            other.start();
            other.join(5000);
            // Read before the stall is released, so it shows the quick request finished on its
            // own.
            String quick = ShadowHTTPConnectionImpl.of(61).body();
            stalled.countDown();
            download.join(5000);
            assertEquals("quick", quick);
            assertEquals("abcd", ShadowHTTPConnectionImpl.of(60).body());
        } finally {
            // Released again here so the server thread cannot wait forever when an assertion
            // fails.
            stalled.countDown();
        }
    }

    @Test
    public void redirectsFollowedUpToTheNumberSet() throws Exception {
        // /a redirects 301 to /b, /b redirects 302 to /c, and any other path answers 200.
        try (Srv s = new Srv(new ServerSocket(0, 50, LO), q -> q.path.equals("/a") ? resp(301, "Location: http://" + q.h.get("Host") + "/b\r\n", "")
                : q.path.equals("/b") ? resp(302, "Location: http://" + q.h.get("Host") + "/c\r\n", "") : resp(200, "", "at " + q.path))) {
            // Limits 0, 1 and 5 stop at the 301, at the 302 and at the final 200, giving 1 + 2 + 3
            // = 6 requests in all.
            int[] redirects = { 0, 1, 5 }, statuses = { 301, 302, 200 };
            for (int i = 0; i < 3; i++) {
                HTTPConnectionImpl c = HTTPConnectionImpl.create(10 + i, s.url("http", "/a"), "POST");
                c.addRequestHeader("X-Req", "v");
                c.setBody("q".getBytes());
                c.setRedirectsNum(redirects[i]);
                Result r = send(c, 10 + i); assertEquals(r.errors.toString(), statuses[i], r.status);
            }
            assertEquals("at /c", ShadowHTTPConnectionImpl.of(12).body());
            assertEquals(6, s.reqs.size());
            for (Req q : s.reqs)  // every hop is sent as configured
                assertEquals("POST v q", q.method + " " + q.h.get("X-Req") + " " + new String(q.body));
        }
    }

    @Test
    public void basicAuthAnswersTheChallengeWithBodyFromEngineFile() throws Exception {
        // Answers 200 only when Authorization equals the expected Basic value; otherwise 401 with
        // a Basic challenge.
        try (Srv s = new Srv(new ServerSocket(0, 50, LO), q -> "Basic dXNlcjpwdw==".equals(q.h.get("Authorization"))
                ? resp(200, "", "hello " + new String(q.body)) : resp(401, "WWW-Authenticate: Basic realm=\"r\"\r\n", "no"))) {
            // Engine file 5 holds the 9-byte body; it has to be sent again on the retry after the
            // 401.
            ShadowNativeFileInputStream.files.put(5L, "file body".getBytes());
            HTTPConnectionImpl c = HTTPConnectionImpl.create(3, s.url("http", "/"), "POST");
            c.setAuth(1, 0, "user", "pw");
            c.setBodyFromFile(new NativeFileInputStream(5), 9);
            Result r = send(c, 3);
            // Scheme 1, as given to setAuth, is reported as the one used.
            assertEquals(List.of(1), r.effectiveAuth);
            assertEquals(r.errors.toString(), 200, r.status);
            assertEquals("hello file body", r.body());
        }
    }

    /**
     * Sent in the type-2 message and needed again to check the client's proof.
     */
    static final byte[] CHALLENGE = { 1, 2, 3, 4, 5, 6, 7, 8 };

    /**
     * Feeds each array into one HMAC-MD5 in order, so the parts are hashed as if joined.
     */
    static byte[] hmac(byte[] key, byte[]... data) throws GeneralSecurityException {
        Mac m = Mac.getInstance("HmacMD5");
        m.init(new SecretKeySpec(key, "HmacMD5"));
        for (byte[] d : data) m.update(d);
        return m.doFinal();
    }

    /** Checks a type-3 message's NTLMv2 response for password "Password" (NT hash from MS-NLMP 4.2) and its time. */
    static String ntlmUser(byte[] m) throws GeneralSecurityException {
        // Type-3 fields are little-endian length and offset pairs: NT response length at 20 and
        // offset at 24, domain at 28 and 32, user at 36 and 40.
        ByteBuffer b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
        byte[] nt = Arrays.copyOfRange(m, b.getInt(24), b.getInt(24) + b.getShort(20));
        String domain = new String(m, b.getInt(32), b.getShort(28), UTF_16LE);
        String user = new String(m, b.getInt(40), b.getShort(36), UTF_16LE);
        // The NTLMv2 key is HMAC over the upper-cased user plus domain in UTF-16LE; the expected
        // proof is HMAC under that key of the challenge followed by the blob after the first 16
        // bytes.
        byte[] ntowf = hmac(HexFormat.of().parseHex("a4f49c406510bdcab6824ee7c30fd852"),
                (user.toUpperCase() + domain).getBytes(UTF_16LE));
        byte[] proof = hmac(ntowf, CHALLENGE, Arrays.copyOfRange(nt, 16, nt.length));
        // Blob time: 100 ns units since 1601; the host's clock may be a fake one, but it is after 1970 and not ahead.
        long ms = b.getLong(b.getInt(24) + 24) / 10000 - 11644473600000L;
        boolean timeOk = ms >= 0 && ms <= System.currentTimeMillis();
        return Arrays.equals(proof, Arrays.copyOf(nt, 16)) && timeOk ? domain + "\\" + user : null;
    }

    @Test
    public void ntlmV2ResponseVerifiesOnTheServer() throws Exception {
        byte[] dom = "DOM".getBytes(UTF_16LE);
        // 48-byte header, then target info holding one domain entry of type 2 and a closing zero
        // entry: 48 + 4 + 6 + 4 bytes here.
        ByteBuffer t2 = ByteBuffer.allocate(48 + 8 + dom.length).order(ByteOrder.LITTLE_ENDIAN);
        t2.put("NTLMSSP\0".getBytes()).putInt(2).putLong(0).putInt(0x00800201).put(CHALLENGE).putLong(0)
                .putShort((short) (8 + dom.length)).putShort((short) (8 + dom.length)).putInt(48)
                .putShort((short) 2).putShort((short) dom.length).put(dom).putInt(0);
        String type2 = "WWW-Authenticate: NTLM " + Base64.getEncoder().encodeToString(t2.array()) + "\r\n";
        try (Srv s = new Srv(new ServerSocket(0, 50, LO), q -> {
            String a = q.h.get("Authorization");
            // With no header, a bare NTLM challenge; a type-1 message (byte 8 after the "NTLM "
            // prefix) gets the type-2 challenge; anything else is checked as type 3.
            if (a == null) return resp(401, "WWW-Authenticate: NTLM\r\n", "");
            byte[] m = Base64.getDecoder().decode(a.substring(5));
            try {
                return m[8] == 1 ? resp(401, type2, "") : resp(200, "", "" + ntlmUser(m));
            } catch (GeneralSecurityException e) { return resp(500, "", ""); }
        })) {
            HTTPConnectionImpl c = HTTPConnectionImpl.create(5, s.url("http", "/"), "GET");
            // Scheme 8 with user and password; the domain comes from the server's target info.
            c.setAuth(8, 0, "user", "Password");
            Result r = send(c, 5);
            assertEquals(List.of(8), r.effectiveAuth);
            assertEquals(r.errors.toString(), 200, r.status);
            assertEquals("DOM\\user", r.body());
        }
    }

    static KeyStore selfSigned(String cn) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair kp = g.generateKeyPair();
        X500Name n = new X500Name("CN=" + cn);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(n, BigInteger.ONE, new Date(now - 3600000),
                new Date(now + 86400000), n, kp.getPublic());
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("k", kp.getPrivate(), PW, new Certificate[] { cert });
        return ks;
    }

    /**
     * Presents the server store's key; when a client store is given, its certificates become the
     * trust anchors and a client certificate is required.
     */
    static ServerSocket tls(KeyStore server, KeyStore client) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(server, PW);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(client);
        SSLContext sc = SSLContext.getInstance("TLS");
        // Null trust managers make the context use the default ones.
        sc.init(kmf.getKeyManagers(), client != null ? tmf.getTrustManagers() : null, null);
        SSLServerSocket ss = (SSLServerSocket) sc.getServerSocketFactory().createServerSocket(0, 50, LO);
        ss.setNeedClientAuth(client != null);
        return ss;
    }

    @Test
    public void httpsTrustsOnlyWhatItIsTold() throws Exception {
        KeyStore sk = selfSigned("server");
        // SHA-256 of the server certificate's DER encoding, passed as the pinned hash.
        byte[][] hashes = { MessageDigest.getInstance("SHA-256").digest(sk.getCertificate("k").getEncoded()) };
        try (Srv s = new Srv(tls(sk, null), q -> resp(200, "", "tls"))) {
            // Handle 20 checks trust without pins and fails with code 60 and status -1; 21 is
            // accepted through the pinned hash; 22 turns checking off.
            HTTPConnectionImpl.create(20, s.url("https", "/"), "GET").sendRequest(null, null, false, true, null, null);
            HTTPConnectionImpl.create(21, s.url("https", "/"), "GET").sendRequest(null, null, false, true, hashes, null);
            HTTPConnectionImpl.create(22, s.url("https", "/"), "GET").sendRequest(null, null, false, false, null, null);
            assertEquals(60, ShadowHTTPConnectionImpl.of(20).errorCode);
            assertEquals(-1, ShadowHTTPConnectionImpl.of(20).status);
            assertEquals("tls", ShadowHTTPConnectionImpl.of(21).body());
            assertEquals("tls", ShadowHTTPConnectionImpl.of(22).body());
        }
    }

    @Test
    public void clientCertificateIsPresentedWhenAsked() throws Exception {
        KeyStore ck = selfSigned("client");
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        ck.store(p12, PW);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("c", ck.getCertificate("k"));
        try (Srv s = new Srv(tls(selfSigned("server"), trusted), q -> resp(200, "", q.peer))) {
            // Handle 30 gets the PKCS12 bytes and password directly; handle 31 passes true as the
            // third argument and gets them from the shadow, which records a certificate request
            // for 31 only.
            HTTPConnectionImpl.create(30, s.url("https", "/"), "GET").sendRequest(p12.toByteArray(), "pw", false, false, null, null);
            ShadowHTTPConnectionImpl.clientCertificate = p12.toByteArray();
            ShadowHTTPConnectionImpl.clientCertificatePassword = "pw";
            HTTPConnectionImpl.create(31, s.url("https", "/"), "GET").sendRequest(null, null, true, false, null, null);
            assertEquals("CN=client", ShadowHTTPConnectionImpl.of(30).body());
            assertEquals("CN=client", ShadowHTTPConnectionImpl.of(31).body());
            assertEquals(List.of(31L), ShadowHTTPConnectionImpl.certificateRequests);
        }
    }

    @Test
    public void refusedAndTimedOutRequestsReportTheirCodes() throws Exception {
        // Binding and then closing a socket leaves a port with nothing listening, so the connect
        // is refused with code 7.
        ServerSocket gone = new ServerSocket(0, 1, LO);
        gone.close();
        send(HTTPConnectionImpl.create(40, "http://127.0.0.1:" + gone.getLocalPort() + "/", "GET"), 40);
        assertEquals(7, ShadowHTTPConnectionImpl.of(40).errorCode);
        // The backlog accepts the connection but nothing ever replies, so the 300 ms timeout gives
        // code 28.
        try (ServerSocket silent = new ServerSocket(0, 1, LO)) {
            HTTPConnectionImpl c = HTTPConnectionImpl.create(41, "http://127.0.0.1:" + silent.getLocalPort() + "/", "GET");
            c.setTimeout(300);
            assertEquals(28, send(c, 41).errorCode);
        }
    }

    @Test
    public void malformedUrlIsReportedOnceAtCreate() {
        // An unparsable URL is reported as code 90 by create; sending later adds no second error
        // and leaves status -1.
        HTTPConnectionImpl c = HTTPConnectionImpl.create(50, "no url", "GET");
        assertEquals(90, ShadowHTTPConnectionImpl.of(50).errorCode);
        Result r = send(c, 50);
        assertEquals(1, r.errors.size());
        assertEquals(-1, r.status);
    }

    @Test
    public void clearCookiesEmptiesTheStore() {
        CookieManager cm = CookieManager.getInstance();
        cm.setCookie("http://127.0.0.1/", "a=1");
        assertNotNull(cm.getCookie("http://127.0.0.1/"));
        // clearCookies removes the cookie from the CookieManager store.
        HTTPConnectionImpl.clearCookies();
        assertNull(cm.getCookie("http://127.0.0.1/"));
    }
}
