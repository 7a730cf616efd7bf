/*
 * Talks to a vCenter Server Appliance over its REST API, and to ESXi hosts over SSH, to list
 * virtual machines, hosts and management software, to start and stop machines, and to read the
 * appliance's own power state. Most public methods first load the VCSA node from the CSV node
 * store through getNodeInfoEntity, which decrypts its credentials. They then fill a URL template
 * from the systemconfig bundle with that node's address and call RestApiService. Callers open a
 * session with getVcsaSession, pass it to the query and action methods, and release it with
 * deleteVcsaSession. When the session status is not "200", queries return an empty list and
 * actions return "600" rather than throwing. Private converters turn REST results into
 * NodeInfoEntity lists and map power states to status codes "1", "4" or "3".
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
import jp.co.ixdadex.oss.ups.va.dto.NodeInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.Value;
import jp.co.ixdadex.oss.ups.va.dto.VcsaRestApiIdentityDto;
import jp.co.ixdadex.oss.ups.va.dto.VcsaRestApiInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.VcsaSessionRestApiDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * <PRE>
 * VMwareService.
 * </PRE>
 */
@Service
public class VmWareService implements VmWareServiceInterface {
    //define
    public static final String VCSA_AUTH_URL = "vcsa.auth.url";
    /**
     * Keys looked up in the systemconfig bundle. The URL values are MessageFormat templates in
     * which {0} receives the VCSA node's IP address and, for per-machine URLs, {1} receives the
     * virtual machine id.
     */
    public static final String VCSA_VM_STOP = "vcsa.vm.stop" ;
    public static final String VCSA_VM_SHUTDOWN = "vcsa.vm.shutdown";
    public static final String VCSA_VM_START = "vcsa.vm.start";
    public static final String VCSA_VMS_URL = "vcsa.vms.url";
    public static final String VCSA_HA_URL = "vcsa.drs.url";
    public static final String VCSA_DRS_URL = "vcsa.drs.url";
    public static final String VCSA_STOP = "vcsa.stop";
    public static final String VCSA_PHY_URL = "vcsa.phy.url";
    public static final String VCSA_VMS_IDENTITY_URL = "vcsa.vms.identity.url";
    /**
     * ESXi command templates run over SSH by getVcsaPowerState: the vmid command gets the host
     * name as {0}, and the summary command gets the vm id found by the first command as {0}.
     */
    public static final String ESXI_VMS_VMID = "esxi.vms.vmid";
    public static final String ESXI_VMS_SUMMARY = "esxi.vms.get.summary";

    //error message code
    public static final String ERROR_NO_DATA_EXISTS = "VM001001";
    /**
     * Message codes. Each one is resolved to text through one of the two message sources and is
     * carried as the code of the VirtuAttendantException that is thrown.
     */
    public static final String ERROR_ITEM_NULL = "VM001002";
    public static final String ERROR_OTHER = "VM001003";
    public static final String ERROR_SYSCONFIG = "VM001004";
    public static final String ERROR_CIS_SESSION = "VM001005";
    public static final String ERROR_CIS_SESSION_DELETE = "VM001006";
    public static final String ERROR_VM_TOP_START_OTHER = "VM002003";
    public static final String ERROR_VM_TOP_START_SYSCONFIG = "VM002004";
    public static final String ERROR_STOP_VCSA_OTHER = "VM005003";
    public static final String ERROR_STOP_VCSA_SYSCONFIG = "VM005004";
    public static final String ERROR_GET_MNGSOFT_OTHER = "VM006003";
    public static final String ERROR_GET_MNGSOFT_SYSCONFIG = "VM006004";
    public static final String ERROR_GET_PHYSERVER_OTHER = "VM007003";
    public static final String ERROR_GET_PHYSERVER_SYSCONFIG = "VM007004";
    /**
     * power_state values as returned by the vCenter REST calls. The converters compare against
     * these exactly, so any other spelling or a null state falls into the warning branch.
     */
    public static final String API_STATE_ON = "POWERED_ON";
    public static final String API_STATE_OFF = "POWERED_OFF";
    /**
     * Quoted power state words read from the ESXi summary command output in getVcsaPowerState.
     */
    public static final String CD_SUMMARY_STATE_ON = "poweredOn";
    public static final String CD_SUMMARY_STATE_OFF = "poweredOff";
    public static final String ERROR_GET_VMID_OTHER = "VM008003";
    public static final String ERROR_GET_COMMAND_SYSCONFIG = "VM008004";

    /**
     * Software type codes passed to CsvUtilService to select nodes. They hold the same strings as
     * SoftTypeCode.VCSA and SoftTypeCode.ESXI.
     */
    public static final String SOFT_TYPE_CODE_VCSA = "3";
    public static final String SOFT_TYPE_CODE_ESXI = "4";

    /**
     * Node type codes written into NodeInfoEntity.typeCode. The outer class reads the private code
     * field directly, which Java allows for nested types.
     */
    static public enum TypeCode {

        /** UPS */
        UPS("1"),
        /** Virtual Machine */
        VIRTUALMACHINE("2"),
        /** Management */
        MANAGEMENT("3"),
        /** Physical server */
        PHYSICALSERVER("4"),
        /** other */
        OTHER("5");

        // 列挙子の定義
        private String code;
        TypeCode(String code) {
            this.code = code;
        }
    }

    /**
     * Software type codes. Only ESXI.code is written by this class, in
     * convertFromMngSoftInfoToNodeInfo.
     */
    static public enum SoftTypeCode {
        /** Prism */
        PRISM("1"),
        /** VMWare vCenter Server Appliance */
        VCSA("3"),
        /** VMWare ESXi */
        ESXI("4"),
        /** Nutanix AHV */
        AHV("5");
        // 列挙子の定義
        private String code;
        SoftTypeCode(String code) {
            this.code = code;
        }
    }

    /**
     * Bundle key whose value is parsed with Integer.parseInt and passed to SshService.connect as
     * the timeout. A non-numeric value makes that node's connection attempt fail inside the
     * per-node catch.
     */
    public static final String SSH_TIMEOUT = "ssh.timeout";

    /**
     * Bundle key holding comma-separated host-name prefixes. Virtual machines whose names start
     * with any of them are left out of the VM listing.
     */
    public static final String HOST_NAME_ECLUDE_TARGET_DATA = "exclude.target.data";
    /**
     * Matched with contains, case-sensitively, anywhere in a VM name. For example, "prodCVM01" is
     * excluded but "cvm01" is kept.
     */
    public static final String HOST_NAME_CVM = "CVM";
    public static final String HOST_NAME_FSV = "FSV";
    /**
     * Markers for debug log lines written at method entry and exit.
     */
    public static final String LOG_START = "start";
    public static final String LOG_END = "end";

    /** Status code: normal (Supply power) */
    public static final String NODEINFO_STATUSCODE_NORMAL = "1";
    /** Status code: Unknown */
    public static final String NODEINFO_STATUSCODE_UNKNOWN = "2";
    /** Status code: Warning (Supply on battery) */
    public static final String NODEINFO_STATUSCODE_WARNING = "3";
    /** Status code: Abnormal (error) */
    public static final String NODEINFO_STATUSCODE_ABNORMAL = "4";

