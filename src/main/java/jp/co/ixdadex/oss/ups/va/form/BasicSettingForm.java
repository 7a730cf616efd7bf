package jp.co.ixdadex.oss.ups.va.form;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString; toString includes every nested row.
 */
@Data
public class BasicSettingForm {

    /**
     * Network card information list
     */
    private List<BasicSettingNetworkCardRow> networkCardList;
    /**
     * UPS information
     */
    private BasicSettingUpsRow upsInfo;
    /**
     * Management server information
     */
    private BasicSettingManagementRow managementInfo;
    /**
     * Node information (at shut down)
     */
    private List<BasicSettingPriorityShutdownRow> priorityShutdownList;
    /**
     * Node information (on start up)
     */
    private List<BasicSettingPriorityStartupRow> priorityStartupList;
    /**
     * vCSA停止待ち時間
     */
    private String vcsaStopTimeoutPeriod;

}
