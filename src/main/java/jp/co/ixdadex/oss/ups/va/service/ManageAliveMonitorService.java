/*
 * Runs one liveness pass over the managed-software nodes of type code "3" from the host CSV and
 * reports outages by event log and mail. getNodeInfoEntityList loads the nodes, rejects an empty
 * list or an empty IP address, and decrypts each user ID and password. The main method then checks
 * each node by its soft type code, using HTTP through the Nutanix or VMware service and/or SSH
 * through the SSH service, and fills an error-info object for the failing node. The static
 * errorFlag, shared by all calls, limits error reporting to the start of an outage and triggers
 * recovery reporting when it ends. sendMail builds each mail from SMTP settings, a template file
 * and the error info.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.dto.NodeInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.VcsaSessionRestApiDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.UserInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.log.EventLogger;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * 管理対象ソフトの疎通監視を行う。
 */
@Service
public class ManageAliveMonitorService {
    // メッセージを取得するインスタンス
    LogService logService = new LogService();
    /**
     * Spring MessageSource, resolved with arguments and the default locale, for the event log
     * messages, the exception messages and the mail subjects; the SimpleMessageSource below is
     * used only for the single-key messages "VM001005" and "BA202004".
     */
    @Autowired
    private MessageSource _messageSource;
    @Autowired
    private SimpleMessageSource messageSource;

    // サービスクラスのインスタンス
    @Autowired
    NutanixService nutanixService;
    @Autowired
    VmWareService vmWareService;
    /**
     * Used for the SSH checks on Prism nodes (only after HTTP succeeds) and on ESXi and AHV nodes.
     */
    @Autowired
    SshService sshService;
    @Autowired
    private MailService mailService;

    /**
     * ログインスタンスの取得
     */
    private static SystemLogger systemLogger = SystemLogger.getInstance(ManageAliveMonitorService.class);

    /**
     * Gets an error entry for the first failing node of an outage, an info entry on recovery, and
     * an info entry after each mail that has at least one recipient.
     */
    private static final EventLogger eventLogger = EventLogger.getInstance(ManageAliveMonitorService.class);

    /**
     * Shared singleton that supplies both the node list and the system info that decides whether a
     * vCSA session is opened.
     */
    private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();

    /*
     * 疎通エラー情報（メール本文の置換に使用）
     */
    @Data
    private class ManageAliveMonitorErrorInfo {
        private String softType;
        private String ipAddress;
        private String protocol;
        private String userId;
        /**
         * Holds the fixed exception text, the HTTP-status text followed by the status, or the SSH
         * error text, depending on which check failed.
         */
        private String error;
    }

    /**
     * 定数定義
     */
    // systemconfigインスタンス
    ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");

    // メールテンプレートファイル
    private static final String MAM_MAIL_TEMP_SOFT_CONN_ERROR = "soft_conn_error"; // 管理対象ソフトの接続エラーのメールテンプレートファイル
    /**
     * Both template names are appended to the configured template directory to form the file path,
     * and sendMail compares its argument to them to pick the subject.
     */
    private static final String MAM_MAIL_TEMP_SOFT_CONN_RECOVERY = "soft_conn_recovery"; // 管理対象ソフトの接続エラーから正常に復旧したメールテンプレートファイル

    // イベントログメッセージID
    private static final String EVENTLOG_SOFT_CONN_ERROR_MESSAGE = "BA203062"; // 管理対象ソフトの接続エラーを含む
    /**
     * The error message takes the failing soft type name as its only argument; the recovery
     * message takes none.
     */
    private static final String EVENTLOG_SOFT_CONN_RECOVERY_MESSAGE = "BA203063"; // 管理対象ソフトの接続エラーから正常に復旧

    // エラーメッセージID
    private static final String INFO_NO_RECORD_EXCEPTION = "BA501001"; // レコード件数が0件の場合
    /**
     * Thrown when any node's IP address is the empty string, which aborts the whole pass.
     */
    private static final String ERROR_NULL_EXCEPTION = "BA501002"; // NULLの場合
    /**
     * Wraps any exception raised while reading the host CSV.
     */
    private static final String ERROR_OTHER_EXCEPTION = "BA501003"; // その他の場合

