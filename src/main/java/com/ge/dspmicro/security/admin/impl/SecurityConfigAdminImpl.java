package com.ge.dspmicro.security.admin.impl;

import com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Security config admin service: reads the configuration file at each call, so that a change
 * made by another caller is seen, and writes it back on each change.
 */
public class SecurityConfigAdminImpl implements ISecurityConfigAdmin {
	private final String configFilePath;

	public SecurityConfigAdminImpl(String configFilePath) {
		this.configFilePath = configFilePath;
	}

	@Override
	public String getProperty(String key) throws IOException {
		// A missing file throws IOException instead of giving null.
		return load().getProperty(key);
	}

	@Override
	public synchronized void setProperty(String key, String value) throws IOException {
		Properties props = load();
		props.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(configFilePath)) {
			props.store(out, null);
		}
	}

	private Properties load() throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(configFilePath)) {
			props.load(in);
		}
		return props;
	}
}
