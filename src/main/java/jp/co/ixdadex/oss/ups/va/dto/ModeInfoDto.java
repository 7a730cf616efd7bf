/*
 * Holds one operating mode's settings as strings and reports whether the mode is enabled and
 * whether today, or the current moment, falls in its applicable period. The period checks build
 * strings in yyyy/MM/dd HH:mm:ss form from the stored date and time fields and the system clock.
 * They parse these with DateUtils and let DateUtils.between decide.
 */
package jp.co.ixdadex.oss.ups.va.dto;

import java.time.LocalDateTime;

import jp.co.ixdadex.oss.ups.va.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * 動作モードの情報を保持する
 * 
 */
@Data
public class ModeInfoDto {
    
    /**
     * Date fields must use yyyy/MM/dd and time fields HH:mm:ss, because the period checks join
     * them into that pattern before parsing.
     */
    private String modeId;
    private String disabled;
    private String priority;
    private String modeStartDate;
    private String modeStartTime;
    private String modeEndDate;
    private String modeEndTime;
    private String createdDatetime;
    private String updateDatetime;
    
    /**
     * ユーザーが無効にせずに有効化している動作モード.
     * disabledが空の場合だけTrue
     * @return 有効ならTrue
     */
    public boolean isEnabled() {
        // A null, empty or whitespace-only disabled value means enabled. Any other value, such as
        // "1", disables the mode.
        return StringUtils.isBlank(disabled);
    }
    
    /**
     * モード適用の有効期間開始日が登録済みならTrue.
     * 時間はみない。
     * @return 開始日が登録済みならTrue
     */
    public boolean isStartedApplicablePeriod() {
        // Only the start date is checked; the start time and the end fields are ignored.
        return StringUtils.isNoneBlank(getModeStartDate());
    }
    
    /**
     * モード適用の有効期間内ならTrue, 時間は考慮しない.
     * @return 有効期間内ならTrue
     */
    public boolean isInApplicablePeriodOnlyDate() {
        if(StringUtils.isBlank(getModeStartDate()) || StringUtils.isBlank(getModeEndDate())){
            return false;
        }
        
        // Each date gets 00:00:00 appended so that times drop out. A mode that starts and ends on
        // the system date therefore compares three equal midnights.
        final LocalDateTime sysDate = DateUtils.parse(DateUtils.getSystemDate() + " 00:00:00", "yyyy/MM/dd HH:mm:ss");
        final LocalDateTime startDate = DateUtils.parse(getModeStartDate() + " 00:00:00", "yyyy/MM/dd HH:mm:ss");
        final LocalDateTime endDate = DateUtils.parse(getModeEndDate() + " 00:00:00", "yyyy/MM/dd HH:mm:ss");
        return DateUtils.between(sysDate, startDate, endDate);
    }

    /**
     * モード適用の有効期間内ならTrue
     * @return 有効期間内ならTrue
     */
    public boolean isInApplicablePeriod() {
        if(StringUtils.isBlank(getModeStartDate()) 
                || StringUtils.isBlank(getModeStartTime()) 
                || StringUtils.isBlank(getModeEndDate()) 
                || StringUtils.isBlank(getModeEndTime())){
            return false;
        }
        
        final LocalDateTime sysDate = DateUtils.parse(DateUtils.getSystemDateTime(), "yyyy/MM/dd HH:mm:ss");
        final LocalDateTime startDate = DateUtils.parse(getModeStartDate() + " " + getModeStartTime(), "yyyy/MM/dd HH:mm:ss");
        final LocalDateTime endDate = DateUtils.parse(getModeEndDate() + " " + getModeEndTime(), "yyyy/MM/dd HH:mm:ss");
        return DateUtils.between(sysDate, startDate, endDate);
    }
}
