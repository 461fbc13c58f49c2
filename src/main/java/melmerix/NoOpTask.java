package melmerix;

/**
 * Runnable whose run does nothing; the owner argument is not kept.
 */
final class NoOpTask implements Runnable {

    NoOpTask(WebViewStarter owner) {
    }

    public final void run() {
    }
}
