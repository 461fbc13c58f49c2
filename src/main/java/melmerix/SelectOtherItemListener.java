/*
 * Relays a click on a redo menu item to the panel's redo, passing the index stored on the item
 * under the "wop" client property.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

// Class to handle redos
final class SelectOtherItemListener implements ActionListener
{

    private AnnotationPanel handler;

    // Constructor
    SelectOtherItemListener(AnnotationPanel handler)
    {
        this.handler = handler;
    }

    // Process redo menu
    public final void actionPerformed(ActionEvent event)
    {
        JMenuItem menuItem = (JMenuItem) event.getSource();

        // The item must carry an Integer under "wop"; without one, unboxing throws
        // NullPointerException.
        int index = ((Integer) menuItem.getClientProperty("wop")).intValue();

        handler.redo(index);
    }
}
