/*
 * Runs a restore test that starts virtual machines, scripts and Nutanix actions in the order given
 * by the priority list, then writes each outcome back into that list. run reads node, priority,
 * script and system settings through CsvUtilService, turns the usable priority rows into StartDto
 * entries sorted by start order, and walks them one by one. VM rows either start alone on a
 * StartRunnable thread or are batched by group ID and passed to groupStart, while other rows call
 * NutanixService or SshService directly; rows with start order 999 are started together after the
 * main loop. SharedInfo holds the shared state: the kill flag checked between steps, the
 * abnormal-end flag that selects the final event log, and a started-VM counter that each
 * StartRunnable raises and run waits on before closing the vCenter session. StartRunnable hands
 * the start call to VmWareVmStart or NutanixVmStart on a single-thread executor, then polls the VM
 * state until it is normal or its timeout passes.
 */
package jp.co.ixdadex.oss.ups.va.thread;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.dto.SshResultDto;
import jp.co.ixdadex.oss.ups.va.dto.StartDto;
import jp.co.ixdadex.oss.ups.va.dto.VcsaSessionRestApiDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.ScriptInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.log.EventLogger;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.service.CsvUtilService;
import jp.co.ixdadex.oss.ups.va.service.NodeRefreshService;
import jp.co.ixdadex.oss.ups.va.service.NutanixService;
import jp.co.ixdadex.oss.ups.va.service.NutanixServiceInterface;
import jp.co.ixdadex.oss.ups.va.service.SshService;
import jp.co.ixdadex.oss.ups.va.service.VmWareService;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * A Spring-managed bean that is also a Thread, so the whole test runs in run() once the bean is
 * started as a thread.
 */
@Service
public class StartByControllerThread extends Thread{
	/**
	 * Loaded per instance from the systemconfig bundle; StartRunnable reads the VM state polling
	 * interval from it.
	 */
	ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");
	/** CSV操作用サービスクラス */
	private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();
	/**リソースファイル */
	@Autowired
	private MessageSource _messageSource;
	/**
	 * Used for lookups by code alone, while _messageSource above is used when arguments and the
	 * default locale are passed.
	 */
	@Autowired
	private SimpleMessageSource messageSource;
	/** システム用ロガー */
	private static SystemLogger systemLogger = SystemLogger.getInstance(StartByControllerThread.class);
	/** イベントログ */
	private static EventLogger eventLogger = EventLogger.getInstance(StartByControllerThread.class);
	/** 復旧テスト:起動中 */
	public static final String EVENTLOG_STARTTEST_START_MESSAGE= "BA203029";
	/** 復旧テスト:終了 */
	public static final String EVENTLOG_STARTTEST_END_MESSAGE= "BA203030";
	/** 復旧テスト:異常（処理継続） */
	public static final String EVENTLOG_STARTTEST_ERROR_END_MESSAGE= "BA203031";
	/**
	 * Event log codes below are filled with the arguments {type, function, target} and, for error
	 * ends, a fourth reason string.
	 */
	public static final String EVENTLOG_NODE_REFRESH_ERROR_MESSAGE = "BA203064";
	/** RestApi:起動中 */
	public static final String EVENTLOG_RESTAPI_START_MESSAGE= "BA203041";
	/** RestApi:終了 */
	public static final String EVENTLOG_RESTAPI_END_MESSAGE= "BA203042";
	/** RestApi:異常（処理継続） */
	public static final String EVENTLOG_RESTAPI_ERROR_END_MESSAGE= "BA203043";
	public static final String EVENTLOG_RESTAPI_TIMEOUT_MESSAGE= "BA203044";

	/** CSV用定数フィールドの初期化: 状態[1] 正常 */
	public static final String NODEINFO_STATUSCODE_NORMAL="1";
	/**
	 * CSV用定数フィールドの初期化: 状態[2] 不明
	 */
	public static final String NODEINFO_STATUSCODE_UNKNOWN="2";
	/**
	 * CSV用定数フィールドの初期化: 状態[3] 警告
	 */
	public static final String NODEINFO_STATUSCODE_WARNING = "3";
	/**
	 * CSV用定数フィールドの初期化: 状態[4] 異常
	 */
	public static final String NODEINFO_STATUSCODE_ABNORMAL = "4";

	/** ログ用文字列 start */
	public static final String LOG_START = "start";
	/** ログ用文字列 end */
	public static final String LOG_END = "end";

	/**
	 * Constitution code for Nutanix AHV; other branches compare the same value as the literal "1",
	 * and "2" or "3" select the VMware start path.
	 */
	private final String CONSTITUTION_CODE_NUTANIX_AHV = "1";

	@Autowired
	private SshService sshService;
	@Autowired
	private NutanixService nutanixService;
	@Autowired
	private VmWareService vmWareService;
	@Autowired
	NodeRefreshService nodeRefreshService;

	@Autowired
	private AutowireCapableBeanFactory factory;

	/**
	 * Each call asks the bean factory for a fresh autowired instance of the class, rather than
	 * reusing the injected field.
	 */
	private <T> T createAutowiredObject(Class<T> clazz) {
		return factory.createBean(clazz);
	}

