/*
 * Runs one full shutdown sequence from a Spring-managed thread. First it marks shutdown as running
 * in SharedInfo and, if a startup, stop-test or start-test run is active, waits for that thread to
 * finish and clears its flags. It then reads the node, priority and script CSV data, marks the
 * candidate priority records as running, and builds a StopDto list sorted by stop order. Walking
 * that list, it stops grouped VMs together through groupStop, stops ungrouped VMs one by one, runs
 * the Nutanix REST steps and SSH scripts, and writes each result back to the priority CSV. Entries
 * with order 999 and 1000 are handled after the loop, followed by notifications, the end log and
 * the OS stop.
 */
package jp.co.ixdadex.oss.ups.va.thread;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.dto.SshResultDto;
import jp.co.ixdadex.oss.ups.va.dto.StopDto;
import jp.co.ixdadex.oss.ups.va.dto.VcsaSessionRestApiDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.ScriptInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.log.EventLogger;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.service.CsvUtilService;
import jp.co.ixdadex.oss.ups.va.service.MailService;
import jp.co.ixdadex.oss.ups.va.service.NodeRefreshService;
import jp.co.ixdadex.oss.ups.va.service.NutanixService;
import jp.co.ixdadex.oss.ups.va.service.NutanixServiceInterface;
import jp.co.ixdadex.oss.ups.va.service.NwCardUtilsService;
import jp.co.ixdadex.oss.ups.va.service.OsStopService;
import jp.co.ixdadex.oss.ups.va.service.SshService;
import jp.co.ixdadex.oss.ups.va.service.StartService;
import jp.co.ixdadex.oss.ups.va.service.StopService;
import jp.co.ixdadex.oss.ups.va.service.VmWareService;
import jp.co.ixdadex.oss.ups.va.util.DateUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring bean that is also a Thread; all of the work happens in run(), which calls groupStop and
 * vcsaStop and builds each VM stop as a StopByControllerThread.StopRunnable on its own thread. The
 * SharedInfo flags touched here are static shared state read by the start and test services, so
 * the order in which run() sets them matters.
 */
@Service
public class StopByNwCardThread extends Thread {
    /** CSVユーティリティ */
    private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();
    /** systemconfigリソースバンドル */
    ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");

    /** メッセージソース */
    @Autowired
    private MessageSource _messageSource;

    /** メッセージソース */
    @Autowired
    private SimpleMessageSource messageSource;

    /** システムログ */
    private static SystemLogger systemLogger = SystemLogger.getInstance(StopByNwCardThread.class);

    /** イベントログ */
    private static EventLogger eventLogger = EventLogger.getInstance(StopByNwCardThread.class);

    // イベントログ(停止処理)
    /** イベントログ(停止処理[開始])メッセージID(BA203020) */
    public static final String EVENTLOG_STOP_START_MESSAGE = "BA203020";
    /** イベントログ(停止処理[終了])メッセージID(BA203021) */
    public static final String EVENTLOG_STOP_END_MESSAGE = "BA203021";
    /** イベントログ(停止処理[終了(異常終了)])メッセージID(BA203022) */
    public static final String EVENTLOG_STOP_ERROR_END_MESSAGE = "BA203022";
    /** イベントログ(ノード情報更新エラー)メッセージID(BA203064) */
    public static final String EVENTLOG_NODE_REFRESH_ERROR_MESSAGE = "BA203064";
    /** イベントログ(REST-API処理[開始])メッセージID(BA203041) */
    public static final String EVENTLOG_RESTAPI_START_MESSAGE = "BA203041";
    /** イベントログ(REST-API処理[終了])メッセージID(BA203042) */
    public static final String EVENTLOG_RESTAPI_END_MESSAGE = "BA203042";
    /** イベントログ(REST-API処理[異常終了])メッセージID(BA203043) */
    public static final String EVENTLOG_RESTAPI_ERROR_END_MESSAGE = "BA203043";
    /** イベントログ(REST-API処理[タイムアウト])メッセージID(BA203044) */
    public static final String EVENTLOG_RESTAPI_TIMEOUT_MESSAGE = "BA203044";
    /** イベントログ(起動処理中断メッセージID(BA203070) */
    public static final String EVENTLOG_START_INTERRUPT_MESSAGE = "BA203070";
    /** イベントログ(停止テスト処理中断メッセージID(BA203071) */
    public static final String EVENTLOG_STOPTEST_INTERRUPT_MESSAGE = "BA203071";
    /** イベントログ(起動テスト処理中断メッセージID(BA203072) */
    public static final String EVENTLOG_STARTTEST_INTERRUPT_MESSAGE = "BA203072";

    /** 処理対象のタイプコード [ 2:仮想マシン 3:管理しているソフトウェア ]  */
    public static final String TYPE_CODE_VIRTUAL_MACHINE = "2";
    /**
     * Type 3 records, like type 8 below, are marked as running ("2") in the first extraction pass,
     * but the StopDto filter in run() does not include them, so no stop step is ever built for
     * them.
     */
    public static final String TYPE_CODE_MANAGING_SOFTWARE = "3";
    /**
     * Script records take part only when their stop order is non-empty; the extraction switch and
     * the StopDto filter both skip scripts without one.
     */
    public static final String TYPE_CODE_SCRIPT = "6";
    /**
     * Handled in run() only when the constitution code is "1"; under other codes the record is
     * left untouched during the loop.
     */
    public static final String TYPE_CODE_HA_INVALID = "7";
    /**
     * Marked as running in the extraction pass only; no StopDto is built for this type.
     */
    public static final String TYPE_CODE_DRS_INVALID = "8";
    /**
     * Handled in run() only when the constitution code is "1" or "2".
     */
    public static final String TYPE_CODE_PROTECTION_DOMAIN_INVALID = "9";
    /** Nutanix Filesの停止 */
    public static final String TYPE_CODE_NUTANIX_FILES_STOP = "13";

    /** Log Startキーワード */
    public static final String LOG_START = "start";
    /** Log Endキーワード */
    public static final String LOG_END = "end";

    /** 構成コード(nutanix_ahv) */
    private final String CONSTITUTION_CODE_NUTANIX_AHV = "1";

    /** ノード情報更新用サービス */
    @Autowired
    NodeRefreshService nodeRefreshService;
    /** コントローラ停止処理スレッド */
    @Autowired
    StopByControllerThread stopByControllerThread;
    /** 停止サービス */
    @Autowired
    private StopService stopService;
    /** 起動サービス */
    @Autowired
    private StartService startService;
    /** SSHサービス */
    @Autowired
    private SshService sshService;
    /** NutanixRestAPIサービス */
    @Autowired
    private NutanixService nutanixService;
    /** メールサービス */
    @Autowired
    private MailService mailService;
    /** OS停止 */
    @Autowired
    OsStopService osStopService;
    /** NWカードサービス */
    @Autowired
    private NwCardUtilsService nwCardUtilsService;
    /** VMWareサービス */
    @Autowired
    VmWareService vmWareService;

