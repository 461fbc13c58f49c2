package melmerix;

/**
 * Like StartupTask, but reads the static melmeRix.app at run time instead of a stored instance.
 */
final class TaskRunner
  implements Runnable
{
  public final void run() { melmeRix.app.createWindow(); }
}
