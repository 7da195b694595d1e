package com.e1c.mobile;

/**
 * State of one NTLM exchange between the type-2 challenge and the type-3 answer: the server's
 * AV pairs (held by a LegacyTorch whose camera is an Object[11]) and the server challenge.
 */
public final class NtlmAuthContext {
	public LegacyTorch attributes;
	/**
	 * The 8-byte server challenge from the type-2 message, held in one long.
	 */
	public long serverChallenge;
}
