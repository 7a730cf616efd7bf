// Stand-in for a UPS network card's SNMP trap output: sends SNMP v1 traps (generic 6 enterpriseSpecific,
// specific-trap = a data.TrapKind number) from the card's own address to the program's udp.listen.address.
// The program (thread/TrapEventListener) reads only the sender address and the specific-trap code; the
// enterprise OID (UPS-MIB upsTraps) and the optional varbinds are not checked by it.
package stubs;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ResourceBundle;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class TrapSender {
    /** UPS-MIB (RFC 1628) upsTraps. */
    public static final String ENTERPRISE = "1.3.6.1.2.1.33.2";

    private final String cardAddress;
    private final String target;
    private final String community;

    /** Traps from cardAddress to systemconfig's udp.listen.address (default udp:127.0.0.1/10162), community public. */
    public TrapSender(String cardAddress) {
        this(cardAddress, listenAddress(), "public");
    }

    /** target in snmp4j form, e.g. "udp:127.0.0.1/10162". */
    public TrapSender(String cardAddress, String target, String community) {
        this.cardAddress = cardAddress;
        this.target = target;
        this.community = community;
    }

    /** Sends one v1 trap with the given specific-trap code (e.g. 2 powerFailOc, 8 upsOnBatteryOc). */
    public void send(int specificTrap, VariableBinding... varbinds) throws IOException {
        PDUv1 pdu = new PDUv1();
        pdu.setType(PDU.V1TRAP);
        pdu.setEnterprise(new OID(ENTERPRISE));
        pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
        pdu.setSpecificTrap(specificTrap);
        pdu.setAgentAddress(new IpAddress(cardAddress));
        // A real card sends its own uptime in hundredths of a second. This sends the JVM's uptime,
        // milliseconds divided by 10.
        pdu.setTimestamp(ManagementFactory.getRuntimeMXBean().getUptime() / 10);
        for (VariableBinding vb : varbinds) {
            pdu.add(vb);
        }
        CommunityTarget to = new CommunityTarget(GenericAddress.parse(target), new OctetString(community));
        to.setVersion(SnmpConstants.version1);
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(cardAddress + "/0"));
        Snmp snmp = new Snmp(transport);
        try {
            snmp.send(pdu, to);
        } finally {
            snmp.close();
        }
    }

    private static String listenAddress() {
        try {
            return ResourceBundle.getBundle("systemconfig").getString("udp.listen.address");
        } catch (RuntimeException e) {
            return "udp:127.0.0.1/10162";
        }
    }
}
