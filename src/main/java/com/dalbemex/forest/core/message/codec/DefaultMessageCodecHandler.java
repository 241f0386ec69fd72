/*
 * Delegates decoding and encoding to a decoder and an encoder that it owns. Both keep state across
 * calls, so bytes from two streams fed to one instance would mix in the decoder's partial-packet
 * state.
 */
package com.dalbemex.forest.core.message.codec;

import com.dalbemex.forest.core.message.CoreMessage;

import java.nio.ByteBuffer;

public class DefaultMessageCodecHandler implements MessageCodecHandler {
	private final DefaultMessageDecoder messageDecoder = new DefaultMessageDecoder();
	private final DefaultMessageEncoder messageEncoder = new DefaultMessageEncoder();
	
	@Override
	public void decodeMessage(ByteBuffer bb, CoreMessageDecoderEvents callback) {
		messageDecoder.doDecode(bb, callback);
	}

	@Override
	public ByteBuffer encodeMessage(CoreMessage message) {
		return messageEncoder.encode(message);
	}
}
