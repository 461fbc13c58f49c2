/*
 * Part of the stand-in for the conference server the melmeRix client connects to, which is not
 * part of this project (see ConferenceServer): a room of the replacement and its rules.
 */
package melmerix.server;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One conference room: its users and their flag words, the mic queue, the whiteboard history, the
 * open poll, the screencast, moderated chat requests, the text log and the presentations uploaded
 * for it. Every method runs under the room's lock; packets go out through the sessions' queues.
 */
final class Room {
    // Participant flag bits
    static final int AUDIO_MUTED = 0x1, TEXT_MUTED = 0x2, BROWSE = 0x8, TYPING = 0x10, PRIVATE = 0x20,
            MODERATOR = 0x80, ADMIN = 0x100, RECORD = 0x200, RECORDING = 0x400, REQUEST = 0x800,
            MIC = 0x1000, QUEUE = 0x3E000, PRESENTING = 0x80000, PENDING = 0x100000, AWAY = 0x200000,
            DRAW = 0x400000, CLEAR = 0x800000, LOAD = 0xC00000, CASTING = 0x01000000, LEFT = 0x80000000;
    /** Bits a client sets itself in its status word (type 4/1). */
    static final int CLIENT_BITS = TYPING | RECORDING | REQUEST | PRESENTING | AWAY;
    static final int FIRST_USER = MODERATOR | ADMIN | LOAD | BROWSE | PRIVATE | RECORD;
    static final int OTHER_USER = DRAW | BROWSE | PRIVATE | RECORD;
    // Room bits (type 10)
    static final int MUTE_AUDIO = 1, MUTE_TEXT = 1 << 1, LOCKED = 1 << 2, MODERATED = 1 << 4, TEXT_LOG = 1 << 5,
            WHITEBOARD = 1 << 7, LIST_VISIBLE = 1 << 8, EMOTICONS = 1 << 10, SCREENCAST = 1 << 11;

    final ConferenceServer server;
    final long number;
    private final Map<Integer, Session> users = new LinkedHashMap<>();
    private final Set<String> banned = new HashSet<>();
    /** Users whose connection dropped without a leave, by lower-case name: a reconnect of the same client gets its entry back. */
    private final Map<String, Session> dropped = new HashMap<>();
    private int bits = TEXT_LOG | WHITEBOARD | LIST_VISIBLE | EMOTICONS | SCREENCAST;
    private Session holder;
    private final List<Session> queue = new ArrayList<>();
    // whiteboard: last IMAGE record, undo list oldest first, redo list most recently undone first
    private byte[] image;
    private final List<byte[]> undo = new ArrayList<>();
    private final LinkedList<byte[]> redo = new LinkedList<>();
    private boolean annotationsOff;
    private int lastRecordId;
    // moderated chat: request id -> author id
    private final Map<Integer, Integer> requests = new HashMap<>();
    private int lastRequest;
    private Session pollOwner;
    private int pollId;
    private byte[] pollPacket;
    private Session caster;
    private byte[] castHeader;
    /** Public chat lines: time, name, text. */
    private final List<Object[]> log = new ArrayList<>();
    /** Converted presentations, newest last: title, manifest. */
    private final List<String[]> presentations = new ArrayList<>();

    Room(ConferenceServer server, long number) {
        this.server = server;
        this.number = number;
    }

    // ---- joining and leaving

