/*
 * Decrypts Base64 text with DES under a key string and returns the result as UTF-8. Any failure
 * logs the exception and returns null.
 */
package com.lorvezo.vpn.utils;

import org.bouncycastle.util.encoders.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) with the first 8 bytes of the key string, Base64 outside.
 */
public class DesBase64 {
	public static String decrypt(String key, String text) {
		try {
			// DESKeySpec throws when the key has fewer than 8 UTF-8 bytes, which ends in the null
			// return.
			DESKeySpec keySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
			return new String(cipher.doFinal(Base64.decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}
}
