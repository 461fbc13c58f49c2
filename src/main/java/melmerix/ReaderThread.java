package melmerix;

import javax.swing.SwingUtilities;

/**
 * The <i>reader thread</i> polls audio data from the native layer and passes
 * it to the client.
 */

final class ReaderThread 		extends Thread
	{
	private MainFrame	frame;

	ReaderThread(MainFrame frame)
	{
	super();
	this.frame = frame;
	}

	public void run()
		{
		long 	result;
		int 	bitmask, control;

		try
			{
			while ((result = NativeLibrary.ga(frame.audioBuffer)) != -1)
				{
				control = (int)(result >> 32);
				bitmask = (int)((result >> 16) & 0xFFFFL);
				frame.inputLevel = bitmask;
				bitmask = (int)(result & 0xFFFFL);
				if (bitmask > 0)
					{
					// A failed send or recording write loses this block only; reading goes on.
					try
						{
						if (control == 0)
							frame.updateVideoCapture();
						frame.client.sendAudio(frame.clientId, control, frame.audioBuffer, 0, bitmask);
						if (frame.recording && !frame.recordingPaused)
							frame.recorder.addAudio();
						}
					catch (Throwable ee)
						{
						ee.printStackTrace();
						}
					}
				SwingUtilities.invokeLater(frame.inputLevelTask);
				}
			}
		catch (Throwable ee)
			{
			ee.printStackTrace();
			}
		}
	}
