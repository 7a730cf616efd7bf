/*
 * Static helpers that AES-encrypt a string to Base64 text and decrypt it back, rebuilding the key
 * from a fixed string on each call. Any exception is logged at trace level and swallowed, so
 * callers receive null on failure.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.springframework.stereotype.Service;

@Service
public class CipherService {
	private static final String ALGORITHM = "AES";
	private static SystemLogger systemLogger = SystemLogger.getInstance(CipherService.class);

	/**
	 * 暗号化処理
	 *
	 * @param source:暗号化する文字列
	 * @return:暗号化文字列
	 */
	public static String encrypt(String source) {
		String result = null;
		try {
			// 暗号化
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, generateKey());

			// Encrypts the default-charset bytes, then Base64-encodes them. A null source throws
			// inside the try, so the method returns null.
			result = new String(Base64.getEncoder().encode(cipher.doFinal(source.getBytes())));
		} catch (Exception e) {
			systemLogger.trace(e.getMessage());
		}

		return result;
	}

	/**
	 * 複合化処理
	 *
	 * @param encryptSource : 暗号化された文字列
	 * @return:複合化された文字列
	 */
	public static String decrypt(String encryptSource) {
		String result = null;
		try {
			// 複合化
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, generateKey());

			// Reverses encrypt: Base64-decode, decrypt, then decode with the default charset.
			// Malformed Base64 or a bad ciphertext yields null.
			result = new String(cipher.doFinal(Base64.getDecoder().decode(encryptSource.getBytes())));
		} catch (Exception e) {
			systemLogger.trace(e.getMessage());
		}

		return result;
	}

	/**
	 * 暗号化/複合化に使用する鍵を生成して返す。
	 *
	 * @return:秘密鍵
	 */
	private static SecretKeySpec generateKey() {
		// The key bytes come from a fixed string in the platform default charset, so encrypt and
		// decrypt agree only while both run with the same key text.
		return new SecretKeySpec("CHANGE_ME_KEY_16".getBytes(), ALGORITHM);
	}
}