    // メール件名
    private static final String MAM_MAIL_SUBJECT_SOFT_CONN_ERROR = "mam.mail.subject.soft_conn_error"; // 管理対象ソフトの接続エラーメール件名
    private static final String MAM_MAIL_SUBJECT_SOFT_CONN_RECOVERY = "mam.mail.subject.soft_conn_recovery"; // 管理対象ソフトの接続エラーから正常に復旧したメール件名

    // 種別
    private static final String TYPE_CODE_KANRI_SOFT = "3"; // 管理ソフト

    // 管理対象ソフトタイプコード
    private static final String SOFT_TYPE_CODE_PRISM = "1";
    /**
     * CVM nodes are skipped by the loop. A code that matches none of the branches leaves both
     * flags true, so such a node counts as reachable.
     */
    private static final String SOFT_TYPE_CODE_CVM = "2";
    private static final String SOFT_TYPE_CODE_VCSA = "3";
    private static final String SOFT_TYPE_CODE_ESXI = "4";
    private static final String SOFT_TYPE_CODE_AHV = "5";

    // 管理対象ソフト名
    private static final String SOFT_TYPE_NAME_PRISM = "Prism";
    /**
     * These names go only into errorInfo.softType, so they appear in the error event log and the
     * error mail.
     */
    private static final String SOFT_TYPE_NAME_VCSA = "vCSA";
    private static final String SOFT_TYPE_NAME_ESXI = "ESXi";
    private static final String SOFT_TYPE_NAME_AHV = "AHV";

    // 接続プロトコル
    private static final String PROTOCOL_HTTP = "HTTP";
    private static final String PROTOCOL_SSH = "SSH";

    // HTTPステータス（接続正常）
    private static final String HTTP_STATUS_SUCCESS = "2";

    // エラーメッセージ
    private static final String ERROR_MSG_EXCEPTION = "例外エラー発生";
    /**
     * Joined to the status with a space, for example "HTTPステータス 503".
     */
    private static final String ERROR_MSG_HTTP_STATUS = "HTTPステータス";
    private static final String ERROR_MSG_SSH_CONN = "SSH接続エラー";

    /**
     * Compared with the system info constitution code. When they are equal, no vCSA session is
     * requested, and null is passed to getManageSoftInfo and deleteVcsaSession.
     */
    private final String CONSTITUTION_CODE_NUTANIX_AHV = "1";

    /**
     * Static, so the detected-failure state survives between calls and across instances. It is set
     * by any failing node and cleared only when a whole pass finds no failures. This is what
     * limits the error event log and mail to the first failing pass and sends the recovery mail exactly
     * once.
     */
    private static boolean errorFlag = false; // 管理対象ソフトの疎通異常を検知していればtrue

