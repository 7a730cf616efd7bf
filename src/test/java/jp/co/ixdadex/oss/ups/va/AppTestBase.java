package jp.co.ixdadex.oss.ups.va;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import jp.co.ixdadex.oss.ups.va.service.CipherService;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import stubs.StandIns;

/**
 * The program as it starts (one context for all tests), run in target/run on a fresh copy of data/ for each test.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class AppTestBase {

	/**
	 * The project root, two levels up from target/run unless the basedir property says otherwise;
	 * data/ and stubs/ are copied or linked from here.
	 */
	protected static final Path BASEDIR = Paths.get(System.getProperty("basedir", "../.."));

	@Autowired
	protected MockMvc mvc;

	@BeforeEach
	void freshData() throws Exception {
		// the log folder stays: the logger holds its files open
		File data = new File("data");
		// listFiles gives null when data/ does not exist yet, as on a first run; the empty array
		// makes the loop do nothing then.
		for (File file : Optional.ofNullable(data.listFiles()).orElse(new File[0])) {
			if (!file.getName().equals("log")) {
				FileUtils.forceDelete(file);
			}
		}
		// log is also skipped when copying, so the files the logger holds open are never
		// overwritten.
		FileUtils.copyDirectory(BASEDIR.resolve("data").toFile(), data, file -> !file.getName().equals("log"));
		if (!Files.exists(Paths.get("stubs"))) {
			// stubs is linked, not copied, so the run always reads the project's own stubs; the
			// link is made once and then left in place.
			Files.createSymbolicLink(Paths.get("stubs"), BASEDIR.resolve("stubs").toAbsolutePath());
		}
	}

	/** Writes a table of the copy. */
	protected static void writeTable(String name, String... rows) throws Exception {
		// Every row ends in a newline, so writing no rows leaves a file holding a single newline.
		Files.write(Paths.get("data/csv", name), (String.join("\n", rows) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** The host stand-ins, started once for all tests. */
	protected static StandIns hosts() throws Exception {
		return StandIns.start();
	}

	/** A session of the administrator admin1 (password pass1234), registered in the copy's user table. */
	protected MockHttpSession adminSession() throws Exception {
		// The user table stores the name and password encrypted, so the row is built with
		// CipherService the same way the program reads it.
		writeTable("userInfo.txt", "\"" + CipherService.encrypt("admin1") + "\",\"9\",\"" + CipherService.encrypt("pass1234")
				+ "\",\"\",\"\",\"2026/12/01 00:00:00\",\"2026/12/01 00:00:00\"");
		MockHttpSession session = new MockHttpSession();
		login(session, "admin1", "pass1234");
		return session;
	}

	/** Logs in through the form and returns the result, whose session stays logged in. */
	protected MvcResult login(MockHttpSession session, String user, String password) throws Exception {
		// The login post needs a CSRF token like any other post; without csrf() it is refused and
		// the session stays logged out.
		return mvc.perform(post("/login").session(session).param("username", user).param("password", password).with(csrf()))
				.andReturn();
	}
}
