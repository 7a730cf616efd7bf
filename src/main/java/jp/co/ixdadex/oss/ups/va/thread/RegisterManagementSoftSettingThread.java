/*
 * Sends the management-software settings in parallel to every node with a non-blank IP address,
 * one RegisterManagementSoftSettingThreadChild per node, on a pool sized to the node list. It
 * waits for all of them and reports true when at least one node accepted every batch.
 */
package jp.co.ixdadex.oss.ups.va.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.dto.NwCardConnectionInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.PhysicalServerSetting;

import org.apache.commons.lang3.StringUtils;

public class RegisterManagementSoftSettingThread implements Callable<Boolean> {

  // 表示メッセージ変換(再作成)
  private SimpleMessageSource messageSource;

  // NW_CARD接続情報DTO
  private final NwCardConnectionInfoDto nwCardConnectionInfoDto;

  // 物理サーバ呼び出しCGI設定情報DTO
  private final Map<String, PhysicalServerSetting> physicalServerSettingMap;

  /**
   * コンストラクタ.
   *
   * @param messageSource
   *          表示メッセージ変換
   * @param nwCardConnectionInfoDto
   *          NW_CARD接続情報DTO
   * @param physicalServerSettingMap
   *          物理サーバ呼び出しCGI設定情報DTO
   */
  public RegisterManagementSoftSettingThread(SimpleMessageSource messageSource,
      NwCardConnectionInfoDto nwCardConnectionInfoDto, Map<String, PhysicalServerSetting> physicalServerSettingMap) {
    this.messageSource = messageSource;
    this.nwCardConnectionInfoDto = nwCardConnectionInfoDto;
    this.physicalServerSettingMap = physicalServerSettingMap;
  }

  /**
   * The pool size counts all nodes, including blank-IP ones that get no task; an empty node list
   * makes newFixedThreadPool throw IllegalArgumentException.
   */
  @Override
  public Boolean call() throws InterruptedException, ExecutionException {

    // ノード数分のスレッドプールを生成
    ExecutorService exeService = Executors.newFixedThreadPool(this.nwCardConnectionInfoDto.getNodeList().size());

    // ノード単位でCGI呼び出し結果を判定するためリストを作成
    List<Future<Boolean>> futureList = new ArrayList<>();

    // 子スレッドのCGI呼び出し戻り値リスト作成
    List<Boolean> resultList = new ArrayList<>();

    // ノード毎にループ
    this.nwCardConnectionInfoDto.getNodeList().stream().filter(node -> StringUtils.isNoneBlank(node.getIpAddress())).forEach(node -> {
      // スレッドを追加
      Future<Boolean> future = exeService
          .submit(new RegisterManagementSoftSettingThreadChild(this.messageSource, this.nwCardConnectionInfoDto, node, this.physicalServerSettingMap));
      // Futures are kept in submit order so each result can be read back after all tasks are
      // queued.
      futureList.add(future);
    });

    // 全設定を実行した結果を判定するためリストを作成
    for (Future<Boolean> future : futureList) {
      // get blocks in submit order, so the loop ends only after every node has finished.
      resultList.add(future.get());
    }
    exeService.shutdown();

    // 戻り値リストにtrueが1件以上含まれているか判定
    if (resultList.stream().filter(item -> item == true).count() > 0) {
      return true;
    } else {
      return false;
    }

  }
}
