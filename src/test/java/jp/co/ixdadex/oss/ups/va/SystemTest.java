/*
 * Exercises the system settings screen. The NTP, network address, connection, certificate and
 * update posts each rewrite data/csv/systemInfo.txt and start host shell scripts whose command
 * lines are appended to data/log/host_commands.log. Because those lines may appear after the
 * response, a test first records the log's size with hostLogSize, then polls only the newly
 * appended text through waitForHostLog and until for up to 20 s. zip builds archives in memory for
 * update and import uploads, and table reads a CSV table trimmed. The export and import tests
 * round-trip the tables and check that a damaged or invalid archive leaves them as they were.
 */
package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;

class SystemTest extends AppTestBase {

	/**
	 * Appended to by the host scripts; the update.sh built in the update test appends to it as
	 * well.
	 */
	private static final Path HOST_LOG = Paths.get("data/log/host_commands.log");
	/**
	 * Quoted date in the format the CSV tables use, for rows written by hand.
	 */
	private static final String DATE = "\"2026/12/01 00:00:00\"";

	@Test
	void eachSettingReachesItsHostScript() throws Exception {
		MockHttpSession session = adminSession();
		// Byte offset reached before this test acts, so lines written by earlier tests are not
		// matched.
		long from = hostLogSize();
		// Before any change the page shows the form fields and the current version 1.0.0.
		assertThat(mvc.perform(get("/system").session(session)).andReturn().getResponse().getContentAsString())
				.contains("name=\"ntp1\"").contains("name=\"localHostName1\"").contains("name=\"updateFile\"").contains("1.0.0");

		MvcResult ntp = mvc.perform(post("/system/ntpserver").session(session).with(csrf())
				.param("ntp1", "ntp1.example.jp").param("ntp2", "ntp2.example.jp")).andReturn();
		assertThat(ntp.getFlashMap().get("message")).isEqualTo("NTPサーバーを設定しました。");
		assertThat(table("systemInfo.txt")).contains("\"ntp1.example.jp\",\"ntp2.example.jp\"");

		MvcResult net = mvc.perform(post("/system/networkaddress").session(session).with(csrf())
				.param("ipAutoFlag", "2").param("dnsAutoFlag", "2")
				.param("localHostName1", "192").param("localHostName2", "168").param("localHostName3", "9").param("localHostName4", "10")
				.param("netMask1", "255").param("netMask2", "255").param("netMask3", "255").param("netMask4", "0")
				.param("gateWay1", "192").param("gateWay2", "168").param("gateWay3", "9").param("gateWay4", "1")
				.param("dns11", "192").param("dns12", "168").param("dns13", "9").param("dns14", "53")
				.param("dns21", "").param("dns22", "").param("dns23", "").param("dns24", "")).andReturn();
		// A network change ends with a redirect to /logout rather than back to the screen.
		assertThat(net.getResponse().getRedirectedUrl()).isEqualTo("/logout");
		assertThat(table("systemInfo.txt")).contains("\"2\",\"192.168.9.10\",\"255.255.255.0\",\"192.168.9.1\",\"2\",\"192.168.9.53\",\"\"");

		MvcResult conn = mvc.perform(post("/system/connection").session(session).with(csrf()).param("connectionSetCode", "3")).andReturn();
		assertThat(conn.getResponse().getRedirectedUrl()).isEqualTo("/logout");
		// The connection code is stored in the first column of the system table.
		assertThat(table("systemInfo.txt")).startsWith("\"3\",");

		// The response is not checked; the effect is verified later through make_ca.sh in the log
		// and data/cert/server.crt.
		mvc.perform(post("/system/certificate").session(session).with(csrf()));

		// Waits until every listed script name has appeared since from.
		String log = waitForHostLog(from, "make_ca.sh", "ip_config.sh", "dns_config.sh", "httpd_redirect_off.sh", "http_port_close.sh");
		// The empty second DNS leaves two spaces between arguments in dns_config.sh; with
		// connection code 3, only the off and close scripts may have been started, not their on
		// and open counterparts.
		assertThat(log).contains("ntp_config.sh ntp1.example.jp ntp2.example.jp")
				.contains("ip_config.sh 192.168.9.10 255.255.255.0 192.168.9.1 2").contains("dns_config.sh 192.168.9.53  2")
				.doesNotContain("httpd_redirect_on.sh").doesNotContain("http_port_open.sh");
		// Files.size throws IOException while the certificate is missing, which until treats as
		// not there yet.
		assertThat(until(() -> Files.size(Paths.get("data/cert/server.crt")) > 0)).isTrue();
	}

