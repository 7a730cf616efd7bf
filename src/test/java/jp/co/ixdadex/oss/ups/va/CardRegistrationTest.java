package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.file.Files;
import java.nio.file.Paths;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import stubs.StandIns;
import stubs.UpsCardStub;

/**
 * A settings change writes the management software into the cards' net.ul.* slots (RegisterManagementSoftSetting)
 * and the card list for the card daemon, which is told to restart (RestartNwCardDaemonService).
 */
class CardRegistrationTest extends MonitorTestBase {

	@Autowired
	SimpleMessageSource messages;

	@AfterEach
	void emptySlots() throws Exception {
		for (int n = 20; n <= 63; n++) {
			for (String key : new String[] { "ip", "oid", "type", "atype", "userid", "pwd", "suid", "supwd", "retrytimes", "timeout",
					"wait4run", "commandidx", "result" }) {
				// Both cards are cleared, 44 slots of 13 keys each, whether or not this test wrote
				// to them.
				hosts().card1.set("net.ul." + key + "[" + n + "]", "");
				hosts().card2.set("net.ul." + key + "[" + n + "]", "");
			}
		}
	}

	@Test
	void savingManagementSettingsFillsTheCardsSlots() throws Exception {
		StandIns hosts = hosts();
		// The tables must exist before the save, since the save writes into the cards they list.
		WizardTables.nutanixAhv(StandIns.PRISM_PASSWORD);
		MockHttpSession session = adminSession();

		// The response is read directly, not through a redirect, and the page it returns must
		// carry message 201002.
		MockHttpServletRequestBuilder save = post("/management/nutanixahv/save").session(session).with(csrf()).param("constitution", "1")
				.param("prismIpAddress", "127.0.0.21").param("prismHttpsPort", "9440").param("prismSshPort", "22")
				.param("prismUserId", StandIns.PRISM_USER).param("prismPassword", StandIns.PRISM_PASSWORD)
				.param("cvmIpAddress", "127.0.0.22").param("cvmSshPort", "22").param("cvmUserId", StandIns.HOST_USER)
				.param("cvmPassword", StandIns.HOST_PASSWORD);
		for (int i = 0; i < 2; i++) {
			save.param("managementServerList[" + i + "].ipAddress", "127.0.0.2" + (3 + i)).param("managementServerList[" + i + "].sshPort", "22")
					.param("managementServerList[" + i + "].userId", StandIns.HOST_USER)
					.param("managementServerList[" + i + "].password", StandIns.HOST_PASSWORD);
		}
		assertThat(mvc.perform(save).andReturn().getResponse().getContentAsString()).contains(messages.getMessage("201002"));

		// CVM: shutdown (20, condition 1, after 540 s, command 9) and 30; AHV hosts: 40-41 and 50-51; the rest blank
		UpsCardStub card = hosts.card1;
		// slot joins six fields with spaces: address, atype, user id, password, wait4run and
		// commandidx.
		assertThat(slot(card, 20)).isEqualTo("127.0.0.22 1 root host-pass 540 9");
		assertThat(slot(card, 30)).isEqualTo("127.0.0.22 0 root host-pass 0 8");
		assertThat(slot(card, 40)).isEqualTo("127.0.0.23 0 root host-pass 240 14");
		assertThat(slot(card, 41)).isEqualTo("127.0.0.24 0 root host-pass 240 14");
		assertThat(slot(card, 50)).isEqualTo("127.0.0.23 0 root host-pass 360 11");
		assertThat(slot(card, 51)).isEqualTo("127.0.0.24 0 root host-pass 360 11");
		// A slot that was not written joins to " 0    ": an empty address, atype "0", then four
		// empty fields, each after its own separating space.
		assertThat(slot(card, 42)).isEqualTo(" 0    ");
	}

	@Test
	void cardAddedInNodeListIsWrittenToTheCardListAndTheDaemonRestarts() throws Exception {
		StandIns hosts = hosts();
		WizardTables.nutanixAhv(StandIns.PRISM_PASSWORD);
		MockHttpSession session = adminSession();
		// This baseline is taken after the tables are written and the login is done, so only the
		// insert's restart is counted.
		int restarts = hosts.daemon.events(90).size();

		MvcResult result = mvc.perform(post("/nodelist/insert").session(session).with(csrf()).param("typeCode", "1")
				.param("ipAddress", "127.0.0.12").param("userId", StandIns.CARD_USER).param("password", StandIns.CARD_PASSWORD)
				.param("community", "public").param("snmpPort", "161").param("httpPortType", "2")).andReturn();

		// The insert redirects with its message in the flash map, so the map is read instead of
		// following the redirect.
		assertThat(result.getFlashMap().get("message")).isEqualTo(messages.getMessage("200302"));
		// The card list holds the card from the tables and the newly inserted one.
		assertThat(Files.readString(Paths.get("data/nwCardIps.xml"))).contains("<ip>127.0.0.11</ip>", "<ip>127.0.0.12</ip>");
		// The restart is only checked after waitFor, with a limit of 5, has seen the count go up
		// by exactly one.
		waitFor(5, () -> hosts.daemon.events(90).size() == restarts + 1);
		assertThat(hosts.daemon.watchedCards()).containsExactly("127.0.0.11", "127.0.0.12");
	}

	private static String slot(UpsCardStub card, int n) {
		return String.join(" ", card.get("net.ul.ip[" + n + "]"), card.get("net.ul.atype[" + n + "]"), card.get("net.ul.userid[" + n + "]"),
				card.get("net.ul.pwd[" + n + "]"), card.get("net.ul.wait4run[" + n + "]"), card.get("net.ul.commandidx[" + n + "]"));
	}
}
