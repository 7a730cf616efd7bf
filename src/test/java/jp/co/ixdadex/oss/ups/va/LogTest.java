/*
 * Checks the log screen and log export against lines written through EventLogger and one
 * rolled-over day file written straight to disk. Each test first gets an admin session, then logs
 * one line at each of three levels tagged with a per-instance mark, so assertions only match this
 * run's lines. Filtering posts the form, follows the redirect to /log/filter and reads the page in
 * the same session, which carries the flash message. Export posts to /log/export and reads the
 * file body, or the redirect and message when the range is refused.
 */
package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.log.EventLogger;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class LogTest extends AppTestBase {

	/**
	 * Same shape as a datetime-local input value, the form the screen posts for start and end.
	 */
	private static final DateTimeFormatter INPUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");

	@Autowired
	SimpleMessageSource messages;

	/**
	 * Made unique with the nanosecond clock so that log files kept from earlier runs or tests
	 * never satisfy a contains or doesNotContain check.
	 */
	private final String mark = "mark" + System.nanoTime();
	/**
	 * Its lines show up in files and pages as ",LEVEL,EventLogger,message", which the export
	 * assertion relies on.
	 */
	private final EventLogger eventLogger = EventLogger.getInstance(LogTest.class);

	@Test
	void logOfTodayAndPastDaysFilteredByLevelAndTime() throws Exception {
		MockHttpSession session = adminSession();
		// Must run before the page is read: it also waits past the current second so these lines
		// fall before an end of "now".
		logLevels();
		// a day rolled over by the logger some days ago
		LocalDateTime past = LocalDateTime.now().minusDays(3).withHour(12).withMinute(0);
		// The file name takes the day (yyyyMMdd) and the line takes the logged CSV form: time with
		// milliseconds, level, logger, message. CREATE and APPEND keep lines from earlier runs in
		// place.
		Files.write(Paths.get("data/log/event_" + past.format(DateTimeFormatter.ofPattern("yyyyMMdd")) + ".log"),
				(past.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")) + ".000,INFO,EventLogger," + mark + "-past<br>second line\u3000\n")
						.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);

		String page = mvc.perform(get("/log").session(session)).andReturn().getResponse().getContentAsString();
		// The login line comes from the admin session opened above, so it shows the screen lists
		// events other than this test's own.
		assertThat(page).contains(mark + "-info", mark + "-warn", mark + "-error", mark + "-past", "admin1がログインしました。");
		// a message of several lines (the card status line) shows them as lines
		assertThat(page).contains(mark + "-past</span><br><span>second line");

		String start = LocalDateTime.now().minusHours(1).format(INPUT);
		// Only "warning" is checked, so the info and error lines of the last hour and the
		// three-day-old line must all be left out.
		page = filter(session, filter(start, "", "warning"));
		assertThat(page).contains(mark + "-warn").doesNotContain(mark + "-info", mark + "-error", mark + "-past");

		// All four levels are checked but the window is past noon plus or minus one hour, so only
		// the day-file line matches and today's lines fall outside it.
		page = filter(session, filter(past.minusHours(1).format(INPUT), past.plusHours(1).format(INPUT), "info", "warning", "danger", "unknown"));
		assertThat(page).contains(mark + "-past").doesNotContain(mark + "-info", mark + "-warn");

		// an end cleared again follows the current time
		page = filter(session, filter(start, "", "info", "warning"));
		// Same start as before with the end left empty, now with info and warning checked, so both
		// of today's lines come back.
		assertThat(page).contains(mark + "-info", mark + "-warn");
	}

	@Test
	void exportWritesTheChosenLevelAsFile() throws Exception {
		MockHttpSession session = adminSession();
		logLevels();
		// The level "critical" on export is expected to keep only the ERROR line; an empty end is
		// accepted as in the filter form.
		MockHttpServletResponse file = mvc.perform(post("/log/export").session(session).with(csrf())
				.param("logStartDateTime", LocalDateTime.now().minusHours(1).format(INPUT)).param("logEndDateTime", "")
				.param("status", "critical")).andReturn().getResponse();
		// Export name is export_log_ followed by a 14-digit stamp and sent as an attachment.
		assertThat(file.getHeader("Content-Disposition")).matches("attachment; filename=export_log_\\d{14}\\.log");
		assertThat(file.getContentAsString(StandardCharsets.UTF_8)).contains(",ERROR,EventLogger," + mark + "-error")
				.doesNotContain(mark + "-info", mark + "-warn");
	}

	@Test
	void startAfterEndOrOlderThanAMonthIsRefused() throws Exception {
		MockHttpSession session = adminSession();
		LocalDateTime now = LocalDateTime.now();
		// Start now and end an hour earlier puts start after end, which is expected to bring
		// message 201202 on the redirected screen.
		assertThat(filter(session, filter(now.format(INPUT), now.minusHours(1).format(INPUT), "info")))
				.contains(messages.getMessage("201202"));
		// Start one month and one day back lies beyond the allowed month, so export sends no file
		// and redirects to the filter screen instead.
		MvcResult export = mvc.perform(post("/log/export").session(session).with(csrf())
				.param("logStartDateTime", now.minusMonths(1).minusDays(1).format(INPUT)).param("logEndDateTime", "")
				.param("status", "all")).andReturn();
		assertThat(export.getResponse().getRedirectedUrl()).isEqualTo("/log/filter");
		// The refusal message 201201 is read from the filter screen in the same session, where the
		// redirect left it.
		assertThat(mvc.perform(get("/log/filter").session(session)).andReturn().getResponse()
				.getContentAsString()).contains(messages.getMessage("201201"));
	}

	private void logLevels() throws InterruptedException {
		// Whole seconds since the epoch, taken before logging so the wait below ends in a later
		// second than any of the three lines.
		long second = System.currentTimeMillis() / 1000;
		eventLogger.info(mark + "-info");
		eventLogger.warn(mark + "-warn");
		eventLogger.error(mark + "-error");
		// the end "now" of the screen is exclusive, to the second
		while (System.currentTimeMillis() / 1000 <= second) {
			// Sleeps in 20 ms steps; for lines logged at 12:00:05.300 the loop ends at about
			// 12:00:06.000, after which "now" excludes none of them.
			Thread.sleep(20);
		}
	}

	/** The filter form with the levels checked (the others unchecked, as the checkboxes' markers post them). */
	private MockHttpServletRequestBuilder filter(String start, String end, String... levels) {
		// The end is posted as given, so an empty string leaves the end open.
		MockHttpServletRequestBuilder request = post("/log/filter").param("filterStartDateTime", start)
				.param("filterEndDateTime", end);
		for (String level : new String[] { "info", "warning", "danger", "unknown" }) {
			// Spring's "_name" marker tells the binder each checkbox was on the form, so any level
			// not posted below binds as unchecked instead of keeping an earlier value.
			request.param("_" + level, "on");
		}
		for (String level : levels) {
			// Only the levels passed in are posted as checked; with none passed every level binds
			// false.
			request.param(level, "true");
		}
		return request;
	}

	/** Posts the filter, then shows the screen it redirects to (with the flash message kept in the session). */
	private String filter(MockHttpSession session, MockHttpServletRequestBuilder request) throws Exception {
		// CSRF is added because the form post goes through Spring Security; the session keeps the
		// filter and flash for the GET that follows.
		MvcResult done = mvc.perform(request.session(session).with(csrf())).andReturn();
		// A post that fails validation also redirects here, so the message is looked for on the
		// following page, not in this response.
		assertThat(done.getResponse().getRedirectedUrl()).isEqualTo("/log/filter");
		return mvc.perform(get("/log/filter").session(session)).andReturn().getResponse()
				.getContentAsString();
	}
}
