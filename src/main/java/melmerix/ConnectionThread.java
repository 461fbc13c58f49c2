package melmerix;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * One connection to the conference server. It connects through the proxy the system picks for
 * the server, logs in, then hands every received packet, header included, to the frame until the
 * connection ends. Packets are [type][sub][length, 16-bit little-endian][payload].
 */
public final class ConnectionThread extends Thread {
    /**
     * The server port; the server option names the host only.
     */
    static final int PORT = 7443;
    private static final int CONNECT_TIMEOUT = 10000;
    private String server;
    private MainFrame frame;
    public volatile ProxiedSocket socket;
    private volatile OutputStream output;
    /**
     * Set by close, after which nothing is sent or reported.
     */
    private volatile boolean closed;

    ConnectionThread(String server, MainFrame frame) {
        this.server = server;
        this.frame = frame;
    }

    public final void run() {
        try {
            List<Proxy> proxies = ProxySelector.getDefault().select(new URI("https://" + server + ":" + PORT));
            socket = new ProxiedSocket(proxies.isEmpty() ? Proxy.NO_PROXY : proxies.get(0));
            // close may have run before the socket existed
            if (closed) {
                socket.close();
                return;
            }
            socket.connect(new InetSocketAddress(server, PORT), CONNECT_TIMEOUT);
            output = socket.getOutputStream();
            if (!closed) {
                frame.onSocketConnected();
            }
            sendLogin();
            DataInputStream input = new DataInputStream(socket.input);
            byte[] header = new byte[4];
            while (!closed) {
                input.readFully(header);
                // read unsigned so the stream stays in step; DeviceProtocol rejects what it cannot
                // take
                int length = (header[2] & 0xff) | (header[3] & 0xff) << 8;
                byte[] packet = new byte[4 + length];
                System.arraycopy(header, 0, packet, 0, 4);
                input.readFully(packet, 4, length);
                if (!closed) {
                    frame.onData(packet);
                }
            }
        } catch (Throwable ex) {
            if (!closed) {
                System.out.println("connection ended: " + ex);
            }
        }
        try {
            socket.close();
        } catch (Throwable ex) {
        }
        if (!closed) {
            frame.onDisconnected();
        }
    }

    /**
     * Type 1: version, platform, room, the frame's key, then user name and password as 64 UTF-16
     * units each, zero-padded.
     */
    private void sendLogin() {
        ByteBuffer b = ByteBuffer.allocate(4 + 288).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).put((byte) 0).putShort((short) 288);
        b.putInt(melmeRix.version).putInt(melmeRix.platformId).putLong(melmeRix.room).put(frame.key);
        melmeRix.putPaddedString(b, melmeRix.user, 64);
        melmeRix.putPaddedString(b, melmeRix.password, 64);
        send(b.array(), 0, b.position());
    }

    /**
     * Called from several threads. Ignored before the connection is up and after close; a failed
     * write ends the read loop as well.
     */
    public final synchronized void send(byte[] b, int offset, int length) {
        if (closed || output == null) {
            return;
        }
        try {
            output.write(b, offset, length);
        } catch (Throwable ex) {
        }
    }

    /**
     * Drops the connection without the leave packet, so onDisconnected starts a reconnect.
     */
    public final void reconnect() {
        try {
            socket.close();
        } catch (Throwable ex) {
        }
    }

    /**
     * Ends the connection with no further callback.
     */
    public final void close() {
        closed = true;
        try {
            socket.close();
        } catch (Throwable ex) {
        }
    }

    public final boolean isOpen() {
        ProxiedSocket s = socket;
        return !closed && output != null && !s.isClosed();
    }
}
