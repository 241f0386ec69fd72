/*
 * Decides what an idle session does. If nothing has arrived since the last send, the session times
 * out once more than requestTimeout seconds pass. Otherwise keepAlive is called after
 * requestInterval seconds with no incoming data.
 */
package com.dalbemex.forest.core.message.keepalive;

import com.dalbemex.forest.core.message.CoreMessageConsts;

public abstract class KeepAliveHandler {
	protected int requestInterval = CoreMessageConsts.DEFAULT_KEEP_ALIVE_INTERVAL;
	protected int requestTimeout = CoreMessageConsts.DEFAULT_SESSION_TIMEOUT_TIME;
	
	public abstract void onKeepAliveMessageReceived(KeepAliveNioSession session);
	
	public void onIdle(KeepAliveNioSession session){
		long lastReceivedTime = session.getLastMessageReceivedTime();
		long lastSentTime = session.getLastMessageSentTime();
		long currTime = System.currentTimeMillis();
		
		// For example, with the defaults and a last send at 0 ms with no reply, the timeout fires
		// once more than 8000 ms have passed.
		if(lastReceivedTime < lastSentTime){
			if(currTime - lastSentTime > this.requestTimeout * 1000){
				System.err.println(Thread.currentThread().getId() + " NioSession timeout.");
				session.onTimeout();
			}
		}else{
			if(currTime - lastReceivedTime > this.requestInterval * 1000){
				session.keepAlive();
			}
		}
	}
	
	public void setRequestInterval(int interval){
		this.requestInterval = interval;
	}

	public void setRequestTimeout(int timeout){
		this.requestTimeout = timeout;
	}
}
