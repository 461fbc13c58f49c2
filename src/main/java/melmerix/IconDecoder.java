package melmerix;

/**
 * Receives the cached presentation list fetched by UrlFetcher and hands it to the frame.
 */
final class IconDecoder implements TextListener
{
  private MainFrame frame;

  IconDecoder(MainFrame frame)
  {
    this.frame = frame;
  }

  public final void accept(String text)
  {
    this.frame.showCachedPresentations(text);
  }
}
