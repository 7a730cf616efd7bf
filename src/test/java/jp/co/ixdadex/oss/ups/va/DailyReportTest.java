package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import jp.co.ixdadex.oss.ups.va.service.CipherService;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

class DailyReportTest extends AppTestBase {

	/**
	 * The closing timestamp, written twice at the end of each user row.
	 */
	static final String DATE = "\"2026/12/01 00:00:00\"";

	@Test
	void dailyReportArrivesAtTheSmtpStandIn() throws Exception {
		MockHttpSession session = adminSession();
		// The user table is rewritten after login, but admin1 keeps the same encrypted id and
		// password, so the session stays valid.
		mailUsers();
		assertThat(mvc.perform(post("/system/smtp").session(session).with(csrf()).param("smtp", "127.0.0.51").param("smtpPort", "25")
				.param("smtpCode", "2").param("smtpAuthenticationCode", "2")).andReturn().getFlashMap().get("message"))
				.isEqualTo("SMTPを設定しました。");

		LocalDate yesterday = LocalDate.now().minusDays(1);
		// The file name is event_ followed by yesterday's date in yyyyMMdd form.
		Path log = Paths.get("data/log/event_" + yesterday.format(DateTimeFormatter.BASIC_ISO_DATE) + ".log");
		// The data/log folder is not reset between tests, so the finally block removes only the
		// appended line when the file existed, or deletes the file it created.
		boolean existed = Files.exists(log);
		String line = yesterday.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " 12:00:00.000,INFO,DailyReportTest,日次レポートの確認　\n";
		Files.writeString(log, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		int from = hosts().smtp.received().size();
		try {
			// The endpoint is called without a session and answers with the text true.
			assertThat(mvc.perform(get("/mail/dailyReport")).andReturn().getResponse().getContentAsString()).isEqualTo("true");
		} finally {
			if (existed) {
				Files.writeString(log, Files.readString(log).replace(line, ""));
			} else {
				Files.delete(log);
			}
		}

		// Filtering by subject as well as by index keeps unrelated mails out of the count.
		List<MimeMessage> mails = mails(from, "[VA] 日次レポート");
		assertThat(mails).hasSize(1);
		// The first recipient is the address of the ops user, the one whose flag is "1".
		assertThat(mails.get(0).getAllRecipients()[0].toString()).isEqualTo("ops@example.jp");
		// Part 0 is the text body and part 1 the zip attachment.
		MimeMultipart parts = (MimeMultipart) mails.get(0).getContent();
		// Yesterday's date appears in the body as the start of a 24-hour range.
		assertThat((String) parts.getBodyPart(0).getContent()).contains("開始日時：" + yesterday.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " 00:00")
				.contains("対象時間：24:00").contains("対象ステータス：全て");
		assertThat(parts.getBodyPart(1).getFileName()).isEqualTo("DailyReport.zip");
		try (ZipInputStream zip = new ZipInputStream(parts.getBodyPart(1).getInputStream())) {
			// The zip's first entry is the log file, and its content holds the appended line.
			assertThat(zip.getNextEntry().getName()).isEqualTo("DailyReport.log");
			assertThat(new String(zip.readAllBytes(), StandardCharsets.UTF_8)).contains("INFO,DailyReportTest,日次レポートの確認");
		}
	}

	/** The administrator, a user who asked for mail (ops@example.jp) and one who did not. */
	static void mailUsers() throws Exception {
		// Only admin1 keeps the password used by adminSession; the other two users differ in
		// address and flag only.
		writeTable("userInfo.txt", user("admin1", "", ""), user("ops", "ops@example.jp", "1"), user("quiet", "quiet@example.jp", "0"));
	}

	private static String user(String id, String mail, String flag) throws Exception {
		// Row columns: encrypted id, "9", encrypted password, mail address, flag, then DATE twice.
		return "\"" + CipherService.encrypt(id) + "\",\"9\",\"" + CipherService.encrypt("pass1234") + "\",\"" + mail + "\",\"" + flag
				+ "\"," + DATE + "," + DATE;
	}

	/** The mails with this subject the SMTP stand-in received after the first from. */
	static List<MimeMessage> mails(int from, String subject) throws Exception {
		List<MimeMessage> all = hosts().smtp.received();
		// subList is a view starting at from, and a subject that cannot be read counts as no match
		// instead of failing the test.
		return all.subList(from, all.size()).stream().filter(m -> {
			try {
				return subject.equals(m.getSubject());
			} catch (Exception e) {
				return false;
			}
		}).collect(Collectors.toList());
	}
}
