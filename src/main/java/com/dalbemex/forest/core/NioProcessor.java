/*
 * A runnable session worker that can be told to close and reports when it stops.
 */
package com.dalbemex.forest.core;

interface NioProcessor extends Runnable {
	
	public void startClosing();
	
	interface StopHandler {
		public void onStopped(NioProcessor processor);
	}

}
