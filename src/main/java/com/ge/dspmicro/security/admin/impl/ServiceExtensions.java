package com.ge.dspmicro.security.admin.impl;

import java.security.Provider;
import java.security.Security;
import java.util.ServiceLoader;

/**
 * Installs the security providers declared as service extensions
 * (META-INF/services/java.security.Provider) that are not installed yet.
 */
public class ServiceExtensions {

	public static void loadExtension() {
		// The search uses this class's loader. A provider whose name is already installed is
		// skipped, so repeat calls add no duplicate. A new one goes in at the lowest priority.
		for (Provider provider : ServiceLoader.load(Provider.class, ServiceExtensions.class.getClassLoader())) {
			if (Security.getProvider(provider.getName()) == null) {
				Security.addProvider(provider);
			}
		}
	}
}
