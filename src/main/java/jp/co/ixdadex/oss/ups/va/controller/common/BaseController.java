/*
 * Base for screen controllers. Spring injects two message sources into subclasses, and a CSV
 * utility is held statically and shared by every controller. The one-argument constructor creates
 * per-class event and system loggers. setModelCommonInfo fills a Model with the login user, the
 * system date and time, and the beta-mode flag and end-date text, reading each value from the
 * utility classes at the time of the call.
 */
package jp.co.ixdadex.oss.ups.va.controller.common;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.log.EventLogger;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.service.CsvUtilService;
import jp.co.ixdadex.oss.ups.va.util.DateUtils;
import jp.co.ixdadex.oss.ups.va.util.VirtuAttendantUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;

/**
 * 画面系Controllerの機能ベースクラス.
 */
@Controller
public class BaseController {
    /**
     * メッセージソース.
     */
    @Autowired
    protected MessageSource _messageSource;

    /**
     * メッセージソース.
     * <p>
     * {@link MessageSource#getMessage(String, Object[], java.util.Locale)}を隠蔽する.
     */
    @Autowired
    protected SimpleMessageSource messageSource;
    
    /** CSV関連のUtilクラス. */
    protected static final CsvUtilService csvUtilService = CsvUtilService.getInstance();

    /** イベントロガー. */
    protected EventLogger eventLogger;

    /** システムロガー. */
    protected SystemLogger systemLogger;

    /**
     * デフォルトコンストラクタ.
     */
    public BaseController() {
        // Do Nothing
    }

    /**
     * コンストラクタ.
     * <p>
     * 初期化処理
     * 
     * @param clazz クラス
     */
    public BaseController(Class<?> clazz) {
        // Loggers are set only here, so a subclass that uses the no-argument constructor leaves
        // both fields null.
        systemLogger = SystemLogger.getInstance(clazz);
        eventLogger = EventLogger.getInstance(clazz);
    }

    /**
     * 共通のモデル属性の設定
     * @param model モデル
     * @exception Exception
     */
    protected void setModelCommonInfo(Model model) throws Exception{
        model.addAttribute("loginUser", VirtuAttendantUtils.getLoginUserId());
        model.addAttribute("dateTimeTopbar", DateUtils.getSystemDateTime());
        model.addAttribute("isBetaMode", VirtuAttendantUtils.isBetaMode());
        
        // The beta end date is passed to the SimpleMessageSource lookup for key 201507, so the
        // banner text comes from the message resources rather than from the raw date value.
        model.addAttribute("betaModeEndDate", 
                messageSource.getMessage("201507", VirtuAttendantUtils.getBetaModeEndDate()));
    }
}
