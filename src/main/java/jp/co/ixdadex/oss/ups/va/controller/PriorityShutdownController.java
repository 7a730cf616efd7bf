/*
 * Serves the shutdown priority settings screen and its save and run actions. The GET handler reads
 * priority, node, group, script and system records through csvUtilService and sets the VCSA
 * virtual machine's entry apart. It orders the other entries by stop order, and within a group by
 * in-group order and host name, then builds display rows with estimated and maximum total times.
 * Each POST handler checks for a viewer first, then checks SharedInfo for a running process, and
 * redirects back with flash messages. Save and save-and-run pass the submitted rows to
 * updatePriorityShutdown; run and save-and-run then call StopService.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.AccountDto;
import jp.co.ixdadex.oss.ups.va.dto.NodePriorityDto;
import jp.co.ixdadex.oss.ups.va.entity.GroupInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.ScriptInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.PriorityShutdownForm;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingPriorityShutdownRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingScriptRow;
import jp.co.ixdadex.oss.ups.va.service.LoginUserService;
import jp.co.ixdadex.oss.ups.va.service.StopService;
import jp.co.ixdadex.oss.ups.va.util.NetworkUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ResourceLoader;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * 停止優先度設定を左右するクラス
 */
@Controller
public class PriorityShutdownController extends BaseController {

	/** ResourceLoader */
	@Autowired
	ResourceLoader resourceLoader;

	/**
	 * Used only by the run and save-and-run handlers to start the stop process once the authority
	 * and running checks have passed.
	 */
	@Autowired
	StopService stopService;

	/** 文字コードUTF-8 */
	public static final String CHARSET_UTF8 = "UTF-8";

	/** 種別コード(2:仮想マシン) */
	private final String TYPE_CODE_VIRTUAL_MACHINE = "2";

	/** 種別コード(3:管理ソフト) */
	private final String TYPE_CODE_MANAGING_SOFTWARE = "3";

	/** 種別コード(6:スクリプト) */
	private final String TYPE_CODE_SCRIPT = "6";

	/** 種別コード(7:HA無効化) */
	private final String TYPE_CODE_HA_INVALID = "7";

	/** 種別コード(8:DRS無効化) */
	private final String TYPE_CODE_DRS_INVALID = "8";

	/** 種別コード(9:AsyncDRサスペンド) */
	private final String TYPE_CODE_ASYNC_DR_SUSPEND = "9";

	/** 種別コード(13:NutanixFiles停止) */
	private final String TYPE_CODE_NUTANIX_FILES_STOP = "13";

	/** ソフト種別コード(3:VCSA) */
	private final String SOFT_TYPE_CODE_VCSA = "3";

	/** 構成コード（1:Nutanix/AHV） */
	private final String CONSTITUTION_CODE_NUTANIX_AHV = "1";

	/** 構成コード(2:Nutanix/ESXi) */
	private final String CONSTITUTION_CODE_NUTANIX_ESXI = "2";

	/** 構成コード(3:VMware/ESXi) */
	private final String CONSTITUTION_CODE_VMWARE_ESXI = "3";

	/** 停止結果デフォルト値 */
	private final String STOP_RESULT_DEFAULT = "1";

	/** 停止時間デフォルト値（秒） */
	private final String STOP_TIME_DEFAULT = "5";

	/** 停止優先度設定フラグ(0:未設定) */
	private final String PRIORITY_SET_FLAG_NOTSET = "0";

	/** 停止優先度設定フラグ(1:設定済み) */
	private final String PRIORITY_SET_FLAG_SET = "1";

	/** ユーザスクリプトIDの先頭文字列(U～) */
	private final String USER_SCRIPT_ID_HEAD = "U";

	/** 処理フラグ(ノード更新中／1） */
	private final int PROCESSING_FLAG_NODE_REFRESH_RUNNING = 1;

	/** 処理フラグ(実行中／2） */
	private final int PROCESSING_FLAG_RUNNING = 2;

	/** 同じ停止順番のノードで加算する遅延時間(秒) */
	private final double SAME_DELAY_TIME = 0.008;

	/** メッセージ定義(200001:権限エラー) */
	private final String MESSAGE_AUTHORITY_ERROR = "200001";

	/** メッセージ定義(200003:実行中) */
	private final String MESSAGE_RUNNING_ERROR = "200003";

	/** メッセージ定義(200401:保存) */
	private final String MESSAGE_SAVE = "200401";

	/** メッセージ定義(200402:停止優先度情報なし) */
	private final String MESSAGE_PRIORITY_INFO_NONE = "200402";

	/** メッセージ定義(200403:VCSA) */
	private final String MESSAGE_VCSA = "200403";

	/** メッセージ定義(200404:ノード更新中) */
	private final String MESSAGE_NODE_REFRESH_RUNNING = "200404";

	/** メッセージ定義(200405:停止テスト実行中) */
	private final String MESSAGE_TEST_SHUTDOWN_RUNNING = "200405";

	/** メッセージ定義(200406:シャットダウン実行中) */
	private final String MESSAGE_SHUTDOWN_RUNNING = "200406";

	/** イベントログ用コード(設定更新) */
	private final String EVENTLOG_SETTING_UPDATE = "BA203010";

	/** イベントログ用プロセス名(停止優先度設定) */
	private final String EVENTLOG_PROCESS_NAME = "停止優先度設定";

	/** イベントログ用内容(更新) */
	private final String EVENTLOG_PROCESS_CONTENT = "更新";

	/**
	 * コンストラクタ
	 */
	public PriorityShutdownController() {
		// Passes this class to BaseController, which supplies systemLogger, eventLogger,
		// _messageSource and csvUtilService used below.
		super(PriorityShutdownController.class);
	}

