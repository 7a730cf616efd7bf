/*
 * Spring MVC controller for the management-software settings screen. It shows the saved Prism, CVM
 * and vCSA connection settings and offers three cluster layouts: Nutanix AHV, Nutanix ESXi and
 * VMware ESXi. For the chosen layout it probes each endpoint, lists that layout's hypervisor
 * hosts, and saves everything through csvUtilService as node rows plus a constitution code in the
 * system record. Each layout has a POST that checks and shows its host list, and a POST "/save"
 * that checks again and persists through the shared updateInfo. The edited form is kept in the
 * HTTP session under "management" so the GET screen can show entered values again after a
 * redirect; updateInfo removes it once saved.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpSession;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.AccountDto;
import jp.co.ixdadex.oss.ups.va.dto.NodeInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.VcsaSessionRestApiDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.ManagementForm;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingManagementServerRow;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import jp.co.ixdadex.oss.ups.va.service.LoginUserService;
import jp.co.ixdadex.oss.ups.va.service.NodeRefreshService;
import jp.co.ixdadex.oss.ups.va.service.NutanixService;
import jp.co.ixdadex.oss.ups.va.service.NwCardUtilsService;
import jp.co.ixdadex.oss.ups.va.service.SshService;
import jp.co.ixdadex.oss.ups.va.service.VmWareService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * <PRE>
 * 管理ソフト設定画面制御クラス
 * </PRE>
 *
 */
@Controller
public class ManagementController extends BaseController {

    /**
     * コンストラクタ
     */
    public ManagementController() {
        super(ManagementController.class);
    }

    /**
     * セッション
     */
    @Autowired
    HttpSession session;

    /**
     * Nutanixサービス
     */
    @Autowired
    NutanixService nutanixService;

    /**
     * VMwareサービス
     */
    @Autowired
    VmWareService vmWareService;

    /**
     * SSHサービス
     */
    @Autowired
    SshService sshService;

    /**
     * NICサービス
     */
    @Autowired
    NwCardUtilsService nwCardUtilsService;

    /**
     * ノード情報更新サービス
     */
    @Autowired
    NodeRefreshService nodeRefreshService;

    /** 管理対象種別コード（仮想マシン）*/
    private final String TYPE_CODE_VIRTUAL_MACHINE = "2";

    /** 管理対象種別コード（管理ソフト）*/
    private final String TYPE_CODE_MANAGING_SOFTWARE = "3";

    /** 管理対象種別コード（物理サーバ）*/
    private final String TYPE_CODE_PHYSICAL_SERVER = "4";

    /** 管理ソフト種別コード（Prism）*/
    private final String SOFT_TYPE_CODE_PRISM = "1";

    /** 管理ソフト種別コード（CVM）*/
    private final String SOFT_TYPE_CODE_CVM = "2";

    /** 管理ソフト種別コード（vCSA）*/
    private final String SOFT_TYPE_CODE_VCSA = "3";

    /** 管理ソフト種別コード（ESXi）*/
    private final String SOFT_TYPE_CODE_ESXI = "4";

    /** 管理ソフト種別コード（AHV）*/
    private final String SOFT_TYPE_CODE_AHV = "5";

    /** ステータス（正常）*/
    private final String STATUS_CODE_SUCCESS = "1";

    /** Httpステータス（正常）*/
    private final String HTTP_STATUS_SUCCESS = "2";

    /** 構成コード（Nutanix（AHV））*/
    private final String CONSTITUTION_CODE_NUTANIX_AHV = "1";

    /** 構成コード（Nutanix（ESXi））*/
    private final String CONSTITUTION_CODE_NUTANIX_ESXI = "2";

    /** 構成コード（VMware（ESXi））*/
    private final String CONSTITUTION_CODE_VMWARE_ESXI = "3";

    /** セッション管理用変数(管理ソフト設定) */
    private final String SESSION_MANAGEMENT                  = "management";

    /** Prism */
    private final String TARGET_NAME_PRISM = "Prism";
    /** CVM */
    private final String TARGET_NAME_CVM = "CVM";
    /** vCSA */
    private final String TARGET_NAME_VCSA = "vCSA";
    /** AHV  */
    private final String TARGET_NAME_AHV = "AHV ";
    /** ESXi */
    private final String TARGET_NAME_ESXI = "ESXi ";

    /** 1:更新成功*/
    private final String UPDATE_SUCCESS = "1";
    /** 2:更新失敗*/
    private final String UPDATE_FAILURE = "2";
    /** 3:管理ソフト設定登録失敗 */
    private final String REGISTER_MANAGEMENT_SOFT_SETTING_FAILURE = "3";

    /** Prismポート番号 初期値 */
    private final String PRISM_HTTPS_PORT_DEFAULT = "9440";
    /** vCSAポート番号 初期値 */
    private final String VCSA_HTTPS_PORT_DEFAULT = "443";
    /** SSHポート番号 初期値 */
    private final String SSH_PORT_DEFAULT   = "22";

    /** メッセージ ID : 権限エラー **/
    private final String MESSAGE_AUTHORITY_ERROR = "200001";

    /** メッセージ ID : 基本設定未設定エラー **/
    private final String MESSAGE_BASIC_SETTING_INCOMPLETE = "200002";

    /** メッセージ ID : 稼働ステータスエラー **/
    private final String MESSAGE_RUNNING_ERROR = "200003";

    /** メッセージ ID : ノード情報更新失敗メッセージ */
    private final String MESSAGE_NODEREFRESH_ERROR = "200307";

    /** メッセージ ID : 管理ソフト接続失敗メッセージ */
    private final String MESSAGE_MANAGING_SOFTWARE_CONNECT_ERROR = "201001";

    /** メッセージ ID : 管理ソフト設定確認メッセージ */
    private final String MESSAGE_CONFILM = "201002";

    /** メッセージ ID : 管理ソフト未登録エラー **/
    private final String MESSAGE_MANAGING_SOFTWARE_NONE_ERROR = "201003";

    /** メッセージ ID : 管理ソフト設定ファイル登録失敗メッセージ */
    private final String MESSAGE_REGISTER_MANAGEMENT_SOFT_SETTING_ERROR = "200205";

    /** 操作ログ メッセージ ID :「設定更新：{0}」 */
    private final String EVENTLOG_SETTING_UPDATE = "BA203010";

    /** 操作ログ プロセス名「「管理ソフト設定」 */
    private final String EVENTLOG_PROCESS_NAME = "管理ソフト設定";

    /** 操作ログ プロセス内容：更新」 */
    private final String EVENTLOG_PROCESS_CONTENT = "更新";