	@Test
	void networkAddressWithoutModeIsRefused() throws Exception {
		MockHttpSession session = adminSession();
		String before = table("systemInfo.txt");
		// Neither ipAutoFlag nor dnsAutoFlag is sent, so the post is refused and redirected back
		// to /system.
		MvcResult result = mvc.perform(post("/system/networkaddress").session(session).with(csrf())
				.param("localHostName1", "10").param("localHostName2", "0").param("localHostName3", "0").param("localHostName4", "1")).andReturn();
		assertThat(result.getResponse().getRedirectedUrl()).isEqualTo("/system");
		assertThat(result.getFlashMap().get("errorMessage")).isEqualTo("ネットワークアドレス設定に失敗しました。");
		// ip_config.sh is started together with the write of the address into the table
		assertThat(table("systemInfo.txt")).isEqualTo(before);
	}

	@Test
	void updateArchiveWithBadNameRefusedAndGoodOneRun() throws Exception {
		MockHttpSession session = adminSession();
		long from = hostLogSize();
		// update.sh appends the content of version.txt as found in data/update/unzip, so the log
		// line shows that the archive was extracted there before the script ran.
		byte[] archive = zip("version.txt", "1.0.1\n", "update.sh", "echo \"update.sh ran $(cat data/update/unzip/version.txt)\" >> data/log/host_commands.log\n");

		// Same content as the accepted upload below, but the file name lacks the va_ prefix.
		MvcResult bad = mvc.perform(multipart("/system/update").file(new MockMultipartFile("updateFile", "update_1.0.1.zip", null, archive))
				.session(session).with(csrf())).andReturn();
		assertThat(bad.getFlashMap().get("errorMessage")).isEqualTo("アップデートファイルのファイル名が正しくありません。");

		MvcResult good = mvc.perform(multipart("/system/update").file(new MockMultipartFile("updateFile", "va_update_1.0.1.zip", null, archive))
				.session(session).with(csrf())).andReturn();
		assertThat(good.getResponse().getRedirectedUrl()).isEqualTo("/logout");
		// A successful update stores the new version in the system table.
		assertThat(table("systemInfo.txt")).contains("\"1.0.1\"");
		assertThat(waitForHostLog(from, "update.sh ran")).contains("update.sh ran 1.0.1");

		// Uploading 1.0.1 again is refused because it is not newer than the stored 1.0.1.
		MvcResult again = mvc.perform(multipart("/system/update").file(new MockMultipartFile("updateFile", "va_update_1.0.1.zip", null, archive))
				.session(session).with(csrf())).andReturn();
		assertThat(again.getFlashMap().get("errorMessage")).isEqualTo("アップデートファイルのバージョンが現在のバージョン以下のためアップデートできません。");

		// the parts of a version compare as numbers: 1.0.10 is newer than 1.0.9
		Files.writeString(Paths.get("data/csv/systemInfo.txt"), table("systemInfo.txt").replace("\"1.0.1\"", "\"1.0.9\""));
		byte[] tenth = zip("version.txt", "1.0.10\n", "update.sh", "true\n");
		MvcResult newer = mvc.perform(multipart("/system/update").file(new MockMultipartFile("updateFile", "va_update_1.0.10.zip", null, tenth))
				.session(session).with(csrf())).andReturn();
		assertThat(newer.getResponse().getRedirectedUrl()).isEqualTo("/logout");
	}

	@Test
	void exportThenImportGivesTheSameTablesBack() throws Exception {
		MockHttpSession session = adminSession();
		// Known rows and a script file are written before the export so that the import has
		// something to restore.
		writeTable("groupInfo.txt", "\"1\",\"g1\",\"web\"," + DATE + "," + DATE);
		writeTable("scriptInfo.txt", "\"1\",\"s1\",\"\",\"127.0.0.41\",\"22\",\"u\",\"p\",\"60\"," + DATE + "," + DATE);
		Files.writeString(Paths.get("data/script/U1.txt"), "echo hello\n");
		String users = table("userInfo.txt");
		String groups = table("groupInfo.txt");
		String scripts = table("scriptInfo.txt");
		String system = table("systemInfo.txt");

		MvcResult export = mvc.perform(get("/system/export").session(session)).andReturn();
		// The download's file name contains vmsoft_tables_ and ends in .zip.
		assertThat(export.getResponse().getHeader("Content-Disposition")).contains("vmsoft_tables_").endsWith(".zip");
		byte[] archive = export.getResponse().getContentAsByteArray();

		// Changes after the export, so matching tables after the import show that it restored
		// them.
		writeTable("groupInfo.txt", "\"2\",\"g2\",\"\"," + DATE + "," + DATE);
		writeTable("scriptInfo.txt", "");
		Files.delete(Paths.get("data/script/U1.txt"));
		mvc.perform(post("/system/ntpserver").session(session).with(csrf()).param("ntp1", "changed.example.jp").param("ntp2", ""));
		mvc.perform(get("/system").session(session));

		MvcResult imported = importFile(session, "settings.zip", archive);
		assertThat(imported.getFlashMap().get("message")).isEqualTo("インポートが完了しました。");
		assertThat(imported.getFlashMap().get("errorMessage")).isNull();
		// The flash message is shown on the next load of the screen, and the NTP value set after
		// the export is gone.
		assertThat(mvc.perform(get("/system").session(session)).andReturn().getResponse().getContentAsString())
				.contains("インポートが完了しました。").doesNotContain("changed.example.jp");
		assertThat(table("groupInfo.txt")).isEqualTo(groups);
		assertThat(table("scriptInfo.txt")).isEqualTo(scripts);
		assertThat(table("userInfo.txt")).isEqualTo(users);
		// the import takes the connection, NTP and SMTP columns of the system table and updates its date
		assertThat(table("systemInfo.txt")).startsWith(system.substring(0, system.lastIndexOf(',')));
		assertThat(Paths.get("data/script/U1.txt")).hasContent("echo hello");
	}

