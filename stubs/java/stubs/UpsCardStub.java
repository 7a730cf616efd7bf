// Stand-in for a UPS network card (SC21): answers the CGI protocol that common.CgiConnector speaks
// (GET /cgi-bin/get.cgi?name=..., POST /cgi-bin/set.cgi name=value&..., XML reply, HTTP Basic auth)
// over HTTPS (443) and HTTP (80) on the card's own address, holding the items the program reads and writes.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class UpsCardStub implements AutoCloseable {
    /** Items only the card itself changes (a test changes them with set()). */
    private static final Set<String> READ_ONLY = Set.of("sys.product", "ups.model", "ups.ident.status",
            "battery.status", "ups.nextoff");
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3}\\.){3}\\d{1,3}");
    private static final String[] NET_UL_KEYS = { "ip", "oid", "type", "atype", "userid", "pwd", "suid", "supwd",
            "retrytimes", "timeout", "wait4run", "commandidx", "result" };

    private final String address;
    private final int httpsPort;
    private final int httpPort;
    private final String userId;
    private final String password;
    private final Map<String, String> items = new LinkedHashMap<>();
    private HttpsServer https;
    private HttpServer http;
    private ExecutorService executor;

    /** A card on its own address, HTTPS on 443 and HTTP on 80, login userId / password (plain text). */
    public UpsCardStub(String address, String userId, String password) {
        this(address, 443, 80, userId, password);
    }

    public UpsCardStub(String address, int httpsPort, int httpPort, String userId, String password) {
        this.address = address;
        this.httpsPort = httpsPort;
        this.httpPort = httpPort;
        this.userId = userId;
        this.password = password;
        // on line, battery normal, nothing scheduled
        items.put("sys.product", "SC21");
        items.put("ups.model", "SC21-UPS-" + address);
        items.put("ups.ident.status", "1");
        items.put("battery.status", "2");
        items.put("ups.nextoff", "--");
        items.put("ups.shutdown.status[0]", "1");
        items.put("ups.shutdown.delay[0]", "60");
        items.put("ups.contorl.outletAdelay", "0");
        items.put("ups.contorl.outletBdelay", "0");
        items.put("ups.contorl.outletCdelay", "0");
        for (int i = 0; i <= 7; i++) {
            items.put("ups.snmp.trapaddress[" + i + "]", "");
            items.put("ups.snmp.trapcommunity[" + i + "]", "");
            items.put("ups.snmp.traptype[" + i + "]", "0");
            items.put("ups.snmp.trapversion[" + i + "]", "0");
            items.put("ups.snmp.trapalevel[" + i + "]", "0");
            items.put("ups.snmp.trapdescription[" + i + "]", "");
        }
        for (int n = 20; n <= 63; n++) {
            for (String key : NET_UL_KEYS) {
                items.put("net.ul." + key + "[" + n + "]", "");
            }
        }
    }

    public void start() throws IOException {
        https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 0);
        https.setHttpsConfigurator(SelfSignedTls.configurator());
        http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
        executor = Executors.newCachedThreadPool();
        for (HttpServer server : List.of(https, http)) {
            server.createContext("/cgi-bin/get.cgi", this::get);
            server.createContext("/cgi-bin/set.cgi", this::set);
            server.setExecutor(executor);
            server.start();
        }
    }

    public void stop() {
        if (https != null) {
            https.stop(0);
            http.stop(0);
            executor.shutdown();
            https = null;
            http = null;
        }
    }

    @Override
    public void close() {
        stop();
    }

    public String getAddress() {
        return address;
    }

    /** The value of an item (null when the card has no such item). */
    public synchronized String get(String name) {
        return items.get(name);
    }

    /** Sets any item, read-only ones included (e.g. "ups.ident.status" to "5" for a power failure). */
    public synchronized void set(String name, String value) {
        items.put(name, value);
    }

    /** Power failure: UPS on battery (ident 5), battery discharging (5). */
    public void powerFailure() {
        set("ups.ident.status", "5");
        set("battery.status", "5");
    }

    /** Power back: on line (ident 1), battery normal (2). */
    public void powerRestored() {
        set("ups.ident.status", "1");
        set("battery.status", "2");
    }

    private void get(HttpExchange ex) throws IOException {
        List<String[]> params = parse(ex.getRequestURI().getRawQuery());
        boolean searchOnly = params.size() == 1 && "sys.product".equals(params.get(0)[1])
                && ex.getRequestHeaders().getFirst("Authorization") == null;
        if (!"GET".equals(ex.getRequestMethod()) || (!searchOnly && !authorized(ex))) {
            reply(ex, 401, null);
            return;
        }
        StringBuilder xml = new StringBuilder("<result>1</result>\n");
        synchronized (this) {
            for (String[] p : params) {
                if ("name".equals(p[0]) && items.containsKey(p[1])) {
                    item(xml, p[1], items.get(p[1]));
                }
            }
        }
        reply(ex, 200, xml.toString());
    }

    private void set(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod()) || !authorized(ex)) {
            reply(ex, 401, null);
            return;
        }
        List<String[]> params = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        StringBuilder xml = new StringBuilder();
        synchronized (this) {
            for (String[] p : params) {
                if (!valid(p[0], p[1])) {
                    reply(ex, 200, "<result>0</result>\n");
                    return;
                }
            }
            xml.append("<result>1</result>\n");
            for (String[] p : params) {
                items.put(p[0], p[1]);
                item(xml, p[0], p[1]);
            }
        }
        reply(ex, 200, xml.toString());
    }

    private boolean valid(String name, String value) {
        if (!items.containsKey(name) || READ_ONLY.contains(name)) {
            return false;
        }
        if (name.startsWith("ups.snmp.trapaddress")) {
            return value.isEmpty() || IPV4.matcher(value).matches();
        }
        if (name.startsWith("net.ul.") || name.startsWith("ups.snmp.trapcommunity")
                || name.startsWith("ups.snmp.trapdescription")) {
            return true;
        }
        // shutdown status/delay, outlet delays (minutes), trap type/version/alert level
        return NUMBER.matcher(value).matches();
    }

    private boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((userId + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(header);
    }

    private static List<String[]> parse(String form) {
        List<String[]> list = new ArrayList<>();
        if (form == null || form.isEmpty()) {
            return list;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            list.add(new String[] { URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8) });
        }
        return list;
    }

    private static void item(StringBuilder xml, String name, String value) {
        xml.append("  <item><name>").append(escape(name)).append("</name><value>").append(escape(value))
                .append("</value></item>\n");
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0]
                : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n" + body + "</response>\n")
                        .getBytes(StandardCharsets.UTF_8);
        if (status == 401) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SC21\"");
        } else {
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
