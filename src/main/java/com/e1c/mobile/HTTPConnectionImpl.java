/*
 * Runs one HTTP or HTTPS request for native code identified by a handle, and reports the status,
 * headers, body chunks and errors back through native callbacks. A caller creates an instance,
 * sets headers, timeout, credentials, redirect count and body, then calls sendRequest once. Each
 * pass of its loop applies settings, the authorization header and TLS setup, writes the body, and
 * then does one of four things: retries a transient I/O failure, answers a 401 with Basic or an
 * NTLM message exchange, follows a 301/302, or delivers the response. Every retry opens a fresh
 * HttpURLConnection, so per-connection settings are applied again on every pass.
 */
package com.e1c.mobile;

import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;

/**
 * One instance serves one request; every native callback receives nativeHandle so native code can
 * match it to its own request.
 */
public class HTTPConnectionImpl {

	public static native void NativeError(long handle, String str, int code);
	public static native void NativeResultStatus(long handle, int status);
	public static native void NativeAddResponseHeader(long handle, String header);
	public static native void NativeSetEffectiveAuth(long handle, int scheme);
	public static native boolean NativeWriteResult(long handle, byte[] buffer, int len);
	public static native void NativeCalcMD4(byte[] srcData, byte[] dstData);
	public static native int NativeChooseClientCertificate(long handle, byte[][] result);

	public HttpURLConnection connection;
	public InputStream requestBody;
	
	/**
	 * Header names and values flattened in pairs: a name at an even index and its value at the
	 * next odd index, as addRequestHeader appends them and applyRequestSettings reads them.
	 */
	public final ArrayList requestHeaders = new ArrayList(10);
	
	/**
	 * authSchemes is the bitmask of schemes the caller allows; authState is the scheme in use. It
	 * stays 0 until handleAuthChallenge picks one from a WWW-Authenticate header, unless setAuth
	 * presets it. Negotiate uses bits 0x80|4, NTLM uses 8|0x40 and Basic uses 1.
	 */
	public int authSchemes, authState;
	/**
	 * A value of 0 turns redirect following off; a negative value is never decremented, so it
	 * allows any number of redirects.
	 */
	public int redirectsLeft;
	/**
	 * Used for both the connect and the read timeout; zero or negative becomes 1,000,000 ms in
	 * applyRequestSettings.
	 */
	public int timeoutMillis;

	public final String method;
	public String password, username;
	public final long nativeHandle;
	
	// Each connection copies through its own buffer, so a stalled transfer holds up no other one.
	public final byte[] transferBuffer = new byte[10000];
	public static final TrustAllHostnameVerifier acceptAllVerifier = new TrustAllHostnameVerifier();
	/**
	 * Maps a Base64 MD5 digest of the TLS settings to a SslContextCacheEntry; it is shared by all
	 * instances and pruned in configureSsl.
	 */
	public static final HashMap sslContextCache = new HashMap();

	/**
	 * A failure to open, such as a malformed URL, is reported to native code at once and leaves
	 * connection null, so later setBody and sendRequest calls do nothing.
	 */
	public HTTPConnectionImpl(long nativeHandle, String url, String method) {
		this.nativeHandle = nativeHandle;
		this.method = method;
		try {
			openConnection(url);
		} catch (Exception e) {
			reportError(e);
		}
	}
	
	/**
	 * Reads a little-endian 32-bit value as two 16-bit halves, low half first: bytes 01 00 02 00
	 * give 0x00020001.
	 */
	public static int readInt(ByteArrayInputStream str) throws IOException {
		int r = readUInt16(str);
		int h = readUInt16(str);
		return (h << 16) | r;
	}
	
	public static void writeInt(ByteArrayOutputStream str, int value) throws IOException {
		writeUInt16(str, (short)(value & 0xFFFF));
		writeUInt16(str, (short)((value >> 16) & 0xFFFF));
	}
	
	public static long readLong(ByteArrayInputStream str) throws IOException {
		// Each half is masked to 32 bits so a set sign bit in the low half does not spill into the
		// high half.
		long r = readInt(str) & 0xFFFFFFFFL;
		long h = readInt(str) & 0xFFFFFFFFL;
		return (h << 32) | r;
	}	

