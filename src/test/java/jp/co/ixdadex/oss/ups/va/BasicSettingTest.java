package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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

/** The basic-setting wizard /basicsetting/*, through its views (posting what their forms hold), against the stand-ins. */
class BasicSettingTest extends AppTestBase {

	/**
	 * Group 1 is the form's action and group 2 its body; the lazy match with DOTALL ends at the
	 * first closing form tag, so each match is exactly one form even when it spans many lines.
	 */
	private static final Pattern FORM = Pattern.compile("<form action=\"([^\"]*)\"[^>]*>(.*?)</form>", Pattern.DOTALL);
	/**
	 * Either group 1 holds an input tag's attributes, or group 2 holds a select tag's attributes
	 * and group 3 its option list; no other element is collected, so only inputs and selects are
	 * ever posted.
	 */
	private static final Pattern FIELD = Pattern.compile("<input([^>]*)>|<select([^>]*)>(.*?)</select>", Pattern.DOTALL);
	private static final String[] HOSTS_LOGIN = { "managementInfo.managementServerList[0].userId", StandIns.HOST_USER,
			"managementInfo.managementServerList[0].password", StandIns.HOST_PASSWORD, "managementInfo.managementServerList[1].userId",
			StandIns.HOST_USER, "managementInfo.managementServerList[1].password", StandIns.HOST_PASSWORD };
	/**
	 * The two closing timestamp columns appended to every table row written by hand in
	 * groupedMachinesShowAsOneRowInBothOrders.
	 */
	private static final String D = "\"2026/12/01 00:00:00\",\"2026/12/01 00:00:00\"";

	/**
	 * Messages are looked up by id, so the assertions follow the message source instead of
	 * repeating its text.
	 */
	@Autowired
	SimpleMessageSource messages;

	/**
	 * Written by adminSession in each test and read by follow and body; JUnit's default per-method
	 * lifecycle gives every test a fresh instance, so no test sees a session left by another.
	 */
	private MockHttpSession session;

