package jp.co.ixdadex.oss.ups.va.form;

import java.util.List;

import lombok.Data;

/**
 * 管理サーバリンク設定画面(ManagementConfig)のForm クラス
 */
@Data
public class ManagementForm {
    /** 構成 (管理サーバあり/管理サーバなし) */
    private String constitution;
    /** 「Nutanixクラスタ (Prism)」Virtual IPアドレス */
    private String prismIpAddress;
    /** 「Nutanixクラスタ (Prism)」HTTPSポート番号 */
    private String prismHttpsPort;
    /** 「Nutanixクラスタ (Prism)」SSHポート番号 */
    private String prismSshPort;
    /** 「Nutanixクラスタ (Prism)」ユーザID */
    private String prismUserId;
    /** 「Nutanixクラスタ (Prism)」パスワード */
    private String prismPassword;
    /** 「Nutanixクラスタ (Prism)」パスワード(マスク用) */
    private String prismPasswordMask;
    /** 「Nutanixクラスタ (Prism)」説明 */
    private String prismDescription;
    /** 「Nutanix Controller VM (CVM)」IPアドレス */
    private String cvmIpAddress;
    /** 「Nutanix Controller VM (CVM)」SSHポート番号 */
    private String cvmSshPort;
    /** 「Nutanix Controller VM (CVM)」ユーザID */
    private String cvmUserId;
    /** 「Nutanix Controller VM (CVM)」パスワード */
    private String cvmPassword;
    /** 「Nutanix Controller VM (CVM)」パスワード(マスク用) */
    private String cvmPasswordMask;
    /** 「Nutanix Controller VM (CVM)」説明 */
    private String cvmDescription;
    /** 「vCenter Server Appliance (VCSA)」IPアドレス */
    private String vcsaIpAddress;
    /** 「vCenter Server Appliance (VCSA)」HTTPSポート番号 */
    private String vcsaHttpsPort;
    /** 「vCenter Server Appliance (VCSA)」ユーザID */
    private String vcsaUserId;
    /** 「vCenter Server Appliance (VCSA)」パスワード */
    private String vcsaPassword;
    /** 「vCenter Server Appliance (VCSA)」パスワード(マスク用) */
    private String vcsaPasswordMask;
    /** 「vCenter Server Appliance (VCSA)」説明 */
    private String vcsaDescription;
    /** 「クラスタとESXiホスト」リスト */
    private List<BasicSettingManagementServerRow> managementServerList;

}
