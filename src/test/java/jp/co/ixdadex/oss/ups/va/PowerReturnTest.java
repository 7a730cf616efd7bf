package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.service.VaStartUpService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import stubs.StandIns;

/**
 * At the program's start (VaStartUpService: the cards' state, then StartService.startByNWcard), the VMs that are off
 * are started in the startup order. The start runs callVmstart as execute() does; execute() itself also starts the
 * monitor threads, which already run.
 */
class PowerReturnTest extends MonitorTestBase {

	@Autowired
	VaStartUpService startUp;

	/** VMware ESXi with start order db02, web02 (3 s each), both off. */
	@BeforeEach
	void vmwareTables() throws Exception {
		StandIns hosts = hosts();
		WizardTables.vmwareEsxi();
		system("3", "1", "600");
		// Start orders sit in column 9: vm-102 has 1 and vm-101 has 2, while vm-100 has none. So
		// the expected requests are "vm-102 start" and then "vm-101 start".
		writeTable("priorityInfo.txt",
				row("1", "2", "vm-100", "", "1000", "10", "5", "1", "", "", "", "", "", "", DT, DT),
				row("2", "2", "vm-101", "", "1", "1", "5", "1", "2", "0.05", "1", "", "", "", DT, DT),
				row("3", "2", "vm-102", "", "2", "1", "5", "1", "1", "0.05", "1", "", "", "", DT, DT));
		hosts.vcenter.setPowerState("vm-101", "POWERED_OFF");
		hosts.vcenter.setPowerState("vm-102", "POWERED_OFF");
	}

	@AfterEach
	void cleanUp() throws Exception {
		StandIns hosts = hosts();
		// Restores card1 before waiting, since startWithCardOnBatteryStartsNothing leaves it on
		// battery.
		hosts.card1.powerRestored();
		waitFor(60, () -> !SharedInfo.isStartupRunning());
		SharedInfo.setStartupRunningInt(0);
		SharedInfo.setStartupVMCount(0);
		SharedInfo.setAbnormalEndFlag(false);
		hosts.vcenter.setPowerState("vm-101", "POWERED_ON");
		hosts.vcenter.setPowerState("vm-102", "POWERED_ON");
	}

	@Test
	void startWithCardsOnLineStartsVmsInStartupOrderAndMails() throws Exception {
		StandIns hosts = hosts();
		long event = size(EVENT_LOG);
		int mails = hosts.smtp.received().size(), requests = hosts.vcenter.getPowerRequests().size();

		// The assertions that follow only run once getStartupRunningInt returns 3 within 90 s.
		ReflectionTestUtils.invokeMethod(startUp, "callVmstart");
		waitFor(90, () -> SharedInfo.getStartupRunningInt() == 3);

		assertThat(hosts.vcenter.getPowerRequests().subList(requests, hosts.vcenter.getPowerRequests().size()))
				.containsExactly("vm-102 start", "vm-101 start");
		assertThat(hosts.vcenter.getPowerState("vm-101")).isEqualTo("POWERED_ON");
		assertThat(hosts.vcenter.getPowerState("vm-102")).isEqualTo("POWERED_ON");
		assertThat(since(EVENT_LOG, event)).containsSubsequence("起動処理を開始しました。", "起動が完了しました。（対象：db02）",
				"起動が完了しました。（対象：web02）", "起動処理が完了しました。");
		List<MimeMessage> received = hosts.smtp.received();
		assertThat(received.subList(mails, received.size()).stream().map(PowerReturnTest::subject).collect(Collectors.toList()))
				.containsExactly("[VA] 起動処理開始のお知らせ", "[VA] 起動処理終了のお知らせ");
	}

	@Test
	void startWithCardOnBatteryStartsNothing() throws Exception {
		StandIns hosts = hosts();
		int requests = hosts.vcenter.getPowerRequests().size();
		hosts.card1.powerFailure();

		ReflectionTestUtils.invokeMethod(startUp, "callVmstart");
		// No state change can be awaited here, so a fixed two-second pause gives any start time to
		// send a request before the counts are compared.
		Thread.sleep(2000);

		assertThat(SharedInfo.getStartupRunningInt()).isZero();
		assertThat(hosts.vcenter.getPowerRequests()).hasSize(requests);
	}

	/**
	 * Wraps the checked exception of getSubject so the method can be used as a stream mapper.
	 */
	private static String subject(MimeMessage message) {
		try {
			return message.getSubject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
