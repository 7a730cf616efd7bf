/*
 * Implements Spring Security's PasswordEncoder by keeping passwords as given: encode returns the
 * raw text, and matches compares the raw input directly against the stored value.
 */
package jp.co.ixdadex.oss.ups.va.config;

import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * <p>パスワードエンコーダ(暗号化しない)</p>
 *
 */

public class CryptPasswordEncoder implements PasswordEncoder {

	/** システムログ */
	private static SystemLogger systemLogger = SystemLogger.getInstance(CryptPasswordEncoder.class);

	@Override
	public String encode(CharSequence rawPassword) {
		try {
			// 暗号化しない
			return rawPassword.toString();
		} catch (Exception e) {
			systemLogger.error(e.getMessage());
			return null;
		}
	}

	@Override
	public boolean matches(CharSequence rawPassword, String encodedPassword) {
		// A null or empty stored value never matches, so an account without a stored password
		// cannot log in.
		if (encodedPassword == null || encodedPassword.length() == 0) {
			systemLogger.warn("Empty encoded password");
			return false;
		}
		// 暗号化しない
		return rawPassword.equals(encodedPassword);
	}
}
