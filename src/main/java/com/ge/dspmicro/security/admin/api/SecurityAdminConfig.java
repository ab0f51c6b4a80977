/*
 * Loads the security settings file into a map of strings when constructed and serves its entries
 * by short key, each getter adding the common prefix before the lookup. Password entries become
 * char arrays and a missing entry stays null. The server truststore getters fall back, entry by
 * entry, to the general truststore, and the two factory methods bundle the client or server
 * entries into an SSLContextFactory. An existing instance never sees later changes to the file, so
 * a new one must be made to read them.
 */
package com.ge.dspmicro.security.admin.api;

import com.ge.dspmicro.security.sslcontext.api.SSLContextFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the security configuration file once, in the constructor, and gives its entries through
 * typed getters. Passwords come back as char arrays; a missing entry comes back as null.
 */
public class SecurityAdminConfig {
	/** Path of the security configuration file, relative to the framework's working folder. */
	public static final String CONFIG_FILEPATH = "security/com.ge.dspmicro.security.admin.cfg";

	/**
	 * Every key in the file carries this prefix and callers of get pass only the part after it,
	 * e.g. get("truststore.path") looks up com.ge.dspmicro.security.admin.truststore.path.
	 */
	private static final String PREFIX = "com.ge.dspmicro.security.admin.";

	private static final Logger _logger = LoggerFactory.getLogger(SecurityAdminConfig.class);
	private static final SecurityAdminResources _resource = SecurityAdminResources.getInstance();

	private final Map<String, String> fileProperties = new HashMap<String, String>();

	public SecurityAdminConfig() {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(CONFIG_FILEPATH)) {
			props.load(in);
		} catch (IOException ee) {
			_logger.error(_resource.getString("SecurityAdminConfig.error_reading_config", CONFIG_FILEPATH), ee);
		}
		for (String key : props.stringPropertyNames()) {
			fileProperties.put(key, props.getProperty(key));
		}
	}

	/**
	 * Returns the map itself, keyed by the full prefixed names as read from the file.
	 */
	public Map<String, String> getFileProperties() {
		return fileProperties;
	}

	private String get(String key) {
		return fileProperties.get(PREFIX + key);
	}

	private static char[] chars(String value) {
		return value == null ? null : value.toCharArray();
	}

	/** The server truststore entry, or the general truststore's when the file has no server one. */
	private String getServerTrustStore(String key) {
		// The fallback is per entry: with server.truststore.path set but no
		// server.truststore.password, the path is the server one and the password the general one.
		String value = get("server.truststore." + key);
		return value == null ? get("truststore." + key) : value;
	}

	public String getServerKeyStorePath() { return get("server.keystore.path"); }
	public String getServerKeyStoreType() { return get("server.keystore.type"); }
	public char[] getServerKeyStorePassword() { return chars(get("server.keystore.password")); }
	public char[] getServerKeyManagerPassword() { return chars(get("server.keymanager.password")); }

	public String getTrustStorePath() { return get("truststore.path"); }
	public String getTrustStoreType() { return get("truststore.type"); }

	public String getServerTrustStorePath() { return getServerTrustStore("path"); }
	public String getServerTrustStoreType() { return getServerTrustStore("type"); }
	public char[] getServerTrustStorePassword() { return chars(getServerTrustStore("password")); }

	/**
	 * A missing entry reaches parseInt as null and a non-numeric one as text, and both throw
	 * NumberFormatException.
	 */
	public int getShutdownHookServerPort() { return Integer.parseInt(get("shutdownhook.port")); }

	public String getEncryptionKeystorePath() { return get("encryption.keystore.path"); }
	public String getEncryptionKeystoreType() { return get("encryption.keystore.type"); }
	public char[] getEncryptionKeystorePassword() { return chars(get("encryption.keystore.password")); }
	public String getEncryptionAlias() { return get("encryption.alias"); }
	public char[] getEncryptionAliasPassword() { return chars(get("encryption.alias.password")); }

	public SSLContextFactory newClientSSLContextFactory() {
		// The client side reads its keystore entries directly and takes the general truststore,
		// with no server fallback.
		return new SSLContextFactory(get("client.keystore.path"), get("client.keystore.type"),
				chars(get("client.keystore.password")), chars(get("client.keymanager.password")),
				getTrustStorePath(), getTrustStoreType(), chars(get("truststore.password")));
	}

	public SSLContextFactory newServerSSLContextFactory() {
		return new SSLContextFactory(getServerKeyStorePath(), getServerKeyStoreType(),
				getServerKeyStorePassword(), getServerKeyManagerPassword(),
				getServerTrustStorePath(), getServerTrustStoreType(), getServerTrustStorePassword());
	}
}
