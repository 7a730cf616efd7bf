package jp.co.ixdadex.oss.ups.va.controller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.NodeInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.NwCardSettingDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingForm;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingManagementRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingManagementServerRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingNetworkCardRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingUpsRow;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import jp.co.ixdadex.oss.ups.va.service.NutanixService;
import jp.co.ixdadex.oss.ups.va.service.NwCardUtilsService;
import jp.co.ixdadex.oss.ups.va.service.SshService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Drives the basic-setting wizard steps for the UPS page, the management-software page and the AHV
 * page, keeping the values between steps in the HTTP session under "nwcard", "ups" and
 * "basicSettingManagement".
 */
@Controller
public class BasicSettingController extends BaseController {

    @Autowired
    HttpSession session;

    @Autowired
    NwCardUtilsService nwCardUtilsService;

    @Autowired
    NutanixService nutanixService;

    @Autowired
    SshService sshService;

    @GetMapping("/basicsetting/ups/return")
    public String basicSettingUpsReturn(Model model, @ModelAttribute("message") String message, @ModelAttribute("errorMessage") String errorMessage) throws Exception {
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        //基本設定保存用セッションよりネットワークカード上位機器情報を取得
        List<BasicSettingNetworkCardRow> networkCardList = new ArrayList<BasicSettingNetworkCardRow>();
        // This assumes an earlier step stored the "nwcard" list; if the attribute is absent the
        // size() call below throws a NullPointerException.
        networkCardList = (ArrayList<BasicSettingNetworkCardRow>) session.getAttribute("nwcard");

        //ネットワークカード上位機器台数を取得
        int connections = networkCardList.size();

        //ネットワークカードの二重化が1台以上であればtrue(デフォルトはfalse)
        boolean redundantFlag = false;

        //UPS停止条件台数
        int stops = 0;

        //ネットワークカードの台数が1台以上の場合ネットワークカードの二重化制御が発生するよう変更
        redundantFlag = true;

        //UPS停止条件台数を設定によって変更
        if (connections == 1 || connections == 2) {
            // With one or two cards every card must agree before the UPS stops; from three cards
            // on, one may be missing. For example 3 cards give 2 and 4 cards give 3.
            stops = connections;
        } else {
            // When the list is empty, connections is 0 and this branch gives -1, which is then
            // shown on the page as the stop count.
            stops = connections - 1;
        }

        //INI設定用のリストを用意
        List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();

        //ネットワークカード上位機器情報分繰り返し
        for (BasicSettingNetworkCardRow networkCardRow : networkCardList) {
            //INI設定用エンティティに値をセット
            NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();
            // The rows are copied into NodeInfoEntity objects so that the card settings can be
            // read with the same entity type that the INI file uses.
            nodeInfoEntity.setNodeId(networkCardRow.getNodeId());
            nodeInfoEntity.setIpAddress(networkCardRow.getIpAddress());
            nodeInfoEntity.setStatusCode(networkCardRow.getStatusCode());

            //ユーザIDとパスワードを暗号化
            nodeInfoEntity.setUserId(CipherService.encrypt(networkCardRow.getUserId()));
            // User ID and password are encrypted here, in the same form as stored entries, before
            // they are handed to getNwCardSetting.
            nodeInfoEntity.setPassword(CipherService.encrypt(networkCardRow.getPassword()));

            nodeInfoEntity.setCommunity(networkCardRow.getCommunity());
            nodeInfoEntity.setSnmpPort(networkCardRow.getSnmpPort());
            nodeInfoEntity.setHttpPortType(networkCardRow.getHttpPortType());
            nodeInfoEntity.setHttpPort(networkCardRow.getHttpPort());

            //INI設定用のリストに追加
            nodeInfoList.add(nodeInfoEntity);
        }

        //ネットワークカード設定情報を取得
        List<NwCardSettingDto> nwCardSettingInfo = new ArrayList<NwCardSettingDto>();
        nwCardSettingInfo = nwCardUtilsService.getNwCardSetting(nodeInfoList);

        // action stays null when no card reports a shutdown status, so the value is only used to
        // pick the message and is not put into the model.
        String action = null;

        //ネットワークカードの設定を取得
        for (NwCardSettingDto nwCardSettingInfoDto : nwCardSettingInfo) {

            //シャットダウン状態が取得できているか確認
            if (!StringUtils.isEmpty(nwCardSettingInfoDto.getShutdownStatus())) {

                //最初の状態はactionに保持し、2台目以降はメッセージを設定する
                if (StringUtils.isEmpty(action)) {
                    // The first card that reports a status sets the starting value. Cards with no
                    // status are skipped and do not count as the first card.
                    action = String.valueOf(nwCardSettingInfoDto.getShutdownStatus().get());
                } else {
                    // Once a second card reports a status, this message is always set, whether or
                    // not the two values agree.
                    message = _messageSource.getMessage("200903", new String[1], Locale.JAPAN);

                    //FORMに設定しているactionが1(シャットダウン処理を行う)でなければ
                    if (!"1".equals(action)) {

                        //ネットワークカードから取得した状態が1(シャットダウン処理を行う)
                        if ("1".equals(String.valueOf(nwCardSettingInfoDto.getShutdownStatus().get()))) {
                            // A card reporting "1" overrides any earlier value that is not "1".
                            // For example, values 0 then 1 leave action at "1".
                            action = String.valueOf(nwCardSettingInfoDto.getShutdownStatus().get());
                        } else {
                            //Formのactionが1でも0でもなく、ネットワークカードから取得した状態が0(シャットダウン処理を行わない)
                            if (!"1".equals(action) && !"0".equals(action)) {
                                // This only applies when action is neither "1" nor "0", so a "0"
                                // can replace an unknown value but never a "1".
                                if ("0".equals(String.valueOf(nwCardSettingInfoDto.getShutdownStatus().get()))) {
                                    action = String.valueOf(nwCardSettingInfoDto.getShutdownStatus().get());
                                }
                            }
                        }
                    }
                }
            }
        }

        //セッションよりUPS情報を取得
        BasicSettingUpsRow upsInfo = new BasicSettingUpsRow();
        // The UPS row saved by basicSettingUpsNext is shown again here; it is null on the first
        // visit, when nothing has been saved yet.
        upsInfo = (BasicSettingUpsRow) session.getAttribute("ups");

        //Formに値をセット
        BasicSettingForm basicSettingForm = new BasicSettingForm();
        basicSettingForm.setUpsInfo(upsInfo);
        model.addAttribute("basicSettingForm", basicSettingForm);

        model.addAttribute("connections", connections);
        model.addAttribute("stops", stops);
        model.addAttribute("redundantFlag", redundantFlag);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        setModelCommonInfo(model); // モデル（共通情報）設定

        systemLogger.debug(methodName, "end");

        //画面遷移
        return "basicsetting_ups";
    }

