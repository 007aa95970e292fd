package com.normevan.billing.util;

/**
 * Base64 decoding over android.util.Base64, with a checked exception for bad input.
 */
public class Base64 {

	/**
	 * Bad Base64 becomes a checked Base64DecoderException carrying the platform's message.
	 */
	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
