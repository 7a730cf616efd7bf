// Stand-in for VMware vCenter Server (the /rest API over HTTPS on port 443): session create/delete (Basic auth,
// then the vmware-api-session-id header), VM list, guest identity, hosts, and the VM power actions (start, stop,
// guest shutdown), as the program's vcsa.* URL templates call them. A VM whose guest address is this stand-in's
// own address is the vCenter appliance itself: while it is powered off, the stand-in does not answer.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VcenterStub implements AutoCloseable {
    public static final String DEFAULT_ADDRESS = "127.0.0.31";
    public static final int DEFAULT_PORT = 443;

    /** A VM as vCenter knows it; SshStub reads these to answer vim-cmd. */
    static class Vm {
        String id, name, ip;
        int esxiVmid;
        String powerState = "POWERED_ON";
        long stopDelayMillis;
        boolean ignoresShutdown;
        int shutdownSeq;
    }

    private static class Host {
        String id, name;
        String powerState = "POWERED_ON";
        String connectionState = "CONNECTED";
    }

    private final String address;
    private final int port;
    private final String user;
    private final String password;
    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Vm> vms = new LinkedHashMap<>();
    private final Map<String, Host> hosts = new LinkedHashMap<>();
    private final Set<String> sessions = new HashSet<>();
    private final List<String> powerRequests = new ArrayList<>();
    private int nextEsxiVmid = 1;
    private boolean answering = true;
    private HttpsServer server;
    private ExecutorService pool;
    private ScheduledExecutorService scheduler;

    public VcenterStub(String user, String password) {
        this(DEFAULT_ADDRESS, DEFAULT_PORT, user, password);
    }

    public VcenterStub(String address, String user, String password) {
        this(address, DEFAULT_PORT, user, password);
    }

    public VcenterStub(String address, int port, String user, String password) {
        this.address = address;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public synchronized void start() throws IOException {
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> PrismStub.daemon(r, "vcenter-stub-timer"));
        answering = true;
        syncListening();
    }

    public synchronized void stop() {
        unlisten();
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    @Override
    public void close() {
        stop();
    }

    // ---- state for tests ----

    /** Adds a powered-on VM (id such as "vm-101"); {@code ip} is its guest address. Returns its ESXi Vmid. */
    public synchronized int addVm(String vmId, String name, String ip) {
        Vm vm = new Vm();
        vm.id = vmId;
        vm.name = name;
        vm.ip = ip;
        vm.esxiVmid = nextEsxiVmid++;
        vms.put(vmId, vm);
        return vm.esxiVmid;
    }

    public synchronized void removeVm(String vmId) throws IOException {
        vms.remove(vmId);
        syncListening();
    }

    /** "POWERED_ON", "POWERED_OFF" or "SUSPENDED" (null when there is no such VM). */
    public synchronized String getPowerState(String vmId) {
        Vm vm = vms.get(vmId);
        return vm == null ? null : vm.powerState;
    }

    public synchronized void setPowerState(String vmId, String powerState) throws IOException {
        Vm vm = vm(vmId);
        vm.powerState = powerState;
        vm.shutdownSeq++;
        syncListening();
    }

    /** Time a guest shutdown takes before the VM reports POWERED_OFF. */
    public synchronized void setStopDelayMillis(String vmId, long millis) {
        vm(vmId).stopDelayMillis = millis;
    }

    /** A VM that ignores guest shutdown stays POWERED_ON until it is powered off (power/stop). */
    public synchronized void setIgnoresShutdown(String vmId, boolean ignores) {
        vm(vmId).ignoresShutdown = ignores;
    }

    /** Every power action received, as "vmId start|stop|shutdown", in order. */
    public synchronized List<String> getPowerRequests() {
        return new ArrayList<>(powerRequests);
    }

    /** Adds a connected, powered-on ESXi host; vCenter names hosts by their address. */
    public synchronized void addHost(String hostId, String name) {
        Host host = new Host();
        host.id = hostId;
        host.name = name;
        hosts.put(hostId, host);
    }

    public synchronized void removeHost(String hostId) {
        hosts.remove(hostId);
    }

    /** e.g. ("POWERED_OFF", "NOT_RESPONDING"). */
    public synchronized void setHostState(String hostId, String powerState, String connectionState) {
        Host host = hosts.get(hostId);
        host.powerState = powerState;
        host.connectionState = connectionState;
    }

    /** Sessions created and not yet deleted. */
    public synchronized int getSessionCount() {
        return sessions.size();
    }

    /** false: the port is closed (connections refused) until set to true again. */
    public synchronized void setAnswering(boolean answering) throws IOException {
        this.answering = answering;
        syncListening();
    }

    synchronized List<Vm> vms() {
        List<Vm> copy = new ArrayList<>();
        for (Vm vm : vms.values()) {
            Vm c = new Vm();
            c.id = vm.id;
            c.name = vm.name;
            c.ip = vm.ip;
            c.esxiVmid = vm.esxiVmid;
            c.powerState = vm.powerState;
            copy.add(c);
        }
        return copy;
    }

    // ---- HTTP ----

    /** Listens while answering and the vCenter's own VM (if listed) is not powered off. */
    private synchronized void syncListening() throws IOException {
        if (scheduler == null) {
            return;
        }
        boolean selfOff = false;
        for (Vm vm : vms.values()) {
            if (address.equals(vm.ip) && !"POWERED_ON".equals(vm.powerState)) {
                selfOff = true;
            }
        }
        boolean listen = answering && !selfOff;
        if (listen && server == null) {
            server = HttpsServer.create(new InetSocketAddress(address, port), 0);
            server.setHttpsConfigurator(SelfSignedTls.configurator());
            pool = Executors.newCachedThreadPool(r -> PrismStub.daemon(r, "vcenter-stub"));
            server.setExecutor(pool);
            server.createContext("/", this::handle);
            server.start();
        } else if (!listen && server != null) {
            unlisten();
        }
    }

    private void unlisten() {
        if (server != null) {
            server.stop(1);
            pool.shutdownNow();
            server = null;
        }
    }

    /** State changes made while answering a request take effect on the listener after the reply. */
    private void syncLater() {
        ScheduledExecutorService s = scheduler;
        if (s != null) {
            s.execute(() -> {
                try {
                    syncListening();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery();
            String method = ex.getRequestMethod();
            String sessionId = ex.getRequestHeaders().getFirst("vmware-api-session-id");
            String[] p = path.split("/");
            synchronized (this) {
                if ("/rest/com/vmware/cis/session".equals(path) && "POST".equals(method)) {
                    if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                        error(ex, 401, "unauthenticated", "Authentication required.");
                        return;
                    }
                    String id = UUID.randomUUID().toString().replace("-", "");
                    // Sessions stay valid until they are deleted or the stub stops, with no idle
                    // timeout, unlike vCenter, which expires idle sessions.
                    sessions.add(id);
                    send(ex, 200, json.writeValueAsString(Map.of("value", id)));
                    return;
                }
                if (sessionId == null || !sessions.contains(sessionId)) {
                    error(ex, 401, "unauthenticated", "Authentication required.");
                    return;
                }
                if ("/rest/com/vmware/cis/session".equals(path) && "DELETE".equals(method)) {
                    sessions.remove(sessionId);
                    send(ex, 200, "");
                } else if ("/rest/vcenter/vm".equals(path) && "GET".equals(method)) {
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (Vm vm : vms.values()) {
                        Map<String, Object> e = new LinkedHashMap<>();
                        // Every VM reports 4096 MiB here and 2 CPUs below, whatever it is, where
                        // vCenter reports each VM's configured memory and CPU count.
                        e.put("memory_size_MiB", 4096);
                        e.put("vm", vm.id);
                        e.put("name", vm.name);
                        e.put("power_state", vm.powerState);
                        e.put("cpu_count", 2);
                        list.add(e);
                    }
                    send(ex, 200, json.writeValueAsString(Map.of("value", list)));
                } else if ("/rest/vcenter/host".equals(path) && "GET".equals(method)) {
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (Host h : hosts.values()) {
                        Map<String, Object> e = new LinkedHashMap<>();
                        e.put("host", h.id);
                        e.put("name", h.name);
                        e.put("connection_state", h.connectionState);
                        e.put("power_state", h.powerState);
                        list.add(e);
                    }
                    send(ex, 200, json.writeValueAsString(Map.of("value", list)));
                } else if (p.length >= 5 && path.startsWith("/rest/vcenter/vm/")) {
                    // /rest/vcenter/vm/{vm}/guest/identity, .../power/start, .../power/stop, .../guest/power?action=shutdown
                    Vm vm = vms.get(p[4]);
                    String rest = String.join("/", java.util.Arrays.copyOfRange(p, 5, p.length));
                    if (vm == null) {
                        error(ex, 404, "not_found", "VM " + p[4] + " not found.");
                    } else if ("guest/identity".equals(rest) && "GET".equals(method)) {
                        if (!"POWERED_ON".equals(vm.powerState)) {
                            error(ex, 503, "service_unavailable", "VMware Tools is not running in the guest.");
                            return;
                        }
                        Map<String, Object> v = new LinkedHashMap<>();
                        // The guest identity is the same 64-bit Linux guest for every powered-on
                        // VM, with only the address and host name taken from the VM, where vCenter
                        // reports what VMware Tools finds in the guest.
                        v.put("full_name", Map.of("default_message", "Other 3.x or later Linux (64-bit)", "id", "vmsg.guestos.other3xLinux64Guest.label", "args", List.of()));
                        v.put("name", "OTHER_3X_LINUX_64");
                        v.put("ip_address", vm.ip);
                        v.put("family", "LINUX");
                        v.put("host_name", vm.name);
                        send(ex, 200, json.writeValueAsString(Map.of("value", v)));
                    } else if ("power/start".equals(rest) && "POST".equals(method)) {
                        powerRequests.add(vm.id + " start");
                        if ("POWERED_ON".equals(vm.powerState)) {
                            error(ex, 400, "already_in_desired_state", "Virtual machine is already powered on.");
                            return;
                        }
                        vm.powerState = "POWERED_ON";
                        vm.shutdownSeq++;
                        send(ex, 200, "");
                    } else if ("power/stop".equals(rest) && "POST".equals(method)) {
                        powerRequests.add(vm.id + " stop");
                        if ("POWERED_OFF".equals(vm.powerState)) {
                            error(ex, 400, "already_in_desired_state", "Virtual machine is already powered off.");
                            return;
                        }
                        vm.powerState = "POWERED_OFF";
                        vm.shutdownSeq++;
                        send(ex, 200, "");
                        syncLater();
                    } else if ("guest/power".equals(rest) && "POST".equals(method) && "action=shutdown".equals(query)) {
                        powerRequests.add(vm.id + " shutdown");
                        // Only the power state is checked: any powered-on VM accepts a guest
                        // shutdown, whereas vCenter also needs VMware Tools running in the guest.
                        if (!"POWERED_ON".equals(vm.powerState)) {
                            error(ex, 400, "not_allowed_in_current_state", "Virtual machine is not powered on.");
                            return;
                        }
                        // Instead of a guest OS shutting down, a timer sets POWERED_OFF after
                        // stopDelayMillis. A start, stop or setPowerState in between raises
                        // shutdownSeq, so the older timer finds a different number and leaves the
                        // state as it is.
                        if (!vm.ignoresShutdown) {
                            int seq = ++vm.shutdownSeq;
                            scheduler.schedule(() -> {
                                synchronized (VcenterStub.this) {
                                    if (vm.shutdownSeq == seq) {
                                        vm.powerState = "POWERED_OFF";
                                    }
                                }
                                syncLater();
                            }, vm.stopDelayMillis, TimeUnit.MILLISECONDS);
                        }
                        send(ex, 200, "");
                    } else {
                        error(ex, 404, "not_found", "Operation not found.");
                    }
                } else {
                    error(ex, 404, "not_found", "Operation not found.");
                }
            }
        } catch (Exception e) {
            // Any exception becomes a 500 whose error type is just "error" and whose message is
            // the exception's class name, not one of vCenter's standard error types.
            error(ex, 500, "error", e.getClass().getSimpleName());
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        // Credentials are compared with the one account given to the constructor, where vCenter
        // authenticates against its single sign-on domain.
        return given.equals(user + ":" + password);
    }

    private void error(HttpExchange ex, int status, String type, String message) throws IOException {
        Map<String, Object> msg = Map.of("id", "vapi.stub." + type, "default_message", message, "args", List.of());
        Map<String, Object> body = Map.of("type", "com.vmware.vapi.std.errors." + type,
                "value", Map.of("messages", List.of(msg)));
        send(ex, status, json.writeValueAsString(body));
    }

    private Vm vm(String vmId) {
        Vm vm = vms.get(vmId);
        if (vm == null) {
            throw new IllegalArgumentException("no VM " + vmId);
        }
        return vm;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }
}
