package jp.co.ixdadex.oss.ups.va.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.NwCardSettingDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingForm;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingNetworkCardRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingUpsRow;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import jp.co.ixdadex.oss.ups.va.service.NwCardStatusService;
import jp.co.ixdadex.oss.ups.va.service.NwCardUtilsService;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class BasicSettingController extends BaseController {

	@Autowired
	HttpSession session;

	@Autowired
	NwCardUtilsService nwCardUtilsService;

	@Autowired
	NwCardStatusService nwCardStatusService;

	/**
	 * ネットワークカード IP情報
	 * 
	 * @return 未登録のネットワークカードIPアドレスリスト(無い場合はnull)
	 */
	@GetMapping(value = { "/basicsetting/nwcard/ipaddress" })
	@ResponseBody
	public List<String> basicsettingNwcardIpAddress() {

		/* 処理開始ログ出力 */
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		/* ネットワークカードIPアドレスリスト用変数 */
		List<String> networkCardIpAddressList = new ArrayList<String>();
		try {
			/* ネットワークカードのIPアドレスを取得する */
			networkCardIpAddressList = nwCardUtilsService.searchNwCard();
		} catch (Exception e) {
			// A search failure is only logged at debug level. The method carries on with the empty
			// list, so the result becomes null.
			systemLogger.debug(methodName,
					"nwCardUtilsService.searchNwCard()で例外:" + e.toString());
		}

		/* ネットワークカードセッション情報 */
		List<BasicSettingNetworkCardRow> networkCardList = new ArrayList<BasicSettingNetworkCardRow>();
		// Read without a null check. If "nwcard" is not in the session, the inner loop below
		// throws a NullPointerException as soon as the search returns any IP address.
		networkCardList = (ArrayList<BasicSettingNetworkCardRow>) session.getAttribute("nwcard");

		/* 既に登録されている情報を除くため用リスト */
		List<String> connectNetworkCardList = new ArrayList<String>();

		/* 既に登録ボタンで登録されているか確認する(検索結果にIPが存在するか) */
		for (String networkCardIpAddress : networkCardIpAddressList) {
			boolean duplicateFlag = false;
			for (BasicSettingNetworkCardRow networkCardRow : networkCardList) {
				/* 既にセッション情報に登録されているデータか確認する */
				if (networkCardIpAddress.equals(networkCardRow.getIpAddress())) {
					duplicateFlag = true;
					break;
				}
			}
			/* 重複False時 */
			if (duplicateFlag == false) {
				connectNetworkCardList.add(networkCardIpAddress);
			}
		}

		/* 未登録NWカードIPが無い場合はnullを返却する */
		if (CollectionUtils.isEmpty(connectNetworkCardList)) {
			// An empty result is returned as null, not as an empty list, as the Javadoc states.
			// Callers must handle a null response body.
			connectNetworkCardList = null;
		}

		/* 処理終了ログ出力 */
		systemLogger.debug(methodName, "end");

		return connectNetworkCardList;
	}

	/**
	 * 【基本設定】ネットワークカード情報登録
	 * 
	 * @param row 基本設定ネットワークカードData
	 * @param redirectAttributes
	 * @return
	 * @throws Exception
	 */
	@PostMapping(value = "/basicsetting/nwcard/insert")
	public String basicSettingNwcardInsert(BasicSettingNetworkCardRow row,
			RedirectAttributes redirectAttributes) throws Exception {

		/* 処理開始ログ出力 */
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		/* エラーメッセージ用変数 */
		String errorMessage = null;

		/* ネットワークカードセッション情報 */
		List<BasicSettingNetworkCardRow> networkCardList = (ArrayList<BasicSettingNetworkCardRow>) session
				.getAttribute("nwcard");

		/* ネットワークカードセッション情報が無い場合リストを生成する */
		if (StringUtils.isEmpty(networkCardList)) {
			// StringUtils.isEmpty is true for null, so a first insert starts a new list. An
			// existing but empty list is kept as it is.
			networkCardList = new ArrayList<BasicSettingNetworkCardRow>();
		}

		/* 既に登録ボタンで登録されているか確認する */
		for (BasicSettingNetworkCardRow networkCardRow : networkCardList) {
			/* 既にセッション情報に登録されているデータか確認する */
			if (row.getIpAddress().equals(networkCardRow.getIpAddress())) {
				/* エラーメッセージを設定しネットワークカードリスト画面に遷移する */
				errorMessage = _messageSource.getMessage("200204",
						new String[1], Locale.JAPAN);
				redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

				/* 処理終了ログ出力 */
				systemLogger.debug(methodName, "end");

				return "redirect:/basicsetting/nwcard";
			}
		}

		/* NodeInfoEntityリスト */
		List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();

		/* NodeInfoEntity */
		NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();

		/* nodeInfoEntityに入力された値を設定する */
		nodeInfoEntity.setNodeId(row.getNodeId());
		nodeInfoEntity.setIpAddress(row.getIpAddress());
		nodeInfoEntity.setStatusCode(row.getStatusCode());
		// User ID and password are encrypted before being handed to the status service. They are
		// decrypted again when the row is rebuilt below.
		nodeInfoEntity.setUserId(CipherService.encrypt(row.getUserId()));
		nodeInfoEntity.setPassword(CipherService.encrypt(row.getPassword()));
		nodeInfoEntity.setCommunity(row.getCommunity());
		nodeInfoEntity.setSnmpPort(row.getSnmpPort());
		nodeInfoEntity.setHttpPortType(row.getHttpPortType());
		nodeInfoEntity.setHttpPort(row.getHttpPort());
		nodeInfoList.add(nodeInfoEntity);

		try {
			/* レスポンスを取得する */
			nodeInfoList = nwCardStatusService.getNwCardStatusAndCheckConnectable(nodeInfoList);
		} catch (Exception e) {
			/* エラーメッセージを設定しネットワークカードリスト画面に遷移する */
			errorMessage = _messageSource.getMessage("200201",
					new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			/* 処理終了ログ出力 */
			systemLogger.debug(methodName, "end");

			return "redirect:/basicsetting/nwcard";
		}

		/* 返却されたパラメータを取得する */
		nodeInfoEntity = nodeInfoList.get(0);

		/* ステータスが異常である場合処理を終了する */
		if ("2".equals(nodeInfoEntity.getStatusCode())) {
			/* エラーメッセージを設定しネットワークカードリスト画面に遷移する */
			errorMessage = _messageSource.getMessage("200201",
					new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			/* 処理終了ログ出力 */
			systemLogger.debug(methodName, "end");

			return "redirect:/basicsetting/nwcard";
		}

		/* 新たに追加するインスタンス作成 */
		BasicSettingNetworkCardRow networkCardRow = new BasicSettingNetworkCardRow();

		/* 値を設定する */
		networkCardRow.setHostName(nodeInfoEntity.getHostName());
		networkCardRow.setIpAddress(nodeInfoEntity.getIpAddress());
		networkCardRow.setStatusCode(nodeInfoEntity.getStatusCode());
		networkCardRow.setUserId(CipherService.decrypt(nodeInfoEntity.getUserId()));
		networkCardRow.setPassword(CipherService.decrypt(nodeInfoEntity.getPassword()));
		networkCardRow.setCommunity(nodeInfoEntity.getCommunity());
		networkCardRow.setSnmpPort(nodeInfoEntity.getSnmpPort());
		networkCardRow.setHttpPortType(nodeInfoEntity.getHttpPortType());
		networkCardRow.setHttpPort(nodeInfoEntity.getHttpPort());

		networkCardList.add(networkCardRow);

		/* ネットワークカードセッション情報を設定する */
		session.removeAttribute("nwcard");
		// The list is set again after being changed in place, so the session sees the attribute as
		// updated.
		session.setAttribute("nwcard", networkCardList);

		/* 処理終了ログ出力 */
		systemLogger.debug(methodName, "end");

		return "redirect:/basicsetting/nwcard";
	}

	/**
	 * 【基本設定】ネットワークカード情報削除
	 * 
	 * @param deleteIpAddress 削除IPアドレス
	 * @param redirectAttributes
	 * @return
	 * @throws Exception
	 */
	@PostMapping(value = "/basicsetting/nwcard/delete")
	public String basicSettingNwcardDelete(@RequestParam("deleteIpAddress") String deleteIpAddress,
			RedirectAttributes redirectAttributes) throws Exception {

		/* 処理開始ログ出力 */
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		/* ネットワークカードセッション情報 */
		List<BasicSettingNetworkCardRow> networkCardList = new ArrayList<BasicSettingNetworkCardRow>();
		networkCardList = (ArrayList<BasicSettingNetworkCardRow>) session.getAttribute("nwcard");

		/* ネットワークカードのセッション情報分繰り返す */
		for (int i = 0; i < networkCardList.size(); i++) {
			BasicSettingNetworkCardRow networkCardRow = networkCardList.get(i);
			/* 既にセッション情報に登録されているデータか確認する */
			if (deleteIpAddress.equals(networkCardRow.getIpAddress())) {
				networkCardList.remove(i);
				break;
			}
		}

		/* ネットワークカードセッション情報を設定する */
		session.removeAttribute("nwcard");
		session.setAttribute("nwcard", networkCardList);

		/* 処理終了ログ出力 */
		systemLogger.debug(methodName, "end");

		return "redirect:/basicsetting/nwcard";
	}

	/**
	 * 【基本設定】ネットワークカード情報チェック
	 * 
	 * @param form 基本設定画面のForm
	 * @param redirectAttributes
	 * @return 処理ステータス
	 * @throws Exception
	 */
	@PostMapping(value = "/basicsetting/nwcard/next")
	public String basicSettingNwcardNext(BasicSettingForm form, RedirectAttributes redirectAttributes)
			throws Exception {

		/* 処理開始ログ出力 */
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		/* エラーメッセージ用変数 */
		String errorMessage = null;

		/* ネットワークカードリスト */
		List<BasicSettingNetworkCardRow> networkCardList = new ArrayList<BasicSettingNetworkCardRow>();
		networkCardList = form.getNetworkCardList();

		/* ネットワークカードリスト未選択の場合 */
		if (StringUtils.isEmpty(networkCardList) || networkCardList.size() == 0) {
			/* エラーメッセージを設定しネットワークカードリスト画面に遷移する */
			errorMessage = _messageSource.getMessage("200203",
					new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			/* 処理終了ログ出力 */
			systemLogger.debug(methodName, "end");

			return "redirect:/basicsetting/nwcard";
		}

		/* NodeInfoEntityリスト */
		List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();

		// Every card in the form list is checked again before moving on to the UPS step. Here the
		// form list is used, not the session list.
		for (BasicSettingNetworkCardRow networkCardRow : networkCardList) {
			/* NodeInfoEntity */
			NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();

			/* nodeInfoEntityに入力された値を設定する */
			nodeInfoEntity.setNodeId(networkCardRow.getNodeId());
			nodeInfoEntity.setIpAddress(networkCardRow.getIpAddress());
			nodeInfoEntity.setStatusCode(networkCardRow.getStatusCode());
			nodeInfoEntity.setUserId(CipherService.encrypt(networkCardRow.getUserId()));
			nodeInfoEntity.setPassword(CipherService.encrypt(networkCardRow.getPassword()));
			nodeInfoEntity.setCommunity(networkCardRow.getCommunity());
			nodeInfoEntity.setSnmpPort(networkCardRow.getSnmpPort());
			nodeInfoEntity.setHttpPortType(networkCardRow.getHttpPortType());
			nodeInfoEntity.setHttpPort(networkCardRow.getHttpPort());
			nodeInfoList.add(nodeInfoEntity);
		}

		try {
			/* 入力されたネットワークカードのステータスコードを取得する */
			nodeInfoList = nwCardStatusService.getNwCardStatusAndCheckConnectable(nodeInfoList);
		} catch (Exception e) {
			/* エラーメッセージを設定しネットワークカードリスト画面に遷移する */
			errorMessage = _messageSource.getMessage("200206",
					new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			/* 処理終了ログ出力 */
			systemLogger.debug(methodName, "end");

			return "redirect:/basicsetting/nwcard";
		}

		/* ステータスが異常な場合 */
		for (NodeInfoEntity nwcardEntity : nodeInfoList) {
			// A single card with status "2" stops the whole step with 200202, and the session is
			// left unchanged.
			if ("2".equals(nwcardEntity.getStatusCode())) {
				/* エラーメッセージを設定しネットワークカードリスト画面に遷移する */
				errorMessage = _messageSource.getMessage("200202",
						new String[1], Locale.JAPAN);
				redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

				/* 処理終了ログ出力 */
				systemLogger.debug(methodName, "end");

				return "redirect:/basicsetting/nwcard";

			}
		}

		// The session list is fully replaced with the refreshed rows. This version, unlike insert,
		// keeps nodeId.
		networkCardList = new ArrayList<BasicSettingNetworkCardRow>();

		for (NodeInfoEntity nwcardEntity : nodeInfoList) {
			/* 新たに追加するインスタンス作成 */
			BasicSettingNetworkCardRow networkCardRow = new BasicSettingNetworkCardRow();

			/* 値を設定する */
			networkCardRow.setNodeId(nwcardEntity.getNodeId());
			networkCardRow.setHostName(nwcardEntity.getHostName());
			networkCardRow.setIpAddress(nwcardEntity.getIpAddress());
			networkCardRow.setStatusCode(nwcardEntity.getStatusCode());
			networkCardRow.setUserId(CipherService.decrypt(nwcardEntity.getUserId()));
			networkCardRow.setPassword(CipherService.decrypt(nwcardEntity.getPassword()));
			networkCardRow.setCommunity(nwcardEntity.getCommunity());
			networkCardRow.setSnmpPort(nwcardEntity.getSnmpPort());
			networkCardRow.setHttpPortType(nwcardEntity.getHttpPortType());
			networkCardRow.setHttpPort(nwcardEntity.getHttpPort());

			networkCardList.add(networkCardRow);
		}

		/* ネットワークカードセッション情報を設定する */
		session.removeAttribute("nwcard");
		session.setAttribute("nwcard", networkCardList);

		/* 処理終了ログ出力 */
		systemLogger.debug(methodName, "end");

		return "redirect:/basicsetting/ups";
	}

	/**
	 * 【基本設定】UPSで処理
	 * 
	 * @param model
	 * @param message   画面表示メッセージ
	 * @param errorMessage  エラーメッセージ
	 * 
	 * @return 処理結果
	 * @throws Exception
	 */
	@GetMapping(value = "/basicsetting/ups")
	public String basicSettingUps(Model model, @ModelAttribute("message") String message,
			@ModelAttribute("errorMessage") String errorMessage) throws Exception {

		/* 処理開始ログ出力 */
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		/* ネットワークカードリスト */
		List<BasicSettingNetworkCardRow> networkCardList = new ArrayList<BasicSettingNetworkCardRow>();
		networkCardList = (ArrayList<BasicSettingNetworkCardRow>) session.getAttribute("nwcard");
		/* ネットワークカード登録台数 */
		int connections = networkCardList.size();
		/* 二重化の場合 */
		boolean redundantFlag = false;
		/* 停止可能サーバの台数 */
		int stops = 0;

		// Always true here. The redundantFlag = false initialisation above never reaches the
		// model.
		redundantFlag = true;

		/* ネットワークカードの台数が1台又は2台の場合は全台を停止可能とする */
		if (connections == 1 || connections == 2) {
			stops = connections;
		} else {
			stops = connections - 1;
		}

		/* NodeInfoEntityリスト */
		List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();

		for (BasicSettingNetworkCardRow networkCardRow : networkCardList) {
			/* NodeInfoEntity */
			NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();

			/* nodeInfoEntityに入力された値を設定する */
			nodeInfoEntity.setNodeId(networkCardRow.getNodeId());
			nodeInfoEntity.setIpAddress(networkCardRow.getIpAddress());
			nodeInfoEntity.setStatusCode(networkCardRow.getStatusCode());
			nodeInfoEntity.setUserId(CipherService.encrypt(networkCardRow.getUserId()));
			nodeInfoEntity.setPassword(CipherService.encrypt(networkCardRow.getPassword()));
			nodeInfoEntity.setCommunity(networkCardRow.getCommunity());
			nodeInfoEntity.setSnmpPort(networkCardRow.getSnmpPort());
			nodeInfoEntity.setHttpPortType(networkCardRow.getHttpPortType());
			nodeInfoEntity.setHttpPort(networkCardRow.getHttpPort());
			nodeInfoList.add(nodeInfoEntity);
		}

		/* ネットワークカードの設定情報リスト */
		List<NwCardSettingDto> nwCardSettingInfo = new ArrayList<NwCardSettingDto>();
		nwCardSettingInfo = nwCardUtilsService.getNwCardSetting(nodeInfoList);

		String action = null;
		String softwareStandbyTime = null;

		/* 各ネットワークカードの停止動作設定を比較する */
		for (NwCardSettingDto nwCardSettingDto : nwCardSettingInfo) {
			/* nullでない場合のみ判断 */
			if (!StringUtils.isEmpty(nwCardSettingDto.getShutdownStatus())) {
				/* 最初はそのまま設定画面に渡す */
				if (StringUtils.isEmpty(action)) {
					// Only the first card with a non-empty shutdown status sets action directly.
					// Any later non-empty status also sets the 200903 message, even when the two
					// values match.
					action = String.valueOf(nwCardSettingDto.getShutdownStatus().get());
				} else {
					message = _messageSource.getMessage("200903",
							new String[1], Locale.JAPAN);
					// Merge rule: once action is "1" it stays "1". A "1" from any card overrides
					// the rest. A "0" replaces any value other than "1". Other values never
					// replace the current one. For example, statuses 3, 0, 1 give 3, then 0, then
					// 1.
					if ("1".equals(action)) {
						/* actionが 1 の場合、何もしない。 */

					} else if ("1".equals(String.valueOf(nwCardSettingDto.getShutdownStatus().get()))) {
						/* 自身が 1の場合、actionを 1にする。 */
						action = String.valueOf(nwCardSettingDto.getShutdownStatus().get());

					} else if ("1".equals(action) || "0".equals(action)) {
						/* actionが1または0の場合、何もしない。 */

					} else if ("0".equals(String.valueOf(nwCardSettingDto.getShutdownStatus().get()))) {
						/* 自身が0の場合、actionを 0にする。 */
						action = String.valueOf(nwCardSettingDto.getShutdownStatus().get());

					} else {
						/* それ以外の場合、何もしない。 */
					}
				}
			}
		}
		/* actionが1と0以外、action = 9とする(nullは除く)。 */
		if (!StringUtils.isEmpty(action)) {
			// A merged value other than "1" or "0" is shown as "9". For example, a single card
			// reporting 3 gives "9".
			if (!("1".equals(action) || "0".equals(action))) {
				action = "9";
			}
		}

		// Reached when no card returned a non-empty shutdown status, including when the card list
		// is empty.
		if (StringUtils.isEmpty(action)) {
			/* 設定が取得できない場合は1とする */
			action = "1";
		}

		/* SystemInfoEntity */
		SystemInfoEntity systemInfo = new SystemInfoEntity();
		systemInfo = csvUtilService.getSystemInfo();

		if (StringUtils.isEmpty(systemInfo.getUpsStandbyTime())) {
			// "60" is used when the system info has no UPS standby time.
			softwareStandbyTime = "60";
		} else {
			softwareStandbyTime = systemInfo.getUpsStandbyTime();
		}

		/* 【基本情報】UPS部 */
		BasicSettingUpsRow upsRow = new BasicSettingUpsRow();
		upsRow.setAction(action);
		upsRow.setSoftwareStandbyTime(softwareStandbyTime);

		BasicSettingForm basicSettingForm = new BasicSettingForm();
		basicSettingForm.setUpsInfo(upsRow);

		model.addAttribute("basicSettingForm", basicSettingForm);
		model.addAttribute("connections", connections);
		model.addAttribute("stops", stops);
		model.addAttribute("redundantFlag", redundantFlag);
		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);

		setModelCommonInfo(model);

		/* 処理終了ログ出力 */
		systemLogger.debug(methodName, "end");

		return "basicsetting_ups";
	}
}
