package jp.co.ixdadex.oss.ups.va.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * 日付操作に関するユーティリティメソッドを利用するためのクラス。
 *
 */
public class DateUtils {

    /** 日付と時刻を表すフォーマッター（yyyy/MM/dd HH:mm:ss）*/
    public static final DateTimeFormatter DEFAULT_DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    
    /** 日付を表すフォーマッター（yyyy/MM/dd）*/
    public static final DateTimeFormatter DEFAULT_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /**
     * <p>システムの現在日付を文字列で取得します。</p>
     * 　デフォルトの書式（"yyyy/MM/dd"）を利用します。
     * 
     * @return システムの現在日付を表す文字列
     */
    public static String getSystemDate() {
        DateTimeFormatter dtFormat = DEFAULT_DATE_FORMAT;
        LocalDateTime localDateTime = LocalDateTime.now();
        return dtFormat.format(localDateTime);
    }
    


    /**
     * <p>システムの現在日時を文字列で取得します。</p>
     * 　デフォルトの書式（"yyyy/MM/dd HH:mm:ss"）を利用します。
     * 
     * @return システムの現在日時を表す文字列
     */
    public static String getSystemDateTime() {
        return getSystemDateTime(null);
    }

    /**
     * <p>システムの現在日時を指定された書式で文字列として取得します。</p>
     * 　書式が指定されない場合はデフォルトの書式（"yyyy/MM/dd HH:mm:ss"）を利用します。
     * 
     * @param format 書式
     * @return システムの現在日時を表す文字列
     */
    public static String getSystemDateTime(String format) {
        DateTimeFormatter dtFormat = DEFAULT_DATE_TIME_FORMAT;
        // A null, empty or blank format falls back to the default pattern. An invalid pattern
        // throws IllegalArgumentException.
        if (StringUtils.isNoneBlank(format)) {
            dtFormat = DateTimeFormatter.ofPattern(format);
        }
        LocalDateTime localDateTime = LocalDateTime.now();
        String dateTime = dtFormat.format(localDateTime);
        return dateTime;
    }
    /**
     * <p>システムの現在日から1週間前の日時を文字列として取得します。</p>
     * 　デフォルトの書式（"yyyy/MM/dd HH:mm:ss"）を利用します。
     * 
     * @return システムの現在日時-1週間を表す文字列
     */

    public static String getSystemDateTimeMinusOneWeek() {

        LocalDateTime localDateTime = LocalDateTime.now();
        // The result keeps the current time of day; at 2024/03/08 10:15:00 it gives 2024/03/01
        // 10:15:00.
        LocalDateTime minusOneWeek = localDateTime.minusDays(7);
        String dateTime = DEFAULT_DATE_TIME_FORMAT.format(minusOneWeek);
        return dateTime;
    }
    
    /**
     * <p>システムの現在日から1ヶ月前の翌日0時0分0秒の日時を文字列として取得します。</p>
     * 　デフォルトの書式（"yyyy/MM/dd HH:mm:ss"）を利用します。
     * 
     * @return システムの現在日-1ヶ月+1日の0時0分0秒を表す文字列
     */
    
    public static String getSystemDateTimeMinusOneMonth() {
        
        // For now = 2024/03/31 15:00 this gives 2024/02/29 plus one day, then midnight: 2024/03/01
        // 00:00:00. Month-end dates are clamped before the day is added.
        LocalDateTime dateTimeMinusOneMonthPlusOneDay = LocalDateTime.now().minusMonths(1).plusDays(1);
        LocalDate date = dateTimeMinusOneMonthPlusOneDay.toLocalDate();
        LocalTime time = LocalTime.of(0,0,0);
        LocalDateTime localDateTime = LocalDateTime.of(date, time);
        String dateTime = DEFAULT_DATE_TIME_FORMAT.format(localDateTime);
        return dateTime;
    }
    
    /**
     * <p>指定の時間が1ヶ月以内かどうかの判定</p>
     * 　デフォルトの書式（"yyyy/MM/dd HH:mm:ss"）を利用します。
     * 
     * @return boolean
     */
    public static boolean isAfterMinusOneMonth(String dateTime) {
        // The input must match yyyy/MM/dd HH:mm:ss exactly, otherwise DateTimeParseException is
        // thrown. The bound is the current time one month ago, not midnight, and it is exclusive.
        LocalDateTime localDateTime = LocalDateTime.parse(dateTime, DEFAULT_DATE_TIME_FORMAT);
        return localDateTime.isAfter(LocalDateTime.now().minusMonths(1));
    }
    
    /**
     * <p>指定の時間１が時間２より後かどうかの判定</p>
     * 　デフォルトの書式（"yyyy/MM/dd HH:mm:ss"）を利用します。
     * 
     * @param 時間１（より後を判定） 形式（yyyy/MM/dd HH:mm:ss）
     * @param 時間2（に対して） 形式（yyyy/MM/dd HH:mm:ss）
     * @return boolean
     */
    public static boolean isAfter(String dateTime1,String dateTime2) {
        // Both inputs must be in yyyy/MM/dd HH:mm:ss format. Equal times return false.
        LocalDateTime localDateTime1 = LocalDateTime.parse(dateTime1, DEFAULT_DATE_TIME_FORMAT);
        LocalDateTime localDateTime2 = LocalDateTime.parse(dateTime2, DEFAULT_DATE_TIME_FORMAT);
        return localDateTime1.isAfter(localDateTime2);
    }
    
