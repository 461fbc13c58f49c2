package melmerix;

/**
 * Feeds queued entries to NativeLibrary until window.busy is cleared or the queue stays empty for
 * over 4 * options.frameInterval ms.
 */
final class QueueWorkerThread extends Thread {

	private WaitDialog window;

	QueueWorkerThread(WaitDialog window) {
		// record the parent
		this.window = window;
	}

	@Override
	public final void run() {
		// run until stopped or the queue stays empty for too long
		window.busy = true;

		// the idle time starts now
		long lastUpdate = System.currentTimeMillis();

		// keep feeding data while we are running
		for (; window.busy ;) {

			// look at the next entry and get the current clock
			QueueEntry nextAv = window.peek();
			long now = System.currentTimeMillis();

			// default sleep between polls
			int pauseTime = 10;

			// nothing to play?
			if (null == nextAv) {
				// Idle exit. Example: frameInterval 500 stops after more than 2000 ms with nothing queued.
				if (now - lastUpdate > 4 * window.options.frameInterval) {
					break;
				}
			}
			else {

				// we move the clock if something is queued
				lastUpdate = now;

				// the time at which the entry is due
				int presentationTime = nextAv.delay;

				// check whether the entry is due yet
				boolean driverReady = NativeLibrary.isReady() || window.muted;
				// When the driver is ready, or output is muted, the status query is skipped and
				// every entry counts as due.
				int queuePosition = driverReady ? 0 : NativeLibrary.queryStatus();
				// An entry is not due while the reported position is still below its delay.
				boolean bufferFull = !driverReady && (queuePosition < presentationTime);
				boolean bufferEmpty = !bufferFull;
				if (bufferEmpty) {

					// remove the entry from the queue
					window.dequeue();

					// seek when the entry is at another position
					boolean seekRequired = (nextAv.preset != window.options.preset) && window.applyPreset(nextAv.preset);

					// the speaker changed, or the entry asks for a reset
					boolean participantChanged = nextAv.reset || (nextAv.participant != window.speakerId);

					// tell them who's talking if we've switched
					if (participantChanged) {
						// switch the name in the window header
						Participant speaker = window.owner.getParticipant(nextAv.participant);
						// An unknown participant leaves the title unchanged.
						if (null != speaker) {
							window.setTitle(speaker.name);
						}
					}

					// reset when the speaker changed without a seek
					if (!seekRequired && participantChanged) {
						// force a new driver context
						NativeLibrary.shutdown();

						// clear the existing display
						window.drawWaitScreen();
					}

					// save any participant change
					window.speakerId = nextAv.participant;

					// let the native library decode the entry
					int pktFilled = NativeLibrary.transcode(nextAv.data, nextAv.offset, nextAv.length, window.getData(), nextAv.delay);

					// show the window once something was decoded
					boolean releaseWindow = (!driverReady && (0 < pktFilled));
					// Shown only after a frame decoded while the driver was not ready;
					// session restarts at 0 before showing.
					if (releaseWindow && !window.isVisible()) {
						window.session = 0;
						window.setVisible(true);
					}

					// repaint when something was decoded
					if ((pktFilled > 0) && window.isVisible()) {
						window.repaintNow();
					}

					// get the delay value from the next entry
					QueueEntry laterAv = window.peek();

					// The following entry's delay sets the sleep below; 0 when the queue is now
					// empty.
					presentationTime = (null == laterAv) ? 0 : laterAv.delay;
				}

				// work out how long to sleep before the next entry is due
				if (driverReady) {
					
					// do not sleep
					pauseTime = 0;
				}
				else if ((0 < presentationTime) && (0 < queuePosition)) {
					// wait until the next entry is due
					pauseTime = Math.max(0, presentationTime - queuePosition);
		
					// check pause for sanity
					if (pauseTime > window.options.frameInterval) {
						// A wait longer than options.frameInterval is treated as bogus and replaced by the
						// 10 ms poll.
						pauseTime = 10;
					}
				}
				else {
					pauseTime = 10;
				}
			}

			// put the thread to sleep if necessary
			if (pauseTime > 0) {
				// Example: next delay 1200 at position 1000 sleeps 200 ms.
				MainFrame.pause(pauseTime);
			}
		}
		
		// reset the control
		window.busy = false;

		// drop the reference to this thread
		window.worker = null;

		// hide the dialog unless it is still playing
		if (!window.playing) {
			// close the dialog
			window.setVisible(false);
		}
	}
}
