/*
 * Runs the monitored-device list screen and the requests that add, edit and delete devices. Device
 * rows are read and written through csvUtilService, and getNode adds a link URL to each row using
 * templates from the systemconfig bundle. insert, edit and delete all follow the same path: check
 * the login user's authority (edit and delete also check SharedInfo.isRunning()), change the
 * stored rows, put message and errorMessage as flash attributes, then redirect to
 * /nodelist/refresh. That refresh action calls nodeRefreshService, recomputes the warning flags
 * and renders the "nodelist" view. Adding or removing a network card also recomputes the UPS stop
 * condition in the system info and reapplies the card trap and daemon setup.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletResponse;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.AccountDto;
import jp.co.ixdadex.oss.ups.va.dto.NodeInfoWithUrlDto;
import jp.co.ixdadex.oss.ups.va.dto.VcsaSessionRestApiDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.form.NodeForm;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import jp.co.ixdadex.oss.ups.va.service.LoginUserService;
import jp.co.ixdadex.oss.ups.va.service.NodeRefreshService;
import jp.co.ixdadex.oss.ups.va.service.NwCardStatusService;
import jp.co.ixdadex.oss.ups.va.service.NwCardUtilsService;
import jp.co.ixdadex.oss.ups.va.service.OtherServerService;
import jp.co.ixdadex.oss.ups.va.service.VmWareService;
import jp.co.ixdadex.oss.ups.va.util.VirtuAttendantUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * 監視機器一覧表示用のコントローラクラス。
 *
 */
@Controller
public class NodeController extends BaseController {

	/**
	 * メソッド開始のログ出力用ログメッセージ。
	 */
	private static final String LOG_START = "start";

	/**
	 * メソッド終端前のログ出力用ログメッセージ。
	 */
	private static final String LOG_END = "end";

	// メッセージＩＤ
	/** ネットワークカード登録失敗。 */
	private static final String MESSAGE_NETWORK_CARD_CONNECT_ERROR = "200201";
	/** ネットワークカード管理ソフトの設定の登録の失敗。 */
	private static final String MESSAGE_REGISTER_MANAGEMENT_SOFT_SETTING_ERROR = "200205";
	/** 入力した情報で接続ができない（ネットワーク機器／アプリ／物理サーバ）。 */
	private static final String MESSAGE_CONNECT_ERROR = "200301";
	/** 機器情報の登録（ネットワーク機器／アプリ／物理サーバ）。 */
	private static final String MESSAGE_INSERT = "200302";
	/** 機器情報の変更（ネットワーク機器／アプリ／物理サーバ）。 */
	private static final String MESSAGE_UPDATE = "200303";
	/** 機器情報の削除（ネットワーク機器／アプリ／物理サーバ）。 */
	private static final String MESSAGE_DELETE = "200304";
	/** 未設定の機器が存在します。設定が必要な場合は、電源制御優先度設定から設定してください。 */
	private static final String MESSAGE_NEW = "200305";
	/** 接続できないものがあります。再接続をしてください。 */
	private static final String MESSAGE_NOCONNECT = "200306";
	/** nodeRefreshに失敗した場合のメッセージID。 */
	private static final String MESSAGE_NODEREFRESH_ERROR = "200307";
	/** nodeInfo取得失敗した場合のメッセージID。 */
	private static final String MESSAGE_NODEINFO_ERROR = "200308";
	/** 入力したＩＰアドレスが既に登録済みの場合のメッセージID。 */
	private static final String MESSAGE_SAME_IPADDRESS_ERROR = "200310";
	/** 機器が登録されていない場合のメッセージID。 */
	private static final String MESSAGE_NODEEMPTY = "200311";
	/** 同じグループIDが設定された機器が2台の場合のメッセージID。 */
	private static final String MESSAGE_GROUP_ERROR = "200312";

	/** 機器情報更新中。 */
	private static final String MESSAGE_UPDATING = "200313";

	/** 機器情報更新失敗。 */
	private static final String MESSAGE_UPDATE_ERROR = "200314";

	/** 機器情報削除失敗。 */
	private static final String MESSAGE_DELETE_ERROR = "200315";

	/** 権限がありませんエラー。 */
	private static final String MESSAGE_AUTHORITY_ERROR = "200001";
	/** 動作中エラー。 */
	private static final String MESSAGE_RUNNING_ERROR = "200003";

	/** 機器種別コード（ネットワークカード）。 */
	private static final String NODE_TYPE_CODE_UPSNWCARD = "1";

	/** 機器種別コード（Virtual Machine）。 */
	private static final String NODE_TYPE_CODE_VIRTUAL_MACHINE = "2";

	/** 機器種別コード（管理ソフト）。 */
	private static final String NODE_TYPE_CODE_MANAGING_SOFTWARE = "3";

	/** 機器種別コード（物理サーバ）。 */
	private static final String NODE_TYPE_CODE_PHYSICAL_SERVER = "4";

	/** 機器種別コード（その他サーバ）。 */
	private static final String NODE_TYPE_CODE_OTHER = "5";

	/** 管理ソフト種別コード（prism）。 */
	private static final String SOFT_TYPE_CODE_PRISM = "1";

	/** 管理ソフト種別コード（CVM）。 */
	private static final String SOFT_TYPE_CODE_CVM = "2";

	/** 管理ソフト種別コード（VCSA）。 */
	private static final String SOFT_TYPE_CODE_VCSA = "3";

	/** 管理ソフト種別コード（ESXi）。 */
	private static final String SOFT_TYPE_CODE_ESXI = "4";

	/** 設定値 開始 */

	/**
	 * 設定ファイルキー定数。
	 */
	private static final String SYSTEM_CONFIG = "systemconfig";

	/** Prism管理ソフトＵＲＬ。 */
	private static final String PRISM_URL = "prism.url";

	/** VCSA管理ソフトＵＲＬ。 */
	private static final String VCSA_URL = "vcsa.url";

	/** ESXi管理ソフトＵＲＬ。 */
	private static final String ESXI_URL = "esxi.url";

	/** ネットワークカードＵＲＬ(HTTP)。 */
	private static final String NWCARD_URL_HTTP = "nwcard.url.http";

	/** ネットワークカードＵＲＬ(HTTPS)。 */
	private static final String NWCARD_URL_HTTPS = "nwcard.url.https";

	/** 設定値 終了 */

	/** 停止優先順位の未登録状態値。 */
	private static final String STOP_PRIORITY_NOT_SET = "0";

	/** 起動優先順位の未登録状態値。 */
	private static final String START_PRIORITY_NOT_SET = "0";

