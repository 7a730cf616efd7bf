package jp.co.ixdadex.oss.ups.va.form;

import lombok.Data;

/**
 * 基本設定 優先順位起動設定の1行
 */
@Data
public class BasicSettingPriorityStartupRow {
    /** 優先度情報ID */
    private String priorityInfoId;
    /** 種別コード */
    private String typeCode;
    /** マシンID */
    private String machineId;
    /** スクリプトID */
    private String scriptId;
    /** グループID */
    private String groupId;
    /** 名称 (ホスト名/グループ名/スクリプト名/処理名) */
    private String name;
    /** 説明 */
    private String description;
    /** 起動待ち時間 */
    private String startTime;
    /** 削除ボタン表示可否 */
    private boolean deleteButtonFlag;
}
