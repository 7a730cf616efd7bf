package jp.co.ixdadex.oss.ups.va.controller;

import java.security.Principal;
import java.util.ArrayList;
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
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingForm;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingManagementRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingManagementServerRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingNetworkCardRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingPriorityShutdownRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingPriorityStartupRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingUpsRow;
import jp.co.ixdadex.oss.ups.va.service.BasicSettingService;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import jp.co.ixdadex.oss.ups.va.service.LoginUserService;
import jp.co.ixdadex.oss.ups.va.service.NutanixService;
import jp.co.ixdadex.oss.ups.va.service.NwCardUtilsService;
import jp.co.ixdadex.oss.ups.va.service.VmWareService;
import jp.co.ixdadex.oss.ups.va.util.NetworkUtils;
import jp.co.ixdadex.oss.ups.va.util.UtilityTools;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * This controller finishes the basic setting wizard. It reads the values collected in the session
 * on earlier screens and rewrites node, priority, system and network card settings in a fixed
 * order.
 */
@Controller
public class BasicSettingController extends BaseController {

	/**
	 * session.
	 */
	@Autowired
	HttpSession session;

	/**
	 * Serviceオブジェクト.
	 */
	@Autowired
	NwCardUtilsService nwCardUtilsService;
	@Autowired
	NutanixService nutanixService;
	@Autowired
	VmWareService vmWareService;
	@Autowired
	BasicSettingService basicSettingService;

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

		// The anonymous subclass is created only so that getEnclosingMethod() can supply this
		// method's name for the start and end debug log lines.
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();

		systemLogger.debug(methodName, "start");

		String errorMessage = null;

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
			// After an authority failure, every temporary basic setting kept in the session is
			// removed before the user is sent to logout, so no half-entered data survives.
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
			// While a stop or start run is in progress, registration is refused. The session
			// entries are cleared the same way as for an authority failure.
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
		// The session value replaces the empty list created above. If "nwcard" is missing, this is
		// null and the loop that builds network card nodes throws.
		networkCardList = (ArrayList<BasicSettingNetworkCardRow>) session.getAttribute("nwcard");

		/** SessionからUPS入力値を取得 */
		BasicSettingUpsRow upsInfo = new BasicSettingUpsRow();
		upsInfo = (BasicSettingUpsRow) session.getAttribute("ups");

		/** 管理ソフトウェア情報をSessionから取得 */
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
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
		// Constitution "1" reads physical servers through Prism. Every other value, including "2"
		// and "3", goes through a vCSA session.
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

			// A vCSA session must exist before physical servers can be read. The same session
			// object is passed to getPhysicalServerInfo and then to deleteVcsaSession.
			VcsaSessionRestApiDto vcsaSessionRestApiDto = vmWareService.getVcsaSession(
					nodeInfoEntity);

