/*
 * Reads connection data for a cluster-management node from a CSV-backed list, then queries or
 * controls virtual machines, HA, asynchronous DR and file services through REST calls and local
 * shell scripts. Most entry points first call getNodeInfoEntity with soft type "1" to get the
 * first matching node with decrypted credentials, while overloads that take a NodeInfoEntity use
 * the caller's instance instead. Each path then looks up a URL pattern or script name in the
 * "systemconfig" bundle held in rs, fills the pattern with "ip:port" through MessageFormat, and
 * calls RestApiService or ShellUtilService. REST read results are turned by private converters
 * into NodeInfoDto lists whose entries carry type and status codes from the nested enums and
 * constants. Failures are logged and rethrown as VirtuAttendantException with an NU code, and a
 * VirtuAttendantException raised inside is passed on unchanged.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.net.InterfaceAddress;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.dto.Entities;
import jp.co.ixdadex.oss.ups.va.dto.NodeInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.RestApiInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.SshResultDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/* [イベント監視部]Nutanix(NutanixService) */
@Service
public class NutanixService implements NutanixServiceInterface {

    /**
     * Keys looked up in the "systemconfig" bundle held in rs. Their values are URL patterns filled
     * by MessageFormat with "ip:port" and, for the stop and start keys, a VM uuid as the second
     * argument. PRISM_PHY_URL feeds both the management-software read and the physical-server
     * read.
     */
    public static final String PRISM_VMS_URL = "prism.vms.url";
    public static final String PRISM_NICS_URL = "prism.nics.url";
    public static final String PRISM_PHY_URL = "prism.phy.url";
    public static final String PRISM_VM_STOP = "prism.vm.stop";
    public static final String PRISM_VM_START = "prism.vm.start";
    public static final String PRISM_HA_URL = "prism.ha.url";
    /**
     * Bundle keys naming scripts; each value is appended directly to the SHELL_PATH value to form
     * the script path given to sh, so no separator is added between them.
     */
    public static final String NUTANIX_FILES = "nutanix.files";
    public static final String PROTECTION_DOMAINS = "protection.domains";
    public static final String SHELL_PATH = "shell.path";

    /**
     * Codes resolved to text by the message sources and stored in each thrown
     * VirtuAttendantException. The SYSCONFIG variants are raised when a bundle lookup fails inside
     * its own try block, the OTHER variants for any other exception in that method.
     */
    public static final String ERROR_NO_DATA_EXISTS = "NU001001"; // ノード情報なし
    public static final String ERROR_ITEM_NULL = "NU001002"; // 必須項目null
    public static final String ERROR_OTHER = "NU001003"; // その他
    public static final String ERROR_SYSCONFIG = "NU001004"; // ResourceBundle
    public static final String ERROR_VM_TOP_START_OTHER = "NU002003"; // VmStop/VmStart-その他
    public static final String ERROR_VM_TOP_START_SYSCONFIG = "NU002004"; // VmStop/VmStart-ResourceBundle
    public static final String ERROR_HA_OTHER = "NU003003"; // HA制御-その他
    public static final String ERROR_HA_SYSCONFIG = "NU003004"; // HA制御-ResourceBundle
    public static final String SCRIPT_PD_OTHER = "NU004003"; // 非同期DR制御-その他

    public static final String SCRIPT_NF_OTHER = "NU005003"; // Files制御-その他

    public static final String ERROR_GET_MNGSOFT_OTHER = "NU006003"; // 管理ソフト情報取得-その他
    public static final String ERROR_GET_MNGSOFT_SYSCONFIG = "NU006004"; // 管理ソフト情報取得-ResourceBundle
    public static final String ERROR_GET_PHYSERVER_OTHER = "NU007003"; // 物理サーバ情報取得-その他
    public static final String ERROR_GET_PHYSERVER_SYSCONFIG = "NU007004"; // 物理サーバ情報取得-ResourceBundle

    /**
     * The lowercase values are matched against an entity's power_state in the VM converter;
     * API_STATE_NORMAL is matched against the host state in the management and physical
     * converters.
     */
    public static final String API_STATE_ON = "on";
    public static final String API_STATE_OFF = "off";
    public static final String API_STATE_UNKNOWN = "unknown";
    public static final String API_STATE_NORMAL = "NORMAL";

    /**
     * Only SOFT_TYPE_CODE_PRISM is passed to getNodeInfoEntity in this class, selecting which CSV
     * rows supply the address, ports and credentials.
     */
    public static final String SOFT_TYPE_CODE_PRISM = "1"; // PRISM
    public static final String SOFT_TYPE_CODE_VCSA = "3"; // VCSA

    /**
     * The first two elements of the command arrays built in setAsyncDr and setNutanixFiles, so
     * each script runs as "sudo sh <script> <args>".
     */
    public static final String COMMAND_SUDO = "sudo";
    public static final String COMMAND_SH = "sh";

    /**
     * Written to NodeInfoEntity by the converters: a VM power state other than on, off or unknown
     * maps to 3, while a host or hypervisor state other than its normal value maps to 4.
     */
    public static final String NODEINFO_STATUSCODE_NORMAL = "1"; // 状態コード：正常
    public static final String NODEINFO_STATUSCODE_UNKNOWN = "2"; // 状態コード：不明
    public static final String NODEINFO_STATUSCODE_WARNING = "3"; // 状態コード：警告
    public static final String NODEINFO_STATUSCODE_ABNORMAL = "4"; // 状態コード：異常

    /**
     * Bundle key for a comma-separated list of host-name prefixes dropped from VM results. The CVM
     * and FSV markers are matched separately as case-sensitive substrings anywhere in the name,
     * whatever this list holds.
     */
    public static final String HOST_NAME_ECLUDE_TARGET_DATA = "exclude.target.data"; // ホスト名除外対象
    public static final String HOST_NAME_CVM = "CVM"; // ホスト名除外対象 CVM
    public static final String HOST_NAME_FSV = "FSV"; // ホスト名除外対象 FSV

    /**
     * Suffixes written to the debug log at entry and exit of each method.
     */
    public static final String LOG_START = "start";
    public static final String LOG_END = "end";

    // 種別コード
    public enum TypeCode {
        // UPS
        UPS("1"),
        // 仮想マシン
        VIRTUALMACHINE("2"),
        // 管理ソフト
        MANAGEMENT("3"),
        // 物理サーバ
        PHYSICALSERVER("4"),
        // その他
        OTHER("5");

        /**
         * Java lets the enclosing class read this private field directly, which is how the
         * converters pass values such as TypeCode.VIRTUALMACHINE.code ("2") to the entity setters.
         */
        private String code;

