/*
 * Serves the user management screen. The GET handler reads stored users, skips banned ones,
 * decrypts IDs, masks passwords and sorts by ID. The register, update and delete handlers check
 * the login user's authority and/or that the service is stopped, validate the form, and call
 * private helpers that encrypt the ID and password before writing to the CSV store. Results reach
 * the list screen as flash attributes after a redirect to /user, except that changing one's own
 * record redirects to /logout. The error handler runs the same checks as delete and then only
 * reports a list failure.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.AccountDto;
import jp.co.ixdadex.oss.ups.va.entity.UserInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.UserForm;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import jp.co.ixdadex.oss.ups.va.service.LoginUserService;
import jp.co.ixdadex.oss.ups.va.service.UserService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * [User]画面コントローラ.
 */
@Controller
public class UserController extends BaseController {

    /** 権限エラー. */
    private final String MESSAGE_AUTHORITY_ERROR = "200001";

    /** 稼働中チェックエラー.*/
    private final String MESSAGE_RUNNING_ERROR = "200003";

    /** ユーザー情報エラー. */
    private final String MESSAGE_USER_ERROR = "201308";

    /** ユーザーサービス. */
    @Autowired
    private UserService userService;

    /**
     * コンストラクタ.
     */
    public UserController() {
        super(UserController.class);
    }

    /**
     * [User]画面初期表示 GETメソッド.
     * @param form UserForm
     * @param model Model
     * @param message メッセージ
     * @param errorMessage エラーメッセージ
     * @return user.html
     * @throws Exception 例外
     */
    @GetMapping("/user")
    public String user(UserForm form,
                Model model,
                @ModelAttribute("message") String message,
                @ModelAttribute("errorMessage") String errorMessage) throws Exception {

        // Gives this handler's own name for the start and end debug lines.
        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // ユーザー情報取得
        List<UserInfoEntity> userInfo = new ArrayList<UserInfoEntity>();
        // Holds display copies, so the masked password and decrypted ID never touch the loaded
        // entities.
        List<UserInfoEntity> newUserInfo = new ArrayList<UserInfoEntity>();
        try {
            // On failure userInfo stays empty and the page renders an empty list; no error message
            // is added to the model here.
            userInfo = csvUtilService.getUserInfo();
        } catch (Exception e) {
            // 例外発生時はログだけ出力
            systemLogger.trace(e.getMessage());
        }

        // パスワードのマスキング処理・除外ユーザーの除外処理
        for(UserInfoEntity user : userInfo) {

            // isBanUser receives the stored ID as read, before decryption.
            if (userService.isBanUser(user.getUserId())) {
                continue;
            }

            UserInfoEntity userInfoEntity = new UserInfoEntity();
            // パスワードをマスキング
            String maskedPassword = "";
            // The loop condition decrypts the password on each check; the mask length equals the
            // plaintext length, e.g. an 8-character password gives "********".
            for (int i = 0; i < CipherService.decrypt(user.getPassword()).length(); i++) {
                maskedPassword += "*";
            }

            // 暗号化済みので、復号化
            userInfoEntity.setUserId(CipherService.decrypt(user.getUserId()));
            userInfoEntity.setAuthorityCode(user.getAuthorityCode());
            // Only the mask reaches the model, never the real password.
            userInfoEntity.setPassword(maskedPassword);
            userInfoEntity.setMailAddress(user.getMailAddress());
            userInfoEntity.setSendEmailFlag(user.getSendEmailFlag());

            newUserInfo.add(userInfoEntity);
        }

        // ソート
        newUserInfo.sort(Comparator.comparing(UserInfoEntity::getUserId));

        model.addAttribute("list", newUserInfo);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);

        // ヘッダ、サイドバー共通項目設定
        setModelCommonInfo(model);

