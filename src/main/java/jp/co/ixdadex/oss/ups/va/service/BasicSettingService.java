/*
 * Builds VCSA display data from a supplied virtual-machine list by matching IP address. It also
 * removes the stale VCSA virtual-machine node, and its priority entry, when the stored VCSA
 * managing-software IP differs from the one in a new basic setting. Every search is a linear scan
 * that keeps the first match. The deletion path reads managing-software nodes, then
 * virtual-machine nodes, then priority info through the shared static csvUtilService, and deletes
 * the priority row before the node row.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixdadex.oss.ups.va.dto.VcsaInfoDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingManagementRow;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class BasicSettingService {

	/**
	 * Timeout returned for every VCSA that is found, whatever the node data holds.
	 */
	private final String STOP_TIMEOUT_PERIOD_DEFAULT = "10";

	private final SystemLogger systemLogger = SystemLogger.getInstance(BasicSettingService.class);
	protected static final CsvUtilService csvUtilService = CsvUtilService.getInstance();

	public VcsaInfoDto findVcsaInfoFromVmListByIpAddress(String ipAddress, List<NodeInfoEntity> newVirtualMachineInfoList) {
		String vcsaStopTimeoutPeriod;
		String vcsaName;
		String vcsaDescription;
		if (CollectionUtils.isEmpty(newVirtualMachineInfoList)) {
			return null;
		} else {
			try {
				NodeInfoEntity newVcsaVirtualMachineInfo = null;
				for (int i = 0; i < newVirtualMachineInfoList.size(); i++) {
					NodeInfoEntity newVmInfo = newVirtualMachineInfoList.get(i);
					if (ipAddress.equals(newVmInfo.getIpAddress())) {
						newVcsaVirtualMachineInfo = newVmInfo;
						break;
					}
				}
				vcsaStopTimeoutPeriod = STOP_TIMEOUT_PERIOD_DEFAULT;
				vcsaName = newVcsaVirtualMachineInfo.getHostName();
				vcsaDescription = newVcsaVirtualMachineInfo.getDescription();
			} catch (Exception e) {
				systemLogger.error("Exception");
				systemLogger.error(new StringBuilder("ipAddress : ").append(ipAddress).toString());
				systemLogger.error("newVirtualMachineInfoList : ", newVirtualMachineInfoList);
				// Only unchecked exceptions can arise in the try body, so this rethrow needs no
				// throws clause.
				throw e;
			}
		}
		VcsaInfoDto vcsaInfo = new VcsaInfoDto();
		vcsaInfo.setVcsaStopTimeoutPeriod(vcsaStopTimeoutPeriod);
		vcsaInfo.setVcsaName(vcsaName);
		vcsaInfo.setVcsaDescription(vcsaDescription);
		return vcsaInfo;
	}

	/**
	 * The type codes select node rows through getNodeInfoByType. SOFT_TYPE_CODE_VCSA is compared
	 * against a different field, softTypeCode, even though its value matches the managing-software
	 * type code.
	 */
	private final String TYPE_CODE_VIRTUAL_MACHINE = "2";
	private final String TYPE_CODE_MANAGING_SOFTWARE = "3";
	private final String SOFT_TYPE_CODE_VCSA = "3";

	/**
	 * Does nothing when no VCSA managing-software row exists, when its IP equals managementInfo's
	 * VCSA IP, or when no virtual machine carries the old VCSA IP. Otherwise it deletes the
	 * matching priority entry and the VCSA VM node.
	 */
	public void deleteOldVcsaNodeInfo(BasicSettingManagementRow managementInfo) throws Exception{
		//管理対象ソフトウェア情報を取得する。
		List<NodeInfoEntity> managingSoftwareList = new ArrayList<NodeInfoEntity>();
		managingSoftwareList = csvUtilService.getNodeInfoByType(TYPE_CODE_MANAGING_SOFTWARE);
		//取得した情報からVCSA情報を取得する。
		NodeInfoEntity vcsaManagingSoftwareInfo = null;
		for(NodeInfoEntity managingSoftwareInfo : managingSoftwareList) {
			// The first managing-software row with the VCSA soft type is used, and any later ones
			// are ignored.
			if(SOFT_TYPE_CODE_VCSA.equals(managingSoftwareInfo.getSoftTypeCode())) {				
				vcsaManagingSoftwareInfo = managingSoftwareInfo;
				break;
			}
		}

		//取得したVCSA情報が存在し、かつ、IPアドレスが前回の基本設定と異なる場合、下記処理を行う。
		if(ObjectUtils.isEmpty(vcsaManagingSoftwareInfo) || vcsaManagingSoftwareInfo.getIpAddress().equals(managementInfo.getVcsaIpAddress())) {
			//VCSA情報が取得できない、またはIPアドレスが変わっていなければ処理は行わない。
			return;
		}
		
		//仮想マシン情報・プライオリティ情報を取得する。
		List<NodeInfoEntity> vmList = new ArrayList<NodeInfoEntity>();
		vmList = csvUtilService.getNodeInfoByType(TYPE_CODE_VIRTUAL_MACHINE);
		//VCSAの仮想情報を取得する。
		NodeInfoEntity vcsaVirtualMachineInfo = null;
		for(NodeInfoEntity vmInfo : vmList) {
			// Matches virtual machines against the old, stored VCSA IP, not the new one in
			// managementInfo.
			if(vcsaManagingSoftwareInfo.getIpAddress().equals(vmInfo.getIpAddress())) {				
				vcsaVirtualMachineInfo = vmInfo;
				break;
			}
		}
			
		//VCSA仮想情報が空の場合処理を行わない
		if(ObjectUtils.isEmpty(vcsaVirtualMachineInfo)) {
			return;
		}

		//プライオリティ情報のVCSAマシンIDに一致したデータを削除する。
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
		priorityInfoList = csvUtilService.getPriorityInfo();
		List<String> priorityInfoDeleteKeyList = new ArrayList<String>();
		String priorityInfoDeleteKey = null;
		// Because of the break, at most one priority key is collected: the first row whose machine
		// ID equals the VCSA VM's.
		for(PriorityInfoEntity priorityInfo : priorityInfoList) {
			if(vcsaVirtualMachineInfo.getMachineId().equals(priorityInfo.getMachineId())) {				
				priorityInfoDeleteKey = priorityInfo.getPriorityInfoId();
				priorityInfoDeleteKeyList.add(priorityInfoDeleteKey);
				break;
			}
		}
		
		//プライオリティ情報を削除する。
		csvUtilService.deletePriorityInfo(priorityInfoDeleteKeyList);

		//VCSA仮想マシンのノード情報を削除対象とする。
		List<String> nodeInfoDeleteKeyList = new ArrayList<String>();
		// The node ID of the VCSA virtual machine is the only key deleted from node info.
		String nodeInfoDeleteKey = vcsaVirtualMachineInfo.getNodeId();
		nodeInfoDeleteKeyList.add(nodeInfoDeleteKey);
		
		//ノード情報を削除する。
		csvUtilService.deleteNodeInfo(nodeInfoDeleteKeyList);
	}
}