        private TypeCode(String code) {
            this.code = code;
        }
    }

    //ソフト種別コード
    public enum SoftTypeCode {
        // PRISM
        PRISM("1"),

        // VCSA
        VCSA("3"),

        // ESXi
        ESXI("4"),

        // AHV
        AHV("5");


        /**
         * Of these codes, only AHV's "5" is read in this class, set on the hypervisor entries
         * built by convertFromMngSoftToNodeInfo.
         */
        private String code;

        private SoftTypeCode(String code) {
            this.code = code;
        }
    }

    // NutnixFiles 停/起
    public enum NutnixFiles {
        // 停止
        STOP("0"),

        // 起動
        START("1");

        /**
         * Becomes the last argument of the Files script command: "1" when setNutanixFiles receives
         * Infra.START, "0" for any other value.
         */
        private String mode;

        private NutnixFiles(String mode) {
            this.mode = mode;
        }
    }

    // 非同期DR 停/起
    public enum AsyncDr {
        // 停止
        STOP("0"),

        // 起動
        START("1");

        /**
         * Becomes the last argument of the protection-domain script command in setAsyncDr: "1" for
         * a true flag, "0" for false.
         */
        private String mode;

        private AsyncDr(String mode) {
            this.mode = mode;
        }
    }

    // CSVユーティリティ
    private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();

    /**
     * Loaded once when the service is constructed; if no "systemconfig" bundle can be found,
     * ResourceBundle.getBundle throws MissingResourceException and the bean cannot be created. A
     * getString call on a missing key also throws MissingResourceException, which the callers map
     * to NU codes.
     */
    ResourceBundle rs = ResourceBundle.getBundle("systemconfig");

    /**
     * Used only in getNodeInfoEntity, with an empty argument array and the JVM default locale;
     * every other method resolves its message text through the SimpleMessageSource below.
     */
    @Autowired
    private MessageSource _messageSource;

    @Autowired
    private SimpleMessageSource messageSource;

    // RestApiInformationService
    @Autowired
    private RestApiService restApiService;

    // shell
    @Autowired
    private ShellUtilService shellUtilService;

    /**
     * Supplies the local interface address that lets the VM converter drop the machine this code
     * runs on from the VM list.
     */
    @Autowired
    private NwCardUtilsService nwCardUtilsService;

    // ロガー
    private static SystemLogger systemLogger = SystemLogger.getInstance(NutanixService.class);

    /**
     * ノード情報取得
     * @param softTypeCode 対象種別
     * @return nodeInfoEntity
     * @throws VirtuAttendantException
     * @throws Exception
     */
    public NodeInfoEntity getNodeInfoEntity(String softTypeCode)
            throws VirtuAttendantException, Exception {
        List<NodeInfoEntity> nodeInfoEntityList = null;
        NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();
        // Filled only on the two failure paths, where the resolved text is both logged and used as
        // the exception message.
        String errorMessage = "";

        // Null from the CSV utility means no matching data and aborts with NU001001; an empty list
        // skips the loop and returns the blank NodeInfoEntity created above, with no error.
        nodeInfoEntityList = csvUtilService.getNodeInfoBySoftTypeCode(softTypeCode);
        if (nodeInfoEntityList == null) {
            errorMessage = _messageSource.getMessage(ERROR_NO_DATA_EXISTS, new String[0], Locale.getDefault());
            systemLogger.error(ERROR_NO_DATA_EXISTS, errorMessage);
            throw new VirtuAttendantException(errorMessage, ERROR_NO_DATA_EXISTS);
        }

        // 対象種別の一つ目の値を取得
        for (Iterator<NodeInfoEntity> iterator = nodeInfoEntityList.iterator(); iterator.hasNext();) {
            // Only the first row is ever inspected: if its user ID or password is null, NU001002
            // is thrown even when later rows are complete.
            NodeInfoEntity nodeInfo = (NodeInfoEntity) iterator.next();
            // ユーザID、パスワードはnullチェック
            if (nodeInfo.getUserId() == null || nodeInfo.getPassword() == null) {
                errorMessage = _messageSource.getMessage(ERROR_ITEM_NULL, new String[0], Locale.getDefault());
                systemLogger.error(ERROR_ITEM_NULL, errorMessage);
                throw new VirtuAttendantException(errorMessage, ERROR_ITEM_NULL);
            }
            // The row object itself is returned, and its stored user ID and password are
            // overwritten in place with the values CipherService.decrypt gives back, so the REST
            // and SSH calls receive plain credentials.
            nodeInfoEntity = nodeInfo;

            // ID復号化
            nodeInfoEntity.setUserId(CipherService.decrypt(nodeInfoEntity.getUserId()));
            // パスワード復号化
            nodeInfoEntity.setPassword(CipherService.decrypt(nodeInfoEntity.getPassword()));

            // Leaves the loop after the first element; with three matching rows, only row one is
            // checked, decrypted and returned.
            break;
        }

        return nodeInfoEntity;
    }