	/**
	 * 停止優先度設定画面表示処理
	 * @param form 停止優先度設定Form
	 * @param model モデル
	 * @param message リダイレクトメッセージ
	 * @param errorMessage リダイレクトエラーメッセージ
	 * @return 停止優先度設定画面
	 * @throws Exception 処理に失敗した場合
	 */
	@GetMapping("/priority/shutdown")
	public String priorityShutdown(PriorityShutdownForm form, Model model,
			@ModelAttribute("message") String message, @ModelAttribute("errorMessage") String errorMessage) throws Exception {
		// Reads the method name through an anonymous class so the start and end debug lines name
		// this handler without a hard-coded string.
		String methodName = new Object() { }.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// 更新中、実行中の場合は停止不可とする
		boolean pollingFlag = false;
		// Stays null when neither running counter matches a known processing flag; pollingFlag can
		// then still be true with no banner text.
		String shutdownMessage = null;
		// Either a real shutdown or a test shutdown in progress makes the screen poll. The
		// counters then choose which message is shown.
		if (SharedInfo.isShutdownRunning() || SharedInfo.isTestShutdownRunning()) {
			pollingFlag = true;
			// Node refresh (1) is checked for both kinds before the running value (2), so a
			// refresh takes precedence. For example, shutdown=2 and test=1 shows the node-refresh
			// message.
			if (SharedInfo.getShutdownRunningInt() == PROCESSING_FLAG_NODE_REFRESH_RUNNING
					|| SharedInfo.getTestShutdownRunningInt() == PROCESSING_FLAG_NODE_REFRESH_RUNNING) {
				shutdownMessage = _messageSource.getMessage(
						this.MESSAGE_NODE_REFRESH_RUNNING, new String[1], Locale.JAPAN);
			} else if (SharedInfo.getShutdownRunningInt() == PROCESSING_FLAG_RUNNING) {
				shutdownMessage = _messageSource.getMessage(
						this.MESSAGE_SHUTDOWN_RUNNING, new String[1], Locale.JAPAN);
			} else if (SharedInfo.getTestShutdownRunningInt() == PROCESSING_FLAG_RUNNING) {
				shutdownMessage = _messageSource.getMessage(
						this.MESSAGE_TEST_SHUTDOWN_RUNNING, new String[1], Locale.JAPAN);
			}
		}

		// 停止優先度情報から仮想マシン、管理ソフト、スクリプト、その他情報を抽出
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<>();
		// Holds every stored priority entry. The switch below keeps only the type codes this
		// screen can show and reorder.
		priorityInfoList = csvUtilService.getPriorityInfo();
		List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<>();
		for (PriorityInfoEntity priorityInfo : priorityInfoList) {
			// These String case labels compile only because the type-code fields are final and
			// initialised with literals, which makes them constant expressions.
			switch (priorityInfo.getTypeCode()) {
			case TYPE_CODE_VIRTUAL_MACHINE:
				priorityInfoListExtraction.add(priorityInfo);
				break;

			case TYPE_CODE_MANAGING_SOFTWARE:
				priorityInfoListExtraction.add(priorityInfo);
				break;

			case TYPE_CODE_SCRIPT:
				// A script entry without a stop order is not part of the sequence, so it is
				// neither shown nor counted in the times.
				if (!StringUtils.isEmpty(priorityInfo.getStopOrder())) {
					priorityInfoListExtraction.add(priorityInfo);
				}
				break;

			case TYPE_CODE_HA_INVALID:
				priorityInfoListExtraction.add(priorityInfo);
				break;

			case TYPE_CODE_DRS_INVALID:
				priorityInfoListExtraction.add(priorityInfo);
				break;

			case TYPE_CODE_ASYNC_DR_SUSPEND:
				priorityInfoListExtraction.add(priorityInfo);
				break;

			case TYPE_CODE_NUTANIX_FILES_STOP:
				priorityInfoListExtraction.add(priorityInfo);
				break;

			// Any other type code is dropped here, so it appears nowhere on this screen.
			default:
			}
		}

		// 停止優先度情報にデータが存在しない場合は何も表示なし
		boolean priorityInfoFlag = true;
		// With nothing to show, the handler returns early. Only the flags, the no-data message and
		// the common info reach the view, and the redirected message is replaced.
		if (priorityInfoListExtraction.size() == 0) {
			priorityInfoFlag = false;
			message = _messageSource.getMessage(
					this.MESSAGE_PRIORITY_INFO_NONE, new String[1], Locale.JAPAN);
			model.addAttribute("priorityInfoFlag", priorityInfoFlag);
			model.addAttribute("pollingFlag", pollingFlag);
			model.addAttribute("message", message);
			setModelCommonInfo(model);
			systemLogger.debug(methodName, "end");
			return "priority_shutdown";
		}

		// 管理ソフト情報よりVCSAとなっているデータを取得
		List<NodeInfoEntity> managingSoftwareList = new ArrayList<>();
		// Only the first managing-software node whose soft type is VCSA is used; any later VCSA
		// nodes are ignored.
		managingSoftwareList = csvUtilService.getNodeInfoByType(TYPE_CODE_MANAGING_SOFTWARE);
		NodeInfoEntity vcsaManagingSoftwareInfo = null;
		for (NodeInfoEntity managingSoftwareInfo : managingSoftwareList) {
			if (SOFT_TYPE_CODE_VCSA.equals(managingSoftwareInfo.getSoftTypeCode())) {
				vcsaManagingSoftwareInfo = managingSoftwareInfo;
				break;
			}
		}
		// VCSAとなっている管理ソフト情報が存在する場合
		String vcsaStopTime = null;
		String vcsaStopTimeoutPeriod = null;
		String vcsaName = null;
		String vcsaDescription = null;
		// ObjectUtils.isEmpty is true for null, so this block runs only when a VCSA node was
		// found.
		if (!ObjectUtils.isEmpty(vcsaManagingSoftwareInfo)) {
			// 仮想マシンからVCSAのデータを取得
			List<NodeInfoEntity> vmList = new ArrayList<>();
			vmList = csvUtilService.getNodeInfoByType(TYPE_CODE_VIRTUAL_MACHINE);
			NodeInfoEntity vcsaVirtualMachineInfo = null;
			for (NodeInfoEntity vmInfo : vmList) {
				// The stored address of the VCSA node is resolved to an IP and compared with each
				// virtual machine's IP to find the VM that hosts VCSA.
				String ipAddress = NetworkUtils.getIpAddressByHostName(vcsaManagingSoftwareInfo.getIpAddress());
				if (ipAddress.equals(vmInfo.getIpAddress())) {
					vcsaVirtualMachineInfo = vmInfo;
					break;
				}
			}
			if (!ObjectUtils.isEmpty(vcsaVirtualMachineInfo)) {
				for (int i = 0; i < priorityInfoListExtraction.size(); i++) {
					PriorityInfoEntity priorityInfo = priorityInfoListExtraction.get(i);
					// The VCSA VM's entry is removed from the list after its times and labels are
					// copied. It therefore gets no row, and its times are added once after the
					// loop.
					if (vcsaVirtualMachineInfo.getMachineId().equals(priorityInfo.getMachineId())) {
						vcsaStopTime = priorityInfo.getStopTime();
						vcsaStopTimeoutPeriod = priorityInfo.getStopTimeoutPeriod();
						vcsaName = vcsaVirtualMachineInfo.getHostName();
						vcsaDescription = vcsaVirtualMachineInfo.getDescription();
						priorityInfoListExtraction.remove(i);
						break;
					}
				}
			}
		}

		// 停止順番順にソート
		Collections.sort(priorityInfoListExtraction, new Comparator<PriorityInfoEntity>() {
			@Override
			public int compare(PriorityInfoEntity t1, PriorityInfoEntity t2) {
				// Left-pads the stop order to width 4 behind a fixed "$1" prefix, so string
				// comparison follows numeric order for up to four digits. For example, "3" becomes
				// "$1   3" and "12" becomes "$1  12"; a space sorts before a digit, so 3 comes
				// first.
				String t1str = String.format("$1%4s", t1.getStopOrder());
				String t2str = String.format("$1%4s", t2.getStopOrder());
				return t1str.compareTo(t2str);
			}
		});

		// ノード情報を取得
		List<NodeInfoEntity> nodeInfoList = new ArrayList<>();
		// The full node list is used to look up host names for group sorting and for ungrouped VM
		// and managing-software rows.
		nodeInfoList = csvUtilService.getNodeInfo();

		// ソートしたグループの中でグループ内の停止順番順にソート
		List<PriorityInfoEntity> priorityInfoListSort = new ArrayList<>();
		// The save path gives every member of a group the same stop order, and every row a
		// distinct order. After the sort, each group's entries are therefore contiguous, and this
		// loop can take them as one run.
		for (int i = 0; i < priorityInfoListExtraction.size(); i++) {
			PriorityInfoEntity priorityInfo = priorityInfoListExtraction.get(i);
			if (!StringUtils.isEmpty(priorityInfo.getGroupId())) {
				List<PriorityInfoEntity> priorityInfoListGroup = new ArrayList<>();
				String groupId = priorityInfo.getGroupId();
				// Advances i over consecutive entries with the same groupId. The outer loop's i++
				// then moves to the first entry after the group.
				while (true) {
					PriorityInfoEntity priorityInfoGroup = priorityInfoListExtraction.get(i);
					priorityInfoListGroup.add(priorityInfoGroup);
					if (i + 1 < priorityInfoListExtraction.size()) {
						if (groupId.equals(priorityInfoListExtraction.get(i + 1).getGroupId())) {
							i = i + 1;
						} else {
							break;
						}
					} else {
						break;
					}
				}
				// グループ内の停止順番順にソート
				List<NodePriorityDto> nodePriorityDtoList = new ArrayList<>();
				// Only group entries whose machineId matches a node get a DTO. An entry with no
				// matching node is left out of priorityInfoListSort.
				for (PriorityInfoEntity priorityInfoEntity : priorityInfoListGroup) {
					for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
						if (priorityInfoEntity.getMachineId().equals(nodeInfoEntity.getMachineId())) {
							NodePriorityDto nodePriorityDto = new NodePriorityDto();
							nodePriorityDto.setNodeInfoEntity(nodeInfoEntity);
							nodePriorityDto.setPriorityInfoEntity(priorityInfoEntity);
							nodePriorityDtoList.add(nodePriorityDto);
							break;
						}
					}
				}
				// ソート
				Collections.sort(nodePriorityDtoList, new Comparator<NodePriorityDto>() {
					@Override
					public int compare(NodePriorityDto t1, NodePriorityDto t2) {
						// Sorts by padded in-group order first and breaks ties by host name. For
						// example, order 1 "vm-b" comes before order 2 "vm-a", and order 1 "vm-a"
						// before order 1 "vm-b".
						String t1str = String.format("$1%4s$2%s", t1.getPriorityInfoEntity().getStopOrderInGroup(), t1.getNodeInfoEntity().getHostName());
						String t2str = String.format("$1%4s$2%s", t2.getPriorityInfoEntity().getStopOrderInGroup(), t2.getNodeInfoEntity().getHostName());
						return t1str.compareTo(t2str);
					}
				});
				for (NodePriorityDto nodePriorityDtoEntity : nodePriorityDtoList) {
					priorityInfoListSort.add(nodePriorityDtoEntity.getPriorityInfoEntity());
				}
			} else {
				priorityInfoListSort.add(priorityInfo);
			}
		}

