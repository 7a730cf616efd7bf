package jp.co.ixdadex.oss.ups.va.dto;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * dto for Nutanix API (Prism REST応答)
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class RestApiInfoDto {
    /** メタデータ */
    private Metadata metadata;
    /** Entity一覧 */
    private List<Entities> entities;
    /** HTTPステータス(応答JSONには含まれず、呼び出し側で設定) */
    private String httpStatus;
}
