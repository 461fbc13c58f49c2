package melmerix;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DeviceProtocol {
    public DeviceProtocol(ProtocolListener listener) {
        this.listener = listener;
    }

    private void flush() {
        int count = this.sendBuffer.position();
        // check corresponding packet length field
        int len2 = 4 + this.sendBuffer.getShort(2);
        if(count != len2) {// error
            System.out.println("proto-er"+"r-send: "+sendBuffer.get(0)+"/"+len2+"/"+count);
        } else { // send
            this.listener.receiveData(this.sendBytes, 0, count);
        }
        // rewind buffer
        this.sendBuffer.clear();
    }

    private void putString(String s, int n) {
        int k = s.length();
        if(k >= n) k = n-1;
        for(int i=0; i<k; ++i)
            this.sendBuffer.putShort((short)s.charAt(i));
        this.sendBuffer.putShort((short)0);
    }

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


    final synchronized void requestPollStatus(int id, int role) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x1d);
        this.sendBuffer.put((byte)2);
        this.sendBuffer.putShort((short)(2+4));
        this.sendBuffer.putInt(0);
        this.sendBuffer.put((byte)role);
        this.sendBuffer.put((byte)id);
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
    final synchronized void sendPollAnswer(byte[] b, int offs, int len) {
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

    final synchronized void ping() {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0xb);
        this.sendBuffer.put((byte)0);
        this.sendBuffer.putShort((short)0);
        this.flush();
    }

    final synchronized void sendAudio(int x, int y, byte[] b, int offs, int len) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x7);
        this.sendBuffer.put((byte)0);
        this.sendBuffer.putShort((short)(4+4+len));
        this.sendBuffer.putInt(x);
        this.sendBuffer.put(b, offs, len);
        this.sendBuffer.putInt(y);
        this.flush();
    }

    final synchronized void drawImageData(int type, int x, int y, byte[] b, int offs, int len) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x17);
        this.sendBuffer.put((byte)type);
        this.sendBuffer.putShort((short)(4+4+len));
        this.sendBuffer.putInt(x);
        this.sendBuffer.putInt(y);
        this.sendBuffer.put(b, offs, len);
        this.flush();
    }

    final synchronized void sendStroke(byte b1, byte b2, short x1, short y1) {
        b1 = (byte)((b1&0xF) | ((b2&0xF)<<4));
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x5);
        this.sendBuffer.put((byte)b1);
        this.sendBuffer.putShort((short)4);
        this.sendBuffer.putShort(x1);
        this.sendBuffer.putShort(y1);
        this.flush();
    }

    final synchronized void sendValue(int k1, int k2) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x15);
        this.sendBuffer.put((byte)k2);
        this.sendBuffer.putShort((short)4);
        this.sendBuffer.putInt(k1);
        this.flush();
    }

    final synchronized void terminateScreencast() {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x1c);
        this.sendBuffer.put((byte)0);
        this.sendBuffer.putShort((short)0);
        this.flush();
    }

    final synchronized void sendTypingState(int type, int size, int style) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x16);
        this.sendBuffer.put((byte)style);
        this.sendBuffer.putShort((short)(12));
        this.sendBuffer.putInt(0);
        this.sendBuffer.putInt(type);
        this.sendBuffer.putShort((short)size);
        this.sendBuffer.putShort((short)0);
        this.flush();
    }

    final synchronized void sendText(String s, Color c, int x, int y, boolean b) {
        int n = 1 + s.length();  // chars including terminator
        int len = (4+4+2+2)+(n<<1);  // 12+2n
        
        int style = 0;
        int color = (c.getRed()) + (c.getGreen()<<8) + (c.getBlue()<<16);
        if(b)  style = 8;
        if(y != 0) style |= 4;
        if(x != 0 && y == 0) style |= 1;
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x10);
        this.sendBuffer.put((byte)style);
        this.sendBuffer.putShort((short)len);
        this.sendBuffer.putInt(x);
        this.sendBuffer.putShort((short)y);
        this.sendBuffer.putShort((short)n);
        this.sendBuffer.putInt(color);
        this.putString(s, n);
        this.flush();
    }

    final synchronized void sendNamed(String nm, byte[] data) {
        int len2 = data==null?0:data.length;
        int n = nm.length();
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
        this.putString(nm, 512);
        if(len2 > 0) {
            this.sendBuffer.put(data, 0, len2);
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
    
    final synchronized void sendCommand(int type, int val) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)0x08);
        this.sendBuffer.put((byte)(type));
        this.sendBuffer.putShort((short)4);
        this.sendBuffer.putInt(val);
        this.flush();
    }

    // ================ option helpers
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

    // =================== response
    final synchronized void sendPacket(int type, int i, byte[] data, int offs, int len) {
        this.sendBuffer.clear();
        this.sendBuffer.put((byte)type);
        this.sendBuffer.put((byte)i);
        this.sendBuffer.putShort((short)len);
        if(len > 0)
            this.sendBuffer.put(data, offs, len);
        this.flush();
    }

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
                this.listener.onEnd(prot);
                return;

            case 4:
                this.readPairList(b, prot);
                return;

            case 5:
                // low and high nibble of the header byte
                byte lowNibble = (byte)(prot&0xf);
                byte highNibble = (byte)((prot & 0xf0) >> 4);
                short x2 = b.getShort();
                short y2 = b.getShort();
                this.listener.onPacket(lowNibble, (byte)highNibble, x2, y2);
                return;

            case 6:
                this.listener.onBlock(dp);
                return;

            case 7:
                int start = b.getInt();
                int len8 = dp.length - 8;
                int imageId8 = 0;
                // a trailing int follows when the payload is not a multiple of 12
                if((len8%12) != 0) {
                    imageId8 = b.getInt(dp.length-4);
                    len8 -= 4;
                }
                this.listener.drawImageData(prot, start, imageId8, dp, 8, len8);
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
                this.listener.setGain(prot);
                return;
            
            case 10:
                int rng10top = b.getInt();
                byte rngactv10 = 0;
                if(b.hasRemaining()) {
                    rngactv10 = b.get();
                }
                this.listener.setRange(rng10top, rngactv10);
                return;
            
            case 11:
                this.listener.onTimeout();
                return;
            
            case 12:
                int x12 = b.getInt();
                this.listener.setServerFlags(x12);
                return;
                
            case 14:
                int w14 = b.getInt();
                int nll = b.getInt();
                int total14 = b.getInt();
                int zw0 = b.getInt();
                int zhc = b.getInt();
                String n0 = readFixedString(b, 0x40);
                String n1 = readFixedString(b, 0x60);
                String n2 = readFixedString(b, 0x60);
                String n3 = readFixedString(b, 0x40);
                String n4 = readFixedString(b, 0x40);
                this.listener.onConfigure(w14, nll, total14, zw0, zhc, n0, n1, n2, n3, n4);
                return;

                case 15:
                    this.readTripleList(b, prot);
                    return;
                
                case 16: // PrintText
                    boolean small16 = 0 != (prot&1);
                    boolean bold16 = 0 != (prot&2);
                    boolean vertical16 = 0 != (prot&4);
                    boolean visible16 = 0 != (prot&8);
                    int x16 = b.getInt();
                    short y16 = b.getShort();
                    short len16 = b.getShort();
                    int color16 = b.getInt();
                    Color c16 = new Color(color16&0xFF, (color16>>8)&0xFF, (color16>>16)&0xFF);
                    String s16 = readFixedString(b, len16);
                    this.listener.drawText(s16, x16, y16, c16, 
                        small16,bold16,vertical16,visible16);
                    return;
    
                case 17:
                    int x17 = b.getInt();
                    short len17 = b.getShort();
                    short len17n = b.getShort();
                    b.getInt();
                    String filename17 = readFixedString(b, (int)len17n);
                    byte[] imgdata = null;
                    if(len17 > 0) {
                        b.getShort();
                        imgdata = new byte[len17];
                        b.get(imgdata);
                    }
                    boolean small17 = 0 != (prot&1);
                    // bit 0 set: show the name as text instead of saving it
                    if(small17) {
                        this.listener.drawText(filename17, x17, (short)0, Color.BLACK, true, false, true, false);
                    } else {
                        this.listener.saveFile(filename17, imgdata);
                    }
                    return;

            case 19:
                this.readNameList(prot, b);
                return;
            
            case 20: // version string
                int zxid = b.getInt();
                int zm0 = unsignedByte(b.get());
                int zm1 = unsignedByte(b.get());
                int zm2 = unsignedByte(b.get());
                int zm3 = unsignedByte(b.get());
                String verdate = readString(b, 1);
                String vermonth = readString(b, 1);
                vermonth += " (" + zm0 + "." + zm1 + "." + zm2 + "." + zm3 + ")";
                this.listener.onEvent(zxid, verdate, vermonth);
                return;

            case 22: // PrintRectangle
                int color22 = b.getInt();
                int x22 = b.getInt();
                short y22 = b.getShort();
                b.getShort();
                this.listener.drawRect(color22, x22, y22, prot);
                return;
            
            case 23:
                int imgid = b.getInt();
                int offset23 = b.getInt();
                int p23 = b.position();
                int len23 = dp.length - p23;
                QueueEntry entry = new QueueEntry(dp, p23, len23, offset23,prot,imgid);
                this.listener.onQueueEntry(entry);
                return;

            case 27:
                switch(prot) {
                case 2:
                    this.listener.endScreencast();
                    return;
                case 1:
                    short w_f = b.getShort();
                    short h_f = b.getShort();
                    this.listener.onResize(w_f, h_f);
                    return;
                case 8:
                case 4:
                    this.listener.onAudio((((int)prot)&0xFF)==4, dp, 4, dp.length - 4);
                    break;
                }
                return;
            
            case 29: // DrawShape
                int gid29 = b.getInt();
                int x15 = (int)b.get()&0xFF;
                int y15 = (int)b.get()&0xFF;
                int len29 = b.remaining();
                NameList menupoint = null;
                if(len29 > 0) {
                    menupoint = NameList.parse(b.array(), b.position(), b.remaining());
                }
                this.listener.onPollEvent(prot, gid29, x15, y15, menupoint);
        }

    }

    private void readTripleList(ByteBuffer dp, int n) {
        listener.flushOutput();
        for(int i=0; i<n; ++i) {
            int x15 = dp.getInt();
            int y15 = dp.getInt();
            String label = readString(dp, 4);
            this.listener.showMessage(x15, y15, label);
        }
        listener.onNext();
    }

    private void readPairList(ByteBuffer dp, int n) {
        this.listener.onSelectionChanged();
        for(int i=0; i<n; ++i) {
            int i1_why = dp.getInt();
            int i2_why = dp.getInt();
            this.listener.setPosition(i1_why, i2_why);
        }
        this.listener.refreshUserList();
    }

    private void readNameList(int prot, ByteBuffer dp) {
        for(int i=prot; i>0; --i) {
            int nameId = dp.getInt();
            String name = readString(dp, 4);
            this.listener.onNamedEvent(nameId, name);
        }
    }

    private byte[] sendBytes = new byte[0x7d00+4];
    private ByteBuffer sendBuffer = ByteBuffer.wrap(this.sendBytes).order(ByteOrder.LITTLE_ENDIAN);
    private ProtocolListener listener;
    private byte[] nameBytes = new byte[0x400];

    private static int unsignedByte(byte b) {
        if(b >= 0) return b;
        return b + 256;
    }
}
