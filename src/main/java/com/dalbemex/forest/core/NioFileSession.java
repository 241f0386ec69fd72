/*
 * A session with no keep-alive logic. Each read fills the shared buffer from the socket and hands
 * it to the codec, which passes every decoded message straight to the session events. It has no
 * urgent queue and does nothing when idle.
 */
package com.dalbemex.forest.core;

import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.codec.CoreMessageDecoderEvents;
import com.dalbemex.forest.core.message.codec.MessageCodecHandler;

import java.nio.channels.SocketChannel;

class NioFileSession extends NioSessionBase {

	public NioFileSession(NioSessionEvents ioHandler,
			SocketChannel socketChannel,
			MessageCodecHandler messageCodecHandler) {
		super(ioHandler, socketChannel, messageCodecHandler);
	}

	@Override
	public boolean read() throws Exception {
		readBuffer.clear();
		// A read returns -1 at end of stream and 0 when no bytes came; both give false, which the
		// processor loop handles as idle or closing.
		int ret = socketChannel.read(readBuffer);
		readBuffer.flip();
		if(ret > 0) {
			messageCodecHandler.decodeMessage(
					readBuffer, 
					new CoreMessageDecoderEventsHandler(this));
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onIdle() {
	}

	@Override
	public boolean needToWrite() {
		return !writeQueue.isEmpty();
	}
	
	@Override
	public boolean doWriteUrgent() throws Exception {
		// Returning false makes the processor go on to doWrite on every writable event.
		return false;
	}
	
	private class CoreMessageDecoderEventsHandler implements CoreMessageDecoderEvents {
		
		private NioSession nioSession;
		
		public CoreMessageDecoderEventsHandler(
				NioSession nioSession) {
			this.nioSession = nioSession;
		}

		@Override
		public void onCoreMessageDecoded(CoreMessage message) {
			ioHandler.onMessageReceived(nioSession, message);
		}
		
	}

}
