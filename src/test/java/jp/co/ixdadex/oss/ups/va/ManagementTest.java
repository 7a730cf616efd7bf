/*
 * Drives the management screen for Nutanix AHV, VMware ESXi and Nutanix ESXi setups. Each test
 * seeds tables through WizardTables, opens an admin session and posts the server form built by the
 * prism, cvm, vcsa and hosts helpers, which chain request parameters onto one builder. The first
 * post returns the list of hosts found; the save post with the host rows and a constitution code
 * writes the node and system tables, which are then read back through CsvUtilService. A host that
 * does not answer must refuse the save and leave nodeInfo.txt byte for byte as it was.
 */
package jp.co.ixdadex.oss.ups.va;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.file.Files;
import java.nio.file.Paths;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import jp.co.ixdadex.oss.ups.va.service.CsvUtilService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import stubs.StandIns;

class ManagementTest extends AppTestBase {

	@Autowired
	SimpleMessageSource messages;

	/**
	 * Read after each save to see what the screen wrote to the CSV tables.
	 */
	final CsvUtilService csv = CsvUtilService.getInstance();

	@Test
	void nutanixAhvSaveChangesPrismPassword() throws Exception {
		// Called for its effect of making the hosts available; its result is unused here.
		hosts();
		WizardTables.nutanixAhv("old-pass");
		MockHttpSession session = adminSession();
		// The seeded Prism row shows the old password, so the save below must replace it.
		assertThat(page(get("/management"), session)).contains("value=\"127.0.0.21\"").contains("value=\"old-pass\"");

		// Posting the Prism and CVM settings returns the host list found, with root offered as the
		// default user.
		String hostsPage = page(prism(cvm(post("/management/nutanixahv"))).with(csrf()), session);
		assertThat(hostsPage).contains("127.0.0.23").contains("127.0.0.24").contains("value=\"root\"");

		// Two host rows and constitution 1 are saved with the Prism password from prism(), not the
		// old one.
		String saved = page(hosts(prism(cvm(post("/management/nutanixahv/save"))), "127.0.0.23", "127.0.0.24")
				.param("constitution", "1").with(csrf()), session);
		assertThat(saved).contains(messages.getMessage("201002"));
		NodeInfoEntity prism = csv.getNodeInfoBySoftTypeCode("1").get(0);
		// The stored password is encrypted, so it is decrypted before comparing with the posted
		// one.
		assertThat(CipherService.decrypt(prism.getPassword())).isEqualTo(StandIns.PRISM_PASSWORD);
		// Rows of soft type 5 are exactly the two posted host addresses.
		assertThat(csv.getNodeInfoBySoftTypeCode("5")).extracting(NodeInfoEntity::getIpAddress)
				.containsExactlyInAnyOrder("127.0.0.23", "127.0.0.24");
		// Counts of type 4 and type 2 rows are each expected to be two after the save.
		assertThat(csv.getNodeInfoByType("4")).hasSize(2);
		assertThat(csv.getNodeInfoByType("2")).hasSize(2);
	}

	@Test
	void vmwareEsxiSaveKeepsHostsAndVms() throws Exception {
		hosts();
		WizardTables.vmwareEsxi();
		MockHttpSession session = adminSession();
		// The VCSA settings alone are enough to list the ESXi hosts.
		String hostsPage = page(vcsa(post("/management/vmwareesxi")).with(csrf()), session);
		assertThat(hostsPage).contains("127.0.0.32").contains("127.0.0.33");

		// A description typed on the second row (index 1) has to be saved with that host.
		String saved = page(hosts(vcsa(post("/management/vmwareesxi/save")), "127.0.0.32", "127.0.0.33")
				.param("managementServerList[1].description", "rack 2").param("constitution", "3").with(csrf()), session);
		assertThat(saved).contains(messages.getMessage("201002"));
		assertThat(csv.getNodeInfoBySoftTypeCode("4")).extracting(NodeInfoEntity::getDescription).contains("rack 2");
		// The three VM IDs are kept after the save, in any order.
		assertThat(csv.getNodeInfoByType("2")).extracting(NodeInfoEntity::getMachineId)
				.containsExactlyInAnyOrder("vm-100", "vm-101", "vm-102");
		assertThat(csv.getSystemInfo().getConstitutionCode()).isEqualTo("3");
	}

