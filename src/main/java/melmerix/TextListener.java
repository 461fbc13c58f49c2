/*
 * Callback that receives one string on each call to accept.
 */
package melmerix;

public abstract interface TextListener
{
  public abstract void accept(String paramString);
}
