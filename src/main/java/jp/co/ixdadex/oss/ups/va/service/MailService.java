/*
 * Emails notifications over SMTP to every user whose send-email flag is "1". There are two kinds:
 * a short event notice built from a named template, and a daily report. For the report, event log
 * entries inside a configured time window are written to a CSV, the CSV is zipped, and the zip is
 * attached unless it exceeds a size limit. Both public entry points run in the same order: collect
 * recipients, read SMTP settings, return false if no host is set, read the systemconfig bundle,
 * fill one MailDataset, then call send once per recipient with only toArray[0] changed. Failures
 * are logged and rethrown as VirtuAttendantException carrying a message code.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.dto.EventLogDto;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.UserInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.log.EventLogger;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service. The two MessageSource fields are injected, while logService is created
 * directly with new rather than by the container.
 */
@Service
public class MailService {

    LogService logService = new LogService();

    /**
     * Resolves subjects, the sent-mail event text and every error text, always with the JVM
     * default locale.
     */
    @Autowired
    protected MessageSource _messageSource;
    
    /**
     * Used only for the info message logged when sending is disabled.
     */
    @Autowired
    protected SimpleMessageSource messageSource;

    private static EventLogger eventLogger = EventLogger.getInstance(MailService.class);

    private static SystemLogger systemLogger = SystemLogger.getInstance(MailService.class);

    /**
     * Supplies both the user list and the SMTP settings that feed getSendMailTrueUserInfo and
     * getSystemInfo.
     */
    private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();

    /**
     * Loaded when the instance is created, so a missing systemconfig bundle fails construction
     * rather than a later call.
     */
    ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");

    /**
     * Each template name is both the value callers pass in and the file name appended to the
     * configured template directory.
     */
    public static final String MAIL_TEMP_START_STOP_PROCESS = "start_stop_process";
    public static final String MAIL_TEMP_STOP_STOP_PROCESS = "stop_stop_process";
    public static final String MAIL_TEMP_START_STARTUP = "start_startup";
    public static final String MAIL_TEMP_STOP_STARTUP = "stop_startup";
    public static final String MAIL_TEMP_DAILY_REPORT = "daily_report";
    public static final String MAIL_TEMP_DAILY_REPORT_SIZEOVER = "daily_report_sizeover";

    /**
     * Formatted with the mail subject as its single argument, and logged once per run rather than
     * once per recipient.
     */
    public static final String EVENTLOG_MAIL_MESSAGE = "BA203060";

    /**
     * send maps authentication failures, other messaging failures and anything else to these three
     * codes. The other methods use only ERROR_EXCEPTION.
     */
    private static final String ERROR_AUTHENTICATIONFAILED_EXCEPTION = "BA202001";
    private static final String ERROR_MESSAGING_EXCEPTION = "BA202002";
    private static final String ERROR_EXCEPTION = "BA202003";

    // メールの件名
    private static final String MAIL_SUBJECT_START_STOP_PROCESS = "mail.subject.start_stop_process";
    private static final String MAIL_SUBJECT_STOP_STOP_PROCESS = "mail.subject.stop_stop_process";
    private static final String MAIL_SUBJECT_START_STARTUP = "mail.subject.start_startup";
    private static final String MAIL_SUBJECT_STOP_STARTUP = "mail.subject.stop_startup";
    private static final String MAIL_SUBJECT_DAILY_REPORT = "mail.subject.daily_report";
    private static final String MAIL_SUBJECT_DAILY_REPORT_SIZEOVER = "mail.subject.daily_report_sizeover";

    /**
     * Keys read from the systemconfig bundle by getSystemConfig. Every one of them must be present
     * or that method throws.
     */
    private static final String SENDER_EMAIL_ADDRESS = "sender.email.address";
    private static final String DAILY_REPORT_START_DATE = "daily.report.start.date";
    private static final String DAILY_REPORT_START_TIME = "daily.report.start.time";
    private static final String DAILY_REPORT_TARGET_TIME = "daily.report.target.time";
    private static final String DAILY_REPORT_TARGET_STATUS = "daily.report.target.status";
    private static final String DAILY_REPORT_SORT = "daily.report.sort";
    private static final String DAILY_REPORT_MAX_SIZE = "daily.report.max.size";
    private static final String DAILY_REPORT_CSV_PATH = "daily.report.csv.path";
    private static final String DAILY_REPORT_ZIP_PATH = "daily.report.zip.path";
    private static final String MAIL_TEMPLATES_MAIL_PATH = "mail.templates.mail.path";
    private static final String MAIL_TEMPLATES_MANAGEALIVEMONITOR_PATH = "mail.templates.managealivemonitor.path";

