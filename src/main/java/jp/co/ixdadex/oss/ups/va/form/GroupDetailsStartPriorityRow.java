package jp.co.ixdadex.oss.ups.va.form;

import lombok.Data;

/**
 * ホストグループ詳細 起動順序一覧の1行
 */
@Data
public class GroupDetailsStartPriorityRow {

    private String priorityInfoId; // 優先度情報ID

    /**
     * Held as text; sorting by it as text would put "10" before "2".
     */
    private String startOrderInGroup; // グループ内起動順

    private String hostName; // ホスト名

    private String description; // 説明

    private String startTime; // 起動待ち時間

}
