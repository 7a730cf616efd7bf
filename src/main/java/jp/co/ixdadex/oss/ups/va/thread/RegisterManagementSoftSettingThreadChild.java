/*
 * Pushes the physical-server settings to one node through CgiConnector. Each setting becomes a
 * parameter map, the maps are merged in groups of ten, and each group is sent in one CGI call. The
 * task returns true only when every call succeeds. A connect, execute or other failure stops the
 * remaining calls, is logged with the node's IP, and yields false.
 */
package jp.co.ixdadex.oss.ups.va.thread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import jp.co.ixdadex.oss.ups.va.common.CgiConnector;
import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.dto.NwCardConnectionInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.PhysicalServerSetting;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.CgiConnectException;
import jp.co.ixdadex.oss.ups.va.exception.CgiExecuteException;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

public class RegisterManagementSoftSettingThreadChild implements Callable<Boolean> {

  // 表示メッセージ変換(再作成)
  private final SimpleMessageSource messageSource;

  private final SystemLogger systemLogger = SystemLogger.getInstance(RegisterManagementSoftSettingThreadChild.class);

  // NW_CARD接続情報DTO
  private final NwCardConnectionInfoDto nwCardConnectionInfoDto;

  // 物理サーバ呼び出しCGI設定情報DTO
  private final Map<String, PhysicalServerSetting> physicalServerSettingMap;

  // ノード情報
  private final NodeInfoEntity node;

  /**
   * コンストラクタ.
   *
   * @param messageSource
   *          表示メッセージ変換
   * @param nwCardConnectionInfoDto
   *          NW_CARD接続情報DTO
   * @param node
   *          ノード情報
   * @param physicalServerSettingMap
   *          物理サーバ呼び出しCGI設定情報DTO
   */
  public RegisterManagementSoftSettingThreadChild(SimpleMessageSource messageSource,
      NwCardConnectionInfoDto nwCardConnectionInfoDto, NodeInfoEntity node,
      Map<String, PhysicalServerSetting> physicalServerSettingMap) {
    this.messageSource = messageSource;
    this.nwCardConnectionInfoDto = nwCardConnectionInfoDto;
    this.node = node;
    this.physicalServerSettingMap = physicalServerSettingMap;
  }

  @Override
  public Boolean call() {

    // The timeout string is parsed outside the try, so a non-numeric value throws
    // NumberFormatException out of call instead of being logged here.
    CgiConnector cgiConnector = new CgiConnector(this.node, Integer.valueOf(this.nwCardConnectionInfoDto.getTimeoutMillisec()));

    // 物理サーバ情報CGI連携結果リスト
    List<Boolean> cgiResultList = new ArrayList<>();
    
    try {
      // 物理サーバ情報をループしNW_CARDに設定を送信
      int cnt = 0;
      // 1回のCGI接続当たりのParam引数
      Map<String, String> parameter = new HashMap<>();
      // Each map entry is turned into its own parameter map by getMap with the entry's key.
      List<Map<String, String>> paramList = this.physicalServerSettingMap.entrySet().stream().map(entry-> {
        return entry.getValue().getMap(entry.getKey());
      }).collect(Collectors.toList());
      for (Map<String, String> param : paramList) {
        cnt++;
        parameter.putAll(param);
        // Ten settings go into each CGI call: 23 settings give calls with 10, 10 and 3 of them.
        if (cnt >= 10) {
          // 1回のCGI接続が上限に達したのでCGI実行
          cgiResultList.add(this.callCgi(cgiConnector, parameter));
          // 次のCGI接続への準備
          cnt = 0;
          // The counter and map restart so the next group starts empty.
          parameter = new HashMap<>();
        }
      }

      // ループ中にまだCGIを実行していないものがあれば実行
      if (parameter.size() > 0) {
        cgiResultList.add(this.callCgi(cgiConnector, parameter));
      }
      
      // 物理サーバ情報のCGI接続結果を集約
      return !cgiResultList.contains(false);

    } catch (CgiConnectException ce) {
      // Catch blocks run from specific to general; each logs its own message ID, with the failing
      // URL where the exception carries one.
      String messageId = "NW000001";
      this.systemLogger.error(messageId, this.getErrorMessagePrefix() + this.messageSource.getMessage(messageId, ce.getUrl()), ce);

    } catch (CgiExecuteException ce) {
      String messageId = "NW008002";
      this.systemLogger.error(messageId, this.getErrorMessagePrefix() + this.messageSource.getMessage(messageId, ce.getUrl()), ce);

    } catch (Exception ex) {
      String messageId = "NW008001";
      this.systemLogger.error(messageId, this.getErrorMessagePrefix() + this.messageSource.getMessage(messageId), ex);
    }

    // Reached only through one of the catch blocks.
    return false;

  }

  /**
   * CGI呼び出し実行.
   * 
   * @param cgiConnector CGI接続情報
   * @param parameter パラメタ情報
   * @return 結果
   * @throws CgiConnectException CGI接続例外
   * @throws CgiExecuteException CGI実行例外
   * @throws Exception 例外
   */
  private boolean callCgi(CgiConnector cgiConnector, Map<String, String> parameter) throws CgiConnectException, CgiExecuteException, Exception {

    // CGI実行
    boolean cgiResult = cgiConnector.setCgiExecute(parameter);

    if (cgiResult) {
      // Logs OK or NG with the node's IP for each call; a false result is passed back, not thrown.
      this.systemLogger.info("registerManagementSoftSetting OK IP : " + this.node.getIpAddress());
    } else {
      this.systemLogger.info("registerManagementSoftSetting NG IP : " + this.node.getIpAddress());
    }
    return cgiResult;
  }

  /**
   * エラーメッセージの接頭辞.
   *
   * @return プレフィクス
   */
  private String getErrorMessagePrefix() {
    // Builds text like Setting error IP : followed by the node's address and a trailing space,
    // placed ahead of each error message.
    StringBuilder errorMessagePrefix = new StringBuilder();
    errorMessagePrefix.append("Setting error IP : ");
    errorMessagePrefix.append(this.node.getIpAddress());
    errorMessagePrefix.append(" ");
    return errorMessagePrefix.toString();
  }

}