    /**
     * 管理ソフトの疎通確認
     *
     * @return true/false 処理の成否結果(true:成功、false:失敗)
     */
    public boolean manageAliveMonitorService() throws Exception {
        // Gets this method's name from an anonymous class's enclosing method, for the start/end
        // debug entries.
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");
        // スレーブ情報の取得処理
        List<NodeInfoEntity> nodeInfoEntityList = getNodeInfoEntityList(TYPE_CODE_KANRI_SOFT);

        // Both flags are reset for every checked node. A node fails when either flag ends up
        // false.
        boolean manageSoftInfoFlag = true; // 接続できればtrue
        boolean sshConnectFlag = true; // 接続できればtrue
        // True if any node failed in this pass. Unlike the static errorFlag, it starts false on
        // every call.
        boolean kanriSoftErrorFlag = false;
        // Replaced for each checked node, so after the loop it holds the last checked node's data.
        // That object is what the recovery mail receives, and its template gets no substitution.
        ManageAliveMonitorErrorInfo errorInfo = new ManageAliveMonitorErrorInfo();
        for (NodeInfoEntity nodeInfoEntity : nodeInfoEntityList) {

            // 管理ソフトがCVMの場合、疎通監視をスキップ
            if (nodeInfoEntity.getSoftTypeCode().equals(SOFT_TYPE_CODE_CVM)) {
                // Skips before the flags and errorInfo are reset, so a CVM node leaves no trace in
                // errorInfo.
                continue;
            }
            manageSoftInfoFlag = true;
            sshConnectFlag = true;
            errorInfo = new ManageAliveMonitorErrorInfo();

            // 管理ソフトがPrismの場合
            if (nodeInfoEntity.getSoftTypeCode().equals(SOFT_TYPE_CODE_PRISM)) {

                /*
                 * HTTP接続
                 */
                // 対象ホスト情報を取得
                NodeInfoEntity nodeInfo = new NodeInfoEntity();
                // Only the address, HTTP port and decrypted credentials are copied into a fresh
                // entity for the HTTP query.
                nodeInfo.setIpAddress(nodeInfoEntity.getIpAddress());
                nodeInfo.setHttpPort(nodeInfoEntity.getHttpPort());
                nodeInfo.setUserId(nodeInfoEntity.getUserId());
                nodeInfo.setPassword(nodeInfoEntity.getPassword());

                // 対象ホストのHTTPステータスの取得
                NodeInfoDto nodeInfoDto = new NodeInfoDto();
                try{
                    // Any exception marks the node as failed with the fixed exception text. The
                    // empty DTO created above is then left unread because the flag guard below is
                    // false.
                    nodeInfoDto = nutanixService.getManageSoftInfo(nodeInfo);
                } catch (Exception e){
                    systemLogger.trace(e.getMessage());
                    manageSoftInfoFlag = false; // 接続できなかったらfalse
                    errorInfo.setSoftType(SOFT_TYPE_NAME_PRISM);
                    errorInfo.setIpAddress(nodeInfoEntity.getIpAddress());
                    errorInfo.setProtocol(PROTOCOL_HTTP);
                    errorInfo.setUserId(nodeInfoEntity.getUserId());
                    errorInfo.setError(ERROR_MSG_EXCEPTION);
                }

                // HTTPステータスが2xx以外の場合、接続エラー
                if(manageSoftInfoFlag && !HTTP_STATUS_SUCCESS.equals(nodeInfoDto.getHttpStatus().substring(0, 1))) {
                    manageSoftInfoFlag = false; // 接続できなかったらfalse
                    errorInfo.setSoftType(SOFT_TYPE_NAME_PRISM);
                    errorInfo.setIpAddress(nodeInfoEntity.getIpAddress());
                    errorInfo.setProtocol(PROTOCOL_HTTP);
                    errorInfo.setUserId(nodeInfoEntity.getUserId());
                    errorInfo.setError(ERROR_MSG_HTTP_STATUS + " " + nodeInfoDto.getHttpStatus());
                }

                /*
                 * SSH接続
                 */
                if (manageSoftInfoFlag) {
                    // SSH接続チェック
                    sshConnectFlag = sshService.isConnect(nodeInfoEntity.getIpAddress(),nodeInfoEntity.getUserId(),nodeInfoEntity.getPassword(),Integer.parseInt(nodeInfoEntity.getSshPort()));
                    if(!sshConnectFlag) {
                        errorInfo.setSoftType(SOFT_TYPE_NAME_PRISM);
                        errorInfo.setIpAddress(nodeInfoEntity.getIpAddress());
                        errorInfo.setProtocol(PROTOCOL_SSH);
                        errorInfo.setUserId(nodeInfoEntity.getUserId());
                        errorInfo.setError(ERROR_MSG_SSH_CONN);
                    }
                }
            // 管理ソフトがVCSAの場合
            } else if (nodeInfoEntity.getSoftTypeCode().equals(SOFT_TYPE_CODE_VCSA)) {
                // 対象ホスト情報を取得
                NodeInfoEntity nodeInfo = new NodeInfoEntity();
                nodeInfo.setIpAddress(nodeInfoEntity.getIpAddress());
                nodeInfo.setHttpPort(nodeInfoEntity.getHttpPort());
                nodeInfo.setUserId(nodeInfoEntity.getUserId());
                nodeInfo.setPassword(nodeInfoEntity.getPassword());

                // 対象ホストのHTTPステータスの取得
                NodeInfoDto nodeInfoDto = new NodeInfoDto();
                try {

                    // システム情報を取得
                    SystemInfoEntity systemInfo = csvUtilService.getSystemInfo();
                    VcsaSessionRestApiDto vcsaSessionRestApiDto = null;
                    // Nutanixアーキテクチャでない場合
                    if (!CONSTITUTION_CODE_NUTANIX_AHV.equals(systemInfo.getConstitutionCode())) {

                        // vCSAセッション取得
                        vcsaSessionRestApiDto = vmWareService.getVcsaSession();

                        // vCSAセッションIDがnullの場合、エラーログを出力
                        if (Objects.isNull(vcsaSessionRestApiDto)) {
                            // A null session is only logged. The query below still runs with it,
                            // and any exception from that call is handled by the catch.
                            systemLogger.error(messageSource.getMessage("VM001005"));
                        }
                    }
                    // The session is passed to the query and then deleted right after it, on the
                    // same path.
                    nodeInfoDto = vmWareService.getManageSoftInfo(vcsaSessionRestApiDto, nodeInfo);

                    // vCSAセッション削除
                    vmWareService.deleteVcsaSession(vcsaSessionRestApiDto);
                }catch (Exception e){
                    systemLogger.trace(e.getMessage());
                    manageSoftInfoFlag = false; // 接続できなかったらfalse
                    errorInfo.setSoftType(SOFT_TYPE_NAME_VCSA);
                    errorInfo.setIpAddress(nodeInfoEntity.getIpAddress());
                    errorInfo.setProtocol(PROTOCOL_HTTP);
                    errorInfo.setUserId(nodeInfoEntity.getUserId());
                    errorInfo.setError(ERROR_MSG_EXCEPTION);
                    }

                // HTTPステータスが2xx以外の場合、接続エラー
                if(manageSoftInfoFlag && !HTTP_STATUS_SUCCESS.equals(nodeInfoDto.getHttpStatus().substring(0, 1))) {
                    manageSoftInfoFlag = false; // 接続できなかったらfalse
                    errorInfo.setSoftType(SOFT_TYPE_NAME_VCSA);
                    errorInfo.setIpAddress(nodeInfoEntity.getIpAddress());
                    errorInfo.setProtocol(PROTOCOL_HTTP);
                    errorInfo.setUserId(nodeInfoEntity.getUserId());
                    errorInfo.setError(ERROR_MSG_HTTP_STATUS + " " + nodeInfoDto.getHttpStatus());
                }
            } else if (nodeInfoEntity.getSoftTypeCode().equals(SOFT_TYPE_CODE_ESXI)) {
                /*
                 * SSH接続
                 */
                // SSH接続チェック
                sshConnectFlag = sshService.isConnect(nodeInfoEntity.getIpAddress(),nodeInfoEntity.getUserId(),nodeInfoEntity.getPassword(),Integer.parseInt(nodeInfoEntity.getSshPort()));
                if(!sshConnectFlag) {
                    errorInfo.setSoftType(SOFT_TYPE_NAME_ESXI);
                    errorInfo.setIpAddress(nodeInfoEntity.getIpAddress());
                    errorInfo.setProtocol(PROTOCOL_SSH);
                    errorInfo.setUserId(nodeInfoEntity.getUserId());
                    errorInfo.setError(ERROR_MSG_SSH_CONN);
                }
            } else if (nodeInfoEntity.getSoftTypeCode().equals(SOFT_TYPE_CODE_AHV)) {
                /*
                 * SSH接続
                 */
                // SSH接続チェック
                sshConnectFlag = sshService.isConnect(nodeInfoEntity.getIpAddress(),nodeInfoEntity.getUserId(),nodeInfoEntity.getPassword(),Integer.parseInt(nodeInfoEntity.getSshPort()));
                // AHV nodes are checked the same way as ESXi, by SSH only.
                if(!sshConnectFlag) {
                    errorInfo.setSoftType(SOFT_TYPE_NAME_AHV);
                    errorInfo.setIpAddress(nodeInfoEntity.getIpAddress());
                    errorInfo.setProtocol(PROTOCOL_SSH);
                    errorInfo.setUserId(nodeInfoEntity.getUserId());
                    errorInfo.setError(ERROR_MSG_SSH_CONN);
                }
            }

            // 接続チェックエラーの場合、イベントログへ出力され、メール通知が行われ、エラーフラグを立てる。
            if(!(manageSoftInfoFlag && sshConnectFlag)) {
                // イベントログ出力、メール通知
                if (!errorFlag) {
                    // Reached only while errorFlag is false. Example: in a pass where nodes A and
                    // B both fail, only A gets an event log and mail. Later passes that still fail
                    // send nothing until a pass with no failure clears the flag.
                    eventLogger.error(
                        _messageSource.getMessage(
                            EVENTLOG_SOFT_CONN_ERROR_MESSAGE
                            ,new String[] {errorInfo.getSoftType()}
                            ,Locale.getDefault()
                        )
                    );
                    // The error mail carries the errorInfo of the node that started the outage.
                    sendMail(MAM_MAIL_TEMP_SOFT_CONN_ERROR,errorInfo);
                }
                // Set for every failing node, which keeps the recovery branch from running in this
                // pass.
                errorFlag = true;
                kanriSoftErrorFlag = true;
            }
        }

        // 管理対象ソフトが正常状態に復旧した場合
        if (errorFlag && !kanriSoftErrorFlag) {
            // Cleared before the mail is sent, so an exception from sendMail still leaves the
            // state as recovered.
            errorFlag = false;
            sendMail(MAM_MAIL_TEMP_SOFT_CONN_RECOVERY,errorInfo);
            // イベントログ出力
            eventLogger.info(
                _messageSource.getMessage(
                    EVENTLOG_SOFT_CONN_RECOVERY_MESSAGE
                    ,new String[] {}
                    ,Locale.getDefault()
                )
            );
        }

        systemLogger.debug(methodName, "end");
        // Returns true whenever no exception escapes. Node failures are reported only through the
        // logs and mail, while problems loading the node list reach the caller as exceptions.
        return true;
    }

