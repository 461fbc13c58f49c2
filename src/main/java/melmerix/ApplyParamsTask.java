package melmerix;

/**
 *
 *  This class passes four values on to the frame.
 */
final class ApplyParamsTask implements Runnable
{

    // Class Data
    private AnnotationPanel handler;
    private byte param1;
    private byte param2;
    private short param3;
    private short param4;

    /**
     * The four primitive values are copied now, so later changes by the caller do not alter what
     * is sent when the task runs.
     */
    ApplyParamsTask(AnnotationPanel handler, byte param1, byte param2, short param3, short param4)
    {
        this.handler = handler;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
    }

    // Send the values through the frame
    public final void run()
    {
        handler.frame.sendPacket(param1, param2, param3, param4);
    }
}
