/*
 * Drives WebSocketClientConnection through connect, send and close against a Java-WebSocket server
 * or a plain ServerSocket on the loopback address. It checks the engine callbacks, which
 * ShadowWebSocketClientConnection records as strings made of the handle, the event and its detail.
 * Each test collects those strings with await(count, ms), and setUp clears them first. The cases
 * cover text and binary echoed back before a server close, a refused port, a send before the
 * handshake has finished, and a close while a TLS handshake is still pending.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WebSocketClientConnection driven as the engine drives it, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketClientConnectionTest {
    @Before
    public void setUp() {
        ShadowWebSocketClientConnection.reset();
    }

    @Test
    public void textAndBinaryGoBothWaysThenServerCloses() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back with getPort. The server answers text
        // with "echo " plus the text, sends binary straight back, and closes with code 1000 and
        // reason "bye" when it gets "bye".
        WebSocketServer srv = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket c, ClientHandshake h) { }
            public void onClose(WebSocket c, int code, String reason, boolean remote) { }
            public void onMessage(WebSocket c, String m) {
                if (m.equals("bye")) c.close(1000, "bye"); else c.send("echo " + m);
            }
            public void onMessage(WebSocket c, ByteBuffer b) { c.send(b); }
            public void onError(WebSocket c, Exception e) { }
            public void onStart() { started.countDown(); }
        };
        srv.start();
        try {
            // Waits for onStart so connect cannot run before the server is listening.
            assertTrue(started.await(5, TimeUnit.SECONDS));
            WebSocketClientConnection ws = WebSocketClientConnection.connect("ws://127.0.0.1:" + srv.getPort() + "/", 7);
            // Handle 7 from connect prefixes every event, so the open event reads "7 open".
            assertEquals(List.of("7 open"), ShadowWebSocketClientConnection.await(1, 5000));
            ws.send("hi");
            ws.send("bin".getBytes());
            ws.send("bye");
            // Each send yields one event in order: the text echo, the binary echo decoded as
            // "bin", then the server's close with its reason.
            assertEquals(List.of("7 open", "7 message echo hi", "7 binary bin", "7 close bye"),
                    ShadowWebSocketClientConnection.await(4, 5000));
        } finally {
            // In finally so the server and its port are released even when an assertion fails.
            srv.stop(1000);
        }
    }

    @Test
    public void refusedConnectionGivesErrorThenClose() throws Exception {
        // Binding port 0 and closing at once leaves a port number with no listener, so the connect
        // is refused.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        // connect still returns an object; the refusal then reaches the engine as an error event
        // followed by a close event.
        assertNotNull(WebSocketClientConnection.connect("ws://127.0.0.1:" + gone.getLocalPort() + "/", 9));
        List<String> events = ShadowWebSocketClientConnection.await(2, 5000);
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("9 error "));
        assertTrue(events.get(1), events.get(1).startsWith("9 close "));
    }

    @Test
    public void sendBeforeOpenIsReportedToTheEngine() throws Exception {
        // The socket is never accepted and never answers, so the WebSocket handshake cannot finish
        // and the connection stays unopened.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            WebSocketClientConnection ws = WebSocketClientConnection.connect("ws://127.0.0.1:" + silent.getLocalPort() + "/", 8);
            ws.send("early");
            // The early send is reported to the engine as an error with detail null; no exception
            // reaches the caller.
            assertEquals(List.of("8 error null"), ShadowWebSocketClientConnection.await(1, 5000));
            ws.close();
            // close leaves nativePointer at 0.
            assertEquals(0, ws.nativePointer);
        }
    }

    @Test
    public void errorAfterCloseIsNotPassedOn() throws Exception {
        // A plain TCP socket on a wss address, so the client starts a TLS handshake that the
        // server never takes part in.
        try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            WebSocketClientConnection ws = WebSocketClientConnection.connect("wss://127.0.0.1:" + plain.getLocalPort() + "/", 6);
            try (Socket s = plain.accept()) {
                // Blocks until the client's first TLS bytes arrive, so the close below happens
                // while the handshake is under way.
                s.getInputStream().read();
                // Closed while its TLS handshake waits; the answer, not TLS, then fails it.
                ws.close();
                // A non-TLS reply that fails the client's handshake after it was closed;
                // readAllBytes then waits for the client to drop the socket.
                s.getOutputStream().write("HTTP/1.1 400 X\r\n\r\n".getBytes());
                s.getInputStream().readAllBytes();
            }
            // Gives any late failure time to arrive; await with a count of 0 then returns what was
            // recorded, which must be nothing.
            Thread.sleep(500);
            assertEquals(List.of(), ShadowWebSocketClientConnection.await(0, 0));
        }
    }
}
