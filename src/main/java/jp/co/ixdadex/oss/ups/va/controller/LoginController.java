/*
 * Handles the login routes: the site root redirects to /login, and /login shows the page with a
 * one-line notice passed through a classpath text file that LogoutController writes at logout.
 * login reads the first line, sorts it into message or errorMessage by three fixed texts, then
 * empties the file so the notice is shown once. /login-error and /beta-period-login-error put an
 * error into flash attributes and redirect to /login; the beta route also clears the security
 * context. Any failure to read, empty or close the file renders the error view instead of the
 * login page.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.service.LoginService;
import jp.co.ixdadex.oss.ups.va.util.VirtuAttendantUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * VirtuAttendant コントローラクラス。
 * ログイン画面を表示する。
 *
 */
@Controller
public class LoginController extends BaseController {

    /**
     * Resolves the classpath message file that login both reads and empties.
     */
    @Autowired
    ResourceLoader resourceLoader;

    @Autowired
    LoginService loginService;

    /** ログインエラーメッセージ */
    private static final String ERROR_LOGIN = "200101";

    /** メソッド開始ログ */
    private static final String LOG_START = "start";

    /** メソッド終了ログ */
    private static final String LOG_END = "end";

    /** 取得する文字コード*/
    public static final String CHARSET_UTF8 = "UTF-8";

    /** 固定メッセージ：ログアウトしました。 */
    private static final String LOGOUT_MESSAGE = "ログアウトしました。";

    /** 固定メッセージ：ユーザの編集が完了しました。     */
    private static final String USER_UPDATE_MESSAGE = "ユーザの編集が完了しました。";

    /** 固定メッセージ：初回ユーザの登録が完了しました。 */
    private static final String USER_REGISTER_MESSAGE = "初回ユーザの登録が完了しました。";

    public LoginController() {
        super(LoginController.class);
    }

    /**
     * VirtuAttendant ログイン画面パスの定形
     *
     * @return ログイン画面(login.html)にリダイレクトします。
     */
    @GetMapping("/")
    public String index() {
        return "redirect:/login";
    }

