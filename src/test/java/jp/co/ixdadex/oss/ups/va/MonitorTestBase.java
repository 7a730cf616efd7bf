package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import jp.co.ixdadex.oss.ups.va.service.CipherService;
import stubs.StandIns;

/**
 * Tables as the basic-setting wizard leaves them, for the background monitors (card polling, traps, card events,
 * power failure and return), and the logs they write.
 */
abstract class MonitorTestBase extends AppTestBase {

	static final String DT = "2026/12/01 00:00:00";
	static final Path EVENT_LOG = Paths.get("data/log/event.log");
	static final Path HOST_LOG = Paths.get("data/log/host_commands.log");

	static String row(String... cells) {
		return "\"" + String.join("\",\"", cells) + "\"";
	}

	static String card(String nodeId, String ip) {
		return row(nodeId, "1", "1", "SC21-UPS-" + ip, ip, "", "", "", enc(StandIns.CARD_USER), enc(StandIns.CARD_PASSWORD), "public", "",
				"162", "2", "", "", "", DT, DT);
	}

	static String soft(String nodeId, String name, String ip, String softType, String user, String password, String ssh, String https) {
		return row(nodeId, "3", "1", name, ip, "", "", softType, enc(user), enc(password), "", ssh, "", "", https, "", "", DT, DT);
	}

	static String physical(String nodeId, String name, String ip, String machineId) {
		return row(nodeId, "4", "1", name, ip, machineId, "", "", "", "", "", "", "", "", "", "", "", DT, DT);
	}

	static String vm(String nodeId, String name, String ip, String machineId, String startFlag) {
		return row(nodeId, "2", "1", name, ip, machineId, "", "", "", "", "", "", "", "", "", "1", startFlag, DT, DT);
	}

	/** System settings: SMTP stand-in, the constitution, stop condition (cards) and standby time (s); a mail user. */
	static void system(String constitution, String stopCondition, String standbySec) throws Exception {
		writeTable("systemInfo.txt", row("1", "1", "va", "", "", "1", "", "", "", "", "1", "1", "127.0.0.51", "", "", "25", constitution,
				stopCondition, standbySec, "1.0.0", DT, DT, DT, DT));
		writeTable("userInfo.txt", row(enc("admin1"), "9", enc("pass1234"), "admin1@example.com", "1", DT, DT));
	}

	/** Nutanix AHV: Prism, CVM, two AHV hosts and their physical servers (node ids 2-5, 8-9), and the given rows. */
	static void nutanixNodes(String... more) throws Exception {
		String[] rows = new String[6 + more.length];
		rows[0] = soft("2", "Prism", "127.0.0.21", "1", StandIns.PRISM_USER, StandIns.PRISM_PASSWORD, "22", "9440");
		rows[1] = soft("3", "CVM", "127.0.0.22", "2", StandIns.HOST_USER, StandIns.HOST_PASSWORD, "22", "");
		rows[2] = soft("4", "AHV ", "127.0.0.23", "5", StandIns.HOST_USER, StandIns.HOST_PASSWORD, "22", "");
		rows[3] = soft("5", "AHV ", "127.0.0.24", "5", StandIns.HOST_USER, StandIns.HOST_PASSWORD, "22", "");
		rows[4] = physical("8", "ahv-1", "127.0.0.23", "host-1::127.0.0.22");
		rows[5] = physical("9", "ahv-2", "127.0.0.24", "host-2::127.0.0.22");
		System.arraycopy(more, 0, rows, 6, more.length);
		writeTable("nodeInfo.txt", rows);
	}

	static String enc(String s) {
		return CipherService.encrypt(s);
	}

	static void waitFor(long seconds, BooleanSupplier condition) throws Exception {
		long deadline = System.currentTimeMillis() + seconds * 1000;
		while (!condition.getAsBoolean()) {
			assertThat(System.currentTimeMillis()).as("timed out").isLessThan(deadline);
			Thread.sleep(200);
		}
	}

	static long size(Path file) throws Exception {
		return Files.exists(file) ? Files.size(file) : 0;
	}

	/** What was written to a log after the given size. */
	static String since(Path file, long from) {
		try {
			byte[] all = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
			int start = (int) Math.min(from, all.length);
			return new String(all, start, all.length - start, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
