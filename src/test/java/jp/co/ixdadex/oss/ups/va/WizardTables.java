/*
 * Builds the CSV tables the tests start from and writes them through AppTestBase.writeTable.
 * nutanixAhv and vmwareEsxi each write nodeInfo, priorityInfo and systemInfo for one constitution,
 * with the card first. Small helpers place values at fixed column positions and quote them with q.
 * The credential columns of the card and management software rows are encrypted with
 * CipherService. Both methods replace whole tables, so tests that need other rows overwrite a
 * table afterwards.
 */
package jp.co.ixdadex.oss.ups.va;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixdadex.oss.ups.va.service.CipherService;
import stubs.StandIns;

/**
 * The node, priority and system tables as the basic-setting wizard leaves them (BasicSettingController's confirm/done
 * step), pointed at the stand-ins: card 127.0.0.11, then the management software, hosts and VMs of one constitution.
 */
final class WizardTables {

	/**
	 * Timestamp written in every date column.
	 */
	static final String DT = "2026/12/01 00:00:00";

	private WizardTables() {
	}

	/** Nutanix AHV (constitution 1): Prism, CVM, two AHV hosts, their physical servers, VMs web01 and db01. */
	static void nutanixAhv(String prismPassword) throws Exception {
		List<String> nodes = new ArrayList<>();
		nodes.add(card("1", "127.0.0.11"));
		nodes.add(soft("2", "Prism", "127.0.0.21", "1", StandIns.PRISM_USER, prismPassword, "22", "9440"));
		nodes.add(soft("3", "CVM", "127.0.0.22", "2", StandIns.HOST_USER, StandIns.HOST_PASSWORD, "22", ""));
		nodes.add(soft("4", "AHV ", "127.0.0.23", "5", StandIns.HOST_USER, StandIns.HOST_PASSWORD, "22", ""));
		nodes.add(soft("5", "AHV ", "127.0.0.24", "5", StandIns.HOST_USER, StandIns.HOST_PASSWORD, "22", ""));
		nodes.add(row("6", "4", "ahv-1", "127.0.0.23", "host-1::127.0.0.22", "", "", "", "", "", "", ""));
		nodes.add(row("7", "4", "ahv-2", "127.0.0.24", "host-2::127.0.0.22", "", "", "", "", "", "", ""));
		nodes.add(row("8", "2", "web01", "127.0.0.61", "ntnx-vm-1", "", "", "", "", "", "1", "1"));
		nodes.add(row("9", "2", "db01", "127.0.0.62", "ntnx-vm-2", "", "", "", "", "", "1", "1"));
		AppTestBase.writeTable("nodeInfo.txt", nodes.toArray(new String[0]));
		// web01 has stop and start order 1, and db01 has 2 for both.
		AppTestBase.writeTable("priorityInfo.txt", priority("1", "ntnx-vm-1", "1", "1"), priority("2", "ntnx-vm-2", "2", "2"));
		// Constitution "1" here, where vmwareEsxi passes "3".
		system("1");
	}

	/** VMware ESXi (constitution 3): vCSA, two ESXi hosts, their physical servers, VMs VCSA, web02 and db02. */
	static void vmwareEsxi() throws Exception {
		AppTestBase.writeTable("nodeInfo.txt", card("1", "127.0.0.11"),
				soft("2", "vCSA", "127.0.0.31", "3", StandIns.VCENTER_USER, StandIns.VCENTER_PASSWORD, "", "443"),
				soft("3", "ESXi ", "127.0.0.32", "4", StandIns.HOST_USER, StandIns.HOST_PASSWORD, "22", ""),
				soft("4", "ESXi ", "127.0.0.33", "4", StandIns.HOST_USER, StandIns.HOST_PASSWORD, "22", ""),
				row("5", "4", "127.0.0.32", "", "127.0.0.32", "", "", "", "", "", "", ""),
				row("6", "4", "127.0.0.33", "", "127.0.0.33", "", "", "", "", "", "", ""),
				row("7", "2", "VCSA", "127.0.0.31", "vm-100", "", "", "", "", "", "1", ""),
				row("8", "2", "web02", "127.0.0.71", "vm-101", "", "", "", "", "", "1", "1"),
				row("9", "2", "db02", "127.0.0.72", "vm-102", "", "", "", "", "", "1", "1"));
		// vm-100 gets stop order 1000 and empty start columns, so only vm-101 (order 1) and vm-102
		// (order 2) are in the startup order.
		AppTestBase.writeTable("priorityInfo.txt", q("1", "2", "vm-100", "", "1000", "10", "5", "1", "", "", "", "", "", "", DT, DT),
				priority("2", "vm-101", "1", "1"), priority("3", "vm-102", "2", "2"));
		system("3");
	}

	static String card(String id, String ip) {
		// The card row is type 1. Its name is built from the address, and it carries the encrypted
		// card credentials, the value "public" and port 161.
		return q(id, "1", "1", "SC21-UPS-" + ip, ip, "", "", "", CipherService.encrypt(StandIns.CARD_USER),
				CipherService.encrypt(StandIns.CARD_PASSWORD), "public", "", "161", "2", "", "", "", DT, DT);
	}

	static void system(String constitution) throws Exception {
		// The constitution goes in the seventeenth column, followed by "1" and "60". UpsTest
		// expects 60 as the standby time shown on the UPS screen.
		AppTestBase.writeTable("systemInfo.txt", q("1", "1", "va", "", "", "1", "", "", "", "", "1", "1", "", "", "", "25",
				constitution, "1", "60", "1.0.0", DT, DT, DT, DT));
	}

	private static String soft(String id, String name, String ip, String softType, String user, String password,
			String sshPort, String httpPort) {
		// Management software rows are type 3, with the software type in column 8 and encrypted
		// credentials.
		return q(id, "3", "1", name, ip, "", "", softType, CipherService.encrypt(user), CipherService.encrypt(password), "",
				sshPort, "", "", httpPort, "", "", DT, DT);
	}

	private static String row(String id, String type, String name, String ip, String machineId, String softType,
			String user, String password, String sshPort, String httpPort, String stopFlag, String startFlag) {
		// These rows take credentials unencrypted, and every caller here passes them empty. The
		// machine id sits in column 6, and the stop and start flags in columns 16 and 17.
		return q(id, type, "1", name, ip, machineId, "", softType, user, password, "", sshPort, "", "", httpPort, stopFlag,
				startFlag, DT, DT);
	}

	private static String priority(String id, String machineId, String stopOrder, String startOrder) {
		// A type 2 row for a VM: the stop order goes in column 5, a stop timeout of 10 in column
		// 6, and the start order in column 9.
		return q(id, "2", machineId, "", stopOrder, "10", "5", "1", startOrder, "2", "1", "", "", "", DT, DT);
	}

	static String q(String... values) {
		// Quotes each value and joins the values with commas, so q("1", "2") gives both values in
		// quotes with a comma between.
		return "\"" + String.join("\",\"", values) + "\"";
	}
}
