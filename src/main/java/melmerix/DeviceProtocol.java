/*
 * Encodes outgoing messages into a shared little-endian send buffer and decodes incoming ones,
 * reporting both ways through a ProtocolListener. Every packet has a four-byte header: a type
 * byte, a sub byte whose meaning depends on the type, and a little-endian short giving the payload
 * length, so a whole packet is 4 plus that value. Each send method clears the shared buffer,
 * writes header and payload, then calls flush, which hands the bytes to listener.sendData only
 * when the written size matches the header. handleMessage applies the same size rule to a received
 * packet and dispatches on its type to listener callbacks, using helpers for lists and strings.
 */
package melmerix;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DeviceProtocol {
    public DeviceProtocol(ProtocolListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the length field back at byte offset 2 and compares 4 plus it with the buffer
     * position; sendStroke, for example, writes 8 bytes with length 4, so 8 equals 4+4 and the
     * packet goes out. On a mismatch the packet is only logged and dropped. Either way the buffer
     * is cleared, so the next send starts at offset 0.
     */
    private void flush() {
        int count = this.sendBuffer.position();
        // check corresponding packet length field
        int len2 = 4 + this.sendBuffer.getShort(2);
        if(count != len2) {// error
            System.out.println("proto-er"+"r-send: "+sendBuffer.get(0)+"/"+len2+"/"+count);
        } else { // send
            this.listener.sendData(this.sendBytes, 0, count);
        }
        // rewind buffer
        this.sendBuffer.clear();
    }

    /**
     * Writes at most n-1 characters as 16-bit little-endian units, then a zero terminator, so with
     * n of 1 or more it writes at most n shorts. For "hi" with n=3 it writes 'h', 'i', 0, which is
     * six bytes; callers' length fields must count the same amount.
     */
    private void putString(String s, int n) {
        int k = s.length();
        if(k >= n) k = n-1;
        for(int i=0; i<k; ++i)
            this.sendBuffer.putShort((short)s.charAt(i));
        this.sendBuffer.putShort((short)0);
    }

    /**
     * Reads a zero-terminated UTF-8 name byte by byte into nameBytes, then skips padding so the
     * bytes consumed, terminator included, are a multiple of n. With n=4, "abcd" uses 5 bytes and
     * 3 more are skipped to reach 8, while "abc" ends exactly on 4. Any exception is printed and
     * null is returned, with the position left wherever reading stopped.
     */
    private String readString(ByteBuffer dp, int n) {
        try {
            int k = 0;
            for(int ch; (ch=dp.get()) != 0; ++k)
                this.nameBytes[k] = (byte)ch;
            String s = new String(this.nameBytes, 0, k, "UTF-8");
            for(++k; (k%n) != 0; ++k) dp.get();
            return s;
        } catch(Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a field of exactly n UTF-16 units, keeping the characters before the first zero and
     * skipping the rest, so the position always advances 2n bytes. For n=4 holding 'a','b',0,x:
     * two characters are kept, the zero read at k=2 breaks the loop, and one more unit is skipped
     * at k=3.
     */
    private static String readFixedString(ByteBuffer b, int n) {
        StringBuffer s = new StringBuffer(n);
        int k;
        for(k=0; k<n; ++k) {
            char c = b.getChar();
            if(c == 0) break;
            s.append(c);
        }
        s.setLength(k);
        while(++k < n) b.getShort();
        return s.toString();
    }


    /**
     * Poll packets share type 0x1d and differ in the sub byte: 1 posts a poll, 2 a vote, 3
     * results, 4 a close. The payload starts with a zero int and two bytes, poll id and answer,
     * hence the 2+4 length.
     */
    final synchronized void sendVote(int answer, int pollId) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x1d);
        this.sendBuffer.put((byte)2);
        this.sendBuffer.putShort((short)(2+4));
        this.sendBuffer.putInt(0);
        this.sendBuffer.put((byte)pollId);
        this.sendBuffer.put((byte)answer);
        this.flush();
    }
    final synchronized void closePoll() {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x1d);
        this.sendBuffer.put((byte)4);
        this.sendBuffer.putShort((short)(2+4));
        this.sendBuffer.putInt(0);
        this.sendBuffer.put((byte)0);
        this.sendBuffer.put((byte)0);
        this.flush();
    }

    /**
     * Raw poll bytes follow the six fixed payload bytes, so the length is 6 plus len; a len that
     * runs past the send buffer makes put throw BufferOverflowException before flush runs.
     */
    final synchronized void sendPoll(byte[] b, int offs, int len) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x1d);
        this.sendBuffer.put((byte)1);
        this.sendBuffer.putShort((short)(2+4+len));
        this.sendBuffer.putInt(0);
        this.sendBuffer.put((byte)0);
        this.sendBuffer.put((byte)0);
        this.sendBuffer.put(b, offs, len);
        this.flush();
    }
    final synchronized void sendPollResults(byte[] b, int offs, int len) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x1d);
        this.sendBuffer.put((byte)3);
        this.sendBuffer.putShort((short)(2+4+len));
        this.sendBuffer.putInt(0);
        this.sendBuffer.put((byte)0);
        this.sendBuffer.put((byte)0);
        this.sendBuffer.put(b, offs, len);
        this.flush();
    }

    /**
     * A header-only packet; the reply arrives as type 11 and is reported through onPingReply.
     */
    final synchronized void ping() {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0xb);
        this.sendBuffer.put((byte)0);
        this.sendBuffer.putShort((short)0);
        this.flush();
    }

    /**
     * The payload is the id, the audio bytes, then the control int as a trailer, so the length is
     * 8 plus len. The type 7 branch of handleMessage reads the trailer back as a sequence number
     * when the audio part is not a multiple of 12 bytes.
     */
    final synchronized void sendAudio(int id, int control, byte[] b, int offs, int len) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x7);
        this.sendBuffer.put((byte)0);
        this.sendBuffer.putShort((short)(4+4+len));
        this.sendBuffer.putInt(id);
        this.sendBuffer.put(b, offs, len);
        this.sendBuffer.putInt(control);
        this.flush();
    }

    /**
     * The preset travels in the sub byte; id and time precede the video bytes, the same order the
     * type 23 branch unpacks into a QueueEntry.
     */
    final synchronized void sendVideo(int preset, int id, int time, byte[] b, int offs, int len) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x17);
        this.sendBuffer.put((byte)preset);
        this.sendBuffer.putShort((short)(4+4+len));
        this.sendBuffer.putInt(id);
        this.sendBuffer.putInt(time);
        this.sendBuffer.put(b, offs, len);
        this.flush();
    }

    final synchronized void sendStroke(byte tool, byte colorIndex, short x, short y) {
        // Packs tool into the low nibble and colorIndex into the high nibble of the sub byte: tool
        // 3 with color 5 becomes 0x53. Higher bits of either are dropped.
        tool = (byte)((tool&0xF) | ((colorIndex&0xF)<<4));
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x5);
        this.sendBuffer.put(tool);
        this.sendBuffer.putShort((short)4);
        this.sendBuffer.putShort(x);
        this.sendBuffer.putShort(y);
        this.flush();
    }

    final synchronized void sendDecision(int id, int decision) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x15);
        this.sendBuffer.put((byte)decision);
        this.sendBuffer.putShort((short)4);
        this.sendBuffer.putInt(id);
        this.flush();
    }

    final synchronized void terminateScreencast() {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x1c);
        this.sendBuffer.put((byte)0);
        this.sendBuffer.putShort((short)0);
        this.flush();
    }

    /**
     * result goes in the sub byte. The 12-byte payload is a zero int, the source, the request as a
     * short and a zero short, the layout the type 22 branch reads back with the first int as the
     * moderator.
     */
    final synchronized void sendRequestResult(int source, int request, int result) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x16);
        this.sendBuffer.put((byte)result);
        this.sendBuffer.putShort((short)(12));
        this.sendBuffer.putInt(0);
        this.sendBuffer.putInt(source);
        this.sendBuffer.putShort((short)request);
        this.sendBuffer.putShort((short)0);
        this.flush();
    }

    final synchronized void sendText(String text, Color c, int target, int request, boolean rightToLeft) {
        int n = 1 + text.length();  // chars including terminator
        int len = (4+4+2+2)+(n<<1);  // 12+2n
        
        int style = 0;
        // Red fills bits 0-7, green 8-15 and blue 16-23: components 0x12, 0x34, 0x56 give
        // 0x563412, which the type 16 branch unpacks in the same order.
        int color = (c.getRed()) + (c.getGreen()<<8) + (c.getBlue()<<16);
        // Style bits: 8 for right-to-left, 4 when a request id is given, and 1 only when a target
        // is set and no request is given.
        if(rightToLeft)  style = 8;
        if(request != 0) style |= 4;
        if(target != 0 && request == 0) style |= 1;
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x10);
        this.sendBuffer.put((byte)style);
        this.sendBuffer.putShort((short)len);
        this.sendBuffer.putInt(target);
        this.sendBuffer.putShort((short)request);
        this.sendBuffer.putShort((short)n);
        this.sendBuffer.putInt(color);
        // With n equal to the length plus 1, putString writes every character and the terminator,
        // exactly the 2n bytes counted in len.
        this.putString(text, n);
        this.flush();
    }

    /**
     * The URL is capped at 511 characters, so putString with its 512 limit writes n characters
     * plus the terminator, the 2n+2 bytes in total. Post bytes follow directly; a null post sends
     * a post length of 0.
     */
    final synchronized void sendPage(String url, byte[] post) {
        int len2 = post==null?0:post.length;
        int n = url.length();
        if(n >= 512) n = 512-1;
        int total = (4+4+2+2) + (n<<1) + 2 + len2;  // 12+2n+2+data
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x11);
        this.sendBuffer.put((byte)0);
        this.sendBuffer.putShort((short)total);
        this.sendBuffer.putInt(0);
        this.sendBuffer.putShort((short)len2);
        this.sendBuffer.putShort((short)n);
        this.sendBuffer.putInt(0);
        this.putString(url, 512);
        if(len2 > 0) {
            this.sendBuffer.put(post, 0, len2);
        }
        this.flush();
    }

    final synchronized void sendStatus(int key, int val) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x04);
        this.sendBuffer.put((byte)1);
        this.sendBuffer.putShort((short)8);
        this.sendBuffer.putInt(key);
        this.sendBuffer.putInt(val);
        this.flush();
    }
    
    /**
     * The command type goes in the sub byte. Each wrapper below maps its boolean to a pair of
     * codes, for example 5 to lock the room and 6 to unlock it, always with value 0.
     */
    final synchronized void sendCommand(int type, int val) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x08);
        this.sendBuffer.put((byte)(type));
        this.sendBuffer.putShort((short)4);
        this.sendBuffer.putInt(val);
        this.flush();
    }

    final void setRoomLocked(boolean b) {
        this.sendCommand(b?5:6, 0);
    }
    final void setModeratedText(boolean b) {
        this.sendCommand(b?15:16, 0);
    }
    final void setMuteAllAudio(boolean b) {
        this.sendCommand(b?1:2, 0);
    }
    final void setMuteAllText(boolean b) {
        this.sendCommand(b?3:4, 0);
    }

    /**
     * Writes a raw header with len as the length field, so flush's check holds whenever the data
     * fits. With len 0 the data array is never touched.
     */
    final synchronized void sendPacket(int type, int i, byte[] data, int offs, int len) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)type);
        this.sendBuffer.put((byte)i);
        this.sendBuffer.putShort((short)len);
        if(len > 0)
            this.sendBuffer.put(data, offs, len);
        this.flush();
    }

    /**
     * Expects one complete packet whose array length is exactly 4 plus its header length; anything
     * else is logged and ignored. Each case reads its fields from b in order after the header.
     * Types without a case, and unknown sub bytes for types 8 and 27, are ignored silently.
     */
    final void handleMessage(byte[] dp) {
        ByteBuffer b = ByteBuffer.wrap(dp).order(ByteOrder.LITTLE_ENDIAN);
        byte type = b.get();
        byte prot = b.get();
        short len = b.getShort();
        if(dp.length != 4 + len) {
            System.out.println("proto: "+type+"/"+prot+"/"+len+"/"+dp.length);
            return;
        }
        switch(type) {
            case 2:
                listener.onConnected();
                return;
  
            case 3:
                this.listener.onOwnVolume(prot);
                return;

            case 4:
                // prot is the number of id/flags pairs that follow.
                this.readFlagList(b, prot);
                return;

            case 5:
                // low and high nibble of the header byte
                byte lowNibble = (byte)(prot&0xf);
                byte highNibble = (byte)((prot & 0xf0) >> 4);
                short x = b.getShort();
                short y = b.getShort();
                this.listener.onStroke(lowNibble, highNibble, x, y);
                return;

            case 6:
                this.listener.onWhiteboardRecord(dp);
                return;

            case 7:
                int sender = b.getInt();
                // Subtracts the 4-byte header and the sender int. A packet with 48 audio bytes and
                // a trailer is 60 bytes long: 52 mod 12 is 4, so the last 4 bytes become the
                // sequence and 48 audio bytes remain.
                int audioLength = dp.length - 8;
                int sequence = 0;
                // a trailing int follows when the payload is not a multiple of 12
                if((audioLength%12) != 0) {
                    // The absolute getInt reads the trailer without moving the position.
                    sequence = b.getInt(dp.length-4);
                    audioLength -= 4;
                }
                this.listener.onAudioData(prot, sender, sequence, dp, 8, audioLength);
                return;
            
            case 8:
                switch(prot) {
                case 10:
                    this.listener.adjustMicVolume(true);
                    break;
                case 11:
                    this.listener.adjustMicVolume(false);
                    break;
                }
                return;
            
            case 9:
                this.listener.onRefused(prot);
                return;
            
            case 10:
                int roomBits = b.getInt();
                byte modes = 0;
                // The mode byte is optional; a packet carrying only the int reports modes as 0.
                if(b.hasRemaining()) {
                    modes = b.get();
                }
                this.listener.setRoomFlags(roomBits, modes);
                return;
            
            case 11:
                this.listener.onPingReply();
                return;
            
            case 12:
                int serverFlags = b.getInt();
                this.listener.setServerFlags(serverFlags);
                return;
                
            case 14:
                // Five ints are followed by fixed fields of 0x40, 0x60, 0x60, 0x40 and 0x40 UTF-16
                // units, so a valid packet's payload is 20 + 2*384 = 788 bytes.
                int version = b.getInt();
                int bits = b.getInt();
                int talkFlags = b.getInt();
                int clientId = b.getInt();
                int flags = b.getInt();
                String appTitle = readFixedString(b, 0x40);
                String homeUrl = readFixedString(b, 0x60);
                String helpUrl = readFixedString(b, 0x60);
                String serverHost = readFixedString(b, 0x40);
                String welcome = readFixedString(b, 0x40);
                this.listener.onConfigure(version, bits, talkFlags, clientId, flags, appTitle, homeUrl, helpUrl, serverHost, welcome);
                return;

                case 15:
                    this.readUserList(b, prot);
                    return;
                
                case 16:
                    // Sub byte bits: 1 private, 2 request, 4 reply, 8 right-to-left.
                    boolean isPrivate = 0 != (prot&1);
                    boolean isRequest = 0 != (prot&2);
                    boolean isReply = 0 != (prot&4);
                    boolean rightToLeft = 0 != (prot&8);
                    int source = b.getInt();
                    short request = b.getShort();
                    short textLength = b.getShort();
                    int rgb = b.getInt();
                    Color color = new Color(rgb&0xFF, (rgb>>8)&0xFF, (rgb>>16)&0xFF);
                    // textLength counts units including the terminator; the text stops at the
                    // first zero while the field still consumes 2*textLength bytes.
                    String text = readFixedString(b, textLength);
                    this.listener.onChatText(text, source, request, color, 
                        isPrivate,isRequest,isReply,rightToLeft);
                    return;
    
                case 17:
                    int pageSource = b.getInt();
                    short postLength = b.getShort();
                    short urlLength = b.getShort();
                    // The int after the two lengths is skipped; sendPage writes zero there.
                    b.getInt();
                    String url = readFixedString(b, urlLength);
                    byte[] post = null;
                    if(postLength > 0) {
                        // readFixedString consumed only urlLength units, so this skips the
                        // terminator that sendPage writes after the URL, before the post bytes.
                        b.getShort();
                        post = new byte[postLength];
                        b.get(post);
                    }
                    boolean asText = 0 != (prot&1);
                    // bit 0 set: show the address as text instead of loading it
                    if(asText) {
                        // The address appears as a private reply in black, with no request id.
                        this.listener.onChatText(url, pageSource, (short)0, Color.BLACK, true, false, true, false);
                    } else {
                        this.listener.loadPage(url, post);
                    }
                    return;

            case 19:
                this.readNotes(prot, b);
                return;
            
            case 20: // a user waiting for approval
                // After the id come four address bytes, then two zero-terminated UTF-8 strings
                // with no padding, since readString with n=1 skips nothing.
                int waitingId = b.getInt();
                int ip0 = unsignedByte(b.get());
                int ip1 = unsignedByte(b.get());
                int ip2 = unsignedByte(b.get());
                int ip3 = unsignedByte(b.get());
                String name = readString(b, 1);
                String info = readString(b, 1);
                info += " (" + ip0 + "." + ip1 + "." + ip2 + "." + ip3 + ")";
                this.listener.onApprovalRequest(waitingId, name, info);
                return;

            case 22: // a moderator's result on a held message
                int moderator = b.getInt();
                int author = b.getInt();
                // The trailing short is padding, matching the zero short that sendRequestResult
                // writes.
                short requestId = b.getShort();
                b.getShort();
                this.listener.onRequestResult(moderator, author, requestId, prot);
                return;
            
            case 23:
                int videoSender = b.getInt();
                int time = b.getInt();
                // Everything after the two ints is video; QueueEntry receives dp itself with the
                // offset and length of those bytes.
                int videoOffset = b.position();
                int videoLength = dp.length - videoOffset;
                QueueEntry entry = new QueueEntry(dp, videoOffset, videoLength, time,prot,videoSender);
                this.listener.onQueueEntry(entry);
                return;

            case 27:
                switch(prot) {
                case 2:
                    this.listener.endScreencast();
                    return;
                case 1:
                    short width = b.getShort();
                    short height = b.getShort();
                    this.listener.onResize(width, height);
                    return;
                case 8:
                case 4:
                    // Sub bytes 4 and 8 both carry a frame, the boolean is true only for 4, and
                    // the frame is the whole payload after the header.
                    this.listener.onScreencastFrame((prot&0xFF)==4, dp, 4, dp.length - 4);
                    break;
                }
                return;
            
            case 29: // poll
                int pollOwner = b.getInt();
                // Poll id and answer are read as unsigned values, 0 to 255.
                int pollId = b.get()&0xFF;
                int answer = b.get()&0xFF;
                int pollLength = b.remaining();
                NameList names = null;
                if(pollLength > 0) {
                    // b.array() is dp itself because b wraps it at offset 0, so the position
                    // indexes dp directly; with no bytes left, names stays null.
                    names = NameList.parse(b.array(), b.position(), b.remaining());
                }
                this.listener.onPollEvent(prot, pollOwner, pollId, answer, names);
        }

    }

    /**
     * Brackets the entries with beginUserList and endUserList; each entry is id, flags and a name
     * padded to a 4-byte multiple. n is the signed sub byte, so a count of 0x80 or more arrives
     * negative and no entries are read.
     */
    private void readUserList(ByteBuffer dp, int n) {
        listener.beginUserList();
        for(int i=0; i<n; ++i) {
            int id = dp.getInt();
            int flags = dp.getInt();
            String name = readString(dp, 4);
            this.listener.onUserEntry(id, flags, name);
        }
        listener.endUserList();
    }

    /**
     * Calls onSelectionChanged before applying the n id/flags pairs and refreshUserList once after
     * all of them.
     */
    private void readFlagList(ByteBuffer dp, int n) {
        this.listener.onSelectionChanged();
        for(int i=0; i<n; ++i) {
            int id = dp.getInt();
            int flags = dp.getInt();
            this.listener.setUserFlags(id, flags);
        }
        this.listener.refreshUserList();
    }

    /**
     * Reads prot notes, each an id and a 4-byte-padded UTF-8 string; unlike the other lists there
     * is no begin or end call.
     */
    private void readNotes(int prot, ByteBuffer dp) {
        for(int i=prot; i>0; --i) {
            int id = dp.getInt();
            String note = readString(dp, 4);
            this.listener.setUserNote(id, note);
        }
    }

    /**
     * Holds one packet at a time: 4 header bytes plus up to 0x7d00 payload bytes, below the 0x7fff
     * a positive short length can express. Every send method shares it, and they are synchronized
     * so that only one builds a packet at a time.
     */
    private byte[] sendBytes = new byte[0x7d00+4];
    /**
     * Little-endian order covers every multi-byte field written, including the length that flush
     * reads back.
     */
    private ByteBuffer sendBuffer = ByteBuffer.wrap(this.sendBytes).order(ByteOrder.LITTLE_ENDIAN);
    private ProtocolListener listener;
    /**
     * Scratch space for readString, used only while decoding; a name longer than 0x400 bytes ends
     * in an exception that readString catches.
     */
    private byte[] nameBytes = new byte[0x400];

    /**
     * Maps -128..-1 to 128..255 and leaves 0..127 unchanged: -64 becomes 192.
     */
    private static int unsignedByte(byte b) {
        if(b >= 0) return b;
        return b + 256;
    }
}
