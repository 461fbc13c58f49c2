package melmerix;

/**
 *
 *  This class passes four values on to the frame.
 */
final class SendStrokeTask implements Runnable
{

    private AnnotationPanel handler;
    private byte thickness;
    private byte colorIndex;
    private short x;
    private short y;

    /**
     * The four primitive values are copied now, so later changes by the caller do not alter what
     * is sent when the task runs.
     */
    SendStrokeTask(AnnotationPanel handler, byte thickness, byte colorIndex, short x, short y)
    {
        this.handler = handler;
        this.thickness = thickness;
        this.colorIndex = colorIndex;
        this.x = x;
        this.y = y;
    }

    // Send the values through the frame
    public final void run()
    {
        handler.frame.sendPacket(thickness, colorIndex, x, y);
    }
}