		// グループ情報を取得
		List<GroupInfoEntity> groupInfoList = new ArrayList<>();
		groupInfoList = csvUtilService.getGroupInfo();

		// スクリプト情報を取得
		List<ScriptInfoEntity> scriptInfoList = new ArrayList<>();
		scriptInfoList = csvUtilService.getScriptInfo();

		// 停止優先度設定のビューデータを作成
		List<BasicSettingPriorityShutdownRow> shutdownPriorityList = new ArrayList<>();
		// processingTimeNumber adds up estimated stop times and maxTimeNumber adds up timeout
		// periods. The two sameOrder fields carry maxima across ungrouped VMs that share a stop
		// order.
		double processingTimeNumber = 0;
		double maxTimeNumber = 0;
		double sameOrderMaxStopTime = 0;
		double sameOrderMaxStopTimeoutPeriod = 0;
		for (int i = 0; i < priorityInfoListSort.size(); i++) {
			PriorityInfoEntity priorityInfo = priorityInfoListSort.get(i);
			BasicSettingPriorityShutdownRow shutdownPriority = new BasicSettingPriorityShutdownRow();
			shutdownPriority.setPriorityInfoId(priorityInfo.getPriorityInfoId());
			shutdownPriority.setTypeCode(priorityInfo.getTypeCode());

			switch (priorityInfo.getTypeCode()) {
			// 仮想マシン
			case TYPE_CODE_VIRTUAL_MACHINE:
				// Ungrouped VMs get one row each. Grouped VMs share a single row per group,
				// because the else branch advances i past the whole group.
				if (StringUtils.isEmpty(priorityInfo.getGroupId())) {
					// グループなしの場合
					NodeInfoEntity nodeInfo = new NodeInfoEntity();
					for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
						if (priorityInfo.getMachineId().equals(nodeInfoEntity.getMachineId())) {
							nodeInfo = nodeInfoEntity;
							break;
						}
					}
					shutdownPriority.setName(nodeInfo.getHostName());
					shutdownPriority.setDescription(nodeInfo.getDescription());
					shutdownPriority.setStopTimeoutPeriod(priorityInfo.getStopTimeoutPeriod());
					shutdownPriority.setDeleteButtonFlag(false);

					// 停止目安時間
					sameOrderMaxStopTime = Math.max(sameOrderMaxStopTime, Double.parseDouble(priorityInfo.getStopTime()));
					sameOrderMaxStopTimeoutPeriod = Math.max(sameOrderMaxStopTimeoutPeriod, Double.parseDouble(priorityInfo.getStopTimeoutPeriod()));
					if (i + 1 < priorityInfoListSort.size()) {
						if (priorityInfo.getStopOrder().equals(priorityInfoListSort.get(i + 1).getStopOrder())) {
							// This break leaves the switch, not a loop, and skips the addition
							// below. The row is still added, and the maxima carry to the next
							// entry.
							break;
						}
					}
					// The last VM of a stop order adds the held maxima, and then the maxima reset
					// for the next order.
					processingTimeNumber = processingTimeNumber + sameOrderMaxStopTime;
					maxTimeNumber = maxTimeNumber + sameOrderMaxStopTimeoutPeriod;
					sameOrderMaxStopTime = 0;
					sameOrderMaxStopTimeoutPeriod = 0;

				} else {
					// グループありの場合
					String groupId = priorityInfo.getGroupId();
					GroupInfoEntity groupInfo = new GroupInfoEntity();
					for (GroupInfoEntity groupInfoEntity : groupInfoList) {
						if (groupId.equals(groupInfoEntity.getGroupId())) {
							groupInfo = groupInfoEntity;
							break;
						}
					}
					shutdownPriority.setName(groupInfo.getGroupName());
					shutdownPriority.setDescription(groupInfo.getDescription());
					// The group row shows no timeout of its own; timeouts of the members still
					// count toward maxTimeNumber below.
					shutdownPriority.setStopTimeoutPeriod(null);
					shutdownPriority.setDeleteButtonFlag(false);

					// グループＩＤの保存
					shutdownPriority.setGroupId(groupId);

					// Each pass handles one in-group order step. Parallel members are folded into
					// a single maximum, and a lone member adds its times directly.
					while (true) {
						if (i + 1 < priorityInfoListSort.size()
								&& priorityInfoListSort.get(i).getStopOrderInGroup().equals(
										priorityInfoListSort.get(i + 1).getStopOrderInGroup())) {
							// 同じ停止順番が存在する場合、最大の停止時間のみを取得、それ以外はノード数によって遅延時間を加える
							double priorityMaxStopTime = 0;
							double priorityMaxStopTimeoutPeriod = 0;
							int delayCount = 0;
							while (true) {
								double stopTime = Double.parseDouble(priorityInfoListSort.get(i).getStopTime());
								double stopTimeoutPeriod = Double
										.parseDouble(priorityInfoListSort.get(i).getStopTimeoutPeriod());
								// Each additional parallel member is offset by 0.008 times its
								// position. For example, three members at 20 give 20, 20.008 and
								// 20.016, so the step adds 20.016.
								stopTime = stopTime + (SAME_DELAY_TIME * delayCount);
								if (stopTime > priorityMaxStopTime) {
									priorityMaxStopTime = stopTime;
								}
								if (stopTimeoutPeriod > priorityMaxStopTimeoutPeriod) {
									priorityMaxStopTimeoutPeriod = stopTimeoutPeriod;
								}

								// The bounds check, the group ID lookup and the row reads all
								// use priorityInfoListSort. Keep this in mind before changing
								// the list.
								if (i + 1 < priorityInfoListSort.size()) {
									if (priorityInfoListSort.get(i).getStopOrderInGroup()
											.equals(priorityInfoListSort.get(i + 1).getStopOrderInGroup())) {
										if (groupId.equals(priorityInfoListSort.get(i + 1).getGroupId())) {
											i = i + 1;
											delayCount = delayCount + 1;
										} else {
											// グループIDが替わった場合
											processingTimeNumber = processingTimeNumber + priorityMaxStopTime;
											maxTimeNumber = maxTimeNumber + priorityMaxStopTimeoutPeriod;
											break;
										}
									} else {
										// 停止順番が替わった場合
										processingTimeNumber = processingTimeNumber + priorityMaxStopTime;
										maxTimeNumber = maxTimeNumber + priorityMaxStopTimeoutPeriod;
										break;
									}
								} else {
									// 停止優先度情報のループ数を超えた場合
									processingTimeNumber = processingTimeNumber + priorityMaxStopTime;
									maxTimeNumber = maxTimeNumber + priorityMaxStopTimeoutPeriod;
									break;
								}
							}

						} else {
							// 同じ停止順番が存在しない場合
							processingTimeNumber = processingTimeNumber
									+ Double.parseDouble(priorityInfoListSort.get(i).getStopTime());
							maxTimeNumber = maxTimeNumber
									+ Double.parseDouble(priorityInfoListSort.get(i).getStopTimeoutPeriod());
						}

						// This checks whether the next entry is still in the same group. When it
						// is not, the loop ends with i on the group's last entry, and the for
						// loop's i++ moves past it.
						if (i + 1 < priorityInfoListSort.size()) {
							if (groupId.equals(priorityInfoListSort.get(i + 1).getGroupId())) {
								i = i + 1;
							} else {
								break;
							}
						} else {
							break;
						}
					}
				}
				break;

			// 管理ソフト
			case TYPE_CODE_MANAGING_SOFTWARE:
				// Managing software always stops sequentially, so its stop time and timeout are
				// added directly.
				NodeInfoEntity nodeInfo = new NodeInfoEntity();
				for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
					if (priorityInfo.getMachineId().equals(nodeInfoEntity.getMachineId())) {
						nodeInfo = nodeInfoEntity;
						break;
					}
				}
				shutdownPriority.setName(nodeInfo.getHostName());
				shutdownPriority.setDescription(nodeInfo.getDescription());
				shutdownPriority.setStopTimeoutPeriod(priorityInfo.getStopTimeoutPeriod());
				shutdownPriority.setDeleteButtonFlag(false);
				processingTimeNumber = processingTimeNumber + Double.parseDouble(priorityInfo.getStopTime());
				maxTimeNumber = maxTimeNumber + Double.parseDouble(priorityInfo.getStopTimeoutPeriod());
				break;

