/*
 * Serves the startup-priority screen and saves its order. The GET handler reads priority, node,
 * group, script and system data through csvUtilService. It filters and sorts that data into one
 * display row per ungrouped entry and one per run of grouped machines, estimates the total
 * processing time and sets the view flags. The three POST handlers save the submitted order, start
 * the startup run, or do both in that order. Each POST first refuses the request when
 * checkAuthorityUser returns true or SharedInfo.isRunning() is true, then redirects to the GET
 * handler with a flash message. Saving goes through updatePriorityStartup, which works out which
 * entries to update, delete and insert by comparing the form rows against the same filtered
 * priority data the GET handler shows.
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
import jp.co.ixdadex.oss.ups.va.form.PriorityStartupForm;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingPriorityStartupRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingScriptRow;
import jp.co.ixdadex.oss.ups.va.service.LoginUserService;
import jp.co.ixdadex.oss.ups.va.service.StartService;
import jp.co.ixdadex.oss.ups.va.service.VmWareService;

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
 * 起動優先度設定のControllerクラスです。
 *
 */
@Controller
public class PriorityStartupController extends BaseController {

	public static final String CHARSET_UTF8 = "UTF-8";

	@Autowired
	ResourceLoader resourceLoader;

	/**
	 * Used by the running and save-and-run endpoints to request the startup run through
	 * startByController.
	 */
	@Autowired
	StartService startService;

	@Autowired
	VmWareService vmWareService;

	/** 区分値(機器) */
	private final String TYPE_CODE_VIRTUAL_MACHINE = "2";

	/** 区分値(管理用ソフトウェア) */
	private final String TYPE_CODE_MANAGING_SOFTWARE = "3";

	/** 区分値(スクリプト) */
	private final String TYPE_CODE_SCRIPT = "6";

	/** 区分値(HA有効化) */
	private final String TYPE_CODE_HA_VALID = "10";

	/** 区分値(DRS有効化) */
	private final String TYPE_CODE_DRS_VALID = "11";

	/** 区分値(AsyncDRリスタート) */
	private final String TYPE_CODE_ASYNC_DR_RESTART = "12";

	/** 区分値(NutanixFiles起動) */
	private final String TYPE_CODE_NUTANIX_FILES_STARTUP = "14";

	/** 区分値(Nutanix/AHV) */
	private final String CONSTITUTION_CODE_NUTANIX_AHV= "1";

	/** 区分値(Nutanix/ESXi) */
	private final String CONSTITUTION_CODE_NUTANIX_ESXI = "2";

	/** 区分値(VMware/ESXi) */
	private final String CONSTITUTION_CODE_VMWARE_ESXI = "3";

	/** 実行結果初期値 */
	private final String START_RESULT_DEFAULT = "1";

	/** 起動時間初期値 */
	private final String START_TIME_DEFAULT = "2";

	/** 起動優先度設定フラグ(未設定) */
	private final String PRIORITY_SET_FLAG_NOTSET = "0";

	/** 起動優先度設定フラグ(設定) */
	private final String PRIORITY_SET_FLAG_SET = "1";

	/** ユーザスクリプトID先頭 */
	private final String USER_SCRIPT_ID_HEAD = "U";

	/** ノード情報によるリフレッシュ実行中フラグ */
	private final int PROCESSING_FLAG_NODE_REFRESH_RUNNING = 1;

	/** 処理実行中フラグ */
	private final int PROCESSING_FLAG_RUNNING = 2;

	/** 同一起動優先度の待ち時間計算値 */
	private final double SAME_DELAY_TIME = 0.008;

	/** メッセージID 権限エラー */
	private final String MESSAGE_AUTHORITY_ERROR = "200001";

	/** メッセージID 実行エラー */
	private final String MESSAGE_RUNNING_ERROR = "200003";

	/** メッセージID 保存 */
	private final String MESSAGE_SAVE = "200501";

	/** メッセージID 起動優先度設定情報なし */
	private final String MESSAGE_PRIORITY_INFO_NONE = "200502";

	/** メッセージID ノード情報によるリフレッシュ実行中 */
	private final String MESSAGE_NODE_REFRESH_RUNNING = "200404";

	/** メッセージID テスト起動実行中 */
	private final String MESSAGE_TEST_STARTUP_RUNNING = "200503";

	/** メッセージID 起動実行中 */
	private final String MESSAGE_STARTUP_RUNNING = "200504";

	/** イベントログID 保存 */
	private final String EVENTLOG_SETTING_UPDATE = "BA203010";

	/** イベントログ用プロセス名 */
	private final String EVENTLOG_PROCESS_NAME = "起動優先度設定";

	/** イベントログ用プロセス内容 */
	private final String EVENTLOG_PROCESS_CONTENT = "更新";


	/**
	 * コンストラクタ
	 */
	public PriorityStartupController() {
        super(PriorityStartupController.class);
    }


