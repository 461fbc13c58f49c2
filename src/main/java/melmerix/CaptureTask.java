package melmerix;

/**
 * Calls capture() on the owner of the given CaptureTimerListener.
 */
final class CaptureTask implements Runnable
{
  private CaptureTimerListener owner;
  CaptureTask(CaptureTimerListener owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.owner.capture();
  }
}