    /**
     * Appended straight onto the configured directory strings, so those paths need a trailing
     * separator to place the files inside the directory.
     */
    private static final String CSV_NAME = "DailyReport.log";
    private static final String ZIP_NAME = "DailyReport.zip";

    /**
     * Used for writing the CSV and for encoding the subject and body text.
     */
    private static final String charset = "UTF-8";
    /**
     * Written as the Content-Transfer-Encoding header on every message.
     */
    private static final String encoding = "base64";

    /**
     * SMTP settings as strings, each defaulting to empty. smtpSmtps equal to "1" turns on
     * STARTTLS, and smtpNinsyoUmu equal to "1" turns on SMTP authentication in send.
     */
    public static class SystemInfoDataset {
        public String smtpIpHostName = "";
        public String smtpUserId = "";
        public String smtpPassword = "";
        public String smtpPort = "";
        public String smtpSmtps = "";
        public String smtpNinsyoUmu = "";
    }

    /**
     * Raw bundle values kept as strings. daily_report_target_time is later parsed as an int and
     * daily_report_max_size as a long, so non-numeric values throw NumberFormatException at that
     * point.
     */
    public static class SystemConfigDataset {
        public String sender_email_address = "";
        public String daily_report_start_date = "";
        public String daily_report_start_time = "";
        public String daily_report_target_time = "";
        public String daily_report_target_status = "";
        public String daily_report_sort = "";
        public String daily_report_max_size = "";
        public String daily_report_csv_path = "";
        public String daily_report_zip_path = "";
        public String mail_templates_mail_path = "";
        public String mail_templates_managealivemonitor_path = "";
    }

    /**
     * Everything send needs for one message. toArray has one slot that the callers overwrite per
     * recipient, the empty cc and bcc arrays add no recipients, and a null tmpFile means a
     * plain-text mail with no attachment.
     */
    public static class MailDataset {
        public String fromName = "";
        public String from = "";
        public String[] toArray = new String[1];
        public String[] ccArray = new String[0];
        public String[] bccArray = new String[0];
        public String ninsyoUmu = "";
        public String authUsername = "";
        public String authPassword = "";
        public String host = "";
        public String port = "";
        public boolean starttls = false;
        public String subject = "";
        public String content = "";
        public File tmpFile = null;
    }

