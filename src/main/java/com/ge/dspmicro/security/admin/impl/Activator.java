/*
 * Starts the bundle's security services: it builds one SecurityAdminConfig, wraps its client and
 * server SSL context factories into a registered ISSLContextFactoryService, registers an
 * ISecurityConfigAdmin, starts the loopback shutdown listener thread and adds the BouncyCastle
 * provider if it is absent. ConfigurationAdmin work is deferred until that service exists, either
 * found at start or announced later through serviceChanged. Once it is available, an
 * ISecurityUtils bound to it is registered and keystore, truststore and copied file properties are
 * written into the Felix HTTP configuration. stop releases the ConfigurationAdmin reference,
 * unregisters the registered services and tells the shutdown listener to end.
 */
package com.ge.dspmicro.security.admin.impl;

import com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.ge.dspmicro.security.admin.api.SecurityAdminResources;
import com.ge.dspmicro.security.shutdownhook.PredixMachineShutdownHook;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;
import com.ge.dspmicro.security.sslcontext.impl.SSLContextFactoryWrapper;

import java.io.IOException;
import java.security.Security;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security Components Activator Class
 * 
 * Defines the Activator class and the start and stop methods. The start method
 * defines a new security admin config object, registers the SSL context factory
 * service and the security config admin service, and starts the shutdown hook.
 * The stop method unregisters these services and stops the shutdown hook.
 * 
 */

public class Activator implements BundleActivator, ServiceListener {
	/**
	 * Serves both as the configuration PID that is updated and as the key prefix that
	 * setAllFelixHttpProps copies from the file properties.
	 */
	private static final String FELIX_HTTP_SERVICE_PID   = "org.apache.felix.http";

	/**
	 * Property keys that setKeystoreProps and setTruststoreProps write into the HTTP configuration
	 * dictionary.
	 */
	private static final String HTTP_KEYSTORE_PATH_PROP         = "org.apache.felix.https.keystore";
	private static final String HTTP_KEYSTORE_TYPE_PROP         = "org.apache.felix.https.keystore.type";
	private static final String HTTP_KEYSTORE_PASSWORD_PROP     = "org.apache.felix.https.keystore.password";
	private static final String HTTP_KEYSTORE_KEY_PASSWORD_PROP = "org.apache.felix.https.keystore.key.password";
	private static final String HTTP_TRUSTSTORE_PATH_PROP       = "org.apache.felix.https.truststore";
	private static final String HTTP_TRUSTSTORE_TYPE_PROP       = "org.apache.felix.https.truststore.type";
	private static final String HTTP_TRUSTSTORE_PASSWORD_PROP   = "org.apache.felix.https.truststore.password";

	/**
	 * Loaded only to detect whether the Felix HTTP bundle is present and to find that bundle's
	 * location; if the class cannot be loaded, the HTTP configuration is left unchanged.
	 */
	private static final String FELIX_HTTP_CLASS = "org.apache.felix.http.cometd.CometdService"; 


	private static final Logger _logger = LoggerFactory.getLogger(Activator.class);
	private static final SecurityAdminResources _resource = SecurityAdminResources.getInstance();

	/**
	 * Created in start and shared with the SSL factories, the shutdown hook, SecurityUtilsImpl and
	 * the HTTP property builders, so it is null until start runs.
	 */
	private SecurityAdminConfig securityAdminConfig;
	private SSLContextFactoryWrapper factoryWrapper;
	private ServiceRegistration<ISSLContextFactoryService> serviceSSLRegistration;
	private ServiceRegistration<ISecurityUtils> securityUtilsRegistration;
	private BundleContext context;
	/**
	 * Kept so that stop and serviceChanged can unget the same reference they obtained and keep
	 * get/unget calls balanced.
	 */
	private ServiceReference<ConfigurationAdmin> configAdminRef;
	private ConfigurationAdmin configAdmin;
	private ServiceRegistration<ISecurityConfigAdmin> securityConfigAdminRegistration;
	private PredixMachineShutdownHook shutdownhook;