    /** Admits the session (or puts it in the waiting room) and sends it its start; returns 0 or a refusal reason. */
    synchronized int join(Session s) {
        if (banned.contains(s.name.toLowerCase())) {
            return 10;
        }
        Session old = null;
        for (Session u : users.values()) {
            if (u.name.equalsIgnoreCase(s.name)) {
                old = u;
            }
        }
        if (old != null && !Arrays.equals(old.key, s.key)) {
            return 5;
        }
        if (old != null) {
            // the same client instance reconnecting: it takes over the old entry, id and role
            users.remove(old.id);
            server.unregister(old);
            if (pending(old)) {
                toModerators(left(old), null);
            }
            detach(old);
            old.close();
            ConferenceServer.log("--/-- " + old + ": replaced by a reconnect of the same client");
            s.id = old.id;
            s.flags = old.flags & ~(CLIENT_BITS | MIC | QUEUE | CASTING);
        } else {
            boolean first = true;
            boolean moderatorPresent = false;
            for (Session u : users.values()) {
                first &= pending(u);
                moderatorPresent |= !pending(u) && moderator(u);
            }
            Session gone = dropped.remove(s.name.toLowerCase());
            boolean back = gone != null && Arrays.equals(gone.key, s.key);
            s.id = back ? gone.id : server.nextId();
            s.flags = back ? gone.flags & ~(CLIENT_BITS | MIC | QUEUE | CASTING) : first ? FIRST_USER : OTHER_USER;
            if (!first && !back) {
                if ((bits & LOCKED) != 0 && !moderatorPresent) {
                    return 7;
                }
                if ((bits & LOCKED) != 0) {
                    s.flags |= PENDING;
                }
                s.flags |= (bits & MUTE_AUDIO) != 0 ? AUDIO_MUTED : 0;
                s.flags |= (bits & MUTE_TEXT) != 0 ? TEXT_MUTED : 0;
            }
        }
        s.room = this;
        s.sentFlags = s.flags;
        users.put(s.id, s);
        server.register(s);
        s.send(configure(s));
        if (pending(s)) {
            s.send(userList(List.of(s)));
            s.send(roomBits());
            toModerators(approvalRequest(s), null);
        } else {
            welcome(s);
        }
        settle(null);
        return 0;
    }

    /** Everything an admitted user needs: the list, room bits, whiteboard, poll, screencast; the others learn of it. */
    private void welcome(Session s) {
        List<Session> list = new ArrayList<>();
        list.add(s);
        for (Session u : users.values()) {
            if (u != s && !pending(u)) {
                list.add(u);
            }
        }
        for (List<Session> part : chunks(list)) {
            s.send(userList(part));
            s.send(notes(part));
        }
        s.send(roomBits());
        if (image != null) {
            s.send(image);
        }
        for (byte[] record : undo) {
            s.send(record);
        }
        for (int i = redo.size() - 1; i >= 0; i--) {
            byte[] record = redo.get(i).clone();
            record[1] = 1;
            s.send(record);
        }
        if (annotationsOff) {
            s.send(annotationsOff());
        }
        if (pollPacket != null) {
            s.send(pollPacket);
        }
        if (castHeader != null) {
            s.send(castHeader);
        }
        s.send(systemText("Welcome to room " + Long.toHexString(number) + ", %NAME%."));
        toOthers(s, userList(List.of(s)));
        toOthers(s, notes(List.of(s)));
    }

    /** A connection lost without a leave: the user's entry is kept for a reconnect of the same client. */
    synchronized void drop(Session s) {
        if (users.get(s.id) == s && !pending(s)) {
            dropped.put(s.name.toLowerCase(), s);
        }
        leave(s);
    }

    /** Removes a user who left or was dropped, and tells the room. Does nothing for a replaced session. */
    synchronized void leave(Session s) {
        if (users.get(s.id) != s) {
            return;
        }
        users.remove(s.id);
        server.unregister(s);
        if (pending(s)) {
            toModerators(left(s), null);
            return;
        }
        detach(s);
        toAll(left(s));
        settle(null);
        ConferenceServer.log("--/-- " + s + ": left, " + users.size() + " users remain");
    }

    /** Ends what the user runs for the room: screencast, poll, mic. */
    private void detach(Session s) {
        if (caster == s) {
            endScreencast(false);
        }
        if (pollOwner == s) {
            toOthers(s, poll(4, s.id, new byte[0]));
            pollOwner = null;
            pollPacket = null;
        }
        queue.remove(s);
        if (holder == s) {
            holder = null;
        }
    }

    private void kick(Session s, int reason) {
        s.kick(reason);
        leave(s);
    }

    // ---- packets