    /**
     * [NutanixService]VMサーバ情報取得
     * @return NodeInfoDto
     * @throws VirtuAttendantException
     */
    @Override
    public NodeInfoDto getVmServerInfo() throws VirtuAttendantException {

        // Reads every VM through the first soft-type-1 node. A VirtuAttendantException from the
        // lookup or the read keeps its code (for example NU001001 or NU001004); any other
        // exception, such as one from decryption, is logged and replaced by NU001003.
        try {
            // ノード情報
            NodeInfoEntity nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_PRISM);
            // VMサーバ情報取得
            return getVmServerInfoSource(nodeInfoEntity, null);
        } catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            systemLogger.error(ERROR_OTHER, e.getMessage());
            throw new VirtuAttendantException(messageSource.getMessage(ERROR_OTHER), ERROR_OTHER);
        }
    }

    /**
     * [NutanixService]VMサーバ情報取得
     * @param machineId
     * @return NodeInfoEntity
     * @throws VirtuAttendantException
     */
    public NodeInfoEntity getVmServerInfo(String machineId) throws VirtuAttendantException {

        // Same lookup and error mapping as the no-argument overload, but it returns a single
        // entity instead of the whole DTO.
        try {
            // ノード情報
            NodeInfoEntity nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_PRISM);

            // VMサーバ情報取得
            List<NodeInfoEntity> nodeInfoEntityList = getVmServerInfoSource(nodeInfoEntity, machineId).getNodeInfoEntityList();

            // 指定したノード情報を取得
            return nodeInfoEntityList.stream().filter(node -> node.getMachineId().equals(machineId)).findFirst().get();
        } catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            systemLogger.error(ERROR_OTHER, e.getMessage());
            throw new VirtuAttendantException(messageSource.getMessage(ERROR_OTHER), ERROR_OTHER);
        }
    }

    /**
     * [NutanixService]VMサーバ情報取得
     * @param nodeInfoEntity
     * @return NodeInfoDto
     * @throws VirtuAttendantException
     */
    public NodeInfoDto getVmServerInfo(NodeInfoEntity nodeInfoEntity) throws VirtuAttendantException {
        // VMサーバ情報取得
        return getVmServerInfoSource(nodeInfoEntity, null);
    }

    /**
     * [NutanixService]VMサーバ情報取得
     * @param nodeInfoEntity
     * @param machineId VM機器のuuid
     * @return NodeInfoDto
     * @throws VirtuAttendantException
     */
    private NodeInfoDto getVmServerInfoSource(NodeInfoEntity nodeInfoEntity, String machineId) throws VirtuAttendantException {
        String errorMessage = "";
        String prismVmsUrl = null;
        String prismNicsUrl = null;
        RestApiInfoDto restApiInfoDto = null;
        NodeInfoDto nodeInfoDto = null;
        // ログ用メソッド名
        String methodName = new Object() {
        } .getClass().getEnclosingMethod().getName();
        // The log name comes from the anonymous Object subclass just above, whose enclosing method
        // is this one; the machine ID is appended to the start message only when it is non-empty.
        systemLogger.debug(methodName, LOG_START + (StringUtils.isEmpty(machineId) ? "" : " machineId:" + machineId));

        try {
            // システムコンフィグファイルより、URLを取得
            try {
                // Both URL patterns must be present: a missing key raises MissingResourceException
                // here and is reported as NU001004 instead of the generic NU001003.
                prismVmsUrl = rs.getString(PRISM_VMS_URL);
                prismNicsUrl = rs.getString(PRISM_NICS_URL);
            } catch (Exception e) {
                errorMessage = messageSource.getMessage(ERROR_SYSCONFIG);
                systemLogger.error(ERROR_SYSCONFIG, errorMessage, e);
                throw new VirtuAttendantException(errorMessage, ERROR_SYSCONFIG);
            }

            // URLにパラメタを設定
            prismVmsUrl = MessageFormat.format(prismVmsUrl, nodeInfoEntity.getIpAddress() + ":" + nodeInfoEntity.getHttpPort());
            prismNicsUrl = MessageFormat.format(prismNicsUrl, nodeInfoEntity.getIpAddress() + ":" + nodeInfoEntity.getHttpPort());

            // VMサーバ情報を取得する
            restApiInfoDto = restApiService.getPrismInfo(prismVmsUrl, prismNicsUrl, nodeInfoEntity.getUserId(), nodeInfoEntity.getPassword(), machineId);

            // nodeInfoに変換
            nodeInfoDto = convertFromVmInfoToNodeInfo(restApiInfoDto);

        } catch (VirtuAttendantException vae) {
            // Codes already chosen, such as NU001004, survive this catch; everything else,
            // including a failure inside the conversion step, is wrapped as NU001003.
            throw vae;
        } catch (Exception e) {
            errorMessage = messageSource.getMessage(ERROR_OTHER);
            systemLogger.error(ERROR_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_OTHER);
        }
        systemLogger.debug(methodName, LOG_END);
        return nodeInfoDto;
    }

    /**
     * [NutanixService]VM情報→NodeInfo変換
     * @param restApiInfoDto
     * @return NodeInfoDto
     */
    private NodeInfoDto convertFromVmInfoToNodeInfo(RestApiInfoDto restApiInfoDto) {

        // Stays empty when no interface address is available, and the own-node check below then
        // never matches because it also requires a non-empty entity IP.
        String vaIpaddress = "";
        String excludeTargetData = null;
        String[] excludeTargetDatas = null;
        // Reset to false for each entity before its prefix comparison, so a match on one entity
        // never carries over to the next.
        Boolean excludeFlag = false;
        // ログ用メソッド名
        String methodName = new Object() {
        } .getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        // A DTO is always returned: with a null input it holds neither HTTP status nor list, and
        // with null entities only the status is set.
        NodeInfoDto nodeInfoDto = new NodeInfoDto();

        if (restApiInfoDto != null) {
            // nodeInfoDtoにHttpStatusを設定
            nodeInfoDto.setHttpStatus(restApiInfoDto.getHttpStatus());

            // リストノード情報の転換
            if (restApiInfoDto.getEntities() != null) {
                List<Entities> entitiesList = restApiInfoDto.getEntities();

                List<NodeInfoEntity> nodeInfoEntityList = new ArrayList<>();
                if (entitiesList != null) {

                    // VirtuAttendantのアドレスを取得する
                    try {
                        // A SocketException here is logged and the conversion continues with an
                        // empty address, which simply turns off the own-node exclusion.
                        InterfaceAddress interfaceAddress = nwCardUtilsService.getInterfaceAddress();
                        if (!Objects.isNull(interfaceAddress)) {
                            vaIpaddress = interfaceAddress.getAddress().getHostAddress();
                            systemLogger.debug(methodName, "VirtuAttendant IpAddress[" + vaIpaddress + "] ");
                        }
                    } catch (SocketException e) {
                        systemLogger.error(methodName, "Get ipaddress VirtuAttendant error:" + e.getMessage());
                    }

                    // 除外対象データが定義されているか確認する
                    excludeTargetData = rs.getString(HOST_NAME_ECLUDE_TARGET_DATA);
                    // The getString above has no local try, so a missing key propagates to
                    // getVmServerInfoSource and is reported as NU001003; an empty value leaves the
                    // prefix array null and turns prefix filtering off.
                    if (!StringUtils.isEmpty(excludeTargetData)) {
                        // For "test,dev-" the prefixes are "test" and "dev-"; split drops trailing
                        // empty elements, and an empty middle element such as the one in "a,,b" is
                        // skipped by the match loop below.
                        excludeTargetDatas = excludeTargetData.split(",");
                        for (int i = 0; i < excludeTargetDatas.length; i++) {
                            systemLogger.debug("excludeTargetDatas[" + i + "] " + excludeTargetDatas[i]);
                        }
                    }

                    // Each entity passes three filters in order — own IP address, configured
                    // prefixes, CVM/FSV markers — and only the survivors become NodeInfoEntity
                    // objects, so the output list can be shorter than the input.
                    for (Entities entities : entitiesList) {
                        systemLogger.debug(methodName, "Entities.getName[" + entities.getName() + "] "
                                + "Entities.getIp_address[" + entities.getIp_address() + "] "
                                + "Entities.getUuid[" + entities.getUuid() + "] "
                                + "Entities.getDescription[" + entities.getDescription() + "] ");

                        // 出力しないデータを判断する
                        // VirtuAttendantが入っているノードは対象外にする
                        if (!StringUtils.isEmpty(entities.getIp_address())
                                && vaIpaddress.equals(entities.getIp_address())) {
                            systemLogger.debug(methodName, "The node was excluded."
                                    + "Entities.getName[" + entities.getName() + "] ");
                            continue;
                        } else {
                            // Spring's StringUtils.isEmpty(Object) is true only for null or "", so
                            // this branch runs whenever a prefix array was built above.
                            if (!StringUtils.isEmpty(excludeTargetDatas)) {
                                excludeFlag = false;
                                // All prefixes are tested even after a hit, and one match is
                                // enough: the name "test-vm1" with prefixes "test" and "dev-" is
                                // excluded.
                                for (int i = 0; i < excludeTargetDatas.length; i++) {
                                    if (!StringUtils.isEmpty(excludeTargetDatas[i])
                                            && entities.getName().startsWith(excludeTargetDatas[i])) {
                                        systemLogger.debug(methodName, "Host name match."
                                                + "Value.getName[" + entities.getName() + "] "
                                                + "excludeTargetData[" + excludeTargetDatas[i] + "]");
                                        excludeFlag = true;
                                    }
                                }
                                if (excludeFlag) {
                                    systemLogger.debug(methodName, "The node was excluded."
                                            + "Value.getName[" + entities.getName() + "] ");
                                    continue;
                                }
                            }
                        }

                        // ホスト名「CVM」「FSV」が付加されているデータは対象外にする
                        if (entities.getName().contains(HOST_NAME_CVM) || entities.getName().contains(HOST_NAME_FSV)) {
                            systemLogger.debug(methodName, "The node was excluded."
                                    + "Entities.getName[" + entities.getName() + "] ");
                            continue;
                        }

                        // Reached only by entities that passed every filter; "app-CVM-01" was
                        // dropped above, while "app-cvm-01" is kept because contains is
                        // case-sensitive.
                        NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();

                        // 種別コード 固定「2：VMサーバ」
                        nodeInfoEntity.setTypeCode(TypeCode.VIRTUALMACHINE.code);

                        // ホスト名 nodeInfoEntity.hostName←Entities.getName
                        nodeInfoEntity.setHostName(entities.getName());
                        // IPアドレス nodeInfoEntity.ipAddress←Entities.getIp_address
                        nodeInfoEntity.setIpAddress(entities.getIp_address());
                        // VM機器のUUID nodeInfoEntity.machineId←Entities.getUuid
                        nodeInfoEntity.setMachineId(entities.getUuid());
                        // 説明
                        nodeInfoEntity.setDescription(entities.getDescription());

                        // 状態コード
                        if (API_STATE_ON.equals(entities.getPower_state())) {
                            // 1：正常
                            nodeInfoEntity.setStatusCode(NODEINFO_STATUSCODE_NORMAL);

                        } else if (API_STATE_OFF.equals(entities.getPower_state())) {
                            // 4：異常
                            nodeInfoEntity.setStatusCode(NODEINFO_STATUSCODE_ABNORMAL);

                        } else if (API_STATE_UNKNOWN.equals(entities.getPower_state())) {
                            // 2：不明
                            nodeInfoEntity.setStatusCode(NODEINFO_STATUSCODE_UNKNOWN);

                        } else {
                            // 3：警告
                            nodeInfoEntity.setStatusCode(NODEINFO_STATUSCODE_WARNING);
                        }

                        // The constants sit on the left of equals, so a null power state is
                        // handled: "on" gives 1, "off" gives 4, "unknown" gives 2, and null or any
                        // other value, such as "suspended", gives 3.
                        nodeInfoEntityList.add(nodeInfoEntity);
                    }
                    // Attached only when the entities list was non-null; an input list whose
                    // entries were all filtered out still yields an attached empty list.
                    nodeInfoDto.setNodeInfoEntityList(nodeInfoEntityList);
                }
            }
        }
        if (nodeInfoDto != null) {
            systemLogger.debug(methodName, "nodeInfoDto.getHttpStatus:" + nodeInfoDto.getHttpStatus());
        }
        systemLogger.debug(methodName, LOG_END);

        return nodeInfoDto;
    }

    /**
     * [NutanixService]VM Stop機能
     * @param uuid
     * @return VM Stopの正常/異常の状態を返す
     * @throws VirtuAttendantException
     */
    @Override
    public String vmStop(String uuid) throws VirtuAttendantException {

        String errorMessage = "";
        String prismVmStopUrl = null;
        String httpStatus = "600";
        // ログ用メソッド名
        String methodName = new Object() {
        } .getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        // The node lookup happens before the URL lookup, so a missing node row fails with NU001001
        // or NU001002 before any bundle key is read.
        try {
            // ノード情報
            NodeInfoEntity nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_PRISM);

            // システムコンフィグファイルより、URLを取得
            try {
                // A missing stop-URL key is reported as NU002004. The pattern then receives
                // "ip:port" as argument 0 and the VM uuid as argument 1, so {1} in the configured
                // URL carries the target VM.
                prismVmStopUrl = rs.getString(PRISM_VM_STOP);
            } catch (Exception e) {
                errorMessage = messageSource.getMessage(ERROR_VM_TOP_START_SYSCONFIG);
                systemLogger.error(ERROR_VM_TOP_START_SYSCONFIG, errorMessage, e);
                throw new VirtuAttendantException(errorMessage, ERROR_VM_TOP_START_SYSCONFIG);
            }

            // URLにパラメタを設定
            prismVmStopUrl = MessageFormat.format(prismVmStopUrl, nodeInfoEntity.getIpAddress() + ":" + nodeInfoEntity.getHttpPort(), uuid);

            // VM Stop機能を呼び出す
            httpStatus = restApiService.postPrism(prismVmStopUrl, nodeInfoEntity.getUserId(), nodeInfoEntity.getPassword(),
                    "{\"transition\":\"ACPI_SHUTDOWN\"}");

        } catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            errorMessage = messageSource.getMessage(ERROR_VM_TOP_START_OTHER);
            systemLogger.error(ERROR_VM_TOP_START_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_VM_TOP_START_OTHER);
        }
        // The value logged and returned is the status string postPrism produced for the request
        // with the ACPI_SHUTDOWN transition, which asks the guest operating system to shut itself
        // down.
        systemLogger.debug(methodName, "httpStatus:" + httpStatus);
        systemLogger.debug(methodName, LOG_END);
        return httpStatus;
    }

    /**
     * [NutanixService]VM Start機能
     * @param uuid
     * @return VM Startの正常/異常の状態を返す
     * @throws VirtuAttendantException
     */
    @Override
    public String vmStart(String uuid) throws VirtuAttendantException {

        String errorMessage = "";
        String prismVmStartUrl = null;
        String httpStatus = "600";
        // ログ用メソッド名
        String methodName = new Object() {
        } .getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        try {
            // ノード情報
            NodeInfoEntity nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_PRISM);

            // システムコンフィグファイルより、URLを取得
            try {
                // Follows the same sequence as vmStop with the start-URL key and a transition body
                // of "ON"; the uuid again fills argument 1 of the pattern and a missing key is
                // reported as NU002004.
                prismVmStartUrl = rs.getString(PRISM_VM_START);
            } catch (Exception e) {
                errorMessage = messageSource.getMessage(ERROR_VM_TOP_START_SYSCONFIG);
                systemLogger.error(ERROR_VM_TOP_START_SYSCONFIG, errorMessage, e);
                throw new VirtuAttendantException(errorMessage, ERROR_VM_TOP_START_SYSCONFIG);
            }

            // URLにパラメタを設定
            prismVmStartUrl = MessageFormat.format(prismVmStartUrl, nodeInfoEntity.getIpAddress() + ":" + nodeInfoEntity.getHttpPort(), uuid);

            // VM Start機能を呼び出す
            httpStatus = restApiService.postPrism(prismVmStartUrl, nodeInfoEntity.getUserId(), nodeInfoEntity.getPassword(),
                    "{\"transition\":\"ON\"}");

        } catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            errorMessage = messageSource.getMessage(ERROR_VM_TOP_START_OTHER);
            systemLogger.error(ERROR_VM_TOP_START_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_VM_TOP_START_OTHER);
        }
        systemLogger.debug(methodName, "httpStatus:" + httpStatus);
        systemLogger.debug(methodName, LOG_END);
        return httpStatus;
    }

    /**
     * [NutanixService]VM Off機能
     * @param uuid
     * @return VM Offの正常/異常の状態を返す
     * @throws VirtuAttendantException
     */
    @Override
    public String vmOff(String uuid) throws VirtuAttendantException {
        String errorMessage = "";
        String prismVmStopUrl = null;
        String httpStatus = "600";
        // ログ用メソッド名
        String methodName = new Object() {
        } .getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        try {
            // ノード情報
            NodeInfoEntity nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_PRISM);

            // システムコンフィグファイルより、URLを取得
            try {
                // Reuses the stop-URL key, so vmStop and vmOff post to the same endpoint and
                // differ only in the body: "OFF" here versus "ACPI_SHUTDOWN".
                prismVmStopUrl = rs.getString(PRISM_VM_STOP);
            } catch (Exception e) {
                errorMessage = messageSource.getMessage(ERROR_VM_TOP_START_SYSCONFIG);
                systemLogger.error(ERROR_VM_TOP_START_SYSCONFIG, errorMessage, e);
                throw new VirtuAttendantException(errorMessage, ERROR_VM_TOP_START_SYSCONFIG);
            }

            // URLにパラメタを設定
            prismVmStopUrl = MessageFormat.format(prismVmStopUrl, nodeInfoEntity.getIpAddress() + ":" + nodeInfoEntity.getHttpPort(), uuid);

            // VM Off機能を呼び出す
            httpStatus = restApiService.postPrism(prismVmStopUrl, nodeInfoEntity.getUserId(), nodeInfoEntity.getPassword(),
                    "{\"transition\":\"OFF\"}");

        } catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            errorMessage = messageSource.getMessage(ERROR_VM_TOP_START_OTHER);
            systemLogger.error(ERROR_VM_TOP_START_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_VM_TOP_START_OTHER);
        }
        systemLogger.debug(methodName, "httpStatus:" + httpStatus);
        systemLogger.debug(methodName, LOG_END);
        return httpStatus;
    }

    /**
     *[NutanixService]HA制御
     * @param haFlag
     * @return HA制御の正常/異常の状態を返す
     * @throws VirtuAttendantException
     */
    @Override
    public String setHa(Boolean haFlag) throws VirtuAttendantException {
        String errorMessage = "";
        String prismHaUrl = null;
        String request = null;
        String httpStatus = "600";
        // ログ用メソッド名
        String methodName = new Object() {
        } .getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        try {
            // ノード情報
            NodeInfoEntity nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_PRISM);

            // システムコンフィグファイルより、URLを取得
            try {
                // A missing HA URL key is reported as NU003004; only "ip:port" fills this pattern,
                // with no VM uuid.
                prismHaUrl = rs.getString(PRISM_HA_URL);
            } catch (Exception e) {
                errorMessage = messageSource.getMessage(ERROR_HA_SYSCONFIG);
                systemLogger.error(ERROR_HA_SYSCONFIG, errorMessage, e);
                throw new VirtuAttendantException(errorMessage, ERROR_HA_SYSCONFIG);
            }

            // URLにパラメタを設定
            prismHaUrl = MessageFormat.format(prismHaUrl, nodeInfoEntity.getIpAddress() + ":" + nodeInfoEntity.getHttpPort());

            // haFlag is a Boolean unboxed by this test, so a null argument raises
            // NullPointerException, reported by the generic catch as NU003003. The chosen JSON
            // body sets enable_failover and is sent through the postPrism overload that takes
            // HttpMethod.PUT.
            if (haFlag) {
                // HA有効
                request = "{\"enable_failover\":true}";
            } else {
                // HA無効
                request = "{\"enable_failover\":false}";
            }

            // HA制御を呼び出す
            httpStatus = restApiService.postPrism(prismHaUrl, nodeInfoEntity.getUserId(), nodeInfoEntity.getPassword(), request, HttpMethod.PUT);

        } catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            errorMessage = messageSource.getMessage(ERROR_HA_OTHER);
            systemLogger.error(ERROR_HA_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_HA_OTHER);
        }
        systemLogger.debug(methodName, "httpStatus:" + httpStatus);
        systemLogger.debug(methodName, LOG_END);
        return httpStatus;
    }

    /**
     * [NutanixService]非同期DR制御
     * @param asyncDrFlag
     * @return 非同期DR制御の正常/異常の状態を返す
     * @throws VirtuAttendantException
     */
    @Override
    public int setAsyncDr(Boolean asyncDrFlag) throws VirtuAttendantException {
        String errorMessage = "";
        String shellPath = null;
        String asyncDr = null;
        String mode = null;
        SshResultDto sshResultDto = null;
        NodeInfoEntity nodeInfoEntity = null;
        // ログ用メソッド名
        String methodName = new Object() {
        } .getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        try {
            // ノード情報
            nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_PRISM);

            // システムコンフィグファイルより、シェルのパスを取得
            shellPath = rs.getString(SHELL_PATH);
            // These lookups have no catch of their own, so a missing SHELL_PATH or
            // PROTECTION_DOMAINS key surfaces as NU004003 rather than as a SYSCONFIG code.
            asyncDr = rs.getString(PROTECTION_DOMAINS);

            // A null flag fails on unboxing here and is likewise reported as NU004003.
            if (asyncDrFlag) {
                // 非同期DR制御有効：起動
                mode = AsyncDr.START.mode;
            } else {
                // 非同期DR制御無効：停止
                mode = AsyncDr.STOP.mode;
            }
            // A new local object is created, then replaced by whatever shellExecution returns.
            // It holds only this execution's result and is not shared between callers of this bean.
            ShellUtilService shellUtilService = new ShellUtilService();
            // Argument order: sudo, sh, the shell path joined directly to the script name, node
            // IP, SSH port, decrypted user ID, decrypted password, and mode "1" or "0"; the script
            // reads them positionally.
            String[] cmd = {COMMAND_SUDO, COMMAND_SH, shellPath + asyncDr, nodeInfoEntity.getIpAddress(), nodeInfoEntity.getSshPort(),
                    nodeInfoEntity.getUserId(), nodeInfoEntity.getPassword(), mode};

            // 非同期DR制御を呼び出す
            shellUtilService = shellUtilService.shellExecution(cmd);
            // The result DTO is created after the run and only failure is recorded: when either
            // errJava or errShell is set on the object shellExecution returned, the code becomes
            // -1; otherwise the DTO's initial code is returned.
            sshResultDto = new SshResultDto();

            // shellの実行結果を判断する、異常時-1を設定する
            if (shellUtilService.errJava || shellUtilService.errShell) {
                sshResultDto.setReturnCode(-1);
            }

        } catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            errorMessage = messageSource.getMessage(SCRIPT_PD_OTHER);
            systemLogger.error(SCRIPT_PD_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, SCRIPT_PD_OTHER);
        }
        if (sshResultDto != null) {
            systemLogger.debug(methodName, "sshResultDto.getReturnCode:" + sshResultDto.getReturnCode());
        }
        systemLogger.debug(methodName, LOG_END);

        // Reached only when the try finished normally, since every catch rethrows, so sshResultDto
        // has been assigned by this point.
        return sshResultDto.getReturnCode();
    }

    /**
     * [NutanixService]Files制御
     * @param infra
     * @return Files制御の正常/異常の状態を返す
     * @throws VirtuAttendantException
     */
    @Override
    public int setNutanixFiles(Infra infra) throws VirtuAttendantException {
        String errorMessage = "";
        String shellPath = null;
        String nutanixFiles = null;
        String mode = null;
        SshResultDto sshResultDto = null;
        NodeInfoEntity nodeInfoEntity = null;
        // ログ用メソッド名
        String methodName = new Object() {
        } .getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        try {
            // ノード情報
            nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_PRISM);

            // システムコンフィグファイルより、シェルのパスを取得
            shellPath = rs.getString(SHELL_PATH);
            // Mirrors setAsyncDr with the Files script key; a missing SHELL_PATH or NUTANIX_FILES
            // key, like any other failure, maps to NU005003.
            nutanixFiles = rs.getString(NUTANIX_FILES);

            // Identity comparison is valid for enum constants; any Infra value other than START,
            // including null, selects mode "0".
            if (Infra.START == infra) {
                // Nutnix Files制御有効：起動
                mode = NutnixFiles.START.mode;
            } else {
                // Nutnix Files制御無効：停止
                mode = NutnixFiles.STOP.mode;
            }
            ShellUtilService shellUtilService = new ShellUtilService();
            // Same positional argument order as the protection-domain command in setAsyncDr; only
            // the script name taken from the bundle differs.
            String[] cmd = {COMMAND_SUDO, COMMAND_SH, shellPath + nutanixFiles, nodeInfoEntity.getIpAddress(), nodeInfoEntity.getSshPort(),
                    nodeInfoEntity.getUserId(), nodeInfoEntity.getPassword(), mode};

            // Nutnix Files制御を呼び出す
            shellUtilService = shellUtilService.shellExecution(cmd);
            // As in setAsyncDr, -1 is set only when errJava or errShell is true on the returned
            // shell object.
            sshResultDto = new SshResultDto();

            // shellの実行結果を判断する、異常時-1を設定する
            if (shellUtilService.errJava || shellUtilService.errShell) {
                sshResultDto.setReturnCode(-1);
            }

        } catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            errorMessage = messageSource.getMessage(SCRIPT_NF_OTHER);
            systemLogger.error(SCRIPT_NF_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, SCRIPT_NF_OTHER);
        }
        if (sshResultDto != null) {
            systemLogger.debug(methodName, "sshResultDto.getReturnCode:" + sshResultDto.getReturnCode());
        }
        systemLogger.debug(methodName, LOG_END);

        return sshResultDto.getReturnCode();
    }

    /**
     * [NutanixService]管理ソフト情報→NodeInfo変換
     * @param restApiInfoDto
     * @return NodeInfoDto
     */
    private NodeInfoDto convertFromMngSoftToNodeInfo(RestApiInfoDto restApiInfoDto) {
        // ログ用メソッド名
        String methodName = new Object() {
        } .getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        // Unlike the VM converter, no entity is filtered here; a null input or null entities leave
        // the list unset on the returned DTO.
        NodeInfoDto nodeInfoDto = new NodeInfoDto();

        if (restApiInfoDto != null) {
            // nodeInfoDtoにHttpStatusを設定
            nodeInfoDto.setHttpStatus(restApiInfoDto.getHttpStatus());

            // リストノード情報の転換
            if (restApiInfoDto.getEntities() != null) {
                List<Entities> entitiesList = restApiInfoDto.getEntities();

                List<NodeInfoEntity> nodeInfoEntityList = new ArrayList<>();

                // Each host entity yields two entries, CVM first and AHV second, so three hosts
                // give six entries in host order, e.g. "node-a(CVM)", "node-a(AHV)",
                // "node-b(CVM)".
                for (Entities entities : entitiesList) {
                    systemLogger.debug(methodName, "Entities.getName[" + entities.getName() + "] "
                            + "Entities.getHypervisor_address[" + entities.getHypervisor_address() + "] "
                            + "Entities.getHypervisor_state[" + entities.getHypervisor_state() + "] "
                            + "Entities.getController_vm_backplane_ip[" + entities.getController_vm_backplane_ip() + "] "
                            + "Entities.getState[" + entities.getState() + "] "
                            + "Entities.getService_vmexternal_ip[" + entities.getService_vmexternal_ip() + "] "
                            + "Entities.getService_vmid[" + entities.getService_vmid() + "] ");

                    // CVM entry: status 1 only when the state equals "NORMAL" exactly, 4 otherwise
                    // including null; its IP is the controller VM backplane address and no soft
                    // type code is set on it.
                    NodeInfoEntity nodeInfoCvm = new NodeInfoEntity();

                    // CVM管理ソフト nodeInfoCvm
                    // 状態コード
                    if (API_STATE_NORMAL.equals(entities.getState())) {
                        // if ステータス=NORMALなら「1：正常」
                        nodeInfoCvm.setStatusCode(NODEINFO_STATUSCODE_NORMAL);
                    } else {
                        // else「4：異常」
                        nodeInfoCvm.setStatusCode(NODEINFO_STATUSCODE_ABNORMAL);
                    }
                    // 種別コード 固定「3：管理ソフト」
                    nodeInfoCvm.setTypeCode(TypeCode.MANAGEMENT.code);
                    // ホスト名 nodeInfoCvm.hostName←Entities.getName+（CVM）
                    nodeInfoCvm.setHostName(entities.getName() + "(CVM)");
                    // IPアドレス nodeInfoCvm.ipAddress←Entities.getController_vm_backplane_ip
                    nodeInfoCvm.setIpAddress(entities.getController_vm_backplane_ip());

                    nodeInfoEntityList.add(nodeInfoCvm);

                    // AHV管理ソフト nodeInfoAhv
                    NodeInfoEntity nodeInfoAhv = new NodeInfoEntity();

                    // 状態コード
                    if ("kAcropolisNormal".equals(entities.getHypervisor_state())) {
                        // if ステータス=kAcropolisNormalなら「1：正常」
                        nodeInfoAhv.setStatusCode(NODEINFO_STATUSCODE_NORMAL);
                    } else {
                        // else「4：異常」
                        nodeInfoAhv.setStatusCode(NODEINFO_STATUSCODE_ABNORMAL);
                    }
                    // 種別コード 固定「3：管理」
                    nodeInfoAhv.setTypeCode(TypeCode.MANAGEMENT.code);
                    // ソフト種別コード 固定「5：AHV」
                    nodeInfoAhv.setSoftTypeCode(SoftTypeCode.AHV.code);
                    // ホスト名 nodeInfoAhv.hostName←Entities.getName+（AHV）
                    nodeInfoAhv.setHostName(entities.getName() + "(AHV)");
                    // IPアドレス nodeInfoAhv.ipAddress←Entities.getHypervisor_address
                    nodeInfoAhv.setIpAddress(entities.getHypervisor_address());

                    // AHV entry: status 1 only for hypervisor state "kAcropolisNormal", 4
                    // otherwise; soft type "5" and the hypervisor address distinguish it from the
                    // CVM entry added just before.
                    nodeInfoEntityList.add(nodeInfoAhv);
                }
                nodeInfoDto.setNodeInfoEntityList(nodeInfoEntityList);
            }
        }

        if (nodeInfoDto != null) {
            systemLogger.debug(methodName, "nodeInfoDto.getHttpStatus:" + nodeInfoDto.getHttpStatus());
        }
        systemLogger.debug(methodName, LOG_END);

        return nodeInfoDto;
    }

    /**
     * [NutanixService]管理ソフト情報取得
     * @return NodeInfoDto
     * @throws VirtuAttendantException
     */
    @Override
    public NodeInfoDto getManageSoftInfo() throws VirtuAttendantException {
        String errorMessage = "";
        NodeInfoEntity nodeInfoEntity = null;
        NodeInfoDto nodeInfoDto = null;
        // The lookup result feeds the overload below, whose failures already arrive as
        // VirtuAttendantException and pass straight through; only node-lookup or decryption errors
        // reach the NU006003 catch.
        try {
            // ノード情報
            nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_PRISM);

            // 管理ソフト情報を取得する
            nodeInfoDto = getManageSoftInfo(nodeInfoEntity);

        } catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            errorMessage = messageSource.getMessage(ERROR_GET_MNGSOFT_OTHER);
            systemLogger.error(ERROR_GET_MNGSOFT_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_GET_MNGSOFT_OTHER);
        }
        return nodeInfoDto;
    }

    /**
     * [NutanixService]管理ソフト情報取得
     * @param nodeInfoEntity
     * @return NodeInfoDto
     * @throws VirtuAttendantException
     */
    public NodeInfoDto getManageSoftInfo(NodeInfoEntity nodeInfoEntity) throws VirtuAttendantException {
        String errorMessage = "";
        String prismPhyUrl = null;
        RestApiInfoDto restApiInfoDto = null;
        NodeInfoDto nodeInfoDto = null;
        // ログ用メソッド名
        String methodName = new Object() {
        } .getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);
        try {
            // システムコンフィグファイルより、URLを取得
            try {
                // Shares PRISM_PHY_URL with getPhysicalServerInfo, so both read the same endpoint
                // and differ only in the converter applied; a missing key here is reported as
                // NU006004.
                prismPhyUrl = rs.getString(PRISM_PHY_URL);
            } catch (Exception e) {
                errorMessage = messageSource.getMessage(ERROR_GET_MNGSOFT_SYSCONFIG);
                systemLogger.error(ERROR_GET_MNGSOFT_SYSCONFIG, e.getMessage());
                throw new VirtuAttendantException(errorMessage, ERROR_GET_MNGSOFT_SYSCONFIG);
            }

            // URLにパラメタを設定
            prismPhyUrl = MessageFormat.format(prismPhyUrl, nodeInfoEntity.getIpAddress() + ":" + nodeInfoEntity.getHttpPort());

            // 管理ソフト情報を取得する
            restApiInfoDto = restApiService.getPrismInfo(prismPhyUrl, nodeInfoEntity.getUserId(), nodeInfoEntity.getPassword());

            // nodeInfoに変換
            nodeInfoDto = convertFromMngSoftToNodeInfo(restApiInfoDto);

        } catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            errorMessage = messageSource.getMessage(ERROR_GET_MNGSOFT_OTHER);
            systemLogger.error(ERROR_GET_MNGSOFT_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_GET_MNGSOFT_OTHER);
        }
        if (nodeInfoDto != null) {
            systemLogger.debug(methodName, "nodeInfoDto.getHttpStatus:" + nodeInfoDto.getHttpStatus());
        }
        systemLogger.debug(methodName, LOG_END);

        return nodeInfoDto;
    }

    /**
     * [NutanixService]物理サーバ情報取得
     * @return NodeInfoDto
     * @throws VirtuAttendantException
     */
    @Override
    public NodeInfoDto getPhysicalServerInfo() throws VirtuAttendantException {
        String errorMessage = "";
        NodeInfoEntity nodeInfoEntity = null;
        NodeInfoDto nodeInfoDto = null;
        // Same two-step pattern as getManageSoftInfo: node lookup, then the overload taking that
        // node; unexpected exceptions become NU007003.
        try {
            // ノード情報
            nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_PRISM);

            // 物理サーバ情報取得
            nodeInfoDto = getPhysicalServerInfo(nodeInfoEntity);
        } catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            errorMessage = messageSource.getMessage(ERROR_GET_PHYSERVER_OTHER);
            systemLogger.error(ERROR_GET_PHYSERVER_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_GET_PHYSERVER_OTHER);
        }
        return nodeInfoDto;
    }

    /**
     * [NutanixService]物理情報→NodeInfo変換
     * @param restApiInfoDto
     * @return NodeInfoDto
     */
    private NodeInfoDto convertFromPhysicsServerToNodeInfo(RestApiInfoDto restApiInfoDto) {
        // ログ用メソッド名
        String methodName = new Object() {
        } .getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        NodeInfoDto nodeInfoDto = new NodeInfoDto();
        if (restApiInfoDto != null) {
            // nodeInfoDtoにHttpStatusを設定
            nodeInfoDto.setHttpStatus(restApiInfoDto.getHttpStatus());

            // リストノード情報の転換
            if (restApiInfoDto.getEntities() != null) {
                List<Entities> entitiesList = restApiInfoDto.getEntities();

                List<NodeInfoEntity> nodeInfoEntityList = new ArrayList<>();

                // One entry per host with type code 4: the name is kept without suffix, the IP is
                // the hypervisor address, and the machine ID comes from service_vmid rather than a
                // VM uuid.
                for (Entities entities : entitiesList) {
                    systemLogger.debug(methodName, "Entities.getName[" + entities.getName() + "] "
                            + "Entities.getHypervisor_address[" + entities.getHypervisor_address() + "] "
                            + "Entities.getHypervisor_state[" + entities.getHypervisor_state() + "] "
                            + "Entities.getController_vm_backplane_ip[" + entities.getController_vm_backplane_ip() + "] "
                            + "Entities.getState[" + entities.getState() + "] "
                            + "Entities.getService_vmexternal_ip[" + entities.getService_vmexternal_ip() + "] "
                            + "Entities.getService_vmid[" + entities.getService_vmid() + "] ");

                    // 物理サーバ情報取得
                    NodeInfoEntity nodeInfoPhy = new NodeInfoEntity();

                    // 状態コード
                    if (API_STATE_NORMAL.equals(entities.getState())) {
                        // if ステータス=NORMALなら「1：正常」
                        nodeInfoPhy.setStatusCode(NODEINFO_STATUSCODE_NORMAL);
                    } else {
                        // else「4：異常」
                        nodeInfoPhy.setStatusCode(NODEINFO_STATUSCODE_ABNORMAL);
                    }

                    // 種別コード 固定「4：物理サーバ」
                    nodeInfoPhy.setTypeCode(TypeCode.PHYSICALSERVER.code);
                    // ホスト名 nodeInfoPhy.hostName←Entities.getName
                    nodeInfoPhy.setHostName(entities.getName());
                    // IPアドレス nodeInfoPhy.ipAddress←Entities.getHypervisor_address
                    nodeInfoPhy.setIpAddress(entities.getHypervisor_address());
                    // VM機器UUID
                    nodeInfoPhy.setMachineId(entities.getService_vmid());

                    // Status follows the host state alone: "NORMAL" gives 1 and anything else,
                    // including null, gives 4; the hypervisor state is only logged.
                    nodeInfoEntityList.add(nodeInfoPhy);
                }
                nodeInfoDto.setNodeInfoEntityList(nodeInfoEntityList);
            }
        }

        if (nodeInfoDto != null) {
            systemLogger.debug(methodName, "nodeInfoDto.getHttpStatus:" + nodeInfoDto.getHttpStatus());
        }
        systemLogger.debug(methodName, LOG_END);

        return nodeInfoDto;
    }

    /**
     * [NutanixService]物理サーバ情報取得
     * @param nodeInfoEntity
     * @return NodeInfoDto
     * @throws VirtuAttendantException
     */
    public NodeInfoDto getPhysicalServerInfo(NodeInfoEntity nodeInfoEntity) throws VirtuAttendantException {
        String errorMessage = "";
        String prismPhyUrl = null;
        NodeInfoDto nodeInfoDto = null;
        RestApiInfoDto restApiInfoDto = null;
        // ログ用メソッド名
        String methodName = new Object() {
        } .getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);
        try {
            // システムコンフィグファイルより、URLを取得
            try {
                // A missing key is reported as NU007004; the filled URL is the same one the
                // management-software read uses for the same node.
                prismPhyUrl = rs.getString(PRISM_PHY_URL);
            } catch (Exception e) {
                errorMessage = messageSource.getMessage(ERROR_GET_PHYSERVER_SYSCONFIG);
                systemLogger.error(ERROR_GET_PHYSERVER_SYSCONFIG, errorMessage, e);
                throw new VirtuAttendantException(errorMessage, ERROR_GET_PHYSERVER_SYSCONFIG);
            }

            // URLにパラメタを設定
            prismPhyUrl = MessageFormat.format(prismPhyUrl, nodeInfoEntity.getIpAddress() + ":" + nodeInfoEntity.getHttpPort());

            // 物理情報取得
            restApiInfoDto = restApiService.getPrismInfo(prismPhyUrl, nodeInfoEntity.getUserId(), nodeInfoEntity.getPassword());

            // nodeInfoに変換
            nodeInfoDto = convertFromPhysicsServerToNodeInfo(restApiInfoDto);

        } catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            errorMessage = messageSource.getMessage(ERROR_GET_PHYSERVER_OTHER);
            systemLogger.error(ERROR_GET_PHYSERVER_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_GET_PHYSERVER_OTHER);
        }
        if (nodeInfoDto != null) {
            systemLogger.debug(methodName, "nodeInfoDto.getHttpStatus:" + nodeInfoDto.getHttpStatus());
        }
        systemLogger.debug(methodName, LOG_END);
        return nodeInfoDto;
    }

}
