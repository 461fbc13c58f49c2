/*
 * A callback that takes NameList items through onItem, plus a no-argument onDone.
 */
package melmerix;

public interface SelectionListener {

    void onItem(NameList item);

    void onDone();
}
