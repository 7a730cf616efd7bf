/*
 * Runs a controller-mode test shutdown on its own thread. It refreshes node data, reads priority,
 * node and script records through CsvUtilService, turns qualifying priority rows into StopDto
 * entries sorted by stop order, and then works through them. Virtual machines are stopped one at a
 * time or in batches that share a group ID, while HA disable, AsyncDR suspend, Nutanix Files stop
 * and script entries run inline. Entries with order 999 are then stopped together, and an
 * order-1000 entry at the end of the sorted list is stopped last. Each VM stop runs in a
 * StopRunnable that sends the stop request, polls power state until a timeout, falls back to a
 * forced power-off, and writes the result back to the priority record. SharedInfo carries the
 * shared state: the kill flag is checked between steps, and the abnormal-end flag chooses the
 * closing event log.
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
import jp.co.ixdadex.oss.ups.va.dto.StopDto;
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
import jp.co.ixdadex.oss.ups.va.service.OsStopService;
import jp.co.ixdadex.oss.ups.va.service.SshService;
import jp.co.ixdadex.oss.ups.va.service.VmWareService;
import jp.co.ixdadex.oss.ups.va.util.NetworkUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * 制御モード（controller）用停止クラス
 * 
 * <pre>
 * VMwareのサーバ、VMサーバ（Nutanix）の停止を逐次実行する。
 * VMwareのサーバ（VCSAを除く）、VMサーバ、VCSAの順序で停止する。
 * </pre>
 */
@Service
public class StopByControllerThread extends Thread {

    /** CsvUtilService - csvUtilService */
    private static final CsvUtilService  csvUtilService = CsvUtilService.getInstance();

    /** ResourceBundle - Resourceバンドル */
    ResourceBundle                       resourceBundle = ResourceBundle.getBundle( "systemconfig" );

    /** MessageSource - メッセージソース */
    @Autowired
    private MessageSource                _messageSource;
    /**
     * The message lookup used with a single code, as for the VCSA session error and the test-stop
     * start event. Messages that need arguments go through _messageSource with the default locale
     * instead.
     */
    @Autowired
    private SimpleMessageSource          messageSource;

    /** SystemLogger - システムログ */
    private static SystemLogger          systemLogger   = SystemLogger.getInstance( StopByControllerThread.class );

    /** EventLogger - イベントログ */
    private static EventLogger           eventLogger    = EventLogger.getInstance( StopByControllerThread.class );

    //
    // EventLog定数 (BusinessApplication)
    //
    /** EventLog定数 組織間連携テスト停止開始 */
    public static final String EVENTLOG_STOPTEST_START_MESSAGE         = "BA203026";

    /** EventLog定数 組織間連携テスト停止完了 */
    public static final String EVENTLOG_STOPTEST_END_MESSAGE           = "BA203027";

    /** EventLog定数 組織間連携テスト停止異常完了 */
    public static final String EVENTLOG_STOPTEST_ERROR_END_MESSAGE     = "BA203028";

    /** EventLog定数 ノード情報更新失敗 */
    public static final String EVENTLOG_NODE_REFRESH_ERROR_MESSAGE     = "BA203064";

    /** EventLog定数 API発行開始 */
    public static final String EVENTLOG_RESTAPI_START_MESSAGE          = "BA203041";

    /** EventLog定数 API発行完了(正常) */
    public static final String EVENTLOG_RESTAPI_END_MESSAGE            = "BA203042";

    /** EventLog定数 API発行完了(異常) */
    public static final String EVENTLOG_RESTAPI_ERROR_END_MESSAGE      = "BA203043";

    /** EventLog定数 API発行完了(タイムアウト後に離脱) */
    public static final String EVENTLOG_RESTAPI_TIMEOUT_MESSAGE        = "BA203044";

    /** EventLog定数 VMサーバ強制停止開始 */
    public static final String EVENTLOG_VM_FORCED_STOP_START_MESSAGE   = "BA203045";

    /** EventLog定数 VMサーバ強制停止完了(電源断を確認) */
    public static final String EVENTLOG_VM_FORCED_STOP_END_MESSAGE     = "BA203046";

    /** EventLog定数 VMサーバ強制停止異常完了(電源断を確認できず) */
    public static final String EVENTLOG_VM_FORCED_STOP_ERROR_END_MESSAGE = "BA203047";

    //
    // NODEINF関連 定数
    //
    /** NODEINF ステータスコード 1：正常 */
    public static final String NODEINFO_STATUSCODE_NORMAL              = "1";

    /** NODEINF ステータスコード 2：不明 */
    public static final String NODEINFO_STATUSCODE_UNKNOWN             = "2";

    /** NODEINF ステータスコード 3：警告 */
    public static final String NODEINFO_STATUSCODE_WARNING             = "3";

    /** NODEINF ステータスコード 4：異常 */
    public static final String NODEINFO_STATUSCODE_ABNORMAL            = "4";

    /** 汎用定数 ログ開始 */
    public static final String LOG_START                               = "start";

    /** 汎用定数 ログ終了 */
    public static final String LOG_END                                 = "end";

    /** VM種別：AHV */
    private final String      CONSTITUTION_CODE_NUTANIX_AHV            = "1";

    /** SshService - Sshサービス */
    @Autowired
    private SshService      sshService;

    /** NutanixService - Nutanixサービス */
    @Autowired
    private NutanixService  nutanixService;

    /** VmWareService - VmWareサービス */
    @Autowired
    private VmWareService   vmWareService;

    /** OsStopService - OSサービス */
    @Autowired
    OsStopService           osStopService;

    /** NodeRefreshService - ノードリフレッシュサービス */
    @Autowired
    NodeRefreshService      nodeRefreshService;

    /**
     * Spring bean factory that createAutowiredObject uses to build fresh service instances from
     * inside the executor callables.
     */
    @Autowired
    private AutowireCapableBeanFactory factory;
    
    /**
     * Asks the AutowireCapableBeanFactory to create a new instance of clazz with its dependencies
     * injected. VmWareVmStop and NutanixVmStop assign the result to the outer service field, so
     * later uses of that field on any thread see the newly created instance.
     */
    private <T> T createAutowiredObject(Class<T> clazz) {
    	return factory.createBean(clazz);
    }
    
    /**
     * Drives the whole shutdown sequence. It loads the data, then runs the ordered loop for
     * entries below 999, then the 999 batch, then the order-1000 entry. It logs the end event,
     * deletes the VCSA session and marks the test stop as not running. Each early return on the
     * kill flag skips every step after it, including the end log and session deletion.
     */
    @Override
    public void run() {
        // 1-based position of the current entry in stopDtoList. It is compared with the list size
        // to detect the last entry, which decides whether a pending group must be flushed now and
        // whether a trailing delay is skipped.
        int count = 0;
        int stopOrderInt = 0;
        int stopOrderInGroupInt = 0;
        long start = 0;
        long end = 0;
        long timeoutPeriod = 0;
        // ステータスコードを格納 1:成功 2:スキップ 3:失敗 4:タイムアウトスキップ 5:応答なしスキップ
        String stopResult = null;
        // 停止時間を格納
        String interval = null;
        // Group ID of the entries waiting in groupStopDtoList, or null when no group is pending.
        // When an incoming grouped entry has a different ID, the waiting group is stopped before
        // the new entry is queued.
        String lastGroupId = null;

        String function = null;
        String type = null;
        String construction = "";
        String ipAddress = null;
        String hostname = null;
        String machineId = null;
        String scriptName = null;
        String typeCode = null;
        String groupId = null;
        String priorityInfoId = null;
        // Set when at least one entry has stop order 999, so the batch stop after the main loop
        // runs only if there is something to stop.
        boolean nAMFlg = false;
        boolean updateFlg = false; // 更新対象ならtrue
        StopRunnable stopRunnable = null;
        VcsaSessionRestApiDto vcsaSession = null;
        SystemInfoEntity systemInfoEntity = new SystemInfoEntity();
        List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();
        List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
        List<ScriptInfoEntity> scriptInfoList = new ArrayList<ScriptInfoEntity>();
        List<StopDto> stopDtoList = new ArrayList<StopDto>();
        // Entries of the current group that are waiting to be stopped together. groupStop sorts
        // and clears this same list object, so after each flush it is empty again.
        LinkedList<StopDto> groupStopDtoList = new LinkedList<StopDto>();
        // Collects every entry whose stop order is exactly 999, for one batch stop after the main
        // loop.
        LinkedList<StopDto> nAMList = new LinkedList<StopDto>();

        // The anonymous class's enclosing method gives the name "run" for the start and end debug
        // log lines without hard-coding it.
        String methodname = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodname, LOG_START);

