package com.ge.dspmicro.security.admin.impl;

/**
 * Thrown when the security utils cannot be set up.
 */
public class SecurityUtilsException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The cause is null when the keystore loaded but gave no key.
	 */
	public SecurityUtilsException(String message, Throwable cause) {
		super(message, cause);
	}
}