	public static void writeUInt16(ByteArrayOutputStream str, int value) throws IOException {
		str.write(value & 0xFF);
		str.write((value >> 8) & 0xFF);
	}
	
	/**
	 * Throws IOException when fewer than two bytes remain, so truncated NTLM data ends parsing
	 * with an error instead of reading -1 as data.
	 */
	public static int readUInt16(ByteArrayInputStream str) throws IOException {

		int r = str.read();
		int h = str.read();
		if (r == -1 || h == -1)
			throw new IOException();
		return (h << 8) | r;
	}	


	/**
	 * Writes the arguments in order as little-endian bytes: byte[] as is, Short as 2 bytes,
	 * Integer as 4, Long as 8, and String as UTF-16LE with no terminator. Any other type throws
	 * RuntimeException. Plain int literals therefore become 4-byte fields, and a 2-byte field must
	 * be cast to short.
	 */
	public static byte[] buildMessage(Object... arguments) {
		
		ByteArrayOutputStream str = new ByteArrayOutputStream();
		
		try {
			
			for (Object o: arguments) {
				
				if (o instanceof byte[])
					str.write((byte[])o);
				else if (o instanceof Short)
					writeUInt16(str, (((Short)o).shortValue()));
				else if (o instanceof Integer)
					writeInt(str, (((Integer)o).intValue()));
				else if (o instanceof Long) {
					// A Long becomes its low 32 bits followed by its high 32 bits.
					writeInt(str, (int) (((Long)o).longValue() & 0xFFFFFFFF));
					writeInt(str, (int) ((((Long)o).longValue() >> 32) & 0xFFFFFFFF));
				}
				else if (o instanceof String)
					str.write(((String)o).getBytes(StandardCharsets.UTF_16LE));
				else
					throw new RuntimeException();
			}
			str.close();
		} catch (IOException e) {
		}
		return str.toByteArray();
	}
	
	/**
	 * Takes the message from getLocalizedMessage, then getMessage, then toString. It maps the
	 * exception class to a code: 28 for interrupted I/O, which includes SocketTimeoutException; 7
	 * for refused connections and unknown hosts; 60 for TLS handshake or peer verification
	 * failures; 90 for anything else.
	 */
	public final void reportError(Exception e) {
		
		String str = e.getLocalizedMessage();
		if (str == null)
			str = e.getMessage();
		if (str == null)
			str = e.toString();

		int code;
		if (e instanceof InterruptedIOException)
			code = 28;
		else if (e instanceof ConnectException
			|| e instanceof UnknownHostException)
			code = 7;
		else if (e instanceof SSLPeerUnverifiedException
			|| e instanceof SSLHandshakeException)
			code = 60;
		else
			code = 90;

		NativeError(nativeHandle, str, code);
	}
	
	/**
	 * Replaces the current connection with a new one to location and puts the request body back in
	 * place, so the next loop pass can send the same request again.
	 */
	public final void reconnect(String location, boolean drainResponse) throws IOException {

		// Reads the previous response to its end and discards it before disconnecting.
		if (drainResponse) {
			InputStream str = null;
			try {
				int response = 200;
				response = connection.getResponseCode();
				try {
					str = connection.getInputStream();
				} catch (IOException e1) {
					// getInputStream throws on error statuses, and only then is the error stream
					// used; an I/O failure on a 2xx status leaves str null, so nothing is drained.
					if (response < 200 || response >= 300)
						str = connection.getErrorStream();
				}
				if (str != null) {
					synchronized(transferBuffer) {
						while (str.read(transferBuffer) != -1)
							;
					}
				}
			} finally {
				if (str != null) {
					try {
						str.close();
					} catch (IOException e) {
					}
				}
			}
		}

		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
		
		openConnection(location);
		
		// The new connection has no output mode yet, so it is set again. reset rewinds the body to
		// its mark, which is the start for a ByteArrayInputStream, so the same bytes are sent
		// again.
		if (requestBody != null) {
			connection.setDoOutput(true);
			requestBody.reset();
			// available() after reset serves as the body length; bodies under 1024 bytes keep the
			// connection's default buffering.
			long sz = requestBody.available();
			if (sz >= 1024)
				connection.setFixedLengthStreamingMode(sz);
		}
	}
	
