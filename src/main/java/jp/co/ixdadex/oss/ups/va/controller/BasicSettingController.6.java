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
import jp.co.ixdadex.oss.ups.va.form.BasicSettingPriorityShutdownRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingScriptRow;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;

@Controller
public class BasicSettingController extends BaseController {
	/**
	 * DIコンテナよりHttpSessionオブジェクトのインジェクション
	 */
	@Autowired
	HttpSession session;

	/**
	 * 優先シャットダウン設定表示処理 <br/>
	 * ・セッションからの情報を設定
	 * 
	 * @return 優先シャットダウン設定画面
	 */
	@GetMapping("/basicsetting/priority/shutdown/return")
	public String basicSettingPriorityShutdownReturn(Model model,
			@ModelAttribute("message") String message,
			@ModelAttribute("errorMessage") String errorMessage) throws Exception {

		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		//新規仮想マシン情報がセッションにない場合はエラーメッセージを設定
		if (this.session.getAttribute("basicSettingNewVirtualMachine") == null) {

			// Only the error text is replaced; the screen is still built from whatever else the
			// session holds.
			errorMessage = _messageSource.getMessage("200207", new String[1], Locale.JAPAN);
		}
		//スクリプト情報をCSVから取得。
		List<ScriptInfoEntity> scriptInfoList = new ArrayList<>();
		scriptInfoList = csvUtilService.getScriptInfo();

		// (1)スクリプトリストの編集を行う
		List<BasicSettingScriptRow> scriptList = new ArrayList<>();
		for (ScriptInfoEntity scriptInfo : scriptInfoList) {

			// Only scripts whose ID starts with "U" are offered in the selectable list; an empty
			// script ID throws here, since substring(0, 1) needs at least one character.
			if ("U".equals(scriptInfo.getScriptId().substring(0, 1))) {

				BasicSettingScriptRow script = new BasicSettingScriptRow();
				script.setScriptId(scriptInfo.getScriptId());
				script.setScriptName(scriptInfo.getScriptName());
				script.setDescription(scriptInfo.getDescription());
				script.setScriptTimeoutPeriod(scriptInfo.getTimeoutPeriod());

				scriptList.add(script);
			}
		}
		// Tells the view whether any "U" script is available to add.
		boolean scriptListFlag = true;
		if (scriptList.size() == 0) {

			scriptListFlag = false;
		}

		// (2)セッションから「基本設定管理サーバ設定情報」を取得する
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");
		// Requires the management settings to already be in the session; a missing entry or a null
		// constitution code throws here.
		String constitutionCode = managementInfo.getConstitution();

		// (3)取得した「基本設定管理サーバ設定情報」の「構成タイプ」を使用し、分岐（表示制御用）
		boolean haFlag = false;
		boolean drsFlag = false;
		boolean asyncDrFlag = false;
		boolean nutanixFilesFlag = false;
		boolean haInactiveFlag = false;
		boolean drsInactiveFlag = false;
		String vcsaMessage = null;

		// Constitution codes other than "1", "2" and "3" leave every flag false and no VCSA
		// message.
		switch (constitutionCode) {
		// Code "1" enables HA and keeps DRS disabled, with no inactive markers and no VCSA
		// message.
		case "1":
			haFlag = true;
			drsFlag =false;
			asyncDrFlag = true;
			nutanixFilesFlag = true;
			break;
		case "2":
			haFlag = false;
			drsFlag = false;
			asyncDrFlag = true;
			nutanixFilesFlag = true;
			haInactiveFlag = true;
			drsInactiveFlag = true;
			// Codes "2" and "3" mark HA and DRS as inactive and show the VCSA notice; they differ
			// only in whether AsyncDR and Nutanix Files are offered.
			vcsaMessage = _messageSource.getMessage("200403", new String[1], Locale.JAPAN);
			break;
		case "3":
			haFlag = false;
			drsFlag = false;
			asyncDrFlag = false;
			nutanixFilesFlag = false;
			haInactiveFlag = true;
			drsInactiveFlag = true;
			vcsaMessage = _messageSource.getMessage("200403", new String[1], Locale.JAPAN);
			break;
		}

		// 3.2 セッションから「優先シャットダウン情報」を取得し、設定する
		List<BasicSettingPriorityShutdownRow> priorityShutdownList = new ArrayList<>();
		priorityShutdownList = (ArrayList<BasicSettingPriorityShutdownRow>) session
				.getAttribute("basicSettingPriorityShutdown");

		// Rows are changed in place on the list held in the session, so the recomputed names and
		// delete flags persist there as well as in the form. A missing session list throws before
		// the loop.
		for (int i = 0; i < priorityShutdownList.size(); i++) {
			BasicSettingPriorityShutdownRow shutdownPriority;
			shutdownPriority = priorityShutdownList.get(i);

			// セッションから取得した「優先シャットダウン情報」を分岐
			switch (shutdownPriority.getTypeCode()) {
			// Types "2" and "3" stay on the list but cannot be deleted; other types not listed in
			// this switch are left unchanged.
			case "2":
				shutdownPriority.setDeleteButtonFlag(false);
				break;
			case "3":
				shutdownPriority.setDeleteButtonFlag(false);
				break;
			// ・スクリプト実行
			case "6":
				// スクリプトIDに一致するスクリプト情報を検索
				ScriptInfoEntity scriptInfo = new ScriptInfoEntity();
				for (ScriptInfoEntity scriptInfoEntity : scriptInfoList) {

					// A type "6" row whose script ID has no match keeps the empty
					// ScriptInfoEntity, so its name, description and timeout come from that blank
					// entity. A null script ID on the row throws.
					if (shutdownPriority.getScriptId().equals(scriptInfoEntity.getScriptId())) {

						scriptInfo = scriptInfoEntity;
						break;
					}
				}
				shutdownPriority.setName(scriptInfo.getScriptName());
				shutdownPriority.setDescription(scriptInfo.getDescription());
				shutdownPriority.setStopTimeoutPeriod(scriptInfo.getTimeoutPeriod());
				shutdownPriority.setDeleteButtonFlag(true);

				break;
			// ・HA無効化
			case "7":
				shutdownPriority.setName("HA無効化");
				shutdownPriority.setDescription(null);
				shutdownPriority.setStopTimeoutPeriod(null);
				shutdownPriority.setDeleteButtonFlag(true);

				break;
			// ・DRS無効化
			case "8":
				shutdownPriority.setName("DRS無効化");
				shutdownPriority.setDescription(null);
				shutdownPriority.setStopTimeoutPeriod(null);
				shutdownPriority.setDeleteButtonFlag(true);

				break;
			// ・ASYNC DRサスペンド
			case "9":
				shutdownPriority.setName("AsyncDRサスペンド");
				shutdownPriority.setDescription(null);
				shutdownPriority.setStopTimeoutPeriod(null);
				shutdownPriority.setDeleteButtonFlag(true);

				break;
			// ・Nutanix Files停止
			case "13":
				shutdownPriority.setName("NutanixFiles停止");
				shutdownPriority.setDescription(null);
				shutdownPriority.setStopTimeoutPeriod(null);
				shutdownPriority.setDeleteButtonFlag(true);

				break;
			}

		}

		BasicSettingForm basicSettingForm = new BasicSettingForm();
		basicSettingForm.setPriorityShutdownList(priorityShutdownList);

		//セッションからVCSA情報を取得
		String vcsaStopTimeoutPeriod = null;
		String vcsaName = null;
		String vcsaDescription = null;
		VcsaInfoDto vcsaInfo = new VcsaInfoDto();
		vcsaInfo = (VcsaInfoDto) session.getAttribute("basicSettingVcsaInfo");
		// When no VCSA info is in the session, the model gets null for "vcsaInfo"; the local name,
		// description and timeout values read below are not added to the model.
		if (!ObjectUtils.isEmpty(vcsaInfo)) {

			vcsaStopTimeoutPeriod = vcsaInfo.getVcsaStopTimeoutPeriod();
			vcsaName = vcsaInfo.getVcsaName();
			vcsaDescription = vcsaInfo.getVcsaDescription();
		}

		// 4. 返り値を設定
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
		model.addAttribute("vcsaMessage", vcsaMessage);
		model.addAttribute("vcsaInfo", vcsaInfo);

		setModelCommonInfo(model);

		systemLogger.debug(methodName, "end");
		return "basicsetting_priority_shutdown";
	}