    /**
     * 管理ソフト設定：管理ソフト設定画面遷移
     *
     * @param model Model
     * @param message メッセージ
     * @param errorMessage エラーメッセージ
     * @return 設定画面
     * @throws Exception
     */
    @GetMapping("/management")
    public String management(Model model,
                            @ModelAttribute("message") String message,
                            @ModelAttribute("errorMessage") String errorMessage) throws Exception {

        // 各種初期化
        final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
        // methodName comes from an anonymous class's enclosing method, so it always equals this
        // handler's name and tags the start and end debug lines without a hand-typed string;
        // systemLogger, csvUtilService and the message sources are inherited from BaseController.
        systemLogger.debug(methodName, "start");
        // This is null on the first visit or after updateInfo has removed it. Otherwise it is the
        // form a layout POST stored before running its checks, so values the user typed survive
        // the redirect back to this screen.
        ManagementForm managementInfo = (ManagementForm) session.getAttribute(SESSION_MANAGEMENT);

        // The empty list is replaced at once by getNodeInfo's result. An empty result is how this
        // screen detects that basic settings have not been saved yet.
        List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();
        // ノード情報取得
        nodeInfoList = csvUtilService.getNodeInfo();

        boolean basicSettingFlag = false;
        // With no nodes at all the whole else branch is skipped. managementForm may then be null
        // or a stale session form, and no default ports are filled in; the view gets
        // basicSettingFlag true so it can react to that.
        if(nodeInfoList.size() == 0 ) {
            // 基本設定が未設定の場合
            basicSettingFlag = true;
            // This overwrites any errorMessage that arrived as a flash attribute. new String[1]
            // passes a single null argument to the message format.
            errorMessage = _messageSource.getMessage(MESSAGE_BASIC_SETTING_INCOMPLETE, new String[1], Locale.JAPAN);
        }
        else
        {
            // セッションにデータがない場合
            if(StringUtils.isEmpty(managementInfo))
            {
                // A fresh form is built from stored data only when the session holds none.
                // Spring's StringUtils.isEmpty on an object is true just for null or an empty
                // String, so an existing session form is never reloaded from storage here.
                managementInfo = new ManagementForm();

                // The new entity is only a placeholder; getSystemInfo's result replaces it on the
                // next statement.
                SystemInfoEntity systemInfo = new SystemInfoEntity();
                // システム情報取得
                systemInfo = csvUtilService.getSystemInfo();

                // A non-empty constitution code means updateInfo has saved a layout before, so the
                // stored Prism, CVM and vCSA rows are loaded. Otherwise the form gets constitution
                // "0", which matches none of the layout codes "1" to "3".
                if(!StringUtils.isEmpty(systemInfo.getConstitutionCode()))
                {
                    // 管理ソフト設定
                    List<NodeInfoEntity> managingSoftwareInfoList = new ArrayList<NodeInfoEntity>();
                    // 管理ソフトノード情報を取得
                    managingSoftwareInfoList = csvUtilService.getNodeInfoByType(TYPE_CODE_MANAGING_SOFTWARE);
                    // Each holder starts as an empty entity, so the setters below never
                    // dereference null when a soft type has no stored row. If several rows share a
                    // soft type, the loop keeps the last one it meets.
                    NodeInfoEntity prismInfo = new NodeInfoEntity();
                    NodeInfoEntity cvmInfo = new NodeInfoEntity();
                    NodeInfoEntity vcsaInfo = new NodeInfoEntity();
                    for (NodeInfoEntity nodeInfoEntity : managingSoftwareInfoList) {
                        // P：Prism
                        if(SOFT_TYPE_CODE_PRISM.equals(nodeInfoEntity.getSoftTypeCode()))
                        {
                            prismInfo = nodeInfoEntity;
                        }
                        // C：CVM
                        if(SOFT_TYPE_CODE_CVM.equals(nodeInfoEntity.getSoftTypeCode()))
                        {
                            cvmInfo = nodeInfoEntity;
                        }
                        // V：vCSA
                        if(SOFT_TYPE_CODE_VCSA.equals(nodeInfoEntity.getSoftTypeCode()))
                        {
                            vcsaInfo = nodeInfoEntity;
                        }
                    }
                    // The stored constitution code tells the view which of the three layouts is
                    // currently saved.
                    managementInfo.setConstitution(systemInfo.getConstitutionCode());
                    managementInfo.setPrismIpAddress(prismInfo.getIpAddress());
                    managementInfo.setPrismHttpsPort(prismInfo.getHttpPort());
                    managementInfo.setPrismSshPort(prismInfo.getSshPort());
                    // Stored user IDs and passwords are kept encrypted, so they are decrypted for
                    // display; updateInfo encrypts them again on save. Prism carries both an HTTPS
                    // and an SSH port, which matches the two ports updateInfo writes for it.
                    managementInfo.setPrismUserId(CipherService.decrypt(prismInfo.getUserId()));
                    managementInfo.setPrismPassword(CipherService.decrypt(prismInfo.getPassword()));
                    managementInfo.setPrismDescription(prismInfo.getDescription());

                    managementInfo.setCvmIpAddress(cvmInfo.getIpAddress());
                    // CVM has no HTTPS field, because updateInfo stores only an SSH port for the
                    // CVM row.
                    managementInfo.setCvmSshPort(cvmInfo.getSshPort());
                    managementInfo.setCvmUserId(CipherService.decrypt(cvmInfo.getUserId()));
                    managementInfo.setCvmPassword(CipherService.decrypt(cvmInfo.getPassword()));
                    managementInfo.setCvmDescription(cvmInfo.getDescription());

                    managementInfo.setVcsaIpAddress(vcsaInfo.getIpAddress());
                    // vCSA is the opposite case: it has an HTTPS port but no SSH port, matching
                    // the vCSA rows updateInfo builds.
                    managementInfo.setVcsaHttpsPort(vcsaInfo.getHttpPort());
                    managementInfo.setVcsaUserId(CipherService.decrypt(vcsaInfo.getUserId()));
                    managementInfo.setVcsaPassword(CipherService.decrypt(vcsaInfo.getPassword()));
                    managementInfo.setVcsaDescription(vcsaInfo.getDescription());
                }
                else
                {
                    // システム情報登録されていない時
                    managementInfo.setConstitution("0");
                }
            }
            //以下、項目が空の場合は初期値をセット
            if(StringUtils.isEmpty(managementInfo.getPrismHttpsPort())){
                // Defaults apply both to a form loaded just now and to one taken from the session,
                // and only to blank fields. For example, a stored vCSA row with an empty HTTP port
                // shows 443, while a stored Prism port of 9441 is kept.
                managementInfo.setPrismHttpsPort(PRISM_HTTPS_PORT_DEFAULT);      //ポート番号

            }
            // SSH defaults to 22 for Prism and for CVM. The per-host SSH ports are defaulted
            // separately, when the layout handlers build their host rows.
            if(StringUtils.isEmpty(managementInfo.getPrismSshPort())){
                managementInfo.setPrismSshPort(SSH_PORT_DEFAULT);      //ポート番号

            }
            if(StringUtils.isEmpty(managementInfo.getCvmSshPort())){
                managementInfo.setCvmSshPort(SSH_PORT_DEFAULT);      //ポート番号

            }
            if(StringUtils.isEmpty(managementInfo.getVcsaHttpsPort())){
                managementInfo.setVcsaHttpsPort(VCSA_HTTPS_PORT_DEFAULT);      //ポート番号

            }
        }

        // All views read the form under the name managementForm. Flash values from a redirect
        // arrive through the @ModelAttribute parameters and are passed straight back, unless the
        // basic-settings check above replaced errorMessage.
        model.addAttribute("managementForm", managementInfo);
        model.addAttribute("basicSettingFlag", basicSettingFlag);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        setModelCommonInfo(model);
        systemLogger.debug(methodName, "end");

        // Every layout POST redirects here when one of its checks fails.
        return "management";
    }

