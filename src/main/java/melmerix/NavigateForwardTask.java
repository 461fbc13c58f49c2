/*
 * When run, moves the owner's web history one entry forward through go(1).
 */
package melmerix;

final class NavigateForwardTask implements Runnable {

    private WebViewStarter owner;

    NavigateForwardTask(WebViewStarter owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.owner.history.go(1);
    }
}
