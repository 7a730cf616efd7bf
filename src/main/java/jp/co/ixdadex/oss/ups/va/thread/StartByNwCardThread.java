/*
 * Runs one power-on sequence as a Spring-managed thread: it opens a vCenter session unless the
 * configuration is Nutanix AHV, refreshes node status, reads the node, priority, system and script
 * CSV data, and turns the priority entries into a list of StartDto steps. The sequence goes ahead
 * only when the connection prerequisite passes and at least one scheduled machine has status code
 * "4". Steps run in ascending start order: VMs sharing a group ID are gathered and handed to
 * groupStart, ungrouped VMs start one by one through StartByControllerThread.StartRunnable, and
 * HA, protection domain, Nutanix Files and script steps call the Nutanix or SSH services directly;
 * every step writes its result back to the priority CSV. Progress and failure are shared through
 * the static SharedInfo flags, which run sets on entry and resets at the end, and an
 * emergency-stop flag is checked between steps.
 */
package jp.co.ixdadex.oss.ups.va.thread;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpSession;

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
import jp.co.ixdadex.oss.ups.va.service.MailService;
import jp.co.ixdadex.oss.ups.va.service.NodeRefreshService;
import jp.co.ixdadex.oss.ups.va.service.NutanixService;
import jp.co.ixdadex.oss.ups.va.service.NutanixServiceInterface;
import jp.co.ixdadex.oss.ups.va.service.SshService;
import jp.co.ixdadex.oss.ups.va.service.VmWareService;
import jp.co.ixdadex.oss.ups.va.util.DateUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * A Spring bean that is also a Thread, so run() is the entry point. Like any Thread instance, it
 * can be started only once.
 */
@Service
public class StartByNwCardThread extends Thread {
	/**
	 * Static singleton used for every CSV read and write in both methods. Results are always
	 * re-read by priority ID before they are written back.
	 */
	private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();
	
	@Autowired
	HttpSession session;
	
	/**
	 * Used wherever message arguments and a locale are passed; the SimpleMessageSource below is
	 * used only for lookups by code alone.
	 */
	@Autowired
	private MessageSource _messageSource;
	
	@Autowired
	private SimpleMessageSource messageSource;
	
	/**
	 * Static loggers shared by every instance: systemLogger gets trace output and swallowed
	 * exceptions, eventLogger gets the operator-facing start, end and error messages.
	 */
	private static SystemLogger systemLogger = SystemLogger.getInstance(StartByNwCardThread.class);
	private static EventLogger eventLogger = EventLogger.getInstance(StartByNwCardThread.class);
	
	/** 起動開始メッセージ */
	public static final String EVENTLOG_START_START_MESSAGE = "BA203023";
	/** 起動終了メッセージ */
	public static final String EVENTLOG_START_END_MESSAGE = "BA203024";
	/** 起動エラー終了メッセージ */
	public static final String EVENTLOG_START_ERROR_END_MESSAGE = "BA203025";
	/** ノード情報更新に失敗したメッセージ */
	public static final String EVENTLOG_NODE_REFRESH_ERROR_MESSAGE = "BA203064";
	/** REST　APIによる起動開始メッセージ */
	public static final String EVENTLOG_RESTAPI_START_MESSAGE = "BA203041";
	/** REST　APIによる起動終了メッセージ */
	public static final String EVENTLOG_RESTAPI_END_MESSAGE = "BA203042";
	/** REST　APIによる起動エラー終了メッセージ */
	public static final String EVENTLOG_RESTAPI_ERROR_END_MESSAGE = "BA203043";
	/** REST　APIによる起動タイムアウトエラーメッセージ */
	public static final String EVENTLOG_RESTAPI_TIMEOUT_MESSAGE = "BA203044";
	/** Prismと接続できません。メッセージ */
	public static final String EVENTLOG_PRISM_NO_CONNECT_MESSAGE = "BA203065";
	/** vCenterと接続できません。メッセージ */
	public static final String EVENTLOG_VCSA_NO_CONNECT_MESSAGE = "BA203066";
	
	/** 種別コード 仮想マシン */
	public static final String TYPE_CODE_VIRTUAL_MACHINE = "2";
	/** 種別コード 物理マシンの管理ソフトの電源 */
	public static final String TYPE_CODE_MANAGING_SOFTWARE = "3";
	/** 種別コード スクリプト */
	public static final String TYPE_CODE_SCRIPT = "6";
	/** 種別コード HAの有効化 */
	public static final String TYPE_CODE_HA_VALID = "10";
	/** 種別コード DRSの有効化 */
	public static final String TYPE_CODE_DRS_VALID = "11";
	/** 種別コード 保護ドメイン／非同期DRの有効化 */
	public static final String TYPE_CODE_PROTECTION_DOMAIN_VALID = "12";
	/** 種別コード Nutanix　Files起動　*/
	public static final String TYPE_CODE_NUTANIX_FILES_STARTUP = "14";
	/** 開始ログ　*/
	public static final String LOG_START = "start";
	/** 終了ログ　*/
	public static final String LOG_END = "end";
	/** 構成パターン番号　Nutanix AHV */
	private final String CONSTITUTION_CODE_NUTANIX_AHV = "1";

