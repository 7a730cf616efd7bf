/*
 * Lombok-generated accessors carry the plain string inputs for making a group: two priority info
 * IDs, host name, stop description, group name and description.
 */
package jp.co.ixdadex.oss.ups.va.form;

import lombok.Data;

/**
 * グループ作成のForm
 */
@Data
public class GroupMakeForm {

    private String priorityInfoId; // 優先度情報ID

    private String hostName; // ホスト名

    private String description; // 停止処理の説明

    private String checkPriorityInfoId; // マシン優先度情報ID

    private String groupName;  // グループ名

    private String groupDescription;  // 説明

}