	/** 状態（正常） */
	private static final String STATUS_NORMAL = "1";

	/** HTTPポート定数（HTTP）。 */
	private static final String HTTP_PORT_TYPE_HTTP = "1";

	/**
	 * 構成コード：Nutanix AHV.
	 */
	private final String CONSTITUTION_CODE_NUTANIX_AHV = "1";

	/** NodeRefreshServiceクラス。 */
	@Autowired
	NodeRefreshService nodeRefreshService;

	/** NwCardUtilsServiceクラス。 */
	@Autowired
	NwCardUtilsService nwCardUtilsService;

	/** NwCardStatusServiceクラス。 */
	@Autowired
	NwCardStatusService nwCardStatusService;

	/** OtherServerService */
	@Autowired
	OtherServerService otherServerService;

	/** VmWareService */
	@Autowired
	VmWareService vmWareService;

	/**
	 * コントローラ名を引数にして親クラスのコンストラクタを呼ぶ。
	 */
	public NodeController() {
		// The class object is the only value passed to BaseController. systemLogger,
		// csvUtilService, messageSource and _messageSource are used throughout but not declared
		// here, so they come from the superclass chain.
		super(NodeController.class);
	}

	/**
	 * VirtuAttendantExceptionを処理し、エラーメッセージ付きで監視機器一覧画面を返す。
	 *
	 * @param e        発生した例外
	 * @param response HTTP response object
	 * @param model    Modelクラス
	 * @return 監視機器一覧画面
	 */
	@ExceptionHandler(VirtuAttendantException.class)
	public String handleException(Exception e, HttpServletResponse response,
			Model model) {

		// The handler still renders the list view with status 500, but it adds no nodeList
		// attribute. The page therefore gets only the exception message to show.
		response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		model.addAttribute("errorMessage", e.getMessage());
		return "nodelist";
	}

	/**
	 * 監視機器一覧画面を表示します。
	 *
	 * @param form  NodeFormクラス
	 * @param model Modelクラス
	 * @return 監視機器一覧画面
	 * @throws Exception スーパークラスの例外
	 */
	@GetMapping(value = "/nodelist")
	public String nodelist(NodeForm form, Model model) throws Exception {

		String updatingMessage = null;
		List<NodeInfoWithUrlDto> nodeInfoList = new ArrayList<>();
		// An anonymous class's enclosing method gives this method's own name. Every debug log line
		// here is tagged with it, and other methods repeat the same pattern.
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);
		// If getNode fails, the exception is dropped and the empty list set above is rendered
		// instead.
		try {
			nodeInfoList = getNode();
			if (!CollectionUtils.isEmpty(nodeInfoList)) {
				for (NodeInfoWithUrlDto nodeInfoWithUrlDto : nodeInfoList) {
					// Each status code is blanked, so this first render shows no connection state
					// while the "updating" message is displayed. Real statuses are filled in only
					// by nodelistRefresh.
					nodeInfoWithUrlDto.getNodeInfoEntity().setStatusCode("");
				}
			}

		} catch (Exception e) {
		}
		// 「機器情報更新中」メッセージ表示
		updatingMessage = _messageSource.getMessage(MESSAGE_UPDATING, new String[1], Locale.JAPAN);

