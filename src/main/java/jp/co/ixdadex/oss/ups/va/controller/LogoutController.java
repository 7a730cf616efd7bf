/*
 * Handles GET /logout. It takes the user name from the authenticated principal and writes a
 * one-line notice into the classpath message file that LoginController reads and empties. It then
 * records a logout event with that user name and redirects to /logout/done. The notice is a flash
 * message carried from the previous redirect, or the fixed logout text when there is none. A
 * failure writing the file is logged and logout goes on, but a failure closing it ends at the
 * error view without the event log.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.AccountDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * ログアウトコントローラクラス。<br>
 * ログアウトメッセージを出力し、ログアウトイベントを記録する。
 *
 */
@Controller
public class LogoutController extends BaseController {

    /**
     * Resolves the same classpath file that LoginController reads and empties.
     */
    @Autowired
    ResourceLoader resourceLoader;

    /** ログアウトイベントログ */
    public static final String EVENTLOG_LOGOUT_MESSAGE = "BA203013";

    /** メソッド開始ログ */
    private static final String LOG_START = "start";

    /** メソッド終了ログ */
    private static final String LOG_END = "end";

    /** 取得する文字コード*/
    public static final String CHARSET_UTF8 = "UTF-8";

    /** メッセージ */
    private static final String LOGOUT_MESSAGE = "ログアウトしました。";

    public LogoutController() {
        super(LogoutController.class);
    }

    /**
     * ログアウト（/logout）時にメッセージをファイルへ書き込み、/logout/done へリダイレクトする。
     *
     * @param request　リクエストインスタンス
     * @param response レスポンスインスタンス
     * @param message メッセージ
     * @param principal 認証・認可エンティティインスタンス
     * @return /logout/done へリダイレクトする。
     */
    @GetMapping("/logout")
    public String logoutDone(HttpServletRequest request,
        HttpServletResponse response,
        @ModelAttribute("message") String message,
        Principal principal) {

        // メソッド名を取得
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();

        // メソッド開始ログ
        systemLogger.debug(methodName, LOG_START);

        // Needs an authenticated request whose principal is an Authentication holding an
        // AccountDto. Otherwise the casts, or a null principal, throw before anything is written.
        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        String loginUser = userDetails.getUsername();

        // リダイレクト元から引き継がれたメッセージのみを使用する
        message = getFlashMessage(request);

        // 文字列が空の場合
        if (StringUtils.isEmpty(message)) {
            // メッセージ（ログアウトしました。）
            message = LOGOUT_MESSAGE;
        }

        // アウトプットストリームライター
        OutputStreamWriter outputStreamWriter = null;
        // バッファリングライター
        BufferedWriter bufferedWriter = null;
        // プリントライター
        PrintWriter printWriter = null;

        try {
            // メッセージファイルのパス
            String filepath = "static/data/login_error_message.txt";
            // Opening the stream without append replaces any earlier notice that has not yet been
            // read.
            Resource resource = resourceLoader.getResource(
                "classpath:" + filepath);
            File file = resource.getFile();
            // 文字コードを指定
            outputStreamWriter = new OutputStreamWriter(
                new FileOutputStream(file), CHARSET_UTF8);
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            printWriter = new PrintWriter(bufferedWriter);

            // println adds a line separator after the notice. The login side reads only one line,
            // so the separator is never shown.
            printWriter.println(message);

        }
        catch (Exception e) {
            systemLogger.error(e.getMessage());
            // メッセージ出力に失敗してもログアウト処理は継続する

        }
        finally {
            //ファイルクローズ
            if (printWriter != null) {
                // Closing the PrintWriter also closes the writers it wraps, so the later closes
                // are no-ops.
                printWriter.close();
                printWriter = null;
            }
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                    bufferedWriter = null;
                }
                catch (IOException e) {
                    // A return inside finally ends at the error view, skipping the logout event
                    // log and the redirect.
                    systemLogger.error(e.getMessage());
                    // 異常終了
                    return "error";
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                    outputStreamWriter = null;
                }
                catch (IOException e) {
                    systemLogger.error(e.getMessage());
                    // 異常終了
                    return "error";
                }
            }
        }

        // ログアウトイベントログ
        eventLogger.info(_messageSource.getMessage(EVENTLOG_LOGOUT_MESSAGE, new String[] {loginUser}, Locale.getDefault()));

        // メソッド終了ログ
        systemLogger.debug(methodName, LOG_END);

        // Redirects even when the notice file could not be written.
        return "redirect:/logout/done";

    }

    /**
     * リダイレクト元から引き継がれたメッセージを取得する。
     *
     * @param request リクエストインスタンス
     * @return メッセージ（存在しない場合はnull）
     */
    private String getFlashMessage(HttpServletRequest request) {
        // getInputFlashMap returns null when the request carries no flash attributes from a
        // redirect.
        Map<String, ?> flashMap = RequestContextUtils.getInputFlashMap(request);
        if (flashMap == null) {
            return null;
        }
        Object flashMessage = flashMap.get("message");
        // A non-String value under message is treated as absent, so logoutDone falls back to the
        // fixed text.
        return (flashMessage instanceof String) ? (String) flashMessage : null;
    }
}
