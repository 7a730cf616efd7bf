package jp.co.ixdadex.oss.ups.va.dto;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * dto for VMware vCenter REST API (VM一覧・ホスト一覧応答 {"value":[...]})
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class VcsaRestApiInfoDto {
    /** VM・ホスト一覧 */
    private List<Value> value;
    /** HTTPステータス(応答JSONには含まれず、呼び出し側で設定) */
    private String httpStatus;
}
