package jp.co.ixdadex.oss.ups.va.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpSession;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.NodeInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.VcsaSessionRestApiDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingForm;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingManagementRow;
import jp.co.ixdadex.oss.ups.va.form.BasicSettingManagementServerRow;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import jp.co.ixdadex.oss.ups.va.service.NutanixService;
import jp.co.ixdadex.oss.ups.va.service.SshService;
import jp.co.ixdadex.oss.ups.va.service.VmWareService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/*
 * Request handlers for the management-server basic settings pages (Nutanix/ESXi and
 * VMware/ESXi): they check connections, collect server rows, and move between the
 * management and priority screens.
 */
@Controller
public class BasicSettingController extends BaseController {

	/** ユーザーセッション */
	@Autowired
	HttpSession session;
	
	@Autowired
	NutanixService nutanixService;
	
	@Autowired
	VmWareService vmWareService;
	
	@Autowired
	SshService sshService;
	
	/**
	 * 基本設定 管理対象 入力画面(nutanixesxi)
	 * @throws Exception 例外
	 */
	@PostMapping(value = "/basicsetting/management/nutanixesxi")
	public String basicSettingManagementNutanixEsxi(Model model, @ModelAttribute("message") String message,
		@ModelAttribute("errorMessage") String errorMessage, BasicSettingForm form, RedirectAttributes redirectAttributes) throws Exception {

		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// 画面情報
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		managementInfo = form.getManagementInfo();

		// 構成 2 : Nutanix
		managementInfo.setConstitution("2");
		
		// 管理対象情報をセッションに保存
		session.removeAttribute("basicSettingManagement");
		session.setAttribute("basicSettingManagement", managementInfo);
		
		// 入力情報の整合性チェック
		// 入力値でSSHログインができるか確認(Prism)
		boolean connectFlag = sshService.isConnect(managementInfo.getPrismIpAddress(), managementInfo.getPrismUserId(), managementInfo.getPrismPassword(), Integer.parseInt(managementInfo.getPrismSshPort()));
		if (!connectFlag) {
			errorMessage = _messageSource.getMessage("201001", new String[] {"Prism"}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		
		// 入力値で接続ができるか確認(Prism)
		NodeInfoEntity prismNodeInfo = new NodeInfoEntity();
		prismNodeInfo.setIpAddress(managementInfo.getPrismIpAddress());
		prismNodeInfo.setHttpPort(managementInfo.getPrismHttpsPort());
		prismNodeInfo.setUserId(managementInfo.getPrismUserId());
		prismNodeInfo.setPassword(managementInfo.getPrismPassword());
		NodeInfoDto prismNodeInfoDto = new NodeInfoDto();
		try {
			prismNodeInfoDto = nutanixService.getManageSoftInfo(prismNodeInfo);
		} catch (Exception e) {
			errorMessage = _messageSource.getMessage("201001", new String[] {"Prism"}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		if (!"2".equals(prismNodeInfoDto.getHttpStatus().substring(0, 1))) {
			errorMessage = _messageSource.getMessage("201001", new String[] {"Prism"}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		
		// 入力値でSSHログインができるか確認(CVM)
		boolean cvmConnectFlag = sshService.isConnect(managementInfo.getCvmIpAddress(), managementInfo.getCvmUserId(), managementInfo.getCvmPassword(), Integer.parseInt(managementInfo.getCvmSshPort()));
		if (!cvmConnectFlag) {
			errorMessage = _messageSource.getMessage("201001", new String[] {"CVM"}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		
		// 入力値で接続ができるか確認(vCSA)
		NodeInfoEntity nodeInfo = new NodeInfoEntity();
		nodeInfo.setIpAddress(managementInfo.getVcsaIpAddress());
		nodeInfo.setHttpPort(managementInfo.getVcsaHttpsPort());
		nodeInfo.setUserId(managementInfo.getVcsaUserId());
		nodeInfo.setPassword(managementInfo.getVcsaPassword());
		NodeInfoDto nodeInfoDto = new NodeInfoDto();
		VcsaSessionRestApiDto vcsaSessionRestApiDto = vmWareService.getVcsaSession(nodeInfo);
		if(Objects.isNull(vcsaSessionRestApiDto)) {
			redirectAttributes.addFlashAttribute("errorMessage", messageSource.getMessage("VM001005"));
			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		try {
			nodeInfoDto = vmWareService.getManageSoftInfo(vcsaSessionRestApiDto, nodeInfo);
		} catch (Exception e) {
			errorMessage = _messageSource.getMessage("201001", new String[] {"vCSA"}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		// セッションの削除
		vmWareService.deleteVcsaSession(vcsaSessionRestApiDto, nodeInfo);
		if (!"2".equals(nodeInfoDto.getHttpStatus().substring(0, 1))) {
			errorMessage = _messageSource.getMessage("201001", new String[] {"vCSA"}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		
		// 取得したESXi(ソフト種別4、ステータス1)を設定
		List<BasicSettingManagementServerRow> managementServerList = new ArrayList<>();
		for (NodeInfoEntity nodeInfoEntity : nodeInfoDto.getNodeInfoEntityList()) {
			if( "4".equals(nodeInfoEntity.getSoftTypeCode()) && "1".equals(nodeInfoEntity.getStatusCode())) {
				BasicSettingManagementServerRow managementServerRow = new BasicSettingManagementServerRow();
				managementServerRow.setIpAddress(nodeInfoEntity.getIpAddress());
				managementServerRow.setSshPort("22");
				managementServerList.add(managementServerRow);
			}
		}
		if(managementServerList.size() == 0) {
			message = _messageSource.getMessage("201003", new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("message", message);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		
		// 管理対象CSVから種別3の情報を取得
		List<NodeInfoEntity> managementInfoList = new ArrayList<>();
		managementInfoList = csvUtilService.getNodeInfoByType("3");

		// 登録済みESXiの接続情報を反映
		List<NodeInfoEntity> esxiInfoList = new ArrayList<>();
		for (NodeInfoEntity managementInfoEntity: managementInfoList) {
			if ("4".equals(managementInfoEntity.getSoftTypeCode())) {
				esxiInfoList.add(managementInfoEntity);
			}
		}
		for (NodeInfoEntity esxiInfoEntity: esxiInfoList) {
			for (int i = 0; i < managementServerList.size(); i++) {
				BasicSettingManagementServerRow managementServerRow = managementServerList.get(i);
				if (esxiInfoEntity.getIpAddress().equals(managementServerRow.getIpAddress())) {
					managementServerRow.setSshPort(esxiInfoEntity.getSshPort());
					managementServerRow.setUserId(CipherService.decrypt(esxiInfoEntity.getUserId()));
					managementServerRow.setPassword(CipherService.decrypt(esxiInfoEntity.getPassword()));
					managementServerRow.setDescription(esxiInfoEntity.getDescription());
				}
			}
		}
		
		// 画面情報
		managementInfo.setManagementServerList(managementServerList);

		// 画面遷移
		BasicSettingForm basicSettingForm = new BasicSettingForm();
		basicSettingForm.setManagementInfo(managementInfo);
		model.addAttribute("basicSettingForm", basicSettingForm);
		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);
		setModelCommonInfo(model);

		systemLogger.debug(methodName, "end");
		return "basicsetting_management_nutanixesxi";
	}
	
	/**
	 * 基本設定 管理対象 戻る選択時の処理(nutanixesxi)
	 * @throws Exception 例外
	 */
	@GetMapping(value = "/basicsetting/management/nutanixesxi/return")
	public String basicSettingNutanixEsxiReturn(Model model, @ModelAttribute("message") String message,
		@ModelAttribute("errorMessage") String errorMessage ) throws Exception {

		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// セッション情報
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");
		
		BasicSettingForm basicSettingForm = new BasicSettingForm();
		basicSettingForm.setManagementInfo(managementInfo);
		model.addAttribute("basicSettingForm", basicSettingForm);
		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);
		setModelCommonInfo(model);

		systemLogger.debug(methodName, "end");
		return "basicsetting_management_nutanixesxi";
	}
	
	/**
	 * 基本設定 管理対象 ユーザID/パスワード入力後の処理(nutanixesxi)
	 * @throws Exception 例外
	 */
	@PostMapping(value = "/basicsetting/management/nutanixesxi/next")
	public String basicSettingManagementNutanixEsxiNext(Model model, BasicSettingForm form) throws Exception {

		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		String errorMessage = null;
		
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		managementInfo = form.getManagementInfo();

		// 入力値でSSHログインができるか確認(ESXi)
		int i = 1;
		for (BasicSettingManagementServerRow managementServerInfo : managementInfo.getManagementServerList()) {
			boolean connectFlag = sshService.isConnect(managementServerInfo.getIpAddress(), managementServerInfo.getUserId(), managementServerInfo.getPassword(), Integer.parseInt(managementServerInfo.getSshPort()));
			if (!connectFlag) {
				String targetName = new StringBuilder().append("ESXi ").append(String.valueOf(i)).toString();
				errorMessage = _messageSource.getMessage("201001", new String[] {targetName}, Locale.JAPAN);
				model.addAttribute("basicSettingForm", form);
				model.addAttribute("errorMessage", errorMessage);
				setModelCommonInfo(model);

				systemLogger.debug(methodName, "end");
				return "basicsetting_management_nutanixesxi";
			}
			i = i + 1;
		}

		// 管理対象情報をセッションに保存
		session.removeAttribute("basicSettingManagement");
		session.setAttribute("basicSettingManagement", managementInfo);
		
		systemLogger.debug(methodName, "end");
		return "redirect:/basicsetting/priority/shutdown";
	}

	/**
	 * 基本設定 管理対象 入力画面(vmwareesxi)
	 * @throws Exception 例外
	 */
	@PostMapping(value = "/basicsetting/management/vmwareesxi")
	public String basicSettingManagementVmwareEsxi(Model model, @ModelAttribute("message") String message,
		@ModelAttribute("errorMessage") String errorMessage, BasicSettingForm form, RedirectAttributes redirectAttributes ) throws Exception {

		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// 画面情報
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		managementInfo = form.getManagementInfo();

		// 構成 3 : vCenter Server
		managementInfo.setConstitution("3");
		
		// 管理対象情報をセッションに保存
		session.removeAttribute("basicSettingManagement");
		session.setAttribute("basicSettingManagement", managementInfo);

		// 入力値で接続ができるか確認(vCSA)
		NodeInfoEntity nodeInfo = new NodeInfoEntity();
		nodeInfo.setIpAddress(managementInfo.getVcsaIpAddress());
		nodeInfo.setHttpPort(managementInfo.getVcsaHttpsPort());
		nodeInfo.setUserId(managementInfo.getVcsaUserId());
		nodeInfo.setPassword(managementInfo.getVcsaPassword());
		VcsaSessionRestApiDto vcsaSessionRestApiDto = vmWareService.getVcsaSession(nodeInfo);
		if(Objects.isNull(vcsaSessionRestApiDto)) {
			redirectAttributes.addFlashAttribute("errorMessage", messageSource.getMessage("VM001005"));
			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		NodeInfoDto nodeInfoDto = new NodeInfoDto();
		try {
			nodeInfoDto = vmWareService.getManageSoftInfo(vcsaSessionRestApiDto, nodeInfo);
		} catch (Exception e) {
			errorMessage = _messageSource.getMessage("201001", new String[] {"vCSA"}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		if (!"2".equals(nodeInfoDto.getHttpStatus().substring(0, 1))) {
			errorMessage = _messageSource.getMessage("201001", new String[] {"vCSA"}, Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		
		// 取得したESXi(ソフト種別4、ステータス1)を設定
		List<BasicSettingManagementServerRow> managementServerList = new ArrayList<>();
		for (NodeInfoEntity nodeInfoEntity : nodeInfoDto.getNodeInfoEntityList()) {
			if( "4".equals(nodeInfoEntity.getSoftTypeCode()) && "1".equals(nodeInfoEntity.getStatusCode())) {
				BasicSettingManagementServerRow managementServerRow = new BasicSettingManagementServerRow();
				managementServerRow.setIpAddress(nodeInfoEntity.getIpAddress());
				managementServerRow.setSshPort("22");
				managementServerList.add(managementServerRow);
			}
		}
		if(managementServerList.size() == 0) {
			message = _messageSource.getMessage("201003", new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("message", message);

			systemLogger.debug(methodName, "end");
			return "redirect:/basicsetting/management";
		}
		
		// 管理対象CSVから種別3の情報を取得
		List<NodeInfoEntity> managementInfoList = new ArrayList<>();
		managementInfoList = csvUtilService.getNodeInfoByType("3");

		// 登録済みESXiの接続情報を反映
		List<NodeInfoEntity> esxiInfoList = new ArrayList<>();
		for (NodeInfoEntity managementInfoEntity: managementInfoList) {
			if ("4".equals(managementInfoEntity.getSoftTypeCode())) {
				esxiInfoList.add(managementInfoEntity);
			}
		}
		for (NodeInfoEntity esxiInfoEntity: esxiInfoList) {
			for (int i = 0; i < managementServerList.size(); i++) {
				BasicSettingManagementServerRow managementServerRow = managementServerList.get(i);
				if (esxiInfoEntity.getIpAddress().equals(managementServerRow.getIpAddress())) {
					managementServerRow.setSshPort(esxiInfoEntity.getSshPort());
					managementServerRow.setUserId(CipherService.decrypt(esxiInfoEntity.getUserId()));
					managementServerRow.setPassword(CipherService.decrypt(esxiInfoEntity.getPassword()));
					managementServerRow.setDescription(esxiInfoEntity.getDescription());
				}
			}
		}

		// セッションの削除
		vmWareService.deleteVcsaSession(vcsaSessionRestApiDto, nodeInfo);
		
		// 画面情報
		managementInfo.setManagementServerList(managementServerList);

		// 画面遷移
		BasicSettingForm basicSettingForm = new BasicSettingForm();
		basicSettingForm.setManagementInfo(managementInfo);
		model.addAttribute("basicSettingForm", basicSettingForm);
		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);
		setModelCommonInfo(model);

		systemLogger.debug(methodName, "end");
		return "basicsetting_management_vmwareesxi";
	}
	
	/**
	 * 基本設定 管理対象 戻る選択時の処理(vmwareesxi)
	 * @throws Exception 例外
	 */
	@GetMapping(value = "/basicsetting/management/vmwareesxi/return")
	public String basicSettingVmwareEsxiReturn(Model model, @ModelAttribute("message") String message,
		@ModelAttribute("errorMessage") String errorMessage ) throws Exception {

		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// セッション情報
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		managementInfo = (BasicSettingManagementRow) session.getAttribute("basicSettingManagement");
		
		BasicSettingForm basicSettingForm = new BasicSettingForm();
		basicSettingForm.setManagementInfo(managementInfo);
		model.addAttribute("basicSettingForm", basicSettingForm);
		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);
		setModelCommonInfo(model);

		systemLogger.debug(methodName, "end");
		return "basicsetting_management_vmwareesxi";
	}
	
	/**
	 * 基本設定 管理対象 ユーザID/パスワード入力後の処理(vmwareesxi)
	 * @throws Exception 例外
	 */
	@PostMapping(value = "/basicsetting/management/vmwareesxi/next")
	public String basicSettingManagementVmwareEsxiNext(Model model, BasicSettingForm form) throws Exception {

		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		String errorMessage = null;
		
		BasicSettingManagementRow managementInfo = new BasicSettingManagementRow();
		managementInfo = form.getManagementInfo();

		// 入力値でSSHログインができるか確認(ESXi)
		int i = 1;
		for (BasicSettingManagementServerRow managementServerInfo : managementInfo.getManagementServerList()) {
			boolean connectFlag = sshService.isConnect(managementServerInfo.getIpAddress(), managementServerInfo.getUserId(), managementServerInfo.getPassword(), Integer.parseInt(managementServerInfo.getSshPort()));
			if (!connectFlag) {
				String targetName = new StringBuilder().append("ESXi ").append(String.valueOf(i)).toString();
				errorMessage = _messageSource.getMessage("201001", new String[] {targetName}, Locale.JAPAN);
				model.addAttribute("basicSettingForm", form);
				model.addAttribute("errorMessage", errorMessage);
				setModelCommonInfo(model);

				systemLogger.debug(methodName, "end");
				return "basicsetting_management_vmwareesxi";
			}
			i = i + 1;
		}

		// 管理対象情報をセッションに保存
		session.removeAttribute("basicSettingManagement");
		session.setAttribute("basicSettingManagement", managementInfo);
		
		systemLogger.debug(methodName, "end");
		return "redirect:/basicsetting/priority/shutdown";
	}

	/**
	 * 基本設定 管理対象 戻る選択時の処理
	 * @throws Exception 例外
	 */
	@PostMapping(value = "/basicsetting/management/back")
	public String basicSettingManagementBack() throws Exception {

		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// セッション情報の削除
		session.removeAttribute("basicSettingManagement");
		
		systemLogger.debug(methodName, "end");
		return "redirect:/basicsetting/ups/return";
	}

}
