/*
 * Makes the given application create its window when run.
 */
package melmerix;

final class StartupTask
  implements Runnable
{
  private melmeRix app;

  StartupTask(melmeRix app)
  {
    this.app = app;
  }

  public final void run() {
    this.app.createWindow();
  }
}
