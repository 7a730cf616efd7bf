/*
 * Maps numeric trap numbers 1 through 119 to fixed descriptions, each holding the number, an
 * identifier string, a severity level and a Japanese message. The static initializer fills a map
 * once, when the class is initialized, and then wraps it read-only. After that, getTrapData is the
 * only way to reach the table. Callers pass a number and receive the matching immutable TrapData,
 * or null when the number has no entry. No state changes after class initialization.
 */
package jp.co.ixdadex.oss.ups.va.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @Class Name TrapKind
 *
 */
public class TrapKind {

    /** Trapデータを格納するマップ */
    private static final Map<Integer, TrapData> kindsMap;

    /**
     *静的初期化
     */
    static {
        // A local LinkedHashMap is filled first and only published through kindsMap once all
        // entries are in. It keeps insertion order, so iterating it would yield numbers 1 through
        // 119 in ascending order, but lookups by key do not depend on that order.
        Map<Integer, TrapData> map = new LinkedHashMap<>();
        // Every entry repeats its key as the first constructor argument. A new entry must keep the
        // two equal, or getTrapData(n) would return data whose getNo() differs from n. Reusing an
        // existing key replaces the earlier entry without any error, because put simply
        // overwrites.
        map.put(1, new TrapData(1, "powerRestoredOc", EnumTrapStatus.INFO, "入力電源復電"));
        map.put(2, new TrapData(2, "powerFailOc", EnumTrapStatus.WARN, "入力電源異常"));
        map.put(3, new TrapData(3, "returnFromLowBatteryOc", EnumTrapStatus.INFO, "バッテリーロー回復"));
        map.put(4, new TrapData(4, "lowBatteryOc", EnumTrapStatus.WARN, "バッテリーロー"));
        map.put(5, new TrapData(5, "upsOkOc", EnumTrapStatus.INFO, "UPS正常"));
        // Severity is set per entry rather than derived from the name or message. For example, 5
        // (upsOkOc) is INFO and 6 (upsFailedOc) is ERROR, so consumers must read getStatus()
        // instead of guessing from the text.
        map.put(6, new TrapData(6, "upsFailedOc", EnumTrapStatus.ERROR, "UPS異常"));
        map.put(7, new TrapData(7, "upsNotOnBatteryOc", EnumTrapStatus.INFO, "バッテリ運転から復旧"));
        map.put(8, new TrapData(8, "upsOnBatteryOc", EnumTrapStatus.WARN, "バッテリ運転"));
        map.put(9, new TrapData(9, "testOverOc", EnumTrapStatus.INFO, "テスト終了"));
        map.put(10, new TrapData(10, "testInProgressOc", EnumTrapStatus.INFO, "テスト中"));
        map.put(11, new TrapData(11, "bypassOnOc", EnumTrapStatus.WARN, "バイパス運転"));
        map.put(12, new TrapData(12, "upsOnlineOc", EnumTrapStatus.INFO, "商用運転"));
        map.put(13, new TrapData(13, "communicationLostOc", EnumTrapStatus.ERROR, "通信エラー"));
        map.put(14, new TrapData(14, "communicationEstablishedOc", EnumTrapStatus.INFO, "通信確立"));
        // Entries 1 through 24 mostly pair a condition with its return to normal. The condition
        // side is WARN or ERROR, and the clearing side is INFO: 2 is WARN and 1 is INFO, 22 is
        // WARN and 21 is INFO. In this range the clearing entry usually has the lower number.
        map.put(15, new TrapData(15, "upsGoingDownOc", EnumTrapStatus.WARN, "UPSシャットダウンコマンド送信済み"));
        map.put(16, new TrapData(16, "upsTurnedOffOc", EnumTrapStatus.INFO, "UPS停止"));
        map.put(17, new TrapData(17, "upsSleepingOc", EnumTrapStatus.INFO, "UPSスリープモード"));
        map.put(18, new TrapData(18, "upsWokeUpOc", EnumTrapStatus.INFO, "UPSスリープモード　解除"));
        map.put(19, new TrapData(19, "upsRebootedOc", EnumTrapStatus.INFO, "UPS再起動"));
        map.put(20, new TrapData(20, "upsShutdownCancelledOc", EnumTrapStatus.INFO, "シャットダウンコマンドキャンセル　"));
        map.put(21, new TrapData(21, "upsNotOverTemperatureOc", EnumTrapStatus.INFO, "温度異常復旧（設定値未満）"));
        map.put(22, new TrapData(22, "upsOverTemperatureOc", EnumTrapStatus.WARN, "温度異常（設定値超え）"));
        map.put(23, new TrapData(23, "upsNotOverLoadOc", EnumTrapStatus.INFO, "接続容量オーバー復旧（設定値未満）"));
        map.put(24, new TrapData(24, "upsOverLoadOc", EnumTrapStatus.WARN, "接続容量オーバー（設定値超え）"));
        map.put(25, new TrapData(25, "upsOutletBStatusChangeOc", EnumTrapStatus.INFO, "出力コンセントB　状態　変更"));
        map.put(26, new TrapData(26, "upsOutletCStatusChangeOc", EnumTrapStatus.INFO, "出力コンセントC　状態　変更"));
        map.put(27, new TrapData(27, "upsBatteryWeakOc", EnumTrapStatus.ERROR, "バッテリ劣化"));
        map.put(28, new TrapData(28, "upsHardwareProblemOc", EnumTrapStatus.ERROR, "ハードウェア異常"));
        map.put(29, new TrapData(29, "upsShutOutletBOc", EnumTrapStatus.ERROR, "死活監視異常 出力コンセントB　出力停止"));
        map.put(30, new TrapData(30, "upsRestartOutletBOc", EnumTrapStatus.ERROR, "死活監視異常 出力コンセントB　停止/開始"));
        map.put(31, new TrapData(31, "upsShutUPSOutletBOc", EnumTrapStatus.ERROR,
                "死活監視異常 UPSシャットダウン 出力コンセントB　出力停止"));
        map.put(32, new TrapData(32, "upsShutOutletCOc", EnumTrapStatus.ERROR, "死活監視異常 出力コンセントC　出力停止"));
        map.put(33, new TrapData(33, "upsRestartOutletCOc", EnumTrapStatus.ERROR, "死活監視異常 出力コンセントC　停止/開始"));
        map.put(34, new TrapData(34, "upsShutUPSOutletCOc", EnumTrapStatus.ERROR,
                "死活監視異常 UPSシャットダウン 出力コンセントC　出力停止"));
        map.put(35, new TrapData(35, "upsScriptShutDownOc", EnumTrapStatus.ERROR, "スクリプトシャットダウン実行 コマンド送信済み"));
        map.put(36, new TrapData(36, "upsShutOutletOc", EnumTrapStatus.ERROR, "死活監視異常 UPSシャットダウン"));
        map.put(37, new TrapData(37, "upsRestartOutletOc", EnumTrapStatus.ERROR, "死活監視異常 UPS　停止/起動"));
        map.put(38, new TrapData(38, "upsShutOutletAOc", EnumTrapStatus.ERROR, "死活監視異常 出力コンセントA　出力停止"));
        map.put(39, new TrapData(39, "upsRestartOutletAOc", EnumTrapStatus.ERROR, "死活監視異常 出力コンセントA　停止/開始"));
        // Entries 40 to 42 are INFO recoveries for outlets A, B and C, while 43 to 45 are the
        // matching WARN notices. The outlet letter appears in both the identifier and the message.
        map.put(40, new TrapData(40, "upsOutletARecoverOc", EnumTrapStatus.INFO, "死活監視回復　出力コンセントA"));
        map.put(41, new TrapData(41, "upsOutletBRecoverOc", EnumTrapStatus.INFO, "死活監視回復　出力コンセントB"));
        map.put(42, new TrapData(42, "upsOutletCRecoverOc", EnumTrapStatus.INFO, "死活監視回復　出力コンセントC"));
        map.put(43, new TrapData(43, "upsOutletANoticeOc", EnumTrapStatus.WARN, "出力コンセントA デバイスとの疎通確認できず"));
        map.put(44, new TrapData(44, "upsOutletBNoticeOc", EnumTrapStatus.WARN, "出力コンセントB デバイスとの疎通確認できず"));
        map.put(45, new TrapData(45, "upsOutletCNoticeOc", EnumTrapStatus.WARN, "出力コンセントC デバイスとの疎通確認できず"));
        // From 46 to 119 the numbers form strict pairs in which the even number is a fault marked
        // ERROR and the next odd number is its recovery marked INFO. For example, 46 is output
        // over-voltage (ERROR) and 47 is its recovery (INFO), and 118/119 are the last such pair.
        // Adding a pair at 120/121 would follow the same pattern.
        map.put(46, new TrapData(46, "upsOutputOverVoltageFailOc", EnumTrapStatus.ERROR, "出力電圧異常"));
        map.put(47, new TrapData(47, "upsOutputOverVoltageFailRecoveryOc", EnumTrapStatus.INFO, "出力電圧異常　回復"));
        map.put(48, new TrapData(48, "upsDcBusVoltageFailOc", EnumTrapStatus.ERROR, "直流バス電圧異常"));
        map.put(49, new TrapData(49, "upsDcBusVoltageFailRecoveryOc", EnumTrapStatus.INFO, "直流バス電圧異常　回復"));
        map.put(50, new TrapData(50, "upsOutputShortFailOc", EnumTrapStatus.ERROR, "出力短絡異常"));
        map.put(51, new TrapData(51, "upsOutputShortFailRecoveryOc", EnumTrapStatus.INFO, "出力短絡異常　回復"));
        map.put(52, new TrapData(52, "upsOverloadTimeoutOc", EnumTrapStatus.ERROR, "接続容量オーバータイムアウト"));
        map.put(53, new TrapData(53, "upsOverloadTimeoutRecoveryOc", EnumTrapStatus.INFO, "接続容量オーバータイムアウト　回復"));
        map.put(54, new TrapData(54, "upsBatteryOverChargeFailOc", EnumTrapStatus.ERROR, "過充電異常"));
        map.put(55, new TrapData(55, "upsBatteryOverChargeFailRecoveryOc", EnumTrapStatus.INFO, "過充電異常　回復"));
        map.put(56, new TrapData(56, "upsBatteryUnderChargeFailOc", EnumTrapStatus.ERROR, "充電低下異常"));
        map.put(57, new TrapData(57, "upsBatteryUnderChargeFailRecoveryOc", EnumTrapStatus.INFO, "充電低下異常　回復"));
        map.put(58, new TrapData(58, "upsOverTemperatureFailOc", EnumTrapStatus.ERROR, "温度異常"));
        map.put(59, new TrapData(59, "upsOverTemperatureFailRecoveryOc", EnumTrapStatus.INFO, "温度異常　回復"));
        map.put(60, new TrapData(60, "upsExternalFanFailOc", EnumTrapStatus.ERROR, "外部冷却ファン異常"));
        map.put(61, new TrapData(61, "upsExternalFanFailRecoveryOc", EnumTrapStatus.INFO, "外部冷却ファン異常　回復"));
        map.put(62, new TrapData(62, "upsTxFailOc", EnumTrapStatus.ERROR, "トランス異常"));
        map.put(63, new TrapData(63, "upsTxFailRecoveryOc", EnumTrapStatus.INFO, "トランス異常　回復"));
        map.put(64, new TrapData(64, "upsInternalCPUCommFailOc", EnumTrapStatus.ERROR, "内部通信異常"));
        map.put(65, new TrapData(65, "upsInternalCPUCommFailRecoveryOc", EnumTrapStatus.INFO, "内部通信異常　回復"));
        map.put(66, new TrapData(66, "upsOutputUnderVoltageFailOc", EnumTrapStatus.ERROR, "出力電圧低下異常"));
        map.put(67, new TrapData(67, "upsOutputUnderVoltageFailRecoveryOc", EnumTrapStatus.INFO, "出力電圧低下異常　回復"));
        map.put(68, new TrapData(68, "upsSingleWaveLoadFailOc", EnumTrapStatus.ERROR, "半波負荷異常"));
        map.put(69, new TrapData(69, "upsSingleWaveLoadFailRecoveryOc", EnumTrapStatus.INFO, "半波負荷異常　回復"));
        map.put(70, new TrapData(70, "upsBatConfigFailOc", EnumTrapStatus.ERROR, "バッテリ設定異常"));
        map.put(71, new TrapData(71, "upsBatConfigFailRecoveryOc", EnumTrapStatus.INFO, "バッテリ設定異常　回復"));
        map.put(72, new TrapData(72, "upsCPUOperationFailOc", EnumTrapStatus.ERROR, "CPU動作異常"));
        map.put(73, new TrapData(73, "upsCpuOperationFailRecoveryOc", EnumTrapStatus.INFO, "CPU動作異常　回復"));
        map.put(74, new TrapData(74, "upsOutputDcUnbalanceFailOc", EnumTrapStatus.ERROR, "出力DCアンバランス"));
        map.put(75, new TrapData(75, "upsOutputDcUnbalanceFailRecoveryOc", EnumTrapStatus.INFO, "出力DCアンバランス　回復"));
        map.put(76, new TrapData(76, "upsInternalFanFailOc", EnumTrapStatus.ERROR, "内部冷却ファン異常"));
        map.put(77, new TrapData(77, "upsInternalFanFailRecoveryOc", EnumTrapStatus.INFO, "内部冷却ファン異常　回復"));
        map.put(78, new TrapData(78, "upsUASOverLoadOc", EnumTrapStatus.ERROR, "オーバーロード"));
        map.put(79, new TrapData(79, "upsUASOverLoadRecoveryOc", EnumTrapStatus.INFO, "オーバーロード　回復"));
        // Message text is not unique: entries 27 and 80 carry the same message string but have
        // different identifiers and numbers, so only the number (or the identifier) tells them
        // apart.
        map.put(80, new TrapData(80, "upsUASBatteryWeakOc", EnumTrapStatus.ERROR, "バッテリ劣化"));
        map.put(81, new TrapData(81, "upsUASBatteryWeakRecoveryOc", EnumTrapStatus.INFO, "バッテリ劣化　回復"));
        map.put(82, new TrapData(82, "upsBatteryEmptyOc", EnumTrapStatus.ERROR, "バッテリ放電終止"));
        map.put(83, new TrapData(83, "upsBatteryEmptyRecoveryOc", EnumTrapStatus.INFO, "バッテリ放電終止　回復"));
        map.put(84, new TrapData(84, "upsBatteryTemperatureHighFailOc", EnumTrapStatus.ERROR,
                "バッテリ温度異常（高温）"));
        map.put(85, new TrapData(85, "upsBatteryTemperatureHighFailRecoveryOc", EnumTrapStatus.INFO,
                "バッテリ温度異常（高温）　回復"));
        map.put(86, new TrapData(86, "upsUPSLifeExpiredOc", EnumTrapStatus.ERROR, "UPS寿命"));
        map.put(87, new TrapData(87, "upsUPSLifeExpiredRecoveryOc", EnumTrapStatus.INFO, "UPS寿命　回復"));
        map.put(88, new TrapData(88, "upsInverterCurrentCircuitFailOc", EnumTrapStatus.ERROR, "インバータ電流異常"));
        map.put(89, new TrapData(89, "upsInverterCurrentCircuitFailRecoveryOc", EnumTrapStatus.INFO,
                "インバータ電流異常　回復"));
        map.put(90, new TrapData(90, "upsOutputCurrentCircuitFailOc", EnumTrapStatus.ERROR, "出力回路電流異常"));
        map.put(91, new TrapData(91, "upsOutputCurrentCircuitFailRecoveryOc", EnumTrapStatus.INFO,
                "出力回路電流異常　回復"));
        map.put(92, new TrapData(92, "upsBaseVoltageReferenceFailOc", EnumTrapStatus.ERROR, "基準電圧異常"));
        map.put(93, new TrapData(93, "upsBaseVoltageReferenceFailRecoveryOc", EnumTrapStatus.INFO,
                "基準電圧異常　回復"));
        map.put(94, new TrapData(94, "upsOutputVoltageSensorFailOc", EnumTrapStatus.ERROR, "出力電圧センサ異常"));
        map.put(95, new TrapData(95, "upsOutputVoltageSensorFailRecoveryOc", EnumTrapStatus.INFO,
                "出力電圧センサ異常　回復"));
        map.put(96, new TrapData(96, "upsDCVoltageSensorFailOc", EnumTrapStatus.ERROR, "DC電圧センサ異常"));
        map.put(97, new TrapData(97, "upsDCVoltageSensorFailRecoveryOc", EnumTrapStatus.INFO, "DC電圧センサ異常　回復"));
        map.put(98, new TrapData(98, "upsInputFrequencyFailOc", EnumTrapStatus.ERROR, "入力周波数異常"));
        map.put(99, new TrapData(99, "upsInputFrequencyFailRecoveryOc", EnumTrapStatus.INFO, "入力周波数　回復"));
        map.put(100, new TrapData(100, "upsSyncFailOc", EnumTrapStatus.ERROR, "同期異常"));
        map.put(101, new TrapData(101, "upsSyncFailRecoveryOc", EnumTrapStatus.INFO, "同期異常回復"));
        map.put(102, new TrapData(102, "upsCPUInternalFailOc", EnumTrapStatus.ERROR, "CPU異常"));
        map.put(103, new TrapData(103, "upsCPUInternalFailRecoveryOc", EnumTrapStatus.INFO, "CPU異常　回復"));
        map.put(104, new TrapData(104, "upsInputCurrentCircuitFailOc", EnumTrapStatus.ERROR, "入力回路電流異常"));
        map.put(105, new TrapData(105, "upsInputCurrentCircuitFailRecoveryOc", EnumTrapStatus.INFO,
                "入力回路電流異常　回復"));
        map.put(106, new TrapData(106, "upsBatteryTemperatureLowFailOc", EnumTrapStatus.ERROR, "バッテリ温度異常（低温）"));
        map.put(107, new TrapData(107, "upsBatteryTemperatureLowFailRecoveryOc", EnumTrapStatus.INFO,
                "バッテリ温度異常（低温）　回復"));
        map.put(108, new TrapData(108, "upsBMSOverCurrentFailOc", EnumTrapStatus.ERROR, "BMS過電流異常"));
        map.put(109, new TrapData(109, "upsBMSOverCurrentFailRecoveryOc", EnumTrapStatus.INFO, "BMS過電流異常　回復"));
        map.put(110, new TrapData(110, "upsBMSInternalFailOc", EnumTrapStatus.ERROR, "BMS内部冷却ファン異常"));
        map.put(111, new TrapData(111, "upsBMSInternalFailRecoveryOc", EnumTrapStatus.INFO, "BMS内部冷却ファン異常　回復"));
        map.put(112, new TrapData(112, "upsChargerFailOc", EnumTrapStatus.ERROR, "充電異常"));
        map.put(113, new TrapData(113, "upsChargerFailRecoveryOc", EnumTrapStatus.INFO, "充電異常　回復"));
        map.put(114, new TrapData(114, "upsBMSCellOverVoltageFailOc", EnumTrapStatus.ERROR, "BMSセル過電圧異常"));
        map.put(115, new TrapData(115, "upsBMSCellOverVoltageFailRecoveryOc", EnumTrapStatus.INFO,
                "BMSセル過電圧異常　回復"));
        map.put(116, new TrapData(116, "upsBMSCellUnderVoltageFailOc", EnumTrapStatus.ERROR, "BMSセル低電圧異常"));
        map.put(117, new TrapData(117, "upsBMSCellUnderVoltageFailRecoveryOc", EnumTrapStatus.INFO,
                "BMSセル低電圧異常　回復"));
        map.put(118, new TrapData(118, "upsBatteryIncorrectConnectionFailOc", EnumTrapStatus.ERROR, "バッテリ誤接続"));
        map.put(119, new TrapData(119, "upsBatteryIncorrectConnectionFailRecoveryOc", EnumTrapStatus.INFO,
                "バッテリ誤接続　回復"));

        // The unmodifiable wrapper makes any put or remove through kindsMap throw
        // UnsupportedOperationException. Since the local map is never referenced again, the
        // contents cannot change after this point. Class initialization completes before any
        // thread can call getTrapData, so every reader sees all 119 entries.
        kindsMap = Collections.unmodifiableMap(map);
    }

