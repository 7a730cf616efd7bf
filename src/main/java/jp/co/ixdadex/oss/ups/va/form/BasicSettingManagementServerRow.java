package jp.co.ixdadex.oss.ups.va.form;

import lombok.Data;

/**
 * 基本設定 管理サーバ設定の「クラスタとESXiホスト」(AHV/ESXiホスト)の1行
 */
@Data
public class BasicSettingManagementServerRow {
    /** IPアドレス */
    private String ipAddress;
    /** SSHポート番号 */
    private String sshPort;
    /** ユーザID */
    private String userId;
    /** パスワード */
    private String password;
    /** パスワード(マスク用) */
    private String passwordMask;
    /** 説明 */
    private String description;
}
