package com.garsaza.costco.classicbt;

import com.garsaza.costco.activity.MainActivity;

public class InputThread implements Runnable {

	private static final String TAG = "InputThread";
	private volatile boolean running;
	private FurniBusProtocol FBP;
	private MainActivity owner;

	public InputThread(FurniBusProtocol FBP, MainActivity activity) {
		this.FBP = FBP;
		this.owner = activity;
		running = true;
	}

	public void stopThread() {
		running = false;
	}

	/**
	 * Polls until a whole message has been read, then hands its status on. A status of -1 from a
	 * message ends the loop.
	 */
	public void run() {
		while (running) {
			if (FBP.getLednumberAndStatus() != 0)
				continue;

			int status = FBP.getStatus();

			// The owner also receives -1 before the loop stops.
			owner.updateLedStatus((byte) status);
			// Wenn nicht connected dann ende durch stoppen
			if ((byte) status == (-1))
				running = false;
		}
	}
}
