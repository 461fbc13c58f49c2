/*
 * When run, reloads the current page of the owner's web engine.
 */
package melmerix;

final class ReloadTask implements Runnable {

    private WebViewStarter owner;

    ReloadTask(WebViewStarter owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.owner.webEngine.reload();
    }
}
