package melmerix;

/**
 * Calls open() on the owner of the given OpenListener.
 */
final class RunTask implements Runnable
{
  private OpenListener owner;
  RunTask(OpenListener paramOpenListener)
  {
    this.owner = paramOpenListener;
  }
  
  @Override
  public final void run()
  {
    this.owner.owner.open();
  }
}
