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

	/** VMware (vCenter standalone): vCenter, two ESXi hosts and their servers, the VCSA VM, web02 and db02; start db02, web02. */
	@BeforeEach
	void vmwareTables() throws Exception {
		StandIns hosts = hosts();
		system("3", "1", "600");
		writeTable("nodeInfo.txt", card("1", "127.0.0.11"),
				soft("2", "vCSA", "127.0.0.31", "3", StandIns.VCENTER_USER, StandIns.VCENTER_PASSWORD, "", "443"),
				soft("3", "ESXi ", "127.0.0.32", "4", StandIns.HOST_USER, StandIns.HOST_PASSWORD, "22", ""),
				soft("4", "ESXi ", "127.0.0.33", "4", StandIns.HOST_USER, StandIns.HOST_PASSWORD, "22", ""),
				physical("8", "127.0.0.32", "", "127.0.0.32"), physical("9", "127.0.0.33", "", "127.0.0.33"),
				vm("5", "VCSA", "127.0.0.31", "vm-100", ""), vm("6", "web02", "127.0.0.71", "vm-101", "1"),
				vm("7", "db02", "127.0.0.72", "vm-102", "1"));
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
				.containsExactly("[VirtuAttendant] 起動処理開始のお知らせ", "[VirtuAttendant] 起動処理終了のお知らせ");
	}

	@Test
	void startWithCardOnBatteryStartsNothing() throws Exception {
		StandIns hosts = hosts();
		int requests = hosts.vcenter.getPowerRequests().size();
		hosts.card1.powerFailure();

		ReflectionTestUtils.invokeMethod(startUp, "callVmstart");
		Thread.sleep(2000);

		assertThat(SharedInfo.getStartupRunningInt()).isZero();
		assertThat(hosts.vcenter.getPowerRequests()).hasSize(requests);
	}

	private static String subject(MimeMessage message) {
		try {
			return message.getSubject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
