package jp.co.ixdadex.oss.ups.va.form;

import lombok.Data;

/**
 * 基本設定 優先順位設定画面のスクリプト選択肢の1行
 */
@Data
public class BasicSettingScriptRow {
    /** スクリプトID */
    private String scriptId;
    /** スクリプト名 */
    private String scriptName;
    /** 説明 */
    private String description;
    /** スクリプトタイムアウト時間 (停止設定のみ) */
    private String scriptTimeoutPeriod;
}