    /**
     * スレーブ情報の取得処理
     *
     * @param  typeCode 種別コード
     * @return nodeInfoEntityList スレーブ情報Entityが格納されたListクラス
     */
    private List<NodeInfoEntity> getNodeInfoEntityList(String typeCode) throws Exception {
        // Holds the resolved message of whichever check throws, so the log entry and the exception
        // carry the same text.
        String errorMessage = "";
        List<NodeInfoEntity> nodeInfoEntityList = null;

        // ホストCSVファイルからスレーブ情報を取得
        try {
            // Any exception from the CSV read is caught below and rethrown as a
            // VirtuAttendantException with ID BA501003, and the cause is logged at trace level.
            nodeInfoEntityList = csvUtilService.getNodeInfoByType(typeCode);
        } catch (Exception e) {
            errorMessage = _messageSource.getMessage(ERROR_OTHER_EXCEPTION, new String[] {}, Locale.getDefault());
            systemLogger.trace(ERROR_OTHER_EXCEPTION, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_OTHER_EXCEPTION);
        }

        // レコード件数が0件の場合
        if (nodeInfoEntityList.size() == 0) {
            // An empty list is logged at info level but still thrown, so a pass with no configured
            // nodes ends in an exception rather than returning true.
            errorMessage = _messageSource.getMessage(INFO_NO_RECORD_EXCEPTION, new String[] {}, Locale.getDefault());
            systemLogger.info(INFO_NO_RECORD_EXCEPTION, errorMessage);
            throw new VirtuAttendantException(errorMessage, INFO_NO_RECORD_EXCEPTION);
        }

        // Validation and decryption happen in one loop. The first empty IP aborts with BA501002,
        // even if earlier entries were already decrypted.
        for (NodeInfoEntity nodeInfoEntity : nodeInfoEntityList) {

            // IPアドレスが空の場合
            if(nodeInfoEntity.getIpAddress().equals("")) {
                errorMessage = _messageSource.getMessage(ERROR_NULL_EXCEPTION, new String[] {}, Locale.getDefault());
                systemLogger.error(ERROR_NULL_EXCEPTION, errorMessage);
                throw new VirtuAttendantException(errorMessage, ERROR_NULL_EXCEPTION);
            }

            // ログインユーザID、パスワードの復号化
            nodeInfoEntity.setUserId(CipherService.decrypt(nodeInfoEntity.getUserId()));
            // Overwrites the encrypted values in the entities themselves, so every later use of
            // these entities sees plain credentials.
            nodeInfoEntity.setPassword(CipherService.decrypt(nodeInfoEntity.getPassword()));
        }
        return nodeInfoEntityList;
    }