    /**
     * Loaded from the "systemconfig" bundle when the instance is created. ResourceBundle.getString
     * throws MissingResourceException for an absent key, and most methods catch that in a narrow
     * try so that it becomes a configuration error code.
     */
    ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig"); 

    /** CSV util */
    private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();

    /** SystemLogger */
    private static SystemLogger systemLogger = SystemLogger.getInstance(VmWareService.class);

    /**
     * Spring MessageSource, called with an empty argument array and the default locale.
     */
    @Autowired
    private MessageSource _messageSource;

    /**
     * Project message source, called with just a code. It resolves the same message codes as
     * _messageSource.
     */
    @Autowired
    private SimpleMessageSource messageSource;

    /**
     * Performs the HTTP calls to vCenter: session create and delete, list and identity reads, and
     * POST actions. It returns status strings or DTOs.
     */
    @Autowired
    private RestApiService restApiService;

    /**
     * Supplies this appliance's own network interface address, which convertFromVmInfoToNodeInfo
     * uses so that the appliance does not list itself.
     */
    @Autowired
    private NwCardUtilsService nwCardUtilsService;

    /** HTTP Status 200-Normal response */
    public static final String HTTP_STATUS_NORMAL = "200";
    /** HTTP Status 600-error */
    public static final String HTTP_STATUS_ABNORMAL = "600";

    /**
     * Node Info Entity Information
     * Get the first node of the given software type, with USER_ID and PASSWORD decrypted. 
     * 
     * @param softTypeCode software type code
     * @return NodeInfoEntity node information
     * @throws VirtuAttendantException 
     */
    public NodeInfoEntity getNodeInfoEntity(String softTypeCode) throws VirtuAttendantException, Exception {
        List<NodeInfoEntity> nodeInfoEntityList = null;
        // Returned with no fields set when the CSV service gives an empty list. Only a null list
        // raises VM001001.
        NodeInfoEntity nodeInfoEntity = new NodeInfoEntity();
        String errorMessage = "";

        nodeInfoEntityList = this.csvUtilService.getNodeInfoBySoftTypeCode(softTypeCode);
        if(nodeInfoEntityList == null){
            errorMessage = _messageSource.getMessage(ERROR_NO_DATA_EXISTS, new String[] {}, Locale.getDefault());
            systemLogger.error(ERROR_NO_DATA_EXISTS, errorMessage);
            throw new VirtuAttendantException(errorMessage, ERROR_NO_DATA_EXISTS);
        }else{
            // The loop body always ends in break, so only the first entry is checked and
            // decrypted. Entries after it are ignored even if their credentials are null.
            for(NodeInfoEntity nodeInfo : nodeInfoEntityList){
                if(nodeInfo.getUserId() == null || nodeInfo.getPassword() == null){
                    errorMessage = _messageSource.getMessage(ERROR_ITEM_NULL, new String[] {}, Locale.getDefault());
                    systemLogger.error(ERROR_ITEM_NULL, errorMessage);
                    throw new VirtuAttendantException(errorMessage, ERROR_ITEM_NULL);
                }
                // The entry object itself is reused, so the decrypted user id and password are
                // written back into the object that the CSV service returned.
                nodeInfoEntity = nodeInfo;

                // decryption
                nodeInfoEntity.setUserId(CipherService.decrypt(nodeInfoEntity.getUserId()));
                nodeInfoEntity.setPassword(CipherService.decrypt(nodeInfoEntity.getPassword()));
                break;
            }
        }

        return nodeInfoEntity;
    }

    /**
     * Lists every virtual machine with no id filter. A VirtuAttendantException passes through
     * unchanged, and any other exception, including one from loading the node, becomes VM001003.
     */
    @Override
    public NodeInfoDto getVmServerState(VcsaSessionRestApiDto vcsaSessionRestApiDto) throws VirtuAttendantException {
        String errorMessage = "";
        NodeInfoDto nodeInfoDto = null;
        NodeInfoEntity nodeInfoEntity = null;

        try {
            nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_VCSA);
            nodeInfoDto = getVmServerState(vcsaSessionRestApiDto, nodeInfoEntity , null);
        }catch (VirtuAttendantException vae) {
            throw vae;

        } catch (Exception e) {
            errorMessage = this.messageSource.getMessage(ERROR_OTHER);
            systemLogger.error(ERROR_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_OTHER);
        }

