package melmerix;

/**
 * Position and size of one component in a ConstrainedLayout. A width or height of -1 means the
 * component's own size.
 */
public final class CellConstraints
{
  public int x;
  public int y;
  public int width;
  public int height;

  public CellConstraints(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
