/*
 * Lombok @Data bean with three String fields, null until set.
 */
package jp.co.ixdadex.oss.ups.va.dto;

import lombok.Data;

@Data
public class VcsaInfoDto {

    private String vcsaStopTimeoutPeriod;
    private String vcsaName;
    private String vcsaDescription;

}
