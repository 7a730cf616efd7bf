package jp.co.ixdadex.oss.ups.va.form;

import lombok.Data;

/**
 * 監視機器一覧画面(NodeList)の機器登録・編集用Form クラス
 */
@Data
public class NodeForm {
    /** 機器種別 */
    private String typeCode;
    /** IPアドレス */
    private String ipAddress;
    /** ユーザID */
    private String userId;
    /** パスワード */
    private String password;
    /** SNMPコミュニティ名 */
    private String community;
    /** SNMPポート番号 */
    private String snmpPort;
    /** HTTPポート種別 */
    private String httpPortType;
    /** HTTPポート番号 */
    private String httpPort;
    /** 説明 */
    private String description;
}