    /**
     * コントローラの停止スレッド、スクリプトの実行スレッドをグループ内順番、優先順位に従って実行する
     */
    @Override
    public void run() {
        // count is the 1-based position of the current entry in the sorted stopDtoList; comparing
        // it with the list size detects the last entry, which decides whether a pending group is
        // flushed and whether a delay follows.
        int count = 0;
        // Both order values are reused for every record, so each record explicitly resets them
        // (see the comment inside the build loop).
        int stopOrderInt = 0;
        int stopOrderInGroupInt = 0;
        // start and end are epoch milliseconds taken around each REST or script step; their
        // difference becomes the stop time written back to the priority CSV.
        long start = 0;
        long end = 0;
        // Per-entry timeout in milliseconds, handed to StopRunnable; it is recomputed for every
        // entry.
        long timeoutPeriod = 0;
        // Result codes written to the priority CSV: "1" success, "3" abnormal end, "4" timeout;
        // "2" (running) is set on all candidates before the loop.
        String stopResult = null;
        String interval = null;
        // Group ID of the previous grouped VM; null means nothing is buffered yet, or the buffer
        // was just flushed by an ungrouped entry.
        String lastGroupId = null;
        String function = null;
        String type = null;
        // Replaced by the constitution code read from the system info once the loop is about to
        // start.
        String construction = "";
        String ipAddress = null;
        String hostName = null;
        String machineId = null;
        String scriptName = null;
        String typeCode = null;
        String groupId = null;
        String priorityInfoId = null;
        // Set when at least one entry has stop order exactly 999, so that the after-loop group
        // stop runs only if there is something to stop.
        boolean newAddedMachineFlag = false;
        // True only when a REST or script step actually ran for the current entry; it gates the
        // CSV result update and the following delay.
        boolean updateFlag = false;
        StopByControllerThread.StopRunnable stopRunnable = null;
        // A fresh entity is kept if reading the system info later fails, so setStopDatetime still
        // has an object to work on.
        SystemInfoEntity systemInfo = new SystemInfoEntity();
        // The lists start empty, so a failed CSV read leaves the later loops running zero times
        // instead of failing.
        List<NodeInfoEntity> nodeInfoList = new ArrayList<>();
        List<PriorityInfoEntity> priorityInfoList = new ArrayList<>();
        List<ScriptInfoEntity> scriptInfoList = new ArrayList<>();
        List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<>();
        List<StopDto> stopDtoList = new ArrayList<>();
        // Buffers consecutive VMs that share a group ID until the group changes; groupStop empties
        // it in place once the group has been stopped.
        LinkedList<StopDto> groupStopDtoList = new LinkedList<>();
        // Collects the stop-order-999 entries that are stopped together after the main loop.
        LinkedList<StopDto> newAddedStopDtoList = new LinkedList<>();

        // The anonymous class's enclosing method gives the name "run" for the debug start and end
        // log lines.
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        // 起動処理中 または 停止テスト処理中 または 起動テスト処理中の場合
        SharedInfo.setShutdownRunning(true);
        // Only one of the three other modes is handled, checked in this order. For each, the kill
        // flag is raised, the matching thread is polled once a second until it is no longer alive,
        // and then the mode, its step and the abnormal flag are cleared. Interrupts during the
        // sleep are swallowed, so polling just continues.
        if (SharedInfo.isStartupRunning() == true) {

            // 起動スレッドの終了を確認
            SharedInfo.setThreadKillFlag(true); // スレッド終了フラグをON
            // Blocks with no upper bound until the startup thread reports that it is not alive.
            while (startService.isStartByNwCardThreadAlive() == true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {}
            }
            // A one-element array holding null is passed as the message arguments.
            eventLogger.warn(_messageSource.getMessage(EVENTLOG_START_INTERRUPT_MESSAGE, new String[1], Locale.getDefault()));
            // 起動処理状態をOFFに、起動ステップ、異常終了フラグをOFF
            SharedInfo.setStartupRunning(false);
            // Resetting the step to 0 and dropping the kill flag lets a later startup begin from a
            // clean state.
            SharedInfo.setStartupRunningInt(0);
            SharedInfo.setAbnormalEndFlag(false);
            SharedInfo.setThreadKillFlag(false); // スレッド終了フラグをOFF

        } else if (SharedInfo.isTestShutdownRunning() == true) {

            // 停止スレッドの終了を確認
            SharedInfo.setThreadKillFlag(true); // スレッド終了フラグをON
            // Waits on the controller stop thread, which a running stop test uses.
            while (stopService.isStopByControllerThreadAlive() == true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {}
            }
            // A one-element array holding null is passed as the message arguments, as in the
            // startup branch.
            eventLogger.warn(_messageSource.getMessage(EVENTLOG_STOPTEST_INTERRUPT_MESSAGE, new String[1], Locale.getDefault()));
            // 停止テスト処理状態をOFFに、停止テストステップをOFF、異常終了フラグをOFF
            SharedInfo.setTestShutdownRunning(false);
            SharedInfo.setTestShutdownRunningInt(0);
            SharedInfo.setAbnormalEndFlag(false);
            SharedInfo.setThreadKillFlag(false); // スレッド終了フラグをOFF

        } else if (SharedInfo.isTestStartupRunning() == true) {

            // 起動テストスレッドの終了を確認
            SharedInfo.setThreadKillFlag(true); // スレッド終了フラグをON
            // Waits on the controller start thread, which a running start test uses.
            while (startService.isStartByControllerThreadAlive() == true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {}
            }
            // Logs that the start test was interrupted, using a one-element array holding null as
            // arguments.
            eventLogger.warn(_messageSource.getMessage(EVENTLOG_STARTTEST_INTERRUPT_MESSAGE, new String[1], Locale.getDefault()));
            // 起動テスト処理状態をOFFに、起動テストステップをOFF、異常終了フラグをOFF
            SharedInfo.setTestStartupRunning(false);
            SharedInfo.setTestStartupRunningInt(0);
            SharedInfo.setAbnormalEndFlag(false);
            SharedInfo.setThreadKillFlag(false); // スレッド終了フラグをOFF

        }

        // 停止シーケンスが正常に完了したかのフラグをOFF
        SharedInfo.setAbnormalEndFlag(false);
        // 停止実行中ステップをON
        SharedInfo.setShutdownRunningInt(1);
        // 停止テストステップ、起動ステップ、起動テストステップをOFF
        SharedInfo.setTestShutdownRunningInt(0);
        // With the shutdown step at 1 and every other step at 0, shared state shows only the
        // shutdown as progressing.
        SharedInfo.setStartupRunningInt(0);
        SharedInfo.setTestStartupRunningInt(0);

    	// vCenterとのセッションを取得する
        VcsaSessionRestApiDto vcsaSessionRestApiDto = null;
        // A vCenter session is requested only when the constitution code is not "1". A null
        // session is turned into an exception so it reaches the same error log, and the sequence
        // carries on with a null session either way.
        try {
            SystemInfoEntity tmpSystemInfo = csvUtilService.getSystemInfo();
            if (!CONSTITUTION_CODE_NUTANIX_AHV.equals(tmpSystemInfo.getConstitutionCode())) {
                vcsaSessionRestApiDto = vmWareService.getVcsaSession();
                if (Objects.isNull(vcsaSessionRestApiDto)) {
                    // セッションを取得できない場合はエラーログを出力して処理を続行する
                    throw new Exception();
                }
            }
        } catch (Exception e) {
            // Logs message VM001005 with the exception and continues; the session stays null.
            systemLogger.error(messageSource.getMessage("VM001005"), e);
        }

        // ノード情報更新
        try {
            // ノード情報更新の実行に失敗した場合は、ログだけ残して処理を続行
            nodeRefreshService.refresh(vcsaSessionRestApiDto);
        } catch (Exception e) {
            // The refresh receives the session, which may be null; any failure is only traced, and
            // the node CSV read below still runs.
            systemLogger.trace(e.getMessage());
        }

        // ノードシステム情報csvリスト取得
        try {
            // If this read fails, nodeInfoList stays empty and VM entries get no machine ID, IP or
            // host name.
            nodeInfoList = csvUtilService.getNodeInfo();
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
        }

        // 優先度設定DBのcsvリスト取得
        try {
            // If this read fails, the list stays empty and nothing is marked as running.
            priorityInfoList = csvUtilService.getPriorityInfo();
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
        }

        // スクリプトDBのcsvリスト取得
        try {
            // If this read fails, script entries get no script name, so the event logs show null
            // for them.
            scriptInfoList = csvUtilService.getScriptInfo();
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
        }

        //優先度設定DBのcsvリストから更新対象となるレコードを抽出
        for (PriorityInfoEntity priorityInfoEntity : priorityInfoList) {
            // Picks the records whose stop result will be set to "2" (running): types 2, 3, 7, 8,
            // 9 and 13 always, and type 6 only when a stop order is present.
            switch (priorityInfoEntity.getTypeCode()) {
                case TYPE_CODE_VIRTUAL_MACHINE:
                    priorityInfoListExtraction.add(priorityInfoEntity);
                    break;
                case TYPE_CODE_MANAGING_SOFTWARE:
                    priorityInfoListExtraction.add(priorityInfoEntity);
                    break;
                case TYPE_CODE_SCRIPT:
                    // スクリプトは停止順番が設定されているものを対象とする。
                    if (StringUtils.isEmpty(priorityInfoEntity.getStopOrder())) {
                        break;
                    }
                    priorityInfoListExtraction.add(priorityInfoEntity);
                    break;
                case TYPE_CODE_HA_INVALID:
                    priorityInfoListExtraction.add(priorityInfoEntity);
                    break;
                case TYPE_CODE_DRS_INVALID:
                    priorityInfoListExtraction.add(priorityInfoEntity);
                    break;
                case TYPE_CODE_PROTECTION_DOMAIN_INVALID:
                    priorityInfoListExtraction.add(priorityInfoEntity);
                    break;
                case TYPE_CODE_NUTANIX_FILES_STOP:
                    priorityInfoListExtraction.add(priorityInfoEntity);
                    break;
                default:
                    break;
            }
        }

        //優先度設定DBのcsvリストの停止結果を更新
        for (PriorityInfoEntity priorityInfoEntity : priorityInfoListExtraction) {
            // This mutates the same entity objects held by priorityInfoList, not copies.
            priorityInfoEntity.setStopResult("2"); // 実行中
        }

        //優先度設定DBのcsv更新
        try {
            // Only the extracted records are written, so the other rows keep their previous stop
            // result.
            csvUtilService.updatePriorityInfo(priorityInfoListExtraction);
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
        }

        //停止優先順位リストの作成
        try {
            // Re-reads the priority CSV so the stop list is built from the state just written. On
            // failure the assignment never happens, priorityInfoList keeps the first read (already
            // mutated to "2"), and the abnormal flag is set.
            priorityInfoList = csvUtilService.getPriorityInfo();
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
            // errorEndFlg = 1:異常
            SharedInfo.setAbnormalEndFlag(true);
        }
        // A StopDto is created for types 2, 6, 7, 9 and 13; scripts also need a non-empty stop
        // order. Types 3 and 8 never reach the stop list.
        for (PriorityInfoEntity priorityInfoEntity : priorityInfoList) {
            //優先度設定が停止と関連有り、かつスクリプトの場合停止順序が設定されている場合
            //stopOrderが未設定の場合レコード作成しない。
        	if (priorityInfoEntity != null
                    && (priorityInfoEntity.getTypeCode().equals(TYPE_CODE_VIRTUAL_MACHINE)
                    || priorityInfoEntity.getTypeCode().equals(TYPE_CODE_SCRIPT)
                    || priorityInfoEntity.getTypeCode().equals(TYPE_CODE_HA_INVALID)
                    || priorityInfoEntity.getTypeCode().equals(TYPE_CODE_PROTECTION_DOMAIN_INVALID)
                    || priorityInfoEntity.getTypeCode().equals(TYPE_CODE_NUTANIX_FILES_STOP))
                    && (!priorityInfoEntity.getTypeCode().equals(TYPE_CODE_SCRIPT) || !StringUtils.isEmpty(priorityInfoEntity.getStopOrder()))) {

                StopDto stopDto = new StopDto();

                // stopOrderInt and stopOrderInGroupInt are declared outside the loop. A record
                // with an empty value gets 0, not the previous record's number.
                if (!StringUtils.isEmpty(priorityInfoEntity.getStopOrder())) {
                    // A non-numeric stop order throws NumberFormatException, which nothing here
                    // catches, so run() would end at this point.
                    stopOrderInt = Integer.parseInt(priorityInfoEntity.getStopOrder());
                } else {
                    stopOrderInt = 0;
                }

                if (!StringUtils.isEmpty(priorityInfoEntity.getStopOrderInGroup())) {
                    // An empty in-group order becomes 0, so such VMs sort first inside their group
                    // and start together in groupStop.
                    stopOrderInGroupInt = Integer.parseInt(priorityInfoEntity.getStopOrderInGroup());
                } else {
                    stopOrderInGroupInt = 0;
                }

                // The timeout and stop time are copied as raw strings; the timeout is parsed only
                // when the entry runs.
                stopDto.setTypeCode(priorityInfoEntity.getTypeCode());
                stopDto.setPriorityId(priorityInfoEntity.getPriorityInfoId());
                stopDto.setScriptId(priorityInfoEntity.getScriptId());
                stopDto.setStopOrder(stopOrderInt);
                stopDto.setStopTimeoutPeriod(priorityInfoEntity.getStopTimeoutPeriod());
                stopDto.setStopTime(priorityInfoEntity.getStopTime());
                // The group ID may be empty or null; the loop treats both the same and stops such
                // VMs one at a time.
                stopDto.setGroupId(priorityInfoEntity.getGroupId());
                stopDto.setStopOrderInGroup(stopOrderInGroupInt);

                if (priorityInfoEntity.getTypeCode().equals(TYPE_CODE_VIRTUAL_MACHINE)) {
                    // 仮想マシンの場合ノードの情報を追加
                    for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
                        // Takes the first node with the same machine ID. If none matches, the
                        // DTO's machine ID, IP and host name stay null.
                        if (nodeInfoEntity.getMachineId().equals(priorityInfoEntity.getMachineId())) {
                            stopDto.setMachineId(nodeInfoEntity.getMachineId());
                            stopDto.setIpAddress(nodeInfoEntity.getIpAddress());
                            stopDto.setHostName(nodeInfoEntity.getHostName());
                            break;
                        }
                    }
                }

                if (priorityInfoEntity.getTypeCode().equals(TYPE_CODE_SCRIPT)) {
                    // スクリプトの場合スクリプト情報を追加
                    for (ScriptInfoEntity scriptInfoEntity : scriptInfoList) {
                        // Takes the first script with the same ID; without a match the script name
                        // stays null, and only the event log text is affected because execution
                        // uses the script ID.
                        if (scriptInfoEntity.getScriptId().equals(priorityInfoEntity.getScriptId())) {
                            stopDto.setScriptName(scriptInfoEntity.getScriptName());
                            break;
                        }
                    }
                }

                // 停止順序リストに作成したレコードを追加
                stopDtoList.add(stopDto);
            }
        }