        systemLogger.debug(methodName, "end");
        return "user";
    }

    /**
     * [User]画面ユーザ追加ボタン処理 POSTメソッド.
     * @param form UserForm
     * @param result BindingResult
     * @param principal Principal
     * @param redirectAttributes redirectAttributes
     * @return user.html
     * @throws Exception 例外
     */
    @PostMapping("/user/register")
    public String registerUser(@Validated UserForm form,
                BindingResult result,
                Principal principal,
                RedirectAttributes redirectAttributes) throws Exception {

        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        String message = null;
        String errorMessage = null;

        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        // The login name is compared elsewhere against plaintext user IDs from requests.
        String loginUser = userDetails.getUsername();

        // ログインユーザが権限を持たない場合、処理を抜ける
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            // 権限ユーザではありません
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            // Rejected before validation, so no form checks run for a user without authority.
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            systemLogger.debug(methodName, "end");
            return "redirect:/user";
        }

        // フォームバリデーションチェック
        if (result.hasErrors()) {
            // Binding errors produce one generic message and skip the custom checks.
            errorMessage = _messageSource.getMessage("201502", new String[1], Locale.JAPAN);
        } else {
            // カスタムバリデーションチェック
            errorMessage = userService.checkNewFormValidation(form);
        }

        // commons-lang3 isBlank treats null, "" and whitespace as no error, so registration runs
        // only when every check passed.
        if (StringUtils.isBlank(errorMessage)) {
            // ユーザー情報登録
            registerUser(form);

            // ユーザー情報を追加しました
            message = messageSource.getMessage("201305");
        }

        // Both attributes are always added; one of them is null depending on the outcome.
        redirectAttributes.addFlashAttribute("message", message);
        redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

        systemLogger.debug(methodName, "end");
        return "redirect:/user";
    }

    /**
     * [User]画面ユーザ編集ボタン処理 POSTメソッド.
     * @param userId 編集対象のユーザID
     * @param form UserForm
     * @param result BindingResult
     * @param principal Principal
     * @param redirectAttributes redirectAttributes
     * @return user.html
     * @throws Exception 例外
     */
    @PostMapping("/user/update")
    public String updateUser(@RequestParam(value = "updateUserId") String userId,
                @Validated UserForm form,
                BindingResult result,
                Principal principal,
                RedirectAttributes redirectAttributes) throws Exception {

        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        String message = null;
        String errorMessage = null;

        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        String loginUser = userDetails.getUsername();

        // サービス稼働中は処理を抜ける
        if (SharedInfo.isRunning()) {
            // 停止状態ではありません
            errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[]{SharedInfo.getStopStartStatus().getText()}, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            systemLogger.debug(methodName, "end");
            return "redirect:/user";
        }

        // フォームバリデーションチェック
        if (result.hasErrors()) {
            errorMessage = _messageSource.getMessage("201502", new String[1], Locale.JAPAN);
        } else {
            // カスタムバリデーションチェック
            errorMessage = userService.checkUpdateFormValidation(userId, form);
        }

        // A non-blank validation message skips all updating and is shown on the list screen.
        if (StringUtils.isBlank(errorMessage)) {

            // ログインユーザが権限を持たない場合、自分自身の情報のみ更新できる
            if (LoginUserService.checkAuthorityUser(loginUser)) {
                // For a user without authority (true from checkAuthorityUser), only the own record
                // may change, compared as plain strings; keepAuthority=true copies the stored
                // authority code so the form cannot change it.
                if (loginUser.equals(userId)) {
                    // ユーザー情報更新（権限は現在の値を維持する）
                    updateUser(form, userId, true);

                    // ユーザー情報を編集しました
                    message = _messageSource.getMessage("201306", new String[1], Locale.JAPAN);
                    redirectAttributes.addFlashAttribute("message", message);

                    systemLogger.debug(methodName, "end");
                    // After changing their own record the user is sent to logout instead of the
                    // list screen.
                    return "redirect:/logout";
                } else {
                    // Editing another user's record without authority gives the authority error,
                    // and nothing is written.
                    errorMessage = _messageSource.getMessage("200001", new String[1], Locale.JAPAN);
                }
            } else {
                // ユーザー情報更新
                updateUser(form, userId);

                // ユーザー情報を編集しました。
                message = _messageSource.getMessage("201306", new String[1], Locale.JAPAN);
                // A user with authority who edits their own record is also sent to logout; edits
                // to other users return to the list.
                if (loginUser.equals(userId)) {
                    redirectAttributes.addFlashAttribute("message", message);

                    systemLogger.debug(methodName, "end");
                    return "redirect:/logout";
                }
            }
        }

        redirectAttributes.addFlashAttribute("message", message);
        redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

        systemLogger.debug(methodName, "end");
        return "redirect:/user";
    }

    /**
     * [User]画面ユーザ削除ボタン処理 POSTメソッド.
     * @param userId 削除対象のユーザID
     * @param form UserForm
     * @param principal Principal
     * @param redirectAttributes redirectAttributes
     * @return user.html
     */
    @PostMapping("/user/delete")
    public String deleteUser(@RequestParam(value = "deleteUserId") String userId,
                UserForm form,
                Principal principal,
                RedirectAttributes redirectAttributes) {

        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        String message = null;
        String errorMessage = null;

        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        String loginUser = userDetails.getUsername();

        // ログインユーザが権限を持たない場合、処理を抜ける
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            // 権限ユーザではありません
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            systemLogger.debug(methodName, "end");
            return "redirect:/user";
        }

        // サービス稼働中は処理を抜ける
        if (SharedInfo.isRunning()) {
            // 停止状態ではありません
            errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[]{SharedInfo.getStopStartStatus().getText()}, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            systemLogger.debug(methodName, "end");
            return "redirect:/user";
        }

        // The logged-in user cannot delete their own record; every other user ID is passed to
        // deletion.
        if (loginUser.equals(userId)) {

            // ログイン中のユーザーは削除できません
            errorMessage = _messageSource.getMessage("201304", new String[1], Locale.JAPAN);
        } else {
            // ユーザ削除処理
            deleteUser(userId);

            // ユーザー情報を削除しました
            message = _messageSource.getMessage("201307", new String[1], Locale.JAPAN);
        }

        redirectAttributes.addFlashAttribute("message", message);
        redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

        systemLogger.debug(methodName, "end");
        return "redirect:/user";

    }

    /**
     * ユーザー情報登録.
     * @param form UserForm
     */
    private void registerUser(UserForm form) {
        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // ユーザー情報登録
        List<UserInfoEntity> userInfo = new ArrayList<UserInfoEntity>();
        UserInfoEntity userInfoEntity = new UserInfoEntity();
        // Both the ID and the password are encrypted before storage, so readers such as user()
        // must decrypt them.
        userInfoEntity.setUserId(CipherService.encrypt(form.getUserId()));
        userInfoEntity.setPassword(CipherService.encrypt(form.getPassword()));
        userInfoEntity.setAuthorityCode(form.getAuthorityCode());
        userInfoEntity.setMailAddress(form.getMailAddress());
        userInfoEntity.setSendEmailFlag(form.getSendEmailFlag());

        userInfo.add(userInfoEntity);
        try {
            // A single new row is inserted. A failure is logged and rethrown, so the caller does
            // not report success.
            csvUtilService.insertUserInfo(userInfo);
        } catch (Exception e) {
            // 例外発生時はログ出力後、呼び出し元へ送出
            systemLogger.trace(e.getMessage());
            // Wrapping in the unchecked IllegalStateException lets the checked exception pass out
            // of this method without a throws clause; the calling handler does not catch it, so no
            // flash message is set.
            throw new IllegalStateException(e);
        }

        systemLogger.debug(methodName, "end");
    }

    /**
     * ユーザー情報更新.
     * @param form UserForm
     * @param userId 更新対象のユーザID
     */
    private void updateUser(UserForm form, String userId) {
        // keepAuthority=false means the authority code from the form is stored as is.
        updateUser(form, userId, false);
    }

    /**
     * ユーザー情報更新.
     * @param form UserForm
     * @param userId 更新対象のユーザID
     * @param keepAuthority 登録済みの権限を維持する場合はtrue
     */
    private void updateUser(UserForm form, String userId, boolean keepAuthority) {
        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // ユーザー情報更新
        UserInfoEntity userInfoEntity = new UserInfoEntity();
        // The new row gets the encrypted form ID, while the row to replace is chosen by the
        // plaintext userId passed to updateUserInfo below.
        userInfoEntity.setUserId(CipherService.encrypt(form.getUserId()));
        userInfoEntity.setAuthorityCode(form.getAuthorityCode());
        userInfoEntity.setPassword(CipherService.encrypt(form.getPassword()));
        userInfoEntity.setMailAddress(form.getMailAddress());
        userInfoEntity.setSendEmailFlag(form.getSendEmailFlag());
        try {
            if (keepAuthority) {
                // Stored IDs are decrypted and compared with userId; the first match supplies the
                // authority code.
                boolean found = false;
                for (UserInfoEntity user : csvUtilService.getUserInfo()) {
                    if (userId.equals(CipherService.decrypt(user.getUserId()))) {
                        userInfoEntity.setAuthorityCode(user.getAuthorityCode());
                        found = true;
                        break;
                    }
                }
                // When no stored user matches, nothing is written and no exception is raised.
                if (!found) {
                    systemLogger.debug(methodName, "end");
                    return;
                }
            }
            // Exceptions from reading or writing are logged and rethrown, so the caller does not
            // report the update.
            csvUtilService.updateUserInfo(userInfoEntity, userId);
        } catch (Exception e) {
            // 例外発生時はログ出力後、呼び出し元へ送出
            systemLogger.trace(e.getMessage());
            throw new IllegalStateException(e);
        }

        systemLogger.debug(methodName, "end");
    }

    /**
     * ユーザー情報削除.
     * @param userId 削除対象のユーザID
     */
    private void deleteUser(String userId) {
        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        List<String> targetlist = new ArrayList<String>();
        // The target holds the ID encrypted the same way registerUser stores it.
        targetlist.add(CipherService.encrypt(userId));
        try {
            csvUtilService.deleteUserInfo(targetlist);
        } catch (Exception e) {
            // 例外発生時はログ出力後、呼び出し元へ送出
            systemLogger.trace(e.getMessage());
            throw new IllegalStateException(e);
        }

        systemLogger.debug(methodName, "end");
    }

    /**
     * [User]画面 ユーザー一覧取得時エラー表示.
     * @param principal Principal
     * @param redirectAttributes redirectAttributes
     * @return user.html
     */
    @PostMapping("/user/error")
    public String userError(Principal principal,
            RedirectAttributes redirectAttributes) {
        // Runs the same authority and running checks as delete before setting the list-failure
        // message.
        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        String errorMessage = null;

        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        String loginUser = userDetails.getUsername();

        // ログインユーザが権限を持たない場合、処理を抜ける
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            // 権限ユーザではありません
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            systemLogger.debug(methodName, "end");
            return "redirect:/user";
        }

        // サービス稼働中は処理を抜ける
        if (SharedInfo.isRunning()) {
            // 停止状態ではありません
            errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[]{SharedInfo.getStopStartStatus().getText()}, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            systemLogger.debug(methodName, "end");
            return "redirect:/user";
        }

        // ユーザー情報一覧の取得に失敗しました
        errorMessage = _messageSource.getMessage(MESSAGE_USER_ERROR, new String[1], Locale.JAPAN);
        // Always sets the error message when the checks pass; no user data is read or changed.
        redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

        systemLogger.debug(methodName, "end");
        return "redirect:/user";
    }

}
