package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.service.CsvUtilService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import stubs.StandIns;

class UpsTest extends AppTestBase {

	private static final String ACTION = "ups.shutdown.status[0]";

	@Autowired
	SimpleMessageSource messages;

	@Test
	void saveWritesActionToCardAndStandbyTime() throws Exception {
		StandIns hosts = hosts();
		WizardTables.nutanixAhv(StandIns.PRISM_PASSWORD);
		MockHttpSession session = adminSession();
		String page = mvc.perform(get("/ups").session(session)).andReturn().getResponse().getContentAsString();
		// Action 1 is checked, and 60 is the standby time that WizardTables.system writes.
		assertThat(page).containsPattern("value=\"1\"[^>]*checked").contains("value=\"60\"").contains("https://127.0.0.11/");

		try {
			MvcResult saved = mvc.perform(post("/ups/save").session(session).with(csrf()).param("action", "0")
					.param("upsStopCondition", "1").param("softwareStandbyTime", "120")).andReturn();
			assertThat(saved.getFlashMap().get("message")).isEqualTo(messages.getMessage("200902"));
			// The action lands on the card itself, while the standby time 120 lands in systemInfo.
			assertThat(hosts.card1.get(ACTION)).isEqualTo("0");
			assertThat(CsvUtilService.getInstance().getSystemInfo().getUpsStandbyTime()).isEqualTo("120");
		} finally {
			hosts.card1.set(ACTION, "1");
		}
	}

	@Test
	void differentActionsOnTwoCardsAreReportedAndWarningShown() throws Exception {
		StandIns hosts = hosts();
		WizardTables.nutanixAhv(StandIns.PRISM_PASSWORD);
		String nodes = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("data/csv/nodeInfo.txt")));
		// The existing rows are trimmed and followed by a second card, id 10 at 127.0.0.12.
		writeTable("nodeInfo.txt", nodes.trim(), WizardTables.card("10", "127.0.0.12"));
		MockHttpSession session = adminSession();
		String conflict = messages.getMessage("200903");
		assertThat(mvc.perform(get("/ups").session(session)).andReturn().getResponse().getContentAsString())
				.doesNotContain(conflict).containsPattern("value=\"1\"[^>]*checked");
		// The warning 200903 appears only after card1's action changes to 0, and the radio still
		// shows 1 checked.
		hosts.card1.set(ACTION, "0");
		try {
			assertThat(mvc.perform(get("/ups").session(session)).andReturn().getResponse().getContentAsString())
					.contains(conflict).containsPattern("value=\"1\"[^>]*checked");
		} finally {
			hosts.card1.set(ACTION, "1");
		}
	}
}