	/**
	 * 起動優先度設定表示処理
	 * @return 起動優先度設定Html
	 */
    @GetMapping("/priority/startup")
    public String priorityStartup(
    		PriorityStartupForm form,
        	Model model,
        	@ModelAttribute("message") String message,
        	@ModelAttribute("errorMessage") String errorMessage) throws Exception {

        // Gets the name of the current method from an anonymous class's enclosing method, so the
        // start and end debug lines carry it without a hard-coded string.
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

    	// pollingFlag becomes true whenever SharedInfo reports a startup or a test startup
    	// running, and it is passed to the view together with the status message chosen below.
    	boolean pollingFlag = false;
    	String startupMessage = null;

    	if (SharedInfo.isStartupRunning() || SharedInfo.isTestStartupRunning()) {

    		pollingFlag = true;

    		// Node refresh (1) is checked first on either flag, so it takes precedence over both
    		// running states. If a flag is set but neither value is 1 or 2, startupMessage stays
    		// null while pollingFlag is still true.
    		if (SharedInfo.getStartupRunningInt() == PROCESSING_FLAG_NODE_REFRESH_RUNNING
    				|| SharedInfo.getTestStartupRunningInt() == PROCESSING_FLAG_NODE_REFRESH_RUNNING) {

    			startupMessage = _messageSource.getMessage(MESSAGE_NODE_REFRESH_RUNNING, new String[1], Locale.JAPAN);

    		} else if (SharedInfo.getStartupRunningInt() == PROCESSING_FLAG_RUNNING) {

    			startupMessage = _messageSource.getMessage(MESSAGE_STARTUP_RUNNING, new String[1], Locale.JAPAN);

    		} else if (SharedInfo.getTestStartupRunningInt() == PROCESSING_FLAG_RUNNING) {

    			startupMessage = _messageSource.getMessage(MESSAGE_TEST_STARTUP_RUNNING, new String[1], Locale.JAPAN);
    		}
    	}

    	// 起動優先度設定情報取得
    	List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
		priorityInfoList = csvUtilService.getPriorityInfo();

		boolean priorityInfoFlag = true;
		boolean startOrderFlag = true;

		// 起動優先度設定情報が無い場合
		if (priorityInfoList.size() == 0) {

			// With no priority entries at all, the incoming message is replaced by the "no
			// priority info" message and the view is returned with only four flags and the common
			// info. The node, group, script and system lookups are skipped.
			priorityInfoFlag = false;
			message = _messageSource.getMessage(MESSAGE_PRIORITY_INFO_NONE, new String[1], Locale.JAPAN);

			model.addAttribute("priorityInfoFlag", priorityInfoFlag);
			model.addAttribute("startOrderFlag", startOrderFlag);
			model.addAttribute("pollingFlag", pollingFlag);
			model.addAttribute("message", message);

			setModelCommonInfo(model);
			systemLogger.debug(methodName, "end");

			return "priority_startup";
		}

		// 起動順序のある機器・スクリプトと、管理用ソフトウェア・HA有効化・DRS有効化・AsyncDRリスタート・NutanixFiles起動を抽出

		List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<PriorityInfoEntity>();

		// This is the same filter as in updatePriorityStartup. Machine (2) and script (6) entries
		// are kept only when they have a start order, types 3, 10, 11, 12 and 14 are kept
		// regardless, and any other type code is dropped. If the two filters differ, a save would
		// delete entries that no form row could match.
		for (PriorityInfoEntity priorityInfo : priorityInfoList) {

			switch (priorityInfo.getTypeCode()) {
				case TYPE_CODE_VIRTUAL_MACHINE:
	    			if (StringUtils.isEmpty(priorityInfo.getStartOrder())) {
	    				continue;
	    			}
	    			break;

	    		case TYPE_CODE_MANAGING_SOFTWARE:
	    			break;

	    		case TYPE_CODE_SCRIPT:
	    			if (StringUtils.isEmpty(priorityInfo.getStartOrder())) {
	    				continue;
	    			}
	    			break;

	    		case TYPE_CODE_HA_VALID:
	    			break;

	    		case TYPE_CODE_DRS_VALID:
	    			break;

	    		case TYPE_CODE_ASYNC_DR_RESTART:
	    			break;

	    		case TYPE_CODE_NUTANIX_FILES_STARTUP:
	    			break;

	    		default:
	    			continue;
			}
			priorityInfoListExtraction.add(priorityInfo);
		}

		if (priorityInfoListExtraction.size() == 0) {

			// startOrderFlag false tells the view there are no orderable rows. The flashed message
			// wins over the flashed error, and each is exposed under its own attribute name.
			startOrderFlag = false;
			if (!StringUtils.isEmpty(message)) {
				model.addAttribute("startOrderNoneMessage", message);
			} else if (!StringUtils.isEmpty(errorMessage)) {
				model.addAttribute("startOrderNoneErrorMessage", errorMessage);
			}
		}

		// 起動順序でソート
		Collections.sort(priorityInfoListExtraction, new Comparator<PriorityInfoEntity>() {
			// Collections.sort is stable, so entries with equal start orders keep the order in
			// which getPriorityInfo returned them.
			@Override
			public int compare(PriorityInfoEntity t1, PriorityInfoEntity t2) {

				// The "$1" in the format is literal text, and %4s right-pads the start order to
				// four characters, so string comparison orders numbers correctly up to four
				// digits: "3" becomes "$1   3" and sorts before "$1  12". An empty order becomes
				// four spaces and sorts ahead of any digit.
				String t1str = String.format("$1%4s", t1.getStartOrder());
				String t2str = String.format("$1%4s", t2.getStartOrder());
				return t1str.compareTo(t2str);
			}
		});

		// ノード情報を取得
		List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();
		nodeInfoList = csvUtilService.getNodeInfo();

		List<PriorityInfoEntity> priorityInfoListSort = new ArrayList<PriorityInfoEntity>();

		// グループIDが設定されている機器が存在した場合、以下処理を行う
		for (int i = 0; i < priorityInfoListExtraction.size(); i++) {

			PriorityInfoEntity priorityInfo = priorityInfoListExtraction.get(i);
			// Only a consecutive run of entries with the same group ID is collected. A member
			// separated from the run by another entry starts a new run later. After the inner
			// loop, i is left on the run's last member, so the outer for loop resumes after the
			// run.
			if (!StringUtils.isEmpty(priorityInfo.getGroupId())) {

				List<PriorityInfoEntity> priorityInfoListGroup = new ArrayList<PriorityInfoEntity>();
				String groupId = priorityInfo.getGroupId();

				// グループIDを持つ機器をグルーピングする
				while (true) {

					PriorityInfoEntity priorityInfoGroup = priorityInfoListExtraction.get(i);
					priorityInfoListGroup.add(priorityInfoGroup);

					if ((i + 1) >= priorityInfoListExtraction.size()) {
						break;
					}
					if (groupId.equals(priorityInfoListExtraction.get(i + 1).getGroupId())) {
						i++;
					} else {
						break;
					}
				}

				List<NodePriorityDto> nodePriorityDtoList = new ArrayList<NodePriorityDto>();

				// グルーピングのリストループ
				for (PriorityInfoEntity priorityInfoEntity : priorityInfoListGroup) {

					// ノードのリストループ
					for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {

						// 機器IDが一致した場合のみリストに追加
						if (priorityInfoEntity.getMachineId().equals(nodeInfoEntity.getMachineId())) {
							NodePriorityDto nodePriorityDto = new NodePriorityDto();
							nodePriorityDto.setNodeInfoEntity(nodeInfoEntity);
							nodePriorityDto.setPriorityInfoEntity(priorityInfoEntity);
							nodePriorityDtoList.add(nodePriorityDto);
							break;
						}
					}
				}

				// グルーピング内の起動順序、ホスト名でソート
				Collections.sort(nodePriorityDtoList, new Comparator<NodePriorityDto>() {

		            @Override
		            public int compare(NodePriorityDto t1, NodePriorityDto t2) {

		            	// This uses the same padding as the outer sort, with a literal "$2"
		            	// separator before the host name. In-group order 1 with host "b" gives "$1
		            	// 1$2b", so members sort by in-group order and then by host name.
		            	String t1str = String.format(
		            			"$1%4s$2%s",
		            			t1.getPriorityInfoEntity().getStartOrderInGroup(), t1.getNodeInfoEntity().getHostName());
		            	String t2str = String.format(
		            			"$1%4s$2%s",
		            			t2.getPriorityInfoEntity().getStartOrderInGroup(), t2.getNodeInfoEntity().getHostName());
		                return t1str.compareTo(t2str);
		            }
		        });

				// 並び替えた起動順序情報をリストに追加
				for (NodePriorityDto nodePriorityDtoEntity : nodePriorityDtoList) {

					// Members are appended in their sorted order, so the run stays contiguous in
					// priorityInfoListSort. The row-building loop below relies on that when it
					// consumes a whole group.
					priorityInfoListSort.add(nodePriorityDtoEntity.getPriorityInfoEntity());
				}

			// グループの設定がない機器・管理用ソフトウェア・スクリプト・HA有効化・DRS有効化・NutanixFiles起動の場合
			} else {

				// An entry outside any group keeps its position from the start-order sort.
				priorityInfoListSort.add(priorityInfo);
			}
		}

		// グループ情報を取得
		List<GroupInfoEntity> groupInfoList = new ArrayList<GroupInfoEntity>();
		groupInfoList = csvUtilService.getGroupInfo();

		// スクリプト情報を取得
		List<ScriptInfoEntity> scriptInfoList = new ArrayList<ScriptInfoEntity>();
		scriptInfoList = csvUtilService.getScriptInfo();

		// 画面表示用の起動優先度リスト作成
		List<BasicSettingPriorityStartupRow> startupPriorityList = new ArrayList<BasicSettingPriorityStartupRow>();
		// processingTimeNumber accumulates the estimated total. sameOrderMaxStartTime holds the
		// largest start time seen so far among ungrouped machines that share a start order.
		double processingTimeNumber = 0.0;
		double sameOrderMaxStartTime = 0.0;

		// i is also advanced inside the grouped-machine branch, so one row is produced per
		// ungrouped entry and one per run of a group.
		for (int i = 0; i < priorityInfoListSort.size(); i++) {

			PriorityInfoEntity priorityInfo = priorityInfoListSort.get(i);
			BasicSettingPriorityStartupRow startupPriority = new BasicSettingPriorityStartupRow();
			startupPriority.setPriorityInfoId(priorityInfo.getPriorityInfoId());
			startupPriority.setTypeCode(priorityInfo.getTypeCode());

			switch (priorityInfo.getTypeCode()) {

			case TYPE_CODE_VIRTUAL_MACHINE:

				// 機器のグループ未設定の場合
				if (StringUtils.isEmpty(priorityInfo.getGroupId())) {

					// ノード情報から名称と説明を取得
					NodeInfoEntity nodeInfo = new NodeInfoEntity();
					// If no node has this machine ID, the row takes its name and description from
					// a freshly constructed NodeInfoEntity.
					for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
						if (priorityInfo.getMachineId().equals(nodeInfoEntity.getMachineId())) {
							nodeInfo = nodeInfoEntity;
							break;
						}
					}

					startupPriority.setName(nodeInfo.getHostName());
					startupPriority.setDescription(nodeInfo.getDescription());
					startupPriority.setStartTime(priorityInfo.getStartTime());
					startupPriority.setDeleteButtonFlag(false);

					// Ungrouped machines with the same start order as the next entry count as
					// parallel: only their largest start time is added, once the order changes or
					// the list ends. Example: orders 1, 1, 2 with times 3, 5, 2 add 5 and then 2,
					// for a total of 7.
					sameOrderMaxStartTime = Math.max(sameOrderMaxStartTime, Double.parseDouble(priorityInfo.getStartTime()));
					// 起動順序が次要素と異なる場合
					if (i + 1 >= priorityInfoListSort.size()
							|| !priorityInfo.getStartOrder().equals(priorityInfoListSort.get(i + 1).getStartOrder())) {

						processingTimeNumber += sameOrderMaxStartTime;
						sameOrderMaxStartTime = 0.0;
					}

				// 機器のグループ設定済みの場合
				} else {

					// The group row shows the group's name and description with no start time, and
					// this branch consumes every following entry of the same group.
					String groupId = priorityInfo.getGroupId();

					// グループ情報からグループ名と説明を取得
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

					// グループ内の各機器の起動時間を加算
					while (true) {

						// グループ内の起動順序が、次要素と一致する場合
						if ((i + 1 < priorityInfoListSort.size())
								&& priorityInfoListSort.get(i).getStartOrderInGroup().equals(priorityInfoListSort.get(i + 1).getStartOrderInGroup())) {

							// Members that share an in-group order count as one step. Its length
							// is the largest start time after adding 0.008 for each earlier member
							// in that step: times 3 and 3 give 3.0 and 3.008, so 3.008 is added.
							// The check above compares only in-group order; the loop below also
							// requires the next entry to be in this group.
							double priorityMaxStartTime = 0.0;
							int delayCount = 0;

							// グループ内の起動順序が一致する場合の起動時間の計算
							while (true) {
								// 遅延時間を加えた起動時間を計算
								double startTime =
										Double.parseDouble(priorityInfoListSort.get(i).getStartTime())
										+ SAME_DELAY_TIME * delayCount;

								// 同一起動優先度での最大の起動時間を保持
								if (startTime > priorityMaxStartTime) {
									priorityMaxStartTime = startTime;
								}

								// グループ内の起動順序が次要素と一致する場合、遅延カウントを加算
								if (i + 1 < priorityInfoListSort.size()
										&& priorityInfoListSort.get(i).getStartOrderInGroup().equals(priorityInfoListSort.get(i + 1).getStartOrderInGroup())
										&& groupId.equals(priorityInfoListSort.get(i + 1).getGroupId())) {

									// Moving i here consumes the next member as part of the same
									// parallel step.
									i++;
									delayCount++;
									continue;
								}

								processingTimeNumber += priorityMaxStartTime;
								break;
							}

						} else {

							// A member whose in-group order differs from the next entry's adds its
							// own start time, so sequential steps within a group are summed.
							processingTimeNumber += Double.parseDouble(priorityInfoListSort.get(i).getStartTime());
						}

						// The group ends at the end of the list or when the next entry has another
						// group ID; otherwise i moves to the next member and the loop continues.
						if ((i + 1 >= priorityInfoListSort.size())
								|| !groupId.equals(priorityInfoListSort.get(i + 1).getGroupId())) {
							break;
						}

						i++;
					}
				}

				break;

			case TYPE_CODE_MANAGING_SOFTWARE:

				// ノード情報から名称と説明を取得
				NodeInfoEntity nodeInfo = new NodeInfoEntity();
				// Management software takes its name and description from the matching node. Its
				// start time is counted in the total but not shown on the row.
				for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
					if (priorityInfo.getMachineId().equals(nodeInfoEntity.getMachineId())) {
						nodeInfo = nodeInfoEntity;
						break;
					}
				}

				startupPriority.setName(nodeInfo.getHostName());
				startupPriority.setDescription(nodeInfo.getDescription());
				startupPriority.setStartTime(null);
				startupPriority.setDeleteButtonFlag(false);

				processingTimeNumber += Double.parseDouble(priorityInfo.getStartTime());

				break;

			case TYPE_CODE_SCRIPT:

				// スクリプト情報から名称と説明を取得
				ScriptInfoEntity scriptInfo = new ScriptInfoEntity();
				// The name and description come from the first script with this ID. The row keeps
				// the script ID so a save can rebuild a script entry from it.
				for (ScriptInfoEntity scriptInfoEntity : scriptInfoList) {
					if (priorityInfo.getScriptId().equals(scriptInfoEntity.getScriptId())) {
						scriptInfo = scriptInfoEntity;
						break;
					}
				}

				startupPriority.setName(scriptInfo.getScriptName());
				startupPriority.setDescription(scriptInfo.getDescription());
				startupPriority.setScriptId(priorityInfo.getScriptId());
				startupPriority.setStartTime(null);
				startupPriority.setDeleteButtonFlag(true);

				processingTimeNumber += Double.parseDouble(priorityInfo.getStartTime());

				break;

			case TYPE_CODE_HA_VALID:

				// The fixed action rows (HA, DRS, AsyncDR, NutanixFiles) have a constant name, no
				// description and no shown start time, and are deletable. Their stored start time
				// still adds to the total.
				startupPriority.setName("HA有効化");
				startupPriority.setDescription(null);
				startupPriority.setStartTime(null);
				startupPriority.setDeleteButtonFlag(true);

				processingTimeNumber += Double.parseDouble(priorityInfo.getStartTime());

				break;

			case TYPE_CODE_DRS_VALID:

			    startupPriority.setName("DRS有効化");
			    startupPriority.setDescription(null);
			    startupPriority.setStartTime(null);
			    startupPriority.setDeleteButtonFlag(true);

			    processingTimeNumber += Double.parseDouble(priorityInfo.getStartTime());

				break;

			case TYPE_CODE_ASYNC_DR_RESTART:

			    startupPriority.setName("AsyncDRリスタート");
			    startupPriority.setDescription(null);
			    startupPriority.setStartTime(null);
			    startupPriority.setDeleteButtonFlag(true);

			    processingTimeNumber += Double.parseDouble(priorityInfo.getStartTime());

				break;

			case TYPE_CODE_NUTANIX_FILES_STARTUP:

				startupPriority.setName("NutanixFiles起動");
				startupPriority.setDescription(null);
				startupPriority.setStartTime(null);
				startupPriority.setDeleteButtonFlag(true);

				processingTimeNumber += Double.parseDouble(priorityInfo.getStartTime());

				break;

			default:
				break;
			}
			startupPriorityList.add(startupPriority);
		}

		// The total is rounded up and then split by 60 into hours (時間) and minutes (分): 125.01
		// rounds to 126 and reads "2時間6分".
		int processingTimeInteger = (int) Math.ceil(processingTimeNumber);
		String processingTime = String.valueOf(processingTimeInteger / 60) + "時間"
					  + String.valueOf(processingTimeInteger % 60) + "分";

		// スクリプトリストの作成
		List<BasicSettingScriptRow> scriptList = new ArrayList<BasicSettingScriptRow>();

		for (ScriptInfoEntity scriptInfo : scriptInfoList) {

			// Only scripts whose ID begins with "U" are offered in the selectable script list.
			if (USER_SCRIPT_ID_HEAD.equals(scriptInfo.getScriptId().substring(0, 1))) {

				BasicSettingScriptRow script = new BasicSettingScriptRow();
				script.setScriptId(scriptInfo.getScriptId());
				script.setScriptName(scriptInfo.getScriptName());
				script.setDescription(scriptInfo.getDescription());
				scriptList.add(script);
			}
		}

		boolean scriptListFlag = true;

		// スクリプトリストが存在しない場合
		if (scriptList.size() == 0) {

			// scriptListFlag false lets the view know that no "U" scripts exist.
			scriptListFlag = false;
		}

		// システムの情報を取得
		SystemInfoEntity systemInfo = new SystemInfoEntity();
		systemInfo = csvUtilService.getSystemInfo();

		boolean haFlag = false;
		boolean drsFlag = false;
		boolean asyncDrFlag = false;
		boolean nutanixFilesFlag = false;
		boolean haInactiveFlag = false;
		boolean drsInactiveFlag = false;

		// システム構成区分毎の処理
		switch (systemInfo.getConstitutionCode()) {

		case CONSTITUTION_CODE_NUTANIX_AHV:

			haFlag = true;
			drsFlag = false;
			asyncDrFlag = true;
			nutanixFilesFlag = true;
			break;

		case CONSTITUTION_CODE_NUTANIX_ESXI:

			haFlag = false;
			drsFlag = false;
			asyncDrFlag = true;
			nutanixFilesFlag = true;
			haInactiveFlag = true;
			drsInactiveFlag = true;
			break;

		case CONSTITUTION_CODE_VMWARE_ESXI:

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

		// The form bound to this request is not used; the view gets a new form built from stored
		// data, so it shows the saved order.
		PriorityStartupForm priorityStartupForm = new PriorityStartupForm();
		priorityStartupForm.setPriorityStartupList(startupPriorityList);
		priorityStartupForm.setScriptList(scriptList);

		// message and errorMessage echo the flash attributes from a redirect unless the message
		// was replaced earlier in this method.
		model.addAttribute("startDatetime", systemInfo.getStartDatetime());
		model.addAttribute("processingTime", processingTime);
		model.addAttribute("priorityStartupForm", priorityStartupForm);
		model.addAttribute("haFlag", haFlag);
		model.addAttribute("drsFlag", drsFlag);
		model.addAttribute("asyncDrFlag", asyncDrFlag);
		model.addAttribute("nutanixFilesFlag", nutanixFilesFlag);
		model.addAttribute("scriptListFlag", scriptListFlag);
		model.addAttribute("haInactiveFlag", haInactiveFlag);
		model.addAttribute("drsInactiveFlag", drsInactiveFlag);
		model.addAttribute("priorityInfoFlag", priorityInfoFlag);
		model.addAttribute("pollingFlag", pollingFlag);
		model.addAttribute("startOrderFlag", startOrderFlag);
		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);
		model.addAttribute("startupMessage", startupMessage);

        setModelCommonInfo(model);
        systemLogger.debug(methodName, "end");

        return "priority_startup";
    }

    /**
     * 保存処理
     * @return 起動優先度設定Html
     */
    @PostMapping("/priority/startup/save")
    public String priorityStartupSave(
    		PriorityStartupForm form,
    		Principal principal,
    		RedirectAttributes redirectAttributes) throws Exception {

    	String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        String message = null;
		String errorMessage = null;
		// Requires the principal to be an Authentication whose own principal is an AccountDto,
		// because the user name comes from that object.
		Authentication auth = (Authentication)principal;
		AccountDto userDetails = (AccountDto)auth.getPrincipal();
		String loginUser = userDetails.getUsername();

		// 権限がない場合
		if (LoginUserService.checkAuthorityUser(loginUser)) {

			// When checkAuthorityUser returns true, nothing is saved. The error goes out as a
			// flash attribute, and the GET handler receives it through its errorMessage model
			// attribute after the redirect.
			errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, "end");

			return "redirect:/priority/startup";
        }

        // 処理実行中の場合
		if (SharedInfo.isRunning()) {

			// While SharedInfo reports processing running, the save is refused, and the current
			// stop/start status text fills the message argument.
			errorMessage = _messageSource.getMessage(
				            			MESSAGE_RUNNING_ERROR, new String[] {SharedInfo.getStopStartStatus().getText()}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, "end");

			return "redirect:/priority/startup";
        }

		// After both checks pass, the submitted rows are written through updatePriorityStartup
		// before the success message is set.
		updatePriorityStartup(form.getPriorityStartupList());

        message = _messageSource.getMessage(MESSAGE_SAVE, new String[1], Locale.JAPAN);
		redirectAttributes.addFlashAttribute("message", message);
		systemLogger.debug(methodName, "end");

		return "redirect:/priority/startup";
    }

    /**
     * 起動実行処理
     * @return 起動優先度設定Html
     */
    @PostMapping("/priority/startup/running")
    public String priorityStartupRunning(
    		Principal principal,
    		RedirectAttributes redirectAttributes) throws Exception {

    	String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

    	String errorMessage = null;
		Authentication auth = (Authentication)principal;
		AccountDto userDetails = (AccountDto)auth.getPrincipal();
		String loginUser = userDetails.getUsername();

		// 権限がない場合
		if (LoginUserService.checkAuthorityUser(loginUser)) {
			// The same authority check as the save handler is applied before any run is started.
			errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, "end");

			return "redirect:/priority/startup";
        }

		// 処理実行中の場合
		if (SharedInfo.isRunning()) {

			// A new run is refused while another process is running, with the same status-text
			// message.
			errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR, new String[] {SharedInfo.getStopStartStatus().getText()}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, "end");

			return "redirect:/priority/startup";
        }

		// Starts the run without saving, so only data already stored is involved.
		startService.startByController();

        systemLogger.debug(methodName, "end");
		return "redirect:/priority/startup";
    }

    /**
     * 保存実行処理
     * @return 起動優先度設定Html
     */
    @PostMapping("/priority/startup/save/running")
    public String priorityStartupSaveRunning(
    		PriorityStartupForm form,
    		Principal principal,
    		RedirectAttributes redirectAttributes) throws Exception {

    	String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

    	String errorMessage = null;
		Authentication auth = (Authentication)principal;
		AccountDto userDetails = (AccountDto)auth.getPrincipal();
		String loginUser = userDetails.getUsername();

		// 権限がない場合
		if (LoginUserService.checkAuthorityUser(loginUser)) {

			errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, "end");

			return "redirect:/priority/startup";
        }

		// 処理実行中の場合
		if (SharedInfo.isRunning()) {

			errorMessage = _messageSource.getMessage(
										MESSAGE_RUNNING_ERROR,
										new String[] {SharedInfo.getStopStartStatus().getText()}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, "end");

			return "redirect:/priority/startup";
        }

		// The save comes first, so the submitted order is stored before startByController is
		// called.
		updatePriorityStartup(form.getPriorityStartupList());
		startService.startByController();

        systemLogger.debug(methodName, "end");
		return "redirect:/priority/startup";
    }

    /**
     * 起動優先度設定情報更新
     * @param priorityStartupList 起動優先度設定画面の行リスト
     */
	private void updatePriorityStartup(List<BasicSettingPriorityStartupRow> priorityStartupList) throws Exception {

		String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // A null or empty list is treated as no rows, which leaves every filtered entry to be
        // deleted.
        if (ObjectUtils.isEmpty(priorityStartupList)) {
    		priorityStartupList = new ArrayList<BasicSettingPriorityStartupRow>();
    	}

        // 起動優先度設定情報取得
    	List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
		priorityInfoList = csvUtilService.getPriorityInfo();

		// 起動順序のある機器・スクリプトと、管理用ソフトウェア・HA有効化・DRS有効化・AsyncDRリスタート・NutanixFiles起動を抽出
    	List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<PriorityInfoEntity>();

    	// Must stay identical to the filter in priorityStartup, because form rows are matched only
    	// against the entries this filter keeps.
    	for (PriorityInfoEntity priorityInfo : priorityInfoList) {

    		switch (priorityInfo.getTypeCode()) {

    		case TYPE_CODE_VIRTUAL_MACHINE:
    			if (StringUtils.isEmpty(priorityInfo.getStartOrder())) {
    				continue;
    			}
    			break;

    		case TYPE_CODE_MANAGING_SOFTWARE:
    			break;

    		case TYPE_CODE_SCRIPT:
    			if (StringUtils.isEmpty(priorityInfo.getStartOrder())) {
    				continue;
    			}
    			break;

    		case TYPE_CODE_HA_VALID:
    			break;

    		case TYPE_CODE_DRS_VALID:
    			break;

    		case TYPE_CODE_ASYNC_DR_RESTART:
    			break;

    		case TYPE_CODE_NUTANIX_FILES_STARTUP:
    			break;

    			default :
    			continue;
    		}
    		priorityInfoListExtraction.add(priorityInfo);
    	}

    	List<PriorityInfoEntity> insertPriorityInfoList = new ArrayList<PriorityInfoEntity>();
    	List<PriorityInfoEntity> updatePriorityInfoList = new ArrayList<PriorityInfoEntity>();
    	// deletePriorityInfoList starts as every filtered entry. Each entry matched by a form row
    	// is removed from it, so whatever remains after the loop is deleted.
    	List<PriorityInfoEntity> deletePriorityInfoList = new ArrayList<PriorityInfoEntity>(priorityInfoListExtraction);

    	boolean matchFlag = false;

    	// A row's new start order is its position plus one: the third row gets "3", and all
    	// members of a group row share that value.
    	for (int i = 0; i < priorityStartupList.size(); i++) {

    		BasicSettingPriorityStartupRow priorityStartupRow = priorityStartupList.get(i);

    		// 機器のグループ未設定の場合とHA有効化・DRS有効化・NutanixFiles起動・スクリプトの場合
			if (StringUtils.isEmpty(priorityStartupRow.getGroupId())) {

				for (int j = 0; j < deletePriorityInfoList.size(); j++) {

					PriorityInfoEntity priorityInfo = deletePriorityInfoList.get(j);

					// 起動優先度情報IDが一致するものがあれば更新
					if (priorityInfo.getPriorityInfoId().equals(priorityStartupRow.getPriorityInfoId())) {

						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						updatePriorityInfo.setStartOrder(String.valueOf(i + 1));

						// 機器の場合
						if (TYPE_CODE_VIRTUAL_MACHINE.equals(updatePriorityInfo.getTypeCode())) {
							// 起動優先度設定画面フォームから起動時間を取得
							updatePriorityInfo.setStartTime(priorityStartupRow.getStartTime());
						}
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						matchFlag = true;
						break;
					}
				}

            // 機器のグループ設定済みの場合
    		} else {

				// A grouped row updates every remaining entry with its group ID. The j-- after
				// remove keeps the element that shifted into slot j from being skipped.
				for (int j = 0; j < deletePriorityInfoList.size(); j++) {

					PriorityInfoEntity priorityInfo = deletePriorityInfoList.get(j);

					// グループIDが一致するものがあれば更新
					if (priorityStartupRow.getGroupId().equals(priorityInfo.getGroupId())) {

						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						updatePriorityInfo.setStartOrder(String.valueOf(i + 1));
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						j--;
					}
				}

					// Set even when no entry matched, so a grouped row never produces an insert.
					matchFlag = true;
    		}

    		// マッチするものが存在しない場合
			if (!matchFlag) {

				// A row that matched nothing becomes a new entry with its type code, script ID,
				// position as start order, default start time "2" and default result "1". No
				// priority info ID is set here.
				PriorityInfoEntity insertPriorityInfo = new PriorityInfoEntity();
				insertPriorityInfo.setTypeCode(priorityStartupRow.getTypeCode());
				insertPriorityInfo.setScriptId(priorityStartupRow.getScriptId());
				insertPriorityInfo.setStartOrder(String.valueOf(i + 1));
				insertPriorityInfo.setStartTime(START_TIME_DEFAULT);
				insertPriorityInfo.setStartResult(START_RESULT_DEFAULT);
				insertPriorityInfoList.add(insertPriorityInfo);
			}

			// Reset for each row, so a match on one row cannot suppress an insert for the next.
			matchFlag = false;
    	}

    	// 起動優先度設定情報更新
    	csvUtilService.updatePriorityInfo(updatePriorityInfoList);

    	// 起動優先度設定情報削除
    	if (deletePriorityInfoList.size() != 0) {

    		// Leftover entries are removed by priority info ID only.
    		List<String> deletePriorityInfoKeyList = new ArrayList<String>();

    		for (PriorityInfoEntity priorityInfoEntity : deletePriorityInfoList) {
    			deletePriorityInfoKeyList.add(priorityInfoEntity.getPriorityInfoId());
    		}
    		csvUtilService.deletePriorityInfo(deletePriorityInfoKeyList);
    	}

    	// 起動優先度設定情報追加
    	if (insertPriorityInfoList.size() != 0) {

	    	for (PriorityInfoEntity insertPriorityInfo : insertPriorityInfoList) {

	    		if (TYPE_CODE_SCRIPT.equals(insertPriorityInfo.getTypeCode())) {

	        		ScriptInfoEntity scriptInfo =
	        				csvUtilService.getScriptInfo(insertPriorityInfo.getScriptId());

	        		// A new script entry's start time is lowered to the script's timeout when that
	        		// timeout is below the default 2. Timeout "1" gives start time "1", while
	        		// timeout "5" keeps "2"; both values are parsed as integers.
	        		if ((Integer.parseInt(START_TIME_DEFAULT) > Integer.parseInt(scriptInfo.getTimeoutPeriod()))) {
	        			insertPriorityInfo.setStartTime(scriptInfo.getTimeoutPeriod());
	        		}
	    		}
	    	}

	    	csvUtilService.insertPriorityInfo(insertPriorityInfoList);
    	}

		// ノード情報取得
		List<NodeInfoEntity> vmNodeInfoList = csvUtilService.getNodeInfoByType(TYPE_CODE_VIRTUAL_MACHINE);

		List<NodeInfoEntity> updateNodeInfoList = new ArrayList<NodeInfoEntity>();

		// ノード情報更新
		for (NodeInfoEntity nodeInfoEntity : vmNodeInfoList) {

			// After every save, each machine node whose priority-set flag is "0" is switched to
			// "1", whatever rows the form contained.
			if (PRIORITY_SET_FLAG_NOTSET.equals(nodeInfoEntity.getStartPrioritysetFlag())) {
				nodeInfoEntity.setStartPrioritysetFlag(PRIORITY_SET_FLAG_SET);
				updateNodeInfoList.add(nodeInfoEntity);
			}
		}

		// Called even when no node changed, so the update runs with an empty list.
		csvUtilService.updateNodeInfo(updateNodeInfoList);

		// The event log message is resolved with the default locale, unlike the screen messages,
		// which use Locale.JAPAN.
		eventLogger.info(_messageSource.getMessage(EVENTLOG_SETTING_UPDATE, new String[] {EVENTLOG_PROCESS_NAME, EVENTLOG_PROCESS_CONTENT}, Locale.getDefault()));
		systemLogger.debug(methodName, "end");
	}

}
