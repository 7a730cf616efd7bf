/*
 * Plain start-entry holder; Lombok @Data generates accessors, equals, hashCode and toString, and
 * the primitive order fields default to 0.
 */
package jp.co.ixdadex.oss.ups.va.dto;

import lombok.Data;

@Data
public class StartDto {
    private String typeCode;
    private String machineId;
    private String hostName;
    private String ipAddress;
    private String statusCode;
    private String priorityId;
    private String scriptId;
    private String scriptName;
    private int startOrder;
    private String startTime;
    private String groupId;
    private int startOrderInGroup;

}
