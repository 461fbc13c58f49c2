package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu item of a cached presentation: opens its manifest (first page, page count, page formats)
 * as if it had just been uploaded.
 */
final class CachedPresentationListener implements ActionListener
{
  private MainFrame frame;
  private String manifest;

  CachedPresentationListener(MainFrame frame, String manifest)
  {
    this.frame = frame;
    this.manifest = manifest;
  }

  public final void actionPerformed(ActionEvent event)
  {
    this.frame.handleMessage(1, this.manifest);
  }
}
