// Stand-in for the UPS card daemon on this host: takes one JSON event per TCP connection on
// socket.send.ip:10000 (as common.SocketSender sends dto.SocketEventDto), answers a card search (event 2)
// on the program's port 10002 with the card addresses, notes every event (1 = VM stop notice, 90 = restart,
// which re-reads the card list file nwcard.ipsfilepath), and sends card events to the program's port 10004.
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.NodeList;

public class CardDaemonStub implements AutoCloseable {
    /** One event as received: eventType, ipAddress, message. */
    public static final class Event {
        public final int eventType;
        public final String ipAddress;
        public final String message;

        Event(int eventType, String ipAddress, String message) {
            this.eventType = eventType;
            this.ipAddress = ipAddress;
            this.message = message;
        }

        @Override
        public String toString() {
            return eventType + "/" + ipAddress + "/" + message;
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final int SEARCH_REPLY_PORT = 10002;
    private static final int CARD_EVENT_PORT = 10004;
    private static final int CONNECT_WAIT_MILLIS = 10000;

    private final String address;
    private final int port;
    private final String cardListFile;
    private final List<String> cardAddresses = new CopyOnWriteArrayList<>();
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private volatile List<String> watchedCards = new ArrayList<>();
    private volatile String programAddress = "127.0.0.1";
    private ServerSocket server;

    /** The daemon on 127.0.0.1:10000; a search finds the given card addresses; card list file data/nwCardIps.xml. */
    public CardDaemonStub(List<String> cardAddresses) {
        this("127.0.0.1", 10000, cardAddresses, "data/nwCardIps.xml");
    }

    public CardDaemonStub(String address, int port, List<String> cardAddresses, String cardListFile) {
        this.address = address;
        this.port = port;
        this.cardAddresses.addAll(cardAddresses);
        this.cardListFile = cardListFile;
    }

    public void start() throws IOException {
        watchedCards = readCardList();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        Thread t = new Thread(this::acceptLoop, "CardDaemonStub");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    @Override
    public void close() {
        stop();
    }

    /** Every event received so far, in order. */
    public List<Event> events() {
        return new ArrayList<>(events);
    }

    /** The events of one type (e.g. 1 or 90) received so far. */
    public List<Event> events(int eventType) {
        List<Event> list = new ArrayList<>();
        events.stream().filter(e -> e.eventType == eventType).forEach(list::add);
        return list;
    }

    /** The card addresses read from the card list file at start and on each event 90. */
    public List<String> watchedCards() {
        return new ArrayList<>(watchedCards);
    }

    /** The addresses a card search (event 2) answers with. */
    public void setCardAddresses(List<String> addresses) {
        cardAddresses.clear();
        cardAddresses.addAll(addresses);
    }

    /** A card event (a data.NwCardEventKind number) from the first card, to the program's port 10004. */
    public void sendCardEvent(int eventKind) throws IOException {
        sendCardEvent(cardAddresses.isEmpty() ? "" : cardAddresses.get(0), eventKind);
    }

    /** A card event from the given card address, to the program's port 10004. */
    public void sendCardEvent(String cardAddress, int eventKind) throws IOException {
        sendCardEvent(cardAddress, String.valueOf(eventKind));
    }

    /** A card event whose message is the given text, to the program's port 10004. */
    public void sendCardEvent(String cardAddress, String message) throws IOException {
        send(CARD_EVENT_PORT, 10, cardAddress, message);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket sock = server.accept(); InputStream in = sock.getInputStream()) {
                programAddress = sock.getInetAddress().getHostAddress();
                Map<?, ?> json = JSON.readValue(in.readAllBytes(), Map.class);
                Event event = new Event(((Number) json.get("eventType")).intValue(),
                        (String) json.get("ipAddress"), (String) json.get("message"));
                events.add(event);
                if (event.eventType == 2) {
                    new Thread(this::answerSearch, "CardDaemonStub-search").start();
                } else if (event.eventType == 90) {
                    watchedCards = readCardList();
                }
            } catch (Exception e) {
                if (!server.isClosed()) {
                    System.err.println("CardDaemonStub: " + e);
                }
            }
        }
    }

    private void answerSearch() {
        try {
            send(SEARCH_REPLY_PORT, 2, "", String.join(",", cardAddresses));
        } catch (IOException e) {
            System.err.println("CardDaemonStub search reply: " + e);
        }
    }

    /** Sends one event as JSON in one write, waiting for the program's one-shot listener to be there. */
    private void send(int toPort, int eventType, String ipAddress, String message) throws IOException {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("eventType", eventType);
        json.put("ipAddress", ipAddress);
        json.put("message", message);
        byte[] bytes = JSON.writeValueAsBytes(json);
        long deadline = System.currentTimeMillis() + CONNECT_WAIT_MILLIS;
        while (true) {
            try (Socket sock = new Socket()) {
                sock.connect(new InetSocketAddress(InetAddress.getByName(programAddress), toPort), 1000);
                OutputStream out = sock.getOutputStream();
                out.write(bytes);
                out.flush();
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
    }

    private List<String> readCardList() {
        List<String> list = new ArrayList<>();
        File file = new File(cardListFile);
        if (file.isFile()) {
            try {
                NodeList ips = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                        .getElementsByTagName("ip");
                for (int i = 0; i < ips.getLength(); i++) {
                    list.add(ips.item(i).getTextContent().trim());
                }
            } catch (Exception e) {
                System.err.println("CardDaemonStub card list " + cardListFile + ": " + e);
            }
        }
        return list;
    }
}