    /**
     * 列挙 EnumTrapStatus を表すクラス
     *
     */
    public enum EnumTrapStatus {

        /** 情報 */
        INFO,

        /** 警告 */
        WARN,

        /** エラー */
        ERROR;
    }

    /**
     * Trapのデータを表すクラス
     *
     */
    public static class TrapData {

        /** TrapNo */
        private final int no;

        /** Trap種類 */
        private final String kind;

        /** Trapステータス */
        private final EnumTrapStatus status;

        /** メッセージ文 */
        private final String message;

        /**
         * コンストラクタ
         *
         * @param no Trapno
         * @param kind Trap種類
         * @param status Trapステータス
         * @param message メッセージ文
         */
        public TrapData(final int no, final String kind, final EnumTrapStatus status, final String message) {
            // Values are stored exactly as given, with no checks, so null kind, status or message
            // would be accepted here. All four fields are final and have no setters, so an
            // instance cannot change after construction. That is what lets the shared table hand
            // the same objects to every caller.
            this.no = no;
            this.kind = kind;
            this.status = status;
            this.message = message;
        }

        /**
         * Trapnoを返却する
         *
         * @return Trapno
         */
        public int getNo() {
            // Returns the number fixed at construction. For table entries it equals the map key
            // under which the instance was stored.
            return no;
        }