    /** Handles one packet from the session; returns what was done, for the log. */
    synchronized String handle(Session s, byte[] p) {
        int type = p[0] & 0xFF;
        int sub = p[1] & 0xFF;
        ByteBuffer b = Session.wrap(p);
        if (users.get(s.id) != s) {
            return "not in the room, dropped";
        }
        if (type == 11) {
            s.send(Session.packet(11, 0, 0).array());
            return "ping answered";
        }
        if (type == 9) {
            leave(s);
            s.close();
            return "leaves";
        }
        if (pending(s)) {
            return "waiting for approval, dropped";
        }
        switch (type) {
        case 4:
            return status(s, b.getInt(4), b.getInt(8));
        case 5:
            if (!canDraw(s)) {
                return "no draw right, dropped";
            }
            return "pointer to " + toOthers(s, p) + " users";
        case 6:
            return whiteboard(s, p);
        case 7:
            if (s != holder) {
                return "audio from a user without the mic, dropped";
            }
            byte[] audio = p.clone();
            audio[1] = 0;
            Session.wrap(audio).putInt(4, s.id);
            return "audio to " + toOthers(s, audio) + " users";
        case 8:
            return command(s, sub, b.getInt(4));
        case 16:
            return chat(s, p, sub, b.getInt(4), b.getShort(8), b.getShort(10));
        case 17:
            if ((s.flags & BROWSE) == 0) {
                return "no browse right, dropped";
            }
            byte[] page = p.clone();
            Session.wrap(page).putInt(4, s.id);
            return "page to " + toOthers(s, page) + " users";
        case 21:
            return decide(s, sub, b.getInt(4));
        case 22:
            return requestDecision(s, p, sub, b.getShort(12));
        case 23:
            byte[] video = p.clone();
            Session.wrap(video).putInt(4, s.id);
            return "video to " + toOthers(s, video) + " users";
        case 27:
            return screencast(s, p, sub);
        case 28:
            if (!moderator(s)) {
                return "not a moderator, dropped";
            }
            if (caster == null) {
                return "no screencast running";
            }
            String who = caster.toString();
            endScreencast(true);
            settle(null);
            return "terminated the screencast of " + who;
        case 29:
            return poll(s, p, sub);
        default:
            return "unknown type, dropped";
        }
    }

    /** Type 4/1: merges the client-owned bits, then the mic queue follows. */
    private String status(Session s, int id, int value) {
        if (id != s.id) {
            return "status for another id, dropped";
        }
        int own = value & CLIENT_BITS;
        if ((s.flags & RECORD) == 0) {
            own &= ~RECORDING;
        }
        s.flags = (s.flags & ~CLIENT_BITS) | own;
        settle(s);
        return "status " + Integer.toHexString(value) + " -> flags " + Integer.toHexString(s.flags)
                + (holder == null ? "" : ", mic " + holder) + (queue.isEmpty() ? "" : ", queue " + queue);
    }

    /**
     * Recomputes the mic: a muted user's request is dropped, a requesting user joins the queue, a
     * holder who no longer requests gives the mic to the first in line. Then every changed flag word
     * (and force's, if given) goes out as type 4.
     */
    private void settle(Session force) {
        for (Session u : users.values()) {
            if (pending(u) || audioMuted(u)) {
                u.flags &= ~REQUEST;
            }
        }
        if (holder != null && (holder.flags & REQUEST) == 0) {
            holder = null;
        }
        queue.removeIf(u -> (u.flags & REQUEST) == 0 || u == holder);
        for (Session u : users.values()) {
            if ((u.flags & REQUEST) != 0 && u != holder && !queue.contains(u)) {
                queue.add(u);
            }
        }
        if (holder == null && !queue.isEmpty()) {
            holder = queue.remove(0);
        }
        for (Session u : users.values()) {
            u.flags &= ~(MIC | QUEUE);
            int place = queue.indexOf(u);
            if (u == holder) {
                u.flags |= MIC;
            } else if (place >= 0 && place < 5) {
                u.flags |= 0x2000 << place;
            }
        }
        List<Session> changed = new ArrayList<>();
        for (Session u : users.values()) {
            if (u.flags != u.sentFlags || u == force) {
                u.sentFlags = u.flags;
                if (pending(u)) {
                    u.send(flagList(List.of(u)));
                } else {
                    changed.add(u);
                }
            }
        }
        for (List<Session> part : chunks(changed)) {
            toAll(flagList(part));
        }
    }

