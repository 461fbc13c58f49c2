package melmerix;

import java.awt.Rectangle;

/**
 * Holds the bounds and colour index of one laser pointer mark on the whiteboard.
 * 
 */

public final class PointerStamp
    {

    /**
     * The panel is ignored. bounds starts empty at 0,0 with size 0.
     */
    protected PointerStamp (@SuppressWarnings (value={"unused"}) final AnnotationPanel panel)
	{
	this.bounds = new Rectangle();
	}

    Rectangle bounds;
    byte colorIndex;
    
    }
