/*
 * Holds the store locations, types and passwords for one side of a TLS connection and turns them
 * into an SSLContext on demand. Each getSSLContext call reloads the store files and builds a new
 * context, so the next call picks up a changed store.
 */
package com.ge.dspmicro.security.sslcontext.api;

import com.ge.dsp.crypto.commons.BaseCrypto;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds a TLS SSLContext from one keystore and one truststore. A side with no store path uses
 * the JVM default; a key manager password that is not set falls back to the keystore password.
 */
public class SSLContextFactory {
	private final String keyStorePath;
	private final String keyStoreType;
	private final char[] keyStorePassword;
	private final char[] keyManagerPassword;
	private final String trustStorePath;
	private final String trustStoreType;
	private final char[] trustStorePassword;

	public SSLContextFactory(String keyStorePath, String keyStoreType, char[] keyStorePassword,
			char[] keyManagerPassword, String trustStorePath, String trustStoreType, char[] trustStorePassword) {
		this.keyStorePath = keyStorePath;
		this.keyStoreType = keyStoreType;
		this.keyStorePassword = keyStorePassword;
		// With this fallback, a keystore whose key entries share the store password needs only one
		// password entry in the settings.
		this.keyManagerPassword = keyManagerPassword == null ? keyStorePassword : keyManagerPassword;
		this.trustStorePath = trustStorePath;
		this.trustStoreType = trustStoreType;
		this.trustStorePassword = trustStorePassword;
	}

	public SSLContext getSSLContext() throws GeneralSecurityException, IOException {
		KeyManager[] keyManagers = null;
		TrustManager[] trustManagers = null;
		if (keyStorePath != null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The key manager password unlocks the private key entries, while the keystore
			// password opens the store file itself.
			kmf.init(loadKeyStore(keyStorePath, keyStorePassword, keyStoreType), keyManagerPassword);
			keyManagers = kmf.getKeyManagers();
		}
		if (trustStorePath != null) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(loadKeyStore(trustStorePath, trustStorePassword, trustStoreType));
			trustManagers = tmf.getTrustManagers();
		}
		SSLContext context = SSLContext.getInstance("TLS");
		// A null SecureRandom lets the platform choose its default source.
		context.init(keyManagers, trustManagers, null);
		return context;
	}

	private static KeyStore loadKeyStore(String path, char[] password, String type)
			throws GeneralSecurityException, IOException {
		// String.valueOf throws on a null char array, so a null password is handed on as null
		// instead.
		return BaseCrypto.loadKeyStore(path, password == null ? null : String.valueOf(password), type);
	}
}
