/*
 * Builds per-slot physical server settings for the management software of the configured system
 * and sends them to the remote card through a worker task. execute reads the system info and loads
 * every type "3" node, with user ID and password decrypted, into managementSoftInfos. It then
 * picks one of three slot layouts by constitution code. Each layout starts from a map of
 * placeholder slots "20" to "63", overwrites some slots with node settings built from the
 * physicalServerSettingCommon template, and passes the whole map to
 * callCgiRegisterManagementSoftSetting. The layout methods read managementSoftInfos, so it must be
 * loaded first, as execute does.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.dto.NwCardConnectionInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.PhysicalServerSetting;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.thread.RegisterManagementSoftSettingThread;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring service bean, singleton by default, so managementSoftInfos and nwCardConnectionInfoDto
 * are reassigned on every execute call.
 */
@Service
public class RegisterManagementSoftSetting {

    /**
     * Node type code passed to getNodeInfoByType to select the management software rows.
     */
    private static final String TYPE_CODE_MANAGEMENT_SOFT = "3";

    /**
     * The three constitution codes are compared with SystemInfoEntity.getConstitutionCode in
     * execute's switch; any other value makes execute return false.
     */
    private static final String CONSTITUTION_CODE_NUTANIX_AOS_AHV = "1";

    private static final String CONSTITUTION_CODE_NUTANIX_AOS_ESXI = "2";

    private static final String CONSTITUTION_CODE_VMWARE_ESXI = "3";

    /**
     * The soft type codes are matched with equals against each node's soft type code to split
     * managementSoftInfos into CVM, ESXi and AHV lists.
     */
    private static final String SOFT_TYPE_CODE_CVM = "2";

    private static final String SOFT_TYPE_CODE_ESXI = "4";

    private static final String SOFT_TYPE_CODE_AHV = "5";

    /**
     * Used both for the NW008001 error text and, passed on, by the worker task.
     */
    @Autowired
    private SimpleMessageSource messageSource;

    @Autowired
    private NwCardUtilsService nwCardUtilsService;

    /**
     * Obtained through getInstance rather than injection, unlike the two autowired services above.
     */
    private final CsvUtilService csvUtilService = CsvUtilService.getInstance();

    private final SystemLogger systemLogger = SystemLogger.getInstance(RegisterManagementSoftSetting.class);

    //リモートカード接続情報
    NwCardConnectionInfoDto nwCardConnectionInfoDto;

    //管理ソフト情報
    List<NodeInfoEntity> managementSoftInfos;

    //物理サーバー構成初期化パラメータ
    PhysicalServerSetting physicalServerSettingCommon = new PhysicalServerSetting(null
                                                                                , "0"
                                                                                , "2"
                                                                                , "0"
                                                                                , null
                                                                                , null
                                                                                , ""
                                                                                , ""
                                                                                , "5"
                                                                                , "10"
                                                                                , null
                                                                                , null
                                                                                , "");

    /**
     * 物理サーバー構成設定パラメータを作成し、サーバコントローラの設定を行う。
     *
     * @return 良否
     */
    public boolean execute() throws VirtuAttendantException {

        // The try also wraps the layout methods and the worker's result. A failure there becomes
        // one VirtuAttendantException with code NW008001, such as a NullPointerException from a
        // null soft type code or an ExecutionException from future.get.
        try {

            //基本情報取得
            SystemInfoEntity systemInfoEntity = csvUtilService.getSystemInfo();

            //管理ソフト情報取得(復号化済み)
            roadManagementSoftInfos();

            // A switch on a null String throws NullPointerException, which the catch below turns
            // into NW008001.
            switch (systemInfoEntity.getConstitutionCode()) {
                case CONSTITUTION_CODE_NUTANIX_AOS_AHV  ://Nutanix AOS+AHV
                    return registerNutanixAosAhv();

                case CONSTITUTION_CODE_NUTANIX_AOS_ESXI ://Nutanix AOS+ESXi
                    return registerNutanixAosEsxi();

                case CONSTITUTION_CODE_VMWARE_ESXI      ://Vmware ESXi
                    return registerVmwareEsxi();

                // An unknown constitution code returns false without reading the card connection
                // info or starting a task.
                default                                 ://以外
                    return false;
            }

        } catch (Exception e) {
            // The same code serves as the log key, the message lookup key and the exception's
            // code.
            String errorCode = "NW008001";
            systemLogger.error(errorCode, messageSource.getMessage(errorCode), e);
            throw new VirtuAttendantException(messageSource.getMessage(errorCode), errorCode);
        }
    }

