package jp.co.ixdadex.oss.ups.va.dto;

/**
 * イベントフィルタに関する情報の保持Dto.
 * <p>
 * メモリ上（static）に保持する.
 * 
 */
public class FilterParamDto {
    /** 通知画面のinfoフィルタ */
    private static boolean info;
    /** 通知画面のwarningフィルタ */
    private static boolean warning;
    /** 通知画面のcriticalフィルタ */
    private static boolean critical;
    /** 通知画面のunknownフィルタ */
    private static boolean unknown;
    /** 通知画面のstartDateTimeフィルタ */
    private static String startDateTime;
    /** 通知画面のendDateTimeフィルタ */
    private static String endDateTime;

    /**
     * infoのgetterメソッド.
     * @return info
     */
    public static boolean isInfo() {
        // All fields are static, so every request and user shares one filter state; a setter
        // called for one user changes what all others read.
        return info;
    }

    /**
     * infoのsetterメソッド.
     * @param info info
     */
    public static void setInfo(boolean info) {
        // Assignments are unsynchronized and fields not volatile, so concurrent setters can leave
        // a mix of values from different requests.
        FilterParamDto.info = info;
    }

    /**
     * warningのgetterメソッド.
     * @return warning
     */
    public static boolean isWarning() {
        return warning;
    }

    /**
     * warningのsetterメソッド.
     * @param warning warning
     */
    public static void setWarning(boolean warning) {
        FilterParamDto.warning = warning;
    }

    /**
     * criticalのgetterメソッド.
     * @return critical
     */
    public static boolean isCritical() {
        return critical;
    }

    /**
     * criticalのsetterメソッド.
     * @param critical critical
     */
    public static void setCritical(boolean critical) {
        FilterParamDto.critical = critical;
    }

    /**
     * unknownのgetterメソッド.
     * @return unknown
     */
    public static boolean isUnknown() {
        return unknown;
    }

    /**
     * unknownのsetterメソッド.
     * @param unknown unknown
     */
    public static void setUnknown(boolean unknown) {
        FilterParamDto.unknown = unknown;
    }

    /**
     * startDateTimeのgetterメソッド.
     * @return startDateTime
     */
    public static String getStartDateTime() {
        // Null until a setter runs; the boolean flags start as false, which is the state before
        // any filter is chosen.
        return startDateTime;
    }

    /**
     * startDateTimeのsetterメソッド.
     * @param startDateTime startDateTime
     */
    public static void setStartDateTime(String startDateTime) {
        FilterParamDto.startDateTime = startDateTime;
    }

    /**
     * endDateTimeのgetterメソッド.
     * @return endDateTime
     */
    public static String getEndDateTime() {
        return endDateTime;
    }

    /**
     * endDateTimeのsetterメソッド.
     * @param endDateTime endDateTime
     */
    public static void setEndDateTime(String endDateTime) {
        FilterParamDto.endDateTime = endDateTime;
    }

}
