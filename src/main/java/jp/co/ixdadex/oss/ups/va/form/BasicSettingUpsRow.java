package jp.co.ixdadex.oss.ups.va.form;

/**
 * All values are Strings as entered; no numeric parsing or range check happens here.
 */
public class BasicSettingUpsRow {
    /**
     * 設定可否
     * true:設定可 false:設定不可
     */
    private String action;
    /**
     * UPS台数
     */
    private String upsNumber;
    /**
     * UPS停止条件
     */
    private String upsStopCondition;
    /**
     * ソフトウェア待機時間
     */
    private String softwareStandbyTime;
    /**
     * @return the action
     */
    public String getAction() {
        return action;
    }
    /**
     * @param action the action to set
     */
    public void setAction(String action) {
        this.action = action;
    }
    /**
     * @return the upsNumber
     */
    public String getUpsNumber() {
        return upsNumber;
    }
    /**
     * @param upsNumber the upsNumber to set
     */
    public void setUpsNumber(String upsNumber) {
        this.upsNumber = upsNumber;
    }
    /**
     * @return the upsStopCondition
     */
    public String getUpsStopCondition() {
        return upsStopCondition;
    }
    /**
     * @param upsStopCondition the upsStopCondition to set
     */
    public void setUpsStopCondition(String upsStopCondition) {
        this.upsStopCondition = upsStopCondition;
    }
    /**
     * @return the softwareStandbyTime
     */
    public String getSoftwareStandbyTime() {
        return softwareStandbyTime;
    }
    /**
     * @param softwareStandbyTime the softwareStandbyTime to set
     */
    public void setSoftwareStandbyTime(String softwareStandbyTime) {
        this.softwareStandbyTime = softwareStandbyTime;
    }



}