	@Test
	void damagedImportsAreRefusedAndTablesKept() throws Exception {
		MockHttpSession session = adminSession();
		byte[] export = mvc.perform(get("/system/export").session(session)).andReturn().getResponse().getContentAsByteArray();
		writeTable("groupInfo.txt", "\"1\",\"g1\",\"\"," + DATE + "," + DATE);
		String groups = table("groupInfo.txt");

		// The first half of the exported bytes is not a readable archive, so the import fails
		// while unpacking.
		MvcResult damaged = importFile(session, "settings.zip", java.util.Arrays.copyOf(export, export.length / 2));
		assertThat(damaged.getFlashMap().get("errorMessage")).isEqualTo("インポートファイルの解凍に失敗しました。");
		assertThat(table("groupInfo.txt")).isEqualTo(groups);

		String header = "groupId,groupName,description,createdDatetime,updateDatetime\n";
		// The created date uses dashes instead of the slashed format, so the table is refused and
		// the current group table is kept.
		byte[] badGroup = zip("/csv/groupInfo.txt", header + "\"3\",\"g3\",\"\",\"2026-12-01\"," + DATE + "\n");
		MvcResult badTable = importFile(session, "settings.zip", badGroup);
		assertThat(badTable.getFlashMap().get("errorMessage")).isEqualTo("グループ情報の日時項目が正しくありません。");
		assertThat(table("groupInfo.txt")).isEqualTo(groups);
	}

	private MvcResult importFile(MockHttpSession session, String name, byte[] content) throws Exception {
		return mvc.perform(multipart("/system/import").file(new MockMultipartFile("importFile", name, null, content))
				.session(session).with(csrf())).andReturn();
	}

	/**
	 * Takes alternating entry names and contents, each encoded as UTF-8; an odd number of
	 * arguments throws on the missing content. Closing the stream in try-with-resources completes
	 * the archive before the bytes are taken.
	 */
	static byte[] zip(String... namesAndContents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	static String table(String name) throws Exception {
		// Trimming drops the trailing newline, so tests can compare rows exactly.
		return Files.readString(Paths.get("data/csv", name)).trim();
	}

	private static long hostLogSize() throws Exception {
		// A log that does not exist yet counts as 0 bytes, so everything it later holds is new.
		return Files.exists(HOST_LOG) ? Files.size(HOST_LOG) : 0;
	}

	private static String hostLogSince(long from) throws Exception {
		if (!Files.exists(HOST_LOG)) {
			return "";
		}
		byte[] all = Files.readAllBytes(HOST_LOG);
		// from is a size taken earlier by hostLogSize, so the text returned starts right after
		// what the log held then.
		return new String(all, (int) from, all.length - (int) from, StandardCharsets.UTF_8);
	}

	/** What the host scripts recorded since from, once each of the words is there (or 20 s have passed). */
	private static String waitForHostLog(long from, String... words) throws Exception {
		// hostLogSince is read again on every poll, because the method reference's receiver is
		// evaluated each time the lambda runs; the result of until is not checked, and callers
		// assert on the returned text.
		until(() -> java.util.Arrays.stream(words).allMatch(hostLogSince(from)::contains));
		return hostLogSince(from);
	}

	/** Polls the condition for up to 20 s; whether it held. */
	static boolean until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// 20000 ms with a 200 ms sleep gives about 100 polls before giving up.
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			try {
				// Only IOException counts as not ready; any other exception from the condition
				// ends the test.
				if (condition.call()) {
					return true;
				}
			} catch (java.io.IOException e) {
				// not there yet
			}
			Thread.sleep(200);
		}
		return false;
	}
}
