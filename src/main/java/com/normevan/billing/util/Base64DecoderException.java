package com.normevan.billing.util;

/**
 * Thrown by Base64.decode when its input is not Base64.
 */
public class Base64DecoderException extends Exception {

	/**
	 * Exceptions are Serializable, and this fixes the version of the serial form.
	 */
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message) {
		super(message);
	}
}
