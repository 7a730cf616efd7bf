package jp.co.ixdadex.oss.ups.va.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * dto for VMware vCenter REST API (ゲストID情報応答 {"value":{"ip_address":...}})
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class VcsaRestApiIdentityDto {
    /** ゲストID情報 */
    private Value value;
    /** HTTPステータス(応答JSONには含まれず、呼び出し側で設定) */
    private String httpStatus;
}
