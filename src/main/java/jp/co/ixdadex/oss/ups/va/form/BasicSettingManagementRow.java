package jp.co.ixdadex.oss.ups.va.form;

import java.util.List;

/**
 * Holds Prism, CVM and vCSA connection settings plus the server list; every value, including
 * ports, stays a String as entered in the form.
 */
public class BasicSettingManagementRow {
    /**
     * Constitution
     */
    private String constitution;

    /**
     * Prism information
     * IP address
     */
    private String prismIpAddress;
    /**
     * Prism information
     * HTTPS port
     */
    private String prismHttpsPort;
    /**
     * Prism information
     * SSH port
     */
    private String prismSshPort;
    /**
     * Prism information
     * User ID
     */
    private String prismUserId;
    /**
     * Prism information
     * Password
     */
    private String prismPassword;
    /**
     * Prism information
     * Password (mask)
     */
    private String prismPasswordMask;
    /**
     * Prism information
     * Description
     */
    private String prismDescription;

    /**
     * CVM information
     * IP address
     */
    private String cvmIpAddress;
    /**
     * CVM information
     * SSH port
     */
    private String cvmSshPort;
    /**
     * CVM information
     * User ID
     */
    private String cvmUserId;
    /**
     * CVM information
     * Password
     */
    private String cvmPassword;
    /**
     * CVM information
     * Password (mask)
     */
    private String cvmPasswordMask;
    /**
     * CVM information
     * Description
     */
    private String cvmDescription;

    /**
     * vCSA information
     * IP address
     */
    private String vcsaIpAddress;
    /**
     * vCSA information
     * HTTPS port
     */
    private String vcsaHttpsPort;
    /**
     * vCSA information
     * User ID
     */
    private String vcsaUserId;
    /**
     * vCSA information
     * Password
     */
    private String vcsaPassword;
    /**
     * vCSA information
     * Password (mask)
     */
    private String vcsaPasswordMask;
    /**
     * vCSA information
     * Description
     */
    private String vcsaDescription;

