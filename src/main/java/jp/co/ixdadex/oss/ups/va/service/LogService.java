/*
 * Reads the operation event log for a date range, one file per day, and either returns the
 * matching entries sorted oldest first or writes them to a new export file sorted newest first.
 * For each day from the start date through the end date, the current day is read from the live log
 * path and earlier days from a rolling file whose name convert builds from the date. Each line is
 * split into timestamp, level, name and message. A line is kept only if its message ends with a
 * full-width space and statusFilter accepts its level, and it is then trimmed to the requested
 * time window. Before writing an export, logExport deletes export files from earlier days. All
 * paths come from the systemconfig resource bundle, which is read once per instance.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import jp.co.ixdadex.oss.ups.va.dto.EventLogDto;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.util.DateUtils;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * イベントログ
 */
@Service
public class LogService {
    // key値
    /** 運転ログファイル */
    public static final String EVENT_LOG_PATH            = "event.log.path";
    /** 運転ログローリングファイル基準 */
    public static final String EVENT_LOG_ROLLING_PATH    = "event.log.rolling.path";
    /** 運転ログエクスポートディレクトリ */
    public static final String EVENT_LOG_EXPORT_PATH     = "event.log.export.path";
    /** エクスポート時の接頭辞 */
    public static final String CSV_EXPORT_NAME           = "export_log_";
    /** エクスポート時接尾辞 */
    public static final String CSV_FORMAT                = "yyyyMMddHHmmss";
    /** 運転ログ接尾辞 */
    public static final String SUFFIX                    = ".log";
    /** 文字コード 運転ログ出力操作用 */
    public static final String CHARSET_UTF8              = "UTF-8";
    /** 日付関連の共通 時分秒抜き */
    public static final String DIF_FORMAT                = "yyyyMMdd";
    /** 未定義ステータス略称 */
    public static final String ERROR_NAME                = "エラー";
    /** 運転ログ接尾辞(画面) */
    public static final String LOG_SUFFIX                = ".log";

    /**
     * ログレベル列挙
     */
    public static enum LogLevel {
        /**
         * statusFilter compares each value's text with the level column of a log line, and the
         * declaration order matches the index of the flag it checks in the boolean array: INFO 0,
         * WARN 1, ERROR 2, UNKNOWN 3.
         */
        INFO("INFO"),
        WARN("WARN"),
        ERROR("ERROR"),
        UNKNOWN("UNKNOWN");

        /**
         * The outer class reads this field directly as LogLevel.X.name, and it is the exact,
         * case-sensitive text a log line must carry.
         */
        private String name;

        LogLevel(String name) {
            this.name = name;
        }
    }

    /**
     * ログレベル列挙(画面)
     */
    public static enum GuiLogLevel {
        /**
         * These lower-case texts are the status values logExport accepts from the screen; each one
         * turns on exactly one of the four filter flags, and any other text turns on all four.
         */
        INFO("info"),
        WARNING("warning"),
        CRITICAL("critical"),
        UNKNOWN("unknown");

        private String name;

        GuiLogLevel(String name) {
            this.name = name;
        }
    }

    /**
     * Loaded when the service is created, and every path lookup below reads from it; a key missing
     * from the bundle makes getString throw a MissingResourceException.
     */
    ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");

    /**
     * Markers passed with the method name to the debug log when getEventLog and logExport start
     * and finish.
     */
    private static final String LOG_START = "start";
    private static final String LOG_END = "end";
    /**
     * Shared by all instances; the messages of caught exceptions go to its trace level before the
     * exceptions are rethrown or swallowed.
     */
    private static SystemLogger systemLogger = SystemLogger
            .getInstance(LogService.class);

