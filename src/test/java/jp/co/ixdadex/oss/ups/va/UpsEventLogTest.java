package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import org.junit.jupiter.api.Test;
import stubs.StandIns;
import stubs.TrapSender;

/** SNMP traps from the cards and card events on port 10004 become lines of the event log, read on its screen. */
class UpsEventLogTest extends MonitorTestBase {

	@Test
	void trapFromRegisteredCardBecomesEventLogLineAndOtherSendersAreIgnored() throws Exception {
		WizardTables.nutanixAhv(StandIns.PRISM_PASSWORD);
		// Only lines written after this offset are checked, so lines left in the log by earlier
		// tests don't count.
		long from = size(EVENT_LOG);
		new TrapSender("127.0.0.12").send(6);
		new TrapSender("127.0.0.11").send(8);
		new TrapSender("127.0.0.11").send(6);
		waitFor(10, () -> since(EVENT_LOG, from).contains("upsFailedOc"));
		assertThat(since(EVENT_LOG, from)).contains(",WARN,EventLogger,upsOnBatteryOc,").contains(",ERROR,EventLogger,upsFailedOc,")
				.doesNotContain("127.0.0.12");
		assertThat(eventLogPage()).contains("upsOnBatteryOc,IPアドレス=127.0.0.11：バッテリ運転", "upsFailedOc,IPアドレス=127.0.0.11：UPS異常");
	}

	@Test
	void cardEventOnPort10004BecomesEventLogLine() throws Exception {
		WizardTables.nutanixAhv(StandIns.PRISM_PASSWORD);
		long from = size(EVENT_LOG);
		hosts().daemon.sendCardEvent("127.0.0.11", 6);
		waitFor(10, () -> since(EVENT_LOG, from).contains("upsOverLoadOc"));
		assertThat(since(EVENT_LOG, from)).contains(",WARN,EventLogger,upsOverLoadOc,");
		assertThat(eventLogPage()).contains("upsOverLoadOc,IPアドレス=127.0.0.11：接続容量オーバー（設定値超え）");
	}

	@Test
	void cardEventWithoutEventNumberIsSkippedAndListeningGoesOn() throws Exception {
		WizardTables.nutanixAhv(StandIns.PRISM_PASSWORD);
		long from = size(EVENT_LOG);
		// An empty message stands where the event number goes; the event after it must still be
		// logged.
		hosts().daemon.sendCardEvent("127.0.0.11", "");
		// the program listens anew after each event
		Thread.sleep(1000);
		hosts().daemon.sendCardEvent("127.0.0.11", 6);
		waitFor(10, () -> since(EVENT_LOG, from).contains("upsOverLoadOc"));
	}

	private String eventLogPage() throws Exception {
		// the screen's period ends at the current second, exclusive: read it once the line's second has passed
		Thread.sleep(1010 - System.currentTimeMillis() % 1000);
		return mvc.perform(get("/log").session(adminSession())).andReturn().getResponse().getContentAsString();
	}
}
