package melmerix;

// Flushes the frame's output when run
final class PlayerUpdateTask implements Runnable
{

    // Class Data
    private ImageLoader player;

    /**
     * Keeps the loader so the flush can run later on whichever thread runs this task.
     */
    PlayerUpdateTask(ImageLoader player)
    {
        this.player = player;
    }

    // Flush the output
    public final void run()
    {
        player.frame.flushOutput();
    }
}
