package melmerix;

import javax.swing.text.Element;
import javax.swing.text.ParagraphView;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.LabelView;

//-------------------------------------------------------------------------
//    WrappingViewFactory.java
//
//    A view factory that wraps the inline and paragraph views produced
//    by a base factory.
//
//-------------------------------------------------------------------------

//-------------------------------------------------------------------------
//    WrappingViewFactory constructor.
//
//        parentFactory The WrappedEditorKit instance whose factory creates the
//                      base views.
//-------------------------------------------------------------------------

final class WrappingViewFactory implements ViewFactory {

    private WrappedEditorKit baseFactory;

    WrappingViewFactory(WrappedEditorKit parentFactory) {
        // The base factory is reached through baseFactory.factory on every create call, so a
        // change there affects views created later.
        this.baseFactory = parentFactory;
    }

//-------------------------------------------------------------------------
//    create: Creates a view (view instance) for an element.
//
//        element The Element to create a view for.
//-------------------------------------------------------------------------

    public final View create(Element element) {

// Wrap inline and paragraph views; return any other view unchanged.
        View basicView = baseFactory.factory.create(element);
        // Subclasses of LabelView and ParagraphView are wrapped as well. The base view is then
        // discarded and a wrapped view is built on the same element; any other kind is returned
        // exactly as built.
        if (basicView instanceof LabelView) {
            return new WrappedInlineView(this, element);
        } else if (basicView instanceof ParagraphView) {
            return new WrappedParagraphView(this, element);
        }
        return basicView;
    }

} // WrappingViewFactory
