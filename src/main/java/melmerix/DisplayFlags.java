package melmerix;

public final class DisplayFlags {

    boolean muteAllAudio;
    boolean muteAllText;
    boolean locked;
    boolean moderatedText;
    boolean textLogAvailable;
    boolean whiteboardTab;
    boolean emoticons;
    boolean screencastAllowed;
    boolean userListVisible;

    /**
     * Utility for checking bitmask flags.
     *
     * @param mask bitmask to test
     * @param value index of the bit to check
     * @return {@code true} when the bit is set
     */
    static boolean isBitSet(int mask, int value) {
        // E.g. isBitSet(6, 1) is true since 6 is 0b110; the shift uses only the low 5 bits of
        // value, so 32 tests bit 0.
        if ((mask & 0x1 << value) != 0x0) {
            return true;
        }
        return false;
    }
}
