/*
 * Runnable that sets the given image as the icon of the frame held by the ImageLoaderThread,
 * reading that frame when run executes rather than at construction.
 */
package melmerix;

import java.awt.Image;

final class FrameIconTask implements Runnable {
	private ImageLoaderThread	loadingThread;
	private Image				loaded;

	FrameIconTask(ImageLoaderThread loadingThread, Image loaded) {
		this.loadingThread = loadingThread;
		this.loaded = loaded;
	}

	public final void run() {
		loadingThread.frame.setIconImage(loaded);
	}
}
