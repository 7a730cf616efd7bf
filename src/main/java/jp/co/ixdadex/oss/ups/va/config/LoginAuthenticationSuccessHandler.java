/*
 * Chooses where to send a user right after a successful login, then records the login in the event
 * log. Credentials that match the decrypted first-use account go to /firstlogin. Otherwise
 * checkTransitionBetaMode may pick a beta-mode target, and failing that, the presence of stored
 * node information picks between the basic-settings check and the node list. Any exception while
 * choosing redirects to /login-error instead.
 */
package jp.co.ixdadex.oss.ups.va.config;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.ixdadex.oss.ups.va.dto.ModeInfoDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.log.EventLogger;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import jp.co.ixdadex.oss.ups.va.service.CsvUtilService;
import jp.co.ixdadex.oss.ups.va.util.VirtuAttendantUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/**
 * <p>ログイン認可に成功したときの処理
 *
 */
public class LoginAuthenticationSuccessHandler implements AuthenticationSuccessHandler{

	public static final String MESSAGE = "messages";
	public static final String EVENTLOG_LOGIN_MESSAGE = "BA203012";

	/**このクラスで利用するユーティリティ */
	private static final CsvUtilService csvUtilService= CsvUtilService.getInstance();

	/** システムログ */
	private static SystemLogger systemLogger = SystemLogger.getInstance(LoginAuthenticationSuccessHandler.class);

	/** イベントログ */
	private static EventLogger eventLogger = EventLogger.getInstance(LoginAuthenticationSuccessHandler.class);

	/**
	 * This is an instance field, so each handler loads systemconfig once, while the encrypted
	 * account settings are decrypted again on every login.
	 */
	ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");

	/**
	 * (非 Javadoc)
	 *
	 * @see org.springframework.security.web.authentication.AuthenticationSuccessHandler#onAuthenticationSuccess(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, org.springframework.security.core.Authentication)
	 */
	@Override
	public void onAuthenticationSuccess(
			HttpServletRequest request,
			HttpServletResponse response,
			Authentication authentication
	) throws IOException, ServletException {
		// The principal comes from the security context rather than the authentication parameter,
		// and both its user ID and its password are compared against decrypted configuration
		// values.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		UserDetails principal = (UserDetails)auth.getPrincipal();
		String loginUserId = principal.getUsername();
    	String loginPassword = principal.getPassword();
    	String firstUserId = CipherService.decrypt(resourceBundle.getString("first.user"));
    	String firstPassword = CipherService.decrypt(resourceBundle.getString("first.password"));
    	RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
    	try {
    		// 1. 初回ユーザとしてログインした時の処理
    		if (loginUserId.equals(firstUserId) && loginPassword.equals(firstPassword)) {
    			redirectStrategy.sendRedirect(request, response, "/firstlogin");

    		} else {
    			// 2. ベーター期間がチェックする
    			String transition = checkTransitionBetaMode();
    			// A non-blank result means beta mode decided the target; a blank result means the
    			// node-information check runs next.
    			if (StringUtils.isNoneBlank(transition)) {
    				redirectStrategy.sendRedirect(request, response, transition);

					// Returning here skips the login event log at the end of the method.
					return;
				}

    			// 3. ノード情報の有無で遷移先を切り替える
    			List<NodeInfoEntity> nodeInfo = null;
    			nodeInfo = csvUtilService.getNodeInfo();
    			// CollectionUtils treats null the same as empty, so with no registered nodes the
    			// user is sent to the basic-settings check first.
    			if (CollectionUtils.isEmpty(nodeInfo)) {
    				redirectStrategy.sendRedirect(request, response, "/basicsetting/check");
    			} else {
    				redirectStrategy.sendRedirect(request, response, "/nodelist");
    			}
    		}
    	} catch (Exception e) {
    		systemLogger.error(e.getMessage(), e);
    		// Errors from decryption, CSV reading or the beta check all end here, and the login
    		// event log is still written afterwards.
    		redirectStrategy.sendRedirect(request, response, "/login-error");
    	}
    	ResourceBundle msgResourceBundle=ResourceBundle.getBundle(MESSAGE);
    	// The message pattern keyed by EVENTLOG_LOGIN_MESSAGE receives the user ID as its first
    	// argument.
    	eventLogger.info(MessageFormat.format(msgResourceBundle.getString(EVENTLOG_LOGIN_MESSAGE), loginUserId));
	}

	/**
	 * Returns the redirect path forced by beta mode, or an empty string when beta mode is off or
	 * imposes nothing. With beta mode enabled, the beta account is routed to /firstlogin before
	 * expiry is checked. Any other user is sent to /beta-period-login-error once the period has
	 * expired.
	 */
	private String checkTransitionBetaMode() throws Exception {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		UserDetails principal = (UserDetails)auth.getPrincipal();
		String loginUserId = principal.getUsername();
    	String loginPassword = principal.getPassword();
    	ModeInfoDto betaModeInfoDto = csvUtilService.getModeInfoDto("2");
    	if (betaModeInfoDto.isEnabled()) {
    		String betaUserId = CipherService.decrypt(resourceBundle.getString("beta.user"));
    		String betaPassword = CipherService.decrypt(resourceBundle.getString("beta.password"));
    		// ２．ベーター期間なら、ベーター期間ユーザとしてログインした時の処理
			if (loginUserId.equals(betaUserId) && loginPassword.equals(betaPassword)) {
				return "/firstlogin";

			}

			// ３．ベーター期間切り替えるの処理を行う
			if (VirtuAttendantUtils.isExpiredBetaMode()) {
				// ベーター期間が切れたので、ベーター期間に失敗のメッセージを画面上に表示されます。
				return "/beta-period-login-error";
			}

    	}

    	return StringUtils.EMPTY;
	}

}
