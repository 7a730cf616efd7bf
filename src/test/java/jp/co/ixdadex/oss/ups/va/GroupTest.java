/*
 * Exercises the group make, list and details screens against one fixed priority table. wizardDone
 * writes it before each test: four machines whose stop orders 1 to 4 differ from their start
 * orders, plus one type-7 row at stop order 5. send posts a form and renders the page it redirects
 * to, all in the session adminSession created. orders reads the table back through CsvUtilService
 * and turns each row's stop and start orders, and its in-group orders when it is grouped, into a
 * single string, so each assertion compares the whole table after making, editing, adding to,
 * removing from or deleting a group.
 */
package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.file.Files;
import java.nio.file.Paths;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.service.CsvUtilService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Group make, list and details screens; the group's rows in the priority table. */
class GroupTest extends AppTestBase {

	/**
	 * The two closing timestamp columns of each row in this file's tables.
	 */
	private static final String DATES = "\"2026/12/01 00:00:00\",\"2026/12/01 00:00:00\"";

	@Autowired
	SimpleMessageSource messages;

	/**
	 * Replaced by each call of wizardDone, including the second call inside
	 * makeWithNoMachineChecked.
	 */
	MockHttpSession session;

	/** The tables as the Nutanix AHV wizard leaves them: Prism, four VMs ordered for stop and start, HA last. */
	@BeforeEach
	void wizardDone() throws Exception {
		// Logs in first, because adminSession rewrites userInfo.txt and the tables below do not
		// touch it.
		session = adminSession();
		// A node row with id 1 comes first, then four machine rows; vm puts machine n at node id
		// n+1.
		writeTable("nodeInfo.txt",
				"\"1\",\"3\",\"1\",\"prism\",\"127.0.0.21\",\"\",\"\",\"1\",\"\",\"\",\"\",\"22\",\"\",\"2\",\"9440\",\"\",\"\"," + DATES,
				vm(2, "web01", 1), vm(3, "db01", 2), vm(4, "app01", 3), vm(5, "bat01", 4));
		writeTable("priorityInfo.txt", // id: web01 1, db01 2, app01 3, bat01 4; start orders differ from stop orders
				priority(1, 1, 2), priority(2, 2, 1), priority(3, 3, 3), priority(4, 4, 4),
				"\"5\",\"7\",\"\",\"\",\"5\",\"\",\"5\",\"1\",\"\",\"\",\"\",\"\",\"\",\"\"," + DATES);
	}

	@Test
	void makeGroupOfTwoThenListAndOpenIt() throws Exception {
		assertThat(page("/group/make")).contains("web01", "db01", "app01", "bat01");
		// send splits "1,3" into two values, checking priority ids 1 and 3 (web01 and app01); the
		// page reached afterwards no longer offers web01 but still offers db01.
		assertThat(make("1,3")).contains(messages.getMessage("200602")).contains("db01").doesNotContain("web01");
		// The group gets id 1, then the posted name and description, then a timestamp column.
		assertThat(Files.readString(Paths.get("data/csv/groupInfo.txt"))).startsWith("\"1\",\"web\",\"web tier\",\"20");
		// stop: web01+app01 at 1, db01 2, bat01 3, HA 4; start: db01 1, web01+app01 2, bat01 3
		assertThat(orders()).isEqualTo("1:1/2 g1 1/1, 2:2/1, 3:1/2 g1 1/1, 4:3/3, 5:4/");

		assertThat(page("/group/list")).contains("web", "web tier");
		// Opening the group from the list posts its id and shows its details screen.
		String details = send("/group/list/link", "selectGroupId", "1");
		assertThat(details).contains("<span id=\"groupName\">web</span>", "web01", "app01");
		// Only the two ungrouped machines are offered to add, in this order.
		assertThat(insertChoices(details)).isEqualTo("<option value=\"4\">bat01</option><option value=\"2\">db01</option>");
	}

