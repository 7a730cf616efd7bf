/*
 * Decides on each poll whether the UPS states reported by a set of network cards meet the stop
 * condition for the virtual environment. judgIsStop first reloads the settings. It then classifies
 * each card as disconnected, starting, normal, countdown, scheduled shutdown or abnormal, and
 * merges those results into a per-IP result map that is kept across calls. After that it logs any
 * status transitions and compares the counts with the configured threshold. Classification reads
 * the previous entry's stored shutdown schedule before that entry is updated, so the map must be
 * updated only after classification. judgIsStopForInitial classifies a list once without changing
 * the map and uses a simpler count rule.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.dto.NwCardStatus;
import jp.co.ixdadex.oss.ups.va.dto.StatusCheckResultDto;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.enums.EnumNwCardStatusDiv;
import jp.co.ixdadex.oss.ups.va.enums.EnumUpsBatteryStatus;
import jp.co.ixdadex.oss.ups.va.enums.EnumUpsIdentStatus;
import jp.co.ixdadex.oss.ups.va.log.EventLogger;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.util.DateUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ネットワークカードから取得された情報を元にUPS状態を判断クラス
 */
@Service
public class JudgementStopConditionService {

    /** csv用FileService */
    private final CsvUtilService csvUtilService = CsvUtilService.getInstance();

    /** 停止異常数 */
    private int vmStopConditionNum;

    /** 待機時間 */
    private int vmStopStandbyTimeMilliSec;

    /** 負荷安定後　起動時待機時間 */
    private int upsStartingStandbyTimeMilliSec;

    /** ポーリング周期 */
    private int pollingCycleMilliSec;

    /** 前回判定結果 */
    private Map<String, StatusCheckResultDto> resultMap = new HashMap<String, StatusCheckResultDto>();

    /** システムログ */
    private final SystemLogger systemLogger = SystemLogger.getInstance(JudgementStopConditionService.class);

    /** イベントログ */
    private final EventLogger eventLogger = EventLogger.getInstance(JudgementStopConditionService.class);

    /** MessageSource */
    @Autowired
    private SimpleMessageSource messageSource;

    /**
     * UPS停止条件判定
     * 
     * @param nwCardStatus ネットワークカード状態リスト
     * @return TRUE UPS停止条件一致　／　FALSE UPS停止条件不一致
     * @throws Exception 設定値取得失敗時
     */
    public boolean judgIsStop(List<NwCardStatus> nwCardStatus) throws Exception{

        // Settings are re-read on every poll, so a changed CSV value or systemconfig value takes
        // effect at the next call. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of this method.
        setConfig();

        //ディープコピー
        Map<String, StatusCheckResultDto> resultMapBefore = this.getResultMapClone();

        //結果更新
        this.updateResultMap(nwCardStatus);

        //ログ出力
        this.outputDebugLog();

        //UPSネットワークカード状態変化ログ出力
        this.outputUPSNetworkStatus(resultMapBefore);

        //切断数
        int disconnectCnt = (int) resultMap.entrySet().stream().
                map(val -> EnumNwCardStatusDiv.DISCONNECT.equals(val.getValue().getStatusDiv())).filter(val -> val).count();

        //停止異常数
        int abnormalCnt = (int) resultMap.entrySet().stream().
                map(val -> (val.getValue().isAbNormal())).filter(val -> val).count();

        // Both counts are taken from the map after it has been updated, so they cover only the IPs
        // present in this poll's list.
        systemLogger.debug(new StringBuilder("vmStopConditionNum : ").
                append(vmStopConditionNum).
                append(" disconnectCnt : ").
                append(disconnectCnt).
                append(" abnormalCnt : ").
                append(abnormalCnt)
                .toString());

        // A disconnected card lowers the number of abnormal cards needed instead of counting as
        // one. Example: a threshold of 3 with one card disconnected and two abnormal gives 3 - 1 =
        // 2 <= 2, so the UPS stops; with no disconnection, three abnormal cards would be needed.
        // The abnormalCnt > 0 guard means a stop needs at least one abnormal card, even when the
        // threshold is 0 or disconnections alone would cover it.
        boolean isStop = abnormalCnt > 0 && vmStopConditionNum - disconnectCnt <= abnormalCnt ;

        //UPS停止時
        if(isStop) {
            // The summary event is written only when the stop condition is met, and it is built
            // from the map as updated in this call.
            outputEventLog();
        }

        return isStop;
    }

