package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.util.HtmlUtils;
import stubs.StandIns;

/** The basic-setting wizard /basicsetting/*, through its views, against the stand-ins. */
class BasicSettingTest extends AppTestBase {

	private static final Pattern FORM = Pattern.compile("<form action=\"([^\"]*)\"[^>]*>(.*?)</form>", Pattern.DOTALL);
	private static final Pattern FIELD = Pattern.compile("<input([^>]*)>|<select([^>]*)>(.*?)</select>", Pattern.DOTALL);

	@Autowired
	SimpleMessageSource messages;

	@Test
	void nutanixAhvWizardWritesTablesRegistersCardsAndRestartsDaemon() throws Exception {
		StandIns hosts = hosts();
		int restarts = hosts.daemon.events(90).size();
		MockHttpSession session = adminSession();
		assertThat(follow(session, get("/basicsetting/check"))).contains("ネットワークカード");
		assertThat(page(session, get("/basicsetting/nwcard/ipaddress"))).isEqualTo("[\"127.0.0.11\",\"127.0.0.12\"]");

		String page = follow(session, post("/basicsetting/nwcard/insert").param("ipAddress", "127.0.0.11")
				.param("userId", StandIns.CARD_USER).param("password", StandIns.CARD_PASSWORD).param("community", "public")
				.param("snmpPort", "161").param("httpPortType", "2").param("httpPort", ""));
		assertThat(page).contains("SC21-UPS-127.0.0.11").contains("正常");
		assertThat(page(session, get("/basicsetting/nwcard/ipaddress"))).isEqualTo("[\"127.0.0.12\"]");

		page = submit(session, page, "/basicsetting/nwcard/next");
		assertThat(page).contains("id=\"connections\">1<").contains("id=\"stops\">1<");
		page = submit(session, page, "/basicsetting/ups/next", "upsInfo.softwareStandbyTime", "90");
		page = submit(session, page, "/basicsetting/management/nutanixahv", "managementInfo.prismIpAddress", "127.0.0.21",
				"managementInfo.prismUserId", StandIns.PRISM_USER, "managementInfo.prismPassword", StandIns.PRISM_PASSWORD,
				"managementInfo.cvmIpAddress", "127.0.0.22", "managementInfo.cvmUserId", StandIns.HOST_USER,
				"managementInfo.cvmPassword", StandIns.HOST_PASSWORD);
		assertThat(page).contains("127.0.0.23").contains("127.0.0.24");
		page = submit(session, page, "/basicsetting/management/nutanixahv/next",
				"managementInfo.managementServerList[0].userId", StandIns.HOST_USER,
				"managementInfo.managementServerList[0].password", StandIns.HOST_PASSWORD,
				"managementInfo.managementServerList[1].userId", StandIns.HOST_USER,
				"managementInfo.managementServerList[1].password", StandIns.HOST_PASSWORD);
		assertThat(page).contains("web01").contains("db01").contains("HA無効化");
		page = submit(session, page, "/basicsetting/priority/shutdown/next", "priorityShutdownList[0].stopTimeoutPeriod", "3",
				"priorityShutdownList[2].typeCode", "7");
		assertThat(page).contains("web01").contains("HA有効化");
		page = submit(session, page, "/basicsetting/priority/startup/next");
		assertThat(page).contains("Nutanix (AHV)").contains("HA無効化").contains("127.0.0.24");
		page = submit(session, page, "/basicsetting/confirm/done");
		assertThat(page).contains("基本設定 完了").doesNotContain("errorMessage");

		String nodes = Files.readString(Paths.get("data/csv/nodeInfo.txt"));
		assertThat(nodes).contains("\"1\",\"1\",\"SC21-UPS-127.0.0.11\",\"127.0.0.11\"").contains(CipherService.encrypt(StandIns.CARD_USER))
				.contains("\"Prism\",\"127.0.0.21\"").contains("\"CVM\",\"127.0.0.22\"").contains("\"AHV \",\"127.0.0.23\"")
				.contains("\"AHV \",\"127.0.0.24\"").contains("\"web01\",\"127.0.0.61\"").contains("\"db01\",\"127.0.0.62\"");
		// stop order, stop timeout, ..., start order, start time: web01 first (timeout 3), db01, then HA off
		assertThat(Files.readString(Paths.get("data/csv/priorityInfo.txt"))).contains("\"2\",\"ntnx-vm-1\",\"\",\"1\",\"3\",\"5\",\"1\",\"1\",\"2\"")
				.contains("\"2\",\"ntnx-vm-2\",\"\",\"2\",\"10\",\"5\",\"1\",\"2\",\"2\"").contains("\"7\",\"\",\"\",\"3\"");
		// constitution 1, stop condition 1 card, software standby 90 s
		assertThat(Files.readString(Paths.get("data/csv/systemInfo.txt"))).contains("\"25\",\"1\",\"1\",\"90\"");
		try {
			assertThat(hosts.card1.get("net.ul.ip[20]")).isEqualTo("127.0.0.22");
			assertThat(hosts.daemon.events(90)).hasSize(restarts + 1);
			assertThat(hosts.daemon.watchedCards()).containsExactly("127.0.0.11");
		} finally {
			for (int n = 20; n <= 63; n++) {
				for (String key : new String[] { "ip", "oid", "type", "atype", "userid", "pwd", "suid", "supwd", "retrytimes", "timeout",
						"wait4run", "commandidx", "result" }) {
					hosts.card1.set("net.ul." + key + "[" + n + "]", "");
				}
			}
		}
	}

