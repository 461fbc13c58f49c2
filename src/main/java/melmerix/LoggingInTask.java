/*
 * Defers a call to the frame's onLoggingIn until this runnable is executed.
 */
package melmerix;

final class LoggingInTask implements Runnable
{
    private MainFrame frame;
    
    LoggingInTask(final MainFrame frame) {
        super();
        this.frame = frame;
    }
    
    public final void run() {
        this.frame.onLoggingIn();
    }
}
