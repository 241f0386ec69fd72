/*
 * Callbacks from ForestMessageServer; onMessageReceived is called from the single worker thread,
 * one message at a time, with the sending session attached.
 */
package com.dalbemex.forest.core.helper;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.message.UserMessage;

public interface ForestMessageServerEvents {
	public void onServerStarted();
	public void onServerStartFailed();
	public void onServerStoped();
	public void onSessionOpened(NioSession session);
	public void onSessionClosed(NioSession session);
	public void onMessageReceived(UserMessage message);
}
