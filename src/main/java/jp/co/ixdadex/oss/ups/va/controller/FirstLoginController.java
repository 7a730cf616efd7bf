/*
 * Serves the first-login screen and registers the administrator account from its form.
 * Registration runs in beta or commercial mode, depending on whether the logged-in user ID equals
 * the decrypted beta user. After registering, it logs the user out with a flash message so they
 * sign in again. Any validation error re-renders the same screen with an error message.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import java.util.Locale;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.form.FirstLoginForm;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import jp.co.ixdadex.oss.ups.va.service.FirstLoginService;
import jp.co.ixdadex.oss.ups.va.util.VirtuAttendantUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * <p>初回ログイン</p>
 *
 */
@Controller
public class FirstLoginController extends BaseController {

	@Autowired
	private FirstLoginService firstLoginService;

	public FirstLoginController() {
		super(FirstLoginController.class);
	}

	/**
	 * 初回ログイン画面初期表示.
	 *
	 * @param form  初回ログインのフォーム
	 * @param model モデル
	 * @return 初回ログイン画面
	 */
	@GetMapping("/firstlogin")
	public String firstLogin(FirstLoginForm form, Model model) throws Exception {
		setModelCommonInfo(model);
		return "firstlogin";
	}

	@PostMapping("/firstlogin/register")
	public String registerAdminUser(
			@Validated FirstLoginForm form,
			BindingResult result,
			Model model,
			RedirectAttributes redirectAttributes
	) throws Exception {
		String message = null;
		String errorMessage = null;
		// Bean-validation errors take precedence and show one generic message; the service's own
		// checks run only when binding succeeded.
		if (result.hasErrors()) {
			errorMessage = _messageSource.getMessage("201502", new String[1], Locale.JAPAN);
		} else {
			errorMessage = firstLoginService.checkValidation(form);
			if (StringUtils.isBlank(errorMessage)) {
				final ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");
				// Only the user ID decides the mode here, whereas the login handler also compares
				// the beta password.
				String betaUserId = CipherService.decrypt(resourceBundle.getString("beta.user"));
				// ベータ版ユーザとしてログインしている場合
				if (VirtuAttendantUtils.getLoginUserId().equals(betaUserId)) {
					// ベータモードの登録処理
					firstLoginService.processBetaMode(form);
					message = messageSource.getMessage("201506");
					eventLogger.info(messageSource.getMessage("SYS001001"));
				} else { // 商用モードの登録処理
					firstLoginService.processCommercialMode(form);
					message = messageSource.getMessage("201504");
					// イベントログ(初回ログイン実行)
					eventLogger.info(messageSource.getMessage("SYS001002"));
				}
				// Both modes append the same follow-up message, joined with an HTML line break.
				message += "<br>" + messageSource.getMessage("201501");
				redirectAttributes.addFlashAttribute("message", message);
				// The flash attribute survives this single redirect, so the message appears on the
				// page reached after logout.
				return "redirect:/logout";
			}
		}
		model.addAttribute("errorMessage", errorMessage);
		return "firstlogin";
	}

}
