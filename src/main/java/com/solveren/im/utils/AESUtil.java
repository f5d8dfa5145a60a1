/*
 * Encrypts and decrypts strings for database columns with one AES key, which is derived when the
 * class loads from the SHA-256 digest of the configured secret. encryptPassword returns the
 * ciphertext as Base64 with no line breaks, and decryptPassword reverses that step. Each call
 * builds its own Cipher, so the two methods share only the key.
 */
package com.solveren.im.utils;

import android.util.Base64;

import com.solveren.im.SEIMSdkConfig;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the local database's columns, keyed by SEIMSdkConfig.DB_SECRET. The same input always
 * gives the same output, since encrypted values are compared in SQL selections and GROUP BY.
 */
public class AESUtil {

	/**
	 * PKCS5 padding always adds at least one byte, up to a whole 16-byte block. A 1-byte value
	 * encrypts to 16 bytes and a 16-byte value to 32, which Base64 turns into 24 and 44
	 * characters.
	 */
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	/** Derived once: every stored column and every selection goes through this class. */
	private static final SecretKeySpec KEY = key();

	/**
	 * Only the first 16 of the 32 digest bytes are kept, which gives an AES-128 key. A failure
	 * here is thrown during class initialisation, so the class then fails to load.
	 */
	private static SecretKeySpec key() {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(SEIMSdkConfig.DB_SECRET.getBytes("UTF-8"));
			return new SecretKeySpec(digest, 0, 16, "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Null passes through, so empty columns stay null. A cipher failure is rethrown rather than
	 * storing the plain text.
	 */
	public static String encryptPassword(String content) {
		if (content == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, KEY);
			return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A value that was not written encrypted comes back as it is.
	 */
	public static String decryptPassword(String content) {
		if (content == null) {
			return null;
		}
		try {
			// Any failure lands in the catch below, such as text that is not Base64 or padding
			// that does not check out after decryption.
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, KEY);
			return new String(cipher.doFinal(Base64.decode(content, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return content;
		}
	}
}