    /**
     * 設定値取得
     */
    private void setConfig() throws Exception {

        // ResourceBundle.getBundle throws MissingResourceException if systemconfig cannot be
        // found, and getString throws the same exception for an absent key.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");
        SystemInfoEntity systemInfoEntity = csvUtilService.getSystemInfo();

        //当システムを搭載する仮想環境停止の異常条件
        String vmStopCondition = systemInfoEntity.getUpsStopCondition();
        // A blank CSV value gives 0, which judgIsStopForInitial treats as always met, because 0 <=
        // any count.
        vmStopConditionNum = StringUtils.isNoneBlank(vmStopCondition) ? Integer.parseInt(vmStopCondition) : 0;

        //待機時間
        String vmStandbyTimeSec = systemInfoEntity.getUpsStandbyTime();
        // The CSV holds seconds, so 60 becomes 60000 ms; a blank value means no standby wait.
        vmStopStandbyTimeMilliSec = StringUtils.isNoneBlank(vmStandbyTimeSec) ? Integer.parseInt(vmStandbyTimeSec) * 1000 : 0;

        //負荷安定後　起動時待機時間
        String upsStartingStandbyTimeSec = resourceBundle.getString("cgi.upsStartingStandbyTimeSec");
        upsStartingStandbyTimeMilliSec = StringUtils.isNoneBlank(upsStartingStandbyTimeSec) ?
                Integer.parseInt(upsStartingStandbyTimeSec) * 1000 : 0;

        //ポーリング周期
        String pollingSec = resourceBundle.getString("cgi.pollingSec");
        // This value has no blank fallback, so a blank polling setting throws. The cycle length is
        // used both for counter resets and for the scheduled-shutdown window.
        pollingCycleMilliSec = Integer.parseInt(pollingSec) * 1000;
    }

    /**
     * ネットワークカード判定結果更新
     * 
     * @param nwCardStatus ネットワークカード状態リスト
     */
    private void updateResultMap(List<NwCardStatus> nwCardStatus) {

        //今回のネットワークカード情報からリソースに存在するか確認
        nwCardStatus.stream().forEach(status -> {

            //更新済みのステータス判定区分取得
            EnumNwCardStatusDiv statusDiv = checkNwCardStatusDiv(status);

            //更新済み判定
            if (resultMap.containsKey(status.getIpAddress())) {
                //既存ステータスの更新
                updateResult(status, statusDiv);
            } else {
                //新規ステータスの設定
                setNewResult(status, statusDiv);
            }
        });

        //不要なステータスを削除
        Map<String, StatusCheckResultDto> tempMap = new HashMap<String, StatusCheckResultDto>();
        // Keeping only the entries whose IP appears in this poll's list drops cards that no longer
        // report, so their old counters and statuses do not enter the counts.
        for(Map.Entry<String, StatusCheckResultDto> entry : resultMap.entrySet()) {
            if(nwCardStatus.stream().anyMatch(status -> status.getIpAddress().equals(entry.getKey()))) {
                tempMap.put(entry.getKey(), entry.getValue());
            }
        }

        // The map is rebuilt and swapped in rather than having entries removed while its entry set
        // is being iterated, which would throw ConcurrentModificationException.
        resultMap = tempMap;
    }

