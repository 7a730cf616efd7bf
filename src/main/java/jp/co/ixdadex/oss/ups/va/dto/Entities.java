package jp.co.ixdadex.oss.ups.va.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * dto for Nutanix API 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class Entities {
    /** 名称 */
    private String name;
    /** 電源状態 */
    private String power_state;
    /** UUID */
    private String uuid;
    /** 説明 */
    private String description;
    /** Controller VMバックプレーンIPアドレス */
    private String controller_vm_backplane_ip;
    /** 状態 */
    private String state;
    /** ハイパーバイザアドレス */
    private String hypervisor_address;
    /** ハイパーバイザ状態 */
    private String hypervisor_state;
    /** External IPアドレス */
    private String service_vmexternal_ip;
    /** サービスVM ID */
    private String service_vmid;
    /** IPアドレス */
    private String ip_address;
}
