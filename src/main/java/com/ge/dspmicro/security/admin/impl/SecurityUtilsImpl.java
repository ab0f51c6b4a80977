/*
 * Loads one secret key from the encryption keystore when constructed, and construction fails if
 * that key cannot be had; every encrypt and decrypt then uses it. Each encrypt draws a fresh IV,
 * and decrypt reads the IV back from the front of the decoded bytes, so only text made by encrypt
 * with the same key decrypts.
 */
package com.ge.dspmicro.security.admin.impl;

import com.ge.dsp.crypto.commons.BaseCrypto;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.ge.dspmicro.security.admin.api.SecurityAdminResources;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Security utils service: AES-GCM with the secret key of the encryption keystore. The encrypted
 * text is the Base64 of a random 12 byte IV followed by the cipher text.
 */
public class SecurityUtilsImpl implements ISecurityUtils {
	private static final SecurityAdminResources _resource = SecurityAdminResources.getInstance();
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;

	private final SecureRandom random = new SecureRandom();
	private Key secretKey;
	private ConfigurationAdmin configAdmin;

	public SecurityUtilsImpl(SecurityAdminConfig config) throws SecurityUtilsException {
		try {
			// Any failure while loading, such as an unreadable store or a missing password entry
			// that String.valueOf cannot turn into text, is wrapped in SecurityUtilsException.
			secretKey = BaseCrypto.loadKeyStore(config.getEncryptionKeystorePath(),
					String.valueOf(config.getEncryptionKeystorePassword()), config.getEncryptionKeystoreType())
					.getKey(config.getEncryptionAlias(), config.getEncryptionAliasPassword());
		} catch (Exception ee) {
			throw new SecurityUtilsException(_resource.getString("SecurityUtilsImpl.no_secret_key"), ee);
		}
		// getKey returns null for an absent alias without throwing, so this check is needed as
		// well.
		if (secretKey == null) {
			throw new SecurityUtilsException(_resource.getString("SecurityUtilsImpl.no_secret_key"), null);
		}
	}

	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	@Override
	public String encrypt(char[] value) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		// The 128 bit GCM tag is appended to the output: "changeit" gives 8 + 16 = 24 bytes, 36
		// with the IV, and 48 Base64 characters.
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
	}

	@Override
	public char[] decrypt(String encrypted) throws GeneralSecurityException {
		byte[] data = Base64.getDecoder().decode(encrypted);
		// doFinal checks the tag and throws a GeneralSecurityException when the key differs or the
		// data was altered.
		byte[] plain = cipher(Cipher.DECRYPT_MODE, data).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8).toCharArray();
	}

	private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(CIPHER);
		// For decrypt the whole decoded array is passed and only its first 12 bytes are taken as
		// the IV.
		cipher.init(mode, secretKey, new GCMParameterSpec(128, iv, 0, IV_LENGTH));
		return cipher;
	}
}