	@Test
	void nutanixEsxiSaveAddsPrismAndCvm() throws Exception {
		hosts();
		WizardTables.vmwareEsxi();
		MockHttpSession session = adminSession();
		// The Nutanix ESXi form takes VCSA, Prism and CVM settings together.
		String hostsPage = page(vcsa(prism(cvm(post("/management/nutanixesxi")))).with(csrf()), session);
		assertThat(hostsPage).contains("127.0.0.32").contains("127.0.0.33");

		String saved = page(hosts(vcsa(prism(cvm(post("/management/nutanixesxi/save")))), "127.0.0.32", "127.0.0.33")
				.param("constitution", "2").with(csrf()), session);
		assertThat(saved).contains(messages.getMessage("201002"));
		// Type 3 rows are exactly five: soft types 1, 2 and 3 once each and 4 twice.
		assertThat(csv.getNodeInfoByType("3")).extracting(NodeInfoEntity::getSoftTypeCode)
				.containsExactlyInAnyOrder("1", "2", "3", "4", "4");
		assertThat(csv.getSystemInfo().getConstitutionCode()).isEqualTo("2");
	}

	@Test
	void hostThatDoesNotAnswerIsRefused() throws Exception {
		hosts();
		WizardTables.nutanixAhv("old-pass");
		MockHttpSession session = adminSession();
		// Read before the save so the file can be compared byte for byte afterwards.
		String before = Files.readString(Paths.get("data/csv/nodeInfo.txt"));
		String saved = page(hosts(prism(cvm(post("/management/nutanixahv/save"))), "127.0.0.23", "127.0.0.29")
				.param("constitution", "1").with(csrf()), session);
		// The second host's address does not answer, so the message 201001 names it as "AHV 2",
		// counting rows from 1.
		assertThat(saved).contains(messages.getMessage("201001", "AHV 2"));
		assertThat(Files.readString(Paths.get("data/csv/nodeInfo.txt"))).isEqualTo(before);
	}

	private static MockHttpServletRequestBuilder prism(MockHttpServletRequestBuilder request) {
		return request.param("prismIpAddress", "127.0.0.21").param("prismHttpsPort", "9440").param("prismSshPort", "22")
				.param("prismUserId", StandIns.PRISM_USER).param("prismPassword", StandIns.PRISM_PASSWORD);
	}

	private static MockHttpServletRequestBuilder cvm(MockHttpServletRequestBuilder request) {
		return request.param("cvmIpAddress", "127.0.0.22").param("cvmSshPort", "22").param("cvmUserId", StandIns.HOST_USER)
				.param("cvmPassword", StandIns.HOST_PASSWORD);
	}

	private static MockHttpServletRequestBuilder vcsa(MockHttpServletRequestBuilder request) {
		return request.param("vcsaIpAddress", "127.0.0.31").param("vcsaHttpsPort", "443")
				.param("vcsaUserId", StandIns.VCENTER_USER).param("vcsaPassword", StandIns.VCENTER_PASSWORD);
	}

	/**
	 * Each address becomes row i of managementServerList with SSH port 22 and the same user and
	 * password, using the indexed names Spring binds into a list; no addresses adds no rows.
	 */
	private static MockHttpServletRequestBuilder hosts(MockHttpServletRequestBuilder request, String... ips) {
		for (int i = 0; i < ips.length; i++) {
			String row = "managementServerList[" + i + "].";
			request.param(row + "ipAddress", ips[i]).param(row + "sshPort", "22").param(row + "userId", StandIns.HOST_USER)
					.param(row + "password", StandIns.HOST_PASSWORD);
		}
		return request;
	}

	/**
	 * The session is attached here so helpers can build the request first and callers decide on
	 * CSRF.
	 */
	private String page(MockHttpServletRequestBuilder request, MockHttpSession session) throws Exception {
		return mvc.perform(request.session(session)).andReturn().getResponse().getContentAsString();
	}
}