        // 異常終了フラグを初期化
        SharedInfo.setAbnormalEndFlag(false);

        // Both failures end up in the same catch: a thrown exception and a null session turned
        // into an exception. Either way the error is logged and processing carries on with
        // vcsaSession left null.
        try {

            // AHV以外の構成ではVCSAセッションを取得
            SystemInfoEntity tempSystemInfo = csvUtilService.getSystemInfo();
            // Constitution code "1" is the AHV configuration, which needs no VCSA session. Any
            // other code, including a null one, tries to open a session.
            if (!CONSTITUTION_CODE_NUTANIX_AHV.equals(tempSystemInfo.getConstitutionCode())) {
                vcsaSession = this.vmWareService.getVcsaSession();
                if (Objects.isNull(vcsaSession)) {
                    // Converts a null session into an exception so it reaches the shared error log
                    // in the catch below.
                    throw new Exception();
                }
            }

        } catch (Exception e) {
            systemLogger.error(messageSource.getMessage("VM001005"), e);
        }

        // 1. ノード情報更新
        try {
            // The refresh receives the VCSA session, which is null for AHV or when the login
            // failed. A failed refresh is only traced and does not stop the run.
            this.nodeRefreshService.refresh(vcsaSession);
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
        }
        // A kill request at this point returns before the start event is logged or any stop is
        // issued.
        if (SharedInfo.isThreadKillFlag()) {
            return;
        }

        // 2.ノード情報、優先度情報、スクリプト情報取得
        // 2-1.ノード情報
        try {
            // If the node list cannot be read it stays empty. VM entries then find no matching
            // node, and their machine ID, IP and host name stay unset.
            nodeInfoList = csvUtilService.getNodeInfo();
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
        }

        // 2-2.優先度情報
        try {
            // If priority info cannot be read the list stays empty, so the loops below have
            // nothing to stop. Only this read failure raises the abnormal-end flag.
            priorityInfoList = csvUtilService.getPriorityInfo();
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
            // errorEndFlg = 1:異常
            SharedInfo.setAbnormalEndFlag(true);
        }

        // 2-3.スクリプト情報
        try {
            // If script info cannot be read, script entries keep a null scriptName, which then
            // appears in their event log lines.
            scriptInfoList = csvUtilService.getScriptInfo();
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
        }

        // 2-4.取得した優先度情報からリストを作成
        for (PriorityInfoEntity priorityInfoEntity : priorityInfoList) {
            // 処理対象（2:仮想マシン、6:スクリプト制御、7:HA、9:AsyncDRサスペンド、13:Nutanix Files停止）を抽出
            // スクリプト制御は停止順序の指定があるもののみ

            if (priorityInfoEntity == null
                || !(priorityInfoEntity.getTypeCode().equals("2") || priorityInfoEntity.getTypeCode().equals("6")
                    || priorityInfoEntity.getTypeCode().equals("7") || priorityInfoEntity.getTypeCode().equals("9")
                    || priorityInfoEntity.getTypeCode().equals("13"))
                || (priorityInfoEntity.getTypeCode().equals("6") && StringUtils.isEmpty(priorityInfoEntity.getStopOrder())))
            {
                // Skips null rows, rows whose type is not 2, 6, 7, 9 or 13, and script rows (type
                // 6) with an empty stop order. For example, a type "6" row with stopOrder "" is
                // dropped, while a type "2" row with no stop order is kept and gets order 0.
                continue;
            }

            // One StopDto per kept row, carrying the fields the stop loop needs. VM rows also get
            // node data and script rows also get a script name.
            StopDto stopDto = new StopDto();
            if (!StringUtils.isEmpty(priorityInfoEntity.getStopOrder())) {
                // stopOrderInt and stopOrderInGroupInt are declared outside the loop. An empty
                // value gets 0, not the previous entry's number.
                stopOrderInt = Integer.parseInt(priorityInfoEntity.getStopOrder());
            } else {
                stopOrderInt = 0;
            }
            if (!StringUtils.isEmpty(priorityInfoEntity.getStopOrderInGroup())) {
                // Rows with no in-group order get 0, so inside groupStop they sort ahead of rows
                // numbered 1 and up and start in the first wave.
                stopOrderInGroupInt = Integer.parseInt(priorityInfoEntity.getStopOrderInGroup());
            } else {
                stopOrderInGroupInt = 0;
            }
            stopDto.setTypeCode(priorityInfoEntity.getTypeCode());
            stopDto.setPriorityId(priorityInfoEntity.getPriorityInfoId());
            stopDto.setScriptId(priorityInfoEntity.getScriptId());
            stopDto.setStopOrder(stopOrderInt);
            // The timeout is kept as the raw string of minutes and is converted to milliseconds
            // only when the entry is processed.
            stopDto.setStopTimeoutPeriod(priorityInfoEntity.getStopTimeoutPeriod());
            stopDto.setStopTime(priorityInfoEntity.getStopTime());
            stopDto.setGroupId(priorityInfoEntity.getGroupId());
            stopDto.setStopOrderInGroup(stopOrderInGroupInt);

            // 優先度情報に仮想マシンが指定された場合の処理
            // 仮想マシンかVCSAかの判定はここでしない（これ以降の処理で、タイプコードによる判定を行う）
            if (priorityInfoEntity.getTypeCode().equals("2")) {
                // ノードのIPアドレスを取得
                for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
                    // The first node with the same machine ID supplies the IP address and host
                    // name. If none matches, these fields stay null on the StopDto.
                    if (nodeInfoEntity.getMachineId().equals(priorityInfoEntity.getMachineId())) {
                        stopDto.setMachineId(nodeInfoEntity.getMachineId());
                        stopDto.setIpAddress(nodeInfoEntity.getIpAddress());
                        stopDto.setHostName(nodeInfoEntity.getHostName());
                        break;
                    }
                }
            }