        /**
         * Trap種類を返却する
         *
         * @return Trap種類
         */
        public String getKind() {
            // Returns the camel-case identifier string, such as upsOnBatteryOc for entry 8. It is
            // unique across the shown table and ends in Oc for every entry.
            return kind;
        }

        /**
         * Trapステータスを返却する
         *
         * @return Trapステータス
         */
        public EnumTrapStatus getStatus() {
            // Returns one of the three levels INFO, WARN or ERROR. It is never null for table
            // entries, because each put in the static initializer passes a constant.
            return status;
        }

        /**
         * メッセージ文を返却する
         *
         * @return メッセージ文
         */
        public String getMessage() {
            // Returns the Japanese display text, unchanged from construction, including any
            // full-width spaces it contains.
            return message;
        }

    }

    /**
     * TrapDataを取得する
     *
     * @param kindNo Trapno
     * @return TrapData
     */
    public static TrapData getTrapData(Integer kindNo) {
        // The key is checked with containsKey before get, so an unknown number returns null rather
        // than throwing. A null argument also returns null, because LinkedHashMap accepts null in
        // lookups and the unmodifiable wrapper delegates to it. No stored value is null, so null
        // here always means the number is absent. Example: getTrapData(46) returns the
        // upsOutputOverVoltageFailOc entry with ERROR, while getTrapData(0) and getTrapData(120)
        // both return null. Callers must check for null before calling the getters.
        return kindsMap.containsKey(kindNo) ? kindsMap.get(kindNo) : null;
    }

}
