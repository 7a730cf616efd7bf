/*
 * Validates a first-login registration and applies it for beta or commercial operation.
 * checkValidation returns the first error message among a reserved user ID, a password
 * confirmation mismatch and an existing user. The process methods then update mode record "2",
 * delete built-in users and insert the new admin, in that order. User IDs and passwords are stored
 * encrypted through CipherService. Reserved IDs in the systemconfig bundle are compared in
 * encrypted form, while existing users are compared after decryption.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.entity.ModeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.UserInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.FirstLoginForm;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.util.DateUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 初回ログインサービス
 */
@Service
public class FirstLoginService {

	/** CSVユーティリティ */
	private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();
	/**
	 * Supplies the error texts looked up by message code in checkValidation.
	 */
	@Autowired
	protected SimpleMessageSource messageSource;
	/** ロガー */
	private final SystemLogger systemLogger = SystemLogger.getInstance(FirstLoginService.class);
	/**
	 * Loaded once per instance and read by isBanUser and updateBetaModeInfo. The delete methods
	 * load their own copy.
	 */
	ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");

	/**
	 * バリデーションを実行する。
	 *
	 * @param form
	 *            初回ログイン情報（ユーザID＋パスワード）
	 * @return エラーメッセージ（エラーがない場合は空文字）
	 */
	public String checkValidation(FirstLoginForm form) {
		// 登録できないユーザIDか判定
		if (isBanUser(CipherService.encrypt(form.getUserId()))) {
			return messageSource.getMessage("201309");
		}

		// パラメータのパスワードと確認用パスワードが同じ値かどうか
		if (!(form.getPassword().equals(form.getPasswordConfirm()))) {
			// A null password throws NullPointerException rather than returning a message.
			return messageSource.getMessage("201503");
		}

		// 現在のユーザ情報が存在するかどうか
		if (userExists(form.getUserId())) {
			return messageSource.getMessage("201301");
		}

		// An empty string signals that every check passed.
		return "";
	}

	/**
	 * Compares the encrypted form of the ID with the bundle values, so a match requires encrypt to
	 * produce exactly the text stored under first.user or beta.user.
	 */
	private boolean isBanUser(String encryptUserId) {
		String firstUserId = resourceBundle.getString("first.user");
		String betaUserId = resourceBundle.getString("beta.user");
		if(firstUserId.equals(encryptUserId) || betaUserId.equals(encryptUserId)){
			return true;
		}else {
			return false;
		}

	}

	/**
	 * ベータ版処理
	 * @param form 初期登録したユーザ情報
	 * @throws Exception 処理に失敗した場合にthrow
	 */
	public void processBetaMode (FirstLoginForm form) throws Exception {

		//運用モード情報の更新
		updateBetaModeInfo();
		//ベータ版の初期登録ユーザを削除
		deleteBetaFirstUser();
		//管理者ユーザを登録
		registerAdminUser(form);
	}

	/**
	 * 製品版処理
	 * @param form 初期登録したユーザ情報
	 * @throws Exception 処理に失敗した場合にthrow
	 */
	public void processCommercialMode (FirstLoginForm form) throws Exception {

		//運用モード情報の更新
		updateDisabledBetaModeInfo();
		//ベータ版の初期登録ユーザを削除
		deleteBetaFirstUser();
		//初期登録ユーザを削除
		deleteFirstUser();
		//管理者ユーザを登録
		registerAdminUser(form);

	}

	/**
	 * ベータ版機能の抑止
	 *
	 * @throws Exception
	 *             処理に失敗した場合にthrow
	 */
	public void updateDisabledBetaModeInfo() throws Exception {
		// 運用モード情報の取得
		ModeInfoEntity modeInfo = csvUtilService.getModeInfo("2");
		// ベータ版機能の機能抑止
		modeInfo.setDisabled("1");

		// 運用モード情報の更新
		csvUtilService.updateModeInfo(modeInfo);

	}

