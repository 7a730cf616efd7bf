package jp.co.ixdadex.oss.ups.va;

import static jp.co.ixdadex.oss.ups.va.PriorityShutdownTest.T;
import static jp.co.ixdadex.oss.ups.va.PriorityShutdownTest.enc;
import static jp.co.ixdadex.oss.ups.va.PriorityShutdownTest.eventLogFrom;
import static jp.co.ixdadex.oss.ups.va.PriorityShutdownTest.resetTestRunFlags;
import static jp.co.ixdadex.oss.ups.va.PriorityShutdownTest.row;
import static jp.co.ixdadex.oss.ups.va.PriorityShutdownTest.size;
import static jp.co.ixdadex.oss.ups.va.PriorityShutdownTest.waitUntilDone;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import stubs.StandIns;

/** The startup order screen and its test startup, on VMware vCenter/ESXi (the vCenter stand-in). */
class PriorityStartupTest extends AppTestBase {

	@Autowired
	SimpleMessageSource messages;

	@AfterEach
	void leaveHostsAndFlagsAsFound() throws Exception {
		waitUntilDone();
		for (String vm : List.of("vm-101", "vm-102")) {
			hosts().vcenter.setPowerState(vm, "POWERED_ON");
		}
		resetTestRunFlags();
	}

	@Test
	void testStartupTurnsVmsOnInSavedOrder() throws Exception {
		StandIns hosts = hosts();
		MockHttpSession session = adminSession();
		String vu = enc(StandIns.VCENTER_USER), vp = enc(StandIns.VCENTER_PASSWORD), hu = enc(StandIns.HOST_USER), hp = enc(StandIns.HOST_PASSWORD);
		// as the wizard leaves VMware/ESXi: db02 starts first, then web02; the vCSA's own VM has no start order
		writeTable("systemInfo.txt", row("1", "1", "va", "", "", "1", "", "", "", "", "1", "1", "", "", "", "25", "3", "", "", "1.0.0", "", "", T, T));
		writeTable("nodeInfo.txt",
				row("1", "3", "1", "vCSA", "127.0.0.31", "", "", "3", vu, vp, "", "", "", "", "443", "", "", T, T),
				row("2", "3", "1", "ESXi ", "127.0.0.32", "", "", "4", hu, hp, "", "22", "", "", "", "", "", T, T),
				row("3", "3", "1", "ESXi ", "127.0.0.33", "", "", "4", hu, hp, "", "22", "", "", "", "", "", T, T),
				row("4", "4", "1", "127.0.0.32", "", "127.0.0.32", "", "", "", "", "", "", "", "", "", "", "", T, T),
				row("5", "4", "1", "127.0.0.33", "", "127.0.0.33", "", "", "", "", "", "", "", "", "", "", "", T, T),
				row("6", "2", "1", "VCSA", "127.0.0.31", "vm-100", "", "", "", "", "", "", "", "", "", "1", "", T, T),
				row("7", "2", "1", "web02", "127.0.0.71", "vm-101", "", "", "", "", "", "", "", "", "", "1", "1", T, T),
				row("8", "2", "1", "db02", "127.0.0.72", "vm-102", "", "", "", "", "", "", "", "", "", "1", "1", T, T));
		// vm-100 has stop order 1000 and no start order, so the screen leaves VCSA out. Start
		// orders in column 9 put vm-102 (db02) at 1 and vm-101 (web02) at 2.
		writeTable("priorityInfo.txt",
				row("1", "2", "vm-100", "", "1000", "10", "5", "1", "", "", "", "", "", "", T, T),
				row("2", "2", "vm-101", "", "1", "10", "5", "1", "2", "2", "1", "", "", "", T, T),
				row("3", "2", "vm-102", "", "2", "10", "5", "1", "1", "2", "1", "", "", "", T, T));
		hosts.vcenter.setPowerState("vm-101", "POWERED_OFF");
		hosts.vcenter.setPowerState("vm-102", "POWERED_OFF");
		// Baselines, so later checks see only this test's requests and log lines.
		int before = hosts.vcenter.getPowerRequests().size();
		long logBefore = size("data/log/event.log");
		String page = mvc.perform(get("/priority/startup").session(session)).andReturn().getResponse().getContentAsString();
		assertThat(page).containsSubsequence("db02", "web02").doesNotContain("VCSA");

		// The post lists vm-101 (id 2) before vm-102 (id 3), each with a start time of 0.05. The
		// save therefore swaps the start orders to 1 and 2, and the run starts vm-101 first.
		mvc.perform(post("/priority/startup/save/running").session(session).with(csrf())
				.param("priorityStartupList[0].priorityInfoId", "2").param("priorityStartupList[0].typeCode", "2")
				.param("priorityStartupList[0].startTime", "0.05")
				.param("priorityStartupList[1].priorityInfoId", "3").param("priorityStartupList[1].typeCode", "2")
				.param("priorityStartupList[1].startTime", "0.05"));
		// Either message is accepted because the run may or may not have finished when the screen
		// is read.
		assertThat(mvc.perform(get("/priority/startup").session(session)).andReturn().getResponse().getContentAsString())
				.containsAnyOf(messages.getMessage("200404"), messages.getMessage("200503"));
		waitUntilDone();

		List<String> requests = hosts.vcenter.getPowerRequests();
		assertThat(requests.subList(before, requests.size())).containsExactly("vm-101 start", "vm-102 start");
		assertThat(hosts.vcenter.getPowerState("vm-101")).isEqualTo("POWERED_ON");
		assertThat(hosts.vcenter.getPowerState("vm-102")).isEqualTo("POWERED_ON");
		// The saved rows show the new start order in column 9 and 0.05 in column 10, with the stop
		// order and the other columns kept as written.
		assertThat(Files.readString(Paths.get("data/csv/priorityInfo.txt")))
				.contains(row("2", "2", "vm-101", "", "1", "10", "5", "1", "1", "0.05", "1"), row("3", "2", "vm-102", "", "2", "10", "5", "1", "2", "0.05", "1"));
		String gantt = mvc.perform(get("/priority/startup/gantdata").session(session)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		// The gantt data follows the new order, web02 before db02, and holds one colour while
		// lacking another.
		assertThat(gantt).contains(messages.getMessage("200505")).containsSubsequence("web02", "db02").contains("#9999ff").doesNotContain("#ccccff");
		assertThat(eventLogFrom(logBefore)).containsSubsequence("起動テストを開始しました。",
				"起動が完了しました。（対象：web02）", "起動が完了しました。（対象：db02）", "起動テストが完了しました。");
	}

	@Test
	void testStartupEndsWhenAnOrderedVmIsNoLongerListed() throws Exception {
		StandIns hosts = hosts();
		MockHttpSession session = adminSession();
		WizardTables.vmwareEsxi();
		// vm-gone has start order 2 but no row in nodeInfo; vm-101 comes first at order 1.
		writeTable("priorityInfo.txt",
				row("2", "2", "vm-101", "", "1", "10", "5", "1", "1", "0.05", "1", "", "", "", T, T),
				row("4", "2", "vm-gone", "", "2", "10", "5", "1", "2", "0.05", "1", "", "", "", T, T));
		hosts.vcenter.setPowerState("vm-101", "POWERED_OFF");
		mvc.perform(post("/priority/startup/running").session(session).with(csrf()));
		// Getting past this wait shows the run ended rather than stalling on the unlisted machine.
		waitUntilDone();
		assertThat(hosts.vcenter.getPowerState("vm-101")).isEqualTo("POWERED_ON");
		// The gantt data still renders with status 200 after such a run.
		assertThat(mvc.perform(get("/priority/startup/gantdata").session(session)).andReturn().getResponse().getStatus()).isEqualTo(200);
	}
}
