package com.ge.dspmicro.security.sslcontext.impl;

import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.ge.dspmicro.security.admin.api.SecurityAdminResources;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;
import com.ge.dspmicro.security.sslcontext.api.SSLContextFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SSL context factory service: one factory for the client side and one for the server side.
 */
public class SSLContextFactoryWrapper implements ISSLContextFactoryService {
	private static final Logger _logger = LoggerFactory.getLogger(SSLContextFactoryWrapper.class);
	private static final SecurityAdminResources _resource = SecurityAdminResources.getInstance();

	private final SSLContextFactory clientFactory;
	private final SSLContextFactory serverFactory;

	public SSLContextFactoryWrapper(SSLContextFactory clientFactory, SSLContextFactory serverFactory) {
		this.clientFactory = clientFactory;
		this.serverFactory = serverFactory;
	}

	@Override
	public SSLContext getClientSSLContext() throws GeneralSecurityException, IOException {
		// A new context on each call, so a store changed on disk is seen next time.
		return clientFactory.getSSLContext();
	}

	@Override
	public SSLContext getServerSSLContext() throws GeneralSecurityException, IOException {
		return serverFactory.getSSLContext();
	}

	/**
	 * Makes the client context's socket factory the default of every HttpsURLConnection; a failure
	 * is logged and leaves the JVM default in place.
	 */
	public void configHttpsURLConnectionDefaults(SecurityAdminConfig config) {
		try {
			// This affects only connections created afterwards; one made earlier keeps its
			// factory. The context is built once here, so later changes to the stores do not reach
			// this default.
			HttpsURLConnection.setDefaultSSLSocketFactory(getClientSSLContext().getSocketFactory());
		} catch (GeneralSecurityException | IOException ee) {
			_logger.error(_resource.getString("SSLContextFactoryWrapper.error_https_defaults"), ee);
		}
	}
}
