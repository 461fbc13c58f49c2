package melmerix;

import javax.swing.text.StyledEditorKit;
import javax.swing.text.ViewFactory;

/**
 * Styled editor kit whose views wrap words longer than a line (see WrappingViewFactory).
 */
final class WrappedEditorKit extends StyledEditorKit {

    /**
     * The factory of the kit this one replaces; it builds the views that get wrapped.
     */
    ViewFactory factory;
    private ViewFactory wrappingFactory = new WrappingViewFactory(this);

    WrappedEditorKit(ConversationPanel panel, ViewFactory factory) {
        this.factory = factory;
    }

    @Override
    public final ViewFactory getViewFactory() {
        return wrappingFactory;
    }
}
