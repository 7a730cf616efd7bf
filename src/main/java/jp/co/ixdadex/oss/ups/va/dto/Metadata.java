package jp.co.ixdadex.oss.ups.va.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * dto for Nutanix API 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class Metadata {
    /** 全体Entity数 */
    private String grand_total_entities;
    /** 全Entity数 */
    private String total_entities;
    /** 取得件数 */
    private String count;
    /** 取得開始インデックス */
    private String start_index;
    /** 取得終了インデックス */
    private String end_index;
}
