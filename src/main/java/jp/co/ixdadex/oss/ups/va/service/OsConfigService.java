/*
 * Applies IP/DHCP, NTP and DNS settings by running a shell script under sudo, then saves the new
 * values through CsvUtilService. Each public method reads shell.path and its own script-name key
 * from the systemconfig resource bundle and appends the script name directly to the path. It then
 * runs the script, copies its arguments into the shared SystemInfoEntity and writes it back. It
 * returns an empty string on success or a code string on failure. IP and DNS scripts run on a
 * ShellExecuteThread that is started and not joined, so values are saved without waiting for the
 * script; NTP runs synchronously and checks error flags before saving.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.thread.ShellExecuteThread;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * OS設定クラス<br>
 */
@Service
public class OsConfigService {
	
	// ログ出力文字列
	public static final String LOG_START = "start";
	public static final String LOG_END = "end";
	
	// システムコンフィグ情報
	private static final String SYSTEMCONFIG = "systemconfig";
	private static final String SHELL_PATH = "shell.path";
	
	private static SystemLogger systemLogger = SystemLogger.getInstance(OsConfigService.class);
	/**
	 * Single instance used by every method here; each call reads the current entity, changes only
	 * its own fields, and writes the whole entity back.
	 */
	private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();
	
	@Autowired
	private MessageSource messageSource;
	
	public String ipDhcpConfig(String ipAdress, String netmask, String gateway, String ipAutoFlg) throws Exception {
		// The anonymous subclass's enclosing method gives the current method name, used as the log
		// label.
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);
		
		String cmd[];
		String shellPath = null;
		String ipDhcpShellName = null;
		
		ResourceBundle resourceBundle = ResourceBundle.getBundle(SYSTEMCONFIG);
		// シェルパス取得
		shellPath = resourceBundle.getString(SHELL_PATH);
		// getString throws MissingResourceException for an absent key, which propagates to the
		// caller; only a present but empty value returns OS001001.
		if(shellPath == null || shellPath.isEmpty()){
			return "OS001001";
		}
		
		// シェル名取得
		ipDhcpShellName = resourceBundle.getString("ip.dhcp.shell.name");
		if(ipDhcpShellName == null || ipDhcpShellName.isEmpty()){
			return "OS001001";
		}
		
		// シェル実行処理
		cmd = new String[] {
				"sudo",
				"sh",
				shellPath + ipDhcpShellName,
				ipAdress,
				netmask,
				gateway,
				ipAutoFlg
		};
		
		// The thread is started and not joined, so a failing script cannot change the return
		// value; the values below are saved immediately.
		ShellExecuteThread shlexe = new ShellExecuteThread(cmd, 4);
		shlexe.start();
		
		SystemInfoEntity systemInfoEntity = csvUtilService.getSystemInfo();
		systemInfoEntity.setIpAutoFlag(ipAutoFlg);
		// The IP address argument is stored in the local host name field.
		systemInfoEntity.setLocalHostName(ipAdress);
		systemInfoEntity.setNetmask(netmask);
		systemInfoEntity.setGateway(gateway);
		try {
			csvUtilService.updateSystemInfo(systemInfoEntity);
		} catch (Exception e) {
			systemLogger.trace(e.getMessage());
			// Only a failed save maps to OS001005; an exception from getSystemInfo propagates out.
			return "OS001005";
		}
		
		systemLogger.debug(methodName, LOG_END);
		// An empty string signals success to the caller.
		return "";
	}
	
	public String ntpConfig(String ntpServer1, String ntpServer2) throws Exception {
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);
		
		String[] cmd;
		ShellUtilService shellUtilService = null;
		String shellPath = null;
		String ntpShellName = null;
		
		ResourceBundle resourceBundle = ResourceBundle.getBundle(SYSTEMCONFIG);
		// シェルパス取得
		shellPath = resourceBundle.getString(SHELL_PATH);
		if (shellPath == null || shellPath.isEmpty()) {
			return "OS003001";
		}
		
		// シェル名取得
		ntpShellName = resourceBundle.getString("ntp.shell.name");
		if (ntpShellName == null || ntpShellName.isEmpty()) {
			return "OS003001";
		}
		
		// シェル実行処理
		shellUtilService = new ShellUtilService();
		
		cmd = new String[] {
				"sudo",
				"sh",
				shellPath + ntpShellName,
				ntpServer1,
				ntpServer2
		};
		// The returned object carries the outcome flags read below.
		shellUtilService = shellUtilService.shellExecution(cmd);
		// errJava is tested first, so if both flags are set the result is OS003003.
		if(shellUtilService.errJava){
			
			return "OS003003";
		}
		if(shellUtilService.errShell){
			return "OS003004";
		}
		
		// Reached only when the script reported neither error, so NTP values are saved only after
		// a successful run.
		SystemInfoEntity systemInfoEntity = csvUtilService.getSystemInfo();
		systemInfoEntity.setNtp1(ntpServer1);
		systemInfoEntity.setNtp2(ntpServer2);
		try {
			csvUtilService.updateSystemInfo(systemInfoEntity);
		} catch (Exception e) {
			systemLogger.trace(e.getMessage());
			return "OS003005";
		}
		
		systemLogger.debug(methodName, LOG_END);
		return "";
	}
	
	public String dnsConfig(String dnsAutoFlg, String dnsServer1, String dnsServer2) throws Exception {
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);
		
		String[] cmd;
		String shellPath = null;
		String dnsShellName = null;
		
		ResourceBundle resourceBundle = ResourceBundle.getBundle(SYSTEMCONFIG);
		// シェルパス取得
		shellPath = resourceBundle.getString(SHELL_PATH);
		if (shellPath == null || shellPath.isEmpty()) {
			return "OS004001";
		}
		
		// シェル名取得
		dnsShellName = resourceBundle.getString("dns.shell.name");
		if (dnsShellName == null || dnsShellName.isEmpty()) {
			return "OS004001";
		}
		
		// シェル実行処理
		cmd = new String[] {
				"sudo",
				"sh",
				shellPath + dnsShellName,
				dnsServer1,
				dnsServer2,
				dnsAutoFlg
		};
		// The DNS flag is the first parameter but the script receives it last, after both servers;
		// as with the IP script, this thread is not awaited.
		ShellExecuteThread shlexe = new ShellExecuteThread(cmd, 5);
		shlexe.start();
		
		SystemInfoEntity systemInfoEntity = csvUtilService.getSystemInfo();
		systemInfoEntity.setDnsAutoFlag(dnsAutoFlg);
		systemInfoEntity.setDns1(dnsServer1);
		systemInfoEntity.setDns2(dnsServer2);
		try {
			csvUtilService.updateSystemInfo(systemInfoEntity);
		} catch (Exception e) {
			systemLogger.trace(e.getMessage());
			return "OS004005";
		}
		
		systemLogger.debug(methodName, LOG_END);
		return "";
	}
	
}
