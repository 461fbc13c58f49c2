/*
 * Calls melmeRix.app.closeFrame on the frame given as the second constructor argument when run, so
 * closing can be deferred to a queue.
 */
package melmerix;

final class IconUpdateTask implements Runnable
{
    private MainFrame frame;
    
    IconUpdateTask(final MainFrame mainFrame, final MainFrame frame) {
        super();
        this.frame = frame;
    }
    
    public final void run() {
        melmeRix.app.closeFrame(this.frame);
    }
}
