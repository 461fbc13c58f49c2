package melmerix;

import javax.swing.Timer;

final class StreamReaderThread extends Thread
{
	private WaitDialog					owner;

	StreamReaderThread(WaitDialog owner)
		{ super(); this.owner = owner; }

	public void run()
		{
		long 		result;
		int			changed;

		if (!owner.active)
			{
			owner.active = NativeLibrary.measureRegion(owner.options) > 0;
			owner.drawWaitScreen();
			}
		if (owner.active)
			{
			owner.capturePreset = owner.options.preset;
			if (owner.timer == null)
				owner.timer = new Timer(300 * 1000, new StallTimerListener(owner));
			if (!owner.timer.isRunning())
				{
				owner.stalled = false;
				owner.timer.start();
				}
			if (!owner.isVisible())
				owner.setVisible(true);
			if (null == owner.data)
				owner.data = new byte[32000];

			NativeLibrary.stopEngine();
			owner.lastSecond = -1;
			for (int unchanged=0;owner.playing;)
				{
				// Skip reading once past the first seconds without a recent ping
				boolean 	skip = owner.lastSecond > 3
						&& (System.currentTimeMillis() - owner.owner.lastPingTime) > 3000L;

				changed = (int)((result = skip?0:
										NativeLibrary.v2(owner.getData(), owner.data)) & 1);
				int 	length = (int)((result >> 16) & 0xFFFF);
				int		ms = (int)(result >> 32);
				if (!skip)
					if (ms >= 0)
						{
						if (changed == 1)
							{
							// New image. Repaint
							unchanged = 0;
							owner.repaintNow();
							owner.stalled = false;
							}
						else
							{
							// No image change; stop after about five seconds
							// without one
							unchanged++;
							if (unchanged > 5000/owner.options.frameInterval)
								{
								owner.stopPlayback();
								break;
								}
							}
						if (length > 0 && owner.playing)
							{
							owner.owner.client.sendVideo(owner.options.preset, owner.owner.clientId,
									ms, owner.data, 0, length);
							if (owner.owner.recording && !owner.owner.recordingPaused)
								owner.owner.recorder.hasVideo = true;
							int		sec;
							if ((sec = ms / 1000) > owner.lastSecond)
								{
								owner.lastSecond = sec;
								owner.owner.client.ping();
								}
							}
						}
				MainFrame.pause(owner.options.frameInterval);
				}
			}
		owner.reader = null;
		owner.playing = false;
		owner.setVisible(false);
		}
}
