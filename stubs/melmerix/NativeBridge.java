// Stands in for the loader of the product's native audio and screen library (see NativeLibrary),
// which cannot be had. There is nothing to load; it only tells melmeRix what the stand-in offers.
package melmerix;

final class NativeBridge
{
    private NativeBridge()
    {
    }

    /**
     * The stand-in shares the screen through java.awt.Robot on every platform, has no native
     * window snapshot, and keeps audio and recording enabled: its audio has no sound device, but
     * the talk and mic queue protocol runs.
     */
    static void loadNativeLibrary()
    {
        melmeRix.screencastSupported = true;
        melmeRix.altPlatform = true;
        melmeRix.nativeSnapshot = false;
        melmeRix.audioDisabled = false;
        melmeRix.recordingDisabled = false;
    }
}