    /**
     * 管理ソフト設定：Nutanix（AHV）管理ソフト設定画面遷移
     *
     * @param model Model
     * @param message メッセージ
     * @param errorMessage エラーメッセージ
     * @param form 管理ソフトフォーム
     * @param principal Principal
     * @param redirectAttributes RedirectAttributes
     * @return 設定画面
     * @throws Exception
     */
    @PostMapping("/management/nutanixahv")
    public String managementNutanixAhv(Model model,
                                        @ModelAttribute("message") String message,
                                        @ModelAttribute("errorMessage") String errorMessage,
                                        ManagementForm form,
                                        Principal principal,
                                        RedirectAttributes redirectAttributes) throws Exception {
        // 各種初期化
        final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // ログインしているユーザIDを取得
        Authentication auth = (Authentication) principal;
        // The Principal that Spring Security injects is cast to Authentication, and its principal
        // to AccountDto. A principal of any other type would fail with ClassCastException.
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        // loginUser is used only for the authority check below.
        final String loginUser = userDetails.getUsername();

        // 構成コード設定
        form.setConstitution(CONSTITUTION_CODE_NUTANIX_AHV);

        // セッションに設定
        session.removeAttribute(SESSION_MANAGEMENT);
        // The form is stored before the authority and running checks. Whichever check fails, the
        // redirect to /management then shows what was submitted, including the constitution code
        // set just above. Removing the attribute before setting it has the same end result as a
        // plain replace.
        session.setAttribute(SESSION_MANAGEMENT, form);

        // システム管理者ではない場合
        if (LoginUserService.checkAuthorityUser(loginUser))
        {
            // A true result from checkAuthorityUser is the rejection case here. The message
            // travels as a flash attribute so it survives the redirect and reaches the
            // errorMessage parameter of management.
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        // 稼働ステータスチェック
        if(SharedInfo.isRunning())
        {
            // No setting is changed while SharedInfo reports a running state. The current
            // stop/start status text is the message's single argument.
            errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[] {SharedInfo.getStopStartStatus().getText()},
                    Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        // Prism接続判定
        boolean prismConnectFlag = sshService.isConnect(form.getPrismIpAddress(), form.getPrismUserId(), form.getPrismPassword(), Integer.parseInt(form.getPrismSshPort()));
        // The SSH probe uses the Prism credentials from the form in plain text. Integer.parseInt
        // throws NumberFormatException for a blank or non-numeric SSH port, and that exception
        // leaves the handler instead of producing a message.
        if(!prismConnectFlag)
        {
            // Prism接続失敗
            errorMessage = _messageSource.getMessage(MESSAGE_MANAGING_SOFTWARE_CONNECT_ERROR,
                                                        new String[]{TARGET_NAME_PRISM},
                                                        Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        // Nutanix情報取得
        NodeInfoEntity nodeInfo = new NodeInfoEntity();
        // Address, HTTPS port and credentials are all the Prism query needs. This entity only
        // describes the request and is not stored.
        nodeInfo.setIpAddress(form.getPrismIpAddress());
        nodeInfo.setHttpPort(form.getPrismHttpsPort());
        nodeInfo.setUserId(form.getPrismUserId());
        nodeInfo.setPassword(form.getPrismPassword());

        NodeInfoDto nodeInfoDto = new NodeInfoDto();
        nodeInfoDto = nutanixService.getManageSoftInfo(nodeInfo);
        // The call counts as a success only when the HTTP status string starts with "2". For
        // example "200" passes, while "401" or "500" fail; an empty status string would make
        // substring throw. A failure reuses the Prism connection message.
        if (!HTTP_STATUS_SUCCESS.equals(nodeInfoDto.getHttpStatus().substring(0, 1))) {
            // Nutanix情報取得失敗
            errorMessage = _messageSource.getMessage(MESSAGE_MANAGING_SOFTWARE_CONNECT_ERROR,
                                                        new String[]{TARGET_NAME_PRISM},
                                                        Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        // CVM接続判定
        boolean cvmConnectFlag = sshService.isConnect(form.getCvmIpAddress(), form.getCvmUserId(), form.getCvmPassword(), Integer.parseInt(form.getCvmSshPort()));
        // The CVM probe only checks reachability. Its result is not stored, and no CVM data is
        // read.
        if(!cvmConnectFlag)
        {
            // CVM接続失敗
            errorMessage = _messageSource.getMessage(MESSAGE_MANAGING_SOFTWARE_CONNECT_ERROR,
                                                        new String[]{TARGET_NAME_CVM},
                                                        Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";

        }

        // ポート番号はデフォルト値
        List<BasicSettingManagementServerRow> managementServerList = new ArrayList<BasicSettingManagementServerRow>();
        // Host rows come from what Prism reported. Only entries with soft type "5" (AHV) and
        // status "1" are kept, and each starts with SSH port 22 and no credentials. For example,
        // three reported AHV hosts, one of them with status "2", give two rows.
        for (NodeInfoEntity nodeInfoEntity : nodeInfoDto.getNodeInfoEntityList()) {
            if(SOFT_TYPE_CODE_AHV.equals(nodeInfoEntity.getSoftTypeCode())
                    && STATUS_CODE_SUCCESS.equals(nodeInfoEntity.getStatusCode())){
                BasicSettingManagementServerRow managementServerRow = new BasicSettingManagementServerRow();
                managementServerRow.setIpAddress(nodeInfoEntity.getIpAddress());
                managementServerRow.setSshPort(SSH_PORT_DEFAULT);
                managementServerList.add(managementServerRow);
            }
        }
        // The AHV rows saved earlier are read back so that a host configured before keeps its
        // stored SSH port, user, password and description.
        List<NodeInfoEntity> managementInfoList = new ArrayList<NodeInfoEntity>();
        // 管理ソフトノード情報を取得
        managementInfoList = csvUtilService.getNodeInfoByType(TYPE_CODE_MANAGING_SOFTWARE);
        List<NodeInfoEntity> ahvInfoList = new ArrayList<NodeInfoEntity>();
        for (NodeInfoEntity managementInfoEntity : managementInfoList)
        {
            if(SOFT_TYPE_CODE_AHV.equals(managementInfoEntity.getSoftTypeCode()))
            {
                ahvInfoList.add(managementInfoEntity);
            }
        }
        // CSVファイルに登録されたAHVの情報があれば設定する
        for (NodeInfoEntity ahvInfoEntity : ahvInfoList)
        {
            // Matching is by exact IP string. A saved AHV whose address Prism no longer reports
            // does not appear, and a newly reported host keeps the defaults set above.
            for (int i = 0; i < managementServerList.size(); i++)
            {
                BasicSettingManagementServerRow managementServerRow = managementServerList.get(i);
                if(ahvInfoEntity.getIpAddress().equals(managementServerRow.getIpAddress()))
                {
                    // Stored credentials are decrypted here so the view shows them as plain
                    // values, in the same way the Prism fields are shown on the GET screen.
                    managementServerRow.setSshPort(ahvInfoEntity.getSshPort());
                    managementServerRow.setUserId(CipherService.decrypt(ahvInfoEntity.getUserId()));
                    managementServerRow.setPassword(CipherService.decrypt(ahvInfoEntity.getPassword()));
                    managementServerRow.setDescription(ahvInfoEntity.getDescription());
                }
            }
        }

        // 取得したAHV情報を画面に設定
        form.setManagementServerList(managementServerList);

        // When every check passes, the layout view is rendered directly instead of redirecting,
        // with the host list just built on the form.
        model.addAttribute("managementForm", form);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        setModelCommonInfo(model);
        systemLogger.debug(methodName, "end");

        return "management_nutanixahv";
    }


    /**
     * 管理ソフト設定：Nutanix（AHV）管理ソフト設定保存
     *
     * @param model Model
     * @param form 管理ソフトフォーム
     * @param principal Principal
     * @param redirectAttributes RedirectAttributes
     * @return 設定画面
     * @throws Exception
     */
    @PostMapping("/management/nutanixahv/save")
    public String managementNutanixAhvSave(Model model,
                                           ManagementForm form,
                                           Principal principal,
                                           RedirectAttributes redirectAttributes) throws Exception {
        // 各種初期化
        final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");
        // Both messages start as null. When the save goes through, exactly one of them is set
        // before the final render.
        String message = null;
        String errorMessage = null;

        // ログインしているユーザIDを取得
        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        final String loginUser = userDetails.getUsername();

        // ユーザ権限チェック
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            // Unlike the show step, the save step does not put the form into the session first.
            // After this redirect, /management shows whatever the session held before.
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        // 稼働ステータスチェック
        if(SharedInfo.isRunning())
        {
            errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[] {SharedInfo.getStopStartStatus().getText()},
                    Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        // AHVのssh接続確認
        int i = 1;
        // Every host row is probed over SSH before anything is written, and the first failure
        // stops the loop and shows the AHV view again with the user's input. i counts rows from 1,
        // and TARGET_NAME_AHV ends in a space, so a failure on the second row names "AHV 2".
        for (BasicSettingManagementServerRow managementServerInfo : form.getManagementServerList())
        {
            boolean connectFlag = sshService.isConnect(managementServerInfo.getIpAddress(), managementServerInfo.getUserId(), managementServerInfo.getPassword(), Integer.parseInt(managementServerInfo.getSshPort()));
            if(!connectFlag)
            {
                String targetName = TARGET_NAME_AHV + String.valueOf(i);
                errorMessage = _messageSource.getMessage(MESSAGE_MANAGING_SOFTWARE_CONNECT_ERROR,
                                                            new String[]{targetName},
                                                            Locale.JAPAN);
                model.addAttribute("managementForm", form);
                model.addAttribute("errorMessage", errorMessage);
                setModelCommonInfo(model);
                systemLogger.debug(methodName, "end");
                return "management_nutanixahv";
            }
            else
            {
                // i only advances after a successful probe, so it always equals the position of
                // the row being probed.
                i = i + 1;
            }
        }

        // No vCSA session is passed, because updateInfo reads physical servers through Prism when
        // the form's constitution is "1". updateInfo returns "2" if that fetch fails, "3" if the
        // data was saved but registerManagementSoftSetting failed, and "1" on full success.
        String result = updateInfo(form, null);
        // A "2" is shown as a Prism connection failure. updateInfo returns it before the node
        // table is rewritten.
        if(UPDATE_FAILURE.equals(result))
        {
            // 更新失敗＝Prism情報が取得できなかった
            errorMessage = _messageSource.getMessage(MESSAGE_MANAGING_SOFTWARE_CONNECT_ERROR,
                                                        new String[]{TARGET_NAME_PRISM},
                                                        Locale.JAPAN);
            model.addAttribute("managementForm", form);
            model.addAttribute("errorMessage", errorMessage);
            setModelCommonInfo(model);
            systemLogger.debug(methodName, "end");
            return "management_nutanixahv";
        }
        else if(REGISTER_MANAGEMENT_SOFT_SETTING_FAILURE.equals(result))
        {
            // 設定ファイル登録失敗
            errorMessage = _messageSource.getMessage(MESSAGE_REGISTER_MANAGEMENT_SOFT_SETTING_ERROR, new String[1], Locale.JAPAN);
        }
        else
        {
            // 更新成功の場合
            message = _messageSource.getMessage(MESSAGE_CONFILM, new String[]{}, Locale.JAPAN);
        }

        // A registration failure ("3") still reaches this point: the nodes are already saved, and
        // only the error text differs from a success.
        model.addAttribute("managementForm", form);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        setModelCommonInfo(model);
        systemLogger.debug(methodName, "end");

        return "management_nutanixahv";
    }


    /**
     * 管理ソフト設定：Nutanix（ESXi）管理ソフト設定画面遷移
     *
     * @param model Model
     * @param message メッセージ
     * @param errorMessage エラーメッセージ
     * @param form 管理ソフトフォーム
     * @param principal Principal
     * @param redirectAttributes RedirectAttributes
     * @return 設定画面
     * @throws Exception
     */
    @PostMapping("/management/nutanixesxi")
    public String managementNutanixEsxi(Model model,
                                        @ModelAttribute("message") String message,
                                        @ModelAttribute("errorMessage") String errorMessage,
                                        ManagementForm form,
                                        Principal principal,
                                        RedirectAttributes redirectAttributes) throws Exception {
        // 各種初期化
        final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
        // This handler follows the AHV show step up to the CVM probe. It then adds a vCSA login,
        // because the ESXi hosts are listed by vCSA rather than by Prism.
        systemLogger.debug(methodName, "start");

        // ログインしているユーザIDを取得
        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        final String loginUser = userDetails.getUsername();

        // 構成コード設定
        form.setConstitution(CONSTITUTION_CODE_NUTANIX_ESXI);

        // セッションに設定
        session.removeAttribute(SESSION_MANAGEMENT);
        // As in the AHV show step, the form is stored with its constitution code, here "2", before
        // any check can redirect.
        session.setAttribute(SESSION_MANAGEMENT, form);

        // システム管理者ではない場合
        if (LoginUserService.checkAuthorityUser(loginUser))
        {
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        // 稼働ステータスチェック
        if(SharedInfo.isRunning())
        {
            // The running-state check blocks the ESXi layout in the same way as the AHV layout,
            // using the current status text as the argument.
            errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                        new String[] {SharedInfo.getStopStartStatus().getText()},Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        // Prism接続判定
        boolean connectFlag = sshService.isConnect(form.getPrismIpAddress(), form.getPrismUserId(), form.getPrismPassword(), Integer.parseInt(form.getPrismSshPort()));
        // The Prism probe and query below check the Prism endpoint only. The host list for this
        // layout comes later, from vCSA.
        if(!connectFlag)
        {
            // Prism接続失敗
            errorMessage = _messageSource.getMessage(MESSAGE_MANAGING_SOFTWARE_CONNECT_ERROR,
                                                        new String[]{TARGET_NAME_PRISM},
                                                        Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        // Nutanix情報取得
        NodeInfoEntity prismNodeInfo = new NodeInfoEntity();
        prismNodeInfo.setIpAddress(form.getPrismIpAddress());
        prismNodeInfo.setHttpPort(form.getPrismHttpsPort());
        prismNodeInfo.setUserId(form.getPrismUserId());
        prismNodeInfo.setPassword(form.getPrismPassword());

        NodeInfoDto prismNodeInfoDto = new NodeInfoDto();
        prismNodeInfoDto = nutanixService.getManageSoftInfo(prismNodeInfo);
        // Status strings are judged by their first character, as in the AHV show step, so "200"
        // passes and "403" fails.
        if (!HTTP_STATUS_SUCCESS.equals(prismNodeInfoDto.getHttpStatus().substring(0, 1))) {
            // Nutanix情報取得失敗
            errorMessage = _messageSource.getMessage(MESSAGE_MANAGING_SOFTWARE_CONNECT_ERROR,
                                                        new String[]{TARGET_NAME_PRISM},
                                                        Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        // CVM接続判定
        boolean cvmConnectFlag = sshService.isConnect(form.getCvmIpAddress(), form.getCvmUserId(), form.getCvmPassword(), Integer.parseInt(form.getCvmSshPort()));
        // The CVM probe is a reachability check only; nothing it returns is used.
        if(!cvmConnectFlag)
        {
            // CVM接続失敗
            errorMessage = _messageSource.getMessage(MESSAGE_MANAGING_SOFTWARE_CONNECT_ERROR,
                                                        new String[]{TARGET_NAME_CVM},
                                                        Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        // Both stay null unless the login branch runs. vcsaInfo is kept so the same request entity
        // can be passed to deleteVcsaSession at the end.
        VcsaSessionRestApiDto vcsaSessionRestApiDto = null;
        NodeInfoEntity vcsaInfo = null;
        // vCSAセッション取得
        if(!CONSTITUTION_CODE_NUTANIX_AHV.equals(form.getConstitution()))
        {
            // The constitution was set to "2" at the start of this handler, so this branch is
            // always taken here and a vCSA session is always requested.
            vcsaInfo = new NodeInfoEntity();
            vcsaInfo.setIpAddress(form.getVcsaIpAddress());
            vcsaInfo.setUserId(form.getVcsaUserId());
            vcsaInfo.setPassword(form.getVcsaPassword());

            vcsaSessionRestApiDto = vmWareService.getVcsaSession(vcsaInfo);
            // A null session means the vCSA login failed. This message is looked up by key through
            // messageSource, a different accessor from _messageSource, with no locale or
            // arguments.
            if(Objects.isNull(vcsaSessionRestApiDto)) {
                redirectAttributes.addFlashAttribute("errorMessage",  messageSource.getMessage("VM001005"));
                systemLogger.debug(methodName, "end");
                return "redirect:/management";
            }
        }

        // vCSA情報取得
        NodeInfoEntity nodeInfo = new NodeInfoEntity();
        // This second entity also carries the HTTPS port, which the login request above did not
        // set.
        nodeInfo.setIpAddress(form.getVcsaIpAddress());
        nodeInfo.setHttpPort(form.getVcsaHttpsPort());
        nodeInfo.setUserId(form.getVcsaUserId());
        nodeInfo.setPassword(form.getVcsaPassword());

        NodeInfoDto nodeInfoDto = new NodeInfoDto();
        nodeInfoDto = vmWareService.getManageSoftInfo(vcsaSessionRestApiDto, nodeInfo);
        // A non-2xx answer from vCSA redirects with the vCSA connection message.
        if (!HTTP_STATUS_SUCCESS.equals(nodeInfoDto.getHttpStatus().substring(0, 1))) {
            // vCSA情報取得失敗
            errorMessage = _messageSource.getMessage(MESSAGE_MANAGING_SOFTWARE_CONNECT_ERROR,
                                                        new String[]{TARGET_NAME_VCSA},
                                                        Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }
        // ポート番号はデフォルト値
        List<BasicSettingManagementServerRow> managementServerList = new ArrayList<BasicSettingManagementServerRow>();
        // Only entries with soft type "4" (ESXi) and status "1" become host rows, each with SSH
        // port 22 until a saved row overrides it.
        for (NodeInfoEntity nodeInfoEntity : nodeInfoDto.getNodeInfoEntityList()) {
            if(SOFT_TYPE_CODE_ESXI.equals(nodeInfoEntity.getSoftTypeCode())
                    && STATUS_CODE_SUCCESS.equals(nodeInfoEntity.getStatusCode())){
                BasicSettingManagementServerRow managementServerRow = new BasicSettingManagementServerRow();
                managementServerRow.setIpAddress(nodeInfoEntity.getIpAddress());
                managementServerRow.setSshPort(SSH_PORT_DEFAULT);
                managementServerList.add(managementServerRow);
            }
        }

        // 対象のESXi情報がない場合
        if(managementServerList.size() == 0)
        {
            // An empty host list is reported through the "message" flash attribute rather than
            // "errorMessage".
            message = _messageSource.getMessage(MESSAGE_MANAGING_SOFTWARE_NONE_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("message", message);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        List<NodeInfoEntity> managementInfoList = new ArrayList<NodeInfoEntity>();
        // 管理ソフトノード情報を取得
        managementInfoList = csvUtilService.getNodeInfoByType(TYPE_CODE_MANAGING_SOFTWARE);
        // Saved ESXi rows are collected so that hosts configured before keep their stored SSH
        // port, credentials and description.
        List<NodeInfoEntity> esxiInfoList = new ArrayList<NodeInfoEntity>();
        for (NodeInfoEntity managementInfoEntity : managementInfoList)
        {
            if(SOFT_TYPE_CODE_ESXI.equals(managementInfoEntity.getSoftTypeCode()))
            {
                esxiInfoList.add(managementInfoEntity);
            }
        }
        // CSVファイルに登録されたESXiの情報があれば設定する
        for (NodeInfoEntity esxiInfoEntity : esxiInfoList)
        {
            for (int i = 0; i < managementServerList.size(); i++)
            {
                BasicSettingManagementServerRow managementServerRow = managementServerList.get(i);
                // Rows are matched by exact IP string. Saved hosts that vCSA no longer lists are
                // left out, and new hosts keep the defaults.
                if(esxiInfoEntity.getIpAddress().equals(managementServerRow.getIpAddress()))
                {
                    managementServerRow.setSshPort(esxiInfoEntity.getSshPort());
                    managementServerRow.setUserId(CipherService.decrypt(esxiInfoEntity.getUserId()));
                    managementServerRow.setPassword(CipherService.decrypt(esxiInfoEntity.getPassword()));
                    managementServerRow.setDescription(esxiInfoEntity.getDescription());
                }
            }
        }

        // The vCSA session is released once the host list is complete; the rest of this handler
        // only fills the model.
        vmWareService.deleteVcsaSession(vcsaSessionRestApiDto, vcsaInfo);

        // 取得したESXi情報を画面に設定
        form.setManagementServerList(managementServerList);

        model.addAttribute("managementForm", form);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        setModelCommonInfo(model);
        systemLogger.debug(methodName, "end");

        return "management_nutanixesxi";
    }

    /**
     * 管理ソフト設定：Nutanix（ESXi）管理ソフト設定保存
     *
     * @param model Model
     * @param form 管理ソフトフォーム
     * @param principal Principal
     * @param redirectAttributes RedirectAttributes
     * @return 設定画面
     * @throws Exception
     */
    @PostMapping("/management/nutanixesxi/save")
    public String managementNutanixEsxiSave(Model model,
                                            ManagementForm form,
                                            Principal principal,
                                            RedirectAttributes redirectAttributes) throws Exception {
        // 各種初期化
        final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");
        // message and errorMessage start as null. The refresh step near the end can set
        // errorMessage even after a success message has been set.
        String message = null;
        String errorMessage = null;

        // ログインしているユーザIDを取得
        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        final String loginUser = userDetails.getUsername();

        // ユーザ権限チェック
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            // The save step does not store the form in the session, so a redirect here shows the
            // session form saved by the show step.
            return "redirect:/management";
        }

        // 稼働ステータスチェック
        if(SharedInfo.isRunning())
        {
            errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                new String[] {SharedInfo.getStopStartStatus().getText()}, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        // ESXiのssh接続確認
        int i = 1;
        for (BasicSettingManagementServerRow managementServerInfo : form.getManagementServerList())
        {
            // Each ESXi row is probed over SSH before anything is saved. TARGET_NAME_ESXI ends in
            // a space, so the third row's failure is reported as "ESXi 3".
            boolean connectFlag = sshService.isConnect(managementServerInfo.getIpAddress(), managementServerInfo.getUserId(), managementServerInfo.getPassword(), Integer.parseInt(managementServerInfo.getSshPort()));
            if(!connectFlag)
            {
                String targetName = TARGET_NAME_ESXI + String.valueOf(i);
                errorMessage = _messageSource.getMessage(MESSAGE_MANAGING_SOFTWARE_CONNECT_ERROR,
                                                            new String[]{targetName},
                                                            Locale.JAPAN);
                model.addAttribute("managementForm", form);
                model.addAttribute("errorMessage", errorMessage);
                setModelCommonInfo(model);
                systemLogger.debug(methodName, "end");
                return "management_nutanixesxi";
            }
            else
            {
                i = i + 1;
            }
        }

        VcsaSessionRestApiDto vcsaSessionRestApiDto = null;
        NodeInfoEntity nodeInfoEntity = null;
        // vCSAセッション取得
        if(!CONSTITUTION_CODE_NUTANIX_AHV.equals(form.getConstitution()))
        {
            // Here the constitution comes from the posted form. A value of "1" would skip the vCSA
            // login, and updateInfo would then read physical servers through Prism with a null
            // session.
            nodeInfoEntity = new NodeInfoEntity();
            nodeInfoEntity.setIpAddress(form.getVcsaIpAddress());
            nodeInfoEntity.setUserId(form.getVcsaUserId());
            nodeInfoEntity.setPassword(form.getVcsaPassword());
            vcsaSessionRestApiDto = vmWareService.getVcsaSession(nodeInfoEntity);

            if(Objects.isNull(vcsaSessionRestApiDto)) {
                model.addAttribute("managementForm", form);
                // The login failure is reported on the ESXi view itself with the user's input,
                // instead of redirecting as the show step does.
                model.addAttribute("errorMessage",  messageSource.getMessage("VM001005"));
                setModelCommonInfo(model);
                systemLogger.debug(methodName, "end");
                return "management_nutanixesxi";
            }
        }

        // For this layout a "2" result is reported as a vCSA failure, because updateInfo queries
        // vCSA for every constitution other than "1".
        String result = updateInfo(form, vcsaSessionRestApiDto);
        if(UPDATE_FAILURE.equals(result))
        {
            // 更新失敗＝vCSA情報が取得できなかった
            errorMessage = _messageSource.getMessage(MESSAGE_MANAGING_SOFTWARE_CONNECT_ERROR,
                                                        new String[]{TARGET_NAME_VCSA},
                                                        Locale.JAPAN);
            model.addAttribute("managementForm", form);
            model.addAttribute("errorMessage", errorMessage);
            setModelCommonInfo(model);
            systemLogger.debug(methodName, "end");
            return "management_nutanixesxi";
        }
        else if(REGISTER_MANAGEMENT_SOFT_SETTING_FAILURE.equals(result))
        {
            // 設定ファイル登録失敗
            errorMessage = _messageSource.getMessage(MESSAGE_REGISTER_MANAGEMENT_SOFT_SETTING_ERROR, new String[1], Locale.JAPAN);
        }
        else
        {
            // 更新成功の場合
            message = _messageSource.getMessage(MESSAGE_CONFILM, new String[]{}, Locale.JAPAN);
        }

        // The node refresh runs after both a successful save and a registration failure ("3"),
        // using the same vCSA session. If it throws, its message replaces errorMessage, so a
        // registration-failure text is lost, while a success text in message is kept.
        try {
            // ノード情報更新
            nodeRefreshService.refresh(vcsaSessionRestApiDto);
        } catch (Exception e) {
            errorMessage = _messageSource.getMessage(MESSAGE_NODEREFRESH_ERROR, new String[1], Locale.JAPAN);
        }

        // The session is deleted only after the refresh, because the refresh uses it.
        vmWareService.deleteVcsaSession(vcsaSessionRestApiDto, nodeInfoEntity);

        model.addAttribute("managementForm", form);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        setModelCommonInfo(model);
        systemLogger.debug(methodName, "end");

        return "management_nutanixesxi";
    }

    /**
     * 管理ソフト設定：VMware（ESXi）管理ソフト設定画面遷移
     *
     * @param model Model
     * @param message メッセージ
     * @param errorMessage エラーメッセージ
     * @param form 管理ソフトフォーム
     * @param principal Principal
     * @param redirectAttributes RedirectAttributes
     * @return 設定画面
     * @throws Exception
     */
    @PostMapping("/management/vmwareesxi")
    public String managementVmwareEsxi(Model model,
                                        @ModelAttribute("message") String message,
                                        @ModelAttribute("errorMessage") String errorMessage,
                                        ManagementForm form,
                                        Principal principal,
                                        RedirectAttributes redirectAttributes) throws Exception {
        // 各種初期化
        final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
        // The VMware layout has no Prism or CVM, so after the common checks the vCSA login is the
        // first remote step.
        systemLogger.debug(methodName, "start");

        // ログインしているユーザIDを取得
        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        final String loginUser = userDetails.getUsername();

        // 構成コード設定
        form.setConstitution(CONSTITUTION_CODE_VMWARE_ESXI);

        // セッションに設定
        session.removeAttribute(SESSION_MANAGEMENT);
        // The form is stored with constitution "3" before the checks, so a redirect shows the
        // VMware choice.
        session.setAttribute(SESSION_MANAGEMENT, form);

        // システム管理者ではない場合
        if (LoginUserService.checkAuthorityUser(loginUser))
        {
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        // 稼働ステータスチェック
        if(SharedInfo.isRunning())
        {
            // Settings are blocked while SharedInfo reports a running state, as in the Nutanix
            // handlers.
            errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                        new String[] {SharedInfo.getStopStartStatus().getText()}, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        VcsaSessionRestApiDto vcsaSessionRestApiDto = null;
        NodeInfoEntity vcsaInfo = null;
        // vCSAセッション取得
        if(!CONSTITUTION_CODE_NUTANIX_AHV.equals(form.getConstitution()))
        {
            // The constitution was just set to "3", so this branch always runs and vCSA is always
            // logged in.
            vcsaInfo = new NodeInfoEntity();
            vcsaInfo.setIpAddress(form.getVcsaIpAddress());
            vcsaInfo.setUserId(form.getVcsaUserId());
            vcsaInfo.setPassword(form.getVcsaPassword());
            vcsaSessionRestApiDto = vmWareService.getVcsaSession(vcsaInfo);

            if(Objects.isNull(vcsaSessionRestApiDto)) {
                redirectAttributes.addFlashAttribute("errorMessage", messageSource.getMessage("VM001005"));
                systemLogger.debug(methodName, "end");
                return "redirect:/management";
            }
        }
        // vCSA情報取得
        NodeInfoEntity nodeInfo = new NodeInfoEntity();
        nodeInfo.setIpAddress(form.getVcsaIpAddress());
        nodeInfo.setHttpPort(form.getVcsaHttpsPort());
        nodeInfo.setUserId(form.getVcsaUserId());
        nodeInfo.setPassword(form.getVcsaPassword());

        NodeInfoDto nodeInfoDto = new NodeInfoDto();
        nodeInfoDto = vmWareService.getManageSoftInfo(vcsaSessionRestApiDto, nodeInfo);
        // A status not starting with "2" is treated as a failed vCSA query and redirects with the
        // vCSA message.
        if (!HTTP_STATUS_SUCCESS.equals(nodeInfoDto.getHttpStatus().substring(0, 1))) {
            // vCSA情報取得失敗
            errorMessage = _messageSource.getMessage(MESSAGE_MANAGING_SOFTWARE_CONNECT_ERROR,
                                                        new String[]{TARGET_NAME_VCSA},
                                                        Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }
        // ポート番号はデフォルト値
        List<BasicSettingManagementServerRow> managementServerList = new ArrayList<BasicSettingManagementServerRow>();
        // Host rows keep only ESXi entries (soft type "4") with status "1", starting from SSH port
        // 22.
        for (NodeInfoEntity nodeInfoEntity : nodeInfoDto.getNodeInfoEntityList()) {
            if(SOFT_TYPE_CODE_ESXI.equals(nodeInfoEntity.getSoftTypeCode())
                    && STATUS_CODE_SUCCESS.equals(nodeInfoEntity.getStatusCode())){
                BasicSettingManagementServerRow managementServerRow = new BasicSettingManagementServerRow();
                managementServerRow.setIpAddress(nodeInfoEntity.getIpAddress());
                managementServerRow.setSshPort(SSH_PORT_DEFAULT);
                managementServerList.add(managementServerRow);
            }
        }

        // 対象のESXi情報がない場合
        if(managementServerList.size() == 0)
        {
            // With no usable ESXi host, the user gets a plain message instead of an empty settings
            // screen.
            message = _messageSource.getMessage(MESSAGE_MANAGING_SOFTWARE_NONE_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("message", message);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        List<NodeInfoEntity> managementInfoList = new ArrayList<NodeInfoEntity>();
        // 管理ソフトノード情報を取得
        managementInfoList = csvUtilService.getNodeInfoByType(TYPE_CODE_MANAGING_SOFTWARE);
        List<NodeInfoEntity> esxiInfoList = new ArrayList<NodeInfoEntity>();
        for (NodeInfoEntity managementInfoEntity : managementInfoList)
        {
            // Saved ESXi rows supply the stored SSH port, credentials and description for hosts
            // that are already configured.
            if(SOFT_TYPE_CODE_ESXI.equals(managementInfoEntity.getSoftTypeCode()))
            {
                esxiInfoList.add(managementInfoEntity);
            }
        }
        // CSVファイルに登録されたESXiの情報があれば設定する
        for (NodeInfoEntity esxiInfoEntity : esxiInfoList)
        {
            for (int i = 0; i < managementServerList.size(); i++)
            {
                BasicSettingManagementServerRow managementServerRow = managementServerList.get(i);
                // An exact IP match copies the saved values over the defaults. Unmatched hosts
                // keep port 22 and empty credentials.
                if(esxiInfoEntity.getIpAddress().equals(managementServerRow.getIpAddress()))
                {
                    managementServerRow.setSshPort(esxiInfoEntity.getSshPort());
                    managementServerRow.setUserId(CipherService.decrypt(esxiInfoEntity.getUserId()));
                    managementServerRow.setPassword(CipherService.decrypt(esxiInfoEntity.getPassword()));
                    managementServerRow.setDescription(esxiInfoEntity.getDescription());
                }
            }
        }
        // The vCSA session is no longer needed once the host rows are filled.
        vmWareService.deleteVcsaSession(vcsaSessionRestApiDto, vcsaInfo);
        // 取得したESXi情報を画面に設定
        form.setManagementServerList(managementServerList);

        model.addAttribute("managementForm", form);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        setModelCommonInfo(model);
        systemLogger.debug(methodName, "end");

        return "management_vmwareesxi";
    }

    /**
     * 管理ソフト設定：VMware（ESXi）管理ソフト設定保存
     *
     * @param model Model
     * @param form 管理ソフトフォーム
     * @param principal Principal
     * @param redirectAttributes RedirectAttributes
     * @return 設定画面
     * @throws Exception
     */
    @PostMapping("/management/vmwareesxi/save")
    public String managementVmwareEsxiSave(Model model,
                                            ManagementForm form,
                                            Principal principal,
                                            RedirectAttributes redirectAttributes) throws Exception {
        // 各種初期化
        final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");
        String message = null;
        String errorMessage = null;

        // ログインしているユーザIDを取得
        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        final String loginUser = userDetails.getUsername();

        // ユーザ権限チェック
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            // A rejected user is sent back to /management with the authority message as a flash
            // attribute.
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        // 稼働ステータスチェック
        if(SharedInfo.isRunning())
        {
            errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[] {SharedInfo.getStopStartStatus().getText()}, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(methodName, "end");
            return "redirect:/management";
        }

        // ESXiのssh接続確認
        int i = 1;
        for (BasicSettingManagementServerRow managementServerInfo : form.getManagementServerList())
        {
            // All ESXi hosts must accept an SSH login before anything is saved. The first failure
            // shows the VMware view again, naming the host by its 1-based position.
            boolean connectFlag = sshService.isConnect(managementServerInfo.getIpAddress(), managementServerInfo.getUserId(), managementServerInfo.getPassword(), Integer.parseInt(managementServerInfo.getSshPort()));
            if(!connectFlag)
            {
                String targetName = TARGET_NAME_ESXI + String.valueOf(i);
                errorMessage = _messageSource.getMessage(MESSAGE_MANAGING_SOFTWARE_CONNECT_ERROR,
                                                            new String[]{targetName},
                                                            Locale.JAPAN);
                model.addAttribute("managementForm", form);
                model.addAttribute("errorMessage", errorMessage);
                setModelCommonInfo(model);
                systemLogger.debug(methodName, "end");
                return "management_vmwareesxi";
            }
            else
            {
                i = i + 1;
            }
        }

        VcsaSessionRestApiDto vcsaSessionRestApiDto = null;
        NodeInfoEntity nodeInfoEntity = null;
        // vCSAセッション取得
        if(!CONSTITUTION_CODE_NUTANIX_AHV.equals(form.getConstitution()))
        {
            // The constitution here comes from the posted form; for "3" the vCSA login always
            // happens before updateInfo runs.
            nodeInfoEntity = new NodeInfoEntity();
            nodeInfoEntity.setIpAddress(form.getVcsaIpAddress());
            nodeInfoEntity.setUserId(form.getVcsaUserId());
            nodeInfoEntity.setPassword(form.getVcsaPassword());
            vcsaSessionRestApiDto = vmWareService.getVcsaSession(nodeInfoEntity);
            if(Objects.isNull(vcsaSessionRestApiDto)) {
                model.addAttribute("managementForm", form);
                model.addAttribute("errorMessage",  messageSource.getMessage("VM001005"));
                setModelCommonInfo(model);
                systemLogger.debug(methodName, "end");
                return "management_vmwareesxi";
            }
        }

        // updateInfo receives the open session so it can read physical servers from vCSA. A "2"
        // means that read failed and is shown as a vCSA error.
        String result = updateInfo(form, vcsaSessionRestApiDto);
        if(UPDATE_FAILURE.equals(result))
        {
            // 更新失敗＝vCSA情報が取得できなかった
            errorMessage = _messageSource.getMessage(MESSAGE_MANAGING_SOFTWARE_CONNECT_ERROR,
                                                        new String[]{TARGET_NAME_VCSA},
                                                        Locale.JAPAN);
            model.addAttribute("managementForm", form);
            model.addAttribute("errorMessage", errorMessage);
            setModelCommonInfo(model);
            systemLogger.debug(methodName, "end");
            return "management_vmwareesxi";
        }
        else if(REGISTER_MANAGEMENT_SOFT_SETTING_FAILURE.equals(result))
        {
            // 設定ファイル登録失敗
            errorMessage = _messageSource.getMessage(MESSAGE_REGISTER_MANAGEMENT_SOFT_SETTING_ERROR, new String[1], Locale.JAPAN);
        }
        else
        {
            // 更新成功の場合
            message = _messageSource.getMessage(MESSAGE_CONFILM, new String[]{}, Locale.JAPAN);
        }

        // As in the Nutanix ESXi save, the refresh runs for "1" and "3" results, and if it throws,
        // its message replaces errorMessage.
        try {
            // ノード情報更新
            nodeRefreshService.refresh(vcsaSessionRestApiDto);
        } catch (Exception e) {
            errorMessage = _messageSource.getMessage(MESSAGE_NODEREFRESH_ERROR, new String[1], Locale.JAPAN);
        }
        // The vCSA session is deleted only after the refresh has used it.
        vmWareService.deleteVcsaSession(vcsaSessionRestApiDto, nodeInfoEntity);

        model.addAttribute("managementForm", form);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        setModelCommonInfo(model);
        systemLogger.debug(methodName, "end");

        return "management_vmwareesxi";
    }


    /** 更新処理 */
    private String updateInfo(ManagementForm form, VcsaSessionRestApiDto vcsaSessionRestApiDto) throws Exception {

        // 各種初期化
        final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
        // updateInfo changes the stored vCSA VM and priority rows, the managing-software and
        // physical-server rows, and the system record's constitution code, in that order.
        systemLogger.debug(methodName, "start");
        // returnCode ends as "2" from an early return, or as "1" or "3" from the registration
        // result; the method never returns null.
        String returnCode = null;

        // 管理ソフト設定
        List<NodeInfoEntity> managingSoftwareList = new ArrayList<NodeInfoEntity>();

        // 管理ソフトノード情報を取得
        managingSoftwareList = csvUtilService.getNodeInfoByType(TYPE_CODE_MANAGING_SOFTWARE);
        NodeInfoEntity vcsaManagingSoftwareInfo = null;
        // Only the first stored managing-software row with soft type "3" (vCSA) is used; the loop
        // stops there.
        for (NodeInfoEntity managingSoftwareInfo : managingSoftwareList) {
            if(SOFT_TYPE_CODE_VCSA.equals(managingSoftwareInfo.getSoftTypeCode()))
            {
                // vCSAのIPアドレス情報を取得
                vcsaManagingSoftwareInfo = managingSoftwareInfo;
                break;
            }
        }

        // vCSAのIPアドレス情報が設定されている時
        if(!ObjectUtils.isEmpty(vcsaManagingSoftwareInfo))
        {
            // 仮想マシン設定
            List<NodeInfoEntity> vmList = new ArrayList<NodeInfoEntity>();
            // 仮想マシンノード情報を取得
            vmList = csvUtilService.getNodeInfoByType(TYPE_CODE_VIRTUAL_MACHINE);
            // A VM row (type "2") whose IP equals the saved vCSA address is treated as the vCSA's
            // own virtual machine; the first match is taken.
            NodeInfoEntity vcsaVirtualMachineInfo = null;
            for (NodeInfoEntity vmInfo : vmList) {
                if(vcsaManagingSoftwareInfo.getIpAddress().equals(vmInfo.getIpAddress()))
                {
                    vcsaVirtualMachineInfo = vmInfo;
                    break;
                }
            }

            // vCSAの仮想マシンのIPアドレス情報が設定されている時
            if(!ObjectUtils.isEmpty(vcsaVirtualMachineInfo))
            {

                // 優先設定情報取得
                List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
                // Priority rows are read so that the entry tied to that VM can be removed along
                // with it.
                priorityInfoList = csvUtilService.getPriorityInfo();

                List<String> priorityInfoDeleteKeyList = new ArrayList<String>();
                String priorityInfoDeleteKey = null;

                // At most one priority row is collected: the first whose machine ID matches the
                // vCSA VM. deletePriorityInfo is called even when the list is empty.
                for (PriorityInfoEntity priorityInfo : priorityInfoList) {
                    if(vcsaVirtualMachineInfo.getMachineId().equals(priorityInfo.getMachineId()))
                    {
                        priorityInfoDeleteKey =  priorityInfo.getPriorityInfoId();
                        priorityInfoDeleteKeyList.add(priorityInfoDeleteKey);
                        break;
                    }
                }

                // 優先設定の該当データ削除
                csvUtilService.deletePriorityInfo(priorityInfoDeleteKeyList);

                List<String> nodeInfoDeleteKeyList = new ArrayList<String>();
                // The VM node itself is then removed by its node ID. Both deletions happen before
                // the physical-server fetch below, so a "2" return from that fetch does not undo
                // them.
                String nodeInfoDeleteKey = vcsaVirtualMachineInfo.getNodeId();
                nodeInfoDeleteKeyList.add(nodeInfoDeleteKey);
                csvUtilService.deleteNodeInfo(nodeInfoDeleteKeyList);
            }
        }

        // Physical Server情報の取得
        NodeInfoDto nodeInfoDto = new NodeInfoDto();
        // Nutanix（AHV）の場合
        if(CONSTITUTION_CODE_NUTANIX_AHV.equals(form.getConstitution()))
        {
            // Physical Server情報の取得
            NodeInfoEntity nodeInfo = new NodeInfoEntity();
            // An AHV layout reads physical servers through Prism. Every other constitution reads
            // them through vCSA, using the session the caller opened.
            nodeInfo.setIpAddress(form.getPrismIpAddress());
            nodeInfo.setHttpPort(form.getPrismHttpsPort());
            nodeInfo.setUserId(form.getPrismUserId());
            nodeInfo.setPassword(form.getPrismPassword());

            nodeInfoDto = nutanixService.getPhysicalServerInfo(nodeInfo);
            // Returning "2" here happens before the node table is rewritten and before the system
            // record and event log are touched.
            if (!HTTP_STATUS_SUCCESS.equals(nodeInfoDto.getHttpStatus().substring(0, 1))) {
                // 物理サーバ情報取得失敗
                systemLogger.debug(methodName, "end");
                returnCode = UPDATE_FAILURE;
                return returnCode;
            }
        }
        else
        {
            // Physical Server情報の取得
            NodeInfoEntity nodeInfo = new NodeInfoEntity();
            nodeInfo.setIpAddress(form.getVcsaIpAddress());
            nodeInfo.setHttpPort(form.getVcsaHttpsPort());
            nodeInfo.setUserId(form.getVcsaUserId());
            nodeInfo.setPassword(form.getVcsaPassword());

            nodeInfoDto = vmWareService.getPhysicalServerInfo(vcsaSessionRestApiDto, nodeInfo);
            if (!HTTP_STATUS_SUCCESS.equals(nodeInfoDto.getHttpStatus().substring(0, 1))) {
                // 物理サーバ情報取得失敗
                systemLogger.debug(methodName, "end");
                returnCode = UPDATE_FAILURE;
                return returnCode;
            }
        }

        // insertNodeInfoList gathers the full replacement set of managing-software rows. The
        // literals "3" and "1" equal TYPE_CODE_MANAGING_SOFTWARE and STATUS_CODE_SUCCESS, and the
        // soft-type literals match the SOFT_TYPE_CODE constants.
        List<NodeInfoEntity> insertNodeInfoList = new ArrayList<NodeInfoEntity>();
        // 構成コードの判定
        // N：Nutanix（AHV）の場合
        if(CONSTITUTION_CODE_NUTANIX_AHV.equals(form.getConstitution()))
        {
            // Prism
            NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();
            nodeInfoEntity.setTypeCode("3");
            nodeInfoEntity.setStatusCode("1");
            nodeInfoEntity.setHostName(TARGET_NAME_PRISM);
            nodeInfoEntity.setIpAddress(form.getPrismIpAddress());
            nodeInfoEntity.setDescription(form.getPrismDescription());
            nodeInfoEntity.setSoftTypeCode("1");
            // Credentials are encrypted before storage; the GET screen and the show steps decrypt
            // them again.
            nodeInfoEntity.setUserId(CipherService.encrypt(form.getPrismUserId()));                     //暗号化
            nodeInfoEntity.setPassword(CipherService.encrypt(form.getPrismPassword()));                 //暗号化
            nodeInfoEntity.setSshPort(form.getPrismSshPort());
            // Only the Prism row stores both ports, which is why the GET screen reads an HTTPS and
            // an SSH port for Prism.
            nodeInfoEntity.setHttpPort(form.getPrismHttpsPort());
            insertNodeInfoList.add(nodeInfoEntity);

            // CVM
            nodeInfoEntity = new NodeInfoEntity();
            nodeInfoEntity.setTypeCode("3");
            nodeInfoEntity.setStatusCode("1");
            nodeInfoEntity.setHostName(TARGET_NAME_CVM);
            nodeInfoEntity.setIpAddress(form.getCvmIpAddress());
            nodeInfoEntity.setDescription(form.getCvmDescription());
            nodeInfoEntity.setSoftTypeCode("2");
            // The CVM row gets an SSH port but no HTTP port.
            nodeInfoEntity.setUserId(CipherService.encrypt(form.getCvmUserId()));
            nodeInfoEntity.setPassword(CipherService.encrypt(form.getCvmPassword()));
            nodeInfoEntity.setSshPort(form.getCvmSshPort());
            insertNodeInfoList.add(nodeInfoEntity);

            // AHV
            for (BasicSettingManagementServerRow managementServerInfo : form.getManagementServerList())
            {
                // One row is written per host row on the form, each with host name "AHV " (the
                // trailing space is kept) and soft type "5". These are the rows the AHV show step
                // later matches by IP.
                nodeInfoEntity = new NodeInfoEntity();
                nodeInfoEntity.setTypeCode("3");
                nodeInfoEntity.setStatusCode("1");
                nodeInfoEntity.setHostName(TARGET_NAME_AHV);
                nodeInfoEntity.setIpAddress(managementServerInfo.getIpAddress());
                nodeInfoEntity.setDescription(managementServerInfo.getDescription());
                nodeInfoEntity.setSoftTypeCode("5");
                nodeInfoEntity.setUserId(CipherService.encrypt(managementServerInfo.getUserId()));
                nodeInfoEntity.setPassword(CipherService.encrypt(managementServerInfo.getPassword()));
                nodeInfoEntity.setSshPort(managementServerInfo.getSshPort());
                insertNodeInfoList.add(nodeInfoEntity);
            }
        }
        // N：Nutanix（ESXi）の場合
        else if(CONSTITUTION_CODE_NUTANIX_ESXI.equals(form.getConstitution()))
        {
            // Prism
            NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();
            // The Nutanix ESXi layout stores Prism and CVM like AHV, and adds a vCSA row and ESXi
            // host rows.
            nodeInfoEntity.setTypeCode("3");
            nodeInfoEntity.setStatusCode("1");
            nodeInfoEntity.setHostName(TARGET_NAME_PRISM);
            nodeInfoEntity.setIpAddress(form.getPrismIpAddress());
            nodeInfoEntity.setDescription(form.getPrismDescription());
            nodeInfoEntity.setSoftTypeCode("1");
            nodeInfoEntity.setUserId(CipherService.encrypt(form.getPrismUserId()));                     //暗号化
            nodeInfoEntity.setPassword(CipherService.encrypt(form.getPrismPassword()));                 //暗号化
            nodeInfoEntity.setSshPort(form.getPrismSshPort());
            nodeInfoEntity.setHttpPort(form.getPrismHttpsPort());
            insertNodeInfoList.add(nodeInfoEntity);

            // CVM
            nodeInfoEntity = new NodeInfoEntity();
            nodeInfoEntity.setTypeCode("3");
            nodeInfoEntity.setStatusCode("1");
            nodeInfoEntity.setHostName(TARGET_NAME_CVM);
            nodeInfoEntity.setIpAddress(form.getCvmIpAddress());
            nodeInfoEntity.setDescription(form.getCvmDescription());
            nodeInfoEntity.setSoftTypeCode("2");
            nodeInfoEntity.setUserId(CipherService.encrypt(form.getCvmUserId()));
            nodeInfoEntity.setPassword(CipherService.encrypt(form.getCvmPassword()));
            nodeInfoEntity.setSshPort(form.getCvmSshPort());
            insertNodeInfoList.add(nodeInfoEntity);

            // vCSA
            nodeInfoEntity = new NodeInfoEntity();
            // The vCSA row stores an HTTPS port but no SSH port.
            nodeInfoEntity.setTypeCode("3");
            nodeInfoEntity.setStatusCode("1");
            nodeInfoEntity.setHostName(TARGET_NAME_VCSA);
            nodeInfoEntity.setIpAddress(form.getVcsaIpAddress());
            nodeInfoEntity.setDescription(form.getVcsaDescription());
            nodeInfoEntity.setSoftTypeCode("3");
            nodeInfoEntity.setUserId(CipherService.encrypt(form.getVcsaUserId()));
            nodeInfoEntity.setPassword(CipherService.encrypt(form.getVcsaPassword()));
            nodeInfoEntity.setHttpPort(form.getVcsaHttpsPort());
            insertNodeInfoList.add(nodeInfoEntity);

            // ESXi
            for (BasicSettingManagementServerRow managementServerInfo : form.getManagementServerList())
            {
                // ESXi host rows use host name "ESXi " and soft type "4", and the ESXi show steps
                // read them back by that soft type.
                nodeInfoEntity = new NodeInfoEntity();
                nodeInfoEntity.setTypeCode("3");
                nodeInfoEntity.setStatusCode("1");
                nodeInfoEntity.setHostName(TARGET_NAME_ESXI);
                nodeInfoEntity.setIpAddress(managementServerInfo.getIpAddress());
                nodeInfoEntity.setDescription(managementServerInfo.getDescription());
                nodeInfoEntity.setSoftTypeCode("4");
                nodeInfoEntity.setUserId(CipherService.encrypt(managementServerInfo.getUserId()));
                nodeInfoEntity.setPassword(CipherService.encrypt(managementServerInfo.getPassword()));
                nodeInfoEntity.setSshPort(managementServerInfo.getSshPort());
                insertNodeInfoList.add(nodeInfoEntity);
            }
        }

        // VMware（ESXi）の場合
        else if(CONSTITUTION_CODE_VMWARE_ESXI.equals(form.getConstitution()))
        {
            // vCSA
            NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();
            // The VMware layout writes only vCSA and ESXi rows. For any constitution code other
            // than "1" to "3", no managing-software rows are built and only physical servers are
            // inserted.
            nodeInfoEntity.setTypeCode("3");
            nodeInfoEntity.setStatusCode("1");
            nodeInfoEntity.setHostName(TARGET_NAME_VCSA);
            nodeInfoEntity.setIpAddress(form.getVcsaIpAddress());
            nodeInfoEntity.setDescription(form.getVcsaDescription());
            nodeInfoEntity.setSoftTypeCode("3");
            nodeInfoEntity.setUserId(CipherService.encrypt(form.getVcsaUserId()));
            nodeInfoEntity.setPassword(CipherService.encrypt(form.getVcsaPassword()));
            nodeInfoEntity.setHttpPort(form.getVcsaHttpsPort());
            insertNodeInfoList.add(nodeInfoEntity);

            // ESXi
            for (BasicSettingManagementServerRow managementServerInfo : form.getManagementServerList())
            {
                nodeInfoEntity = new NodeInfoEntity();
                nodeInfoEntity.setTypeCode("3");
                nodeInfoEntity.setStatusCode("1");
                nodeInfoEntity.setHostName(TARGET_NAME_ESXI);
                nodeInfoEntity.setIpAddress(managementServerInfo.getIpAddress());
                nodeInfoEntity.setDescription(managementServerInfo.getDescription());
                nodeInfoEntity.setSoftTypeCode("4");
                nodeInfoEntity.setUserId(CipherService.encrypt(managementServerInfo.getUserId()));
                nodeInfoEntity.setPassword(CipherService.encrypt(managementServerInfo.getPassword()));
                nodeInfoEntity.setSshPort(managementServerInfo.getSshPort());
                insertNodeInfoList.add(nodeInfoEntity);
            }
        }

        // Physical Server情報
        List<NodeInfoEntity> physicalServerList = nodeInfoDto.getNodeInfoEntityList();
        // Physical servers are appended as returned, after the managing-software rows. For
        // example, an AHV layout with two hosts and three servers inserts 2 + 2 + 3 = 7 rows.
        for(NodeInfoEntity nodeInfoEntity : physicalServerList)
        {
            insertNodeInfoList.add(nodeInfoEntity);
        }

        // ノードマスタ取得
        List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();
        // All nodes are read again here, after the VM deletion above, to find the rows to replace.
        nodeInfoList = csvUtilService.getNodeInfo();

        // ノードマスタの管理ソフトと物理サーバを取得
        List<NodeInfoEntity> nodeInfoListExtraction = new ArrayList<NodeInfoEntity>();

        for(NodeInfoEntity nodeInfoEntity : nodeInfoList)
        {
            // Only type "3" and type "4" rows are chosen for deletion, so VM rows and every other
            // type survive the rewrite. A string switch needs constant labels, which these private
            // final literal fields are; a null type code would throw NullPointerException.
            switch (nodeInfoEntity.getTypeCode()) {
            // 3:管理ソフトの場合
            case TYPE_CODE_MANAGING_SOFTWARE:
                nodeInfoListExtraction.add(nodeInfoEntity);
                break;
            // 4:物理サーバの場合
            case TYPE_CODE_PHYSICAL_SERVER :
                nodeInfoListExtraction.add(nodeInfoEntity);
                break;

            default:
                break;
            }
        }

        List<String> deleteNodeList = new ArrayList<String>();
        for(NodeInfoEntity nodeInfoEntity : nodeInfoListExtraction)
        {
            // Rows are deleted by node ID, and then the new list is inserted, so the
            // delete-then-insert replaces every managing-software and physical-server row at once.
            deleteNodeList.add(nodeInfoEntity.getNodeId());
        }

        // ノード情報更新

        // 管理ソフト情報の削除
        csvUtilService.deleteNodeInfo(deleteNodeList);
        // 管理ソフト・物理サーバ情報の追加
        csvUtilService.insertNodeInfo(insertNodeInfoList);

        //システムマスタ読込み
        SystemInfoEntity systemInfo = new SystemInfoEntity();
        // The system record is read after the node rewrite, and only its constitution code
        // changes. This is the code the GET screen checks to decide whether to load stored
        // settings.
        systemInfo = csvUtilService.getSystemInfo();

        //構成コード設定
        systemInfo.setConstitutionCode(form.getConstitution());

        // システムマスタ更新
        csvUtilService.updateSystemInfo(systemInfo);
        // Dropping the session form makes the next GET on /management rebuild the form from the
        // data just saved.
        session.removeAttribute(SESSION_MANAGEMENT);

        // Registration runs last, after all writes. A failure yields "3" but does not roll back
        // the saved nodes or the system record. The operation log entry that follows is written
        // for both "1" and "3", using the default locale rather than Locale.JAPAN.
        boolean result = nwCardUtilsService.registerManagementSoftSetting();
        if (result) {
            // 更新成功
            returnCode = UPDATE_SUCCESS;
        } else {
            // 設定ファイル登録失敗
            returnCode = REGISTER_MANAGEMENT_SOFT_SETTING_FAILURE;
        }

        // 操作ログ： 管理ソフト設定：設定更新
        eventLogger.info(_messageSource.getMessage(
                EVENTLOG_SETTING_UPDATE,
                new String[]{EVENTLOG_PROCESS_NAME, EVENTLOG_PROCESS_CONTENT},
                Locale.getDefault()));

        systemLogger.debug(methodName, "end");
        // Callers map "2" to a connection message, "3" to the registration error, and "1" to the
        // confirmation message.
        return returnCode;
    }

}
