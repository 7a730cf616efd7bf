/*
 * Runs the basic-settings wizard as a chain of Spring MVC handlers: network cards, UPS behaviour,
 * management software for one of three constitutions, shutdown order, startup order, a
 * confirmation page and a finish page. Each step keeps its result in an HttpSession attribute
 * ("nwcard", "ups", "basicSettingManagement", "basicSettingNewVirtualMachine",
 * "basicSettingPriorityShutdown", "basicSettingPriorityStartup", "basicSettingVcsaInfo"). "Next"
 * handlers write their attribute and redirect onward. "Back" handlers remove it and send the user
 * to the previous step's return route, which rebuilds that page from what is still stored.
 * Existing values are read through csvUtilService, and the SSH, card-status, Prism and vCSA
 * services test connections before a step is accepted. The confirm/done handler writes the result:
 * it replaces card, management-software and physical-server nodes, merges the posted orders into
 * the priority records, updates system and card settings, and restarts the card daemon.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpSession;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.AccountDto;
import jp.co.ixdadex.oss.ups.va.dto.NodeInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.NwCardSettingDto;
import jp.co.ixdadex.oss.ups.va.dto.VcsaInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.VcsaSessionRestApiDto;
import jp.co.ixdadex.oss.ups.va.entity.GroupInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.ScriptInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingForm;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingManagementRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingManagementServerRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingNetworkCardRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingPriorityShutdownRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingPriorityStartupRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingScriptRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingUpsRow;
import jp.co.ixdadex.oss.ups.va.service.BasicSettingService;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import jp.co.ixdadex.oss.ups.va.service.LoginUserService;
import jp.co.ixdadex.oss.ups.va.service.NutanixService;
import jp.co.ixdadex.oss.ups.va.service.NwCardStatusService;
import jp.co.ixdadex.oss.ups.va.service.NwCardUtilsService;
import jp.co.ixdadex.oss.ups.va.service.SshService;
import jp.co.ixdadex.oss.ups.va.service.VmWareService;
import jp.co.ixdadex.oss.ups.va.util.NetworkUtils;
import jp.co.ixdadex.oss.ups.va.util.UtilityTools;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.support.SessionStatus;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * One controller instance serves every user, so per-user wizard data lives in the injected session
 * rather than in fields. The final fields below are fixed codes and keys, and the handlers mostly
 * repeat their values as literals. A change to a code or session key therefore has to be made both
 * in the constant and in every literal use further down.
 */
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
	/**
	 * Labels like these are passed as the placeholder argument of message 201001 to name the
	 * system whose connection failed. The handlers pass the same strings "Prism", "CVM" and "vCSA"
	 * as literals.
	 */
	private final String TARGET_NAME_CVM = "CVM";
	private final String TARGET_NAME_VCSA = "vCSA";
	/**
	 * Ends in a space because per-server labels are built by appending a 1-based index, giving
	 * "AHV 1", "AHV 2" and so on. confirm/done also writes "AHV " unchanged as the host name of
	 * every AHV node it stores.
	 */
	private final String TARGET_NAME_AHV = "AHV ";
	/**
	 * Same trailing-space pattern for ESXi hosts: the nutanixesxi and vmwareesxi next handlers
	 * build "ESXi 3" for the third row, and confirm/done stores "ESXi " as each ESXi node's host
	 * name.
	 */
	private final String TARGET_NAME_ESXI = "ESXi ";

	//構成コード
	private final String CONSTITUTION_CODE_NUTANIX_AHV = "1";
	/**
	 * Code "1" is set by the nutanixahv handler, "2" by nutanixesxi and "3" by vmwareesxi. The
	 * priority screens switch on this code to decide which HA, DRS, AsyncDR and Files steps to
	 * offer. confirm/done switches on it to decide which management nodes to write and where
	 * physical servers come from.
	 */
	private final String CONSTITUTION_CODE_NUTANIX_ESXI = "2";
	/**
	 * With code "3" no Prism or CVM is involved: its handler checks only the vCSA, and
	 * confirm/done writes one vCSA node plus one node per ESXi row.
	 */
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
		// Passes this class to BaseController. systemLogger, eventLogger, the two message sources
		// and csvUtilService, all used below, are not declared in this class, so they come from
		// that base class.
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

		// Takes the enclosing method's name from an anonymous class, so the start and end debug
		// lines carry it without a hard-coded string. The handlers below repeat this idiom.
		final String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		String errorMessage = null;

		// 「ログインユーザー」からユーザーを取得する
		Authentication auth = (Authentication) principal;
		// Assumes an authenticated request whose principal is an Authentication carrying an
		// AccountDto. Any other principal type makes these casts throw ClassCastException before
		// any check runs.
		AccountDto userDetails = (AccountDto) auth.getPrincipal();
		String loginUser = userDetails.getUsername();

		// 基本設定権限エラー判定：現在のステータスが以下以外の時、ログアウト
		if (LoginUserService.checkAuthorityUser(loginUser)) {
			// A true result from checkAuthorityUser is treated as the failure case. new String[1]
			// supplies a one-element array holding null as the message arguments.
			errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR_BASIC_SETTING, new String[1],
					Locale.JAPAN);
			// A flash attribute survives exactly one redirect, so the message reaches the redirect
			// target once and is not shown again on a later reload.
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			// Sends the user back to the screen whose ID arrived as screenId; for example "2009"
			// redirects to /ups. The group-details ID "2008" also goes to /group/list. An empty or
			// unknown ID (the parameter defaults to "") falls out of the switch into the logout
			// branch below.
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

			// Reached only when screenId matched no screen. The user is logged out with the
			// general authority message instead of the basic-settings one, replacing the flash set
			// above.
			errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_LOGOUT_ERROR, new String[1], Locale.JAPAN);

			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			return "redirect:/logout";
		}

		// 稼働エラー判定
		if (SharedInfo.isRunning()) {
			// While a stop or start run is in progress the wizard is refused. The current status
			// text from SharedInfo fills the message placeholder so the user sees which run is
			// active.
			errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR_BASIC_SETTING,
					new String[] { SharedInfo.getStopStartStatus().getText() }, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			// Same screen mapping as the authority branch. Keep the two switches in step when a
			// screen ID is added or a route changes.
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

			// Unknown origin while running: log out with the running-state logout message, again
			// filled with the current status text.
			errorMessage = 
					_messageSource.getMessage(MESSAGE_RUNNING_LOGOUT_ERROR, 
							new String[] { 
							SharedInfo.getStopStartStatus().getText() }, 
							Locale.JAPAN);

			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			return "redirect:/logout";
		}

		systemLogger.debug(methodName, "end");
		// Both checks passed. The wizard begins at the start handler, which clears any leftover
		// wizard data before loading the cards.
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
		// Together with the nwcard removal, drops every attribute the wizard uses, so a new run
		// cannot pick up values from an abandoned one. The same keys are cleared by confirm/done
		// on failure and by the finish page.
		session.removeAttribute(SESSION_UPS);
		session.removeAttribute(SESSION_MANAGEMENT);
		session.removeAttribute(SESSION_NEW_VIRTUAL_MACHINE);
		session.removeAttribute(SESSION_PRIORITY_SHUTDOWN);
		session.removeAttribute(SESSION_PRIORITY_STARTUP);
		session.removeAttribute(SESSION_VCSA_INFO);

		// ネットワークカードcsvから接続先を読み込み
		List<NodeInfoEntity> nodeInfoList = new ArrayList<>();
		// Loads the registered network cards (type code "1") from the CSV store. The empty list
		// created beforehand is only a placeholder that this call replaces.
		nodeInfoList = csvUtilService.getNodeInfoByType(TYPE_CODE_UPS_NWCARD);

		// ネットワークカードの状態取得と接続確認
		try {
			// Refreshes status and reachability of each card. If the check throws, nodeInfoList
			// keeps the CSV entries with their stored status, and the page shows the status-check
			// error 200206 instead of failing.
			nodeInfoList = nwCardStatusService.getNwCardStatusAndCheckConnectable(nodeInfoList);
		} catch (Exception e) {
			errorMessage = _messageSource.getMessage(MESSAGE_NETWORK_CARD_STATUS_CHECK_ERROR, new String[1],
					Locale.JAPAN);
		}

		// 平文をnwcardリストに転記
		List<BasicSettingNetworkCardRow> networkCardList = new ArrayList<>();

		// Converts entities to screen rows and decrypts user ID and password, so the session holds
		// plain text. Every handler that passes cards to a service encrypts them again first.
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

		// This list is the wizard's card state. The nwcard, insert, delete, ipaddress, UPS and
		// confirm handlers all read the "nwcard" attribute, so it must be set before any of them
		// runs.
		session.setAttribute(SESSION_NWCARD, networkCardList);

		// ネットワークカードの情報
		BasicSettingForm basicSettingForm = new BasicSettingForm();
		basicSettingForm.setNetworkCardList(networkCardList);
		// 一覧表示
		model.addAttribute("basicSettingForm", basicSettingForm);

		// errorMessage is still null here unless the status check failed.
		model.addAttribute("errorMessage", errorMessage);

		// 共通画面情報申し送り
		setModelCommonInfo(model);

		systemLogger.debug(methodName, "end");
		// Renders the card step with the freshly checked list.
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
		// Requires the "nwcard" attribute stored by the start handler. Without it the loop below
		// throws NullPointerException on the null list.
		networkCardList = (ArrayList<BasicSettingNetworkCardRow>) session.getAttribute(SESSION_NWCARD);
		List<NodeInfoEntity> nodeInfoList = new ArrayList<>();
		for (BasicSettingNetworkCardRow networkCardRow : networkCardList) {

			NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();

			nodeInfoEntity.setHostName(networkCardRow.getHostName());
			nodeInfoEntity.setNodeId(networkCardRow.getNodeId());
			nodeInfoEntity.setIpAddress(networkCardRow.getIpAddress());
			nodeInfoEntity.setStatusCode(networkCardRow.getStatusCode());
			// Re-encrypts the session's plain-text credentials so the status service receives
			// entities in the same encrypted form that the CSV entries have in the start handler.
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
			// Re-runs the check on every display, so statuses are current after an insert or
			// delete. On failure the flashed error passed in is replaced by 200206 and the
			// unchecked entities are shown.
			nodeInfoList = nwCardStatusService.getNwCardStatusAndCheckConnectable(nodeInfoList);
		} catch (Exception e) {
			errorMessage = _messageSource.getMessage(MESSAGE_NETWORK_CARD_STATUS_CHECK_ERROR, new String[1],
					Locale.JAPAN);
		}

		// 空にして再度入力
		networkCardList = new ArrayList<>();

		// Rebuilds the rows from the checked entities and decrypts again, so the session list
		// reflects what the status check returned.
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

		// Same string ordering of IP addresses as in the start handler.
		Collections.sort(networkCardList, new Comparator<BasicSettingNetworkCardRow>() {
			@Override
			public int compare(BasicSettingNetworkCardRow t1, BasicSettingNetworkCardRow t2) {
				return t1.getIpAddress().compareTo(t2.getIpAddress());
			}
		});
		
		// ネットワークカードセッションの再登録
		session.removeAttribute(SESSION_NWCARD);
		// Replaces the session list with the rebuilt one. Later steps read this new list, not the
		// one fetched at the start of this method.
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
		// searchNwCard discovers card addresses. A failure is only logged at debug level and
		// leaves the list empty, so the endpoint reports that nothing new was found.
		try {
			/* ネットワークカードのIPアドレスを取得する */
			networkCardIpAddressList = nwCardUtilsService.searchNwCard();
		} catch (Exception e) {
			systemLogger.debug(methodName,
					"nwCardUtilsService.searchNwCard()で例外:" + e.toString());
		}

		/* ネットワークカードセッション情報 */
		List<BasicSettingNetworkCardRow> networkCardList = new ArrayList<BasicSettingNetworkCardRow>();
		// Uses the literal "nwcard", the same key as SESSION_NWCARD. The attribute must already
		// exist, or the inner loop throws on the null list.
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
			// An empty result becomes null, so the caller gets no list at all rather than an empty
			// one. Callers must treat that as "no unregistered cards".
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
			// Spring's StringUtils.isEmpty(Object) is true only for null or the empty string, so
			// for a list this is a null check. The fresh list reaches the session only through the
			// setAttribute at the end.
			networkCardList = new ArrayList<BasicSettingNetworkCardRow>();
		}

		/* 既に登録ボタンで登録されているか確認する */
		for (BasicSettingNetworkCardRow networkCardRow : networkCardList) {
			/* 既にセッション情報に登録されているデータか確認する */
			if (row.getIpAddress().equals(networkCardRow.getIpAddress())) {
				/* エラーメッセージを設定しネットワークカードリスト画面に遷移する */
				errorMessage = _messageSource.getMessage("200204",
						new String[1], Locale.JAPAN);
				// Rejects an address already in the session list with the duplicate error 200204
				// and returns to the card screen without contacting the card.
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
		// Builds a one-element list because the status service takes and returns lists. The posted
		// plain-text credentials are encrypted to match the other entities.
		nodeInfoEntity.setIpAddress(row.getIpAddress());
		nodeInfoEntity.setStatusCode(row.getStatusCode());
		nodeInfoEntity.setUserId(CipherService.encrypt(row.getUserId()));
		nodeInfoEntity.setPassword(CipherService.encrypt(row.getPassword()));
		nodeInfoEntity.setCommunity(row.getCommunity());
		nodeInfoEntity.setSnmpPort(row.getSnmpPort());
		nodeInfoEntity.setHttpPortType(row.getHttpPortType());
		nodeInfoEntity.setHttpPort(row.getHttpPort());
		nodeInfoList.add(nodeInfoEntity);

		// A thrown check is reported as the connect error 200201, and nothing is added to the
		// session list.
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
			// The first element of the returned list is taken as the checked card. A returned
			// status of "2" is rejected with the same connect error as a thrown check, so a card
			// reported with that status is not added.
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			/* 処理終了ログ出力 */
			systemLogger.debug(methodName, "end");

			return "redirect:/basicsetting/nwcard";
		}

		/* 新たに追加するインスタンス作成 */
		BasicSettingNetworkCardRow networkCardRow = new BasicSettingNetworkCardRow();

		/* 値を設定する */
		networkCardRow.setHostName(nodeInfoEntity.getHostName());
		// The new row takes its host name from the check result rather than from the form, so the
		// name shown is whatever the status service returned.
		networkCardRow.setIpAddress(nodeInfoEntity.getIpAddress());
		networkCardRow.setStatusCode(nodeInfoEntity.getStatusCode());
		networkCardRow.setUserId(CipherService.decrypt(nodeInfoEntity.getUserId()));
		networkCardRow.setPassword(CipherService.decrypt(nodeInfoEntity.getPassword()));
		networkCardRow.setCommunity(nodeInfoEntity.getCommunity());
		networkCardRow.setSnmpPort(nodeInfoEntity.getSnmpPort());
		networkCardRow.setHttpPortType(nodeInfoEntity.getHttpPortType());
		networkCardRow.setHttpPort(nodeInfoEntity.getHttpPort());

		// Appends at the end. Ordering by address is restored the next time the card screen is
		// displayed, because that handler sorts the list again.
		networkCardList.add(networkCardRow);

		/* ネットワークカードセッション情報を設定する */
		session.removeAttribute("nwcard");
		session.setAttribute("nwcard", networkCardList);

		/* 処理終了ログ出力 */
		systemLogger.debug(methodName, "end");

		// Post/redirect/get: the card screen re-runs the status check and redisplays the updated
		// list.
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
		// Assumes the "nwcard" attribute exists; a null list makes size() throw.
		networkCardList = (ArrayList<BasicSettingNetworkCardRow>) session.getAttribute("nwcard");

		/* ネットワークカードのセッション情報分繰り返す */
		for (int i = 0; i < networkCardList.size(); i++) {
			BasicSettingNetworkCardRow networkCardRow = networkCardList.get(i);
			/* 既にセッション情報に登録されているデータか確認する */
			if (deleteIpAddress.equals(networkCardRow.getIpAddress())) {
				// Removes the first row whose address matches and stops. The break keeps the index
				// loop from continuing over a shifted list. An address not in the list leaves it
				// unchanged.
				networkCardList.remove(i);
				break;
			}
		}

		/* ネットワークカードセッション情報を設定する */
		session.removeAttribute("nwcard");
		// Writes the list back under the same key so the card screen reads the updated version.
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
		// Takes the card list from the posted form, not from the session, so what is checked and
		// stored is what the screen submitted.
		networkCardList = form.getNetworkCardList();

		/* ネットワークカードリスト未選択の場合 */
		if (StringUtils.isEmpty(networkCardList) || networkCardList.size() == 0) {
			/* エラーメッセージを設定しネットワークカードリスト画面に遷移する */
			errorMessage = _messageSource.getMessage("200203",
					new String[1], Locale.JAPAN);
			// A missing or empty posted list yields the no-card error 200203. The step cannot
			// continue without at least one card.
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			/* 処理終了ログ出力 */
			systemLogger.debug(methodName, "end");

			return "redirect:/basicsetting/nwcard";
		}

		/* NodeInfoEntityリスト */
		List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();

		// Encrypts each posted row's credentials to build entities for the status service, as the
		// other card handlers do.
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

		// A thrown check gives the card status-check error 200206 and keeps the user on the card
		// screen.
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
			// A single card with status "2" stops the whole step with the status error 200202. The
			// wizard moves on only when no card reports that status.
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

		// Starts a new list so the session receives the checked values (status, host name) rather
		// than the posted ones.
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
		// Replaces the session list. From here on the UPS, confirm and confirm/done handlers count
		// and store exactly these cards.
		session.setAttribute("nwcard", networkCardList);

		/* 処理終了ログ出力 */
		systemLogger.debug(methodName, "end");

		// Moves to the UPS step, which derives its counts from the list just stored.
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
		// Requires the card list stored by nwcard/next. Its size drives both the card count shown
		// and the stop count.
		networkCardList = (ArrayList<BasicSettingNetworkCardRow>) session.getAttribute("nwcard");
		/* ネットワークカード登録台数 */
		int connections = networkCardList.size();
		/* 二重化の場合 */
		boolean redundantFlag = false;
		/* 停止可能サーバの台数 */
		int stops = 0;

		// Set unconditionally, so this handler passes true to the view.
		redundantFlag = true;

		/* ネットワークカードの台数が1台又は2台の場合は全台を停止可能とする */
		if (connections == 1 || connections == 2) {
			// Stop count: with one or two cards, all of them; with more, one fewer. For example
			// 1→1, 2→2, 3→2, 5→4. ups/next applies the same rule when it stores the stop
			// condition.
			stops = connections;
		} else {
			stops = connections - 1;
		}

		/* NodeInfoEntityリスト */
		List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();

		// Builds entities for getNwCardSetting with encrypted credentials, as in the card
		// handlers.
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
		// Reads each card's current settings. Only the shutdown status is used here, to preset the
		// action on the UPS form.
		nwCardSettingInfo = nwCardUtilsService.getNwCardSetting(nodeInfoList);

		// Holds the merged action. It stays null until some card reports a shutdown status, and
		// the null-Optional check below skips cards without one.
		String action = null;
		String softwareStandbyTime = null;

		/* 各ネットワークカードの停止動作設定を比較する */
		for (NwCardSettingDto nwCardSettingDto : nwCardSettingInfo) {
			/* nullでない場合のみ判断 */
			if (!StringUtils.isEmpty(nwCardSettingDto.getShutdownStatus())) {
				/* 最初はそのまま設定画面に渡す */
				if (StringUtils.isEmpty(action)) {
					// Only the first card with a non-empty shutdown status sets action directly.
					// A later card with another value sets the 200903 message.
					action = String.valueOf(nwCardSettingDto.getShutdownStatus().get());
				} else {
					// A card whose status differs from the current merged value sets the
					// consistency message 200903, which replaces any message passed in by flash.
					if (!action.equals(String.valueOf(nwCardSettingDto.getShutdownStatus().get()))) {
						message = _messageSource.getMessage("200903",
								new String[1], Locale.JAPAN);
					}
					// Merge rule once action is set: "1" is kept, a "1" from any card wins, and
					// otherwise a "0" replaces a value that is neither. For example, statuses 2,
					// 0, 1 give "2", then "0", then "1", and raise message 200903.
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
			// Any merged value other than "1" or "0" is shown as "9" (the BLANK code). For
			// example, a merged "2" becomes "9".
			if (!("1".equals(action) || "0".equals(action))) {
				action = "9";
			}
		}

		// No card reported a status, so the form defaults to "1".
		if (StringUtils.isEmpty(action)) {
			/* 設定が取得できない場合は1とする */
			action = "1";
		}

		/* SystemInfoEntity */
		SystemInfoEntity systemInfo = new SystemInfoEntity();
		// The stored UPS standby time presets the software standby field of the form.
		systemInfo = csvUtilService.getSystemInfo();

		if (StringUtils.isEmpty(systemInfo.getUpsStandbyTime())) {
			// An empty stored value falls back to 60, the same value as SECOND_DEFAULT.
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

		// connections, stops and redundantFlag are separate model attributes, not form fields.
		// ups/next does not read them from the form and recomputes the stop condition from the
		// session card list.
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

    /**
     * Redisplays the UPS step when returning from the management step. The card counts and the
     * consistency message are recomputed as in the UPS handler. The form, however, is filled from
     * the "ups" attribute saved by ups/next, so the user's earlier choices are shown rather than
     * values derived from the cards.
     */
    @GetMapping("/basicsetting/ups/return")
    public String basicSettingUpsReturn(Model model, @ModelAttribute("message") String message, @ModelAttribute("errorMessage") String errorMessage) throws Exception {
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        //基本設定保存用セッションよりネットワークカード上位機器情報を取得
        List<BasicSettingNetworkCardRow> networkCardList = new ArrayList<BasicSettingNetworkCardRow>();
        // Requires the session card list. The management back handler leaves it in place and
        // removes only the management data.
        networkCardList = (ArrayList<BasicSettingNetworkCardRow>) session.getAttribute("nwcard");

        //ネットワークカード上位機器台数を取得
        int connections = networkCardList.size();

        //ネットワークカードの二重化が1台以上であればtrue(デフォルトはfalse)
        boolean redundantFlag = false;

        //UPS停止条件台数
        int stops = 0;

        //ネットワークカードの台数が1台以上の場合ネットワークカードの二重化制御が発生するよう変更
        redundantFlag = true;

        //UPS停止条件台数を設定によって変更
        if (connections == 1 || connections == 2) {
            // Same stop-count rule as the UPS handler: 1→1, 2→2, otherwise the count minus one.
            stops = connections;
        } else {
            stops = connections - 1;
        }

        //INI設定用のリストを用意
        List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();

        //ネットワークカード上位機器情報分繰り返し
        for (BasicSettingNetworkCardRow networkCardRow : networkCardList) {
            //INI設定用エンティティに値をセット
            NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();
            nodeInfoEntity.setNodeId(networkCardRow.getNodeId());
            nodeInfoEntity.setIpAddress(networkCardRow.getIpAddress());
            nodeInfoEntity.setStatusCode(networkCardRow.getStatusCode());

            //ユーザIDとパスワードを暗号化
            nodeInfoEntity.setUserId(CipherService.encrypt(networkCardRow.getUserId()));
            nodeInfoEntity.setPassword(CipherService.encrypt(networkCardRow.getPassword()));

            nodeInfoEntity.setCommunity(networkCardRow.getCommunity());
            nodeInfoEntity.setSnmpPort(networkCardRow.getSnmpPort());
            nodeInfoEntity.setHttpPortType(networkCardRow.getHttpPortType());
            nodeInfoEntity.setHttpPort(networkCardRow.getHttpPort());

            //INI設定用のリストに追加
            nodeInfoList.add(nodeInfoEntity);
        }

        //ネットワークカード設定情報を取得
        List<NwCardSettingDto> nwCardSettingInfo = new ArrayList<NwCardSettingDto>();
        // Card settings are read again so that differing shutdown statuses across cards can still
        // be reported.
        nwCardSettingInfo = nwCardUtilsService.getNwCardSetting(nodeInfoList);

        String action = null;

        //ネットワークカードの設定を取得
        for (NwCardSettingDto nwCardSettingInfoDto : nwCardSettingInfo) {

            //シャットダウン状態が取得できているか確認
            if (!StringUtils.isEmpty(nwCardSettingInfoDto.getShutdownStatus())) {

                //最初の状態はactionに保持し、2台目以降はメッセージを設定する
                if (StringUtils.isEmpty(action)) {
                    action = String.valueOf(nwCardSettingInfoDto.getShutdownStatus().get());
                } else {
                    // A later card that reports another value sets this message.
                    if (!action.equals(String.valueOf(nwCardSettingInfoDto.getShutdownStatus().get()))) {
                        // Differing card statuses set the consistency message 200903, as in the
                        // UPS handler.
                        message = _messageSource.getMessage("200903", new String[1], Locale.JAPAN);
                    }

                    //FORMに設定しているactionが1(シャットダウン処理を行う)でなければ
                    if (!"1".equals(action)) {

                        //ネットワークカードから取得した状態が1(シャットダウン処理を行う)
                        if ("1".equals(String.valueOf(nwCardSettingInfoDto.getShutdownStatus().get()))) {
                            action = String.valueOf(nwCardSettingInfoDto.getShutdownStatus().get());
                        } else {
                            //Formのactionが1でも0でもなく、ネットワークカードから取得した状態が0(シャットダウン処理を行わない)
                            if (!"1".equals(action) && !"0".equals(action)) {
                                if ("0".equals(String.valueOf(nwCardSettingInfoDto.getShutdownStatus().get()))) {
                                    action = String.valueOf(nwCardSettingInfoDto.getShutdownStatus().get());
                                }
                            }
                        }
                    }
                }
            }
        }

        //セッションよりUPS情報を取得
        BasicSettingUpsRow upsInfo = new BasicSettingUpsRow();
        // Requires the UPS row stored by ups/next. If it is missing, the form carries a null UPS
        // block.
        upsInfo = (BasicSettingUpsRow) session.getAttribute("ups");

        //Formに値をセット
        BasicSettingForm basicSettingForm = new BasicSettingForm();
        basicSettingForm.setUpsInfo(upsInfo);
        model.addAttribute("basicSettingForm", basicSettingForm);

        model.addAttribute("connections", connections);
        model.addAttribute("stops", stops);
        model.addAttribute("redundantFlag", redundantFlag);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        setModelCommonInfo(model); // モデル（共通情報）設定

        systemLogger.debug(methodName, "end");

        //画面遷移
        return "basicsetting_ups";
    }

    /**
     * Stores the posted UPS choices in the session, together with the card count and the stop
     * condition derived from it, then moves on to the management step.
     */
    @PostMapping("/basicsetting/ups/next")
    public String basicSettingUpsNext(BasicSettingForm form, RedirectAttributes redirectAttributes) throws Exception {
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        //FORMからUPS設定情報を取得
        BasicSettingUpsRow upsInfo = new BasicSettingUpsRow();
        // The posted UPS block carries the action and standby time the user chose. The count
        // fields are filled in below before it is stored.
        upsInfo = form.getUpsInfo();

        //基本設定保存用セッションよりネットワークカード上位機器情報を取得
        List<BasicSettingNetworkCardRow> networkCardList = new ArrayList<BasicSettingNetworkCardRow>();
        // Requires the session card list from nwcard/next.
        networkCardList = (ArrayList<BasicSettingNetworkCardRow>) session.getAttribute("nwcard");

        //ネットワークカード上位機器台数を取得
        int connections = networkCardList.size();

        //ネットワークカードの台数が1か2の場合停止条件台数は変更
        if (connections == 1 || connections == 2) {
            // Example: 2 cards store number "2" and stop condition "2"; 4 cards store "4" and "3".
            // confirm/done copies the stop condition into the system settings when it is
            // non-empty.
            upsInfo.setUpsNumber(String.valueOf(connections));
            upsInfo.setUpsStopCondition(String.valueOf(connections));
        } else {
            upsInfo.setUpsNumber(String.valueOf(connections));
            upsInfo.setUpsStopCondition(String.valueOf(connections - 1));
        }

        //基本設定保存用セッションよりUPS設定情報を削除
        session.removeAttribute("ups");

        //セッションにUPS設定情報を保存
        session.setAttribute("ups", upsInfo);

        systemLogger.debug(methodName, "end");

        //管理機器初期化画面へリダイレクト
        return "redirect:/basicsetting/management";
    }

    /**
     * Going back from the UPS step discards the stored UPS row and reopens the card screen, which
     * still uses the session card list.
     */
    @PostMapping("/basicsetting/ups/back")
    public String basicSettingUpsBack() throws Exception {
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        //基本設定保存用セッションよりUPS設定情報を削除
        session.removeAttribute("ups");

        systemLogger.debug(methodName, "end");

        //ネットワークカード初期化画面へリダイレクト
        return "redirect:/basicsetting/nwcard";
    }

    /**
     * Shows the management-software step. When no management row is in the session, it is
     * prefilled from the stored constitution code and the stored Prism, CVM and vCSA nodes.
     * Otherwise the session row from a previous attempt is shown as entered. Empty ports are then
     * given defaults.
     */
    @GetMapping("/basicsetting/management")
    public String basicSettingManagement(Model model, @ModelAttribute("message") String message, @ModelAttribute("errorMessage") String errorMessage) throws Exception {
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        //基本設定保存用セッションより管理機器情報を取得
        BasicSettingManagementRow managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");

        BasicSettingForm basicSettingForm = new BasicSettingForm();

        // StringUtils.isEmpty on an object is a null check, so this branch runs only when no
        // management row is stored, for example on the first visit or after management/back
        // removed it. Without a stored constitution code the new row gets constitution "0".
        if (StringUtils.isEmpty(managementInfo)) {
            //Formを生成
            managementInfo = new BasicSettingManagementRow();

            //システム情報エンティティを生成
            SystemInfoEntity systemInfo = new SystemInfoEntity();

            //システム情報を取得
            systemInfo = csvUtilService.getSystemInfo();

            //INI管理ソフト情報が存在するか
            if (!StringUtils.isEmpty(systemInfo.getConstitutionCode())) {
                //管理機器情報リストを生成
                List<NodeInfoEntity> managingSoftwareInfoList = new ArrayList<NodeInfoEntity>();
                //管理ソフト情報リストを取得
                managingSoftwareInfoList = csvUtilService.getNodeInfoByType("3");

                // These start as empty entities, so a kind of management software that is not
                // registered leaves its form fields null instead of failing.
                NodeInfoEntity prismInfo = new NodeInfoEntity();
                NodeInfoEntity cvmInfo = new NodeInfoEntity();
                NodeInfoEntity vcsaInfo = new NodeInfoEntity();

                // Picks entries by soft type code: "1" Prism, "2" CVM, "3" vCSA. If two entries
                // share a code, the later one wins, since the loop does not break.
                for (NodeInfoEntity nodeInfoEntity : managingSoftwareInfoList) {
                    if ("1".equals(nodeInfoEntity.getSoftTypeCode())) {
                        prismInfo = nodeInfoEntity;
                    }
                    if ("2".equals(nodeInfoEntity.getSoftTypeCode())) {
                        cvmInfo = nodeInfoEntity;
                    }
                    if ("3".equals(nodeInfoEntity.getSoftTypeCode())) {
                        vcsaInfo = nodeInfoEntity;
                    }
                }

                //管理ソフト情報をForm扱いの形式にする
                managementInfo.setConstitution(systemInfo.getConstitutionCode());
                managementInfo.setPrismIpAddress(prismInfo.getIpAddress());
                managementInfo.setPrismHttpsPort(prismInfo.getHttpPort());
                managementInfo.setPrismSshPort(prismInfo.getSshPort());
                // Stored credentials are decrypted for the form. confirm/done encrypts them again
                // when it writes the nodes.
                managementInfo.setPrismUserId(CipherService.decrypt(prismInfo.getUserId()));
                managementInfo.setPrismPassword(CipherService.decrypt(prismInfo.getPassword()));
                managementInfo.setPrismDescription(prismInfo.getDescription());
                managementInfo.setCvmIpAddress(cvmInfo.getIpAddress());
                managementInfo.setCvmSshPort(cvmInfo.getSshPort());
                managementInfo.setCvmUserId(CipherService.decrypt(cvmInfo.getUserId()));
                managementInfo.setCvmPassword(CipherService.decrypt(cvmInfo.getPassword()));
                managementInfo.setCvmDescription(cvmInfo.getDescription());
                managementInfo.setVcsaIpAddress(vcsaInfo.getIpAddress());
                managementInfo.setVcsaHttpsPort(vcsaInfo.getHttpPort());
                managementInfo.setVcsaUserId(CipherService.decrypt(vcsaInfo.getUserId()));
                managementInfo.setVcsaPassword(CipherService.decrypt(vcsaInfo.getPassword()));
                managementInfo.setVcsaDescription(vcsaInfo.getDescription());
            } else {
                //管理機器情報が保存されていない場合は構成を0とする
                managementInfo.setConstitution("0");
            }
        }

        //各種ポートがFormにセットされていない場合は既定値を設定
        if (StringUtils.isEmpty(managementInfo.getPrismHttpsPort())) {
            // Default ports fill only empty fields, for prefilled and session rows alike: Prism
            // HTTPS 9440, Prism and CVM SSH 22, vCSA HTTPS 443, the same values as the
            // *_PORT_DEFAULT constants.
            managementInfo.setPrismHttpsPort("9440");
        }
        if (StringUtils.isEmpty(managementInfo.getPrismSshPort())) {
            managementInfo.setPrismSshPort("22");
        }
        if (StringUtils.isEmpty(managementInfo.getCvmSshPort())) {
            managementInfo.setCvmSshPort("22");
        }
        if (StringUtils.isEmpty(managementInfo.getVcsaHttpsPort())) {
            managementInfo.setVcsaHttpsPort("443");
        }

        //セットしたFormをセット
        basicSettingForm.setManagementInfo(managementInfo);

        model.addAttribute("basicSettingForm", basicSettingForm);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        setModelCommonInfo(model); // モデル（共通情報）設定

        systemLogger.debug(methodName, "end");
        return "basicsetting_management";
    }

    /**
     * Validates an AHV setup and prepares its host list. Prism is tested by SSH and by its API,
     * CVM by SSH, and Prism's answer supplies the hosts. The first failing check redirects to the
     * management screen with message 201001 naming the system. On success the page lists every AHV
     * host reported with status "1", prefilled with credentials already stored for the same
     * address.
     */
    @PostMapping("/basicsetting/management/nutanixahv")
    public String basicSettingManagementNutanixAhv(Model model, @ModelAttribute("message") String message, @ModelAttribute("errorMessage") String errorMessage, BasicSettingForm form, RedirectAttributes redirectAttributes)
            throws Exception {
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();

        systemLogger.debug(methodName, "start");

        //FORMから管理機器情報を取得
        BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
        // Uses the posted management row. Its SSH port fields must hold integers, because
        // Integer.parseInt below throws NumberFormatException on an empty or non-numeric port.
        managementInfo = form.getManagementInfo();

        //構成コードに1を設定
        managementInfo.setConstitution("1");
        //基本設定保存用セッションにFORM情報を保持
        session.removeAttribute("basicSettingManagement");
        // Saved before any check so that, after a failed check, the management screen finds this
        // row in the session and shows the user's input instead of reloading from the CSV store.
        session.setAttribute("basicSettingManagement", managementInfo);

        //Prism接続確認
        boolean prismConnectFlag = sshService.isConnect(managementInfo.getPrismIpAddress(), managementInfo.getPrismUserId(), managementInfo.getPrismPassword(), Integer.parseInt(managementInfo.getPrismSshPort()));

        //接続チェック失敗
        if (!prismConnectFlag) {
            // SSH login to Prism failed; the placeholder names Prism.
            errorMessage = _messageSource.getMessage("201001", new String[] { "Prism" }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            systemLogger.debug(methodName, "end");

            return "redirect:/basicsetting/management";
        }

        //NodeInfoEntityを生成
        NodeInfoEntity nodeInfo = new NodeInfoEntity();
        //IPを設定
        nodeInfo.setIpAddress(managementInfo.getPrismIpAddress());
        //ポートを設定
        nodeInfo.setHttpPort(managementInfo.getPrismHttpsPort());

        // The API call receives the credentials as typed, unencrypted, unlike the node entities
        // that confirm/done writes to the CSV store.
        nodeInfo.setUserId(managementInfo.getPrismUserId());
        nodeInfo.setPassword(managementInfo.getPrismPassword());

        //管理ソフト情報の格納先
        NodeInfoDto nodeInfoDto = new NodeInfoDto();

        //Prism接続確認
        try {
            // Fetches management-software information from Prism, including the hosts. A thrown
            // call is reported like a refused connection.
            nodeInfoDto = nutanixService.getManageSoftInfo(nodeInfo);
        } catch (Exception e) {
            errorMessage = _messageSource.getMessage("201001", new String[] { "Prism" }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            systemLogger.debug(methodName, "end");
            return "redirect:/basicsetting/management";
        }
        // Only a 2xx HTTP status is accepted, judged by its first character: "200" passes, while
        // "401" or "500" redirect with the Prism error.
        if (!"2".equals(nodeInfoDto.getHttpStatus().substring(0, 1))) {
            errorMessage = _messageSource.getMessage("201001", new String[] { "Prism" }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            systemLogger.debug(methodName, "end");

            return "redirect:/basicsetting/management";
        }

        //CVM接続確認
        boolean cvmConnectFlag = sshService.isConnect(managementInfo.getCvmIpAddress(), managementInfo.getCvmUserId(), managementInfo.getCvmPassword(), Integer.parseInt(managementInfo.getCvmSshPort()));

        //接続チェック失敗
        if (!cvmConnectFlag) {
            // SSH to CVM failed. The Prism checks have already passed, so only CVM is named.
            errorMessage = _messageSource.getMessage("201001", new String[] { "CVM" }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            systemLogger.debug(methodName, "end");

            return "redirect:/basicsetting/management";
        }

        //管理ソフト情報リストを生成
        List<BasicSettingManagementServerRow> managementServerList = new ArrayList<BasicSettingManagementServerRow>();

        //AHVリスト分取得
        for (NodeInfoEntity nodeInfoEntity : nodeInfoDto.getNodeInfoEntityList()) {
            //AHVかつ生存
            if ("5".equals(nodeInfoEntity.getSoftTypeCode()) && "1".equals(nodeInfoEntity.getStatusCode())) {

                // One row per host with soft type "5" (AHV) and status "1". The SSH port defaults
                // to 22 until stored data replaces it.
                BasicSettingManagementServerRow managementServerRow = new BasicSettingManagementServerRow();

                managementServerRow.setIpAddress(nodeInfoEntity.getIpAddress());

                managementServerRow.setSshPort("22");

                //管理ソフト情報リストに情報格納
                managementServerList.add(managementServerRow);
            }
        }

        //管理機器情報リスト
        List<NodeInfoEntity> managementInfoList = new ArrayList<NodeInfoEntity>();
        //AHV情報リスト
        List<NodeInfoEntity> ahvInfoList = new ArrayList<NodeInfoEntity>();
        //インスタンス格納用
        NodeInfoEntity ahvInfoEntity;
        //管理機器情報リストのイテレータ
        Iterator<NodeInfoEntity> infoListIterator;

        //管理機器情報リスト取得
        managementInfoList = csvUtilService.getNodeInfoByType("3");

        // Collects the AHV entries (soft type "5") already stored among the management-software
        // nodes.
        infoListIterator = managementInfoList.iterator();

        while (infoListIterator.hasNext()) {
            ahvInfoEntity = infoListIterator.next();

            //管理ソフト種別※AHVか否か
            if ("5".equals(ahvInfoEntity.getSoftTypeCode())) {
                //AHV情報リストに格納
                ahvInfoList.add(ahvInfoEntity);
            }
        }

        //ahvInfolistからINI情報を抽出
        for (NodeInfoEntity ahvInfo : ahvInfoList) {
            // Copies stored port, decrypted credentials and description onto the discovered row
            // with the same address. Stored hosts that Prism no longer reports are dropped, and
            // new hosts keep port 22 and empty credentials for the user to fill in.
            for (int i = 0; i < managementServerList.size(); i++) {
                BasicSettingManagementServerRow managementServerRow = managementServerList.get(i);

                //IPが一致した場合
                if (ahvInfo.getIpAddress().equals(managementServerRow.getIpAddress())) {
                    //保存された値を行に設定
                    managementServerRow.setSshPort(ahvInfo.getSshPort());

                    managementServerRow.setUserId(CipherService.decrypt(ahvInfo.getUserId()));
                    managementServerRow.setPassword(CipherService.decrypt(ahvInfo.getPassword()));

                    managementServerRow.setDescription(ahvInfo.getDescription());
                }
            }
        }

        // Attaches the host list to the management row. ahv/next reads it back from the posted
        // form, not from the session.
        managementInfo.setManagementServerList(managementServerList);

        BasicSettingForm basicSettingForm = new BasicSettingForm();
        basicSettingForm.setManagementInfo(managementInfo);

        model.addAttribute("basicSettingForm", basicSettingForm);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        setModelCommonInfo(model); // モデル（共通情報）設定

        systemLogger.debug(methodName, "end");

        return "basicsetting_management_nutanixahv";
    }

    /**
     * Redisplays the AHV host page from the session row when the user comes back from the shutdown
     * step. That row was stored by ahv/next after every host passed its SSH check.
     */
    @GetMapping("/basicsetting/management/nutanixahv/return")
    public String basicSettingNutanixAhvReturn(Model model, @ModelAttribute("message") String message, @ModelAttribute("errorMessage") String errorMessage) throws Exception {
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        //基本設定保存用セッションより管理機器情報を取得
        BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
        // Requires the management row. shutdown/back routes here only when the row has a Prism
        // address and no vCSA address.
        managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");

        //FORMに情報をセット
        BasicSettingForm basicSettingForm = new BasicSettingForm();
        basicSettingForm.setManagementInfo(managementInfo);

        model.addAttribute("basicSettingForm", basicSettingForm);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        setModelCommonInfo(model); // モデル（共通情報）設定

        systemLogger.debug(methodName, "end");

        //AHV設定画面を表示
        return "basicsetting_management_nutanixahv";
    }

    /**
     * Tests SSH login to every AHV host with the posted credentials. The first failure re-renders
     * the AHV page directly, without a redirect, so the posted form and its values stay on screen.
     * When all hosts pass, the row replaces the session copy and the wizard moves to the shutdown
     * order.
     */
    @PostMapping("/basicsetting/management/nutanixahv/next")
    public String basicSettingManagementNutanixAhvNext(Model model, BasicSettingForm form) throws Exception {
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        //エラーメッセージ
        String errorMessage = null;

        //FORMから管理機器情報を取得
        BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
        // Holds the posted host list. Each row's SSH port must parse as an integer.
        managementInfo = form.getManagementInfo();

        //AHVサーバ番号
        int i = 1;

        //各AHV接続確認
        for (BasicSettingManagementServerRow managementServerInfo : managementInfo.getManagementServerList()) {
            //AHV接続確認
            boolean connectFlag = sshService.isConnect(managementServerInfo.getIpAddress(), managementServerInfo.getUserId(), managementServerInfo.getPassword(), Integer.parseInt(managementServerInfo.getSshPort()));

            //AHV接続失敗
            if (!connectFlag) {
                //AHV名を取得
                String targetName = "AHV " + String.valueOf(i);

                //接続失敗のエラーメッセージ
                errorMessage = _messageSource.getMessage("201001", new String[] { targetName }, Locale.JAPAN);

                // The server number counts from 1: if the first two hosts connect and the third
                // fails, i is 3 and the message names "AHV 3".
                model.addAttribute("basicSettingForm", form);
                model.addAttribute("errorMessage", errorMessage);
                setModelCommonInfo(model); // モデル（共通情報）設定

                systemLogger.debug(methodName, "end");

                return "basicsetting_management_nutanixahv";
            }

            //次のサーバ
            i++;
        }

        //基本設定保存用セッションから管理機器情報を削除
        session.removeAttribute("basicSettingManagement");

        //管理機器情報を保持
        session.setAttribute("basicSettingManagement", managementInfo);

        systemLogger.debug(methodName, "end");

        //停止優先順・シャットダウン設定画面へリダイレクト
        return "redirect:/basicsetting/priority/shutdown";
    }

	/*
	 * Request handlers for the management-server basic settings pages (Nutanix/ESXi and
	 * VMware/ESXi): they check connections, collect server rows, and move between the
	 * management and priority screens.
	 */
	/**
	 * 基本設定 管理対象 入力画面(nutanixesxi)
	 * @throws Exception 例外
	 */
	@PostMapping(value = "/basicsetting/management/nutanixesxi")
	public String basicSettingManagementNutanixEsxi(Model model, @ModelAttribute("message") String message,
		@ModelAttribute("errorMessage") String errorMessage, BasicSettingForm form, RedirectAttributes redirectAttributes) throws Exception {

		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// 画面情報
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		// This handler marks the posted row with constitution "2" and checks Prism, CVM and vCSA
		// in that order, stopping at the first failure.
		managementInfo = form.getManagementInfo();

		// 構成 2 : Nutanix
		managementInfo.setConstitution("2");
		
		// 管理対象情報をセッションに保存
		session.removeAttribute("basicSettingManagement");
		// Stored before the checks so a failed check redirects to a management screen that
		// redisplays this input.
		session.setAttribute("basicSettingManagement", managementInfo);
		
		// 入力情報の整合性チェック
		// 入力値でSSHログインができるか確認(Prism)
		boolean connectFlag = sshService.isConnect(managementInfo.getPrismIpAddress(), managementInfo.getPrismUserId(), managementInfo.getPrismPassword(), Integer.parseInt(managementInfo.getPrismSshPort()));
		// SSH to Prism comes first. The port string must parse as an integer.
		if (!connectFlag) {
			errorMessage = _messageSource.getMessage("201001", new String[] {"Prism"}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		
		// 入力値で接続ができるか確認(Prism)
		NodeInfoEntity prismNodeInfo = new NodeInfoEntity();
		prismNodeInfo.setIpAddress(managementInfo.getPrismIpAddress());
		prismNodeInfo.setHttpPort(managementInfo.getPrismHttpsPort());
		prismNodeInfo.setUserId(managementInfo.getPrismUserId());
		prismNodeInfo.setPassword(managementInfo.getPrismPassword());
		NodeInfoDto prismNodeInfoDto = new NodeInfoDto();
		try {
			// Prism's API must also answer. Unlike the AHV handler, its host list is not used
			// here, because the hosts come from the vCSA.
			prismNodeInfoDto = nutanixService.getManageSoftInfo(prismNodeInfo);
		} catch (Exception e) {
			errorMessage = _messageSource.getMessage("201001", new String[] {"Prism"}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		// Accepts only a status whose first character is "2", such as "200".
		if (!"2".equals(prismNodeInfoDto.getHttpStatus().substring(0, 1))) {
			errorMessage = _messageSource.getMessage("201001", new String[] {"Prism"}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		
		// 入力値でSSHログインができるか確認(CVM)
		boolean cvmConnectFlag = sshService.isConnect(managementInfo.getCvmIpAddress(), managementInfo.getCvmUserId(), managementInfo.getCvmPassword(), Integer.parseInt(managementInfo.getCvmSshPort()));
		// SSH to CVM failed; only CVM is named.
		if (!cvmConnectFlag) {
			errorMessage = _messageSource.getMessage("201001", new String[] {"CVM"}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		
		// 入力値で接続ができるか確認(vCSA)
		NodeInfoEntity nodeInfo = new NodeInfoEntity();
		// The vCSA is checked through its HTTPS API with the posted address, port and plain
		// credentials.
		nodeInfo.setIpAddress(managementInfo.getVcsaIpAddress());
		nodeInfo.setHttpPort(managementInfo.getVcsaHttpsPort());
		nodeInfo.setUserId(managementInfo.getVcsaUserId());
		nodeInfo.setPassword(managementInfo.getVcsaPassword());
		NodeInfoDto nodeInfoDto = new NodeInfoDto();
		// A null session means no API login was possible. That case has its own message key,
		// VM001005, read from messageSource rather than _messageSource.
		VcsaSessionRestApiDto vcsaSessionRestApiDto = vmWareService.getVcsaSession(nodeInfo);
		if(Objects.isNull(vcsaSessionRestApiDto)) {
			redirectAttributes.addFlashAttribute("errorMessage", messageSource.getMessage("VM001005"));
			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		try {
			// With an API session, fetch the vCSA's host list. A thrown call gives 201001 naming
			// vCSA.
			nodeInfoDto = vmWareService.getManageSoftInfo(vcsaSessionRestApiDto, nodeInfo);
		} catch (Exception e) {
			errorMessage = _messageSource.getMessage("201001", new String[] {"vCSA"}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		// セッションの削除
		vmWareService.deleteVcsaSession(vcsaSessionRestApiDto, nodeInfo);
		// The API session is closed before the status test, so a non-2xx answer still releases it.
		if (!"2".equals(nodeInfoDto.getHttpStatus().substring(0, 1))) {
			errorMessage = _messageSource.getMessage("201001", new String[] {"vCSA"}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		
		// 取得したESXi(ソフト種別4、ステータス1)を設定
		List<BasicSettingManagementServerRow> managementServerList = new ArrayList<>();
		// Rows for hosts with soft type "4" (ESXi) and status "1", with SSH port 22 by default.
		for (NodeInfoEntity nodeInfoEntity : nodeInfoDto.getNodeInfoEntityList()) {
			if( "4".equals(nodeInfoEntity.getSoftTypeCode()) && "1".equals(nodeInfoEntity.getStatusCode())) {
				BasicSettingManagementServerRow managementServerRow = new BasicSettingManagementServerRow();
				managementServerRow.setIpAddress(nodeInfoEntity.getIpAddress());
				managementServerRow.setSshPort("22");
				managementServerList.add(managementServerRow);
			}
		}
		// No usable host: the software-none message 201003 is sent as an informational flash
		// "message", not as an error, and the user returns to the management screen.
		if(managementServerList.size() == 0) {
			message = _messageSource.getMessage("201003", new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("message", message);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		
		// 管理対象CSVから種別3の情報を取得
		List<NodeInfoEntity> managementInfoList = new ArrayList<>();
		// Reads the stored management-software nodes to reuse credentials already saved for known
		// hosts.
		managementInfoList = csvUtilService.getNodeInfoByType("3");

		// 登録済みESXiの接続情報を反映
		List<NodeInfoEntity> esxiInfoList = new ArrayList<>();
		for (NodeInfoEntity managementInfoEntity: managementInfoList) {
			if ("4".equals(managementInfoEntity.getSoftTypeCode())) {
				esxiInfoList.add(managementInfoEntity);
			}
		}
		// Stored ESXi entries (soft type "4") with the same address supply port, decrypted
		// credentials and description. Rows without a stored match keep the defaults.
		for (NodeInfoEntity esxiInfoEntity: esxiInfoList) {
			for (int i = 0; i < managementServerList.size(); i++) {
				BasicSettingManagementServerRow managementServerRow = managementServerList.get(i);
				if (esxiInfoEntity.getIpAddress().equals(managementServerRow.getIpAddress())) {
					managementServerRow.setSshPort(esxiInfoEntity.getSshPort());
					managementServerRow.setUserId(CipherService.decrypt(esxiInfoEntity.getUserId()));
					managementServerRow.setPassword(CipherService.decrypt(esxiInfoEntity.getPassword()));
					managementServerRow.setDescription(esxiInfoEntity.getDescription());
				}
			}
		}
		
		// 画面情報
		managementInfo.setManagementServerList(managementServerList);

		// 画面遷移
		BasicSettingForm basicSettingForm = new BasicSettingForm();
		basicSettingForm.setManagementInfo(managementInfo);
		model.addAttribute("basicSettingForm", basicSettingForm);
		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);
		setModelCommonInfo(model);

		systemLogger.debug(methodName, "end");
		// Renders the ESXi host page where the user enters credentials for each host.
		return "basicsetting_management_nutanixesxi";
	}
	
	/**
	 * 基本設定 管理対象 戻る選択時の処理(nutanixesxi)
	 * @throws Exception 例外
	 */
	@GetMapping(value = "/basicsetting/management/nutanixesxi/return")
	public String basicSettingNutanixEsxiReturn(Model model, @ModelAttribute("message") String message,
		@ModelAttribute("errorMessage") String errorMessage ) throws Exception {

		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// セッション情報
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		// Requires the management row stored by the nutanixesxi handlers. shutdown/back routes
		// here when both a Prism and a vCSA address are set.
		managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");
		
		BasicSettingForm basicSettingForm = new BasicSettingForm();
		basicSettingForm.setManagementInfo(managementInfo);
		model.addAttribute("basicSettingForm", basicSettingForm);
		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);
		setModelCommonInfo(model);

		systemLogger.debug(methodName, "end");
		return "basicsetting_management_nutanixesxi";
	}
	
	/**
	 * 基本設定 管理対象 ユーザID/パスワード入力後の処理(nutanixesxi)
	 * @throws Exception 例外
	 */
	@PostMapping(value = "/basicsetting/management/nutanixesxi/next")
	public String basicSettingManagementNutanixEsxiNext(Model model, BasicSettingForm form) throws Exception {

		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		String errorMessage = null;
		
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		// Same SSH test as the AHV next handler, over the posted ESXi rows. A failure re-renders
		// this page with the posted form.
		managementInfo = form.getManagementInfo();

		// 入力値でSSHログインができるか確認(ESXi)
		int i = 1;
		for (BasicSettingManagementServerRow managementServerInfo : managementInfo.getManagementServerList()) {
			boolean connectFlag = sshService.isConnect(managementServerInfo.getIpAddress(), managementServerInfo.getUserId(), managementServerInfo.getPassword(), Integer.parseInt(managementServerInfo.getSshPort()));
			if (!connectFlag) {
				// Builds the 1-based label, for example "ESXi 2" for the second row.
				String targetName = new StringBuilder().append("ESXi ").append(String.valueOf(i)).toString();
				errorMessage = _messageSource.getMessage("201001", new String[] {targetName}, Locale.JAPAN);
				model.addAttribute("basicSettingForm", form);
				model.addAttribute("errorMessage", errorMessage);
				setModelCommonInfo(model);

				systemLogger.debug(methodName, "end");
				return "basicsetting_management_nutanixesxi";
			}
			i = i + 1;
		}

		// 管理対象情報をセッションに保存
		session.removeAttribute("basicSettingManagement");
		// Only a fully checked row replaces the session copy before moving to the shutdown order.
		session.setAttribute("basicSettingManagement", managementInfo);
		
		systemLogger.debug(methodName, "end");
		return "redirect:/basicsetting/priority/shutdown";
	}

	/**
	 * 基本設定 管理対象 入力画面(vmwareesxi)
	 * @throws Exception 例外
	 */
	@PostMapping(value = "/basicsetting/management/vmwareesxi")
	public String basicSettingManagementVmwareEsxi(Model model, @ModelAttribute("message") String message,
		@ModelAttribute("errorMessage") String errorMessage, BasicSettingForm form, RedirectAttributes redirectAttributes ) throws Exception {

		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// 画面情報
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		// Constitution "3" uses only the vCSA; no Prism or CVM check is made.
		managementInfo = form.getManagementInfo();

		// 構成 3 : vCenter Server
		managementInfo.setConstitution("3");
		
		// 管理対象情報をセッションに保存
		session.removeAttribute("basicSettingManagement");
		// Stored before the check so a failed check redirects to a management screen that
		// redisplays this input.
		session.setAttribute("basicSettingManagement", managementInfo);

		// 入力値で接続ができるか確認(vCSA)
		NodeInfoEntity nodeInfo = new NodeInfoEntity();
		nodeInfo.setIpAddress(managementInfo.getVcsaIpAddress());
		nodeInfo.setHttpPort(managementInfo.getVcsaHttpsPort());
		nodeInfo.setUserId(managementInfo.getVcsaUserId());
		nodeInfo.setPassword(managementInfo.getVcsaPassword());
		// Opens an API session; null yields message key VM001005.
		VcsaSessionRestApiDto vcsaSessionRestApiDto = vmWareService.getVcsaSession(nodeInfo);
		if(Objects.isNull(vcsaSessionRestApiDto)) {
			redirectAttributes.addFlashAttribute("errorMessage", messageSource.getMessage("VM001005"));
			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		NodeInfoDto nodeInfoDto = new NodeInfoDto();
		try {
			// Fetches the host list through the session; a thrown call gives 201001 naming vCSA.
			nodeInfoDto = vmWareService.getManageSoftInfo(vcsaSessionRestApiDto, nodeInfo);
		} catch (Exception e) {
			errorMessage = _messageSource.getMessage("201001", new String[] {"vCSA"}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		// Only a 2xx status, judged by its first character, is accepted.
		if (!"2".equals(nodeInfoDto.getHttpStatus().substring(0, 1))) {
			errorMessage = _messageSource.getMessage("201001", new String[] {"vCSA"}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		
		// 取得したESXi(ソフト種別4、ステータス1)を設定
		List<BasicSettingManagementServerRow> managementServerList = new ArrayList<>();
		// Rows for hosts with soft type "4" and status "1", SSH port 22 by default.
		for (NodeInfoEntity nodeInfoEntity : nodeInfoDto.getNodeInfoEntityList()) {
			if( "4".equals(nodeInfoEntity.getSoftTypeCode()) && "1".equals(nodeInfoEntity.getStatusCode())) {
				BasicSettingManagementServerRow managementServerRow = new BasicSettingManagementServerRow();
				managementServerRow.setIpAddress(nodeInfoEntity.getIpAddress());
				managementServerRow.setSshPort("22");
				managementServerList.add(managementServerRow);
			}
		}
		// No ESXi host with status "1": informational message 201003 and back to the management
		// screen.
		if(managementServerList.size() == 0) {
			message = _messageSource.getMessage("201003", new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("message", message);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		
		// 管理対象CSVから種別3の情報を取得
		List<NodeInfoEntity> managementInfoList = new ArrayList<>();
		managementInfoList = csvUtilService.getNodeInfoByType("3");

		// 登録済みESXiの接続情報を反映
		List<NodeInfoEntity> esxiInfoList = new ArrayList<>();
		for (NodeInfoEntity managementInfoEntity: managementInfoList) {
			if ("4".equals(managementInfoEntity.getSoftTypeCode())) {
				esxiInfoList.add(managementInfoEntity);
			}
		}
		// Stored ESXi entries with the same address supply port, decrypted credentials and
		// description.
		for (NodeInfoEntity esxiInfoEntity: esxiInfoList) {
			for (int i = 0; i < managementServerList.size(); i++) {
				BasicSettingManagementServerRow managementServerRow = managementServerList.get(i);
				if (esxiInfoEntity.getIpAddress().equals(managementServerRow.getIpAddress())) {
					managementServerRow.setSshPort(esxiInfoEntity.getSshPort());
					managementServerRow.setUserId(CipherService.decrypt(esxiInfoEntity.getUserId()));
					managementServerRow.setPassword(CipherService.decrypt(esxiInfoEntity.getPassword()));
					managementServerRow.setDescription(esxiInfoEntity.getDescription());
				}
			}
		}

		// セッションの削除
		vmWareService.deleteVcsaSession(vcsaSessionRestApiDto, nodeInfo);
		
		// 画面情報
		managementInfo.setManagementServerList(managementServerList);

		// 画面遷移
		BasicSettingForm basicSettingForm = new BasicSettingForm();
		// On this success path the vCSA API session has already been closed, after the host merge.
		basicSettingForm.setManagementInfo(managementInfo);
		model.addAttribute("basicSettingForm", basicSettingForm);
		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);
		setModelCommonInfo(model);

		systemLogger.debug(methodName, "end");
		return "basicsetting_management_vmwareesxi";
	}
	
	/**
	 * 基本設定 管理対象 戻る選択時の処理(vmwareesxi)
	 * @throws Exception 例外
	 */
	@GetMapping(value = "/basicsetting/management/vmwareesxi/return")
	public String basicSettingVmwareEsxiReturn(Model model, @ModelAttribute("message") String message,
		@ModelAttribute("errorMessage") String errorMessage ) throws Exception {

		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// セッション情報
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		// Requires the management row. shutdown/back routes here when no Prism address is set.
		managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");
		
		BasicSettingForm basicSettingForm = new BasicSettingForm();
		basicSettingForm.setManagementInfo(managementInfo);
		model.addAttribute("basicSettingForm", basicSettingForm);
		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);
		setModelCommonInfo(model);

		systemLogger.debug(methodName, "end");
		return "basicsetting_management_vmwareesxi";
	}
	
	/**
	 * 基本設定 管理対象 ユーザID/パスワード入力後の処理(vmwareesxi)
	 * @throws Exception 例外
	 */
	@PostMapping(value = "/basicsetting/management/vmwareesxi/next")
	public String basicSettingManagementVmwareEsxiNext(Model model, BasicSettingForm form) throws Exception {

		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		String errorMessage = null;
		
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		// Same per-host SSH check as the other next handlers; the first failing row is named "ESXi
		// n".
		managementInfo = form.getManagementInfo();

		// 入力値でSSHログインができるか確認(ESXi)
		int i = 1;
		for (BasicSettingManagementServerRow managementServerInfo : managementInfo.getManagementServerList()) {
			boolean connectFlag = sshService.isConnect(managementServerInfo.getIpAddress(), managementServerInfo.getUserId(), managementServerInfo.getPassword(), Integer.parseInt(managementServerInfo.getSshPort()));
			if (!connectFlag) {
				String targetName = new StringBuilder().append("ESXi ").append(String.valueOf(i)).toString();
				errorMessage = _messageSource.getMessage("201001", new String[] {targetName}, Locale.JAPAN);
				model.addAttribute("basicSettingForm", form);
				model.addAttribute("errorMessage", errorMessage);
				setModelCommonInfo(model);

				systemLogger.debug(methodName, "end");
				return "basicsetting_management_vmwareesxi";
			}
			i = i + 1;
		}

		// 管理対象情報をセッションに保存
		session.removeAttribute("basicSettingManagement");
		// Only a fully checked row replaces the session copy.
		session.setAttribute("basicSettingManagement", managementInfo);
		
		systemLogger.debug(methodName, "end");
		return "redirect:/basicsetting/priority/shutdown";
	}

	/**
	 * 基本設定 管理対象 戻る選択時の処理
	 * @throws Exception 例外
	 */
	@PostMapping(value = "/basicsetting/management/back")
	public String basicSettingManagementBack() throws Exception {

		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// セッション情報の削除
		session.removeAttribute("basicSettingManagement");
		
		systemLogger.debug(methodName, "end");
		// Removes only the management row, so the management screen reloads from the CSV store
		// next time. Returns to the UPS step through its return route, which keeps the stored UPS
		// choices.
		return "redirect:/basicsetting/ups/return";
	}

	/*
	 * [画面設定] 停止優先順位設定・スクリプト設定 Controller
	 * 
	 */
    // ----------------------------------------
    // 公開メソッド
    // ----------------------------------------

    /**
     * [画面設定]停止優先順位設定画面.
     * 
     * @param model 画面表示モデル
     * @param message リダイレクト時のメッセージ
     * @param errorMessage リダイレクト時のエラーメッセージ
     * @return 画面名
     * @throws Exception 例外
     */
    @GetMapping(value = "/basicsetting/priority/shutdown")
    public String basicSettingPriorityShutdown(Model model,
            @ModelAttribute("message") String message,
            @ModelAttribute("errorMessage") String errorMessage) throws Exception {

        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();
        // All nodes, used to look up names and descriptions of VM and managing-software records by
        // machine ID.
        nodeInfoList = csvUtilService.getNodeInfo();

        List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
        // All priority records. Each record carries both stop and start fields, and this screen
        // picks those that belong to the shutdown sequence.
        priorityInfoList = csvUtilService.getPriorityInfo();

        List<GroupInfoEntity> groupInfoList = new ArrayList<GroupInfoEntity>();
        groupInfoList = csvUtilService.getGroupInfo();

        List<ScriptInfoEntity> scriptInfoList = new ArrayList<ScriptInfoEntity>();
        scriptInfoList = csvUtilService.getScriptInfo();

        List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<PriorityInfoEntity>();
        // Shutdown-relevant types: 2 VM, 3 managing software, 6 script, 7 HA disable, 8 DRS
        // disable, 9 async DR suspend, 13 Files stop, matching the TYPE_CODE constants.
        // Startup-only types 10, 11, 12 and 14 are left out. updatePriorityShutdown applies the
        // same filter when saving.
        for (PriorityInfoEntity priorityInfo : priorityInfoList) {
            switch (priorityInfo.getTypeCode()) {
            case "2":
                // タイプ：VirtualMachine
                priorityInfoListExtraction.add(priorityInfo);
                break;
            case "3":
                // タイプ：3
                priorityInfoListExtraction.add(priorityInfo);
                break;
            case "6":
                // タイプ：スクリプト
                //停止順序が未入力のレコードは除外する
                if (StringUtils.isEmpty(priorityInfo.getStopOrder())) {
                    // A script record without a stop order is left out of the shutdown list.
                    break;
                }
                priorityInfoListExtraction.add(priorityInfo);
                break;
            case "7":
                // タイプ：7(HA)
                priorityInfoListExtraction.add(priorityInfo);
                break;
            case "8":
                // タイプ：8(DRS)
                priorityInfoListExtraction.add(priorityInfo);
                break;
            case "9":
                // タイプ：9(asyncDR)
                priorityInfoListExtraction.add(priorityInfo);
                break;
            case "13":
                // タイプ：13(NutanixFiles)
                priorityInfoListExtraction.add(priorityInfo);
                break;
            default:
                break;
            }
        }

        //CSVからタイプ：3の管理ソフト情報を取得
        List<NodeInfoEntity> managingSoftwareList = new ArrayList<NodeInfoEntity>();
        managingSoftwareList = csvUtilService.getNodeInfoByType("3");

        //管理ソフト一覧からVCSAの管理ソフト情報を取得
        NodeInfoEntity vcsaManagingSoftwareInfo = null;
        // The first managing-software node with soft type "3" is the stored vCSA; the value stays
        // null when none is registered.
        for (NodeInfoEntity managingSoftwareInfo : managingSoftwareList) {
            if ("3".equals(managingSoftwareInfo.getSoftTypeCode())) {
                vcsaManagingSoftwareInfo = managingSoftwareInfo;
                break;
            }
        }

        //セッションから基本設定情報を取得
        BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
        // Requires the management row written by one of the management next handlers. Its
        // constitution and addresses drive the rest of this method.
        managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");

        // VCSAのIPアドレス変更時に前の情報を削除
        // VCSAのIPアドレスが変更された場合
        if (!ObjectUtils.isEmpty(vcsaManagingSoftwareInfo)
                && !vcsaManagingSoftwareInfo.getIpAddress().equals(managementInfo.getVcsaIpAddress())) {
            // CSVからvCenterを含むタイプが2のVMを取得
            List<NodeInfoEntity> vmList = new ArrayList<NodeInfoEntity>();
            vmList = csvUtilService.getNodeInfoByType("2");

            // タイプ：2、IPアドレスがvcsaManagingSoftwareInfoのIPと一致するVM情報を取得
            NodeInfoEntity vcsaVirtualMachineInfo = null;
            for (NodeInfoEntity vmInfo : vmList) {
                if (vcsaManagingSoftwareInfo.getIpAddress().equals(vmInfo.getIpAddress())) {
                    vcsaVirtualMachineInfo = vmInfo;
                    break;
                }
            }

            // 停止優先順位情報に一致するvCenterが存在した場合、抽出リストから除外
            if (!ObjectUtils.isEmpty(vcsaVirtualMachineInfo)) {
                for (int i = 0; i < priorityInfoListExtraction.size(); i++) {
                    PriorityInfoEntity priorityInfo = priorityInfoListExtraction.get(i);
                    if (vcsaVirtualMachineInfo.getMachineId().equals(priorityInfo.getMachineId())) {
                        priorityInfoListExtraction.remove(i);
                        break;
                    }
                }
            }
        }

        //セッション.vCenterの情報を生成
        VcsaInfoDto vcsaInfo = null;
        // When a vCSA address is entered, its VM (type "2", matched by exact address) is taken out
        // of the ordered list. The view receives it separately as vcsaInfo instead of as a
        // reorderable row.
        if (StringUtils.isEmpty(managementInfo.getVcsaIpAddress()) == false) {
            List<NodeInfoEntity> vmList = new ArrayList<NodeInfoEntity>();
            vmList = csvUtilService.getNodeInfoByType("2");

            // タイプ：2、IPアドレスがvcsaIpAddressと一致するVMを取得
            NodeInfoEntity vcsaVirtualMachineInfo = null;
            for (NodeInfoEntity vmInfo : vmList) {
                if (managementInfo.getVcsaIpAddress().equals(vmInfo.getIpAddress())) {
                    vcsaVirtualMachineInfo = vmInfo;
                    break;
                }
            }

            // 基本設定中のvCenterが存在した場合、セッションにvCenterの情報をセット
            if (!ObjectUtils.isEmpty(vcsaVirtualMachineInfo)) {
                // VM情報に一致する停止優先順位を取得
                String vcsaStopTimeoutPeriod = null;
                String vcsaName = null;
                String vcsaDescription = null;
                // Only the first matching record is removed. Its stop timeout, plus the VM's host
                // name and description, go into the vCSA info.
                for (int i = 0; i < priorityInfoListExtraction.size(); i++) {
                    PriorityInfoEntity priorityInfo = priorityInfoListExtraction.get(i);
                    if (vcsaVirtualMachineInfo.getMachineId().equals(priorityInfo.getMachineId())) {
                        vcsaStopTimeoutPeriod = priorityInfo.getStopTimeoutPeriod();
                        vcsaName = vcsaVirtualMachineInfo.getHostName();
                        vcsaDescription = vcsaVirtualMachineInfo.getDescription();
                        // 抽出リストからvCenterの情報を除外
                        priorityInfoListExtraction.remove(i);
                        break;
                    }
                }

                // If the VM has no shutdown record, the info object is still created, with null
                // fields.
                vcsaInfo = new VcsaInfoDto();
                vcsaInfo.setVcsaStopTimeoutPeriod(vcsaStopTimeoutPeriod);
                vcsaInfo.setVcsaName(vcsaName);
                vcsaInfo.setVcsaDescription(vcsaDescription);

                // セッション.vCenterの情報を生成
                session.removeAttribute("basicSettingVcsaInfo");
                // Kept in the session so the return handler, the confirm page and confirm/done can
                // use the vCSA values without recomputing them.
                session.setAttribute("basicSettingVcsaInfo", vcsaInfo);
            }
        }

        // 停止順序で並べ替え
        Collections.sort(priorityInfoListExtraction, new Comparator<PriorityInfoEntity>() {
            @Override
            public int compare(PriorityInfoEntity t1, PriorityInfoEntity t2) {
                // Pads the order to width 4 behind the literal prefix "$1", so string comparison
                // follows numeric order: "5" gives "$1   5", "12" gives "$1  12", and a space
                // sorts before '1'. Orders longer than four characters are not padded, and a null
                // order becomes "$1null".
                String t1str = String.format("$1%4s", t1.getStopOrder());
                String t2str = String.format("$1%4s", t2.getStopOrder());
                // 停止順序が小さい順
                return t1str.compareTo(t2str);
            }
        });

        List<PriorityInfoEntity> priorityInfoListSort = new ArrayList<PriorityInfoEntity>();
        for (int i = 0; i < priorityInfoListExtraction.size(); i++) {
            PriorityInfoEntity priorityInfo = priorityInfoListExtraction.get(i);
            if (!StringUtils.isEmpty(priorityInfo.getGroupId())) {
                // GPIDの設定がある場合は同じ順位のGPIDをリストで取得
                List<PriorityInfoEntity> priorityInfoListGroup = new ArrayList<PriorityInfoEntity>();
                String groupId = priorityInfo.getGroupId();
                // Collects the run of records that share this group ID. updatePriorityShutdown
                // writes the same position to every member, which puts them side by side after the
                // sort. The loop leaves i on the group's last member so the outer loop continues
                // after it.
                for (;;) {
                    PriorityInfoEntity priorityInfoGroup = priorityInfoListExtraction.get(i);
                    priorityInfoListGroup.add(priorityInfoGroup);
                    if (i + 1 < priorityInfoListExtraction.size()
                            && groupId.equals(priorityInfoListExtraction.get(i + 1).getGroupId())) {
                        i++;
                    } else {
                        break;
                    }
                }
                // 停止グループ内順位で新しくリストを作成
                Collections.sort(priorityInfoListGroup, new Comparator<PriorityInfoEntity>() {
                    @Override
                    public int compare(PriorityInfoEntity t1, PriorityInfoEntity t2) {
                        // Within a group, members are ordered by their in-group stop order, using
                        // the same padding.
                        String t1str = String.format("$1%4s", t1.getStopOrderInGroup());
                        String t2str = String.format("$1%4s", t2.getStopOrderInGroup());
                        // 停止グループ内順位が小さい順
                        return t1str.compareTo(t2str);
                    }
                });
                for (PriorityInfoEntity priorityInfoEntity : priorityInfoListGroup) {
                    priorityInfoListSort.add(priorityInfoEntity);
                }
            } else {
                priorityInfoListSort.add(priorityInfo);
            }
        }

        // Turns the sorted records into screen rows. VM and managing-software rows get no delete
        // button, while script and operation rows do.
        List<BasicSettingPriorityShutdownRow> shutdownPriorityList = new ArrayList<BasicSettingPriorityShutdownRow>();
        for (int i = 0; i < priorityInfoListSort.size(); i++) {
            PriorityInfoEntity priorityInfo = priorityInfoListSort.get(i);
            BasicSettingPriorityShutdownRow shutdownPriority = new BasicSettingPriorityShutdownRow();
            shutdownPriority.setPriorityInfoId(priorityInfo.getPriorityInfoId());
            shutdownPriority.setTypeCode(priorityInfo.getTypeCode());
            switch (priorityInfo.getTypeCode()) {
            case "2":
                // A VM outside any group becomes its own row. The node is found by machine ID;
                // when none matches, an empty entity leaves name and description null.
                if (StringUtils.isEmpty(priorityInfo.getGroupId())) {
                    //NodeInfoEntityからIPアドレス、ホスト名(機器名)を取得
                    NodeInfoEntity nodeInfo = new NodeInfoEntity();
                    for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
                        //MachineIdが同じ場合、nodeInformationの値を格納
                        if (priorityInfo.getMachineId().equals(nodeInfoEntity.getMachineId())) {
                            nodeInfo = nodeInfoEntity;
                            break;
                        }
                    }

                    shutdownPriority.setMachineId(nodeInfo.getMachineId());
                    shutdownPriority.setName(nodeInfo.getHostName());
                    shutdownPriority.setDescription(nodeInfo.getDescription());
                    shutdownPriority.setStopTimeoutPeriod(priorityInfo.getStopTimeoutPeriod());
                    shutdownPriority.setDeleteButtonFlag(false);
                } else {
                    // タイプがVirtualMachineでGPIDがある場合はGroup情報を表示
                    String groupId = priorityInfo.getGroupId();
                    // A grouped VM is shown as one row for the whole group, with the group's name
                    // and description and no timeout of its own.
                    GroupInfoEntity groupInfo = new GroupInfoEntity();
                    for (GroupInfoEntity groupInfoEntity : groupInfoList) {
                        //Group情報を取得
                        if (groupId.equals(groupInfoEntity.getGroupId())) {
                            groupInfo = groupInfoEntity;
                            break;
                        }
                    }

                    shutdownPriority.setName(groupInfo.getGroupName());
                    shutdownPriority.setDescription(groupInfo.getDescription());
                    shutdownPriority.setStopTimeoutPeriod(null);
                    shutdownPriority.setDeleteButtonFlag(false);
                    // The group ID travels with the row so updatePriorityShutdown can assign the
                    // row's position to every member of the group.
                    shutdownPriority.setGroupId(groupId);

                    // 同じGPIDのレコードをまとめてスキップ
                    for (;;) {
                        if (i + 1 >= priorityInfoListSort.size()) {
                            break;
                        }
                        if (groupId.equals(priorityInfoListExtraction.get(i + 1).getGroupId())) {
                            i++;
                        } else {
                            break;
                        }
                    }
                }
                break;
            // Managing-software records are shown like single VMs, looked up by machine ID.
            case "3":
                //NodeInfoEntityからIPアドレス、ホスト名(機器名)を取得
                NodeInfoEntity nodeInfo = new NodeInfoEntity();
                for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
                    //MachineIdが同じ場合、nodeInformationの値を格納
                    if (priorityInfo.getMachineId().equals(nodeInfoEntity.getMachineId())) {
                        nodeInfo = nodeInfoEntity;
                        break;
                    }
                }

                shutdownPriority.setMachineId(nodeInfo.getMachineId());
                shutdownPriority.setName(nodeInfo.getHostName());
                shutdownPriority.setDescription(nodeInfo.getDescription());
                shutdownPriority.setStopTimeoutPeriod(priorityInfo.getStopTimeoutPeriod());
                shutdownPriority.setDeleteButtonFlag(false);
                break;
            // Scripts take name, description and timeout from the script definition, so the
            // timeout shown is the script's own.
            case "6":
                // タイプが6の場合、スクリプト情報から取得
                ScriptInfoEntity scriptInfo = new ScriptInfoEntity();
                for (ScriptInfoEntity scriptInfoEntity : scriptInfoList) {
                    //scriptIdが同じ場合、ScriptInformationの値を格納
                    if (priorityInfo.getScriptId().equals(scriptInfoEntity.getScriptId())) {
                        scriptInfo = scriptInfoEntity;
                        break;
                    }
                }

                shutdownPriority.setName(scriptInfo.getScriptName());
                shutdownPriority.setDescription(scriptInfo.getDescription());
                shutdownPriority.setStopTimeoutPeriod(scriptInfo.getTimeoutPeriod());
                shutdownPriority.setScriptId(priorityInfo.getScriptId());
                shutdownPriority.setDeleteButtonFlag(true);
                break;
            // Types 7, 8, 9 and 13 are fixed operation steps, not machines: each gets a fixed
            // label, no description and no timeout, and can be deleted.
            case "7":
                // タイプが7の場合
                shutdownPriority.setName("HA\u7121\u52b9\u5316");
                shutdownPriority.setDescription(null);
                shutdownPriority.setStopTimeoutPeriod(null); // N/A
                shutdownPriority.setDeleteButtonFlag(true);
                break;
            case "8":
                // タイプが8の場合
                shutdownPriority.setName("DRS\u7121\u52b9\u5316");
                shutdownPriority.setDescription(null);
                shutdownPriority.setStopTimeoutPeriod(null); // N/A
                shutdownPriority.setDeleteButtonFlag(true);
                break;
            case "9":
                // タイプが9の場合
                shutdownPriority.setName("AsyncDR\u30b5\u30b9\u30da\u30f3\u30c9");
                shutdownPriority.setDescription(null);
                shutdownPriority.setStopTimeoutPeriod(null); // N/A
                shutdownPriority.setDeleteButtonFlag(true);
                break;
            case "13":
                // タイプが13の場合
                shutdownPriority.setName("NutanixFiles\u505c\u6b62");
                shutdownPriority.setDescription(null);
                shutdownPriority.setStopTimeoutPeriod(null); // N/A
                shutdownPriority.setDeleteButtonFlag(true);
                break;
            default:
                break;
            }
            shutdownPriorityList.add(shutdownPriority);
        }

        // Starts empty and stays without a VM list if the fetch below fails.
        NodeInfoDto nodeInfoDto = new NodeInfoDto();
        // The switch further down needs this code to be non-null, since switching on a null String
        // throws NullPointerException. Each management POST handler sets it before storing the
        // row.
        String constitutionCode = managementInfo.getConstitution();
        // Constitution "1" reads the VM list from Prism; every other code reads it from the vCSA.
        if ("1".equals(constitutionCode)) {
            //NutanixAPIから取得
            NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();
            nodeInfoEntity.setIpAddress(managementInfo.getPrismIpAddress());
            nodeInfoEntity.setHttpPort(managementInfo.getPrismHttpsPort());
            nodeInfoEntity.setUserId(managementInfo.getPrismUserId());
            nodeInfoEntity.setPassword(managementInfo.getPrismPassword());
            try {
                // A failed fetch shows the VM-fetch error 200207 and continues with the stored
                // records only. No new VMs are detected, and the new-VM attribute is not stored.
                nodeInfoDto = nutanixService.getVmServerInfo(nodeInfoEntity);
            } catch (Exception e) {
                errorMessage = _messageSource.getMessage("200207",
                        new String[1], Locale.JAPAN);
            }
        } else {
            //VMWareAPIからVCSAのセッションIdを取得
            NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();
            nodeInfoEntity.setIpAddress(managementInfo.getVcsaIpAddress());
            nodeInfoEntity.setUserId(managementInfo.getVcsaUserId());
            nodeInfoEntity.setPassword(managementInfo.getVcsaPassword());
            // The session request is built without a port, unlike the VM-list request below, which
            // carries the HTTPS port.
            VcsaSessionRestApiDto vcsaSessionRestApiDto = vmWareService.getVcsaSession(nodeInfoEntity);
            if (Objects.isNull(vcsaSessionRestApiDto)) {
                systemLogger.debug(methodName, "end");
                // Without a vCSA session the view is returned at once, before any model attributes
                // are added.
                return "basicsetting_priority_shutdown";
            }

            //VMWareAPIからVM一覧を取得
            NodeInfoEntity nodeInfoEntity2 = new NodeInfoEntity();
            nodeInfoEntity2.setIpAddress(managementInfo.getVcsaIpAddress());
            nodeInfoEntity2.setHttpPort(managementInfo.getVcsaHttpsPort());
            nodeInfoEntity2.setUserId(managementInfo.getVcsaUserId());
            nodeInfoEntity2.setPassword(managementInfo.getVcsaPassword());
            try {
                nodeInfoDto = vmWareService
                        .getVmServerState(vcsaSessionRestApiDto, nodeInfoEntity2);
            } catch (Exception e) {
                errorMessage = _messageSource.getMessage("200207",
                        new String[1], Locale.JAPAN);
            }

            //VMWareAPIからVCSAのセッションIDを削除
            vmWareService.deleteVcsaSession(vcsaSessionRestApiDto, nodeInfoEntity);
        }

        // ManagedVirtualMachine.csvにない新規VMが存在した場合の処理
        List<NodeInfoEntity> newVirtualMachineInfoList = new ArrayList<NodeInfoEntity>();
        // New-VM detection covers VMs reported by the API whose machine ID is not among the stored
        // type-"2" nodes and whose status is not "4". Each gets a default row with timeout 10
        // (STOP_TIMEOUT_PERIOD_DEFAULT), appended after the sorted rows.
        if (nodeInfoDto != null && !CollectionUtils.isEmpty(nodeInfoDto.getNodeInfoEntityList())) {
            List<NodeInfoEntity> virtualMachineInfoList = new ArrayList<NodeInfoEntity>();
            virtualMachineInfoList = csvUtilService.getNodeInfoByType("2");
            // Reset to true after each reported VM, at the end of the outer loop.
            boolean newFlag = true;
            for (NodeInfoEntity virtualMachineInfo : nodeInfoDto.getNodeInfoEntityList()) {
                // マシンIdをチェック
                for (NodeInfoEntity nodeInfoEntity : virtualMachineInfoList) {
                    if (nodeInfoEntity.getMachineId().equals(virtualMachineInfo.getMachineId())) {
                        newFlag = false;
                        break;
                    }
                }
                // CSVにないVMの場合(「登録除外」は除く)
                if ((newFlag) && (!"4".equals(virtualMachineInfo.getStatusCode()))) {
                    //vCenterのVMの場合、基本設定のvCenterと同一の場合を除外
                    String ipAddress = NetworkUtils.getIpAddressByHostName(managementInfo.getVcsaIpAddress());
                    // The entered vCSA host is resolved to an address and compared with the VM's
                    // address. The vCSA's own VM gets no row but is still recorded as new, so
                    // confirm/done can give it the separate vCSA treatment.
                    if (!StringUtils.isEmpty(managementInfo.getVcsaIpAddress())
                            && ipAddress.equals(virtualMachineInfo.getIpAddress())) {

                    } else {
                        // 新規VMを停止優先順位情報に追加
                        BasicSettingPriorityShutdownRow shutdownPriority = new BasicSettingPriorityShutdownRow();
                        shutdownPriority.setTypeCode("2");
                        shutdownPriority.setMachineId(virtualMachineInfo.getMachineId());
                        shutdownPriority.setName(virtualMachineInfo.getHostName());
                        shutdownPriority.setDescription(virtualMachineInfo.getDescription());
                        shutdownPriority.setStopTimeoutPeriod("10");
                        shutdownPriority.setDeleteButtonFlag(false);
                        shutdownPriority.setMachineId(virtualMachineInfo.getMachineId());
                        shutdownPriorityList.add(shutdownPriority);
                    }

                    //停止優先順位追加のVmデータを保存
                    newVirtualMachineInfoList.add(virtualMachineInfo);
                }
                newFlag = true;
            }

            // セッション情報を更新
            session.removeAttribute("basicSettingNewVirtualMachine");
            // Stored only when the API returned VMs. The return handlers and the startup screen
            // treat a missing attribute as a VM-fetch failure and show 200207.
            session.setAttribute("basicSettingNewVirtualMachine", newVirtualMachineInfoList);

            // No stored VM matched the vCSA address earlier, so the vCSA info is looked up among
            // the newly found VMs instead.
            if (!StringUtils.isEmpty(managementInfo.getVcsaIpAddress())
                    && ObjectUtils.isEmpty(vcsaInfo)) {
                String ipAddress = NetworkUtils.getIpAddressByHostName(managementInfo.getVcsaIpAddress());
                vcsaInfo = basicSettingService.findVcsaInfoFromVmListByIpAddress(ipAddress,
                        newVirtualMachineInfoList);

                // セッション.VCSAの情報を更新
                session.removeAttribute("basicSettingVcsaInfo");
                session.setAttribute("basicSettingVcsaInfo", vcsaInfo);
            }
        }

        //スクリプト設定リストを生成
        List<BasicSettingScriptRow> scriptList = new ArrayList<BasicSettingScriptRow>();

        for (ScriptInfoEntity scriptInfo : scriptInfoList) {
            // User scripts are those whose ID starts with "U" (USER_SCRIPT_ID_HEAD); they fill the
            // list offered for adding. An empty script ID would make substring throw.
            if ("U".equals(scriptInfo.getScriptId().substring(0, 1))) {
                BasicSettingScriptRow script = new BasicSettingScriptRow();
                script.setScriptId(scriptInfo.getScriptId());
                script.setScriptName(scriptInfo.getScriptName());
                script.setDescription(scriptInfo.getDescription());
                script.setScriptTimeoutPeriod(scriptInfo.getTimeoutPeriod());

                scriptList.add(script);
            }
        }

        // Tells the view whether any user script exists to offer.
        boolean scriptListFlag = true;
        if (scriptList.size() == 0) {
            scriptListFlag = false;
        }

        boolean haFlag = false;
        boolean drsFlag = false;
        boolean asyncDrFlag = false;
        boolean nutanixFilesFlag = false;
        boolean haInactiveFlag = false;
        boolean drsInactiveFlag = false;
        String vcsaMessage = null;

        // Constitution "1" offers the HA, AsyncDR and Files steps. "2" offers AsyncDR and Files,
        // shows HA/DRS as inactive and adds the vCSA note 200403. "3" offers none of them, shows
        // HA/DRS inactive and adds the same note. Any other code keeps every flag false.
        switch (constitutionCode) {
        case "1":
            haFlag = true;
            drsFlag = false;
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
            vcsaMessage = _messageSource.getMessage("200403",
                    new String[1], Locale.JAPAN);
            break;
        case "3":
            haFlag = false;
            drsFlag = false;
            asyncDrFlag = false;
            nutanixFilesFlag = false;
            haInactiveFlag = true;
            drsInactiveFlag = true;
            vcsaMessage = _messageSource.getMessage("200403",
                    new String[1], Locale.JAPAN);
            break;
        default:
            break;
        }

        //対象ページに遷移
        BasicSettingForm basicSettingForm = new BasicSettingForm();
        basicSettingForm.setPriorityShutdownList(shutdownPriorityList);
        model.addAttribute("basicSettingForm", basicSettingForm);
        model.addAttribute("haFlag", haFlag);
        model.addAttribute("drsFlag", drsFlag);
        model.addAttribute("asyncDrFlag", asyncDrFlag);
        model.addAttribute("nutanixFilesFlag", nutanixFilesFlag);
        model.addAttribute("scriptListFlag", scriptListFlag);
        model.addAttribute("scriptList", scriptList);
        model.addAttribute("haInactiveFlag", haInactiveFlag);
        model.addAttribute("drsInactiveFlag", drsInactiveFlag);
        model.addAttribute("vcsaInfo", vcsaInfo);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        model.addAttribute("vcsaMessage", vcsaMessage);
        setModelCommonInfo(model);

        systemLogger.debug(methodName, "end");
        return "basicsetting_priority_shutdown";
    }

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

			// The new-VM list is missing when the VM fetch on the shutdown screen failed, so error
			// 200207 is shown again.
			errorMessage = _messageSource.getMessage("200207", new String[1], Locale.JAPAN);
		}
		//スクリプト情報をCSVから取得。
		List<ScriptInfoEntity> scriptInfoList = new ArrayList<>();
		// Reads the script definitions to refresh script rows and the user-script choices.
		scriptInfoList = csvUtilService.getScriptInfo();

		// (1)スクリプトリストの編集を行う
		List<BasicSettingScriptRow> scriptList = new ArrayList<>();
		for (ScriptInfoEntity scriptInfo : scriptInfoList) {

			// Same "U" prefix rule for user scripts as on the shutdown screen.
			if ("U".equals(scriptInfo.getScriptId().substring(0, 1))) {

				BasicSettingScriptRow script = new BasicSettingScriptRow();
				script.setScriptId(scriptInfo.getScriptId());
				script.setScriptName(scriptInfo.getScriptName());
				script.setDescription(scriptInfo.getDescription());
				script.setScriptTimeoutPeriod(scriptInfo.getTimeoutPeriod());

				scriptList.add(script);
			}
		}
		boolean scriptListFlag = true;
		if (scriptList.size() == 0) {

			scriptListFlag = false;
		}

		// (2)セッションから「基本設定管理サーバ設定情報」を取得する
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");
		// Requires the management row; a null constitution would make the switch below throw.
		String constitutionCode = managementInfo.getConstitution();

		// (3)取得した「基本設定管理サーバ設定情報」の「構成タイプ」を使用し、分岐（表示制御用）
		boolean haFlag = false;
		boolean drsFlag = false;
		boolean asyncDrFlag = false;
		boolean nutanixFilesFlag = false;
		boolean haInactiveFlag = false;
		boolean drsInactiveFlag = false;
		String vcsaMessage = null;

		// Same flag table as the shutdown screen. There is no default branch, so an unknown code
		// leaves all flags false.
		switch (constitutionCode) {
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
		// Requires the list stored by shutdown/next. The startup back route leads here, and
		// startup/back removes only the startup list.
		priorityShutdownList = (ArrayList<BasicSettingPriorityShutdownRow>) session
				.getAttribute("basicSettingPriorityShutdown");

		// Refreshes display-only fields of the stored rows. Script rows re-read their script, so a
		// script changed in the meantime shows its current name and timeout. Operation rows get
		// their fixed labels again.
		for (int i = 0; i < priorityShutdownList.size(); i++) {
			BasicSettingPriorityShutdownRow shutdownPriority;
			shutdownPriority = priorityShutdownList.get(i);

			// セッションから取得した「優先シャットダウン情報」を分岐
			switch (shutdownPriority.getTypeCode()) {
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
		// vCSA info stored by the shutdown screen; null when no vCSA VM was found.
		vcsaInfo = (VcsaInfoDto) session.getAttribute("basicSettingVcsaInfo");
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
		// Rows arrive from the posted form in screen order, and confirm/done turns that order into
		// stop orders.
		priorityShutdownInfo = form.getPriorityShutdownList();
		// A null or empty posted list is stored as an empty list, so handlers that iterate the
		// stored list do not meet null.
		if (ObjectUtils.isEmpty(priorityShutdownInfo)) {
			priorityShutdownInfo = new ArrayList<>();
		}

		// 2. 優先シャットダウン入力情報をセッションに設定する
		session.removeAttribute("basicSettingPriorityShutdown");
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
		// Clears the shutdown rows and the new-VM list; the shutdown screen fetches VMs again when
		// it is reached next.
		session.removeAttribute("basicSettingNewVirtualMachine");

		//セッションから選択されたハイパーバイザーの種類を取得
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		// Requires the management row to decide which page to go back to.
		managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");
		systemLogger.debug(methodName, "end");
		//Prismの情報がある場合、VCSAの情報があればNutanix-vSphere環境・なければNutanix-AHV環境
		//Prismの情報がない場合はVMware ESXi環境
		if (!StringUtils.isEmpty(managementInfo.getPrismIpAddress())) {
			// Routes by the addresses entered: Prism without vCSA returns to the AHV page, Prism
			// with vCSA to the nutanixesxi page, and no Prism to the vmwareesxi page.
			if(StringUtils.isEmpty(managementInfo.getVcsaIpAddress())) {
				
				return "redirect:/basicsetting/management/nutanixahv/return";
			}else {
				
				return "redirect:/basicsetting/management/nutanixesxi/return";
			}
		} else {
			return "redirect:/basicsetting/management/vmwareesxi/return";
		}
	}

	/**
	 * 画面表示：起動優先は設定
	 * 
	 * @param model
	 * @param message
	 * @param errorMessage
	 * @return
	 * @throws Exception 
	 */
	@GetMapping(value = "/basicsetting/priority/startup")
	public String basicSettingPriorityStartup(Model model, @ModelAttribute("message") String message, @ModelAttribute("errorMessage") String errorMessage) throws Exception {
		final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");
		
		List<NodeInfoEntity> nodeInfoList = new ArrayList<>();
		nodeInfoList = csvUtilService.getNodeInfo();
		
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<>();
		priorityInfoList = csvUtilService.getPriorityInfo();
		
		List<GroupInfoEntity> groupInfoList = new ArrayList<>();
		groupInfoList = csvUtilService.getGroupInfo();
		
		List<ScriptInfoEntity> scriptInfoList = new ArrayList<>();
		scriptInfoList = csvUtilService.getScriptInfo();
		
		List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<>();
		// Startup-relevant types: VM (2) and script (6) records only when they have a start order,
		// and managing software (3) and operations 10, 11, 12 and 14 always. updatePriorityStartup
		// uses the same filter.
		for (PriorityInfoEntity priorityInfo : priorityInfoList) {
			switch (priorityInfo.getTypeCode()) {
			case "2":
				if (!StringUtils.isEmpty(priorityInfo.getStartOrder())) {
					priorityInfoListExtraction.add(priorityInfo);
				}
				break;
			case "6":
				if (!StringUtils.isEmpty(priorityInfo.getStartOrder())) {
					priorityInfoListExtraction.add(priorityInfo);
				}
				break;
			case "3":
			case "10":
			case "11":
			case "12":
			case "14":
				priorityInfoListExtraction.add(priorityInfo);
				break;
			default:
				break;
			}
		}
		Collections.sort(priorityInfoListExtraction, new Comparator<PriorityInfoEntity>() {
			@Override
			public int compare(PriorityInfoEntity t1, PriorityInfoEntity t2) {
				// Same padded string ordering as the shutdown screen, applied to the start order.
				String t1str = String.format("$1%4s",t1.getStartOrder());
				String t2str = String.format("$1%4s",t2.getStartOrder());
				return t1str.compareTo(t2str);
			}
		});
		
		List<PriorityInfoEntity> priorityInfoListSort = new ArrayList<>();
		for (int i = 0; i < priorityInfoListExtraction.size(); i++) {
			PriorityInfoEntity priorityInfo = priorityInfoListExtraction.get(i);
			if (!StringUtils.isEmpty(priorityInfo.getGroupId())) {
				List<PriorityInfoEntity> priorityInfoListGroup = new ArrayList<>();
				String groupId = priorityInfo.getGroupId();
				// Collects the run of records with this group ID, then steps i back by one so the
				// outer i++ lands on the first record after the group. For A(g1), B(g1), C: the
				// do-while moves i from 0 to 2, i-- sets it to 1, and the outer loop continues at
				// C.
				do {
					PriorityInfoEntity priorityInfoGroup = priorityInfoListExtraction.get(i);
					priorityInfoListGroup.add(priorityInfoGroup);
					i++;
				} while (i < priorityInfoListExtraction.size() && groupId.equals(priorityInfoListExtraction.get(i).getGroupId()));
				i--;
				Collections.sort(priorityInfoListGroup, new Comparator<PriorityInfoEntity>() {
					@Override
					public int compare(PriorityInfoEntity t1, PriorityInfoEntity t2) {
						String t1str = String.format("$1%4s",t1.getStartOrderInGroup());
						String t2str = String.format("$1%4s",t2.getStartOrderInGroup());
						return t1str.compareTo(t2str);
					}
				});
				for (PriorityInfoEntity priorityInfoEntity : priorityInfoListGroup) {
					priorityInfoListSort.add(priorityInfoEntity);
				}
			} else {
				priorityInfoListSort.add(priorityInfo);
			}
		}
		
		List<BasicSettingPriorityStartupRow> startupPriorityList = new ArrayList<>();
		// Builds one row per record, as the shutdown screen does, but with start times instead of
		// stop timeouts.
		for (int i = 0; i < priorityInfoListSort.size(); i++) {
			PriorityInfoEntity priorityInfo = priorityInfoListSort.get(i);
			BasicSettingPriorityStartupRow startupPriority = new BasicSettingPriorityStartupRow();
			startupPriority.setPriorityInfoId(priorityInfo.getPriorityInfoId());
			startupPriority.setTypeCode(priorityInfo.getTypeCode());
			switch (priorityInfo.getTypeCode()) {
			case "2":
				if (StringUtils.isEmpty(priorityInfo.getGroupId())) {
					NodeInfoEntity nodeInfo = new NodeInfoEntity();
					for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
						if (priorityInfo.getMachineId().equals(nodeInfoEntity.getMachineId())) {
							nodeInfo = nodeInfoEntity;
							break;
						}
					}
					startupPriority.setMachineId(nodeInfo.getMachineId());
					startupPriority.setName(nodeInfo.getHostName());
					startupPriority.setDescription(nodeInfo.getDescription());
					startupPriority.setStartTime(priorityInfo.getStartTime());
					startupPriority.setDeleteButtonFlag(false);
				} else {
					// A grouped VM becomes one group row with no start time of its own. The group
					// ID lets updatePriorityStartup give every member the same start order.
					String groupId = priorityInfo.getGroupId();
					GroupInfoEntity groupInfo = new GroupInfoEntity();
					for (GroupInfoEntity groupInfoEntity : groupInfoList) {
						if (groupId.equals(groupInfoEntity.getGroupId())) {
							groupInfo = groupInfoEntity;
							break;
						}
					}
					startupPriority.setName(groupInfo.getGroupName());
					startupPriority.setDescription(groupInfo.getDescription());
					startupPriority.setStartTime(null);
					startupPriority.setDeleteButtonFlag(false);
					startupPriority.setGroupId(groupId);
					
					// グループは1行で表示するため、同じグループの残りの行を読み飛ばす
					while ((i + 1) < priorityInfoListSort.size() && groupId.equals(priorityInfoListExtraction.get(i + 1).getGroupId())) {i++;}
				}
				break;
			case "3":
				NodeInfoEntity nodeInfo = new NodeInfoEntity();
				for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
					if (priorityInfo.getMachineId().equals(nodeInfoEntity.getMachineId())) {
						nodeInfo = nodeInfoEntity;
						break;
					}
				}
				startupPriority.setMachineId(nodeInfo.getMachineId());
				startupPriority.setName(nodeInfo.getHostName());
				startupPriority.setDescription(nodeInfo.getDescription());
				startupPriority.setStartTime(priorityInfo.getStartTime());
				startupPriority.setDeleteButtonFlag(false);
				break;
			case "6":
				// Scripts keep the start time stored in their record; name and description come
				// from the script definition.
				ScriptInfoEntity scriptInfo = new ScriptInfoEntity();
				for (ScriptInfoEntity scriptInfoEntity : scriptInfoList) {
					if (priorityInfo.getScriptId().equals(scriptInfoEntity.getScriptId())) {
						scriptInfo = scriptInfoEntity;
						break;
					}
				}
				startupPriority.setName(scriptInfo.getScriptName());
				startupPriority.setDescription(scriptInfo.getDescription());
				startupPriority.setScriptId(priorityInfo.getScriptId());
				startupPriority.setStartTime(priorityInfo.getStartTime());
				startupPriority.setDeleteButtonFlag(true);
				break;
			// Operation types 10, 11, 12 and 14 get fixed labels, no description or start time,
			// and can be deleted.
			case "10":
				startupPriority.setName("HA有効化");
				startupPriority.setDescription(null);
				startupPriority.setStartTime(null);
				startupPriority.setDeleteButtonFlag(true);
				break;
			case "11":
				startupPriority.setName("DRS有効化");
				startupPriority.setDescription(null);
				startupPriority.setStartTime(null);
				startupPriority.setDeleteButtonFlag(true);
				break;
			case "12":
				startupPriority.setName("AsyncDRリスタート");
				startupPriority.setDescription(null);
				startupPriority.setStartTime(null);
				startupPriority.setDeleteButtonFlag(true);
				break;
			case "14":
				startupPriority.setName("NutanixFiles起動");
				startupPriority.setDescription(null);
				startupPriority.setStartTime(null);
				startupPriority.setDeleteButtonFlag(true);
				break;
			default:
				break;
			}
			startupPriorityList.add(startupPriority);
		}
		
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		// Requires the management row; its vCSA address is resolved below so the vCSA VM can be
		// skipped.
		managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");
		List<NodeInfoEntity> newVirtualMachineInfoList = new ArrayList<>();
		// New VMs found on the shutdown screen are appended with the default start time 2
		// (START_TIME_DEFAULT).
		newVirtualMachineInfoList = (List<NodeInfoEntity>) session.getAttribute("basicSettingNewVirtualMachine");
		if (newVirtualMachineInfoList != null) {
			// Resolves the vCSA host name. When the result is empty, no VM is skipped.
			String ipAddress = NetworkUtils.getIpAddressByHostName(managementInfo.getVcsaIpAddress());
			for (NodeInfoEntity newVirtualMachineInfoEntity : newVirtualMachineInfoList) {
				// The vCSA VM gets no startup row. confirm/done writes it with a stop order only,
				// which keeps it out of the startup filter above.
				if (!StringUtils.isEmpty(ipAddress) && ipAddress.equals(newVirtualMachineInfoEntity.getIpAddress())) { continue; }
				BasicSettingPriorityStartupRow startupPriority = new BasicSettingPriorityStartupRow();
				startupPriority.setTypeCode("2");
				startupPriority.setMachineId(newVirtualMachineInfoEntity.getMachineId());
				startupPriority.setName(newVirtualMachineInfoEntity.getHostName());
				startupPriority.setDescription(newVirtualMachineInfoEntity.getDescription());
				startupPriority.setStartTime("2");
				startupPriority.setDeleteButtonFlag(false);
				startupPriority.setMachineId(newVirtualMachineInfoEntity.getMachineId());
				startupPriorityList.add(startupPriority);
			}
		} else {
			// A missing list means the VM fetch on the shutdown screen failed, so error 200207 is
			// shown.
			errorMessage = _messageSource.getMessage("200207", new String[1], Locale.JAPAN);
		}
		
		List<BasicSettingScriptRow> scriptList = new ArrayList<>();
		// Unlike on the shutdown screen, the script choices here carry no timeout.
		for (ScriptInfoEntity scriptInfo : scriptInfoList) {
			if ("U".equals(scriptInfo.getScriptId().substring(0, 1))) {
				BasicSettingScriptRow script = new BasicSettingScriptRow();
				script.setScriptId(scriptInfo.getScriptId());
				script.setScriptName(scriptInfo.getScriptName());
				script.setDescription(scriptInfo.getDescription());
				scriptList.add(script);
			}
		}
		boolean scriptListFlag = true;
		if (scriptList.size() == 0) {
			scriptListFlag = false;
		}
		
		// The switch below needs a non-null code.
		String constitutionCode = managementInfo.getConstitution();
		boolean haFlag = false;
		boolean drsFlag = false;
		boolean asyncDrFlag = false;
		boolean nutanixFilesFlag = false;
		boolean haInactiveFlag = false;
		boolean drsInactiveFlag = false;
		// Same flag table as the shutdown screen, without the vCSA note.
		switch (constitutionCode) {
		case "1":
			haFlag = true;
			drsFlag = false;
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
			break;
		case "3":
			haFlag = false;
			drsFlag = false;
			asyncDrFlag = false;
			nutanixFilesFlag = false;
			haInactiveFlag = true;
			drsInactiveFlag = true;
			break;
		default:
			break;
		}
		
		//
		// Model のインスタンスを用意
		//
		BasicSettingForm basicSettingForm = new BasicSettingForm();
		basicSettingForm.setPriorityStartupList(startupPriorityList);
		model.addAttribute("basicSettingForm" ,basicSettingForm);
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
		
		//
		// 付帯データを登録
		//
		setModelCommonInfo(model);
		
		systemLogger.debug(methodName, "end");
		return "basicsetting_priority_startup";
	}

	/*
	 * 基本設定画面のコントローラ
	 */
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
			// The new-VM list is missing after a failed VM fetch; the error is repeated here.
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
		// Requires the management row for its constitution code.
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

			// Explicit table per constitution. There is no default branch, so an unknown code
			// keeps all flags false.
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
		// Requires the list stored by startup/next; confirm/back leads here.
		priorityStartupList = (ArrayList<BasicSettingPriorityStartupRow>) session.getAttribute("basicSettingPriorityStartup");

		// Refreshes display fields of the stored rows: operation labels again, and script names
		// and descriptions from the current script definitions.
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
						// 順序設定に登録されたスクリプトIDとスクリプト編集情報から取得したスクリプトIDを比較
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
		// Posted rows in screen order; their positions become start orders in confirm/done.
		priorityStartupInfo = form.getPriorityStartupList();
		// A null or empty posted list is stored as an empty list rather than null.
		if (ObjectUtils.isEmpty(priorityStartupInfo)) {
			priorityStartupInfo = new ArrayList<BasicSettingPriorityStartupRow>();
		}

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

		// Drops only the startup rows. The shutdown rows remain, and the shutdown return route
		// rebuilds its page from them.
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
		// Script definitions are read so script rows show their current names.
		scriptInfoList = this.csvUtilService.getScriptInfo();

		// フォーム作成
		BasicSettingForm basicSettingForm = new BasicSettingForm();

		// ネットワークカード情報を取得
		List<BasicSettingNetworkCardRow> networkCardList = new ArrayList<>();
		// Every wizard attribute must be present here, because the loops below throw on a missing
		// list or row.
		networkCardList = (ArrayList<BasicSettingNetworkCardRow>) session.getAttribute("nwcard");
		basicSettingForm.setNetworkCardList(networkCardList);

		// UPS情報を取得
		BasicSettingUpsRow upsInfo = new BasicSettingUpsRow();
		upsInfo = (BasicSettingUpsRow) session.getAttribute("ups");
		basicSettingForm.setUpsInfo(upsInfo);

		// 基本設定の管理情報を取得
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");

		// Prismパスワードをマスクに変更
		if (!StringUtils.isEmpty(managementInfo.getPrismPassword())) {
			// The mask has one '*' per character, so a 6-character password gives "******". The
			// plain password stays in the row for confirm/done.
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
			// The row's server list must be non-null. Each host password gets its own mask built
			// the same way.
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
		priorityShutdownList = (ArrayList<BasicSettingPriorityShutdownRow>) session.getAttribute("basicSettingPriorityShutdown");
		// Same row refresh as the shutdown return handler.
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
					shutdownPriority.setStopTimeoutPeriod(scriptInfo.getTimeoutPeriod());

					// 削除ボタンを有効化
					shutdownPriority.setDeleteButtonFlag(true);
					break;

				case "7":
					// 項目名を「HA無効化」へ変更、不要な項目を表示しない
					shutdownPriority.setName("HA無効化");
					shutdownPriority.setDescription(null);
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
		// The vCSA values are passed to the view as three separate attributes rather than as the
		// DTO.
		vcsaInfo = (VcsaInfoDto) session.getAttribute("basicSettingVcsaInfo");

		// VCSA停止情報の停止タイムアウト・名前・説明をセット
		if (!ObjectUtils.isEmpty(vcsaInfo)) {
			vcsaStopTimeoutPeriod = vcsaInfo.getVcsaStopTimeoutPeriod();
			vcsaName = vcsaInfo.getVcsaName();
			vcsaDescription = vcsaInfo.getVcsaDescription();
		}

		// 分電盤実行順設定（起動）情報を取得
		List<BasicSettingPriorityStartupRow> priorityStartupList = new ArrayList<>();
		priorityStartupList = (ArrayList<BasicSettingPriorityStartupRow>) session.getAttribute("basicSettingPriorityStartup");
		// Same row refresh as the startup return handler.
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

	/**
	 * 基本設定確認画面登録処理.
	 *
	 * @param form BasicSettingForm
	 * @param principal Principal
	 * @param redirectAttributes RedirectAttributes
	 * @return string
	 */
	@PostMapping(value = "/basicsetting/confirm/done")
	public String basicSettingConfirmDone(BasicSettingForm form, Principal principal,
			RedirectAttributes redirectAttributes) throws Exception {

		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();

		systemLogger.debug(methodName, "start");

		String errorMessage = null;

		// Authority and running state are checked again at submit time, not only when the wizard
		// was entered.
		Authentication auth = (Authentication) principal;

		// ユーザ情報取得
		AccountDto userDetails = (AccountDto) auth.getPrincipal();

		// ユーザ名取得
		String loginUser = userDetails.getUsername();

		/** ユーザID取得・権限チェック */
		if (LoginUserService.checkAuthorityUser(loginUser)) {

			/* 認可失敗時エラーメッセージ(基本設定権限のみ)表示 */
			// エラーメッセージ
			errorMessage = _messageSource.getMessage("200004", new String[1], Locale.JAPAN);
			// Denied: the wizard data is discarded and the user is logged out with message 200004.
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			/* 基本設定の一時情報クリア */
			session.removeAttribute("nwcard");
			session.removeAttribute("ups");
			session.removeAttribute("basicSettingManagement");
			session.removeAttribute("basicSettingNewVirtualMachine");
			session.removeAttribute("basicSettingPriorityShutdown");
			session.removeAttribute("basicSettingPriorityStartup");
			session.removeAttribute("basicSettingVcsaInfo");

			systemLogger.debug(methodName, "end");
			return "redirect:/logout";

		}

		/** 稼働中チェック */
		// 稼働中チェック
		if (SharedInfo.isRunning()) {
			// エラーメッセージ
			errorMessage = _messageSource.getMessage("200005",
					new String[] { SharedInfo.getStopStartStatus().getText() },
					Locale.JAPAN);
			// A stop or start run began meanwhile: the wizard data is discarded and the user
			// logged out with 200005, filled with the current status text.
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			/* 基本設定の一時情報クリア */
			session.removeAttribute("nwcard");
			session.removeAttribute("ups");
			session.removeAttribute("basicSettingManagement");
			session.removeAttribute("basicSettingNewVirtualMachine");
			session.removeAttribute("basicSettingPriorityShutdown");
			session.removeAttribute("basicSettingPriorityStartup");
			session.removeAttribute("basicSettingVcsaInfo");

			systemLogger.debug(methodName, "end");
			return "redirect:/logout";
		}

		/** SessionからネットワークカードListを取得 */
		List<BasicSettingNetworkCardRow> networkCardList = new ArrayList<BasicSettingNetworkCardRow>();
		// Snapshot of the wizard attributes; each must be present.
		networkCardList = (ArrayList<BasicSettingNetworkCardRow>) session.getAttribute("nwcard");

		/** SessionからUPS入力値を取得 */
		BasicSettingUpsRow upsInfo = new BasicSettingUpsRow();
		upsInfo = (BasicSettingUpsRow) session.getAttribute("ups");

		/** 管理ソフトウェア情報をSessionから取得 */
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		// The vCSA host entered is resolved to an address, and VM addresses are compared against
		// that resolved value below.
		managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");

		// Name解決
		String vcsaIpAddress = NetworkUtils.getIpAddressByHostName(managementInfo.getVcsaIpAddress());

		/** シャットダウン優先設定（SessionからListを取得） */
		List<BasicSettingPriorityShutdownRow> priorityShutdownList = new ArrayList<BasicSettingPriorityShutdownRow>();
		priorityShutdownList = (ArrayList<BasicSettingPriorityShutdownRow>) session
				.getAttribute("basicSettingPriorityShutdown");

		/** 起動優先設定（SessionからListを取得） */
		List<BasicSettingPriorityStartupRow> priorityStartupList = new ArrayList<BasicSettingPriorityStartupRow>();
		priorityStartupList = (ArrayList<BasicSettingPriorityStartupRow>) session
				.getAttribute("basicSettingPriorityStartup");

		// 前回登録時のノード情報を削除する
		basicSettingService.deleteOldVcsaNodeInfo(managementInfo);

		// 物理サーバ情報取得の入力値を作成
		NodeInfoDto nodeInfoDto = new NodeInfoDto();
		// Physical servers come from Prism for constitution "1" and from the vCSA otherwise. A
		// failure redirects back to the confirm page with 201001 before the node and priority
		// writes below.
		if ("1".equals(managementInfo.getConstitution())) {
			// nutanixを使用する場合

			// 物理サーバ情報取得の入力値を作成
			NodeInfoEntity nodeInfo = new NodeInfoEntity();
			nodeInfo.setIpAddress(managementInfo.getPrismIpAddress());
			nodeInfo.setHttpPort(managementInfo.getPrismHttpsPort());
			nodeInfo.setUserId(managementInfo.getPrismUserId());
			nodeInfo.setPassword(managementInfo.getPrismPassword());

			try {
				nodeInfoDto = nutanixService.getPhysicalServerInfo(nodeInfo);

			} catch (Exception e) {
				errorMessage = _messageSource.getMessage("201001", new String[] { "Prism" },
						Locale.JAPAN);
				redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
				systemLogger.debug(methodName, "end");
				return "redirect:/basicsetting/confirm";
			}

			// 物理サーバ情報取得に失敗した場合はエラー
			if (!"2".equals(nodeInfoDto.getHttpStatus().substring(0, 1))) {
				// エラーメッセージ
				errorMessage = _messageSource.getMessage("201001", new String[] { "Prism" },
						Locale.JAPAN);
				// Only a 2xx status, judged by its first character, is accepted.
				redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
				systemLogger.debug(methodName, "end");
				return "redirect:/basicsetting/confirm";
			}

		} else {
			// vCSAを使用する場合（スタンドアローン・vCenter）

			// セッションを作成し、セッション情報を取得する
			NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();
			nodeInfoEntity.setIpAddress(managementInfo.getVcsaIpAddress());
			nodeInfoEntity.setUserId(managementInfo.getVcsaUserId());
			nodeInfoEntity.setPassword(managementInfo.getVcsaPassword());

			VcsaSessionRestApiDto vcsaSessionRestApiDto = vmWareService.getVcsaSession(
					nodeInfoEntity);

			// セッションが作れなかった場合vCSAへのHTTPS接続ができないため、エラー終了
			if (Objects.isNull(vcsaSessionRestApiDto)) {
				// No vCSA API session: message key VM001005, and back to the confirm page.
				redirectAttributes.addFlashAttribute("errorMessage", messageSource.getMessage(
						"VM001005"));
				systemLogger.debug(methodName, "end");
				return "redirect:/basicsetting/confirm";
			}

			// 物理サーバ情報取得の入力値を作成
			NodeInfoEntity nodeInfo = new NodeInfoEntity();
			nodeInfo.setIpAddress(managementInfo.getVcsaIpAddress());
			nodeInfo.setHttpPort(managementInfo.getVcsaHttpsPort());
			nodeInfo.setUserId(managementInfo.getVcsaUserId());
			nodeInfo.setPassword(managementInfo.getVcsaPassword());

			try {
				// Fetches physical servers through the vCSA session; a thrown call gives 201001
				// naming vCSA.
				nodeInfoDto = vmWareService.getPhysicalServerInfo(vcsaSessionRestApiDto, nodeInfo);

			} catch (Exception e) {
				errorMessage = _messageSource.getMessage("201001", new String[] { "vCSA" },
						Locale.JAPAN);
				redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
				systemLogger.debug(methodName, "end");
				return "redirect:/basicsetting/confirm";
			}

			// セッションの削除
			vmWareService.deleteVcsaSession(vcsaSessionRestApiDto, nodeInfoEntity);

			// 物理サーバ情報取得に失敗した場合はエラー
			if (!"2".equals(nodeInfoDto.getHttpStatus().substring(0, 1))) {
				// エラーメッセージ
				errorMessage = _messageSource.getMessage("201001", new String[] { "vCSA" },
						Locale.JAPAN);
				redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
				systemLogger.debug(methodName, "end");
				return "redirect:/basicsetting/confirm";
			}
		}

		/** セッションから仮想マシン情報Listを取得 */
		List<NodeInfoEntity> newVirtualMachineInfoList = new ArrayList<NodeInfoEntity>();
		// New VMs found on the shutdown screen. They are inserted before updatePriorityShutdown
		// and updatePriorityStartup run.
		newVirtualMachineInfoList = (List<NodeInfoEntity>) session.getAttribute("basicSettingNewVirtualMachine");

		// セッションの仮想マシンリストが存在する
		if (newVirtualMachineInfoList != null && (!StringUtils.isEmpty(newVirtualMachineInfoList)
				|| newVirtualMachineInfoList.size() != 0)) {

			// Ordinary new VMs get both priority flags set to "1"; the vCSA VM gets only the stop
			// flag. The preceding test passes for any non-null list, since isEmpty on a list is a
			// null check, so an empty list also enters and the inserts receive empty lists.
			for (NodeInfoEntity newVirtualMachineInfo : newVirtualMachineInfoList) {
				// 仮想マシン情報にvCSAのIPアドレスがある
				if (!StringUtils.isEmpty(newVirtualMachineInfo.getIpAddress())
						&& newVirtualMachineInfo.getIpAddress().equals(vcsaIpAddress)) {
					newVirtualMachineInfo.setStopPrioritysetFlag("1");
				} else {
					newVirtualMachineInfo.setStopPrioritysetFlag("1");
					newVirtualMachineInfo.setStartPrioritysetFlag("1");
				}
			}

			/** 新規仮想マシンの優先設定List */
			List<PriorityInfoEntity> insertNewVirtualMachinePriorityInfoList = new ArrayList<PriorityInfoEntity>();

			// 新規仮想マシンごとに優先設定を作成
			for (NodeInfoEntity nodeInfoEntity : newVirtualMachineInfoList) {
				// One priority record per new VM. The vCSA VM gets stop order 1000 (ORDER_VCSA),
				// stop time 5, timeout 10, result 1 and no start order. Others get stop and start
				// order 999 (ORDER_DEFAULT) until the update methods assign real positions.
				PriorityInfoEntity priorityInfoEntity = new PriorityInfoEntity();

				priorityInfoEntity.setTypeCode("2");
				priorityInfoEntity.setMachineId(nodeInfoEntity.getMachineId());

				// vCSA以外の仮想マシンだった場合、設定値に未設定(999)を設定する
				if (!StringUtils.isEmpty(nodeInfoEntity.getIpAddress())
						&& nodeInfoEntity.getIpAddress().equals(vcsaIpAddress)) {
					// 停止順序
					priorityInfoEntity.setStopOrder("1000");
					// ホストシャットダウン待機時間
					priorityInfoEntity.setStopTime("5");
					// 停止処理タイムアウト時間（秒）
					priorityInfoEntity.setStopTimeoutPeriod("10");
					// 結果格納にノード状態を格納
					priorityInfoEntity.setStopResult("1");
				} else {
					// シャットダウン順序
					priorityInfoEntity.setStopOrder("999");
					// 起動順序
					priorityInfoEntity.setStartOrder("999");
				}

				// These records must exist before the update methods run. Posted new-VM rows carry
				// only a machine ID, and updatePriorityShutdown and updatePriorityStartup match
				// them to these records by machine ID instead of inserting records without one.
				insertNewVirtualMachinePriorityInfoList.add(priorityInfoEntity);
			}

			// InsertNodeInfo(新規仮想マシン) CSV出力
			csvUtilService.insertNodeInfo(newVirtualMachineInfoList);
			// InsertPriorityInfo(新規仮想マシンシャットダウン優先、新規仮想マシン起動優先) CSV出力
			csvUtilService.insertPriorityInfo(insertNewVirtualMachinePriorityInfoList);
		}

		// vCSA仮想マシンの停止処理タイムアウト時間をセッション情報の値で更新
		if (!StringUtils.isEmpty(managementInfo.getVcsaIpAddress())) {
			List<NodeInfoEntity> vmList = new ArrayList<NodeInfoEntity>();
			// With a vCSA address entered, the vCSA VM is found by its resolved address among the
			// stored VMs, including the ones just inserted.
			vmList = csvUtilService.getNodeInfoByType("2");
			NodeInfoEntity vcsaVirtualMachineInfo = null;

			for (NodeInfoEntity vmInfo : vmList) {
				// vCSAの仮想マシン情報だったら
				if (vcsaIpAddress.equals(vmInfo.getIpAddress())) {
					vcsaVirtualMachineInfo = vmInfo;
					break;
				}
			}

			String vcsaStopTimeoutPeriod = null;

			/** セッションからvCSA情報取得 */
			VcsaInfoDto vcsaInfo = new VcsaInfoDto();
			vcsaInfo = (VcsaInfoDto) session.getAttribute("basicSettingVcsaInfo");
			if (!ObjectUtils.isEmpty(vcsaInfo)) {
				// When no vCSA info is in the session, the timeout stays null and is written as
				// null.
				vcsaStopTimeoutPeriod = vcsaInfo.getVcsaStopTimeoutPeriod();
			}

			if (!ObjectUtils.isEmpty(vcsaVirtualMachineInfo)) {
				// vCSAの優先順序を取得して、セッション情報上のStopTimeoutPeriodを設定
				List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
				priorityInfoList = csvUtilService.getPriorityInfo();

				for (int i = 0; i < priorityInfoList.size(); i++) {
					PriorityInfoEntity priorityInfo = priorityInfoList.get(i);
					// vCSAのMachineIdが一致した場合
					if (vcsaVirtualMachineInfo.getMachineId().equals(priorityInfo.getMachineId())) {
						// 停止処理のタイムアウト時間を変更
						List<PriorityInfoEntity> updatePriorityInfoList = new ArrayList<PriorityInfoEntity>();
						// The vCSA record's stop timeout comes from the session info, since the
						// vCSA is not among the posted rows that updatePriorityShutdown handles.
						priorityInfo.setStopTimeoutPeriod(vcsaStopTimeoutPeriod);
						updatePriorityInfoList.add(priorityInfo);
						// UpdatePriorityInfo(vCSA停止タイムアウト時間(処理秒)設定) CSV出力
						csvUtilService.updatePriorityInfo(updatePriorityInfoList);
						// 変更のいらない優先順序リストは減らしておく
						priorityInfoList.remove(i);
						break;
					}
				}
			}

		}

		/** ネットワークカードList入力値からノード情報Listにデータを追加 */
		List<NodeInfoEntity> insertNodeInfoList = new ArrayList<NodeInfoEntity>();

		for (BasicSettingNetworkCardRow networkCardInfo : networkCardList) {
			// Card rows become type-"1" nodes with their credentials encrypted again. They replace
			// all stored card nodes further down.
			NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();

			// 種別コード（1：NW保守カード）
			nodeInfoEntity.setTypeCode("1");

			// 情報ステータスコード
			nodeInfoEntity.setStatusCode(networkCardInfo.getStatusCode());
			// ホスト名
			nodeInfoEntity.setHostName(networkCardInfo.getHostName());
			// IPアドレス
			nodeInfoEntity.setIpAddress(networkCardInfo.getIpAddress());
			// ユーザID
			nodeInfoEntity.setUserId(CipherService.encrypt(networkCardInfo.getUserId()));
			// パスワード
			nodeInfoEntity.setPassword(CipherService.encrypt(networkCardInfo.getPassword()));
			// SNMPコミュニティ
			nodeInfoEntity.setCommunity(networkCardInfo.getCommunity());
			// SNMPポート
			nodeInfoEntity.setSnmpPort(networkCardInfo.getSnmpPort());

			// HTTP/HTTPSの区別
			nodeInfoEntity.setHttpPortType(networkCardInfo.getHttpPortType());
			// HTTP/HTTPSポート
			nodeInfoEntity.setHttpPort(networkCardInfo.getHttpPort());

			// ノード情報に追加
			insertNodeInfoList.add(nodeInfoEntity);
		}

		/** 管理ソフトウェア情報からノード情報Listにデータを追加 */
		// 構成チェック
		if ("1".equals(managementInfo.getConstitution())) {
			// nutanix構成（nutanix、CVM、AHV）

			// Nutanixの場合
			NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();
			// 種別コード（3：管理ソフトウェア）
			nodeInfoEntity.setTypeCode("3");
			// 情報ステータスコード（1：有効）
			nodeInfoEntity.setStatusCode("1");
			// ホスト名
			nodeInfoEntity.setHostName("Prism");
			// IPアドレス
			nodeInfoEntity.setIpAddress(managementInfo.getPrismIpAddress());
			// 詳細
			nodeInfoEntity.setDescription(managementInfo.getPrismDescription());
			// ソフト種別コード（1：nutanix）
			nodeInfoEntity.setSoftTypeCode("1");
			// ユーザID
			nodeInfoEntity.setUserId(CipherService.encrypt(managementInfo.getPrismUserId()));
			// パスワード
			nodeInfoEntity.setPassword(CipherService.encrypt(managementInfo.getPrismPassword()));
			// SSHポート
			nodeInfoEntity.setSshPort(managementInfo.getPrismSshPort());
			// HTTP/HTTPSポート
			nodeInfoEntity.setHttpPort(managementInfo.getPrismHttpsPort());

			// ノード情報に追加
			insertNodeInfoList.add(nodeInfoEntity);

			// CVMの場合
			nodeInfoEntity = new NodeInfoEntity();
			// 種別コード（3：管理ソフトウェア）
			nodeInfoEntity.setTypeCode("3");
			// 情報ステータスコード（1：有効）
			nodeInfoEntity.setStatusCode("1");
			// ホスト名
			nodeInfoEntity.setHostName("CVM");
			// IPアドレス
			nodeInfoEntity.setIpAddress(managementInfo.getCvmIpAddress());
			// 詳細
			nodeInfoEntity.setDescription(managementInfo.getCvmDescription());
			// ソフト種別コード（2：CVM）
			nodeInfoEntity.setSoftTypeCode("2");
			// ユーザID
			nodeInfoEntity.setUserId(CipherService.encrypt(managementInfo.getCvmUserId()));
			// パスワード
			nodeInfoEntity.setPassword(CipherService.encrypt(managementInfo.getCvmPassword()));
			// SSHポート
			nodeInfoEntity.setSshPort(managementInfo.getCvmSshPort());

			// ノード情報に追加
			insertNodeInfoList.add(nodeInfoEntity);

			// 仮想マシン管理ソフト(AHV)の場合
			for (BasicSettingManagementServerRow managementServerInfo : managementInfo.getManagementServerList()) {
				// One node per AHV host: soft type "5", host name "AHV " and the host's own
				// encrypted credentials and SSH port.
				nodeInfoEntity = new NodeInfoEntity();
				// 種別コード（3：管理ソフトウェア）
				nodeInfoEntity.setTypeCode("3");
				// 情報ステータスコード（1：有効）
				nodeInfoEntity.setStatusCode("1");
				// ホスト名
				nodeInfoEntity.setHostName("AHV ");
				// IPアドレス
				nodeInfoEntity.setIpAddress(managementServerInfo.getIpAddress());
				// 詳細
				nodeInfoEntity.setDescription(managementServerInfo.getDescription());
				// ソフト種別コード（5：AHV）
				nodeInfoEntity.setSoftTypeCode("5");
				// ユーザID
				nodeInfoEntity.setUserId(CipherService.encrypt(managementServerInfo.getUserId()));
				// パスワード
				nodeInfoEntity.setPassword(CipherService.encrypt(managementServerInfo.getPassword()));
				// SSHポート
				nodeInfoEntity.setSshPort(managementServerInfo.getSshPort());

				// ノード情報に追加
				insertNodeInfoList.add(nodeInfoEntity);
			}

		} else if ("2".equals(managementInfo.getConstitution())) {
			// VMware vCenter構成（nutanix、CVM、vCSA、ESXi）

			// Nutanixの場合
			NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();
			// 種別コード（3：管理ソフトウェア）
			nodeInfoEntity.setTypeCode("3");
			// 情報ステータスコード（1：有効）
			nodeInfoEntity.setStatusCode("1");
			// ホスト名
			nodeInfoEntity.setHostName("Prism");
			// IPアドレス
			nodeInfoEntity.setIpAddress(managementInfo.getPrismIpAddress());
			// 詳細
			nodeInfoEntity.setDescription(managementInfo.getPrismDescription());
			// ソフト種別コード（1：nutanix）
			nodeInfoEntity.setSoftTypeCode("1");
			// ユーザID
			nodeInfoEntity.setUserId(CipherService.encrypt(managementInfo.getPrismUserId()));
			// パスワード
			nodeInfoEntity.setPassword(CipherService.encrypt(managementInfo.getPrismPassword()));
			// SSHポート
			nodeInfoEntity.setSshPort(managementInfo.getPrismSshPort());
			// HTTP/HTTPSポート
			nodeInfoEntity.setHttpPort(managementInfo.getPrismHttpsPort());

			// ノード情報に追加
			insertNodeInfoList.add(nodeInfoEntity);

			// CVMの場合
			nodeInfoEntity = new NodeInfoEntity();
			// 種別コード（3：管理ソフトウェア）
			nodeInfoEntity.setTypeCode("3");
			// 情報ステータスコード（1：有効）
			nodeInfoEntity.setStatusCode("1");
			// ホスト名
			nodeInfoEntity.setHostName("CVM");
			// IPアドレス
			nodeInfoEntity.setIpAddress(managementInfo.getCvmIpAddress());
			// 詳細
			nodeInfoEntity.setDescription(managementInfo.getCvmDescription());
			// ソフト種別コード（2：CVM）
			nodeInfoEntity.setSoftTypeCode("2");
			// ユーザID
			nodeInfoEntity.setUserId(CipherService.encrypt(managementInfo.getCvmUserId()));
			// パスワード
			nodeInfoEntity.setPassword(CipherService.encrypt(managementInfo.getCvmPassword()));
			// SSHポート
			nodeInfoEntity.setSshPort(managementInfo.getCvmSshPort());

			// ノード情報に追加
			insertNodeInfoList.add(nodeInfoEntity);

			// vCSAの場合
			nodeInfoEntity = new NodeInfoEntity();
			// 種別コード（3：管理ソフトウェア）
			nodeInfoEntity.setTypeCode("3");
			// 情報ステータスコード（1：有効）
			nodeInfoEntity.setStatusCode("1");
			// ホスト名
			nodeInfoEntity.setHostName("vCSA");
			// IPアドレス
			nodeInfoEntity.setIpAddress(managementInfo.getVcsaIpAddress());
			// 詳細
			nodeInfoEntity.setDescription(managementInfo.getVcsaDescription());
			// ソフト種別コード（3：vCSA）
			nodeInfoEntity.setSoftTypeCode("3");
			// ユーザID
			nodeInfoEntity.setUserId(CipherService.encrypt(managementInfo.getVcsaUserId()));
			// パスワード
			nodeInfoEntity.setPassword(CipherService.encrypt(managementInfo.getVcsaPassword()));
			// HTTP/HTTPSポート
			nodeInfoEntity.setHttpPort(managementInfo.getVcsaHttpsPort());

			// ノード情報に追加
			insertNodeInfoList.add(nodeInfoEntity);

			// 仮想マシン管理ソフト(ESXi)の場合
			for (BasicSettingManagementServerRow managementServerInfo : managementInfo.getManagementServerList()) {
				// One node per ESXi host, soft type "4", with its own encrypted credentials and
				// SSH port.
				nodeInfoEntity = new NodeInfoEntity();
				// 種別コード（3：管理ソフトウェア）
				nodeInfoEntity.setTypeCode("3");
				// 情報ステータスコード（1：有効）
				nodeInfoEntity.setStatusCode("1");
				// ホスト名
				nodeInfoEntity.setHostName("ESXi ");
				// IPアドレス
				nodeInfoEntity.setIpAddress(managementServerInfo.getIpAddress());
				// 詳細
				nodeInfoEntity.setDescription(managementServerInfo.getDescription());
				// ソフト種別コード（4：ESXi）
				nodeInfoEntity.setSoftTypeCode("4");
				// ユーザID
				nodeInfoEntity.setUserId(CipherService.encrypt(managementServerInfo.getUserId()));
				// パスワード
				nodeInfoEntity.setPassword(CipherService.encrypt(managementServerInfo.getPassword()));
				// SSHポート
				nodeInfoEntity.setSshPort(managementServerInfo.getSshPort());

				// ノード情報に追加
				insertNodeInfoList.add(nodeInfoEntity);
			}

		} else if ("3".equals(managementInfo.getConstitution())) {
			// VMware vCSA（スタンドアローン）構成（vCSA、ESXi）
			NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();

			// vCSAの場合
			// 種別コード（3：管理ソフトウェア）
			nodeInfoEntity.setTypeCode("3");
			// 情報ステータスコード（1：有効）
			nodeInfoEntity.setStatusCode("1");
			// ホスト名
			nodeInfoEntity.setHostName("vCSA");
			// IPアドレス
			nodeInfoEntity.setIpAddress(managementInfo.getVcsaIpAddress());
			// 詳細
			nodeInfoEntity.setDescription(managementInfo.getVcsaDescription());
			// ソフト種別コード（3：vCSA）
			nodeInfoEntity.setSoftTypeCode("3");
			// ユーザID
			nodeInfoEntity.setUserId(CipherService.encrypt(managementInfo.getVcsaUserId()));
			// パスワード
			nodeInfoEntity.setPassword(CipherService.encrypt(managementInfo.getVcsaPassword()));
			// HTTP/HTTPSポート
			nodeInfoEntity.setHttpPort(managementInfo.getVcsaHttpsPort());

			// ノード情報に追加
			insertNodeInfoList.add(nodeInfoEntity);

			// 仮想マシン管理ソフト(ESXi)の場合
			for (BasicSettingManagementServerRow managementServerInfo : managementInfo.getManagementServerList()) {
				// The same ESXi nodes for the vCSA-only constitution.
				nodeInfoEntity = new NodeInfoEntity();
				// 種別コード（3：管理ソフトウェア）
				nodeInfoEntity.setTypeCode("3");
				// 情報ステータスコード（1：有効）
				nodeInfoEntity.setStatusCode("1");
				// ホスト名
				nodeInfoEntity.setHostName("ESXi ");
				// IPアドレス
				nodeInfoEntity.setIpAddress(managementServerInfo.getIpAddress());
				// 詳細
				nodeInfoEntity.setDescription(managementServerInfo.getDescription());
				// ソフト種別コード（4：ESXi）
				nodeInfoEntity.setSoftTypeCode("4");
				// ユーザID
				nodeInfoEntity.setUserId(CipherService.encrypt(managementServerInfo.getUserId()));
				// パスワード
				nodeInfoEntity.setPassword(CipherService.encrypt(managementServerInfo.getPassword()));
				// SSHポート
				nodeInfoEntity.setSshPort(managementServerInfo.getSshPort());

				// ノード情報に追加
				insertNodeInfoList.add(nodeInfoEntity);
			}
		}

		/** 物理サーバ情報からノード情報Listにデータを追加 */
		List<NodeInfoEntity> physicalServerList = nodeInfoDto.getNodeInfoEntityList();

		// Physical-server entities are appended as the API returned them.
		for (NodeInfoEntity nodeInfoEntity : physicalServerList) {
			insertNodeInfoList.add(nodeInfoEntity);
		}

		// InsertNodeInfo(NW保守カード、管理ソフトウェア、物理サーバ) CSV出力準備のため一度現在登録されているノード情報を取得
		List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();
		// Current nodes of types 1 (cards), 3 (management software) and 4 (physical servers) are
		// deleted by node ID and the new list is inserted. Those three kinds are replaced
		// wholesale, while VM nodes (type 2) are kept.
		nodeInfoList = csvUtilService.getNodeInfo();
		List<NodeInfoEntity> nodeInfoListExtraction = new ArrayList<NodeInfoEntity>();

		for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
			switch (nodeInfoEntity.getTypeCode()) {
			case "1":
				// NW保守カード
				nodeInfoListExtraction.add(nodeInfoEntity);
				break;
			case "3":
				// 管理ソフトウェア
				nodeInfoListExtraction.add(nodeInfoEntity);
				break;
			case "4":
				// 物理サーバ
				nodeInfoListExtraction.add(nodeInfoEntity);
				break;
			default:
				break;
			}
		}

		// DeleteNodeInfo(NW保守カード、管理ソフトウェア、物理サーバ)CSV出力準備
		List<String> deleteNodeList = new ArrayList<String>();
		for (NodeInfoEntity nodeInfoEntity : nodeInfoListExtraction) {
			deleteNodeList.add(nodeInfoEntity.getNodeId());
		}

		// DeleteNodeInfo(NW保守カード、管理ソフトウェア、物理サーバ) CSV出力
		csvUtilService.deleteNodeInfo(deleteNodeList);

		// InsertNodeInfo(NW保守カード、管理ソフトウェア、物理サーバ) CSV出力
		csvUtilService.insertNodeInfo(insertNodeInfoList);

		// UpdatePriorityInfo(シャットダウン優先設定(ノード))
		updatePriorityShutdown(priorityShutdownList, vcsaIpAddress);

		// UpdatePriorityInfo(起動優先設定(ノード))
		updatePriorityStartup(priorityStartupList);

		// 優先設定フラグが未設定の仮想マシンのフラグを設定済みに更新
		List<NodeInfoEntity> vmNodeInfoList = csvUtilService.getNodeInfoByType("2");
		List<NodeInfoEntity> updateNodeInfoList = new ArrayList<NodeInfoEntity>();

		// Any VM with either priority flag at "0" gets both flags set to "1" and is written back.
		for (NodeInfoEntity nodeInfoEntity : vmNodeInfoList) {
			// 停止優先順序・起動優先順序設定フラグのいずれかが未設定の場合
			if ("0".equals(nodeInfoEntity.getStopPrioritysetFlag()) || "0".equals(nodeInfoEntity.getStartPrioritysetFlag())) {
				// 停止優先順序・起動優先順序設定フラグ
				nodeInfoEntity.setStopPrioritysetFlag("1");
				nodeInfoEntity.setStartPrioritysetFlag("1");
				updateNodeInfoList.add(nodeInfoEntity);
			}
		}

		// UpdateNodeInfo(優先設定状態フラグ変更) CSV出力
		csvUtilService.updateNodeInfo(updateNodeInfoList);

		// SystemInfo(システム構成分岐、筐体停止条件・完了待機時間、ソフトウェア停止待機時間) CSV出力
		// システム情報取得
		SystemInfoEntity systemInfo = new SystemInfoEntity();
		// System settings: the constitution is overwritten, while the UPS stop condition and
		// standby time replace stored values only when non-empty.
		systemInfo = csvUtilService.getSystemInfo();
		systemInfo.setConstitutionCode(managementInfo.getConstitution());
		if (!StringUtils.isEmpty(upsInfo.getUpsStopCondition())) {
			systemInfo.setUpsStopCondition(upsInfo.getUpsStopCondition());
		}
		if (!StringUtils.isEmpty(upsInfo.getSoftwareStandbyTime())) {
			systemInfo.setUpsStandbyTime(upsInfo.getSoftwareStandbyTime());
		}
		// UPDATE
		csvUtilService.updateSystemInfo(systemInfo);

		// InsertNwCardSettingCsvOutput(筐体動作、コンセント設定(A, B, C)) CSV出力
		// コンセント電源制御設定を取得
		Optional<Integer> action = UtilityTools.parseOptionalInteger(upsInfo.getAction());
		// Only the action comes from the wizard; standby time and outlets are passed as the result
		// of parsing null.
		Optional<Integer> upsStandbyTime = UtilityTools.parseOptionalInteger(null);
		Optional<Integer> outletA = UtilityTools.parseOptionalInteger(null);
		Optional<Integer> outletB = UtilityTools.parseOptionalInteger(null);
		Optional<Integer> outletC = UtilityTools.parseOptionalInteger(null);

		NwCardSettingDto nwCardSettingDto = new NwCardSettingDto(action, upsStandbyTime, outletA, outletB, outletC);
		// Writes the card setting built from the UPS action.
		nwCardUtilsService.registerNwCardSetting(nwCardSettingDto);

		// RegisterManagementSoftwareSettingCsvOutput(仮想化管理ソフト(vCSA, Prism, CVM)) CSV出力
		if (!nwCardUtilsService.registerManagementSoftSetting()) {
			// エラーメッセージ
			errorMessage = _messageSource.getMessage("200205", new String[1], Locale.JAPAN);
			// A failed management-software registration is flashed as 200205, but the method
			// continues and still ends on the finish page.
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
		}

		// RegisterNwCardTrapSettingCsvOutput(トラップ(NW保守カード、ソフトウェア)) CSV出力
		nwCardUtilsService.registerNwCardTrapSetting();

		// NW保守カードデーモンサービス再起動
		nwCardUtilsService.restartNwCardDaemonService();

		// イベントログ
		eventLogger.info(_messageSource.getMessage("BA203016", new String[] {}, Locale.getDefault()));

		systemLogger.debug(methodName, "end");
		// Post/redirect/get to the finish page, which clears the wizard data.
		return "redirect:/basicsetting/finish";

	}

	/**
	 * Update shutdown priority settings
	 * 
	 * @param priorityShutdownList Setting list
	 * @param vcsaIpAddress        IP address of the VCSA
	 * @throws Exception Exception
	 */
	private void updatePriorityShutdown(List<BasicSettingPriorityShutdownRow> priorityShutdownList, String vcsaIpAddress)
			throws Exception {
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");
		// Get the shutdown related entries from the priority setting information
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
		// Reads the stored priority records fresh, so records that confirm/done just inserted for
		// new VMs are included.
		priorityInfoList = csvUtilService.getPriorityInfo();
		List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<PriorityInfoEntity>();
		Iterator iter = priorityInfoList.iterator();
		while (iter.hasNext()) {
			PriorityInfoEntity priorityInfo = (PriorityInfoEntity) iter.next();
			// Same type filter as the shutdown screen, so only shutdown-sequence records are
			// candidates for update or deletion.
			switch (priorityInfo.getTypeCode()) {
			case "2":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "3":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "6":
				if (!StringUtils.isEmpty(priorityInfo.getStopOrder())) {
					priorityInfoListExtraction.add(priorityInfo);
				}

				break;
			case "7":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "8":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "9":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "13":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			default:
				break;
			}
		}
		// If a VCSA IP address was entered and a VM with that address exists,
		// exclude that VM's entry from the list
		if (!StringUtils.isEmpty(vcsaIpAddress)) {
			// The vCSA VM's record is taken out of consideration. It is not among the posted rows,
			// so otherwise it would end up in the delete list.
			List<NodeInfoEntity> vmList = new ArrayList<NodeInfoEntity>();
			vmList = csvUtilService.getNodeInfoByType("2");
			NodeInfoEntity vcsaVirtualMachineInfo = null;
			for (NodeInfoEntity vmInfo : vmList) {
				if (vcsaIpAddress.equals(vmInfo.getIpAddress())) {
					vcsaVirtualMachineInfo = vmInfo;
					break;
				}
			}
			if (!ObjectUtils.isEmpty(vcsaVirtualMachineInfo)) {
				for (int i = 0; i < priorityInfoListExtraction.size(); i++) {
					PriorityInfoEntity priorityInfo = priorityInfoListExtraction.get(i);
					if (vcsaVirtualMachineInfo.getMachineId().equals(priorityInfo.getMachineId())) {
						priorityInfoListExtraction.remove(i);
						break;
					}
				}
			}
		}
		// Processing execution
		List<PriorityInfoEntity> insertPriorityInfoList = new ArrayList<PriorityInfoEntity>();
		List<PriorityInfoEntity> updatePriorityInfoList = new ArrayList<PriorityInfoEntity>();
		// Starts as all considered records. Each record matched by a posted row is removed, and
		// whatever remains was dropped on screen and is deleted at the end.
		List<PriorityInfoEntity> deletePriorityInfoList = new ArrayList<PriorityInfoEntity>(priorityInfoListExtraction);
		boolean matchFlag = false;
		// A row's stop order is its 1-based position; the third posted row gets "3".
		for (int i = 0; i < priorityShutdownList.size(); i++) {
			BasicSettingPriorityShutdownRow priorityShutdownRow = priorityShutdownList.get(i);
			if (StringUtils.isEmpty(priorityShutdownRow.getGroupId())) { // If the row is not a group
				for (int j = 0; j < deletePriorityInfoList.size(); j++) {
					PriorityInfoEntity priorityInfo = deletePriorityInfoList.get(j);
					// A record with the row's ID matches first. Otherwise a record of the same
					// machine matches by machine ID and also gets stop time 5 and result 1 reset.
					// The first record in the scan that passes either test is the one used.
					if (priorityInfo.getPriorityInfoId().equals(priorityShutdownRow.getPriorityInfoId())) {
						// Existing entry: update its order
						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						updatePriorityInfo.setStopOrder(String.valueOf(i + 1));
						updatePriorityInfo.setStopTimeoutPeriod(priorityShutdownRow.getStopTimeoutPeriod());
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						matchFlag = true;
						break;
					} else if (!StringUtils.isEmpty(priorityShutdownRow.getMachineId())
							&& priorityShutdownRow.getMachineId().equals(priorityInfo.getMachineId())) {
						// Entry of the same machine: reset its stop settings
						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						updatePriorityInfo.setStopOrder(String.valueOf(i + 1));
						updatePriorityInfo.setStopTime("5");
						updatePriorityInfo.setStopTimeoutPeriod(priorityShutdownRow.getStopTimeoutPeriod());
						updatePriorityInfo.setStopResult("1");
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						matchFlag = true;
						break;
					}
				}
			} else {
				// A group row assigns its position to every remaining record of the group, and j--
				// offsets the removal. With members at j=0 and j=1, removing the first shifts the
				// second to 0, where it is still visited.
				for (int j = 0; j < deletePriorityInfoList.size(); j++) {
					PriorityInfoEntity priorityInfo = deletePriorityInfoList.get(j);
					if (priorityInfo.getGroupId().equals(priorityShutdownRow.getGroupId())) {
						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						updatePriorityInfo.setStopOrder(String.valueOf(i + 1));
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						j--;
					}
				}
				// Group rows never produce new records.
				matchFlag = true;
			}
			if (!matchFlag) { // If there is no registration
				// Unmatched rows, such as added scripts and operations, become new records with
				// stop time 5 and result 1.
				PriorityInfoEntity insertPriorityInfo = new PriorityInfoEntity();
				insertPriorityInfo.setTypeCode(priorityShutdownRow.getTypeCode());
				insertPriorityInfo.setScriptId(priorityShutdownRow.getScriptId());
				insertPriorityInfo.setStopOrder(String.valueOf(i + 1));
				insertPriorityInfo.setStopTime("5");
				insertPriorityInfo.setStopResult("1");
				insertPriorityInfoList.add(insertPriorityInfo);
			}
			matchFlag = false;
		}
		// Update, delete, insert priority setting information
		csvUtilService.updatePriorityInfo(updatePriorityInfoList);
		// Deletion runs only when some considered record was left unmatched; the keys are record
		// IDs.
		if (deletePriorityInfoList.size() != 0) {
			List<String> deletePriorityInfoKeyList = new ArrayList<String>();
			for (PriorityInfoEntity priorityInfoEntity : deletePriorityInfoList) {
				deletePriorityInfoKeyList.add(priorityInfoEntity.getPriorityInfoId());
			}
			csvUtilService.deletePriorityInfo(deletePriorityInfoKeyList);
		}
		if (insertPriorityInfoList.size() != 0) {
			// Use the script timeout if it is shorter than the default stop time
			for (PriorityInfoEntity insertPriorityInfo : insertPriorityInfoList) {
				if ("6".equals(insertPriorityInfo.getTypeCode())) {
					// For a new script record, a script timeout shorter than the default 5
					// replaces the stop time: timeout "3" gives "3", while timeout "10" keeps "5".
					// The script's timeout must parse as an integer.
					ScriptInfoEntity scriptInfo = csvUtilService.getScriptInfo(insertPriorityInfo.getScriptId());
					if (Integer.parseInt("5") > Integer
							.parseInt(scriptInfo.getTimeoutPeriod())) {
						insertPriorityInfo.setStopTime(scriptInfo.getTimeoutPeriod());
					}
				}
			}
			// Inserts run last, after updates and deletions.
			csvUtilService.insertPriorityInfo(insertPriorityInfoList);
		}
		systemLogger.debug(methodName, "end");
	}

	/**
	 * Update startup priority settings
	 * 
	 * @param priorityStartupList Setting list
	 * @throws Exception Exception
	 */
	private void updatePriorityStartup(List<BasicSettingPriorityStartupRow> priorityStartupList) throws Exception {
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");
		// Get the startup related entries from the priority setting information
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
		// Fresh read, including the records that confirm/done inserted for new VMs.
		priorityInfoList = csvUtilService.getPriorityInfo();
		List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<PriorityInfoEntity>();
		Iterator iter = priorityInfoList.iterator();
		while (iter.hasNext()) {
			PriorityInfoEntity priorityInfo = (PriorityInfoEntity) iter.next();
			// Same filter as the startup screen: VM and script records count only with a start
			// order.
			switch (priorityInfo.getTypeCode()) {
			case "2":
				if (!StringUtils.isEmpty(priorityInfo.getStartOrder())) {
					priorityInfoListExtraction.add(priorityInfo);
				}

				break;
			case "3":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "6":
				if (!StringUtils.isEmpty(priorityInfo.getStartOrder())) {
					priorityInfoListExtraction.add(priorityInfo);
				}

				break;
			case "10":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "11":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "12":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "14":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			default:
				break;
			}
		}
		// Processing execution
		List<PriorityInfoEntity> insertPriorityInfoList = new ArrayList<PriorityInfoEntity>();
		List<PriorityInfoEntity> updatePriorityInfoList = new ArrayList<PriorityInfoEntity>();
		// Records still left here after matching were removed on screen and are deleted.
		List<PriorityInfoEntity> deletePriorityInfoList = new ArrayList<PriorityInfoEntity>(priorityInfoListExtraction);
		boolean matchFlag = false;
		// The start order is the row's 1-based position.
		for (int i = 0; i < priorityStartupList.size(); i++) {
			BasicSettingPriorityStartupRow priorityStartupRow = priorityStartupList.get(i);
			if (StringUtils.isEmpty(priorityStartupRow.getGroupId())) { // If the row is not a group
				for (int j = 0; j < deletePriorityInfoList.size(); j++) {
					PriorityInfoEntity priorityInfo = deletePriorityInfoList.get(j);
					// ID match: only VM records take the posted start time; other types keep
					// theirs.
					if (priorityInfo.getPriorityInfoId().equals(priorityStartupRow.getPriorityInfoId())) {
						// Existing entry: update its order
						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						updatePriorityInfo.setStartOrder(String.valueOf(i + 1));
						if ("2".equals(updatePriorityInfo.getTypeCode())) {
							updatePriorityInfo.setStartTime(priorityStartupRow.getStartTime());
						}
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						matchFlag = true;
						break;
					} else if (!StringUtils.isEmpty(priorityStartupRow.getMachineId())
							&& priorityStartupRow.getMachineId().equals(priorityInfo.getMachineId())) {
						// Entry of the same machine: reset its start settings
						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						// Same machine, different record: start time from the row, and result
						// reset to 1.
						updatePriorityInfo.setStartOrder(String.valueOf(i + 1));
						updatePriorityInfo.setStartTime(priorityStartupRow.getStartTime());
						updatePriorityInfo.setStartResult("1");
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						matchFlag = true;
						break;
					} else if (!StringUtils.isEmpty(priorityStartupRow.getScriptId())
							&& priorityStartupRow.getScriptId().equals(priorityInfo.getScriptId())) {
						// Same script, different record: start time reset to 2 and result to 1.
						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						updatePriorityInfo.setStartOrder(String.valueOf(i + 1));
						updatePriorityInfo.setStartTime("2");
						updatePriorityInfo.setStartResult("1");
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						matchFlag = true;
						break;
					}
				}
			} else {
				for (int j = 0; j < deletePriorityInfoList.size(); j++) {
					PriorityInfoEntity priorityInfo = deletePriorityInfoList.get(j);
					// A group row sets its position on every member, and j-- compensates for the
					// removal.
					if (priorityInfo.getGroupId().equals(priorityStartupRow.getGroupId())) {
						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						updatePriorityInfo.setStartOrder(String.valueOf(i + 1));
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						j--;
					}
				}
				matchFlag = true;
			}
			if (!matchFlag) { // If there is no registration
				// New rows, such as added scripts and operations, get start time 2 and result 1.
				PriorityInfoEntity insertPriorityInfo = new PriorityInfoEntity();
				insertPriorityInfo.setTypeCode(priorityStartupRow.getTypeCode());
				insertPriorityInfo.setScriptId(priorityStartupRow.getScriptId());
				insertPriorityInfo.setStartTime("2");
				insertPriorityInfo.setStartOrder(String.valueOf(i + 1));
				insertPriorityInfo.setStartResult("1");
				insertPriorityInfoList.add(insertPriorityInfo);
			}
			matchFlag = false;
		}
		// Update, delete, insert priority setting information
		csvUtilService.updatePriorityInfo(updatePriorityInfoList);
		if (deletePriorityInfoList.size() != 0) {
			List<String> deletePriorityInfoKeyList = new ArrayList<String>();
			for (PriorityInfoEntity priorityInfoEntity : deletePriorityInfoList) {
				deletePriorityInfoKeyList.add(priorityInfoEntity.getPriorityInfoId());
			}
			csvUtilService.deletePriorityInfo(deletePriorityInfoKeyList);
		}
		if (insertPriorityInfoList.size() != 0) {
			// Use the script timeout if it is shorter than the default start time
			for (PriorityInfoEntity insertPriorityInfo : insertPriorityInfoList) {
				if ("6".equals(insertPriorityInfo.getTypeCode())) {
					ScriptInfoEntity scriptInfo = csvUtilService.getScriptInfo(insertPriorityInfo.getScriptId());
					// A new script whose timeout is below 2, for example "1", uses that timeout as
					// its start time.
					if (Integer.parseInt("2") > Integer
							.parseInt(scriptInfo.getTimeoutPeriod())) {
						insertPriorityInfo.setStartTime(scriptInfo.getTimeoutPeriod());
					}
				}
			}
			// Inserts run after updates and deletions.
			csvUtilService.insertPriorityInfo(insertPriorityInfoList);
		}
		systemLogger.debug(methodName, "end");
	}

	/**
	 * Back button
	 * 
	 * @return URL
	 * @throws Exception
	 */
	@PostMapping("/basicsetting/confirm/back")
	public String basicSettingConfirmBack() throws Exception {
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		systemLogger.debug(methodName, "end");
		// No session data changes; the startup return route rebuilds the page from the stored
		// startup rows.
		return "redirect:/basicsetting/priority/startup/return";
	}

	/**
	 * Finish screen of the basic settings
	 * 
	 * @param model   Model required on screen
	 * @param status  Session status
	 * @param message Message to display
	 * @return URL
	 * @throws Exception
	 */
	@GetMapping(value = "/basicsetting/finish")
	public String basicsettingFinish(Model model, SessionStatus status, String message) throws Exception {
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// Remove the basic setting data from the session
		session.removeAttribute("nwcard");
		// Along with nwcard, clears every wizard attribute, so a later run starts from the CSV
		// data.
		session.removeAttribute("ups");
		session.removeAttribute("basicSettingManagement");
		session.removeAttribute("basicSettingNewVirtualMachine");
		session.removeAttribute("basicSettingPriorityShutdown");
		session.removeAttribute("basicSettingPriorityStartup");
		session.removeAttribute("basicSettingVcsaInfo");

		// message binds from a request parameter of that name and is null when none is sent.
		model.addAttribute("message", message);

		// Update the display of the screen
		setModelCommonInfo(model);
		systemLogger.debug(methodName, "end");
		return "basicsetting_finish";
	}

}
