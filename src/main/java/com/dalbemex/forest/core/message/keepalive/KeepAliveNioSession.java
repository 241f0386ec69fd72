/*
 * Session operations that keep-alive logic uses: millisecond message timestamps, sending a
 * keep-alive, and handling a timeout.
 */
package com.dalbemex.forest.core.message.keepalive;

public interface KeepAliveNioSession {
	public void setLastMessageReceivedTime();

	public long getLastMessageReceivedTime();

	public void setLastMessageSentTime();

	public long getLastMessageSentTime();

	public void keepAlive();
	
	public void onTimeout();
}
