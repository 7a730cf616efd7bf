// Starts every host stand-in on its own loopback address, for a person's run of the program and for the tests
// (which start one set per JVM through start()). Reads commands on standard input to change their state.
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public class StandIns implements AutoCloseable {

    public static final String CARD_USER = "ups";
    public static final String CARD_PASSWORD = "ups-pass";
    public static final String PRISM_USER = "admin";
    public static final String PRISM_PASSWORD = "prism-pass";
    public static final String VCENTER_USER = "administrator@vsphere.local";
    public static final String VCENTER_PASSWORD = "vcenter-pass";
    public static final String HOST_USER = "root";
    public static final String HOST_PASSWORD = "host-pass";

    private static StandIns shared;

    /** UPS network cards. */
    public final UpsCardStub card1 = new UpsCardStub("127.0.0.11", CARD_USER, CARD_PASSWORD);
    public final UpsCardStub card2 = new UpsCardStub("127.0.0.12", CARD_USER, CARD_PASSWORD);
    /** The card daemon on this host. */
    public final CardDaemonStub daemon = new CardDaemonStub(Arrays.asList("127.0.0.11", "127.0.0.12"));
    /** Nutanix: Prism (and its SSH, with the Prism account: the program uses one account for both), one CVM, two AHV hosts. */
    public final PrismStub prism = new PrismStub(PRISM_USER, PRISM_PASSWORD);
    public final SshStub prismSsh = new SshStub("127.0.0.21", 22, PRISM_USER, PRISM_PASSWORD);
    public final SshStub cvm = new SshStub("127.0.0.22", 22, HOST_USER, HOST_PASSWORD);
    public final SshStub ahv1 = new SshStub("127.0.0.23", 22, HOST_USER, HOST_PASSWORD);
    public final SshStub ahv2 = new SshStub("127.0.0.24", 22, HOST_USER, HOST_PASSWORD);
    /** VMware: vCenter and two ESXi hosts. */
    public final VcenterStub vcenter = new VcenterStub(VCENTER_USER, VCENTER_PASSWORD);
    public final SshStub esxi1 = new SshStub("127.0.0.32", 22, HOST_USER, HOST_PASSWORD, vcenter);
    public final SshStub esxi2 = new SshStub("127.0.0.33", 22, HOST_USER, HOST_PASSWORD, vcenter);
    /** A host that user scripts run on. */
    public final SshStub scriptHost = new SshStub("127.0.0.41", 22, HOST_USER, HOST_PASSWORD);
    /** SMTP server. */
    public final SmtpStub smtp = new SmtpStub();

    private final AutoCloseable[] all = { card1, card2, daemon, prism, prismSsh, cvm, ahv1, ahv2, vcenter, esxi1, esxi2,
            scriptHost, smtp };

    private StandIns() throws Exception {
        prism.addHost("host-1", "ahv-1", "127.0.0.23", "127.0.0.22");
        prism.addHost("host-2", "ahv-2", "127.0.0.24", "127.0.0.22");
        prism.addVm("ntnx-vm-1", "web01", "127.0.0.61");
        prism.addVm("ntnx-vm-2", "db01", "127.0.0.62");
        vcenter.addHost("127.0.0.32", "127.0.0.32");
        vcenter.addHost("127.0.0.33", "127.0.0.33");
        vcenter.addVm("vm-100", "VCSA", "127.0.0.31");
        vcenter.addVm("vm-101", "web02", "127.0.0.71");
        vcenter.addVm("vm-102", "db02", "127.0.0.72");
        card1.start();
        card2.start();
        daemon.start();
        prism.start();
        prismSsh.start();
        cvm.start();
        ahv1.start();
        ahv2.start();
        vcenter.start();
        esxi1.start();
        esxi2.start();
        scriptHost.start();
        smtp.start();
    }

    /** The one set of stand-ins of this JVM, started on first use. */
    public static synchronized StandIns start() throws Exception {
        if (shared == null) {
            shared = new StandIns();
        }
        return shared;
    }

    @Override
    public void close() throws Exception {
        for (AutoCloseable stub : all) {
            stub.close();
        }
    }

    public static void main(String[] args) throws Exception {
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT")).setLevel(ch.qos.logback.classic.Level.INFO);
        StandIns hosts = start();
        System.out.println("stand-ins started; commands: trap <card-ip> <code> | fail <card-ip> | restore <card-ip>"
                + " | event <card-ip> <kind> | prism up|down | prism vm <uuid> <name> <ip> | vcenter up|down | mails");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "trap": new TrapSender(w[1]).send(Integer.parseInt(w[2])); break;
                    case "fail": hosts.card(w[1]).powerFailure(); break;
                    case "restore": hosts.card(w[1]).powerRestored(); break;
                    case "event": hosts.daemon.sendCardEvent(w[1], Integer.parseInt(w[2])); break;
                    case "prism":
                        if ("vm".equals(w[1])) hosts.prism.addVm(w[2], w[3], w[4]); else hosts.prism.setAnswering("up".equals(w[1]));
                        break;
                    case "vcenter":
                        if ("up".equals(w[1])) {
                            // vCenter answers only while its own VM is on (a run's shutdown powers it off)
                            hosts.vcenter.setPowerState("vm-100", "POWERED_ON");
                        }
                        hosts.vcenter.setAnswering("up".equals(w[1]));
                        break;
                    case "mails": hosts.smtp.received().forEach(m -> System.out.println(subject(m))); break;
                    default: System.out.println("unknown command: " + line);
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        Thread.currentThread().join();
    }

    private UpsCardStub card(String ip) {
        return card1.getAddress().equals(ip) ? card1 : card2;
    }

    private static String subject(javax.mail.internet.MimeMessage message) {
        try {
            return message.getSubject();
        } catch (Exception e) {
            return e.toString();
        }
    }
}