    /**
     * 短期イベント通知メール送信
     * 
     * @param mailTempName テンプレート名
     * @return 結果
     * @throws Exception 例外
     */
    public boolean sendEventNotice(String mailTempName) throws Exception {
        // Takes the current method's name from an anonymous class's enclosing method, used only to
        // tag the start and end debug lines.
        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // ユーザ情報取得
        List<UserInfoEntity> sendMailTrueUserInfo = getSendMailTrueUserInfo();

        // メールサーバの設定取得
        SystemInfoDataset sid = getSystemInfo();

        // メール送信が可能か
        if (isDisabledSendMail(sid) == true) {
            // No SMTP host configured, so the caller gets false and nothing is sent or written to
            // the event log.
            systemLogger.info(messageSource.getMessage("BA202004"));
            return false;
        }

        // 文言・パス取得
        SystemConfigDataset scd = getSystemConfig();

        MailDataset mailDataset = new MailDataset();
        mailDataset.host = sid.smtpIpHostName;
        mailDataset.port = sid.smtpPort;
        // Only the exact string "1" enables STARTTLS; any other code sends without it.
        if (sid.smtpSmtps.equals("1")) {
            mailDataset.starttls = true;
        } else {
            mailDataset.starttls = false;
        }
        mailDataset.authUsername = sid.smtpUserId;
        mailDataset.authPassword = sid.smtpPassword;
        mailDataset.ninsyoUmu = sid.smtpNinsyoUmu;
        mailDataset.from = scd.sender_email_address;
        Path path = null;
        // The four known names each pick a subject key and a template file. Any other name leaves
        // path null, so Files.readString throws NullPointerException before any mail goes out.
        if (mailTempName.equals(MAIL_TEMP_START_STOP_PROCESS)) {
            mailDataset.subject = _messageSource.getMessage(MAIL_SUBJECT_START_STOP_PROCESS, new String[]{}, Locale.getDefault());
            path = Paths.get(scd.mail_templates_mail_path + MAIL_TEMP_START_STOP_PROCESS);
        } else if (mailTempName.equals(MAIL_TEMP_STOP_STOP_PROCESS)) {
            mailDataset.subject = _messageSource.getMessage(MAIL_SUBJECT_STOP_STOP_PROCESS, new String[]{}, Locale.getDefault());
            path = Paths.get(scd.mail_templates_mail_path + MAIL_TEMP_STOP_STOP_PROCESS);
        } else if (mailTempName.equals(MAIL_TEMP_START_STARTUP)) {
            mailDataset.subject = _messageSource.getMessage(MAIL_SUBJECT_START_STARTUP, new String[]{}, Locale.getDefault());
            path = Paths.get(scd.mail_templates_mail_path + MAIL_TEMP_START_STARTUP);
        } else if (mailTempName.equals(MAIL_TEMP_STOP_STARTUP)) {
            mailDataset.subject = _messageSource.getMessage(MAIL_SUBJECT_STOP_STARTUP, new String[]{}, Locale.getDefault());
            path = Paths.get(scd.mail_templates_mail_path + MAIL_TEMP_STOP_STARTUP);
        }
        // The template is read as UTF-8 and sent verbatim; this path does no placeholder
        // replacement.
        mailDataset.content = Files.readString(path);

        // メール送信
        for (UserInfoEntity userInfoEntity : sendMailTrueUserInfo) {
            mailDataset.toArray[0] = userInfoEntity.getMailAddress();
            send(mailDataset);
        }
        
        // メール送信イベントログ
        if (sendMailTrueUserInfo.size() > 0) {
            eventLogger.info(_messageSource.getMessage(EVENTLOG_MAIL_MESSAGE, new String[] {mailDataset.subject}, Locale.getDefault()));
        }
        
        systemLogger.debug(methodName, "end");
        // Also returns true when the recipient list is empty and nothing was sent.
        return true;
    }

    /**
     * 定期イベント通知メール送信
     * 
     * @return 結果
     * @throws Exception 例外
     */
    public boolean sendDailyReport() throws Exception {
        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");
        // Shared by every failure branch below. Each branch resolves the generic error text,
        // traces it with the cause and rethrows.
        String errorMessage = "";

        // ユーザ情報取得
        List<UserInfoEntity> sendMailTrueUserInfo = getSendMailTrueUserInfo();

        // メールサーバの設定取得
        SystemInfoDataset sid = getSystemInfo();

        // メール送信が可能か
        if (isDisabledSendMail(sid) == true) {
            systemLogger.info(messageSource.getMessage("BA202004"));
            return false;
        }

        // 文言・パス取得
        SystemConfigDataset scd = getSystemConfig();

        // ログから日時、ログレベルが対象の対象ログ抽出
        String startDate = "";
        // Builds the window as "yyyy/MM/dd HH:mm:ss" strings. For example, with start_time "09:00"
        // and target_time "24" on day D, the window runs from "D 09:00:00" to "D+1 09:00:00".
        String startDateTime = "";
        String endDateTime = "";
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        // Only the exact value "YESTERDAY" moves the start back one day; any other value starts
        // the window today.
        if (scd.daily_report_start_date.equals("YESTERDAY")) {
            cal.add(Calendar.DATE, -1);
        }
        startDate = sdf.format(cal.getTime());
        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // ":00" is appended for seconds, so start_time must be in HH:mm form or the parse on the
        // next line fails.
        startDateTime = startDate + " " + scd.daily_report_start_time + ":00";
        // Re-parsing resets the calendar to exactly the start instant before adding the window
        // length. Adding hours rolls over into following days as needed.
        cal.setTime(sdf.parse(startDateTime));
        cal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(scd.daily_report_target_time));
        endDateTime = sdf.format(cal.getTime());
        // 対象ステータス
        boolean[] status = new boolean[4];
        String targetStatusStr = "";
        if (scd.daily_report_target_status.equals("ALL")) {
            status[0] = true;
            status[1] = true;
            status[2] = true;
            status[3] = true;
            targetStatusStr = "全て";
        } else if (scd.daily_report_target_status.equals("INFO")) {
            status[0] = true;
            targetStatusStr = "情報";
        } else if (scd.daily_report_target_status.equals("WARN")) {
            status[1] = true;
            targetStatusStr = "警告";
        } else if (scd.daily_report_target_status.equals("ERROR")) {
            status[2] = true;
            targetStatusStr = "重大";
        }
        List<EventLogDto> eventLogList = new ArrayList<EventLogDto>();
        try {
            // Any failure while reading the log is reported with the generic error code, with no
            // partial result kept.
            eventLogList = logService.getEventLog(startDateTime, endDateTime, status);
        } catch (Exception e) {
            errorMessage = _messageSource.getMessage(ERROR_EXCEPTION, new String[] {}, Locale.getDefault());
            systemLogger.trace(ERROR_EXCEPTION, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_EXCEPTION);
        }
        // Sorted by getDateWithDecimal. A sort value other than ASC or DESC keeps the order
        // getEventLog returned.
        if (scd.daily_report_sort.equals("ASC")) {
            eventLogList.sort(Comparator.comparing(EventLogDto::getDateWithDecimal));
        } else if (scd.daily_report_sort.equals("DESC")) {
            eventLogList.sort(Comparator.comparing(EventLogDto::getDateWithDecimal).reversed());
        }

