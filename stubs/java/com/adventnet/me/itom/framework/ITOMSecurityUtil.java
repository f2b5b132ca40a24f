// Stand-in for the framework's ITOMSecurityUtil: decrypts Base64 AES text with a key (SHA-256 of the key, first 16 bytes).
package com.adventnet.me.itom.framework;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ITOMSecurityUtil {
	private static final ITOMSecurityUtil INSTANCE = new ITOMSecurityUtil();

	public static ITOMSecurityUtil getInstance() {
		return INSTANCE;
	}

	public String decryptWithKey(String key, String cipherText) {
		try {
			byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, 0, 16, "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			return null;
		}
	}
}