	@Autowired
	private SshService sshService;

	@Autowired
	StartByControllerThread startByControllerThread;

	@Autowired
	private NutanixService nutanixService;

	@Autowired
	private MailService mailService;

	@Autowired
	NodeRefreshService nodeRefreshService;
	
	@Autowired
	VmWareService vmWareService;

	@Override
	public void run(){

		// ローカル変数
		int count = 0;
		int startOrderInt = 0;
		int startOrderInGroupInt = 0;
		int startupVMCount = 0;
		long start = 0;
		long end = 0;
		long startTime = 0;
		// The same codes are written into the priority CSV as each entry's start result.
		String startResult = null;			// 0:未起動、1:サーバー正常、2:スタートアップエラー、3:サーバー異常、4：タイムアウト
		String interval = null;
		String lastGroupId = null;
		// function, type and ipAddress are only message arguments for the event log; they are
		// refilled for each HA, protection domain, Nutanix Files or script step.
		String function = null;				// 開始/停止ログ用
		String type = null;					// 開始/停止ログ用
		String constitution = "";
		String ipAddress = null;
		String machineId = null;
		String hostName = null;
		String scriptName = null;
		String typeCode = null;
		String groupId = null;
		String priorityInfoId = null;
		// Set by the collection loop after the main loop, so that groupStart is called for entries
		// with start order 999 only when there are any.
		boolean newAddedMachineFlag = false;
		boolean statusCode4ExistsFlag = false;
		boolean statusAbnormalFlag = false;
		// Reset on every iteration. A step that is skipped because of its constitution leaves it
		// false, so no result row is written for that step.
		boolean updateFlag = false;				// ログ更新用
		StartByControllerThread.StartRunnable startRunnable = null;
		SystemInfoEntity systemInfo = null;
		List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
		List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<PriorityInfoEntity>();
		List<ScriptInfoEntity> scriptInfoList = new ArrayList<ScriptInfoEntity>();
		List<StartDto> startDtoList = new ArrayList<StartDto>();
		// Buffer of VMs that share the current group ID. groupStart empties it on every flush,
		// which is what lets this same list be reused for the next group.
		LinkedList<StartDto> groupStartDtoList = new LinkedList<StartDto>();
		LinkedList<StartDto> newAddedStartDtoList = new LinkedList<StartDto>();
		// The anonymous class's enclosing method is run, so the debug start and end lines carry
		// that name without a hard-coded string.
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

		// 異常終了フラグをFALSEに、起動動作中フラグをTRUEに、起動動作数を0に設定
		SharedInfo.setAbnormalEndFlag(false);
		SharedInfo.setStartupRunning(true);
		SharedInfo.setStartupVMCount(0);
		SharedInfo.setStartupRunningInt(1);
		SharedInfo.setShutdownRunningInt(0);
		SharedInfo.setTestShutdownRunningInt(0);
		SharedInfo.setTestStartupRunningInt(0);

		// vCenterSessionの生成
        VcsaSessionRestApiDto vcsaSessionRestApiDto = null;
        // A vCenter session is requested only when the constitution code is not the AHV code. For
        // AHV the session stays null and is passed as null to every later call.
        try {
        	SystemInfoEntity tmpSystemInfo = csvUtilService.getSystemInfo();
			// Nutanix AHVではない場合
	        if (!CONSTITUTION_CODE_NUTANIX_AHV.equals(tmpSystemInfo.getConstitutionCode())) {
	            vcsaSessionRestApiDto = vmWareService.getVcsaSession();
	        	if(Objects.isNull(vcsaSessionRestApiDto)) {
		            // Sends a null session into the same catch as a thrown failure, so both cases
		            // log VM001005. The run then continues without a session.
		            throw new Exception();
	        	}
	        }
        } catch (Exception e) {
        	systemLogger.error(messageSource.getMessage("VM001005"),e);
        }
		
		// ノード情報・PRISMステータスを更新
		try {
			// The refresh fills the Prism and vCenter status codes that the prerequisite check
			// below reads. Its failures are only traced, and the run goes on.
			nodeRefreshService.refresh(vcsaSessionRestApiDto);
		} catch (Exception ex) {
			systemLogger.trace(ex.getMessage());
		}

		// 緊急停止フラグを確認
		if (SharedInfo.isThreadKillFlag()) {
			return;
		}

		// ノード情報ファイルの読み込み
		try {
			// Each CSV read keeps its empty default list when it fails, and an empty node or
			// priority list then skips the whole sequence.
			nodeInfoList = csvUtilService.getNodeInfo();
		} catch (Exception e) {
			systemLogger.trace(e.getMessage());
		}

		// 起動優先情報ファイルの読み込み
		try {
			priorityInfoList = csvUtilService.getPriorityInfo();
		} catch (Exception e) {
			systemLogger.trace(e.getMessage());
		}

		// システム情報ファイル読み込み
		try {
			systemInfo = csvUtilService.getSystemInfo();
		} catch (Exception e) {
			systemLogger.error(e.getMessage(), e);
		}
		// If the system info read fails, the session is released and the run ends here.
		if (systemInfo == null) {
			vmWareService.deleteVcsaSession(vcsaSessionRestApiDto);
			SharedInfo.setStartupRunning(false);
			SharedInfo.setStartupRunningInt(3);
			return;
		}
		constitution = systemInfo.getConstitutionCode();
		
		// ノード情報又は起動優先情報が空の場合は何もしない
		if ((CollectionUtils.isEmpty(nodeInfoList))||(CollectionUtils.isEmpty(priorityInfoList))) {

			// 終了ログ出力はしない。(何もせずに動作が終わってしまう)

		}else{

			// 前提条件チェック
			// Prismステータスをチェック
			if (constitution.equals("1")) {
				if (!"1".equals(nodeRefreshService.getPrismStatusCode())) {
	
					// ログ出力
					eventLogger.warn(_messageSource.getMessage(EVENTLOG_PRISM_NO_CONNECT_MESSAGE, new String[1], Locale.getDefault()));
	
					// 異常終了扱いとする。
					statusAbnormalFlag = true;
				}
			}else if (constitution.equals("2") || constitution.equals("3")) {
				if (!"1".equals(nodeRefreshService.getVcsaStatusCode())) {

					// ログ出力
					eventLogger.warn(_messageSource.getMessage(EVENTLOG_VCSA_NO_CONNECT_MESSAGE, new String[1], Locale.getDefault()));

					// 異常終了扱いとする。
					statusAbnormalFlag = true;

				}
			}
			
			// When the prerequisite check fails, no start is attempted, no end message is logged,
			// and control falls through to the common cleanup.
			if (!statusAbnormalFlag) {
				// スクリプト情報ファイルの読み込み
				try {
					scriptInfoList = csvUtilService.getScriptInfo();
				} catch (Exception e) {
					systemLogger.trace(e.getMessage());
				}

				// 優先順位を加味した起動スケジュールの作成
				// 優先順位ファイルの内容を順に突き合わせて起動対象となるノード情報を取得
				for (PriorityInfoEntity priorityInfoEntity : priorityInfoList) {
					// PCノード　VirtualMachine,Script,HA,保護ドメイン,Nutanix Files起動かつ
					// 　スクリプトは開始順序が設定されているもの又は
					// 　VirtualMachineは開始順序が設定されているもの
					if ((priorityInfoEntity != null )
							&&(
									(priorityInfoEntity.getTypeCode().equals(TYPE_CODE_VIRTUAL_MACHINE))
									||(priorityInfoEntity.getTypeCode().equals(TYPE_CODE_SCRIPT))
									||(priorityInfoEntity.getTypeCode().equals(TYPE_CODE_HA_VALID))
									||(priorityInfoEntity.getTypeCode().equals(TYPE_CODE_PROTECTION_DOMAIN_VALID))
									||(priorityInfoEntity.getTypeCode().equals(TYPE_CODE_NUTANIX_FILES_STARTUP))
							)
							&& (!priorityInfoEntity.getTypeCode().equals(TYPE_CODE_SCRIPT) || !StringUtils.isEmpty(priorityInfoEntity.getStartOrder()))
							&& (!priorityInfoEntity.getTypeCode().equals(TYPE_CODE_VIRTUAL_MACHINE) || !StringUtils.isEmpty(priorityInfoEntity.getStartOrder()))) {
						StartDto startDto = new StartDto();
						if (!StringUtils.isEmpty(priorityInfoEntity.getStartOrder())) {
							// startOrderInt and startOrderInGroupInt are declared outside the
							// loop. An entry whose order is empty gets 0, not the previous
							// entry's value.
							startOrderInt = Integer.parseInt(priorityInfoEntity.getStartOrder());
						} else {
							startOrderInt = 0;
						}
						
						if (!StringUtils.isEmpty(priorityInfoEntity.getStartOrderInGroup())) {
							// In-group order defaults to 0 when empty. groupStart sorts on it and
							// starts entries with equal values together.
							startOrderInGroupInt = Integer.parseInt(priorityInfoEntity.getStartOrderInGroup());
						} else {
							startOrderInGroupInt = 0;
						}
						startDto.setTypeCode(priorityInfoEntity.getTypeCode());
						startDto.setPriorityId(priorityInfoEntity.getPriorityInfoId());
						startDto.setScriptId(priorityInfoEntity.getScriptId());
						startDto.setStartOrder(startOrderInt);
						startDto.setStartTime(priorityInfoEntity.getStartTime());
						startDto.setGroupId(priorityInfoEntity.getGroupId());
						startDto.setStartOrderInGroup(startOrderInGroupInt);
						if (priorityInfoEntity.getTypeCode().equals(TYPE_CODE_VIRTUAL_MACHINE)) {
							// Every VM entry is counted, with or without a matching node, and the
							// count sets the target of the completion wait below.
							startupVMCount++;
							// The first node whose machine ID matches supplies the address, status
							// and host name. If none matches, these fields stay null and the entry
							// cannot satisfy the status "4" check below.
							for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
								if (nodeInfoEntity.getMachineId().equals(priorityInfoEntity.getMachineId())) {
									startDto.setMachineId(nodeInfoEntity.getMachineId());
									startDto.setIpAddress(nodeInfoEntity.getIpAddress());
									startDto.setStatusCode(nodeInfoEntity.getStatusCode());
									startDto.setHostName(nodeInfoEntity.getHostName());
									break;
								}
							}
						}
						if (priorityInfoEntity.getTypeCode().equals(TYPE_CODE_SCRIPT)) {
							// The first script with a matching ID gives the name used in the event
							// log; if none matches, the name stays null.
							for (ScriptInfoEntity scriptInfoEntity : scriptInfoList) {
								if (scriptInfoEntity.getScriptId().equals(priorityInfoEntity.getScriptId())) {
									startDto.setScriptName(scriptInfoEntity.getScriptName());
									break;
								}
							}
						}
						startDtoList.add(startDto);
					}
				}
				
				// ステータスコード4の対象ノードが存在するかチェック
				for (StartDto startDto : startDtoList) {
					if((startDto.getStatusCode() != null )&&(startDto.getStatusCode().equals("4"))) {
						statusCode4ExistsFlag = true;
						break;
					}
				}
				systemLogger.debug("statusCode4ExistsFlag："+statusCode4ExistsFlag);

				// ステータスコード4のノードが存在する場合は起動動作に入る
				if (statusCode4ExistsFlag) {
					// メール送信
					try {
						// Failures to send the start notice mail are only traced, so mail problems
						// never block the startup.
						mailService.sendEventNotice("start_startup");
					} catch (Exception ex) {
						systemLogger.trace(ex.getMessage());
					}

					// 起動START
					// ログ出力
					eventLogger.warn(_messageSource.getMessage(EVENTLOG_START_START_MESSAGE, new String[0], Locale.getDefault()));

					// 起動動作状態を更新
					SharedInfo.setStartupRunningInt(2);

					// 起動結果を更新する優先順位情報を抽出
					for (PriorityInfoEntity priorityInfo : priorityInfoList) {
						switch (priorityInfo.getTypeCode()) {
							case TYPE_CODE_VIRTUAL_MACHINE:
							case TYPE_CODE_SCRIPT:
								if (!StringUtils.isEmpty(priorityInfo.getStartOrder())) {
									priorityInfoListExtraction.add(priorityInfo);
								}
								break;
							case TYPE_CODE_MANAGING_SOFTWARE:
							case TYPE_CODE_HA_VALID:
							case TYPE_CODE_DRS_VALID:
							case TYPE_CODE_PROTECTION_DOMAIN_VALID:
							case TYPE_CODE_NUTANIX_FILES_STARTUP:
								priorityInfoListExtraction.add(priorityInfo);
								break;
							default:
								break;
						}
					}

					// 起動優先順位ファイルのUPDATE
					for (PriorityInfoEntity  priorityInfoEntity : priorityInfoListExtraction) {
						// Each row is pre-marked "2" before anything starts, so a row that is
						// never reached, for example after an emergency stop, keeps that value in
						// the CSV.
						priorityInfoEntity.setStartResult("2");
					}
					try {
						csvUtilService.updatePriorityInfo(priorityInfoListExtraction);
					} catch (Exception e) {
						systemLogger.trace(e.getMessage());
					}

					// システム情報ファイルの開始日時UPDATE
					try {
						systemInfo.setStartDatetime(DateUtils.getSystemDateTime());
						csvUtilService.updateSystemInfo(systemInfo);
					} catch (Exception e) {
						systemLogger.trace(e.getMessage());
					}

					// 順序の昇順でソート
					startDtoList.sort(Comparator.comparing(StartDto::getStartOrder));

					// 起動処理
					for (StartDto startDto : startDtoList) {
						// 処理を行う回数カウント
						count++;

						// 緊急停止フラグを確認
						if (SharedInfo.isThreadKillFlag()) {
							return;
						}

						// Cleared on each step so a value from the previous step is never logged
						// or written for this one.
						ipAddress = null;
						updateFlag = false;

						// 優先順位ファイルのMACHINE_ID、HOST_NAME、TYPE_CODE、SCRIPT_IDの値を変数に退避
						machineId = startDto.getMachineId();
						hostName = startDto.getHostName();
						scriptName = startDto.getScriptName();
						typeCode = startDto.getTypeCode();
						groupId = startDto.getGroupId();
						priorityInfoId = startDto.getPriorityId();

						// startTime is in minutes in the CSV and is turned into milliseconds. For
						// example, "1.5" gives 1.5 × 60 × 1000 = 90,000 ms, and an empty value
						// gives 300,000 ms.
						if (!StringUtils.isEmpty(startDto.getStartTime())) {
							startTime = (long)(Double.parseDouble(startDto.getStartTime()) * 60 * 1000);
						} else {
							startTime = 300 * 1000; //未登録の場合は300秒で設定
						}

						// 起動処理
						if (startDto.getStartOrder() != 999) {	// 追加VMではない

							// 種別コードごとに起動処理を実施
							if (typeCode.equals(TYPE_CODE_VIRTUAL_MACHINE)) {		// 仮想マシンの場合
								// 同グループのVMは一括起動
								if (!StringUtils.isEmpty(groupId)) {
									// 一番後ろ
									if(count == startDtoList.size()) {
										// lastGroupId is null on the first grouped entry, so that
										// entry is only buffered and no flush happens.
										if(lastGroupId != null && !groupId.equals(lastGroupId)) {
											groupStart(vcsaSessionRestApiDto, groupStartDtoList, constitution);
											groupStartDtoList.add(startDto);
											groupStart(vcsaSessionRestApiDto, groupStartDtoList, constitution);
										} else {
											// 同じグループIDの場合は今回のもので終了
											groupStartDtoList.add(startDto);
											groupStart(vcsaSessionRestApiDto, groupStartDtoList, constitution);
										}
									} else {
										if(lastGroupId != null && !groupId.equals(lastGroupId)) {
											groupStart(vcsaSessionRestApiDto, groupStartDtoList, constitution);
											groupStartDtoList.add(startDto);
											lastGroupId = groupId;
										} else {
											// 同じグループIDの場合は継続
											groupStartDtoList.add(startDto);
											lastGroupId = groupId;
										}
									}
								} else {
									// An ungrouped VM first flushes any pending group, so VMs
									// queued before it start before it.
									if (!CollectionUtils.isEmpty(groupStartDtoList)) {
										groupStart(vcsaSessionRestApiDto, groupStartDtoList, constitution);
										lastGroupId = null;
									}
									// The boolean argument is true for constitution "1" and false
									// for "2" or "3"; the host name and timeout go to the runnable
									// unchanged.
									if (constitution.equals("1")) {
										startRunnable = startByControllerThread.new StartRunnable(vcsaSessionRestApiDto ,machineId, startTime, true, hostName);

									} else if (constitution.equals("2") || constitution.equals("3")) {
										startRunnable = startByControllerThread.new StartRunnable(vcsaSessionRestApiDto ,machineId, startTime, false, hostName);
									}

									Thread startThread = new Thread(startRunnable);
									startThread.start();
									try {
										// The thread sleeps for the whole configured start time
										// and only then joins. A VM that comes up early still
										// holds this step for the full time; with "2" minutes,
										// that is 120,000 ms.
										Thread.sleep(startTime);
										startThread.join();
									} catch (Exception ex) {
										systemLogger.trace(ex.getMessage());
									}

									// 起動結果を優先順位情報ファイルでUPDATE(１件ずつ)
									startResult = startRunnable.getStartResult();
									try {
										List<PriorityInfoEntity> newPriorityInfoList = new ArrayList<>();
										// The row is re-read from the CSV by priority ID just
										// before it is updated, so the write works on the file's
										// current content. A missing row is skipped without error.
										PriorityInfoEntity priorityInfoEntity = csvUtilService.getPriorityInfoByPriorityInfoId(priorityInfoId);
										if(priorityInfoEntity != null) {
											priorityInfoEntity.setStartResult(startResult);
											newPriorityInfoList.add(priorityInfoEntity);
											csvUtilService.updatePriorityInfo(newPriorityInfoList);
										}
									} catch (Exception e) {
										systemLogger.trace(e.getMessage());
									}
								}
							} else {
								// Any non-VM step also flushes pending grouped VMs first and
								// resets lastGroupId, which keeps steps in their sorted order.
								if (!CollectionUtils.isEmpty(groupStartDtoList)) {
									groupStart(vcsaSessionRestApiDto, groupStartDtoList, constitution);
									lastGroupId = null;
								}
								if (typeCode.equals(TYPE_CODE_HA_VALID)) {		// HA(CONSTITUTION_CODE=1のみ)
									// HA steps run only for constitution "1". For any other code
									// nothing is logged and updateFlag stays false, so no result
									// is written.
									if (constitution.equals("1")) {
										type = "HAの有効化"; 		//ログ用定数値設定
										function = "HA有効化";			//ログ用定数値設定

										// IPアドレス取得(ログ用)
										try {
											// The address only fills the log message. A failed
											// lookup or null address becomes an empty string, so
											// the message arguments are never null.
											ipAddress = nutanixService.getNodeInfoEntity("1").getIpAddress();
										} catch (Exception e) {
											systemLogger.trace(e.getMessage());
										}
										if (ipAddress == null) {
											ipAddress = "";
										}
										// 起動START
										// ログ出力
										eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[]{type, function, ipAddress}, Locale.getDefault()));

										String httpStatus;
										try {
											start = System.currentTimeMillis();
											httpStatus = nutanixService.setHa(true);
											// The first digit of the returned HTTP status decides
											// the result: "200" gives "1", and "500" gives "3".
											if (httpStatus.substring(0, 1).equals("2")) {
												startResult = "1";	// 正常
											} else {
												startResult = "3";	// 異常
											}
											// 起動END
											// ログ出力
											if (startResult.equals("1")) {
												eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[]{type, function, ipAddress}, Locale.getDefault()));
											} else {
												eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[]{type, function, ipAddress, "management soft error"}, Locale.getDefault()));

												// 異常終了扱いとする。
												SharedInfo.setAbnormalEndFlag(true);
											}
										} catch (Exception e) {
											systemLogger.trace(e.getMessage());
											startResult = "3";

											// ログ出力
											eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[]{type, function, ipAddress, e.getMessage()}, Locale.getDefault()));

											// 異常終了扱いとする。
											SharedInfo.setAbnormalEndFlag(true);
										}
										end = System.currentTimeMillis();
										// Elapsed time in minutes with two decimals, for example
										// 45,000 ms / 60,000 = "0.75". It is written into the
										// row's start time field below.
										interval = String.format("%.2f", (end - start) / (1000.0 * 60));
										updateFlag = true;
									}
								} else if (typeCode.equals(TYPE_CODE_PROTECTION_DOMAIN_VALID)) {	// 保護ドメイン(CONSTITUTION_CODE=1,2のみ)
									// Protection domain and Nutanix Files steps run for
									// constitution "1" or "2" only; with "3" they are skipped and
									// nothing is written.
									if (constitution.equals("1") || constitution.equals("2")) {
										type = "AsyncDRリスタート";	//ログ用定数値設定
										function = "AsyncDRリスタート";	//ログ用定数値設定

										// IPアドレス取得(ログ用)
										try {
											ipAddress = nutanixService.getNodeInfoEntity("1").getIpAddress();
										} catch (Exception e) {
											systemLogger.trace(e.getMessage());
										}
										if (ipAddress == null) {
											ipAddress = "";
										}
										// 起動START
										// ログ出力
										eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[]{type, function, ipAddress}, Locale.getDefault()));

										try {
											start = System.currentTimeMillis();
											// A return code of 0 means success. Any other code is
											// included in the warning text so the cause can be
											// found.
											int returnCode = nutanixService.setAsyncDr(true);
											// 起動END
											if (returnCode == 0) {
												startResult = "1";	// 正常
											} else {
												startResult = "3";	// 異常
											}
											// ログ出力
											if (startResult.equals("1")) {
												eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[]{type, function, ipAddress}, Locale.getDefault()));
											} else {
												// 終了コード番号を返し、その要因が記された情報をログに出力する。
												eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[]{type, function, ipAddress, "リターンコード：" + returnCode}, Locale.getDefault()));
												// 異常終了扱いとする。
												SharedInfo.setAbnormalEndFlag(true);
											}
										} catch (Exception e) {
											systemLogger.trace(e.getMessage());
											startResult = "3";
											// ログ出力
											eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[]{type, function, ipAddress, e.getMessage()}, Locale.getDefault()));
											// 異常終了扱いとする。
											SharedInfo.setAbnormalEndFlag(true);
										}
										end = System.currentTimeMillis();
										interval = String.format("%.2f", (end - start) / (1000.0 * 60));
										updateFlag = true;
									}

								}else if (typeCode.equals(TYPE_CODE_NUTANIX_FILES_STARTUP)) {	// Nutanix Files起動
									if (constitution.equals("1") || constitution.equals("2")) {
										type = "Nutanix Files起動";				// ログ用定数値設定
										function = "Nutanix Files起動";					// ログ用定数値設定

										// IPアドレス取得(ログ用)
										try {
											ipAddress = nutanixService.getNodeInfoEntity("1").getIpAddress();
										} catch (Exception e) {
											systemLogger.trace(e.getMessage());
										}
										if (ipAddress == null) {
											ipAddress = "";
										}
										// 起動START
										// ログ出力
										eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[]{type, function, ipAddress}, Locale.getDefault()));

										try {
											start = System.currentTimeMillis();
											int returnCode = nutanixService.setNutanixFiles(NutanixServiceInterface.Infra.START);
											// 起動END
											if (returnCode == 0) {
												startResult = "1";	// 正常
											} else {
												startResult = "3";	// 異常
											}
											// ログ出力
											if (startResult.equals("1")) {
												eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[]{type, function, ipAddress}, Locale.getDefault()));
											} else {
												// 終了コード番号を返し、その要因が記された情報をログに出力する。
												eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[]{type, function, ipAddress, "リターンコード：" + returnCode}, Locale.getDefault()));
												// 異常終了扱いとする。
												SharedInfo.setAbnormalEndFlag(true);
											}
										} catch (Exception e) {
											systemLogger.trace(e.getMessage());
											startResult = "3";
											// ログ出力
											eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[]{type, function, ipAddress, e.getMessage()}, Locale.getDefault()));
											// 異常終了扱いとする。
											SharedInfo.setAbnormalEndFlag(true);
										}
										end = System.currentTimeMillis();
										interval = String.format("%.2f", (end - start) / (1000.0 * 60));
										updateFlag = true;
									}

								} else if (typeCode.equals(TYPE_CODE_SCRIPT)) {							// スクリプト
									type = "スクリプト"; 		// ログ用定数値設定
									function = "スクリプト制御";	// ログ用定数値設定

									// 起動START
									// ログ出力
									eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[]{type, function, scriptName}, Locale.getDefault()));
									try {
										start = System.currentTimeMillis();
										// The script is run through SSH by its ID. The returned
										// code maps 0 to "1", 124 to the timeout result "4", and
										// anything else to "3".
										SshResultDto sshResultDto = sshService.execute(startDto.getScriptId(), null);
										int returnCode = sshResultDto.getReturnCode();
										if (returnCode == 0) {
											startResult = "1";								// 正常
										} else if (returnCode == 124) {						// TIMEOUTによる終了
											startResult = "4";								// タイムアウト
										} else {
											startResult = "3";								// 異常
										}
										// 起動END
										// ログ出力
										if (startResult.equals("1")) {
											eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[]{type, function, scriptName}, Locale.getDefault()));
										} else if (startResult.equals("4")) {
											// A timeout is logged at info level but still marks
											// the run as abnormal, as an error would.
											eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_TIMEOUT_MESSAGE, new String[]{type, function, scriptName}, Locale.getDefault()));
											// 異常終了扱いとする。
											SharedInfo.setAbnormalEndFlag(true);
										} else {
											eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[]{type, function, scriptName, "スクリプトの実行に失敗"}, Locale.getDefault()));
											// 異常終了扱いとする。
											SharedInfo.setAbnormalEndFlag(true);
										}
									} catch (Exception e) {
										systemLogger.trace(e.getMessage());
										startResult = "3";
										// ログ出力
										eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[]{type, function, scriptName, e.getMessage()}, Locale.getDefault()));
										// 異常終了扱いとする。
										SharedInfo.setAbnormalEndFlag(true);
									}
									end = System.currentTimeMillis();
									interval = String.format("%.2f", (end - start) / (1000.0 * 60));
									updateFlag = true;
								}
								// 起動結果を優先順位情報ファイルでUPDATE
								// 仮想マシン以外はUPDATE処理実施
								if(updateFlag == true) {
									try {
										List<PriorityInfoEntity> newPriorityInfoList = new ArrayList<>();
										PriorityInfoEntity priorityInfoEntity = csvUtilService.getPriorityInfoByPriorityInfoId(priorityInfoId);
										if(priorityInfoEntity != null) {
											priorityInfoEntity.setStartResult(startResult);
											priorityInfoEntity.setStartTime(interval);
											newPriorityInfoList.add(priorityInfoEntity);
											csvUtilService.updatePriorityInfo(newPriorityInfoList);
										}
									} catch (Exception e) {
										systemLogger.trace(e.getMessage());
									}
								}
							}
						} else {
							// Order 999 marks added VMs. The first one found ends the ordered
							// phase after flushing any pending group, and all of them are started
							// in one batch below.
							if (!CollectionUtils.isEmpty(groupStartDtoList)) {
								groupStart(vcsaSessionRestApiDto, groupStartDtoList, constitution);
							}
							break;
						}
					}

					// 緊急停止フラグを確認
					if (SharedInfo.isThreadKillFlag()) {
						return;
					}

					// 追加VMの処理
					for (StartDto startDto : startDtoList) {
						if (startDto.getStartOrder() == 999) {
							newAddedStartDtoList.add(startDto);
							newAddedMachineFlag = true;
						}
					}
					if (newAddedMachineFlag) {
						groupStart(vcsaSessionRestApiDto, newAddedStartDtoList, constitution);
					}
					// Setting the locals to null after clearing has no effect on the lists
					// groupStart already received, and neither list is used again in this run.
					newAddedStartDtoList.clear();
					newAddedStartDtoList = null;

					// 後始末
					groupStartDtoList.clear();
					groupStartDtoList = null;

					// 起動の処理完了を確認
					while (startupVMCount != SharedInfo.getStartupVMCount()) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							systemLogger.trace(e.getMessage());
						}
					}

					// メール送信
					try {
						mailService.sendEventNotice("stop_startup");
					} catch (Exception ex) {
						systemLogger.trace(ex.getMessage());
					}

					// 起動END
					// ログ出力
					if(SharedInfo.isAbnormalEndFlag()) {
						eventLogger.warn(_messageSource.getMessage(EVENTLOG_START_ERROR_END_MESSAGE, new String[0], Locale.getDefault()));
				 	} else {
				 		eventLogger.info(messageSource.getMessage(EVENTLOG_START_END_MESSAGE));
				 	}

				}
			}
		}

		// 後始末
        vmWareService.deleteVcsaSession(vcsaSessionRestApiDto);
        
		// 起動動作中フラグをFALSEに設定
		SharedInfo.setStartupRunning(false);
		SharedInfo.setStartupRunningInt(3);
		systemLogger.debug(methodName, LOG_END);
	}
	
	/**
	 * Starts a batch of VMs in waves: entries are sorted by in-group order, entries that share an
	 * order start together, and each wave is awaited before the next begins. With in-group orders
	 * 1, 1, 2 and start times of 2, 3 and 1 minutes, the first two start about 500 ms apart, the
	 * method sleeps 180,000 ms and joins both, then the third starts and is awaited for 60,000 ms.
	 */
	public void groupStart(VcsaSessionRestApiDto vcsaSessionRestApiDto, LinkedList<StartDto> groupStartDtoList, String constitution) {
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);
		int count = 1;
		long maxStartTime = 0;
		String startResult = null;			// 0:未起動、1:サーバー正常、2:スタートアップエラー、3:サーバー異常、4：タイムアウト
		// The arrays are indexed like the sorted list, so index i-j below refers to the same entry
		// as both its thread and its runnable.
		Thread startThread[] = new Thread[groupStartDtoList.size()];
		StartByControllerThread.StartRunnable startRunnable[] = new StartByControllerThread.StartRunnable[groupStartDtoList.size()];
		long startTime = 0;
		// GroupStartの順序でソート
		groupStartDtoList.sort(Comparator.comparing(StartDto::getStartOrderInGroup));
		for (int i = 0; i < groupStartDtoList.size(); i++) {
			
			// 緊急停止フラグを確認
	        if (SharedInfo.isThreadKillFlag()) {
	            // An emergency stop returns at once, without joining threads already started and
	            // without clearing the caller's list.
	            return ;
	        }
			try {
				// Starts within a wave are spaced by 500 ms.
				Thread.sleep(500);
			} catch (Exception e) {
				// 待機中の例外は無視
			}
			if (!StringUtils.isEmpty(groupStartDtoList.get(i).getStartTime())) {
				startTime = (long)(Double.parseDouble(groupStartDtoList.get(i).getStartTime()) * 60 * 1000);
			} else {
				startTime = 300 * 1000; //未登録の場合は300秒で設定
			}
			if (constitution.equals("1")) {
				startRunnable[i] = startByControllerThread.new StartRunnable(vcsaSessionRestApiDto ,groupStartDtoList.get(i).getMachineId(), startTime, true, groupStartDtoList.get(i).getHostName());

			} else if (constitution.equals("2") || constitution.equals("3")) {
				startRunnable[i] = startByControllerThread.new StartRunnable(vcsaSessionRestApiDto ,groupStartDtoList.get(i).getMachineId(), startTime, false, groupStartDtoList.get(i).getHostName());
			}
			startThread[i] = new Thread(startRunnable[i]);
			startThread[i].start();
			// The wave waits for its longest start time, not the sum of its start times.
			if(startTime > maxStartTime) {
				maxStartTime = startTime;
			}
			// A wave ends at the last entry or when the next entry's in-group order differs. The
			// size check comes first, so get(i+1) is never read past the end of the list.
			if(i == groupStartDtoList.size() - 1 || groupStartDtoList.get(i).getStartOrderInGroup() != groupStartDtoList.get(i+1).getStartOrderInGroup()) {
				try {
					Thread.sleep(maxStartTime);
					// count holds the number of threads started in this wave, so indices i-count+1
					// through i are exactly the wave's members.
					for (int j = 0; j < count; j++) {
						startThread[i-j].join();
					}
				} catch (InterruptedException e) {
					systemLogger.trace(e.getMessage());
				}
				for (int j = 0; j < count; j++) {
					// 起動結果を優先順位情報ファイルでUPDATE(１件ずつ)
					startResult = startRunnable[i-j].getStartResult();
					try {
						List<PriorityInfoEntity> newPriorityInfoList = new ArrayList<>();
						PriorityInfoEntity priorityInfoEntity = csvUtilService.getPriorityInfoByPriorityInfoId(groupStartDtoList.get(i - j).getPriorityId());
						if(priorityInfoEntity != null) {
							priorityInfoEntity.setStartResult(startResult);
							newPriorityInfoList.add(priorityInfoEntity);
							csvUtilService.updatePriorityInfo(newPriorityInfoList);
						}
					} catch (Exception e) {
						systemLogger.trace(e.getMessage());
					}
				}
				// Resetting count and the maximum start time starts the next wave from scratch.
				count = 1;
				maxStartTime = 0;
			}else {
				count++;
			}
		}
		// 後始末
		groupStartDtoList.clear();
		groupStartDtoList = null;
		systemLogger.debug(methodName, LOG_END);
	}
}
