/*
 * Fixed lookup table from network-card trap kind numbers to each kind's name, severity and message
 * text. A static initializer builds the table once, at class load. getTrapData is the only read
 * path. The table holds two kinds, 5 and 6, and both have WARN status.
 */
package jp.co.ixdadex.oss.ups.va.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Trap種別判定データのMap
 * 
 */
public class NwCardEventKind {

    /** イベントの状態一覧. */
    public enum EnumNwCardEventStatus {
        /** 正常. */
        INFO,
        /** 警告. */
        WARN,
        /** 異常. */
        ERROR
    }

    /**
     * データのインナークラス
     */
    public static class NwCardEventData {
        /** Trap種類NO */
        private final int no;
        /** Trap種別 */
        private final String kind;
        /** Trapステータス（INFO、WARN、ERROR） */
        private final EnumNwCardEventStatus status;
        /** メッセージ */
        private final String message;

        /**
         * コンストラクタ
         * 
         * @param no Trap種類
         * @param kind Trap種別
         * @param status Trapステータス（INFO、WARN、ERROR）
         * @param message メッセージ
         */
        public NwCardEventData(final int no, final String kind,
                final EnumNwCardEventStatus status, final String message) {
            // Values are stored as given with no checks, so a null kind, status or message passes
            // straight through to callers.
            this.no = no;
            this.kind = kind;
            this.status = status;
            this.message = message;
        }

        /**
         * Trap種類取得
         * 
         * @return no Trap種類
         */
        public int getNo() {
            return no;
        }

        /**
         * Trap種別取得
         * 
         * @return kind Trap種別
         */
        public String getKind() {
            return kind;
        }

        /**
         * Trapステータス（INFO、WARN、ERROR）取得
         * 
         * @return status Trapステータス（INFO、WARN、ERROR）
         */
        public EnumNwCardEventStatus getStatus() {
            return status;
        }

        /**
         * メッセージ取得
         * 
         * @return message メッセージ
         */
        public String getMessage() {
            return message;
        }
    }

    /**
     * Keyed by the same number stored in each entry's no field, so the two must be kept equal when
     * entries are added.
     */
    private static final Map<Integer, NwCardEventData> kindsMap;

    static {

        Map<Integer, NwCardEventData> map = new LinkedHashMap<>();

        map.put(5, new NwCardEventData(5, "upsOverTemperatureOc",
                EnumNwCardEventStatus.WARN,
                "温度異常（設定値超え）"));
        map.put(6, new NwCardEventData(6, "upsOverLoadOc",
                EnumNwCardEventStatus.WARN,
                "接続容量オーバー（設定値超え）"));

        // Only the unmodifiable view is kept, and the local map goes out of scope here, so the
        // table cannot change after class loading.
        kindsMap = Collections.unmodifiableMap(map);
    }

    /**
     * Traptypeの種別取得のpublicメソッド.
     * @param kindNo Trapが持つ種別NO
     * @return 該当する種別データ。無い場合はnull
     */
    public static NwCardEventData getTrapData(Integer kindNo) {
        // Unknown numbers give null. For example, getTrapData(5) returns the over-temperature WARN
        // entry, while getTrapData(7) and a null argument both return null, so callers must
        // null-check the result.
        return (kindsMap.containsKey(kindNo)) ? kindsMap.get(kindNo) : null;
    }

}