			// スクリプト
			case TYPE_CODE_SCRIPT:
				// When no script matches the scriptId, the empty fallback entity has a null
				// timeout, so the parseDouble below throws.
				ScriptInfoEntity scriptInfo = new ScriptInfoEntity();
				for (ScriptInfoEntity scriptInfoEntity : scriptInfoList) {
					if (priorityInfo.getScriptId().equals(scriptInfoEntity.getScriptId())) {
						scriptInfo = scriptInfoEntity;
						break;
					}
				}
				shutdownPriority.setName(scriptInfo.getScriptName());
				shutdownPriority.setDescription(scriptInfo.getDescription());
				// Scripts take their displayed timeout and their maxTimeNumber share from the
				// script record, not from the priority entry.
				shutdownPriority.setStopTimeoutPeriod(scriptInfo.getTimeoutPeriod());
				shutdownPriority.setScriptId(scriptInfo.getScriptId());
				shutdownPriority.setDeleteButtonFlag(true);
				processingTimeNumber = processingTimeNumber + Double.parseDouble(priorityInfo.getStopTime());
				maxTimeNumber = maxTimeNumber + Double.parseDouble(scriptInfo.getTimeoutPeriod());
				break;

			// HA無効化
			case TYPE_CODE_HA_INVALID:
				// The built-in operation rows carry no timeout, so their stop time is added to
				// both the estimated and the maximum total.
				shutdownPriority.setName("HA無効化");
				shutdownPriority.setDescription(null);
				shutdownPriority.setStopTimeoutPeriod(null);
				shutdownPriority.setDeleteButtonFlag(true);
				processingTimeNumber = processingTimeNumber + Double.parseDouble(priorityInfo.getStopTime());
				maxTimeNumber = maxTimeNumber + Double.parseDouble(priorityInfo.getStopTime());
				break;

