package com.normevan.billing;

import java.security.SecureRandom;
import java.util.HashSet;

/**
 * Keeps the nonces of the purchase-information requests sent to the market. Purchase information
 * is handed on only while its nonce is known; the game drops the nonce once it has verified the
 * signature (verifyFinished).
 */
public class Security {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	/**
	 * A nonce stays known until removeNonce is called. If the same random value comes up twice,
	 * the set still holds one entry.
	 */
	public static synchronized long generateNonce() {
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	/**
	 * Removing a nonce that is not known does nothing.
	 */
	public static synchronized void removeNonce(long nonce) {
		sKnownNonces.remove(nonce);
	}

	public static synchronized boolean isNonceKnown(long nonce) {
		return sKnownNonces.contains(nonce);
	}
}
