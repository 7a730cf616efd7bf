/*
 * Pairs each VM stop/start state constant with a Japanese text label, which getText returns.
 */
package jp.co.ixdadex.oss.ups.va.enums;

/**
 * ● VM停止起動状態項目
 * 機能：VM停止起動状態定数を管理
 */
public enum EnumStopStartStatus {

    STOP("停止"),
    START("起動"),
    STOPTEST("停止テスト"),
    STARTTEST("起動テスト"),
    /**
     * NOTHING also carries a label.
     */
    NOTHING("何もしない");

    private String text;

    private EnumStopStartStatus(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
