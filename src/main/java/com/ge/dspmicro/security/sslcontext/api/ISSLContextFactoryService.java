package com.ge.dspmicro.security.sslcontext.api;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * Service giving SSL contexts built from the configured client and server stores.
 */
public interface ISSLContextFactoryService {
	/**
	 * Each call builds a new context and reads the store files again.
	 */
	SSLContext getClientSSLContext() throws GeneralSecurityException, IOException;

	SSLContext getServerSSLContext() throws GeneralSecurityException, IOException;
}
