package jp.co.ixdadex.oss.ups.va.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * dto for VMware vCenter REST API (value要素: VM、ホスト、ゲストID情報)
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class Value {
    /** 仮想マシンID */
    private String vm;
    /** ホストID */
    private String host;
    /** 名称 */
    private String name;
    /** 電源状態(POWERED_ON/POWERED_OFF/SUSPENDED) */
    private String power_state;
    /** IPアドレス */
    private String ip_address;
}