    /**
     * <p>指定の時間の1日後を文字列で取得します</p>
     * 　デフォルトの書式（"yyyy/MM/dd HH:mm:ss"）を利用します。
     * 
     * @param 書式：yyyy/MM/dd HH:mm:ss（時分秒含む）
     * 
     * @return 1日後の日時を表す文字列,書式：yyyy/MM/dd HH:mm:ss（時分秒含む）
     */
    public static String getDateTimePlusOneDay(String dateTime) {
        LocalDateTime localDateTime = LocalDateTime.parse(dateTime, DEFAULT_DATE_TIME_FORMAT);
        LocalDateTime plusOneDay = localDateTime.plusDays(1);
        String newdateTime = DEFAULT_DATE_TIME_FORMAT.format(plusOneDay);
        return newdateTime;
    }
    
    /**
     * <p>指定の時間の1日前を文字列で取得します</p>
     * 　デフォルトの書式（"yyyy/MM/dd HH:mm:ss"）を利用します。
     * 
     * @param 書式：yyyy/MM/dd HH:mm:ss（時分秒含む）
     * 
     * @return 1日前の日時を表す文字列,書式：yyyy/MM/dd HH:mm:ss（時分秒含む）
     */
    public static String getDateTimeMinusOneDay(String dateTime) {
        LocalDateTime localDateTime = LocalDateTime.parse(dateTime, DEFAULT_DATE_TIME_FORMAT);
        LocalDateTime plusOneDay = localDateTime.minusDays(1);
        String newdateTime = DEFAULT_DATE_TIME_FORMAT.format(plusOneDay);
        return newdateTime;
    }

    /**
     * <p>指定の時間の日付が一致しているかどうかの判定</p>
     * 　デフォルトの書式（年月日）部分のみ
     * 
     * @param 時間１ 形式（yyyy/MM/dd HH:mm:ss）
     * @param 時間2 形式（yyyy/MM/dd HH:mm:ss）
     * @return boolean
     */
    public static boolean dateEquals(String dateTime1,String dateTime2) {
        //引数の指定時間をスペースで分割し、先頭部分（年月日のみの部分）をもとに比較
        String[] Date1 =dateTime1.split(" ",0);
        String[] Date2 =dateTime2.split(" ",0);
        // This compares only the text before the first space, so "2024/03/01" and "2024/3/1
        // 00:00:00" are not equal. A null input throws.
        return Date1[0].equals(Date2[0]);
    }
    
    /**
     * <p>指定の時間の日付が今日と一致しているかどうかの判定</p>
     * 判定の入る現在日付はデフォルトの書式（年月日）部分のみ利用
     * @param 指定時間 形式（yyyy/MM/dd HH:mm:ss）
     * @return boolean
     */
    public static boolean isToday(String dateTime) {
      //引数の指定時間をスペースで分割し、先頭部分（年月日のみの部分）をもとに比較
        String[] Date1 =dateTime.split(" ",0);
        LocalDateTime localDateTime = LocalDateTime.now();
        String Date2 = DEFAULT_DATE_TIME_FORMAT.format(localDateTime);
        
        // The current date is formatted with the same yyyy/MM/dd pattern, so the input's date part
        // must be zero-padded to match.
        String[] splitDate2 = Date2.split(" ",0);
        return Date1[0].equals(splitDate2[0]);
    }


    /**
     * 指定した文字列が日付形式の文字列かどうか判断する。
     * 　日付フォーマットはString型の引数で指定。
     * 
     * @param target 判定対象
     * @param dateFormat 日付フォーマット
     * @return boolean true:日付形式の文字列/false:日付形式でない
     */
    public static boolean isDateFormat(String target, String dateFormat) {
        DateFormat format = new SimpleDateFormat(dateFormat);
        // Parsing is strict and the whole string must be consumed, so "2024/13/45" and
        // "2024/01/01xyz" are rejected as yyyy/MM/dd. A null target or an invalid pattern throws
        // instead of returning false.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        return format.parse(target, position) != null && position.getIndex() == target.length();
    }
    
    /**
     * 当日の曜日（英文）を取得します
     * @return 当日の曜日(DayOfWeek)
     */
    public static DayOfWeek getTodaysDayOfWeek() {
    	LocalDateTime localDateTime = LocalDateTime.now();
		return localDateTime.getDayOfWeek();
    }
    
    /**
     * 日時文字列をLocalDateTime形式のインスタンスに変換する
     * 
     * @param dateTime 日時文字列 
     * @param format 日付フォーマット
     * @return dateTimeに指定された日時に対応する LocalDateTime 形式のインスタンス
     */
    public static LocalDateTime parse(String dateTime, String format) {
    	DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
    	return LocalDateTime.parse(dateTime, formatter);
    }
    
    /**
     * 日付が指定した範囲内（含む）にあるかどうかを判定する
     * 
     * @param date 判定対象の日付
     * @param startDate 範囲の開始日付
     * @param endDate 範囲の終了日付
     * @return 範囲内ならtrue, 範囲外ならfalse
     */
    public static boolean between(LocalDateTime date, LocalDateTime startDate, LocalDateTime endDate) {
    	// Both ends are inclusive: a date equal to startDate or endDate returns true.
    	return !(startDate.isAfter(date) || endDate.isBefore(date));
    }
    
}
