package com.ge.dspmicro.security.admin.api;

import java.io.IOException;

/**
 * Service that reads and changes entries of the security configuration file.
 */
public interface ISecurityConfigAdmin {
	/**
	 * The key is the full entry name, prefix included; an absent entry gives null.
	 */
	String getProperty(String key) throws IOException;

	/** Sets the entry and writes the file back. */
	void setProperty(String key, String value) throws IOException;
}
