package melmerix;

final class SetFlagTask implements Runnable {

    private boolean value;
    private ScreencastStarter owner;

    SetFlagTask(ScreencastStarter owner, boolean value) {
        this.owner = owner;
        this.value = value;
    }

    public final void run() {
        // Passes the flag given at construction to finishCapture when run.
        owner.panel.finishCapture(value);
    }
}
