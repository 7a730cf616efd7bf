/*
 * Exposes GET /managealivemonitor, which runs ManageAliveMonitorService and returns its boolean
 * result as the text true or false.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.service.ManageAliveMonitorService;
import jp.co.ixdadex.oss.ups.va.service.VmWareService;
import jp.co.ixdadex.oss.ups.va.util.VirtuAttendantUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 死活監視の管理処理を呼び出すコントローラ
 *
 */
@RestController
public class ManageAliveMonitorController extends BaseController{

    /**
     * 死活監視管理のサービス
     */
    @Autowired
    private ManageAliveMonitorService service;

    @Autowired
    VmWareService vmWareService;

    public ManageAliveMonitorController() {
        super(ManageAliveMonitorController.class);
    }

    /**
     * 死活監視の管理処理を呼び出す。
     *
     * @return true:成功、false:失敗
     */
    @GetMapping("/managealivemonitor")
    public String manageAliveMonitor() {
        boolean ret = false;
        // メソッド名を取得
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();

        // メソッド開始ログ
        systemLogger.debug(methodName, "start");

        try {
            // An expired beta mode is checked first. It logs the message keyed 201508 and returns
            // false without calling the service.
            if (VirtuAttendantUtils.isExpiredBetaMode()) {
                systemLogger.info(messageSource.getMessage("201508"));
                return String.valueOf(ret);
            }
            // An exception from the service is traced and also yields false. The end debug line is
            // written only when the service returns normally.
            ret = service.manageAliveMonitorService();
        } catch(Exception e) {
            systemLogger.trace(e.getMessage());
            return String.valueOf(ret);
        }

        // メソッド終了ログ
        systemLogger.debug(methodName, "end");

        return String.valueOf(ret);
    }
}
