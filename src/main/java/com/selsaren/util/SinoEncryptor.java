/*
 * Encrypts UTF-8 text with DES in ECB mode with PKCS5 padding and returns Base64 without line
 * breaks; decodeEx reverses both steps.
 */
package com.selsaren.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加解密：encodeEx 的结果为 Base64 文本，decodeEx 用同一密钥还原
 */
public class SinoEncryptor {
	private static final String ALGORITHM = "DES";

	public static String encodeEx(String key, String text) throws Exception {
		byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String decodeEx(String key, String text) throws Exception {
		byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(data, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// DESKeySpec takes the first 8 bytes of the key's UTF-8 form, ignores the rest, and throws
		// InvalidKeyException if there are fewer than 8.
		DESKeySpec spec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
		// A new Cipher is built per call, so calls share no cipher state.
		Cipher cipher = Cipher.getInstance(ALGORITHM + "/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec));
		return cipher;
	}
}