    ////////////////////////////////
    //private Method
    ////////////////////////////////
    //管理ソフト情報取得(復号化済み)
    private void roadManagementSoftInfos() throws Exception {
        // Reloaded on every execute call, so the layouts always use the current node rows.
        List<NodeInfoEntity> nodeInfo = csvUtilService.getNodeInfoByType(TYPE_CODE_MANAGEMENT_SOFT);
        // Builds a new NodeInfoEntity from each row and decrypts the user ID and password on that
        // new object. The resulting list replaces the field.
        managementSoftInfos = nodeInfo.stream().map(info -> {
                                                                NodeInfoEntity _info = new NodeInfoEntity(info);
                                                                _info.setUserId(CipherService.decrypt(_info.getUserId()));
                                                                _info.setPassword(CipherService.decrypt(_info.getPassword()));
                                                                return _info;
                                                              }
                                              ).collect(Collectors.toList());
    }

    //Nutanix AOS+AHV
    private boolean registerNutanixAosAhv() throws Exception {
        //physicalServerSettingMap作成
        Map<String, PhysicalServerSetting> physicalServerSettingMap = getEmptyMap();

        //ソフト種別毎のlist作成
        List<NodeInfoEntity> cvmInfoList = managementSoftInfos.stream().filter(info -> info.getSoftTypeCode().equals(SOFT_TYPE_CODE_CVM)).collect(Collectors.toList());
        // The same AHV list fills both the 40 range and the 50 range, so each AHV node gets two
        // slots with different wait seconds and script numbers.
        List<NodeInfoEntity> ahvInfoList = managementSoftInfos.stream().filter(info -> info.getSoftTypeCode().equals(SOFT_TYPE_CODE_AHV)).collect(Collectors.toList());

        //physicalServerSettingMap設定(#30)
        if(cvmInfoList.size() > 0) {
            // Only the first CVM node is used. With no CVM node, slots 30 and 20 keep their
            // placeholders.
            physicalServerSettingMap.put("30"
                                    , physicalServerSettingCommon.cloneAndSet(Objects.toString(cvmInfoList.get(0).getIpAddress(),""), "0", Objects.toString(cvmInfoList.get(0).getUserId(),""), Objects.toString(cvmInfoList.get(0).getPassword(),""), "0", "8"));
        }

        //physicalServerSettingMap設定(#40-#49)
        physicalServerSettingMap = setPhysicalServerInfo(physicalServerSettingMap, ahvInfoList, "0", 240, "14", 40, 0);

        //physicalServerSettingMap設定(#50-#59)
        physicalServerSettingMap = setPhysicalServerInfo(physicalServerSettingMap, ahvInfoList, "0", 360, "11", 50, 0);

        //physicalServerSettingMap設定(#20)
        if(cvmInfoList.size() > 0) {
            // Slot 20 reuses the first CVM node with condition "1", 540 wait seconds and script
            // "9", while slot 30 uses "0", "0" and "8".
            physicalServerSettingMap.put("20"
                                    , physicalServerSettingCommon.cloneAndSet(Objects.toString(cvmInfoList.get(0).getIpAddress(),""), "1", Objects.toString(cvmInfoList.get(0).getUserId(),""), Objects.toString(cvmInfoList.get(0).getPassword(),""), "540", "9"));
        }

        //Cgi呼出し
        return callCgiRegisterManagementSoftSetting(physicalServerSettingMap);

    }

