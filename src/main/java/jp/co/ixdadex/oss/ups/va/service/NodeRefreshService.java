/*
 * Refreshes the stored node table by combining UPS network card readings, Prism or vCSA management
 * data, reachability checks and SSH logins. refresh is the only public entry point. It loads the
 * system and node rows through the CSV service and pulls the management-software lists that the
 * constitution code selects. It then rewrites each UPS, management and other row, runs either the
 * Nutanix or the VMware pass, and finally rechecks every ESXi row. Each pass inserts VMs and
 * physical servers not yet stored, keyed by machine ID, and then updates existing rows, gated on
 * the Prism or vCSA status that the management scan wrote into shared fields. The node loop must
 * therefore run before the pass.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.dto.VcsaSessionRestApiDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.util.NetworkUtils;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Nodeリフレッシュ処理サービスクラス
 *
 */
@Service
public class NodeRefreshService {

	/**
	 * メッセージ処理
	 */
	@Autowired
	private MessageSource _messageSource;

	/**
	 * メッセージ処理
	 */
	@Autowired
	private SimpleMessageSource messageSource;

	/**
	 * NIC情報サービス
	 */
	@Autowired
	private NwCardStatusService nwCardStatusService;

	/**
	 * Nutanix情報サービス
	 */
	@Autowired
	private NutanixService nutanixService;

	/**
	 * 外部サーバー接続チェック
	 */
	@Autowired
	private OtherServerService otherServerService;

	/**
	 * VMware情報サービス
	 */
	@Autowired
	private VmWareService vmWareService;

	/**
	 * SSH操作サービス
	 */
	@Autowired
	private SshService sshService;

	/** Node タイプコード */
	public enum TypeCode {
		/**
		 * Codes are compared with the string type code held on each node row. The first loop of
		 * refresh rewrites only UPS, MANAGEMENT and OTHER rows; VIRTUALMACHINE and PHYSICALSERVER
		 * rows are handled by the Nutanix or VMware pass.
		 */
		UPS("1"),
		VIRTUALMACHINE("2"),
		MANAGEMENT("3"),
		PHYSICALSERVER("4"),
		OTHER("5");
		/**
		 * Read directly as X.code within this class, as are the codes of the other three enums; no
		 * getter exists.
		 */
		private String code;
		private TypeCode(String code) {
			this.code = code;
		}
	}

	/** Node ステータスコード */
	public enum StatusCode {
		/**
		 * Status strings written to node rows. New VMs are stored as WARNING, and UNKNOWN marks
		 * rows that the current pass could not match or judge.
		 */
		NORMAL("1"),
		UNKNOWN("2"),
		WARNING("3"),
		ABNORMAL("4");
		private String code;
		private StatusCode(String code) {
			this.code = code;
		}
	}

	/** Node ソフトウェアタイプコード */
	public enum SoftTypeCode {
		/**
		 * Marks which management software a MANAGEMENT row stands for. PRISM and AHV rows are fed
		 * from the Prism list, and VCSA and ESXI rows from the vCSA list.
		 */
		PRISM("1"),
		VCSA("3"),
		ESXI("4"),
		AHV("5");
		private String code;
		private SoftTypeCode(String code) {
			this.code = code;
		}
	}

	/** システム構成コード */
	public enum ConstitutionCode {
		/**
		 * Selects which management lists refresh fetches and which pass runs. Code 1 uses Prism
		 * only with the Nutanix pass, 2 uses both Prism and vCSA with the VMware pass, and 3 uses
		 * vCSA only with the VMware pass. Any other value ends refresh with an error.
		 */
		NUTANIXAOS_AHV("1"),
		NUTANIXAOS_ESXI("2"),
		VMWARE_ESXI("3");
		private String code;
		private ConstitutionCode(String code) {
			this.code = code;
		}
	}

	/** CSV共通 */
	private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();

	/**
	 * Nodeリフレッシュ異常
	 */
	public static final String ERROR_PROC = "200308";

	/**
	 * 対応しないシステム構成
	 */
	public static final String ERROR_SYSTEM = "200309";

	/**
	 * ログ(start用)
	 */
	public static final String LOG_START = "start";

	/**
	 * ログ(end用)
	 */
	public static final String LOG_END = "end";

	/**
	 * Holds UNKNOWN until a Prism management node is seen in refresh; reset at the start of each
	 * refresh, set in setNodeInfoFromPrismMngInfo and read by nutanixProcess and updateFromNutanix.
	 * Because this is a field of a Spring singleton, refresh is synchronized so that concurrent
	 * callers do not share one run's value.
	 */
	private String prismStatusCode = StatusCode.UNKNOWN.code;

	/**
	 * Same lifecycle as prismStatusCode but for vCSA: starts UNKNOWN, is written while MANAGEMENT
	 * nodes are scanned, and gates the VMware insert and update passes. It is reset at the start
	 * of refresh, so a NORMAL from an earlier run does not survive a run with no VCSA node listed.
	 */
	private String vcsaStatusCode = StatusCode.UNKNOWN.code;

	/** vCSAのIPアドレス */
	private String vcsaIpAddress;

	/** 制御順設定有無(未設定) */
	public static final String PRIORITY_SET_FLAG_NOTSET = "0";

	/**
	 * Shared by all methods; each one logs debug start and end markers under its own method name.
	 */
	private static SystemLogger systemLogger = SystemLogger.getInstance(NodeRefreshService.class);

	/**
	 * リフレッシュ
	 *
	 * @throws VirtuAttendantException
	 */
	public synchronized void refresh(VcsaSessionRestApiDto vcsaSessionRestApiDto) throws VirtuAttendantException {
		// Management lists stay null for software not fetched under the current constitution. The
		// setter helpers treat null like an empty list, so under constitution 3, for example, any
		// PRISM row is marked ABNORMAL and the Prism gate becomes ABNORMAL.
		SystemInfoEntity systemInfoEntity = null;
		List<NodeInfoEntity> nodeInfoEntityList = null;
		List<NodeInfoEntity> nwNodeInfoEntityList = null;
		List<NodeInfoEntity> prismMngNodeInfoEntityList = null;
		List<NodeInfoEntity> vcsaMngNodeInfoEntityList= null;
		String errorMessage = "";
		// The anonymous subclass exists only so that its enclosing method can be read, which
		// yields the name used in the debug log lines.
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName,LOG_START);
		// Must precede the node loop, because that loop is the only place these three fields are
		// written during a run.
		prismStatusCode = StatusCode.UNKNOWN.code;
		vcsaStatusCode = StatusCode.UNKNOWN.code;
		vcsaIpAddress = null;