	@Test
	void nutanixAhvWizardWritesTablesRegistersCardsAndRestartsDaemon() throws Exception {
		StandIns hosts = hosts();
		int restarts = hosts.daemon.events(90).size();
		session = adminSession();
		// The check URL answers with a redirect; follow lands on the first step's page.
		assertThat(follow(get("/basicsetting/check"))).contains("基本設定 (1/6)");
		assertThat(body(get("/basicsetting/nwcard/ipaddress"))).isEqualTo("[\"127.0.0.11\",\"127.0.0.12\"]");
		String page = addCard("127.0.0.11", StandIns.CARD_PASSWORD);
		assertThat(page).contains("SC21-UPS-127.0.0.11").contains("正常");
		assertThat(body(get("/basicsetting/nwcard/ipaddress"))).isEqualTo("[\"127.0.0.12\"]");
		// With no changes, submit reposts exactly what the page's own form holds.
		page = submit(page, "/basicsetting/nwcard/next");
		// One card was added, so both counters read 1; atManagementStep sees 2 after adding two
		// cards.
		assertThat(page).contains("id=\"connections\">1<").contains("id=\"stops\">1<");
		// The standby time of 90 posted here is the last value in systemInfo.txt.
		page = shutdownStep(submit(page, "/basicsetting/ups/next", "upsInfo.softwareStandbyTime", "90"));
		assertThat(rows(page)).containsExactly("web01", "db01");
		// web01 gets timeout 3; HA off is added last (as the page's script adds a row)
		page = submit(page, "/basicsetting/priority/shutdown/next", "priorityShutdownList[0].stopTimeoutPeriod", "3",
				"priorityShutdownList[2].typeCode", "7");
		// The start-order step lists only the two machines; the row added at index 2 on the
		// shutdown step does not appear there.
		assertThat(rows(page)).containsExactly("web01", "db01");
		page = submit(page, "/basicsetting/priority/startup/next");
		assertThat(page).contains("Nutanix (AHV)").contains("HA無効化").contains("127.0.0.24");
		// No element named errorMessage means the confirm step raised no error.
		assertThat(submit(page, "/basicsetting/confirm/done")).contains("基本設定 完了").doesNotContain("errorMessage");

		// The encrypted card user is matched by calling CipherService.encrypt again, so this only
		// passes while encrypt gives the same output for the same input; the "AHV " names keep
		// their trailing space as the code writes them.
		assertThat(Files.readString(Paths.get("data/csv/nodeInfo.txt"))).contains("\"1\",\"1\",\"SC21-UPS-127.0.0.11\",\"127.0.0.11\"")
				.contains(CipherService.encrypt(StandIns.CARD_USER)).contains("\"Prism\",\"127.0.0.21\"").contains("\"CVM\",\"127.0.0.22\"")
				.contains("\"AHV \",\"127.0.0.23\"").contains("\"AHV \",\"127.0.0.24\"").contains("\"web01\",\"127.0.0.61\"")
				.contains("\"db01\",\"127.0.0.62\"");
		// type, machine, script, stop order, stop timeout, stop time, stop result, start order, start time
		assertThat(Files.readString(Paths.get("data/csv/priorityInfo.txt"))).contains("\"2\",\"ntnx-vm-1\",\"\",\"1\",\"3\",\"5\",\"1\",\"1\",\"2\"")
				.contains("\"2\",\"ntnx-vm-2\",\"\",\"2\",\"10\",\"5\",\"1\",\"2\",\"2\"").contains("\"7\",\"\",\"\",\"3\"");
		// smtp port, then constitution 1, stop condition 1 card, software standby 90 s
		assertThat(Files.readString(Paths.get("data/csv/systemInfo.txt"))).contains("\"25\",\"1\",\"1\",\"90\"");
		try {
			// The address posted as cvmIpAddress on the management step ends up in card1's slot
			// 20.
			assertThat(hosts.card1.get("net.ul.ip[20]")).isEqualTo("127.0.0.22");
			// Exactly one restart is added by finishing the wizard.
			assertThat(hosts.daemon.events(90)).hasSize(restarts + 1);
			assertThat(hosts.daemon.watchedCards()).containsExactly("127.0.0.11");
		} finally {
			// Slots 20 to 63 inclusive, 44 slots with 13 keys each, so 572 values are set to
			// blank.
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
		String page = submit(atManagementStep(), "/basicsetting/management/nutanixesxi", "managementInfo.prismIpAddress", "127.0.0.21",
				"managementInfo.prismUserId", StandIns.PRISM_USER, "managementInfo.prismPassword", StandIns.PRISM_PASSWORD,
				"managementInfo.cvmIpAddress", "127.0.0.22", "managementInfo.cvmUserId", StandIns.HOST_USER,
				"managementInfo.cvmPassword", StandIns.HOST_PASSWORD, "managementInfo.vcsaIpAddress", "127.0.0.31",
				"managementInfo.vcsaUserId", StandIns.VCENTER_USER, "managementInfo.vcsaPassword", StandIns.VCENTER_PASSWORD);
		// The hidden constitution field carries value 2 into the next post; the path in
		// shutdownStep ends with constitution 1 in systemInfo.txt.
		assertThat(page).contains("Nutanix (ESXi): ESXiホスト").contains(">127.0.0.32<").contains(">127.0.0.33<")
				.contains("name=\"managementInfo.constitution\" value=\"2\"");
	}

	@Test
	void vmwareEsxiManagementStepReadsEsxiHostsAndRefusesWrongLogins() throws Exception {
		String page = submit(atManagementStep(), "/basicsetting/management/vmwareesxi", "managementInfo.vcsaIpAddress", "127.0.0.31",
				"managementInfo.vcsaUserId", StandIns.VCENTER_USER, "managementInfo.vcsaPassword", "wrong");
		assertThat(page).contains(messages.getMessage("201001", "vCSA")).contains("value=\"127.0.0.31\"");
		// Only the password changes; the address and user id come back from the re-rendered form.
		page = submit(page, "/basicsetting/management/vmwareesxi", "managementInfo.vcsaPassword", StandIns.VCENTER_PASSWORD);
		assertThat(page).contains("VMware (ESXi): ESXiホスト").contains(">127.0.0.32<").contains(">127.0.0.33<");
		// Posting next without host logins gives message 201001 naming the first host.
		assertThat(submit(page, "/basicsetting/management/vmwareesxi/next")).contains(messages.getMessage("201001", "ESXi 1"));
	}

	@Test
	void cardThatDoesNotAnswerOrIsAddedTwiceIsRefused() throws Exception {
		hosts();
		session = adminSession();
		// Going on from the card step before any card has been added gives message 200203.
		assertThat(submit(follow(get("/basicsetting/check")), "/basicsetting/nwcard/next")).contains(messages.getMessage("200203"));
		assertThat(addCard("127.0.0.13", StandIns.CARD_PASSWORD)).contains(messages.getMessage("200201"));
		assertThat(addCard("127.0.0.11", "wrong")).contains(messages.getMessage("200201"));
		assertThat(addCard("127.0.0.11", StandIns.CARD_PASSWORD)).doesNotContain("errorMessage");
		// Adding the same address a second time gives message 200204.
		String page = addCard("127.0.0.11", StandIns.CARD_PASSWORD);
		assertThat(page).contains(messages.getMessage("200204"));
		// Splitting on the cell yields two pieces only when the cell occurs exactly once, so the
		// card table still holds one row for the address.
		assertThat(page.split("<td>127.0.0.11</td>")).hasSize(2);
	}

	@Test
	void upsStepReportsDifferentActionsOnlyWhenTheCardsDiffer() throws Exception {
		StandIns hosts = hosts();
		session = adminSession();
		follow(get("/basicsetting/check"));
		addCard("127.0.0.11", StandIns.CARD_PASSWORD);
		String cards = addCard("127.0.0.12", StandIns.CARD_PASSWORD);
		// When both cards report the same action, the step moves on to 2/6 without message 200903.
		assertThat(submit(cards, "/basicsetting/nwcard/next")).contains("基本設定 (2/6)").doesNotContain(messages.getMessage("200903"));
		// Changing one status value on card2 alone makes the cards differ; the finally block
		// restores "1" because the other tests expect matching cards.
		hosts.card2.set("ups.shutdown.status[0]", "0");
		try {
			// The card step's form from the earlier page is posted again, now against the changed
			// card.
			assertThat(submit(cards, "/basicsetting/nwcard/next")).contains(messages.getMessage("200903"));
		} finally {
			hosts.card2.set("ups.shutdown.status[0]", "1");
		}
	}

	@Test
	void groupedMachinesShowAsOneRowInBothOrders() throws Exception {
		// The tables are overwritten only after the wizard has reached the management step, and
		// shutdownStep then reads them.
		String page = atManagementStep();
		// Two machine rows, web01 and db01, stand behind the group of groupInfo.txt, whose only
		// row has id 1.
		writeTable("nodeInfo.txt", "\"1\",\"2\",\"1\",\"web01\",\"127.0.0.61\",\"ntnx-vm-1\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"1\",\"1\"," + D,
				"\"2\",\"2\",\"1\",\"db01\",\"127.0.0.62\",\"ntnx-vm-2\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"1\",\"1\"," + D);
		writeTable("groupInfo.txt", "\"1\",\"group-A\",\"\"," + D);
		// HA off first, the group of both machines (db01 first within it), AsyncDR last; on start HA on, then the group
		writeTable("priorityInfo.txt", "\"1\",\"7\",\"\",\"\",\"1\",\"\",\"5\",\"1\",\"\",\"\",\"\",\"\",\"\",\"\"," + D,
				"\"2\",\"2\",\"ntnx-vm-1\",\"\",\"2\",\"10\",\"5\",\"1\",\"2\",\"2\",\"1\",\"1\",\"2\",\"2\"," + D,
				"\"3\",\"2\",\"ntnx-vm-2\",\"\",\"2\",\"10\",\"5\",\"1\",\"2\",\"2\",\"1\",\"1\",\"1\",\"1\"," + D,
				"\"4\",\"9\",\"\",\"\",\"3\",\"\",\"5\",\"1\",\"\",\"\",\"\",\"\",\"\",\"\"," + D,
				"\"5\",\"10\",\"\",\"\",\"\",\"\",\"\",\"\",\"1\",\"2\",\"1\",\"\",\"\",\"\"," + D);
		page = shutdownStep(page);
		// The group shows as one row under its name instead of one row for each member, and it
		// keeps its place between the two other rows.
		assertThat(rows(page)).containsExactly("HA無効化", "group-A", "AsyncDRサスペンド");
		// In start order the HA-enable row comes first, then the same single group row.
		assertThat(rows(submit(page, "/basicsetting/priority/shutdown/next"))).containsExactly("HA有効化", "group-A");
	}

	/** Logs in and goes to the management step of the wizard with both cards added; returns its page. */
	private String atManagementStep() throws Exception {
		hosts();
		session = adminSession();
		// Visiting check first starts the wizard in this session; the card posts below depend on
		// it.
		follow(get("/basicsetting/check"));
		addCard("127.0.0.11", StandIns.CARD_PASSWORD);
		String page = submit(addCard("127.0.0.12", StandIns.CARD_PASSWORD), "/basicsetting/nwcard/next");
		// both cards have the same action: no message that they differ
		assertThat(page).contains("id=\"connections\">2<").doesNotContain(messages.getMessage("200903"));
		// No changes are posted, so the step's defaults go through as they are.
		page = submit(page, "/basicsetting/ups/next");
		assertThat(page).contains("基本設定 (3/6)");
		return page;
	}

	/** From the management step, through Nutanix AHV and its hosts, to the shutdown order step; returns its page. */
	private String shutdownStep(String managementPage) throws Exception {
		// The host step's page lists the two hosts found through the addresses and logins posted
		// here.
		String page = submit(managementPage, "/basicsetting/management/nutanixahv", "managementInfo.prismIpAddress", "127.0.0.21",
				"managementInfo.prismUserId", StandIns.PRISM_USER, "managementInfo.prismPassword", StandIns.PRISM_PASSWORD,
				"managementInfo.cvmIpAddress", "127.0.0.22", "managementInfo.cvmUserId", StandIns.HOST_USER,
				"managementInfo.cvmPassword", StandIns.HOST_PASSWORD);
		assertThat(page).contains(">127.0.0.23<").contains(">127.0.0.24<");
		// HOSTS_LOGIN supplies the credentials the host rows do not hold, which moves the wizard
		// on to step 4/6.
		page = submit(page, "/basicsetting/management/nutanixahv/next", HOSTS_LOGIN);
		assertThat(page).contains("基本設定 (4/6)");
		return page;
	}

	private String addCard(String ip, String password) throws Exception {
		// Posts straight to the insert action instead of through submit, with an empty httpPort
		// next to httpPortType 2; follow returns the card page that the redirect leads to.
		return follow(post("/basicsetting/nwcard/insert").param("ipAddress", ip).param("userId", StandIns.CARD_USER)
				.param("password", password).param("community", "public").param("snmpPort", "161").param("httpPortType", "2")
				.param("httpPort", ""));
	}

	/** The names in the first column of the order table of the page. */
	private static List<String> rows(String page) {
		// Only rows between the tbody with id rows and the first closing tbody on the page are
		// searched; the page must hold that tbody with no earlier closing tbody, or substring
		// throws, and a first cell with nested tags is not matched.
		Matcher m = Pattern.compile("<tr>\\s*<td>([^<]*)</td>")
				.matcher(page.substring(page.indexOf("<tbody id=\"rows\">"), page.indexOf("</tbody>")));
		List<String> names = new ArrayList<>();
		while (m.find()) {
			names.add(m.group(1));
		}
		return names;
	}

	/** Submits the form of the page posting to action, with the fields it holds (some changed), following redirects. */
	private String submit(String page, String action, String... changes) throws Exception {
		Matcher form = FORM.matcher(page);
		boolean found = false;
		while (!found && form.find()) {
			// Stops at the first form whose action equals the one asked for; later forms with the
			// same action are ignored.
			found = form.group(1).equals(action);
		}
		// The failure message holds the whole page, so a missing form can be seen directly.
		assertThat(found).as("form " + action + " in " + page).isTrue();
		// Insertion order follows the page, and a name that occurs twice keeps only its last
		// value.
		Map<String, String> fields = new LinkedHashMap<>();
		Matcher field = FIELD.matcher(form.group(2));
		while (field.find()) {
			String name = attr(field.group(1) != null ? field.group(1) : field.group(2), "name");
			// For a select, the option list is cut down to the option tag marked selected; when
			// none is marked, replaceAll leaves the list unchanged and attr takes the first
			// option's value, the same default a browser would send.
			String value = field.group(1) != null ? attr(field.group(1), "value")
					: attr(field.group(3).replaceAll("(?s).*(<option[^>]*selected[^>]*>).*", "$1"), "value");
			// Only radio buttons are filtered by their checked mark; a checkbox posts its value
			// whether it is checked or not.
			boolean unchecked = field.group(1) != null && field.group(1).contains("type=\"radio\"") && !field.group(1).contains("checked");
			// The page's own token is dropped because follow adds csrf() to the request.
			if (name != null && !"_csrf".equals(name) && !unchecked) {
				fields.put(name, value == null ? "" : value);
			}
		}
		// Changes come in name and value pairs; they may add names the form lacks, such as
		// priorityShutdownList[2].typeCode, and an odd count throws.
		for (int i = 0; i < changes.length; i += 2) {
			fields.put(changes[i], changes[i + 1]);
		}
		MockHttpServletRequestBuilder request = post(action);
		fields.forEach(request::param);
		return follow(request);
	}

	private static String attr(String tag, String name) {
		// The leading whitespace keeps the pattern from matching inside a longer attribute name
		// such as data-name; entities are unescaped so that &amp; posts as &.
		Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
		return m.find() ? HtmlUtils.htmlUnescape(m.group(1)) : null;
	}

	/** Performs the request and follows its redirects (with their flash attributes), returning the page shown. */
	private String follow(MockHttpServletRequestBuilder request) throws Exception {
		MvcResult result = mvc.perform(request.session(session).with(csrf())).andReturn();
		// Each redirect is followed with a GET in the same session; MockMvc does not carry flash
		// attributes across redirects by itself, so they are copied over when present.
		while (result.getResponse().getRedirectedUrl() != null) {
			MockHttpServletRequestBuilder next = get(result.getResponse().getRedirectedUrl()).session(session);
			result = mvc.perform(result.getFlashMap().isEmpty() ? next : next.flashAttrs(result.getFlashMap())).andReturn();
		}
		// The last response that does not redirect is the page returned.
		return result.getResponse().getContentAsString();
	}

	private String body(MockHttpServletRequestBuilder request) throws Exception {
		// Used for the JSON address list; it adds no CSRF token and follows no redirect.
		return mvc.perform(request.session(session)).andReturn().getResponse().getContentAsString();
	}
}
