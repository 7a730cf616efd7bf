package jp.co.ixdadex.oss.ups.va.form;

import lombok.Data;

/**
 * スクリプト画面(Script)のForm クラス
 */
@Data
public class ScriptForm {
    /** スクリプト名 */
    private String scriptName;
    /** 説明 */
    private String description;
    /** 実行先ホスト名 */
    private String hostName;
    /** ポート番号 */
    private String port;
    /** ユーザID */
    private String userId;
    /** パスワード */
    private String password;
    /** タイムアウト時間 */
    private String timeoutPeriod;
    /** コマンド (スクリプトファイルの内容) */
    private String command;
}
