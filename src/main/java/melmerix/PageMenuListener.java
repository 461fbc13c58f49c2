/*
 * Turns a click on a page menu item into a page jump: the item's visible label is parsed as an
 * integer and handed to the panel's showPage.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

final class PageMenuListener
    implements ActionListener
{

    private AnnotationPanel handler;

    PageMenuListener(AnnotationPanel handler)
    {
        this.handler = handler;
    }

    public final void actionPerformed(ActionEvent event)
    {
        JMenuItem menuItem = (JMenuItem) event.getSource();


        String pageNumber = menuItem.getText();

        // A label that is not a plain decimal integer makes parseInt throw NumberFormatException.
        handler.showPage(Integer.parseInt(pageNumber));
    }
}