	public void start(final BundleContext bc) throws Exception {

		context = bc;

		// instantiate helper object for property retrieval
		securityAdminConfig = new SecurityAdminConfig();

		// create the SSLContext object as a service
		factoryWrapper = new SSLContextFactoryWrapper(securityAdminConfig.newClientSSLContextFactory(),
				securityAdminConfig.newServerSSLContextFactory());
		factoryWrapper.configHttpsURLConnectionDefaults(securityAdminConfig);
		serviceSSLRegistration =
				context.registerService(ISSLContextFactoryService.class, factoryWrapper, null);

		// register security config admin service
		securityConfigAdminRegistration =
				context.registerService(ISecurityConfigAdmin.class,
						new SecurityConfigAdminImpl(SecurityAdminConfig.CONFIG_FILEPATH), null);

		// The constructor binds the loopback socket and loads the token secret, and start() begins
		// the accept loop. If binding failed, the constructor has already set the stop flag, so
		// the thread exits without accepting.
		shutdownhook = new PredixMachineShutdownHook(securityAdminConfig, bc);
		shutdownhook.start();

		// If ConfigurationAdmin is already registered it is used at once; otherwise the listener
		// waits for its REGISTERED event.
		configAdminRef = context.getServiceReference(ConfigurationAdmin.class);
		if (configAdminRef != null) {
			configAdmin = context.getService(configAdminRef);
			registerSecurityUtils(configAdmin);
			setFelixHttpProps(configAdmin);
		}
		else {
			// The filter matches on objectClass, for example
			// "(objectClass=org.osgi.service.cm.ConfigurationAdmin)", so only that service's
			// events reach serviceChanged.
			context.addServiceListener(this, getServiceFilter(ConfigurationAdmin.class));
		}
		
		
		// Throwable is caught so that a failed extension load is only logged and does not abort
		// start; the provider step below still runs.
		try {
            // load extension 
           ServiceExtensions.loadExtension();
        }
        catch (Throwable ee) {
           _logger.error(_resource.getString("Activator.error_loading_extension"), ee); 
        }
		
		// The provider is added only when no provider of that name is registered, so a second
		// start of the bundle does not try to add it again.
		if(Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}

	}