	@Test
	void saveOrdersInsideGroup() throws Exception {
		make("1,3");
		// app01 (id 3) is set to stop first with timeout 30 and web01 second with 20; web01 starts
		// first with start time 4 and app01 second with 6.
		String saved = send("/group/details/save", "groupId", "1",
				"stopPriorityList[0].priorityInfoId", "3", "stopPriorityList[0].stopOrderInGroup", "1", "stopPriorityList[0].stopTimeoutPeriod", "30",
				"stopPriorityList[1].priorityInfoId", "1", "stopPriorityList[1].stopOrderInGroup", "2", "stopPriorityList[1].stopTimeoutPeriod", "20",
				"startPriorityList[0].priorityInfoId", "1", "startPriorityList[0].startOrderInGroup", "1", "startPriorityList[0].startTime", "4",
				"startPriorityList[1].priorityInfoId", "3", "startPriorityList[1].startOrderInGroup", "2", "startPriorityList[1].startTime", "6");
		assertThat(saved).contains(messages.getMessage("200801"));
		// Only the in-group orders change: web01 now 2/1 and app01 1/2; the group's own place in
		// the whole order stays the same.
		assertThat(orders()).isEqualTo("1:1/2 g1 2/1, 2:2/1, 3:1/2 g1 1/2, 4:3/3, 5:4/");
		// Read through the same CsvUtilService the application uses, so the check sees the saved
		// row.
		PriorityInfoEntity web01 = CsvUtilService.getInstance().getPriorityInfoByPriorityInfoId("1");
		assertThat(web01.getStopTimeoutPeriod() + "/" + web01.getStartTime()).isEqualTo("20/4");
	}

	@Test
	void addAndRemoveMachineButNotBelowTwo() throws Exception {
		make("1,3");
		// db01 stops after the group but starts before it: the group moves up in the start order
		String added = send("/group/details/machine/insert", "machineInsertGroupId", "1", "selectPriorityInfoId", "2");
		// db01 is now a member, so only bat01 is left to offer.
		assertThat(insertChoices(added)).isEqualTo("<option value=\"4\">bat01</option>");
		// With all three members at stop 1 and start 1, bat01 closes up to 2/2 and the HA row to
		// stop 3.
		assertThat(orders()).isEqualTo("1:1/1 g1 1/1, 2:1/1 g1 1/1, 3:1/1 g1 1/1, 4:2/2, 5:3/");

		// Removing app01 (id 3) leaves a group of two; app01 gets its own place 2/2 right after
		// the group, and the following rows move down by one.
		send("/group/details/machine/delete", "machineDeleteGroupId", "1", "machineDeletePriorityInfoId", "3");
		assertThat(orders()).isEqualTo("1:1/1 g1 1/1, 2:1/1 g1 1/1, 3:2/2, 4:3/3, 5:4/");

		String before = Files.readString(Paths.get("data/csv/priorityInfo.txt"));
		assertThat(send("/group/details/machine/delete", "machineDeleteGroupId", "1", "machineDeletePriorityInfoId", "2"))
				.contains(messages.getMessage("200803"));
		// The table is compared byte for byte, so a refused removal leaves no change at all.
		assertThat(Files.readString(Paths.get("data/csv/priorityInfo.txt"))).isEqualTo(before);
	}

	@Test
	void deleteGroupSpreadsItsMachinesOverTheOrder() throws Exception {
		make("2,4");
		// Deleting the group shows two messages on the page it leads to, 200802 and 200701.
		assertThat(send("/group/details/delete", "deleteGroupId", "1"))
				.contains(messages.getMessage("200802"), messages.getMessage("200701"));
		// The deleted group was the only one, so the group table is left empty.
		assertThat(Files.readString(Paths.get("data/csv/groupInfo.txt"))).isEmpty();
		// db01 and bat01 take the group's place one after the other: stop 2, 3; start 1, 2
		assertThat(orders()).isEqualTo("1:1/3, 2:2/1, 3:4/4, 4:3/2, 5:5/");
	}