	/**
	 * 優先シャットダウン設定処理 <br/>
	 * ・セッションに優先シャットダウン情報を設定 <br/>
	 * ・優先起動設定画面にリダイレクト
	 * 
	 * @return 優先起動設定画面へのパス
	 */
	@PostMapping("/basicsetting/priority/shutdown/next")
	public String basicSettingPriorityShutdownNext(BasicSettingForm form) throws Exception {

		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// 1. 優先シャットダウン入力情報を取得する
		List<BasicSettingPriorityShutdownRow> priorityShutdownInfo = new ArrayList<>();
		priorityShutdownInfo = form.getPriorityShutdownList();
		// A form posted with no rows is stored as an empty list rather than null, so the return
		// screen can still iterate over it.
		if (ObjectUtils.isEmpty(priorityShutdownInfo)) {
			priorityShutdownInfo = new ArrayList<>();
		}

		// 2. 優先シャットダウン入力情報をセッションに設定する
		session.removeAttribute("basicSettingPriorityShutdown");
		// The old list is replaced as a whole, so rows removed on screen do not survive.
		session.setAttribute("basicSettingPriorityShutdown", priorityShutdownInfo);

		systemLogger.debug(methodName, "end");
		return "redirect:/basicsetting/priority/startup";
	}
	
	/**
	 * 優先シャットダウン設定「戻る」ボタン処理 <br/>
	 * ・セッションから優先シャットダウン情報を削除 <br/>
	 * ・管理サーバ設定画面にリダイレクト
	 * 
	 * @return 管理サーバ設定画面へのパス
	 */
	@PostMapping("/basicsetting/priority/shutdown/back")
	public String basicSettingPriorityShutdownBack() throws Exception {

		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		//セッションクリア：優先シャットダウン情報・新規仮想マシン情報
		session.removeAttribute("basicSettingPriorityShutdown");
		// Leaving this screen backwards also drops the new-VM info, so coming forward again shows
		// the missing-info error until it is re-entered.
		session.removeAttribute("basicSettingNewVirtualMachine");

		//セッションから選択されたハイパーバイザーの種類を取得
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");
		systemLogger.debug(methodName, "end");
		//Prismの情報がある場合、VCSAの情報があればNutanix-vSphere環境・なければNutanix-AHV環境
		//Prismの情報がない場合はVMware ESXi環境
		if (!StringUtils.isEmpty(managementInfo.getPrismIpAddress())) {
			if(StringUtils.isEmpty(managementInfo.getVcsaIpAddress())) {
				
				return "redirect:/basicsetting/management/nutanixahv/return";
			}else {
				
				return "redirect:/basicsetting/management/nutanixesxi/return";
			}
		} else {
			return "redirect:/basicsetting/management/vmwareesxi/return";
		}
	}
}
