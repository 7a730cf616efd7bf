package jp.co.ixdadex.oss.ups.va.enums;

import java.util.Arrays;

/**

 * ● UPS状態項目
 * 機能：UPS状態値を管理
 */
public enum EnumUpsBatteryStatus {

    //Starting(起動中)
    STARTING("0"),

    //UNKNOWN(接続中)
    UNKNOWN("1"),

    //BatteryNormal(正常)
    BATTERYNORMAL("2"),

    //BatteryLow(バッテリ低下)
    BATTERYLOW("3"),

    //BatteryWeak(バッテリ所有時間)
    BATTERYWEAK("4"),

    //BatteryDischarging(放電中)
    BATTERYDISCHARGING("5"),

    //BatteryDisconnect(未接続)
    BATTERYDISCONNECT("6");

    private String id;

    /**
     * Ids are the string codes "0" to "6"; getById matches them exactly, so " 2" or "02" give
     * null.
     */
    private EnumUpsBatteryStatus(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Starting(起動中)の判定
     * @param sratus The UPS batter status
     * @return true:Starting(起動中)　false:Starting(起動中)ではない
     */
    public static boolean isStarting(EnumUpsBatteryStatus sratus) {
        // Passing null returns false here and in the other checks, because equals is called on the
        // constant.
        return STARTING.equals(sratus);
    }

    /**
     * Normal(正常)の判定
     * @param sratus
     * @return true:Normal　false:Normalではない
     */
    public static boolean isNormal(EnumUpsBatteryStatus sratus) {
        // UNKNOWN and BATTERYDISCHARGING count as normal too; STARTING belongs to no group except
        // isStarting.
        return UNKNOWN.equals(sratus)
                || BATTERYNORMAL.equals(sratus)
                || BATTERYDISCHARGING.equals(sratus);
    }

    /**
     * Abnormal(異常)の判定
     * @param sratus
     * @return true:Abnormal　false:Abnormalではない
     */
    public static boolean isAbNormal(EnumUpsBatteryStatus sratus) {
        return BATTERYDISCONNECT.equals(sratus);
    }

    /**
     * Warning(警告)の判定
     * @param sratus
     * @return true:Warning　false:Warningではない
     */
    public static boolean isWarning(EnumUpsBatteryStatus sratus) {
        // BATTERYLOW and BATTERYWEAK are the only warning states; a status can be in at most one
        // of normal, warning or abnormal.
        return BATTERYLOW.equals(sratus)
                || BATTERYWEAK.equals(sratus);
    }

    /**
     * the value deriving the enum from the id belonging to the enum of before
     * @param id is The value of the id where we want to get the enum
     *
     * @return enum when the argument does not correspond to null
     */
    public static EnumUpsBatteryStatus getById(String id) {
        // Null or an unmatched code returns null, so callers must check before using the result.
        return Arrays.stream(values()).filter(data -> data.getId()
                .equals(id)).findFirst().orElse(null);
    }
}
