package jp.co.ixdadex.oss.ups.va.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.VcsaInfoDto;
import jp.co.ixdadex.oss.ups.va.entity.ScriptInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingForm;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingManagementRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingManagementServerRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingNetworkCardRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingPriorityShutdownRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingPriorityStartupRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingScriptRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingUpsRow;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * 基本設定画面のコントローラ
 */
@Controller
public class BasicSettingController extends BaseController {

	// ############################################################
	// member variables
	// ############################################################

	/** HttpSession（DI） */
	@Autowired
	HttpSession session;

	// ############################################################
	// methods
	// ############################################################

	// ########################################
	// 電源制御機器実行順設定（起動）
	// ########################################

	/**
	 * 分電盤実行順設定（起動）画面表示
	 *
	 * @param model モデル
	 * @param message メッセージ
	 * @param errorMessage エラーメッセージ
	 * @return 分電盤実行順設定（起動）画面
	 */
	@GetMapping("/basicsetting/priority/startup/return")
	public String basicSettingPriorityStartupReturn(Model model, @ModelAttribute("message") String message, @ModelAttribute("errorMessage") String errorMessage)
			throws Exception {

		// メソッド名取得
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();

		// 開始ログ
		systemLogger.debug(methodName, "start");

		// 新規仮想マシン情報がセッションにない場合はエラーメッセージを設定
		if (session.getAttribute("basicSettingNewVirtualMachine") == null) {
			// Only the error text is set here; the method carries on and still renders the page.
			// new String[1] supplies one null argument for the message's placeholder.
			errorMessage = _messageSource.getMessage("200207", new String[1], Locale.JAPAN);
		}

		// スクリプト編集情報を取得
		List<ScriptInfoEntity> scriptInfoList = new ArrayList<>();
		scriptInfoList = this.csvUtilService.getScriptInfo();

		// プルダウンリストの作成（通常スクリプト）
		List<BasicSettingScriptRow> scriptList = new ArrayList<>();
		for (ScriptInfoEntity scriptInfo : scriptInfoList) {

			// スクリプトIDの先頭が"U"である場合
			if ("U".equals(scriptInfo.getScriptId().substring(0, 1))) {

				BasicSettingScriptRow script = new BasicSettingScriptRow();
				script.setScriptId(scriptInfo.getScriptId());
				script.setScriptName(scriptInfo.getScriptName());
				script.setDescription(scriptInfo.getDescription());

				scriptList.add(script);

			}

		}

		// スクリプトの有無
		boolean scriptListFlag = true;
		if (scriptList.size() == 0) {
			scriptListFlag = false;
		}

		// 基本設定の管理情報を取得
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		// The object built on the line above is thrown away. If "basicSettingManagement" is
		// missing from the session, managementInfo is null and getConstitution() throws.
		managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");

		// 構成コードを取得
		String constitutionCode = managementInfo.getConstitution();

		// 機能有効フラグの設定
		boolean haFlag = false;
		boolean drsFlag = false;
		boolean asyncDrFlag = false;
		boolean nutanixFilesFlag = false;
		boolean haInactiveFlag = false;
		boolean drsInactiveFlag = false;

		// AsyncDR・NutanixFiles・HA/DRSの有効・無効化フラグの設定
		// 構成コードに応じてAsyncDR・NutanixFilesの実行順設定が表示・非表示になるよう制御する
		switch (constitutionCode) {

			case "1":
				haFlag = true;
				drsFlag = false;
				asyncDrFlag = true;
				nutanixFilesFlag = true;
				haInactiveFlag = false;
				drsInactiveFlag = false;
				break;

			case "2":
				haFlag = false;
				drsFlag = false;
				asyncDrFlag = true;
				nutanixFilesFlag = true;
				haInactiveFlag = true;
				drsInactiveFlag = true;
				break;

			case "3":
				haFlag = false;
				drsFlag = false;
				asyncDrFlag = false;
				nutanixFilesFlag = false;
				haInactiveFlag = true;
				drsInactiveFlag = true;
				break;

		}

		// 分電盤実行順設定（起動）情報を取得
		List<BasicSettingPriorityStartupRow> priorityStartupList = new ArrayList<>();
		// The session list itself is edited below, not a copy, so the name, description and flag
		// changes stay in the session for later requests. A missing attribute makes size() throw.
		priorityStartupList = (ArrayList<BasicSettingPriorityStartupRow>) session.getAttribute("basicSettingPriorityStartup");

		for (int i = 0; i < priorityStartupList.size(); i++) {
			BasicSettingPriorityStartupRow startupPriority = priorityStartupList.get(i);
			// typeCodeに応じて処理を切り替え
			switch (startupPriority.getTypeCode()) {

				case "2":
					// 削除ボタンを無効化
					startupPriority.setDeleteButtonFlag(false);
					break;

				case "3":
					// 削除ボタンを無効化
					startupPriority.setDeleteButtonFlag(false);
					break;

				case "10":
					// HA有効化の場合
					// 項目名を「HA有効化」へ変更、一部の項目を表示しない
					startupPriority.setName("HA有効化");
					// Description and start time are cleared because these fixed steps have no
					// such values to show.
					startupPriority.setDescription(null);
					startupPriority.setStartTime(null);
					// 削除ボタンを有効化
					startupPriority.setDeleteButtonFlag(true);
					break;

				case "11":
					// DRS有効化の場合
					// 項目名を「DRS有効化」へ変更、一部の項目を表示しない
					startupPriority.setName("DRS有効化");
					startupPriority.setDescription(null);
					startupPriority.setStartTime(null);
					// 削除ボタンを有効化
					startupPriority.setDeleteButtonFlag(true);
					break;

				case "12":
					// AsyncDRリスタートの場合
					// 項目名を「AsyncDRリスタート」へ変更、一部の項目を表示しない
					startupPriority.setName("AsyncDRリスタート");
					startupPriority.setDescription(null);
					startupPriority.setStartTime(null);
					// 削除ボタンを有効化
					startupPriority.setDeleteButtonFlag(true);
					break;

				case "14":
					// NutanixFiles起動の場合
					// 項目名を「NutanixFiles起動」へ変更、一部の項目を表示しない
					startupPriority.setName("NutanixFiles起動");
					startupPriority.setDescription(null);
					startupPriority.setStartTime(null);
					// 削除ボタンを有効化
					startupPriority.setDeleteButtonFlag(true);
					break;

				case "6":
					// インポートしたスクリプトの場合
					ScriptInfoEntity scriptInfo = new ScriptInfoEntity();
					for (ScriptInfoEntity scriptInfoEntity : scriptInfoList) {
						// 順序設定に登録されたスクリプトIDとスクリプト編集情報から取得したスクリプトIDを比較
						if (startupPriority.getScriptId().equals(scriptInfoEntity.getScriptId())) {
							scriptInfo = scriptInfoEntity;
							// The first matching ID wins if the script list holds duplicates.
							break;
						}
					}

					// 紐づいているスクリプトのスクリプト名と説明をセット
					startupPriority.setName(scriptInfo.getScriptName());
					startupPriority.setDescription(scriptInfo.getDescription());
					// 削除ボタンを有効化
					startupPriority.setDeleteButtonFlag(true);
					break;

			}
		}

		// 分電盤実行順設定（起動）フォーム
		BasicSettingForm basicSettingForm = new BasicSettingForm();
		basicSettingForm.setPriorityStartupList(priorityStartupList);
		model.addAttribute("basicSettingForm", basicSettingForm);
		model.addAttribute("haFlag", haFlag);
		model.addAttribute("drsFlag", drsFlag);
		model.addAttribute("asyncDrFlag", asyncDrFlag);
		model.addAttribute("nutanixFilesFlag", nutanixFilesFlag);
		model.addAttribute("scriptListFlag", scriptListFlag);
		model.addAttribute("scriptList", scriptList);
		model.addAttribute("haInactiveFlag", haInactiveFlag);
		model.addAttribute("drsInactiveFlag", drsInactiveFlag);
		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);

