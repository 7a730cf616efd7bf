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
		for (UpsCardStub card : new UpsCardStub[] { hosts().card1, hosts().card2 }) {
			for (int n = 20; n <= 63; n++) {
				for (String key : new String[] { "ip", "oid", "type", "atype", "userid", "pwd", "suid", "supwd", "retrytimes", "timeout",
						"wait4run", "commandidx", "result" }) {
					card.set("net.ul." + key + "[" + n + "]", "");
				}
			}
		}
	}

	@Test
	void cardAddedInNodeListGetsTheManagementSoftwareInItsSlots() throws Exception {
		StandIns hosts = hosts();
		system("1", "1", "60");
		nutanixNodes(card("1", "127.0.0.11"));
		MockHttpSession session = adminSession();

		mvc.perform(post("/nodelist/insert").session(session).with(csrf()).param("typeCode", "1").param("ipAddress", "127.0.0.12")
				.param("userId", StandIns.CARD_USER).param("password", StandIns.CARD_PASSWORD).param("community", "public")
				.param("snmpPort", "162").param("httpPortType", "2").param("httpPort", ""));

		assertThat(Files.readString(Paths.get("data/csv/nodeInfo.txt"))).contains("\"127.0.0.12\"");
		for (UpsCardStub card : new UpsCardStub[] { hosts.card1, hosts.card2 }) {
			// CVM: shutdown (20, condition 1, after 540 s, command 9) and 30; AHV hosts: 40-41 and 50-51
			assertThat(slot(card, 20)).isEqualTo("127.0.0.22 1 root host-pass 540 9");
			assertThat(slot(card, 30)).isEqualTo("127.0.0.22 0 root host-pass 0 8");
			assertThat(slot(card, 40)).isEqualTo("127.0.0.23 0 root host-pass 240 14");
			assertThat(slot(card, 41)).isEqualTo("127.0.0.24 0 root host-pass 240 14");
			assertThat(slot(card, 50)).isEqualTo("127.0.0.23 0 root host-pass 360 11");
			assertThat(slot(card, 51)).isEqualTo("127.0.0.24 0 root host-pass 360 11");
			assertThat(slot(card, 42)).isEqualTo(" 0    ");
		}
	}

	@Test
	void cardDeletedInNodeListRewritesTheCardListAndRestartsTheDaemon() throws Exception {
		StandIns hosts = hosts();
		system("1", "1", "60");
		nutanixNodes(card("1", "127.0.0.11"));
		MockHttpSession session = adminSession();
		int restarts = hosts.daemon.events(90).size();

		MvcResult result = mvc.perform(post("/nodelist/delete").session(session).with(csrf()).param("deleteNodeId", "1")
				.param("deleteNodeType", "1")).andReturn();

		assertThat(result.getFlashMap().get("message")).isEqualTo(messages.getMessage("200304"));
		assertThat(Files.readString(Paths.get("data/nwCardIps.xml"))).contains("<nwCardIps").doesNotContain("<ip>");
		waitFor(5, () -> hosts.daemon.events(90).size() == restarts + 1);
	}

	private static String slot(UpsCardStub card, int n) {
		return String.join(" ", card.get("net.ul.ip[" + n + "]"), card.get("net.ul.atype[" + n + "]"), card.get("net.ul.userid[" + n + "]"),
				card.get("net.ul.pwd[" + n + "]"), card.get("net.ul.wait4run[" + n + "]"), card.get("net.ul.commandidx[" + n + "]"));
	}
}
