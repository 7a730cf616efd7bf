/*
 * Reads and decrypts a configured password and runs external commands, reporting the outcome
 * through flag fields. Each method builds a fresh ShellUtilService, sets either errPassGet,
 * errPassDecrypt and password or errShell and errJava on it, and returns that instance. Callers
 * must therefore check the returned object, because these methods never change the bean's own
 * fields.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.springframework.stereotype.Service;

/**
 * シェル実行ユーティリティサービス
 */
@Service
public class ShellUtilService {
    /** パスワード取得エラー */
    public Boolean errPassGet = false;
    /** 復号エラー */
    public Boolean errPassDecrypt = false;
    /** パスワード */
    public String password = "";
    /** シェル実行エラー(リターンコード=0以外) */
    public Boolean errShell = false;
    /** Java実行エラー */
    public Boolean errJava = false;

    /** システムログ出力用 */
    public static final String LOG_START = "start";
    public static final String LOG_END = "end";
    private static SystemLogger systemLogger = SystemLogger.getInstance(ShellUtilService.class);

    /**
     * 暗号ユーティリティ実行パスワード取得
     *
     */
    public ShellUtilService getPassWord() {
        // The error flags and the decrypted password go on a new instance and that instance is
        // returned.
        ShellUtilService shellUtilService = new ShellUtilService();
        // The enclosing method of an anonymous class gives the current method's name for the start
        // and end debug logs.
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        // 開始ログ
        systemLogger.debug(methodName, LOG_START);
        // ResourceBundle生成
        ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");
        // パスワード取得
        String encryptPassWord = resourceBundle.getString("root.password");
        // An empty stored value sets errPassGet, but decryption still runs on it and may set
        // errPassDecrypt as well.
        if (encryptPassWord == null || encryptPassWord.isEmpty()) {
            shellUtilService.errPassGet = true;
        }

        // パスワード復号
        shellUtilService.password = CipherService.decrypt(encryptPassWord);
        // A null or empty decryption result sets errPassDecrypt; callers should check both flags
        // before using password.
        if (shellUtilService.password == null || shellUtilService.password.isEmpty()) {
            shellUtilService.errPassDecrypt = true;
        }
        // 終了ログ
        systemLogger.debug(methodName, LOG_END);
        return shellUtilService;

    }

    /**
     * シェル実行ラッパー
     * @param cmd 実行コマンドの配列
     *
     */
    public ShellUtilService shellExecution(String[] cmd) throws Exception {
        ShellUtilService shellUtilService = new ShellUtilService();
        // ret keeps this value unless waitFor returns; only a nonzero exit code sets errShell.
        int ret = 1;//初期値1:異常
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        // 開始ログ
        systemLogger.debug(methodName, LOG_START);
        // This null check guards only the argument logging.
        if (cmd != null) {
            for (int i = 0; i < cmd.length; i++) {
                systemLogger.debug(methodName, "cmd[" + i + "]" + cmd[i]);
            }
        }
        ProcessBuilder processBuilder = new ProcessBuilder(cmd);
        // 標準エラーを標準出力にまとめて読み捨てる
        processBuilder.redirectErrorStream(true);
        try {
            Process process = processBuilder.start();
            try {
                BufferedReader brstd = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Output is read to end-of-stream and discarded so the child cannot block on a
                // full pipe before waitFor; since stderr shares this pipe, both streams are
                // drained.
                while (brstd.readLine() != null) {
                }
                brstd.close();
                //コマンド結果を取得
                ret = process.waitFor();
                //ログ：コマンド結果
                systemLogger.debug("ret：" + ret);
                // Example: a command that exits with 2 sets errShell, while errJava stays false.
                if (ret != 0) {
                    //正常終了以外をチェック
                    shellUtilService.errShell = true;
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting sets errJava; errShell stays false because no exit
                // code was obtained.
                systemLogger.trace(e.getMessage());
                shellUtilService.errJava = true;

            }
        } catch (IOException e) {
            // An IOException from start, such as for a command that cannot be run, or from reading
            // output lands here and sets errJava.
            systemLogger.trace(e.getMessage());
            shellUtilService.errJava = true;
        }
        // 終了ログ
        systemLogger.debug(methodName, LOG_END);
        // The caller gets only the flags; neither the command output nor the exit code is
        // returned.
        return shellUtilService;
    }
}