    @PostMapping("/basicsetting/ups/next")
    public String basicSettingUpsNext(BasicSettingForm form, RedirectAttributes redirectAttributes) throws Exception {
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        //FORMからUPS設定情報を取得
        BasicSettingUpsRow upsInfo = new BasicSettingUpsRow();
        // The unit count and stop condition are recomputed from the session card list rather than
        // taken from the form, which keeps them consistent with basicSettingUpsReturn.
        upsInfo = form.getUpsInfo();

        //基本設定保存用セッションよりネットワークカード上位機器情報を取得
        List<BasicSettingNetworkCardRow> networkCardList = new ArrayList<BasicSettingNetworkCardRow>();
        networkCardList = (ArrayList<BasicSettingNetworkCardRow>) session.getAttribute("nwcard");

        //ネットワークカード上位機器台数を取得
        int connections = networkCardList.size();

        //ネットワークカードの台数が1か2の場合停止条件台数は変更
        if (connections == 1 || connections == 2) {
            upsInfo.setUpsNumber(String.valueOf(connections));
            upsInfo.setUpsStopCondition(String.valueOf(connections));
        } else {
            upsInfo.setUpsNumber(String.valueOf(connections));
            // The same rule as the stops value on the return page applies: 1 or 2 cards give a
            // condition equal to the count, 3 or more give the count minus one.
            upsInfo.setUpsStopCondition(String.valueOf(connections - 1));
        }

        //基本設定保存用セッションよりUPS設定情報を削除
        session.removeAttribute("ups");

        //セッションにUPS設定情報を保存
        session.setAttribute("ups", upsInfo);

        systemLogger.debug(methodName, "end");

        //管理機器初期化画面へリダイレクト
        return "redirect:/basicsetting/management";
    }

