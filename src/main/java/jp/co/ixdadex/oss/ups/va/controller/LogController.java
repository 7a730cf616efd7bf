/*
 * Serves the event log screen. GET /log resets the filter to all four levels over the last week up
 * to now, and POST /log/filter checks a submitted range and stores it. GET /log/filter reads the
 * stored filter back, refills both forms and queries LogService. POST /log/export checks its own
 * range, asks LogService to write an export file and streams that file back as a download. The
 * filter is kept through static FilterParamDto calls rather than in the model, so a POST must
 * store it before the redirected GET can show it. Errors travel as flash attributes on redirects.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletResponse;

import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.FilterParamDto;
import jp.co.ixdadex.oss.ups.va.form.FilterForm;
import jp.co.ixdadex.oss.ups.va.form.LogExportForm;
import jp.co.ixdadex.oss.ups.va.service.LogService;
import jp.co.ixdadex.oss.ups.va.util.DateUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * VirtuAttendant コントローラクラス。 ログイベント画面を表示する。
 *
 */
@Controller
public class LogController extends BaseController {
    @Autowired
    LogService logService;

    /**
     * Loaded from the systemconfig bundle on the classpath when the controller is created; if the
     * bundle is missing, getBundle throws MissingResourceException and the controller cannot be
     * built.
     */
    ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");

    /**
     * Key in systemconfig for the export directory. The file name returned by LogService is
     * appended directly to this value, so the configured path must end with a path separator.
     */
    public static final String EVENT_LOG_EXPORT_PATH = "event.log.export.path";

    /**
     * Message keys resolved through _messageSource with Locale.JAPAN. Each lookup passes a
     * one-element argument array whose only element is null.
     */
    private static final String MESSAGE_BEFOREONEMONTH_ERROR = "201201";
    private static final String MESSAGE_STARTEND_ERROR = "201202";
    private static final String MESSAGE_LOGGET_ERROR = "201204";
    private static final String MESSAGE_EXPORT_ERROR = "201205";
    private static final String MESSAGE_DIR_ERROR = "201206";

    public LogController() {
        super(LogController.class);
    }

    /**
     * ログイベント画面（/log)の表示を処理する。
     *
     * @param model
     * @param message
     * @param errorMessage
     * @return　ログイベント画面
     * @throws Exception
     */
    @GetMapping("/log")
    public String log(FilterForm filterForm, LogExportForm logExportForm, Model model,
            @ModelAttribute("message") String message,
            @ModelAttribute("errorMessage") String errorMessage)
            throws Exception {
        // メソッド名を取得
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();

        // メソッド開始ログ
        systemLogger.debug(methodName, "start");

        // Index order shared by every status array in this class: 0 info, 1 warning, 2 critical
        // (danger on the form), 3 unknown. logSecond and filter read and write the levels in the
        // same order.
        boolean[] status = new boolean[4];
        String startDateTime = null;
        String endDateTime = null;
        // Resets the stored filter to all levels and empty dates. A later GET /log/filter without
        // a new POST then shows the same default view of the last week up to now.
        FilterParamDto.setCritical(true);
        FilterParamDto.setInfo(true);
        FilterParamDto.setUnknown(true);
        FilterParamDto.setWarning(true);
        FilterParamDto.setEndDateTime("");
        FilterParamDto.setStartDateTime("");
        status[0] = true;
        status[1] = true;
        status[2] = true;
        status[3] = true;

        // システム基準の過去1週間前の日付を取得
        startDateTime = DateUtils.getSystemDateTimeMinusOneWeek();

        // システム時刻の日付を取得
        endDateTime = DateUtils.getSystemDateTime();

        // A failure in LogService is caught here, so the page still renders instead of propagating
        // the exception.
        try {
            // イベントログ情報リストの取得
            model.addAttribute("eventLogList",
                    logService.getEventLog(startDateTime, endDateTime, status));
        }
        catch (Exception e) {
            // The empty list keeps eventLogList present in the model. The fetch error then
            // replaces any error message that arrived as a flash attribute.
            model.addAttribute("eventLogList", new ArrayList());

            errorMessage = _messageSource.getMessage(MESSAGE_LOGGET_ERROR, new String[1], Locale.JAPAN);
        }

        // Passes on the flash values added by filter or logExport before their redirect, so their
        // messages appear on this page.
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);

