package melmerix;

import java.awt.Rectangle;

/**
 * Holds bounds and flags for a layout entry.
 * 
 */

public final class LayoutInfo
    {

    /**
     * fontScale is ignored. bounds starts empty at 0,0 with size 0.
     */
    protected LayoutInfo (@SuppressWarnings (value={"unused"}) final AnnotationPanel fontScale)
	{
	this.bounds = new Rectangle();
	}

    Rectangle bounds;
    byte flags;
    
    }
