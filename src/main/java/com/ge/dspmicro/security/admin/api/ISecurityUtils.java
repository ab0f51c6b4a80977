package com.ge.dspmicro.security.admin.api;

import java.security.GeneralSecurityException;

/**
 * Service that encrypts and decrypts with the secret key of the encryption keystore.
 */
public interface ISecurityUtils {
	/** Returns the encrypted value as Base64 text. */
	String encrypt(char[] value) throws GeneralSecurityException;

	/**
	 * Takes the Base64 text that encrypt returns and gives the value back.
	 */
	char[] decrypt(String encrypted) throws GeneralSecurityException;
}
