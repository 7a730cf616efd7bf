/*
 * Plain stop-entry holder; Lombok @Data generates accessors, equals and hashCode;
 * stopTimeoutPeriod is a String, order fields default to 0.
 */
package jp.co.ixdadex.oss.ups.va.dto;

import lombok.Data;

@Data
public class StopDto {

    private String typeCode;
    private String hostName;
    private String machineId;
    private String ipAddress;
    private String priorityId;
    private String scriptId;
    private String scriptName;
    private int stopOrder;
    private String stopTimeoutPeriod;
    private String stopTime;
    private String groupId;
    private int stopOrderInGroup;

}
