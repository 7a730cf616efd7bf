package jp.co.ixdadex.oss.ups.va.form;

import lombok.Data;

/**
 * 基本設定 ネットワークカード一覧の1行 (NodeInfoEntityの同名項目と相互にコピーされる)
 */
@Data
public class BasicSettingNetworkCardRow {
    /** ノードID */
    private String nodeId;
    /** ホスト名 */
    private String hostName;
    /** IPアドレス */
    private String ipAddress;
    /** ステータスコード */
    private String statusCode;
    /** ユーザID (平文) */
    private String userId;
    /** パスワード (平文) */
    private String password;
    /** SNMPコミュニティ名 */
    private String community;
    /** SNMPポート番号 */
    private String snmpPort;
    /** HTTPポート種別 */
    private String httpPortType;
    /** HTTPポート番号 */
    private String httpPort;
}
