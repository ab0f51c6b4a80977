/*
 * Stand-in for the outside crypto commons library, which is not served anywhere: only the member
 * this project calls, loading a keystore file.
 */
package com.ge.dsp.crypto.commons;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class BaseCrypto {

	/** Loads the keystore file at path; a null type means the JVM's default keystore type. */
	public static KeyStore loadKeyStore(String path, String password, String type)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, password == null ? null : password.toCharArray());
		}
		return keyStore;
	}
}
