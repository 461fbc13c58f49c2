package melmerix;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.ParagraphView;

/**
 * A paragraph with no minimum width. Otherwise its longest word sets the pane's minimum width, the
 * pane stops following the viewport and the end of the line is cut off.
 */
final class WrappedParagraphView extends ParagraphView {

    WrappedParagraphView(WrappingViewFactory factory, Element element) {
        super(element);
    }

    @Override
    protected final SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
        SizeRequirements requirements = super.calculateMinorAxisRequirements(axis, r);
        requirements.minimum = 0;
        return requirements;
    }
}
