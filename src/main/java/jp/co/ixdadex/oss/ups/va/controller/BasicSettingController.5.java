package jp.co.ixdadex.oss.ups.va.controller;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpSession;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.NodeInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.VcsaInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.VcsaSessionRestApiDto;
import jp.co.ixdadex.oss.ups.va.entity.GroupInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.ScriptInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingForm;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingManagementRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingPriorityShutdownRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingScriptRow;
import jp.co.ixdadex.oss.ups.va.service.BasicSettingService;
import jp.co.ixdadex.oss.ups.va.service.NutanixService;
import jp.co.ixdadex.oss.ups.va.service.VmWareService;
import jp.co.ixdadex.oss.ups.va.util.NetworkUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * [画面設定] 停止優先順位設定・スクリプト設定 Controller
 * 
 */
@Controller
public class BasicSettingController extends BaseController {

    // ----------------------------------------
    // フィールド
    // ----------------------------------------

    /** セッション情報 */
    @Autowired
    HttpSession session;

    /** Nutanixサービス */
    @Autowired
    NutanixService nutanixService;

    /** VmWareサービス */
    @Autowired
    VmWareService vmWareService;

    /** 基本設定サービス */
    @Autowired
    BasicSettingService basicSettingService;

    // ----------------------------------------
    // 公開メソッド
    // ----------------------------------------

