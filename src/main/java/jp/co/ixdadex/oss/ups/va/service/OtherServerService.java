/*
 * Spring service that checks whether another server answers ping by running the system ping
 * command with a timeout read from systemconfig and reading its exit status. The address is
 * checked first, then the process output is read to the end, and finally the exit code decides the
 * result. Bad input and process failures both become a VirtuAttendantException carrying a BA004
 * error code.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 他サーバーの状態確認ロジック
 *
 */
@Service
public class OtherServerService {
    /** メッセージソース */
    @Autowired
    private SimpleMessageSource messageSource;
    
    /** プロパティ */
    ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");
    
    /** システムロガー */
    private static SystemLogger systemLogger = SystemLogger.getInstance(OtherServerService.class);
    
    // ログ出力文字列
    public static final String LOG_START = "start";
    public static final String LOG_END = "end";
    
    /**
     * ping状態の確認
     * 
     * @param ipAddress IPアドレス
     * @return true:ping正常、false:ping異常
     * @throws VirtuAttendantException
     */
    public boolean isServerAlive(String ipAddress) throws VirtuAttendantException {
        // ping タイムアウト設定の読み取り
        final String timeout = this.resourceBundle.getString("ping.timeoutMilliSec");

        ProcessBuilder processBuilder = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        Process process = null;
        // Any non-zero value, this initial one included, means the server is reported as not
        // answering.
        int result = 1;
        
        // 処理開始ログ
        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        this.systemLogger.debug(methodName, LOG_START);
        
        // Null or empty addresses fail with BA004001 before any process starts; the timeout key
        // was already read above, so a missing ping.timeoutMilliSec throws
        // MissingResourceException even for an empty address.
        if (StringUtils.isEmpty(ipAddress)) {
        	final String errorCode = "BA004001";
        	this.systemLogger.error(errorCode,this.messageSource.getMessage(errorCode));
        	throw new VirtuAttendantException(this.messageSource.getMessage(errorCode), errorCode);
        }

        try {
        	// The timeout string is passed unchanged after -t, and the address is a separate
        	// argument, so no shell parses it.
        	processBuilder = new ProcessBuilder("ping", "-t", timeout, ipAddress);
            process = processBuilder.start();
            processBuilder.redirectErrorStream(true);
            // プロセス読み取り
            inputStreamReader = new InputStreamReader(process.getInputStream(), "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            // Output is read and discarded until end of stream, so the child process cannot stall
            // on a full output pipe before waitFor is reached.
            while (bufferedReader.readLine() != null) {
            }
            bufferedReader.close();
                     
            // プロセス完了待機
            result = process.waitFor();
        } catch (Exception e) { 
        	// 予期しない例外
            systemLogger.trace(e.getMessage());
            // A failure to start the process, read its output or wait for it, including an
            // interrupted wait, maps to BA004002; the original exception is only traced, not
            // attached.
            final String errorCode = "BA004002";
            this.systemLogger.error(errorCode, this.messageSource.getMessage(errorCode));
            throw new VirtuAttendantException(this.messageSource.getMessage(errorCode), errorCode);
        } finally {
            // リソースの解放
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    systemLogger.trace(e.getMessage());
                }
                bufferedReader = null;
            }
            // Each reader is closed in its own try, so an IOException from one close does not stop
            // the other; such errors are only traced.
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    systemLogger.trace(e.getMessage());
                }
                inputStreamReader = null;
            }
        }
        
        systemLogger.debug(methodName, LOG_END);
        
        // Exit code 0 means the target replied; any other code returns false instead of throwing.
        if (result == 0) {
            // ping成功
            return true;
        }

        // ping失敗
        return false;
    }
}