	@Test
	void nutanixEsxiManagementStepReadsEsxiHostsFromVcenter() throws Exception {
		hosts();
		MockHttpSession session = atManagementStep();
		String page = follow(session, post("/basicsetting/management/nutanixesxi").param("managementInfo.prismIpAddress", "127.0.0.21")
				.param("managementInfo.prismHttpsPort", "9440").param("managementInfo.prismSshPort", "22")
				.param("managementInfo.prismUserId", StandIns.PRISM_USER).param("managementInfo.prismPassword", StandIns.PRISM_PASSWORD)
				.param("managementInfo.cvmIpAddress", "127.0.0.22").param("managementInfo.cvmSshPort", "22")
				.param("managementInfo.cvmUserId", StandIns.HOST_USER).param("managementInfo.cvmPassword", StandIns.HOST_PASSWORD)
				.param("managementInfo.vcsaIpAddress", "127.0.0.31").param("managementInfo.vcsaHttpsPort", "443")
				.param("managementInfo.vcsaUserId", StandIns.VCENTER_USER).param("managementInfo.vcsaPassword", StandIns.VCENTER_PASSWORD));
		assertThat(page).contains("Nutanix (ESXi): ESXiホスト").contains(">127.0.0.32<").contains(">127.0.0.33<")
				.contains("name=\"managementInfo.constitution\" value=\"2\"");
	}

	@Test
	void vmwareEsxiManagementStepReadsEsxiHostsAndRefusesWrongVcenterPassword() throws Exception {
		hosts();
		MockHttpSession session = atManagementStep();
		String page = follow(session, post("/basicsetting/management/vmwareesxi").param("managementInfo.vcsaIpAddress", "127.0.0.31")
				.param("managementInfo.vcsaHttpsPort", "443").param("managementInfo.vcsaUserId", StandIns.VCENTER_USER)
				.param("managementInfo.vcsaPassword", "wrong"));
		assertThat(page).contains(messages.getMessage("201001", "vCSA")).contains("value=\"127.0.0.31\"");
		page = submit(session, page, "/basicsetting/management/vmwareesxi", "managementInfo.vcsaPassword", StandIns.VCENTER_PASSWORD);
		assertThat(page).contains("VMware (ESXi): ESXiホスト").contains(">127.0.0.32<").contains(">127.0.0.33<");
		page = submit(session, page, "/basicsetting/management/vmwareesxi/next");
		assertThat(page).contains(messages.getMessage("201001", "ESXi 1"));
	}

