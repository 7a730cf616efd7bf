/*
 * Listens for event messages on port 10004 and writes each one to the event log. run() calls
 * stopConditionDetectionSingle() repeatedly. Each call opens a receiver on the port and takes one
 * message. The message is skipped if the beta period has expired. Otherwise its numeric text is
 * mapped to an event definition, whose status picks the log level. The first exception from any
 * step ends run() for good.
 */
package jp.co.ixdadex.oss.ups.va.thread;

import java.util.Objects;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.common.SocketEventReceiver;
import jp.co.ixdadex.oss.ups.va.data.NwCardEventKind;
import jp.co.ixdadex.oss.ups.va.dto.SocketEventDto;
import jp.co.ixdadex.oss.ups.va.log.EventLogger;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.util.VirtuAttendantUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * It is registered as a Spring service so that messageSource is injected. The thread itself is not
 * started in this class.
 */
@Service
public class StopConditionDetectionSingleThread extends Thread {
    
    @Autowired
    private SimpleMessageSource messageSource;

    private final SystemLogger systemLogger = SystemLogger.getInstance(StopConditionDetectionSingleThread.class);

    private final EventLogger eventLogger = EventLogger.getInstance(StopConditionDetectionSingleThread.class);;
    
    ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");
    
    /**
     * 停止時監視処理
     */
    @Override
    public void run() {
        
        this.systemLogger.info("NW001021", this.messageSource.getMessage("NW001021"));
        
        while (true) {
            
            try {
                // Each pass handles exactly one received message before the loop repeats.
                stopConditionDetectionSingle();
                
            } catch (Exception e) {
                String errorCode = "NW001001";
                // Any failure ends the loop, so no more events are received until the thread is
                // started again.
                systemLogger.error(errorCode, messageSource.getMessage(errorCode), e);
                
                // ソケット受信で例外が発生した場合、待受を中断する
                break;
            }
        }
    }
    
    /**
     * 停止時監視シングルスレッド処理
     * 
     * @throws Exception
     */
    public void stopConditionDetectionSingle() throws Exception {
        
        // ポート10004でパケット(メッセージ)を受信
        SocketEventReceiver socketEventReceiver = new SocketEventReceiver(10004);
        
        // 受信書き込み
        SocketEventDto reseiveSocketEventDto = socketEventReceiver.receive(false);

        // ベータ期間の有効期限切れの場合処理終了
        if (VirtuAttendantUtils.isExpiredBetaMode()) {
            // The message has already been received and is dropped here. Returning lets run() open
            // a new receiver for the next message.
            this.systemLogger.info(this.messageSource.getMessage("201508"));
            return;
        }
        
        // 事象ログ出力
        outputEventLog(reseiveSocketEventDto);
    }
    
    
    /**
     * <p>事象ログ出力
     * 受信時のイベントに紐づいたログメッセージを出力</p>
     * 
     * @param reseiveSocketEventDto 受信したソケット通信イベントのイベント情報
     */
    private void outputEventLog(SocketEventDto reseiveSocketEventDto) {

        // The message must be a plain integer; anything else is ignored without any log
        // output.
        Integer eventNo;
        try {
            // For example, the text "12" gives event number 12. Leading or trailing spaces make
            // parseInt fail, and a null message also lands in the catch, so either is dropped.
            eventNo = Integer.parseInt(reseiveSocketEventDto.getMessage());
        } catch (NumberFormatException e) {
            return;
        }
        // 事象No.からトラップ型を取得
        NwCardEventKind.NwCardEventData NwCardEventData = NwCardEventKind.getTrapData(eventNo);

        // An event number with no definition yields null from the lookup and produces no log
        // entry.
        if (Objects.nonNull(NwCardEventData)) {
            // TrapDataが取得できた場合

            // 事象発生元のIPアドレス
            String message = new StringBuilder(
                    "IP\u30a2\u30c9\u30ec\u30b9=")
                    .append(reseiveSocketEventDto.getIpAddress()).append("\uff1a")
                    .append(NwCardEventData.getMessage()).toString();

            /*
             * ステータス(INFO, WARN, ERROR)によってイベントログ出力を切り替え
             */
            switch (NwCardEventData.getStatus()) {
            // Each status writes at its own level, tagged with the definition's kind. Any other
            // status value falls through to default and logs nothing.
            case INFO:
                this.eventLogger.info(NwCardEventData.getKind(), message);
                break;
            case WARN:
                this.eventLogger.warn(NwCardEventData.getKind(), message);
                break;
            case ERROR:
                this.eventLogger.error(NwCardEventData.getKind(), message);
                break;
            default:
                break;
            }
        }
    }
}