	/**
	 * 初期ユーザの削除
	 */
	public void deleteFirstUser() {
		List<String> targetlist = new ArrayList<String>();
		ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");
		// Decrypts the bundle value and encrypts it again, and the resulting text is the key
		// handed to deleteUserInfo. If decryption fails, encrypt(null) also returns null and null
		// becomes the key.
		String userId = CipherService.decrypt(resourceBundle.getString("first.user"));
		targetlist.add(CipherService.encrypt(userId));
		try {
			// A failed deletion is only logged, so the process methods still continue to
			// registerAdminUser.
			csvUtilService.deleteUserInfo(targetlist);
		} catch (Exception e) {
			systemLogger.error(e.getMessage());
		}
	}

	/**
	 * 管理者ユーザの新規登録
	 * @param form	初期登録したユーザ情報
	 */
	public void registerAdminUser (FirstLoginForm form) {
		//ユーザ情報インスタンスを作成
		List<UserInfoEntity> userInfo = new ArrayList<UserInfoEntity>();

		//ユーザ情報作成
		UserInfoEntity userInfoEntity;
		userInfoEntity = new UserInfoEntity();

		//値をセット
		userInfoEntity.setUserId(CipherService.encrypt(form.getUserId()));
		userInfoEntity.setPassword(CipherService.encrypt(form.getPassword()));
		// Authority code "9" is what marks this newly registered user as the administrator.
		userInfoEntity.setAuthorityCode("9");
		userInfo.add(userInfoEntity);

		try {
			//ユーザ情報を登録
			csvUtilService.insertUserInfo(userInfo);
		} catch (Exception e) {
			systemLogger.error(e.getMessage());
			// Unlike the deletions, a failed insert is wrapped and thrown, stopping the calling
			// process method.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * ユーザ存在チェック
	 *
	 * @param userId チェック対象のユーザID
	 * @return ユーザが存在する場合true
	 */
	public boolean userExists(String userId) {
		// Takes the method name from an anonymous class's enclosing method, for the start and end
		// debug lines.
		String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");
		boolean flag = false;


		//ユーザ情報取得
		List<UserInfoEntity> list = null;
		try {
			// If reading fails, list stays null and the loop below throws NullPointerException.
			list = csvUtilService.getUserInfo();
		} catch (Exception e) {
			systemLogger.trace(e.getMessage());
		}

		for (UserInfoEntity userInfo : list) {
			//ユーザIDが一致するかチェックする
			if(CipherService.decrypt(userInfo.getUserId()).equals(userId) ) {
				flag = true;
			}
		}
		systemLogger.debug(methodName, "end");
		return flag;
	}

	/**
	 * ベータ版の初期ユーザの削除
	 */
	public void deleteBetaFirstUser() {
		List<String> targetlist = new ArrayList<String>();
		ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");

		String userId = CipherService.decrypt(resourceBundle.getString("beta.user"));
		targetlist.add(CipherService.encrypt(userId));
		try {
			csvUtilService.deleteUserInfo(targetlist);
		} catch (Exception e) {
			systemLogger.error(e.getMessage());
		}
	}

	/**
	 * 運用モード情報更新
	 * @throws Exception
	 */
	private void updateBetaModeInfo() throws Exception {
		// 運用モード情報の取得
		ModeInfoEntity modeInfo = csvUtilService.getModeInfo("2");
		// 運用モード開始日が未設定の場合
		if(StringUtils.isBlank(modeInfo.getModeStartDate())) {
			// 期間満了日時を設定
			LocalDateTime today = DateUtils.parse(DateUtils.getSystemDate() + " 00:00:00", "yyyy/MM/dd HH:mm:ss");
			// Example: with beta.ApplicableDays 30, the end date is 30 days after today's
			// midnight, and both times are 00:00:00.
			Long applicableDays = Long.parseLong(resourceBundle.getString("beta.ApplicableDays"));
			LocalDateTime modeEndDate = today.plusDays(applicableDays);
			// The start date is written only while blank, so later beta runs keep the first period
			// unchanged.
			modeInfo.setModeStartDate(DateUtils.getSystemDate());
			modeInfo.setModeStartTime("00:00:00");
			modeInfo.setModeEndDate(DateUtils.DEFAULT_DATE_FORMAT.format(modeEndDate));
			modeInfo.setModeEndTime("00:00:00");

			// 運用モード情報の更新
			csvUtilService.updateModeInfo(modeInfo);
		}
	}
}