    /**
     * 判定結果更新
     * 
     * @param status ネットワークカード状態
     * @param statusDiv 現在のステータス判定区分
     */
    private void updateResult(NwCardStatus status, EnumNwCardStatusDiv statusDiv) {

        // This runs only for an IP already in the map, so the entry is non-null. While a card
        // stays in COUNTDOWN or STARTING its counter goes down by one per poll. Entering either of
        // those statuses resets the counter from its wait time and the polling cycle, and any
        // other new status clears it. A card therefore makes progress only while it stays in the
        // same waiting status.
        StatusCheckResultDto resultDao = resultMap.get(status.getIpAddress());

        //ステータス判定区分一致　
        if(resultDao.getStatusDiv().equals(statusDiv)) {

            //正常待機状態の場合カウントダウン
            if(EnumNwCardStatusDiv.COUNTDOWN.equals(statusDiv)) {

                //カウントダウン
                resultDao.countDown();

            } else if(EnumNwCardStatusDiv.STARTING.equals(statusDiv)) {

                //負荷安定後　起動時待機時間のカウントダウン
                resultDao.countDown();
            }
        } else {
            //ステータス変更

            //ステータス区分変更
            resultDao.setStatusDiv(statusDiv);

            //ステータス区分別処理
            if(EnumNwCardStatusDiv.COUNTDOWN.equals(statusDiv)) {

                //正常待機状態の場合はカウンタリセット
                resultDao.resetCounter(vmStopStandbyTimeMilliSec, pollingCycleMilliSec);

            } else if(EnumNwCardStatusDiv.STARTING.equals(statusDiv)) {

                //負荷安定後　起動時待機時間に変更
                resultDao.resetCounter(upsStartingStandbyTimeMilliSec, pollingCycleMilliSec);

            } else {

                //カウンター初期化
                resultDao.clearCounter();
            }
        }

        //判定結果を最新に更新
        resultDao.setBatteryStatus(status.getUpsBatteryStatus());
        resultDao.setIdentStatus(status.getUpsIdentStatus());
        // The next-off value saved here is what checkShutdownSchedule reads for this IP on the
        // next poll, so schedule decisions use the value from the previous poll.
        resultDao.setLastNextOff(status.getNextOff());
    }

    /**
     * 新規判定結果設定
     * 
     * @param status ネットワークカード状態
     * @param statusDiv 現在のステータス判定区分
     */
    private void setNewResult(NwCardStatus status, EnumNwCardStatusDiv statusDiv) {

        // A new entry gets a counter only for COUNTDOWN or STARTING; every other status leaves the
        // counter as the DTO was constructed.
        StatusCheckResultDto resultDao = new StatusCheckResultDto();

        //判定結果設定
        resultDao.setStatusDiv(statusDiv);
        resultDao.setBatteryStatus(status.getUpsBatteryStatus());
        resultDao.setIdentStatus(status.getUpsIdentStatus());
        resultDao.setLastNextOff(status.getNextOff());

        if(EnumNwCardStatusDiv.COUNTDOWN.equals(statusDiv)) {

            //正常待機状態の場合
            resultDao.resetCounter(vmStopStandbyTimeMilliSec, pollingCycleMilliSec);

        } else if(EnumNwCardStatusDiv.STARTING.equals(statusDiv)) {

            //負荷安定後　起動時待機時間を設定
            resultDao.resetCounter(upsStartingStandbyTimeMilliSec, pollingCycleMilliSec);
        }

        resultMap.put(status.getIpAddress(), resultDao);
    }

    /**
     * ネットワークカード状態による判定区分チェック
     * 
     * @param status ネットワークカード状態
     * @return 判定区分
     */
    private EnumNwCardStatusDiv checkNwCardStatusDiv(NwCardStatus status) {

        // Only NORMAL is refined further, so a healthy card can become SCHEDULE once its shutdown
        // time has just passed. DISCONNECT, STARTING, COUNTDOWN and ABNORMAL skip the schedule
        // check.
        EnumNwCardStatusDiv statusDiv = checkNwCardStatus(status);
        if(EnumNwCardStatusDiv.NORMAL.equals(statusDiv)) {

            //正常の場合はスケジュールチェック
            statusDiv = checkShutdownSchedule(status.getIpAddress(),status.getNextOff());
        }

        return statusDiv;
    }