		// 共通情報をセット
		setModelCommonInfo(model);

		// 終了ログ
		systemLogger.debug(methodName, "end");

		// 分電盤実行順設定（起動）画面
		return "basicsetting_priority_startup";

	}

	/**
	 * 分電盤実行順設定（起動）編集
	 *
	 * @param form 分電盤実行順設定（起動）フォーム
	 * @return 基本設定確認画面へのリダイレクト
	 */
	@PostMapping("/basicsetting/priority/startup/next")
	public String basicSettingPriorityStartupNext(BasicSettingForm form) throws Exception {

		// メソッド名取得
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();

		// 開始ログ
		systemLogger.debug(methodName, "start");

		// 分電盤実行順設定（起動）の値をフォームから取得
		List<BasicSettingPriorityStartupRow> priorityStartupInfo = new ArrayList<>();
		priorityStartupInfo = form.getPriorityStartupList();
		// An empty or missing list from the form is stored as a new empty list, so the session
		// never holds null for this key after this step.
		if (ObjectUtils.isEmpty(priorityStartupInfo)) {
			priorityStartupInfo = new ArrayList<BasicSettingPriorityStartupRow>();
		}

		// Removing the attribute first does not change what setAttribute stores; setAttribute
		// alone would replace the value.
		session.removeAttribute("basicSettingPriorityStartup");
		session.setAttribute("basicSettingPriorityStartup", priorityStartupInfo);

		// 終了ログ
		systemLogger.debug(methodName, "end");

		// 基本設定確認画面
		return "redirect:/basicsetting/confirm";

	}

	/**
	 * 分電盤実行順設定（停止）に戻る
	 *
	 * @return 分電盤実行順設定（停止）画面
	 */
	@PostMapping("/basicsetting/priority/startup/back")
	public String basicSettingPriorityStartupBack() throws Exception {

		// メソッド名取得
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();

		// 開始ログ
		systemLogger.debug(methodName, "start");

		// Dropping the start-up order here means the confirm screen cannot be reached with stale
		// start-up rows, since the back path returns to the shutdown step.
		session.removeAttribute("basicSettingPriorityStartup");

		// 終了ログ
		systemLogger.debug(methodName, "end");

		// 分電盤実行順設定（停止）画面
		return "redirect:/basicsetting/priority/shutdown/return";
	}

	// ########################################
	// 基本設定確認
	// ########################################

	/**
	 * 基本設定確認画面表示
	 *
	 * @param model model
	 * @return 基本設定確認画面
	 */
	@GetMapping("/basicsetting/confirm")
	public String basicSettingConfirm(Model model) throws Exception {

		// メソッド名取得
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();

		// 開始ログ
		systemLogger.debug(methodName, "start");

		// スクリプト編集情報を取得
		List<ScriptInfoEntity> scriptInfoList = new ArrayList<>();
		scriptInfoList = this.csvUtilService.getScriptInfo();

		// フォーム作成
		BasicSettingForm basicSettingForm = new BasicSettingForm();

		// ネットワークカード情報を取得
		List<BasicSettingNetworkCardRow> networkCardList = new ArrayList<>();
		// The objects created just before each session read are discarded; the session value,
		// which may be null, is what goes into the form.
		networkCardList = (ArrayList<BasicSettingNetworkCardRow>) session.getAttribute("nwcard");
		basicSettingForm.setNetworkCardList(networkCardList);

		// UPS情報を取得
		BasicSettingUpsRow upsInfo = new BasicSettingUpsRow();
		upsInfo = (BasicSettingUpsRow) session.getAttribute("ups");
		basicSettingForm.setUpsInfo(upsInfo);

		// 基本設定の管理情報を取得
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		// A missing "basicSettingManagement" attribute makes the password checks below throw.
		managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");

		// Prismパスワードをマスクに変更
		if (!StringUtils.isEmpty(managementInfo.getPrismPassword())) {
			String prismPasswordMask = "";
			for (int i = 0; i < managementInfo.getPrismPassword().length(); i++) {
				prismPasswordMask = prismPasswordMask + "*";
			}
			managementInfo.setPrismPasswordMask(prismPasswordMask);
		}

		// CVMパスワードをマスクに変更
		if (!StringUtils.isEmpty(managementInfo.getCvmPassword())) {
			String cvmPasswordMask = "";
			for (int i = 0; i < managementInfo.getCvmPassword().length(); i++) {
				cvmPasswordMask = cvmPasswordMask + "*";
			}
			managementInfo.setCvmPasswordMask(cvmPasswordMask);
		}

		// VCSAパスワードをマスクに変更
		if (!StringUtils.isEmpty(managementInfo.getVcsaPassword())) {
			String vcsaPasswordMask = "";
			for (int i = 0; i < managementInfo.getVcsaPassword().length(); i++) {
				vcsaPasswordMask = vcsaPasswordMask + "*";
			}
			managementInfo.setVcsaPasswordMask(vcsaPasswordMask);
		}

		// サーバー別パスワードをマスクに変更
		for (int i = 0; i < managementInfo.getManagementServerList().size(); i++) {
			BasicSettingManagementServerRow managementServerRow = (BasicSettingManagementServerRow) managementInfo.getManagementServerList().get(i);
			if (!StringUtils.isEmpty(managementServerRow.getPassword())) {
				String passwordMask = "";
				for (int j = 0; j < managementServerRow.getPassword().length(); j++) {
					passwordMask = passwordMask + "*";
				}
				managementServerRow.setPasswordMask(passwordMask);
			}
		}
		basicSettingForm.setManagementInfo(managementInfo);

		// 分電盤実行順設定（停止）情報を取得
		List<BasicSettingPriorityShutdownRow> priorityShutdownList = new ArrayList<>();
		// As with the start-up list, the rows are changed in place in the session list. A missing
		// attribute makes size() throw.
		priorityShutdownList = (ArrayList<BasicSettingPriorityShutdownRow>) session.getAttribute("basicSettingPriorityShutdown");
		for (int i = 0; i < priorityShutdownList.size(); i++) {
			BasicSettingPriorityShutdownRow shutdownPriority = priorityShutdownList.get(i);

			// typeCodeに応じて処理を切り替え
			switch (shutdownPriority.getTypeCode()) {

				case "2":
					// 削除ボタンを無効化
					shutdownPriority.setDeleteButtonFlag(false);
					break;

				case "3":
					// 削除ボタンを無効化
					shutdownPriority.setDeleteButtonFlag(false);
					break;

				case "6":
					// インポートしたスクリプトの場合
					ScriptInfoEntity scriptInfo = new ScriptInfoEntity();
					for (ScriptInfoEntity scriptInfoEntity : scriptInfoList) {
						// 順序設定に登録されたスクリプトIDと同じスクリプトをscriptInfoListから取得
						if (shutdownPriority.getScriptId().equals(scriptInfoEntity.getScriptId())) {
							scriptInfo = scriptInfoEntity;
							break;
						}
					}
					// 紐づいているスクリプトのスクリプト名、説明、タイムアウトを表示
					shutdownPriority.setName(scriptInfo.getScriptName());
					shutdownPriority.setDescription(scriptInfo.getDescription());
					// For imported scripts, the stop timeout shown is the one from the script
					// info, not the one stored in the row.
					shutdownPriority.setStopTimeoutPeriod(scriptInfo.getTimeoutPeriod());

					// 削除ボタンを有効化
					shutdownPriority.setDeleteButtonFlag(true);
					break;

				case "7":
					// 項目名を「HA無効化」へ変更、不要な項目を表示しない
					shutdownPriority.setName("HA無効化");
					shutdownPriority.setDescription(null);
					// The timeout is cleared because these fixed steps do not show one.
					shutdownPriority.setStopTimeoutPeriod(null);

					// 削除ボタンを有効化
					shutdownPriority.setDeleteButtonFlag(true);
					break;

				case "8":
					// 項目名を「DRS無効化」へ変更、不要な項目を表示しない
					shutdownPriority.setName("DRS無効化");
					shutdownPriority.setDescription(null);
					shutdownPriority.setStopTimeoutPeriod(null);

					// 削除ボタンを有効化
					shutdownPriority.setDeleteButtonFlag(true);
					break;

				case "9":
					// 項目名を「AsyncDRサスペンド」へ変更、不要な項目を表示しない
					shutdownPriority.setName("AsyncDRサスペンド");
					shutdownPriority.setDescription(null);
					shutdownPriority.setStopTimeoutPeriod(null);

					// 削除ボタンを有効化
					shutdownPriority.setDeleteButtonFlag(true);
					break;

				case "13":
					// 項目名を「NutanixFiles停止」へ変更、不要な項目を表示しない
					shutdownPriority.setName("NutanixFiles停止");
					shutdownPriority.setDescription(null);
					shutdownPriority.setStopTimeoutPeriod(null);

					// 削除ボタンを有効化
					shutdownPriority.setDeleteButtonFlag(true);
					break;
			}
		}
		basicSettingForm.setPriorityShutdownList(priorityShutdownList);

		// VCSAの分電盤実行順設定（VCSA停止処理）管理用
		String vcsaStopTimeoutPeriod = null;
		String vcsaName = null;
		String vcsaDescription = null;

		// VCSA停止情報取得
		VcsaInfoDto vcsaInfo = new VcsaInfoDto();
		vcsaInfo = (VcsaInfoDto) session.getAttribute("basicSettingVcsaInfo");

		// VCSA停止情報の停止タイムアウト・名前・説明をセット
		if (!ObjectUtils.isEmpty(vcsaInfo)) {
			vcsaStopTimeoutPeriod = vcsaInfo.getVcsaStopTimeoutPeriod();
			vcsaName = vcsaInfo.getVcsaName();
			vcsaDescription = vcsaInfo.getVcsaDescription();
		}

		// 分電盤実行順設定（起動）情報を取得
		List<BasicSettingPriorityStartupRow> priorityStartupList = new ArrayList<>();
		// This is the same in-place relabelling as in the start-up screen, so labels stay the same
		// whichever screen renders the list. A missing attribute, for example after the back step
		// removed it, makes size() throw.
		priorityStartupList = (ArrayList<BasicSettingPriorityStartupRow>) session.getAttribute("basicSettingPriorityStartup");
		for (int i = 0; i < priorityStartupList.size(); i++) {
			BasicSettingPriorityStartupRow startupPriority = priorityStartupList.get(i);
			// typeCodeに応じて処理を切り替え
			switch (startupPriority.getTypeCode()) {

				case "2":
					// 削除ボタンを無効化
					startupPriority.setDeleteButtonFlag(false);
					break;

				case "3":
					// 削除ボタンを無効化
					startupPriority.setDeleteButtonFlag(false);
					break;

				case "10":
					// HA有効化の場合
					// 項目名を「HA有効化」へ変更、一部の項目を表示しない
					startupPriority.setName("HA有効化");
					startupPriority.setDescription(null);
					startupPriority.setStartTime(null);
					// 削除ボタンを有効化
					startupPriority.setDeleteButtonFlag(true);
					break;

				case "11":
					// DRS有効化の場合
					// 項目名を「DRS有効化」へ変更、一部の項目を表示しない
					startupPriority.setName("DRS有効化");
					startupPriority.setDescription(null);
					startupPriority.setStartTime(null);
					// 削除ボタンを有効化
					startupPriority.setDeleteButtonFlag(true);
					break;

				case "12":
					// AsyncDRリスタートの場合
					// 項目名を「AsyncDRリスタート」へ変更、一部の項目を表示しない
					startupPriority.setName("AsyncDRリスタート");
					startupPriority.setDescription(null);
					startupPriority.setStartTime(null);
					// 削除ボタンを有効化
					startupPriority.setDeleteButtonFlag(true);
					break;

				case "14":
					// NutanixFiles起動の場合
					// 項目名を「NutanixFiles起動」へ変更、一部の項目を表示しない
					startupPriority.setName("NutanixFiles起動");
					startupPriority.setDescription(null);
					startupPriority.setStartTime(null);
					// 削除ボタンを有効化
					startupPriority.setDeleteButtonFlag(true);
					break;

				case "6":
					// インポートしたスクリプトの場合
					ScriptInfoEntity scriptInfo = new ScriptInfoEntity();
					for (ScriptInfoEntity scriptInfoEntity : scriptInfoList) {
						// 順序設定に登録されたスクリプトIDと同じスクリプトをscriptInfoListから取得
						if (startupPriority.getScriptId().equals(scriptInfoEntity.getScriptId())) {
							scriptInfo = scriptInfoEntity;
							break;
						}
					}
					// 紐づいているスクリプトのスクリプト名と説明をセット
					startupPriority.setName(scriptInfo.getScriptName());
					startupPriority.setDescription(scriptInfo.getDescription());
					// 削除ボタンを有効化
					startupPriority.setDeleteButtonFlag(true);
					break;

			}
		}

		basicSettingForm.setPriorityStartupList(priorityStartupList);

		// 基本設定確認画面の項目を詳細にセット
		model.addAttribute("basicSettingForm", basicSettingForm);
		// The VCSA stop row values are sent as separate model attributes, not as part of the
		// shutdown list.
		model.addAttribute("vcsaStopTimeoutPeriod", vcsaStopTimeoutPeriod);
		model.addAttribute("vcsaName", vcsaName);
		model.addAttribute("vcsaDescription", vcsaDescription);

		// 共通情報をセット
		setModelCommonInfo(model);

		// 終了ログ
		systemLogger.debug(methodName, "end");

		// 基本設定確認画面
		return "basicsetting_confirm";
	}

}
