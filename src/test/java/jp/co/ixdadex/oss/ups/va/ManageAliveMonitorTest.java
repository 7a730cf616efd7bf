/*
 * Checks the management-software watch behind GET /managealivemonitor, where each call runs one
 * check. It sets up mail users, system settings and one Prism node, counts mails already received,
 * then turns the Prism host's answers off and on. Two failed checks must bring exactly one loss
 * mail, and two checks after recovery exactly one recovery mail.
 */
package jp.co.ixdadex.oss.ups.va;

import static jp.co.ixdadex.oss.ups.va.DailyReportTest.DATE;
import static jp.co.ixdadex.oss.ups.va.DailyReportTest.mails;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.List;

import javax.mail.internet.MimeMessage;

import jp.co.ixdadex.oss.ups.va.service.CipherService;
import org.junit.jupiter.api.Test;
import stubs.StandIns;

class ManageAliveMonitorTest extends AppTestBase {

	private static final String LOSS = "[VA] 管理ソフト接続エラーのお知らせ";
	private static final String RECOVERY = "[VA] 管理ソフト接続復旧のお知らせ";

	@Test
	void mailsALossOnceAndItsRecoveryOnce() throws Exception {
		DailyReportTest.mailUsers();
		writeTable("systemInfo.txt", "\"1\",\"1\",\"va\",\"\",\"\",\"1\",\"\",\"\",\"\",\"\",\"2\",\"2\",\"127.0.0.51\",\"\",\"\",\"25\",\"1\",\"1\",\"\",\"1.0.0\","
				+ DATE + "," + DATE + "," + DATE + "," + DATE);
		writeTable("nodeInfo.txt", "\"1\",\"3\",\"1\",\"prism\",\"127.0.0.21\",\"\",\"\",\"1\",\"" + CipherService.encrypt(StandIns.PRISM_USER) + "\",\""
				+ CipherService.encrypt(StandIns.PRISM_PASSWORD) + "\",\"\",\"22\",\"\",\"2\",\"9440\",\"0\",\"0\"," + DATE + "," + DATE);
		// Mails received earlier are skipped by counting from here.
		int from = hosts().smtp.received().size();
		try {
			monitor();
			// With Prism answering, a check sends no loss mail.
			assertThat(mails(from, LOSS)).isEmpty();

			hosts().prism.setAnswering(false);
			monitor();
			// A second failing check proves the loss is mailed only once.
			monitor();
			List<MimeMessage> loss = mails(from, LOSS);
			assertThat(loss).hasSize(1);
			assertThat(loss.get(0).getAllRecipients()[0].toString()).isEqualTo("ops@example.jp");
			// The mail body names the software, address, protocol and user of the Prism row
			// written above.
			assertThat((String) loss.get(0).getContent()).contains("管理ソフト：Prism").contains("IPアドレス：127.0.0.21")
					.contains("プロトコル：HTTP").contains("ユーザID：admin");
			assertThat(mails(from, RECOVERY)).isEmpty();
		} finally {
			// Restored in finally so later tests see Prism answering even if an assertion failed.
			hosts().prism.setAnswering(true);
		}
		monitor();
		monitor();
		assertThat(mails(from, RECOVERY)).hasSize(1);
		// Recovery does not add a second loss mail.
		assertThat(mails(from, LOSS)).hasSize(1);
	}

	private void monitor() throws Exception {
		assertThat(mvc.perform(get("/managealivemonitor")).andReturn().getResponse().getContentAsString()).isEqualTo("true");
	}
}
