/*
 * Drives the script screen through MockMvc with an admin session: a script is inserted, read back,
 * edited, run on a host and deleted, and each step is checked against the page, the command file
 * data/script/U1.txt and the row in data/csv/scriptInfo.txt. fields fills the form shared by
 * insert and edit, follow posts with a CSRF token and then loads /script so the flash message can
 * be seen, and execute posts a command and returns the raw response. Later steps of the first test
 * act on the id U1 created by the insert, so they must run in the order written.
 */
package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import stubs.StandIns;

class ScriptTest extends AppTestBase {

	@Autowired
	SimpleMessageSource messages;

	@Test
	void scriptAddedEditedRunOnHostAndDeleted() throws Exception {
		StandIns hosts = hosts();
		MockHttpSession session = adminSession();
		// The test expects the first inserted script to get id U1, so it relies on the script
		// table starting with no rows.
		String page = follow(session, fields(post("/script/insert"), "backup", "echo first"));
		assertThat(page).contains(messages.getMessage("201101")).contains("backup").contains("127.0.0.41");
		Path file = Paths.get("data/script/U1.txt");
		assertThat(Files.readString(file)).isEqualTo("echo first");
		// The password column must hold the CipherService.encrypt output, and the plain password
		// followed by a closing quote must not appear, so it is not stored as a CSV field of its
		// own.
		assertThat(Files.readString(Paths.get("data/csv/scriptInfo.txt"))).contains("\"U1\",\"backup\"")
				.contains(CipherService.encrypt(StandIns.HOST_PASSWORD)).doesNotContain(StandIns.HOST_PASSWORD + "\"");

		// setvalue answers with JSON whose command is read back from U1.txt, as the assertion
		// below shows.
		String json = mvc.perform(get("/script/setvalue").session(session).param("scriptId", "U1")).andReturn().getResponse()
				.getContentAsString();
		assertThat(json).contains("\"command\":\"echo first\"").contains("\"userId\":\"root\"");

		// Two lines plus a shell arithmetic expansion, so the later run can show that each line is
		// sent separately and that the host evaluates $((6*7)) to 42.
		page = follow(session, fields(post("/script/edit"), "backup2", "echo edited\necho $((6*7))").param("updateScriptId", "U1"));
		assertThat(page).contains(messages.getMessage("201102")).contains("backup2");
		assertThat(Files.readString(file)).isEqualTo("echo edited\necho $((6*7))");

		String result = execute(session, "echo edited\necho $((6*7))", StandIns.HOST_PASSWORD);
		// Expected body: the message, a newline, then the output lines joined by newlines, the
		// first one prefixed with "$".
		assertThat(result).isEqualTo(messages.getMessage("201107") + "\n$edited\n42");
		// timeoutPeriod is 1 minute in fields and execute, so each line is wrapped as "timeout 60
		// ...", with 60 seconds.
		assertThat(hosts.scriptHost.getCommands()).contains("timeout 60 echo edited", "timeout 60 echo $((6*7))");

		page = follow(session, post("/script/delete").param("deleteScriptId", "U1"));
		assertThat(page).contains(messages.getMessage("201103")).doesNotContain("backup2");
		assertThat(file).doesNotExist();
		// Deleting the only script leaves the table empty.
		assertThat(Files.readString(Paths.get("data/csv/scriptInfo.txt"))).isEmpty();
	}

	@Test
	void failingTimedOutAndUnreachableCommandsGiveTheirMessages() throws Exception {
		hosts();
		MockHttpSession session = adminSession();
		assertThat(execute(session, "ls /no-such-dir", StandIns.HOST_PASSWORD)).startsWith(messages.getMessage("201105") + "\n$")
				.contains("No such file");
		// the screen's timeout is in minutes; a command that times out by itself ends with the same status 124
		assertThat(execute(session, "timeout 1 sleep 10", StandIns.HOST_PASSWORD)).startsWith(messages.getMessage("201108"));
		// A login failure gives only the message, with no "$" output part.
		assertThat(execute(session, "echo x", "wrong-pass")).isEqualTo(messages.getMessage("201106"));
	}

	@Test
	void generalUserIsRefusedAndNothingRuns() throws Exception {
		StandIns hosts = hosts();
		// Replaces the user table with a single row whose name and password are encrypted, which
		// this test logs in with as a general user.
		writeTable("userInfo.txt", "\"" + CipherService.encrypt("user2") + "\",\"1\",\"" + CipherService.encrypt("pw22")
				+ "\",\"\",\"\",\"2026/12/01 00:00:00\",\"2026/12/01 00:00:00\"");
		MockHttpSession general = new MockHttpSession();
		login(general, "user2", "pw22");
		assertThat(execute(general, "echo by-general", StandIns.HOST_PASSWORD)).isEqualTo(messages.getMessage("200001"));
		// Besides the refusal message, no command containing the marker may have reached the host.
		assertThat(hosts.scriptHost.getCommands()).noneMatch(command -> command.contains("by-general"));
	}

	private MockHttpServletRequestBuilder fields(MockHttpServletRequestBuilder request, String name, String command) {
		return request.param("scriptName", name).param("description", "nightly").param("hostName", "127.0.0.41")
				.param("port", "22").param("userId", StandIns.HOST_USER).param("password", StandIns.HOST_PASSWORD)
				.param("timeoutPeriod", "1").param("command", command);
	}

	/** Posts, then shows the screen it redirects to (with the flash message kept in the session), as the browser would. */
	private String follow(MockHttpSession session, MockHttpServletRequestBuilder request) throws Exception {
		MvcResult done = mvc.perform(request.session(session).with(csrf())).andReturn();
		// A successful form post must redirect to /script; a form that fails validation stops the
		// test here.
		assertThat(done.getResponse().getRedirectedUrl()).isEqualTo("/script");
		return mvc.perform(get("/script").session(session)).andReturn().getResponse()
				.getContentAsString();
	}

	private String execute(MockHttpSession session, String command, String password) throws Exception {
		// The port is sent as sshport here, while the insert and edit form in fields uses port.
		return mvc.perform(post("/script/execute").session(session).with(csrf()).param("scriptName", "run").param("command", command)
				.param("hostName", "127.0.0.41").param("sshport", "22").param("userId", StandIns.HOST_USER)
				.param("password", password).param("timeoutPeriod", "1")).andReturn().getResponse().getContentAsString();
	}
}
