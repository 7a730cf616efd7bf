package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import stubs.StandIns;

/** The shutdown order screen and its test shutdown, on a Nutanix AHV cluster (the Prism stand-in). */
class PriorityShutdownTest extends AppTestBase {

	static final String T = "2026/12/01 00:00:00";

	@Autowired
	SimpleMessageSource messages;
	StandIns hosts;
	MockHttpSession session;
	/**
	 * Baselines read at the end of the BeforeEach method; powerRequests and newEventLog slice from
	 * them.
	 */
	int requestsBefore;
	long eventLogBefore;
	long hostLogBefore;

	/** CSV row of quoted columns. */
	static String row(String... cols) {
		// Wraps every column in double quotes and joins them with commas. A prefix of columns then
		// works as a contains() probe on a saved line that goes on with more columns, as in
		// row("2", "2", "ntnx-vm-2", "", "1", "0.1").
		return Stream.of(cols).map(c -> "\"" + c + "\"").collect(Collectors.joining(","));
	}

	static String enc(String s) throws Exception {
		// Credential columns are written in the encrypted form that CipherService produces.
		return CipherService.encrypt(s);
	}

	/** The tables as the wizard leaves them for Nutanix AHV: web01 stops first, then db01; script U0001 registered, not ordered. */
	@BeforeEach
	void ahvClusterAfterWizard() throws Exception {
		hosts = hosts();
		session = adminSession();
		String pu = enc(StandIns.PRISM_USER), pp = enc(StandIns.PRISM_PASSWORD), hu = enc(StandIns.HOST_USER), hp = enc(StandIns.HOST_PASSWORD);
		writeTable("systemInfo.txt", row("1", "1", "va", "", "", "1", "", "", "", "", "1", "1", "", "", "", "25", "1", "", "", "1.0.0", "", "", T, T));
		writeTable("nodeInfo.txt",
				row("1", "3", "1", "Prism", "127.0.0.21", "", "", "1", pu, pp, "", "22", "", "", "9440", "", "", T, T),
				row("2", "3", "1", "CVM", "127.0.0.22", "", "", "2", hu, hp, "", "22", "", "", "", "", "", T, T),
				row("3", "3", "1", "AHV ", "127.0.0.23", "", "", "5", hu, hp, "", "22", "", "", "", "", "", T, T),
				row("4", "3", "1", "AHV ", "127.0.0.24", "", "", "5", hu, hp, "", "22", "", "", "", "", "", T, T),
				row("5", "4", "1", "ahv-1", "127.0.0.23", "host-1::127.0.0.22", "", "", "", "", "", "", "", "", "", "", "", T, T),
				row("6", "4", "1", "ahv-2", "127.0.0.24", "host-2::127.0.0.22", "", "", "", "", "", "", "", "", "", "", "", T, T),
				row("7", "2", "1", "web01", "127.0.0.61", "ntnx-vm-1", "", "", "", "", "", "", "", "", "", "1", "1", T, T),
				row("8", "2", "1", "db01", "127.0.0.62", "ntnx-vm-2", "", "", "", "", "", "", "", "", "", "1", "1", T, T));
		// Stop orders sit in column 5: ntnx-vm-1 (web01) has 1 and ntnx-vm-2 (db01) has 2, so the
		// screen lists web01 first. Column 6, here 10, is the stop timeout that reorder replaces
		// with 0.1.
		writeTable("priorityInfo.txt",
				row("1", "2", "ntnx-vm-1", "", "1", "10", "5", "1", "2", "2", "1", "", "", "", T, T),
				row("2", "2", "ntnx-vm-2", "", "2", "10", "5", "1", "1", "2", "1", "", "", "", T, T));
		// U0001 is registered but has no priorityInfo row, so it only enters the order when
		// reorder adds it as the third entry.
		writeTable("scriptInfo.txt", row("U0001", "memo", "", "127.0.0.41", "22", hu, hp, "1", T, T));
		// Files.writeString needs the parent directory to exist. The echo line in this file is
		// what the shutdown test later finds at the end of a command on the script host.
		Files.createDirectories(Paths.get("data/script"));
		Files.writeString(Paths.get("data/script/U0001.txt"), "echo stopped-by-U0001\n");
		requestsBefore = hosts.prism.getPowerRequests().size();
		eventLogBefore = size("data/log/event.log");
		hostLogBefore = size("data/log/host_commands.log");
	}

	@AfterEach
	void leaveHostsAndFlagsAsFound() throws Exception {
		waitUntilDone();
		for (String vm : List.of("ntnx-vm-1", "ntnx-vm-2")) {
			// Undoes the setIgnoresShutdown and setStopDelayMillis calls made by the timeout and
			// refusal tests, then turns both VMs back on.
			hosts.prism.setIgnoresShutdown(vm, false);
			hosts.prism.setStopDelayMillis(vm, 0);
			hosts.prism.setPowerState(vm, "on");
		}
		resetTestRunFlags();
	}

