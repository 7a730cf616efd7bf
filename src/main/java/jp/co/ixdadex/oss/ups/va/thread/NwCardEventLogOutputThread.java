/*
 * Starts an SNMPv1 trap receiver when run is called. It reads the UDP listen address from
 * systemconfig, binds a transport there, and hands each incoming trap to a TrapEventListener on a
 * two-thread pool. run returns once setup is done, while SNMP4J's own listener thread keeps
 * receiving.
 */
package jp.co.ixdadex.oss.ups.va.thread;

import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.service.NwCardUtilsService;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NwCardEventLogOutputThread extends Thread {

  /**
   * Number of threads in the Trap pool, so at most two traps are handled at once.
   */
  private final int THREAD_POOL_SIZE = 2;

  @Autowired
  private SimpleMessageSource messageSource;

  @Autowired
  private NwCardUtilsService nwCardUtilsService;

  /**
   * {@link SystemLogger}.
   */
  private final SystemLogger systemLogger = SystemLogger.getInstance(NwCardEventLogOutputThread.class);

  /**
   * SNMP.
   */
  private Snmp snmp = null;

  /**
   * スレッドプール.
   */
  private ThreadPool threadPool = null;

  @Override
  public void run() {

    try {
      this.systemLogger.info("NW003021", this.messageSource.getMessage("NW003021"));

      // リソースバンドルから、リスンアドレス情報を読み込む
      ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");
      // A missing udp.listen.address key throws here and is logged as NW003001.
      String udpListenAddress = resourceBundle.getString("udp.listen.address");

      // スレッドプールを作成する
      this.threadPool = ThreadPool.create("Trap", THREAD_POOL_SIZE);

      // ディスパッチャの設定準備
      MultiThreadedMessageDispatcher dispatcher = new MultiThreadedMessageDispatcher(this.threadPool,
          new MessageDispatcherImpl());

      // トランスポートの設定、ここでポートにバインドされる
      Address listenAddress = GenericAddress.parse(udpListenAddress);
      // The parsed address must be a UDP address, in SNMP4J's udp:host/port form; any other kind
      // fails this cast and ends up in the catch below.
      DefaultUdpTransportMapping udptransport = new DefaultUdpTransportMapping((UdpAddress) listenAddress);

      // SNMP4Jの準備＆開始
      this.snmp = new Snmp(dispatcher, udptransport);

      // Only the SNMPv1 model is registered, so messages of other versions are not processed.
      this.snmp.getMessageDispatcher().addMessageProcessingModel(new MPv1());

      this.snmp.listen();

      // リスナを登録する
      TrapEventListener snmpEventListener = new TrapEventListener(this.messageSource, this.nwCardUtilsService);
      this.snmp.addCommandResponder(snmpEventListener);
    } catch (Exception ex) {
      // Any startup failure is logged at error level, and the thread ends without a listener.
      this.systemLogger.error("NW003001", this.messageSource.getMessage("NW003001"), ex);
    }
  }

}
