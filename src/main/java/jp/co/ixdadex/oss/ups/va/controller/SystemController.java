package jp.co.ixdadex.oss.ups.va.controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Principal;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.AccountDto;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.form.SystemForm;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import jp.co.ixdadex.oss.ups.va.service.LogService;
import jp.co.ixdadex.oss.ups.va.service.LoginUserService;
import jp.co.ixdadex.oss.ups.va.service.NwCardUtilsService;
import jp.co.ixdadex.oss.ups.va.service.OsConfigService;
import jp.co.ixdadex.oss.ups.va.service.SettingsExportService;
import jp.co.ixdadex.oss.ups.va.service.SettingsImportService;
import jp.co.ixdadex.oss.ups.va.service.SystemService;
import jp.co.ixdadex.oss.ups.va.service.VirtualSoftOsMiddlewareUpdateService;
import jp.co.ixdadex.oss.ups.va.service.WebConfigService;
import jp.co.ixdadex.oss.ups.va.thread.ShellExecuteThread;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * 概要<br>
 * 「システム」-「環境設定」画面に対する操作を受け付けるController<br>
 *
 */
@Controller
public class SystemController extends BaseController {

    /** セッションインスタンス. */
    @Autowired
    HttpSession session;

    /** ログサービス. */
    @Autowired
    LogService logService;

    /** 設定値を参照するためのResourceBundle */
    ResourceBundle resourceBundle = ResourceBundle.getBundle(SYSTEMCONFIG);

    /** OS設定サービス. */
    @Autowired
    OsConfigService osConfigService;

    /**
     * Runs the uploaded update package given its file name and returns a message code; a null or
     * empty code is treated as success.
     */
    @Autowired
    private VirtualSoftOsMiddlewareUpdateService virtualSoftOsMiddlewareUpdateService;

    /**
     * Builds the settings export archive as a File; its failures arrive as
     * VirtuAttendantException, whose message is shown to the user as is.
     */
    @Autowired
    private SettingsExportService settingsExportService;

    /**
     * Applies an uploaded settings file; failures with a known cause arrive as
     * VirtuAttendantException carrying a message code.
     */
    @Autowired
    private SettingsImportService settingsImportService;

    /**
     * Switches the HTTP-to-HTTPS redirect and the port state for the connection setting, returning
     * a message code that is empty on success.
     */
    @Autowired
    private WebConfigService webConfigService;

    /**
     * Called only from the branch where both the IP and the DNS flags are automatic, after the new
     * flags have been stored.
     */
    @Autowired
    private NwCardUtilsService nwCardUtilsService;

    /**
     * Writes the export archive into the HTTP response.
     */
    @Autowired
    private SystemService systemService;

    /** システム・セッション項目 */
    private final String SESSION_SYSTEM = "system";

    /** エラーメッセージ表示用システム設定値変数. */
    private static final String SYSTEMCONFIG = "systemconfig";

    /** 設定ファイルパス項目 */
    private static final String SHELL_PATH = "shell.path";

    /**
     * パッケージ格納パス<br>
     */
    public static final String UPDATE_PATH = "update.path";

    /**
     * 著作権情報
     */
    public static final String COPYRIGHT = "virtuAttendant.copyright";

    /**
     * 出力パス
     */
    public static final String EXPORT_PATH = "export.path";

    /**
     * 読み込みパス
     */
    public static final String IMPORT_PATH = "import.path";

    /**
     * ライセンスファイル
     */
    public static final String LICENSE_FILE_PATH = "license.file.path";

    /**
     * CSVファイル格納パス設定
     */
    public static final String CSV_PATH = "csv.path";

    /**
     * 処理内容<br>
     */
    private final String EVENTLOG_PROCESS_IMPORT = "インポート実行";

    /**
     * Process name placed into the event log entry after a successful export.
     */
    private final String EVENTLOG_PROCESS_EXPORT = "エクスポート実行";

    /**
     * Process name used both in the event log error entry and in the message shown when network
     * configuration throws.
     */
    private final String EVENTLOG_PROCESS_IPADDRESS_NETWORK = "ネットワークアドレス設定";

    /**
     * Process name for the event log entry written after every NTP attempt, whether it succeeded
     * or failed.
     */
    private final String EVENTLOG_PROCESS_NTP = "NTPサーバー設定";

    /**
     * Process name for the event log entry written after the SMTP settings are saved.
     */
    private final String EVENTLOG_PROCESS_SMTP = "SMTP設定";

    /**
     * メッセージコード<br>
     */
    private final String IMPORT_NORMAL = "201406";

    /**
     * Message code resolved after a network change succeeds, in any of the four flag combinations.
     */
    private final String NETWORK_ADDRESS_NORMAL = "201410";

    /**
     * Message code flashed when ntpConfig returns an empty error code.
     */
    private final String NTP_NORMAL = "201411";

    /**
     * Message code flashed after the SMTP settings are written.
     */
    private final String SMTP_NORMAL = "201412";

    /**
     * Message code shown when network configuration throws; it is formatted with the process name
     * as its only argument.
     */
    private final String SYSTEM_CONFIG_ABNORMAL = "201417";

    /**
     * Message code shown when the update directory is missing and cannot be created.
     */
    private final String UPDATE_DIR_ABNORMAL = "201418";

    /**
     * Message code shown when saving or applying the update package throws.
     */
    private final String UPDATE_ABNORMAL = "201419";

    /**
     * Message code shown when the uploaded file name does not start with the configured archive
     * prefix or contains a path separator.
     */
    private final String UPDATE_FILE_NAME_ABNORMAL = "201420";

    /**
     * Message code flashed by every action handler when checkAuthorityUser returns true for the
     * login user.
     */
    private final String MESSAGE_AUTHORITY_ERROR = "200001";

    /**
     * Message code flashed when SharedInfo.isRunning is true; its single argument is the text of
     * the current stop/start status.
     */
    private final String MESSAGE_RUNNING_ERROR = "200003";

    /**
     * Event log message code written with a process name after NTP, SMTP, export and import.
     */
    private final String EVENTLOG_LOGOUT_MESSAGE = "BA203011";

    /**
     * Event log message code written when network configuration throws, with the process name and
     * the exception message as its two arguments.
     */
    private final String EVENTLOG_ERROR_MESSAGE = "BA203061";

