/*
 * Carries a boolean and, when run, passes it to finishCapture on the panel of its owning thread.
 */
package melmerix;

final class SnapshotDoneTask implements Runnable {

    private boolean value;
    private SnapshotThread owner;

    SnapshotDoneTask(SnapshotThread owner, boolean value) {
        this.owner = owner;
        this.value = value;
    }

    public final void run() {
        owner.panel.finishCapture(value);
    }
}