    //Nutanix AOS+ESXi
    private boolean registerNutanixAosEsxi() throws Exception {
        //physicalServerSettingMap作成
        Map<String, PhysicalServerSetting> physicalServerSettingMap = getEmptyMap();

        //ソフト種別毎のlist作成
        List<NodeInfoEntity> cvmInfoList = managementSoftInfos.stream().filter(info -> info.getSoftTypeCode().equals(SOFT_TYPE_CODE_CVM)).collect(Collectors.toList());
        // Same as the AHV layout, but the ESXi nodes fill slots 40-49 with script "15" and slots
        // 50-59 with script "3".
        List<NodeInfoEntity> esxiInfoList = managementSoftInfos.stream().filter(info -> info.getSoftTypeCode().equals(SOFT_TYPE_CODE_ESXI)).collect(Collectors.toList());

        //physicalServerSettingMap設定(#30)
        if(cvmInfoList.size() > 0) {
            physicalServerSettingMap.put("30"
                                    , physicalServerSettingCommon.cloneAndSet(Objects.toString(cvmInfoList.get(0).getIpAddress(),""), "0", Objects.toString(cvmInfoList.get(0).getUserId(),""), Objects.toString(cvmInfoList.get(0).getPassword(),""), "0", "8"));
        }

        //physicalServerSettingMap設定(#40-#49)
        physicalServerSettingMap = setPhysicalServerInfo(physicalServerSettingMap, esxiInfoList, "0", 240, "15", 40, 0);

        //physicalServerSettingMap設定(#50-#59)
        physicalServerSettingMap = setPhysicalServerInfo(physicalServerSettingMap, esxiInfoList, "0", 360, "3", 50, 0);

        //physicalServerSettingMap設定(#20)
        if(cvmInfoList.size() > 0) {
            physicalServerSettingMap.put("20"
                                    , physicalServerSettingCommon.cloneAndSet(Objects.toString(cvmInfoList.get(0).getIpAddress(),""), "1", Objects.toString(cvmInfoList.get(0).getUserId(),""), Objects.toString(cvmInfoList.get(0).getPassword(),""), "540", "9"));
        }

        //Cgi呼出し
        return callCgiRegisterManagementSoftSetting(physicalServerSettingMap);

    }

    //Vmware ESXi
    private boolean registerVmwareEsxi() throws Exception {
        //physicalServerSettingMap作成
        Map<String, PhysicalServerSetting> physicalServerSettingMap = getEmptyMap();

        //ソフト種別毎のlist作成
        List<NodeInfoEntity> esxiInfoList = managementSoftInfos.stream().filter(info -> info.getSoftTypeCode().equals(SOFT_TYPE_CODE_ESXI)).collect(Collectors.toList());

        //physicalServerSettingMap設定(#40-#49)
        physicalServerSettingMap = setPhysicalServerInfo(physicalServerSettingMap, esxiInfoList, "0", 0, "12", 40, 10);

        //physicalServerSettingMap設定(#50-#59)
        physicalServerSettingMap = setPhysicalServerInfo(physicalServerSettingMap, esxiInfoList, "0", 120, "3", 50, 0); 

        //physicalServerSettingMap設定(#20-#29)
        physicalServerSettingMap = setPhysicalServerInfo(physicalServerSettingMap, esxiInfoList, "1", 600, "13", 20, 0);

        //Cgi呼出し
        return callCgiRegisterManagementSoftSetting(physicalServerSettingMap);

    }