    /**
     * リダイレクトフラグ
     */
    private static final String REDIRECT_FLG_ON = "1";
    /**
     * Passed to httpHttpsRedirect for every connection code other than "1"; REDIRECT_FLG_ON is
     * passed for "1".
     */
    private static final String REDIRECT_FLG_OFF = "0";

    /**
     * コンストラクタ.
     * ログ用のロガーを親クラスに設定する.
     */
    public SystemController() {
        super(SystemController.class);
    }

    /**
     * 「環境設定」画面初期表示
     * 
     * @param model Model情報
     * @return 返す先名
     */
    @GetMapping({ "/system" })
    public String system(Model model, @ModelAttribute("message") String message,
            @ModelAttribute("errorMessage") String errorMessage) throws Exception {

        // The empty anonymous subclass reports its enclosing method, which gives the current
        // handler's name for the start and end debug lines; every handler below repeats this
        // idiom.
        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // Holds a form left by an earlier POST handler, or null when none was stored in this
        // session.
        SystemForm systemForm = (SystemForm) session.getAttribute(SESSION_SYSTEM);
        try {

            // The stored form is kept only if it exists and an error message is present; in
            // every other case a fresh form is built and filled from the CSV. errorMessage is
            // dereferenced directly, so it may not be null here.
            if (StringUtils.isEmpty(systemForm) || errorMessage.isEmpty()) {
                // StringUtils.isEmpty on an Object is true only for null or an empty String, so
                // for a SystemForm it tests for null; a session form is therefore dropped when no
                // error message was flashed, and after a successful save the page shows the stored
                // values.
                systemForm = new SystemForm();
            }
            // The stored system info supplies every field the form does not already hold; if
            // reading it throws, the catch below still renders the page with the form as built so
            // far.
            SystemInfoEntity systemInfoEntity = csvUtilService.getSystemInfo();

            // Read up front so the connection code can be filled further down only when the form
            // has none.
            String connectionSetCode = systemInfoEntity.getConnectionSetCode();

            // Octet fields are filled only while the form has no IP flag, which is the case for a
            // fresh form; a redisplayed form keeps the octets the user typed.
            if (systemForm.getIpAutoFlag() == null || systemForm.getIpAutoFlag().isEmpty()) {
                // Flag "2" is the manual case, the only one with stored octets to show; with flag
                // "1" the octet fields stay empty.
                if (systemInfoEntity.getIpAutoFlag().equals("2")) {
                    // 手動の場合
                    String localHostName = systemInfoEntity.getLocalHostName();
                    String gateWay = systemInfoEntity.getGateway();
                    String netMask = systemInfoEntity.getNetmask();
                    // Each stored value is split on literal dots and its four fields are set only
                    // when exactly four parts result; for example an empty stored gateway splits
                    // into one empty part, so the gateway fields stay unset while the address and
                    // mask are still filled.
                    String localHostNameStr[] = localHostName.split("\\.");
                    String netMaskStr[] = netMask.split("\\.");
                    String gateWayStr[] = gateWay.split("\\.");
                    if (localHostNameStr.length == 4) {
                        systemForm.setLocalHostName1(localHostNameStr[0]);
                        systemForm.setLocalHostName2(localHostNameStr[1]);
                        systemForm.setLocalHostName3(localHostNameStr[2]);
                        systemForm.setLocalHostName4(localHostNameStr[3]);
                    }
                    if (netMaskStr.length == 4) {
                        systemForm.setNetMask1(netMaskStr[0]);
                        systemForm.setNetMask2(netMaskStr[1]);
                        systemForm.setNetMask3(netMaskStr[2]);
                        systemForm.setNetMask4(netMaskStr[3]);
                    }
                    if (gateWayStr.length == 4) {
                        systemForm.setGateWay1(gateWayStr[0]);
                        systemForm.setGateWay2(gateWayStr[1]);
                        systemForm.setGateWay3(gateWayStr[2]);
                        systemForm.setGateWay4(gateWayStr[3]);
                    }
                }
                // DNS octets are loaded independently of the IP flag, so a manual DNS with an
                // automatic IP still fills the DNS fields.
                if (systemInfoEntity.getDnsAutoFlag().equals("2")) {
                    // 手動の場合
                    String dns1 = systemInfoEntity.getDns1();
                    String dns2 = systemInfoEntity.getDns2();
                    // Same four-part rule as for the address fields: an empty second DNS server
                    // yields one part and leaves the second DNS fields blank.
                    String dns1Str[] = dns1.split("\\.");
                    String dns2Str[] = dns2.split("\\.");
                    if (dns1Str.length == 4) {
                        systemForm.setDns11(dns1Str[0]);
                        systemForm.setDns12(dns1Str[1]);
                        systemForm.setDns13(dns1Str[2]);
                        systemForm.setDns14(dns1Str[3]);
                    }
                    if (dns2Str.length == 4) {
                        systemForm.setDns21(dns2Str[0]);
                        systemForm.setDns22(dns2Str[1]);
                        systemForm.setDns23(dns2Str[2]);
                        systemForm.setDns24(dns2Str[3]);
                    }
                }
            }

            String copyright = resourceBundle.getString(COPYRIGHT);

            // バージョン情報
            systemForm.setSoftwareVersion(systemInfoEntity.getSoftwareVersion());

            // The connection code keeps the value of a redisplayed form and falls back to the
            // stored one only when it is null or empty, while the version above is overwritten
            // every time.
            if (systemForm.getConnectionSetCode() == null || systemForm.getConnectionSetCode().isEmpty()) {
                systemForm.setConnectionSetCode(connectionSetCode);
            }

            // Both flags are copied together and only when the IP flag is empty, so a redisplayed
            // form keeps the user's DNS flag too; this must stay after the octet block above,
            // which relies on the IP flag still being empty.
            if (systemForm.getIpAutoFlag() == null || systemForm.getIpAutoFlag().isEmpty()) {
                systemForm.setIpAutoFlag(systemInfoEntity.getIpAutoFlag());
                systemForm.setDnsAutoFlag(systemInfoEntity.getDnsAutoFlag());
            }

            // NTP設定
            if (systemForm.getNtp1() == null || systemForm.getNtp1().isEmpty()) {
                // Both NTP servers are replaced together, keyed on the first one only; a form
                // whose first server is empty receives both stored values even if its second
                // server was typed.
                systemForm.setNtp1(systemInfoEntity.getNtp1());
                systemForm.setNtp2(systemInfoEntity.getNtp2());
            }

            // メール設定
            if (systemForm.getSmtp() == null || systemForm.getSmtp().isEmpty()) {
                // All SMTP fields are taken from storage together when the server name on the form
                // is empty.
                systemForm.setSmtp(systemInfoEntity.getSmtp());
                systemForm.setSmtpAuthenticationCode(systemInfoEntity.getSmtpAuthenticationCode());
                systemForm.setSmtpCode(systemInfoEntity.getSmtpCode());
                // Stored credentials are the encrypted text written by smtpConfigSave; they are
                // decrypted only when non-empty, and an empty stored value sets the form field to
                // null.
                if (!StringUtils.isEmpty(systemInfoEntity.getSmtpUserId())) {
                    systemForm.setSmtpUserId(CipherService.decrypt(systemInfoEntity.getSmtpUserId()));
                } else {
                    systemForm.setSmtpUserId(null);
                }
                if (!StringUtils.isEmpty(systemInfoEntity.getSmtpPassword())) {
                    // Same rule for the password: decrypted when present, null otherwise.
                    systemForm.setSmtpPassword(CipherService.decrypt(systemInfoEntity.getSmtpPassword()));
                } else {
                    systemForm.setSmtpPassword(null);
                }
                systemForm.setSmtpPort(systemInfoEntity.getSmtpPort());
            }

            systemForm.setCopyright(copyright);
        } catch (Exception e) {
            // ログ出力のみ行い、処理を継続する
            systemLogger.trace(e.getMessage());
        }

        // The form and both flash messages are exposed to the view even when loading failed inside
        // the try.
        model.addAttribute("systemForm", systemForm);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);

