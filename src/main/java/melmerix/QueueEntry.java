package melmerix;

/**
 * One received speaker video frame (packet type 23), queued in the WaitDialog until it is due.
 */
final class QueueEntry
{
    byte[] data;
    int offset;
    int length;
    /** The sender's time stamp in ms; the entry is due once the playback clock reaches it. */
    int delay;
    /** Resolution preset of the frame, 1 to 5. */
    int preset;
    /** Sender id. */
    int participant;
    /** The stream the frame belongs to, which is its sender's. */
    int session;
    /** Set for the first frame after a change of speaker. */
    boolean reset = false;

    QueueEntry(byte[] data, int offset, int length, int delay, int preset, int participant)
    {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.delay = delay;
        this.preset = preset;
        this.participant = participant;
        this.session = participant;
    }
}