	@Override
	public void run() {
		/** 起動順カウンタ */
		int count = 0;
		/** 直前に処理したグループID */
		String lastGroupId = null;

		// type and function are only labels placed into the event log messages of the non-VM
		// actions.
		String function = null;
		/** 管理ソフトの設定 */
		String type = null;
		/** アーキテクチャ情報を格納 */
		String construction = "";
		/** IPアドレス */
		String ipAddress = null;
		/** マシンID */
		String machineId = null;
		/** 管理ソフト内ホスト名 */
		String hostName = null;
		/**  起動するスクリプト名 */
		String scriptName = null;
		/** スクリプトタイプ */
		String typeCode = null;
		/** グループID */
		String groupId = null;
		/** 優先順位ID */
		String priorityInfoId = null;
		/** 起動順文字列→数値変換用 */
		int startOrderInt = 0;
		/** グループ内起動順文字列→数値変換用 */
		int startOrderInGroupInt = 0;
		/** 起動結果 */
		String startResult = null;
		/** 仮想マシンカウンタ */
		int startupVMCount = 0;
		/** 所要時間 */
		String interval = null;

		// Timestamps around each non-VM action, used to compute the elapsed minutes stored in the
		// priority list.
		long start = 0;
		long end = 0;

		/** タイムアウト */
		long startTime = 0;

		/** 新規追加VM起動チェックフラグ */
		boolean newAddedMachineFlag = false;
		/** 更新フラグ */
		boolean updateFlag = false;

		/** スレッドオブジェクト */
		StartRunnable startRunnable = null;

		/** SystemInfoEntity */
		SystemInfoEntity systemInfo = null;

		/** NodeInfoEntityリスト */
		List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();
		/** PriorityInfoEntityリスト */
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
		/** ScriptInfoEntityリスト */
		List<ScriptInfoEntity> scriptInfoList = new ArrayList<ScriptInfoEntity>();
		/** 起動対象一覧 */
		List<StartDto> startDtoList = new ArrayList<StartDto>();
		/** グループ化起動対象一覧 */
		LinkedList<StartDto> groupStartDtoList = new LinkedList<StartDto>();
		/** 新規追加VM一覧 */
		LinkedList<StartDto> newAddedStartDtoList = new LinkedList<StartDto>();

		// Stays null for Nutanix AHV and also when getting a vCenter session fails; the same
		// reference is passed to every start and to the final session deletion.
		VcsaSessionRestApiDto vcsaSessionRestApiDto = null;

		// The anonymous class's enclosing method supplies the name "run" for the debug start and
		// end logs.
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug( methodName, LOG_START);

		// Reset before any work, because StartRunnable and the non-VM actions only ever set the
		// abnormal flag and raise the counter.
		SharedInfo.setAbnormalEndFlag(false);
		SharedInfo.setStartupVMCount(0);

		try {

			// System info is read once here only to decide whether a vCenter session is needed; it
			// is read again later for the start loop.
			SystemInfoEntity tempSystemInfo = csvUtilService.getSystemInfo();
	    	// ノード構成が「nutanix-AHV」以外の場合
	    	if(!CONSTITUTION_CODE_NUTANIX_AHV.equals(tempSystemInfo.getConstitutionCode())) {
	    		vcsaSessionRestApiDto = vmWareService.getVcsaSession();
	    		if (Objects.isNull(vcsaSessionRestApiDto)) {
	    			// A null session is turned into an exception so that the VM001005 error is
	    			// logged; the run then continues with a null session.
	    			throw new Exception();
	    		}
	    	}
		}catch(Exception e) {
			systemLogger.error(messageSource.getMessage("VM001005"),e);
		}

		// ノードリフレッシュ
		try {
			// Refresh failures are only traced, so the run goes on with whatever the node CSV
			// already holds.
			nodeRefreshService.refresh(vcsaSessionRestApiDto);
		}catch(Exception e) {
			systemLogger.trace(e.getMessage());
		}

		// The kill flag is checked after the refresh because that step may take a while.
		if (SharedInfo.isThreadKillFlag()) {
			return;
		}

		// NodeInfoCSVから動的な値を読み込む
		try {
			// NodeInfoCSV情報を読み込む
			nodeInfoList = csvUtilService.getNodeInfo();
		}catch(Exception e) {
			// When a CSV read fails, the list keeps its empty initial value and the rows that need
			// it simply find no match.
			systemLogger.trace(e.getMessage());
		}

		// PriorityInfoCSVから動的な値を読み込む
		try {
			// PriorityInfoCSV情報を読み込む
			priorityInfoList = csvUtilService.getPriorityInfo();
		}catch(Exception e) {
			systemLogger.trace(e.getMessage());
		}

		// ScriptInfoCSVから動的な値を読み込む
		try {
			// ScriptInfoCSV情報を読み込む
			scriptInfoList = csvUtilService.getScriptInfo();
		}catch(Exception e) {
			systemLogger.trace(e.getMessage());
		}
		// Keeps only type codes 2, 6, 10, 12 and 14, and drops VM (2) and script (6) rows without
		// a start order; the null test comes first so getTypeCode is never called on null.
		for (PriorityInfoEntity priorityInfoEntity : priorityInfoList) {
			if (priorityInfoEntity == null
					||( !priorityInfoEntity.getTypeCode().equals("2")
							&& !priorityInfoEntity.getTypeCode().equals("6")
							&& !priorityInfoEntity.getTypeCode().equals("10")
							&& !priorityInfoEntity.getTypeCode().equals("12")
							&& !priorityInfoEntity.getTypeCode().equals("14") )
					|| ( priorityInfoEntity.getTypeCode().equals("6") && StringUtils.isEmpty(priorityInfoEntity.getStartOrder()) )
					|| ( priorityInfoEntity.getTypeCode().equals("2") && StringUtils.isEmpty(priorityInfoEntity.getStartOrder()) ) ) {
				continue;
			}
			StartDto startDto = new StartDto();

			// 優先順位リスト上の起動順が空でない場合は以下処理へ
			if (!StringUtils.isEmpty(priorityInfoEntity.getStartOrder())){
				// 整数型へ変換
				startOrderInt = Integer.parseInt(priorityInfoEntity.getStartOrder());
			} else {
				// Rows of types 10, 12 and 14 may have no start order and get 0, so after sorting
				// they run before rows with orders 1 and up.
				startOrderInt = 0;
			}
			// 優先順位リスト上のグループ内起動順が空でない場合は以下処理へ
			if (!StringUtils.isEmpty(priorityInfoEntity.getStartOrderInGroup())){
				// 整数型へ変換
				startOrderInGroupInt = Integer.parseInt(priorityInfoEntity.getStartOrderInGroup());
			} else {
				startOrderInGroupInt = 0;
			}

			// タイプコードを保持 [2] 仮想マシン,[6] スクリプト制御,[10] nutanix-HA有効化,[12] nutanix-AsyncDRリスタート,[14] Nutanix Files起動
			startDto.setTypeCode(priorityInfoEntity.getTypeCode());
			// 優先順位IDリストを保持
			startDto.setPriorityId(priorityInfoEntity.getPriorityInfoId());
			// スクリプトIDを保持
			startDto.setScriptId(priorityInfoEntity.getScriptId());
			// 起動順を保持
			startDto.setStartOrder(startOrderInt);
			// タイムアウトを保持
			startDto.setStartTime(priorityInfoEntity.getStartTime());
			// グループIDを保持
			startDto.setGroupId(priorityInfoEntity.getGroupId());
			// グループ内起動順を保持
			startDto.setStartOrderInGroup(startOrderInGroupInt);

			// Every VM row is counted, even when no node has its machine ID, because run later
			// waits until this many StartRunnable threads have finished.
			if (priorityInfoEntity.getTypeCode().equals("2")){
				// 仮想マシンカウンタ加算
				startupVMCount++;
				// 管理ソフト上で接続設定されているノードを起動する場合
				for(NodeInfoEntity nodeInfoEntity : nodeInfoList) {
					// マシンIDが同じ場合に処理
					if(nodeInfoEntity.getMachineId().equals(priorityInfoEntity.getMachineId())){
						// The first node with the same machine ID supplies the ID, IP address and
						// host name; with no match these stay unset on the StartDto.
						startDto.setMachineId(nodeInfoEntity.getMachineId());
						// IPアドレスを保持
						startDto.setIpAddress(nodeInfoEntity.getIpAddress());
						// ホスト名を保持
						startDto.setHostName(nodeInfoEntity.getHostName());
						break;
					}
				}
			} else if (priorityInfoEntity.getTypeCode().equals("6")){
				// スクリプト制御の場合
				for(ScriptInfoEntity scriptInfoEntity : scriptInfoList) {
					// スクリプトIDが同じ場合に処理
					if(scriptInfoEntity.getScriptId().equals(priorityInfoEntity.getScriptId())){
						// スクリプト名を保持
						startDto.setScriptName(scriptInfoEntity.getScriptName());
						// The first script with the same script ID supplies the name shown in the
						// event logs; the script itself is later run by its ID.
						break;
					}
				}

			}
			// 起動対象一覧に追加
			startDtoList.add(startDto);
		}

		// 復旧テスト:開始ログ
		eventLogger.warn(messageSource.getMessage(EVENTLOG_STARTTEST_START_MESSAGE));

		// Shared running state becomes 2 here and 3 at the end of a completed run; an early return
		// leaves it at 2.
		SharedInfo.setTestStartupRunningInt(2);

		// SystemInfoCSVから動的な値を読み込む
		try {
			// SystemInfoCSV情報を読み込む
			systemInfo = csvUtilService.getSystemInfo();
		}catch(Exception e) {
			// The failure is only traced, and the next line then reads the constitution code from
			// systemInfo.
			systemLogger.trace(e.getMessage());
		}
		// アーキテクチャ情報をSystemInfoCSVから取得
		construction = systemInfo.getConstitutionCode();

		// 起動順に並び替え
		startDtoList.sort(Comparator.comparing(StartDto::getStartOrder));

		// 優先順位リストの値を元に起動を開始
		for(StartDto startDto : startDtoList) {
			// スレッドKillフラグが立った場合処理中断
			if (SharedInfo.isThreadKillFlag()) {
				// Checked before each entry so a kill request stops the test between steps;
				// pending group members are not started.
				return;
			}
			// ループカウンタインクリメント
			count++;

			// IPアドレス
			ipAddress = null;
			// 更新フラグを無効に
			updateFlag = false;
			// マシンIDを保持
			machineId = startDto.getMachineId();
			// ホスト名を保持
			hostName = startDto.getHostName();
			// スクリプト名を保持
			scriptName = startDto.getScriptName();
			// タイプコードを保持
			typeCode = startDto.getTypeCode();
			// グループIDを保持
			groupId = startDto.getGroupId();
			// 優先順位IDを保持
			priorityInfoId = startDto.getPriorityId();

			// タイムアウトが入力されている場合
			if (!StringUtils.isEmpty(startDto.getStartTime())) {
				// 優先順位リストからタイムアウトを取得しlong型でミリ秒にして保持
				startTime = (long) (Double.parseDouble(startDto.getStartTime()) * 60.0 * 1000);
			} else {
				// タイムアウト初期値を保持
				startTime = 300000;
			}

			// Because the list is sorted, the first 999 entry ends this loop; any pending group is
			// started first, and the 999 rows are gathered again after the loop.
			if (startDto.getStartOrder() == 999){
				// 999は新規追加VMのため後でまとめて起動
				if (!CollectionUtils.isEmpty(groupStartDtoList)) {
					// 残存がある場合グループ起動を実行
					groupStart(vcsaSessionRestApiDto,groupStartDtoList,construction);
				}
				// Entries sorted after the first 999 are not processed by this loop.
				break;
			}

			// 仮想マシンの場合は以下処理へ
			if (typeCode.equals("2")){
				// Rows with a group ID are queued in groupStartDtoList and started together when
				// the group ID changes, a non-group row appears, or the list ends.
				if (!StringUtils.isEmpty(groupId)) {
					// グループIDが設定されている場合
					// 残存分を起動
					if ( count == startDtoList.size() ) {
						// If the last entry opens a new group, the previous group is started
						// first, then the last entry alone as its own group.
						if ( null != lastGroupId ) {
							if ( !groupId.equals(lastGroupId) ) {
								// 前グループを起動
								groupStart(vcsaSessionRestApiDto,groupStartDtoList,construction);
								// 対象を追加
								groupStartDtoList.add(startDto);
								// グループ起動
								groupStart(vcsaSessionRestApiDto,groupStartDtoList,construction);
								// groupStart empties the list it is given, so the second call sees
								// only the last entry.
								continue;
							}
						}
						// 対象を追加
						groupStartDtoList.add(startDto);
						// グループ起動
						groupStart(vcsaSessionRestApiDto,groupStartDtoList,construction);
						continue;
					} else if ( null != lastGroupId ) {
						// A different group ID closes the previous group; for example, groups A,
						// A, B start A's two rows when B arrives, and B is queued.
						if ( !groupId.equals(lastGroupId) ) {
							// 前グループを起動
							groupStart(vcsaSessionRestApiDto,groupStartDtoList,construction);
							// 対象を追加
							groupStartDtoList.add(startDto);
							lastGroupId = groupId;
							continue;
						}
					}
					// 対象を追加
					groupStartDtoList.add(startDto);
					lastGroupId = groupId;
					continue;
				} else {
					// グループIDが設定されていない
					// 残存がある場合グループ起動を実行
					if (!CollectionUtils.isEmpty(groupStartDtoList)){
						// A VM row without a group ID first starts any queued group, so groups
						// keep their place in the start order.
						groupStart(vcsaSessionRestApiDto,groupStartDtoList,construction);
						lastGroupId = null;
					}

				}
				// アーキテクチャによって起動plugin選択
				if (construction.equals(CONSTITUTION_CODE_NUTANIX_AHV)) {
					// nutanix-AHVの場合
					startRunnable = new StartRunnable(vcsaSessionRestApiDto , machineId, startTime ,true, hostName);
				} else if (construction.equals("2")|| construction.equals("3")) {
					// VMWareの場合
					startRunnable = new StartRunnable(vcsaSessionRestApiDto , machineId, startTime ,false, hostName);
				}
				// スレッドを起動
				Thread startThread = new Thread(startRunnable);
				startThread.start();
				// 起動完了の監視
				try {
					// タイムアウトの時間分待機
					Thread.sleep(startTime);
					// スレッドが終了しているかの確認
					startThread.join();
				} catch (Exception e) {
					systemLogger.trace(e.getMessage());
				}
				// Read after join, so the value set in the worker thread is visible here.
				startResult = startRunnable.getStartResult();

				// Only the start result is written for a single VM; unlike the non-VM actions, its
				// start time column is left unchanged.
				try {
					// 優先順位リストを保存するコレクション
					List<PriorityInfoEntity> newPriorityInfoList = new ArrayList<PriorityInfoEntity>();
					// 優先順位IDの一致したEntity単体を取得
					PriorityInfoEntity priorityInfoEntity = csvUtilService.getPriorityInfoByPriorityInfoId(priorityInfoId);

					if (priorityInfoEntity != null) {
						// 起動結果を書き込み
						priorityInfoEntity.setStartResult(startResult);

						newPriorityInfoList.add(priorityInfoEntity);

						// 優先順位情報CSVに情報を更新
						csvUtilService.updatePriorityInfo(newPriorityInfoList);
					}
				} catch (Exception e) {
					systemLogger.trace(e.getMessage());
				}
				// VM rows are fully handled here, skipping the non-VM actions below.
				continue;

			} else if (!CollectionUtils.isEmpty(groupStartDtoList)){
				groupStart(vcsaSessionRestApiDto,groupStartDtoList,construction);
				lastGroupId = null;
			}

			// HA enabling runs only for construction "1"; for other constructions updateFlag stays
			// false and nothing is written back.
			if (typeCode.equals("10")) {
				if (construction.equals("1")) {
					// nutanix-HA有効化
					type = "HAの有効化";
					function = "HA有効化";
					try {
						// The IP address is only used in the log text; any lookup failure leaves
						// an empty string so the message still formats.
						ipAddress = nutanixService.getNodeInfoEntity(CONSTITUTION_CODE_NUTANIX_AHV).getIpAddress();
					}catch(Exception e) {
						systemLogger.trace(e.getMessage());
					}
					if(ipAddress == null) {
						ipAddress = "";
					}

					// 起動ログ
					eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));

					try {
						// 処理開始時刻
						start = System.currentTimeMillis();
						String httpStatus = nutanixService.setHa(true);
						// The HTTP status string is judged by its first digit: "200" or "204" give
						// result 1 (success), anything else gives 3 (failure).
						if(httpStatus.substring(0, 1).equals("2")) {
							startResult = "1";
						}else {
							startResult = "3";
						}

						// 正常時ログ
						if (startResult.equals("1")) {
							eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));

						// 失敗時ログ
						}else {
							eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, ipAddress, "management soft error" }, Locale.getDefault()));
							// Any failed action sets the abnormal flag, which makes run log the
							// error-end message instead of the normal end.
							SharedInfo.setAbnormalEndFlag(true);
						}
					} catch (Exception e) {
						systemLogger.trace(e.getMessage());
						startResult = "3";
						eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, ipAddress, e.getMessage() }, Locale.getDefault()));
						SharedInfo.setAbnormalEndFlag(true);
					}
					end = System.currentTimeMillis();
					// Elapsed minutes with two decimals; 90000 ms gives 90000 / 60000 = "1.50".
					interval = String.format("%.2f", (end - start) / 60000d);
					// 更新フラグを有効に
					updateFlag = true;
				}
			} else if (typeCode.equals("12")) {
				// AsyncDR restart and Nutanix Files start run for constructions "1" and "2".
				if (construction.equals("1")|| construction.equals("2")) {
					// nutanix-AsyncDRリスタート
					type = "AsyncDRリスタート";
					function = "AsyncDRリスタート";
					try {
						ipAddress = nutanixService.getNodeInfoEntity(CONSTITUTION_CODE_NUTANIX_AHV).getIpAddress();
					}catch(Exception e) {
						systemLogger.trace(e.getMessage());
					}
					if(ipAddress == null) {
						ipAddress = "";
					}

					// 起動ログ
					eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));

					try {
						// 処理開始時刻
						start = System.currentTimeMillis();
						int returnCode = nutanixService.setAsyncDr(true);
						// For this call and the Files start below, a return code of 0 means
						// success and any other code is logged with the code as the reason.
						if(returnCode == 0) {
							startResult = "1";
						}else {
							startResult = "3";
						}

						// 正常時ログ
						if (startResult.equals("1")) {
							eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));

						// 失敗時ログ
						}else {
							eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, ipAddress, "リターンコード：" + returnCode }, Locale.getDefault()));
							SharedInfo.setAbnormalEndFlag(true);
						}
					} catch (Exception e) {
						systemLogger.trace(e.getMessage());
						startResult = "3";
						eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, ipAddress, e.getMessage() }, Locale.getDefault()));
						SharedInfo.setAbnormalEndFlag(true);
					}
					end = System.currentTimeMillis();
					interval = String.format("%.2f", (end - start) / 60000d);
					// 更新フラグを有効に
					updateFlag = true;
				}
			} else if (typeCode.equals("14")) {
				if (construction.equals("1")|| construction.equals("2")) {
					// Nutanix Files起動
					type = "Nutanix Files起動";
					function = "Nutanix Files起動";
					try {
						ipAddress = nutanixService.getNodeInfoEntity(CONSTITUTION_CODE_NUTANIX_AHV).getIpAddress();
					}catch(Exception e) {
						systemLogger.trace(e.getMessage());
					}
					if(ipAddress == null) {
						ipAddress = "";
					}

					// 起動ログ
					eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));

					try {
						// 処理開始時刻
						start = System.currentTimeMillis();
						int returnCode = nutanixService.setNutanixFiles(NutanixServiceInterface.Infra.START);
						if(returnCode == 0) {
							startResult = "1";
						}else {
							startResult = "3";
						}

						// 正常時ログ
						if (startResult.equals("1")) {
							eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));

						// 失敗時ログ
						}else {
							eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, ipAddress, "リターンコード：" + returnCode }, Locale.getDefault()));
							SharedInfo.setAbnormalEndFlag(true);
						}
					} catch (Exception e) {
						systemLogger.trace(e.getMessage());
						startResult = "3";
						eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, ipAddress, e.getMessage() }, Locale.getDefault()));
						SharedInfo.setAbnormalEndFlag(true);
					}
					end = System.currentTimeMillis();
					interval = String.format("%.2f", (end - start) / 60000d);
					// 更新フラグを有効に
					updateFlag = true;
				}
			}  else if (typeCode.equals("6")) {
				// スクリプト制御
				type = "スクリプト";
				function = "スクリプト制御";
				// 起動ログ
				eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[] { type, function, scriptName }, Locale.getDefault()));

				try {
					// 処理開始時刻
					start = System.currentTimeMillis();
					// Runs the script by its ID through SshService; the script name only appears
					// in the logs.
					SshResultDto sshResultDto = sshService.execute(startDto.getScriptId(), null);
					int returnCode = sshResultDto.getReturnCode();
					if(returnCode == 0) {
						startResult = "1";
					} else if ( returnCode == 124 ) {
						startResult = "4";
					} else {
						startResult = "3";
					}
					// 正常時ログ
					if (startResult.equals("1")) {
						eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[] { type, function, scriptName }, Locale.getDefault()));
					} else if ( startResult.equals("4") ) {
						// タイムアウト時ログ
						eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_TIMEOUT_MESSAGE, new String[] { type, function, scriptName }, Locale.getDefault()));
						SharedInfo.setAbnormalEndFlag(true);

					// 失敗時ログ
					}else {
						eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, scriptName, "スクリプトの実行に失敗" }, Locale.getDefault()));
						SharedInfo.setAbnormalEndFlag(true);
					}
				} catch (Exception e) {
					systemLogger.trace(e.getMessage());
					startResult = "3";
					eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, scriptName, e.getMessage() }, Locale.getDefault()));
					SharedInfo.setAbnormalEndFlag(true);
				}
				end = System.currentTimeMillis();
				interval = String.format("%.2f", (end - start) / 60000d);
				// 更新フラグを有効に
				updateFlag = true;
			}
			// Set only when an action above actually ran, so rows skipped by their construction
			// check keep their previous CSV values.
			if (updateFlag) {
				try {
					// 優先順位リストを保存するコレクション
					List<PriorityInfoEntity> newPriorityInfoList = new ArrayList<PriorityInfoEntity>();
					// 優先順位IDの一致したEntity単体を取得
					PriorityInfoEntity priorityInfoEntity = csvUtilService.getPriorityInfoByPriorityInfoId(priorityInfoId);

					if (priorityInfoEntity != null) {
						// 起動結果を書き込み
						priorityInfoEntity.setStartResult(startResult);
						// 所要時間を登録
						priorityInfoEntity.setStartTime(interval);

						newPriorityInfoList.add(priorityInfoEntity);

						// 優先順位情報CSVに情報を更新
						csvUtilService.updatePriorityInfo(newPriorityInfoList);
					}
				} catch (Exception e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}

		// スレッドKillフラグが立った場合処理中断
		if (SharedInfo.isThreadKillFlag()) {
			return;
		}

		/**
		 * 以降、新規追加グループVM自動起動
		 **/
		for (StartDto startDto : startDtoList) {
			if ( startDto.getStartOrder() == 999 ) {
				newAddedStartDtoList.add(startDto);
				newAddedMachineFlag = true;
			}
		}
		if (newAddedMachineFlag) {
			// 複数ある場合はまとめて起動
			groupStart(vcsaSessionRestApiDto,newAddedStartDtoList,construction);
		}
		// 新規追加VM起動対象リストクリーン
		newAddedStartDtoList.clear();
		// Both lists were already emptied by groupStart; clearing again and dropping the
		// references has no further effect on shared state.
		newAddedStartDtoList = null;

		// グループ起動リストクリーン
		groupStartDtoList.clear();
		groupStartDtoList = null;

		// 処理スレッドが全ての起動を終えるまで待機するwhileループ
		// 終わったらvCenterからログアウト

		while (startupVMCount != SharedInfo.getStartupVMCount()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				systemLogger.trace(e.getMessage());
			}
		}

		// The vCenter session is closed only after every VM start thread has finished polling with
		// it.
		vmWareService.deleteVcsaSession(vcsaSessionRestApiDto);

		if(SharedInfo.isAbnormalEndFlag()){
			// 復旧テスト:異常（処理継続）
			eventLogger.warn(_messageSource.getMessage(EVENTLOG_STARTTEST_ERROR_END_MESSAGE, new String[] { }, Locale.getDefault()));
		} else {
			// 復旧テスト:終了
			eventLogger.info(_messageSource.getMessage(EVENTLOG_STARTTEST_END_MESSAGE, new String[] { }, Locale.getDefault()));
		}
		// 起動テスト実行中フラグをfalseに
		SharedInfo.setTestStartupRunning(false);
		// Marks the test as not running and sets the shared running state to 3 only on this normal
		// path.
		SharedInfo.setTestStartupRunningInt(3);
		systemLogger.debug(methodName, LOG_END);
		return;
	}

	/**
	 * グループ起動
	 *
	 * @param vcsaSessionRestApiDto vcsaセッション情報
	 * @param startDtoList 起動対象リスト
	 * @param construction アーキテクチャ情報
	 */
	public void groupStart(VcsaSessionRestApiDto vcsaSessionRestApiDto, LinkedList<StartDto> startDtoList , String construction) {
		// groupStart sorts and empties the caller's list, so callers can keep reusing one queue.
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug( methodName, LOG_START);

		/** 同一グループ内起動順で起動したスレッド数 */
		int count = 1;
		long maxStartTime = 0;
		String startResult = null;

		/** スレッドオブジェクト */
		Thread[] startThread = new Thread[startDtoList.size()];
		StartRunnable[] startRunnable = new StartRunnable[startDtoList.size()];
		long startTime = 0;

		// グループ内起動順に並び替え
		startDtoList.sort(Comparator.comparing(StartDto::getStartOrderInGroup));

		for(int i=0;i<startDtoList.size();i++){

			// スレッドKillフラグが立った場合処理中断
			if ( SharedInfo.isThreadKillFlag()) {
				// A kill request returns at once, without waiting for batches already started and
				// without clearing the list.
				return;
			}

			// CPU負荷軽減
			try{Thread.sleep(500);}catch(Exception e1){}

			if (!StringUtils.isEmpty(startDtoList.get(i).getStartTime())) {
				// 優先順位リストからタイムアウトを取得しlong型でミリ秒にして保持
				startTime = (long) (Double.parseDouble(startDtoList.get(i).getStartTime()) * 60.0 * 1000);
			} else {
				// タイムアウト初期値を保持
				startTime = 300000;
			}

			// アーキテクチャによって起動plugin選択
			if (construction.equals(CONSTITUTION_CODE_NUTANIX_AHV)) {
				// nutanix-AHVの場合
				startRunnable[i] = new StartRunnable(vcsaSessionRestApiDto, startDtoList.get(i).getMachineId(), startTime,true, startDtoList.get(i).getHostName());
			} else if (construction.equals("2")|| construction.equals("3")) {
				// VMWareの場合
				startRunnable[i] = new StartRunnable(vcsaSessionRestApiDto, startDtoList.get(i).getMachineId(), startTime,false, startDtoList.get(i).getHostName());
			}
			// スレッドを起動
			startThread[i] = new Thread(startRunnable[i]);
			startThread[i].start();

			// タイムアウトの最大値を取得
			if (startTime > maxStartTime){
				// A batch waits for its longest timeout; with timeouts of 2 and 5 minutes the
				// batch sleeps 300000 ms.
				maxStartTime = startTime;
			}

			// 起動完了の監視
			if (i == startDtoList.size()-1) {
				// 最終処理で起動させる
			} else {
				// Consecutive entries with the same in-group order start together; for orders 1,
				// 1, 2 the first two threads run at once and the third starts after they finish.
				if (startDtoList.get(i).getStartOrderInGroup() == startDtoList.get(i+1).getStartOrderInGroup()) {
					// まだグループ起動の途中のため次へ
					count++;
					continue;
				}
			}

			// このブランチを通っている場合、確実にmaxStartTime分待機させなければならない

			try{
				// タイムアウトの時間分待機
				Thread.sleep(maxStartTime);

				// スレッドを待機させる
				for (int j=0;j<count;j++) {
					// スレッドが終了しているかの確認
					startThread[i-j].join();
				}
			} catch (InterruptedException e1) {
				systemLogger.trace(e1.getMessage());
			}

			// 結果をpriorityupdate
			for (int j=0;j<count;j++) {
				// Results are read only after the joins, so each worker's final value is visible;
				// each row is written to the priority CSV on its own.
				startResult = startRunnable[i-j].getStartResult();

				try {
					// 優先順位リストを保存するコレクション
					List<PriorityInfoEntity> newPriorityInfoList = new ArrayList<PriorityInfoEntity>();
					// 優先順位IDの一致したEntity単体を取得
					PriorityInfoEntity priorityInfoEntity = csvUtilService.getPriorityInfoByPriorityInfoId(startDtoList.get(i-j).getPriorityId());

					if (priorityInfoEntity != null) {
						// 起動結果を書き込み
						priorityInfoEntity.setStartResult(startResult);

						newPriorityInfoList.add(priorityInfoEntity);

						// 優先順位情報CSVに情報を更新
						csvUtilService.updatePriorityInfo(newPriorityInfoList);
					}
				} catch (Exception e1) {
					systemLogger.trace(e1.getMessage());
				}
			}
			// Resets the batch size and longest timeout so the next batch is measured on its own.
			count=1;
			maxStartTime = 0;
		}
		// 起動対象リストクリーン
		startDtoList.clear();
		startDtoList = null;
		systemLogger.debug(methodName, LOG_END);
	}

	/**
	 * Starts one VM and watches it until it is running or its timeout passes; the result is "3"
	 * unless the VM reports normal status, which gives "1".
	 */
	class StartRunnable implements Runnable{
		/** マシンID */
		private String machineId;
		/** タイムアウト */
		private long startTime;
		/** nutanixフラグ */
		private boolean nutanixFlag;
		/** 起動結果 */
		private String startResult;
		/** ホスト名 */
		private String hostName;

		private final VcsaSessionRestApiDto vcsaSessionRestApiDto;
		/**
		 * startTime is the timeout in milliseconds, and nutanixFlag picks the Nutanix or VMware
		 * start and state calls.
		 */
		public StartRunnable(VcsaSessionRestApiDto vcsaSessionRestApiDto, String machineId, long startTime, boolean nutanixFlag, String hostName) {
			this.machineId = machineId;
			this.startTime = startTime;
			this.nutanixFlag = nutanixFlag;
			this.hostName = hostName;
			this.vcsaSessionRestApiDto = vcsaSessionRestApiDto;
		}
		public void run() {
			String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
			systemLogger.debug( methodName, LOG_START);
			systemLogger.debug(methodName, "対象：" + machineId + "," + hostName);

			/** 処理スレッドの結果 */
			String result = null;
			/** 処理スレッド */
			ExecutorService executor = Executors.newSingleThreadExecutor();
			Future<String> future = null;
			/** IPアドレスリスト */
			List<String> vcIpaddress = new ArrayList<String>();

			// Set to failure first, so a timeout, an exception or a kill request all leave "3"
			// unless the VM is seen running.
			startResult = "3";
			// 例外時ログを出すかフラグ
			boolean exceptionFlag = false;

			// 管理ソフトの設定
			String type = "仮想マシン";
			// アーキテクチャによって設定を変更
			String function = nutanixFlag ? "仮想マシン（nutanix）起動" : "仮想マシン（VMWare）起動";
			// 開始時間を保持
			long start = System.currentTimeMillis();

			// VM稼働確認の待機時間
			long pollingTime = Long.parseLong(resourceBundle.getString("vmstop.pollingMilliSec"));

			// 起動ログ
			eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[] { type, function, this.hostName }, Locale.getDefault()));

			try {

				// スレッドを起動
				if (nutanixFlag) {
					// nutanixの場合
					future = executor.submit(new NutanixVmStart(machineId));
				} else {
					// VMWareの場合
					future = executor.submit(new VmWareVmStart(vcsaSessionRestApiDto, machineId));
				}
				// Blocks with no limit until the start call returns; the returned HTTP status is
				// only logged.
				result = future.get();

				systemLogger.debug( methodName, "httpステータスコード：" + result + "　マシンID：" + machineId + "　ホスト名" + this.hostName);

				// 処理開始タイマー
				while ((System.currentTimeMillis() - start) < startTime ) {

					// スレッドKillフラグが立った場合処理中断
					if ( SharedInfo.isThreadKillFlag()) {
						// Returning here skips the executor shutdown and the shared counter
						// increment below.
						return;
					}

					// ノードの状態を取得
					try {
						NodeInfoEntity nodeInfoEntity = null;
						if (nutanixFlag) {
							nodeInfoEntity = nutanixService.getVmServerInfo(machineId);
						} else {
							nodeInfoEntity = vmWareService.getVmServerState(vcsaSessionRestApiDto, machineId);
						}

						if(nodeInfoEntity != null) {
							// 稼働中の場合は処理終了
							if (NODEINFO_STATUSCODE_NORMAL.equals(nodeInfoEntity.getStatusCode())) {
								// VMの状態が正常な場合は起動成功
								startResult = "1";
								break;
							}
						}

					} catch (Exception e) {
						// 例外ログは初回のみ出力
						if (!exceptionFlag) {
							// Only the first exception is traced so that repeated polling failures
							// do not flood the log.
							systemLogger.trace(e.getMessage());
						}
						exceptionFlag = true;
					}

					// CPU負荷軽減
					try{Thread.sleep(pollingTime);}catch(InterruptedException ex){systemLogger.trace(ex.getMessage());}
				}
				if (startResult.equals("1")) {
					// 正常時ログ
					eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[] { type, function, this.hostName }, Locale.getDefault()));
				} else {
					// 失敗時ログ
					eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, this.hostName, "management soft error" }, Locale.getDefault()));
					// 異常終了フラグを立てる
					SharedInfo.setAbnormalEndFlag(true);
				}
			} catch (Exception e1) {
				systemLogger.trace(e1.getMessage());
				// スレッドの処理を終了
				future.cancel(true);

				// 失敗時ログ
				eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, this.hostName, e1.getMessage() }, Locale.getDefault()));
				// 異常終了フラグを立てる
				SharedInfo.setAbnormalEndFlag(true);
			}
			// 処理スレッドを終了
			executor.shutdownNow();
			// 仮想マシン起動カウンタインクリメント
			SharedInfo.countStartupVMCount();

			systemLogger.debug( methodName, LOG_END);
		}

		/**
		 * Callers read this only after join, which makes the value written in run visible to them.
		 */
		public String getStartResult(){
			return this.startResult;
		}
	}

	// アーキテクチャによって起動処理を選択
	class VmWareVmStart implements Callable<String>{
		/** マシンID */
		private String machineId;

		private final VcsaSessionRestApiDto vcsaSessionRestApiDto;
		public VmWareVmStart(VcsaSessionRestApiDto vcsaSessionRestApiDto, String machineId){
			this.machineId = machineId;
			this.vcsaSessionRestApiDto = vcsaSessionRestApiDto;
		}
		@Override
		public String call() throws Exception {
			String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
			systemLogger.debug( methodName, LOG_START);
			// Assigns a fresh bean to the outer vmWareService field, which the state polling in
			// StartRunnable and the session deletion in run then use.
			vmWareService = createAutowiredObject(VmWareService.class);
			// Returns the HTTP status of the start request, which StartRunnable only logs.
			String httpStatus = vmWareService.vmStart(vcsaSessionRestApiDto, machineId);
			systemLogger.debug( methodName, LOG_END);
			return httpStatus;
		}
	}

	class NutanixVmStart implements Callable<String>{
		/** マシンID */
		private String machineId;
		public NutanixVmStart(String machineId){
			this.machineId = machineId;
		}
		@Override
		public String call() throws Exception {
			String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
			systemLogger.debug(methodName, LOG_START);

			// Assigns a fresh bean to the outer nutanixService field, which the VM state polling
			// and the non-VM Nutanix actions in run then use.
			nutanixService = createAutowiredObject(NutanixService.class);

			String httpStatus = nutanixService.vmStart(machineId);
			systemLogger.debug(methodName, LOG_END);
			return httpStatus;
		}
	}
}