    /**
     * ネットワークカードの状態をもとにステータス判定区分取得
     * 
     * @param status ネットワークカードの状態
     * @return ステータス判定区分
     */
    private EnumNwCardStatusDiv checkNwCardStatus(NwCardStatus status) {

        //ステータスが取得できない場合
        if(Objects.isNull(status.getUpsBatteryStatus()) ||
           Objects.isNull(status.getUpsIdentStatus())  ) {
            // A missing battery or ident value means the card could not be read, and this is
            // checked before either id is looked up.
            return EnumNwCardStatusDiv.DISCONNECT;
        }

        EnumUpsBatteryStatus batteryStatus = EnumUpsBatteryStatus.getById(status.getUpsBatteryStatus());
        EnumUpsIdentStatus   identStatus   = EnumUpsIdentStatus.getById(status.getUpsIdentStatus());

        //負荷安定後　起動時待機時
        if(EnumUpsBatteryStatus.isStarting(batteryStatus) ||
                EnumUpsIdentStatus.isStarting(identStatus)) {
            // Starting is checked before normality, so a starting indication in either value wins,
            // whatever the other value is.
            return EnumNwCardStatusDiv.STARTING;
        }

        //正常時
        if(EnumUpsBatteryStatus.isNormal(batteryStatus) &&
                EnumUpsIdentStatus.isNormal(identStatus)) {
            return EnumNwCardStatusDiv.NORMAL;
        }

        //バッテリーステータスが正常かつIdentステータスはバッテリ警告時　正常とみなす
        if(EnumUpsBatteryStatus.isNormal(batteryStatus) &&
                EnumUpsIdentStatus.BATTERYWEAK.equals(identStatus)) {
            // A battery-weak ident is returned as NORMAL, so it also goes through the shutdown
            // schedule check.
            return EnumNwCardStatusDiv.NORMAL;
        }

        //バッテリーステータスが正常かつIdentステータスはバッテリ駆動時　正常待機時の処理
        if(EnumUpsBatteryStatus.isNormal(batteryStatus) &&
                EnumUpsIdentStatus.ONBATTERY.equals(identStatus)) {
            // A normal battery with the UPS running on battery starts the standby countdown
            // instead of being abnormal. Every remaining combination falls through to ABNORMAL.
            return EnumNwCardStatusDiv.COUNTDOWN;
        }

        //その他は異常判定
        return EnumNwCardStatusDiv.ABNORMAL;
    }

    /**
     * シャットダウンスケジュールを作成してるか確認
     * 前回チェック結果に日付があればそれを用いてシャットダウンスケジュールを判断
     * 
     * @param ipAddress IPアドレス
     * @param nextOff シャットダウンスケジュール
     * @return シャットダウンスケジュール判定時のステータス区分
     */
    private EnumNwCardStatusDiv checkShutdownSchedule(String ipAddress,String nextOff) {

        //前回判定結果からスケジュールを取得
        StatusCheckResultDto resultDao = resultMap.get(ipAddress);
        String lastNextOff = null;
        // On the first poll for an IP, or when its stored schedule is null, the schedule in the
        // current reading is used. Otherwise the value stored from the previous poll decides, and
        // the current reading's schedule is not used here.
        if(Objects.isNull(resultDao) || Objects.isNull(resultDao.getLastNextOff())) {
            //初回フェッチ
            return checkScheduleStatus(nextOff );
        }

        lastNextOff = resultDao.getLastNextOff();

        return checkScheduleStatus(lastNextOff);
    }

