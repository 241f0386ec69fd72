/*
 * Client side does nothing when a keep-alive message arrives.
 */
package com.dalbemex.forest.core.message.keepalive;

public class DefaultClientKeepAliveHandler extends KeepAliveHandler {
	public void onKeepAliveMessageReceived(KeepAliveNioSession session) {
	}
}
