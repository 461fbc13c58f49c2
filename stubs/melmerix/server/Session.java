/*
 * Part of the stand-in for the conference server the melmeRix client connects to, which is not
 * part of this project (see ConferenceServer): one client connection of the replacement.
 */
package melmerix.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One client connection: a reader thread that frames packets ([type][sub][len LE16][payload]) and
 * hands them to the room, and a writer thread that sends queued packets in order, so a slow client
 * never blocks the room.
 */
final class Session extends Thread {
    /** Login payload: version, platform, room, key[16], name[64 UTF-16], password[64 UTF-16]. */
    static final int LOGIN_SIZE = 4 + 4 + 8 + 16 + 128 + 128;
    /** Clients of the same major.minor version are accepted. */
    static final int VERSION = 0x05040000;
    private static final byte[] END = new byte[0];

    final ConferenceServer server;
    final Socket socket;
    private final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    int id;
    String name = "?";
    int version;
    byte[] key;
    Room room;
    /** The flag word (Participant bits) and the one last announced to the room. */
    int flags;
    int sentFlags;

    Session(ConferenceServer server, Socket socket) {
        super("conference-" + socket.getPort());
        this.server = server;
        this.socket = socket;
    }

    @Override
    public void run() {
        Thread writer = new Thread(this::writeLoop, getName() + "-out");
        writer.start();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            if (!login(read(in))) {
                return;
            }
            while (true) {
                byte[] p = read(in);
                String done;
                try {
                    done = room.handle(this, p);
                } catch (RuntimeException ex) {
                    done = "malformed, dropped (" + ex + ")";
                }
                ConferenceServer.log(describe(p) + ": " + done);
            }
        } catch (EOFException ex) {
            ConferenceServer.log("--/-- " + this + ": connection closed");
        } catch (IOException ex) {
            if (!closed) {
                ConferenceServer.log("--/-- " + this + ": connection lost (" + ex.getMessage() + ")");
            }
        } finally {
            if (room != null) {
                room.drop(this);
            }
            close();
        }
    }

    /** Reads one whole packet, header included, as DeviceProtocol.handleMessage expects it. */
    private byte[] read(DataInputStream in) throws IOException {
        byte[] head = new byte[4];
        in.readFully(head);
        int len = (short) ((head[2] & 0xFF) | (head[3] << 8));
        if (len < 0) {
            refuse(1, "negative length");
            throw new EOFException();
        }
        byte[] p = new byte[4 + len];
        System.arraycopy(head, 0, p, 0, 4);
        in.readFully(p, 4, len);
        return p;
    }

    private boolean login(byte[] p) {
        if (p[0] != 1 || p.length != 4 + LOGIN_SIZE) {
            refuse(1, "first packet " + describe(p) + " is no login");
            return false;
        }
        ByteBuffer b = wrap(p);
        b.position(4);
        version = b.getInt();
        int platform = b.getInt();
        long number = b.getLong();
        key = new byte[16];
        b.get(key);
        name = fixedString(b, 64);
        fixedString(b, 64); // the password: rooms here have none
        String what = "login " + name + " v" + Integer.toHexString(version) + " platform "
                + Integer.toHexString(platform) + " room " + Long.toHexString(number);
        if ((version >>> 16) != (VERSION >>> 16)) {
            refuse(2, what);
            return false;
        }
        if (number == 0) {
            refuse(3, what);
            return false;
        }
        if (name.isEmpty()) {
            refuse(4, what);
            return false;
        }
        Room r = server.room(number);
        int reason = r.join(this);
        if (reason != 0) {
            refuse(reason, what);
            return false;
        }
        ConferenceServer.log("1/0 " + this + ": " + what + ", admitted" + ((flags & Room.PENDING) != 0 ? " to the waiting room" : "")
                + " with flags " + Integer.toHexString(flags));
        return true;
    }

    private void refuse(int reason, String what) {
        ConferenceServer.log("9/" + reason + " " + this + ": " + what + ", refused");
        kick(reason);
    }

    /** Sends type 9 with the reason, then closes once everything queued is written. */
    void kick(int reason) {
        send(packet(9, reason, 0).array());
        close();
    }

    void send(byte[] p) {
        if (!closed) {
            out.add(p);
        }
    }

    /** Ends the connection after the packets already queued; no further packets are taken. */
    void close() {
        if (!closed) {
            closed = true;
            out.add(END);
        }
    }

    private void writeLoop() {
        try {
            OutputStream os = new BufferedOutputStream(socket.getOutputStream(), 0x10000);
            while (true) {
                byte[] p = out.take();
                if (p == END) {
                    break;
                }
                os.write(p);
                if (out.isEmpty()) {
                    os.flush();
                }
            }
            os.flush();
        } catch (IOException | InterruptedException ex) {
            // the reader sees the dropped socket and leaves the room
        } finally {
            closed = true;
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }
    }

    @Override
    public String toString() {
        return name + "(" + id + ")" + (room == null ? "" : "@" + Long.toHexString(room.number));
    }

    private String describe(byte[] p) {
        return (p[0] & 0xFF) + "/" + (p[1] & 0xFF) + " " + this;
    }

    // ---- packet helpers (little-endian, as DeviceProtocol reads and writes)

    static ByteBuffer wrap(byte[] p) {
        return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A packet buffer with its header written; the caller puts exactly payload bytes. */
    static ByteBuffer packet(int type, int sub, int payload) {
        ByteBuffer b = ByteBuffer.allocate(4 + payload).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) type).put((byte) sub).putShort((short) payload);
        return b;
    }

    /** Fixed-width UTF-16 field as melmeRix.putPaddedString writes it: at most n-1 chars, zero-filled. */
    static void putFixed(ByteBuffer b, String s, int n) {
        int k = Math.min(s.length(), n - 1);
        for (int i = 0; i < n; i++) {
            b.putChar(i < k ? s.charAt(i) : 0);
        }
    }

    static String fixedString(ByteBuffer b, int n) {
        StringBuilder s = new StringBuilder();
        boolean end = false;
        for (int i = 0; i < n; i++) {
            char c = b.getChar();
            end |= c == 0;
            if (!end) {
                s.append(c);
            }
        }
        return s.toString();
    }

    /** Zero-terminated UTF-8, padded with zeros to a multiple of pad bytes (types 15, 19: 4; type 20: 1). */
    static byte[] utf8(String s, int pad) {
        byte[] text = s.getBytes(StandardCharsets.UTF_8);
        int n = text.length + 1;
        n += (pad - n % pad) % pad;
        byte[] field = new byte[n];
        System.arraycopy(text, 0, field, 0, text.length);
        return field;
    }
}
