package com.e1c.mobile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts any host name; used when the server chain is not checked.
 */
public final class TrustAllHostnameVerifier implements HostnameVerifier {
	/**
	 * Returns true for every host name and session, whatever they hold.
	 */
	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