    /**
     * Management server list
     */
    private List<BasicSettingManagementServerRow> managementServerList;
    /**
     * @return the constitution
     */
    public String getConstitution() {
        return constitution;
    }
    /**
     * @param constitution セットする constitution
     */
    public void setConstitution(String constitution) {
        this.constitution = constitution;
    }
    /**
     * @return the prismIpAddress
     */
    public String getPrismIpAddress() {
        return prismIpAddress;
    }
    /**
     * @param prismIpAddress セットする prismIpAddress
     */
    public void setPrismIpAddress(String prismIpAddress) {
        this.prismIpAddress = prismIpAddress;
    }
    /**
     * @return the prismHttpsPort
     */
    public String getPrismHttpsPort() {
        return prismHttpsPort;
    }
    /**
     * @param prismHttpsPort セットする prismHttpsPort
     */
    public void setPrismHttpsPort(String prismHttpsPort) {
        this.prismHttpsPort = prismHttpsPort;
    }
    /**
     * @return the prismSshPort
     */
    public String getPrismSshPort() {
        return prismSshPort;
    }
    /**
     * @param prismSshPort セットする prismSshPort
     */
    public void setPrismSshPort(String prismSshPort) {
        this.prismSshPort = prismSshPort;
    }
    /**
     * @return the prismUserId
     */
    public String getPrismUserId() {
        return prismUserId;
    }
    /**
     * @param prismUserId セットする prismUserId
     */
    public void setPrismUserId(String prismUserId) {
        this.prismUserId = prismUserId;
    }
    /**
     * @return the prismPassword
     */
    public String getPrismPassword() {
        return prismPassword;
    }
    /**
     * @param prismPassword セットする prismPassword
     */
    public void setPrismPassword(String prismPassword) {
        this.prismPassword = prismPassword;
    }
    /**
     * @return the prismPasswordMask
     */
    public String getPrismPasswordMask() {
        return prismPasswordMask;
    }
    /**
     * @param prismPasswordMask セットする prismPasswordMask
     */
    public void setPrismPasswordMask(String prismPasswordMask) {
        this.prismPasswordMask = prismPasswordMask;
    }
    /**
     * @return the prismDescription
     */
    public String getPrismDescription() {
        return prismDescription;
    }
    /**
     * @param prismDescription セットする prismDescription
     */
    public void setPrismDescription(String prismDescription) {
        this.prismDescription = prismDescription;
    }
    /**
     * @return the cvmIpAddress
     */
    public String getCvmIpAddress() {
        return cvmIpAddress;
    }
    /**
     * @param cvmIpAddress セットする cvmIpAddress
     */
    public void setCvmIpAddress(String cvmIpAddress) {
        this.cvmIpAddress = cvmIpAddress;
    }
    /**
     * @return the cvmSshPort
     */
    public String getCvmSshPort() {
        return cvmSshPort;
    }
    /**
     * @param cvmSshPort セットする cvmSshPort
     */
    public void setCvmSshPort(String cvmSshPort) {
        this.cvmSshPort = cvmSshPort;
    }
    /**
     * @return the cvmUserId
     */
    public String getCvmUserId() {
        return cvmUserId;
    }
    /**
     * @param cvmUserId セットする cvmUserId
     */
    public void setCvmUserId(String cvmUserId) {
        this.cvmUserId = cvmUserId;
    }
    /**
     * @return the cvmPassword
     */
    public String getCvmPassword() {
        return cvmPassword;
    }
    /**
     * @param cvmPassword セットする cvmPassword
     */
    public void setCvmPassword(String cvmPassword) {
        this.cvmPassword = cvmPassword;
    }
    /**
     * @return the cvmPasswordMask
     */
    public String getCvmPasswordMask() {
        return cvmPasswordMask;
    }
    /**
     * @param cvmPasswordMask セットする cvmPasswordMask
     */
    public void setCvmPasswordMask(String cvmPasswordMask) {
        this.cvmPasswordMask = cvmPasswordMask;
    }
    /**
     * @return the cvmDescription
     */
    public String getCvmDescription() {
        return cvmDescription;
    }
    /**
     * @param cvmDescription セットする cvmDescription
     */
    public void setCvmDescription(String cvmDescription) {
        this.cvmDescription = cvmDescription;
    }
    /**
     * @return the vcsaIpAddress
     */
    public String getVcsaIpAddress() {
        return vcsaIpAddress;
    }
    /**
     * @param vcsaIpAddress セットする vcsaIpAddress
     */
    public void setVcsaIpAddress(String vcsaIpAddress) {
        this.vcsaIpAddress = vcsaIpAddress;
    }
    /**
     * @return the vcsaHttpsPort
     */
    public String getVcsaHttpsPort() {
        return vcsaHttpsPort;
    }
    /**
     * @param vcsaHttpsPort セットする vcsaHttpsPort
     */
    public void setVcsaHttpsPort(String vcsaHttpsPort) {
        this.vcsaHttpsPort = vcsaHttpsPort;
    }
    /**
     * @return the vcsaUserId
     */
    public String getVcsaUserId() {
        return vcsaUserId;
    }
    /**
     * @param vcsaUserId セットする vcsaUserId
     */
    public void setVcsaUserId(String vcsaUserId) {
        this.vcsaUserId = vcsaUserId;
    }
    /**
     * @return the vcsaPassword
     */
    public String getVcsaPassword() {
        return vcsaPassword;
    }
    /**
     * @param vcsaPassword セットする vcsaPassword
     */
    public void setVcsaPassword(String vcsaPassword) {
        this.vcsaPassword = vcsaPassword;
    }
    /**
     * @return the vcsaPasswordMask
     */
    public String getVcsaPasswordMask() {
        return vcsaPasswordMask;
    }
    /**
     * @param vcsaPasswordMask セットする vcsaPasswordMask
     */
    public void setVcsaPasswordMask(String vcsaPasswordMask) {
        this.vcsaPasswordMask = vcsaPasswordMask;
    }
    /**
     * @return the vcsaDescription
     */
    public String getVcsaDescription() {
        return vcsaDescription;
    }
    /**
     * @param vcsaDescription セットする vcsaDescription
     */
    public void setVcsaDescription(String vcsaDescription) {
        this.vcsaDescription = vcsaDescription;
    }
    /**
     * @return the managementServerList
     */
    public List<BasicSettingManagementServerRow> getManagementServerList() {
        return managementServerList;
    }
    /**
     * @param managementServerList セットする managementServerList
     */
    public void setManagementServerList(List<BasicSettingManagementServerRow> managementServerList) {
        this.managementServerList = managementServerList;
    }

}