        // 開始メール通知
        try {
            // Start notice mail; any failure is only traced, and the shutdown continues.
            mailService.sendEventNotice("start_stop_process");
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
        }

        // イベントログ(停止処理)[開始]メッセージを表示する
        eventLogger.warn(_messageSource.getMessage(EVENTLOG_STOP_START_MESSAGE, new String[0], Locale.getDefault()));
        // 実行中ステップをON
        SharedInfo.setShutdownRunningInt(2);

        // システム情報を取得する
        try {
            // Step 2 is already set at this point. If this read fails, the fresh entity from the
            // start is used and its constitution code may be null.
            systemInfo = csvUtilService.getSystemInfo();
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
        }

        // システム情報に[停止開始日時(stop_datetime)]を設定
        try {
            // Records the stop start time in the system info CSV; a failure is only traced.
            systemInfo.setStopDatetime(DateUtils.getSystemDateTime());
            csvUtilService.updateSystemInfo(systemInfo);
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
        }

        // システム情報から構成コードを取得
        construction = systemInfo.getConstitutionCode();

        // 遅延時間を取得 遅延時間の単位は分→ミリ秒に変換
        long delayTime = Long.parseLong(resourceBundle.getString("delay.time")) * 60 * 1000;

        // stopOrder順でソート
        stopDtoList.sort(Comparator.comparing(StopDto::getStopOrder));