	/**
	 * Follows only 301 and 302 responses that carry a non-empty Location header; any other status,
	 * or a count of 0, returns false so the response is delivered.
	 */
	public final boolean followRedirect() throws IOException {
		if (redirectsLeft == 0)
			return false;
		int response = connection.getResponseCode();
		if (response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP) {
			String location = connection.getHeaderField("Location");
			if (location != null && location.length() > 0) {
				reconnect(location, true);
				if (redirectsLeft > 0)
					redirectsLeft--;
			
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true when the request must be sent again with new credentials. challengeHolder[0]
	 * carries state between passes: null before any NTLM challenge, a NtlmAuthContext after a type
	 * 2 message, or this instance once Basic has been tried.
	 */
	public final boolean handleAuthChallenge(Object[] challengeHolder) throws IOException {

		if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && authSchemes != 0) {

			boolean doHandle = false;
			
			if (authState == 0) {
				
				// Only the scheme token before the first space is compared. The first header value
				// whose scheme is allowed wins, so header order, not scheme strength, decides.
				List<String> values = connection.getHeaderFields().get("WWW-Authenticate");

				if (values != null) {
					
					for (String value: values) {

						int separatorPos = value.indexOf(' ');
						
						if (separatorPos >= 0) {
							value = value.substring(0, separatorPos);
						}
						
						int flag;
						if (value.equals("Negotiate") && (flag = (authSchemes & (0x80 | 4))) != 0) {
							authState = flag;
							NativeSetEffectiveAuth(nativeHandle, flag);
						} else if (value.equals("NTLM") && (flag = (authSchemes & (8 | 0x40))) != 0) {
							authState = flag;
							NativeSetEffectiveAuth(nativeHandle, flag);
						} else if (value.equals("Basic") && (authSchemes & 1) != 0) {
							authState = 1;
							NativeSetEffectiveAuth(nativeHandle, 1);
						} else
							continue;
						
						doHandle = true;
						break;
					}
				}
			}
			
			// With no scheme chosen or no username, the 401 goes to the caller.
			if (authState == 0 || username == null || username.isEmpty())
				return false;

			if (authState != 1) {
				// NTLM / NTLMSSP

				if (doHandle) {
					reconnect(connection.getURL().toString(), true);
					return true;
				} else {
					Map<String, List<String>> headers = connection.getHeaderFields();
					List<String> values = headers.get("WWW-Authenticate");
					
					if (values != null) {
						// The Base64 text after the space is the server's type 2 message. Values
						// with no space are skipped; if none has one, the loop ends and false
						// delivers the 401.
						for (String value: values) {
							
							int separatorPos = value.indexOf(' ');
							
							if (separatorPos != -1) {
								value = value.substring(separatorPos + 1);
							} else {
								continue;
							}
							
							byte[] data = Base64.decode(value, Base64.DEFAULT);
							NtlmAuthContext context = new NtlmAuthContext();
							
							// attributes.camera holds an 11-slot array indexed by attribute id, so
							// ids 1 to 10 each have a slot.
							LegacyTorch attributes = new LegacyTorch();
							attributes.camera = new Object[11];
			
							context.attributes = attributes;
			
							ByteArrayInputStream str = new ByteArrayInputStream(data);
							
							long signature;
							if ((signature = readLong(str)) != 0x5053534D4C544EL // "NTLMSSP", 0
							|| (signature = readInt(str)) != 2) // type 2
								throw new IOException();
							
							// The target name buffer has a length, a maximum length (skipped) and
							// an offset; the flags follow.
							int targetNameLen = readUInt16(str); readUInt16(str);
							int targetNameOffset = readInt(str);
							 
							if (targetNameLen > 0) // domain/server
								new String(data, targetNameOffset,
									targetNameLen, StandardCharsets.UTF_16LE);
							
							int flags = readInt(str);
							
							// The 8-byte server challenge is mixed into both responses in
							// buildNtlmAuthenticate.
							context.serverChallenge = readLong(str);
							
							readLong(str); // skip context
							
							int serverInfoOffset = 0;
							// When flag 0x800000 is set, the info block's length is skipped and
							// only its offset is kept; the block is read from that offset to the
							// end of data.
							if ((flags & 0x800000) != 0) { // info block present
								readUInt16(str);
								readUInt16(str);
								serverInfoOffset = readInt(str); // offset of the info block
							}
							
							if ((flags & 0x02000000) != 0) { // version
								readLong(str);
							}
							
							if ((flags & 0x800000) != 0) {
								
								int serverInfoLen = data.length - serverInfoOffset;
								ByteArrayInputStream infoStr = new ByteArrayInputStream(data, serverInfoOffset, serverInfoLen);
								
								// Each entry is a 2-byte id, a 2-byte length and a value; id 0
								// ends the block. Ids with no case are read and dropped.
								while (true) {
									
									int attrType = readUInt16(infoStr);
									
									if (attrType == 0)
										break;
									
									int valueSize = readUInt16(infoStr);
									byte[] valueData = new byte[valueSize];
									infoStr.read(valueData);
									
									Object[] items = (Object[]) attributes.camera;
									switch (attrType) {
									case 1: // server name
									case 2: // domain name
									case 3: // computer name
									case 4: // domain dns name
									case 5: // domain tree name
									case 9:
										items[attrType] = new String(valueData, StandardCharsets.UTF_16LE);
										break;
										
									case 7: // server time
										items[attrType] = ByteBuffer.wrap(valueData).order(ByteOrder.LITTLE_ENDIAN).getLong();
										break;
										
									case 6: // server flags
										items[attrType] = ByteBuffer.wrap(valueData).order(ByteOrder.LITTLE_ENDIAN).getInt();
										break;
										
									case 8:
									case 10:
										items[attrType] = valueData;
										break;
										
									default:
										break;
									}
								}
							}
							// The parsed context makes the next pass's addAuthorizationHeader
							// build the type 3 message.
							challengeHolder[0] = context;
							reconnect(connection.getURL().toString(), true);
							return true;
						}
					}
				}
			} else {
				// Basic
				if (doHandle && challengeHolder[0] == null) {
					reconnect(connection.getURL().toString(), true);
					challengeHolder[0] = this;
					return true;
				}
				challengeHolder[0] = this;
			}
		}
		return false;
	}

	/**
	 * Builds the NTLMv2 type 3 message that answers the server challenge in context, using
	 * username, password and the server's info attributes.
	 */
	public final byte[] buildNtlmAuthenticate(NtlmAuthContext context) throws IOException, InvalidKeyException, NoSuchAlgorithmException {

		SecureRandom rnd = new SecureRandom();
		byte[] clientChallenge = new byte[8];
		rnd.nextBytes(clientChallenge);
		
		// The domain from server attribute 2 is used unless the username names its own domain.
		String domain = context.attributes.getItem(2);
		String user = this.username;
		     
		int separatorPosition;
  	    if  ((separatorPosition = user.indexOf('\\')) != -1) {
  			 domain = user.substring(0, separatorPosition).toUpperCase();
  			 user = user.substring(separatorPosition + 1);
  		} else if ((separatorPosition = user.lastIndexOf('@')) != -1) {
			 domain = user.substring(separatorPosition + 1).toUpperCase();
			 user = user.substring(0, separatorPosition);
  		}
  	    
  	    byte[] hashedPassword = new byte[16];
  	    // The native MD4 of the UTF-16LE password keys an HMAC-MD5 over the uppercased user plus
  	    // the domain; that 16-byte result becomes the key for both responses.
  	    NativeCalcMD4(this.password.getBytes(StandardCharsets.UTF_16LE), hashedPassword);
  	    
  	    Mac mac = Mac.getInstance("HmacMD5");
		SecretKeySpec keySpecification = new SecretKeySpec(
				hashedPassword, mac.getAlgorithm());

		mac.init(keySpecification);
		
		byte[] temp = mac.doFinal(
			(user.toUpperCase() + domain).
				getBytes(StandardCharsets.UTF_16LE));
		mac.init(new SecretKeySpec(temp, mac.getAlgorithm()));

		// Milliseconds plus a fixed offset, times 10000, gives a timestamp in 100-nanosecond
		// units.
		long ntlmTime = (System.currentTimeMillis() + 11644473600000L) * 10000L;
		
		// Only attributes 1 to 5 and the server time are carried over; a missing server time is
		// sent as 0.
		Object[] attributes = new Object[11];

		attributes[3] = context.attributes.getItem(3);
		attributes[4] = context.attributes.getItem(4);
		attributes[1] = context.attributes.getItem(1);
		attributes[2] = context.attributes.getItem(2);
		attributes[5] = context.attributes.getItem(5);
		Long t = (Long)((Object[])context.attributes.camera)[7];
		attributes[7] = (t != null ? t.longValue() : 0);
		
		ByteArrayOutputStream str = new ByteArrayOutputStream();
		// Writes each attribute present as id, length and value, in ascending id order.
		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i] != null) {
				writeUInt16(str, i);
				switch (i) {
				
				case 7: // server time
					writeUInt16(str, 8);
					long value = ((Long)attributes[i]).longValue();
					writeInt(str, (int) (value & 0xFFFFFFFF));
					writeInt(str, (int) ((value >> 32) & 0xFFFFFFFF));
					break;
					
				case 6: // server flags
					writeUInt16(str, 4);
					writeInt(str, (Integer)attributes[i]);
					break;
					
				case 1: // server name
				case 2: // domain name
				case 3: // computer name
				case 4: // domain dns name
				case 5: // domain tree name
				case 9: // spn name
					String sz = (String)attributes[i];
					byte[] data = sz.getBytes(StandardCharsets.UTF_16LE);
					writeUInt16(str, data.length);
					str.write(data);
					break;
					
				case 8:
				case 10:
					data = (byte[])attributes[i];
					writeUInt16(str, data.length);
					str.write(data);
					break;
					
				default:
					break;
				}
			}
		}
		
