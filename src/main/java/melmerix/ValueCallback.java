/*
 * Declares one action applied to a MessagePanel at an integer index.
 */
package melmerix;

interface ValueCallback {
    void apply(MessagePanel panel, int index);
}
