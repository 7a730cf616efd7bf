package jp.co.ixdadex.oss.ups.va.controller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.ScriptInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingPriorityShutdownRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingPriorityStartupRow;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.support.SessionStatus;

@Controller
public class BasicSettingController extends BaseController {

	@Autowired
	HttpSession session;

	/**
	 * Update shutdown priority settings
	 * 
	 * @param priorityShutdownList Setting list
	 * @param vcsaIpAddress        IP address of the VCSA
	 * @throws Exception Exception
	 */
	private void updatePriorityShutdown(List<BasicSettingPriorityShutdownRow> priorityShutdownList, String vcsaIpAddress)
			throws Exception {
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");
		// Get the shutdown related entries from the priority setting information
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
		priorityInfoList = csvUtilService.getPriorityInfo();
		List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<PriorityInfoEntity>();
		Iterator iter = priorityInfoList.iterator();
		while (iter.hasNext()) {
			PriorityInfoEntity priorityInfo = (PriorityInfoEntity) iter.next();
			switch (priorityInfo.getTypeCode()) {
			case "2":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "3":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "6":
				// Type 6 entries are only taken when a stop order is already set, so entries with
				// only a start order are neither renumbered nor deleted here.
				if (!StringUtils.isEmpty(priorityInfo.getStopOrder())) {
					priorityInfoListExtraction.add(priorityInfo);
				}

				break;
			case "7":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "8":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "9":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "13":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			default:
				break;
			}
		}
		// If a VCSA IP address was entered and a VM with that address exists,
		// exclude that VM's entry from the list
		if (!StringUtils.isEmpty(vcsaIpAddress)) {
			List<NodeInfoEntity> vmList = new ArrayList<NodeInfoEntity>();
			vmList = csvUtilService.getNodeInfoByType("2");
			NodeInfoEntity vcsaVirtualMachineInfo = null;
			for (NodeInfoEntity vmInfo : vmList) {
				if (vcsaIpAddress.equals(vmInfo.getIpAddress())) {
					vcsaVirtualMachineInfo = vmInfo;
					break;
				}
			}
			// Only the first matching priority entry is removed. Further entries with the same
			// machine ID stay in the list and can be updated or deleted.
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
		// Processing execution
		List<PriorityInfoEntity> insertPriorityInfoList = new ArrayList<PriorityInfoEntity>();
		List<PriorityInfoEntity> updatePriorityInfoList = new ArrayList<PriorityInfoEntity>();
		// This starts as a copy of the extracted entries. Matched entries are removed as the rows
		// are processed, and only the unmatched ones remain to be deleted.
		List<PriorityInfoEntity> deletePriorityInfoList = new ArrayList<PriorityInfoEntity>(priorityInfoListExtraction);
		boolean matchFlag = false;
		for (int i = 0; i < priorityShutdownList.size(); i++) {
			BasicSettingPriorityShutdownRow priorityShutdownRow = priorityShutdownList.get(i);
			if (StringUtils.isEmpty(priorityShutdownRow.getGroupId())) { // If the row is not a group
				// Rows matched here are taken out of deletePriorityInfoList, so each stored entry
				// is updated at most once; whatever is still left in that list after the loop gets
				// deleted.
				for (int j = 0; j < deletePriorityInfoList.size(); j++) {
					PriorityInfoEntity priorityInfo = deletePriorityInfoList.get(j);
					if (priorityInfo.getPriorityInfoId().equals(priorityShutdownRow.getPriorityInfoId())) {
						// Existing entry: update its order
						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						// Orders are 1-based list positions written as strings, so the third row
						// gets stop order "3" whatever its previous value was.
						updatePriorityInfo.setStopOrder(String.valueOf(i + 1));
						updatePriorityInfo.setStopTimeoutPeriod(priorityShutdownRow.getStopTimeoutPeriod());
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						matchFlag = true;
						break;
					} else if (!StringUtils.isEmpty(priorityShutdownRow.getMachineId())
							&& priorityShutdownRow.getMachineId().equals(priorityInfo.getMachineId())) {
						// Entry of the same machine: reset its stop settings
						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						updatePriorityInfo.setStopOrder(String.valueOf(i + 1));
						updatePriorityInfo.setStopTime("5");
						updatePriorityInfo.setStopTimeoutPeriod(priorityShutdownRow.getStopTimeoutPeriod());
						updatePriorityInfo.setStopResult("1");
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						matchFlag = true;
						break;
					}
				}
			} else {
				// Removing an entry and stepping j back keeps the index on the next element, so
				// every stored entry of the group gets the same stop order, not just the first
				// one.
				for (int j = 0; j < deletePriorityInfoList.size(); j++) {
					PriorityInfoEntity priorityInfo = deletePriorityInfoList.get(j);
					if (priorityInfo.getGroupId().equals(priorityShutdownRow.getGroupId())) {
						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						updatePriorityInfo.setStopOrder(String.valueOf(i + 1));
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						j--;
					}
				}
				// A group row never causes an insert, even when no stored entry matched it.
				matchFlag = true;
			}
			if (!matchFlag) { // If there is no registration
				PriorityInfoEntity insertPriorityInfo = new PriorityInfoEntity();
				insertPriorityInfo.setTypeCode(priorityShutdownRow.getTypeCode());
				insertPriorityInfo.setScriptId(priorityShutdownRow.getScriptId());
				insertPriorityInfo.setStopOrder(String.valueOf(i + 1));
				insertPriorityInfo.setStopTime("5");
				insertPriorityInfo.setStopResult("1");
				insertPriorityInfoList.add(insertPriorityInfo);
			}
			// The flag is reset for every row so that one row's match does not stop an insert for
			// the next row.
			matchFlag = false;
		}
		// Update, delete, insert priority setting information
		csvUtilService.updatePriorityInfo(updatePriorityInfoList);
		if (deletePriorityInfoList.size() != 0) {
			List<String> deletePriorityInfoKeyList = new ArrayList<String>();
			for (PriorityInfoEntity priorityInfoEntity : deletePriorityInfoList) {
				deletePriorityInfoKeyList.add(priorityInfoEntity.getPriorityInfoId());
			}
			csvUtilService.deletePriorityInfo(deletePriorityInfoKeyList);
		}
		if (insertPriorityInfoList.size() != 0) {
			// Use the script timeout if it is shorter than the default stop time
			for (PriorityInfoEntity insertPriorityInfo : insertPriorityInfoList) {
				if ("6".equals(insertPriorityInfo.getTypeCode())) {
					// The script is looked up by the ID taken from the row. If no script is found,
					// the getTimeoutPeriod call below is made on whatever getScriptInfo returns.
					ScriptInfoEntity scriptInfo = csvUtilService.getScriptInfo(insertPriorityInfo.getScriptId());
					// The stop time of a new script entry is lowered to the script timeout only
					// when that timeout is below 5. For example, a timeout of "3" gives a stop
					// time of "3", and "10" keeps "5". A non-numeric timeout makes parseInt throw.
					if (Integer.parseInt("5") > Integer
							.parseInt(scriptInfo.getTimeoutPeriod())) {
						insertPriorityInfo.setStopTime(scriptInfo.getTimeoutPeriod());
					}
				}
			}
			csvUtilService.insertPriorityInfo(insertPriorityInfoList);
		}
		systemLogger.debug(methodName, "end");
	}

	/**
	 * Update startup priority settings
	 * 
	 * @param priorityStartupList Setting list
	 * @throws Exception Exception
	 */
	private void updatePriorityStartup(List<BasicSettingPriorityStartupRow> priorityStartupList) throws Exception {
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");
		// Get the startup related entries from the priority setting information
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
		// Both update methods read the whole priority file and pick out their own type codes, so
		// startup changes never delete shutdown-only entries.
		priorityInfoList = csvUtilService.getPriorityInfo();
		List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<PriorityInfoEntity>();
		Iterator iter = priorityInfoList.iterator();
		while (iter.hasNext()) {
			PriorityInfoEntity priorityInfo = (PriorityInfoEntity) iter.next();
			switch (priorityInfo.getTypeCode()) {
			case "2":
				// Types 2 and 6 count as startup entries only when a start order is set. Entries
				// with only a stop order are therefore left untouched.
				if (!StringUtils.isEmpty(priorityInfo.getStartOrder())) {
					priorityInfoListExtraction.add(priorityInfo);
				}

				break;
			case "3":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "6":
				if (!StringUtils.isEmpty(priorityInfo.getStartOrder())) {
					priorityInfoListExtraction.add(priorityInfo);
				}

				break;
			case "10":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "11":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "12":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			case "14":
				priorityInfoListExtraction.add(priorityInfo);

				break;
			default:
				break;
			}
		}
		// Processing execution
		List<PriorityInfoEntity> insertPriorityInfoList = new ArrayList<PriorityInfoEntity>();
		List<PriorityInfoEntity> updatePriorityInfoList = new ArrayList<PriorityInfoEntity>();
		List<PriorityInfoEntity> deletePriorityInfoList = new ArrayList<PriorityInfoEntity>(priorityInfoListExtraction);
		boolean matchFlag = false;
		for (int i = 0; i < priorityStartupList.size(); i++) {
			BasicSettingPriorityStartupRow priorityStartupRow = priorityStartupList.get(i);
			if (StringUtils.isEmpty(priorityStartupRow.getGroupId())) { // If the row is not a group
				for (int j = 0; j < deletePriorityInfoList.size(); j++) {
					PriorityInfoEntity priorityInfo = deletePriorityInfoList.get(j);
					if (priorityInfo.getPriorityInfoId().equals(priorityStartupRow.getPriorityInfoId())) {
						// Existing entry: update its order
						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						updatePriorityInfo.setStartOrder(String.valueOf(i + 1));
						// An existing entry only takes the start time from the row when it is type
						// 2. Other types keep their stored start time.
						if ("2".equals(updatePriorityInfo.getTypeCode())) {
							updatePriorityInfo.setStartTime(priorityStartupRow.getStartTime());
						}
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						matchFlag = true;
						break;
					} else if (!StringUtils.isEmpty(priorityStartupRow.getMachineId())
							&& priorityStartupRow.getMachineId().equals(priorityInfo.getMachineId())) {
						// Entry of the same machine: reset its start settings
						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						updatePriorityInfo.setStartOrder(String.valueOf(i + 1));
						updatePriorityInfo.setStartTime(priorityStartupRow.getStartTime());
						updatePriorityInfo.setStartResult("1");
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						matchFlag = true;
						break;
					} else if (!StringUtils.isEmpty(priorityStartupRow.getScriptId())
							&& priorityStartupRow.getScriptId().equals(priorityInfo.getScriptId())) {
						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						updatePriorityInfo.setStartOrder(String.valueOf(i + 1));
						updatePriorityInfo.setStartTime("2");
						updatePriorityInfo.setStartResult("1");
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						matchFlag = true;
						break;
					}
				}
			} else {
				// Same group handling as shutdown. Every stored entry of the group gets this row's
				// start order, and no insert is ever made for a group row.
				for (int j = 0; j < deletePriorityInfoList.size(); j++) {
					PriorityInfoEntity priorityInfo = deletePriorityInfoList.get(j);
					if (priorityInfo.getGroupId().equals(priorityStartupRow.getGroupId())) {
						PriorityInfoEntity updatePriorityInfo = priorityInfo;
						updatePriorityInfo.setStartOrder(String.valueOf(i + 1));
						updatePriorityInfoList.add(updatePriorityInfo);
						deletePriorityInfoList.remove(j);
						j--;
					}
				}
				matchFlag = true;
			}
			if (!matchFlag) { // If there is no registration
				PriorityInfoEntity insertPriorityInfo = new PriorityInfoEntity();
				insertPriorityInfo.setTypeCode(priorityStartupRow.getTypeCode());
				insertPriorityInfo.setScriptId(priorityStartupRow.getScriptId());
				insertPriorityInfo.setStartTime("2");
				insertPriorityInfo.setStartOrder(String.valueOf(i + 1));
				insertPriorityInfo.setStartResult("1");
				insertPriorityInfoList.add(insertPriorityInfo);
			}
			matchFlag = false;
		}
		// Update, delete, insert priority setting information
		csvUtilService.updatePriorityInfo(updatePriorityInfoList);
		if (deletePriorityInfoList.size() != 0) {
			List<String> deletePriorityInfoKeyList = new ArrayList<String>();
			for (PriorityInfoEntity priorityInfoEntity : deletePriorityInfoList) {
				deletePriorityInfoKeyList.add(priorityInfoEntity.getPriorityInfoId());
			}
			csvUtilService.deletePriorityInfo(deletePriorityInfoKeyList);
		}
		if (insertPriorityInfoList.size() != 0) {
			// Use the script timeout if it is shorter than the default start time
			for (PriorityInfoEntity insertPriorityInfo : insertPriorityInfoList) {
				if ("6".equals(insertPriorityInfo.getTypeCode())) {
					ScriptInfoEntity scriptInfo = csvUtilService.getScriptInfo(insertPriorityInfo.getScriptId());
					// A new script entry takes the script timeout as its start time only when that
					// timeout is below 2. For example, "1" gives "1", and "5" keeps "2".
					if (Integer.parseInt("2") > Integer
							.parseInt(scriptInfo.getTimeoutPeriod())) {
						insertPriorityInfo.setStartTime(scriptInfo.getTimeoutPeriod());
					}
				}
			}
			csvUtilService.insertPriorityInfo(insertPriorityInfoList);
		}
		systemLogger.debug(methodName, "end");
	}

	/**
	 * Back button
	 * 
	 * @return URL
	 * @throws Exception
	 */
	@PostMapping("/basicsetting/confirm/back")
	public String basicSettingConfirmBack() throws Exception {
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		systemLogger.debug(methodName, "end");
		// This goes back to the startup priority step of the wizard, which is the step before
		// confirmation.
		return "redirect:/basicsetting/priority/startup/return";
	}

	/**
	 * Finish screen of the basic settings
	 * 
	 * @param model   Model required on screen
	 * @param status  Session status
	 * @param message Message to display
	 * @return URL
	 * @throws Exception
	 */
	@GetMapping(value = "/basicsetting/finish")
	public String basicsettingFinish(Model model, SessionStatus status, String message) throws Exception {
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// Remove the basic setting data from the session
		session.removeAttribute("nwcard");
		session.removeAttribute("ups");
		session.removeAttribute("basicSettingManagement");
		session.removeAttribute("basicSettingNewVirtualMachine");
		session.removeAttribute("basicSettingPriorityShutdown");
		session.removeAttribute("basicSettingPriorityStartup");
		session.removeAttribute("basicSettingVcsaInfo");

		// The message comes from the request as it is and may be null.
		model.addAttribute("message", message);

		// Update the display of the screen
		setModelCommonInfo(model);
		systemLogger.debug(methodName, "end");
		return "basicsetting_finish";
	}
}