    /**
     * シャットダウンスケジュールの判定
     * 
     * @param nextOff スケジュール日時
     * @return シャットダウンスケジュール判定時のステータス区分
     */
    private EnumNwCardStatusDiv checkScheduleStatus(String nextOff) {

        //シャットダウンスケジュールが作成されていないか判定
        if (StringUtils.isBlank(nextOff) || nextOff.equals("--")) {
            // A blank value or "--" means no shutdown is scheduled.
            return EnumNwCardStatusDiv.NORMAL;
        }

        systemLogger.debug(new StringBuilder("nextOffDateTime : ").append(nextOff).toString());

        //日時フォーマットを設定
        String format = "yyyy/M/d H:m:ss";

        //日時取得処理

        //現在日時取得
        LocalDateTime now =  LocalDateTime.now();

        //nextOffをLocalDateTimeに変換
        LocalDateTime nextOffDateTime =  DateUtils.parse(nextOff +":00", format);

        //許容期限取得
        LocalDateTime nextOffDateTimeLimit =  nextOffDateTime.plusSeconds((pollingCycleMilliSec / 1000) * 2);

        //シャットダウンスケジュール予定時刻かつ許容時間内の判定
        if(now.isAfter(nextOffDateTime) && now.isBefore(nextOffDateTimeLimit) ) {
            //スケジュール動作時の処理
            return EnumNwCardStatusDiv.SCHEDULE;
        }

        // A card counts as SCHEDULE only strictly after the scheduled time and strictly before
        // that time plus two polling cycles; with a 30000 ms cycle, that is the 60 seconds after
        // it. The stored text carries hours and minutes only, so ":00" is appended to fill the
        // seconds field of the pattern. Before the window and after it, the result is NORMAL.
        return EnumNwCardStatusDiv.NORMAL;
    }

    /**
     * 初期判定条件
     * 
     * @param nwCardStatus ネットワークカード状態リスト
     * @return TRUE UPS停止条件一致　／　FALSE UPS停止条件不一致
     */
    public boolean judgIsStopForInitial(List<NwCardStatus> nwCardStatus) throws Exception{

        // This method does not update the result map, but checkShutdownSchedule still reads it, so
        // entries left by earlier judgIsStop calls affect the schedule checks here.
        setConfig();

        //IPアドレスごとのステータス区分
        List<EnumNwCardStatusDiv> list = nwCardStatus.stream().map(status -> {

            //更新済みのステータス判定区分取得
            EnumNwCardStatusDiv statusDiv = checkNwCardStatusDiv(status);

            systemLogger.debug(new StringBuilder("IP : ").
                    append(status.getIpAddress()).
                    append(" status : ").
                    append(statusDiv.name()).
                    toString());

            return statusDiv;
        }).collect(Collectors.toList());

        //異常数
        int abnormalCnt = (int) list.stream().filter(div -> !EnumNwCardStatusDiv.NORMAL.equals(div)).count();

        systemLogger.debug(new StringBuilder("vmStopConditionNum : ").
                append(vmStopConditionNum).
                append(" abnormalCnt : ").
                append(abnormalCnt)
                .toString());

        // Every status other than NORMAL counts, including DISCONNECT, STARTING, COUNTDOWN and
        // SCHEDULE. There is no disconnect adjustment and no nonzero guard as in judgIsStop.
        // Example: a threshold of 2 with one disconnected card and one starting card returns true.
        // An empty list returns true only when the threshold is 0 or less.
        if(vmStopConditionNum <= abnormalCnt) {
            return true;
        }

        return false;
    }

    /**
     * UPS停止件数ログ出力
     */
    private void outputEventLog() {

        // Each IP gets one text line from the DTO's outputResultText, in the map's iteration
        // order.
        List<String> strList = new ArrayList<String>();

        //IPごとの判定結果
        resultMap.entrySet().stream().forEach(val -> {

            strList.add(new StringBuilder("IP:").
                    append(val.getKey()).
                    append(" ").
                    append(val.getValue().outputResultText()).
                    toString());
        });

        //異常数
        int abnormalCnt = (int) resultMap.entrySet().stream()
                .filter(val -> !EnumNwCardStatusDiv.NORMAL.equals(val.getValue().getStatusDiv())).count();

        // The count here includes every entry whose status is not NORMAL. The message is that
        // count over the total, followed by the per-IP lines joined with <br>.
        String message = new StringBuilder("異常 ").
                append(abnormalCnt).
                append("/").
                append(resultMap.size()).
                append("<br>").
                append(String.join("<br>", strList)).
                toString();

                // The assembled text is passed as the argument of message NW002030.
                eventLogger.info(messageSource.getMessage("NW002030", message));
    }