        return nodeInfoDto;

    }

    /**
     * Returns the single entity whose machine id equals machineId, using the same listing as the
     * other overloads.
     */
    public NodeInfoEntity getVmServerState(VcsaSessionRestApiDto vcsaSessionRestApiDto, String machineId) throws VirtuAttendantException {
        String errorMessage = "";
        NodeInfoEntity nodeInfoEntity = null;
        NodeInfoEntity _nodeInfoEntity = null;

        try {
            nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_VCSA);
            List<NodeInfoEntity> nodeInfoEntityList = getVmServerState(vcsaSessionRestApiDto, nodeInfoEntity, machineId).getNodeInfoEntityList();
            // findFirst().get() throws NoSuchElementException when the machine is absent, was
            // dropped by the converter's exclusions, or when the session failed and the list is
            // empty. The catch below turns that exception into VM001003, so this overload never
            // returns null.
            _nodeInfoEntity = nodeInfoEntityList.stream().filter(node -> node.getMachineId().equals(machineId)).findFirst().get();
        }catch (VirtuAttendantException vae) {
            throw vae;

        } catch (Exception e) {
            errorMessage = this.messageSource.getMessage(ERROR_OTHER);
            systemLogger.error(ERROR_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_OTHER);
        }

        return _nodeInfoEntity;
    }

    /**
     * For Virtual Attendant(get listed virtual machines)
     * @param vcsaSessionRestApiDto session of VMWare vCenter
     * @param nodeInfoEntity nodeInfoEntity
     * @return http status and node data list 
     * @throws VirtuAttendantException if an error occurs
     */
    public NodeInfoDto getVmServerState(VcsaSessionRestApiDto vcsaSessionRestApiDto, NodeInfoEntity nodeInfoEntity) throws VirtuAttendantException {
        // Same as the three-argument form with a null filter, so every listed VM gets an identity
        // lookup.
        return this.getVmServerState(vcsaSessionRestApiDto, nodeInfoEntity , null);
    }

    /**
     * For Virtual Attendant(get listed virtual machines)
     * VMWare's REST API was used to acquire Virtual Machine's (VM) state. 
     * If the machine Id (filter) is set and the VM id does not match, the VM is skipped. 
     * Obtain the ip address if vm is ON otherwize set it to empty.
     * 
     * @param vcsaSessionRestApiDto session of VMWare vCenter
     * @param nodeInfoEntity nodeInfoEntity
     * @param machineId Virtual machine ID. 
     * (If there is no data with that name, "200" is returned normally)
     * @return http status and node data list 
     * @throws VirtuAttendantException if an error occurs
     */
    public NodeInfoDto getVmServerState(VcsaSessionRestApiDto vcsaSessionRestApiDto, NodeInfoEntity nodeInfoEntity
            , String machineId) throws VirtuAttendantException {
        String errorMessage = "";
        String vcsaVmsUrl = null;
        String vcsaVmsIdentityUrl = null;
        String identityUrl = null;
        VcsaRestApiInfoDto vcsaRestApiInfoDto = null;
        VcsaRestApiIdentityDto vcsaRestApiIdentityDto = null;
        NodeInfoDto nodeInfoDto = null;
        List<Value> valueList = null;

        // The anonymous class's enclosing method yields the current method's name for log lines
        // without hard-coding it.
        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START
                + (StringUtils.isEmpty(machineId) ? "" : " machineId:" + machineId));

        try {
            // The inner try isolates the bundle lookups, so a missing key raises VM001004 rather
            // than the generic VM001003. The outer catch rethrows VirtuAttendantException
            // unchanged so that this code is kept.
            try {
                vcsaVmsUrl = resourceBundle.getString(VCSA_VMS_URL);
                vcsaVmsIdentityUrl = resourceBundle.getString(VCSA_VMS_IDENTITY_URL);

            } catch (Exception e) {
                errorMessage = this.messageSource.getMessage(ERROR_SYSCONFIG);
                systemLogger.error(ERROR_SYSCONFIG, errorMessage, e);
                throw new VirtuAttendantException(errorMessage, ERROR_SYSCONFIG);

            }
            // {0} is filled with the VCSA node's IP address. If that address is null,
            // MessageFormat writes "null" into the URL.
            vcsaVmsUrl = MessageFormat.format(vcsaVmsUrl, nodeInfoEntity.getIpAddress());

            // VMWare web service communication normal,Obtain information on target virtual machine
            if(HTTP_STATUS_NORMAL.equals(vcsaSessionRestApiDto.getHttpStatus())) {
                vcsaRestApiInfoDto = restApiService.getVcsaInfo(vcsaVmsUrl, vcsaSessionRestApiDto.getValue());
                valueList = vcsaRestApiInfoDto.getValue();

                for(Value value : valueList) {
                    // filter
                    if (!StringUtils.isEmpty(machineId) && !machineId.equals(value.getVm())) {
                        continue;
                    }
                    try {
                        // {0} is the VCSA address and {1} the VM id taken from the list response.
                        identityUrl = MessageFormat.format(vcsaVmsIdentityUrl, nodeInfoEntity.getIpAddress(), value.getVm());
                        // Only powered-on machines are asked for their guest IP address. Every
                        // other state gets an empty address without a request.
                        if(API_STATE_ON.equals(value.getPower_state())) {
                            vcsaRestApiIdentityDto = restApiService.getVcsaIdentityInfo(identityUrl, vcsaSessionRestApiDto.getValue());
                            value.setIp_address(vcsaRestApiIdentityDto.getValue().getIp_address());

                        } else {
                            //off
                            value.setIp_address("");
                        }
                    }catch (Exception e) {
                        // off
                        value.setIp_address("");
                    }
                }

                // Conversion runs after the addresses are filled in, because the converter's
                // self-exclusion compares each VM's address with this appliance's address.
                nodeInfoDto = this.convertFromVmInfoToNodeInfo(vcsaRestApiInfoDto);

            } else {
                // VCSA session authentication failed
                errorMessage = _messageSource.getMessage(ERROR_CIS_SESSION,new String[] {}, Locale.getDefault());

                systemLogger.error(ERROR_CIS_SESSION, errorMessage);

                //Anomaly
                nodeInfoDto = new NodeInfoDto();
                nodeInfoDto.setHttpStatus(vcsaSessionRestApiDto.getHttpStatus());
                nodeInfoDto.setNodeInfoEntityList(new ArrayList<NodeInfoEntity>());
            }
        }catch (VirtuAttendantException vae) {
            throw vae;

        } catch (Exception e) {
            errorMessage = this.messageSource.getMessage(ERROR_OTHER);
            systemLogger.error(ERROR_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_OTHER);
        }

        systemLogger.debug(methodName, LOG_END);

        return nodeInfoDto;
    }

    /**
     * convertFromVmInfoToNodeInfo
     * @param vcsaRestApiInfoDto result of vcsa rest api
     * @return result of vcsa rest api
     */
    private NodeInfoDto convertFromVmInfoToNodeInfo(VcsaRestApiInfoDto vcsaRestApiInfoDto) {

        // Starts as "600", which is kept when the REST result is null. Otherwise the result's own
        // status replaces it.
        NodeInfoDto nodeInfoDto = new NodeInfoDto(HTTP_STATUS_ABNORMAL);
        NodeInfoEntity nodeInfoEntity;
        List<NodeInfoEntity> nodeInfoEntityList = new ArrayList<NodeInfoEntity>();
        InterfaceAddress interfaceAddress;
        String vaIpaddress = "";
        String excludeTargetData = null;
        String[] excludeTargetDatas = null;
        Boolean excludeFlag = false;
        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        if (vcsaRestApiInfoDto != null) {
            nodeInfoDto.setHttpStatus(vcsaRestApiInfoDto.getHttpStatus());

            if (vcsaRestApiInfoDto.getValue() != null) {
                List<Value> valueList = vcsaRestApiInfoDto.getValue();

                if (valueList != null) {
                    // Get ip address VirtuAttendant
                    try {
                        // This appliance's address, used below to drop the VM entry that is the
                        // appliance itself.
                        interfaceAddress = nwCardUtilsService.getInterfaceAddress();

                        if (!Objects.isNull(interfaceAddress)) {
                            vaIpaddress = interfaceAddress.getAddress().getHostAddress();
                            systemLogger.debug(methodName, "VirtuAttendant Ip address[" + vaIpaddress + "] ");                    
                        }else {
                            systemLogger.debug(methodName, "VirtuAttendant Ip address does not exist. ");
                        }

                    } catch (SocketException e) {
                        // The error is only logged. vaIpaddress stays "", and because the self
                        // check requires a non-empty VM address, no VM is excluded as self in that
                        // case.
                        systemLogger.error(methodName, "Get ipaddress VirtuAttendant error:" + e.getMessage());
                    }

                    // Get exclude data
                    excludeTargetData = resourceBundle.getString(HOST_NAME_ECLUDE_TARGET_DATA);

                    if (!StringUtils.isEmpty(excludeTargetData)) {
                        // For example, "web,db" gives ["web","db"]. The pieces are not trimmed, so
                        // " db" would only match names starting with a space.
                        excludeTargetDatas = excludeTargetData.split(",");

                        for (int i = 0; i < excludeTargetDatas.length; i++) {
                            systemLogger.debug("excludeTargetDatas[" + i + "] " + excludeTargetDatas[i]);         
                        }
                    } 

                    for(Value value : valueList) {
                        systemLogger.debug(methodName, "Value.getVm[" + value.getVm() + "] " 
                                + "Value.getName[" + value.getName() + "] " 
                                + "Value.getIp_address[" + value.getIp_address() + "] "
                                + "Value.getPower_state[" + value.getPower_state() + "] ");

                        // Exclude the VirtuAttendant itself
                        if (!StringUtils.isEmpty(value.getIp_address()) && vaIpaddress.equals(value.getIp_address())){
                            systemLogger.debug(methodName, "The node was excluded." 
                                    + "Entities.getName[" + value.getName() + "] ");
                            continue;    
                        }

                        // Exclude host name
                        // If there is exclude data, compare one by one, and if any of them matches, exclude them.
                        if (!StringUtils.isEmpty(excludeTargetDatas)) {
                            // Reset for each VM so that a match on an earlier VM does not carry
                            // over.
                            excludeFlag = false;
                            for (int i = 0; i < excludeTargetDatas.length; i++) {
                                // Empty pieces, as from "web,,db", are skipped because
                                // startsWith("") would match every name. With "web,db", a VM named
                                // "db01" is excluded and "mydb" is kept.
                                if (!StringUtils.isEmpty(excludeTargetDatas[i]) 
                                        && value.getName().startsWith(excludeTargetDatas[i])) {

                                    systemLogger.debug(methodName, "Host name match." + "Value.getName[" + value.getName() + "] " 
                                    + "excludeTargetData[" + excludeTargetDatas[i] + "]");
                                    excludeFlag = true;
                                }
                            }
                            if (excludeFlag) {
                                systemLogger.debug(methodName, "The node was excluded." 
                                        + "Value.getName[" + value.getName() + "] ");
                                continue;    
                            }
                        } 
                        // Exclude CVM and FSV hosts
                        if (value.getName().contains(HOST_NAME_CVM) || value.getName().contains(HOST_NAME_FSV)) {
                            systemLogger.debug(methodName, "The node was excluded." 
                                    + "Entities.getName[" + value.getName() + "] ");
                            continue;    
                        }

                        // Every VM that survives the three exclusion checks becomes one entity, in
                        // the order the REST list returned them.
                        nodeInfoEntity = new NodeInfoEntity();
                        // Type code (2 = "virtual machine")
                        nodeInfoEntity.setTypeCode(TypeCode.VIRTUALMACHINE.code);
                        // Virtual machine ID
                        nodeInfoEntity.setMachineId(value.getVm());
                        // Host Name
                        nodeInfoEntity.setHostName(value.getName());
                        // IP address
                        nodeInfoEntity.setIpAddress(value.getIp_address());
                        // Power Status
                        if(API_STATE_ON.equals(value.getPower_state())) {
                            // POWERED_ON maps to "1" and POWERED_OFF to "4". Any other value,
                            // including null, maps to "3".
                            nodeInfoEntity.setStatusCode(NODEINFO_STATUSCODE_NORMAL);
                        }else if(API_STATE_OFF.equals(value.getPower_state())) {
                            nodeInfoEntity.setStatusCode(NODEINFO_STATUSCODE_ABNORMAL);
                        } else {
                            nodeInfoEntity.setStatusCode(NODEINFO_STATUSCODE_WARNING);
                        }

                        nodeInfoEntityList.add(nodeInfoEntity);
                    }
                }
            }
        }

        // Set even when empty or when the input was null, so the converter never returns a DTO
        // without a list.
        nodeInfoDto.setNodeInfoEntityList(nodeInfoEntityList);

        systemLogger.debug(methodName, LOG_END);

        return nodeInfoDto;
    }

    /**
     * VM shutdown
     * @param vcsaSessionRestApiDto session of VMWare vCenter
     * @param vmId virtual machine ID
     * @return http status
     */
    @Override
    public String vmStop(VcsaSessionRestApiDto vcsaSessionRestApiDto, String vmId) throws VirtuAttendantException {

        String errorMessage = "";
        // Returned as is when the session status is not "200". In that case no shutdown request is
        // sent and no exception is thrown.
        String httpStatus = HTTP_STATUS_ABNORMAL;
        String vcsaVmShutdown = null;
        NodeInfoEntity nodeInfoEntity;

        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);
        systemLogger.debug(methodName, "vmId:" + vmId);

        try {
            nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_VCSA);

            try {
                vcsaVmShutdown = resourceBundle.getString(VCSA_VM_SHUTDOWN);

            } catch (Exception e) {
                errorMessage = this.messageSource.getMessage(ERROR_SYSCONFIG);
                systemLogger.error(ERROR_SYSCONFIG, errorMessage, e);
                throw new VirtuAttendantException(errorMessage, ERROR_SYSCONFIG);
            }

            // {0} is the VCSA address and {1} the target vm id from the caller.
            vcsaVmShutdown = MessageFormat.format(vcsaVmShutdown,
                    nodeInfoEntity.getIpAddress(), vmId);

            if(HTTP_STATUS_NORMAL.equals(vcsaSessionRestApiDto.getHttpStatus())) {
                // POST with an empty body. The status string that RestApiService returns is passed
                // back to the caller unchanged.
                httpStatus = restApiService.vcsa(vcsaVmShutdown, HttpMethod.POST, "", vcsaSessionRestApiDto.getValue());

            } else {
                // VCSA session authentication failed
                errorMessage = _messageSource.getMessage(ERROR_CIS_SESSION,new String[] {}, Locale.getDefault());
                systemLogger.error(ERROR_CIS_SESSION, errorMessage);
            }
        }catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            // Non-configuration failures are reported under VM002003, the same code that vmStart
            // and vmOff use.
            errorMessage = _messageSource.getMessage(ERROR_VM_TOP_START_OTHER,new String[] {}, Locale.getDefault());
            systemLogger.error(ERROR_VM_TOP_START_OTHER, e);
            throw new VirtuAttendantException(errorMessage, ERROR_VM_TOP_START_OTHER);
        }

        systemLogger.debug(methodName, LOG_END);

        return httpStatus;

    }

    /**
     * VM Start
     * @param vcsaSessionRestApiDto session of VMWare vCenter
     * @param vmId virtual machine ID
     * @return HTTP status
     */
    @Override
    public String vmStart(VcsaSessionRestApiDto vcsaSessionRestApiDto, String vmId) throws VirtuAttendantException {

        String errorMessage = "";
        String vcsaVmStartUrl = null;
        // Stays "600" when the session status is not "200", so the caller sees the start as not
        // performed.
        String httpStatus = HTTP_STATUS_ABNORMAL;
        NodeInfoEntity nodeInfoEntity;

        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        try {
            nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_VCSA);

            try {
                vcsaVmStartUrl = resourceBundle.getString(VCSA_VM_START);

            } catch (Exception e) {
                // A missing start URL key is reported as VM002004 rather than the VM001004 that
                // vmStop uses.
                errorMessage = this.messageSource.getMessage(ERROR_VM_TOP_START_SYSCONFIG);
                systemLogger.error(ERROR_VM_TOP_START_SYSCONFIG, errorMessage, e);
                throw new VirtuAttendantException(errorMessage, ERROR_VM_TOP_START_SYSCONFIG);
            }

            // {0} is the VCSA address and {1} the vm id. The order of getNodeInfoEntity and this
            // formatting matters, since the node supplies the host part of the URL.
            vcsaVmStartUrl = MessageFormat.format(vcsaVmStartUrl, nodeInfoEntity.getIpAddress(), vmId);

            if(HTTP_STATUS_NORMAL.equals(vcsaSessionRestApiDto.getHttpStatus())) {
                httpStatus = restApiService.vcsa(vcsaVmStartUrl, HttpMethod.POST, "", vcsaSessionRestApiDto.getValue());

            } else {
                //Authentication failure
                errorMessage = _messageSource.getMessage(ERROR_CIS_SESSION,new String[] {}, Locale.getDefault());

                systemLogger.error(ERROR_CIS_SESSION, errorMessage);
            }
        }catch (VirtuAttendantException vae) {

            throw vae;

        } catch (Exception e) {
            errorMessage = _messageSource.getMessage(ERROR_VM_TOP_START_OTHER,new String[] {}, Locale.getDefault());
            systemLogger.error(ERROR_VM_TOP_START_OTHER, e);
            throw new VirtuAttendantException(errorMessage, ERROR_VM_TOP_START_OTHER);
        }

        systemLogger.debug(methodName, LOG_END);

        return httpStatus;

    }

    /**
     * VM Force Stop
     * @param vcsaSessionRestApiDto session of VMWare vCenter
     * @param vmId virtual machine ID
     * @return HTTP status
     */
    @Override
    public String vmOff(VcsaSessionRestApiDto vcsaSessionRestApiDto, String vmId) throws VirtuAttendantException {

        String errorMessage = "";
        String vcsaVmStopUrl = null;
        // Stays "600" when the session status is not "200", so no power-off request is sent.
        String httpStatus = HTTP_STATUS_ABNORMAL;
        NodeInfoEntity nodeInfoEntity;

        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        try {
            nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_VCSA);

            try {
                vcsaVmStopUrl = resourceBundle.getString(VCSA_VM_STOP);

            } catch (Exception e) {
                errorMessage = this.messageSource.getMessage(ERROR_VM_TOP_START_SYSCONFIG);
                systemLogger.error(ERROR_VM_TOP_START_SYSCONFIG, errorMessage, e);
                throw new VirtuAttendantException(errorMessage, ERROR_VM_TOP_START_SYSCONFIG);
            }

            vcsaVmStopUrl = MessageFormat.format(vcsaVmStopUrl, nodeInfoEntity.getIpAddress(), vmId);

            if(HTTP_STATUS_NORMAL.equals(vcsaSessionRestApiDto.getHttpStatus())) {
                // Unlike vmStop and vmStart, this call goes through
                // RestApiService.vcsaWithReadTimeout instead of vcsa.
                httpStatus = restApiService.vcsaWithReadTimeout(vcsaVmStopUrl, HttpMethod.POST, "", vcsaSessionRestApiDto.getValue());

            } else {
                //Authentication failure
                errorMessage = _messageSource.getMessage(ERROR_CIS_SESSION,new String[] {}, Locale.getDefault());

                systemLogger.error(ERROR_CIS_SESSION, errorMessage);
            }
        }catch (VirtuAttendantException vae) {
            throw vae;

        } catch (Exception e) {
            errorMessage = this.messageSource.getMessage(ERROR_VM_TOP_START_OTHER);
            systemLogger.error(ERROR_VM_TOP_START_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_VM_TOP_START_OTHER);
        }

        systemLogger.debug(methodName, LOG_END);

        return httpStatus;
    }

    /**
     * Not used
     */
    @Override
    public String setHa(Boolean haFlag) throws VirtuAttendantException {

        // The method always throws with code VM000000 and does nothing else.
        throw new VirtuAttendantException("This method cannot be used.", "VM000000");
    }

    /**
     * Not used
     */
    @Override
    public String setDrs(Boolean drsFlag) throws VirtuAttendantException {
        // The method always throws with code VM000000 and does nothing else.
        throw new VirtuAttendantException("This method cannot be used.", "VM000000");

    }

    /**
     * convertFromMngSoftInfoToNodeInfo
     * @param vcsaRestApiInfoDto result of vcsa rest api
     * @return management software info (NodeInfoDto)
     */
    private NodeInfoDto convertFromMngSoftInfoToNodeInfo(VcsaRestApiInfoDto vcsaRestApiInfoDto) {

        // Same defaults as the VM converter: "600" is kept when the input is null, and a list is
        // always set.
        NodeInfoDto nodeInfoDto = new NodeInfoDto(HTTP_STATUS_ABNORMAL);
        NodeInfoEntity nodeInfoEntity;
        List<NodeInfoEntity> nodeInfoEntityList = new ArrayList<NodeInfoEntity>();
        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        if (vcsaRestApiInfoDto != null) {
            nodeInfoDto.setHttpStatus(vcsaRestApiInfoDto.getHttpStatus());

            if (vcsaRestApiInfoDto.getValue() != null) {
                List<Value> valueList = vcsaRestApiInfoDto.getValue();

                if (valueList != null) {
                    for(Value value : valueList) {
                        systemLogger.debug(methodName, "Value.getPower_state[" + value.getPower_state() + "] ");

                        // One entity per host value. No exclusions are applied here, unlike in the
                        // VM converter.
                        nodeInfoEntity = new NodeInfoEntity();
                        // IP address
                        nodeInfoEntity.setIpAddress(value.getName());
                        // Type code (3 = management software)
                        nodeInfoEntity.setTypeCode(TypeCode.MANAGEMENT.code);
                        // SoftTypeCode (4 = VMWare ESXi)
                        nodeInfoEntity.setSoftTypeCode(SoftTypeCode.ESXI.code);
                        // Power Status
                        if(API_STATE_ON.equals(value.getPower_state())) {
                            // Same mapping as elsewhere: POWERED_ON gives "1", POWERED_OFF gives
                            // "4", and anything else gives "3".
                            nodeInfoEntity.setStatusCode(NODEINFO_STATUSCODE_NORMAL);
                        }else if(API_STATE_OFF.equals(value.getPower_state())) {
                            nodeInfoEntity.setStatusCode(NODEINFO_STATUSCODE_ABNORMAL);
                        } else {
                            nodeInfoEntity.setStatusCode(NODEINFO_STATUSCODE_WARNING);
                        }

                        nodeInfoEntityList.add(nodeInfoEntity); 
                    }
                }
            }
        }

        nodeInfoDto.setNodeInfoEntityList(nodeInfoEntityList);

        systemLogger.debug(methodName, LOG_END);

        return nodeInfoDto;
    }

    /**
     * get management software list
     * @param vcsaSessionRestApiDto session of VMWare vCenter
     * @return http status and node list
     * @throws VirtuAttendantException VirtuAttendantException if an error occurs
     */
    @Override
    public NodeInfoDto getManageSoftInfo(VcsaSessionRestApiDto vcsaSessionRestApiDto) throws VirtuAttendantException {

        String errorMessage = "";
        NodeInfoEntity nodeInfoEntity = null;
        NodeInfoDto nodeInfoDto = null;

        try {
            // Loads the VCSA node first. A non-VirtuAttendantException from loading or listing is
            // reported here as VM007003.
            nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_VCSA);
            nodeInfoDto = getManageSoftInfo(vcsaSessionRestApiDto, nodeInfoEntity);

        }catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            errorMessage = this.messageSource.getMessage(ERROR_GET_PHYSERVER_OTHER);
            systemLogger.error(ERROR_GET_PHYSERVER_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_GET_PHYSERVER_OTHER);
        }

        return nodeInfoDto;
    }

    /**
     * get management software list
     * @param vcsaSessionRestApiDto session of VMWare vCenter
     * @param nodeInfoEntity vCenter node information
     * @return http status and node list
     * @throws VirtuAttendantException VirtuAttendantException if an error occurs
     */
    public NodeInfoDto getManageSoftInfo(VcsaSessionRestApiDto vcsaSessionRestApiDto, NodeInfoEntity nodeInfoEntity) throws VirtuAttendantException {

        String errorMessage = "";
        String vcsaPhyUrl = null;
        VcsaRestApiInfoDto vcsaRestApiInfoDto = null;
        NodeInfoDto nodeInfoDto = null;

        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        try {
            try {
                // Reads the same VCSA_PHY_URL key as getPhysicalServerInfo, so both methods fetch
                // the same host list and differ only in the converter they apply.
                vcsaPhyUrl = resourceBundle.getString(VCSA_PHY_URL);

            } catch (Exception e) {
                errorMessage = this.messageSource.getMessage(ERROR_GET_MNGSOFT_SYSCONFIG);
                systemLogger.error(ERROR_GET_MNGSOFT_SYSCONFIG, errorMessage, e);
                throw new VirtuAttendantException(errorMessage, ERROR_GET_MNGSOFT_SYSCONFIG);
            }
            vcsaPhyUrl = MessageFormat.format(vcsaPhyUrl, nodeInfoEntity.getIpAddress());

            // Failure is tested first here, the reverse of getVmServerState, but the outcome is
            // the same: the session's status and an empty list.
            if(!HTTP_STATUS_NORMAL.equals(vcsaSessionRestApiDto.getHttpStatus())) {
                // VCSA session authentication failed
                errorMessage = _messageSource.getMessage(ERROR_CIS_SESSION,new String[] {}, Locale.getDefault());

                systemLogger.error(ERROR_CIS_SESSION, errorMessage);

                //Anomaly
                nodeInfoDto = new NodeInfoDto();
                nodeInfoDto.setHttpStatus(vcsaSessionRestApiDto.getHttpStatus());
                nodeInfoDto.setNodeInfoEntityList(new ArrayList<NodeInfoEntity>());

            } else {
                // VMWare web service communication normal,Get listed hosts
                vcsaRestApiInfoDto = restApiService.getVcsaInfo(vcsaPhyUrl, vcsaSessionRestApiDto.getValue());
                // The management-software view of the host list: each host becomes a type "3"
                // entity with software type "4".
                nodeInfoDto = this.convertFromMngSoftInfoToNodeInfo(vcsaRestApiInfoDto);
            }
        }catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            errorMessage = this.messageSource.getMessage(ERROR_GET_MNGSOFT_OTHER);
            systemLogger.error(ERROR_GET_MNGSOFT_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_GET_MNGSOFT_OTHER);
        }

        systemLogger.debug(methodName, LOG_END);

        return nodeInfoDto;
    }

    /**
     * get status list of physical server list
     * @param vcsaSessionRestApiDto session of VMWare vCenter
     * @return http status and node list
     * @throws VirtuAttendantException VirtuAttendantException if an error occurs
     */
    @Override
    public NodeInfoDto getPhysicalServerInfo(VcsaSessionRestApiDto vcsaSessionRestApiDto) throws VirtuAttendantException {
        String errorMessage = "";
        NodeInfoEntity nodeInfoEntity = null;
        NodeInfoDto nodeInfoDto = null;

        try {
            // Loads the VCSA node, then delegates. Any non-VirtuAttendantException becomes
            // VM007003.
            nodeInfoEntity = getNodeInfoEntity(SOFT_TYPE_CODE_VCSA);
            nodeInfoDto = getPhysicalServerInfo(vcsaSessionRestApiDto,  nodeInfoEntity);

        }catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            errorMessage = this.messageSource.getMessage(ERROR_GET_PHYSERVER_OTHER);
            systemLogger.error(ERROR_GET_PHYSERVER_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_GET_PHYSERVER_OTHER);
        }

        return nodeInfoDto;
    }

    /**
     * convertFromPhysicsServerToNodeInfo
     * @param vcsaRestApiInfoDto result of vcsa rest api
     * @return physicsServer info (NodeInfoDto)
     */
    private NodeInfoDto convertFromPhysicsServerToNodeInfo(VcsaRestApiInfoDto vcsaRestApiInfoDto) {

        NodeInfoDto nodeInfoDto = new NodeInfoDto(HTTP_STATUS_ABNORMAL);
        NodeInfoEntity nodeInfoEntity;
        List<NodeInfoEntity> nodeInfoEntityList = new ArrayList<NodeInfoEntity>();
        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        if (vcsaRestApiInfoDto != null) {
            nodeInfoDto.setHttpStatus(vcsaRestApiInfoDto.getHttpStatus());

            if (vcsaRestApiInfoDto.getValue() != null) {
                List<Value> valueList = vcsaRestApiInfoDto.getValue();

                if (valueList != null) {
                    for(Value value : valueList) {
                        systemLogger.debug(methodName, "Value.getHost[" + value.getHost() + "] " 
                                + "Value.getName[" + value.getName() + "] " 
                                + "Value.getPower_state[" + value.getPower_state() + "] ");

                        nodeInfoEntity = new NodeInfoEntity();
                        // Type code (4 = physical server)
                        nodeInfoEntity.setTypeCode(TypeCode.PHYSICALSERVER.code);
                        // MachineId
                        nodeInfoEntity.setMachineId(value.getHost());
                        // hostname
                        nodeInfoEntity.setHostName(value.getName());
                        // Power Status
                        if(API_STATE_ON.equals(value.getPower_state())) {
                            nodeInfoEntity.setStatusCode(NODEINFO_STATUSCODE_NORMAL);
                        }else if(API_STATE_OFF.equals(value.getPower_state())) {
                            nodeInfoEntity.setStatusCode(NODEINFO_STATUSCODE_ABNORMAL);
                        } else {
                            nodeInfoEntity.setStatusCode(NODEINFO_STATUSCODE_WARNING);
                        }

                        nodeInfoEntityList.add(nodeInfoEntity);
                    }
                }
            }
        }

        nodeInfoDto.setNodeInfoEntityList(nodeInfoEntityList);

        systemLogger.debug(methodName, LOG_END);

        return nodeInfoDto;
    }

    /**
     * get status list of physical server list
     * @param vcsaSessionRestApiDto session of VMWare vCenter
     * @param nodeInfoEntity vCenter node information
     * @return http status and node list
     * @throws VirtuAttendantException VirtuAttendantException if an error occurs
     */
    public NodeInfoDto getPhysicalServerInfo(VcsaSessionRestApiDto vcsaSessionRestApiDto, NodeInfoEntity nodeInfoEntity) throws VirtuAttendantException {

        String errorMessage = "";
        String vcsaPhyUrl = null;
        VcsaRestApiInfoDto vcsaRestApiInfoDto = null;
        NodeInfoDto nodeInfoDto = null;

        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        try {
            try {
                vcsaPhyUrl = resourceBundle.getString(VCSA_PHY_URL);

            } catch (Exception e) {
                errorMessage = this.messageSource.getMessage(ERROR_GET_PHYSERVER_SYSCONFIG);
                systemLogger.error(ERROR_GET_PHYSERVER_SYSCONFIG, errorMessage, e);
                throw new VirtuAttendantException(errorMessage, ERROR_GET_PHYSERVER_SYSCONFIG);
            }
            // {0} is the VCSA node's IP address. A missing key was already turned into VM007004 by
            // the inner catch.
            vcsaPhyUrl = MessageFormat.format(vcsaPhyUrl, nodeInfoEntity.getIpAddress());

            // A session status other than "200" yields the session status and an empty list
            // without calling vCenter.
            if(!HTTP_STATUS_NORMAL.equals(vcsaSessionRestApiDto.getHttpStatus())) {
                // VCSA session authentication failed
                errorMessage = _messageSource.getMessage(ERROR_CIS_SESSION,new String[] {}, Locale.getDefault());

                systemLogger.error(ERROR_CIS_SESSION, errorMessage);

                //Anomaly
                nodeInfoDto = new NodeInfoDto();
                nodeInfoDto.setHttpStatus(vcsaSessionRestApiDto.getHttpStatus());
                nodeInfoDto.setNodeInfoEntityList(new ArrayList<NodeInfoEntity>());

            } else {
                // VMWare web service communication normal,Get listed hosts
                vcsaRestApiInfoDto = restApiService.getVcsaInfo(vcsaPhyUrl, vcsaSessionRestApiDto.getValue());
                // The physical-server view of the host list: each host becomes a type "4" entity
                // with its power state mapped to "1", "4" or "3".
                nodeInfoDto = this.convertFromPhysicsServerToNodeInfo(vcsaRestApiInfoDto);
            }

        }catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            errorMessage = this.messageSource.getMessage(ERROR_GET_PHYSERVER_OTHER);
            systemLogger.error(ERROR_GET_PHYSERVER_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_GET_PHYSERVER_OTHER);
        }

        systemLogger.debug(methodName, LOG_END);

        return nodeInfoDto;
    }

    /**
     * Get VMWare vCenter’s power state 
     * @param hostName host name
     * @return int power state
     * @throws VirtuAttendantException VirtuAttendantException if an error occurs
     */
    public int getVcsaPowerState(String hostName) throws VirtuAttendantException {

        // Connects to each configured ESXi host over SSH, finds the vm id for hostName, and reads
        // its power state from the summary output. It returns 1 for powered on, 4 for powered off,
        // the command's exit status otherwise, or -1 when no host produced a result.
        String errorMessage = "";
        String esxiVmsVmid = null;
        String esxiVmsGetSummary = null;
        String[] commandOut = null;
        String[] exeResultLine = null;
        String command = null;
        String vmId = null;
        String exeResult = null;
        // Stays -1 when the node list is empty or every node is skipped or fails before an
        // assignment below.
        int returnCode = -1;
        List<NodeInfoEntity> nodeInfoEntityList = null;
        SshService sshService = null;
        int startIndexOf = 0;
        int endIndexOf = 0;        

        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);
        systemLogger.debug(methodName, "hostName:" + hostName );

        try {
            try {
                esxiVmsVmid = resourceBundle.getString(ESXI_VMS_VMID);
                esxiVmsGetSummary = resourceBundle.getString(ESXI_VMS_SUMMARY);

            } catch (Exception e) {
                errorMessage = this.messageSource.getMessage(ERROR_GET_COMMAND_SYSCONFIG);
                systemLogger.error(ERROR_GET_COMMAND_SYSCONFIG, errorMessage, e);
                throw new VirtuAttendantException(errorMessage, ERROR_GET_COMMAND_SYSCONFIG);
            }

            // Every ESXi node is loaded with its credentials decrypted. A null list or null
            // credentials raise VirtuAttendantException, which is rethrown unchanged.
            nodeInfoEntityList = getNodeInfoEntityList(SOFT_TYPE_CODE_ESXI);
            // esxi node info list 

            for (NodeInfoEntity nodeInfoEntity : nodeInfoEntityList) {

                // SSH
                sshService = new SshService();
                vmId = "";

                try {
                    // The SSH port and timeout are parsed here. A non-numeric value throws
                    // NumberFormatException into the per-node catch, and the loop moves on to the
                    // next node.
                    sshService.connect(nodeInfoEntity.getIpAddress(),
                            nodeInfoEntity.getUserId(), nodeInfoEntity.getPassword(),
                            Integer.parseInt(nodeInfoEntity.getSshPort()), Integer.parseInt(this.resourceBundle.getString(SSH_TIMEOUT)));


                    systemLogger.debug(methodName, "hostName:" + hostName + " sshService nomal connect");

                    // Get VMid for hostName
                    command = MessageFormat.format(esxiVmsVmid, hostName);
                    exeResult = sshService.execute(command);

                    systemLogger.debug(methodName, "hostName:" + hostName + " vmsvc:" + command + " status:" + sshService.getStatus() + " exeResult:" + exeResult);

                    // A nonzero exit status means this host did not answer the lookup, so the next
                    // node is tried.
                    if (!(sshService.getStatus() == 0)) {
                        systemLogger.debug(methodName, "hostName:" + hostName + "status continue");
                        continue;
                    }

                    if (StringUtils.isEmpty(exeResult)) {
                        systemLogger.debug(methodName, "hostName:" + hostName + "exeResult continue");
                        continue;
                    }
                    // Only the first output line is used, and its first space-separated token is
                    // taken as the vm id. For example, "12 vcsa01 ..." gives "12".
                    exeResultLine = exeResult.split("\n");
                    if (StringUtils.isEmpty(exeResultLine)) {
                        continue;
                    }

                    commandOut = exeResultLine[0].split(" ");
                    if (!StringUtils.isEmpty(commandOut) && commandOut.length > 0) {
                        vmId = commandOut[0];
                    }
                    systemLogger.debug(methodName, "hostName:" + hostName + "vmId:" + vmId);

                    // Get vcsa powerState
                    if (vmId != null) {
                        // The summary command template receives the vm id as {0}.
                        command = MessageFormat.format(esxiVmsGetSummary, vmId);
                        exeResult = sshService.execute(command);

                        systemLogger.debug(methodName, "hostName:" + hostName + " command:" + command + " status:" + sshService.getStatus() + " exeResult:" + exeResult);
                        if (sshService.getStatus() == 0) {
                            // The power state is the text between the first and the last double
                            // quote. For example, a line ending in "poweredOff" gives 4 and
                            // "poweredOn" gives 1. Output without a quoted pair leaves returnCode
                            // as it was.
                            startIndexOf = exeResult.indexOf("\"");
                            endIndexOf = exeResult.lastIndexOf("\"");
                            if(startIndexOf >= 0 && startIndexOf < endIndexOf){
                                systemLogger.debug(methodName,"powerState:" + exeResult.substring(startIndexOf+1, endIndexOf));

                                if (CD_SUMMARY_STATE_OFF.equals(exeResult.substring(startIndexOf+1, endIndexOf))) {
                                    returnCode = Integer.parseInt(NODEINFO_STATUSCODE_ABNORMAL);
                                } else if (CD_SUMMARY_STATE_ON.equals(exeResult.substring(startIndexOf+1, endIndexOf))) {
                                    returnCode = Integer.parseInt(NODEINFO_STATUSCODE_NORMAL);
                                } else {
                                    // Any other quoted word returns the exit status, which this
                                    // branch already knows is 0.
                                    returnCode = sshService.getStatus();
                                }
                            }
                        } else {
                            // A failed summary command returns its nonzero exit status as the
                            // result.
                            returnCode = sshService.getStatus();
                        }

                    } 

                } catch (Exception e) {
                    // A failure on one node is logged under NU001003 and the loop continues. The
                    // loop never breaks, so a later node that reaches an assignment overwrites the
                    // code from an earlier one.
                    systemLogger.error(messageSource.getMessage("NU001003"), e);

                } finally {
                    systemLogger.debug(methodName, "hostName:" + hostName + "sshService close");
                    sshService.close();
                }
            }

        }catch (VirtuAttendantException vae) {
            throw vae;
        } catch (Exception e) {
            // Only failures outside the per-node handling, such as decryption errors while loading
            // the node list, reach this catch and become VM008003.
            errorMessage = this.messageSource.getMessage(ERROR_GET_VMID_OTHER);
            systemLogger.error(ERROR_GET_VMID_OTHER, errorMessage, e);
            throw new VirtuAttendantException(errorMessage, ERROR_GET_VMID_OTHER);
        }

        systemLogger.debug(methodName, "returnCode:" + returnCode );
        systemLogger.debug(methodName, LOG_END);

        return returnCode;

    }

    /**
     * Node Info Entity List Information 
     * @param softTypeCode software type code
     * @return nodeInfoEntityList node information
     * @throws VirtuAttendantException 
     */
    private List<NodeInfoEntity> getNodeInfoEntityList(String softTypeCode) throws VirtuAttendantException, Exception {
        // Unlike getNodeInfoEntity, this validates and decrypts every entry and returns the whole
        // list. An empty list is returned as is.
        String errorMessage = "";
        List<NodeInfoEntity> nodeInfoEntityList = null;

        nodeInfoEntityList = this.csvUtilService.getNodeInfoBySoftTypeCode(softTypeCode);
        if (nodeInfoEntityList == null) {
            errorMessage = _messageSource.getMessage(ERROR_NO_DATA_EXISTS, new String[] {}, Locale.getDefault());
            systemLogger.error(ERROR_NO_DATA_EXISTS, errorMessage);
            throw new VirtuAttendantException(errorMessage, ERROR_NO_DATA_EXISTS);

        } else {
            for (NodeInfoEntity nodeInfoEntity : nodeInfoEntityList) {
                // Entries are checked one at a time, so when a later entry has null credentials,
                // the entries before it have already been decrypted in place by the time this
                // throws.
                if(nodeInfoEntity.getUserId() == null || nodeInfoEntity.getPassword() == null){
                    errorMessage = _messageSource.getMessage(ERROR_ITEM_NULL, new String[] {}, Locale.getDefault());
                    systemLogger.error(ERROR_ITEM_NULL, errorMessage);
                    throw new VirtuAttendantException(errorMessage, ERROR_ITEM_NULL);
                }
                // decryption
                nodeInfoEntity.setUserId(CipherService.decrypt(nodeInfoEntity.getUserId()));
                nodeInfoEntity.setPassword(CipherService.decrypt(nodeInfoEntity.getPassword()));
            }
        }

        return nodeInfoEntityList;

    }

    /**
     * This retrieves your VCSA login information and returns a session.
     * 
     * @return login session, or null on error
     */
    public VcsaSessionRestApiDto getVcsaSession() {
        // Opens a session for the VCSA node found in the CSV store.
        return this.getVcsaSession(null);

    }

    /**
     * This retrieves your VCSA login information and returns a session.
     * 
     * @param argNodeInfoEntity node information
     * @return login session, or null on error
     */
    public VcsaSessionRestApiDto getVcsaSession(NodeInfoEntity argNodeInfoEntity) {
        VcsaSessionRestApiDto res;
        NodeInfoEntity nodeInfoEntity = null;

        try {
            // A null argument means the VCSA node is read from the CSV store. Otherwise the
            // caller's node, which must already hold plain credentials, is used as is.
            if (Objects.isNull(argNodeInfoEntity)) {
                nodeInfoEntity = this.getNodeInfoEntity(SOFT_TYPE_CODE_VCSA);

            } else {
                nodeInfoEntity = argNodeInfoEntity;
            }
            // {0} of the auth URL template is the node's IP address. A missing key throws and
            // lands in the catch below.
            String vcsaAuthUrl = MessageFormat.format(resourceBundle.getString(VCSA_AUTH_URL),
                    nodeInfoEntity.getIpAddress());
            // Posts the decrypted user id and password. The returned DTO carries the HTTP status
            // that the query and action methods compare with "200".
            res = this.restApiService.postSessionVcsa(vcsaAuthUrl, nodeInfoEntity.getUserId(),
                    nodeInfoEntity.getPassword());

        } catch (Exception e) {
            String errorMessage = _messageSource.getMessage(ERROR_OTHER, new String[] {}, Locale.getDefault());
            systemLogger.error(ERROR_ITEM_NULL, errorMessage);
            // Every failure, from node loading to the HTTP call, yields null, so callers must test
            // the result before use.
            res = null;
        }

        return res;

    }

    /**
     * This makes the logout request for the instance of VCSA login session ID created
     * for internal use of the program.
     *  
     * @param vcsaSessionRestApiDto VCSA session information
     * @return boolean true: Normal termination false:Exception occurrence
     */
    public boolean deleteVcsaSession(VcsaSessionRestApiDto vcsaSessionRestApiDto) {
        // Releases a session against the VCSA node found in the CSV store.
        return this.deleteVcsaSession(vcsaSessionRestApiDto, null);

    }

    /**
     * This makes the logout request for the instance of VCSA login session ID created
     * for internal use of the program.
     *  
     * @param vcsaSessionRestApiDto VCSA session information
     * @param argNodeInfoEntity node information
     * @return boolean true: Normal termination false:Exception occurrence
     */
    public boolean deleteVcsaSession(VcsaSessionRestApiDto vcsaSessionRestApiDto, NodeInfoEntity argNodeInfoEntity) {
        // A null session has nothing to release and counts as success, so this can be called when
        // getVcsaSession returned null.
        if (Objects.isNull(vcsaSessionRestApiDto)) {
            return true;
        }
        VcsaSessionRestApiDto res;
        NodeInfoEntity nodeInfoEntity = null;
        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        // Element 1 of a fresh stack trace is the caller's frame, logged so that each logout can
        // be traced to the code that requested it.
        StackTraceElement[] ste = new Throwable().getStackTrace();
        systemLogger.debug(methodName, "called:" + ste[1].getClassName() + "." + ste[1].getMethodName() + ":"
            + ste[1].getLineNumber());

        try {
            if (Objects.isNull(argNodeInfoEntity)) {
                nodeInfoEntity = this.getNodeInfoEntity(SOFT_TYPE_CODE_VCSA);

            } else {
                nodeInfoEntity = argNodeInfoEntity;
            }
            // Uses the same auth URL as session creation. The logout is a delete against that URL
            // with the session value.
            String vcsaAuthUrl = MessageFormat.format(resourceBundle.getString(VCSA_AUTH_URL),
                    nodeInfoEntity.getIpAddress());
            res = this.restApiService.deleteSessionVcsa(vcsaAuthUrl, vcsaSessionRestApiDto.getValue());

            // A non-"200" logout is only logged, and the method still returns true.
            if (!VmWareService.HTTP_STATUS_NORMAL.equals(res.getHttpStatus())) {
                systemLogger.error(messageSource.getMessage(ERROR_CIS_SESSION_DELETE));
            }

        } catch (Exception e) {
            systemLogger.error(messageSource.getMessage(ERROR_OTHER));
            // false is returned only when an exception occurs, for example when the node lookup,
            // the config key or the HTTP call fails, or when a null response makes getHttpStatus
            // throw.
            return false;
        }

        return true;
    }

}
