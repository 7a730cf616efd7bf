/*
 * Lombok-generated accessors expose a host group's stop and start priority row lists, plus one
 * machine's priority info ID and host name.
 */
package jp.co.ixdadex.oss.ups.va.form;

import java.util.List;

import lombok.Data;

/**
 * ホストグループ詳細のForm
 */
@Data
public class GroupDetailsForm {

    private List<GroupDetailsStopPriorityRow> stopPriorityList; // 停止優先度情報の一覧

    private List<GroupDetailsStartPriorityRow> startPriorityList; // 開始優先度情報の一覧

    private String machinePriorityInfoId; // マシン優先度情報ID

    private String machineHostName; // ホスト名

}
