package melmerix;

import java.util.Iterator;
import java.util.SortedSet;

import javax.swing.AbstractListModel;

/**
 * Implements a <code>ListModel</code> backed by a <code>SortedSet</code>.
 * This model provides access to elements in the set by index and reports
 * changes in the elements.  This class does not make a copy of the set.
 * 
 */

public final class SortedListModel extends AbstractListModel
        {

        /**
         * Keeps the given set, not a copy. Changes to it must be followed by refreshAll so views
         * update.
         */
        SortedListModel (final SortedSet list)
            {
            super();
            this.items = list;
            }

        /**
         * Reports a change of the element at index.
         */

        final void refreshElement (final int index)
            {
            fireContentsChanged (this, index, index);
            }

        /**
         * Causes the JList to redraw its components.
         */

        public final void refresh()
            {
            // With an empty set the reported range is 0 to -1.
            fireContentsChanged (this, 0, getSize() - 1);
            }

        /**
         * This method returns the element in the list located at 
         * the specified index.
         */

        @Override
        public final Object getElementAt (final int index)
            {
            // Walks the iterator from the start each call, so cost grows with index. Indexes at or
            // beyond the size give null. A negative index gives the first element.
            if (index < this.items.size())
                {
                final Iterator<?> iterator = this.items.iterator();
                for (int i = 0; i < index; ++i)
                    {
                    iterator.next();
                    }
                return iterator.next();
                }
            return null;
            }

        /**
         * @return Returns the number of items in the list.
         */

        @Override
        public final int getSize()
            {
            return this.items.size();
            }

        private SortedSet items;
        
        }
