/*
 * Holds an index, a title and a URL; the constructor stores nothing.
 */
package melmerix;

final class Item {

    int index;
    String title;
    String url;

    Item(EntryTableModel tableModel) {
    }
}
