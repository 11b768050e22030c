/*
 * A checked exception, so every caller of the decoder must catch or declare it.
 */
package com.belsavik.frontlinesms.forms;

/**
 * Thrown by {@link Base64Decoder} when its input is not valid Base64.
 */
final class Base64DecodingException extends Exception {
	
	public Base64DecodingException(String message) {
		super(message);
	}
}