    //物理サーバー構成設定情報を各#に格納する。
    private Map<String, PhysicalServerSetting> setPhysicalServerInfo(Map<String, PhysicalServerSetting> sourcePhysicalServerSettingMap,
                                                                     List<NodeInfoEntity> nodeInfoList,
                                                                     String condition,
                                                                     int waitTimeSec,
                                                                     String scriptNo,
                                                                     final int indexStart,
                                                                     int isWaitTimeSequential){

        // The returned map is the same object as the argument. Callers reassign the result only to
        // keep the same reference.
        Map<String, PhysicalServerSetting> _physicalServerSettingMap = sourcePhysicalServerSettingMap;
        int _indexCnt = indexStart;
        // Caps the range at 10 slots: from indexStart 40 the keys are "40" through "49", so the 40
        // and 50 ranges never overlap.
        int _indexEnd = indexStart + 10;
        // Counts nodes written so far and offsets the wait time. For the VMware ESXi slots 40-49
        // (waitTimeSec 0, isWaitTimeSequential 10), the third node gets 0+10*2 = 20 seconds. With
        // 0 every node gets waitTimeSec.
        int _cnt = 0;

        // An empty node list writes nothing, and the range keeps the placeholders from
        // getEmptyMap.
        for(NodeInfoEntity nodeInfo : nodeInfoList) {
            // The key is the decimal string of the slot number, matching getEmptyMap's keys, so
            // put replaces a placeholder instead of adding a slot.
            _physicalServerSettingMap.put(String.valueOf(_indexCnt)
                                        , physicalServerSettingCommon.cloneAndSet(Objects.toString(nodeInfo.getIpAddress(),"")
                                                                                , condition
                                                                                , Objects.toString(nodeInfo.getUserId(),"")
                                                                                , Objects.toString(nodeInfo.getPassword(),"")
                                                                                , String.valueOf(waitTimeSec+(isWaitTimeSequential*_cnt))//isWaitTimeSequentialを指定すると、
                                                                                                                                         //ノード毎に待ち時間をその値ずつずらす。
                                                                                , scriptNo));
            _indexCnt ++;
            _cnt ++;

            //#が枯渇したら終了
            if(_indexCnt >= _indexEnd) {
                // Nodes beyond ten are dropped. With 12 nodes starting at 40, the 11th and 12th
                // get no slot.
                break;
            }
        }

        return _physicalServerSettingMap;
    }

    //CGI呼出
    private boolean callCgiRegisterManagementSoftSetting(Map<String, PhysicalServerSetting> physicalServerSettingMap) throws Exception {

        //リモートカード接続情報取得
        nwCardConnectionInfoDto = nwCardUtilsService.getNwCardConnectionInfo();

        //管理ソフトの構成設定を行う。
        ExecutorService exeService = Executors.newCachedThreadPool();

        // submit returns Future<Boolean>, so the task is a Callable<Boolean>. It receives the full
        // 44-slot map, placeholders included.
        Future<Boolean> future 
            = exeService.submit(new RegisterManagementSoftSettingThread(messageSource
                                                                      , nwCardConnectionInfoDto
                                                                      , physicalServerSettingMap));

        // Shutting down after submitting still lets the submitted task run, and lets the pool's
        // thread end once the task is done. The next line's future.get blocks until the task's
        // boolean is ready, and any exception from the task arrives wrapped in an
        // ExecutionException.
        exeService.shutdown();

        //結果を返却
        return future.get();

    }

    //物理サーバ構成情報格納用Map作成
    private Map<String, PhysicalServerSetting> getEmptyMap(){
        // An anonymous HashMap subclass whose instance initializer fills the map at construction.
        return new HashMap<String, PhysicalServerSetting>() {
            {
                // i runs from 20 to 63, giving 44 slots keyed "20" to "63".
                for (int i = 20; i < 64; i++) {
                    // Each slot gets its own PhysicalServerSetting, so replacing one slot leaves
                    // the others unchanged.
                    put(String.valueOf(i), new PhysicalServerSetting("", "", "0", "0", "", "", "", "", "", "", "", "", ""));
                }
            }
        };
    }



}
