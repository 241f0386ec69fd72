/*
 * The public view of a session: the remote address, queuing outgoing messages, and asking for or
 * checking a close.
 */
package com.dalbemex.forest.core;

import com.dalbemex.forest.core.message.CoreMessageType;

import java.net.InetAddress;

public interface NioSession {
	
	public InetAddress getInetAddress();
	
	public void sendMessage(CoreMessageType type, Object object);
	
	public void startClosing(boolean needToWaitFlushing);
	
	public boolean isClosed();
	
}