			// DRS無効化
			case TYPE_CODE_DRS_INVALID:
				shutdownPriority.setName("DRS無効化");
				shutdownPriority.setDescription(null);
				shutdownPriority.setStopTimeoutPeriod(null);
				shutdownPriority.setDeleteButtonFlag(true);
				processingTimeNumber = processingTimeNumber + Double.parseDouble(priorityInfo.getStopTime());
				maxTimeNumber = maxTimeNumber + Double.parseDouble(priorityInfo.getStopTime());
				break;

			// AsyncDRサスペンド
			case TYPE_CODE_ASYNC_DR_SUSPEND:
				shutdownPriority.setName("AsyncDRサスペンド");
				shutdownPriority.setDescription(null);
				shutdownPriority.setStopTimeoutPeriod(null);
				shutdownPriority.setDeleteButtonFlag(true);
				processingTimeNumber = processingTimeNumber + Double.parseDouble(priorityInfo.getStopTime());
				maxTimeNumber = maxTimeNumber + Double.parseDouble(priorityInfo.getStopTime());
				break;

			// NutanixFiles停止
			case TYPE_CODE_NUTANIX_FILES_STOP:
				shutdownPriority.setName("NutanixFiles停止");
				shutdownPriority.setDescription(null);
				shutdownPriority.setStopTimeoutPeriod(null);
				shutdownPriority.setDeleteButtonFlag(true);
				processingTimeNumber = processingTimeNumber + Double.parseDouble(priorityInfo.getStopTime());
				maxTimeNumber = maxTimeNumber + Double.parseDouble(priorityInfo.getStopTime());
				break;