    @PostMapping("/basicsetting/ups/back")
    public String basicSettingUpsBack() throws Exception {
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        //基本設定保存用セッションよりUPS設定情報を削除
        session.removeAttribute("ups");

        systemLogger.debug(methodName, "end");

        //ネットワークカード初期化画面へリダイレクト
        return "redirect:/basicsetting/nwcard";
    }

    @GetMapping("/basicsetting/management")
    public String basicSettingManagement(Model model, @ModelAttribute("message") String message, @ModelAttribute("errorMessage") String errorMessage) throws Exception {
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        //基本設定保存用セッションより管理機器情報を取得
        BasicSettingManagementRow managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");

        BasicSettingForm basicSettingForm = new BasicSettingForm();

        // Session values from an earlier pass take priority. The stored configuration is only read
        // when the session has no management row yet.
        if (StringUtils.isEmpty(managementInfo)) {
            //Formを生成
            managementInfo = new BasicSettingManagementRow();

            //システム情報エンティティを生成
            SystemInfoEntity systemInfo = new SystemInfoEntity();

            //システム情報を取得
            systemInfo = csvUtilService.getSystemInfo();

            //INI管理ソフト情報が存在するか
            if (!StringUtils.isEmpty(systemInfo.getConstitutionCode())) {
                //管理機器情報リストを生成
                List<NodeInfoEntity> managingSoftwareInfoList = new ArrayList<NodeInfoEntity>();
                //管理ソフト情報リストを取得
                managingSoftwareInfoList = csvUtilService.getNodeInfoByType("3");

                // These placeholders keep the copies below from hitting null when a software type
                // is missing from the stored list; the matching fields then stay unset.
                NodeInfoEntity prismInfo = new NodeInfoEntity();
                NodeInfoEntity cvmInfo = new NodeInfoEntity();
                NodeInfoEntity vcsaInfo = new NodeInfoEntity();

                for (NodeInfoEntity nodeInfoEntity : managingSoftwareInfoList) {
                    // Soft type "1" is Prism, "2" is CVM and "3" is VCSA. If a type appears more
                    // than once, the last entry wins.
                    if ("1".equals(nodeInfoEntity.getSoftTypeCode())) {
                        prismInfo = nodeInfoEntity;
                    }
                    if ("2".equals(nodeInfoEntity.getSoftTypeCode())) {
                        cvmInfo = nodeInfoEntity;
                    }
                    if ("3".equals(nodeInfoEntity.getSoftTypeCode())) {
                        vcsaInfo = nodeInfoEntity;
                    }
                }

                //管理ソフト情報をForm扱いの形式にする
                managementInfo.setConstitution(systemInfo.getConstitutionCode());
                managementInfo.setPrismIpAddress(prismInfo.getIpAddress());
                managementInfo.setPrismHttpsPort(prismInfo.getHttpPort());
                managementInfo.setPrismSshPort(prismInfo.getSshPort());
                // Stored credentials are encrypted, so they are decrypted here for display and
                // editing on the form.
                managementInfo.setPrismUserId(CipherService.decrypt(prismInfo.getUserId()));
                managementInfo.setPrismPassword(CipherService.decrypt(prismInfo.getPassword()));
                managementInfo.setPrismDescription(prismInfo.getDescription());
                managementInfo.setCvmIpAddress(cvmInfo.getIpAddress());
                managementInfo.setCvmSshPort(cvmInfo.getSshPort());
                managementInfo.setCvmUserId(CipherService.decrypt(cvmInfo.getUserId()));
                managementInfo.setCvmPassword(CipherService.decrypt(cvmInfo.getPassword()));
                managementInfo.setCvmDescription(cvmInfo.getDescription());
                managementInfo.setVcsaIpAddress(vcsaInfo.getIpAddress());
                managementInfo.setVcsaHttpsPort(vcsaInfo.getHttpPort());
                managementInfo.setVcsaUserId(CipherService.decrypt(vcsaInfo.getUserId()));
                managementInfo.setVcsaPassword(CipherService.decrypt(vcsaInfo.getPassword()));
                managementInfo.setVcsaDescription(vcsaInfo.getDescription());
            } else {
                //管理機器情報が保存されていない場合は構成を0とする
                managementInfo.setConstitution("0");
            }
        }

        //各種ポートがFormにセットされていない場合は既定値を設定
        if (StringUtils.isEmpty(managementInfo.getPrismHttpsPort())) {
            // Default ports are filled in after any stored values are loaded, so they apply only
            // to fields that are still empty.
            managementInfo.setPrismHttpsPort("9440");
        }
        if (StringUtils.isEmpty(managementInfo.getPrismSshPort())) {
            managementInfo.setPrismSshPort("22");
        }
        if (StringUtils.isEmpty(managementInfo.getCvmSshPort())) {
            managementInfo.setCvmSshPort("22");
        }
        if (StringUtils.isEmpty(managementInfo.getVcsaHttpsPort())) {
            managementInfo.setVcsaHttpsPort("443");
        }

        //セットしたFormをセット
        basicSettingForm.setManagementInfo(managementInfo);

        model.addAttribute("basicSettingForm", basicSettingForm);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        setModelCommonInfo(model); // モデル（共通情報）設定

        systemLogger.debug(methodName, "end");
        return "basicsetting_management";
    }

