package com.ge.dspmicro.security.shutdownhook;

import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.JWTVerifyException;
import com.ge.dsp.crypto.commons.BaseCrypto;
import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.ge.dspmicro.security.admin.api.SecurityAdminResources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessControlException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on the loopback interface for a signed token whose "action" claim
 * asks the framework to shut down or restart.
 */
public class PredixMachineShutdownHook extends Thread {

    private static Logger _logger = LoggerFactory.getLogger(PredixMachineShutdownHook.class);
    private static SecurityAdminResources _resource = SecurityAdminResources.getInstance();

    public enum ShutdownHookAction {
        SHUTDOWN, RESTART
    }

    /**
     * Used only to reach the system bundle when a shutdown or restart action is accepted.
     */
    final BundleContext bundleContext;

    private ServerSocket serverSocket;
    private SecurityAdminConfig securityAdminConfig;

    /**
     * Volatile so that a shutdown() call from the bundle's stop thread is seen by the accept loop.
     */
    private volatile boolean isShutdown = false;

    /**
     * Null when the keystore cannot be read or lacks the alias; tokens are still checked against
     * whatever this holds.
     */
    private byte[] secret;

    public PredixMachineShutdownHook(SecurityAdminConfig securityAdminConfig, BundleContext bc) {
        this.securityAdminConfig = securityAdminConfig;
        int serverPort = this.securityAdminConfig.getShutdownHookServerPort();
        bundleContext = bc;
        try {
            serverSocket = new ServerSocket();
            // Set before bind so the port can be bound again while a socket closed just before is
            // still lingering.
            serverSocket.setReuseAddress(true);
            // Bound to the loopback address only, with a backlog of one pending connection.
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), serverPort), 1);
            secret = retrieveSecret();
        } catch (IOException e) {
            _logger.error(_resource.getString("ShutdownHook.socket.connection.failed"), e);
            shutdown();
        }

    }

    /**
     * Sets the flag first and then closes the socket, so the IOException raised in the blocked
     * accept is recognised as expected and not logged.
     */
    public void shutdown() {
        isShutdown = true;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            _logger.error(_resource.getString("ShutdownHook.close.server.socket.failed"), e);
        }
    }

    @Override
    public void run() {
        try {
            while (!isShutdown) {
                try {
                    String fromClient = null;
                    PrintWriter out = null;
                    // Try-with-resources closes the client socket right after the single line is
                    // read, before the token is checked.
                    try (
                            Socket clientSocket = serverSocket.accept();) {

                        out = new PrintWriter(clientSocket.getOutputStream(), true);
                        final BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

                        fromClient = in.readLine();
                    } catch (IOException e) {
                        // An IOException after shutdown() is the expected result of closing the
                        // socket, so only failures while still running are logged.
                        if (!isShutdown) {
                            _logger.error(_resource.getString("ShutdownHook.socket.io.exception"), e);
                        }
                        continue;
                    } catch (AccessControlException e) {
                        _logger.debug(_resource.getString("ShutdownHook.socket.access.control.exception"));
                        continue;
                    }

                    Map<String, Object> decodedPayload = null;
                    try {
                        // A verification failure of any listed kind is logged and the loop waits
                        // for the next connection.
                        JWTVerifier verifier = new JWTVerifier(secret);
                        decodedPayload = verifier.verify(fromClient);

                    } catch (InvalidKeyException | NoSuchAlgorithmException | IllegalStateException | SignatureException | IOException | JWTVerifyException e) {
                        _logger.error(_resource.getString("ShutdownHook.token.decode.error"), e);
                        continue;
                    }

                    String shutdownHookAction = (String) decodedPayload.get("action");

                    // The claim must match the enum name exactly, so "SHUTDOWN" triggers a stop
                    // while "shutdown" falls through both branches and is ignored.
                    if (shutdownHookAction.equals(ShutdownHookAction.SHUTDOWN.name())) {
                        // Setting the flag makes this the last pass of the loop, and the socket is
                        // closed so no further client can connect.
                        shutdown();
                        serverSocket.close();
                        serverSocket = null;
                        out.println("Framework shutting down");
                        _logger.info(_resource.getString("ShutdownHook.shutdown.received"));
                        // Stopping the system bundle shuts down the whole framework.
                        bundleContext.getBundle(Constants.SYSTEM_BUNDLE_ID).stop();
                    } else if (shutdownHookAction.equals(ShutdownHookAction.RESTART.name())) {
                        shutdown();
                        serverSocket.close();
                        serverSocket = null;
                        out.println("Framework restarting");
                        _logger.info(_resource.getString("ShutdownHook.restart.received"));
                        // Updating the system bundle restarts the framework rather than stopping
                        // it.
                        bundleContext.getBundle(Constants.SYSTEM_BUNDLE_ID).update();
                    }

                } catch (BundleException e) {
                    _logger.error(_resource.getString("ShutdownHook.shutdown.failed"), e);
                } catch (IOException e) {
                    _logger.error(_resource.getString("ShutdownHook.close.server.socket.failed"), e);
                }
            }
        } finally {
            // Closes the socket on every exit path unless an action branch has already closed it
            // and set it to null.
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {                
                _logger.error(_resource.getString("ShutdownHook.close.server.socket.failed"), e);
            }
        }
    }

    /**
     * Returns the encoded bytes of the secret key stored under the configured alias, or null when
     * the keystore cannot be read or holds no such alias.
     */
    public byte[] retrieveSecret() {

        // All keystore settings come from the shared config that was passed to the constructor.
        String keystorePath = securityAdminConfig.getEncryptionKeystorePath();
        String keystorePassword = String.valueOf(securityAdminConfig.getEncryptionKeystorePassword());
        String keystoreType = securityAdminConfig.getEncryptionKeystoreType();
        String keystoreAlias = securityAdminConfig.getEncryptionAlias();
        char[] keystoreAliasPassword = securityAdminConfig.getEncryptionAliasPassword();

        try {
            KeyStore keystore = BaseCrypto.loadKeyStore(keystorePath, keystorePassword, keystoreType);
            KeyStore.Entry entry = keystore.getEntry(keystoreAlias, new KeyStore.PasswordProtection(keystoreAliasPassword));
            // The entry is read as a secret key entry, and its encoded bytes become the secret
            // that incoming tokens are verified against.
            return entry == null ? null : ((KeyStore.SecretKeyEntry) entry).getSecretKey().getEncoded();
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException | IOException e) {
            _logger.error(_resource.getString("ShutdownHook.encryption.keystore.error"), e);
            return null;
        }
    }

}