            // 優先度情報にスクリプト制御が指定された場合の処理
            if (priorityInfoEntity.getTypeCode().equals("6")) {
                // スクリプトの情報を取得
                for (ScriptInfoEntity scriptInfoEntity : scriptInfoList) {

                    // The first script with a matching script ID supplies the name used in the
                    // event log. The script itself is run later by its ID.
                    if (scriptInfoEntity.getScriptId().equals(priorityInfoEntity.getScriptId())) {
                        stopDto.setScriptName(scriptInfoEntity.getScriptName());
                        break;
                    }
                }
            }
            stopDtoList.add(stopDto);
        }

        // 3.テスト停止の開始
        eventLogger.warn(messageSource.getMessage(EVENTLOG_STOPTEST_START_MESSAGE));

        // errorEndFlg = 2:運転中
        SharedInfo.setTestShutdownRunningInt(2);

        // システムからコンストレーションコード取得
        // システム情報取得
        try {
            // System info is read again here for the constitution code. If this read fails, the
            // empty SystemInfoEntity created at the start stays in place.
            systemInfoEntity = csvUtilService.getSystemInfo();
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
        }

        // Selects the stop path for each VM: "1" uses the AHV branch of StopRunnable, while "2"
        // and "3" use the VMware branch with an IP address. HA disable runs only under "1", and
        // AsyncDR and Files only under "1" or "2".
        construction = systemInfoEntity.getConstitutionCode();

        // delay.time from the systemconfig bundle is in minutes. For example, 2 becomes 2 × 60 ×
        // 1000 = 120000 ms. The value is waited between successive stops, and 0 turns every such
        // wait off.
        long parseLong = Long.parseLong( resourceBundle.getString( "delay.time" ) );
        long delayTime = parseLong * 60 * 1000; // ミリ秒単位に変換

        // List.sort is stable, so entries with the same stop order keep their file order. After
        // sorting, regular orders below 999 come first, then 999, then 1000, which the later steps
        // rely on.
        stopDtoList.sort(Comparator.comparing(StopDto::getStopOrder));

        // Only entries with order below 999 are processed one by one. The first entry at 999 or
        // above ends the loop, after flushing any pending group.
        for (StopDto stopDto : stopDtoList) {
            // Checked before each entry, so a kill request stops the sequence between entries.
            // Returning here skips the end event log and session deletion.
            if (SharedInfo.isThreadKillFlag()) {
                return;
            }
            count++;
            ipAddress = null;
            // Cleared for each entry so that only the non-VM branches that actually ran trigger a
            // record update and the following delay.
            updateFlg = false;
            hostname = stopDto.getHostName();
            machineId = stopDto.getMachineId();
            scriptName = stopDto.getScriptName();
            typeCode = stopDto.getTypeCode();
            groupId = stopDto.getGroupId();
            ipAddress = stopDto.getIpAddress();
            priorityInfoId = stopDto.getPriorityId();
            if (!StringUtils.isEmpty(stopDto.getStopTimeoutPeriod())) {
                // The timeout string is in minutes and may be fractional. For example, "1.5" × 60
                // × 1000 gives 90000 ms.
                timeoutPeriod = (long) (Double.parseDouble(stopDto.getStopTimeoutPeriod()) * 60 * 1000);
            } else {
                // With no timeout set, the default is 600000 ms, which is ten minutes.
                timeoutPeriod = 600000;
            }
            // stopOrderが999以上のものはこのループでは処理しない
            if (stopDto.getStopOrder() < 999) {

                // 仮想マシンもしくはVC(vCSA)の処理
                if (typeCode.equals("2")) {
                    // グループ停止指定があった場合はリストに格納しループを抜けてグループ停止処理へ
                    if (!StringUtils.isEmpty(groupId)) {
                        // 最後のループを実行したか
                        if (count == stopDtoList.size()) {
                            // 直前の処理がグループ停止でグループIDが一致しない場合
                            if (null != lastGroupId && !groupId.equals(lastGroupId)) {
                                // すでにlistに格納されているものをグループ停止
                                groupStop(vcsaSession, groupStopDtoList, construction);
                                // 指定秒待機後にグループ停止の処理
                                if (delayTime != 0) {
                                    // 遅延秒数経過待機処理
                                    try {
                                        // Wait between the previous group's stop and this last
                                        // entry's stop.
                                        Thread.sleep(delayTime);
                                    } catch (InterruptedException e) {
                                        systemLogger.trace(e.getMessage());
                                    }
                                }
                                // For the last entry when its group ID differs from the pending
                                // one, the earlier group has already been stopped at this point.
                                // The entry becomes a one-member group and is stopped immediately,
                                // because no later iteration will flush it.
                                groupStopDtoList.add(stopDto);
                                groupStop(vcsaSession, groupStopDtoList, construction);
                            } else {
                                // 直前の処理が同期停止もしくは同期停止でグループIDが一致する場合
                                groupStopDtoList.add(stopDto);
                                // For the last entry when it joins the pending group or no group
                                // is pending, the group, now including this entry, is stopped
                                // right away.
                                groupStop(vcsaSession, groupStopDtoList, construction);
                            }

                        } else {
                            // 直前の処理がある場合
                            if (null != lastGroupId) {
                                // 直前のグループIDと違えばグループ停止処理
                                if (!groupId.equals(lastGroupId)) {
                                    // すでにlistに格納されているものをグループ停止
                                    groupStop(vcsaSession, groupStopDtoList, construction);
                                    // 指定秒待機後にグループ停止の処理
                                    if (delayTime != 0) {
                                        // 遅延秒数経過待機処理
                                        try {
                                            // Wait between the stop of the previous group and the
                                            // start of queuing for the next group.
                                            Thread.sleep(delayTime);
                                        } catch (InterruptedException e) {
                                            systemLogger.trace(e.getMessage());
                                        }
                                    }
                                    // The entry starts a new group. The group is flushed when
                                    // another group ID arrives, when a non-grouped entry or a
                                    // non-VM entry comes, when the order reaches 999 or above, or
                                    // when the last entry is reached.
                                    groupStopDtoList.add(stopDto);
                                    lastGroupId = groupId;

                                } else {
                                    // 直前のグループIDと同じ場合は格納してループを継続
                                    groupStopDtoList.add(stopDto);
                                    // Same group ID as the pending group, so the entry only joins
                                    // the batch and nothing is stopped yet.
                                    lastGroupId = groupId;
                                }
                            } else {
                                // 最初の処理である場合は格納してループを継続
                                groupStopDtoList.add(stopDto);
                                // The first grouped entry seen starts the pending group.
                                lastGroupId = groupId;
                            }
                        }
                    } else {
                        // 直前の処理がグループ停止
                        if (!CollectionUtils.isEmpty(groupStopDtoList)) {
                            //　すでにlistに格納されているものをグループ停止
                            groupStop(vcsaSession, groupStopDtoList, construction);
                            // 指定秒待機後に同期停止の処理
                            if (delayTime != 0) {
                                // 遅延秒数経過待機処理
                                try {
                                    // Delay after the pending group's stop and before this
                                    // non-grouped VM stop.
                                    Thread.sleep(delayTime);
                                } catch (InterruptedException e) {
                                    systemLogger.trace(e.getMessage());
                                }
                            }
                            // The pending group is now stopped and its list cleared by groupStop,
                            // so the next grouped entry starts a fresh group.
                            lastGroupId = null;
                        }

                        // 停止処理
                        if (construction.equals("1")) {
                            // Constitution "1" takes the AHV path, which needs no IP address. The
                            // VMware path below also passes the IP so that StopRunnable can tell
                            // whether the target is the VCSA itself.
                            stopRunnable = new StopRunnable(vcsaSession, machineId, timeoutPeriod, true, hostname);
                        } else if (construction.equals("2")
                                                || construction.equals("3"))
                        {
                            // VMWare環境の場合
                            stopRunnable = new StopRunnable(vcsaSession, machineId, timeoutPeriod, false, hostname, ipAddress);
                        }
                        // The stop runs on its own thread, but join makes the loop wait until
                        // polling and any forced power-off for this VM have finished before moving
                        // on.
                        Thread stopThread = new Thread(stopRunnable);
                        stopThread.start();
                        try {
                            stopThread.join();
                        } catch (InterruptedException e) {
                            systemLogger.trace(e.getMessage());
                        }
                        // 遅延秒数経過待機処理
                        if ((delayTime != 0) && count != stopDtoList.size()) {
                            try {
                                // The delay after a single VM stop is skipped for the last entry.
                                // With three such entries and a 2-minute delay, waits happen only
                                // after the first and the second.
                                Thread.sleep(delayTime);
                            } catch (InterruptedException e) {
                                systemLogger.trace(e.getMessage());
                            }
                        }
                    }

                } else {
                    // 仮想マシンもしくはVC(vCSA)以外の処理
                    // 直前の処理がグループ停止
                    if (!CollectionUtils.isEmpty(groupStopDtoList)) {
                        // すでにlistに格納されているものをグループ停止
                        groupStop(vcsaSession, groupStopDtoList, construction);
                        // 指定秒待機後に同期停止の処理
                        if (delayTime != 0) {
                            // 遅延秒数経過待機処理
                            try {
                                // Delay after flushing the pending group and before this non-VM
                                // step.
                                Thread.sleep(delayTime);
                            } catch (InterruptedException e) {
                                systemLogger.trace(e.getMessage());
                            }
                        }
                        // The pending group has been stopped and cleared, so the next grouped VM
                        // entry starts a new group.
                        lastGroupId = null;
                    }
                    // HA disable applies only to constitution "1". Under other codes nothing runs,
                    // updateFlg stays false, and the entry gets no record update and no delay.
                    if (typeCode.equals("7")) {
                        if (construction.equals("1")) {
                            // HA無効化処理
                            type = "HAの無効化";
                            function = "HA無効化";
                            try {
                                // The address of the node of type "1" is used only in the event
                                // log arguments. A failed lookup or a null address falls back to
                                // "".
                                ipAddress = nutanixService.getNodeInfoEntity("1").getIpAddress();
                            } catch (Exception e) {
                                systemLogger.trace(e.getMessage());
                            }
                            if (ipAddress == null) {
                                ipAddress = "";
                            }
                            eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));
                            try {
                                start = System.currentTimeMillis();
                                // setHa(false) disables HA and returns an HTTP status string. A
                                // leading "2" counts as success, so "204" gives result "1" and
                                // "500" gives "3".
                                String httpStatusCode = nutanixService.setHa(
                                    // true = 有効化
                                    false
                                );
                                if (httpStatusCode.substring(0, 1).equals("2")) {
                                    stopResult = "1";
                                } else {
                                    stopResult = "3";
                                }

                                if (stopResult.equals("1")) {
                                    eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));
                                } else {
                                    // A non-2xx status is logged with a fixed reason text and also
                                    // raises the abnormal-end flag.
                                    eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, ipAddress, "management soft error" },
                                        Locale.getDefault()));
                                    // errorEndFlg = 1:異常
                                    SharedInfo.setAbnormalEndFlag(true);
                                }
                            } catch (Exception e) {
                                // Any exception from the call is recorded as a failure ("3") with
                                // the exception message as the reason.
                                systemLogger.trace(e.getMessage());
                                stopResult = "3";
                                eventLogger.warn(
                                    _messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, ipAddress, e.getMessage() }, Locale.getDefault()));
                                // errorEndFlg = 1:異常
                                SharedInfo.setAbnormalEndFlag(true);
                            }
                            // The elapsed time is stored in minutes with two decimals, using the
                            // default locale's decimal separator. For example, 45000 ms / 60000
                            // gives "0.75".
                            end = System.currentTimeMillis();
                            // 停止時間を格納
                            interval = String.format("%.2f", ((end - start) / 60000.0));
                            updateFlg = true;
                        }
                    } else if (typeCode.equals("9")) {
                        // AsyncDR suspend runs for constitution "1" or "2" only. A "3" entry is
                        // passed over with no update.
                        if (construction.equals("1") || construction.equals("2")) {
                            type = "AsyncDRサスペンド";
                            function = "AsyncDRサスペンド";
                            try {
                                ipAddress = nutanixService.getNodeInfoEntity("1").getIpAddress();
                            } catch (Exception e) {
                                systemLogger.trace(e.getMessage());
                            }
                            if (ipAddress == null) {
                                ipAddress = "";
                            }
                            eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));
                            try {
                                start = System.currentTimeMillis();
                                // 成功なら0、失敗なら0以外の値が返る
                                int returnCode = nutanixService.setAsyncDr(
                                    // true = 有効化
                                    false
                                );
                                // setAsyncDr reports success as return code 0. Any other code is a
                                // failure and is shown in the log as the reason.
                                if (returnCode == 0) {
                                    stopResult = "1";
                                } else {
                                    stopResult = "3";
                                }

                                if (stopResult.equals("1")) {
                                    eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));
                                } else {
                                    eventLogger.warn(
                                        _messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, ipAddress, "リターンコード：" + returnCode },
                                            Locale.getDefault()));
                                    // errorEndFlg = 1:異常
                                    SharedInfo.setAbnormalEndFlag(true);
                                }
                            } catch (Exception e) {
                                systemLogger.trace(e.getMessage());
                                stopResult = "3";
                                eventLogger.warn(
                                    _messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, ipAddress, e.getMessage() }, Locale.getDefault()));
                                // errorEndFlg = 1:異常
                                SharedInfo.setAbnormalEndFlag(true);
                            }
                            // The elapsed time covers only the API call, measured from just before
                            // the call.
                            end = System.currentTimeMillis();
                            // 停止時間を格納
                            interval = String.format("%.2f", ((end - start) / 60000.0));
                            updateFlg = true;
                        }
                    } else if (typeCode.equals("13")) {
                        // The Nutanix Files stop has the same constitution rule and return-code
                        // meaning as the AsyncDR step above.
                        if (construction.equals("1") || construction.equals("2")) {
                            type = "Nutanix Files停止";
                            function = "Nutanix Files停止";
                            try {
                                ipAddress = nutanixService.getNodeInfoEntity("1").getIpAddress();
                            } catch (Exception e) {
                                systemLogger.trace(e.getMessage());
                            }
                            if (ipAddress == null) {
                                ipAddress = "";
                            }
                            eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));
                            try {
                                start = System.currentTimeMillis();
                                // 成功なら0、失敗なら0以外の値が返る
                                int returnCode = nutanixService.setNutanixFiles(
                                    NutanixServiceInterface.Infra.STOP
                                );
                                // Code 0 means the Files stop succeeded, and anything else is
                                // treated as failure "3".
                                if (returnCode == 0) {
                                    stopResult = "1";
                                } else {
                                    stopResult = "3";
                                }

                                if (stopResult.equals("1")) {
                                    eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[] { type, function, ipAddress }, Locale.getDefault()));
                                } else {
                                    eventLogger.warn(
                                        _messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, ipAddress, "リターンコード：" + returnCode },
                                            Locale.getDefault()));
                                    // errorEndFlg = 1:異常
                                    SharedInfo.setAbnormalEndFlag(true);
                                }
                            } catch (Exception e) {
                                systemLogger.trace(e.getMessage());
                                stopResult = "3";
                                eventLogger.warn(
                                    _messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, ipAddress, e.getMessage() }, Locale.getDefault()));
                                // errorEndFlg = 1:異常
                                SharedInfo.setAbnormalEndFlag(true);
                            }
                            end = System.currentTimeMillis();
                            // 停止時間を格納
                            interval = String.format("%.2f", ((end - start) / 60000.0));
                            updateFlg = true;
                        }
                    } else if (typeCode.equals("6")) {
                        // スクリプトの場合
                        type = "スクリプト";
                        // Script entries run under every constitution code. Their log lines use
                        // the script name where the other steps use an address.
                        function = "スクリプト制御";
                        eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[] { type, function, scriptName }, Locale.getDefault()));
                        try {
                            start = System.currentTimeMillis();

                            // The script is identified by its ID, and the second argument is
                            // passed as null. A null result would throw here and be recorded as
                            // failure "3" by the catch.
                            SshResultDto ret = sshService.execute(stopDto.getScriptId(), null);
                            int returnCode = ret.getReturnCode();
                            // Return code 124 is treated as a timeout and gives "4". Any code
                            // other than 0 or 124 gives "3". For example, 1 becomes "3".
                            if (returnCode == 0) {
                                stopResult = "1";
                            } else if (returnCode == 124) {
                                // returnCode=124：タイムアウト
                                stopResult = "4";
                            } else {
                                stopResult = "3";
                            }

                            if (stopResult.equals("1")) {
                                eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[] { type, function, scriptName }, Locale.getDefault()));
                            } else if (stopResult.equals("4")) {
                                // A script timeout is logged at info level but still raises the
                                // abnormal-end flag.
                                eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_TIMEOUT_MESSAGE, new String[] { type, function, scriptName }, Locale.getDefault()));
                                // errorEndFlg = 1:異常
                                SharedInfo.setAbnormalEndFlag(true);
                            } else {
                                eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, scriptName, "スクリプトの実行に失敗" },
                                    Locale.getDefault()));
                                // errorEndFlg = 1:異常
                                SharedInfo.setAbnormalEndFlag(true);
                            }

                        } catch (Exception e) {
                            systemLogger.trace(e.getMessage());
                            stopResult = "3";
                            eventLogger.warn(
                                _messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, scriptName, e.getMessage() }, Locale.getDefault()));
                            // errorEndFlg = 1:異常
                            SharedInfo.setAbnormalEndFlag(true);
                        }
                        // Unlike the constitution-dependent steps, a script entry always sets
                        // updateFlg, so its record is always updated and the delay may follow.
                        end = System.currentTimeMillis();
                        // 停止時間を格納
                        interval = String.format("%.2f", ((end - start) / 60000.0));
                        updateFlg = true;
                    }

                    // 優先順位情報の更新
                    if (updateFlg) {
                        try {
                            List<PriorityInfoEntity> newPriorityInfoList = new ArrayList<PriorityInfoEntity>();

                            // The priority record is looked up again by its ID, and only the
                            // result and elapsed-time fields are changed before it is written back
                            // as a one-element list. If no record has this ID, nothing is written.
                            PriorityInfoEntity priorityInfoEntity = csvUtilService.getPriorityInfoByPriorityInfoId(priorityInfoId);

                            if (priorityInfoEntity != null) {
                                priorityInfoEntity.setStopResult(stopResult);
                                priorityInfoEntity.setStopTime(interval);
                                newPriorityInfoList.add(priorityInfoEntity);
                                csvUtilService.updatePriorityInfo(newPriorityInfoList);
                            }
                        } catch (Exception e) {
                            // A failed read or write of the priority record is only traced. The
                            // step's outcome has already gone to the event log.
                            systemLogger.trace(e.getMessage());
                        }
                        // 遅延秒数経過待機処理
                        if ((delayTime != 0) && count != stopDtoList.size()) {
                            try {
                                // Wait after a non-VM step, except after the last entry in the
                                // list.
                                Thread.sleep(delayTime);
                            } catch (InterruptedException e) {
                                systemLogger.trace(e.getMessage());
                            }
                        }
                    }
                }
            } else if (!CollectionUtils.isEmpty(groupStopDtoList)) {
                // 新たな優先順位が来たタイミングで、グループ停止リストに残存がある場合はグループ停止
                groupStop(vcsaSession, groupStopDtoList, construction);
                // 指定秒待機
                if (delayTime != 0) {
                    // 遅延秒数経過待機処理
                    try {
                        // Reached by the first entry with order 999 or above while a group is
                        // still pending. The group is stopped and the delay is waited before
                        // leaving the loop, so the 999 batch starts only after that wait.
                        Thread.sleep(delayTime);
                    } catch (InterruptedException e) {
                        systemLogger.trace(e.getMessage());
                    }
                }
                // Leaves the loop because every entry from here on has order 999 or above and is
                // handled after the loop.
                break;
            } else {
                // Same exit when no group is pending. The first entry at 999 or above ends
                // ordinary processing.
                break;
            }
        }

        if (SharedInfo.isThreadKillFlag()) {
            return;
        }

        // 優先度「新規追加」の優先順位が同じものの処理
        Iterator<StopDto> iterator = stopDtoList.iterator();
        // Scans the whole list, not just the entries after the loop's exit point. Only entries
        // exactly at 999 are collected, and 1000 is left for the VCSA step.
        while (iterator.hasNext()) {
            StopDto entity = iterator.next();
            if (entity.getStopOrder() == 999) {
                nAMList.add(entity);
                nAMFlg = true;
            }
        }

        // 「新規追加」のグループIDが同じものを処理
        if (nAMFlg) {
            // All order-999 entries are stopped as one batch. groupStop arranges them into waves
            // by their in-group order, and no delay is waited before the batch.
            groupStop(vcsaSession, nAMList, construction);

        }

        nAMList.clear();
        nAMList = null;

        groupStopDtoList.clear();
        groupStopDtoList = null;
        if (SharedInfo.isThreadKillFlag()) {
            return;
        }

        // VCSAの停止(stopOrderが1000のもの)
        if (!stopDtoList.isEmpty() && stopDtoList.get(stopDtoList.size() - 1).getStopOrder() == 1000) {
            // 指定秒待機
            if (delayTime != 0) {
                // 遅延秒数経過待機処理
                try {
                    Thread.sleep(delayTime);
                } catch (InterruptedException e) {
                    systemLogger.trace(e.getMessage());
                }
            }
            // Because the list is sorted ascending, an order-1000 entry, if present, sits at the
            // end. Only that final element is checked and handed to vcsaStop after the delay.
            vcsaStop(vcsaSession, stopDtoList.get(stopDtoList.size() - 1));
        }

        // テスト停止時のログを出力
        if (SharedInfo.isAbnormalEndFlag()) {
            // The abnormal-end flag may have been raised here or by any StopRunnable thread, and
            // it decides between the error and normal completion events.
            eventLogger.warn(_messageSource.getMessage(EVENTLOG_STOPTEST_ERROR_END_MESSAGE, new String[] {}, Locale.getDefault()));
        } else {
            eventLogger.info(_messageSource.getMessage(EVENTLOG_STOPTEST_END_MESSAGE, new String[] {}, Locale.getDefault()));
        }

        // Closes the session opened at the start. For AHV, or when the login failed, the session
        // passed here is null.
        vmWareService.deleteVcsaSession( vcsaSession );

        // テスト停止完了
        SharedInfo.setTestShutdownRunning(false);

        // errorEndFlg = 3:非運転中
        SharedInfo.setTestShutdownRunningInt(3);

        // Reached only when no kill request caused an early return.
        systemLogger.debug(methodname, LOG_END);

    }

    /**
     * グループとして同時に停止
     * @param vcsaSession VCSAセッション
     * @param groupStopDtoList グループ停止リスト
     * @param construction  運用環境
     */
    public void groupStop(VcsaSessionRestApiDto vcsaSession, LinkedList<StopDto> groupStopDtoList, String construction) {

        // groupStop starts one thread per entry in waves ordered by in-group stop order. Entries
        // with the same in-group order start together, and the next wave begins only after every
        // thread of the current wave has ended. For example, orders 1, 1, 2 start two threads,
        // wait for both, then start the third.
        String methodname = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodname, LOG_START);
        // Reused for each entry. The construction check below decides whether the AHV or the
        // VMware form is built.
        StopRunnable stopRunnable = null;
        // 同期停止したグループの数をカウント
        int countInGroup = 0;
        // 同期停止した用のスレッドを格納
        Thread[] stopThread = new Thread[groupStopDtoList.size()];
        // Recomputed for each entry from its own timeout minutes, with a ten-minute default.
        long timeoutPeriod = 0;
        // Sorting by in-group order brings the members of each wave next to each other, which the
        // wave-end check relies on. List.sort is stable, so ties keep the caller's order.
        groupStopDtoList.sort(Comparator.comparing(StopDto::getStopOrderInGroup));
        for (int i = 0; i < groupStopDtoList.size(); i++) {
            // A kill request returns before the next thread is started. Threads already started
            // keep running on their own.
            if (SharedInfo.isThreadKillFlag()) {
                return;
            }
            // 連続的にVMの停止が行われるようにしている
            try {
                // A 500 ms pause before each thread start spaces out the stop requests, even
                // within one wave.
                Thread.sleep(500);
            } catch (Exception e1) {
            }

            if (!StringUtils.isEmpty(groupStopDtoList.get(i).getStopTimeoutPeriod())) {
                timeoutPeriod = (long) (Double.parseDouble(groupStopDtoList.get(i).getStopTimeoutPeriod()) * 60 * 1000);
            } else {
                timeoutPeriod = 600000;
            }

            if (construction.equals("1")) {
                // The AHV form leaves the StopRunnable's IP address unset. The VMware form passes
                // it for the check that tells whether the target is the VCSA.
                stopRunnable = new StopRunnable(vcsaSession, groupStopDtoList.get(i).getMachineId(), timeoutPeriod, true, groupStopDtoList.get(i).getHostName());
            } else if (construction.equals("2") || construction.equals("3")) {
                stopRunnable = new StopRunnable(vcsaSession, groupStopDtoList.get(i).getMachineId(), timeoutPeriod, false, groupStopDtoList.get(i).getHostName(),
                    groupStopDtoList.get(i).getIpAddress());
            }

            // 停止処理
            stopThread[i] = new Thread(stopRunnable);
            // The thread is kept in stopThread[i] so the wave-end loop can check whether it is
            // still alive.
            stopThread[i].start();
            // Counts the threads started in the current wave. It is reset to 0 once the wave has
            // finished.
            countInGroup++;
            // 停止処理が同期グループの最後のものだった場合の処理
            if (i == groupStopDtoList.size() - 1 || groupStopDtoList.get(i).getStopOrderInGroup() != groupStopDtoList.get(i + 1).getStopOrderInGroup()) {
                // 全ての停止スレッドが終了しているかループで判定
                while (true) {
                    // The wave-end check runs when this is the last entry or the next entry has a
                    // different in-group order. The i + 1 lookup is only evaluated when i is not
                    // the last index.
                    boolean waitFlag = false;
                    // Covers exactly the current wave. For example, i = 2 with countInGroup = 2
                    // checks threads 1 and 2.
                    for (int j = i - countInGroup + 1; j <= i; j++) {
                        // 生きているスレッドがあるかループ内で判定
                        if (stopThread[j].isAlive()) {
                            waitFlag = true;
                            break;
                        }
                    }
                    if (!waitFlag) {
                        // 全てのスレッドが終了したらカウントをリセットしループを抜ける
                        countInGroup = 0;
                        break;
                    }
                    try {
                        // The wave's threads are checked for being alive once per second until
                        // none remain. No overall time limit applies here beyond each
                        // StopRunnable's own timeout.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        systemLogger.trace(e.getMessage());
                    }
                }

            }

        }
        // Clearing empties the caller's list as well. Setting the parameter to null has no effect
        // outside this method.
        groupStopDtoList.clear();
        groupStopDtoList = null;
        systemLogger.debug(methodname, LOG_END);
    }

    /**
     * VCSAの停止
     * @param vcsaSession VCSAセッション
     * @param stopDto 停止Dto
     */
    public void vcsaStop(VcsaSessionRestApiDto vcsaSession, StopDto stopDto) {
        // vcsaStop synchronously stops one entry on the VMware path (ahvFlg false) whatever the
        // constitution code is. It passes the entry's IP so StopRunnable can recognise the VCSA
        // and query its power state directly.
        String methodname = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodname, LOG_START);
        StopRunnable stopRunnable = null;
        // Ten minutes unless the entry gives its own timeout in minutes.
        long timeoutPeriod = 600000;
        if (!StringUtils.isEmpty(stopDto.getStopTimeoutPeriod())) {
            timeoutPeriod = (long) (Double.parseDouble(stopDto.getStopTimeoutPeriod()) * 60 * 1000);
        }
        stopRunnable = new StopRunnable(vcsaSession, stopDto.getMachineId(), timeoutPeriod, false, stopDto.getHostName(), stopDto.getIpAddress());
        Thread stopThread = new Thread(stopRunnable);
        stopThread.start();
        try {
            // Waits for the whole stop, including polling and any forced power-off, before the
            // caller logs the end of the test stop.
            stopThread.join();
        } catch (InterruptedException e) {
            systemLogger.trace(e.getMessage());
        }
        systemLogger.debug(methodname, LOG_END);
    }

    /**
     * 停止のスレッドの処理
     */
    class StopRunnable implements Runnable {

        /** 対象マシンID */
        private String  machineId;

        /** VCSA: 対象ホスト名, AHV: 対象vNtnxClstr名 */
        private String  hostName;

        /** タイムアウト時間 */
        private long    timeoutPeriod;

        /**
         * Null for AHV runs or when the VCSA login failed. It is passed unchanged to the VMware
         * stop, state and power-off calls.
         */
        private final VcsaSessionRestApiDto vcsaSession;
        
        /** AHVのフラグ */
        private boolean ahvFlg;

        /** IPアドレス */
        private String  ipAddress;

        /**
         * コンストラクタ
         * @param vcsaSession VCSAセッション
         * @param machineId 対象マシンID
         * @param hostName 対象ホスト名 AHV:vNtnxClstr名
         * @param timeoutPeriod タイムアウト時間
         * @param ahvFlg AHVのフラグ
         */
        public StopRunnable(VcsaSessionRestApiDto vcsaSession, String machineId, long timeoutPeriod, boolean ahvFlg, String hostName) {
            // Short constructor used for the AHV path. ipAddress stays null, which is fine because
            // only the VMware branch of run reads it.
            this.vcsaSession = vcsaSession;
            this.machineId = machineId;
            this.timeoutPeriod = timeoutPeriod;
            this.ahvFlg = ahvFlg;
            this.hostName = hostName;
        }

        /**
         * コンストラクタ
         * @param vcsaSession VCSAセッション
         * @param machineId 対象マシンID
         * @param hostName 対象ホスト名 VCSA:ホスト名
         * @param timeoutPeriod タイムアウト時間
         * @param ahvFlg AHVのフラグ
         * @param ipAddress IPアドレス
         */
        public StopRunnable(VcsaSessionRestApiDto vcsaSession, String machineId, long timeoutPeriod, boolean ahvFlg, String hostName, String ipAddress) {
            // Full constructor used for the VMware path and for VCSA. The IP address is compared
            // with the resolved VCSA address during polling.
            this.vcsaSession = vcsaSession;
            this.machineId = machineId;
            this.timeoutPeriod = timeoutPeriod;
            this.ahvFlg = ahvFlg;
            this.hostName = hostName;
            this.ipAddress = ipAddress;
        }

        /**
         * スレッドの処理
         */
        @Override
        public void run() {
            // Issues one VM stop request, then polls until the VM reports status "4" or the
            // timeout expires. On timeout, or on a non-2xx reply, it forces a power-off and checks
            // once more. It then stores the result code and the elapsed minutes in this machine's
            // priority record.
            String methodname = new Object() {
            }.getClass().getEnclosingMethod().getName();
            systemLogger.debug(methodname, LOG_START);
            systemLogger.debug(methodname, "対象：" + machineId + "," + hostName);
            // A new single-thread executor for each stop, so the stop request runs apart from this
            // thread and can be cancelled. It is shut down after the work finishes.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<String> future = null;
            String result = null;
            // ステータスコードを格納 1:成功 2:スキップ 3:失敗 4:タイムアウトスキップ 5:応答なしスキップ
            String stopResult = "4";
            String offResult = null;
            // 停止時間を格納
            String interval;
            String vcsaIpAddress = null;
            long end = 0;
            // Set after the first polling exception so that only the first one is traced. Later
            // failures are silently retried.
            boolean exceptionFlg = false;
            List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
            PriorityInfoEntity priorityInfoEntity;
            int returnCode = 0;
            String type = "仮想マシン";
            String function = ahvFlg ? "仮想マシン（nutanix）停止" : "仮想マシン（VMWare）停止";
            // Pause between power-state polls, in milliseconds, taken from the systemconfig
            // bundle.
            long pollingTime = Long.parseLong( resourceBundle.getString( "vmstop.pollingMilliSec" ) );
            // The timeout is measured from here, so the time spent waiting for the stop request
            // itself counts toward timeoutPeriod.
            long start = System.currentTimeMillis();
            // イベントログに対象を出力
            eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_START_MESSAGE, new String[] { type, function, hostName }, Locale.getDefault()));

            try {
                // Both branches return the HTTP status of the stop request as a string.
                if (ahvFlg) {
                    // AHVの場合
                    future = executor.submit(new NutanixVmStop(machineId));
                } else {
                    // VMWareの場合
                    future = executor.submit(new VmWareVmStop(vcsaSession, machineId));
                }
                // Blocks with no time limit until the stop request returns or throws. An exception
                // goes to the outer catch and records "3".
                result = future.get();
                systemLogger.debug(methodname, "httpステータスコード：" + result + "　マシンID：" + machineId + "　ホスト名" + hostName);

                // VMWareの場合
                if (!ahvFlg) {
                    // VCSAのIPアドレスを取得
                    try {
                        // The node entry of type "3" holds the VCSA host. Its address is resolved
                        // to an IP so it can be compared with this target's IP address.
                        NodeInfoEntity vcsaEntity = vmWareService.getNodeInfoEntity("3");
                        vcsaIpAddress = NetworkUtils.getIpAddressByHostName(vcsaEntity.getIpAddress());
                    } catch (Exception e) {
                        systemLogger.trace(e.getMessage());
                    }
                    // An empty string replaces a null address so the equals calls below do not
                    // fail. Such a VCSA then matches no target IP.
                    if (vcsaIpAddress == null) {
                        vcsaIpAddress = "";
                    }
                }

                // http応答があった場合の処理
                if (isSucceededCommunication(result)) {
                    // 一定時間ポーリングを行う
                    while (true) {

                        // For example, with timeoutPeriod 600000 the loop gives up ten minutes
                        // after start, leaving stopResult at "4".
                        if (System.currentTimeMillis() - start >= timeoutPeriod) {
                            // ログは格納しない
                            break;
                        }
                        // A kill request returns at once without writing any result to the
                        // priority record.
                        if (SharedInfo.isThreadKillFlag()) {
                            return;
                        }
                        try {
                            NodeInfoEntity entity = null;

                            // AHVの場合
                            if (ahvFlg) {
                                entity = nutanixService.getVmServerInfo(machineId);
                            } else {
                                // VMWareの場合
                                // 対象がVCSA自身の場合はpowerStateを取得するのみ
                                if (vcsaIpAddress.equals(ipAddress)) {
                                    // When the target is the VCSA itself, its power-state code is
                                    // read by host name and put in a NodeInfoEntity as the status.
                                    // This lets the same "4" check below apply.
                                    returnCode = vmWareService.getVcsaPowerState(hostName);
                                    entity = new NodeInfoEntity();
                                    entity.setStatusCode(String.valueOf(returnCode));
                                } else {
                                    entity = vmWareService.getVmServerState(vcsaSession, machineId);
                                }
                            }

                            // Node status "4" is the powered-off state this loop waits for, and
                            // seeing it marks the stop as successful ("1").
                            if (entity != null && NODEINFO_STATUSCODE_ABNORMAL.equals(entity.getStatusCode())) {
                                //正常終了
                                stopResult = "1";
                                break;
                            }
                        } catch (Exception e) {
                            // ログは初回の例外をキャッチした場合だけ出力
                            if (!exceptionFlg) {
                                systemLogger.trace(e.getMessage());
                            }
                            exceptionFlg = true;
                        }
                        try {
                            // スレッドも止める
                            Thread.sleep(pollingTime);
                        } catch (InterruptedException e) {
                            // An interrupt during the pause only ends that pause, and polling
                            // continues until the timeout or a kill request.
                            systemLogger.trace(e.getMessage());
                        }
                    }
                } else {
                    // A reply that is not a three-character 2xx code, such as "404", skips polling
                    // entirely and goes straight to the forced stop.
                    systemLogger.debug(methodname, "httpステータスコード：" + result + "：" + "即時強制停止します。");
                    // Status "5" marks a stop request that got no usable reply. Below, it is
                    // handled the same way as a timeout.
                    stopResult = "5";
                }

                if ("1".equals(stopResult)) {
                    // 正常に停止できた時
                    // イベントログにAPI停止完了を出力
                    eventLogger.info(_messageSource.getMessage(EVENTLOG_RESTAPI_END_MESSAGE, new String[] { type, function, hostName }, Locale.getDefault()));
                }
                // Both the timeout case and the no-reply case cancel the pending request, log a
                // warning, set the result to "3" and raise the abnormal-end flag before the forced
                // power-off.
                if ("4".equals(stopResult) || "5".equals(stopResult)) {
                    // API停止のタイムアウトが発生した場合、もしくは応答なしの場合はfutureを解除し、VMサーバを強制的に停止させる
                    future.cancel(true);
                    // タイムアウト時のログ出力
                    if ("4".equals(stopResult)) {
                        eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_TIMEOUT_MESSAGE, new String[] { type, function, hostName }, Locale.getDefault()));
                    } else {
                        // The no-reply case is logged as an API error with a fixed reason text,
                        // not as a timeout.
                        eventLogger.warn(
                            _messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, hostName, "management soft error" }, Locale.getDefault()));
                    }
                    // 停止結果を強制的に失敗にする
                    stopResult = "3";

                    // ログにエラーフラグを格納
                    SharedInfo.setAbnormalEndFlag(true);

                    // 電源断待機時間
                    long waitingTime = Long.parseLong( resourceBundle.getString( "vmoff.waitingTimeMilliSec" ) );
                    // スレッドを少し止める
                    try {
                        // スレッドも止める
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        systemLogger.trace(e.getMessage());
                    }

                    // 強制停止を行う
                    // 強制停止のAPI発行のログを出力
                    eventLogger.warn(_messageSource.getMessage(EVENTLOG_VM_FORCED_STOP_START_MESSAGE, new String[] { type, hostName }, Locale.getDefault()));

                    // The forced power-off is followed by a fixed wait, from
                    // vmoff.waitingTimeMilliSec, and then a single state check with no further
                    // polling.
                    try {
                        // 強制停止を実行
                        if (ahvFlg) {
                            // AHVの場合
                            offResult = nutanixService.vmOff(machineId);
                        } else {
                            // VMWareの場合
                            // 強制停止実行
                            offResult = vmWareService.vmOff(vcsaSession, machineId);
                        }

                        // The forced power-off's HTTP status is only logged. The power state read
                        // afterwards decides the outcome.
                        systemLogger.debug(methodname, "httpステータスコード：" + offResult);

                        try {
                            // スレッドも止める
                            Thread.sleep(waitingTime);
                        } catch (InterruptedException e) {
                            systemLogger.trace(e.getMessage());
                        }

                        // 電源断を確認する
                        NodeInfoEntity entity = null;

                        // AHVの場合
                        if (ahvFlg) {
                            entity = nutanixService.getVmServerInfo(machineId);
                        } else {
                            // VMWareの場合
                            // 対象がVCSA自身の場合はpowerStateを取得するのみ
                            if (vcsaIpAddress.equals(ipAddress)) {
                                returnCode = vmWareService.getVcsaPowerState(hostName);
                                entity = new NodeInfoEntity();
                                entity.setStatusCode(String.valueOf(returnCode));
                            } else {
                                entity = vmWareService.getVmServerState(vcsaSession, machineId);
                            }
                        }

                        // 異常終了出ない場合は失敗としてイベントログに出力
                        if (entity == null) {
                            // No state at all means the forced power-off cannot be confirmed, so
                            // the result stays "3".
                            eventLogger.warn(
                                _messageSource.getMessage(EVENTLOG_VM_FORCED_STOP_ERROR_END_MESSAGE, new String[] { type, hostName, "management soft error" }, Locale.getDefault()));
                        } else if (NODEINFO_STATUSCODE_ABNORMAL.equals(entity.getStatusCode())) {
                            // 異常終了の場合は成功としてイベントログに出力
                            eventLogger.warn(_messageSource.getMessage(EVENTLOG_VM_FORCED_STOP_END_MESSAGE, new String[] { type, hostName }, Locale.getDefault()));
                            // A confirmed power-off after forcing records "4", the timeout-skip
                            // code, instead of "3".
                            stopResult = "4";
                        } else {
                            // Any other status means the VM still did not report powered off, and
                            // the result stays "3".
                            eventLogger.warn(
                                _messageSource.getMessage(EVENTLOG_VM_FORCED_STOP_ERROR_END_MESSAGE, new String[] { type, hostName, "management soft error" }, Locale.getDefault()));
                        }
                    } catch (Exception e) {
                        // A failure of the power-off call or of the state check leaves the result
                        // at "3". The error is logged with its stack trace.
                        systemLogger.error(e.getMessage(), e);
                        eventLogger.warn(_messageSource.getMessage(EVENTLOG_VM_FORCED_STOP_ERROR_END_MESSAGE, new String[] { type, hostName, e.getMessage() }, Locale.getDefault()));
                    }
                }
            } catch (Exception e) {
                // Catches errors from submitting or waiting for the stop request and from the
                // steps after it. The entry is then marked "3" without any forced power-off.
                systemLogger.trace(e.getMessage());
                // リトライなし
                // ログの格納
                // 1:成功 2:スキップ 3:失敗 4:タイムアウトスキップ 5:応答なしスキップ
                stopResult = "3";
                eventLogger.warn(_messageSource.getMessage(EVENTLOG_RESTAPI_ERROR_END_MESSAGE, new String[] { type, function, hostName, e.getMessage() }, Locale.getDefault()));
                // errorEndFlg = 1:異常
                SharedInfo.setAbnormalEndFlag(true);

            }
            // shutdownNow interrupts the worker if the stop request is still running, for example
            // after a cancel.
            executor.shutdownNow();
            // Elapsed time covers everything from the start log to here, including polling and any
            // forced stop. For example, 90000 ms becomes "1.50".
            end = System.currentTimeMillis();
            // 停止時間を格納
            interval = String.format("%.2f", ((end - start) / 60000.0));

            // 優先順位情報を取得し、処理結果を書き込む
            priorityInfoList = new ArrayList<PriorityInfoEntity>();
            // The record is found by machine ID, not by priority ID. If nothing matches, no result
            // is written.
            priorityInfoEntity = findByMachineId(machineId);
            if (priorityInfoEntity != null) {
                // 優先順位情報を結果に準じて更新
                priorityInfoEntity.setStopResult(stopResult);
                priorityInfoEntity.setStopTime(interval);
                priorityInfoList.add(priorityInfoEntity);

                try {
                    // Writes back only this one record. A write failure is traced and the stop
                    // outcome is still in the event log.
                    csvUtilService.updatePriorityInfo(priorityInfoList);
                } catch (Exception e) {
                    systemLogger.trace(e.getMessage());
                }
            }

            systemLogger.debug(methodname, LOG_END);
        }

        /**
         * ステータスコード200番台かの判定
         * @param httpStatusCode httpステータスコード
         */
        private boolean isSucceededCommunication(String httpStatusCode) {
            // Exactly three characters starting with "2" count as success. For example, "200" is
            // true, while "2000" and "503" are false. A null code throws here and is caught by
            // run's outer catch.
            if (httpStatusCode.length() == 3 && httpStatusCode.substring(0, 1).equals("2")) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * 指定したマシンIDの項目を走査
         * @param machineId マシンID
         * @return PriorityInfoEntity 優先度情報エンティティ
         */
        public PriorityInfoEntity findByMachineId(String machineId) {
            // Rereads the whole priority file on each call and returns the first entry whose
            // machine ID matches, or null. If the read fails, the list stays empty and the result
            // is null.
            String methodname = new Object() {
            }.getClass().getEnclosingMethod().getName();
            systemLogger.debug(methodname, LOG_START);
            List<PriorityInfoEntity> priorityInfo = new ArrayList<PriorityInfoEntity>();
            PriorityInfoEntity result = null;
            try {
                priorityInfo = csvUtilService.getPriorityInfo();
            } catch (Exception e) {
                systemLogger.trace(e.getMessage());
            }
            for (PriorityInfoEntity entity : priorityInfo) {
                // Entries with a null machine ID are skipped, for example script or HA rows.
                if (entity.getMachineId() != null && entity.getMachineId().equals(machineId)) {
                    result = entity;
                    break;
                }
            }
            systemLogger.debug(methodname, LOG_END);
            return result;
        }
    }

    /**
     * 仮想マシン停止（VMWare）のスレッドの処理
     */
    class VmWareVmStop implements Callable<String> {
        /**
         * Session and machine ID are captured when the callable is built so the executor thread
         * can issue the stop on its own.
         */
        private final VcsaSessionRestApiDto vcsaSession;
        private String machineId;

        public VmWareVmStop(VcsaSessionRestApiDto vcsaSession, String machineId) {
            this.vcsaSession = vcsaSession;
            this.machineId = machineId;
        }

        /**
         * 仮想マシン停止（VMWare）のスレッドの処理
         */
        @Override
        public String call() throws Exception {
            // call runs on the executor's thread and returns the HTTP status of the VMware stop
            // request, which StopRunnable checks.
            String methodname = new Object() {
            }.getClass().getEnclosingMethod().getName();
            systemLogger.debug(methodname, LOG_START);
            // Replaces the shared outer vmWareService field with a freshly created bean before the
            // call. Other threads reading that field afterwards use this new instance.
            vmWareService = createAutowiredObject(VmWareService.class);
            String httpCode = vmWareService.vmStop(vcsaSession, machineId);
            systemLogger.debug(methodname, LOG_END);
            return httpCode;
        }
    }

    /**
     * 仮想マシン停止（nutanix）のスレッドの処理
     */
    class NutanixVmStop implements Callable<String> {
        /**
         * Only the machine ID is needed for the Nutanix stop request.
         */
        private String machineId;

        public NutanixVmStop(String machineId) {
            this.machineId = machineId;
        }

        /**
         * 仮想マシン停止（nutanix）のスレッドの処理
         */
        @Override
        public String call() throws Exception {
            // call runs on the executor's thread and returns the HTTP status of the Nutanix stop
            // request for the same success check as the VMware path.
            String methodname = new Object() {
            }.getClass().getEnclosingMethod().getName();
            systemLogger.debug(methodname, LOG_START);
            // Replaces the shared outer nutanixService field with a newly created bean, which
            // later polling and power-off calls on any thread then use.
            nutanixService = createAutowiredObject(NutanixService.class);
            String httpCode = nutanixService.vmStop(machineId);
            systemLogger.debug(methodname, LOG_END);
            return httpCode;
        }
    }
}
