/*
 * Stands in for the conference server the melmeRix client connects to, which is not part of this
 * project. It is a small working replacement: it listens on loopback only, speaks exactly the
 * framing and packets the client's DeviceProtocol and ConnectionThread send and read, keeps rooms,
 * users, the mic queue, the whiteboard history, polls and the text log in memory, and serves the
 * HTTP side the client fetches (Http). Uploads go to a temporary folder.
 *
 * Start: java -cp <client jar or target/classes> melmerix.server.ConferenceServer [port [httpPort]]
 * It logs one line per packet it handles to stdout.
 */
package melmerix.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConferenceServer {
    /** The same default as ConnectionThread.PORT. */
    public static final int PORT = 7443;
    public static final int HTTP_PORT = 7480;

    final ServerSocket listener;
    final Http http;
    /** The HTTP base URL handed to every client in the configure packet. */
    final String base;
    private final Map<Long, Room> rooms = new HashMap<>();
    /** Every connected client by id; ids are unique across rooms, so HTTP requests name a client by id alone. */
    private final Map<Integer, Session> clients = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    public ConferenceServer(int port, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(loopback, port));
        base = "http://localhost:" + httpPort + "/";
        http = new Http(this, new InetSocketAddress(loopback, httpPort));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : HTTP_PORT;
        ConferenceServer server = new ConferenceServer(port, httpPort);
        server.start();
        log("listening on " + server.listener.getLocalSocketAddress() + ", HTTP " + server.base
            + ", uploads in " + server.http.folder);
    }

    /** Starts the accept loop and the HTTP server; returns at once. */
    public void start() {
        http.start();
        Thread acceptor = new Thread(this::acceptLoop, "conference-accept");
        acceptor.start();
    }

    /** Stops listening and drops every connection. */
    public void close() throws IOException {
        listener.close();
        http.stop();
        for (Session s : clients.values()) {
            s.close();
        }
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                socket.setTcpNoDelay(true);
                new Session(this, socket).start();
            } catch (IOException ex) {
                if (!listener.isClosed()) {
                    log("accept failed: " + ex);
                }
            }
        }
    }

    synchronized Room room(long number) {
        Room room = rooms.get(number);
        if (room == null) {
            room = new Room(this, number);
            rooms.put(number, room);
        }
        return room;
    }

    int nextId() {
        return lastId.incrementAndGet();
    }

    void register(Session s) {
        clients.put(s.id, s);
    }

    void unregister(Session s) {
        clients.remove(s.id, s);
    }

    /** The client the HTTP side names by its hex id, or null. */
    Session client(String hexId) {
        try {
            return clients.get(Integer.parseUnsignedInt(hexId, 16));
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss.SSS");

    static synchronized void log(String line) {
        System.out.println(TIME.format(new Date()) + " " + line);
    }
}