    /**
     * 運転ログ情報の提供
     * @param dateS
     *          開始日付
     * @param dateE
     *          修了日付
     * @param status
     *          ステータス
     * @return 運転ログ一覧
     * @throws Exception
     */
    public List<EventLogDto> getEventLog(String dateS, String dateE, boolean[] status) throws Exception {
        // Walks day by day from dateS through dateE, reading one file per day, so the cost grows
        // with the number of days. status must list the flags in the order INFO, WARN, ERROR,
        // UNKNOWN, because statusFilter may index it up to 3. A failure while reading a file is
        // traced and rethrown after the reader is closed.
        BufferedReader reader = null;
        String line = null;
        Path path = null;
        String eventLog = null;
        // The anonymous subclass exists only so that getEnclosingMethod can report this method's
        // name for the start and end debug lines.
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);
        // ローリングファイルを検索
        List<EventLogDto> logList = new ArrayList<EventLogDto>();
        // システム設定ファイルより運転ログファイルパスを取得
        eventLog = resourceBundle.getString(EVENT_LOG_PATH);
        // fileDate is the day being read; it starts at dateS and moves forward one day at the
        // bottom of the loop.
        String fileDate  = dateS;
        // The loop runs while the current day equals or is not after the end day, and the break
        // below stops it once the end day has been read. If dateS is after dateE as DateUtils
        // judges, no day is read and the list stays empty.
        while (DateUtils.dateEquals(fileDate, dateE) || !DateUtils.isAfter(fileDate, dateE)) {
            // 当日の場合は運転ログファイルを参照
            if (DateUtils.isToday(fileDate)) {
                // Today's entries are still in the live log file, not yet in a rolling file.
                path = Paths.get(eventLog);
            // 当日以外の場合は運転ログローリングファイルを参照
            } else {
                // convert takes the text before the first space, removes its slashes and places it
                // between the rolling base path and .log, so a fileDate of yyyy/MM/dd HH:mm:ss
                // maps to the base path followed by yyyyMMdd.log. A day with no such file is
                // skipped by the exists check without error.
                path = Paths.get(this.convert(fileDate));
            }
            if (Files.exists(path)) {
                try {
                    reader = Files.newBufferedReader(path, StandardCharsets.UTF_8);
                    while ((line = reader.readLine()) != null) {
                        EventLogDto dto = new EventLogDto();
                        // The limit of 4 keeps any commas inside the message in the fourth field;
                        // lines that yield fewer than four fields are ignored.
                        String[] result = line.split(",", 4);
                        if (result.length == 4) {
                            // A line is kept only if its message ends with a full-width space and
                            // its level is enabled in status; a level outside the four known texts
                            // is always rejected.
                            if (result[3].endsWith("　")
                                    && statusFilter(result[1], status)) {
                                // The timestamp is cut at its first dot. The part before the dot
                                // is used for range checks and the date field, while the full
                                // text, fraction included, goes to dateWithDecimal for sorting.
                                String[] dateEventMsg = result[0].split(Pattern.quote("."));
                                // The checks that follow apply the time window day by day. When
                                // start and end fall on the same day, both bounds are tested
                                // against each entry. On a multi-day range, the first day tests
                                // only the start bound, the last day only the end bound, and every
                                // entry of a day in between is kept.
                                String eventMsgDateType = dateEventMsg[0];
                                // 日付が同日の場合
                                if (DateUtils.dateEquals(dateS, dateE)) {
                                    // 日付が開始と修了の範囲内の場合
                                    if (DateUtils.isAfter(eventMsgDateType, dateS) && DateUtils.isAfter(dateE, eventMsgDateType)) {
                                        // CSVファイルのデータを読み込み
                                        dto.setDate(eventMsgDateType);
                                        dto.setDateWithDecimal(result[0]);
                                        dto.setInfo(result[1]);
                                        dto.setName(result[2]);
                                        dto.setMessage(result[3]);
                                        // リストに追加
                                        logList.add(dto);
                                    }
                                // 日付が異なる場合
                                } else {
                                    // 対象日が開始日の場合
                                    if (DateUtils.dateEquals(fileDate, dateS)) {
                                        // 日付が開始日時より後の場合
                                        if (DateUtils.isAfter(eventMsgDateType, dateS)) {
                                            // CSVファイルのデータを読み込み
                                            dto.setDate(eventMsgDateType);
                                            dto.setDateWithDecimal(result[0]);
                                            dto.setInfo(result[1]);
                                            dto.setName(result[2]);
                                            dto.setMessage(result[3]);
                                            // リストに追加
                                            logList.add(dto);
                                        }
                                    // 対象日が修了日の場合
                                    } else if (DateUtils.dateEquals(fileDate, dateE)) {
                                        // 日付が修了日時より前の場合
                                        if (DateUtils.isAfter(dateE, eventMsgDateType)) {
                                            // CSVファイルのデータを読み込み
                                            dto.setDate(eventMsgDateType);
                                            dto.setDateWithDecimal(result[0]);
                                            dto.setInfo(result[1]);
                                            dto.setName(result[2]);
                                            dto.setMessage(result[3]);
                                            // リストに追加
                                            logList.add(dto);
                                        }
                                    } else {
                                        // CSVファイルのデータを読み込み
                                        dto.setDate(eventMsgDateType);
                                        dto.setDateWithDecimal(result[0]);
                                        dto.setInfo(result[1]);
                                        dto.setName(result[2]);
                                        dto.setMessage(result[3]);
                                        // リストに追加
                                        logList.add(dto);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // The same exception is rethrown after tracing, so entries already collected
                    // are discarded and the caller sees the original failure; the finally block
                    // still closes the file.
                    systemLogger.trace(e.getMessage());
                    throw e;
                } finally {
                 // ファイルを閉じる
                    if (reader != null) {
                        try {
                            // A failure while closing is only traced, so it does not replace the
                            // result or an exception from the read.
                            reader.close();
                        } catch (IOException e) {
                            systemLogger.trace(e.getMessage());
                        }
                        // Reset so that the next day's iteration starts without a reference to an
                        // already closed reader.
                        reader = null;
                    }
                }
            }
            // 対象日付が終了日付の場合
            if (DateUtils.dateEquals(fileDate, dateE)) {
                // The end day has just been read, so the loop stops before fileDate moves past it.
                break;
            }
            // The next value is handed to convert and the DateUtils comparisons again, so it must
            // keep its date as the text before the first space.
            fileDate = DateUtils.getDateTimePlusOneDay(fileDate);
        }

        // Sorting compares the full timestamp text as strings, which gives oldest first as long as
        // all timestamps share one fixed-width layout.
        logList.sort(Comparator.comparing(EventLogDto::getDateWithDecimal));

        systemLogger.debug(methodName, LOG_END);

        return logList;
    }

    //ローリングファイル検索
    private String convert(String logFile) {
        // 「yyyy/MM/dd HH:mm:ss」 スペースで分割
        String[] date = logFile.split(" ", 0);

        // ベースのフォルダパスを取得
        String eventLogRolling = resourceBundle.getString(EVENT_LOG_ROLLING_PATH);
        // ベースのフォルダパスにローリングファイルを追加
        return new StringBuilder(eventLogRolling).append(date[0].replace("/", "")).append(SUFFIX).toString();
    }

    /**
     * ステータスフィルター
     *
     * @param statusStr
     *          ステータス文字列
     * @param status
     *          絞り込み状態
     * @return 処理結果（true：ステータスと絞り込み状態が一致、false：ステータスと絞り込み状態が不一致）
     */
    public boolean statusFilter(String statusStr, boolean[] status) {
        // 情報
        if (statusStr.equals(LogLevel.INFO.name)) {
            // Each known level checks only its own flag, so an INFO line reads status[0] alone,
            // and index 3 is read only for UNKNOWN.
            if (status[0] == true) {
                return true;
            }
        }
        // 警告
        if (statusStr.equals(LogLevel.WARN.name)) {
            if (status[1] == true) {
                return true;
            }
        }
        // エラー
        if (statusStr.equals(LogLevel.ERROR.name)) {
            if (status[2] == true) {
                return true;
            }
        }
        // 未定義
        if (statusStr.equals(LogLevel.UNKNOWN.name)) {
            if (status[3] == true) {
                return true;
            }
        }
        // Reached when the level matches no known text or its flag is off. For WARN with flags
        // {true, false, true, true}, index 1 is false, no other text matches, and false is
        // returned.
        return false;
    }

    /**
     *運転ログエクスポート
     * @throws IOException
     */
    public String logExport(String dateS, String dateE, String status) throws IOException {
        // Unlike getEventLog, this takes a single screen level text, writes the result to a file
        // instead of returning the entries, and wraps any read failure in an IOException.
        BufferedReader reader = null;
        String line = null;
        String eventLog = null;
        Path path = null;
        PrintWriter writer = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        String exportPath = null;
        String nowDay = null;
        String strF = null;
        String strFName = null;
        String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        // エクスポートディレクトリの取得
        try {
            // Clearing old exports is best effort: any failure here, including a missing bundle
            // key, is only traced and the export continues.
            exportPath = resourceBundle.getString(EVENT_LOG_EXPORT_PATH);
            // エクスポートファイル削除
            this.deleteExportFile(exportPath);
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
        }

        // The flags follow statusFilter's index order INFO, WARN, ERROR, UNKNOWN; for example,
        // warning gives {false, true, false, false}, so only WARN lines pass.
        boolean[] filter = new boolean[4];

        // status must not be null because equals is called on it; an empty or unrecognised text
        // falls to the last branch.
        if(status.equals(GuiLogLevel.INFO.name)) {
            filter[0] = true;
            filter[1] = false;
            filter[2] = false;
            filter[3] = false;
        } else if(status.equals(GuiLogLevel.WARNING.name)) {
            filter[0] = false;
            filter[1] = true;
            filter[2] = false;
            filter[3] = false;
        } else if(status.equals(GuiLogLevel.CRITICAL.name)) {
            filter[0] = false;
            filter[1] = false;
            filter[2] = true;
            filter[3] = false;
        } else if(status.equals(GuiLogLevel.UNKNOWN.name)) {
            filter[0] = false;
            filter[1] = false;
            filter[2] = false;
            filter[3] = true;

        } else {
            // Fallback for any text that matches none of the four screen names; every level
            // passes.
            filter[0] = true;
            filter[1] = true;
            filter[2] = true;
            filter[3] = true;
        }

        // ローリングファイルを検索
        List<EventLogDto> logList = new ArrayList<EventLogDto>();
        // システム設定ファイルより運転ログファイルパスを取得
        eventLog = resourceBundle.getString(EVENT_LOG_PATH);
        String fileDate = dateS;
        // The day walk and line filtering below repeat getEventLog step for step, using the flags
        // built above, so a change to the reading rules must be made in both methods.
        while (DateUtils.dateEquals(fileDate, dateE) || !DateUtils.isAfter(fileDate, dateE)) {
            // 当日の場合は運転ログファイルを参照
            if (DateUtils.isToday(fileDate)) {
                path = Paths.get(eventLog);
            // 当日以外の場合は運転ログローリングファイルを参照
            } else {
                path = Paths.get(this.convert(fileDate));
            }
            if (Files.exists(path)) {
                try {
                    reader = Files.newBufferedReader(path, StandardCharsets.UTF_8);
                    while ((line = reader.readLine()) != null) {
                        EventLogDto dto = new EventLogDto();
                        String[] result = line.split(",", 4);
                        if (result.length == 4) {
                            // Because the flags were built from a single screen level, at most one
                            // level passes unless the fallback enabled all four.
                            if (result[3].endsWith("　") && this.statusFilter(result[1], filter)) {
                                String[] dateEventMsg = result[0].split(Pattern.quote("."));
                                String eventMsgDateType = dateEventMsg[0];
                                // 日付が同日の場合
                                if (DateUtils.dateEquals(dateS, dateE)) {
                                    // 日付が開始と修了の範囲内の場合
                                    if (DateUtils.isAfter(eventMsgDateType, dateS) && DateUtils.isAfter(dateE, eventMsgDateType)) {
                                        // CSVファイルのデータを読み込み
                                        dto.setDate(eventMsgDateType);
                                        dto.setDateWithDecimal(result[0]);
                                        dto.setInfo(result[1]);
                                        dto.setName(result[2]);
                                        dto.setMessage(result[3]);
                                        // リストに追加
                                        logList.add(dto);
                                    }
                                // 日付が異なる場合
                                } else {
                                    // 対象日が開始日の場合
                                    if (DateUtils.dateEquals(fileDate, dateS)) {
                                        // 日付が開始日時より後の場合
                                        if (DateUtils.isAfter(eventMsgDateType, dateS)) {
                                            // CSVファイルのデータを読み込み
                                            dto.setDate(eventMsgDateType);
                                            dto.setDateWithDecimal(result[0]);
                                            dto.setInfo(result[1]);
                                            dto.setName(result[2]);
                                            dto.setMessage(result[3]);
                                            // リストに追加
                                            logList.add(dto);
                                        }
                                    // 対象日が修了日の場合
                                    } else if (DateUtils.dateEquals(fileDate, dateE)) {
                                        // 日付が修了日時より前の場合
                                        if (DateUtils.isAfter(dateE, eventMsgDateType)) {
                                            // CSVファイルのデータを読み込み
                                            dto.setDate(eventMsgDateType);
                                            dto.setDateWithDecimal(result[0]);
                                            dto.setInfo(result[1]);
                                            dto.setName(result[2]);
                                            dto.setMessage(result[3]);
                                            // リストに追加
                                            logList.add(dto);
                                        }
                                    } else {
                                        // CSVファイルのデータを読み込み
                                        dto.setDate(eventMsgDateType);
                                        dto.setDateWithDecimal(result[0]);
                                        dto.setInfo(result[1]);
                                        dto.setName(result[2]);
                                        dto.setMessage(result[3]);
                                        // リストに追加
                                        logList.add(dto);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    systemLogger.trace(e.getMessage());
                    // Read failures are wrapped in an IOException to fit this method's throws
                    // clause, and the original stays as the cause.
                    throw new IOException(e);
                } finally {
                 // ファイルを閉じる
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            systemLogger.trace(e.getMessage());
                        }
                        reader = null;
                    }
                }
            }
            // 対象日付が終了日付の場合
            if (DateUtils.dateEquals(fileDate, dateE)) {
                break;
            }
            fileDate = DateUtils.getDateTimePlusOneDay(fileDate);
        }

        // 降順で並べ替え
        logList.sort(Comparator.comparing(EventLogDto::getDateWithDecimal).reversed());

        // ファイル名用(yyyyMMddHHmmss固定)
        nowDay = DateUtils.getSystemDateTime(CSV_FORMAT);
        // The name is export_log_, then the current time as yyyyMMddHHmmss, then .log. This is the
        // three-part underscore layout isDeleteFile looks for, so an export run on a later day
        // removes this file.
        strFName = new StringBuilder(CSV_EXPORT_NAME).append(nowDay).append(SUFFIX).toString();
        // The directory and name are joined by plain concatenation, so the configured export path
        // must end with a path separator.
        strF = exportPath + strFName;

        try {
            // csvファイルをエクスポート
            fos = new FileOutputStream(strF);
            // The export is written as UTF-8, the same charset used to read the logs.
            osw = new OutputStreamWriter(fos, CHARSET_UTF8);
            bw = new BufferedWriter(osw);
            writer = new PrintWriter(bw);

            for (EventLogDto dto : logList) {
                // Only the timestamp without its fraction is written, so the value used for
                // sorting is not in the file. Fields are joined by commas without quoting and the
                // message may contain commas, so a reader must split each line with a limit of
                // four fields.
                writer.print(dto.getDate());
                writer.print(",");
                writer.print(dto.getInfo());
                writer.print(",");
                writer.print(dto.getName());
                writer.print(",");
                writer.print(dto.getMessage());
                // println ends each record with the platform line separator.
                writer.println();
            }
        } catch (IOException e) {
            systemLogger.trace(e.getMessage());
            // A write failure is traced and rethrown; the finally block still closes the writer
            // chain.
            throw e;
        } finally {
            if (writer != null) {
                // Closing the PrintWriter also closes the writers and stream it wraps, so the
                // later close calls act on objects that are already closed and have no further
                // effect.
                writer.close();
                writer = null;
            }
            if (bw != null) {
                bw.close();
                bw = null;
            }
            if (osw != null) {
                osw.close();
                osw = null;
            }
            if (fos != null) {
                fos.close();
                fos = null;
            }
        }
         systemLogger.debug(methodName, LOG_END);
         // Only the file name is returned, not the full path, so the caller must know the export
         // directory to reach the file.
         return strFName;
    }

    /**
     * ログエクスポートファイル削除
     * @param dirPath
     *          エクスポートファイルパス
     * @throws Exception
     */
    private void deleteExportFile(String dirPath) throws Exception {
        // Every regular file directly inside the directory whose name isDeleteFile accepts is
        // removed; subdirectories are not entered.
        File exportPath = new File(dirPath);
        File[] files = exportPath.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, and in that
        // case nothing is deleted.
        if(files != null) {
            for(File file : files) {

                if(file.isFile() && isDeleteFile(file.getName())) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                        throw e;
                    }
                    systemLogger.debug(new StringBuilder("delete file : ").append(file.getName()).toString());
                }
            }
        }
    }

    /**
     * エクスポートファイル削除判定
     * エクスポートディレクトリ中の前日以前に実施したエクスポートファイルを削除
     * @param fileName
     *          エクスポートファイル名
     * @return 処理結果（true：削除対象、false：削除対象外）
     */
    private boolean isDeleteFile(String fileName) {
        String target = fileName;
        // Today's date as yyyyMMdd, compared as text with the date embedded in the file name.
        String today = DateUtils.getSystemDateTime(DIF_FORMAT);
        String[] files = null;
        // A null or empty name is never marked for deletion.
        if(StringUtils.isEmpty(fileName)) {
            return false;
        }
        // 「_」で一旦分割
        files = fileName.split("_");
        // export_log_yyyyMMddHHmmss.log
        if(files.length == 3) {
            // For export_log_yyyyMMddHHmmss.log, the third part begins with yyyyMMdd, and those 8
            // characters are taken. Both strings are fixed-width digits, so text order equals date
            // order.
            target = files[2].substring(0, 8);
            // 当日と同日以降
            if(target.compareTo(today) >= 0) {
                // Exports dated today or later are kept, so a file written earlier on the same day
                // survives the next export.
                return false;
            } else {
                // A name whose date part sorts before today's, such as one from yesterday, is
                // deleted.
                return true;
            }
        }
        // Names that do not split into exactly three underscore-separated parts return false here
        // and stay in place.
        return false;
    }
}