	@Test
	void makeWithNoMachineChecked() throws Exception {
		// With only the type-7 row in the table, the make screen shows message 200603.
		writeTable("priorityInfo.txt", "\"5\",\"7\",\"\",\"\",\"1\",\"\",\"5\",\"1\",\"\",\"\",\"\",\"\",\"\",\"\"," + DATES);
		assertThat(page("/group/make")).contains(messages.getMessage("200603"));
		// Rewrites the session and both tables, putting back the four machines for the submit
		// below.
		wizardDone();
		assertThat(send("/group/make/submit", "groupName", "empty")).contains(messages.getMessage("200602"));
		assertThat(orders()).isEqualTo("1:1/2, 2:2/1, 3:3/3, 4:4/4, 5:5/");
	}

	private static String vm(int nodeId, String name, int n) {
		return "\"" + nodeId + "\",\"2\",\"1\",\"" + name + "\",\"127.0.0.6" + n + "\",\"ntnx-vm-" + n + "\",\"" + name
				+ " server\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"1\",\"1\"," + DATES;
	}

	private static String priority(int id, int stop, int start) {
		// Priority id n points at ntnx-vm-n, so it belongs to the machine vm writes with that n;
		// stop order is the fifth column and start order the ninth, with timeout 10 between them.
		return "\"" + id + "\",\"2\",\"ntnx-vm-" + id + "\",\"\",\"" + stop + "\",\"10\",\"5\",\"1\",\"" + start
				+ "\",\"2\",\"1\",\"\",\"\",\"\"," + DATES;
	}

	private String make(String ids) throws Exception {
		// Every group made in these tests is called web with the description web tier; only the
		// checked ids change.
		return send("/group/make/submit", "checkPriorityInfoId", ids, "groupName", "web", "groupDescription", "web tier");
	}

	/** Posts the form, then shows the page it redirects to (with the session's flash attributes). */
	private String send(String url, String... fields) throws Exception {
		MockHttpServletRequestBuilder request = post(url).session(session).with(csrf());
		for (int i = 0; i < fields.length; i += 2) {
			// Each value is split on commas, so one field can post several values, as "1,3" does,
			// and no value can contain a comma.
			request.param(fields[i], fields[i + 1].split(","));
		}
		// Each URL posted must answer with a redirect; without one, getRedirectedUrl returns null
		// and no page can be requested.
		return page(mvc.perform(request).andReturn().getResponse().getRedirectedUrl());
	}

	private String page(String url) throws Exception {
		// A plain GET in the session; redirects are not followed here.
		return mvc.perform(get(url).session(session)).andReturn().getResponse().getContentAsString();
	}

	/** The machines the details screen offers to add. */
	private static String insertChoices(String page) {
		// Starts at the select named selectPriorityInfoId; the first '>' after it closes that tag,
		// so the result holds only its options.
		String select = page.substring(page.indexOf("name=\"selectPriorityInfoId\">"));
		// Whitespace before each tag is removed, so the options compare as one unbroken string.
		return select.substring(select.indexOf('>') + 1, select.indexOf("</select>")).replaceAll("\\s+<", "<").trim();
	}

	/** "id:stop/start[ gGroup stopInGroup/startInGroup]" of each priority row, by id. */
	private static String orders() throws Exception {
		StringBuilder all = new StringBuilder();
		CsvUtilService.getInstance().getPriorityInfo().stream()
				.sorted((a, b) -> Integer.parseInt(a.getPriorityInfoId()) - Integer.parseInt(b.getPriorityInfoId())).forEach(p -> {
					all.append(all.length() > 0 ? ", " : "").append(p.getPriorityInfoId()).append(':').append(p.getStopOrder())
							.append('/').append(p.getStartOrder());
					// An ungrouped row has an empty group id, so only grouped rows get the g part
					// with their in-group orders.
					if (!p.getGroupId().isEmpty()) {
						all.append(" g").append(p.getGroupId()).append(' ').append(p.getStopOrderInGroup()).append('/')
								.append(p.getStartOrderInGroup());
					}
				});
		return all.toString();
	}
}