    /**
     * [画面設定]停止優先順位設定画面.
     * 
     * @param model 画面表示モデル
     * @param message リダイレクト時のメッセージ
     * @param errorMessage リダイレクト時のエラーメッセージ
     * @return 画面名
     * @throws Exception 例外
     */
    @GetMapping(value = "/basicsetting/priority/shutdown")
    public String basicSettingPriorityShutdown(Model model,
            @ModelAttribute("message") String message,
            @ModelAttribute("errorMessage") String errorMessage) throws Exception {

        // The name of the enclosing method, read through an anonymous class, is used as the log
        // tag.
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();
        nodeInfoList = csvUtilService.getNodeInfo();

        List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
        priorityInfoList = csvUtilService.getPriorityInfo();

        List<GroupInfoEntity> groupInfoList = new ArrayList<GroupInfoEntity>();
        groupInfoList = csvUtilService.getGroupInfo();

        List<ScriptInfoEntity> scriptInfoList = new ArrayList<ScriptInfoEntity>();
        scriptInfoList = csvUtilService.getScriptInfo();

        // Only the type codes listed below are shown on this screen. Records of any other type are
        // dropped here.
        List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<PriorityInfoEntity>();
        for (PriorityInfoEntity priorityInfo : priorityInfoList) {
            switch (priorityInfo.getTypeCode()) {
            case "2":
                // タイプ：VirtualMachine
                priorityInfoListExtraction.add(priorityInfo);
                break;
            case "3":
                // タイプ：3
                priorityInfoListExtraction.add(priorityInfo);
                break;
            case "6":
                // タイプ：スクリプト
                //停止順序が未入力のレコードは除外する
                if (StringUtils.isEmpty(priorityInfo.getStopOrder())) {
                    break;
                }
                priorityInfoListExtraction.add(priorityInfo);
                break;
            case "7":
                // タイプ：7(HA)
                priorityInfoListExtraction.add(priorityInfo);
                break;
            case "8":
                // タイプ：8(DRS)
                priorityInfoListExtraction.add(priorityInfo);
                break;
            case "9":
                // タイプ：9(asyncDR)
                priorityInfoListExtraction.add(priorityInfo);
                break;
            case "13":
                // タイプ：13(NutanixFiles)
                priorityInfoListExtraction.add(priorityInfo);
                break;
            default:
                break;
            }
        }

        //CSVからタイプ：3の管理ソフト情報を取得
        List<NodeInfoEntity> managingSoftwareList = new ArrayList<NodeInfoEntity>();
        managingSoftwareList = csvUtilService.getNodeInfoByType("3");

        //管理ソフト一覧からVCSAの管理ソフト情報を取得
        NodeInfoEntity vcsaManagingSoftwareInfo = null;
        // Only the first type 3 node whose soft type code is "3" is treated as the vCenter
        // management software.
        for (NodeInfoEntity managingSoftwareInfo : managingSoftwareList) {
            if ("3".equals(managingSoftwareInfo.getSoftTypeCode())) {
                vcsaManagingSoftwareInfo = managingSoftwareInfo;
                break;
            }
        }

        //セッションから基本設定情報を取得
        BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
        managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");

        // VCSAのIPアドレス変更時に前の情報を削除
        // VCSAのIPアドレスが変更された場合
        if (!ObjectUtils.isEmpty(vcsaManagingSoftwareInfo)
                && !vcsaManagingSoftwareInfo.getIpAddress().equals(managementInfo.getVcsaIpAddress())) {
            // CSVからvCenterを含むタイプが2のVMを取得
            List<NodeInfoEntity> vmList = new ArrayList<NodeInfoEntity>();
            vmList = csvUtilService.getNodeInfoByType("2");

            // タイプ：2、IPアドレスがvcsaManagingSoftwareInfoのIPと一致するVM情報を取得
            NodeInfoEntity vcsaVirtualMachineInfo = null;
            for (NodeInfoEntity vmInfo : vmList) {
                if (vcsaManagingSoftwareInfo.getIpAddress().equals(vmInfo.getIpAddress())) {
                    vcsaVirtualMachineInfo = vmInfo;
                    break;
                }
            }

            // 停止優先順位情報に一致するvCenterが存在した場合、抽出リストから除外
            if (!ObjectUtils.isEmpty(vcsaVirtualMachineInfo)) {
                for (int i = 0; i < priorityInfoListExtraction.size(); i++) {
                    PriorityInfoEntity priorityInfo = priorityInfoListExtraction.get(i);
                    if (vcsaVirtualMachineInfo.getMachineId().equals(priorityInfo.getMachineId())) {
                        priorityInfoListExtraction.remove(i);
                        break;
                    }
                }
            }
        }

        //セッション.vCenterの情報を生成
        VcsaInfoDto vcsaInfo = null;
        // When a vCenter address is set, its VM's priority row is removed from the list and shown
        // separately as vcsaInfo. If the VM has no priority row, vcsaInfo is still created, with
        // all fields null.
        if (StringUtils.isEmpty(managementInfo.getVcsaIpAddress()) == false) {
            List<NodeInfoEntity> vmList = new ArrayList<NodeInfoEntity>();
            vmList = csvUtilService.getNodeInfoByType("2");

            // タイプ：2、IPアドレスがvcsaIpAddressと一致するVMを取得
            NodeInfoEntity vcsaVirtualMachineInfo = null;
            for (NodeInfoEntity vmInfo : vmList) {
                if (managementInfo.getVcsaIpAddress().equals(vmInfo.getIpAddress())) {
                    vcsaVirtualMachineInfo = vmInfo;
                    break;
                }
            }

            // 基本設定中のvCenterが存在した場合、セッションにvCenterの情報をセット
            if (!ObjectUtils.isEmpty(vcsaVirtualMachineInfo)) {
                // VM情報に一致する停止優先順位を取得
                String vcsaStopTimeoutPeriod = null;
                String vcsaName = null;
                String vcsaDescription = null;
                for (int i = 0; i < priorityInfoListExtraction.size(); i++) {
                    PriorityInfoEntity priorityInfo = priorityInfoListExtraction.get(i);
                    if (vcsaVirtualMachineInfo.getMachineId().equals(priorityInfo.getMachineId())) {
                        vcsaStopTimeoutPeriod = priorityInfo.getStopTimeoutPeriod();
                        vcsaName = vcsaVirtualMachineInfo.getHostName();
                        vcsaDescription = vcsaVirtualMachineInfo.getDescription();
                        // 抽出リストからvCenterの情報を除外
                        priorityInfoListExtraction.remove(i);
                        break;
                    }
                }

                vcsaInfo = new VcsaInfoDto();
                vcsaInfo.setVcsaStopTimeoutPeriod(vcsaStopTimeoutPeriod);
                vcsaInfo.setVcsaName(vcsaName);
                vcsaInfo.setVcsaDescription(vcsaDescription);

                // セッション.vCenterの情報を生成
                session.removeAttribute("basicSettingVcsaInfo");
                session.setAttribute("basicSettingVcsaInfo", vcsaInfo);
            }
        }

        // 停止順序で並べ替え
        Collections.sort(priorityInfoListExtraction, new Comparator<PriorityInfoEntity>() {
            @Override
            public int compare(PriorityInfoEntity t1, PriorityInfoEntity t2) {
                // Left-pad the stop order with spaces to width 4 so that text comparison gives
                // numeric order: "9" becomes "$1   9" and "10" becomes "$1  10", and the space
                // sorts before '1'. Values longer than 4 characters are not padded, so this order
                // holds only up to 4 digits.
                String t1str = String.format("$1%4s", t1.getStopOrder());
                String t2str = String.format("$1%4s", t2.getStopOrder());
                // 停止順序が小さい順
                return t1str.compareTo(t2str);
            }
        });

        List<PriorityInfoEntity> priorityInfoListSort = new ArrayList<PriorityInfoEntity>();
        for (int i = 0; i < priorityInfoListExtraction.size(); i++) {
            PriorityInfoEntity priorityInfo = priorityInfoListExtraction.get(i);
            if (!StringUtils.isEmpty(priorityInfo.getGroupId())) {
                // GPIDの設定がある場合は同じ順位のGPIDをリストで取得
                List<PriorityInfoEntity> priorityInfoListGroup = new ArrayList<PriorityInfoEntity>();
                String groupId = priorityInfo.getGroupId();
                // Rows sharing a group ID must be adjacent after the stop order sort for this loop
                // to gather them. It advances the outer index i, so the outer loop resumes after
                // the last member of the group.
                for (;;) {
                    PriorityInfoEntity priorityInfoGroup = priorityInfoListExtraction.get(i);
                    priorityInfoListGroup.add(priorityInfoGroup);
                    if (i + 1 < priorityInfoListExtraction.size()
                            && groupId.equals(priorityInfoListExtraction.get(i + 1).getGroupId())) {
                        i++;
                    } else {
                        break;
                    }
                }
                // 停止グループ内順位で新しくリストを作成
                Collections.sort(priorityInfoListGroup, new Comparator<PriorityInfoEntity>() {
                    @Override
                    public int compare(PriorityInfoEntity t1, PriorityInfoEntity t2) {
                        // Same width-4 padding as the stop order sort, applied to the order within
                        // a stop group.
                        String t1str = String.format("$1%4s", t1.getStopOrderInGroup());
                        String t2str = String.format("$1%4s", t2.getStopOrderInGroup());
                        // 停止グループ内順位が小さい順
                        return t1str.compareTo(t2str);
                    }
                });
                for (PriorityInfoEntity priorityInfoEntity : priorityInfoListGroup) {
                    priorityInfoListSort.add(priorityInfoEntity);
                }
            } else {
                priorityInfoListSort.add(priorityInfo);
            }
        }

        List<BasicSettingPriorityShutdownRow> shutdownPriorityList = new ArrayList<BasicSettingPriorityShutdownRow>();
        for (int i = 0; i < priorityInfoListSort.size(); i++) {
            PriorityInfoEntity priorityInfo = priorityInfoListSort.get(i);
            BasicSettingPriorityShutdownRow shutdownPriority = new BasicSettingPriorityShutdownRow();
            shutdownPriority.setPriorityInfoId(priorityInfo.getPriorityInfoId());
            shutdownPriority.setTypeCode(priorityInfo.getTypeCode());
            switch (priorityInfo.getTypeCode()) {
            case "2":
                if (StringUtils.isEmpty(priorityInfo.getGroupId())) {
                    //NodeInfoEntityからIPアドレス、ホスト名(機器名)を取得
                    NodeInfoEntity nodeInfo = new NodeInfoEntity();
                    // When no node matches the machine ID, the empty entity stays in place and the
                    // row shows null name, description and machine ID.
                    for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
                        //MachineIdが同じ場合、nodeInformationの値を格納
                        if (priorityInfo.getMachineId().equals(nodeInfoEntity.getMachineId())) {
                            nodeInfo = nodeInfoEntity;
                            break;
                        }
                    }

                    shutdownPriority.setMachineId(nodeInfo.getMachineId());
                    shutdownPriority.setName(nodeInfo.getHostName());
                    shutdownPriority.setDescription(nodeInfo.getDescription());
                    shutdownPriority.setStopTimeoutPeriod(priorityInfo.getStopTimeoutPeriod());
                    shutdownPriority.setDeleteButtonFlag(false);
                } else {
                    // タイプがVirtualMachineでGPIDがある場合はGroup情報を表示
                    String groupId = priorityInfo.getGroupId();
                    GroupInfoEntity groupInfo = new GroupInfoEntity();
                    // When no group matches, the row shows null name and description but keeps the
                    // group ID.
                    for (GroupInfoEntity groupInfoEntity : groupInfoList) {
                        //Group情報を取得
                        if (groupId.equals(groupInfoEntity.getGroupId())) {
                            groupInfo = groupInfoEntity;
                            break;
                        }
                    }

                    shutdownPriority.setName(groupInfo.getGroupName());
                    shutdownPriority.setDescription(groupInfo.getDescription());
                    // Group rows have no timeout of their own; the timeouts belong to the members.
                    shutdownPriority.setStopTimeoutPeriod(null);
                    shutdownPriority.setDeleteButtonFlag(false);
                    shutdownPriority.setGroupId(groupId);

                    // 同じGPIDのレコードをまとめてスキップ
                    for (;;) {
                        if (i + 1 >= priorityInfoListSort.size()) {
                            break;
                        }
                        if (groupId.equals(priorityInfoListExtraction.get(i + 1).getGroupId())) {
                            i++;
                        } else {
                            break;
                        }
                    }
                }
                break;
            case "3":
                //NodeInfoEntityからIPアドレス、ホスト名(機器名)を取得
                NodeInfoEntity nodeInfo = new NodeInfoEntity();
                for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
                    //MachineIdが同じ場合、nodeInformationの値を格納
                    if (priorityInfo.getMachineId().equals(nodeInfoEntity.getMachineId())) {
                        nodeInfo = nodeInfoEntity;
                        break;
                    }
                }

                shutdownPriority.setMachineId(nodeInfo.getMachineId());
                shutdownPriority.setName(nodeInfo.getHostName());
                shutdownPriority.setDescription(nodeInfo.getDescription());
                shutdownPriority.setStopTimeoutPeriod(priorityInfo.getStopTimeoutPeriod());
                shutdownPriority.setDeleteButtonFlag(false);
                break;
            case "6":
                // タイプが6の場合、スクリプト情報から取得
                ScriptInfoEntity scriptInfo = new ScriptInfoEntity();
                // When no script matches the script ID, the row keeps the script ID but shows null
                // name and timeout.
                for (ScriptInfoEntity scriptInfoEntity : scriptInfoList) {
                    //scriptIdが同じ場合、ScriptInformationの値を格納
                    if (priorityInfo.getScriptId().equals(scriptInfoEntity.getScriptId())) {
                        scriptInfo = scriptInfoEntity;
                        break;
                    }
                }

                shutdownPriority.setName(scriptInfo.getScriptName());
                shutdownPriority.setDescription(scriptInfo.getDescription());
                shutdownPriority.setStopTimeoutPeriod(scriptInfo.getTimeoutPeriod());
                shutdownPriority.setScriptId(priorityInfo.getScriptId());
                // Script, HA, DRS, AsyncDR and NutanixFiles rows can be deleted from the screen;
                // machine and group rows cannot.
                shutdownPriority.setDeleteButtonFlag(true);
                break;
            case "7":
                // タイプが7の場合
                shutdownPriority.setName("HA\u7121\u52b9\u5316");
                shutdownPriority.setDescription(null);
                shutdownPriority.setStopTimeoutPeriod(null); // N/A
                shutdownPriority.setDeleteButtonFlag(true);
                break;
            case "8":
                // タイプが8の場合
                shutdownPriority.setName("DRS\u7121\u52b9\u5316");
                shutdownPriority.setDescription(null);
                shutdownPriority.setStopTimeoutPeriod(null); // N/A
                shutdownPriority.setDeleteButtonFlag(true);
                break;
            case "9":
                // タイプが9の場合
                shutdownPriority.setName("AsyncDR\u30b5\u30b9\u30da\u30f3\u30c9");
                shutdownPriority.setDescription(null);
                shutdownPriority.setStopTimeoutPeriod(null); // N/A
                shutdownPriority.setDeleteButtonFlag(true);
                break;
            case "13":
                // タイプが13の場合
                shutdownPriority.setName("NutanixFiles\u505c\u6b62");
                shutdownPriority.setDescription(null);
                shutdownPriority.setStopTimeoutPeriod(null); // N/A
                shutdownPriority.setDeleteButtonFlag(true);
                break;
            default:
                break;
            }
            shutdownPriorityList.add(shutdownPriority);
        }

        // Constitution code "1" reads the VM list from the Nutanix Prism API. Every other code
        // reads it from the vCenter REST API.
        NodeInfoDto nodeInfoDto = new NodeInfoDto();
        String constitutionCode = managementInfo.getConstitution();
        if ("1".equals(constitutionCode)) {
            //NutanixAPIから取得
            NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();
            nodeInfoEntity.setIpAddress(managementInfo.getPrismIpAddress());
            nodeInfoEntity.setHttpPort(managementInfo.getPrismHttpsPort());
            nodeInfoEntity.setUserId(managementInfo.getPrismUserId());
            nodeInfoEntity.setPassword(managementInfo.getPrismPassword());
            try {
                nodeInfoDto = nutanixService.getVmServerInfo(nodeInfoEntity);
            } catch (Exception e) {
                errorMessage = _messageSource.getMessage("200207",
                        new String[1], Locale.JAPAN);
            }
        } else {
            //VMWareAPIからVCSAのセッションIdを取得
            NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();
            nodeInfoEntity.setIpAddress(managementInfo.getVcsaIpAddress());
            nodeInfoEntity.setUserId(managementInfo.getVcsaUserId());
            nodeInfoEntity.setPassword(managementInfo.getVcsaPassword());
            VcsaSessionRestApiDto vcsaSessionRestApiDto = vmWareService.getVcsaSession(nodeInfoEntity);
            // When no vCenter session can be obtained, the view is returned before any model
            // attribute is set. The flags, the lists and the error message are then absent from
            // the model.
            if (Objects.isNull(vcsaSessionRestApiDto)) {
                systemLogger.debug(methodName, "end");
                return "basicsetting_priority_shutdown";
            }

            //VMWareAPIからVM一覧を取得
            NodeInfoEntity nodeInfoEntity2 = new NodeInfoEntity();
            nodeInfoEntity2.setIpAddress(managementInfo.getVcsaIpAddress());
            nodeInfoEntity2.setHttpPort(managementInfo.getVcsaHttpsPort());
            nodeInfoEntity2.setUserId(managementInfo.getVcsaUserId());
            nodeInfoEntity2.setPassword(managementInfo.getVcsaPassword());
            try {
                nodeInfoDto = vmWareService
                        .getVmServerState(vcsaSessionRestApiDto, nodeInfoEntity2);
            } catch (Exception e) {
                errorMessage = _messageSource.getMessage("200207",
                        new String[1], Locale.JAPAN);
            }

            //VMWareAPIからVCSAのセッションIDを削除
            vmWareService.deleteVcsaSession(vcsaSessionRestApiDto, nodeInfoEntity);
        }

        // ManagedVirtualMachine.csvにない新規VMが存在した場合の処理
        List<NodeInfoEntity> newVirtualMachineInfoList = new ArrayList<NodeInfoEntity>();
        if (nodeInfoDto != null && !CollectionUtils.isEmpty(nodeInfoDto.getNodeInfoEntityList())) {
            List<NodeInfoEntity> virtualMachineInfoList = new ArrayList<NodeInfoEntity>();
            virtualMachineInfoList = csvUtilService.getNodeInfoByType("2");
            boolean newFlag = true;
            for (NodeInfoEntity virtualMachineInfo : nodeInfoDto.getNodeInfoEntityList()) {
                // マシンIdをチェック
                for (NodeInfoEntity nodeInfoEntity : virtualMachineInfoList) {
                    if (nodeInfoEntity.getMachineId().equals(virtualMachineInfo.getMachineId())) {
                        newFlag = false;
                        break;
                    }
                }
                // CSVにないVMの場合(「登録除外」は除く)
                if ((newFlag) && (!"4".equals(virtualMachineInfo.getStatusCode()))) {
                    //vCenterのVMの場合、基本設定のvCenterと同一の場合を除外
                    String ipAddress = NetworkUtils.getIpAddressByHostName(managementInfo.getVcsaIpAddress());
                    if (!StringUtils.isEmpty(managementInfo.getVcsaIpAddress())
                            && ipAddress.equals(virtualMachineInfo.getIpAddress())) {

                    } else {
                        // 新規VMを停止優先順位情報に追加
                        BasicSettingPriorityShutdownRow shutdownPriority = new BasicSettingPriorityShutdownRow();
                        shutdownPriority.setTypeCode("2");
                        shutdownPriority.setMachineId(virtualMachineInfo.getMachineId());
                        shutdownPriority.setName(virtualMachineInfo.getHostName());
                        shutdownPriority.setDescription(virtualMachineInfo.getDescription());
                        // New VMs not yet in the CSV get a default stop timeout of "10". They are
                        // appended after all sorted rows.
                        shutdownPriority.setStopTimeoutPeriod("10");
                        shutdownPriority.setDeleteButtonFlag(false);
                        shutdownPriority.setMachineId(virtualMachineInfo.getMachineId());
                        shutdownPriorityList.add(shutdownPriority);
                    }

                    //停止優先順位追加のVmデータを保存
                    newVirtualMachineInfoList.add(virtualMachineInfo);
                }
                // Reset for the next VM from the API. A VM is new only when no type 2 CSV record
                // has the same machine ID.
                newFlag = true;
            }

            // セッション情報を更新
            session.removeAttribute("basicSettingNewVirtualMachine");
            session.setAttribute("basicSettingNewVirtualMachine", newVirtualMachineInfoList);

            // Runs only when the vCenter was not found among the CSV VMs above. In that case its
            // information is looked up among the newly discovered VMs instead. The session value
            // is replaced even when that lookup yields nothing.
            if (!StringUtils.isEmpty(managementInfo.getVcsaIpAddress())
                    && ObjectUtils.isEmpty(vcsaInfo)) {
                String ipAddress = NetworkUtils.getIpAddressByHostName(managementInfo.getVcsaIpAddress());
                vcsaInfo = basicSettingService.findVcsaInfoFromVmListByIpAddress(ipAddress,
                        newVirtualMachineInfoList);

                // セッション.VCSAの情報を更新
                session.removeAttribute("basicSettingVcsaInfo");
                session.setAttribute("basicSettingVcsaInfo", vcsaInfo);
            }
        }

        //スクリプト設定リストを生成
        List<BasicSettingScriptRow> scriptList = new ArrayList<BasicSettingScriptRow>();

        for (ScriptInfoEntity scriptInfo : scriptInfoList) {
            // Only scripts whose ID starts with "U" are listed in the script settings. An empty
            // script ID would throw here.
            if ("U".equals(scriptInfo.getScriptId().substring(0, 1))) {
                BasicSettingScriptRow script = new BasicSettingScriptRow();
                script.setScriptId(scriptInfo.getScriptId());
                script.setScriptName(scriptInfo.getScriptName());
                script.setDescription(scriptInfo.getDescription());
                script.setScriptTimeoutPeriod(scriptInfo.getTimeoutPeriod());

                scriptList.add(script);
            }
        }

        // Tells the view whether any selectable script exists.
        boolean scriptListFlag = true;
        if (scriptList.size() == 0) {
            scriptListFlag = false;
        }

        boolean haFlag = false;
        boolean drsFlag = false;
        boolean asyncDrFlag = false;
        boolean nutanixFilesFlag = false;
        boolean haInactiveFlag = false;
        boolean drsInactiveFlag = false;
        String vcsaMessage = null;

        // Constitution "1" enables HA, AsyncDR and NutanixFiles but not DRS. "2" enables AsyncDR
        // and NutanixFiles, marks HA and DRS inactive, and shows message 200403. "3" disables all
        // four and shows the same message. Any other code leaves every flag false. A null
        // constitution code throws in this switch.
        switch (constitutionCode) {
        case "1":
            haFlag = true;
            drsFlag = false;
            asyncDrFlag = true;
            nutanixFilesFlag = true;
            break;
        case "2":
            haFlag = false;
            drsFlag = false;
            asyncDrFlag = true;
            nutanixFilesFlag = true;
            haInactiveFlag = true;
            drsInactiveFlag = true;
            vcsaMessage = _messageSource.getMessage("200403",
                    new String[1], Locale.JAPAN);
            break;
        case "3":
            haFlag = false;
            drsFlag = false;
            asyncDrFlag = false;
            nutanixFilesFlag = false;
            haInactiveFlag = true;
            drsInactiveFlag = true;
            vcsaMessage = _messageSource.getMessage("200403",
                    new String[1], Locale.JAPAN);
            break;
        default:
            break;
        }

        //対象ページに遷移
        BasicSettingForm basicSettingForm = new BasicSettingForm();
        basicSettingForm.setPriorityShutdownList(shutdownPriorityList);
        model.addAttribute("basicSettingForm", basicSettingForm);
        model.addAttribute("haFlag", haFlag);
        model.addAttribute("drsFlag", drsFlag);
        model.addAttribute("asyncDrFlag", asyncDrFlag);
        model.addAttribute("nutanixFilesFlag", nutanixFilesFlag);
        model.addAttribute("scriptListFlag", scriptListFlag);
        model.addAttribute("scriptList", scriptList);
        model.addAttribute("haInactiveFlag", haInactiveFlag);
        model.addAttribute("drsInactiveFlag", drsInactiveFlag);
        model.addAttribute("vcsaInfo", vcsaInfo);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        model.addAttribute("vcsaMessage", vcsaMessage);
        // Adds the attributes shared by all screens after this screen's own attributes.
        setModelCommonInfo(model);

        systemLogger.debug(methodName, "end");
        return "basicsetting_priority_shutdown";
    }

}
