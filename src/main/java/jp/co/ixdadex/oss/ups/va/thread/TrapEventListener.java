/*
 * Handles incoming SNMP traps and writes an event log entry for those sent by a registered network
 * card. processPdu takes the sender address from the event and checks it against the node list
 * from NwCardUtilsService. It then treats the PDU as an SNMPv1 trap, looks up its specific-trap
 * number, and logs by the definition's status. Dependencies come through the constructor rather
 * than by injection, so the creator must pass both. Every exception inside processPdu is logged
 * and swallowed, so one bad trap does not stop later ones from being handled.
 */
package jp.co.ixdadex.oss.ups.va.thread;

import java.util.Objects;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.data.TrapKind;
import jp.co.ixdadex.oss.ups.va.dto.NwCardConnectionInfoDto;
import jp.co.ixdadex.oss.ups.va.log.EventLogger;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.service.NwCardUtilsService;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDUv1;

/**
 * 事前制御スレッド TrapEventListener
 *
 */
public class TrapEventListener implements CommandResponder {
    /** メッセージソース */
    private SimpleMessageSource messageSource;
    
    /** NWカード情報値Utilクラス　*/
    private  NwCardUtilsService nwCardUtilsService;

    /** イベントロガー */
    private final EventLogger eventLogger = EventLogger.getInstance(TrapEventListener.class);

    /** システムロガー */
    private final SystemLogger systemLogger = SystemLogger.getInstance(TrapEventListener.class);

    /**
     * コンストラクタ
     * 
     * @param messageSource メッセージソース
     * @param nwCardUtilsService NWカード情報取得Utilクラス
     */
    public TrapEventListener(SimpleMessageSource messageSource, NwCardUtilsService nwCardUtilsService) {
        this.messageSource = messageSource;
        this.nwCardUtilsService = nwCardUtilsService;
    }

    /**
     * 
     * (non Javadoc)
     * 
     * @see org.snmp4j.CommandResponder#processPdu(org.snmp4j.CommandResponderEvent)
     */
    @Override
    public void processPdu(CommandResponderEvent commandResponderEvent) {
        // Traps from addresses not in the connection list are ignored silently, without even the
        // receipt log line.
        try {
        	// パケット（メッセージ）送信元IPアドレスを取得
        	String ipAddr = getIpAddressFromEvent(commandResponderEvent);
            // 電源接続先NWカード設定一覧にあるか判定する
            if(existsIpAddrInConnectionInfo(ipAddr)) {
                // A non-v1 PDU fails this cast with a ClassCastException, which the outer catch
                // logs.
                PDUv1 pdu = (PDUv1) commandResponderEvent.getPDU();
                // トラップ情報から事象Noを取得して対応するTrapDataを取得
                TrapKind.TrapData trapData = TrapKind.getTrapData(pdu.getSpecificTrap());
                
                // 受信したトラップの送信元と事象Noを出力
                systemLogger.info("TrapEventListener receive upd ipaddr = " + ipAddr  + " SpecificTrap = " + pdu.getSpecificTrap());
                
                // An unknown specific-trap number is still logged as received above, but it
                // produces no event log entry.
                if (Objects.nonNull(trapData)) {
                    
                    // 事象ログ出力
                    outputEventLog(ipAddr, trapData);
                }
            }
        } catch (Exception e) {
            String errorCode = "NW003001";
            systemLogger.error(errorCode, messageSource.getMessage(errorCode), e);
        }
       
    }

    /**
     * <p>事象ログ出力
     * 受信したトラップに紐づいたログメッセージを出力</p>
     * 
     * @param ipAddr トラップ送信元IPアドレス
     * @param trapData 受信したトラップの情報
     */
    private void outputEventLog(String ipAddr, TrapKind.TrapData trapData) {
        
    	// 事象発生元のIPアドレス
        String message = new StringBuilder(
                "IP\u30a2\u30c9\u30ec\u30b9=")
                .append(ipAddr).append("\uff1a")
                .append(trapData.getMessage()).toString();

        /*
         * ステータス(INFO, WARN, ERROR)によってイベントログ出力を切り替え
         */
        switch (trapData.getStatus()) {
        // Switches on the definition's status. A status outside the three handled values leaves no
        // entry.
        case INFO:
            this.eventLogger.info(trapData.getKind(), message);
            break;
        case WARN:
            this.eventLogger.warn(trapData.getKind(), message);
            break;
        case ERROR:
            this.eventLogger.error(trapData.getKind(), message);
            break;
        default:
            break;
        }
    }
    
    /**
     * 
     * CommandResponderEventからIPアドレスを取得します。
     * 送信元アドレスがない場合は空文字を返します。
     * @param commandResponderEvent
     * @return
     */
    public String getIpAddressFromEvent(CommandResponderEvent commandResponderEvent) {
        if (Objects.isNull(commandResponderEvent.getPeerAddress())) {
            return "" ;
        }
        return commandResponderEvent.getPeerAddress().toString().split("/")[0];
    }
    
    /**
     * 
     * 指定されたIPアドレスを含むNWカードノードが電源接続設定登録ノードに存在するかを確認します。
     * @param ipAddr IPアドレス
     * @return 存在する場合はtrue,存在しない場合はfalseを返します。
     * @throws NumberFormatException
     * @throws Exception
     */
    public boolean existsIpAddrInConnectionInfo(String ipAddr) throws NumberFormatException, Exception {
        // The node list is fetched on every check. Matching uses exact string equality, so a node
        // stored by host name does not match a trap's numeric address.
        NwCardConnectionInfoDto nwCardConnectionInfo = this.nwCardUtilsService.getNwCardConnectionInfo();
        
        // 電源接続先NWカードの中にトラップ元ipアドレスを含むものがあるか検索する
        return nwCardConnectionInfo.getNodeList().stream().anyMatch(nodeInfo -> nodeInfo.getIpAddress().equals(ipAddr) );
    }
}