    /**
     * デバッグ用ログ出力
     * 
     */
    private void outputDebugLog() {

        // Entries in COUNTDOWN or STARTING also log their remaining count; all other entries log
        // only the status name.
        resultMap.entrySet().stream().forEach(val -> {

            StatusCheckResultDto res = val.getValue();
            if(EnumNwCardStatusDiv.COUNTDOWN.equals(res.getStatusDiv())) {

                systemLogger.debug(new StringBuilder("IP : ").
                        append(val.getKey()).
                        append(" status : ").
                        append(res.getStatusDiv().name()).
                        append(" count : ").
                        append(res.getCount()).
                        toString());

            } else if(EnumNwCardStatusDiv.STARTING.equals(res.getStatusDiv())) {

                systemLogger.debug(new StringBuilder("IP : ").
                        append(val.getKey()).
                        append(" status : ").
                        append(res.getStatusDiv().name()).
                        append(" count : ").
                        append(res.getCount()).
                        toString());

            } else {

                systemLogger.debug(new StringBuilder("IP : ").
                        append(val.getKey()).
                        append(" status : ").
                        append(res.getStatusDiv().name()).
                        toString());
            }
        });
    }

    /**
     * 判定結果のディープコピー取得
     */
    private  Map<String, StatusCheckResultDto> getResultMapClone(){

        // Each value goes through clone, because updateResult changes the live DTOs in place after
        // this snapshot is taken. The source map's keys are unique, so Collectors.toMap cannot
        // meet a duplicate key.
        return resultMap.entrySet().stream().collect(
                Collectors.toMap(val -> val.getKey(),
                        val -> val.getValue().clone()));

    }

    /**
     * 状態変化ログ出力
     */
    private void outputUPSNetworkStatus(Map<String, StatusCheckResultDto> resultMapBefore) {

        // Only entries in the current map are visited, so a card dropped in this poll logs
        // nothing.
        resultMap.entrySet().stream().forEach(val -> {

            // The snapshot entry is matched by comparing key strings with ==.
            Optional<Map.Entry<String, StatusCheckResultDto>> tempMap = resultMapBefore.entrySet().stream()
                    .filter(beforeVal -> beforeVal.getKey() == val.getKey()).findFirst();

            if(tempMap.isPresent()){

                //差分情報
                Map.Entry<String, StatusCheckResultDto> beforeMap = tempMap.get();

                //切断の場合
                if(EnumNwCardStatusDiv.DISCONNECT.equals(val.getValue().getStatusDiv()) &&
                        !EnumNwCardStatusDiv.DISCONNECT.equals(beforeMap.getValue().getStatusDiv())) {

                    // A move into DISCONNECT logs a warning and a move out of it logs info. A card
                    // that stays in the same state across polls logs nothing.
                    eventLogger.warn(messageSource.getMessage("NW002031", val.getKey()));

                } else if(!EnumNwCardStatusDiv.DISCONNECT.equals(val.getValue().getStatusDiv()) &&
                        EnumNwCardStatusDiv.DISCONNECT.equals(beforeMap.getValue().getStatusDiv())) {

                    eventLogger.info(messageSource.getMessage("NW002032", val.getKey()));
                }
            } else {

                //切断の場合
                if(EnumNwCardStatusDiv.DISCONNECT.equals(val.getValue().getStatusDiv())) {

                    // An entry with no matching snapshot entry logs only when it is disconnected,
                    // and it uses literal text rather than a message key.
                    eventLogger.warn("USP切断：" + val.getKey());
                }
            }

        });
    }
}
