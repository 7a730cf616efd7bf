package jp.co.ixdadex.oss.ups.va.enums;

import java.util.Arrays;

/**
 *
 * ● UPS状態項目
 * 機能：UPS状態値を管理
 */
public enum EnumUpsIdentStatus {

    //Starting(起動中)
    STARTING("0"),

    //Online(オンライン(商用電源))
    ONLINE("1"),

    //UPSPowerOff(UPS電源が入っていません)
    UPSPOWEROFF("2"),

    //Standby(スタンバイ中)
    STANDBY("3"),

    //Bypass(バイパス中(商用電源))
    BYPASS("4"),

    //OnBattery(リミットモード中(負荷抑制))
    ONBATTERY("5"),

    //Testing(試運転モード)
    TESTING("6"),

    //UPSAbnormal(静止継続中)
    UPSABNORMAL("7"),

    //BatteryWeak(バッテリ所有時間継続中)
    BATTERYWEAK("8"),;

    private String id;

    private EnumUpsIdentStatus(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Starting(起動中)の判定
     * @param sratus
     * @return true:Starting(起動中)　false:Starting(起動中)ではない
     */
    public static boolean isStarting(EnumUpsIdentStatus sratus) {
        // UPSPOWEROFF and STANDBY count as starting and also as warning, so the order in which
        // callers test these checks decides the result.
        return STARTING.equals(sratus)
                || UPSPOWEROFF.equals(sratus)
                || STANDBY.equals(sratus);
    }

    /**
     * Normal(正常)の判定
     * @param sratus
     * @return true:Normal　false:Normalではない
     */
    public static boolean isNormal(EnumUpsIdentStatus sratus) {
        // TESTING is treated as normal alongside ONLINE.
        return ONLINE.equals(sratus)
                || TESTING.equals(sratus);
    }

    /**
     * Abnormal(異常)の判定
     * @param sratus
     * @return true:Abnormal　false:Abnormalではない
     */
    public static boolean isAbNormal(EnumUpsIdentStatus sratus) {
        return UPSABNORMAL.equals(sratus);
    }

    /**
     * Warning(警告)の判定
     * @param sratus
     * @return true:Warning　false:Warningではない
     */
    public static boolean isWarning(EnumUpsIdentStatus sratus) {
        // BYPASS, ONBATTERY and BATTERYWEAK are warning only; UPSPOWEROFF and STANDBY overlap with
        // isStarting.
        return UPSPOWEROFF.equals(sratus)
                || STANDBY.equals(sratus)
                || BYPASS.equals(sratus)
                || ONBATTERY.equals(sratus)
                || BATTERYWEAK.equals(sratus);
    }

    /**
     * the value deriving the enum from the id belonging to the enum of before
     * @param id is The value of the id where we want to get the enum
     *
     * @return enum when the argument does not correspond to null
     */
    public static EnumUpsIdentStatus getById(String id) {
        // Codes "0" to "8" map to constants; null or any other string yields null.
        return Arrays.stream(values()).filter(data -> data.getId()
                .equals(id)).findFirst().orElse(null);
    }

}