    /** Type 8: moderator commands. */
    private String command(Session s, int cmd, int target) {
        if (!moderator(s) || ((cmd == 7 || cmd == 21) && (s.flags & ADMIN) == 0)) {
            return "command " + cmd + " from a non-moderator, dropped";
        }
        Session t = target == 0 ? null : users.get(target);
        if (target != 0 && (t == null || pending(t))) {
            return "command " + cmd + " for unknown user " + target + ", dropped";
        }
        String what;
        switch (cmd) {
        case 1: case 2: case 3: case 4: {
            int flag = cmd <= 2 ? AUDIO_MUTED : TEXT_MUTED;
            boolean set = cmd % 2 == 1;
            if (t == null) {
                int roomBit = cmd <= 2 ? MUTE_AUDIO : MUTE_TEXT;
                bits = set ? bits | roomBit : bits & ~roomBit;
                toEveryone(roomBits());
                for (Session u : users.values()) {
                    if (!moderator(u)) {
                        u.flags = set ? u.flags | flag : u.flags & ~flag;
                    }
                }
                what = (set ? "mute " : "unmute ") + (cmd <= 2 ? "audio" : "text") + " of all";
            } else {
                t.flags = set ? t.flags | flag : t.flags & ~flag;
                what = (set ? "mute " : "unmute ") + (cmd <= 2 ? "audio" : "text") + " of " + t;
            }
            break;
        }
        case 5: case 6: case 15: case 16: {
            int roomBit = cmd <= 6 ? LOCKED : MODERATED;
            bits = cmd % 2 == 1 ? bits | roomBit : bits & ~roomBit;
            toEveryone(roomBits());
            what = "room bits " + Integer.toHexString(bits);
            break;
        }
        case 7:
            if (t == null || t == s) {
                return "banish without a target, dropped";
            }
            banned.add(t.name.toLowerCase());
            kick(t, 10);
            what = "banished " + t;
            break;
        case 8: {
            List<Session> gone = new ArrayList<>();
            for (Session u : users.values()) {
                if (t == null ? !moderator(u) : u == t) {
                    gone.add(u);
                }
            }
            for (Session u : gone) {
                kick(u, 0);
            }
            what = "disconnected " + gone;
            break;
        }
        case 9:
            if (t == null) {
                for (Session u : queue) {
                    u.flags &= ~REQUEST;
                }
                what = "cleared the queue";
            } else {
                t.flags &= ~REQUEST;
                what = "took mic and place from " + t;
            }
            break;
        case 10: case 11:
            if (t == null) {
                return "volume without a target, dropped";
            }
            ByteBuffer volume = Session.packet(8, cmd, 4).putInt(target);
            t.send(volume.array());
            return (cmd == 10 ? "raise" : "lower") + " volume, forwarded to " + t;
        case 14:
            if (t == null || (t.flags & REQUEST) == 0 || audioMuted(t)) {
                return "give mic to a user not asking for it, dropped";
            }
            if (holder != null && holder != t) {
                holder.flags &= ~REQUEST;
            }
            holder = t;
            queue.remove(t);
            what = "gave the mic to " + t;
            break;
        case 17: case 18: case 19: case 20:
            if (t == null) {
                return "whiteboard rights without a target, dropped";
            }
            t.flags = (t.flags & ~LOAD) | ((cmd - 17) << 22);
            what = "whiteboard level " + (cmd - 17) + " for " + t;
            break;
        case 21:
            if (t == null) {
                return "promote without a target, dropped";
            }
            t.flags |= MODERATOR;
            what = "promoted " + t;
            break;
        default:
            return "command " + cmd + " unknown, dropped";
        }
        settle(null);
        return what;
    }

    /** Type 21: a moderator's decision on a waiting user: 0 admit, 1 reject, 2 banish. */
    private String decide(Session s, int decision, int id) {
        Session t = users.get(id);
        if (!moderator(s) || t == null || !pending(t) || (decision == 2 && (s.flags & ADMIN) == 0)) {
            return "decision " + decision + " on " + id + " not applicable, dropped";
        }
        if (decision == 0) {
            t.flags &= ~PENDING;
            t.sentFlags = t.flags;
            welcome(t);
            return "admitted " + t;
        }
        if (decision == 2) {
            banned.add(t.name.toLowerCase());
        }
        kick(t, decision == 2 ? 10 : 7);
        return (decision == 2 ? "banished " : "rejected ") + t;
    }