	/**
	 * Shared with PriorityStartupTest. It clears both test-run counters, the abnormal-end flag and
	 * the startup VM count.
	 */
	static void resetTestRunFlags() {
		SharedInfo.setTestShutdownRunningInt(0);
		SharedInfo.setTestStartupRunningInt(0);
		SharedInfo.setAbnormalEndFlag(false);
		SharedInfo.setStartupVMCount(0);
	}

	@Test
	void savesChangedOrderWithScriptAdded() throws Exception {
		assertThat(page()).containsSubsequence("web01", "db01").contains("name=\"priorityShutdownList[1].priorityInfoId\" value=\"2\"");

		MvcResult saved = mvc.perform(reorder(post("/priority/shutdown/save"))).andReturn();
		assertThat(saved.getResponse().getRedirectedUrl()).isEqualTo("/priority/shutdown");
		// reorder sends db01, then web01, then U0001 with no priorityInfoId. The save therefore
		// gives db01 order 1 and web01 order 2, each with the 0.1 timeout. The script gets a new
		// row 3 of type 6 with order 3.
		assertThat(Files.readString(Paths.get("data/csv/priorityInfo.txt")))
				.contains(row("2", "2", "ntnx-vm-2", "", "1", "0.1"), row("1", "2", "ntnx-vm-1", "", "2", "0.1"), row("3", "6", "", "U0001", "3", "", "1", "1"));
		// The redirect's flash map is passed on, so the saved message 200401 appears on the
		// reloaded screen.
		String page = mvc.perform(get("/priority/shutdown").session(session).flashAttrs(saved.getFlashMap())).andReturn().getResponse().getContentAsString();
		assertThat(page).contains(messages.getMessage("200401")).containsSubsequence("db01", "web01")
				.contains("name=\"priorityShutdownList[2].scriptId\" value=\"U0001\"");
		assertThat(newEventLog()).contains("設定更新：停止優先度設定（更新）");
	}

	@Test
	void testShutdownStopsVmsInSavedOrderAndReportsProgress() throws Exception {
		mvc.perform(reorder(post("/priority/shutdown/save/running")));
		// The run may still be going or already done when the screen is read, so either message is
		// accepted.
		assertThat(page()).containsAnyOf(messages.getMessage("200404"), messages.getMessage("200405"));
		waitUntilDone();

		assertThat(powerRequests()).containsExactly("ntnx-vm-2 ACPI_SHUTDOWN", "ntnx-vm-1 ACPI_SHUTDOWN");
		assertThat(hosts.prism.getPowerState("ntnx-vm-1")).isEqualTo("off");
		assertThat(hosts.prism.getPowerState("ntnx-vm-2")).isEqualTo("off");
		assertThat(hosts.scriptHost.getCommands()).anyMatch(c -> c.endsWith("echo stopped-by-U0001"));
		String gantt = gantdata();
		assertThat(gantt).contains(messages.getMessage("200407")).containsSubsequence("db01", "web01", "memo")
				.contains("#3399ff").doesNotContain("#ccecff", "#ff6600", "#ffff66");
		// After a run in which every step ends normally, the eighth column of each line is "1".
		// Splitting on commas works because no earlier column contains one.
		assertThat(Files.readAllLines(Paths.get("data/csv/priorityInfo.txt"))).allMatch(l -> l.split(",")[7].equals("\"1\""));
		assertThat(newEventLog()).containsSubsequence("停止テストを開始しました。", "停止が完了しました。（対象：db01）",
				"停止が完了しました。（対象：web01）", "スクリプト制御が完了しました。（対象：memo）", "停止テストが完了しました。");
		// a test run never reaches the host shutdown
		assertThat(size("data/log/host_commands.log")).isEqualTo(hostLogBefore);
	}

	@Test
	void vmThatDoesNotStopInItsTimeoutIsForcedOffAndRecorded() throws Exception {
		writeTable("priorityInfo.txt",
				row("1", "2", "ntnx-vm-1", "", "1", "10", "5", "1", "2", "2", "1", "", "", "", T, T),
				row("2", "2", "ntnx-vm-2", "", "2", "0.05", "5", "1", "1", "2", "1", "", "", "", T, T));
		hosts.prism.setIgnoresShutdown("ntnx-vm-2", true);
		mvc.perform(post("/priority/shutdown/running").session(session).with(csrf()));
		waitUntilDone();

		// The forced power-off appears as a third request, "ntnx-vm-2 OFF", after the ignored
		// ACPI_SHUTDOWN.
		assertThat(powerRequests()).containsExactly("ntnx-vm-1 ACPI_SHUTDOWN", "ntnx-vm-2 ACPI_SHUTDOWN", "ntnx-vm-2 OFF");
		assertThat(hosts.prism.getPowerState("ntnx-vm-2")).isEqualTo("off");
		// The timed-out row, id 2, now has "4" in its eighth column, where a clean run leaves "1".
		assertThat(Files.readAllLines(Paths.get("data/csv/priorityInfo.txt"))).anyMatch(l -> l.startsWith("\"2\"") && l.split(",")[7].equals("\"4\""));
		assertThat(gantdata()).containsSubsequence("db01", "#ffff66");
		assertThat(newEventLog()).containsSubsequence("停止がタイムアウトしました。（対象：db01）", "強制停止が完了しました。電源断を確認しました。（対象：db01）",
				"停止テストが異常終了しました。");
	}