        // イベントログをカンマ区切りでCSVの1行とする
        // ファイル出力
        File dirCsv = new File(scd.daily_report_csv_path);
        File fileCsv = new File(scd.daily_report_csv_path + CSV_NAME);
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        PrintWriter printWriter = null;
        try {
            // Creates any missing parent directories; the boolean results of mkdirs and delete are
            // not checked.
            if (dirCsv.exists() == false) {
                dirCsv.mkdirs();
            }
            // 同名のファイルがある場合削除
            if (fileCsv.exists()) {
                fileCsv.delete();
            }
            fileOutputStream = new FileOutputStream(fileCsv);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, charset);
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            printWriter = new PrintWriter(bufferedWriter);
            // One line per entry: date, info, name and message joined by bare commas, without
            // quoting. An empty log list produces an empty file.
            for (EventLogDto dto : eventLogList) {
                printWriter.println(new StringBuilder(String.valueOf(dto.getDate())).append(",").
                                        append(dto.getInfo()).append(",").
                                        append(dto.getName()).append(",").
                                        append(dto.getMessage()).toString());
            }
        } catch (Exception e) {
            errorMessage = _messageSource.getMessage(ERROR_EXCEPTION, new String[] {}, Locale.getDefault());
            systemLogger.trace(ERROR_EXCEPTION, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_EXCEPTION);
        } finally {
            if (printWriter != null) {
                printWriter.close();
                printWriter = null;
            }
            if (bufferedWriter != null) {
                bufferedWriter.close();
                bufferedWriter = null;
            }
            if (outputStreamWriter != null) {
                outputStreamWriter.close();
                outputStreamWriter = null;
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
                fileOutputStream = null;
            }
        }

        // csvをzip圧縮
        ZipUtilService zipUtilService = new ZipUtilService();
        File dirZip = new File(scd.daily_report_zip_path);
        File fileZip = new File(scd.daily_report_zip_path + ZIP_NAME);
        // The archive holds just the one CSV written above.
        File[] files = {fileCsv};
        try {
            if (dirZip.exists() == false) {
                dirZip.mkdirs();
            }
            // zipがある場合削除
            if (fileZip.exists()) {
                fileZip.delete();
            }
            zipUtilService.createZip(scd.daily_report_zip_path + ZIP_NAME, files);
        } catch (Exception e) {
            errorMessage = _messageSource.getMessage(ERROR_EXCEPTION, new String[] {}, Locale.getDefault());
            systemLogger.trace(ERROR_EXCEPTION, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_EXCEPTION);
        }

        // メール文生成・送信
        MailDataset mailDataset = new MailDataset();
        mailDataset.host = sid.smtpIpHostName;
        mailDataset.port = sid.smtpPort;
        if (sid.smtpSmtps.equals("1")) {
            mailDataset.starttls = true;
        } else {
            mailDataset.starttls = false;
        }
        mailDataset.authUsername = sid.smtpUserId;
        mailDataset.authPassword = sid.smtpPassword;
        mailDataset.ninsyoUmu = sid.smtpNinsyoUmu;
        mailDataset.from = scd.sender_email_address;
        Path path = null;
        // ファイルサイズ超過時
        fileZip = new File(scd.daily_report_zip_path + ZIP_NAME);
        // daily_report_max_size is in mebibytes. For example, "10" gives 10 × 1024 × 1024 =
        // 10485760 bytes; a larger zip switches to the size-over subject and template and is not
        // attached.
        if (fileZip.length() > (Long.parseLong(scd.daily_report_max_size) * 1024 * 1024)) {
            mailDataset.subject = _messageSource.getMessage(MAIL_SUBJECT_DAILY_REPORT_SIZEOVER, new String[]{}, Locale.getDefault());
            path = Paths.get(scd.mail_templates_mail_path + MAIL_TEMP_DAILY_REPORT_SIZEOVER);
        } else {
            mailDataset.subject = _messageSource.getMessage(MAIL_SUBJECT_DAILY_REPORT, new String[]{}, Locale.getDefault());
            path = Paths.get(scd.mail_templates_mail_path + MAIL_TEMP_DAILY_REPORT);
            // The zip is attached only in the within-limit case, so tmpFile stays null on the
            // size-over path.
            mailDataset.tmpFile = fileZip;
        }
        mailDataset.content = Files.readString(path);
        // 文字列置換
        mailDataset.content = mailDataset.content.replace("{status}", targetStatusStr);
        mailDataset.content = mailDataset.content.replace("{start_date}", startDate);
        mailDataset.content = mailDataset.content.replace("{start_time}", scd.daily_report_start_time);
        mailDataset.content = mailDataset.content.replace("{target_time}", scd.daily_report_target_time + ":00");
        // メール送信
        for (UserInfoEntity userInfoEntity : sendMailTrueUserInfo) {
            mailDataset.toArray[0] = userInfoEntity.getMailAddress();
            send(mailDataset);
        }
        
        // メール送信イベントログ
        if (sendMailTrueUserInfo.size() > 0) {
            eventLogger.info(_messageSource.getMessage(EVENTLOG_MAIL_MESSAGE, new String[] {mailDataset.subject}, Locale.getDefault()));
        }
        
        systemLogger.debug(methodName, "end");
        return true;
    }

    /**
     * メール送信可否
     * 
     * @param sid メール設定
     * @return SMTPサーバ未設定の場合true
     */
    public boolean isDisabledSendMail(SystemInfoDataset sid) {
        // Blank covers null, empty and whitespace-only host values. The port and authentication
        // settings are not checked.
        if (StringUtils.isBlank(sid.smtpIpHostName)) {
            return true;
        }
        return false;
    }

    /**
     * ユーザ情報取得
     * メール送信フラグが1のユーザのメールアドレスを取得
     * @return ユーザ情報
     * @throws VirtuAttendantException
     */
    public List<UserInfoEntity> getSendMailTrueUserInfo() throws VirtuAttendantException {
        String errorMessage = "";
        List<UserInfoEntity> userInfo = new ArrayList<>();
        List<UserInfoEntity> sendMailTrueUserInfo = new ArrayList<>();
        try {
            // Any failure reading user data is wrapped with the generic error code.
            userInfo = csvUtilService.getUserInfo();
        } catch (Exception e) {
            errorMessage = _messageSource.getMessage(ERROR_EXCEPTION, new String[] {}, Locale.getDefault());
            systemLogger.trace(ERROR_EXCEPTION, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_EXCEPTION);
        }
        // Only users whose flag is exactly "1" are kept. New entities carry just the mail address,
        // and duplicate addresses are kept, so such an address is mailed once per entry.
        for (UserInfoEntity user : userInfo) {
            if (user.getSendEmailFlag().equals("1")) {
                UserInfoEntity userInfoEntity = new UserInfoEntity();
                userInfoEntity.setMailAddress(user.getMailAddress());
                sendMailTrueUserInfo.add(userInfoEntity);
            }
        }
        return sendMailTrueUserInfo;
    }

    /**
     * システム情報取得
     * @return システム情報
     * @throws VirtuAttendantException
     */
    public SystemInfoDataset getSystemInfo() throws VirtuAttendantException {
        String errorMessage = "";
        SystemInfoDataset sid = new SystemInfoDataset();
        try {
            // Copies the stored SMTP settings into the dataset, mapping the SMTP code to smtpSmtps
            // and the authentication code to smtpNinsyoUmu.
            SystemInfoEntity systemInfoEntity = csvUtilService.getSystemInfo();
            sid.smtpIpHostName = systemInfoEntity.getSmtp();
            // An empty stored user ID is not decrypted and stays as the default empty string.
            if (!StringUtils.isEmpty(systemInfoEntity.getSmtpUserId()))
                sid.smtpUserId = CipherService.decrypt(systemInfoEntity.getSmtpUserId());
            if (!StringUtils.isEmpty(systemInfoEntity.getSmtpUserId()))
                sid.smtpPassword = CipherService.decrypt(systemInfoEntity.getSmtpPassword());
            // The port is copied as text; it is handed to JavaMail as is and not checked here.
            sid.smtpPort = systemInfoEntity.getSmtpPort();
            sid.smtpSmtps = systemInfoEntity.getSmtpCode();
            sid.smtpNinsyoUmu = systemInfoEntity.getSmtpAuthenticationCode();
        } catch (Exception e) {
            errorMessage = _messageSource.getMessage(ERROR_EXCEPTION, new String[] {}, Locale.getDefault());
            systemLogger.trace(ERROR_EXCEPTION, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_EXCEPTION);
        }
        return sid;
    }

    /**
     * パス・文言取得
     * @return 設定
     * @throws VirtuAttendantException
     */
    public SystemConfigDataset getSystemConfig() throws VirtuAttendantException {
        String errorMessage = "";
        SystemConfigDataset scd = new SystemConfigDataset();
        // Every key is mandatory. A missing one throws MissingResourceException, which is wrapped
        // with the generic error code.
        try {
            scd.sender_email_address = resourceBundle.getString(SENDER_EMAIL_ADDRESS);
            scd.daily_report_start_date = resourceBundle.getString(DAILY_REPORT_START_DATE);
            scd.daily_report_start_time = resourceBundle.getString(DAILY_REPORT_START_TIME);
            scd.daily_report_target_time = resourceBundle.getString(DAILY_REPORT_TARGET_TIME);
            scd.daily_report_target_status = resourceBundle.getString(DAILY_REPORT_TARGET_STATUS);
            scd.daily_report_sort = resourceBundle.getString(DAILY_REPORT_SORT);
            scd.daily_report_max_size = resourceBundle.getString(DAILY_REPORT_MAX_SIZE);
            scd.daily_report_csv_path = resourceBundle.getString(DAILY_REPORT_CSV_PATH);
            scd.daily_report_zip_path = resourceBundle.getString(DAILY_REPORT_ZIP_PATH);
            scd.mail_templates_mail_path = resourceBundle.getString(MAIL_TEMPLATES_MAIL_PATH);
            scd.mail_templates_managealivemonitor_path = resourceBundle.getString(MAIL_TEMPLATES_MANAGEALIVEMONITOR_PATH);
        } catch (Exception e) {
            errorMessage = _messageSource.getMessage(ERROR_EXCEPTION, new String[] {}, Locale.getDefault());
            systemLogger.trace(ERROR_EXCEPTION, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_EXCEPTION);
        }
        return scd;
    }

    /**
     * メール送信
     * @param mailDataset
     * @return 送信成否
     */
    public boolean send(final MailDataset mailDataset) throws VirtuAttendantException {
        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");
    
        boolean result = false;
        String errorMessage = "";
    
        Properties props = new Properties();
        // A null host or port becomes an empty string, since Properties rejects null values.
        props.put("mail.smtp.host", Optional.ofNullable(mailDataset.host).orElse(""));
        props.put("mail.smtp.port", Optional.ofNullable(mailDataset.port).orElse(""));
        // Connection and socket read timeouts are both 10000 milliseconds.
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        props.put("mail.smtp.starttls.enable", String.valueOf(mailDataset.starttls));
        // Turns on JavaMail's protocol trace for every session built here.
        props.put("mail.debug", "true");
        Authenticator auth = null;
        // Authentication is enabled only for the exact value "1". The Authenticator returns the
        // dataset's username and password when the transport asks for credentials.
        if (mailDataset.ninsyoUmu.equals("1")) {
            props.put("mail.smtp.auth", "true");
            auth = new Authenticator() {
                       protected PasswordAuthentication getPasswordAuthentication() {
                           return new PasswordAuthentication(mailDataset.authUsername, mailDataset.authPassword);
                       }
                   };
        } else {
            props.put("mail.smtp.auth", "false");
        }
        // getInstance builds a new Session from these properties on every call, so settings from
        // one send do not carry over to the next.
        Session session = Session.getInstance(props, auth);
    
        try {
            MimeMessage message = new MimeMessage(session);
    
            // Fromを設定
            message.setFrom(new InternetAddress(mailDataset.from, mailDataset.fromName));
    
            // Toを設定
            for (String to : mailDataset.toArray) {
                // setRecipient replaces any earlier recipients of that type, so each loop leaves
                // only the array's last address. The callers put exactly one address in toArray.
                message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
            }
    
            // CCを設定
            for (String cc : mailDataset.ccArray) {
                message.setRecipient(Message.RecipientType.CC, new InternetAddress(cc));
            }
    
            // BCCを設定
            for (String bcc : mailDataset.bccArray) {
                message.setRecipient(Message.RecipientType.BCC, new InternetAddress(bcc));
            }
    
            // 送信日時を指定
            message.setSentDate(new Date());
    
            // 件名を設定
            message.setSubject(mailDataset.subject, charset);
    
            // メール本文を設定
            if (mailDataset.tmpFile == null) {
                // テキストのみ
                message.setText(mailDataset.content, charset);
            } else {
                // テキストと添付ファイル
                MimeBodyPart mbp1 = new MimeBodyPart();
                // With an attachment, the body becomes a multipart of the text part followed by
                // the file part.
                mbp1.setText(mailDataset.content, charset);
    
                MimeBodyPart mbp2 = new MimeBodyPart();
                FileDataSource fds = new FileDataSource(mailDataset.tmpFile);
                mbp2.setDataHandler(new DataHandler(fds));
                // encodeWord keeps a non-ASCII attachment name readable in the header; here the
                // name is the zip's file name.
                mbp2.setFileName(MimeUtility.encodeWord(fds.getName()));
    
                Multipart mp = new MimeMultipart();
                mp.addBodyPart(mbp1);
                mp.addBodyPart(mbp2);
                message.setContent(mp);
            }
    
            // エンコーディングを指定
            message.setHeader("Content-Transfer-Encoding", encoding);
    
            // メール送信
            Transport.send(message);
    
            result = true;
    
        } catch (AuthenticationFailedException e) {
            errorMessage = _messageSource.getMessage(ERROR_AUTHENTICATIONFAILED_EXCEPTION, new String[] {}, Locale.getDefault());
            systemLogger.trace(ERROR_AUTHENTICATIONFAILED_EXCEPTION, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_AUTHENTICATIONFAILED_EXCEPTION);
    
        } catch (MessagingException e) {
            errorMessage = _messageSource.getMessage(ERROR_MESSAGING_EXCEPTION, new String[] {}, Locale.getDefault());
            systemLogger.trace(ERROR_MESSAGING_EXCEPTION, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_MESSAGING_EXCEPTION);
    
        } catch (Exception e) {
            errorMessage = _messageSource.getMessage(ERROR_EXCEPTION, new String[] {}, Locale.getDefault());
            systemLogger.trace(ERROR_EXCEPTION, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_EXCEPTION);
        }
    
        systemLogger.debug(methodName, "end");
        // Every failure above throws, so this line is reached only after a successful send and
        // always returns true.
        return result;
    }

}