        this.setModelCommonInfo(model);

        // メソッド終了ログ
        systemLogger.debug(methodName, "end");

        return "log";
    }

    /**
     * 保持しているフィルタ条件でログイベント画面を表示する。
     *
     * @param model
     * @param message
     * @param errorMessage
     * @return　ログイベント画面
     * @throws Exception
     */
    @GetMapping("/log/filter")
    public String logSecond(FilterForm filterForm, LogExportForm logExportForm, Model model,
            @ModelAttribute("message") String message,
            @ModelAttribute("errorMessage") String errorMessage) throws Exception {

        // The anonymous Object subclass exposes getEnclosingMethod, and its name tags the start
        // and end debug lines.
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();

        // メソッド開始ログ
        systemLogger.debug(methodName, "start");

        boolean[] status = new boolean[4];
        String startDateTime = null;
        String endDateTime = null;

        // Reads back the filter that filter stored or that log reset, in the same index order as
        // log's status array.
        status[0] = FilterParamDto.isInfo();
        status[1] = FilterParamDto.isWarning();
        status[2] = FilterParamDto.isCritical();
        status[3] = FilterParamDto.isUnknown();
        startDateTime = FilterParamDto.getStartDateTime();
        endDateTime = FilterParamDto.getEndDateTime();

        // An empty stored end means up to now. The query uses the current system time, and the end
        // fields of both forms are left unset.
        if (StringUtils.isEmpty(endDateTime)) {
            // システム時刻の日付を取得
            endDateTime = DateUtils.getSystemDateTime();
        }
        else {

            // Turns the stored text back into the form's format. For example, yyyy/MM/dd HH:mm:00
            // becomes yyyy-MM-ddTHH:mm by swapping the separators and keeping the first 16
            // characters. The stored value must therefore be at least 16 characters long, which
            // values written by filter are.
            logExportForm.setLogEndDateTime(endDateTime.replace("/", "-")
                    .replace(" ", "T").substring(0, 16));

            // The same range goes into both forms, so an export started from this page begins with
            // the range being viewed.
            filterForm.setFilterEndDateTime(endDateTime.replace("/", "-")
                    .replace(" ", "T").substring(0, 16));

        }

        // An empty stored start falls back to one week before now, matching log's default.
        if (StringUtils.isEmpty(startDateTime)) {
            // システム基準の過去1週間前の日付を取得
            startDateTime = DateUtils.getSystemDateTimeMinusOneWeek();
        }
        else {

            logExportForm.setLogStartDateTime(startDateTime.replace("/", "-")
                    .replace(" ", "T").substring(0, 16));

            filterForm.setFilterStartDateTime(startDateTime.replace("/", "-")
                    .replace(" ", "T").substring(0, 16));
        }

        // The form's danger flag carries the critical level held at index 2.
        filterForm.setInfo(status[0]);
        filterForm.setWarning(status[1]);
        filterForm.setDanger(status[2]);
        filterForm.setUnknown(status[3]);

        try {
            // イベントログ情報リストの取得
            model.addAttribute("eventLogList",
                    logService.getEventLog(startDateTime, endDateTime, status));
        }
        catch (Exception e) {
            // Same fallback as log: an empty list plus the fetch error, so the page still renders.
            model.addAttribute("eventLogList", new ArrayList());

            errorMessage = _messageSource.getMessage(MESSAGE_LOGGET_ERROR, new String[1], Locale.JAPAN);
        }

        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);

        this.setModelCommonInfo(model);

        // メソッド終了ログ
        systemLogger.debug(methodName, "end");

        return "log";
    }

    /**
     * フィルタ条件を検証・保持し、ログイベント画面へリダイレクトする。
     *
     * @param filterForm
     * @param redirectAttributes
     * @return ログイベント画面
     */
    @PostMapping("/log/filter")
    public String filter(FilterForm filterForm, LogExportForm logExportForm,
            RedirectAttributes redirectAttributes) {

        // メソッド名を取得
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();

        // メソッド開始ログ
        systemLogger.debug(methodName, "start");

        String startDateTime = null;
        String endDateTime = null;
        String errorMessage = null;

        // Converts the form text yyyy-MM-ddTHH:mm into yyyy/MM/dd HH:mm:00, the format DateUtils
        // and FilterParamDto use. Seconds are always 00 because the form gives only minutes. The
        // start field must be present, since a null value would throw here.
        startDateTime = filterForm.getFilterStartDateTime().replace("-", "/")
                .replace("T", " ") + ":00";

        // A blank end is checked against the current time and clears the stored end (see below),
        // so later views keep following the current time.
        if (StringUtils.isEmpty(filterForm.getFilterEndDateTime())) {
            // システム時刻の日付を取得
            endDateTime = DateUtils.getSystemDateTime();
        }
        else {
            endDateTime = filterForm.getFilterEndDateTime().replace("-", "/")
                    .replace("T", " ") + ":00";
        }

        // The checks run in order and only the first failure is reported: first a start later than
        // the end, then a start that fails DateUtils.isAfterMinusOneMonth. On either failure the
        // stored filter is left unchanged, so the redirected page shows the previous range
        // together with the error.
        if (DateUtils.isAfter(startDateTime, endDateTime)) {

            errorMessage = _messageSource.getMessage(MESSAGE_STARTEND_ERROR, new String[1], Locale.JAPAN);

            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

        }
        else if (!DateUtils.isAfterMinusOneMonth(startDateTime)) {

            errorMessage = _messageSource.getMessage(MESSAGE_BEFOREONEMONTH_ERROR, new String[1], Locale.JAPAN);

            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
        }
        else {

            // Only a range that passes both checks is stored. The form's danger flag is stored as
            // the critical level.
            FilterParamDto.setInfo(filterForm.isInfo());
            FilterParamDto.setWarning(filterForm.isWarning());
            FilterParamDto.setCritical(filterForm.isDanger());
            FilterParamDto.setUnknown(filterForm.isUnknown());
            FilterParamDto.setStartDateTime(startDateTime);

            // The end is stored only when the user entered one. An empty end clears the stored
            // end, so it means "now".
            if (!StringUtils.isEmpty(filterForm.getFilterEndDateTime())) {
                FilterParamDto.setEndDateTime(endDateTime);
            }
            else {
                FilterParamDto.setEndDateTime("");
            }

        }

        // メソッド終了ログ
        systemLogger.debug(methodName, "end");

        // Redirects in every case, so the GET handler rebuilds the page from the stored filter and
        // a browser refresh does not resubmit the POST.
        return "redirect:/log/filter";
    }

    /**
     * ログをエクスポートする
     *
     * @param filterForm
     * @param redirectAttributes
     * @return エラー時はログイベント画面、成功時はnull
     */
    @PostMapping("/log/export")
    public String logExport(FilterForm filterForm, LogExportForm logExportForm,
            RedirectAttributes redirectAttributes, HttpServletResponse response) {

        String logExportFileName = null;
        String eventLogExportPath = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        String errorMessage = null;
        String startDateTime = null;
        String endDateTime = null;

        File exportdir = null;

        // メソッド名を取得
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();

        // メソッド開始ログ
        systemLogger.debug(methodName, "start");

        eventLogExportPath = resourceBundle.getString(EVENT_LOG_EXPORT_PATH);

        exportdir = new File(eventLogExportPath);

        // Creates the export directory on first use. If it is neither present nor creatable, the
        // user is sent back to the log page with the directory error.
        if (!exportdir.isDirectory()) {
            if (!exportdir.mkdirs()) {

                errorMessage = _messageSource.getMessage(MESSAGE_DIR_ERROR, new String[1], Locale.JAPAN);

                redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

                // メソッド終了ログ
                systemLogger.debug(methodName, "end");

                return "redirect:/log/filter";
            }
        }

        // A blank end exports up to the current time. logEndDateTime must not be null, or this
        // equals call throws.
        if (logExportForm.getLogEndDateTime().equals(StringUtils.EMPTY)) {
            // システム時刻の日付を取得
            endDateTime = DateUtils.getSystemDateTime();
        }
        else {
            endDateTime = logExportForm.getLogEndDateTime().replace("-", "/")
                    .replace("T", " ") + ":00";
        }

        // Converted the same way as filter's start, then checked with the same two rules in the
        // same order. Each rule returns its own error through a redirect.
        startDateTime = logExportForm.getLogStartDateTime().replace("-", "/")
                .replace("T", " ") + ":00";

        if (DateUtils.isAfter(startDateTime, endDateTime)) {

            errorMessage = _messageSource.getMessage(MESSAGE_STARTEND_ERROR, new String[1], Locale.JAPAN);

            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            // メソッド終了ログ
            systemLogger.debug(methodName, "end");

            return "redirect:/log/filter";
        }

        if (!DateUtils.isAfterMinusOneMonth(startDateTime)) {

            errorMessage = _messageSource.getMessage(MESSAGE_BEFOREONEMONTH_ERROR, new String[1], Locale.JAPAN);

            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            // メソッド終了ログ
            systemLogger.debug(methodName, "end");

            return "redirect:/log/filter";
        }

        // The status text is handed to LogService as received, unlike the boolean array the screen
        // queries use.
        String statusStr = logExportForm.getStatus();

        try {
            // LogService writes the export and returns the file name, which is then opened under
            // the configured directory. Any exception ends with the export error and a redirect,
            // so no download starts.
            logExportFileName = logService.logExport(startDateTime, endDateTime,
                    statusStr);
        }
        catch (Exception e) {

            errorMessage = _messageSource.getMessage(MESSAGE_EXPORT_ERROR, new String[1], Locale.JAPAN);

            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            // メソッド終了ログ
            systemLogger.debug(methodName, "end");

            return "redirect:/log/filter";
        }

        try {

            // The whole file is read into memory first, so Content-Length can be set to its exact
            // size before the body is written.
            inputStream = new FileInputStream(eventLogExportPath
                    + logExportFileName);

            outputStream = response.getOutputStream();

            byte[] fileByteArray = IOUtils.toByteArray(inputStream);

            // Headers are set before the write, because once the body is flushed the response is
            // committed and headers can no longer change.
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "attachment; filename="
                    + logExportFileName);
            response.setContentLength(fileByteArray.length);
            outputStream.write(fileByteArray);
            outputStream.flush();

        }
        catch (IOException e) {
            // A read or write failure is only traced. The method still returns null, and no error
            // message is added for the user.
            systemLogger.trace(e.getMessage());
        }
        finally {
            // outputStreamクローズ
            if (outputStream != null) {
                try {
                    // Each stream is closed in its own try block, so a failure closing one does
                    // not skip closing the other.
                    outputStream.close();
                }
                catch (IOException e) {
                    systemLogger.trace(e.getMessage());
                }
                outputStream = null;
            }
            // inputStreamクローズ
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    systemLogger.trace(e.getMessage());
                }
                inputStream = null;
            }
        }

        // メソッド終了ログ
        systemLogger.debug(methodName, "end");

        // Returning null tells Spring MVC that the response was written directly, so no view is
        // rendered.
        return null;
    }
}
