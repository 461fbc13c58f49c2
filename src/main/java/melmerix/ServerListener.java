package melmerix;

/**
 * Receives what the server returns over HTTP: the reply to an upload, or null if it failed.
 */
public interface ServerListener {

    public void handleMessage(int id, String text);
}
