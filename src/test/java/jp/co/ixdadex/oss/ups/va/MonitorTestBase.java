package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import jp.co.ixdadex.oss.ups.va.service.CipherService;

/** The background monitors (card polling, traps, card events, power failure and return) and the logs they write. */
abstract class MonitorTestBase extends AppTestBase {

	/**
	 * The same timestamp text as WizardTables, so rows from both match.
	 */
	static final String DT = WizardTables.DT;
	static final Path EVENT_LOG = Paths.get("data/log/event.log");
	static final Path HOST_LOG = Paths.get("data/log/host_commands.log");

	static String row(String... cells) {
		return WizardTables.q(cells);
	}

	/** System settings: the SMTP stand-in, the constitution, stop condition (cards) and standby time (s); a mail user. */
	static void system(String constitution, String stopCondition, String standbySec) throws Exception {
		// Constitution, stop condition and standby time are the 17th to 19th cells of the row.
		writeTable("systemInfo.txt", row("1", "1", "va", "", "", "1", "", "", "", "", "1", "1", "127.0.0.51", "", "", "25", constitution,
				stopCondition, standbySec, "1.0.0", DT, DT, DT, DT));
		writeTable("userInfo.txt", row(CipherService.encrypt("admin1"), "9", CipherService.encrypt("pass1234"), "admin1@example.com", "1",
				DT, DT));
	}

	/**
	 * Checks before each sleep, so a condition already true returns at once. Otherwise it polls
	 * every 200 ms and fails "timed out" past the deadline, e.g. 90 s is about 450 polls.
	 */
	static void waitFor(long seconds, BooleanSupplier condition) throws Exception {
		long deadline = System.currentTimeMillis() + seconds * 1000;
		while (!condition.getAsBoolean()) {
			assertThat(System.currentTimeMillis()).as("timed out").isLessThan(deadline);
			Thread.sleep(200);
		}
	}

	static long size(Path file) throws Exception {
		// A missing log counts as size 0, so since() later reads the whole file once it exists.
		return Files.exists(file) ? Files.size(file) : 0;
	}

	/** What was written to a log after the given size. */
	static String since(Path file, long from) {
		try {
			byte[] all = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
			// Clamped, so a log now shorter than the recorded size gives an empty string rather
			// than an exception.
			int start = (int) Math.min(from, all.length);
			return new String(all, start, all.length - start, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