    /** Type 16: chat routing. */
    private String chat(Session s, byte[] p, int sub, int target, int request, int n) {
        String text = text(p, n);
        int rtl = sub & 8;
        if ((s.flags & TEXT_MUTED) != 0 || ((bits & MUTE_TEXT) != 0 && !moderator(s))) {
            return "text-muted sender, dropped";
        }
        if ((sub & 1) != 0) {
            Session t = users.get(target);
            if ((s.flags & PRIVATE) == 0 || t == null || pending(t)) {
                return "private text not deliverable, dropped";
            }
            t.send(relay(p, 1 | rtl, s.id, 0));
            return "private text to " + t;
        }
        if (request != 0) {
            Integer author = requests.get(request);
            Session a = users.get(target);
            if (!moderator(s) || author == null || author != target || a == null) {
                return "approval of unknown request " + request + ", dropped";
            }
            requests.remove(request);
            addLog(a.name, text);
            return "request " + request + " of " + a + " approved, to " + toAll(relay(p, 4 | rtl, target, request)) + " users";
        }
        if ((bits & MODERATED) != 0 && !moderator(s)) {
            lastRequest = lastRequest % Short.MAX_VALUE + 1;
            requests.put(lastRequest, s.id);
            int held = toModerators(relay(p, 2 | rtl, s.id, lastRequest), null);
            return "held as request " + lastRequest + " for " + held + " moderators";
        }
        addLog(s.name, text);
        return "public text to " + toAll(relay(p, rtl, s.id, 0)) + " users";
    }

    /**
     * Type 22: a moderator's result on a held text (1 approve, 2 reject, 3 mute the sender) goes to
     * the other moderators, from that moderator; 3 also mutes the author's text.
     */
    private String requestDecision(Session s, byte[] p, int result, int request) {
        if (!moderator(s)) {
            return "not a moderator, dropped";
        }
        Integer author = result != 1 ? requests.remove(request) : null;
        Session a = author == null ? null : users.get(author);
        String muted = "";
        if (result == 3 && a != null && !moderator(a)) {
            a.flags |= TEXT_MUTED;
            settle(null);
            muted = ", text of " + a + " muted";
        }
        byte[] q = p.clone();
        Session.wrap(q).putInt(4, s.id);
        return "result " + result + " on request " + request + " to " + toModerators(q, s) + " moderators" + muted;
    }

    /** Type 6: permission check, id for new drawables, history, echo to everyone including the sender. */
    private String whiteboard(Session s, byte[] p) {
        if (p.length < 20 || p[4] <= 0 || p[4] > 17) {
            return "malformed record, dropped";
        }
        int kind = p[4];
        boolean blank = kind == 1 && (p.length <= 21 || p[20] == 0);
        boolean allowed = kind == 2 || blank ? (s.flags & CLEAR) != 0
                : kind == 1 || kind >= 16 ? (s.flags & LOAD) == LOAD : canDraw(s);
        if (!allowed) {
            return "record " + kind + " without the right, dropped";
        }
        byte[] r = p.clone();
        r[1] = 0;
        ByteBuffer b = Session.wrap(r);
        b.putInt(16, s.id);
        int id = b.getShort(6) & 0xFFFF;
        if (kind >= 3 && kind <= 13) {
            lastRecordId = lastRecordId % 0xFFFF + 1;
            id = lastRecordId;
            b.putShort(6, (short) id);
        }
        switch (kind) {
        case 1:
            image = r;
            undo.clear();
            redo.clear();
            break;
        case 2:
            if (undo.isEmpty()) {
                image = null;
            }
            undo.clear();
            redo.clear();
            break;
        case 14: {
            byte[] found = remove(undo, id);
            if (found != null && (r[5] & 0x0F) == 0) {
                redo.addFirst(found);
            }
            break;
        }
        case 15: {
            byte[] found = remove(redo, id);
            if (found != null) {
                undo.add(found);
            }
            break;
        }
        case 16: case 17:
            annotationsOff = kind == 17;
            break;
        default:
            undo.add(r);
        }
        return "record " + kind + " id " + id + " to " + toAll(r) + " users (history " + undo.size() + "/" + redo.size() + ")";
    }

