package jp.co.ixdadex.oss.ups.va.enums;

/**
 * Plain display divisions with no id; order follows declaration, so ordinal() changes if constants
 * are reordered.
 */
public enum EnumNwCardStatusDiv {
    // Starting(起動中)
    STARTING,
    // ネットワークカード状態が正常であることを表す
    // "Normal"
    NORMAL,
    // Countdown(ｶｳﾝﾄﾀﾞｳﾝ中)
    COUNTDOWN,
    // Abnormal(異常)
    ABNORMAL,
    // "Schedule"(ｽｹｼﾞｭｰﾙ)
    SCHEDULE,
    // Disconnect(未接続）
    DISCONNECT;
}
