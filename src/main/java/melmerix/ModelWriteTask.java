/*
 * Defers a call to the frame's onReconnectTick until whatever schedules this runnable executes it.
 */
package melmerix;

final class ModelWriteTask implements Runnable
{
    private MainFrame frame;
    
    ModelWriteTask(final MainFrame frame) {
        super();
        this.frame = frame;
    }
    
    public final void run() {
        this.frame.onReconnectTick();
    }
}
