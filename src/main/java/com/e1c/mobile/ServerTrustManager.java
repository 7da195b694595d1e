/*
 * Decides whether a TLS server's certificate chain is accepted. The constructor parses the trusted
 * DER certificates once. Each server check then returns at once, accepts on a SHA-256 match, or
 * passes the chain to a platform X509TrustManager built from those certificates or from the
 * default store. Client chains are always refused.
 */
package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the server chain of HTTPConnectionImpl: with checkChain off everything is trusted; otherwise a
 * chain holding a certificate whose SHA-256 (of its DER form) is among the trusted hashes is trusted,
 * and the rest is checked against the trusted certificates (DER), or the platform's store when none
 * are given. A refusal is a CertificateException (code 60 for the engine).
 */
public final class ServerTrustManager extends X509ExtendedTrustManager {

	public final SslContextCacheEntry cacheEntry;
	public final boolean checkChain;
	public final byte[][] trustedHashes;
	public final X509Certificate[] trustedCertificates;

	public ServerTrustManager(byte[][] trustedCertificates, byte[][] trustedHashes, boolean checkChain,
			SslContextCacheEntry cacheEntry) throws GeneralSecurityException {
		this.cacheEntry = cacheEntry;
		this.checkChain = checkChain;
		this.trustedHashes = trustedHashes;
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// A null certificate list gives an empty array, so getAcceptedIssuers returns an empty
		// array rather than null, and platformManager falls back to the default store.
		int n = trustedCertificates != null ? trustedCertificates.length : 0;
		this.trustedCertificates = new X509Certificate[n];
		for (int i = 0; i < n; i++)
			this.trustedCertificates[i] = (X509Certificate) cf.generateCertificate(
					new ByteArrayInputStream(trustedCertificates[i]));
	}

	final X509TrustManager platformManager() throws GeneralSecurityException {
		KeyStore ks = null;
		// With no trusted certificates ks stays null, and tmf.init(null) makes the factory use the
		// platform's default trust store.
		if (trustedCertificates.length > 0) {
			ks = KeyStore.getInstance(KeyStore.getDefaultType());
			try {
				// A keystore must be loaded before entries can be set; load(null, null) creates it
				// empty.
				ks.load(null, null);
			} catch (java.io.IOException e) {
				throw new GeneralSecurityException(e);
			}
			for (int i = 0; i < trustedCertificates.length; i++)
				ks.setCertificateEntry("trusted" + i, trustedCertificates[i]);
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		for (TrustManager tm : tmf.getTrustManagers())
			if (tm instanceof X509TrustManager)
				return (X509TrustManager) tm;
		throw new GeneralSecurityException("no X509TrustManager");
	}

	final void check(X509Certificate[] chain, String authType) throws CertificateException {
		if (!checkChain)
			return;
		try {
			// A hash match on any certificate in the chain, leaf or issuer, accepts the whole
			// chain without the platform manager's path validation.
			if (trustedHashes != null) {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				for (X509Certificate cert : chain) {
					// digest() also resets md, so one instance serves every certificate in the
					// loop.
					byte[] hash = md.digest(cert.getEncoded());
					for (byte[] trusted : trustedHashes)
						if (Arrays.equals(hash, trusted))
							return;
				}
			}
			// A new platform manager, and its keystore, is built on every check.
			platformManager().checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// Certificate refusals pass through unchanged; other security errors, such as a
			// missing algorithm or keystore type, are wrapped so callers see a single exception
			// type.
			throw e;
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		check(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		check(chain, authType);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Every client chain is refused; the Socket and SSLEngine overloads delegate here.
		throw new CertificateException("client certificates are not checked here");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		checkClientTrusted(chain, authType);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		checkClientTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// This returns the field itself, not a copy.
		return trustedCertificates;
	}
}