    /**
     * VirtuAttendant ログイン画面表示
     *
     * @param model モデルのインスタンス
     * @param message メッセージ
     * @param errorMessage エラーメッセージ
     * @return ログイン画面(login.html)
     */
    @GetMapping("/login")
    public String login(Model model, @ModelAttribute("message") String message,
        @ModelAttribute("errorMessage") String errorMessage) throws Exception {

        // Captures the method name for the debug log through the anonymous class's enclosing
        // method.
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();

        // メソッド開始ログ
        systemLogger.debug(methodName, LOG_START);

        // インプットストリームリーダー
        InputStreamReader inputStreamReader = null;
        // バッファリングリーダー
        BufferedReader bufferedReader = null;
        // Stays null when the file is empty, because readLine returns null at end of stream. In
        // that case the file is not rewritten.
        String fileMessage = null;

        try {
            // メッセージファイルのパス
            String filepath = "static/data/login_error_message.txt";
            // resource.getFile works only when the classpath entry exists as a file on disk. If it
            // is packed inside an archive, getFile throws and the error view is returned.
            Resource resource = resourceLoader.getResource(
                "classpath:" + filepath);
            File file = resource.getFile();
            // 文字コードを指定
            inputStreamReader = new InputStreamReader(new FileInputStream(file),
                CHARSET_UTF8);
            // Only the first line is read. Anything after it is dropped when the file is emptied
            // below.
            bufferedReader = new BufferedReader(inputStreamReader);

            // ファイル内容取得
            fileMessage = bufferedReader.readLine();

        }
        catch (Exception e) {
            // Any read failure replaces the login page with the error view.
            systemLogger.trace(e.getMessage());
            // 異常終了
            return "error";
        }
        finally {
            //ファイルクローズ
            if (bufferedReader != null) {
                // A return inside finally replaces the method's result, so a close failure shows
                // the error view even after a successful read.
                try {
                    bufferedReader.close();
                    bufferedReader = null;
                }
                catch (IOException e) {
                    systemLogger.error(e.getMessage());
                    // 異常終了
                    return "error";
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                    inputStreamReader = null;
                }
                catch (IOException e) {
                    systemLogger.error(e.getMessage());
                    // 異常終了
                    return "error";
                }
            }
        }

        // 文字列が空でない時
        if (!StringUtils.isEmpty(fileMessage)) {
            // 文字列が（ログアウトしました。）もしくは（ユーザの編集が完了しました。）、もしくは（初回ユーザの登録が完了しました。）の場合
            if (fileMessage.contains(LOGOUT_MESSAGE)
                || fileMessage.contains(USER_UPDATE_MESSAGE)
                    || fileMessage.contains(USER_REGISTER_MESSAGE)) {

                // A line containing one of the three completion texts becomes the normal message,
                // overriding any flash message. Any other non-empty line becomes errorMessage
                // instead.
                message = fileMessage;
            }
            else {
                errorMessage = fileMessage;
            }

            // アウトプットストリームライター
            OutputStreamWriter outputStreamWriter = null;
            // バッファリングライター
            BufferedWriter bufferedWriter = null;
            // プリントライター
            PrintWriter printWriter = null;

            // Opening a FileOutputStream without append truncates the file, and that truncation is
            // what empties it. Printing an empty string adds nothing.
            try {
                // メッセージファイルのパス
                String filepath = "static/data/login_error_message.txt";
                Resource resource = resourceLoader.getResource(
                    "classpath:" + filepath);
                File file = resource.getFile();
                // 文字コードを指定
                outputStreamWriter = new OutputStreamWriter(
                    new FileOutputStream(file), CHARSET_UTF8);
                bufferedWriter = new BufferedWriter(outputStreamWriter);
                printWriter = new PrintWriter(bufferedWriter);

                // ファイル内容を空にする
                printWriter.print("");

            }
            catch (Exception e) {
                systemLogger.trace(e.getMessage());
                // 異常終了
                return "error";
            }
            finally {
                //ファイルクローズ
                if (printWriter != null) {
                    // Closing the PrintWriter also closes the writers it wraps, so the later
                    // closes on those do nothing. PrintWriter.close reports no IOException, so it
                    // needs no try block.
                    printWriter.close();
                    printWriter = null;
                }
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                        bufferedWriter = null;
                    }
                    catch (IOException e) {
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
        }

        // A notice from the file, when present, has already replaced the matching flash value.
        // Otherwise the flash message and error are shown as received.
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);
        // The beta notice flag comes from LoginService. The message keyed 201507 is filled with
        // the end date from VirtuAttendantUtils.
        model.addAttribute("isBetaModeDisplay", loginService.isBetaModeDisplay());
        model.addAttribute("betaModeEndDate", messageSource.getMessage("201507", VirtuAttendantUtils.getBetaModeEndDate()));

        // メソッド終了ログ
        systemLogger.debug(methodName, LOG_END);

        return "login";
    }

    /**
     * ログインエラー（/login-error)時にログイン画面へリダイレクトする。
     *
     * @param redirectAttributes リダイレクト引数インスタンス
     * @return ログイン画面(login.html)へリダイレクトする。
     */
    @GetMapping("/login-error")
    public String loginerror(RedirectAttributes redirectAttributes) {

        // メソッド名を取得
        String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        // メソッド開始ログ
        systemLogger.debug(methodName, LOG_START);

        // The fixed error keyed by ERROR_LOGIN is passed as a flash attribute, so it survives the
        // redirect and is shown once on /login.
        redirectAttributes.addFlashAttribute("errorMessage", messageSource.getMessage(ERROR_LOGIN));

        // メソッド終了ログ
        systemLogger.debug(methodName, LOG_END);
        return "redirect:/login";

    }

    /**
     * ベータ期間のログインエラー時にログイン画面へリダイレクトする。
     *
     * @param redirectAttributes リダイレクト引数インスタンス
     * @return ログイン画面(login.html)へリダイレクトする。
     */
    @GetMapping("/beta-period-login-error")
    public String betaPeriodLoginError(RedirectAttributes redirectAttributes) {
        // The flash error keyed 201505 is carried to /login. Unlike loginerror, this route also
        // clears the current thread's SecurityContext before redirecting.
        redirectAttributes.addFlashAttribute("errorMessage", messageSource.getMessage("201505"));
        // ログインを取り消す
        SecurityContextHolder.clearContext();
        return "redirect:/login";
    }

}