	@Test
	void cardThatDoesNotAnswerOrIsAddedTwiceIsRefused() throws Exception {
		hosts();
		MockHttpSession session = adminSession();
		String page = follow(session, get("/basicsetting/check"));
		assertThat(submit(session, page, "/basicsetting/nwcard/next")).contains(messages.getMessage("200203"));
		assertThat(addCard(session, "127.0.0.13", StandIns.CARD_PASSWORD)).contains(messages.getMessage("200201"));
		assertThat(addCard(session, "127.0.0.11", "wrong")).contains(messages.getMessage("200201"));
		assertThat(addCard(session, "127.0.0.11", StandIns.CARD_PASSWORD)).doesNotContain("errorMessage");
		page = addCard(session, "127.0.0.11", StandIns.CARD_PASSWORD);
		assertThat(page).contains(messages.getMessage("200204"));
		assertThat(page.split("<td>127.0.0.11</td>")).hasSize(2);
	}

	/** A session on the management step of the wizard, with card 127.0.0.12 added. */
	private MockHttpSession atManagementStep() throws Exception {
		MockHttpSession session = adminSession();
		follow(session, get("/basicsetting/check"));
		String page = submit(session, addCard(session, "127.0.0.12", StandIns.CARD_PASSWORD), "/basicsetting/nwcard/next");
		assertThat(submit(session, page, "/basicsetting/ups/next")).contains("基本設定 (3/6)");
		return session;
	}

	private String addCard(MockHttpSession session, String ip, String password) throws Exception {
		return follow(session, post("/basicsetting/nwcard/insert").param("ipAddress", ip).param("userId", StandIns.CARD_USER)
				.param("password", password).param("community", "public").param("snmpPort", "161").param("httpPortType", "1")
				.param("httpPort", "80"));
	}

	/** Submits the form of the page posting to action, with the fields it shows (and some changed), following redirects. */
	private String submit(MockHttpSession session, String page, String action, String... changes) throws Exception {
		Matcher form = FORM.matcher(page);
		boolean found = false;
		while (!found && form.find()) {
			found = form.group(1).equals(action);
		}
		assertThat(found).as("form " + action + " in " + page).isTrue();
		Map<String, String> fields = new LinkedHashMap<>();
		Matcher field = FIELD.matcher(form.group(2));
		while (field.find()) {
			String name = attr(field.group(1) != null ? field.group(1) : field.group(2), "name");
			String value = field.group(1) != null ? attr(field.group(1), "value")
					: attr(field.group(3).replaceAll("(?s).*(<option[^>]*selected[^>]*>).*", "$1"), "value");
			if (name != null && !"_csrf".equals(name)) {
				fields.put(name, value == null ? "" : value);
			}
		}
		for (int i = 0; i < changes.length; i += 2) {
			fields.put(changes[i], changes[i + 1]);
		}
		MockHttpServletRequestBuilder request = post(action);
		fields.forEach(request::param);
		return follow(session, request);
	}

	private static String attr(String tag, String name) {
		Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
		return m.find() ? HtmlUtils.htmlUnescape(m.group(1)) : null;
	}

	/** Performs the request and follows its redirects (with their flash attributes), returning the page shown. */
	private String follow(MockHttpSession session, MockHttpServletRequestBuilder request) throws Exception {
		MvcResult result = mvc.perform(request.session(session).with(csrf())).andReturn();
		while (result.getResponse().getRedirectedUrl() != null) {
			MockHttpServletRequestBuilder next = get(result.getResponse().getRedirectedUrl()).session(session);
			result = mvc.perform(result.getFlashMap().isEmpty() ? next : next.flashAttrs(result.getFlashMap())).andReturn();
		}
		return result.getResponse().getContentAsString();
	}

	private String page(MockHttpSession session, MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request.session(session)).andReturn().getResponse().getContentAsString();
	}
}
