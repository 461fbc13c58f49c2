/*
 * Places each component at a fixed x,y position taken from its CellConstraints, sizing it from the
 * constraints or, where a dimension is -1, from the component's own size. Constraints live in a
 * Hashtable keyed by component; addLayoutComponent fills it and removeLayoutComponent empties it,
 * and only components registered there are measured or placed. The preferred and minimum sizes are
 * the furthest right and bottom edges any registered component reaches. layoutContainer places
 * components with their preferred sizes and ignores the container's own size and insets.
 */
package melmerix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ConstrainedLayout
  implements LayoutManager2, Serializable
{
  private Hashtable constraints;

  public ConstrainedLayout()
  {
    this.constraints = new Hashtable();
  }

  /**
   * String constraints are rejected, so components must be added with a CellConstraints object,
   * which goes through the two-argument addLayoutComponent.
   */
  public final void addLayoutComponent(String paramString, Component paramComponent)
  {
    throw new IllegalArgumentException();
  }

  public final void removeLayoutComponent(Component paramComponent)
  {
    this.constraints.remove(paramComponent);
  }

  /**
   * Example: a component at x=10 with width -1 and preferred width 50 reaches 60, and one at x=80
   * with fixed width 20 reaches 100, so the width is 100. With no components the result is 0 by 0.
   */
  public final Dimension preferredLayoutSize(Container paramContainer)
  {
    int i = 0;
    int j = 0;
    Enumeration<Component> localEnumeration = this.constraints.keys();
    while (localEnumeration.hasMoreElements()) {
      Component localComponent = localEnumeration.nextElement();
      CellConstraints localCellConstraints = (CellConstraints)this.constraints.get(localComponent);
      Dimension localDimension = localComponent.getPreferredSize();
      int k = localCellConstraints.width == -1 ? localDimension.width : localCellConstraints.width;
      int m = localCellConstraints.height == -1 ? localDimension.height : localCellConstraints.height;
      if (localCellConstraints.x + k > i) {
        i = localCellConstraints.x + k;
      }
      if (localCellConstraints.y + m > j) {
        j = localCellConstraints.y + m;
      }
    }
    return new Dimension(i, j);
  }

  /**
   * Same bounding computation as preferredLayoutSize, except that -1 dimensions fall back to each
   * component's minimum size.
   */
  public final Dimension minimumLayoutSize(Container paramContainer)
  {
    int i = 0;
    int j = 0;
    Enumeration<Component> localEnumeration = this.constraints.keys();
    while (localEnumeration.hasMoreElements()) {
      Component localComponent = localEnumeration.nextElement();
      CellConstraints localCellConstraints = (CellConstraints)this.constraints.get(localComponent);
      Dimension localDimension = localComponent.getMinimumSize();
      int k = localCellConstraints.width == -1 ? localDimension.width : localCellConstraints.width;
      int m = localCellConstraints.height == -1 ? localDimension.height : localCellConstraints.height;
      if (localCellConstraints.x + k > i) {
        i = localCellConstraints.x + k;
      }
      if (localCellConstraints.y + m > j) {
        j = localCellConstraints.y + m;
      }
    }
    return new Dimension(i, j);
  }

  public final void layoutContainer(Container paramContainer)
  {
    Enumeration<Component> localEnumeration = this.constraints.keys();
    while (localEnumeration.hasMoreElements()) {
      Component localComponent = localEnumeration.nextElement();
      CellConstraints localCellConstraints = (CellConstraints)this.constraints.get(localComponent);
      Dimension localDimension = localComponent.getPreferredSize();
      int i = localCellConstraints.width == -1 ? localDimension.width : localCellConstraints.width;
      int j = localCellConstraints.height == -1 ? localDimension.height : localCellConstraints.height;
      localComponent.setBounds(localCellConstraints.x, localCellConstraints.y, i, j);
    }
  }

  /**
   * Adding the same component a second time replaces its earlier constraints.
   */
  public final void addLayoutComponent(Component paramComponent, Object paramObject)
  {
    if (!(paramObject instanceof CellConstraints)) {
      throw new IllegalArgumentException();
    }
    this.constraints.put(paramComponent, paramObject);
  }

  public final Dimension maximumLayoutSize(Container paramContainer)
  {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public final float getLayoutAlignmentX(Container paramContainer)
  {
    return 0.0F;
  }

  public final float getLayoutAlignmentY(Container paramContainer)
  {
    return 0.0F;
  }

  /**
   * Nothing is cached between calls, so there is nothing to clear.
   */
  public final void invalidateLayout(Container paramContainer)
  {
  }
}
