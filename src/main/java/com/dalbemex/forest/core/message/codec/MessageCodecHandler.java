/*
 * Contract for turning stream bytes into messages through a callback, and messages into buffers.
 */
package com.dalbemex.forest.core.message.codec;

import com.dalbemex.forest.core.message.CoreMessage;

import java.nio.ByteBuffer;

public interface MessageCodecHandler {
	public void decodeMessage(ByteBuffer bb, CoreMessageDecoderEvents callback);
	
	public ByteBuffer encodeMessage(CoreMessage message);
}
