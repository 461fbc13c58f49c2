/*
 * Runnable that re-validates the given poll results panel when run.
 */
package melmerix;

final class ValidateTask implements Runnable
{
  private PollResultsPanel target;

  ValidateTask(PollResultsPanel target)
  {
    this.target = target;
  }

  @Override
  public final void run()
  {
    this.target.validate();
  }
}