	/**
	 * Builds a fresh property dictionary and writes it to the Felix HTTP configuration PID, bound
	 * to that bundle's location.
	 */
	private void setFelixHttpProps(ConfigurationAdmin configAdmin) {
		try {
			// Any ClassNotFoundException is logged at info level with its stack trace only at
			// debug level, and no configuration is written.
			Class<?> httpServiceClass = Class.forName(FELIX_HTTP_CLASS);
			Dictionary<String, String> props = new Hashtable<String, String>();			
			
			// Order is important - SSL data is overwritten by file properties (if any) we want the latter to win
			setKeystoreProps(securityAdminConfig, props);
			setTruststoreProps(securityAdminConfig, props);
			// Runs last, so a file property such as org.apache.felix.https.keystore.password
			// replaces the value that setKeystoreProps put under the same key.
			setAllFelixHttpProps(securityAdminConfig.getFileProperties(), props);
			Bundle felixHttpBundle = FrameworkUtil.getBundle(httpServiceClass);
			
			Configuration httpConfig = configAdmin.getConfiguration(FELIX_HTTP_SERVICE_PID,
														   felixHttpBundle.getLocation());
			
			// update replaces the configuration's whole property set with props, so keys not added
			// above are dropped from that configuration.
			httpConfig.update(props);	

		} catch (ClassNotFoundException ee) {
			_logger.info(_resource.getString("Activator.felix_not_installed"));
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resource.getString("Activator.felix_not_installed"),ee);
			}

		}
		 catch (IOException ee) {
		       _logger.error(_resource.getString("Activator.error_loading_config", FELIX_HTTP_SERVICE_PID), ee);		
		}

	}

	/**
	 * Nothing is added unless a server keystore path exists. Null passwords become "" because
	 * Hashtable rejects null values.
	 */
	private void setKeystoreProps(SecurityAdminConfig config, Dictionary<String, String> props) {
		// if no entry, we don't have keystore data
		if (config.getServerKeyStorePath() != null) {
			props.put(HTTP_KEYSTORE_PATH_PROP,         config.getServerKeyStorePath());
			props.put(HTTP_KEYSTORE_PASSWORD_PROP,     config.getServerKeyStorePassword() == null ? "" : String.valueOf(config.getServerKeyStorePassword()));
			props.put(HTTP_KEYSTORE_KEY_PASSWORD_PROP, config.getServerKeyManagerPassword() == null ? "" : String.valueOf(config.getServerKeyManagerPassword()));
			props.put(HTTP_KEYSTORE_TYPE_PROP,         config.getServerKeyStoreType());			
		}
	}

	/**
	 * Entries are added only when a truststore path is configured. The type is added only when it
	 * is set, and a null password is stored as "".
	 */
	private void setTruststoreProps(SecurityAdminConfig config, Dictionary<String, String> props) {
		// if no entry, we don't have truststore data
		if (config.getTrustStorePath() != null) {
			props.put(HTTP_TRUSTSTORE_PATH_PROP,       config.getServerTrustStorePath());			
			// trust store type is optional
			if (config.getTrustStoreType() != null) {
				props.put(HTTP_TRUSTSTORE_TYPE_PROP,       config.getServerTrustStoreType());
			}
			props.put(HTTP_TRUSTSTORE_PASSWORD_PROP,   config.getServerTrustStorePassword() == null ? "" : String.valueOf(config.getServerTrustStorePassword()));
		}
	}

    /**
     * Copies every file property whose key begins with "org.apache.felix.http". That prefix also
     * matches "org.apache.felix.https.keystore" and the other https keys, so file values override
     * the keystore and truststore entries set before this call.
     */
    private void setAllFelixHttpProps(Map<String, String> secAdminProps, Dictionary<String, String> props){
		for( String key : secAdminProps.keySet() ) {
			if( key.startsWith(FELIX_HTTP_SERVICE_PID) ) {
                // we copy over all properties that start with org.apache.felix.http
                props.put(key, secAdminProps.get(key));
			}
		}
	}

	/**
	 * Ungets ConfigurationAdmin and unregisters each registration that exists, nulling it so a
	 * repeated stop skips it, then signals the listener thread to end.
	 */
	public void stop(BundleContext bc) throws Exception {

		if (configAdminRef != null) {
			bc.ungetService(configAdminRef);
		}

		if (serviceSSLRegistration != null) {
			serviceSSLRegistration.unregister();
			serviceSSLRegistration = null;
		}

		if(securityUtilsRegistration != null) {
			securityUtilsRegistration.unregister();
			securityUtilsRegistration = null;
		}

		if(securityConfigAdminRegistration != null) {
			securityConfigAdminRegistration.unregister();
			securityConfigAdminRegistration = null;
		}		
		
		// This sets the stop flag and closes the hook's socket, which ends its blocking accept.
		if(shutdownhook != null) {
			shutdownhook.shutdown();
		}
		
	}

	public SecurityAdminConfig getSecurityAdminConfig() {
		return securityAdminConfig;
	}
	/**
	 * Only REGISTERED events are handled. The previous reference is ungotten, then the current
	 * reference is looked up again instead of taken from the event, and the utils service and HTTP
	 * properties are rebuilt from it.
	 */
	@Override
	public void serviceChanged(ServiceEvent event) {
		switch (event.getType()) {
		case ServiceEvent.REGISTERED:
			if (configAdminRef != null) {
				context.ungetService(configAdminRef);
			}
			configAdminRef = context.getServiceReference(ConfigurationAdmin.class);
			Object configAdminCandidate = context.getService(configAdminRef);
			// The instanceof test also rejects a null service, so a reference that yields no
			// service leaves configAdmin and the registrations unchanged.
			if (configAdminCandidate != null && configAdminCandidate instanceof ConfigurationAdmin) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Configuration Admin service found, setting it in security utils");
				}
				configAdmin = (ConfigurationAdmin) configAdminCandidate;
				registerSecurityUtils(configAdmin);
				setFelixHttpProps(configAdmin);

			}
			break;

		default:
			break;
		}

	}

	/**
	 * Creates a new SecurityUtilsImpl for each ConfigurationAdmin and unregisters any earlier
	 * registration first, so this bundle keeps at most one ISecurityUtils registered. If the
	 * constructor throws SecurityUtilsException, the error is logged and the earlier registration
	 * stays.
	 */
	private void registerSecurityUtils(ConfigurationAdmin configurationAdmin) {
		try {
			SecurityUtilsImpl securityUtils = new SecurityUtilsImpl(securityAdminConfig); 
			securityUtils.setConfigAdmin(configurationAdmin);
			if (securityUtilsRegistration != null) {
				securityUtilsRegistration.unregister();
			}
			securityUtilsRegistration =
			context.registerService(ISecurityUtils.class,
										securityUtils, null);
		} catch (SecurityUtilsException e) {
			_logger.error(_resource.getString("SecurityUtilsImpl.failed"), e);			
		}
	}

	/**
	 * Builds an LDAP-style filter string, for example
	 * "(objectClass=org.osgi.service.cm.ConfigurationAdmin)" for ConfigurationAdmin.
	 */
	private String getServiceFilter(Class<?> clazz) {
		StringBuilder builder = new StringBuilder();
		builder.append('(');
		builder.append(Constants.OBJECTCLASS);
		builder.append('=');
		builder.append(clazz.getName());
		builder.append(')');
		return builder.toString();
	}

}
