/*
 * Checks application start-up and the login flow. The first test expects both stop-condition
 * monitor threads running, the trap and card ports taken, and a login form. The other tests log in
 * through the base class helper and follow each redirect by hand, passing the session or the flash
 * map along where a message must carry over: the first login registers a new account and logs out,
 * a wrong password ends on the login page with a message, and an account is refused once the mode
 * table holds a beta period.
 */
package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import jp.co.ixdadex.oss.ups.va.thread.StopConditionDetectionRedundantThread;
import jp.co.ixdadex.oss.ups.va.thread.StopConditionDetectionSingleThread;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

class LoginTest extends AppTestBase {

	/**
	 * Injected only to check the thread was started with the application context.
	 */
	@Autowired
	StopConditionDetectionSingleThread singleThread;
	@Autowired
	StopConditionDetectionRedundantThread redundantThread;
	@Autowired
	SimpleMessageSource messages;

	@Test
	void startsWithMonitorsAndServesLogin() throws Exception {
		// Both monitors are expected to run as soon as the context is up, before any login.
		assertThat(singleThread.isAlive()).isTrue();
		assertThat(redundantThread.isAlive()).isTrue();
		// the trap listener's thread ends once its UDP port is bound; the single-card monitor listens on 10004
		// (bound, not connected to: an empty connection ends that monitor)
		assertThatThrownBy(() -> new DatagramSocket(10162, InetAddress.getByName("127.0.0.1"))).isInstanceOf(BindException.class);
		// A second bind on the port fails with BindException only while the application holds it,
		// which shows the monitor is listening without sending it a connection.
		assertThatThrownBy(() -> new ServerSocket(10004)).isInstanceOf(BindException.class);
		// The login page is served with no session, so it must not demand authentication.
		String page = mvc.perform(get("/login")).andReturn().getResponse().getContentAsString();
		assertThat(page).contains("name=\"username\"").contains("name=\"password\"");
	}

	@Test
	void firstLoginRegistersUserThenLogsOutWithMessageShownOnce() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// These credentials lead to the first-login screen instead of the main screen, and the
		// session then carries the half-done login into registration.
		assertThat(login(session, "firstuser", "firstpass").getResponse().getRedirectedUrl()).isEqualTo("/firstlogin");

		// All three fields empty is expected to re-render the form with message 201502 rather than
		// redirect.
		String empty = register(session, "", "", "").getResponse().getContentAsString();
		assertThat(empty).contains(messages.getMessage("201502"));
		// Matching user ID but differing confirmation brings message 201503.
		String mismatch = register(session, "admin1", "pass1234", "pass9999").getResponse().getContentAsString();
		assertThat(mismatch).contains(messages.getMessage("201503"));

		MvcResult done = register(session, "admin1", "pass1234", "pass1234");
		// A valid registration ends in a redirect to logout, so the new account has to log in
		// again.
		assertThat(done.getResponse().getRedirectedUrl()).isEqualTo("/logout");
		// CipherService.encrypt must give the same text for the same input for this check to work;
		// the new user is stored and the first user's row is gone from the table.
		assertThat(Files.readString(Paths.get("data/csv/userInfo.txt"))).contains(CipherService.encrypt("admin1"))
				.doesNotContain(CipherService.encrypt("firstuser"));

		// The flash map from registration is passed on so the logout step gets the message to show
		// later.
		mvc.perform(get("/logout").session(session).flashAttrs(done.getFlashMap())).andExpect(redirectedUrl("/logout/done"));
		mvc.perform(get("/logout/done").session(session)).andExpect(redirectedUrl("/login"));
		// The first sessionless GET of the login page shows 201504 and the next one no longer
		// does, so the message is shown once and then dropped.
		assertThat(mvc.perform(get("/login")).andReturn().getResponse().getContentAsString()).contains(messages.getMessage("201504"));
		assertThat(mvc.perform(get("/login")).andReturn().getResponse().getContentAsString()).doesNotContain(messages.getMessage("201504"));

		// A fresh session logs in with the registered account and goes straight to the
		// basic-setting check.
		assertThat(login(new MockHttpSession(), "admin1", "pass1234").getResponse().getRedirectedUrl()).isEqualTo("/basicsetting/check");
	}

	@Test
	void wrongPasswordEndsOnLoginWithMessage() throws Exception {
		// A failed password sends the browser to /login-error, which in turn redirects to /login.
		assertThat(login(new MockHttpSession(), "firstuser", "wrong").getResponse().getRedirectedUrl()).isEqualTo("/login-error");
		MvcResult error = mvc.perform(get("/login-error")).andExpect(redirectedUrl("/login")).andReturn();
		// The flash map produced by /login-error is what carries message 200101 onto the login
		// page.
		String page = mvc.perform(get("/login").flashAttrs(error.getFlashMap())).andReturn().getResponse().getContentAsString();
		assertThat(page).contains(messages.getMessage("200101"));
	}

	@Test
	void loginRefusedOnceBetaPeriodExpired() throws Exception {
		// The mode table is rewritten with one beta-period row; the test expects its period to
		// rule out logging in.
		writeTable("modeInfo.txt", "\"2\",\"\",\"2\",\"2026/01/01\",\"00:00:00\",\"2026/04/01\",\"00:00:00\",\"\",\"\"");
		MockHttpSession session = new MockHttpSession();
		// The user table is replaced so admin1 exists with this password regardless of earlier
		// tests.
		writeTable("userInfo.txt", "\"" + CipherService.encrypt("admin1") + "\",\"9\",\"" + CipherService.encrypt("pass1234") + "\",\"\",\"\",\"\",\"\"");
		// Correct credentials still end on the beta-period error instead of the main screen.
		assertThat(login(session, "admin1", "pass1234").getResponse().getRedirectedUrl()).isEqualTo("/beta-period-login-error");
		mvc.perform(get("/beta-period-login-error").session(session)).andExpect(redirectedUrl("/login"));
		// After the refusal the session is not signed in: a protected page redirects to a URL
		// ending in /login.
		assertThat(mvc.perform(get("/nodelist").session(session)).andReturn().getResponse().getRedirectedUrl()).endsWith("/login");
	}

	/**
	 * Posts the first-login form with CSRF in the given session and returns the result, so callers
	 * can read either the re-rendered page or the redirect.
	 */
	private MvcResult register(MockHttpSession session, String userId, String password, String confirm) throws Exception {
		return mvc.perform(post("/firstlogin/register").session(session).with(csrf())
				.param("userId", userId).param("password", password).param("passwordConfirm", confirm)).andReturn();
	}
}
