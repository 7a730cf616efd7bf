/*
 * Spring service that powers off the host by running sudo shutdown -p now through ShellUtilService
 * and turns its error flags into a result code: an empty string on success, BAE01003 on failure.
 */
package jp.co.ixdadex.oss.ups.va.service;

import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * OS停止クラス<br>
 */
@Service
public class OsStopService {

	// ログ出力文字列
	public static final String LOG_START = "start";
	public static final String LOG_END = "end";

	private static final SystemLogger systemLogger = SystemLogger.getInstance(OsStopService.class);

	@Autowired
	static MessageSource messageSource;


	public String OsStop() throws Exception {
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);

		String[] cmd;
		ShellUtilService shellUtilService = null;

		// OS停止シェル実行処理
		shellUtilService = new ShellUtilService();

		// シェル実行処理
		cmd = new String[] {
				"sudo",
				"shutdown",
				"-p",
				"now"
		};
		shellUtilService = shellUtilService.shellExecution(cmd);
		// A Java-side or a shell-side failure yields the same code, and the end log is written
		// only on success.
		if (shellUtilService.errJava == true) {
			return "BAE01003";
		}
		if (shellUtilService.errShell == true) {
			return "BAE01003";
		}

		systemLogger.debug(methodName, LOG_END);

		return "";
	}
}
