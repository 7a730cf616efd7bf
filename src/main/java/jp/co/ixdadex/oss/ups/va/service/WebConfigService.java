/*
 * Turns a web connection setting into a privileged shell run. Each method reads the script folder
 * and a script name from the systemconfig bundle, builds a sudo sh command, and hands it to a
 * ShellExecuteThread with function code 2, the connection-setting label. The script runs in the
 * background, so the returned empty string means only that the run was started. A WExxxxxx code
 * means a setting was empty and nothing was started.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.thread.ShellExecuteThread;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service
public class WebConfigService {

  /**
   * Only this exact value turns redirect on; null, an empty string or any other value selects the
   * off script.
   */
  private static final String REDIRECT_FLG = "1";

  /**
   * Connection code that selects closing the HTTP port; every other code, including null, opens
   * it.
   */
  private static final String CONNECTION_SET_CODE_HTTPS = "3";

  /** ログ出力開始文字列 */
  public static final String LOG_START = "start";

  /** ログ出力終了文字列 */
  public static final String LOG_END = "end";

  /** システムログ */
  private static final SystemLogger systemLogger = SystemLogger
      .getInstance(WebConfigService.class);

  /** メッセージソース */
  @Autowired
  MessageSource messageSource;

  /**
   * HTTP/HTTPSリダイレクト設定を変更する.
   *
   * @param redirectFlg リダイレクト設定値（1：有効、それ以外：無効）
   * @throws Exception 例外
   */
  public String httpHttpsRedirect(String redirectFlg) throws Exception {

    // Takes the running method's name from an anonymous class so the start and end debug lines
    // carry it.
    String methodName = new Object() { }.getClass().getEnclosingMethod().getName();
    systemLogger.debug(methodName, LOG_START);

    ResourceBundle systemResourceBundle = ResourceBundle.getBundle("systemconfig");
    String shellPath = systemResourceBundle.getString("shell.path");
    // ResourceBundle.getString throws MissingResourceException for a missing key rather than
    // returning null, so these checks return the error code only for an empty value.
    if (shellPath == null || shellPath.isEmpty()) {
      return "WE001001";
    }

    // シェル名
    String apatchHttpdconfShellNameOn =
        systemResourceBundle.getString("apache.httpdconf.shell.name.on");
    if (apatchHttpdconfShellNameOn == null || apatchHttpdconfShellNameOn.isEmpty()) {
      return "WE001001";
    }
    String apatchHttpdconfShellNameOff =
        systemResourceBundle.getString("apache.httpdconf.shell.name.off");
    if (apatchHttpdconfShellNameOff == null || apatchHttpdconfShellNameOff.isEmpty()) {
      return "WE001001";
    }

    // コマンドリダイレクト有効
    String[] cmdRedirect = { "sudo", "sh", shellPath + apatchHttpdconfShellNameOn };
    // コマンドリダイレクト無効
    String[] cmdNonRedirect = { "sudo", "sh", shellPath + apatchHttpdconfShellNameOff };

    String[] cmd;
    // Both commands are built first and one is picked here. shellPath is joined to the script name
    // with no separator, so the setting must end with one: /opt/sh plus on.sh would give
    // /opt/shon.sh.
    if (REDIRECT_FLG.equals(redirectFlg)) {
      // Http/Httpsリダイレクト有効
      cmd = cmdRedirect;

    } else {
      // Http/Httpsリダイレクト無効
      cmd = cmdNonRedirect;
    }
    // start() returns at once; the script's outcome reaches only the event log written by the
    // thread.
    ShellExecuteThread shellExec = new ShellExecuteThread(cmd, 2);
    shellExec.start();

    systemLogger.debug(methodName, LOG_END);

    return "";

  }

  /**
   * ポートの開閉を行う.
   *
   * @param connectionSetCode 接続種別（3：HTTPポートを閉じる、それ以外：HTTPポートを開く）
   * @throws Exception 例外
   */
  public String portOpenClose(String connectionSetCode) throws Exception {

    String methodName = new Object() { }.getClass().getEnclosingMethod().getName();
    systemLogger.debug(methodName, LOG_START);

    // リソースバンドル取得
    ResourceBundle systemResourceBundle = ResourceBundle.getBundle("systemconfig");
    String shellPath = systemResourceBundle.getString("shell.path");
    if (shellPath == null || shellPath.isEmpty()) {
      return "WE002001";
    }

    // シェル名
    String httpPortShellNameClose = "";
    String httpPortShellNameOpen = "";
    // Only the key for the chosen direction is read, so a missing or empty name for the other
    // direction does not stop this call.
    if (CONNECTION_SET_CODE_HTTPS.equals(connectionSetCode)) {
      // HTTPポートクローズシェル
      httpPortShellNameClose = systemResourceBundle.getString("http.port.shell.name.close");
      if (httpPortShellNameClose == null || httpPortShellNameClose.isEmpty()) {
        return "WE002001";
      }
    } else {
      // HTTPポートオープンシェル
      httpPortShellNameOpen = systemResourceBundle.getString("http.port.shell.name.open");
      if (httpPortShellNameOpen == null || httpPortShellNameOpen.isEmpty()) {
        return "WE002001";
      }
    }

    // コマンドHTTPポートクローズ
    String[] cmdClose = { "sudo", "sh", shellPath + httpPortShellNameClose };
    // コマンドHTTPポートオープン
    String[] cmdOpen = { "sudo", "sh", shellPath + httpPortShellNameOpen };

    // HTTPポートクローズの場合
    String[] cmd;
    if (CONNECTION_SET_CODE_HTTPS.equals(connectionSetCode)) {
      // HTTPポートクローズ
      cmd = cmdClose;
    } else {
      // HTTPポートオープン
      cmd = cmdOpen;
    }

    ShellExecuteThread shellExec = new ShellExecuteThread(cmd, 2);
    shellExec.start();

    systemLogger.debug(methodName, LOG_END);

    return "";

  }

}
