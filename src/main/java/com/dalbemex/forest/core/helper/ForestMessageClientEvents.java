/*
 * Callbacks from ForestMessageClient for connect failure, session open and close, and user
 * messages with their session attached.
 */
package com.dalbemex.forest.core.helper;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.message.UserMessage;

public interface ForestMessageClientEvents {
	public void onConnectFailed();
	public void onSessionOpened(NioSession session);
	public void onSessionClosed(NioSession session);
	public void onMessageReceived(UserMessage message);
}
