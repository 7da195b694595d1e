package com.e1c.mobile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * One cached TLS setup of HTTPConnectionImpl; nativeHandle is the request that is using it right now
 * (the key manager asks the engine for a client certificate with it).
 */
public final class SslContextCacheEntry {
	public HostnameVerifier hostnameVerifier;
	public SSLSocketFactory socketFactory;
	public long lastUsed;
	/**
	 * Read by TrustedCertificateKeyManager.chooseAlias when it asks the engine for a client
	 * certificate.
	 */
	public long nativeHandle;
}
