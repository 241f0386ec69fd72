/*
 * Mutable holder for an application message: its session, numeric type and payload.
 */
package com.dalbemex.forest.core.message;

import com.dalbemex.forest.core.NioSession;

public class UserMessage {
	public NioSession session = null; 
	public int messageType = 0;
	public Object messageData = null;
}
