package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import stubs.StandIns;
import stubs.TrapSender;

/** SNMP traps from the cards and card events on port 10004 become event-log lines. */
class UpsEventLogTest extends MonitorTestBase {

	@Test
	void trapFromRegisteredCardBecomesEventLogLineAndOtherSendersAreIgnored() throws Exception {
		WizardTables.nutanixAhv(StandIns.PRISM_PASSWORD);
		long from = size(EVENT_LOG);
		new TrapSender("127.0.0.12").send(6);
		new TrapSender("127.0.0.11").send(8);
		new TrapSender("127.0.0.11").send(6);
		waitFor(10, () -> since(EVENT_LOG, from).contains("upsFailedOc"));
		assertThat(since(EVENT_LOG, from))
				.contains(",WARN,EventLogger,upsOnBatteryOc,IPアドレス=127.0.0.11：バッテリ運転")
				.contains(",ERROR,EventLogger,upsFailedOc,IPアドレス=127.0.0.11：UPS異常")
				.doesNotContain("127.0.0.12");
	}

	@Test
	void cardEventOnPort10004BecomesEventLogLine() throws Exception {
		WizardTables.nutanixAhv(StandIns.PRISM_PASSWORD);
		long from = size(EVENT_LOG);
		hosts().daemon.sendCardEvent("127.0.0.11", 6);
		waitFor(10, () -> since(EVENT_LOG, from).contains("upsOverLoadOc"));
		assertThat(since(EVENT_LOG, from)).contains(",WARN,EventLogger,upsOverLoadOc,IPアドレス=127.0.0.11：接続容量オーバー（設定値超え）");
	}
}
