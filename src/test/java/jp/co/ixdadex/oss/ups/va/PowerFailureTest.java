/*
 * Checks the power-failure path: card polling sees a card on battery, and once the stop condition
 * and standby time are met the ordered shutdown runs and ends in the host shutdown command. Tests
 * write system settings and a stop order, note the log sizes and mail and request counts, then cut
 * a card's power and wait on the host command log. Checks cover Prism power requests, the script
 * run, the event log order, the priority table, the daemon notice and the mails. After each test
 * the cards get power back and SharedInfo's static shutdown flags are reset, because they stay set
 * between tests.
 */
package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import stubs.StandIns;

/** The card polling finds a stop condition and the ordered shutdown runs, ending in the host shutdown. */
class PowerFailureTest extends MonitorTestBase {

	/** Stop order web01, a script, db01 (Nutanix AHV). */
	static void shutdownOrder() throws Exception {
		// Script U1 runs on the script host with encrypted credentials; its body is read from
		// data/script/U1.txt, written next.
		writeTable("scriptInfo.txt", row("U1", "notify", "", "127.0.0.41", "22", CipherService.encrypt(StandIns.HOST_USER),
				CipherService.encrypt(StandIns.HOST_PASSWORD), "1", DT, DT));
		Files.write(Paths.get("data/script/U1.txt"), "echo stopping-web01\n".getBytes(StandardCharsets.UTF_8));
		// Three priority rows in stop order 1, 2 and 3: VM web01, the script, VM db01.
		writeTable("priorityInfo.txt",
				row("1", "2", "ntnx-vm-1", "", "1", "1", "5", "1", "2", "2", "1", "", "", "", DT, DT),
				row("2", "6", "", "U1", "2", "", "1", "1", "", "", "", "", "", "", DT, DT),
				row("3", "2", "ntnx-vm-2", "", "3", "1", "5", "1", "1", "2", "1", "", "", "", DT, DT));
	}

	@AfterEach
	void powerBack() throws Exception {
		StandIns hosts = hosts();
		hosts.card1.powerRestored();
		hosts.card2.powerRestored();
		// Waits up to 60 s until the shutdown has stopped or its state counter reads 3, so the
		// reset below does not race the shutdown thread.
		waitFor(60, () -> !SharedInfo.isShutdownRunning() || SharedInfo.getShutdownRunningInt() == 3);
		// These static flags carry over to the next test in the same JVM unless they are cleared
		// here.
		SharedInfo.setShutdownRunning(false);
		SharedInfo.setShutdownRunningInt(0);
		SharedInfo.setAbnormalEndFlag(false);
		// VMs are switched back on for the next test's shutdown order.
		hosts.prism.setPowerState("ntnx-vm-1", "on");
		hosts.prism.setPowerState("ntnx-vm-2", "on");
	}

	@Test
	void cardOnBatteryPastStandbyTimeShutsVmsDownInOrderMailsAndEndsInHostShutdown() throws Exception {
		StandIns hosts = hosts();
		WizardTables.nutanixAhv(StandIns.PRISM_PASSWORD);
		// Stop condition of one card with a 5 s standby, so one failed card is enough to start the
		// shutdown.
		system("1", "1", "5");
		shutdownOrder();
		// Sizes and counts taken first so only what this test causes is read afterwards.
		long event = size(EVENT_LOG), host = size(HOST_LOG);
		int mails = hosts.smtp.received().size(), notices = hosts.daemon.events(1).size(), requests = hosts.prism.getPowerRequests().size();

		hosts.card1.powerFailure();
		// The host shutdown is the last step, so its command in the log marks the end of the run;
		// allowed 90 s.
		waitFor(90, () -> since(HOST_LOG, host).contains("shutdown -p now"));

		// Only requests made during this test are compared, and they must follow the stop order.
		assertThat(hosts.prism.getPowerRequests().subList(requests, hosts.prism.getPowerRequests().size()))
				.containsExactly("ntnx-vm-1 ACPI_SHUTDOWN", "ntnx-vm-2 ACPI_SHUTDOWN");
		assertThat(hosts.prism.getPowerState("ntnx-vm-1")).isEqualTo("off");
		assertThat(hosts.prism.getPowerState("ntnx-vm-2")).isEqualTo("off");
		assertThat(hosts.scriptHost.getCommands()).anyMatch(c -> c.endsWith("echo stopping-web01"));
		String log = since(EVENT_LOG, event);
		assertThat(log).containsSubsequence("停止処理を開始しました。", "（対象：web01）", "（対象：notify）", "（対象：db01）", "停止処理が完了しました。");
		// Splitting on the "," between quoted cells makes index 7 the eighth cell, which must read
		// 1 on every line.
		assertThat(Files.readAllLines(Paths.get("data/csv/priorityInfo.txt"))).allMatch(line -> line.split("\",\"")[7].equals("1"));
		// The daemon notice can come after the host command, so it gets its own short wait.
		waitFor(5, () -> hosts.daemon.events(1).size() == notices + 1);
		List<MimeMessage> received = hosts.smtp.received();
		// Exactly two new mails, start then end, each to the mail user set by system().
		assertThat(received.subList(mails, received.size()).stream().map(PowerFailureTest::subjectTo).collect(Collectors.toList()))
				.containsExactly("[VA] 停止処理開始のお知らせ admin1@example.com", "[VA] 停止処理終了のお知らせ admin1@example.com");
	}

	@Test
	void oneOfTwoCardsOnBatteryDoesNotShutDownWhenTheConditionIsTwoCards() throws Exception {
		StandIns hosts = hosts();
		WizardTables.nutanixAhv(StandIns.PRISM_PASSWORD);
		// A second card row is appended so two cards are registered.
		Files.write(Paths.get("data/csv/nodeInfo.txt"), (WizardTables.card("10", "127.0.0.12") + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		// Stop condition of two cards with no standby time: one failed card alone must not start a
		// shutdown.
		system("1", "2", "0");
		long event = size(EVENT_LOG);

		hosts.card1.powerFailure();
		// A fixed 12 s wait, since success here means that nothing happens.
		Thread.sleep(12000);

		assertThat(SharedInfo.isShutdownRunning()).isFalse();
		assertThat(since(EVENT_LOG, event)).doesNotContain("停止処理を開始しました。");
		assertThat(hosts.prism.getPowerState("ntnx-vm-1")).isEqualTo("on");
	}

	private static String subjectTo(MimeMessage message) {
		try {
			// Checked mail exceptions are wrapped so this can serve as a stream mapping function.
			return message.getSubject() + " " + message.getAllRecipients()[0];
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
