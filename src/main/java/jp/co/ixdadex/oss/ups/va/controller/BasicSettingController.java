package jp.co.ixdadex.oss.ups.va.controller;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.AccountDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingForm;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingNetworkCardRow;
import jp.co.ixdadex.oss.ups.va.service.BasicSettingService;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import jp.co.ixdadex.oss.ups.va.service.LoginUserService;
import jp.co.ixdadex.oss.ups.va.service.NutanixService;
import jp.co.ixdadex.oss.ups.va.service.NwCardStatusService;
import jp.co.ixdadex.oss.ups.va.service.NwCardUtilsService;
import jp.co.ixdadex.oss.ups.va.service.SshService;
import jp.co.ixdadex.oss.ups.va.service.VmWareService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class BasicSettingController extends BaseController {
	
	/** HttpSession **/
	@Autowired
	HttpSession session;

	/** NwCardUtilsService **/
	@Autowired
	NwCardUtilsService nwCardUtilsService;

	/** NwCardStatusService **/
	@Autowired
	NwCardStatusService nwCardStatusService;

	/** NutanixService **/
	@Autowired
	NutanixService nutanixService;

	/** VmWareService **/
	@Autowired
	VmWareService vmWareService;

	/** SshService **/
	@Autowired
	SshService sshService;

	/** BasicSettingService **/
	@Autowired
	BasicSettingService basicSettingService;

	/** 画面ID(01-02-03. ノード一覧) **/
	private final String SCREEN_ID_NODE_LIST = "2003";
	/** 画面ID(01-02-04. シャットダウン優先順位) **/
	private final String SCREEN_ID_PRIORITY_SHUTDOWN = "2004";
	/** 画面ID(01-02-05. スタートアップ優先順位) **/
	private final String SCREEN_ID_PRIORITY_STARTUP = "2005";
	/** 画面ID(01-02-06. 仮想マシングループ登録) **/
	private final String SCREEN_ID_GROUP_MAKE = "2006";
	/** 画面ID(01-02-07. 仮想マシングループ設定) **/
	private final String SCREEN_ID_GROUP_LIST = "2007";
	/** 画面ID(01-02-08. 仮想マシングループ設定(詳細)) **/
	private final String SCREEN_ID_GROUP_DETAILS = "2008";
	/** 画面ID(01-02-09. UPS接続設定) **/
	private final String SCREEN_ID_UPS_SETTING = "2009";
	/** 画面ID(01-02-10. 電源制御ソフト接続設定) **/
	private final String SCREEN_ID_MANAGEMENT_SETTING = "2010";
	/** 画面ID(01-02-11. スクリプト管理) **/
	private final String SCREEN_ID_SCRIPT = "2011";
	/** 画面ID(01-02-12. ログ管理) **/
	private final String SCREEN_ID_LOG = "2012";
	/** 画面ID(01-02-13. ユーザ管理) **/
	private final String SCREEN_ID_USER = "2013";
	/** 画面ID(01-02-14. システム設定) **/
	private final String SCREEN_ID_SYSTEM = "2014";

	/** スクリプト秒数default **/
	private final String SECOND_DEFAULT = "60";

	// ノード定義
	// 警告
	private final String WARNING = "1";
	// 無効
	private final String INVALID = "0";
	// 空白
	private final String BLANK = "9";
	// UPS NICカード
	private final String TYPE_CODE_UPS_NWCARD = "1";
	// 仮想マシン
	private final String TYPE_CODE_VIRTUAL_MACHINE = "2";
	// 電源制御ソフト
	private final String TYPE_CODE_MANAGING_SOFTWARE = "3";
	// スクリプト
	private final String TYPE_CODE_SCRIPT = "6";
	// HA 無効
	private final String TYPE_CODE_HA_INVALID = "7";
	// DRS 無効
	private final String TYPE_CODE_DRS_INVALID = "8";
	// 非同期DR サスペンド
	private final String TYPE_CODE_ASYNC_DR_SUSPEND = "9";
	// HA 有効
	private final String TYPE_CODE_HA_VALID = "10";
	// DRS 有効
	private final String TYPE_CODE_DRS_VALID = "11";
	// 非同期DR 再開
	private final String TYPE_CODE_ASYNC_DR_RESTART = "12";
	// Nutanix Files ストップ
	private final String TYPE_CODE_NUTANIX_FILES_STOP = "13";
	// Nutanix Files スタートアップ
	private final String TYPE_CODE_NUTANIX_FILES_STARTUP = "14";

	// 制御ソフト定義
	// Prism
	private final String SOFT_TYPE_CODE_PRISM = "1";
	// CVM
	private final String SOFT_TYPE_CODE_CVM = "2";
	// vCSA
	private final String SOFT_TYPE_CODE_VCSA = "3";
	// ESXi
	private final String SOFT_TYPE_CODE_ESXI = "4";
	// AHV
	private final String SOFT_TYPE_CODE_AHV = "5";

	// ステータス定義
	// 正常/on
	private final String STATUS_CODE_SUCCESS = "1";
	// 未知/off
	private final String STATUS_CODE_UNKNOWN = "2";
	// 異常
	private final String STATUS_CODE_ABNORMAL = "4";

	// 正常
	private final String HTTP_STATUS_SUCCESS = "2";

	// 対象装置名
	private final String TARGET_NAME_PRISM = "Prism";
	private final String TARGET_NAME_CVM = "CVM";
	private final String TARGET_NAME_VCSA = "vCSA";
	private final String TARGET_NAME_AHV = "AHV ";
	private final String TARGET_NAME_ESXI = "ESXi ";

	//構成コード
	private final String CONSTITUTION_CODE_NUTANIX_AHV = "1";
	private final String CONSTITUTION_CODE_NUTANIX_ESXI = "2";
	private final String CONSTITUTION_CODE_VMWARE_ESXI = "3";

	/** セッション名(ネットワークカード) **/
	private final String SESSION_NWCARD = "nwcard";
	/** セッション名(UPS) **/
	private final String SESSION_UPS = "ups";
	/** セッション名(電源制御ソフト) **/
	private final String SESSION_MANAGEMENT = "basicSettingManagement";
	/** セッション名(新しい仮想マシン) **/
	private final String SESSION_NEW_VIRTUAL_MACHINE = "basicSettingNewVirtualMachine";
	/** セッション名(シャットダウン優先順位) **/
	private final String SESSION_PRIORITY_SHUTDOWN = "basicSettingPriorityShutdown";
	/** セッション名(スタートアップ優先順位) **/
	private final String SESSION_PRIORITY_STARTUP = "basicSettingPriorityStartup";
	/** セッション名(vCSA情報) **/
	private final String SESSION_VCSA_INFO = "basicSettingVcsaInfo";

	/** 停止結果初期値 **/
	private final String STOP_RESULT_DEFAULT = "1";
	/** 停止時間初期値 **/
	private final String STOP_TIME_DEFAULT = "5";
	/** タイムアウト時間初期値 **/
	private final String STOP_TIMEOUT_PERIOD_DEFAULT = "10";
	/** 起動順番初期値 **/
	private final String ORDER_DEFAULT = "999";
	/** vCSAシャットダウン優先順位順番 **/
	private final String ORDER_VCSA = "1000";
	/** 起動結果初期値 **/
	private final String START_RESULT_DEFAULT = "1";
	/** 開始時間初期値 **/
	private final String START_TIME_DEFAULT = "2";
	/** 優先順位登録状況フラグ（未登録：0） **/
	private final String PRIORITY_SET_FLAG_NOTSET = "0";
	/** 優先順位登録状況フラグ（登録済：1） **/
	private final String PRIORITY_SET_FLAG_SET = "1";
	/** ユーザスクリプトID先頭 **/
	private final String USER_SCRIPT_ID_HEAD = "U";
	
	/** 優先順位設定済フラグ **/
	private final String PRIORITYSET_FLAG_CONFIGURED = "1";
	
	/** Prism未定義時の接続ポート値 **/
	private final String PRISM_HTTPS_PORT_DEFAULT = "9440";
	/** VCSA未定義時の接続ポート値 **/
	private final String VCSA_HTTPS_PORT_DEFAULT = "443";
	/** SSH未定義時の接続ポート値 **/
	private final String SSH_PORT_DEFAULT = "22";


	// メッセージID
	/** 権限チェックエラー（AUTHORITY_ERROR）**/
	private final String MESSAGE_AUTHORITY_LOGOUT_ERROR = "200004";
	/** シャットダウン処理中のログアウトエラー(RUNNING_ERROR) **/
	private final String MESSAGE_RUNNING_LOGOUT_ERROR = "200005";
	/** 権限不足エラー(AUTHORITY_ERROR・基本設定画面) **/
	private final String MESSAGE_AUTHORITY_ERROR_BASIC_SETTING = "200006";
	/** シャットダウン処理中のログアウトエラー(RUNNING_ERROR・基本設定画面) **/
	private final String MESSAGE_RUNNING_ERROR_BASIC_SETTING = "200007";
	/** ネットワークカード(NICカード)接続できないエラー(NWCARD_CONNECT_ERROR) **/
	private final String MESSAGE_NETWORK_CARD_CONNECT_ERROR = "200201";
	/** ネットワークカード(NICカード)状態取得エラー(NWCARD_STATUS_ERROR) **/
	private final String MESSAGE_NETWORK_CARD_STATUS_ERROR = "200202";
	/** ネットワークカード(NICカード)無しエラー(NWCARD_NONE_ERROR・基本設定) **/
	private final String MESSAGE_NETWORK_CARD_NONE_ERROR = "200203";
	/** ネットワークカード(NICカード)重複エラー(NWCARD_DUPLICATE_ERROR) **/
	private final String MESSAGE_NETWORK_CARD_DUPLICATE_ERROR = "200204";
	/** vm情報取得エラー(GET_VM_ERROR・基本設定) **/
	private final String MESSAGE_GET_VM_ERROR = "200207";
	/** 存在するvCSAを削除するとエラー(VCSA_DUPLICATE_ERROR・基本設定) **/
	private final String MESSAGE_VCSA = "200403";
	/** 整合性エラー(UNIFY_CHECK・基本設定) **/
	private final String MESSAGE_NETWORK_CARD_UNIFY_CHECK = "200903";
	/** 電源制御ソフト接続エラー(MANAGING_SOFTWARE_CONNECT_ERROR) **/
	private final String MESSAGE_MANAGING_SOFTWARE_CONNECT_ERROR = "201001";
	/** 電源制御ソフト存在しないエラー(MANAGING_SOFTWARE_NONE_ERROR・基本設定画面) **/
	private final String MESSAGE_MANAGING_SOFTWARE_NONE_ERROR = "201003";
	/** 管理ソフト設定登録エラー(REGISTER_MANAGEMENT_SOFT_SETTING_ERROR・基本設定画面) **/
	private final String MESSAGE_REGISTER_MANAGEMENT_SOFT_SETTING_ERROR = "200205";
	/** NICカード状態確認エラー(NWCARD_STATUS_CHECK_ERROR) **/
	private final String MESSAGE_NETWORK_CARD_STATUS_CHECK_ERROR = "200206";
	
	/** イベント(BA203016:設定パターンを○○として設定ウィザードを完了しました。)**/
	private final String EVENTLOG_SETTING_WIZARD_COMPLETE = "BA203016";
	

	/**
	 * コンストラクタ
	 */
	public BasicSettingController() {
		super(BasicSettingController.class);
	}

	/**
	 * 基本設定チェック画面
	 *
	 * @param screenId 遷移元画面ID
	 * @param principal 認証情報
	 * @param redirectAttributes redirect属性値
	 */
	@GetMapping(value = "/basicsetting/check")
	public String basicSettingCheck(
			@RequestParam(defaultValue = "") String screenId,
			Principal principal,
			RedirectAttributes redirectAttributes) throws Exception {

		final String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		String errorMessage = null;

		// 「ログインユーザー」からユーザーを取得する
		Authentication auth = (Authentication) principal;
		AccountDto userDetails = (AccountDto) auth.getPrincipal();
		String loginUser = userDetails.getUsername();

		// 基本設定権限エラー判定：現在のステータスが以下以外の時、ログアウト
		if (LoginUserService.checkAuthorityUser(loginUser)) {
			errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR_BASIC_SETTING, new String[1],
					Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			switch (screenId) {
			case SCREEN_ID_NODE_LIST:
				return "redirect:/nodelist";
			case SCREEN_ID_PRIORITY_SHUTDOWN:
				return "redirect:/priority/shutdown";
			case SCREEN_ID_PRIORITY_STARTUP:
				return "redirect:/priority/startup";
			case SCREEN_ID_GROUP_MAKE:
				return "redirect:/group/make";
			case SCREEN_ID_GROUP_LIST:
				return "redirect:/group/list";
			case SCREEN_ID_GROUP_DETAILS:
				return "redirect:/group/list";
			case SCREEN_ID_UPS_SETTING:
				return "redirect:/ups";
			case SCREEN_ID_MANAGEMENT_SETTING:
				return "redirect:/management";
			case SCREEN_ID_SCRIPT:
				return "redirect:/script";
			case SCREEN_ID_LOG:
				return "redirect:/log";
			case SCREEN_ID_USER:
				return "redirect:/user";
			case SCREEN_ID_SYSTEM:
				return "redirect:/system";
			default:
				break;
			}

			errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_LOGOUT_ERROR, new String[1], Locale.JAPAN);

			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			return "redirect:/logout";
		}

		// 稼働エラー判定
		if (SharedInfo.isRunning()) {
			errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR_BASIC_SETTING,
					new String[] { SharedInfo.getStopStartStatus().getText() }, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			switch (screenId) {
			case SCREEN_ID_NODE_LIST:
				return "redirect:/nodelist";
			case SCREEN_ID_PRIORITY_SHUTDOWN:
				return "redirect:/priority/shutdown";
			case SCREEN_ID_PRIORITY_STARTUP:
				return "redirect:/priority/startup";
			case SCREEN_ID_GROUP_MAKE:
				return "redirect:/group/make";
			case SCREEN_ID_GROUP_LIST:
				return "redirect:/group/list";
			case SCREEN_ID_GROUP_DETAILS:
				return "redirect:/group/list";
			case SCREEN_ID_UPS_SETTING:
				return "redirect:/ups";
			case SCREEN_ID_MANAGEMENT_SETTING:
				return "redirect:/management";
			case SCREEN_ID_SCRIPT:
				return "redirect:/script";
			case SCREEN_ID_LOG:
				return "redirect:/log";
			case SCREEN_ID_USER:
				return "redirect:/user";
			case SCREEN_ID_SYSTEM:
				return "redirect:/system";
			default:
				break;
			}

			errorMessage = 
					_messageSource.getMessage(MESSAGE_RUNNING_LOGOUT_ERROR, 
							new String[] { 
							SharedInfo.getStopStartStatus().getText() }, 
							Locale.JAPAN);

			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			return "redirect:/logout";
		}

		systemLogger.debug(methodName, "end");
		return "redirect:/basicsetting/start";
	}

	/**
	 * 基本設定画面（ネットワークカード）初期表示
	 *
	 * @param model モデル
	 */
	@GetMapping(value = "/basicsetting/start")
	public String basicSettingStart(Model model) throws Exception {
		final String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		String errorMessage = null;

		// セッション削除
		session.removeAttribute(SESSION_NWCARD);
		session.removeAttribute(SESSION_UPS);
		session.removeAttribute(SESSION_MANAGEMENT);
		session.removeAttribute(SESSION_NEW_VIRTUAL_MACHINE);
		session.removeAttribute(SESSION_PRIORITY_SHUTDOWN);
		session.removeAttribute(SESSION_PRIORITY_STARTUP);
		session.removeAttribute(SESSION_VCSA_INFO);

		// ネットワークカードcsvから接続先を読み込み
		List<NodeInfoEntity> nodeInfoList = new ArrayList<>();
		nodeInfoList = csvUtilService.getNodeInfoByType(TYPE_CODE_UPS_NWCARD);

		// ネットワークカードの状態取得と接続確認
		try {
			nodeInfoList = nwCardStatusService.getNwCardStatusAndCheckConnectable(nodeInfoList);
		} catch (Exception e) {
			errorMessage = _messageSource.getMessage(MESSAGE_NETWORK_CARD_STATUS_CHECK_ERROR, new String[1],
					Locale.JAPAN);
		}

		// 平文をnwcardリストに転記
		List<BasicSettingNetworkCardRow> networkCardList = new ArrayList<>();

		for (NodeInfoEntity nwcardEntity : nodeInfoList) {

			BasicSettingNetworkCardRow networkCardRow = new BasicSettingNetworkCardRow();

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

		Collections.sort(networkCardList, new Comparator<BasicSettingNetworkCardRow>() {
			@Override
			public int compare(BasicSettingNetworkCardRow t1, BasicSettingNetworkCardRow t2) {
				return t1.getIpAddress().compareTo(t2.getIpAddress());
			}
		});

		session.setAttribute(SESSION_NWCARD, networkCardList);

		// ネットワークカードの情報
		BasicSettingForm basicSettingForm = new BasicSettingForm();
		basicSettingForm.setNetworkCardList(networkCardList);
		// 一覧表示
		model.addAttribute("basicSettingForm", basicSettingForm);

		model.addAttribute("errorMessage", errorMessage);

		// 共通画面情報申し送り
		setModelCommonInfo(model);

		systemLogger.debug(methodName, "end");
		return "basicsetting_nwcard";
	}

	/**
	 * 基本設定画面（ネットワークカード）表示
	 *
	 * @param model モデル
	 * @param message メッセージ
	 * @param errorMessage エラーメッセージ
	 */
	@SuppressWarnings("unchecked")
	@GetMapping(value = "/basicsetting/nwcard")
	public String basicSettingNwcard(Model model, @ModelAttribute("message") String message,
			@ModelAttribute("errorMessage") String errorMessage) throws Exception {

		final String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// ネットワークカード情報取得（セッション情報）
		List<BasicSettingNetworkCardRow> networkCardList = new ArrayList<>();
		networkCardList = (ArrayList<BasicSettingNetworkCardRow>) session.getAttribute(SESSION_NWCARD);
		List<NodeInfoEntity> nodeInfoList = new ArrayList<>();
		for (BasicSettingNetworkCardRow networkCardRow : networkCardList) {

			NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();

			nodeInfoEntity.setHostName(networkCardRow.getHostName());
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

		// ネットワークカードの状態取得と接続確認
		try {
			nodeInfoList = nwCardStatusService.getNwCardStatusAndCheckConnectable(nodeInfoList);
		} catch (Exception e) {
			errorMessage = _messageSource.getMessage(MESSAGE_NETWORK_CARD_STATUS_CHECK_ERROR, new String[1],
					Locale.JAPAN);
		}

		// 空にして再度入力
		networkCardList = new ArrayList<>();

		for (NodeInfoEntity nwcardEntity : nodeInfoList) {

			BasicSettingNetworkCardRow networkCardRow = new BasicSettingNetworkCardRow();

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

		Collections.sort(networkCardList, new Comparator<BasicSettingNetworkCardRow>() {
			@Override
			public int compare(BasicSettingNetworkCardRow t1, BasicSettingNetworkCardRow t2) {
				return t1.getIpAddress().compareTo(t2.getIpAddress());
			}
		});
		
		// ネットワークカードセッションの再登録
		session.removeAttribute(SESSION_NWCARD);
		session.setAttribute(SESSION_NWCARD, networkCardList);

		// ネットワークカードの情報
		BasicSettingForm basicSettingForm = new BasicSettingForm();
		basicSettingForm.setNetworkCardList(networkCardList);
		// 一覧表示
		model.addAttribute("basicSettingForm", basicSettingForm);

		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);

		// 共通画面情報申し送り
		setModelCommonInfo(model);

		systemLogger.debug(methodName, "end");
		return "basicsetting_nwcard";
	}

}
