/*
 * Runs Activator.start against a mocked BundleContext, ConfigurationAdmin and FrameworkUtil and
 * checks what it does: the three registered services, the installed security providers, the HTTPS
 * settings given to the Felix HTTP configuration, the default socket factory of
 * HttpsURLConnection, and the shutdown hook that listens on a local port for signed tokens. setUp
 * fills the settings; a test may change them through set before calling start, which writes the
 * file and starts the activator. The hook tests send tokens signed with the secret key from the
 * encryption keystore.
 */
package com.ge.dspmicro.security.admin.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.auth0.jwt.JWTSigner;
import com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.felix.http.cometd.CometdService;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Starts the Activator on a mocked framework. The keystores are made in a temporary folder, the
 * settings file in the working folder.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ActivatorTest {
	// The same prefix SecurityAdminConfig adds on lookup; set prepends it so the written keys are
	// the ones the config reads.
	private static final String PREFIX = "com.ge.dspmicro.security.admin.";
	private static final String PASSWORD = "password";

	// A class rule keeps one folder for the whole class, so the keystores made once in
	// makeKeystores serve every test.
	@ClassRule
	public static final TemporaryFolder stores = new TemporaryFolder();
	// Kept so that token can sign with the same key the encryption keystore holds under the alias
	// secret.
	private static SecretKey secret;

	private final Properties settings = new Properties();
	private int port;
	private final BundleContext context = mock(BundleContext.class);
	private final Bundle systemBundle = mock(Bundle.class);
	private final Bundle httpBundle = mock(Bundle.class);
	private final ConfigurationAdmin configAdmin = mock(ConfigurationAdmin.class);
	private final ServiceReference configAdminRef = mock(ServiceReference.class);
	private final Configuration httpConfig = mock(Configuration.class);
	private final ServiceRegistration registration = mock(ServiceRegistration.class);
	// A static mock is bound to its thread and must be closed in tearDown, or the next test's
	// mockStatic fails because one is still active.
	private final MockedStatic<FrameworkUtil> frameworkUtil = mockStatic(FrameworkUtil.class);
	private final Activator activator = new Activator();

	@BeforeClass
	public static void makeKeystores() throws Exception {
		// The key pair goes into server.p12 and its certificate is exported and imported into
		// truststore.p12, which then holds that one certificate; -noprompt lets the import run
		// without asking for confirmation.
		keytool("server.p12", "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost");
		keytool("server.p12", "-exportcert", "-alias", "server", "-file", store("server.cer"));
		keytool("truststore.p12", "-importcert", "-alias", "server", "-file", store("server.cer"));
		secret = KeyGenerator.getInstance("AES").generateKey();
		KeyStore keystore = KeyStore.getInstance("JCEKS");
		keystore.load(null, null);
		// JCEKS can hold a secret key entry; the entry and the store both use PASSWORD, matching
		// encryption.keystore.password and encryption.alias.password in setUp.
		keystore.setEntry("secret", new KeyStore.SecretKeyEntry(secret), new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
		try (OutputStream out = new FileOutputStream(store("encryption.jceks"))) {
			keystore.store(out, PASSWORD.toCharArray());
		}
	}

	@Before
	public void setUp() throws Exception {
		// Binding port 0 gets a free port from the system; the socket is closed at once so the
		// hook can bind that number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		set("server.keystore.path", store("server.p12"));
		set("server.keystore.type", "PKCS12");
		set("server.keystore.password", PASSWORD);
		set("truststore.path", store("truststore.p12"));
		set("truststore.password", PASSWORD);
		set("encryption.keystore.path", store("encryption.jceks"));
		set("encryption.keystore.type", "JCEKS");
		set("encryption.keystore.password", PASSWORD);
		set("encryption.alias", "secret");
		set("encryption.alias.password", PASSWORD);
		set("shutdownhook.port", String.valueOf(port));
		// Set without the prefix; felixHttpGetsHttpsSettings expects this key as "true" in the
		// dictionary passed to the HTTP configuration.
		settings.setProperty("org.apache.felix.https.enable", "true");
		// Every registration returns this same mock, so the stop test can count three unregister
		// calls on it.
		when(context.registerService(any(Class.class), any(Object.class), isNull())).thenReturn(registration);
		// Bundle 0 is the system bundle; the hook tests check stop and update on it.
		when(context.getBundle(0)).thenReturn(systemBundle);
		when(context.getService(configAdminRef)).thenReturn(configAdmin);
		when(configAdmin.getConfiguration(anyString(), anyString())).thenReturn(httpConfig);
		// The HTTP bundle's location becomes the second argument that felixHttpGetsHttpsSettings
		// expects in getConfiguration.
		frameworkUtil.when(() -> FrameworkUtil.getBundle(CometdService.class)).thenReturn(httpBundle);
		when(httpBundle.getLocation()).thenReturn("felix-http");
	}

	@After
	public void tearDown() {
		frameworkUtil.close();
	}

	@Test
	public void startRegistersServicesStartsHookAndInstallsProviders() throws Exception {
		start(true);
		registered(ISSLContextFactoryService.class);
		registered(ISecurityConfigAdmin.class);
		registered(ISecurityUtils.class);
		assertNotNull(Security.getProvider("BC"));
		// declared as a service extension by the bcprov jar on the test class path
		assertNotNull(Security.getProvider("BCPQC"));
		// The connection is refused, and the test fails, unless the hook is listening on the port.
		new Socket("127.0.0.1", port).close();
	}

	@Test
	public void securityUtilsWaitsForConfigurationAdmin() throws Exception {
		// Without stubbing, getServiceReference returns null, so start sees no ConfigurationAdmin.
		start(false);
		verify(context).addServiceListener(activator, "(objectClass=org.osgi.service.cm.ConfigurationAdmin)");
		verify(context, never()).registerService(eq(ISecurityUtils.class), any(ISecurityUtils.class), any());
		when(context.getServiceReference(ConfigurationAdmin.class)).thenReturn(configAdminRef);
		// Once the reference is available, a REGISTERED event makes the activator register
		// ISecurityUtils, and registered checks it happened exactly once.
		activator.serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, configAdminRef));
		registered(ISecurityUtils.class);
	}

	@Test
	public void noSecurityUtilsWithoutEncryptionKeystore() throws Exception {
		set("encryption.keystore.path", store("missing.jceks"));
		start(true);
		registered(ISecurityConfigAdmin.class);
		verify(context, never()).registerService(eq(ISecurityUtils.class), any(ISecurityUtils.class), any());
	}

	@Test
	public void startGoesOnWithoutEncryptionAlias() throws Exception {
		set("encryption.alias", "absent");
		start(true);
		registered(ISecurityConfigAdmin.class);
	}

	@Test
	public void sslContextsUseConfiguredStores() throws Exception {
		start(true);
		ISSLContextFactoryService factory = registered(ISSLContextFactoryService.class);
		try (SSLServerSocket server = (SSLServerSocket) factory.getServerSSLContext().getServerSocketFactory()
				.createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The server side takes one connection and reads from it, which drives its part of the
			// handshake; the read ends when the client closes.
			new Thread(() -> {
				try (Socket accepted = server.accept()) {
					accepted.getInputStream().read();
				} catch (IOException ignored) {
				}
			}).start();
			// the client truststore holds only the server certificate: the JVM default would refuse it
			try (SSLSocket client = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory()
					.createSocket(server.getInetAddress(), server.getLocalPort())) {
				client.startHandshake();
				KeyStore serverStore = KeyStore.getInstance(new File(store("server.p12")), PASSWORD.toCharArray());
				// The first peer certificate is the server's own, so equality shows the handshake
				// used the key from server.p12.
				assertEquals(serverStore.getCertificate("server"), client.getSession().getPeerCertificates()[0]);
			}
		}
	}

	@Test
	public void configAdminChangesSettingsFile() throws Exception {
		start(true);
		ISecurityConfigAdmin admin = registered(ISecurityConfigAdmin.class);
		admin.setProperty(PREFIX + "truststore.type", "JKS");
		assertEquals("JKS", admin.getProperty(PREFIX + "truststore.type"));
		// A new SecurityAdminConfig reads the file again, so this shows setProperty wrote the
		// change to disk.
		assertEquals("JKS", new SecurityAdminConfig().getTrustStoreType());
	}

	@Test
	public void securityUtilsRoundTrip() throws Exception {
		start(true);
		ISecurityUtils utils = registered(ISecurityUtils.class);
		// Encrypt draws a random IV, so only the round trip is checked, not the encrypted text.
		assertEquals("changeit", String.valueOf(utils.decrypt(utils.encrypt("changeit".toCharArray()))));
	}

	@Test
	public void felixHttpGetsHttpsSettings() throws Exception {
		start(true);
		verify(configAdmin).getConfiguration("org.apache.felix.http", "felix-http");
		ArgumentCaptor<Dictionary> props = ArgumentCaptor.forClass(Dictionary.class);
		verify(httpConfig).update(props.capture());
		assertEquals(store("server.p12"), props.getValue().get("org.apache.felix.https.keystore"));
		// the file has no server truststore: the general one stands in
		assertEquals(store("truststore.p12"), props.getValue().get("org.apache.felix.https.truststore"));
		assertEquals("true", props.getValue().get("org.apache.felix.https.enable"));
	}

	@Test
	public void hookIgnoresOtherKeyAndShutsDown() throws Exception {
		start(true);
		// The RESTART is signed with a fresh AES key rather than secret; the later
		// never().update() shows it was ignored.
		send(token("RESTART", KeyGenerator.getInstance("AES").generateKey()));
		send(token("SHUTDOWN", secret));
		// The hook answers on its own thread, so timeout polls for up to five seconds.
		verify(systemBundle, timeout(5000)).stop();
		verify(systemBundle, never()).update();
	}

	@Test
	public void hookRestarts() throws Exception {
		start(true);
		send(token("RESTART", secret));
		verify(systemBundle, timeout(5000)).update();
	}

	@Test
	public void stopUnregistersServicesAndStopsHook() throws Exception {
		start(true);
		activator.stop(context);
		// The three registrations share one mock, hence three unregister calls.
		verify(registration, times(3)).unregister();
		verify(context).ungetService(configAdminRef);
		// the hook frees its port once its accept has woken
		Thread.sleep(1000);
		// Binding the port throws if the hook still holds it.
		new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
	}

	// The settings file is written at each start, after any set calls of the test, into the
	// security folder under the working folder.
	private void start(boolean withConfigAdmin) throws Exception {
		if (withConfigAdmin) {
			when(context.getServiceReference(ConfigurationAdmin.class)).thenReturn(configAdminRef);
		}
		new File("security").mkdirs();
		try (OutputStream out = new FileOutputStream(SecurityAdminConfig.CONFIG_FILEPATH)) {
			settings.store(out, null);
		}
		activator.start(context);
	}

	// Verifies exactly one registerService call for that type with null properties and returns the
	// service object passed to it.
	private <S> S registered(Class<S> type) {
		ArgumentCaptor<S> service = ArgumentCaptor.forClass(type);
		verify(context).registerService(eq(type), service.capture(), isNull());
		return service.getValue();
	}

	private void set(String key, String value) {
		settings.setProperty(PREFIX + key, value);
	}

	// One connection per line; the PrintWriter flushes on println, and closing the socket ends the
	// message.
	private void send(String line) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			new PrintWriter(socket.getOutputStream(), true).println(line);
		}
	}

	// The token carries the single claim action and is signed with the key's raw bytes.
	private static String token(String action, SecretKey key) {
		return new JWTSigner(key.getEncoded()).sign(Collections.<String, Object>singletonMap("action", action));
	}

	private static String store(String name) {
		return new File(stores.getRoot(), name).getPath();
	}

	// For server.p12 the 7 extra arguments extend the 6 base words to 13: copyOf pads the array
	// with nulls, arraycopy fills them, and a nonzero keytool exit fails the test.
	private static void keytool(String store, String... args) throws Exception {
		String[] command = { System.getProperty("java.home") + "/bin/keytool", "-noprompt", "-keystore", store(store),
				"-storepass", PASSWORD };
		command = Arrays.copyOf(command, command.length + args.length);
		System.arraycopy(args, 0, command, command.length - args.length, args.length);
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
}
