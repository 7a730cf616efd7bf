package jp.co.ixdadex.oss.ups.va.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * dto for VMware vCenter REST API (セッション作成応答 {"value":"セッションID"})
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class VcsaSessionRestApiDto {
    /** セッションID */
    private String value;
    /** HTTPステータス(応答JSONには含まれず、呼び出し側で設定) */
    private String httpStatus;
}
