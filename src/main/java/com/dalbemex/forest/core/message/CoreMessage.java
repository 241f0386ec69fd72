/*
 * Serializable pair of a core message type and an untyped payload, which the codec fills and reads
 * according to that type.
 */
package com.dalbemex.forest.core.message;

import java.io.Serializable;

public class CoreMessage implements Serializable {
	private static final long serialVersionUID = 89641938485516364L;
	private CoreMessageType type;
	private Object data;

	public CoreMessage(CoreMessageType type, Object data) {
		this.type = type;
		this.data = data;
	}

	public CoreMessageType getType() {
		return this.type;
	}

	public Object getMessageData() {
		return this.data;
	}
}