    /**
     * Resolves the recipients and mail settings, returns early when mail is disabled, loads and
     * fills the template, and sends one message per recipient. In this class it is called only
     * with the two template-name constants.
     */
    private void sendMail(String mailTempName,ManageAliveMonitorErrorInfo errorInfo) throws Exception {
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // メール受信先宛先を取得
        List<UserInfoEntity> sendMailTrueUserInfo = mailService.getSendMailTrueUserInfo();

        // mail_flagのチェック
        MailService.SystemInfoDataset sid = mailService.getSystemInfo();
        // When mail is disabled, message BA202004 is logged and nothing is sent; the mail event
        // log entry is skipped too.
        if (mailService.isDisabledSendMail(sid)) {
            systemLogger.info(messageSource.getMessage("BA202004"));
            return;
        }

        // system_configのデータを取得する(送信先ドメイン、テンプレートパス、送信元アドレス)
        MailService.SystemConfigDataset scd = mailService.getSystemConfig();

        // メール情報格納クラスをインスタンス化
        MailService.MailDataset mailDataset = new MailService.MailDataset();

        // SMTP情報の格納
        mailDataset.host = sid.smtpIpHostName;
        mailDataset.port = sid.smtpPort;
        // An smtpSmtps value of "1" enables STARTTLS; any other value disables it.
        if (sid.smtpSmtps.equals("1")) {
            mailDataset.starttls = true;
        } else {
            mailDataset.starttls = false;
        }
        mailDataset.authUsername = sid.smtpUserId;
        mailDataset.authPassword = sid.smtpPassword;
        mailDataset.ninsyoUmu = sid.smtpNinsyoUmu;
        mailDataset.from = scd.sender_email_address;

        // メール件名取得、メール本文テンプレート読み込み
        Path path = null;
        // The subject and the template file are chosen by the same name comparison, so the subject
        // and the body always belong to the same template.
        if (mailTempName.equals(MAM_MAIL_TEMP_SOFT_CONN_ERROR)) {
            mailDataset.subject = _messageSource.getMessage(
                                              MAM_MAIL_SUBJECT_SOFT_CONN_ERROR
                                            , new String[] {}
                                            , Locale.getDefault()
                                            );
            // The configured directory value and the file name are joined by plain string
            // concatenation, with no separator added.
            path = Paths.get(scd.mail_templates_managealivemonitor_path + MAM_MAIL_TEMP_SOFT_CONN_ERROR);
        } else if (mailTempName.equals(MAM_MAIL_TEMP_SOFT_CONN_RECOVERY)) {
            mailDataset.subject = _messageSource.getMessage(
                                              MAM_MAIL_SUBJECT_SOFT_CONN_RECOVERY
                                            , new String[] {}
                                            , Locale.getDefault()
                                            );
            path = Paths.get(scd.mail_templates_managealivemonitor_path + MAM_MAIL_TEMP_SOFT_CONN_RECOVERY);
        }
        // Files.readString decodes the template as UTF-8.
        mailDataset.content = Files.readString(path);

        // 置換処理
        if (mailTempName.equals(MAM_MAIL_TEMP_SOFT_CONN_ERROR)) {
            // String.replace substitutes every occurrence of a placeholder. Only the error
            // template is filled, so placeholders in the recovery template stay as written.
            mailDataset.content = mailDataset.content.replace("{softtype}", errorInfo.getSoftType());
            mailDataset.content = mailDataset.content.replace("{ipaddress}",errorInfo.getIpAddress());
            mailDataset.content = mailDataset.content.replace("{protocol}",errorInfo.getProtocol());
            mailDataset.content = mailDataset.content.replace("{userid}",errorInfo.getUserId());
            mailDataset.content = mailDataset.content.replace("{error}",errorInfo.getError());
        }

        // メール送信
        for (UserInfoEntity userInfoEntity : sendMailTrueUserInfo) {
            // One dataset is reused, and only its first "to" slot is overwritten, so each send
            // goes to a single recipient.
            mailDataset.toArray[0] = userInfoEntity.getMailAddress();
            mailService.send(mailDataset);
        }
        // イベントログ出力
        if (sendMailTrueUserInfo.size() > 0) {
            // Logged once per sendMail with the subject as its argument, and only when the
            // recipient list is not empty.
            eventLogger.info(
                _messageSource.getMessage(
                    "BA203060",
                    new String[] {mailDataset.subject}
                    ,Locale.getDefault()
                )
            );
        }
        systemLogger.debug(methodName, "end");
    }
}
