package melmerix;

import java.awt.Color;

/**
 * Every method is abstract with no default body, so an implementing class has to define all of
 * them, even the ones it ignores.
 */
public abstract interface ProtocolListener {

    public abstract void showMessage(int i, int j, String s);

    public abstract void adjustMicVolume(boolean flag);

    public abstract void onConfigure(int mode, int width, int height, int depth, int flags, String name, String title, String host, String room, String options);

    /**
     * The pixel bytes are taken from data starting at offset for length bytes; the rest of the
     * array is not part of the call.
     */
    public abstract void drawImageData(int x, int y, int width, byte data[], int offset, int length);

    public abstract void setPosition(int start_mm, int start_sss);

    public abstract void endScreencast();

    public abstract void drawRect(int x, int y, int width, int height);
    public abstract void onEvent(int code, String name, String value);
    
    public abstract void onConnected();

    public abstract void setRange(int i, int j);

    public abstract void onQueueEntry(QueueEntry mediaframe);

    public abstract void setServerFlags(int i);

    public abstract void onTimeout();

    /**
     * The two flag bytes and the two shorts are passed through as they are, signed; callers
     * wanting unsigned values must mask them.
     */
    public abstract void onPacket(byte kind, byte flags, short first, short second);

    public abstract void onResize(int width, int height);

    public abstract void onPollEvent(int rect, int mask, int width, int height, NameList image);

    public abstract void onNext();
    
    public abstract void drawText(String s, int left, int top, Color color, boolean bold, boolean italic, boolean underline, boolean strike);

    public abstract void setGain(int i);

    public abstract void flushOutput();

    public abstract void onNamedEvent(int rect, String code);
    
    public abstract void onAudio(boolean play, byte data[], int offset, int length);
    public abstract void onBlock(byte data[]);
    public abstract void onEnd(int rect);
    public abstract void onSelectionChanged();
    
    public abstract void refreshUserList();
    
    public abstract void saveFile(String name, byte data[]);
    public abstract void receiveData(byte []buffer, int compressType, int audioType);
}
