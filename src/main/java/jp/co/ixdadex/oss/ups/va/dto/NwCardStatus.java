/*
 * Holds one row of the list screen's table as five strings, fixed at construction and read back
 * through getters only. No field is parsed or checked, so any value, including null, passes
 * through exactly as given.
 */
package jp.co.ixdadex.oss.ups.va.dto;

/**
 * 一覧表示画面の表に表示する情報を格納するDto
 */
public class NwCardStatus {

    private String ipAddress;
    private String hostName;
    private String upsIdentStatus;
    private String upsBatteryStatus;
    private String nextOff;

    /**
     * Arguments follow the field order; because all five are String, swapping two still compiles,
     * so callers must match this order exactly.
     */
    public NwCardStatus(
        final String ipAddress,
        final String hostName,
        final String upsIdentStatus,
        final String upsBatteryStatus,
        final String nextOff) {
        this.ipAddress        = ipAddress;
        this.hostName         = hostName;
        this.upsIdentStatus   = upsIdentStatus;
        this.upsBatteryStatus = upsBatteryStatus;
        this.nextOff          = nextOff;
    }


    public String getIpAddress() {
        return ipAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public String getUpsIdentStatus() {
        return upsIdentStatus;
    }

    public String getUpsBatteryStatus() {
        return upsBatteryStatus;
    }

    public String getNextOff() {
        return nextOff;
    }

}
