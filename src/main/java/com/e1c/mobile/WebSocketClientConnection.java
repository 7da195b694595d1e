package com.e1c.mobile;

import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Forwards every socket event to native code with nativePointer; close() zeroes the pointer so
 * later close callbacks are dropped.
 */
class WebSocketClientConnection extends U0.a_2
{
	public static native void NativeOnWebSocketOnOpenEvent(final long p1);

	public static native void NativeOnWebSocketOnMessageEvent(final long p2, final String p3);

	public static native void NativeOnWebSocketOnBinaryMessageEvent(final long p3, final byte[] p4);

	public static native void NativeOnWebSocketClose(final long p5, final String p6);

	public static native void NativeOnWebSocketError(final long p7, final String p8);

	/**
	 * Guards nativePointer between close() and the close callback c.
	 */
	public final Object lock = new Object();

	public long nativePointer;

	private WebSocketClientConnection(final URI uri, final long nativePointer) {
		super();
		final V0.b_2 protocol = new V0.b_2();
		this.g = 60;
		this.h = null;
		this.i = null;
		this.j = null;
		this.m = Proxy.NO_PROXY;
		this.p = new CountDownLatch(1);
		this.q = new CountDownLatch(1);
		this.r = 0;
		// A null URI throws here, which connect turns into a null return.
		if (uri == null) {
			throw new IllegalArgumentException();
		}
		this.h = uri;
		this.o = null;
		this.r = 0;
		this.d = false;
		this.i = new T0.c_2(this, protocol);
		this.nativePointer = nativePointer;
		this.toString();
		Long.toHexString(this.nativePointer);
	}

	/**
	 * Returns null on any failure, including a malformed URI or TLS setup error; otherwise the
	 * connection runs on its own thread.
	 */
	public static WebSocketClientConnection connect(final String uriString, final long nativePointer) {
		try {
			final URI uri = new URI(uriString);
			final WebSocketClientConnection webSocketClientConnection = new WebSocketClientConnection(uri, nativePointer);
			webSocketClientConnection.g = 0;
			if (webSocketClientConnection.e != null || webSocketClientConnection.f != null) {
				if (webSocketClientConnection.e != null) {
					webSocketClientConnection.e.cancel();
					webSocketClientConnection.e = null;
				}
				if (webSocketClientConnection.f != null) {
					webSocketClientConnection.f.cancel();
					webSocketClientConnection.f = null;
				}
			}
			// Only URIs starting with "wss" get a TLS socket from the default trust store, limited
			// to TLSv1.1 and TLSv1.2.
			if (uriString.startsWith("wss")) {
				final TrustManagerFactory instance2 = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				instance2.init((KeyStore) null);
				final TrustManager[] trustManagers = instance2.getTrustManagers();
				final SSLContext instance3 = SSLContext.getInstance("TLS");
				instance3.init(null, trustManagers, null);
				final Socket socket = instance3.getSocketFactory().createSocket();
				((SSLSocket) socket).setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
				socket.setTcpNoDelay(false);
				if (webSocketClientConnection.j != null) {
					throw new IllegalStateException("socket has already been set");
				}
				webSocketClientConnection.j = socket;
			}
			// One thread per object, so a connection cannot be started twice.
			if (webSocketClientConnection.n != null) {
				throw new IllegalStateException("WebSocketClient objects are not reuseable");
			}
			webSocketClientConnection.n = new Thread(webSocketClientConnection);
			webSocketClientConnection.n.start();
			return webSocketClientConnection;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public final void c(final String s) {
		this.toString();
		Long.toHexString(this.nativePointer);
		synchronized (this.lock) {
			if (this.nativePointer != 0L) {
				NativeOnWebSocketClose(this.nativePointer, s);
			}
		}
	}

	public void close() {
		this.toString();
		Long.toHexString(this.nativePointer);
		synchronized (this.lock) {
			// Cleared under the lock first, so close callbacks arriving after this point are not
			// forwarded.
			this.nativePointer = 0L;
		}
		T0.c_2 engine = this.i;
		// Nothing is sent when the engine's g is 5; otherwise a close with code 1000 goes out only
		// if the thread was started.
		if (engine.g == 5) {
			return;
		}
		if (this.n != null) {
			engine.a("", 1000, false);
		}
	}

	@Override
	public final void d(final Exception ex) {
		this.toString();
		Long.toHexString(this.nativePointer);
		ex.getMessage();
		NativeOnWebSocketError(this.nativePointer, ex.getMessage());
	}

	@Override
	public final void e(final String s) {
		NativeOnWebSocketOnMessageEvent(this.nativePointer, s);
	}

	@Override
	public final void f(final ByteBuffer byteBuffer) {
		// Needs an array-backed buffer; the whole backing array is passed regardless of position
		// and limit.
		NativeOnWebSocketOnBinaryMessageEvent(this.nativePointer, byteBuffer.array());
	}

	@Override
	public final void g() {
		NativeOnWebSocketOnOpenEvent(this.nativePointer);
	}

	@Override
	public void send(final String s) {
		try {
			super.send(s);
		}
		catch (NotYetConnectedException notConnected) {
			NativeOnWebSocketClose(this.nativePointer, notConnected.getMessage());
		}
		catch (W0.e ex) {
			NativeOnWebSocketError(this.nativePointer, ex.getMessage());
		}
	}

	@Override
	public void send(final byte[] array) {
		try {
			super.send(array);
		}
		catch (NotYetConnectedException notConnected) {
			NativeOnWebSocketClose(this.nativePointer, notConnected.getMessage());
		}
		catch (W0.e ex) {
			NativeOnWebSocketError(this.nativePointer, ex.getMessage());
		}
	}
}
