package melmerix;

/**
 * Receives one boolean each time onToggle is called.
 */
interface FlagListener
{
  public abstract void onToggle(boolean z);
}
