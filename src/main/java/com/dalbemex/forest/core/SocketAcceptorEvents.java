package com.dalbemex.forest.core;

/**
 * The acceptor posts every callback to the shared executor, never on the calling thread.
 */
public interface SocketAcceptorEvents {

	/**
	 * called while binding on a local port, takes some time. This callback is
	 * called if it was finished successfully.
	 */
	public void onStarted();

	/**
	 * called while binding on a local port, takes some time. called if
	 * binding failed.
	 */
	public void onStartFailed();

	/**
	 * called after closing all sessions and free IoProcessor resources.
	 */
	public void onStopped();
}