		// Four zero bytes form the closing entry: id 0 with length 0.
		writeInt(str, 0);
		str.close();
		
		byte[] targetInfo = str.toByteArray();

		// Blob layout: 4-byte version, 4 reserved bytes, 8-byte time, 8-byte client challenge, 4
		// zero bytes, the target info, then 4 zero bytes.
		byte[] clientNTLM = buildMessage(
		
				// ntlm v2 client challenge
				
				0x101, // version

				0, // reserved
				ntlmTime, // time
				clientChallenge,
				0,
				targetInfo,
				0
		);
		
		// The NT response is HMAC(server challenge + blob) followed by the blob, so it is 16 bytes
		// plus the blob's length.
		byte[] ntChallengeResponse = mac.doFinal(
			buildMessage( new Object[] { context.serverChallenge, clientNTLM } ) );
			
		ntChallengeResponse = buildMessage( new Object[] { ntChallengeResponse, clientNTLM } );
		mac.reset();
		// The LM response is HMAC(server challenge + client challenge) followed by the client
		// challenge: 16 + 8 = 24 bytes.
		temp = mac.doFinal(buildMessage( new Object[] { context.serverChallenge, clientChallenge } ));
		byte[] lmChallengeResponse = buildMessage( new Object[] { temp, clientChallenge } );

