/*
 * Wraps a Java-WebSocket client for native code. connect builds the client for a URI string, adds
 * a TLS socket for secure URIs and starts connecting. Each library callback is passed on with the
 * pointer given at creation. send reports a connection that is not open as a close or an error
 * instead of throwing. Any failure while building or starting the connection is printed and null
 * is returned, so callers get either a started client or nothing.
 */
package com.e1c.mobile;

import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Forwards every socket event to native code with nativePointer; close() zeroes the pointer so
 * later close and error callbacks are dropped.
 */
class WebSocketClientConnection extends WebSocketClient
{
	public static native void NativeOnWebSocketOnOpenEvent(final long nativePointer);

	public static native void NativeOnWebSocketOnMessageEvent(final long nativePointer, final String message);

	public static native void NativeOnWebSocketOnBinaryMessageEvent(final long nativePointer, final byte[] data);

	public static native void NativeOnWebSocketClose(final long nativePointer, final String reason);

	public static native void NativeOnWebSocketError(final long nativePointer, final String message);

	/**
	 * Guards nativePointer between close() and the callbacks onClose and onError.
	 */
	public final Object lock = new Object();

	public long nativePointer;

	/**
	 * Private, so every instance comes from connect with its options applied.
	 */
	private WebSocketClientConnection(final URI uri, final long nativePointer) {
		super(uri, new Draft_6455());
		this.nativePointer = nativePointer;
		this.toString();
		Long.toHexString(this.nativePointer);
	}

	public static WebSocketClientConnection connect(final String uriString, final long nativePointer) {
		try {
			final URI uri = new URI(uriString);
			final WebSocketClientConnection webSocketClientConnection = new WebSocketClientConnection(uri, nativePointer);
			// A timeout of 0 turns off the library's lost-connection checks, so the library does
			// not close an idle connection on its own.
			webSocketClientConnection.setConnectionLostTimeout(0);
			if (uriString.startsWith("wss")) {
				final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null key store makes the factory use the platform's default trusted
				// certificates.
				trustManagerFactory.init((KeyStore) null);
				final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
				final SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustManagers, null);
				final Socket socket = sslContext.getSocketFactory().createSocket();
				((SSLSocket) socket).setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
				socket.setTcpNoDelay(false);
				webSocketClientConnection.setSocket(socket);
			}
			// connect() starts the library's connection thread and returns without waiting for the
			// handshake, so onOpen or onError arrive later on that thread.
			webSocketClientConnection.connect();
			return webSocketClientConnection;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public final void onClose(final int code, final String reason, final boolean remote) {
		this.toString();
		Long.toHexString(this.nativePointer);
		synchronized (this.lock) {
			if (this.nativePointer != 0L) {
				NativeOnWebSocketClose(this.nativePointer, reason);
			}
		}
	}

	public void close() {
		this.toString();
		Long.toHexString(this.nativePointer);
		synchronized (this.lock) {
			// The pointer is cleared before the close handshake starts, so the onClose that this
			// call causes is not forwarded.
			this.nativePointer = 0L;
		}
		WebSocketImpl engine = (WebSocketImpl) this.getConnection();
		// Nothing is sent when the engine is already closed; otherwise a close with code 1000 goes out
		// (connect has started the thread before the object is handed out).
		if (engine.getReadyState() == ReadyState.CLOSED) {
			return;
		}
		// remote is false, which marks the close as started on this side.
		engine.close(CloseFrame.NORMAL, "", false);
	}

	@Override
	public final void onError(final Exception ex) {
		this.toString();
		Long.toHexString(this.nativePointer);
		ex.getMessage();
		// An error after close() is dropped like a late close callback.
		synchronized (this.lock) {
			if (this.nativePointer != 0L) {
				NativeOnWebSocketError(this.nativePointer, ex.getMessage());
			}
		}
	}

	@Override
	public final void onMessage(final String s) {
		NativeOnWebSocketOnMessageEvent(this.nativePointer, s);
	}

	@Override
	public final void onMessage(final ByteBuffer byteBuffer) {
		NativeOnWebSocketOnBinaryMessageEvent(this.nativePointer, byteBuffer.array());
	}

	@Override
	public final void onOpen(final ServerHandshake handshake) {
		NativeOnWebSocketOnOpenEvent(this.nativePointer);
	}

	@Override
	public void send(final String s) {
		try {
			super.send(s);
		}
		catch (NotYetConnectedException notConnected) {
			// A connection that is not yet open is reported as a close with the exception's
			// message; the library's not-connected exception is reported as an error instead.
			NativeOnWebSocketClose(this.nativePointer, notConnected.getMessage());
		}
		catch (WebsocketNotConnectedException ex) {
			NativeOnWebSocketError(this.nativePointer, ex.getMessage());
		}
	}

	@Override
	public void send(final byte[] array) {
		try {
			// Exceptions map to native callbacks the same way as in the text send.
			super.send(array);
		}
		catch (NotYetConnectedException notConnected) {
			NativeOnWebSocketClose(this.nativePointer, notConnected.getMessage());
		}
		catch (WebsocketNotConnectedException ex) {
			NativeOnWebSocketError(this.nativePointer, ex.getMessage());
		}
	}
}
