/*
 * Runs on the UI thread after a successful post and reloads the wall fragment.
 */
package com.sydatec.vk.fragmentsL;

class WallSendDoneRunnable implements Runnable {
	final WallSendThread outer;

	WallSendDoneRunnable(WallSendThread outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.outer.outer.outer.new LoadingThread();
	}
}
