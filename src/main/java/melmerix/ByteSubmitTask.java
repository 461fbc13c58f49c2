/*
 * Holds a frame and a byte array and passes that same array to handleData when run, so the call
 * can be queued and executed later.
 */
package melmerix;

final class ByteSubmitTask implements Runnable
{
    private byte[] data;
    private MainFrame target;
    
    ByteSubmitTask(final MainFrame target, final byte[] data) {
        super();
        this.target = target;
        this.data = data;
    }
    
    public final void run() {
        this.target.handleData(this.data);
    }
}
