/*
 * Runs one shell command on its own thread and records the outcome in the event log. The caller
 * passes the command array and a function code. run maps the code to a Japanese event label, waits
 * the delay set in systemconfig, runs the command through ShellUtilService, and writes a success
 * or error event naming that label. Nothing is returned to the caller.
 */
package jp.co.ixdadex.oss.ups.va.thread;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.log.EventLogger;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.service.ShellUtilService;

public class ShellExecuteThread extends Thread {

  /**
   * Both bundles are loaded when the thread object is created, so a missing bundle fails in the
   * caller's thread rather than in run.
   */
  ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");

  ResourceBundle messagesResourceBundle = ResourceBundle.getBundle("messages");

  /** システムログ */
  private static SystemLogger systemLogger = SystemLogger.getInstance(ShellExecuteThread.class);

  /** イベントログ */
  private static EventLogger eventLogger = EventLogger.getInstance(ShellExecuteThread.class);

  /** ログ出力開始文字列 */
  private static final String LOG_START = "start";

  /** ログ出力終了文字列 */
  private static final String LOG_END = "end";

  /**
   * Delay in milliseconds, read on every run; the value must parse as a long.
   */
  private static final String SHELL_EXECUTE_DELAY_TIME = "shell.execute.delay.timeMilliSec";

  private static final String EVENTLOG_PROCESS_UPDATE = "システム設定（アップデート）";

  private static final String EVENTLOG_PROCESS_CONNECTION = "システム設定（接続設定）";

  private static final String EVENTLOG_PROCESS_CERTIFICATE = "システム設定（電子証明書作成）";

  private static final String EVENTLOG_PROCESS_NETWORK_IPADDRESS = "システム設定（ネットワークアドレス設定/IPアドレス）";

  private static final String EVENTLOG_PROCESS_NETWORK_DNS = "システム設定（ネットワークアドレス設定/DNS））";

  /** 電子証明書ＪＡＶＡ異常 */
  private static final String CERTIFICATE_ABNORMAL_JAVA = "OS001003";

  /** 電子証明書シェル異常 */
  private static final String CERTIFICATE_ABNORMAL_SHELL = "OS001004";

  /** イベントログ正常終了メッセージ */
  private static final String EVENTLOG_LOGOUT_MESSAGE = "BA203011";

  /** イベントログエラーメッセージ */
  private static final String EVENTLOG_ERROR_MESSAGE = "BA203061";

  private int code;

  private String[] cmd;

  /**
   * コンストラクタ.
   *
   * @param cmd
   *          実行コマンド
   * @param code
   *          機能コード
   */
  public ShellExecuteThread(String[] cmd, int code) {
    this.cmd = cmd;
    this.code = code;
  }

  @Override
  public void run() {

    String methodName = new Object() { }.getClass().getEnclosingMethod().getName();
    systemLogger.debug(methodName, LOG_START);

      String function = null;
      // Codes 1 to 5 pick a label; any other code leaves function null, which MessageFormat
      // renders as the text null in the event message.
      switch (code) {
        case 1:
          function = EVENTLOG_PROCESS_UPDATE;
          break;
        case 2:
          function = EVENTLOG_PROCESS_CONNECTION;
          break;
        case 3:
          function = EVENTLOG_PROCESS_CERTIFICATE;
          break;
        case 4:
          function = EVENTLOG_PROCESS_NETWORK_IPADDRESS;
          break;
        case 5:
          function = EVENTLOG_PROCESS_NETWORK_DNS;
          break;
        default:
          break;
      }

      // A missing or non-numeric delay throws before the try, so run ends without any event log
      // entry.
      long shellExecuteDelayTime = Long.parseLong(resourceBundle.getString(SHELL_EXECUTE_DELAY_TIME));
      try {
        // An interrupt only cuts the wait short; the command still runs.
        Thread.sleep(shellExecuteDelayTime);
      } catch (InterruptedException e1) {
        systemLogger.trace(e1.getMessage());
      }

      ShellUtilService shellUtilService = new ShellUtilService();

      try {

        // シェル実行
        shellUtilService = shellUtilService.shellExecution(cmd);

        // java側の例外 or シェル側の例外がある場合
        if (shellUtilService.errJava) {
          // The Java flag is checked first, so when both flags are set only the Java error is
          // logged.
          eventLogger.error(MessageFormat.format(messagesResourceBundle.getString(EVENTLOG_ERROR_MESSAGE), function, messagesResourceBundle.getString(CERTIFICATE_ABNORMAL_JAVA)));
          systemLogger.debug(methodName, "Javaエラー");
        } else if (shellUtilService.errShell) {
          eventLogger.error(MessageFormat.format(messagesResourceBundle.getString(EVENTLOG_ERROR_MESSAGE), function, messagesResourceBundle.getString(CERTIFICATE_ABNORMAL_SHELL)));
          systemLogger.debug(methodName, "シェルエラー");
        } else {
          // The success message takes only the label as its argument.
          eventLogger.info(MessageFormat.format(messagesResourceBundle.getString(EVENTLOG_LOGOUT_MESSAGE), function));
          systemLogger.debug(methodName, "シェルの実行が正常終了");
        }
      } catch (Exception e) {
        systemLogger.trace(e.getMessage());
        // Unexpected exceptions use their own message as the error detail instead of a bundle
        // text.
        eventLogger.error(MessageFormat.format(messagesResourceBundle.getString(EVENTLOG_ERROR_MESSAGE), function, e.getMessage()));
        systemLogger.debug(methodName, "シェルの実行で例外発生");
      }

      systemLogger.debug(methodName, LOG_END);

  }

}