        setModelCommonInfo(model);

        systemLogger.debug(methodName, "end");
        return "system/system";
    }

    /**
     * 「ネットワークアドレス設定」ボタン押下
     * 
     * @param model Model情報
     * @return 遷移先名
     */
    @PostMapping({ "/system/networkaddress" })
    public String networkAddressConfigSave(SystemForm systemForm, Model model,
            java.security.Principal principal, RedirectAttributes redirectAttributes) throws Exception {

        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        String message = null;
        String errorMessage = null;
        String errorMessageNo1 = "";
        String errorMessageNo2 = "";

        // ログインユーザーの取得
        Authentication auth = (Authentication) principal;
        // The principal must be an Authentication whose principal object is an AccountDto; any
        // other type fails these casts before any check runs.
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        String loginUser = userDetails.getUsername();

        // 入力情報をセッションに保存(再表示用)
        session.removeAttribute(SESSION_SYSTEM);
        // The form is stored before the checks so that every redirect back to /system, including
        // those from the authority and running checks, redisplays the submitted values.
        session.setAttribute(SESSION_SYSTEM, systemForm);

        // 権限チェック
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            // A true result from checkAuthorityUser rejects the request; new String[1] passes a
            // single null argument to the message.
            errorMessage = this._messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }

        // 動作実行中チェック
        if (SharedInfo.isRunning()) {
            // Network changes are refused while another operation is running; the message names
            // the current stop/start status.
            errorMessage = this._messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[] { SharedInfo.getStopStartStatus().getText() }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }

        // Flags are "1" for automatic and "2" for manual, and the four ifs below cover the four
        // combinations, so at most one runs. A null flag throws inside the try and ends in the
        // generic network error; any other value matches no branch and the request goes straight
        // to logout with nothing changed.
        String ipAutoFlag = systemForm.getIpAutoFlag();
        String dnsAutoFlag = systemForm.getDnsAutoFlag();

        try {
            // 両方とも自動取得の場合
            if (ipAutoFlag.equals("1") && dnsAutoFlag.equals("1")) {
                // IPスクリプティング呼び出し
                errorMessageNo1 = osConfigService.ipDhcpConfig("", "", "", ipAutoFlag);

                // DNS is configured only after the IP step returns an empty code; a failing IP
                // step redirects with its own code resolved as the message and leaves DNS
                // untouched.
                if (errorMessageNo1.equals("")) {
                    // DNS設定呼び出し
                    errorMessageNo2 = osConfigService.dnsConfig(dnsAutoFlag, "", "");
                } else {
                    // "/system"にリダイレクトしてエラーメッセージを表示させる。
                    errorMessage = this._messageSource.getMessage(errorMessageNo1, new String[1], Locale.JAPAN);
                    redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
                    systemLogger.debug(methodName, "end");
                    return "redirect:/system";
                }

                // The stored info is updated only after both OS steps succeed, so a failure in
                // either step leaves the stored flags unchanged.
                if (errorMessageNo2.equals("")) {
                    // csvに保存する
                    SystemInfoEntity systemInfoEntity = csvUtilService.getSystemInfo();
                    // Only the two flags change; the manual address, mask, gateway and DNS values
                    // already in the record are kept.
                    systemInfoEntity.setIpAutoFlag(ipAutoFlag);
                    systemInfoEntity.setDnsAutoFlag(dnsAutoFlag);
                    csvUtilService.updateSystemInfo(systemInfoEntity);

                    // IPが変更された場合の再登録処理
                    nwCardUtilsService.registerNwCardTrapSetting();

                    message = this._messageSource.getMessage(NETWORK_ADDRESS_NORMAL, new String[1], Locale.JAPAN);
                } else {
                    // "/system"にリダイレクトしてエラーメッセージを表示させる。
                    errorMessage = this._messageSource.getMessage(errorMessageNo2, new String[1], Locale.JAPAN);
                    redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
                    systemLogger.debug(methodName, "end");
                    return "redirect:/system";
                }

            }

            // IP、DNS共に両方とも手動の場合
            if (ipAutoFlag.equals("2") && dnsAutoFlag.equals("2")) {
                // 入力されたIPアドレスのオクテットをすべてつなげる
                String localHostName1 = systemForm.getLocalHostName1();
                String localHostName2 = systemForm.getLocalHostName2();
                String localHostName3 = systemForm.getLocalHostName3();
                String localHostName4 = systemForm.getLocalHostName4();
                // Octets are joined with dots exactly as typed and handed to ipDhcpConfig, whose
                // returned code reports any rejection; four empty octets give "...".
                String localHostName = localHostName1 + "." + localHostName2 + "." + localHostName3 + "." + localHostName4;

                // 入力されたマスクのオクテットをすべてつなげる
                String netMask1 = systemForm.getNetMask1();
                String netMask2 = systemForm.getNetMask2();
                String netMask3 = systemForm.getNetMask3();
                String netMask4 = systemForm.getNetMask4();
                String netMask = netMask1 + "." + netMask2 + "." + netMask3 + "." + netMask4;

                // 入力されたゲートウェイのオクテットをすべてつなげる
                // 入力されたゲートウェイのオクテットが「...」の場合、ゲートウェイは空欄と判断する
                String gateWay1 = systemForm.getGateWay1();
                String gateWay2 = systemForm.getGateWay2();
                String gateWay3 = systemForm.getGateWay3();
                String gateWay4 = systemForm.getGateWay4();
                String gateWay = gateWay1 + "." + gateWay2 + "." + gateWay3 + "." + gateWay4;
                // Only four empty gateway octets join to exactly "...", which becomes an empty
                // gateway; a partly filled entry, such as three empty octets and one filled, keeps
                // its dots and is passed on as is.
                if (gateWay.equals("...")) {
                    gateWay = "";
                }

                // 入力されたDNSのオクテットをすべてつなげる
                // 入力されたDNS1のオクテットが「...」の場合、DNS1は空欄と判断する
                String dns11 = systemForm.getDns11();
                String dns12 = systemForm.getDns12();
                String dns13 = systemForm.getDns13();
                String dns14 = systemForm.getDns14();
                String dns1 = dns11 + "." + dns12 + "." + dns13 + "." + dns14;
                // The same empty-entry rule lets each DNS server be left blank independently of
                // the other.
                if (dns1.equals("...")) {
                    dns1 = "";
                }

                // 入力されたDNSのオクテットをすべてつなげる
                // 入力されたDNS2のオクテットが「...」の場合、DNS2は空欄と判断する
                String dns21 = systemForm.getDns21();
                String dns22 = systemForm.getDns22();
                String dns23 = systemForm.getDns23();
                String dns24 = systemForm.getDns24();
                String dns2 = dns21 + "." + dns22 + "." + dns23 + "." + dns24;
                if (dns2.equals("...")) {
                    dns2 = "";
                }

                // IPスクリプティング呼び出し
                errorMessageNo1 = osConfigService.ipDhcpConfig(localHostName, netMask, gateWay, ipAutoFlag);

                // Same order as the automatic branch: DNS is configured only after the IP step
                // succeeds, and a failure in either step returns before the record is touched.
                if (errorMessageNo1.equals("")) {
                    // DNS設定呼び出し
                    errorMessageNo2 = osConfigService.dnsConfig(dnsAutoFlag, dns1, dns2);
                } else {
                    // "/system"にリダイレクトしてエラーメッセージを表示させる。
                    errorMessage = this._messageSource.getMessage(errorMessageNo1, new String[1], Locale.JAPAN);
                    redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
                    systemLogger.debug(methodName, "end");
                    return "redirect:/system";
                }

                // All manual values and both flags are written together, only after both steps
                // succeed; this branch does not call registerNwCardTrapSetting.
                if (errorMessageNo2.equals("")) {
                    // csvに保存する
                    SystemInfoEntity systemInfoEntity = csvUtilService.getSystemInfo();
                    systemInfoEntity.setLocalHostName(localHostName);
                    systemInfoEntity.setGateway(gateWay);
                    systemInfoEntity.setNetmask(netMask);
                    systemInfoEntity.setDns1(dns1);
                    systemInfoEntity.setDns2(dns2);
                    systemInfoEntity.setIpAutoFlag(ipAutoFlag);
                    systemInfoEntity.setDnsAutoFlag(dnsAutoFlag);
                    csvUtilService.updateSystemInfo(systemInfoEntity);

                    message = this._messageSource.getMessage(NETWORK_ADDRESS_NORMAL, new String[1], Locale.JAPAN);
                } else {
                    // "/system"にリダイレクトしてエラーメッセージを表示させる。
                    errorMessage = this._messageSource.getMessage(errorMessageNo2, new String[1], Locale.JAPAN);
                    redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
                    systemLogger.debug(methodName, "end");
                    return "redirect:/system";
                }
            }

            // IPアドレスが手動でDNSアドレスが自動の場合
            if (ipAutoFlag.equals("2") && dnsAutoFlag.equals("1")) {
                // 入力されたIPアドレスのオクテットをすべてつなげる
                String localHostName1 = systemForm.getLocalHostName1();
                String localHostName2 = systemForm.getLocalHostName2();
                String localHostName3 = systemForm.getLocalHostName3();
                String localHostName4 = systemForm.getLocalHostName4();
                // Joined as in the manual/manual branch; the DNS fields on the form are not read
                // because DNS stays automatic.
                String localHostName = localHostName1 + "." + localHostName2 + "." + localHostName3 + "." + localHostName4;

                // 入力されたマスクのオクテットをすべてつなげる
                String netMask1 = systemForm.getNetMask1();
                String netMask2 = systemForm.getNetMask2();
                String netMask3 = systemForm.getNetMask3();
                String netMask4 = systemForm.getNetMask4();
                String netMask = netMask1 + "." + netMask2 + "." + netMask3 + "." + netMask4;

                // 入力されたゲートウェイのオクテットをすべてつなげる
                // 入力されたゲートウェイのオクテットが「...」の場合、ゲートウェイは空欄と判断する
                String gateWay1 = systemForm.getGateWay1();
                String gateWay2 = systemForm.getGateWay2();
                String gateWay3 = systemForm.getGateWay3();
                String gateWay4 = systemForm.getGateWay4();
                String gateWay = gateWay1 + "." + gateWay2 + "." + gateWay3 + "." + gateWay4;
                if (gateWay.equals("...")) {
                    gateWay = "";
                }

                // IPスクリプティング呼び出し
                errorMessageNo1 = osConfigService.ipDhcpConfig(localHostName, netMask, gateWay, ipAutoFlag);

                // dnsConfig receives empty servers because DNS is automatic in this combination.
                if (errorMessageNo1.equals("")) {
                    // DNS設定呼び出し
                    errorMessageNo2 = osConfigService.dnsConfig(dnsAutoFlag, "", "");
                } else {
                    // "/system"にリダイレクトしてエラーメッセージを表示させる。
                    errorMessage = this._messageSource.getMessage(errorMessageNo1, new String[1], Locale.JAPAN);
                    redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
                    systemLogger.debug(methodName, "end");
                    return "redirect:/system";
                }

                // The stored DNS servers are left as they were; only the address, mask, gateway
                // and both flags are written.
                if (errorMessageNo2.equals("")) {
                    // csvに保存する
                    SystemInfoEntity systemInfoEntity = csvUtilService.getSystemInfo();
                    systemInfoEntity.setLocalHostName(localHostName);
                    systemInfoEntity.setGateway(gateWay);
                    systemInfoEntity.setNetmask(netMask);
                    systemInfoEntity.setIpAutoFlag(ipAutoFlag);
                    systemInfoEntity.setDnsAutoFlag(dnsAutoFlag);
                    csvUtilService.updateSystemInfo(systemInfoEntity);
                    message = this._messageSource.getMessage(NETWORK_ADDRESS_NORMAL, new String[1], Locale.JAPAN);
                } else {
                    // "/system"にリダイレクトしてエラーメッセージを表示させる。
                    errorMessage = this._messageSource.getMessage(errorMessageNo2, new String[1], Locale.JAPAN);
                    redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
                    systemLogger.debug(methodName, "end");
                    return "redirect:/system";
                }
            }

            // IPアドレスが自動で、DNSアドレスが手動の場合
            if (ipAutoFlag.equals("1") && dnsAutoFlag.equals("2")) {
                // 入力されたDNSのオクテットをすべてつなげる
                // 入力されたDNS1のオクテットが「...」の場合、DNS1は空欄と判断する
                String dns11 = systemForm.getDns11();
                String dns12 = systemForm.getDns12();
                String dns13 = systemForm.getDns13();
                String dns14 = systemForm.getDns14();
                // Only the DNS entries are joined; the IP octets on the form are ignored because
                // the address is obtained automatically.
                String dns1 = dns11 + "." + dns12 + "." + dns13 + "." + dns14;
                if (dns1.equals("...")) {
                    dns1 = "";
                }

                // 入力されたDNSのオクテットをすべてつなげる
                // 入力されたDNS2のオクテットが「...」の場合、DNS2は空欄と判断する
                String dns21 = systemForm.getDns21();
                String dns22 = systemForm.getDns22();
                String dns23 = systemForm.getDns23();
                String dns24 = systemForm.getDns24();
                String dns2 = dns21 + "." + dns22 + "." + dns23 + "." + dns24;
                if (dns2.equals("...")) {
                    dns2 = "";
                }

                // IPスクリプティング呼び出し
                errorMessageNo1 = osConfigService.ipDhcpConfig("", "", "", ipAutoFlag);

                if (errorMessageNo1.equals("")) {
                    // DNS設定呼び出し
                    errorMessageNo2 = osConfigService.dnsConfig(dnsAutoFlag, dns1, dns2);
                } else {
                    // "/system"にリダイレクトしてエラーメッセージを表示させる。
                    errorMessage = this._messageSource.getMessage(errorMessageNo1, new String[1], Locale.JAPAN);
                    redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
                    systemLogger.debug(methodName, "end");
                    return "redirect:/system";
                }

                // The stored address, mask and gateway stay untouched; only the DNS servers and
                // both flags are written.
                if (errorMessageNo2.equals("")) {
                    // csvに保存する
                    SystemInfoEntity systemInfoEntity = csvUtilService.getSystemInfo();
                    systemInfoEntity.setDns1(dns1);
                    systemInfoEntity.setDns2(dns2);
                    systemInfoEntity.setIpAutoFlag(ipAutoFlag);
                    systemInfoEntity.setDnsAutoFlag(dnsAutoFlag);
                    csvUtilService.updateSystemInfo(systemInfoEntity);
                    message = this._messageSource.getMessage(NETWORK_ADDRESS_NORMAL, new String[1], Locale.JAPAN);

                } else {
                    // "/system"にリダイレクトしてエラーメッセージを表示させる。
                    errorMessage = this._messageSource.getMessage(errorMessageNo2, new String[1], Locale.JAPAN);
                    redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
                    systemLogger.debug(methodName, "end");
                    return "redirect:/system";
                }
            }
        } catch (Exception e) {
            // エラーが発生した場合
            systemLogger.trace(e.getMessage());
            // Any exception from the OS calls, the CSV read or write, or a null flag ends here: it
            // goes to the event log with the exception message, and the user sees a generic
            // message naming the network setting process.
            eventLogger.error(this._messageSource.getMessage(EVENTLOG_ERROR_MESSAGE,
                    new String[] { EVENTLOG_PROCESS_IPADDRESS_NETWORK, e.getMessage() }, Locale.getDefault()));
            // "/system"にリダイレクトしてエラーメッセージを表示させる。
            errorMessage = this._messageSource.getMessage(SYSTEM_CONFIG_ABNORMAL,
                    new String[] { EVENTLOG_PROCESS_IPADDRESS_NETWORK }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }

        // Reached after a successful branch or when no flag combination matched; every path
        // without an error redirect ends in logout.
        systemLogger.debug(methodName, "end");

        // ログアウト
        return "redirect:/logout";

    }

    /**
     * 「NTPサーバー設定」ボタン押下
     * 
     * @param model Model情報
     * @return 遷移先名
     */
    @PostMapping({ "/system/ntpserver" })
    public String ntpConfigSave(SystemForm systemForm, Model model,
            @ModelAttribute("message") String message,
            @ModelAttribute("errorMessage") String errorMessage,
            java.security.Principal principal, RedirectAttributes redirectAttributes) throws Exception {

        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // ログインユーザーの取得
        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        String loginUser = userDetails.getUsername();

        // 入力情報をセッションに保存(再表示用)
        session.removeAttribute(SESSION_SYSTEM);
        session.setAttribute(SESSION_SYSTEM, systemForm);

        // 権限チェック
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            errorMessage = this._messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }

        // 動作実行中チェック
        if (SharedInfo.isRunning()) {
            errorMessage = this._messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[] { SharedInfo.getStopStartStatus().getText() }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }

        // The NTP servers are passed as entered, empty values included; ntpConfig returns an empty
        // code on success or a message code to show.
        String ntpServer1 = systemForm.getNtp1();
        String ntpServer2 = systemForm.getNtp2();
        OsConfigService osConfigService = new OsConfigService();
        String errMessage = osConfigService.ntpConfig(ntpServer1, ntpServer2);

        // On success message is set and the incoming errorMessage model attribute is passed on
        // unchanged; on failure errorMessage is replaced and message keeps its incoming value.
        // Both are flashed, and the GET handler shows them as received.
        if (errMessage.equals("")) {
            message = this._messageSource.getMessage(NTP_NORMAL, new String[1], Locale.JAPAN);
        } else {
            errorMessage = this._messageSource.getMessage(errMessage, new String[1], Locale.JAPAN);
        }

        // A model attribute does not survive the redirect; the redisplay relies on the session
        // form stored above.
        model.addAttribute("systemForm", systemForm);
        redirectAttributes.addFlashAttribute("message", message);
        redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

        // Logged after every attempt that passed the checks, success or failure, with the NTP
        // process name.
        eventLogger.info(this._messageSource.getMessage(EVENTLOG_LOGOUT_MESSAGE, new String[] { EVENTLOG_PROCESS_NTP },
                Locale.getDefault()));

        systemLogger.debug(methodName, "end");
        return "redirect:/system";
    }

    /**
     * 「SMTP設定」ボタン押下
     * 
     * @param model Model情報
     * @return 遷移先名
     */
    @PostMapping({ "/system/smtp" })
    public String smtpConfigSave(SystemForm systemForm, Model model, Principal principal,
            RedirectAttributes redirectAttributes) throws Exception {

        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        String message = null;
        String errorMessage = null;

        // ログインユーザーの取得
        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        String loginUser = userDetails.getUsername();

        // 入力情報をセッションに保存(再表示用)
        session.removeAttribute(SESSION_SYSTEM);
        session.setAttribute(SESSION_SYSTEM, systemForm);

        // 権限チェック
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            errorMessage = this._messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }

        // 動作実行中チェック
        if (SharedInfo.isRunning()) {
            errorMessage = this._messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[] { SharedInfo.getStopStartStatus().getText() }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }

        // 既存のcsvファイルをreadする
        SystemInfoEntity systemInfoEntity = csvUtilService.getSystemInfo();

        // SMTP認証は csvに保存する
        systemInfoEntity.setSmtpAuthenticationCode(Optional.ofNullable(systemForm.getSmtpAuthenticationCode())
                .orElse("1"));

        // SMTP暗号化方式 csvに保存する
        systemInfoEntity.setSmtpCode(Optional.ofNullable(systemForm.getSmtpCode()).orElse("1"));

        // SMTPのサーバー名は csvに保存する
        systemInfoEntity.setSmtp(systemForm.getSmtp());

        // SMTPのユーザーIDは csvに保存する 暗号化する
        if (!StringUtils.isEmpty(systemForm.getSmtpUserId())) {
            // A non-empty user ID is stored encrypted, which the GET handler decrypts for display;
            // an empty or null user ID clears the stored value.
            systemInfoEntity.setSmtpUserId(CipherService.encrypt(systemForm.getSmtpUserId()));
        } else {
            systemInfoEntity.setSmtpUserId(null);
        }

        // SMTPのパスワードは csvに保存する 暗号化する
        if (!StringUtils.isEmpty(systemForm.getSmtpPassword())) {
            // The password follows the same rule: encrypted when non-empty, null otherwise.
            systemInfoEntity.setSmtpPassword(CipherService.encrypt(systemForm.getSmtpPassword()));
        } else {
            systemInfoEntity.setSmtpPassword(null);
        }

        // SMTPのポートはcsvに保存する
        systemInfoEntity.setSmtpPort(systemForm.getSmtpPort());
        // Read-modify-write keeps every other stored field; a null authentication or encryption
        // code was stored as "1" above, while an empty string passes through Optional unchanged.
        // No OS call is made for SMTP, so exceptions are the only failure, and they propagate out
        // of the handler.
        csvUtilService.updateSystemInfo(systemInfoEntity);

        message = this._messageSource.getMessage(SMTP_NORMAL, new String[1], Locale.JAPAN);

        model.addAttribute("systemForm", systemForm);
        redirectAttributes.addFlashAttribute("message", message);

        // Every SMTP save that passed the checks logs an event and returns to /system with only
        // the success message flashed.
        eventLogger.info(this._messageSource.getMessage(EVENTLOG_LOGOUT_MESSAGE, new String[] { EVENTLOG_PROCESS_SMTP },
                Locale.getDefault()));

        systemLogger.debug(methodName, "end");

        return "redirect:/system";
    }

    /**
     * 接続設定の保存
     * 
     * @param model Model情報
     * @return 遷移先名
     */
    @PostMapping({ "/system/connection" })
    public String connectionConfigSave(SystemForm systemForm, Model model,
            @ModelAttribute("message") String message,
            @ModelAttribute("errorMessage") String errorMessage,
            java.security.Principal principal,
            RedirectAttributes redirectAttributes) throws Exception {

        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // ログインユーザーの取得
        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        String loginUser = userDetails.getUsername();

        // 入力情報をセッションに保存(再表示用)
        session.removeAttribute(SESSION_SYSTEM);
        session.setAttribute(SESSION_SYSTEM, systemForm);

        // 権限チェック
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            errorMessage = this._messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }

        // 動作実行中チェック
        if (SharedInfo.isRunning()) {
            errorMessage = this._messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[] { SharedInfo.getStopStartStatus().getText() }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }

        // Code "1" enables the HTTP-to-HTTPS redirect and any other value, including empty,
        // disables it; a null code throws at the comparison below and propagates out of the
        // handler, since no try surrounds it.
        String connectionSetCode = systemForm.getConnectionSetCode();
        // Each branch uses its own pair of codes, one for the redirect call and one for the port
        // call.
        String errorMsgCode1 = "";
        String errorMsgCode2 = "";
        String errorMsgCode3 = "";
        String errorMsgCode4 = "";

        if (connectionSetCode.equals("1")) {
            // リダイレクトを設定する、ポートを開く
            errorMsgCode1 = webConfigService.httpHttpsRedirect(REDIRECT_FLG_ON);
            // The redirect result counts as success when it is null or empty; the port call runs
            // only after that success.
            if (errorMsgCode1 != null && !errorMsgCode1.equals("")) {
                errorMessage = this._messageSource.getMessage(errorMsgCode1, new String[1], Locale.JAPAN);
                redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
                systemLogger.debug(methodName, "end");
                return "redirect:/system";
            } else {
                // The raw connection code is passed on so the same value decides both the redirect
                // and the port state; its result counts as success only when it equals the empty
                // string.
                errorMsgCode2 = webConfigService.portOpenClose(connectionSetCode);
                if (!errorMsgCode2.equals("")) {
                    errorMessage = this._messageSource.getMessage(errorMsgCode2, new String[1], Locale.JAPAN);
                    redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
                    systemLogger.debug(methodName, "end");
                    return "redirect:/system";
                }
            }
        } else {
            // リダイレクトを削除する、ポートを閉じる、
            errorMsgCode3 = webConfigService.httpHttpsRedirect(REDIRECT_FLG_OFF);
            // Same order for disabling: redirect removal first, then the port call; a failure in
            // either returns before the stored code changes.
            if (errorMsgCode3 != null && !errorMsgCode3.equals("")) {
                errorMessage = this._messageSource.getMessage(errorMsgCode3, new String[1], Locale.JAPAN);
                redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
                systemLogger.debug(methodName, "end");
                return "redirect:/system";
            } else {
                errorMsgCode4 = webConfigService.portOpenClose(connectionSetCode);
                if (!errorMsgCode4.equals("")) {
                    errorMessage = this._messageSource.getMessage(errorMsgCode4, new String[1], Locale.JAPAN);
                    redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
                    systemLogger.debug(methodName, "end");
                    return "redirect:/system";
                }
            }
        }

        // 既存のcsvファイルをreadする
        SystemInfoEntity systemInfoEntity = csvUtilService.getSystemInfo();
        // The code is stored only after both web configuration calls succeed, so a failed change
        // leaves the stored connection code as it was.
        systemInfoEntity.setConnectionSetCode(connectionSetCode);
        csvUtilService.updateSystemInfo(systemInfoEntity);

        systemLogger.debug(methodName, "end");

        // ログアウト
        return "redirect:/logout";
    }

    /**
     * 「更新」ボタン押下
     * 
     * @param model Model情報
     * @return 遷移先名
     */
    @PostMapping({ "/system/update" })
    public String systemUpdate(@RequestParam("updateFile") MultipartFile multipartFile, Principal principal,
            RedirectAttributes redirectAttributes) throws Exception {

        String updatePath = null;
        String originalFile = null;
        String updateFileName = null;
        String errorMessage = null;
        String errorMessageNo = null;

        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // ログインユーザーの取得
        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        String loginUser = userDetails.getUsername();

        // 権限チェック
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            errorMessage = this._messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }

        // 動作実行中チェック
        if (SharedInfo.isRunning()) {
            errorMessage = this._messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[] { SharedInfo.getStopStartStatus().getText() }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }

        // The archive prefix and the target directory come from the systemconfig bundle; a missing
        // key throws MissingResourceException out of the handler, since this happens before the
        // try.
        updateFileName = resourceBundle.getString("update.archive.filename");
        updatePath = resourceBundle.getString(UPDATE_PATH);

        // The directory is created with its parents when absent; if a plain file already has that
        // path, isDirectory is false and mkdirs fails, giving the directory error.
        File updatedir = new File(updatePath);
        if (!updatedir.isDirectory()) {
            // ディレクトリがなければ作成
            if (!updatedir.mkdirs()) {
                errorMessage = this._messageSource.getMessage(UPDATE_DIR_ABNORMAL, new String[1], Locale.JAPAN);
                redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
                systemLogger.debug(methodName, "end");
                return "redirect:/system";
            }
        }
        try {
            // Reading the name happens inside the try, so any failure from here on becomes the
            // generic update error.
            originalFile = multipartFile.getOriginalFilename();

            // ファイル選択していない場合は、何もせずに終了する
            if (StringUtils.isEmpty(originalFile)) {
                return "redirect:/system";
            }

            // アップロードファイル名のチェック
            if (!originalFile.startsWith(updateFileName)) {
                redirectAttributes.addFlashAttribute("errorMessage",
                        this.messageSource.getMessage(UPDATE_FILE_NAME_ABNORMAL));
                return "redirect:/system";
            }

            // 格納先ディレクトリの外を指すファイル名は受け付けない
            if (originalFile.contains("/") || originalFile.contains("\\")) {
                redirectAttributes.addFlashAttribute("errorMessage",
                        this.messageSource.getMessage(UPDATE_FILE_NAME_ABNORMAL));
                return "redirect:/system";
            }

            // Plain string concatenation, so update.path must end with a separator for the file to
            // land inside the directory rather than beside it under a longer name.
            updatePath = updatePath + originalFile;

            // アップロードされたファイルを、指定されたパスに格納する
            try (FileOutputStream fileOutputStream = new FileOutputStream(updatePath);
                    InputStream inputStream = multipartFile.getInputStream()) {
                int ret;
                // Copies in 8192-byte chunks: a 20000-byte upload is written as 8192, 8192 and
                // 3616 bytes before read returns -1 and the loop stops.
                byte[] bytes = new byte[8192];
                while ((ret = inputStream.read(bytes)) >= 0) {
                    fileOutputStream.write(bytes, 0, ret);
                    fileOutputStream.flush();
                }

                // アップデート処理実行
                errorMessageNo = virtualSoftOsMiddlewareUpdateService.Update(originalFile);

                // アップデートの処理内にエラーがある場合は、エラーメッセージを表示する
                if (!StringUtils.isEmpty(errorMessageNo)) {
                    // A non-empty code from the update service is resolved and shown; the service
                    // was given only the original file name, and it ran after the whole upload was
                    // copied, while this try block's streams were still open.
                    redirectAttributes.addFlashAttribute("errorMessage", this.messageSource.getMessage(errorMessageNo));
                    return "redirect:/system";
                }
            }
        } catch (final Exception e) {
            // Any exception from copying or updating is logged with its stack trace and reported
            // with the generic update message.
            systemLogger.error(e.getMessage(), e);
            redirectAttributes.addFlashAttribute("errorMessage", this.messageSource.getMessage(UPDATE_ABNORMAL));
            return "redirect:/system";
        }
        // A successful update ends the session through logout.
        systemLogger.debug(methodName, "end");

        // ログアウトさせる
        return "redirect:/logout";
    }

    /**
     * 出力
     * 
     * @param response HTTPレスポンス
     * @param principal Principal
     * @param redirectAttributes リダイレクト属性
     * @return 出力成功時はnull、それ以外はsystemへのリダイレクト
     */
    @GetMapping(value = { "/system/export" })
    public String systemExport(HttpServletResponse response, Principal principal,
            RedirectAttributes redirectAttributes) {

        String errorMessage = null;
        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // ログインユーザーの取得
        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        String loginUser = userDetails.getUsername();

        // 権限チェック
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            errorMessage = this._messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }

        // 動作実行中チェック
        if (SharedInfo.isRunning()) {
            errorMessage = this._messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[] { SharedInfo.getStopStartStatus().getText() }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }

        // The archive is built first; if that fails, the exception's own message is flashed
        // without a message-code lookup.
        File zipFile;
        try {
            zipFile = this.settingsExportService.exportFile();
        } catch (VirtuAttendantException e) {
            redirectAttributes.addFlashAttribute("errorMessage", e.getMessage());
            return "redirect:/system";
        }
        try {
            // Any failure while writing the archive into the response returns to /system with a
            // fixed message code.
            this.systemService.setOutputFile(response, zipFile);
        } catch (Exception e) {
            redirectAttributes.addFlashAttribute("errorMessage", this.messageSource.getMessage("BA101001"));
            return "redirect:/system";
        }
        // Only a successful export reaches the event log.
        eventLogger.info(this.messageSource.getMessage(EVENTLOG_LOGOUT_MESSAGE, EVENTLOG_PROCESS_EXPORT));
        systemLogger.debug(methodName, "end");
        // Returning null from a handler that takes HttpServletResponse tells Spring MVC the
        // response is already complete, so no view is rendered.
        return null;

    }

    /**
     * 取込
     * 
     * @param multipartFile インポートファイル
     * @param principal principal
     * @param redirectAttributes リダイレクトパラメータ
     * @return systemへのリダイレクト
     */
    @PostMapping(value = { "/system/import" })
    public String systemImport(@RequestParam("importFile") MultipartFile multipartFile, Principal principal,
            RedirectAttributes redirectAttributes) {

        String message = null;
        String errorMessage = null;
        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // ログインユーザーの取得
        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        String loginUser = userDetails.getUsername();

        // 権限チェック
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            errorMessage = this._messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }

        // 動作実行中チェック
        if (SharedInfo.isRunning()) {
            errorMessage = this._messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[] { SharedInfo.getStopStartStatus().getText() }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }
        try {
            // インポート処理実行
            this.settingsImportService.importFile(multipartFile);
            message = this.messageSource.getMessage(IMPORT_NORMAL);
        } catch (VirtuAttendantException vae) {
            // Known failures carry their own message code; any other exception uses a fixed code
            // and is logged with its stack trace.
            errorMessage = this.messageSource.getMessage(vae.getErrorMsgCode());
        } catch (Exception e) {
            errorMessage = this.messageSource.getMessage("201423");
            systemLogger.error(errorMessage, e);
        }
        // Exactly one of message and errorMessage is non-null; only that one is added as a flash
        // attribute.
        if (message != null) {
            redirectAttributes.addFlashAttribute("message", message);
        }
        if (errorMessage != null) {
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
        }

        // The event entry is written for every import that passed the checks, whether it succeeded
        // or failed.
        eventLogger.info(this.messageSource.getMessage(EVENTLOG_LOGOUT_MESSAGE, EVENTLOG_PROCESS_IMPORT));

        systemLogger.debug(methodName, "end");
        return "redirect:/system";
    }

    /**
     * システム証明書作成
     * 
     * @param model Model情報
     * @param message 処理結果メッセージ
     * @param errorMessage エラーメッセージ
     * @param principal プリンシパル
     * @param redirectAttributes redirectAttributes
     * @return 遷移先名
     */
    @PostMapping({ "/system/certificate" })
    public String systemAuthentication(Model model, @ModelAttribute("message") String message,
            @ModelAttribute("errorMessage") String errorMessage,
            java.security.Principal principal, RedirectAttributes redirectAttributes) throws Exception {

        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // ログインユーザーの取得
        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        String loginUser = userDetails.getUsername();

        // 権限チェック
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            errorMessage = this._messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }

        // 動作実行中チェック
        if (SharedInfo.isRunning()) {
            errorMessage = this._messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[] { SharedInfo.getStopStartStatus().getText() }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/system";
        }

        // This local bundle shadows the field of the same name; both load the systemconfig bundle.
        ResourceBundle resourceBundle = ResourceBundle.getBundle(SYSTEMCONFIG);
        String shellPath = resourceBundle.getString(SHELL_PATH);
        String makeCaShellName = resourceBundle.getString("make.ca.shell.name");
        // The script path is shell.path joined directly with the script name, so shell.path must
        // end with a separator; the script runs through sudo sh.
        String[] cmd = { "sudo", "sh", shellPath + makeCaShellName };

        // システム証明書作成
        new ShellExecuteThread(cmd, 3).start();

        // ログアウトさせる
        systemLogger.debug(methodName, "end");
        // The thread is started without being joined, so the user is sent to logout while
        // certificate creation may still be running.
        return "redirect:/logout";
    }

    /**
     * 証明書があるかないかを判定する
     * 
     * @return 有無 有りの場合はtrue,無しの場合falseを返す
     * @throws Exception
     */
    public static boolean isCertificate() throws Exception {
        // The result is true only when both the certificate directory and the file named by
        // joining certificate.path and certificate.name exist; the bundle is reloaded on every
        // call, and a missing key throws instead of returning false.
        boolean flag = false;
        ResourceBundle resourceBundle = ResourceBundle.getBundle(SYSTEMCONFIG);
        String certificatePath = resourceBundle.getString("certificate.path");
        Path folderPath = Paths.get(certificatePath);
        String certificateName = resourceBundle.getString("certificate.name");
        // Joined by plain concatenation, so certificate.path must end with a separator for the
        // name to resolve inside that directory.
        String fileName = certificatePath + certificateName;
        Path filePath = Paths.get(fileName);
        if (Files.exists(folderPath) && Files.exists(filePath)) {
            flag = true;
        }
        return flag;
    }
}
