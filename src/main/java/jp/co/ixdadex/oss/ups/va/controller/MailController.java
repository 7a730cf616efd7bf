/*
 * Exposes GET /mail/dailyReport, which sends the daily report through MailService and returns the
 * text true or false as the response body. Nothing is sent once VirtuAttendantUtils reports that
 * beta mode has expired.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.service.MailService;
import jp.co.ixdadex.oss.ups.va.util.VirtuAttendantUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * VirtuAttendant用メールコントローラ
 * 日報メールを送信する。
 *
 */
@RestController
public class MailController extends BaseController{

    /**
     * メールサービス
     */
    @Autowired
    private MailService service;

    public MailController() {
        super(MailController.class);
    }

    /**
     * 日報メールを送信する。
     *
     * @return true:成功、false:失敗
     */
    @GetMapping("/mail/dailyReport")
    public String sendDailyReport() {
        boolean ret = false;
        // メソッド名を取得
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();

        // メソッド開始ログ
        systemLogger.debug(methodName, "start");

        try {
            // The expiry check runs before the service call. That case logs the message keyed
            // 201508 and returns false.
            if (VirtuAttendantUtils.isExpiredBetaMode()) {
                systemLogger.info(messageSource.getMessage("201508"));
                return String.valueOf(ret);
            }
            ret = service.sendDailyReport();
        } catch(Exception e) {
            // An exception is only traced and returns false before the end debug line.
            systemLogger.trace(e.getMessage());
            return String.valueOf(ret);
        }

        // メソッド終了ログ
        systemLogger.debug(methodName, "end");

        return String.valueOf(ret);
    }
}
