package com.ge.dspmicro.security.admin.api;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the security bundle, read from SecurityAdminResources.properties beside this class.
 */
public class SecurityAdminResources {
	/**
	 * Built when the class loads; a missing bundle makes class initialisation fail.
	 */
	private static final SecurityAdminResources _instance = new SecurityAdminResources();

	private final ResourceBundle bundle = ResourceBundle.getBundle(SecurityAdminResources.class.getName());

	public static SecurityAdminResources getInstance() {
		return _instance;
	}

	public String getString(String key) {
		return bundle.getString(key);
	}

	/** The message with its {0}, {1}... placeholders filled by MessageFormat. */
	public String getString(String key, Object... args) {
		// MessageFormat treats a single quote as an escape, so a literal quote in a message must
		// be written as two.
		return MessageFormat.format(bundle.getString(key), args);
	}
}
