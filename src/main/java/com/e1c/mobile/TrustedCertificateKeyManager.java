/*
 * Supplies the TLS client certificate under a single alias, "own". The key and chain come either
 * from PKCS#12 data passed to the constructor or from the engine. The engine is asked on the first
 * alias choice that finds no key while an own certificate is required. load fills privateKey and
 * chain, chooseAlias decides whether to ask the engine, and the getters answer only for ALIAS;
 * server aliases are never offered.
 */
package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Client certificate of HTTPConnectionImpl: the own certificate (PKCS#12 with its password) when the
 * request gives one; otherwise, when an own certificate is required, the engine is asked for one
 * (NativeChooseClientCertificate fills result[0] with PKCS#12 data and result[1] with its password in
 * UTF-8 and returns non-zero) when the server asks for it.
 */
public final class TrustedCertificateKeyManager extends X509ExtendedKeyManager {

	/**
	 * The only alias this manager reports; the getters return null for any other name.
	 */
	static final String ALIAS = "own";

	public final SslContextCacheEntry cacheEntry;
	public final boolean requireOwnCertificate;
	public PrivateKey privateKey;
	public X509Certificate[] chain;

	public TrustedCertificateKeyManager(byte[] ownCertificateData, String ownCertificatePassword,
			boolean requireOwnCertificate, SslContextCacheEntry cacheEntry) {
		this.cacheEntry = cacheEntry;
		this.requireOwnCertificate = requireOwnCertificate;
		if (ownCertificateData != null)
			load(ownCertificateData, ownCertificatePassword);
	}

	/**
	 * Keeps the key and chain of the first key entry the store enumerates and returns true. It
	 * returns false, with both fields left as they were, when the data does not load, no entry
	 * holds a key, or a cast fails.
	 */
	final boolean load(byte[] data, String password) {
		try {
			// A null password becomes an empty one; the same characters open the store and unlock
			// the key.
			char[] pw = password != null ? password.toCharArray() : new char[0];
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(data), pw);
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
				String alias = e.nextElement();
				// Certificate-only entries are skipped, so a store without a key entry loads
				// nothing.
				if (!ks.isKeyEntry(alias))
					continue;
				Certificate[] certs = ks.getCertificateChain(alias);
				X509Certificate[] x509 = new X509Certificate[certs.length];
				for (int i = 0; i < certs.length; i++)
					x509[i] = (X509Certificate) certs[i];
				privateKey = (PrivateKey) ks.getKey(alias, pw);
				chain = x509;
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	final String chooseAlias() {
		// The engine is asked only while no key is loaded; once one loads, later handshakes reuse
		// it without asking again.
		if (privateKey == null && requireOwnCertificate) {
			byte[][] result = new byte[2][];
			// cacheEntry.nativeHandle is read at this moment, so it must name the current request
			// before the handshake. A zero result or null data leaves no key, so no certificate is
			// sent.
			if (HTTPConnectionImpl.NativeChooseClientCertificate(cacheEntry.nativeHandle, result) != 0
					&& result[0] != null)
				load(result[0], result[1] != null ? new String(result[1], StandardCharsets.UTF_8) : null);
		}
		// A null alias means the handshake goes on without a client certificate.
		return privateKey != null ? ALIAS : null;
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return chooseAlias();
	}

	@Override
	public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
		return chooseAlias();
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return ALIAS.equals(alias) ? chain : null;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return ALIAS.equals(alias) ? privateKey : null;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		// Lists the alias only when a key is already loaded; unlike chooseAlias it never asks the
		// engine.
		return privateKey != null ? new String[] { ALIAS } : null;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		// Server-side selection is never answered; this manager acts only as a client.
		return null;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}
}