    private static byte[] remove(List<byte[]> list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if ((Session.wrap(list.get(i)).getShort(6) & 0xFFFF) == id) {
                return list.remove(i);
            }
        }
        return null;
    }

    /** Type 27: one screencast per room, from a user with the load right, while the room allows it. */
    private String screencast(Session s, byte[] p, int sub) {
        if (sub == 1) {
            if ((bits & SCREENCAST) == 0 || (s.flags & LOAD) != LOAD || (caster != null && caster != s)) {
                s.send(Session.packet(27, 2, 0).array());
                return "screencast not allowed, ended";
            }
            caster = s;
            castHeader = p.clone();
            s.flags |= CASTING;
            int viewers = toOthers(s, p);
            settle(null);
            return "screencast started, to " + viewers + " users";
        }
        if (caster != s) {
            return "screencast packet from a user not casting, dropped";
        }
        if (sub == 2) {
            endScreencast(false);
            settle(null);
            return "screencast ended";
        }
        return "screencast frame to " + toOthers(s, p) + " users";
    }

    /** Sends 27/2 to the viewers, and to the caster too when a moderator ends it. */
    private void endScreencast(boolean casterToo) {
        byte[] end = Session.packet(27, 2, 0).array();
        toOthers(caster, end);
        if (casterToo) {
            caster.send(end);
        }
        caster.flags &= ~CASTING;
        caster = null;
        castHeader = null;
    }

    /** Type 29: 1 new poll, 2 vote (to the owner only), 3 results, 4 close. */
    private String poll(Session s, byte[] p, int sub) {
        byte[] names = Arrays.copyOfRange(p, 10, p.length);
        switch (sub) {
        case 1:
            pollOwner = s;
            pollId = pollId % 255 + 1;
            pollPacket = poll(1, s.id, names);
            return "poll " + pollId + " to " + toOthers(s, pollPacket) + " users";
        case 2: {
            if (pollOwner == null || pollOwner == s || (p[8] & 0xFF) != pollId) {
                return "vote without an open poll, dropped";
            }
            byte[] vote = p.clone();
            Session.wrap(vote).putInt(4, s.id);
            pollOwner.send(vote);
            return "vote " + (p[9] & 0xFF) + " on poll " + pollId + " to " + pollOwner;
        }
        case 3:
            if (s != pollOwner) {
                return "results from a user not owning the poll, dropped";
            }
            return "results to " + toOthers(s, poll(3, s.id, names)) + " users";
        case 4:
            if (s != pollOwner) {
                return "close from a user not owning the poll, dropped";
            }
            pollOwner = null;
            pollPacket = null;
            return "poll closed for " + toOthers(s, poll(4, s.id, names)) + " users";
        default:
            return "poll packet " + sub + " unknown, dropped";
        }
    }

    // ---- HTTP side (called from Http)

    synchronized void addPresentation(String title, String manifest) {
        presentations.add(new String[] {title, manifest});
    }

    synchronized List<String[]> presentations() {
        return new ArrayList<>(presentations);
    }

    synchronized List<Object[]> log() {
        return new ArrayList<>(log);
    }

    /** Clears the text log; only an admin of this room may. */
    synchronized boolean clearLog(Session s) {
        if (users.get(s.id) != s || (s.flags & ADMIN) == 0) {
            return false;
        }
        log.clear();
        return true;
    }

    private void addLog(String name, String text) {
        log.add(new Object[] {System.currentTimeMillis(), name, text});
    }

    // ---- roles

    private static boolean pending(Session u) {
        return (u.flags & PENDING) != 0;
    }

    private static boolean moderator(Session u) {
        return (u.flags & MODERATOR) != 0;
    }

    private static boolean canDraw(Session u) {
        return (u.flags & LOAD) != 0;
    }

    private boolean audioMuted(Session u) {
        return (u.flags & AUDIO_MUTED) != 0 || ((bits & MUTE_AUDIO) != 0 && !moderator(u));
    }

    // ---- sending

    /** To every admitted user; returns how many. */
    private int toAll(byte[] p) {
        return toOthers(null, p);
    }

    private int toOthers(Session except, byte[] p) {
        int n = 0;
        for (Session u : users.values()) {
            if (u != except && !pending(u)) {
                u.send(p);
                n++;
            }
        }
        return n;
    }

    /** To every user, the waiting ones too (room bits). */
    private void toEveryone(byte[] p) {
        for (Session u : users.values()) {
            u.send(p);
        }
    }

    private int toModerators(byte[] p, Session except) {
        int n = 0;
        for (Session u : users.values()) {
            if (u != except && !pending(u) && moderator(u)) {
                u.send(p);
                n++;
            }
        }
        return n;
    }

    // ---- packet builders

    /** Type 14: version, room bits, our flags (0x100000 = waiting), client id, audio settings, five strings. */
    private byte[] configure(Session s) {
        String hex = Long.toHexString(number);
        ByteBuffer b = Session.packet(14, 0, 20 + 2 * (64 + 96 + 96 + 64 + 64));
        b.putInt(Session.VERSION).putInt(bits).putInt(s.flags).putInt(s.id).putInt(21000);
        Session.putFixed(b, "melmeRix Web Conference", 64);
        Session.putFixed(b, server.base + "home/" + hex, 96);
        Session.putFixed(b, server.base + "help/" + hex, 96);
        Session.putFixed(b, server.base, 64);
        Session.putFixed(b, "melmeRix conference server\\nRoom " + hex, 64);
        return b.array();
    }

    /** Type 10: room bits and the video mode byte (0: no webcam video). */
    private byte[] roomBits() {
        return Session.packet(10, 0, 5).putInt(bits).put((byte) 0).array();
    }

    /** Lists go out in parts that fit the count byte (read signed) and the length (an entry is at most 8 + 196 bytes). */
    private static List<List<Session>> chunks(List<Session> list) {
        List<List<Session>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += 127) {
            parts.add(list.subList(i, Math.min(list.size(), i + 127)));
        }
        return parts;
    }

    /** Type 15: {id, flags, UTF-8 name padded to 4}; sub = count. */
    private static byte[] userList(List<Session> list) {
        int size = 0;
        for (Session u : list) {
            size += 8 + Session.utf8(u.name, 4).length;
        }
        ByteBuffer b = Session.packet(15, list.size(), size);
        for (Session u : list) {
            b.putInt(u.id).putInt(u.flags).put(Session.utf8(u.name, 4));
        }
        return b.array();
    }

    /** Type 4: {id, flags} pairs; sub = count. */
    private static byte[] flagList(List<Session> list) {
        ByteBuffer b = Session.packet(4, list.size(), 8 * list.size());
        for (Session u : list) {
            b.putInt(u.id).putInt(u.flags);
        }
        return b.array();
    }

    /** Type 19: {id, UTF-8 note padded to 4}; sub = count. The note tells the user's client version and address. */
    private static byte[] notes(List<Session> list) {
        List<byte[]> texts = new ArrayList<>();
        int size = 0;
        for (Session u : list) {
            texts.add(Session.utf8("melmeRix " + version(u) + ", " + u.socket.getInetAddress().getHostAddress(), 4));
            size += 4 + texts.get(texts.size() - 1).length;
        }
        ByteBuffer b = Session.packet(19, list.size(), size);
        for (int i = 0; i < list.size(); i++) {
            b.putInt(list.get(i).id).put(texts.get(i));
        }
        return b.array();
    }

    private static String version(Session s) {
        int v = s.version;
        return (v >>> 24) + "." + (v >> 16 & 255) + "." + (v >> 8 & 255) + "." + (v & 255);
    }

    private static byte[] left(Session s) {
        return Session.packet(4, 1, 8).putInt(s.id).putInt(LEFT).array();
    }

    /** Type 20 to moderators: id, IPv4 address, name, and the client version as the second column. */
    private static byte[] approvalRequest(Session s) {
        byte[] address = s.socket.getInetAddress().getAddress();
        if (address.length != 4) {
            address = new byte[4];
        }
        byte[] name = Session.utf8(s.name, 1);
        byte[] info = Session.utf8(version(s), 1);
        return Session.packet(20, 0, 8 + name.length + info.length).putInt(s.id).put(address).put(name).put(info).array();
    }

    /** A whiteboard OFF record, replayed to late joiners while annotations are hidden. */
    private byte[] annotationsOff() {
        ByteBuffer b = Session.packet(6, 0, 16);
        b.put((byte) 17);
        return b.array();
    }

    private byte[] poll(int sub, int owner, byte[] names) {
        return Session.packet(29, sub, 6 + names.length).putInt(owner).put((byte) pollId).put((byte) 0).put(names).array();
    }

    /** Type 16 from source 0: a system message; the client puts its own name for %NAME%. */
    private static byte[] systemText(String text) {
        ByteBuffer b = Session.packet(16, 0, 12 + 2 * (text.length() + 1));
        b.putInt(0).putShort((short) 0).putShort((short) (text.length() + 1)).putInt(0);
        Session.putFixed(b, text, text.length() + 1);
        return b.array();
    }

    /** A copy of a chat packet with new bits, source and request id. */
    private static byte[] relay(byte[] p, int sub, int source, int request) {
        byte[] q = p.clone();
        q[1] = (byte) sub;
        Session.wrap(q).putInt(4, source).putShort(8, (short) request);
        return q;
    }

    private static String text(byte[] p, int n) {
        ByteBuffer b = Session.wrap(p);
        b.position(16);
        return Session.fixedString(b, Math.min(n, (p.length - 16) / 2));
    }
}