			// セッションが作れなかった場合vCSAへのHTTPS接続ができないため、エラー終了
			if (Objects.isNull(vcsaSessionRestApiDto)) {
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
		newVirtualMachineInfoList = (List<NodeInfoEntity>) session.getAttribute("basicSettingNewVirtualMachine");

		// セッションの仮想マシンリストが存在する
		if (newVirtualMachineInfoList != null && (!StringUtils.isEmpty(newVirtualMachineInfoList)
				|| newVirtualMachineInfoList.size() != 0)) {

			// A virtual machine whose address equals the resolved vCSA address is marked as
			// stop-priority set only. Every other new virtual machine is marked as both stop- and
			// start-priority set.
			for (NodeInfoEntity newVirtualMachineInfo : newVirtualMachineInfoList) {
				// 仮想マシン情報にvCSAのIPアドレスがある
				if (!StringUtils.isEmpty(newVirtualMachineInfo.getIpAddress())
						&& newVirtualMachineInfo.getIpAddress().equals(vcsaIpAddress)) {
					// The vCSA virtual machine keeps its start-priority flag as it came from the
					// session.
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
				PriorityInfoEntity priorityInfoEntity = new PriorityInfoEntity();

				// Type code "2" is the virtual machine type that getNodeInfoByType("2") reads back
				// further down.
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

				// The vCSA virtual machine gets fixed stop values (order 1000, wait 5, timeout 10,
				// result 1) and no start order. Every other machine gets 999 for both orders,
				// which marks them as not yet set.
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
			// Only virtual machines already stored, including those inserted just above, are
			// searched for the one at the vCSA address. The first match wins.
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
			// When the session holds no vCSA info, vcsaStopTimeoutPeriod stays null, and null is
			// what gets written as the stop timeout.
			if (!ObjectUtils.isEmpty(vcsaInfo)) {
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
						// Only the priority row whose machine ID matches the vCSA virtual machine
						// is updated, and only its stop timeout changes.
						priorityInfo.setStopTimeoutPeriod(vcsaStopTimeoutPeriod);
						updatePriorityInfoList.add(priorityInfo);
						// UpdatePriorityInfo(vCSA停止タイムアウト時間(処理秒)設定) CSV出力
						csvUtilService.updatePriorityInfo(updatePriorityInfoList);
						// 変更のいらない優先順序リストは減らしておく
						priorityInfoList.remove(i);
						// The loop stops right after removing the entry, so the shifted indexes
						// after remove(i) are never visited.
						break;
					}
				}
			}

		}

		/** ネットワークカードList入力値からノード情報Listにデータを追加 */
		List<NodeInfoEntity> insertNodeInfoList = new ArrayList<NodeInfoEntity>();

		// Each network card row becomes a type "1" node. User ID and password are stored
		// encrypted, and all other fields are copied as entered.
		for (BasicSettingNetworkCardRow networkCardInfo : networkCardList) {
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
				// Each server row becomes its own node. The host name literal "AHV " with its
				// trailing space is stored exactly as written.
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
				// The host name literal "ESXi " keeps its trailing space, the same as in the
				// standalone branch.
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
				// Standalone vCSA (constitution "3") has no Prism or CVM nodes, only vCSA and one
				// ESXi node per server row. Any other constitution value adds no management
				// software nodes at all.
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

		// Physical server entities from Prism or vCSA are appended as returned, with no field
		// changes.
		for (NodeInfoEntity nodeInfoEntity : physicalServerList) {
			insertNodeInfoList.add(nodeInfoEntity);
		}

		// InsertNodeInfo(NW保守カード、管理ソフトウェア、物理サーバ) CSV出力準備のため一度現在登録されているノード情報を取得
		List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();
		nodeInfoList = csvUtilService.getNodeInfo();
		List<NodeInfoEntity> nodeInfoListExtraction = new ArrayList<NodeInfoEntity>();

		// Only type codes "1", "3" and "4" are gathered for replacement. Type "2" virtual
		// machines, and the priority data tied to them, are left in place.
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

		// Any virtual machine with either flag at "0" has both flags set to "1". After this, every
		// stored virtual machine counts as priority-set.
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
		// The stored system info is read first so that fields not touched here keep their values.
		// The constitution is always overwritten, but the stop condition and standby time only
		// when non-empty.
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
		// Only the action comes from the input. Standby time and outlets A, B and C are passed as
		// whatever parseOptionalInteger returns for null.
		Optional<Integer> upsStandbyTime = UtilityTools.parseOptionalInteger(null);
		Optional<Integer> outletA = UtilityTools.parseOptionalInteger(null);
		Optional<Integer> outletB = UtilityTools.parseOptionalInteger(null);
		Optional<Integer> outletC = UtilityTools.parseOptionalInteger(null);

		NwCardSettingDto nwCardSettingDto = new NwCardSettingDto(action, upsStandbyTime, outletA, outletB, outletC);
		nwCardUtilsService.registerNwCardSetting(nwCardSettingDto);

		// RegisterManagementSoftwareSettingCsvOutput(仮想化管理ソフト(vCSA, Prism, CVM)) CSV出力
		if (!nwCardUtilsService.registerManagementSoftSetting()) {
			// エラーメッセージ
			errorMessage = _messageSource.getMessage("200205", new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
		}

		// RegisterNwCardTrapSettingCsvOutput(トラップ(NW保守カード、ソフトウェア)) CSV出力
		nwCardUtilsService.registerNwCardTrapSetting();

		// NW保守カードデーモンサービス再起動
		nwCardUtilsService.restartNwCardDaemonService();

		// イベントログ
		eventLogger.info(_messageSource.getMessage("BA203016", new String[] {}, Locale.getDefault()));

		systemLogger.debug(methodName, "end");
		return "redirect:/basicsetting/finish";

	}

}
