/*
 * Runs a background polling loop that calls the redundant-configuration stop-condition service
 * once per configured interval. Spring builds it as a bean, and initialize() sets the interval
 * before the thread is started. run() then loops forever, checking before each call that the beta
 * period has not expired and that no shutdown is in progress. Any exception is logged and followed
 * by a sleep, so the loop never ends on its own.
 */
package jp.co.ixdadex.oss.ups.va.thread;

import java.util.ResourceBundle;

import javax.annotation.PostConstruct;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.service.StopConditionDetectionRedundantService;
import jp.co.ixdadex.oss.ups.va.util.VirtuAttendantUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 
 *　OSSと多重化親アプリとのリダンダント構成時における停止条件監視スレッド
 * 
 */
@Service
public class StopConditionDetectionRedundantThread extends Thread {
    
    @Autowired
    private SimpleMessageSource messageSource;
    
    @Autowired
    private StopConditionDetectionRedundantService stopConditionDetectionRedundantService;
    
    private final SystemLogger systemLogger = SystemLogger.getInstance(StopConditionDetectionRedundantThread.class);
    
    /**ポーリング間隔（ミリ秒）*/
    private int pollingCycleMilliSec;
    

    /**
     * 設定ファイル（systemconfig）からポーリング間隔を読み込む初期化メソッド。
     */
    @PostConstruct
    public void initialize() {
        ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");
        
        String pollingSec = resourceBundle.getString("cgi.pollingSec");
        // The setting is in seconds, so "10" gives 10000 ms. A non-numeric value throws here,
        // which makes creation of the bean fail.
        this.pollingCycleMilliSec = Integer.parseInt(pollingSec) * 1000;
    }
    
    
    /**
     * 
     * Override method：スレッド実行メソッド
     *　定周期でサービスを実行する。
     * 
     */
    @Override
    public void run() {
        systemLogger.info("NW002021", this.messageSource.getMessage("NW002021"));
        while (true) {
            try {
                if (isRunnable()) {
                    // 定周期サービスを実行
                    this.stopConditionDetectionRedundantService.execute();
                }
                // The thread sleeps even when the service was skipped, so a skipped cycle still
                // waits one full interval.
                Thread.sleep(pollingCycleMilliSec);
                
            } catch (Exception e) {
                // 予想外のエラーが発生した場合、以降の処理を継続する
                this.systemLogger.error("NW002001", this.messageSource.getMessage("NW002001"), e);
                
                // Waiting after an error keeps a service that keeps failing from looping without a
                // pause. An interrupt during this sleep is swallowed.
                try {
                    Thread.sleep(pollingCycleMilliSec);
                } catch (Exception e1) {
                    // 何もしない
                }
            }
        }
    }
    
    
    /**
     * <p>定周期処理の実行可否判定メソッド。
     * 　シャットダウン処理中やベータ版の有効期限切れの場合は処理を実行しない
     * </p>
     * @return true：定周期処理を実行, false：定周期処理を実行しない
     * @throws Exception 
     */
    private boolean isRunnable() throws Exception {
        
        // ベータ期間の有効期限切れの場合処理終了
        if (VirtuAttendantUtils.isExpiredBetaMode()) {
            // This is logged on every poll while the period is expired, because the check repeats
            // each cycle.
            this.systemLogger.info(this.messageSource.getMessage("201508"));
            return false;
        }
        // シャットダウン起動中の場合は処理しない
        return !SharedInfo.isShutdownRunning();
    }

}
