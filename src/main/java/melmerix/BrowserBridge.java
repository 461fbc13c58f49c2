package melmerix;

import java.awt.image.BufferedImage;

/**
 * Operations an embedded browser side offers: connection state, recording control, file saving,
 * playback and snapshots.
 */
public interface BrowserBridge {
	void setVoice( StatusListener server);

	boolean isConnected();
	
	boolean isBusy();

	void disconnect();
	
	void start();
	
	void stop();
	
	void pause();
	
	void saveFile(String fileName, byte[] mp3Data);
	
	void play(String fileName);

	BufferedImage getSnapshot();
}
