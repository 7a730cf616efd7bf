package jp.co.ixdadex.oss.ups.va.controller;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.entity.GroupInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.ScriptInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingForm;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingManagementRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingPriorityStartupRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingScriptRow;
import jp.co.ixdadex.oss.ups.va.util.NetworkUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;

@Controller
public class BasicSettingController extends BaseController {
	
	@Autowired
	HttpSession session;
	
	/**
	 * 画面表示：起動優先は設定
	 * 
	 * @param model
	 * @param message
	 * @param errorMessage
	 * @return
	 * @throws Exception 
	 */
	@GetMapping(value = "/basicsetting/priority/startup")
	public String basicSettingPriorityStartup(Model model, @ModelAttribute("message") String message, @ModelAttribute("errorMessage") String errorMessage) throws Exception {
		// The name of this method is taken from an anonymous class, so the log lines carry it
		// without a hard-coded string.
		final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");
		
		List<NodeInfoEntity> nodeInfoList = new ArrayList<>();
		nodeInfoList = csvUtilService.getNodeInfo();
		
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<>();
		priorityInfoList = csvUtilService.getPriorityInfo();
		
		List<GroupInfoEntity> groupInfoList = new ArrayList<>();
		groupInfoList = csvUtilService.getGroupInfo();
		
		List<ScriptInfoEntity> scriptInfoList = new ArrayList<>();
		scriptInfoList = csvUtilService.getScriptInfo();
		
		List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<>();
		// Only startup-relevant types are kept. Types 2 and 6 are listed only when they carry a
		// start order. Types 3, 10, 11, 12 and 14 are always listed. Every other type is dropped.
		for (PriorityInfoEntity priorityInfo : priorityInfoList) {
			switch (priorityInfo.getTypeCode()) {
			case "2":
				if (!StringUtils.isEmpty(priorityInfo.getStartOrder())) {
					priorityInfoListExtraction.add(priorityInfo);
				}
				break;
			case "6":
				if (!StringUtils.isEmpty(priorityInfo.getStartOrder())) {
					priorityInfoListExtraction.add(priorityInfo);
				}
				break;
			case "3":
			case "10":
			case "11":
			case "12":
			case "14":
				priorityInfoListExtraction.add(priorityInfo);
				break;
			default:
				break;
			}
		}
		Collections.sort(priorityInfoListExtraction, new Comparator<PriorityInfoEntity>() {
			@Override
			public int compare(PriorityInfoEntity t1, PriorityInfoEntity t2) {
				// Each start order is left-padded with spaces to width 4 behind a fixed "$1"
				// prefix, so plain string comparison acts like numeric comparison for orders of up
				// to four characters. For example, "2" becomes "$1   2" and "10" becomes "$1  10",
				// so 2 sorts before 10. Longer values are not padded and fall back to plain text
				// order.
				String t1str = String.format("$1%4s",t1.getStartOrder());
				String t2str = String.format("$1%4s",t2.getStartOrder());
				return t1str.compareTo(t2str);
			}
		});
		
		List<PriorityInfoEntity> priorityInfoListSort = new ArrayList<>();
		for (int i = 0; i < priorityInfoListExtraction.size(); i++) {
			PriorityInfoEntity priorityInfo = priorityInfoListExtraction.get(i);
			if (!StringUtils.isEmpty(priorityInfo.getGroupId())) {
				List<PriorityInfoEntity> priorityInfoListGroup = new ArrayList<>();
				String groupId = priorityInfo.getGroupId();
				// This collects the run of adjacent rows that share this group id. It relies on
				// the sort by start order above to place members of a group next to each other.
				// Members that are not adjacent would form a separate run.
				do {
					PriorityInfoEntity priorityInfoGroup = priorityInfoListExtraction.get(i);
					priorityInfoListGroup.add(priorityInfoGroup);
					i++;
				} while (i < priorityInfoListExtraction.size() && groupId.equals(priorityInfoListExtraction.get(i).getGroupId()));
				// The do-while leaves i on the first row after the run. Stepping back one lets the
				// for loop's own increment land on that row instead of skipping it.
				i--;
				// Within a group, members are ordered by their in-group start order, using the
				// same padded comparison as the outer sort.
				Collections.sort(priorityInfoListGroup, new Comparator<PriorityInfoEntity>() {
					@Override
					public int compare(PriorityInfoEntity t1, PriorityInfoEntity t2) {
						String t1str = String.format("$1%4s",t1.getStartOrderInGroup());
						String t2str = String.format("$1%4s",t2.getStartOrderInGroup());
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
		
		List<BasicSettingPriorityStartupRow> startupPriorityList = new ArrayList<>();
		for (int i = 0; i < priorityInfoListSort.size(); i++) {
			PriorityInfoEntity priorityInfo = priorityInfoListSort.get(i);
			BasicSettingPriorityStartupRow startupPriority = new BasicSettingPriorityStartupRow();
			startupPriority.setPriorityInfoId(priorityInfo.getPriorityInfoId());
			startupPriority.setTypeCode(priorityInfo.getTypeCode());
			switch (priorityInfo.getTypeCode()) {
			case "2":
				// A type 2 row without a group is shown as its own machine. A grouped type 2 row
				// is shown once, as the group.
				if (StringUtils.isEmpty(priorityInfo.getGroupId())) {
					NodeInfoEntity nodeInfo = new NodeInfoEntity();
					// If no node matches the machine id, the row gets the fields of an empty
					// NodeInfoEntity.
					for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
						if (priorityInfo.getMachineId().equals(nodeInfoEntity.getMachineId())) {
							nodeInfo = nodeInfoEntity;
							break;
						}
					}
					startupPriority.setMachineId(nodeInfo.getMachineId());
					startupPriority.setName(nodeInfo.getHostName());
					startupPriority.setDescription(nodeInfo.getDescription());
					startupPriority.setStartTime(priorityInfo.getStartTime());
					startupPriority.setDeleteButtonFlag(false);
				} else {
					String groupId = priorityInfo.getGroupId();
					GroupInfoEntity groupInfo = new GroupInfoEntity();
					for (GroupInfoEntity groupInfoEntity : groupInfoList) {
						if (groupId.equals(groupInfoEntity.getGroupId())) {
							groupInfo = groupInfoEntity;
							break;
						}
					}
					startupPriority.setName(groupInfo.getGroupName());
					startupPriority.setDescription(groupInfo.getDescription());
					// Group rows show no start time of their own.
					startupPriority.setStartTime(null);
					startupPriority.setDeleteButtonFlag(false);
					startupPriority.setGroupId(groupId);
					
					// グループは1行で表示するため、同じグループの残りの行を読み飛ばす
					while ((i + 1) < priorityInfoListSort.size() && groupId.equals(priorityInfoListExtraction.get(i + 1).getGroupId())) {i++;}
				}
				break;
			case "3":
				NodeInfoEntity nodeInfo = new NodeInfoEntity();
				for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
					if (priorityInfo.getMachineId().equals(nodeInfoEntity.getMachineId())) {
						nodeInfo = nodeInfoEntity;
						break;
					}
				}
				startupPriority.setMachineId(nodeInfo.getMachineId());
				startupPriority.setName(nodeInfo.getHostName());
				startupPriority.setDescription(nodeInfo.getDescription());
				startupPriority.setStartTime(priorityInfo.getStartTime());
				startupPriority.setDeleteButtonFlag(false);
				break;
			case "6":
				ScriptInfoEntity scriptInfo = new ScriptInfoEntity();
				for (ScriptInfoEntity scriptInfoEntity : scriptInfoList) {
					if (priorityInfo.getScriptId().equals(scriptInfoEntity.getScriptId())) {
						scriptInfo = scriptInfoEntity;
						break;
					}
				}
				startupPriority.setName(scriptInfo.getScriptName());
				startupPriority.setDescription(scriptInfo.getDescription());
				startupPriority.setScriptId(priorityInfo.getScriptId());
				startupPriority.setStartTime(priorityInfo.getStartTime());
				// Script rows and the fixed action rows below can be deleted on screen. Machine
				// and group rows cannot.
				startupPriority.setDeleteButtonFlag(true);
				break;
			case "10":
				startupPriority.setName("HA有効化");
				startupPriority.setDescription(null);
				startupPriority.setStartTime(null);
				startupPriority.setDeleteButtonFlag(true);
				break;
			case "11":
				startupPriority.setName("DRS有効化");
				startupPriority.setDescription(null);
				startupPriority.setStartTime(null);
				startupPriority.setDeleteButtonFlag(true);
				break;
			case "12":
				startupPriority.setName("AsyncDRリスタート");
				startupPriority.setDescription(null);
				startupPriority.setStartTime(null);
				startupPriority.setDeleteButtonFlag(true);
				break;
			case "14":
				startupPriority.setName("NutanixFiles起動");
				startupPriority.setDescription(null);
				startupPriority.setStartTime(null);
				startupPriority.setDeleteButtonFlag(true);
				break;
			default:
				break;
			}
			startupPriorityList.add(startupPriority);
		}
		
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");
		List<NodeInfoEntity> newVirtualMachineInfoList = new ArrayList<>();
		newVirtualMachineInfoList = (List<NodeInfoEntity>) session.getAttribute("basicSettingNewVirtualMachine");
		// Virtual machines held in the session are appended after the ordered rows as ungrouped
		// type 2 entries with a start time of "2".
		if (newVirtualMachineInfoList != null) {
			String ipAddress = NetworkUtils.getIpAddressByHostName(managementInfo.getVcsaIpAddress());
			for (NodeInfoEntity newVirtualMachineInfoEntity : newVirtualMachineInfoList) {
				// The machine whose address matches the address resolved from the management host
				// is left out. When that address resolves to an empty value, no machine is
				// skipped.
				if (!StringUtils.isEmpty(ipAddress) && ipAddress.equals(newVirtualMachineInfoEntity.getIpAddress())) { continue; }
				BasicSettingPriorityStartupRow startupPriority = new BasicSettingPriorityStartupRow();
				startupPriority.setTypeCode("2");
				startupPriority.setMachineId(newVirtualMachineInfoEntity.getMachineId());
				startupPriority.setName(newVirtualMachineInfoEntity.getHostName());
				startupPriority.setDescription(newVirtualMachineInfoEntity.getDescription());
				startupPriority.setStartTime("2");
				startupPriority.setDeleteButtonFlag(false);
				startupPriority.setMachineId(newVirtualMachineInfoEntity.getMachineId());
				startupPriorityList.add(startupPriority);
			}
		} else {
			// If the session has no virtual machine list, this message replaces any error message
			// passed in for the display.
			errorMessage = _messageSource.getMessage("200207", new String[1], Locale.JAPAN);
		}
		
		List<BasicSettingScriptRow> scriptList = new ArrayList<>();
		for (ScriptInfoEntity scriptInfo : scriptInfoList) {
			// Only scripts whose id begins with "U" are offered in the script selection list.
			if ("U".equals(scriptInfo.getScriptId().substring(0, 1))) {
				BasicSettingScriptRow script = new BasicSettingScriptRow();
				script.setScriptId(scriptInfo.getScriptId());
				script.setScriptName(scriptInfo.getScriptName());
				script.setDescription(scriptInfo.getDescription());
				scriptList.add(script);
			}
		}
		// This flag is true only when at least one selectable script exists.
		boolean scriptListFlag = true;
		if (scriptList.size() == 0) {
			scriptListFlag = false;
		}
		
		String constitutionCode = managementInfo.getConstitution();
		boolean haFlag = false;
		boolean drsFlag = false;
		boolean asyncDrFlag = false;
		boolean nutanixFilesFlag = false;
		boolean haInactiveFlag = false;
		boolean drsInactiveFlag = false;
		// The constitution code decides which fixed actions the screen offers. Codes 2 and 3 also
		// mark HA and DRS as inactive. Any other code leaves every flag false.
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
			break;
		case "3":
			haFlag = false;
			drsFlag = false;
			asyncDrFlag = false;
			nutanixFilesFlag = false;
			haInactiveFlag = true;
			drsInactiveFlag = true;
			break;
		default:
			break;
		}
		
		//
		// Model のインスタンスを用意
		//
		BasicSettingForm basicSettingForm = new BasicSettingForm();
		basicSettingForm.setPriorityStartupList(startupPriorityList);
		model.addAttribute("basicSettingForm" ,basicSettingForm);
		model.addAttribute("haFlag", haFlag);
		model.addAttribute("drsFlag", drsFlag);
		model.addAttribute("asyncDrFlag", asyncDrFlag);
		model.addAttribute("nutanixFilesFlag", nutanixFilesFlag);
		model.addAttribute("scriptListFlag", scriptListFlag);
		model.addAttribute("scriptList", scriptList);
		model.addAttribute("haInactiveFlag", haInactiveFlag);
		model.addAttribute("drsInactiveFlag", drsInactiveFlag);
		
		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);
		
		//
		// 付帯データを登録
		//
		setModelCommonInfo(model);
		
		systemLogger.debug(methodName, "end");
		return "basicsetting_priority_startup";
	}

}