    @PostMapping("/basicsetting/management/nutanixahv")
    public String basicSettingManagementNutanixAhv(Model model, @ModelAttribute("message") String message, @ModelAttribute("errorMessage") String errorMessage, BasicSettingForm form, RedirectAttributes redirectAttributes)
            throws Exception {
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();

        systemLogger.debug(methodName, "start");

        //FORMから管理機器情報を取得
        BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
        // The constitution is set to "1" and the form is saved to the session before any
        // connection check, so that a failed check redirecting back to the GET page shows the
        // values the user entered.
        managementInfo = form.getManagementInfo();

        //構成コードに1を設定
        managementInfo.setConstitution("1");
        //基本設定保存用セッションにFORM情報を保持
        session.removeAttribute("basicSettingManagement");
        // Storing the form here also keeps the management row available for the AHV return page.
        session.setAttribute("basicSettingManagement", managementInfo);

        //Prism接続確認
        boolean prismConnectFlag = sshService.isConnect(managementInfo.getPrismIpAddress(), managementInfo.getPrismUserId(), managementInfo.getPrismPassword(), Integer.parseInt(managementInfo.getPrismSshPort()));

        //接続チェック失敗
        if (!prismConnectFlag) {
            errorMessage = _messageSource.getMessage("201001", new String[] { "Prism" }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            systemLogger.debug(methodName, "end");

            // A flash attribute is used because the request redirects, so the error shows once on
            // the management page.
            return "redirect:/basicsetting/management";
        }

        //NodeInfoEntityを生成
        NodeInfoEntity nodeInfo = new NodeInfoEntity();
        //IPを設定
        nodeInfo.setIpAddress(managementInfo.getPrismIpAddress());
        //ポートを設定
        nodeInfo.setHttpPort(managementInfo.getPrismHttpsPort());

        nodeInfo.setUserId(managementInfo.getPrismUserId());
        nodeInfo.setPassword(managementInfo.getPrismPassword());

        //管理ソフト情報の格納先
        NodeInfoDto nodeInfoDto = new NodeInfoDto();

        //Prism接続確認
        try {
            // Any exception from the Prism request is reported with the same Prism connection
            // message as an SSH failure.
            nodeInfoDto = nutanixService.getManageSoftInfo(nodeInfo);
        } catch (Exception e) {
            errorMessage = _messageSource.getMessage("201001", new String[] { "Prism" }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            systemLogger.debug(methodName, "end");
            return "redirect:/basicsetting/management";
        }
        // Only a 2xx HTTP status counts as success. The check reads the first character of the
        // status string returned by the service.
        if (!"2".equals(nodeInfoDto.getHttpStatus().substring(0, 1))) {
            errorMessage = _messageSource.getMessage("201001", new String[] { "Prism" }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            systemLogger.debug(methodName, "end");

            return "redirect:/basicsetting/management";
        }

        //CVM接続確認
        boolean cvmConnectFlag = sshService.isConnect(managementInfo.getCvmIpAddress(), managementInfo.getCvmUserId(), managementInfo.getCvmPassword(), Integer.parseInt(managementInfo.getCvmSshPort()));

        //接続チェック失敗
        if (!cvmConnectFlag) {
            errorMessage = _messageSource.getMessage("201001", new String[] { "CVM" }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            systemLogger.debug(methodName, "end");

            return "redirect:/basicsetting/management";
        }

        //管理ソフト情報リストを生成
        List<BasicSettingManagementServerRow> managementServerList = new ArrayList<BasicSettingManagementServerRow>();

        //AHVリスト分取得
        for (NodeInfoEntity nodeInfoEntity : nodeInfoDto.getNodeInfoEntityList()) {
            //AHVかつ生存
            if ("5".equals(nodeInfoEntity.getSoftTypeCode()) && "1".equals(nodeInfoEntity.getStatusCode())) {

                // Only AHV entries, soft type "5", with status "1" from Prism become rows. Each
                // row starts with SSH port 22 and empty credentials.
                BasicSettingManagementServerRow managementServerRow = new BasicSettingManagementServerRow();

                managementServerRow.setIpAddress(nodeInfoEntity.getIpAddress());

                managementServerRow.setSshPort("22");

                //管理ソフト情報リストに情報格納
                managementServerList.add(managementServerRow);
            }
        }

        //管理機器情報リスト
        List<NodeInfoEntity> managementInfoList = new ArrayList<NodeInfoEntity>();
        //AHV情報リスト
        List<NodeInfoEntity> ahvInfoList = new ArrayList<NodeInfoEntity>();
        //インスタンス格納用
        NodeInfoEntity ahvInfoEntity;
        //管理機器情報リストのイテレータ
        Iterator<NodeInfoEntity> infoListIterator;

        //管理機器情報リスト取得
        managementInfoList = csvUtilService.getNodeInfoByType("3");

        // The stored AHV entries are collected so that credentials saved earlier can be placed
        // into the rows built from the Prism list.
        infoListIterator = managementInfoList.iterator();

        while (infoListIterator.hasNext()) {
            ahvInfoEntity = infoListIterator.next();

            //管理ソフト種別※AHVか否か
            if ("5".equals(ahvInfoEntity.getSoftTypeCode())) {
                //AHV情報リストに格納
                ahvInfoList.add(ahvInfoEntity);
            }
        }

        //ahvInfolistからINI情報を抽出
        for (NodeInfoEntity ahvInfo : ahvInfoList) {
            // Rows are matched by IP address, so a stored host that Prism no longer reports as
            // active is dropped, and a new host keeps its defaults.
            for (int i = 0; i < managementServerList.size(); i++) {
                BasicSettingManagementServerRow managementServerRow = managementServerList.get(i);

                //IPが一致した場合
                if (ahvInfo.getIpAddress().equals(managementServerRow.getIpAddress())) {
                    //保存された値を行に設定
                    managementServerRow.setSshPort(ahvInfo.getSshPort());

                    // Stored credentials are decrypted so the form shows them in plain text for
                    // editing.
                    managementServerRow.setUserId(CipherService.decrypt(ahvInfo.getUserId()));
                    managementServerRow.setPassword(CipherService.decrypt(ahvInfo.getPassword()));

                    managementServerRow.setDescription(ahvInfo.getDescription());
                }
            }
        }

        // The row list is attached to the same object that is already in the session, so the
        // return page also sees it.
        managementInfo.setManagementServerList(managementServerList);

        BasicSettingForm basicSettingForm = new BasicSettingForm();
        basicSettingForm.setManagementInfo(managementInfo);

        model.addAttribute("basicSettingForm", basicSettingForm);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        setModelCommonInfo(model); // モデル（共通情報）設定

        systemLogger.debug(methodName, "end");

        return "basicsetting_management_nutanixahv";
    }

    @GetMapping("/basicsetting/management/nutanixahv/return")
    public String basicSettingNutanixAhvReturn(Model model, @ModelAttribute("message") String message, @ModelAttribute("errorMessage") String errorMessage) throws Exception {
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        //基本設定保存用セッションより管理機器情報を取得
        BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
        // This shows the management row from the session without any new connection checks; it
        // assumes the row is present.
        managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");

        //FORMに情報をセット
        BasicSettingForm basicSettingForm = new BasicSettingForm();
        basicSettingForm.setManagementInfo(managementInfo);

        model.addAttribute("basicSettingForm", basicSettingForm);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        setModelCommonInfo(model); // モデル（共通情報）設定

        systemLogger.debug(methodName, "end");

        //AHV設定画面を表示
        return "basicsetting_management_nutanixahv";
    }

    @PostMapping("/basicsetting/management/nutanixahv/next")
    public String basicSettingManagementNutanixAhvNext(Model model, BasicSettingForm form) throws Exception {
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        //エラーメッセージ
        String errorMessage = null;

        //FORMから管理機器情報を取得
        BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
        managementInfo = form.getManagementInfo();

        //AHVサーバ番号
        int i = 1;

        //各AHV接続確認
        for (BasicSettingManagementServerRow managementServerInfo : managementInfo.getManagementServerList()) {
            //AHV接続確認
            boolean connectFlag = sshService.isConnect(managementServerInfo.getIpAddress(), managementServerInfo.getUserId(), managementServerInfo.getPassword(), Integer.parseInt(managementServerInfo.getSshPort()));

            //AHV接続失敗
            if (!connectFlag) {
                //AHV名を取得
                String targetName = "AHV " + String.valueOf(i);

                //接続失敗のエラーメッセージ
                errorMessage = _messageSource.getMessage("201001", new String[] { targetName }, Locale.JAPAN);

                // The submitted form is shown again directly rather than by redirect, so the
                // user's input and this error stay on the page without touching the session.
                model.addAttribute("basicSettingForm", form);
                model.addAttribute("errorMessage", errorMessage);
                setModelCommonInfo(model); // モデル（共通情報）設定

                systemLogger.debug(methodName, "end");

                return "basicsetting_management_nutanixahv";
            }

            //次のサーバ
            i++;
        }

        //基本設定保存用セッションから管理機器情報を削除
        session.removeAttribute("basicSettingManagement");

        //管理機器情報を保持
        session.setAttribute("basicSettingManagement", managementInfo);

        systemLogger.debug(methodName, "end");

        //停止優先順・シャットダウン設定画面へリダイレクト
        return "redirect:/basicsetting/priority/shutdown";
    }

}
