/*
 * Declares a single yes-or-no test on an integer index.
 */
package melmerix;

interface ProgressListener {

    boolean accepts(int index);
}