		byte[] domainName = domain.getBytes(StandardCharsets.UTF_16LE);
		byte[] username = user.getBytes(StandardCharsets.UTF_16LE);
		byte[] workstationName = "WORKSTATION".getBytes(StandardCharsets.UTF_16LE);

		// The fixed header takes 8 + 4 + 5 × 8 + 8 + 4 = 64 bytes, so the payloads start at offset
		// 64. With an LM response of 24 and an NT response of N, the domain starts at 88 + N.
		return buildMessage(
				0x5053534D4C544EL, // signature
				3, // type 3
				 
				// first ntlmv2 challenge
				(short)lmChallengeResponse.length,
				(short)lmChallengeResponse.length,
				(64),
				 
				// second ntlmv2 challenge
				(short)ntChallengeResponse.length,
				(short)ntChallengeResponse.length,
				(64) + lmChallengeResponse.length,
				 
				// domain name
				(short)domainName.length,
				(short)domainName.length,
				(64) + lmChallengeResponse.length + ntChallengeResponse.length,
				 
				// user name
				(short)username.length,
				(short)username.length,
				(64) + ntChallengeResponse.length + domainName.length + lmChallengeResponse.length,

				// workstation name
				(short)workstationName.length,
				(short)workstationName.length,
				(64) + ntChallengeResponse.length + domainName.length + lmChallengeResponse.length + username.length,

				// session key
				0L, // length + offset

				// ntlm flags
				(1 + 4 + 512 + 32768 + 0x00080000),

				lmChallengeResponse,
				ntChallengeResponse,
				domainName,
				username,
				workstationName
		);
	}

	
	/**
	 * Automatic redirects are off so that followRedirect applies redirectsLeft, and caching is off
	 * so each pass reaches the server.
	 */
	public final void openConnection(String location) throws IOException {

		connection = (HttpURLConnection)new URL(location).openConnection();

		connection.setDefaultUseCaches(false);
		connection.setUseCaches(false);

		connection.setInstanceFollowRedirects(false);
		connection.setDoInput(true);
	}
	
	/**
	 * Adds nothing when there is no username or no scheme chosen. Basic encodes "user:password"
	 * with the platform default charset.
	 */
	public final void addAuthorizationHeader(Object[] challengeHolder) {

		if (username != null && !username.isEmpty() && authState != 0) {
			String password = this.password != null ? this.password : "";
			if (authState == 1) {
				connection.addRequestProperty("Authorization", "Basic "
						+ Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
			} else if ((authState & 0xCC) != 0) {
				// Bits 0xCC cover both the Negotiate and the NTLM flags; the header prefix is
				// Negotiate when a Negotiate bit is set.
				String prefix = ((authState & 0x84) != 0) ? "Negotiate" : "NTLM";
				try {
					byte[] data;
					// The 32-byte type 1 message has a signature, type, flags, and two empty
					// 8-byte buffer fields.
					if (challengeHolder[0] == null) {
						// send type 1-message
						data = HTTPConnectionImpl.buildMessage(
								0x5053534D4C544EL, 1, (1 + 2 + 4 + 512 + 32768 + 0x00080000),
								0L, 0L);
					} else {
						// send type 3-message
						data = this.buildNtlmAuthenticate((NtlmAuthContext)challengeHolder[0]);
					}
					String challenge = Base64.encodeToString(data, Base64.NO_WRAP);
					connection.addRequestProperty("Authorization", (prefix + " " + challenge));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
		}
	}
	
	/**
	 * Plain HTTP connections get null. For HTTPS, a socket factory and an optional hostname
	 * verifier are fetched from the cache or built, then set on the connection.
	 */
	public final SslContextCacheEntry configureSsl(byte[] ownCertificateData, String ownCertificatePassword, boolean requireOwnCertificate,
			boolean checkChain, byte[][] trustedCertHashes, byte[][] trustedCertificates) throws GeneralSecurityException {
		
		SslContextCacheEntry sslData = null;
		
		if (connection instanceof HttpsURLConnection) {
			
			// The key covers the client certificate, its password, both flags and the trusted
			// hashes; trustedCertificates are not part of it.
			MessageDigest md = MessageDigest.getInstance("MD5");
			if (ownCertificateData != null)
				md.update(ownCertificateData);
			if (ownCertificatePassword != null)
				md.update(ownCertificatePassword.getBytes(StandardCharsets.UTF_8));
			
			md.update((byte)(requireOwnCertificate ? 1 : 0));
			md.update((byte)(checkChain ? 1 : 0));
			
			if (trustedCertHashes != null)
				for (byte[] hash: trustedCertHashes) {
					if (hash != null)
						md.update(hash);
				}				
			String cacheKey = Base64.encodeToString(md.digest(), Base64.NO_WRAP);

			sslData = (SslContextCacheEntry)sslContextCache.get(cacheKey);
			
			if (sslData == null) {
				sslData = new SslContextCacheEntry();
				if (trustedCertHashes != null)
					checkChain = true;
				if (!checkChain)
					sslData.hostnameVerifier = acceptAllVerifier;
				
				SSLContext sslctx = SSLContext.getInstance("TLS");
				
				TrustedCertificateKeyManager mgr = new TrustedCertificateKeyManager(ownCertificateData,
					ownCertificatePassword, requireOwnCertificate, sslData);
				
				sslctx.init(
					new KeyManager[]{ mgr }, new TrustManager[]{
					new ServerTrustManager(trustedCertificates, trustedCertHashes, checkChain, mgr.cacheEntry) }, null);

				sslData.socketFactory = sslctx.getSocketFactory();
				sslContextCache.put(cacheKey, sslData);
			}
			
			// Remove old entries
			
			sslData.lastUsed = System.currentTimeMillis();
			// The entry in use is stamped first, so its own difference is 0 and it stays; entries
			// idle for more than 1,800,000 ms (30 minutes) are dropped.
			Iterator it = sslContextCache.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				if (sslData.lastUsed - ((SslContextCacheEntry)entry.getValue()).lastUsed > 1000 * 60 * 30)
					it.remove();
			}

			HttpsURLConnection httpsConn = (HttpsURLConnection)connection;
			if (sslData.hostnameVerifier != null)
				httpsConn.setHostnameVerifier(sslData.hostnameVerifier);
			httpsConn.setSSLSocketFactory(sslData.socketFactory);
		}
		return sslData;
	}
	
	/**
	 * Passes the body to native code in chunks of up to 10000 bytes.
	 */
	public final void readResponseBody(int response) throws IOException {

		InputStream str = null;
		try {
			try {
				str = connection.getInputStream();
			} catch (IOException e) {
				// On a 2xx status, a failure to open the stream is a real error and is rethrown.
				if (response < 200 || response >= 300)
					str = connection.getErrorStream();
				else
					throw e;
			}
			
			// An error status may come without a body, and then there is no stream to read.
			if (str != null) {
				synchronized(transferBuffer) {
					int len;
					while ((len = str.read(transferBuffer)) != -1) {
						// A false return from native code ends the transfer early; the stream is
						// still closed in the finally block.
						if (!NativeWriteResult(nativeHandle, transferBuffer, len))
							break;
					}
				}
			}
		} finally {
			if (str != null) {
				try {
					str.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Runs on every pass because each reconnect creates a bare connection with no method, timeouts
	 * or headers.
	 */
	public final void applyRequestSettings() throws IOException {

		connection.setRequestMethod(method);
		connection.setConnectTimeout(this.timeoutMillis <= 0 ? 1000000 : this.timeoutMillis);
		connection.setReadTimeout(this.timeoutMillis > 0 ? this.timeoutMillis : 1000000);

		if (requestHeaders.size() > 0) {
			for (int i = 0; i < requestHeaders.size(); i += 2) {
				connection.addRequestProperty(
					(String)requestHeaders.get(i + 0),
					(String)requestHeaders.get(i + 1)
				);
			}
		}
	}
	
	/**
	 * Each value of a multi-valued header is sent as a separate "key: value" line.
	 */
	public final void copyResponseHeaders() {
		Map<String, List<String>> headers = connection.getHeaderFields();
		
		if (headers.size() > 0) {

			Set<String> keys = headers.keySet();
			for (String key: keys) {
				List<String> v = headers.get(key);
				if (v != null) {
					for (String e: v) {
						NativeAddResponseHeader(nativeHandle, key + ": " + e);
					}
				}
			}
		}		
	}
	
	/**
	 * Writes only when output mode was set by setBody, setBodyFromFile or reconnect, and copies
	 * the body until end of stream.
	 */
	public final void writeRequestBody() throws IOException {

		if (requestBody != null && connection.getDoOutput()) {
			try (OutputStream str = connection.getOutputStream()) {
				synchronized (transferBuffer) {
					int len;
					while ((len = requestBody.read(transferBuffer)) != -1) {
						str.write(transferBuffer, 0, len);
					}
				}
				str.flush();
			}
		}
	}
	
	/**
	 * Single entry point that runs the request to completion; every outcome ends in either
	 * NativeResultStatus plus headers and body, or one NativeError call.
	 */
	public void sendRequest(byte[] ownCertificateData, String ownCertificatePassword, boolean requireOwnCertificate,
			boolean checkChain, byte[][] trustedCertHashes, byte[][] trustedCertificates) {

		SslContextCacheEntry sslData = null;
		
		try {
			if (connection == null)
				return;
			
			Object[] challengeHolder = new Object[1];
			// i counts retries after I/O failures; auth resends leave it unchanged, and a redirect
			// resets it.
			for (int i = 0, max = 3; ; ) {

				try {
					applyRequestSettings();

					addAuthorizationHeader(challengeHolder);

					sslData = configureSsl(ownCertificateData, ownCertificatePassword, requireOwnCertificate,
							checkChain,  trustedCertHashes, trustedCertificates);
					
					// The cache entry carries this request's handle only while the request runs;
					// the finally block sets it back to 0.
					if (sslData != null)
						sslData.nativeHandle = nativeHandle;
					
					writeRequestBody();

					int response = 200;
					try {
						response = connection.getResponseCode();
					} catch (ConnectException | SocketTimeoutException e) {
						throw e;
					} catch (IOException e) {
						if (i == max)
							throw e;

						i++;
						reconnect(connection.getURL().toString(), false);
						continue;
					}
					
					if (handleAuthChallenge(challengeHolder))
						continue;

					if (!followRedirect()) {
					
						// At this point the status is final and no further resend will happen, so
						// status, headers and body go to native code in that order.
						response = connection.getResponseCode();
						
						NativeResultStatus(nativeHandle, response);
						copyResponseHeaders();
						readResponseBody(response);
						break;
					}

					// a redirect starts over with a new challenge and retry count
					challengeHolder = new Object[1];
					i = 0;

				} catch (Exception e) {
					// Any failure, including the rethrown retry errors, is reported once and ends
					// the loop.
					reportError(e);
					break;
				}
			}

		} finally {
			if (sslData != null)
				sslData.nativeHandle = 0;
			// Setting connection to null makes a second sendRequest call return at once.
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
	}

	/**
	 * Uses CookieSyncManager around the removal before API 22, and removeAllCookies with flush on
	 * API 22 and later; any error is ignored.
	 */
	public static void clearCookies() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieSyncManager syncManager = CookieSyncManager.createInstance(App.sActivity);
			syncManager.startSync();
			try {
				CookieManager.getInstance().removeAllCookie();
				CookieManager.getInstance().removeSessionCookie();
			} catch (Throwable e) {
			}
			syncManager.stopSync();
			syncManager.sync();
		} else {
			try {
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookies(new ResultCallback());
				cookieManager.flush();
			} catch (Throwable e) {
			}
		}
	}

	public static HTTPConnectionImpl create(long nativeData, String url, String method) {
		return new HTTPConnectionImpl(nativeData, url, method);
	}

	public void addRequestHeader(String name, String value) {
		requestHeaders.add(name);
		requestHeaders.add(value);
	}

	public void setTimeout(int timeoutMs) {
		timeoutMillis = timeoutMs;
	}

	/**
	 * A non-zero authFlags presets the scheme, so handleAuthChallenge skips the header scan and
	 * addAuthorizationHeader sends credentials on the first pass.
	 */
	public void setAuth(int authType, int authFlags, String username, String password) {
		this.authSchemes = authType;
		this.authState = authFlags;
		this.username = username;
		this.password = password;
	}

	public void setRedirectsNum(int redirectsNum) {
		redirectsLeft = redirectsNum;
	}

	/**
	 * Ignored when there is no connection or no body; bodies of 1024 bytes or more are streamed
	 * with a fixed length.
	 */
	public void setBody(byte[] body) {
		if (connection != null && body != null) {
			requestBody = new ByteArrayInputStream(body);
			connection.setDoOutput(true);
			long sz = body.length;
			if (sz >= 1024)
				connection.setFixedLengthStreamingMode(sz);
		}
	}

	/**
	 * sz is the length given by the caller and is not checked against the stream. A later
	 * reconnect relies on this stream's reset and available to resend it.
	 */
	public void setBodyFromFile(NativeFileInputStream str, long sz) {
		if (connection != null) {
			
			requestBody = str;
			connection.setDoOutput(true);
			
			if (sz >= 1024) {
				connection.setFixedLengthStreamingMode(sz);
			}
		}
	}
}