        // 停止対象スレッド実行
        for (StopDto stopDto : stopDtoList) {
            // 処理番目カウンタ++
            count += 1;

            // IPアドレスを初期化
            ipAddress = null;

            // DBに設定するフラグを初期化
            updateFlag = false;

            // 各種値の取得
            hostName = stopDto.getHostName(); // 要コネクション
            // All of these may be null when no node or script matched while the list was built.
            machineId = stopDto.getMachineId(); // 要シャットダウン
            scriptName = stopDto.getScriptName(); // 要スクリプト停止
            typeCode = stopDto.getTypeCode(); // タイプコード
            groupId = stopDto.getGroupId(); // グループID
            ipAddress = stopDto.getIpAddress(); // シャットダウンに利用するNW接続に使用
            // Used after a REST or script step to fetch and rewrite only this entry's priority
            // record.
            priorityInfoId = stopDto.getPriorityId(); //レコード更新利用

            // タイムアウトの設定
            if (!StringUtils.isEmpty(stopDto.getStopTimeoutPeriod())) {
                // The timeout is in minutes, decimals allowed: "1.5" gives 1.5 × 60 × 1000 = 90000
                // ms. When empty, 600000 ms (10 minutes) is used.
                timeoutPeriod = (long) (Double.parseDouble(stopDto.getStopTimeoutPeriod()) * 60 * 1000);
            } else {
                timeoutPeriod = 600000;
            }

            // The list is sorted ascending by stop order, so the first entry at 999 or above means
            // all later entries are too; that branch flushes any pending group and leaves the
            // loop.
            if (stopDto.getStopOrder() < 999) { // 停止対象の場合

                // Only type 2 can be grouped; any other type first flushes a pending VM group so
                // that the stop order is kept.
                if (typeCode.equals(TYPE_CODE_VIRTUAL_MACHINE)) { // 仮想マシンの場合

                    // Grouping depends on entries of the same group being adjacent after the sort
                    // by stop order. For example, orders 1(A), 2(A), 3(B): both A entries are
                    // buffered, then at B group A is stopped, the delay runs, and B is buffered.
                    if (!StringUtils.isEmpty(groupId)) {
                        // グループIDが存在している場合

                        if (count == stopDtoList.size()) {
                            // ループの最後の要素の場合

                            if (lastGroupId != null && !(groupId.equals(lastGroupId))) {
                                // 一つ前の処理対象のグループIDと異なる場合

                                // 一つ前の処理対象までのグループを停止
                                groupStop(vcsaSessionRestApiDto, groupStopDtoList, construction);

                                // The delay (minutes from delay.time, turned into ms) separates
                                // one group from the next.
                                if (delayTime != 0) {
                                    // 遅延時間ある場合処理を停止
                                    try {
                                        Thread.sleep(delayTime);
                                    } catch (InterruptedException e) {
                                        systemLogger.trace(e.getMessage());
                                    }
                                }

                                // The last entry belongs to a new group: the previous group has
                                // been stopped above, and this entry is stopped as a one-element
                                // group.
                                groupStopDtoList.add(stopDto);
                                // 最後のグループを停止
                                groupStop(vcsaSessionRestApiDto, groupStopDtoList, construction);
                            } else {
                                // 一つ前と同じ場合はグループリストに入れる
                                groupStopDtoList.add(stopDto);
                                // The last entry joins the current group, or starts the first one,
                                // so the whole buffer is stopped now because no later entry will
                                // flush it.
                                groupStop(vcsaSessionRestApiDto, groupStopDtoList, construction);
                            }
                        } else {
                            // ループの最後の要素じゃない場合

                            if (lastGroupId != null && !(groupId.equals(lastGroupId))) {
                                // 一つ前の処理対象のグループIDと異なる場合

                                // 一つ前の処理対象までのグループを停止
                                groupStop(vcsaSessionRestApiDto, groupStopDtoList, construction);

                                // Delay between the flushed group and the group that the current
                                // entry starts.
                                if (delayTime != 0) {
                                    // 遅延時間ある場合処理を停止
                                    try {
                                        Thread.sleep(delayTime);
                                    } catch (InterruptedException e) {
                                        systemLogger.trace(e.getMessage());
                                    }
                                }

                                // After the previous group has been flushed and emptied, the
                                // current entry starts the new buffer.
                                groupStopDtoList.add(stopDto);
                                lastGroupId = groupId;
                            } else {
                                // 一つ前と同じ場合はグループリストに入れる
                                groupStopDtoList.add(stopDto);
                                // Either the first grouped entry (lastGroupId is null) or the same
                                // group as before; it is buffered until the group changes, an
                                // ungrouped entry arrives, or the list ends.
                                lastGroupId = groupId;
                            }
                        }
                    } else {
                        // 普通に仮想マシンの処理

                        // グループリストが空でない場合は先にグループを停止
                        if (CollectionUtils.isEmpty(groupStopDtoList) != true) {
                            // A pending group must finish before this ungrouped VM so that the
                            // order is kept; after the flush the delay runs, and lastGroupId is
                            // reset so the next grouped VM starts a fresh group.
                            groupStop(vcsaSessionRestApiDto, groupStopDtoList, construction);
                            if (delayTime != 0) {
                                // 遅延時間ある場合処理を停止
                                try {
                                    Thread.sleep(delayTime);
                                } catch (InterruptedException e) {
                                    systemLogger.trace(e.getMessage());
                                }
                            }
                            // Without this reset, a later grouped VM would be compared against a
                            // group that has already been stopped.
                            lastGroupId = null;
                        }

                        // 仮想マシンの停止処理
                        if (construction.equals("1")) {
                            // Code "1" uses the true-flag constructor without an IP; codes "2" and
                            // "3" use the false-flag constructor with an IP. For any other code,
                            // no new runnable is created in this iteration.
                            stopRunnable = stopByControllerThread.new StopRunnable(vcsaSessionRestApiDto, machineId, timeoutPeriod, true, hostName);
                        } else if (construction.equals("2") || construction.equals("3")) {
                            stopRunnable = stopByControllerThread.new StopRunnable(vcsaSessionRestApiDto, machineId, timeoutPeriod, false, hostName, ipAddress);
                        }

                        // The stop runs on its own thread, but the join below blocks, so ungrouped
                        // VMs are stopped strictly one after another.
                        Thread stopThread = new Thread(stopRunnable);
                        stopThread.start();

                        try {
                            stopThread.join();
                        } catch (InterruptedException e) {
                            systemLogger.trace(e.getMessage());
                        }

                        // No delay follows the last entry of the list. For example, with 5
                        // entries, the fifth has count 5, which equals the size, so the sleep is
                        // skipped.
                        if (delayTime != 0 && count != stopDtoList.size()) {
                            // 遅延時間ある場合処理を停止
                            try {
                                Thread.sleep(delayTime);
                            } catch (InterruptedException e) {
                                systemLogger.trace(e.getMessage());
                            }
                        }
                    }
                } else {

                    // グループリストが空じゃない場合は前回分を停止
                    if (CollectionUtils.isEmpty(groupStopDtoList) != true) {
                        // Flushes the VM group buffered before this non-VM step, waits the delay,
                        // and clears lastGroupId.
                        groupStop(vcsaSessionRestApiDto, groupStopDtoList, construction);
                        if (delayTime != 0) {
                            // 遅延時間ある場合処理を停止
                            try {
                                Thread.sleep(delayTime);
                            } catch (InterruptedException e) {
                                systemLogger.trace(e.getMessage());
                            }
                        }
                        lastGroupId = null;
                    }

                    // 各処理の実行
                    if (typeCode.equals(TYPE_CODE_HA_INVALID)) { // HA無効化の場合
                        // AHV構成の場合のみ実行
                        if (construction.equals("1")) {

                            // イベントログメッセージ「REST-APIコマンド実行(%s:%s:%s)」作成
                            type = "HAの無効化";
                            // Type and function are the event log arguments; the IP only labels
                            // the log lines.
                            function = "HA無効化";
                            try {
                                // The IP of node "1" is fetched only for the log text; a failure
                                // or null leaves an empty string in the message.
                                ipAddress = nutanixService.getNodeInfoEntity("1").getIpAddress();
                            } catch (Exception e) {
                                systemLogger.trace(e.getMessage());
                            }
                            if (ipAddress == null) {
                                ipAddress = "";
                            }

                            // イベントログ出力：「REST-APIコマンド実行(%s:%s:%s)」
                            eventLogger.info(
                                    _messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));

                            // Nutanix HA無効化 実行
                            try {
                                // 処理開始時間取得
                                start = System.currentTimeMillis();

                                // Nutanix REST-API実行
                                String httpStatus = nutanixService.setHa(false);
                                // The status string counts as success when its first character is
                                // "2", for example "200" or "204". A null or empty status throws,
                                // and the catch below records "3".
                                if (httpStatus.substring(0, 1).equals("2")) {
                                    // ＜結果が成功（20xの場合）＞
                                    // 停止結果＝1（成功）
                                    stopResult = "1";
                                } else {
                                    // ＜上記以外の場合＞
                                    // 停止結果＝3（異常終了）
                                    stopResult = "3";
                                }

                                // Only a result of "3" sets the abnormal flag, which later picks
                                // the abnormal end message.
                                if (stopResult.equals("1")) {
                                    // イベントログ出力：「REST-APIコマンド結果(%s:%s:%s)」
                                    eventLogger.info(
                                            _messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));
                                } else {
                                    // イベントログ出力：「REST-APIコマンド実行失敗(%s:%s:%s)」
                                    // エラー情報を固定で出力
                                    eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, ipAddress, "management soft error" },
                                            Locale.getDefault()));
                                    // Sets the shared abnormal flag that decides between the
                                    // normal and the abnormal end log at the end of run().
                                    SharedInfo.setAbnormalEndFlag(true);
                                }
                            } catch (Exception e) {
                                // Any exception from the REST call, including a bad status string,
                                // becomes result "3" with the exception message in the log.
                                systemLogger.trace(e.getMessage());
                                // 停止結果＝3（異常終了）
                                stopResult = "3";
                                // イベントログ出力：「REST-APIコマンド実行失敗(%s:%s:%s)」
                                eventLogger.warn(
                                        _messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, ipAddress, e.getMessage() }, Locale.getDefault()));
                                SharedInfo.setAbnormalEndFlag(true);
                            }
                            // The elapsed time is written in minutes with two decimals: 90000 ms /
                            // 60000.0 = 1.5, formatted as "1.50".
                            end = System.currentTimeMillis();
                            // 優先度設定アイテム（停止時間）更新用に処理時間を取得
                            interval = String.format("%.2f", (end - start) / 60000.0);
                            // Marks that a result exists, so the priority record is updated and
                            // the delay runs.
                            updateFlag = true;
                        }
                    } else if (typeCode.equals(TYPE_CODE_PROTECTION_DOMAIN_INVALID)) { // AsyncDRサスペンド
                        // AHV構成とHCIの場合のみ実行
                        if (construction.equals("1") || construction.equals("2")) {

                            // イベントログメッセージ「REST-APIコマンド実行(%s:%s:%s)」作成
                            type = "AsyncDRサスペンド";
                            // Runs for constitution codes "1" and "2" only; otherwise updateFlag
                            // stays false and the record keeps result "2".
                            function = "AsyncDRサスペンド";
                            try {
                                // Fetches node "1"'s IP only for the log text; a failure or null
                                // leaves an empty string.
                                ipAddress = nutanixService.getNodeInfoEntity("1").getIpAddress();
                            } catch (Exception e) {
                                systemLogger.trace(e.getMessage());
                            }
                            if (ipAddress == null) {
                                ipAddress = "";
                            }

                            // イベントログ出力：「REST-APIコマンド実行(%s:%s:%s)」
                            eventLogger.info(
                                    _messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));

                            // Nutanix 無効化 実行
                            try {
                                // 処理開始時間取得
                                start = System.currentTimeMillis();

                                // Nutanix REST-API実行
                                int returnCode = nutanixService.setAsyncDr(false);
                                // Here success is a return code of 0, not an HTTP status; the code
                                // itself goes into the failure log.
                                if (returnCode == 0) {
                                    // ＜リターンコードが0の場合＞
                                    // 停止結果＝1（成功）
                                    stopResult = "1";
                                } else {
                                    // ＜上記以外の場合＞
                                    // 停止結果＝3（異常終了）
                                    stopResult = "3";
                                }

                                if (stopResult.equals("1")) {
                                    // イベントログ出力：「REST-APIコマンド結果(%s:%s:%s)」
                                    eventLogger.info(
                                            _messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));
                                } else {
                                    // イベントログ出力：「REST-APIコマンド実行失敗(%s:%s:%s)」
                                    eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE,
                                            new String[] { type, function, ipAddress, "リターンコード：" + returnCode }, Locale.getDefault()));
                                    // Sets the abnormal flag when the return code is not 0.
                                    SharedInfo.setAbnormalEndFlag(true);
                                }
                            } catch (Exception e) {
                                // Any exception from the AsyncDR call becomes result "3" and sets
                                // the abnormal flag.
                                systemLogger.trace(e.getMessage());
                                // 停止結果＝3（異常終了）
                                stopResult = "3";
                                // イベントログ出力：「REST-APIコマンド実行失敗(%s:%s:%s)」
                                eventLogger.warn(
                                        _messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, ipAddress, e.getMessage() }, Locale.getDefault()));
                                SharedInfo.setAbnormalEndFlag(true);
                            }
                            // Elapsed time in minutes with two decimals, worked out as in the HA
                            // branch.
                            end = System.currentTimeMillis();
                            // 優先度設定アイテム（停止時間）更新用に処理時間を取得
                            interval = String.format("%.2f", (end - start) / 60000.0);
                            // Marks that a result exists, so the priority record is updated and
                            // the delay runs.
                            updateFlag = true;
                        }
                    } else if (typeCode.equals(TYPE_CODE_NUTANIX_FILES_STOP)) { // Nutanix Filesの停止
                        // AHV構成とHCIの場合のみ実行
                        if (construction.equals("1") || construction.equals("2")) {

                            // イベントログメッセージ「REST-APIコマンド実行(%s:%s:%s)」作成
                            type = "Nutanix Files停止";
                            // Runs for constitution codes "1" and "2" only, like the AsyncDR
                            // branch.
                            function = "Nutanix Files停止";
                            try {
                                // Fetches node "1"'s IP only for the log text; a failure or null
                                // leaves an empty string.
                                ipAddress = nutanixService.getNodeInfoEntity("1").getIpAddress();
                            } catch (Exception e) {
                                systemLogger.trace(e.getMessage());
                            }
                            if (ipAddress == null) {
                                ipAddress = "";
                            }

                            // イベントログ出力：「REST-APIコマンド実行(%s:%s:%s)」
                            eventLogger.info(
                                    _messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));

                            // Nutanix Files停止 実行
                            try {
                                // 処理開始時間取得
                                start = System.currentTimeMillis();

                                // Nutanix REST-API実行
                                int returnCode = nutanixService.setNutanixFiles(NutanixServiceInterface.Infra.STOP);
                                // Return code 0 means success; any other value is logged with the
                                // code and counts as "3".
                                if (returnCode == 0) {
                                    // ＜リターンコードが0の場合＞
                                    // 停止結果＝1（成功）
                                    stopResult = "1";
                                } else {
                                    // ＜上記以外の場合＞
                                    // 停止結果＝3（異常終了）
                                    stopResult = "3";
                                }

                                if (stopResult.equals("1")) {
                                    // イベントログ出力：「REST-APIコマンド結果(%s:%s:%s)」
                                    eventLogger.info(
                                            _messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));
                                } else {
                                    // イベントログ出力：「REST-APIコマンド実行失敗(%s:%s:%s)」
                                    eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE,
                                            new String[] { type, function, ipAddress, "リターンコード：" + returnCode }, Locale.getDefault()));
                                    // Sets the abnormal flag when the return code is not 0.
                                    SharedInfo.setAbnormalEndFlag(true);
                                }
                            } catch (Exception e) {
                                // Any exception from the Files stop call becomes result "3" and
                                // sets the abnormal flag.
                                systemLogger.trace(e.getMessage());
                                // 停止結果＝3（異常終了）
                                stopResult = "3";
                                // イベントログ出力：「REST-APIコマンド実行失敗(%s:%s:%s)」
                                eventLogger.warn(
                                        _messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, ipAddress, e.getMessage() }, Locale.getDefault()));
                                SharedInfo.setAbnormalEndFlag(true);
                            }
                            // Elapsed time in minutes with two decimals, worked out as in the HA
                            // branch.
                            end = System.currentTimeMillis();
                            // 優先度設定アイテム（停止時間）更新用に処理時間を取得
                            interval = String.format("%.2f", (end - start) / 60000.0);
                            // Marks that a result exists, so the priority record is updated and
                            // the delay runs.
                            updateFlag = true;
                        }
                    } else if (typeCode.equals(TYPE_CODE_SCRIPT)) { // スクリプトの場合

                        // イベントログメッセージ作成
                        type = "スクリプト";
                        // Scripts run under every constitution code; the script name, not an IP,
                        // is the third log argument.
                        function = "スクリプト制御";

                        // イベントログ出力
                        eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[] { type, function, scriptName }, Locale.getDefault()));

                        // シェルスクリプト実行
                        try {
                            start = System.currentTimeMillis();
                            // The script is chosen by its ID; the name is used only in the logs. A
                            // null result throws here and is recorded as "3".
                            SshResultDto sshResultDto = sshService.execute(stopDto.getScriptId(), null);
                            int returnCode = sshResultDto.getReturnCode();

                            // Exit code 0 gives "1" and 124 gives "4" (timeout); any other code
                            // gives "3".
                            if (returnCode == 0) { // リターンコードが0の場合
                                // 停止結果＝1（成功）
                                stopResult = "1";
                            } else if (returnCode == 124) { // リターンコードが124の場合
                                // 停止結果＝4（タイムアウト）
                                stopResult = "4";
                            } else {
                                // 停止結果＝3（異常終了）
                                stopResult = "3";
                            }

                            if (stopResult.equals("1")) {
                                // イベントログ出力：終了
                                eventLogger.info(
                                        _messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[] { type, function, scriptName }, Locale.getDefault()));
                            } else if (stopResult.equals("4")) {
                                // イベントログ出力：タイムアウト
                                eventLogger.info(
                                        _messageSource.getMessage(EVENTLOG_RESTAPI_TIMEOUT_MESSAGE, new String[] { type, function, scriptName }, Locale.getDefault()));
                                // A timeout is logged at info level but still sets the abnormal
                                // flag.
                                SharedInfo.setAbnormalEndFlag(true);
                            } else {
                                // イベントログ出力：異常終了
                                eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE,
                                        new String[] { type, function, scriptName, "スクリプトの実行に失敗" }, Locale.getDefault()));
                                // A non-zero exit code other than 124 is logged as a script
                                // failure and sets the abnormal flag.
                                SharedInfo.setAbnormalEndFlag(true);
                            }
                        } catch (Exception e) {
                            // Any exception from the SSH execution is recorded as "3" with its
                            // message in the event log.
                            systemLogger.trace(e.getMessage());
                            // 停止結果＝3（異常終了）
                            stopResult = "3";
                            // イベントログ出力：異常終了
                            eventLogger
                                    .warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, scriptName, e.getMessage() }, Locale.getDefault()));
                            SharedInfo.setAbnormalEndFlag(true);
                        }
                        // start is set at the top of the try block, so the interval also covers a
                        // failed execution.
                        end = System.currentTimeMillis();
                        // 優先度設定アイテム（停止時間）更新用に処理時間を取得
                        interval = String.format("%.2f", (end - start) / 60000.0);
                        // Scripts always reach the CSV update, unlike the construction-gated REST
                        // steps.
                        updateFlag = true;
                    }

                    // Skipped when a REST step did not run for this construction; that record then
                    // keeps stop result "2", and no delay follows.
                    if (updateFlag) {
                        // 優先度設定DBの更新

                        try {
                            List<PriorityInfoEntity> newPriorityInfoList = new ArrayList<PriorityInfoEntity>();
                            // Reads the current record by ID and rewrites only that record with
                            // the result and the elapsed minutes. A missing record means nothing
                            // is written; failures are only traced.
                            PriorityInfoEntity priorityInfoEntity = csvUtilService.getPriorityInfoByPriorityInfoId(priorityInfoId);
                            if (priorityInfoEntity != null) {
                                priorityInfoEntity.setStopResult(stopResult);
                                priorityInfoEntity.setStopTime(interval);
                                newPriorityInfoList.add(priorityInfoEntity);
                                csvUtilService.updatePriorityInfo(newPriorityInfoList);
                            }
                        } catch (Exception e) {
                            systemLogger.trace(e.getMessage());
                        }

                        // No delay follows the last entry of the list.
                        if (delayTime != 0 && count != stopDtoList.size()) {
                            try {
                                // 遅延時間ある場合処理を停止
                                Thread.sleep(delayTime);
                            } catch (InterruptedException e) {
                                systemLogger.trace(e.getMessage());
                            }
                        }
                    }
                }
            } else {
                // 停止順番が999以上の場合ループから抜ける

                // グループリストが空でない場合は停止
                if (CollectionUtils.isEmpty(groupStopDtoList) != true) {
                    // The first entry with order 999 or above flushes any pending VM group and
                    // waits the delay before the loop is left.
                    groupStop(vcsaSessionRestApiDto, groupStopDtoList, construction);
                    if (delayTime != 0) {
                        // 遅延時間ある場合処理を停止
                        try {
                            Thread.sleep(delayTime);
                        } catch (InterruptedException e) {
                            systemLogger.trace(e.getMessage());
                        }
                    }
                }
                // Leaves the loop, so entries with order 999 and 1000 are not handled here.
                break;
            }
        }

        // 停止順番が999の対象はnewAddedStopDtoListに詰め、後の処理で停止処理する。
        for (StopDto stopDto : stopDtoList) {
            // Collects only entries whose order is exactly 999; 1000 is handled separately, and
            // any other value above 999 is never stopped.
            if (stopDto.getStopOrder() == 999) {
                newAddedStopDtoList.add(stopDto);
                newAddedMachineFlag = true;// フラグをオン
            }
        }

        // 停止順番999の対象のシャットダウン
        if (newAddedMachineFlag) {
            // All 999 entries are stopped as one batch, ordered by their in-group order. The
            // VM-only grouping rule does not apply here, so any type in this batch is sent to
            // StopRunnable.
            groupStop(vcsaSessionRestApiDto, newAddedStopDtoList, construction);
        }

        // リストクリア
        newAddedStopDtoList.clear();
        // groupStop has already emptied these lists in place; clearing them again and nulling the
        // locals has no further effect.
        newAddedStopDtoList = null;
        groupStopDtoList.clear();
        groupStopDtoList = null;

        // vcsaのシャットダウン
        if (!stopDtoList.isEmpty() && stopDtoList.get(stopDtoList.size() - 1).getStopOrder() == 1000) {
            // 停止対象にvcsaが含まれている場合のみ実行
            if (delayTime != 0) {
                // 遅延時間ある場合処理を停止
                try {
                    // Delay before the vCenter stop, applied even when nothing was stopped just
                    // before it.
                    Thread.sleep(delayTime);
                } catch (InterruptedException e) {
                    systemLogger.trace(e.getMessage());
                }
            }
            // Only the last sorted entry is checked for order 1000, so when several entries have
            // 1000 only that one is stopped.
            vcsaStop(vcsaSessionRestApiDto, stopDtoList.get(stopDtoList.size() - 1));
        }

        // VM停止を通知する
        try {
            // Only VirtuAttendantException is caught; any other exception ends run() before the
            // mail, end log and OS stop.
            nwCardUtilsService.notificationVmStop();

        } catch (VirtuAttendantException e) {
            systemLogger.trace(e.getMessage());
        }

        // 終了メール通知
        try {
            // End notice mail; any failure is only traced.
            mailService.sendEventNotice("stop_stop_process");
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
        }

        // イベントログメッセージ「停止処理終了(%s)」作成
        if (SharedInfo.isAbnormalEndFlag()) {
            // Any step or CSV re-read that set the abnormal flag during this run picks the
            // abnormal end message.
            eventLogger.warn(_messageSource.getMessage(EVENTLOG_STOP_ERROR_END_MESSAGE, new String[0], Locale.getDefault()));
        } else {
            // イベントログ出力：「停止処理終了(%s)」
            eventLogger.info(messageSource.getMessage(EVENTLOG_STOP_END_MESSAGE));
        }

        // OSの停止 最後にやる処理
        try {
            // The OS stop is the last real action; step 3 is set afterwards only if this call
            // returns.
            osStopService.OsStop();
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
        }

        // 停止実行済みステップをON
        SharedInfo.setShutdownRunningInt(3);

        // Debug log marking the end of run().
        systemLogger.debug(methodName, LOG_END);
    }


    /**
     * Starts one StopRunnable thread per entry, sorted by in-group order and spaced 0.5 s apart.
     * Entries with the same in-group order run in parallel, and the method waits for each tier to
     * end before starting the next. The list passed in is emptied on return, so a caller reusing
     * it starts from an empty buffer.
     */
    public void groupStop(VcsaSessionRestApiDto vcsaSessionRestApiDto, LinkedList<StopDto> groupStopDtoList, String construction) {
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        StopByControllerThread.StopRunnable stopRunnable = null;
        int countInGroup = 0;
        // One slot per entry, indexed like the sorted list, so the wait loop can check the threads
        // of the current tier by index.
        Thread[] stopThread = new Thread[groupStopDtoList.size()];
        long timeoutPeriod = 0;

        // stopOrderInGroup順でソート
        groupStopDtoList.sort(Comparator.comparing(StopDto::getStopOrderInGroup));

        // 停止処理
        for (int i = 0; i < groupStopDtoList.size(); i++) {
            // Each start is preceded by a 500 ms sleep; an interrupt here is swallowed.
            try {
                // 0.5秒ずつ間隔をあけて停止スレッドを実行
                Thread.sleep(500);
            } catch (Exception e) {
            }

            // タイムアウトの設定
            if (!StringUtils.isEmpty(groupStopDtoList.get(i).getStopTimeoutPeriod())) {
                // Minutes as decimals turned into milliseconds, or 600000 ms when empty, as in
                // run().
                timeoutPeriod = (long) (Double.parseDouble(groupStopDtoList.get(i).getStopTimeoutPeriod()) * 60 * 1000);
            } else {
                timeoutPeriod = 600000;
            }

            // コントローラ停止スレッド
            if (construction.equals("1")) {
                // Code "1" uses the true-flag constructor without an IP; "2" and "3" pass the IP.
                // For other codes no new runnable is created in this iteration.
                stopRunnable = stopByControllerThread.new StopRunnable(vcsaSessionRestApiDto, groupStopDtoList.get(i).getMachineId(), timeoutPeriod, true,
                        groupStopDtoList.get(i).getHostName());
            } else if (construction.equals("2") || construction.equals("3")) {
                stopRunnable = stopByControllerThread.new StopRunnable(vcsaSessionRestApiDto, groupStopDtoList.get(i).getMachineId(), timeoutPeriod, false,
                        groupStopDtoList.get(i).getHostName(), groupStopDtoList.get(i).getIpAddress());
            }

            // countInGroup counts the threads started since the last wait, which is the size of
            // the current tier.
            stopThread[i] = new Thread(stopRunnable);
            stopThread[i].start();
            countInGroup++;

            // Waits at the end of each in-group order tier. For orders [1, 1, 2]: i=0 starts; i=1
            // starts and waits on threads 0–1; i=2 starts and waits on thread 2. Checking the last
            // index first keeps get(i + 1) from going out of range.
            if (i == groupStopDtoList.size() - 1 || groupStopDtoList.get(i).getStopOrderInGroup() != groupStopDtoList.get(i + 1).getStopOrderInGroup()) {
                // 最後の処理の場合、または現在の処理と次の処理のグループ内停止順番が異なる場合は各スレッドがすべて完了するまで待機
                while (true) {
                    boolean waitFlag = false;
                    // The range i - countInGroup + 1 through i covers exactly the threads of the
                    // current tier.
                    for (int j = i - countInGroup + 1; j <= i; j++) {
                        if (stopThread[j].isAlive()) {
                            waitFlag = true;
                            break;
                        }
                    }
                    // When every thread of the tier has ended, the counter is reset for the next
                    // tier.
                    if (!waitFlag) {
                        countInGroup = 0;
                        break;
                    }
                    try {
                        // Polls once a second; there is no overall timeout here beyond the timeout
                        // each StopRunnable receives.
                        Thread.sleep(1 * 1000);
                    } catch (InterruptedException e) {
                        systemLogger.trace(e.getMessage());
                    }
                }
            }
        }
        // リストクリア
        groupStopDtoList.clear();
        // The clear above empties the caller's own list object; nulling the parameter only affects
        // this method.
        groupStopDtoList = null;

        // Debug log marking the end of groupStop.
        systemLogger.debug(methodName, LOG_END);
    }

    /**
     * Stops the single vCenter entry and blocks until its thread ends.
     */
    public void vcsaStop(VcsaSessionRestApiDto vcsaSessionRestApiDto, StopDto stopDto) {
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        StopByControllerThread.StopRunnable stopRunnable = null;

        // タイムアウトの設定
        long timeoutPeriod = 600000;
        // The default of 600000 ms (10 minutes) is kept when the timeout is empty; otherwise
        // minutes are turned into milliseconds, so "2" gives 120000.
        if (!StringUtils.isEmpty(stopDto.getStopTimeoutPeriod())) {
            timeoutPeriod = (long) (Double.parseDouble(stopDto.getStopTimeoutPeriod()) * 60 * 1000);
        }

        // コントローラ停止スレッド
        stopRunnable = stopByControllerThread.new StopRunnable(vcsaSessionRestApiDto, stopDto.getMachineId(), timeoutPeriod, false, stopDto.getHostName(), stopDto.getIpAddress());

        // The runnable is always built with the false flag and the IP, whatever the constitution
        // code.
        Thread stopThread = new Thread(stopRunnable);
        stopThread.start();

        try {
            // join makes run() wait for the vCenter stop before the VM-stop notice and the OS
            // stop.
            stopThread.join();
        } catch (InterruptedException e) {
            systemLogger.trace(e.getMessage());
        }

        // Debug log marking the end of vcsaStop.
        systemLogger.debug(methodName, LOG_END);
    }

}