			default:
			}

			// One row is added per loop pass: for an ungrouped entry, for a whole group, or for an
			// unknown type code with only ID and type set.
			shutdownPriorityList.add(shutdownPriority);
		}

		// VCSAの停止目安・停止タイムアウトを加算
		if (!(StringUtils.isEmpty(vcsaStopTime)) && !StringUtils.isEmpty(vcsaStopTimeoutPeriod)) {
			processingTimeNumber = processingTimeNumber + Double.parseDouble(vcsaStopTime);
			maxTimeNumber = maxTimeNumber + Double.parseDouble(vcsaStopTimeoutPeriod);
		}

		// 時刻計算(停止目安)
		int processingTimeInteger = (int) Math.ceil(processingTimeNumber);
		int maxTimeInteger = (int) Math.ceil(maxTimeNumber);
		String processingTime = String.valueOf(processingTimeInteger / 60) + "時間"
				+ String.valueOf(processingTimeInteger % 60) + "分";
		String maxTime = String.valueOf(maxTimeInteger / 60) + "時間" + String.valueOf(maxTimeInteger % 60) + "分";

		// スクリプト設定のビューデータを作成
		List<BasicSettingScriptRow> scriptList = new ArrayList<>();
		for (ScriptInfoEntity scriptInfo : scriptInfoList) {
			// User scripts are those whose ID starts with "U". An empty script ID would make
			// substring throw StringIndexOutOfBoundsException.
			if (USER_SCRIPT_ID_HEAD.equals(scriptInfo.getScriptId().substring(0, 1))) {
				BasicSettingScriptRow script = new BasicSettingScriptRow();
				script.setScriptId(scriptInfo.getScriptId());
				script.setScriptName(scriptInfo.getScriptName());
				script.setDescription(scriptInfo.getDescription());
				script.setScriptTimeoutPeriod(scriptInfo.getTimeoutPeriod());
				scriptList.add(script);
			}
		}
		boolean scriptListFlag = true;
		if (scriptList.size() == 0) { // スクリプト情報にデータが存在しない場合
			scriptListFlag = false;
		}

		// システム情報を取得
		SystemInfoEntity systemInfo = new SystemInfoEntity();
		systemInfo = csvUtilService.getSystemInfo();
		boolean haFlag = false;
		boolean drsFlag = false;
		boolean asyncDrFlag = false;
		boolean nutanixFilesFlag = false;
		boolean haInactiveFlag = false;
		boolean drsInactiveFlag = false;
		String vcsaMessage = null;
		// The configuration code selects which operations the view offers. Both ESXi
		// configurations also set the two inactive flags and show the VCSA message; an unknown
		// code leaves every flag false.
		switch (systemInfo.getConstitutionCode()) {
		// Nutanix/AHV
		case CONSTITUTION_CODE_NUTANIX_AHV:
			haFlag = true;
			drsFlag = false;
			asyncDrFlag = true;
			nutanixFilesFlag = true;
			break;

		// Nutanix/ESXi
		case CONSTITUTION_CODE_NUTANIX_ESXI:
			haFlag = false;
			drsFlag = false;
			asyncDrFlag = true;
			nutanixFilesFlag = true;
			haInactiveFlag = true;
			drsInactiveFlag = true;
			vcsaMessage = _messageSource.getMessage(
					this.MESSAGE_VCSA, new String[1], Locale.JAPAN);
			break;

		// VMware/ESXi
		case CONSTITUTION_CODE_VMWARE_ESXI:
			haFlag = false;
			drsFlag = false;
			asyncDrFlag = false;
			nutanixFilesFlag = false;
			haInactiveFlag = true;
			drsInactiveFlag = true;
			vcsaMessage = _messageSource.getMessage(
					this.MESSAGE_VCSA, new String[1], Locale.JAPAN);
			break;

		default:
		}

		// 画面へ表示データ引き渡し
		PriorityShutdownForm priorityShutdownForm = new PriorityShutdownForm();
		priorityShutdownForm.setPriorityShutdownList(shutdownPriorityList);
		priorityShutdownForm.setScriptList(scriptList);
		// Both message and errorMessage come from the redirect flash attributes set by the POST
		// handlers.
		model.addAttribute("stopDatetime", systemInfo.getStopDatetime());
		model.addAttribute("processingTime", processingTime);
		model.addAttribute("maxTime", maxTime);
		model.addAttribute("priorityShutdownForm", priorityShutdownForm);
		model.addAttribute("haFlag", haFlag);
		model.addAttribute("drsFlag", drsFlag);
		model.addAttribute("asyncDrFlag", asyncDrFlag);
		model.addAttribute("nutanixFilesFlag", nutanixFilesFlag);
		model.addAttribute("scriptListFlag", scriptListFlag);
		model.addAttribute("haInactiveFlag", haInactiveFlag);
		model.addAttribute("drsInactiveFlag", drsInactiveFlag);
		model.addAttribute("priorityInfoFlag", priorityInfoFlag);
		model.addAttribute("pollingFlag", pollingFlag);
		model.addAttribute("vcsaStopTimeoutPeriod", vcsaStopTimeoutPeriod);
		model.addAttribute("vcsaName", vcsaName);
		model.addAttribute("vcsaDescription", vcsaDescription);
		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);
		model.addAttribute("vcsaMessage", vcsaMessage);
		model.addAttribute("shutdownMessage", shutdownMessage);
		setModelCommonInfo(model);

		systemLogger.debug(methodName, "end");
		return "priority_shutdown";
	}

	/**
	 * 停止優先度設定 保存ボタンの処理
	 * @param form 停止優先度設定Form
	 * @param principal 認証済みユーザID情報
	 * @return priority/shutdownにリダイレクト
	 * @throws Exception 処理に失敗した場合
	 */
	@PostMapping("/priority/shutdown/save")
	public String priorityShutdownSave(PriorityShutdownForm form, Principal principal,
			RedirectAttributes redirectAttributes) throws Exception {
		String methodName = new Object() { }.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		String message = null;
		String errorMessage = null;

		// ログインユーザを取得
		Authentication auth = (Authentication) principal;
		// Assumes the authenticated principal is an AccountDto; any other principal type fails
		// with ClassCastException.
		AccountDto userDetails = (AccountDto) auth.getPrincipal();
		String loginUser = userDetails.getUsername();

		// 閲覧者の場合は更新できない
		if (LoginUserService.checkAuthorityUser(loginUser)) {
			errorMessage = _messageSource.getMessage(this.MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, "end");
			return "redirect:/priority/shutdown";
		}

		// 実行中は更新不可
		if (SharedInfo.isRunning()) {
			errorMessage = _messageSource.getMessage(
					this.MESSAGE_RUNNING_ERROR, new String[]{SharedInfo.getStopStartStatus().getText()}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, "end");
			return "redirect:/priority/shutdown";
		}

		// 停止優先度情報を更新
		updatePriorityShutdown(form.getPriorityShutdownList(), form.getVcsaStopTimeoutPeriod());

		// The success message goes through a flash attribute and reaches the GET handler's message
		// parameter after the redirect.
		message = _messageSource.getMessage(this.MESSAGE_SAVE, new String[1], Locale.JAPAN);
		redirectAttributes.addFlashAttribute("message", message);

		systemLogger.debug(methodName, "end");
		return "redirect:/priority/shutdown";
	}

	/**
	 * 停止優先度設定 実行ボタンの処理
	 * @param principal 認証済みユーザID情報
	 * @return priority/shutdownにリダイレクト
	 * @throws Exception 処理に失敗した場合
	 */
	@PostMapping("/priority/shutdown/running")
	public String priorityShutdownRunning(Principal principal, RedirectAttributes redirectAttributes) throws Exception {
		String methodName = new Object() { }.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		String errorMessage = null;

		// ログインユーザを取得
		Authentication auth = (Authentication) principal;
		AccountDto userDetails = (AccountDto) auth.getPrincipal();
		String loginUser = userDetails.getUsername();

		// 閲覧者の場合は停止できない
		if (LoginUserService.checkAuthorityUser(loginUser)) {
			errorMessage = _messageSource.getMessage(this.MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, "end");
			return "redirect:/priority/shutdown";
		}

		// 実行中は停止不可
		if (SharedInfo.isRunning()) {
			errorMessage = _messageSource.getMessage(
					this.MESSAGE_RUNNING_ERROR, new String[]{SharedInfo.getStopStartStatus().getText()}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, "end");
			return "redirect:/priority/shutdown";
		}

		// 停止処理実行
		stopService.stopByController();

		systemLogger.debug(methodName, "end");
		return "redirect:/priority/shutdown";
	}

	/**
	 * 停止優先度設定 保存実行ボタンの処理
	 * @param form 停止優先度設定Form
	 * @param principal 認証済みユーザID情報
	 * @return priority/shutdownにリダイレクト
	 * @throws Exception 処理に失敗した場合
	 */
	@PostMapping("/priority/shutdown/save/running")
	public String priorityShutdownSaveRunning(PriorityShutdownForm form, Principal principal,
			RedirectAttributes redirectAttributes) throws Exception {
		String methodName = new Object() { }.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		String errorMessage = null;

		// ログインユーザを取得
		Authentication auth = (Authentication) principal;
		AccountDto userDetails = (AccountDto) auth.getPrincipal();
		String loginUser = userDetails.getUsername();

		// 閲覧者の場合は保存・実行ができない
		if (LoginUserService.checkAuthorityUser(loginUser)) {
			errorMessage = _messageSource.getMessage(this.MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, "end");
			return "redirect:/priority/shutdown";
		}

		// 実行中は停止不可
		if (SharedInfo.isRunning()) {
			errorMessage = _messageSource.getMessage(
					this.MESSAGE_RUNNING_ERROR, new String[]{SharedInfo.getStopStartStatus().getText()}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, "end");
			return "redirect:/priority/shutdown";
		}

		// 停止優先度情報を更新
		updatePriorityShutdown(form.getPriorityShutdownList(), form.getVcsaStopTimeoutPeriod());

		// 停止処理実行
		stopService.stopByController();

		systemLogger.debug(methodName, "end");
		return "redirect:/priority/shutdown";
	}

	/**
	 * 停止優先度情報の更新処理
	 * @param priorityShutdownList 停止優先度設定画面情報リスト
	 * @param vcsaStopTimeoutPeriod VCSAの停止タイムアウト期間
	 * @throws Exception 処理に失敗した場合
	 */
	private void updatePriorityShutdown(List<BasicSettingPriorityShutdownRow> priorityShutdownList,
			String vcsaStopTimeoutPeriod) throws Exception {
		String methodName = new Object() { }.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// priorityShutdownListがnullの場合は空リストを作成する
		if (ObjectUtils.isEmpty(priorityShutdownList)) {
			priorityShutdownList = new ArrayList<>();
		}

		// 停止優先度情報から仮想マシン、管理ソフト、スクリプト、その他情報を抽出
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<>();
		// The same filter as the display path is applied, so the stored entries match the rows the
		// screen showed; excluded types are never updated or deleted here.
		priorityInfoList = csvUtilService.getPriorityInfo();
		List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<>();
		for (PriorityInfoEntity priorityInfo : priorityInfoList) {
			switch (priorityInfo.getTypeCode()) {
			case TYPE_CODE_VIRTUAL_MACHINE:
				priorityInfoListExtraction.add(priorityInfo);
				break;

			case TYPE_CODE_MANAGING_SOFTWARE:
				priorityInfoListExtraction.add(priorityInfo);
				break;

			case TYPE_CODE_SCRIPT:
				if (!StringUtils.isEmpty(priorityInfo.getStopOrder())) {
					priorityInfoListExtraction.add(priorityInfo);
				}
				break;

			case TYPE_CODE_HA_INVALID:
				priorityInfoListExtraction.add(priorityInfo);
				break;

			case TYPE_CODE_DRS_INVALID:
				priorityInfoListExtraction.add(priorityInfo);
				break;

			case TYPE_CODE_ASYNC_DR_SUSPEND:
				priorityInfoListExtraction.add(priorityInfo);
				break;

			case TYPE_CODE_NUTANIX_FILES_STOP:
				priorityInfoListExtraction.add(priorityInfo);
				break;

			default:
			}
		}

		// 管理ソフト情報よりVCSAとなっているデータを取得
		List<NodeInfoEntity> managingSoftwareList = new ArrayList<>();
		managingSoftwareList = csvUtilService.getNodeInfoByType(TYPE_CODE_MANAGING_SOFTWARE);
		NodeInfoEntity vcsaManagingSoftwareInfo = null;
		for (NodeInfoEntity managingSoftwareInfo : managingSoftwareList) {
			if (SOFT_TYPE_CODE_VCSA.equals(managingSoftwareInfo.getSoftTypeCode())) {
				vcsaManagingSoftwareInfo = managingSoftwareInfo;
				break;
			}
		}
		// VCSAを更新
		if (!ObjectUtils.isEmpty(vcsaManagingSoftwareInfo)) {
			//仮想マシンからVCSAのデータを取得
			List<NodeInfoEntity> vmList = new ArrayList<>();
			vmList = csvUtilService.getNodeInfoByType(TYPE_CODE_VIRTUAL_MACHINE);
			NodeInfoEntity vcsaVirtualMachineInfo = null;
			// Here the VCSA address is resolved once before the loop, and the result is compared
			// with each virtual machine's IP.
			String ipAddress = NetworkUtils.getIpAddressByHostName(vcsaManagingSoftwareInfo.getIpAddress());
			for (NodeInfoEntity vmInfo : vmList) {
				if (ipAddress.equals(vmInfo.getIpAddress())) {
					vcsaVirtualMachineInfo = vmInfo;
					break;
				}
			}
			// VCSAとなっている仮想マシン情報が存在する場合
			if (!ObjectUtils.isEmpty(vcsaVirtualMachineInfo)) {
				// 停止タイムアウト期間情報更新
				for (int i = 0; i < priorityInfoListExtraction.size(); i++) {
					PriorityInfoEntity priorityInfo = priorityInfoListExtraction.get(i);
					if (vcsaVirtualMachineInfo.getMachineId().equals(priorityInfo.getMachineId())) {
						List<PriorityInfoEntity> updatePriorityInfoList = new ArrayList<>();
						// Only the timeout of the VCSA entry is changed, and it is written at
						// once; its stop order is left as it was.
						priorityInfo.setStopTimeoutPeriod(vcsaStopTimeoutPeriod);
						updatePriorityInfoList.add(priorityInfo);
						csvUtilService.updatePriorityInfo(updatePriorityInfoList);
						// Removing the VCSA entry here keeps it out of the delete list built
						// below.
						priorityInfoListExtraction.remove(i);
						break;
					}
				}
			}
		}

		// 停止優先度情報を同期する
		List<PriorityInfoEntity> insertPriorityInfoList = new ArrayList<>();
		List<PriorityInfoEntity> updatePriorityInfoList = new ArrayList<>();
		// Starts as a copy of every candidate; each matched entry is removed from it, and whatever
		// remains is deleted.
		List<PriorityInfoEntity> deletePriorityInfoList = new ArrayList<>(priorityInfoListExtraction);
		boolean matchFlag = false;
		for (int i = 0; i < priorityShutdownList.size(); i++) {
			BasicSettingPriorityShutdownRow priorityShutdownRow = priorityShutdownList.get(i);
			if (StringUtils.isEmpty(priorityShutdownRow.getGroupId())) { // グループがない場合
				// プライオリティＩＤの値の一致確認
				for (int j = 0; j < deletePriorityInfoList.size(); j++) {
					PriorityInfoEntity priorityInfo = deletePriorityInfoList.get(j);
					// Ungrouped rows match a stored entry by priority ID. The row position becomes
					// the stop order, so row index 0 gets order "1".
					if (priorityInfo.getPriorityInfoId().equals(priorityShutdownRow.getPriorityInfoId())) {
						// 一致した場合更新リストに追加する
						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						updatePriorityInfo.setStopOrder(String.valueOf(i + 1));
						updatePriorityInfo.setStopTimeoutPeriod(priorityShutdownRow.getStopTimeoutPeriod());
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						matchFlag = true;
						break;
					}
				}
			} else { // グループがある場合
				// グループＩＤの値の一致確認
				for (int j = 0; j < deletePriorityInfoList.size(); j++) {
					PriorityInfoEntity priorityInfo = deletePriorityInfoList.get(j);
					// Every stored entry of the group gets the group row's position as its stop
					// order. j-- re-checks the slot the removal just shifted into.
					if (priorityShutdownRow.getGroupId().equals(priorityInfo.getGroupId())) {
						// 一致した場合更新リストに追加する
						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						updatePriorityInfo.setStopOrder(String.valueOf(i + 1));
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						j--;
					}
				}
				// A group row is always marked as matched, so it never causes an insert, even when
				// no stored entry carried its groupId.
				matchFlag = true;
			}
			// A row that matched no stored entry is treated as new. It gets its position as stop
			// order and default stop time and result, but no priority ID.
			if (!matchFlag) { // 一致しない場合、新規追加なので追加リストに追加する
				PriorityInfoEntity insertPriorityInfo = new PriorityInfoEntity();
				insertPriorityInfo.setTypeCode(priorityShutdownRow.getTypeCode());
				insertPriorityInfo.setScriptId(priorityShutdownRow.getScriptId());
				insertPriorityInfo.setStopOrder(String.valueOf(i + 1));
				insertPriorityInfo.setStopTime(STOP_TIME_DEFAULT);
				insertPriorityInfo.setStopResult(STOP_RESULT_DEFAULT);
				insertPriorityInfoList.add(insertPriorityInfo);
			}
			// Reset for the next row, because only the ungrouped branch leaves the flag false on a
			// miss.
			matchFlag = false;
		}
		// 更新処理のみをするメソッドの実行
		csvUtilService.updatePriorityInfo(updatePriorityInfoList);
		// 削除処理を追加
		if (deletePriorityInfoList.size() != 0) {
			List<String> deletePriorityInfoKeyList = new ArrayList<>();
			for (PriorityInfoEntity priorityInfoEntity : deletePriorityInfoList) {
				deletePriorityInfoKeyList.add(priorityInfoEntity.getPriorityInfoId());
			}
			csvUtilService.deletePriorityInfo(deletePriorityInfoKeyList);
		}
		// 登録処理の場合
		if (insertPriorityInfoList.size() != 0) {
			//  停止優先度情報の登録の際にスクリプトの場合、停止目安時間がスクリプト情報の時間より長い場合は時間を合わせる
			for (PriorityInfoEntity insertPriorityInfo : insertPriorityInfoList) {
				if (TYPE_CODE_SCRIPT.equals(insertPriorityInfo.getTypeCode())) {
					// The script record is looked up by the new entry's scriptId; its timeout caps
					// the default stop time.
					ScriptInfoEntity scriptInfo = csvUtilService.getScriptInfo(insertPriorityInfo.getScriptId());
					// If the script's timeout is shorter than the default stop time of 5, the stop
					// time is lowered to it. For example, a timeout of "3" gives a stop time of
					// "3".
					if (Integer.parseInt(STOP_TIME_DEFAULT) > Integer.parseInt(scriptInfo.getTimeoutPeriod())) {
						insertPriorityInfo.setStopTime(scriptInfo.getTimeoutPeriod());
					}
				}
			}
			csvUtilService.insertPriorityInfo(insertPriorityInfoList);
		}

		// 仮想マシンのノード情報の停止優先度設定フラグを未設定→設定済みに変更する
		List<NodeInfoEntity> vmNodeInfoList = csvUtilService.getNodeInfoByType(TYPE_CODE_VIRTUAL_MACHINE);
		List<NodeInfoEntity> updateNodeInfoList = new ArrayList<>();
		for (NodeInfoEntity nodeInfoEntity : vmNodeInfoList) {
			if (PRIORITY_SET_FLAG_NOTSET.equals(nodeInfoEntity.getStopPrioritysetFlag())) {
				nodeInfoEntity.setStopPrioritysetFlag(PRIORITY_SET_FLAG_SET);
				updateNodeInfoList.add(nodeInfoEntity);
			}
		}
		csvUtilService.updateNodeInfo(updateNodeInfoList);

		// An info event is logged with the process name and content as message arguments, using
		// the default locale rather than Locale.JAPAN.
		eventLogger.info(_messageSource.getMessage(
				this.EVENTLOG_SETTING_UPDATE, new String[]{this.EVENTLOG_PROCESS_NAME, this.EVENTLOG_PROCESS_CONTENT}, Locale.getDefault()));
		systemLogger.debug(methodName, "end");
		return;
	}
}