		// updatingMessage is always added, even when the list is empty. The new String[1] argument
		// is a one-element array holding null, passed as the message-format argument in every
		// _messageSource lookup in this class.
		model.addAttribute("nodeList", nodeInfoList);
		model.addAttribute("updatingMessage", updatingMessage);
		setModelCommonInfo(model);
		systemLogger.debug(methodName, LOG_END);
		return "nodelist";
	}

	/**
	 * 監視機器一覧画面を更新します。
	 *
	 * @param form  NodeFormクラス
	 * @param model Modelクラス
	 * @return 監視機器一覧画面
	 * @throws Exception スーパークラスの例外
	 */
	@GetMapping(value = "/nodelist/refresh")
	public String nodelistRefresh(@ModelAttribute(value = "message") String message, @ModelAttribute(value = "errorMessage") String errorMessage,
			NodeForm form, Model model) throws Exception {

		// 未設定の機器を判定するフラグ（未設定があったらtrue）
		boolean newMachineFlag = false;
		// 接続できない機器があるかどうかを判定するフラグ（あったらtrue）
		boolean noConnectFlag = false;
		// nodeRefreshErrorMessage holds whichever failure happens last. A refresh failure can be
		// overwritten by a later list-read failure, or cleared when the list turns out to be
		// empty.
		String nodeRefreshErrorMessage = null;
		String newMachineMessage = null;
		String noConnectMessage = null;
		List<NodeInfoWithUrlDto> nodeInfoList = new ArrayList<>();
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);

		// Only a constitution code other than CONSTITUTION_CODE_NUTANIX_AHV needs a session from
		// vmWareService. In that case the session stays null and is passed as null to refresh and
		// deleteVcsaSession.
		SystemInfoEntity systemInfo = csvUtilService.getSystemInfo();
		VcsaSessionRestApiDto vcsaSessionRestApiDto = null;

		/**
		 * Nutanix AHV構成以外の場合
		 */
		if (!CONSTITUTION_CODE_NUTANIX_AHV.equals(systemInfo.getConstitutionCode())) {
			// vCenterサーバセッションを取得する。
			vcsaSessionRestApiDto = vmWareService.getVcsaSession();
			// Without a session the method stops before any refresh. It renders an empty list,
			// keeps the flashed message, and replaces the flashed errorMessage with the VM001005
			// text from messageSource.
			if (Objects.isNull(vcsaSessionRestApiDto)) {

				systemLogger.error(messageSource.getMessage("VM001005"));
				model.addAttribute("nodeList", nodeInfoList);
				model.addAttribute("message", message);
				model.addAttribute("errorMessage", messageSource.getMessage("VM001005"));
				setModelCommonInfo(model);
				systemLogger.debug(methodName, LOG_END);

				return "nodelist";
			}
		}

		// 機器情報の更新を行う。
		try {
			// Refresh runs before getNode, so the list read below reflects the refreshed data
			// whenever refresh succeeds.
			nodeRefreshService.refresh(vcsaSessionRestApiDto);
		} catch (Exception e) {
			// A refresh failure does not stop the method. The stored rows are still read and
			// shown, and the failure appears only as nodeRefreshErrorMessage.
			nodeRefreshErrorMessage = _messageSource.getMessage(MESSAGE_NODEREFRESH_ERROR, new String[1], Locale.JAPAN);
		}

		// 画面表示用の機器情報取得とフラグの判定
		try {
			nodeInfoList = getNode();
			if (!CollectionUtils.isEmpty(nodeInfoList)) {
				for (NodeInfoWithUrlDto nodeInfoWithUrlDto : nodeInfoList) {
					// A device counts as "not yet set" when either its stop or its start priority
					// flag equals "0". One such device anywhere in the list adds newMachineMessage
					// once.
					if (nodeInfoWithUrlDto.getNodeInfoEntity().getStopPrioritysetFlag().equals(STOP_PRIORITY_NOT_SET) || nodeInfoWithUrlDto.getNodeInfoEntity()
							.getStartPrioritysetFlag().equals(START_PRIORITY_NOT_SET)) {
						newMachineFlag = true;
					}
					// Only managing-software rows count toward the connection warning, and any
					// status other than "1" sets the flag. Rows with SOFT_TYPE_CODE_CVM never
					// reach this check, because getNode drops them.
					if (nodeInfoWithUrlDto.getNodeInfoEntity().getTypeCode().equals(NODE_TYPE_CODE_MANAGING_SOFTWARE)
							&& !nodeInfoWithUrlDto.getNodeInfoEntity().getStatusCode().equals(STATUS_NORMAL)) {
						noConnectFlag = true;
					}
				}
				if (newMachineFlag) {
					newMachineMessage = _messageSource.getMessage(MESSAGE_NEW, new String[1], Locale.JAPAN);
					model.addAttribute("newMachineMessage", newMachineMessage);
				}
				if (noConnectFlag) {
					noConnectMessage = _messageSource.getMessage(MESSAGE_NOCONNECT, new String[1], Locale.JAPAN);
					model.addAttribute("noConnectMessage", noConnectMessage);
				}
			}
			// 機器が登録されていない場合のメッセージ出力
			else {
				// An empty list replaces any flashed success message with MESSAGE_NODEEMPTY. It
				// also clears a refresh error, so only the "no devices" text is shown.
				message = _messageSource.getMessage(MESSAGE_NODEEMPTY, new String[1], Locale.JAPAN);
				nodeRefreshErrorMessage = null;
			}

		} catch (Exception e) {
			// A failure here overrides any earlier refresh error. nodeInfoList keeps whatever
			// value it had before getNode threw, which is normally the empty list.
			nodeRefreshErrorMessage = _messageSource.getMessage(MESSAGE_NODEINFO_ERROR, new String[1], Locale.JAPAN);
		}

		// The session is released only after the list has been read. On the AHV path it is null
		// here.
		vmWareService.deleteVcsaSession(vcsaSessionRestApiDto);
		model.addAttribute("nodeList", nodeInfoList);
		model.addAttribute("message", message);
		// The errorMessage flashed by insert, edit or delete is passed through unchanged. Messages
		// built in this method use their own attributes.
		model.addAttribute("errorMessage", errorMessage);
		// 機器情報の更新または取得に失敗したとき
		if (nodeRefreshErrorMessage != null) {
			model.addAttribute("nodeRefreshErrorMessage", nodeRefreshErrorMessage);
		}
		setModelCommonInfo(model);
		systemLogger.debug(methodName, LOG_END);
		return "nodelist";
	}

	/**
	 * 機器情報の登録。
	 *
	 * @param form               NodeFormクラス
	 * @param principal          Principalクラス
	 * @param redirectAttributes リダイレクト先へ値を渡すクラス
	 * @return 監視機器一覧画面
	 */
	@PostMapping(value = "/nodelist/insert")
	public String insert(NodeForm form, Principal principal,
			RedirectAttributes redirectAttributes) {

		String message = null;
		String errorMessage = null;
		boolean result = false;
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);
		// The principal must be a Spring Security Authentication whose principal is an AccountDto.
		// Any other type makes these casts throw ClassCastException.
		Authentication auth = (Authentication) principal;
		AccountDto userDetails = (AccountDto) auth.getPrincipal();
		String loginUser = userDetails.getUsername();

		// 権限のないユーザの場合、登録処理を実行しない。
		if (LoginUserService.checkAuthorityUser(loginUser)) {
			// checkAuthorityUser returning true means the user lacks authority. Nothing is read or
			// written before this redirect.
			errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, LOG_END);
			return "redirect:/nodelist/refresh";
		}

		List<NodeInfoEntity> ipAddressCheckNodeInfoList = new ArrayList<>();

		// IPアドレスの重複確認のため機器情報の取得を行う。
		try {
			// Every stored row of every type is loaded, so the new IP address must differ from all
			// registered devices, not only from devices of the same type.
			ipAddressCheckNodeInfoList = csvUtilService.getNodeInfo();
		} catch (Exception e) {
			systemLogger.trace(e.getMessage());
			errorMessage = _messageSource.getMessage(MESSAGE_CONNECT_ERROR, new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, LOG_END);
			return "redirect:/nodelist/refresh";
		}
		// A null result is handled the same as a read exception: the request is rejected with
		// MESSAGE_CONNECT_ERROR before any connection attempt.
		if (ipAddressCheckNodeInfoList == null) {
			errorMessage = _messageSource.getMessage(MESSAGE_CONNECT_ERROR, new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, LOG_END);
			return "redirect:/nodelist/refresh";
		}
		for (NodeInfoEntity nodeInfo : ipAddressCheckNodeInfoList) {
			// The comparison is exact string equality with no normalisation. Values that differ
			// only in spacing or case count as different addresses.
			if (nodeInfo.getIpAddress().equals(form.getIpAddress())) {
				errorMessage = _messageSource.getMessage(MESSAGE_SAME_IPADDRESS_ERROR, new String[1], Locale.JAPAN);
				redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
				systemLogger.debug(methodName, LOG_END);
				return "redirect:/nodelist/refresh";
			}
		}

		// Only type codes "1" (network card) and "5" (other server) are registered. Any other type
		// code skips both branches and redirects with message and errorMessage both null.
		if (form.getTypeCode().equals(NODE_TYPE_CODE_UPSNWCARD)) {

			List<NodeInfoEntity> nodeInfoList = new ArrayList<>();
			NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();
			nodeInfoEntity.setTypeCode(NODE_TYPE_CODE_UPSNWCARD);
			nodeInfoEntity.setIpAddress(form.getIpAddress());
			nodeInfoEntity.setDescription(form.getDescription());
			// User ID and password are stored only in encrypted form. setValue decrypts them again
			// when it fills the edit form.
			nodeInfoEntity.setUserId(CipherService.encrypt(form.getUserId()));
			nodeInfoEntity.setPassword(CipherService.encrypt(form.getPassword()));
			nodeInfoEntity.setCommunity(form.getCommunity());
			nodeInfoEntity.setSnmpPort(form.getSnmpPort());
			nodeInfoEntity.setHttpPortType(form.getHttpPortType());
			nodeInfoEntity.setHttpPort(form.getHttpPort());
			nodeInfoList.add(nodeInfoEntity);

			try {
				// The status service receives a one-element list, and its returned list replaces
				// nodeInfoList. That is why index 0 below is the card being registered.
				nodeInfoList = nwCardStatusService
						.getNwCardStatusAndCheckConnectable(nodeInfoList);

				// The card is saved only if the status check reports "1". Otherwise nothing is
				// written and MESSAGE_NETWORK_CARD_CONNECT_ERROR is returned.
				if (STATUS_NORMAL.equals(nodeInfoList.get(0).getStatusCode())) {

					csvUtilService.insertNodeInfo(nodeInfoList);

					/** システム設定情報の更新。 */
					List<NodeInfoEntity> networkcardInfoList = csvUtilService.getNodeInfoByType(NODE_TYPE_CODE_UPSNWCARD);
					SystemInfoEntity systemInfo = csvUtilService.getSystemInfo();
					// The stop condition is derived from the number of stored cards after the
					// insert. 0 cards gives "0", 1 gives "1" and 2 gives "2"; above two it is
					// count minus one, so 3 cards give "2" and 5 give "4". delete applies the same
					// rule.
					if (CollectionUtils.isEmpty(networkcardInfoList)) {
						systemInfo.setUpsStopCondition("0");
					} else if (networkcardInfoList.size() <= 2) {
						systemInfo.setUpsStopCondition(String.valueOf(networkcardInfoList.size()));
					} else {
						systemInfo.setUpsStopCondition(String.valueOf(networkcardInfoList.size() - 1));
					}
					// システム設定ファイルを更新する。
					csvUtilService.updateSystemInfo(systemInfo);

					// By this point the card row and the system info have already been written. A
					// failed management-software registration only sets the error and skips the
					// trap and daemon steps; it does not undo those writes.
					if (!nwCardUtilsService
							.registerManagementSoftSetting()) {
						errorMessage = _messageSource
								.getMessage(MESSAGE_REGISTER_MANAGEMENT_SOFT_SETTING_ERROR,
										new String[1], Locale.JAPAN);
					} else {
						// Trap settings are written before the daemon restart, so the restarted
						// daemon starts with the new card list.
						nwCardUtilsService
								.registerNwCardTrapSetting();
						nwCardUtilsService
								.restartNwCardDaemonService();
						message = _messageSource.getMessage(MESSAGE_INSERT,
								new String[1], Locale.JAPAN);
					}

				} else {
					errorMessage = _messageSource.getMessage(
							MESSAGE_NETWORK_CARD_CONNECT_ERROR, new String[1],
							Locale.JAPAN);
				}

			} catch (Exception e) {
				systemLogger.trace(e.getMessage());

				// An exception thrown anywhere in this block maps to the card connection error.
				// That includes exceptions after the row was already inserted, such as during
				// updateSystemInfo.
				errorMessage
						= _messageSource.getMessage(MESSAGE_NETWORK_CARD_CONNECT_ERROR,
								new String[1], Locale.JAPAN);
			}

		} else if (form.getTypeCode().equals(NODE_TYPE_CODE_OTHER)) {
			// 他サーバが応答できるか確認します。
			try {
				// The device is stored only if isServerAlive reports true. A false result and an
				// exception both yield MESSAGE_CONNECT_ERROR.
				result = otherServerService.isServerAlive(form.getIpAddress());
				if (result) {
					// 機器情報を登録します。
					List<NodeInfoEntity> nodeInfo = new ArrayList<>();
					NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();
					nodeInfoEntity.setTypeCode(NODE_TYPE_CODE_OTHER);
					nodeInfoEntity.setIpAddress(form.getIpAddress());
					// Other servers have no separate host-name input, so the IP address is stored
					// as the host name.
					nodeInfoEntity.setHostName(form.getIpAddress());
					nodeInfoEntity.setDescription(form.getDescription());
					nodeInfo.add(nodeInfoEntity);
					csvUtilService.insertNodeInfo(nodeInfo);
					message = _messageSource.getMessage(MESSAGE_INSERT, new String[1], Locale.JAPAN);
				}
				// 入力した情報で接続ができない。
				else {
					errorMessage = _messageSource.getMessage(MESSAGE_CONNECT_ERROR, new String[1], Locale.JAPAN);
				}
			} catch (Exception e) {
				systemLogger.trace(e.getMessage());
				errorMessage = _messageSource.getMessage(MESSAGE_CONNECT_ERROR, new String[1], Locale.JAPAN);
			}
		}
		// Both flash attributes are always set, and one of them may be null. nodelistRefresh then
		// adds them to the model as they are.
		redirectAttributes.addFlashAttribute("message", message);
		redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
		systemLogger.debug(methodName, LOG_END);
		return "redirect:/nodelist/refresh";
	}

	/**
	 * IPアドレスの保持確認。。 接続されていないネットワークカードのIPアドレスリスト取得
	 *
	 * @return IPアドレスリスト
	 *
	 */
	@GetMapping(value = "/nodelist/setipaddress")
	@ResponseBody
	public List<String> setIpAddress() {

		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);
		boolean sameIpAddressFlag = false;

		// 発見されたネットワークカードのリスト
		List<String> networkCardIpAddressList = new ArrayList<>();
		// 未接続のネットワークカードのIPアドレス
		List<String> connectNetworkCardList = new ArrayList<>();
		// 接続されているネットワークカードの情報リスト
		List<NodeInfoEntity> networkCardList = new ArrayList<>();

		// ネットワークカード探索処理
		try {
			// A search failure is only logged, leaving the discovered list empty, so the method
			// returns null.
			networkCardIpAddressList = nwCardUtilsService
					.searchNwCard();
		} catch (Exception e) {
			systemLogger.debug(methodName, "nwCardUtilsService.searchNwCard()で例外:" + e.toString());
		}

		// 機器情報の取得処理
		try {
			// If reading registered cards fails, the registered list stays empty and every
			// discovered address is offered as a choice.
			networkCardList = csvUtilService.getNodeInfoByType(NODE_TYPE_CODE_UPSNWCARD);
		} catch (Exception e) {
			systemLogger.trace(e.getMessage());
		}

		// 未接続のネットワークカードのIPアドレス設定処理
		for (String networkCardIpAddress : networkCardIpAddressList) {
			// The flag is reset for each discovered address. Without this reset, one match would
			// hide every later address.
			sameIpAddressFlag = false;
			for (NodeInfoEntity networkCardRow : networkCardList) {
				// 既に登録しているネットワークカードのIPアドレスと同じIPアドレスがあればフラグを変更
				if (networkCardIpAddress.equals(networkCardRow.getIpAddress())) {
					sameIpAddressFlag = true;
					break;
				}
			}
			// 同じIPアドレスが無ければ、選択肢に表示
			if (!sameIpAddressFlag) {
				connectNetworkCardList.add(networkCardIpAddress);
			}
		}
		if (CollectionUtils.isEmpty(connectNetworkCardList)) {
			// When no unregistered card remains, the endpoint returns null rather than an empty
			// list.
			connectNetworkCardList = null;
		}
		systemLogger.debug(methodName, LOG_END);
		return connectNetworkCardList;
	}

	/**
	 * 機器編集ウィンドウの初期表示用データ取得.
	 *
	 * @param nodeId ネットワーク機器ID
	 * @param form   NodeFormクラス
	 * @return フォーム情報（JSON形式）
	 */
	@GetMapping(value = "/nodelist/setvalue")
	@ResponseBody
	public String setValue(@RequestParam(value = "nodeId") String nodeId, NodeForm form) {

		String json = null;
		// A new ObjectMapper is created on every call and serialises the whole NodeForm, not only
		// the fields set below.
		ObjectMapper mapper = new ObjectMapper();
		List<NodeInfoEntity> nodeInfoList = new ArrayList<>();
		// メソッド名の取得
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);

		// 機器情報の取得処理
		try {
			// If the read fails, the list stays empty, and the form is returned as bound from the
			// request parameters.
			nodeInfoList = csvUtilService.getNodeInfo();
		} catch (Exception e) {
			systemLogger.trace(e.getMessage());
		}

		// 権限のないユーザの場合、ユーザID・パスワードは返却しない。
		boolean noAuthority = LoginUserService.checkAuthorityUser(VirtuAttendantUtils.getLoginUserId());

		// 該当するネットワーク機器データを保存
		for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
			// Authority here comes from VirtuAttendantUtils.getLoginUserId(), not from a Principal
			// parameter. When nodeId matches no row, the form is serialised unchanged.
			if (nodeInfoEntity.getNodeId().equals(nodeId)) {
				form.setIpAddress(nodeInfoEntity.getIpAddress());
				// Only users with authority get decrypted credentials. For other users the userId
				// and password fields keep their request-bound values.
				if (!noAuthority) {
					form.setUserId(CipherService.decrypt(nodeInfoEntity
							.getUserId()));
					form.setPassword(CipherService.decrypt(nodeInfoEntity
							.getPassword()));
				}
				form.setCommunity(nodeInfoEntity.getCommunity());
				form.setSnmpPort(nodeInfoEntity.getSnmpPort());
				form.setHttpPortType(nodeInfoEntity.getHttpPortType());
				form.setHttpPort(nodeInfoEntity.getHttpPort());
				form.setDescription(nodeInfoEntity.getDescription());
				// Only the first row with this nodeId is copied into the form.
				break;
			}
		}

		// If serialisation fails, the error is logged and the method returns null.
		try {
			// OjectMapperを呼び出してJSONテキストへ変換
			json = mapper.writeValueAsString(form);
		} catch (JsonProcessingException e) {
			systemLogger.trace(e.getMessage());
		}

		systemLogger.debug(methodName, LOG_END);
		return json;
	}

	/**
	 * 機器情報の変更。
	 *
	 * @param nodeId             ネットワーク機器ID
	 * @param typeCode           機器種別
	 * @param form               NodeFormクラス
	 * @param principal          Principalクラス
	 * @param redirectAttributes リダイレクト先へ値を渡すクラス
	 * @return 監視機器一覧画面
	 */
	@PostMapping(value = "/nodelist/edit")
	public String edit(@RequestParam(value = "updateNodeId") String nodeId,
			@RequestParam(value = "updateNodeType") String typeCode,
			NodeForm form, Principal principal,
			RedirectAttributes redirectAttributes) {

		String message = null;
		String errorMessage = null;
		boolean result = false;
		List<NodeInfoEntity> nodeInfoList = new ArrayList<>();
		List<NodeInfoEntity> newNodeInfoList = new ArrayList<>();
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);

		// As in insert, the principal must be an Authentication carrying an AccountDto.
		Authentication auth = (Authentication) principal;
		AccountDto userDetails = (AccountDto) auth.getPrincipal();
		String loginUser = userDetails.getUsername();

		// 権限のないユーザの場合、変更処理を実行しない。
		if (LoginUserService.checkAuthorityUser(loginUser)) {
			errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, LOG_END);
			return "redirect:/nodelist/refresh";
		}

		// Edits are refused while SharedInfo reports a run in progress. The current stop/start
		// status text is passed as the message argument.
		if (SharedInfo.isRunning()) {
			errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR, new String[]{SharedInfo.getStopStartStatus().getText()},
					Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, LOG_END);
			return "redirect:/nodelist/refresh";
		}

		List<NodeInfoEntity> ipAddressCheckNodeInfoList = new ArrayList<>();

		// IPアドレスの重複確認のため機器情報の取得を行う。
		try {
			// The same read-failure and null checks as in insert apply here, but they yield
			// MESSAGE_UPDATE_ERROR.
			ipAddressCheckNodeInfoList = csvUtilService.getNodeInfo();
		} catch (Exception e) {
			systemLogger.trace(e.getMessage());
			errorMessage = _messageSource.getMessage(MESSAGE_UPDATE_ERROR, new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, LOG_END);
			return "redirect:/nodelist/refresh";
		}
		if (ipAddressCheckNodeInfoList == null) {
			errorMessage = _messageSource.getMessage(MESSAGE_UPDATE_ERROR, new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, LOG_END);
			return "redirect:/nodelist/refresh";
		}
		for (NodeInfoEntity nodeinfo : ipAddressCheckNodeInfoList) {
			// The row being edited is excluded by nodeId, so saving a node with its own unchanged
			// IP address passes the check.
			if (!nodeinfo.getNodeId().equals(nodeId) && nodeinfo.getIpAddress().equals(form.getIpAddress())) {
				errorMessage = _messageSource.getMessage(MESSAGE_SAME_IPADDRESS_ERROR, new String[1], Locale.JAPAN);
				redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
				systemLogger.debug(methodName, LOG_END);
				return "redirect:/nodelist/refresh";
			}
		}

		try {
			// The rows are read again. The matching entity is changed in place and sent to
			// updateNodeInfo as a one-element list.
			nodeInfoList = csvUtilService.getNodeInfo();
			for (NodeInfoEntity existingNodeInfoEntity : nodeInfoList) {
				if (existingNodeInfoEntity.getNodeId().equals(nodeId)) {
					// The branch is chosen by the typeCode request parameter, not by the stored
					// row's type code. A type outside "1", "2", "4" and "5" changes nothing, and
					// both messages stay null.
					if (typeCode.equals(NODE_TYPE_CODE_UPSNWCARD)) {
						existingNodeInfoEntity.setIpAddress(form.getIpAddress());
						existingNodeInfoEntity.setUserId(CipherService
								.encrypt(form.getUserId()));
						existingNodeInfoEntity.setPassword(CipherService
								.encrypt(form.getPassword()));
						existingNodeInfoEntity.setCommunity(form.getCommunity());
						existingNodeInfoEntity.setSnmpPort(form.getSnmpPort());
						existingNodeInfoEntity.setHttpPortType(form
								.getHttpPortType());
						existingNodeInfoEntity.setHttpPort(form.getHttpPort());
						existingNodeInfoEntity.setDescription(form
								.getDescription());
						newNodeInfoList.add(existingNodeInfoEntity);

						// The edited card is checked with its new values before anything is saved.
						// A status other than "1" leaves the stored row untouched.
						newNodeInfoList = nwCardStatusService
								.getNwCardStatusAndCheckConnectable(newNodeInfoList);

						if (STATUS_NORMAL.equals(newNodeInfoList.get(0)
								.getStatusCode())) {
							csvUtilService
									.updateNodeInfo(newNodeInfoList);
							// Editing a card does not change how many cards are stored, so the UPS
							// stop condition is not recomputed. Only the management-software, trap
							// and daemon steps are repeated.
							if (!nwCardUtilsService
									.registerManagementSoftSetting()) {
								errorMessage
										= _messageSource
												.getMessage(MESSAGE_REGISTER_MANAGEMENT_SOFT_SETTING_ERROR,
														new String[1],
														Locale.JAPAN);
							} else {
								nwCardUtilsService
										.registerNwCardTrapSetting();
								nwCardUtilsService
										.restartNwCardDaemonService();
								message
										= _messageSource.getMessage(
												MESSAGE_UPDATE, new String[1],
												Locale.JAPAN);
							}
						} else {
							errorMessage
									= _messageSource.getMessage(
											MESSAGE_UPDATE_ERROR, new String[1],
											Locale.JAPAN);
						}

					} else if (typeCode.equals(NODE_TYPE_CODE_VIRTUAL_MACHINE)
							|| typeCode.equals(NODE_TYPE_CODE_PHYSICAL_SERVER)) {
						// For virtual machines and physical servers, only the description can be
						// changed. All other fields of the stored row stay as they were.
						existingNodeInfoEntity.setDescription(form
								.getDescription());
						newNodeInfoList.add(existingNodeInfoEntity);
						csvUtilService.updateNodeInfo(newNodeInfoList);
						message = _messageSource.getMessage(MESSAGE_UPDATE,
								new String[1], Locale.JAPAN);
					} else if (typeCode.equals(NODE_TYPE_CODE_OTHER)) {
						// 他サーバが応答できるか確認します。
						result = otherServerService.isServerAlive(form
								.getIpAddress());
						if (result) {
							existingNodeInfoEntity.setIpAddress(form
									.getIpAddress());
							existingNodeInfoEntity.setDescription(form
									.getDescription());
							newNodeInfoList.add(existingNodeInfoEntity);
							csvUtilService
									.updateNodeInfo(newNodeInfoList);
							message
									= _messageSource
											.getMessage(MESSAGE_UPDATE,
													new String[1],
													Locale.JAPAN);
						} else {
							errorMessage
									= _messageSource
											.getMessage(MESSAGE_UPDATE_ERROR,
													new String[1],
													Locale.JAPAN);
						}
					}
					// The loop stops at the first matching nodeId. If no row matches, nothing is
					// updated and both flash values are null.
					break;
				}
			}

		} catch (Exception e) {
			systemLogger.trace(e.getMessage());

			// An exception in any branch maps to MESSAGE_UPDATE_ERROR. A success message already
			// set is still flashed alongside it.
			errorMessage = _messageSource.getMessage(
					MESSAGE_UPDATE_ERROR, new String[1], Locale.JAPAN);
		}
		redirectAttributes.addFlashAttribute("message", message);
		redirectAttributes.addFlashAttribute("errorMessage",
				errorMessage);
		systemLogger.debug(methodName, LOG_END);
		return "redirect:/nodelist/refresh";
	}

	/**
	 * 機器情報の削除。.
	 *
	 * @param nodeId             ネットワーク機器ID
	 * @param typeCode           機器種別
	 * @param principal          Principalクラス
	 * @param redirectAttributes リダイレクト先へ値を渡すクラス
	 * @return 監視機器一覧画面
	 */
	@PostMapping(value = "/nodelist/delete")
	public String delete(@RequestParam(value = "deleteNodeId") String nodeId,
			@RequestParam(value = "deleteNodeType") String typeCode,
			Principal principal, RedirectAttributes redirectAttributes) {

		String message = null;
		String errorMessage = null;
		boolean groupErrFlag = false;
		PriorityInfoEntity priorityInfoEntity = null;
		List<NodeInfoEntity> nodeInfoList = new ArrayList<>();
		List<NodeInfoEntity> newNodeInfoList = new ArrayList<>();
		List<String> nodeIdList = new ArrayList<>();
		List<String> priorityIdList = new ArrayList<>();

		// メソッド名の取得
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);

		Authentication auth = (Authentication) principal;
		AccountDto userDetails = (AccountDto) auth.getPrincipal();
		String loginUser = userDetails.getUsername();

		// 権限のないユーザの場合、削除処理を実行しない。
		if (LoginUserService.checkAuthorityUser(loginUser)) {
			// Deletion uses the same authority check, run-state check and redirect as edit.
			errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, LOG_END);
			return "redirect:/nodelist/refresh";
		}

		if (SharedInfo.isRunning()) {
			errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR, new String[]{SharedInfo.getStopStartStatus().getText()},
					Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, LOG_END);

			return "redirect:/nodelist/refresh";
		}

		// 機器の削除を行う。
		try {

			// 削除対象の機器を検索
			nodeInfoList = csvUtilService.getNodeInfo();
			for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
				if (nodeInfoEntity.getNodeId().equals(nodeId)) {

					// 削除するマシンIDに紐づく優先順位IDのリストを取得
					priorityIdList = getPriorityIdList(nodeId);

					if (typeCode.equals(NODE_TYPE_CODE_UPSNWCARD)) {
						newNodeInfoList.add(nodeInfoEntity);
						newNodeInfoList = nwCardStatusService.getNwCardStatusAndCheckConnectable(newNodeInfoList);
						nodeIdList.add(nodeId);
						// The card row is removed even when the status check above did not report
						// "1".
						csvUtilService.deleteNodeInfo(nodeIdList);

						// 機器ID配下情報の削除。
						if (!CollectionUtils.isEmpty(priorityIdList)) {
							csvUtilService.deletePriorityInfo(priorityIdList);
						}

						/** システム設定情報の更新。 */
						List<NodeInfoEntity> networkcardInfoList = csvUtilService.getNodeInfoByType(NODE_TYPE_CODE_UPSNWCARD);
						SystemInfoEntity systemInfo = csvUtilService.getSystemInfo();
						if (CollectionUtils.isEmpty(networkcardInfoList)) {
							systemInfo.setUpsStopCondition("0");
						} else if (networkcardInfoList.size() <= 2) {
							systemInfo.setUpsStopCondition(String.valueOf(networkcardInfoList.size()));
						} else {
							systemInfo.setUpsStopCondition(String.valueOf(networkcardInfoList.size() - 1));
						}
						// システム設定ファイルを更新する。
						csvUtilService.updateSystemInfo(systemInfo);

						// Trap settings are rewritten and the daemon restarted so they no longer
						// include the removed card.
						nwCardUtilsService.registerNwCardTrapSetting();
						nwCardUtilsService.restartNwCardDaemonService();

						message = _messageSource.getMessage(MESSAGE_DELETE,
								new String[1], Locale.JAPAN);

					} else if (typeCode.equals(NODE_TYPE_CODE_VIRTUAL_MACHINE)) {
						/*
						 * 同じグループIDの機器が2台の場合 ⇒　削除不可
						 */
						try {
							// A lookup failure is only logged. priorityInfoEntity then stays null,
							// the group check is skipped, and the deletion proceeds.
							priorityInfoEntity = getPriorityInfo(nodeId);
						} catch (Exception e) {
							systemLogger.trace(e.getMessage());
						}
						if (priorityInfoEntity != null && !StringUtils.isEmpty(priorityInfoEntity.getGroupId())) {
							// When exactly two priority rows share this VM's group ID, the
							// deletion is refused. groupErrFlag then skips the delete and leaves
							// message null.
							if (isAnotherSameGroupIdExists(priorityInfoEntity)) {
								errorMessage = _messageSource.getMessage(MESSAGE_GROUP_ERROR, new String[1], Locale.JAPAN);
								groupErrFlag = true;
							}
						}
						/**
						 * グループエラー判定。
						 */
						if (!groupErrFlag) {
							nodeIdList.add(nodeId);
							csvUtilService.deleteNodeInfo(nodeIdList);
							// 機器ID配下情報の削除。
							if (!CollectionUtils.isEmpty(priorityIdList)) {
								csvUtilService.deletePriorityInfo(priorityIdList);
							}
							message = _messageSource.getMessage(MESSAGE_DELETE,
									new String[1], Locale.JAPAN);
						}

					} else if (typeCode.equals(NODE_TYPE_CODE_PHYSICAL_SERVER)) {
						// Physical and other servers are deleted without any connection or group
						// check. Their priority rows are removed in the same way.
						nodeIdList.add(nodeId);
						csvUtilService.deleteNodeInfo(nodeIdList);

						// 機器ID配下情報の削除。
						if (!CollectionUtils.isEmpty(priorityIdList)) {
							csvUtilService.deletePriorityInfo(priorityIdList);
						}
						message = _messageSource.getMessage(MESSAGE_DELETE,
								new String[1], Locale.JAPAN);
					} else if (typeCode.equals(NODE_TYPE_CODE_OTHER)) {
						nodeIdList.add(nodeId);
						csvUtilService.deleteNodeInfo(nodeIdList);
						// 機器ID配下情報の削除。
						if (!CollectionUtils.isEmpty(priorityIdList)) {
							csvUtilService.deletePriorityInfo(priorityIdList);
						}
						message = _messageSource.getMessage(MESSAGE_DELETE, new String[1], Locale.JAPAN);
					}
					// Only the first row with this nodeId is handled. An unknown nodeId, or type
					// code "3", deletes nothing and flashes two null values.
					break;
				}
			}
		} catch (Exception e) {
			systemLogger.trace(e.getMessage());

			// An exception maps to MESSAGE_DELETE_ERROR, even if some rows were already removed
			// before it was thrown.
			errorMessage = _messageSource.getMessage(MESSAGE_DELETE_ERROR, new String[1], Locale.JAPAN);
		}
		redirectAttributes.addFlashAttribute("message", message);
		redirectAttributes.addFlashAttribute("errorMessage",
				errorMessage);
		systemLogger.debug(methodName, LOG_END);
		return "redirect:/nodelist/refresh";
	}

	/**
	 * 同じグループが2つかを判断。.
	 *
	 * @param priorityInfoEntity PriorityInfoEntity
	 * @return true 2つのグループ false 1台、3台以上のグループ
	 * @throws Exception スーパークラスの例外
	 */
	public boolean isAnotherSameGroupIdExists(PriorityInfoEntity priorityInfoEntity) throws Exception {
		// The count includes the given row itself when it is stored, so a result of 2 means
		// exactly one other row shares its group. For example, group rows [A, A, B] give true for
		// A; [A] or [A, A, A] give false.
		int count = 0;
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<>();
		priorityInfoList = csvUtilService.getPriorityInfo();
		for (PriorityInfoEntity priorityInfo : priorityInfoList) {
			// The given entity's group ID must not be null. delete checks that it is not empty
			// before calling.
			if (priorityInfoEntity.getGroupId().equals(priorityInfo.getGroupId())) {
				count++;
			}
		}
		if (count == 2) {
			return true;
		}
		return false;
	}

	/**
	 * 機器IDに紐づく優先順位IDを取得する。。
	 *
	 * @param nodeId ネットワーク機器ID
	 * @return 優先順位IDリスト
	 * @throws Exception スーパークラスの例外
	 */
	public List<String> getPriorityIdList(String nodeId) throws Exception {
		// 優先順位IDリスト
		List<String> priorityIdList = new ArrayList<>();
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<>();
		List<NodeInfoEntity> nodeInfoList = new ArrayList<>();

		// Both files are read on each call. That happens in addition to the read already done by
		// the calling delete.
		priorityInfoList = csvUtilService.getPriorityInfo();
		nodeInfoList = csvUtilService.getNodeInfo();
		for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
			// The first row whose node ID matches decides the result. Every priority row with the
			// same machine ID is collected, so more than one ID can be returned.
			if (nodeId.equals(nodeInfoEntity.getNodeId())) {
				for (PriorityInfoEntity priorityInfoEntity : priorityInfoList) {
					// a node without a machine ID (card, other server) owns no priority row
					if (!StringUtils.isEmpty(nodeInfoEntity.getMachineId())
							&& priorityInfoEntity.getMachineId().equals(nodeInfoEntity.getMachineId())) {
						priorityIdList.add(priorityInfoEntity.getPriorityInfoId());
					}
				}
				return priorityIdList;
			}
		}
		// An unknown nodeId yields an empty list, which delete treats as "nothing to remove".
		return priorityIdList;
	}

	/**
	 * 削除するマシンIDからPriorityInfoEntityを取得する。。
	 *
	 * @param nodeId ネットワーク機器ID
	 * @return Entityデータ
	 * @throws Exception スーパークラスの例外
	 */
	public PriorityInfoEntity getPriorityInfo(String nodeId) throws Exception {
		// 優先順位情報
		PriorityInfoEntity priorityInfo = null;
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<>();
		List<NodeInfoEntity> nodeInfoList = new ArrayList<>();

		priorityInfoList = csvUtilService.getPriorityInfo();
		nodeInfoList = csvUtilService.getNodeInfo();
		for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
			if (nodeId.equals(nodeInfoEntity.getNodeId())) {
				for (PriorityInfoEntity priorityInfoEntity : priorityInfoList) {
					// Only the first priority row with the node's machine ID is returned. null
					// means either that the node was not found or that no row matched.
					if (priorityInfoEntity.getMachineId().equals(nodeInfoEntity.getMachineId())) {
						priorityInfo = priorityInfoEntity;
						return priorityInfo;
					}
				}
				return priorityInfo;
			}
		}
		return priorityInfo;
	}

	/**
	 * 監視機器一覧の表示するURLを作成する。。
	 *
	 * @return 監視機器一覧
	 * @throws Exception スーパークラスの例外
	 */
	public List<NodeInfoWithUrlDto> getNode() throws Exception {

		String url = null;
		List<NodeInfoWithUrlDto> nodeInfoWithUrlDtoList = new ArrayList<>();
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);

		// URL管理情報の取得
		ResourceBundle resourceBundle = ResourceBundle.getBundle(SYSTEM_CONFIG);
		String prismUrl = resourceBundle.getString(PRISM_URL);
		String vcsaUrl = resourceBundle.getString(VCSA_URL);
		String esxiUrl = resourceBundle.getString(ESXI_URL);
		// This HTTPS template is only a starting value. Each network-card row below picks its own
		// template.
		String nwcardUrl = resourceBundle.getString(NWCARD_URL_HTTPS);

		List<NodeInfoEntity> nodeInfoList = new ArrayList<>();
		nodeInfoList = csvUtilService.getNodeInfo();

		if (!CollectionUtils.isEmpty(nodeInfoList)) {
			for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
				// url is reset for every row. Types other than managing software and network cards
				// (virtual machine, physical server, other) therefore get a null link.
				url = null;
				if (nodeInfoEntity.getTypeCode().equals(NODE_TYPE_CODE_MANAGING_SOFTWARE)) {
					// 機器監視画面リンクのURL作成
					if (nodeInfoEntity.getSoftTypeCode().equals(SOFT_TYPE_CODE_CVM)) {
						// Rows with SOFT_TYPE_CODE_CVM are left out of the returned list entirely,
						// not just left without a link. They are neither shown nor counted by
						// nodelistRefresh.
						continue;
					}
					if (nodeInfoEntity.getSoftTypeCode().equals(SOFT_TYPE_CODE_PRISM)) {
						if (StringUtils.isEmpty(nodeInfoEntity.getHttpPort())) {
							// MessageFormat fills the template's placeholder with the bare IP
							// address. When a port is stored, it fills it with the IP and port
							// joined by a colon, for example the IP followed by ":8443".
							url = MessageFormat.format(prismUrl, nodeInfoEntity.getIpAddress());
						} else {
							url = MessageFormat.format(prismUrl, nodeInfoEntity.getIpAddress() + ":" + nodeInfoEntity.getHttpPort());
						}
					} else if (nodeInfoEntity.getSoftTypeCode().equals(SOFT_TYPE_CODE_VCSA)) {
						if (StringUtils.isEmpty(nodeInfoEntity.getHttpPort())) {
							url = MessageFormat.format(vcsaUrl, nodeInfoEntity.getIpAddress());
						} else {
							url = MessageFormat.format(vcsaUrl, nodeInfoEntity.getIpAddress() + ":" + nodeInfoEntity.getHttpPort());
						}
					} else if (nodeInfoEntity.getSoftTypeCode().equals(SOFT_TYPE_CODE_ESXI)) {
						if (StringUtils.isEmpty(nodeInfoEntity.getHttpPort())) {
							url = MessageFormat.format(esxiUrl, nodeInfoEntity.getIpAddress());
						} else {
							url = MessageFormat.format(esxiUrl, nodeInfoEntity.getIpAddress() + ":" + nodeInfoEntity.getHttpPort());
						}
					}
				} else if (nodeInfoEntity.getTypeCode().equals(NODE_TYPE_CODE_UPSNWCARD)) {
					// 機器監視画面リンクのURL作成
					if (HTTP_PORT_TYPE_HTTP.equals(nodeInfoEntity.getHttpPortType())) {
						nwcardUrl = resourceBundle.getString(NWCARD_URL_HTTP);
					} else {
						nwcardUrl = resourceBundle.getString(NWCARD_URL_HTTPS);
					}
					if (StringUtils.isEmpty(nodeInfoEntity.getHttpPort())) {
						url = MessageFormat.format(nwcardUrl, nodeInfoEntity.getIpAddress());
					} else {
						url = MessageFormat.format(nwcardUrl, nodeInfoEntity.getIpAddress() + ":" + nodeInfoEntity.getHttpPort());
					}
				}

				// Each row is wrapped with its link, and the stored order is kept.
				NodeInfoWithUrlDto nodeInfoWithUrlDto = new NodeInfoWithUrlDto();
				nodeInfoWithUrlDto.setNodeInfoEntity(nodeInfoEntity);
				nodeInfoWithUrlDto.setUrl(url);
				nodeInfoWithUrlDtoList.add(nodeInfoWithUrlDto);
			}
		}
		systemLogger.debug(methodName, LOG_END);
		return nodeInfoWithUrlDtoList;
	}
}
