package melmerix;

interface IndexFilter {

    /**
     * Returns true when the given index is accepted.
     */
    boolean accepts(int index);
}