	@Test
	void runStartedWhileOneIsRunningIsRefused() throws Exception {
		// A three-second stop delay on the first VM keeps the run going while the three later
		// posts arrive.
		hosts.prism.setStopDelayMillis("ntnx-vm-1", 3000);
		mvc.perform(post("/priority/shutdown/running").session(session).with(csrf()));
		String refused = messages.getMessage("200003", "停止テスト");
		// A second shutdown run, a save and a startup run are each refused with the same message
		// naming the shutdown test.
		for (String url : List.of("/priority/shutdown/running", "/priority/shutdown/save", "/priority/startup/running")) {
			MvcResult again = mvc.perform(reorder(post(url))).andReturn();
			assertThat(again.getFlashMap().get("errorMessage")).as(url).isEqualTo(refused);
		}
		waitUntilDone();
		assertThat(powerRequests()).containsExactly("ntnx-vm-1 ACPI_SHUTDOWN", "ntnx-vm-2 ACPI_SHUTDOWN");
		assertThat(Files.readString(Paths.get("data/csv/priorityInfo.txt"))).contains(row("1", "2", "ntnx-vm-1", "", "1"), row("2", "2", "ntnx-vm-2", "", "2"));
	}

	@Test
	void groupWithAMachineNoLongerListedKeepsTheRowsAfterIt() throws Exception {
		writeTable("groupInfo.txt", row("1", "group-A", "", T, T));
		// Rows 1 and 3 carry values in the three columns before the dates, and groupInfo holds one
		// group, group-A. Row 3 names ntnx-vm-gone, which nodeInfo does not list.
		writeTable("priorityInfo.txt",
				row("1", "2", "ntnx-vm-1", "", "1", "10", "5", "1", "2", "2", "1", "1", "1", "1", T, T),
				row("3", "2", "ntnx-vm-gone", "", "1", "10", "5", "1", "2", "2", "1", "1", "2", "2", T, T),
				row("2", "2", "ntnx-vm-2", "", "2", "10", "5", "1", "1", "2", "1", "", "", "", T, T));
		assertThat(page()).containsSubsequence("group-A", "db01");
		assertThat(gantdata()).containsSubsequence("group-A", "db01");
	}

	/** db01 first, then web01, then the script U0001 added. */
	private MockHttpServletRequestBuilder reorder(MockHttpServletRequestBuilder request) {
		// Parameters are bound by list index. An entry without priorityInfoId, like the script at
		// index 2, is saved as a new row.
		return request.session(session).with(csrf())
				.param("priorityShutdownList[0].priorityInfoId", "2").param("priorityShutdownList[0].typeCode", "2")
				.param("priorityShutdownList[0].stopTimeoutPeriod", "0.1")
				.param("priorityShutdownList[1].priorityInfoId", "1").param("priorityShutdownList[1].typeCode", "2")
				.param("priorityShutdownList[1].stopTimeoutPeriod", "0.1")
				.param("priorityShutdownList[2].typeCode", "6").param("priorityShutdownList[2].scriptId", "U0001");
	}

	private String page() throws Exception {
		return mvc.perform(get("/priority/shutdown").session(session)).andReturn().getResponse().getContentAsString();
	}

	private String gantdata() throws Exception {
		// Decoded as UTF-8 so the Japanese message text in the body can be matched.
		return mvc.perform(get("/priority/shutdown/gantdata").session(session)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	private List<String> powerRequests() {
		List<String> all = hosts.prism.getPowerRequests();
		return all.subList(requestsBefore, all.size());
	}

	private String newEventLog() throws Exception {
		return eventLogFrom(eventLogBefore);
	}

	/** The event log written since it had {@code from} bytes. */
	static String eventLogFrom(long from) throws Exception {
		byte[] all = Files.readAllBytes(Paths.get("data/log/event.log"));
		// Decodes only the bytes past offset from. Since from is an earlier size of the same file,
		// the slice begins exactly where that older content ended.
		return new String(all, (int) from, all.length - (int) from, StandardCharsets.UTF_8);
	}

	static long size(String file) throws Exception {
		Path path = Paths.get(file);
		// A missing file counts as 0, so a later slice starts at the beginning of the log once the
		// log exists.
		return Files.exists(path) ? Files.size(path) : 0;
	}

	static void waitUntilDone() throws InterruptedException {
		// Polls both test-run flags every 200 ms for up to 90 s, then asserts they are clear. A
		// run that never ends therefore fails the calling test instead of spilling into the next
		// one.
		long deadline = System.currentTimeMillis() + 90000;
		while ((SharedInfo.isTestShutdownRunning() || SharedInfo.isTestStartupRunning()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertThat(SharedInfo.isTestShutdownRunning() || SharedInfo.isTestStartupRunning()).as("test run finished").isFalse();
	}
}
