// Stand-in for the SSH servers of ESXi, Nutanix CVM / AHV and script hosts (Apache MINA sshd, password auth,
// exec channel). Each command it is sent runs on this machine through `sh -c` (stubs/bin first on PATH, in the
// current working directory) and its stdout, stderr and exit status go back. `vim-cmd ...` (ESXi) is answered
// in-process from a VcenterStub's VMs, the rest of its pipeline (e.g. `| grep`) running through `sh -c`. Commands
// that would power a host off or stop a cluster (shutdown, poweroff, halt, reboot, init, esxcli, cluster, acli)
// are never run: they are recorded in getPowerCommands() and answered with exit status 0.
package stubs;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SshStub implements AutoCloseable {
    private static final Set<String> POWER_WORDS =
            Set.of("shutdown", "poweroff", "halt", "reboot", "init", "esxcli", "cluster", "acli");
    private static final Pattern TIMEOUT_PREFIX = Pattern.compile("^\\s*timeout\\s+\\S+\\s+");
    private static final Pattern SEPARATORS = Pattern.compile(";|&&|\\|\\||\\||&|\\n|`|\\$\\(");
    private static Path hostKey;

    private final String address;
    private final int port;
    private final String user;
    private final String password;
    private final VcenterStub vcenter;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final List<String> powerCommands = Collections.synchronizedList(new ArrayList<>());
    private SshServer server;

    public SshStub(String address, int port, String user, String password) {
        this(address, port, user, password, null);
    }

    /** An ESXi host: vim-cmd answers from {@code vcenter}'s VMs. */
    public SshStub(String address, int port, String user, String password, VcenterStub vcenter) {
        this.address = address;
        this.port = port;
        this.user = user;
        this.password = password;
        this.vcenter = vcenter;
    }

    public synchronized void start() throws IOException {
        server = SshServer.setUpDefaultServer();
        server.setHost(address);
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey()));
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setCommandFactory((channel, command) -> new Exec(command));
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            try {
                server.stop(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            server = null;
        }
    }

    @Override
    public void close() {
        stop();
    }

    /** Every command received, in order, as sent. */
    public List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    /** The host power / cluster commands received (recorded, not run). */
    public List<String> getPowerCommands() {
        return new ArrayList<>(powerCommands);
    }

    private static synchronized Path hostKey() throws IOException {
        if (hostKey == null) {
            Path dir = Files.createTempDirectory("sshstub");
            dir.toFile().deleteOnExit();
            hostKey = dir.resolve("hostkey.ser");
            hostKey.toFile().deleteOnExit();
        }
        return hostKey;
    }

    /** The folder stubs/bin: -Dstubs.bin, else found upwards from the working directory. */
    private static String stubsBin() {
        String configured = System.getProperty("stubs.bin");
        if (configured != null) {
            return configured;
        }
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File bin = new File(dir, "stubs/bin");
            if (bin.isDirectory()) {
                return bin.getPath();
            }
        }
        return null;
    }

    private static boolean isPowerCommand(String command) {
        for (String segment : SEPARATORS.split(command)) {
            String[] words = segment.trim().split("\\s+");
            int i = 0;
            while (i < words.length) {
                String w = words[i];
                if (w.equals("sudo") || w.equals("nohup") || w.equals("exec") || w.contains("=")) {
                    i++;
                } else if (w.equals("timeout")) {
                    i += 2;
                } else {
                    break;
                }
            }
            if (i < words.length) {
                String first = words[i].substring(words[i].lastIndexOf('/') + 1);
                if (POWER_WORDS.contains(first)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** vim-cmd as ESXi answers it; returns {stdout, stderr, exit status}. */
    private Object[] vimCmd(String[] args) {
        List<VcenterStub.Vm> vms = vcenter == null ? List.of() : vcenter.vms();
        String sub = args.length > 1 ? args[1] : "";
        if ("vmsvc/getallvms".equals(sub)) {
            StringBuilder out = new StringBuilder(
                    "Vmid         Name                             File                              Guest OS          Version   Annotation\n");
            for (VcenterStub.Vm vm : vms) {
                // Datastore, guest OS and hardware version are the same fixed values for every VM,
                // and Annotation stays empty, unlike ESXi's per-VM values.
                out.append(String.format("%-7d %-32s %-40s %-22s vmx-13%n", vm.esxiVmid, vm.name,
                        "[datastore1] " + vm.name + "/" + vm.name + ".vmx", "other3xLinux64Guest"));
            }
            return new Object[] {out.toString(), "", 0};
        }
        if ("vmsvc/get.summary".equals(sub) && args.length > 2) {
            for (VcenterStub.Vm vm : vms) {
                if (String.valueOf(vm.esxiVmid).equals(args[2])) {
                    // Any powerState other than POWERED_ON or POWERED_OFF is shown as suspended.
                    String state = "POWERED_ON".equals(vm.powerState) ? "poweredOn"
                            : "POWERED_OFF".equals(vm.powerState) ? "poweredOff" : "suspended";
                    boolean on = "poweredOn".equals(state);
                    String out = "Listsummary:\n"
                            + "(vim.vm.Summary) {\n"
                            + "   vm = 'vim.VirtualMachine:" + vm.esxiVmid + "',\n"
                            + "   runtime = (vim.vm.RuntimeInfo) {\n"
                            + "      connectionState = \"connected\",\n"
                            + "      powerState = \"" + state + "\",\n"
                            + "   },\n"
                            + "   guest = (vim.vm.Summary.GuestSummary) {\n"
                            + "      toolsStatus = \"" + (on ? "toolsOk" : "toolsNotRunning") + "\",\n"
                            + "      hostName = " + (on ? "\"" + vm.name + "\"" : "<unset>") + ",\n"
                            + "      ipAddress = " + (on && vm.ip != null ? "\"" + vm.ip + "\"" : "<unset>") + ",\n"
                            + "   },\n"
                            + "   config = (vim.vm.Summary.ConfigSummary) {\n"
                            + "      name = \"" + vm.name + "\",\n"
                            + "      vmPathName = \"[datastore1] " + vm.name + "/" + vm.name + ".vmx\",\n"
                            + "   },\n"
                            + "   overallStatus = \"green\",\n"
                            + "}\n";
                    return new Object[] {out, "", 0};
                }
            }
            return new Object[] {"", "(vim.fault.NotFound) {\n   faultCause = (vmodl.MethodFault) null, \n"
                    + "   faultMessage = <unset>\n   msg = \"Unable to find a VM corresponding to \"" + args[2] + "\"\"\n}\n", 1};
        }
        // Other subcommands, such as vmsvc/power.off, only give this usage text and exit 1; no VM
        // state changes here.
        return new Object[] {"", "Usage: vim-cmd [options] command [args]\n", 1};
    }

    /** One exec request. */
    private class Exec implements Command {
        private final String command;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exit;

        Exec(String command) {
            this.command = command;
        }

        /**
         * Client stdin is dropped; commands here get only what shell() writes to them.
         */
        @Override
        public void setInputStream(InputStream in) {
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            commands.add(command);
            Thread t = new Thread(this::run, "ssh-stub-exec");
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void destroy(ChannelSession channel) {
        }

        private void run() {
            int status;
            try {
                // A leading timeout N is dropped only for the vim-cmd path, which then has no time
                // limit; other commands keep it and sh runs timeout itself.
                String plain = command;
                Matcher m = TIMEOUT_PREFIX.matcher(plain);
                if (m.find()) {
                    plain = plain.substring(m.end());
                }
                if (isPowerCommand(command)) {
                    powerCommands.add(command);
                    status = 0;
                } else if (plain.trim().startsWith("vim-cmd")) {
                    // Only the text before the first | is answered in-process, including any ; or
                    // && in it; the exit status is that of the sh tail.
                    int bar = plain.indexOf('|');
                    String vim = bar < 0 ? plain : plain.substring(0, bar);
                    Object[] r = vimCmd(vim.trim().split("\\s+"));
                    err.write(((String) r[1]).getBytes(StandardCharsets.UTF_8));
                    err.flush();
                    if (bar < 0) {
                        out.write(((String) r[0]).getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        status = (Integer) r[2];
                    } else {
                        status = shell(plain.substring(bar + 1), ((String) r[0]).getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    status = shell(command, new byte[0]);
                }
            } catch (Exception e) {
                try {
                    err.write((e + "\n").getBytes(StandardCharsets.UTF_8));
                    err.flush();
                } catch (IOException ignored) {
                }
                // A failure inside the stub, such as sh not starting, is reported as status 127
                // with the exception text on stderr.
                status = 127;
            }
            exit.onExit(status);
        }

        /** Runs {@code line} through sh -c with {@code input} on its stdin; copies its output back. */
        private int shell(String line, byte[] input) throws Exception {
            ProcessBuilder pb = new ProcessBuilder("sh", "-c", line);
            String bin = stubsBin();
            if (bin != null) {
                pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
            }
            Process p = pb.start();
            try (OutputStream stdin = p.getOutputStream()) {
                stdin.write(input);
            } catch (IOException ignored) {
                // the command does not read its stdin
            }
            Thread errCopy = new Thread(() -> copy(p.getErrorStream(), err));
            errCopy.start();
            copy(p.getInputStream(), out);
            errCopy.join();
            return p.waitFor();
        }

        private void copy(InputStream from, OutputStream to) {
            byte[] buf = new byte[4096];
            try {
                for (int n; (n = from.read(buf)) > 0; ) {
                    to.write(buf, 0, n);
                    to.flush();
                }
            } catch (IOException e) {
                // the channel was closed
            }
        }
    }
}