		// Every exception inside this block is caught below and rethrown with code ERROR_PROC,
		// including the VirtuAttendantException thrown for an unsupported constitution. Callers
		// therefore see ERROR_PROC for any failure here.
		try {
			// システム情報取得
			systemInfoEntity = csvUtilService.getSystemInfo();

			// ノード情報取得
			nodeInfoEntityList = csvUtilService.getNodeInfo();

			// NIC情報取得
			nwNodeInfoEntityList = nwCardStatusService.getNwCardStatus();

			// Management lists are fetched once before the node loop, so every MANAGEMENT row is
			// compared with the same snapshot. A service call that throws aborts the whole refresh
			// through the catch below.
			if(ConstitutionCode.NUTANIXAOS_AHV.code.equals(systemInfoEntity.getConstitutionCode())) {
				//  構成1 Nutanix/AOS(AHV)
				//  Prism情報取得
				prismMngNodeInfoEntityList = nutanixService.getManageSoftInfo().getNodeInfoEntityList();
			} else if(ConstitutionCode.NUTANIXAOS_ESXI.code.equals(systemInfoEntity.getConstitutionCode())) {
				//  構成2 Nutanix/AOS(ESXi)
				//  Prism情報取得
				prismMngNodeInfoEntityList = nutanixService.getManageSoftInfo().getNodeInfoEntityList();
				//  vCSA情報取得
				vcsaMngNodeInfoEntityList = vmWareService.getManageSoftInfo(vcsaSessionRestApiDto).getNodeInfoEntityList();
			} else if(ConstitutionCode.VMWARE_ESXI.code.equals(systemInfoEntity.getConstitutionCode())) {
				//  構成3 VMware/ESXi
				//  vCSA情報取得
				vcsaMngNodeInfoEntityList = vmWareService.getManageSoftInfo(vcsaSessionRestApiDto).getNodeInfoEntityList();
			} else {
				//  対象外の場合異常
				errorMessage = _messageSource.getMessage("200309", new String[] {}, Locale.getDefault());
				systemLogger.error(ERROR_SYSTEM, errorMessage);
				throw new VirtuAttendantException(errorMessage, ERROR_SYSTEM);
			}

			//ノードリスト取得
			for(NodeInfoEntity nodeInfoEntity : nodeInfoEntityList) {
				// Each handled row is written back with updateNodeInfo after its branch, even when
				// nothing matched or its soft type fits neither management case. Rows of any other
				// type skip the write through continue.
				if(TypeCode.UPS.code.equals(nodeInfoEntity.getTypeCode())) {
					//UPSの場合
					setNodeInfoFromNwCardInfo(nwNodeInfoEntityList, nodeInfoEntity);
				} else if(TypeCode.MANAGEMENT.code.equals(nodeInfoEntity.getTypeCode())) {
					//管理ソフトの場合
					if(SoftTypeCode.PRISM.code.equals(nodeInfoEntity.getSoftTypeCode())
							|| SoftTypeCode.AHV.code.equals(nodeInfoEntity.getSoftTypeCode())) {
						// Runs for the PRISM row and for any AHV rows, but only PRISM rows write
						// prismStatusCode. Every PRISM row derives the same value from the shared
						// list, so their number and order do not change the gate.
						setNodeInfoFromPrismMngInfo(prismMngNodeInfoEntityList, nodeInfoEntity);
					} else if(SoftTypeCode.VCSA.code.equals(nodeInfoEntity.getSoftTypeCode())
							|| SoftTypeCode.ESXI.code.equals(nodeInfoEntity.getSoftTypeCode())){
						// A VCSA row also stores its resolved address in vcsaIpAddress here.
						// insertNodeInfoFromVm later uses that address to give the vCSA VM its
						// special stop order, so the VMware pass depends on this loop having run
						// first.
						setNodeInfoFromVcsaMngInfo(vcsaMngNodeInfoEntityList, nodeInfoEntity);
					}
				} else if(TypeCode.OTHER.code.equals(nodeInfoEntity.getTypeCode())) {
					//その他の場合
					//通信できるか確認し確認結果にわかてstatusを更新
					if(otherServerService.isServerAlive(nodeInfoEntity.getIpAddress())) {
						// OTHER rows get only a reachability verdict: NORMAL when isServerAlive
						// returns true for the stored IP, otherwise ABNORMAL. There is no UNKNOWN
						// outcome for them.
						nodeInfoEntity.setStatusCode(StatusCode.NORMAL.code);
					} else {
						nodeInfoEntity.setStatusCode(StatusCode.ABNORMAL.code);
					}
				} else {
					//上記以外は更新しない
					continue;
				}
				//ノード情報更新
				csvUtilService.updateNodeInfo(nodeInfoEntity);
			}

			if(ConstitutionCode.NUTANIXAOS_AHV.code.equals(systemInfoEntity.getConstitutionCode())) {
				//  構成1 Nutanix/AOS(AHV)
				nutanixProcess();
			} else if(ConstitutionCode.NUTANIXAOS_ESXI.code.equals(systemInfoEntity.getConstitutionCode())
					|| ConstitutionCode.VMWARE_ESXI.code.equals(systemInfoEntity.getConstitutionCode())) {
				//  構成2 Nutanix/AOS(ESXi)
				//  構成3 VMware/ESXi
				vMwareProcess(vcsaSessionRestApiDto);
			} else {
				//  対象外の場合異常
				errorMessage = _messageSource.getMessage("200309", new String[] {}, Locale.getDefault());
				systemLogger.error(ERROR_SYSTEM, errorMessage);
				throw new VirtuAttendantException(errorMessage, ERROR_SYSTEM);
			}

			//ESXiのステータスの更新
			updateEsxiStatus();

		} catch(Exception e) {
			//例外異常の場合
			errorMessage = messageSource.getMessage(ERROR_PROC);
			// The cause is logged with its stack trace, but only the message and ERROR_PROC travel
			// in the new exception.
			systemLogger.error(ERROR_PROC, errorMessage, e);
			throw new VirtuAttendantException(errorMessage, ERROR_PROC);
		}
		// Reached only on success, so a failed run logs no end marker.
		systemLogger.debug(methodName,LOG_END);
	}

	/** ************************
	 * 構成1 Nutanix/AOS(AHV)
	 * *********************** */
	/**
	 * Nutanix処理
	 * @throws Exception
	 */
	private void nutanixProcess() throws Exception {
		// The VM and physical lists stay empty unless Prism is NORMAL. With empty lists,
		// updateFromNutanix finds no matches and marks every stored VM and physical row UNKNOWN.
		List<NodeInfoEntity> nodeInfoEntityList = new ArrayList<>();
		// The node table is read twice. The first snapshot is the comparison set for inserts, and
		// the second includes the rows just inserted, so they are updated in the same run.
		List<NodeInfoEntity> newNodeInfoEntityList = new ArrayList<>();
		List<NodeInfoEntity> vmServerNodeInfoEntityList = new ArrayList<>();
		List<NodeInfoEntity> phServerNodeInfoEntityList = new ArrayList<>();
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName,LOG_START);

		//ノード情報取得
		nodeInfoEntityList = csvUtilService.getNodeInfo();

		//プリズムが稼動中の場合
		if(StatusCode.NORMAL.code.equals(prismStatusCode)) {
			//VM情報取得
			vmServerNodeInfoEntityList = nutanixService.getVmServerInfo().getNodeInfoEntityList();
			//物理サーバ情報取得
			phServerNodeInfoEntityList = nutanixService.getPhysicalServerInfo().getNodeInfoEntityList();
			//ノード情報追加
			insertFromNutanix(nodeInfoEntityList, vmServerNodeInfoEntityList, phServerNodeInfoEntityList);
		}

		//ノード情報取得
		newNodeInfoEntityList = csvUtilService.getNodeInfo();

		//ノード情報更新
		updateFromNutanix(newNodeInfoEntityList, vmServerNodeInfoEntityList, phServerNodeInfoEntityList);
		systemLogger.debug(methodName,LOG_END);
	}

	/** *************************************
	 * 構成2 Nutanix/AOS(ESXi)  +  3 VMware/ESXi
	 * ************************************* */
	/**
	 * vMware処理
	 * @throws Exception
	 */
	private void vMwareProcess(VcsaSessionRestApiDto vcsaSessionRestApiDto) throws Exception {
		// Same two-read pattern as nutanixProcess, but gated on vcsaStatusCode. Both fetches reuse
		// the caller's vCSA session object.
		List<NodeInfoEntity> nodeInfoEntityList = new ArrayList<>();
		List<NodeInfoEntity> newNodeInfoEntityList = new ArrayList<>();
		List<NodeInfoEntity> vmServerNodeInfoEntityList = new ArrayList<>();
		List<NodeInfoEntity> phServerNodeInfoEntityList = new ArrayList<>();
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName,LOG_START);

		//ノード情報取得
		nodeInfoEntityList = csvUtilService.getNodeInfo();

		//vCSAが稼動中の場合
		if(StatusCode.NORMAL.code.equals(vcsaStatusCode)) {
			//VM情報取得
			vmServerNodeInfoEntityList = vmWareService.getVmServerState(vcsaSessionRestApiDto).getNodeInfoEntityList();

			//物理サーバ情報取得
			phServerNodeInfoEntityList = vmWareService.getPhysicalServerInfo(vcsaSessionRestApiDto).getNodeInfoEntityList();
			//ノード情報追加
			insertFromVmware(nodeInfoEntityList, vmServerNodeInfoEntityList, phServerNodeInfoEntityList);
		}

		//ノード情報取得
		newNodeInfoEntityList = csvUtilService.getNodeInfo();

		//ノード情報更新
		updateFromVmware(newNodeInfoEntityList, vmServerNodeInfoEntityList, phServerNodeInfoEntityList);
		systemLogger.debug(methodName,LOG_END);
	}

	/**
	 * UPS情報セット
	 * @param nwNodeInfoEntityList
	 * @param nodeInfoEntity
	 */
	private void setNodeInfoFromNwCardInfo(List<NodeInfoEntity> nwNodeInfoEntityList, NodeInfoEntity nodeInfoEntity) {
		// Takes the first NIC reading whose IP equals the UPS row's stored IP, calling equals on
		// the row's value, so that IP must be non-null. Without a match the row keeps its old
		// status and host name.
		for(NodeInfoEntity nwNodeInfoEntity : nwNodeInfoEntityList) {
			if(nodeInfoEntity.getIpAddress().equals(nwNodeInfoEntity.getIpAddress())) {
				nodeInfoEntity.setStatusCode(nwNodeInfoEntity.getStatusCode());
				//ipaddressから取得したnic情報にhostnameがある場合のみhostnameを更新する
				if(!StringUtils.isEmpty(nwNodeInfoEntity.getHostName())) {
					// An empty host name from the card leaves the stored one in place, while the
					// status is always copied from the match.
					nodeInfoEntity.setHostName(nwNodeInfoEntity.getHostName());
				}
				break;
			}
		}

	}

	/**
	 * Prism管理ソフト情報セット
	 * @param mngNodeInfoEntityList
	 * @param nodeInfoEntity
	 */
	private void setNodeInfoFromPrismMngInfo(List<NodeInfoEntity> mngNodeInfoEntityList, NodeInfoEntity nodeInfoEntity) {
		// A null or empty list means Prism gave no data. The PRISM row and the Prism gate become
		// ABNORMAL, while AHV rows become UNKNOWN rather than ABNORMAL.
		if(CollectionUtils.isEmpty(mngNodeInfoEntityList)) {
			//稼動しておらず取得できなかった場合
			if(SoftTypeCode.PRISM.code.equals(nodeInfoEntity.getSoftTypeCode())) {
				nodeInfoEntity.setStatusCode(StatusCode.ABNORMAL.code);
				prismStatusCode = StatusCode.ABNORMAL.code;
			} else if(SoftTypeCode.AHV.code.equals(nodeInfoEntity.getSoftTypeCode())) {
				nodeInfoEntity.setStatusCode(StatusCode.UNKNOWN.code);
			}
		} else {
			// The body runs at most once because of the break at its end, so only the first
			// management entry is read. Its status is copied first and, for AHV rows, then
			// replaced by the SSH result.
			for(NodeInfoEntity mngNodeInfoEntity : mngNodeInfoEntityList) {
				//稼動の場合
				nodeInfoEntity.setStatusCode(mngNodeInfoEntity.getStatusCode());
				if(SoftTypeCode.PRISM.code.equals(nodeInfoEntity.getSoftTypeCode())) {
					prismStatusCode = mngNodeInfoEntity.getStatusCode();
				} else if(SoftTypeCode.AHV.code.equals(nodeInfoEntity.getSoftTypeCode())) {
					// All four connection fields must be non-empty before an SSH attempt. User ID
					// and password are stored encrypted and decrypted per call, and a non-numeric
					// port makes parseInt throw, which ends refresh with ERROR_PROC. Example: port
					// "22" with a successful login gives NORMAL; a failed login gives UNKNOWN.
					if(!StringUtils.isEmpty(nodeInfoEntity.getIpAddress())
							&& !StringUtils.isEmpty(nodeInfoEntity.getUserId())
							&& !StringUtils.isEmpty(nodeInfoEntity.getPassword())
							&& !StringUtils.isEmpty(nodeInfoEntity.getSshPort())) {
						//既存のAHV情報をNodeテーブルから取得し接続の確認
						if(sshService.isConnect(nodeInfoEntity.getIpAddress()
								, CipherService.decrypt(nodeInfoEntity.getUserId())
								, CipherService.decrypt(nodeInfoEntity.getPassword())
								, Integer.parseInt(nodeInfoEntity.getSshPort()))) {
							nodeInfoEntity.setStatusCode(StatusCode.NORMAL.code);
						} else {
							nodeInfoEntity.setStatusCode(StatusCode.UNKNOWN.code);
						}
					} else {
						//接続情報がない場合
						nodeInfoEntity.setStatusCode(StatusCode.UNKNOWN.code);
					}
				}
				break;
			}
		}
	}

	/**
	 * vCSA管理ソフト 管理ソフト情報セット
	 * @param mngNodeInfoEntityList
	 * @param nodeInfoEntity
	 */
	private void setNodeInfoFromVcsaMngInfo(List<NodeInfoEntity> mngNodeInfoEntityList, NodeInfoEntity nodeInfoEntity) {
		// The VCSA row's address field is resolved through getIpAddressByHostName before the
		// status check. vcsaIpAddress is therefore set even when the vCSA list is empty, and later
		// comparisons use the resolved form.
		if(SoftTypeCode.VCSA.code.equals(nodeInfoEntity.getSoftTypeCode())) {
			//VCSAの場合IPアドレスの待避
			vcsaIpAddress = NetworkUtils.getIpAddressByHostName(nodeInfoEntity.getIpAddress());
		}
		// Unlike the Prism path, an empty list marks ESXI rows ABNORMAL, not UNKNOWN.
		if(CollectionUtils.isEmpty(mngNodeInfoEntityList)) {
			//稼動しておらず取得できなかった場合
			if(SoftTypeCode.VCSA.code.equals(nodeInfoEntity.getSoftTypeCode())) {
				nodeInfoEntity.setStatusCode(StatusCode.ABNORMAL.code);
				vcsaStatusCode = StatusCode.ABNORMAL.code;
			} else if(SoftTypeCode.ESXI.code.equals(nodeInfoEntity.getSoftTypeCode())) {
				nodeInfoEntity.setStatusCode(StatusCode.ABNORMAL.code);
			}
		} else {
			for(NodeInfoEntity mngNodeInfoEntity : mngNodeInfoEntityList) {
				//稼動の場合
				nodeInfoEntity.setStatusCode(mngNodeInfoEntity.getStatusCode());
				// As with Prism, only the first entry's status is used, and for ESXI rows it is
				// overridden by the SSH check. A failed login or missing credentials also give
				// ABNORMAL here.
				if(SoftTypeCode.VCSA.code.equals(nodeInfoEntity.getSoftTypeCode())) {
					vcsaStatusCode = mngNodeInfoEntity.getStatusCode();
				} else if(SoftTypeCode.ESXI.code.equals(nodeInfoEntity.getSoftTypeCode())) {
					//ESXIの場合
					if(!StringUtils.isEmpty(nodeInfoEntity.getIpAddress())
							&& !StringUtils.isEmpty(nodeInfoEntity.getUserId())
							&& !StringUtils.isEmpty(nodeInfoEntity.getPassword())
							&& !StringUtils.isEmpty(nodeInfoEntity.getSshPort())) {
						//既存のESXI情報をNodeテーブルから取得し接続の確認
						if(sshService.isConnect(nodeInfoEntity.getIpAddress()
								, CipherService.decrypt(nodeInfoEntity.getUserId())
								, CipherService.decrypt(nodeInfoEntity.getPassword())
								, Integer.parseInt(nodeInfoEntity.getSshPort()))) {
							nodeInfoEntity.setStatusCode(StatusCode.NORMAL.code);
						} else {
							nodeInfoEntity.setStatusCode(StatusCode.ABNORMAL.code);
						}
					} else {
						//接続情報がない場合
						nodeInfoEntity.setStatusCode(StatusCode.ABNORMAL.code);
					}
				}
				break;
			}
		}
	}

	/** ******************
	 * ノード情報追加
	 * ******************* */
	/**
	 * ノード情報追加 for nutanix
	 * @param nodeInfoEntityList
	 * @param vmServerNodeInfoEntityList
	 * @param phServerNodeInfoEntityList
	 * @throws Exception
	 */
	private void insertFromNutanix (List<NodeInfoEntity> nodeInfoEntityList, List<NodeInfoEntity> vmServerNodeInfoEntityList, List<NodeInfoEntity> phServerNodeInfoEntityList) throws Exception {
		// A fetched VM or server counts as known when any stored row has the same machine ID. The
		// stored list is not extended during the loops, so two fetched entries sharing one new
		// machine ID would both be inserted.
		boolean machineIdFlag = false;
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName,LOG_START);

		//vm情報取得後よりコンフィグ情報のMachineIdにないか判断
		for(NodeInfoEntity vmNodeInfoEntity : vmServerNodeInfoEntityList) {
			machineIdFlag = false;
			for(NodeInfoEntity nodeInfoEntity : nodeInfoEntityList) {
				if(nodeInfoEntity.getMachineId().equals(vmNodeInfoEntity.getMachineId())) {
					machineIdFlag = true;
					break;
				}
			}
			//MachineIdにないVM情報の場合
			if(!machineIdFlag) {
				//ノード、優先順位テーブル更新
				insertNodeInfoFromVm(vmNodeInfoEntity);
			}
		}
		//ph情報取得後よりコンフィグ情報のmachiineIdにないか判断
		for(NodeInfoEntity phNodeInfoEntity : phServerNodeInfoEntityList) {
			machineIdFlag = false;
			for(NodeInfoEntity nodeInfoEntity : nodeInfoEntityList) {
				if(nodeInfoEntity.getMachineId().equals(phNodeInfoEntity.getMachineId())) {
					machineIdFlag = true;
					break;
				}
			}
			//MachineIdにない物理サーバ情報の場合
			if(!machineIdFlag) {
				//ノードテーブル更新
				insertNodeInfoFromPhysical(phNodeInfoEntity);
			}
		}
		systemLogger.debug(methodName,LOG_END);
	}

	/**
	 * ノード情報追加 for vmware
	 * @param nodeInfoEntityList
	 * @param vmServerNodeInfoEntityList
	 * @param phServerNodeInfoEntityList
	 * @throws Exception
	 */
	private void insertFromVmware (List<NodeInfoEntity> nodeInfoEntityList, List<NodeInfoEntity> vmServerNodeInfoEntityList, List<NodeInfoEntity> phServerNodeInfoEntityList) throws Exception {
		// Same matching as insertFromNutanix. Only the physical insert differs: it adds an ESXI
		// management row instead of an AHV one.
		boolean machineIdFlag = false;
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName,LOG_START);

		//vm情報取得後よりコンフィグ情報のMachineIdにないか判断
		for(NodeInfoEntity vmNodeInfoEntity : vmServerNodeInfoEntityList) {
			machineIdFlag = false;
			for(NodeInfoEntity nodeInfoEntity : nodeInfoEntityList) {
				if(nodeInfoEntity.getMachineId().equals(vmNodeInfoEntity.getMachineId())) {
					machineIdFlag = true;
					break;
				}
			}
			//MachineIdにないVM情報の場合
			if(!machineIdFlag) {
				//ノード、優先順位テーブル更新
				insertNodeInfoFromVm(vmNodeInfoEntity);
			}
		}
		//ph情報取得後よりコンフィグ情報のmachiineIdにないか判断
		for(NodeInfoEntity phNodeInfoEntity : phServerNodeInfoEntityList) {
			machineIdFlag = false;
			for(NodeInfoEntity nodeInfoEntity : nodeInfoEntityList) {
				if(nodeInfoEntity.getMachineId().equals(phNodeInfoEntity.getMachineId())) {
					machineIdFlag = true;
					break;
				}
			}
			//MachineIdにない物理サーバ情報の場合
			if(!machineIdFlag) {
				//ノードテーブル更新
				insertNodeInfoFromPhysicalEsxi(phNodeInfoEntity);
			}
		}
		systemLogger.debug(methodName,LOG_END);
	}

	/**
	 * ノード、優先順位テーブル更新 by vm情報
	 * @param vmNodeInfoEntity
	 * @throws Exception
	 */
	private void insertNodeInfoFromVm(NodeInfoEntity vmNodeInfoEntity) throws Exception {
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName,LOG_START);
		// VMs not reporting NORMAL are never inserted, so such a VM gets a row only on a later
		// refresh where it reports NORMAL.
		String status = null;
		//ステータス正常のVMの場合のみ
		if(StatusCode.NORMAL.code.equals(vmNodeInfoEntity.getStatusCode())) {
			//ステータスを一時避難
			status = vmNodeInfoEntity.getStatusCode();
			vmNodeInfoEntity.setTypeCode(TypeCode.VIRTUALMACHINE.code);
			// The fetched entity is modified in place and also sits in the VM list later passed to
			// the update pass, so its status is restored to NORMAL after the insert. Without that,
			// the update pass would treat the VM as not NORMAL and skip copying its IP.
			vmNodeInfoEntity.setStatusCode(StatusCode.WARNING.code);
			//ipaddressがあり、vcsaのものと一致する場合を条件とする
			if(!StringUtils.isEmpty(vmNodeInfoEntity.getIpAddress())
					&& vmNodeInfoEntity.getIpAddress().equals(vcsaIpAddress)) {
//				vcsaの場合最後に制御するので設定無し
				vmNodeInfoEntity.setStopPrioritysetFlag("1");
			} else {
				//新しいノード情報の場合全て制御順設定を未設定とする
				vmNodeInfoEntity.setStartPrioritysetFlag(PRIORITY_SET_FLAG_NOTSET);
				// A VM whose IP equals vcsaIpAddress gets only its stop flag set, to "1". Every
				// other new VM has both flags "0". Under constitution 1 vcsaIpAddress stays null,
				// so no VM takes the vCSA branch.
				vmNodeInfoEntity.setStopPrioritysetFlag(PRIORITY_SET_FLAG_NOTSET);
			}
			//ノード情報に追加
			csvUtilService.insertNodeInfo(vmNodeInfoEntity);
			//ステータスを元に戻す
			vmNodeInfoEntity.setStatusCode(status);
			//優先順情報追加
			PriorityInfoEntity priorityInfoEntity = new PriorityInfoEntity();
			// The priority row is keyed by VM type and machine ID, with stop timeout 10, stop time
			// 5 and stop result 1 for every new VM.
			priorityInfoEntity.setTypeCode(TypeCode.VIRTUALMACHINE.code);
			priorityInfoEntity.setMachineId(vmNodeInfoEntity.getMachineId());
			priorityInfoEntity.setStopTimeoutPeriod("10");
			priorityInfoEntity.setStopTime("5");
			priorityInfoEntity.setStopResult("1");
			//ipaddressがあり、vcsaのものと一致する場合を条件とする
			if(!StringUtils.isEmpty(vmNodeInfoEntity.getIpAddress())
					&& vmNodeInfoEntity.getIpAddress().equals(vcsaIpAddress)) {
//				vcsaの場合最後に制御するので値変更
				priorityInfoEntity.setStopOrder("1000");
			} else {
//				vcsa以外はデフォルト値
				priorityInfoEntity.setStopOrder("999");
				// Non-vCSA VMs get 999 for both start and stop order, with start time 2 and start
				// result 1. The vCSA VM gets no start values and stop order 1000 instead. Example:
				// a VM whose IP equals the resolved vCSA address gets stop order 1000, higher than
				// the 999 default.
				priorityInfoEntity.setStartOrder("999");
				priorityInfoEntity.setStartTime("2");
				priorityInfoEntity.setStartResult("1");
			}
			//優先順情報に追加
			csvUtilService.insertPriorityInfo(priorityInfoEntity);
		}
		systemLogger.debug(methodName,LOG_END);
	}

	/**
	 * ノードテーブル更新 by 物理情報
	 * @param phNodeInfoEntity
	 * @throws Exception
	 */
	private void insertNodeInfoFromPhysical(NodeInfoEntity phNodeInfoEntity) throws Exception {
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName,LOG_START);
		NodeInfoEntity nodeInfoEntity;
		// The fetched entity itself is typed and inserted. Then a MANAGEMENT row of soft type AHV
		// is added with the same host name, UNKNOWN status, and no IP or credentials. With empty
		// connection fields, later Prism scans keep that AHV row UNKNOWN.
		phNodeInfoEntity.setTypeCode(TypeCode.PHYSICALSERVER.code);
		csvUtilService.insertNodeInfo(phNodeInfoEntity);

		//物理サーバの管理ソフト情報追加
		nodeInfoEntity = new NodeInfoEntity();
		nodeInfoEntity.setTypeCode(TypeCode.MANAGEMENT.code);
		nodeInfoEntity.setStatusCode(StatusCode.UNKNOWN.code);
		nodeInfoEntity.setHostName(phNodeInfoEntity.getHostName());
		nodeInfoEntity.setSoftTypeCode(SoftTypeCode.AHV.code);
		csvUtilService.insertNodeInfo(nodeInfoEntity);
		systemLogger.debug(methodName,LOG_END);
	}

	/**
	 * ノードテーブル更新 by 物理情報(ESXi)
	 * @param phNodeInfoEntity
	 * @throws Exception
	 */
	private void insertNodeInfoFromPhysicalEsxi(NodeInfoEntity phNodeInfoEntity) throws Exception {
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName,LOG_START);
		NodeInfoEntity nodeInfoEntity;
		// Same as insertNodeInfoFromPhysical, but the companion row is ESXI. Because it has no IP
		// or credentials, updateEsxiStatus at the end of the same refresh writes it as ABNORMAL.
		phNodeInfoEntity.setTypeCode(TypeCode.PHYSICALSERVER.code);
		csvUtilService.insertNodeInfo(phNodeInfoEntity);

		//物理サーバの管理ソフト情報追加
		nodeInfoEntity = new NodeInfoEntity();
		nodeInfoEntity.setTypeCode(TypeCode.MANAGEMENT.code);
		nodeInfoEntity.setStatusCode(StatusCode.UNKNOWN.code);
		nodeInfoEntity.setHostName(phNodeInfoEntity.getHostName());
		nodeInfoEntity.setSoftTypeCode(SoftTypeCode.ESXI.code);
		csvUtilService.insertNodeInfo(nodeInfoEntity);
		systemLogger.debug(methodName,LOG_END);
	}

	/** ******************
	 * ノード情報更新
	 * ******************* */

	/**
	 * ノード情報更新 for nutanix
	 * @param nodeInfoEntityList
	 * @param vmServerNodeInfoEntityList
	 * @param phServerNodeInfoEntityList
	 * @throws Exception
	 */
	private void updateFromNutanix(List<NodeInfoEntity> nodeInfoEntityList, List<NodeInfoEntity> vmServerNodeInfoEntityList, List<NodeInfoEntity> phServerNodeInfoEntityList) throws Exception {
		boolean machineIdFlag = false;
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName,LOG_START);

		// Only VM, physical and management rows are examined, and MANAGEMENT rows are never
		// written here. A VM or physical row with no matching machine ID, or any such row when
		// Prism is not NORMAL, is written as UNKNOWN.
		for(NodeInfoEntity nodeInfoEntity : nodeInfoEntityList) {
			//VM、物理サーバ、管理ソフトのみ対象
			if(TypeCode.VIRTUALMACHINE.code.equals(nodeInfoEntity.getTypeCode())
					|| TypeCode.PHYSICALSERVER.code.equals(nodeInfoEntity.getTypeCode())
					|| TypeCode.MANAGEMENT.code.equals(nodeInfoEntity.getTypeCode())) {
				machineIdFlag = false;

				// When Prism is not NORMAL both fetched lists are already empty, so this test only
				// skips the searches.
				if(StatusCode.NORMAL.code.equals(prismStatusCode)) {
					//更新対象のMachineIdのVMが存在する場合
					if(TypeCode.VIRTUALMACHINE.code.equals(nodeInfoEntity.getTypeCode())) {
						for(NodeInfoEntity vmNodeInfoEntity : vmServerNodeInfoEntityList) {
							if(nodeInfoEntity.getMachineId().equals(vmNodeInfoEntity.getMachineId())) {
								//vm情報更新
								updateNodeInfoFromVmPrism(vmNodeInfoEntity, nodeInfoEntity);
								machineIdFlag = true;
								break;
							}
						}
					} else if(TypeCode.PHYSICALSERVER.code.equals(nodeInfoEntity.getTypeCode())) {
						//更新対象のMachineIdのphが存在する場合
						for(NodeInfoEntity phNodeInfoEntity : phServerNodeInfoEntityList) {

							if(nodeInfoEntity.getMachineId().equals(phNodeInfoEntity.getMachineId())) {
								//物理サーバ情報更新
								updateNodeInfoFromPhysicalPrism(phNodeInfoEntity, nodeInfoEntity);
								machineIdFlag = true;
								break;
							}
						}
					}
				}
				//更新対象のMachineIdがない場合ステータスは不明でDBアップデート
				if(!machineIdFlag && !TypeCode.MANAGEMENT.code.equals(nodeInfoEntity.getTypeCode())) {
					nodeInfoEntity.setStatusCode(StatusCode.UNKNOWN.code);
					csvUtilService.updateNodeInfo(nodeInfoEntity);
				}
			}
		}
		systemLogger.debug(methodName,LOG_END);
	}

	/**
	 * ノード情報更新 for vmware
	 * @param nodeInfoEntityList
	 * @param vmServerNodeInfoEntityList
	 * @param phServerNodeInfoEntityList
	 * @throws Exception
	 */
	private void updateFromVmware(List<NodeInfoEntity> nodeInfoEntityList, List<NodeInfoEntity> vmServerNodeInfoEntityList, List<NodeInfoEntity> phServerNodeInfoEntityList) throws Exception {
		boolean machineIdFlag = false;
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName,LOG_START);

		// Same as updateFromNutanix with vcsaStatusCode as the gate, plus a MANAGEMENT branch that
		// resets ESXI rows.
		for(NodeInfoEntity nodeInfoEntity : nodeInfoEntityList) {
			//VM、物理サーバ、管理ソフトのみ対象
			if(TypeCode.VIRTUALMACHINE.code.equals(nodeInfoEntity.getTypeCode())
					|| TypeCode.PHYSICALSERVER.code.equals(nodeInfoEntity.getTypeCode())
					|| TypeCode.MANAGEMENT.code.equals(nodeInfoEntity.getTypeCode())) {
				machineIdFlag = false;

				if(StatusCode.NORMAL.code.equals(vcsaStatusCode)) {
					//更新対象のMachineIdのVMが存在する場合
					if(TypeCode.VIRTUALMACHINE.code.equals(nodeInfoEntity.getTypeCode())) {
						for(NodeInfoEntity vmNodeInfoEntity : vmServerNodeInfoEntityList) {
							if(nodeInfoEntity.getMachineId().equals(vmNodeInfoEntity.getMachineId())) {
								//vm情報更新
								updateNodeInfoFromVmVcsa(vmNodeInfoEntity, nodeInfoEntity);
								machineIdFlag = true;
								break;
							}
						}
					} else if(TypeCode.PHYSICALSERVER.code.equals(nodeInfoEntity.getTypeCode())) {
						//更新対象のMachineIdのphが存在する場合
						for(NodeInfoEntity phNodeInfoEntity : phServerNodeInfoEntityList) {

							if(nodeInfoEntity.getMachineId().equals(phNodeInfoEntity.getMachineId())) {
								//物理サーバ情報更新
								updateNodeInfofromPhysicalVcsa(phNodeInfoEntity, nodeInfoEntity);
								machineIdFlag = true;
								break;
							}

						}
					} else if(TypeCode.MANAGEMENT.code.equals(nodeInfoEntity.getTypeCode())) {
						//更新対象のIPAddressのphが存在する場合
						for(NodeInfoEntity phNodeInfoEntity : phServerNodeInfoEntityList) {
							// A MANAGEMENT row is matched to a physical server by IP rather than
							// machine ID. A matching ESXI row is set UNKNOWN and written, and the
							// search stops. updateEsxiStatus runs after this pass and recomputes
							// every ESXI row, so this UNKNOWN is overwritten within the same
							// refresh.
							if(nodeInfoEntity.getIpAddress().equals(phNodeInfoEntity.getIpAddress())) {
								// Rows of other soft types with the same IP, such as a VCSA row,
								// are left as they are, and the scan goes on.
								if(nodeInfoEntity.getSoftTypeCode().equals(SoftTypeCode.ESXI.code)){
									//ESXiの場合ステータス更新
									nodeInfoEntity.setStatusCode(StatusCode.UNKNOWN.code);
									csvUtilService.updateNodeInfo(nodeInfoEntity);
									break;
								}
							}
						}
					}
				}
				//更新対象のMachineIdがない場合ステータスは不明でDBアップデート
				if(!machineIdFlag && !TypeCode.MANAGEMENT.code.equals(nodeInfoEntity.getTypeCode())) {
					nodeInfoEntity.setStatusCode(StatusCode.UNKNOWN.code);
					csvUtilService.updateNodeInfo(nodeInfoEntity);
				}
			}
		}
		systemLogger.debug(methodName,LOG_END);
	}

	/**
	 * ノード情報更新 by prism vm
	 * @param vmNodeInfoEntity nodeinfo(vm)
	 * @param nodeInfoEntity nodeinfo
	 * @throws Exception
	 */
	private void updateNodeInfoFromVmPrism(NodeInfoEntity vmNodeInfoEntity, NodeInfoEntity nodeInfoEntity) throws Exception {
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName,LOG_START);

		// WARNING is chosen when the VM reports NORMAL and either priority flag is "0"; otherwise
		// the VM's own status is copied. Example: a NORMAL VM with stop flag "1" and start flag
		// "0" gives WARNING, and an ABNORMAL VM with both flags "0" gives ABNORMAL.
		if(StatusCode.NORMAL.code.equals(vmNodeInfoEntity.getStatusCode()) && (PRIORITY_SET_FLAG_NOTSET.equals(nodeInfoEntity.getStopPrioritysetFlag()) || PRIORITY_SET_FLAG_NOTSET.equals(nodeInfoEntity.getStartPrioritysetFlag()))) {
			//ステータスが正常かつフラグがどっちが0の場合
			nodeInfoEntity.setStatusCode(StatusCode.WARNING.code);
		} else {
			nodeInfoEntity.setStatusCode(vmNodeInfoEntity.getStatusCode());
		}
		nodeInfoEntity.setHostName(vmNodeInfoEntity.getHostName());
		// The IP is taken only from a NORMAL report, so a VM in any other state keeps its stored
		// address.
		if(StatusCode.NORMAL.code.equals(vmNodeInfoEntity.getStatusCode())) {
			nodeInfoEntity.setIpAddress(vmNodeInfoEntity.getIpAddress());
		}

		// The fetched description fills only an empty stored one, so a description already in the
		// table is never overwritten.
		if(StringUtils.isEmpty(nodeInfoEntity.getDescription())) {
			nodeInfoEntity.setDescription(vmNodeInfoEntity.getDescription());
		}
		csvUtilService.updateNodeInfo(nodeInfoEntity);
		systemLogger.debug(methodName,LOG_END);
	}

	/**
	 * ノード情報更新 by vcsa vm
	 * @param vmNodeInfoEntity nodeinfo(vm)
	 * @param nodeInfoEntity nodeinfo
	 * @throws Exception
	 */
	private void updateNodeInfoFromVmVcsa(NodeInfoEntity vmNodeInfoEntity, NodeInfoEntity nodeInfoEntity) throws Exception {
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName,LOG_START);

		// Same status and IP rules as the Prism variant, but this one leaves the description
		// untouched.
		if(StatusCode.NORMAL.code.equals(vmNodeInfoEntity.getStatusCode()) && (PRIORITY_SET_FLAG_NOTSET.equals(nodeInfoEntity.getStopPrioritysetFlag()) || PRIORITY_SET_FLAG_NOTSET.equals(nodeInfoEntity.getStartPrioritysetFlag()))) {
			//ステータスが正常かつフラグがどっちが0の場合
			nodeInfoEntity.setStatusCode(StatusCode.WARNING.code);
		} else {
			nodeInfoEntity.setStatusCode(vmNodeInfoEntity.getStatusCode());
		}
		nodeInfoEntity.setHostName(vmNodeInfoEntity.getHostName());

		if(StatusCode.NORMAL.code.equals(vmNodeInfoEntity.getStatusCode())) {
			nodeInfoEntity.setIpAddress(vmNodeInfoEntity.getIpAddress());
		}

		nodeInfoEntity.setHostName(vmNodeInfoEntity.getHostName());
		csvUtilService.updateNodeInfo(nodeInfoEntity);
		systemLogger.debug(methodName,LOG_END);
	}

	/**
	 * ノード情報更新 by Prism物理サーバ
	 * @param phNodeInfoEntity nodeinfo(ph)
	 * @param nodeInfoEntity nodeinfo
	 * @throws Exception
	 */
	private void updateNodeInfoFromPhysicalPrism(NodeInfoEntity phNodeInfoEntity, NodeInfoEntity nodeInfoEntity) throws Exception {
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName,LOG_START);

		// Status, host name and IP are all copied unconditionally, while the vCSA variant below
		// keeps the stored IP.
		nodeInfoEntity.setStatusCode(phNodeInfoEntity.getStatusCode());
		nodeInfoEntity.setHostName(phNodeInfoEntity.getHostName());
		nodeInfoEntity.setIpAddress(phNodeInfoEntity.getIpAddress());
		csvUtilService.updateNodeInfo(nodeInfoEntity);
		systemLogger.debug(methodName,LOG_END);
	}

	/**
	 * ノード情報更新 by vsca物理サーバ
	 * @param phNodeInfoEntity nodeinfo(ph)
	 * @param nodeInfoEntity nodeinfo
	 * @throws Exception
	 */
	private void updateNodeInfofromPhysicalVcsa(NodeInfoEntity phNodeInfoEntity, NodeInfoEntity nodeInfoEntity) throws Exception {
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName,LOG_START);

		// Only status and host name are copied, so the stored IP is kept.
		nodeInfoEntity.setStatusCode(phNodeInfoEntity.getStatusCode());
		nodeInfoEntity.setHostName(phNodeInfoEntity.getHostName());
		csvUtilService.updateNodeInfo(nodeInfoEntity);
		systemLogger.debug(methodName,LOG_END);
	}

	/**
	 * ESXiのステータスの更新
	 * @throws Exception
	 */
	private void updateEsxiStatus() throws Exception {
		List<NodeInfoEntity> nodeInfoEntityList = null;
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName,LOG_START);

		// Runs after either pass under every constitution, so the SSH check here sets the final
		// status of each ESXI row in a run.
		nodeInfoEntityList = csvUtilService.getNodeInfoBySoftTypeCode(SoftTypeCode.ESXI.code);

		for(NodeInfoEntity nodeInfoEntity : nodeInfoEntityList) {
			// Missing connection data and a failed login both give ABNORMAL; a successful login
			// gives NORMAL. Each row is written whatever the outcome.
			if(!StringUtils.isEmpty(nodeInfoEntity.getIpAddress())
					&& !StringUtils.isEmpty(nodeInfoEntity.getUserId())
					&& !StringUtils.isEmpty(nodeInfoEntity.getPassword())
					&& !StringUtils.isEmpty(nodeInfoEntity.getSshPort())) {
				//既存のESXI情報接続の確認
				if(sshService.isConnect(nodeInfoEntity.getIpAddress()
						, CipherService.decrypt(nodeInfoEntity.getUserId())
						, CipherService.decrypt(nodeInfoEntity.getPassword())
						, Integer.parseInt(nodeInfoEntity.getSshPort()))) {
					nodeInfoEntity.setStatusCode(StatusCode.NORMAL.code);
				} else {
					nodeInfoEntity.setStatusCode(StatusCode.ABNORMAL.code);
				}
			} else {
				//接続情報がない場合
				nodeInfoEntity.setStatusCode(StatusCode.ABNORMAL.code);
			}
			csvUtilService.updateNodeInfo(nodeInfoEntity);
		}
		systemLogger.debug(methodName,LOG_END);
	}

	/**
	 * @return vcsaStatusCode
	 */
	public String getVcsaStatusCode() {
		// Returns the value from the latest refresh, or UNKNOWN before any run. It is still
		// UNKNOWN after a run whose node list had no VCSA row.
		return vcsaStatusCode;
	}

	/**
	 * @return prismStatusCode
	 */
	public String getPrismStatusCode() {
		// Likewise for Prism: the value stays UNKNOWN unless a PRISM row was scanned in the latest
		// refresh.
		return prismStatusCode;
	}


}
