// Stand-in for Nutanix Prism (REST API v2.0 over HTTPS, Basic auth): the VM list, each VM's NICs, the hosts,
// VM power transitions (set_power_state) and the HA switch, as the program's prism.* URL templates call them.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PrismStub implements AutoCloseable {
    public static final String DEFAULT_ADDRESS = "127.0.0.21";
    public static final int DEFAULT_PORT = 9440;
    private static final String BASE = "/PrismGateway/services/rest/v2.0/";

    private static class Vm {
        String uuid, name, ip, description;
        String powerState = "on";
        long stopDelayMillis;
        boolean ignoresShutdown;
        int shutdownSeq;
    }

    private static class Host {
        String uuid, name, hypervisorAddress, cvmIp;
        String state = "NORMAL";
        String hypervisorState = "kAcropolisNormal";
    }

    private final String address;
    private final int port;
    private final String user;
    private final String password;
    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Vm> vms = new LinkedHashMap<>();
    private final Map<String, Host> hosts = new LinkedHashMap<>();
    private final List<String> powerRequests = new ArrayList<>();
    private boolean haEnabled = true;
    private boolean answering = true;
    private HttpsServer server;
    private ExecutorService pool;
    private ScheduledExecutorService scheduler;

    public PrismStub(String user, String password) {
        this(DEFAULT_ADDRESS, DEFAULT_PORT, user, password);
    }

    public PrismStub(String address, int port, String user, String password) {
        this.address = address;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public synchronized void start() throws IOException {
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "prism-stub-timer"));
        answering = true;
        listen();
    }

    public synchronized void stop() {
        unlisten();
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    @Override
    public void close() {
        stop();
    }

    // ---- state for tests ----

    /** Adds a powered-on VM; {@code ip} is what its NIC reports (null: no NIC). */
    public synchronized void addVm(String uuid, String name, String ip) {
        addVm(uuid, name, ip, "");
    }

    public synchronized void addVm(String uuid, String name, String ip, String description) {
        Vm vm = new Vm();
        vm.uuid = uuid;
        vm.name = name;
        vm.ip = ip;
        vm.description = description;
        vms.put(uuid, vm);
    }

    public synchronized void removeVm(String uuid) {
        vms.remove(uuid);
    }

    /** "on" or "off" (null when there is no such VM). */
    public synchronized String getPowerState(String uuid) {
        Vm vm = vms.get(uuid);
        return vm == null ? null : vm.powerState;
    }

    public synchronized void setPowerState(String uuid, String powerState) {
        Vm vm = vm(uuid);
        vm.powerState = powerState;
        vm.shutdownSeq++;
    }

    /** Time an ACPI_SHUTDOWN takes before the VM reports "off". */
    public synchronized void setStopDelayMillis(String uuid, long millis) {
        vm(uuid).stopDelayMillis = millis;
    }

    /** A VM that ignores ACPI_SHUTDOWN stays "on" until it is turned OFF. */
    public synchronized void setIgnoresShutdown(String uuid, boolean ignores) {
        vm(uuid).ignoresShutdown = ignores;
    }

    /** Every set_power_state received, as "uuid TRANSITION", in order. */
    public synchronized List<String> getPowerRequests() {
        return new ArrayList<>(powerRequests);
    }

    public synchronized void addHost(String uuid, String name, String hypervisorAddress, String cvmIp) {
        Host host = new Host();
        host.uuid = uuid;
        host.name = name;
        host.hypervisorAddress = hypervisorAddress;
        host.cvmIp = cvmIp;
        hosts.put(uuid, host);
    }

    public synchronized void removeHost(String uuid) {
        hosts.remove(uuid);
    }

    /** e.g. ("NORMAL", "kAcropolisNormal") or ("OFFLINE", "kAcropolisNotConnected"). */
    public synchronized void setHostState(String uuid, String state, String hypervisorState) {
        Host host = hosts.get(uuid);
        host.state = state;
        host.hypervisorState = hypervisorState;
    }

    /** The HA failover setting last PUT by the program (true at start). */
    public synchronized boolean isHaEnabled() {
        return haEnabled;
    }

    /** false: the port is closed (connections refused) until set to true again. */
    public synchronized void setAnswering(boolean answering) throws IOException {
        if (answering && !this.answering) {
            listen();
        } else if (!answering && this.answering) {
            unlisten();
        }
        this.answering = answering;
    }

    // ---- HTTP ----

    private void listen() throws IOException {
        server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(SelfSignedTls.configurator());
        pool = Executors.newCachedThreadPool(r -> daemon(r, "prism-stub"));
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    private void unlisten() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "{\"message\":\"Authentication required\"}");
                return;
            }
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (!path.startsWith(BASE)) {
                send(ex, 404, "{\"message\":\"Not found\"}");
                return;
            }
            String[] p = path.substring(BASE.length()).split("/");
            synchronized (this) {
                if ("GET".equals(method) && p.length == 1 && "vms".equals(p[0])) {
                    // Each VM entry carries only uuid, name, description and power_state, far
                    // fewer fields than a Prism VM entity.
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (Vm vm : vms.values()) {
                        Map<String, Object> e = new LinkedHashMap<>();
                        e.put("uuid", vm.uuid);
                        e.put("name", vm.name);
                        e.put("description", vm.description);
                        e.put("power_state", vm.powerState);
                        list.add(e);
                    }
                    send(ex, 200, list(list));
                } else if ("GET".equals(method) && p.length == 3 && "vms".equals(p[0]) && "nics".equals(p[2])) {
                    Vm vm = vms.get(p[1]);
                    if (vm == null) {
                        send(ex, 404, "{\"message\":\"VM " + p[1] + " does not exist\"}");
                        return;
                    }
                    List<Map<String, Object>> list = new ArrayList<>();
                    if (vm.ip != null && !vm.ip.isEmpty()) {
                        Map<String, Object> e = new LinkedHashMap<>();
                        // The MAC address is made from the VM UUID's hash code, so it is fixed per
                        // UUID, while Prism reports the NIC's assigned MAC.
                        e.put("mac_address", String.format("50:6b:8d:%02x:%02x:%02x",
                                vm.uuid.hashCode() & 0xff, (vm.uuid.hashCode() >> 8) & 0xff, (vm.uuid.hashCode() >> 16) & 0xff));
                        e.put("ip_address", vm.ip);
                        e.put("is_connected", true);
                        list.add(e);
                    }
                    send(ex, 200, list(list));
                } else if ("POST".equals(method) && p.length == 3 && "vms".equals(p[0]) && "set_power_state".equals(p[2])) {
                    Vm vm = vms.get(p[1]);
                    if (vm == null) {
                        send(ex, 404, "{\"message\":\"VM " + p[1] + " does not exist\"}");
                        return;
                    }
                    JsonNode req = json.readTree(body.isEmpty() ? "{}" : body);
                    String transition = req.path("transition").asText("");
                    powerRequests.add(vm.uuid + " " + transition);
                    // ON and OFF change the state before the reply is sent, while Prism carries a
                    // transition out as an asynchronous task behind the returned task_uuid.
                    if ("ON".equals(transition)) {
                        vm.powerState = "on";
                        vm.shutdownSeq++;
                    } else if ("OFF".equals(transition)) {
                        vm.powerState = "off";
                        vm.shutdownSeq++;
                    } else if ("ACPI_SHUTDOWN".equals(transition)) {
                        // No guest runs here: after stopDelayMillis the VM turns off by itself,
                        // unless an ON, OFF or setPowerState meanwhile bumped shutdownSeq; a VM
                        // already off or set to ignore it stays as it is, still with a 201 reply.
                        if ("on".equals(vm.powerState) && !vm.ignoresShutdown) {
                            int seq = ++vm.shutdownSeq;
                            scheduler.schedule(() -> {
                                synchronized (PrismStub.this) {
                                    if (vm.shutdownSeq == seq) {
                                        vm.powerState = "off";
                                    }
                                }
                            }, vm.stopDelayMillis, TimeUnit.MILLISECONDS);
                        }
                    } else {
                        // Transitions Prism also accepts, such as ACPI_REBOOT or RESET, get 400
                        // here and are still recorded in powerRequests.
                        send(ex, 400, "{\"message\":\"Invalid transition " + transition + "\"}");
                        return;
                    }
                    // The task_uuid is random and never stored, and no tasks path is served, so
                    // polling it gives 404 here.
                    send(ex, 201, task());
                } else if ("GET".equals(method) && p.length == 1 && "hosts".equals(p[0])) {
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (Host h : hosts.values()) {
                        Map<String, Object> e = new LinkedHashMap<>();
                        e.put("uuid", h.uuid);
                        e.put("name", h.name);
                        e.put("service_vmid", h.uuid + "::" + h.cvmIp);
                        e.put("service_vmexternal_ip", h.cvmIp);
                        e.put("controller_vm_backplane_ip", h.cvmIp);
                        e.put("hypervisor_address", h.hypervisorAddress);
                        // Every host reports hypervisor_type kKvm here, where Prism gives each
                        // host's real hypervisor type, e.g. kVMware for ESXi.
                        e.put("hypervisor_type", "kKvm");
                        e.put("hypervisor_state", h.hypervisorState);
                        e.put("state", h.state);
                        list.add(e);
                    }
                    send(ex, 200, list(list));
                } else if ("PUT".equals(method) && p.length == 1 && "ha".equals(p[0])) {
                    JsonNode req = json.readTree(body.isEmpty() ? "{}" : body);
                    if (!req.has("enable_failover")) {
                        send(ex, 400, "{\"message\":\"enable_failover is required\"}");
                        return;
                    }
                    // Only the flag is kept; no failover behaviour follows from it here.
                    haEnabled = req.get("enable_failover").asBoolean();
                    send(ex, 200, task());
                } else {
                    send(ex, 404, "{\"message\":\"Not found\"}");
                }
            }
        } catch (Exception e) {
            // Any failure, such as malformed JSON in a body, ends as 500 with just the exception's
            // simple class name as the message.
            send(ex, 500, "{\"message\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return given.equals(user + ":" + password);
    }

    private String list(List<Map<String, Object>> entities) throws IOException {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("grand_total_entities", entities.size());
        metadata.put("total_entities", entities.size());
        metadata.put("count", entities.size());
        metadata.put("start_index", 0);
        metadata.put("end_index", entities.size());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("metadata", metadata);
        out.put("entities", entities);
        return json.writeValueAsString(out);
    }

    private static String task() {
        return "{\"task_uuid\":\"" + UUID.randomUUID() + "\"}";
    }

    private Vm vm(String uuid) {
        Vm vm = vms.get(uuid);
        if (vm == null) {
            throw new IllegalArgumentException("no VM " + uuid);
        }
        return vm;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
