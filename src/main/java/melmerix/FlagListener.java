package melmerix;

/**
 * Receives one boolean each time onLoaded is called.
 */
interface FlagListener
{
  public abstract void onLoaded(boolean loaded);
}
