/*
 * Covers the node list screen: refreshing from Prism, adding, editing and deleting a script-host
 * node, and adding a second UPS card. Each test seeds a Nutanix AHV setup, opens an admin session
 * and posts forms through send, which adds the session and CSRF. flash then reads the message the
 * post left for the redirected page, while page reads a GET response; results are checked in the
 * CSV tables through CsvUtilService.
 */
package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.List;
import java.util.Optional;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.service.CsvUtilService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class NodeListTest extends AppTestBase {

	@Autowired
	SimpleMessageSource messages;

	/**
	 * Shared helper for reading back the node, priority and system tables after each action.
	 */
	final CsvUtilService csv = CsvUtilService.getInstance();

	@Test
	void refreshFindsVmAddedOnPrism() throws Exception {
		hosts();
		WizardTables.nutanixAhv(stubs.StandIns.PRISM_PASSWORD);
		MockHttpSession session = adminSession();
		// The list page after setup shows message 200313 and the seeded VM web01.
		assertThat(page(get("/nodelist"), session)).contains(messages.getMessage("200313")).contains("web01");

		// A VM added on the Prism host is unknown to the tables until the list is refreshed.
		hosts().prism.addVm("ntnx-vm-9", "app09", "127.0.0.69");
		try {
			String page = page(get("/nodelist/refresh"), session);
			// Refresh shows the new VM and message 200305 on the same response.
			assertThat(page).contains("app09").contains(messages.getMessage("200305"));
			NodeInfoEntity vm = node("ntnx-vm-9");
			assertThat(vm.getTypeCode()).isEqualTo("2");
			// A newly found VM has type code 2, stop-priority flag 0 and a priority row with stop
			// order 999.
			assertThat(vm.getStopPrioritysetFlag()).isEqualTo("0");
			assertThat(csv.getPriorityInfo()).anyMatch(p -> p.getMachineId().equals("ntnx-vm-9") && p.getStopOrder().equals("999"));
		} finally {
			// Removed in finally so the Prism inventory is back to its start for later tests even
			// after a failure.
			hosts().prism.removeVm("ntnx-vm-9");
		}
	}

	@Test
	void addEditAndDeleteAnotherNode() throws Exception {
		hosts();
		WizardTables.nutanixAhv(stubs.StandIns.PRISM_PASSWORD);
		MockHttpSession session = adminSession();
		// the script host answers ping; a duplicate address is refused
		assertThat(flash(post("/nodelist/insert").param("typeCode", "5").param("ipAddress", "127.0.0.41")
				.param("description", "script host"), session)).isEqualTo(messages.getMessage("200302"));
		// The node ID is taken from the table because the insert assigns it; edit and delete need
		// it.
		String id = byIp("127.0.0.41").get().getNodeId();
		// Same type and address again is refused with 200310 and no second row is written.
		assertThat(flash(post("/nodelist/insert").param("typeCode", "5").param("ipAddress", "127.0.0.41"), session))
				.isEqualTo(messages.getMessage("200310"));
		assertThat(csv.getNodeInfoByType("5")).hasSize(1);

		// setvalue returns the row as JSON, used to fill the edit form.
		assertThat(page(get("/nodelist/setvalue").param("nodeId", id), session)).contains("\"description\":\"script host\"");
		// Changing the address to one that answers saves it together with the new description.
		assertThat(flash(post("/nodelist/edit").param("updateNodeId", id).param("updateNodeType", "5")
				.param("ipAddress", "127.0.0.51").param("description", "smtp"), session)).isEqualTo(messages.getMessage("200303"));
		assertThat(byIp("127.0.0.51").get().getDescription()).isEqualTo("smtp");
		// an address nothing answers on is refused and leaves the row
		assertThat(flash(post("/nodelist/edit").param("updateNodeId", id).param("updateNodeType", "5")
				.param("ipAddress", "127.0.0.99"), session)).isEqualTo(messages.getMessage("200314"));
		// After the refused edit the row still has the address saved before.
		assertThat(byIp("127.0.0.51")).isPresent();

		// deleting it leaves the steps of the orders that belong to no machine (here HA disable)
		writeTable("priorityInfo.txt", WizardTables.q("3", "7", "", "", "1", "", "5", "1", "", "", "", "", "", "",
				WizardTables.DT, WizardTables.DT));
		// Deleting removes the node but the priority table keeps the one row written just above,
		// which names no machine.
		assertThat(flash(post("/nodelist/delete").param("deleteNodeId", id).param("deleteNodeType", "5"), session))
				.isEqualTo(messages.getMessage("200304"));
		assertThat(csv.getNodeInfoByType("5")).isEmpty();
		assertThat(csv.getPriorityInfo()).hasSize(1);
	}

	@Test
	void addsSecondCardAndRaisesStopCondition() throws Exception {
		hosts();
		WizardTables.nutanixAhv(stubs.StandIns.PRISM_PASSWORD);
		MockHttpSession session = adminSession();
		// the card search offers only the card not yet registered
		assertThat(page(get("/nodelist/setipaddress"), session)).isEqualTo("[\"127.0.0.12\"]");
		// a card that refuses the login is not added
		assertThat(flash(card("wrong"), session)).isEqualTo(messages.getMessage("200201"));
		assertThat(byIp("127.0.0.12")).isEmpty();

		// The right password adds the card; the result is not checked here but through the tables
		// below.
		send(card(stubs.StandIns.CARD_PASSWORD), session);
		NodeInfoEntity card = byIp("127.0.0.12").get();
		assertThat(card.getTypeCode()).isEqualTo("1");
		assertThat(card.getStatusCode()).isEqualTo("1");
		// A second registered card raises the system stop condition to 2.
		assertThat(csv.getSystemInfo().getUpsStopCondition()).isEqualTo("2");
	}

	/**
	 * Card insert form: type code 1, SNMP community and port, and an HTTP port type, with only the
	 * password varying between calls.
	 */
	private static MockHttpServletRequestBuilder card(String password) {
		return post("/nodelist/insert").param("typeCode", "1").param("ipAddress", "127.0.0.12").param("userId", "ups")
				.param("password", password).param("community", "public").param("snmpPort", "161").param("httpPortType", "2");
	}

	private NodeInfoEntity node(String machineId) throws Exception {
		// findFirst().get() throws when no row has that machine ID, so a missing node fails the
		// test.
		return csv.getNodeInfo().stream().filter(n -> machineId.equals(n.getMachineId())).findFirst().get();
	}

	private Optional<NodeInfoEntity> byIp(String ip) throws Exception {
		List<NodeInfoEntity> nodes = csv.getNodeInfo();
		// Empty when no row has the address, so callers can check both presence and absence.
		return nodes.stream().filter(n -> ip.equals(n.getIpAddress())).findFirst();
	}

	private MvcResult send(MockHttpServletRequestBuilder request, MockHttpSession session) throws Exception {
		return mvc.perform(request.session(session).with(csrf())).andReturn();
	}

	/** The message (or error) a post leaves for the page it redirects to. */
	private String flash(MockHttpServletRequestBuilder request, MockHttpSession session) throws Exception {
		MvcResult result = send(request, session);
		// An error message wins over a normal one; when the post left neither, null is returned.
		Object error = result.getFlashMap().get("errorMessage");
		return (String) (error != null ? error : result.getFlashMap().get("message"));
	}

	private String page(MockHttpServletRequestBuilder request, MockHttpSession session) throws Exception {
		return mvc.perform(request.session(session)).andReturn().getResponse().getContentAsString();
	}
}
