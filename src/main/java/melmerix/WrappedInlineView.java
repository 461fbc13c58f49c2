package melmerix;

import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.View;

/**
 * A text run with no minimum width, so a word longer than the line can be broken.
 */
final class WrappedInlineView extends LabelView {

    WrappedInlineView(WrappingViewFactory factory, Element element) {
        super(element);
    }

    @Override
    public final float getMinimumSpan(int axis) {
        if (View.X_AXIS == axis) {
            return 0;
        }
        return super.getMinimumSpan(axis);
    }
}
