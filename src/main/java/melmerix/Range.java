package melmerix;

/**
 * First and last frame index of one emoticon tab. -1 means not yet seen.
 */
final class Range {

    private int startindex = -1;
    private int endindex = -1;

    final int getStartindex() {
        return startindex;
    }

    final void setStartindex(int startindex) {
        this.startindex = startindex;
    }

    final int getEndindex() {
        return endindex;
    }

    final void setEndindex(int endindex) {
        this.endindex = endindex;
    }
}
