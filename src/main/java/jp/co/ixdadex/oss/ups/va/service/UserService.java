/*
 * Validates the user registration and update forms against the user CSV and a ban list. Stored
 * user IDs and passwords are encrypted with CipherService, so lookups decrypt each stored ID and
 * compare plain text. The ban list holds encrypted IDs, so callers encrypt the form ID first. Each
 * check method returns the message for the first failing rule, or "" when all pass.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.util.List;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.entity.UserInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.UserForm;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ユーザ関連サービス.
 */
@Service
public class UserService {

	/** メッセージソース. */
	@Autowired
	protected SimpleMessageSource messageSource;

	/** CSV操作Service. */
	protected static final CsvUtilService csvUtilService = CsvUtilService.getInstance();

	/** ログ出力.*/
	protected SystemLogger systemLogger;

	/** リソースバンドル.*/
	ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");


	/**
	 * 登録・変更禁止ユーザーかどうかを判定する.
	 * @param encryptUserId 暗号化されたユーザーID
	 * @return boolean true:登録不可,false:登録可
	 */
	public boolean isBanUser(final String encryptUserId) {
		// Both banned IDs are read from the systemconfig bundle on every call. A missing key
		// throws MissingResourceException out of this method.
		final String firstUserId = resourceBundle.getString("first.user");
		final String betaUserId = resourceBundle.getString("beta.user");

		if (firstUserId.equals(encryptUserId) || betaUserId.equals(encryptUserId)) {
			return true;
		}
		return false;
	}

	/**
	 * 新規ユーザーフォームのバリエーションチェック.
	 *
	 * @param form ユーザフォーム情報
	 * @return バリデーションチェック結果メッセージ
	 */
	public String checkNewFormValidation(final UserForm form) throws Exception {

		// The ban check runs before the existence check, so a banned ID reports 201309 even if it
		// is also registered.
		if (isBanUser(CipherService.encrypt(form.getUserId()))) {
			return messageSource.getMessage("201309");
		}

		// ユーザーが登録済みではないかチェック
		if (userExists(form.getUserId())) {
			// The checks run in a fixed order and only the first failure's message is returned.
			return messageSource.getMessage("201301");
		}

		// パスワード確認
		else if (!form.getPassword().equals(form.getPasswordConfirm())) {
			return messageSource.getMessage("201303");
		}

		// An empty string means the form passed.
		return "";
	}

	/**
	 * ユーザー変更フォームのバリエーションチェック.
	 *
	 * @param userId ユーザID
	 * @param form   ユーザフォーム情報
	 * @return バリデーションチェック結果メッセージ
	 */
	public String checkUpdateFormValidation(final String userId, final UserForm form) throws Exception {

		// Like the new-user check, the ban check comes first.
		if (isBanUser(CipherService.encrypt(form.getUserId()))) {
			return messageSource.getMessage("201309");
		}

		// ユーザーを登録済みかチェック
		if (userExists(form.getUserId()) && !userId.equals(form.getUserId())) {
			return messageSource.getMessage("201301");
		}

		// 現在のパスワードが正しいかチェック
		if (!isPasswordCorrect(userId, form.getOldPassword())) {
			return messageSource.getMessage("201302");
		}

		// 新パスワードと確認用パスワードが等しいかチェック
		else if (!form.getPassword().equals(form.getPasswordConfirm())) {
			return messageSource.getMessage("201303");
		}

		return "";
	}


	/**
	 * ユーザーの存在有無を判別する.
	 *
	 * @param userId ユーザID
	 * @return true:あり、false:なし
	 * @throws Exception 例外
	 */
	public boolean userExists(final String userId) throws Exception {

		// Each stored ID is decrypted and compared with the plain ID, one row at a time, until the
		// first match. An empty CSV gives false.
		final List<UserInfoEntity> list = csvUtilService.getUserInfo();

		for (final UserInfoEntity item : list) {
			if (CipherService.decrypt(item.getUserId()).equals(userId)) {
				// ユーザーが存在する場合は、true を返す。
				return true;
			}
		}

		return false;
	}

	/**
	 * 既存のパスワード確認.
	 *
	 * @param userId ユーザID
	 * @param inputPassword 入力パスワード
	 * @return true:一致、false:不一致
	 * @throws Exception 例外
	 */
	private boolean isPasswordCorrect(final String userId, final String inputPassword) throws Exception {
		// The stored password is found by the encrypted ID, then decrypted and compared with the
		// input in plain text.
		final String password = CipherService.decrypt(csvUtilService.getPassword(CipherService.encrypt(userId)));
		if (inputPassword.equals(password)) {
			return true;
		}
		return false;
	}
}
