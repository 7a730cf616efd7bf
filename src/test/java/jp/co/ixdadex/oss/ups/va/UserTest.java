/*
 * Drives the user screen through MockMvc. Register, update and delete posts each redirect to
 * /user, whose reloaded page shows the flash message and the user list. userInfo.txt is read to
 * check the stored rows, which hold user ids in encrypted form. One test takes a user through
 * register, update and delete. The other checks that each refused request gives its message and
 * leaves the file unchanged, and that a second user, written straight into the table and logged
 * in, is refused all three operations.
 */
package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.file.Files;
import java.nio.file.Paths;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class UserTest extends AppTestBase {

	@Autowired
	SimpleMessageSource messages;

	@Test
	void userRegisteredUpdatedAndDeleted() throws Exception {
		MockHttpSession admin = adminSession();
		String page = follow(admin, user(post("/user/register"), "user2", "pw22", "pw22"));
		// Passwords are masked with one asterisk per character: pw22 gives ****, and pw333 after
		// the update gives *****.
		assertThat(page).contains(messages.getMessage("201305")).contains("<td>user2</td>").contains("<td>****</td>");
		assertThat(Files.readString(Paths.get("data/csv/userInfo.txt"))).contains(CipherService.encrypt("user2"));

		page = follow(admin, user(post("/user/update"), "user2", "pw333", "pw333").param("updateUserId", "user2")
				.param("oldPassword", "pw22"));
		assertThat(page).contains(messages.getMessage("201306")).contains("<td>*****</td>");
		// Logging in with the new password in a fresh session ends in a redirect that does not
		// contain "error".
		assertThat(login(new MockHttpSession(), "user2", "pw333").getResponse().getRedirectedUrl()).doesNotContain("error");

		page = follow(admin, post("/user/delete").param("deleteUserId", "user2"));
		assertThat(page).contains(messages.getMessage("201307")).doesNotContain("<td>user2</td>");
		assertThat(Files.readString(Paths.get("data/csv/userInfo.txt"))).doesNotContain(CipherService.encrypt("user2"));
	}

	@Test
	void refusedCasesGiveTheirMessages() throws Exception {
		MockHttpSession admin = adminSession();
		String table = Files.readString(Paths.get("data/csv/userInfo.txt"));
		// The refused cases run in turn: an existing id, a confirmation that differs, the id
		// betauser, the initial user, and all fields empty.
		assertThat(follow(admin, user(post("/user/register"), "admin1", "pw22", "pw22"))).contains(messages.getMessage("201301"));
		assertThat(follow(admin, user(post("/user/register"), "user2", "pw22", "pw99"))).contains(messages.getMessage("201303"));
		assertThat(follow(admin, user(post("/user/register"), "betauser", "pw22", "pw22"))).contains(messages.getMessage("201309"));
		// UserAnnotation: the initial user with its initial password
		assertThat(follow(admin, user(post("/user/register"), "firstuser", "firstpass", "firstpass")))
				.contains(messages.getMessage("201502"));
		assertThat(follow(admin, user(post("/user/register"), "", "", ""))).contains(messages.getMessage("201502"));
		assertThat(follow(admin, user(post("/user/update"), "admin1", "pw22", "pw22").param("updateUserId", "admin1")
				.param("oldPassword", "wrong"))).contains(messages.getMessage("201302"));
		assertThat(follow(admin, post("/user/delete").param("deleteUserId", "admin1"))).contains(messages.getMessage("201304"));
		// None of the refused posts changed the file.
		assertThat(Files.readString(Paths.get("data/csv/userInfo.txt"))).isEqualTo(table);

		// user2 is appended directly with its id and password encrypted, so it can log in without
		// going through the register screen.
		writeTable("userInfo.txt", table.trim(), "\"" + CipherService.encrypt("user2") + "\",\"1\",\"" + CipherService.encrypt("pw22")
				+ "\",\"\",\"0\",\"2026/12/01 00:00:00\",\"2026/12/01 00:00:00\"");
		MockHttpSession general = new MockHttpSession();
		login(general, "user2", "pw22");
		String refused = messages.getMessage("200001");
		assertThat(follow(general, user(post("/user/register"), "user3", "pw33", "pw33"))).contains(refused);
		assertThat(follow(general, user(post("/user/update"), "admin1", "pw33", "pw33").param("updateUserId", "admin1")
				.param("oldPassword", "pass1234"))).contains(refused);
		assertThat(follow(general, post("/user/delete").param("deleteUserId", "admin1"))).contains(refused);
		// admin1 is still there and user3 was never written.
		assertThat(Files.readString(Paths.get("data/csv/userInfo.txt"))).contains(CipherService.encrypt("admin1"))
				.doesNotContain(CipherService.encrypt("user3"));
	}

	private MockHttpServletRequestBuilder user(MockHttpServletRequestBuilder request, String userId, String password,
			String confirm) {
		// Authority code, mail address and mail flag are fixed; only the id and the two password
		// fields vary.
		return request.param("userId", userId).param("authorityCode", "1").param("password", password)
				.param("passwordConfirm", confirm).param("mailAddress", "user@example.com").param("sendEmailFlag", "0");
	}

	/** Posts, then shows the screen it redirects to (with the flash message kept in the session). */
	private String follow(MockHttpSession session, MockHttpServletRequestBuilder request) throws Exception {
		MvcResult done = mvc.perform(request.session(session).with(csrf())).andReturn();
		// Fails the test unless the post redirects to /user, which each register, update and
		// delete here is expected to do.
		assertThat(done.getResponse().getRedirectedUrl()).isEqualTo("/user");
		return mvc.perform(get("/user").session(session)).andReturn().getResponse().getContentAsString();
	}
}
