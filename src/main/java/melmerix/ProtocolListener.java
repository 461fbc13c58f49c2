/*
 * Callback contract through which decoded protocol events reach the application. The events cover
 * session setup and refusal, user-list changes, chat, audio, whiteboard strokes and records,
 * screencast frames, polls, queue entries, and user, room and server flags. Two methods take data
 * the other way: loadPage receives a URL with a byte body, and sendData receives a byte range,
 * neither of which reports an event. Every method is abstract, so an implementation must supply
 * all of them.
 */
package melmerix;

import java.awt.Color;

public abstract interface ProtocolListener {

    public abstract void onUserEntry(int id, int flags, String name);

    public abstract void adjustMicVolume(boolean flag);

    /**
     * Session settings arrive in one call, first as numeric version, room, talk, client id and
     * flag values, then as strings for the title, URLs, server host and welcome text.
     */
    public abstract void onConfigure(int version, int roomBits, int talkFlags, int clientId, int flags, String appTitle, String homeUrl, String helpUrl, String serverHost, String welcomeMessage);

    /**
     * The audio bytes are taken from data starting at offset for length bytes; the rest of the
     * array is not part of the call.
     */
    public abstract void onAudioData(int volume, int id, int sequence, byte data[], int offset, int length);

    public abstract void setUserFlags(int id, int flags);

    public abstract void endScreencast();

    public abstract void onRequestResult(int from, int to, int request, int result);
    public abstract void onApprovalRequest(int id, String name, String info);
    
    public abstract void onConnected();

    public abstract void setRoomFlags(int bits, int modes);

    public abstract void onQueueEntry(QueueEntry entry);

    public abstract void setServerFlags(int flags);

    public abstract void onPingReply();

    public abstract void onStroke(byte tool, byte colorIndex, short x, short y);

    public abstract void onResize(int width, int height);

    public abstract void onPollEvent(int type, int userId, int pollId, int answer, NameList names);

    public abstract void endUserList();
    
    public abstract void onChatText(String text, int source, int request, Color color, boolean isPrivate, boolean isRequest, boolean isReply, boolean rightToLeft);

    public abstract void onRefused(int reason);

    public abstract void beginUserList();

    public abstract void setUserNote(int id, String note);
    
    public abstract void onScreencastFrame(boolean keyFrame, byte data[], int offset, int length);
    public abstract void onWhiteboardRecord(byte data[]);
    public abstract void onOwnVolume(int level);
    public abstract void onSelectionChanged();
    
    public abstract void refreshUserList();
    
    public abstract void loadPage(String url, byte post[]);
    public abstract void sendData(byte []buffer, int offset, int length);
}
