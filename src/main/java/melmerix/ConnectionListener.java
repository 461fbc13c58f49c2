package melmerix;

/**
 * Callbacks from the connection thread, so they run on that thread.
 */
public interface ConnectionListener {

    public void onSocketConnected();

    public void onDisconnected();

    /**
     * One whole packet, header included.
     */
    public void onData(byte[] packet);
}
