/*
 * A session that adds keep-alive handling. Keep-alive messages go on a separate urgent queue,
 * which the processor drains before the regular queue. The session records when a message was last
 * sent and last received. On each idle tick the KeepAliveHandler reads these times and may call
 * keepAlive or onTimeout. Decoded keep-alive messages go to that handler, and all other messages
 * go to the session events.
 */
package com.dalbemex.forest.core;

import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.codec.CoreMessageDecoderEvents;
import com.dalbemex.forest.core.message.codec.MessageCodecHandler;
import com.dalbemex.forest.core.message.keepalive.KeepAliveHandler;
import com.dalbemex.forest.core.message.keepalive.KeepAliveNioSession;

import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

class NioMessageSession extends NioSessionBase implements KeepAliveNioSession {

	// Queue for urgent messages, which will be sent first of all. 
	private final Queue<CoreMessage> urgentWriteQueue;
	private final KeepAliveHandler keepAliveHandler;
	private volatile long lastMessageReceivedTime;
	private volatile long lastMessageSentTime;
	
	public NioMessageSession(
			NioSessionEvents ioHandler, 
			SocketChannel socketChannel, 
			KeepAliveHandler keepAliveHandler, 
			MessageCodecHandler messageCodecHandler) {
		super(ioHandler, socketChannel, messageCodecHandler);
		this.keepAliveHandler = keepAliveHandler;
		this.urgentWriteQueue = new LinkedBlockingDeque<CoreMessage>();
		lastMessageSentTime = System.currentTimeMillis();
		// Received time starts 10 ms after sent time, so at creation it is never earlier than the
		// sent time.
		lastMessageReceivedTime = lastMessageSentTime + 10;
	}
	
	@Override
	public void keepAlive() {
		// Internal message KEEP_ALIVE_MESSAGE doesn't care message data
		CoreMessage message = new CoreMessage(CoreMessageType.KEEP_ALIVE_MESSAGE, null);
		// Queued, not written; the processor sends it ahead of regular messages on its next
		// writable event.
		urgentWriteQueue.add(message);
		System.out.println(Thread.currentThread().getId() + " Send KEEP_ALIVE_MESSAGE.");
	}
	
	@Override
	public boolean doWriteUrgent() throws Exception {
		// Writes at most one message per call. The poll in finally drops the head even when the
		// write throws, so a failing message is not retried. For example, with two urgent messages
		// queued, the first call writes one and returns true, and the processor skips doWrite that
		// round.
		if(!urgentWriteQueue.isEmpty()) {
			CoreMessage message = urgentWriteQueue.peek();
			try {
				writeMessage(message);
			} catch(Exception e) {
				e.printStackTrace(System.err);
				throw e;
			} finally {
				urgentWriteQueue.poll();
			}
		}
		return !urgentWriteQueue.isEmpty();
	}
	
	@Override
	public boolean needToWrite() {
		// Both queues count, so a closing session that waits for flushing stays open until pending
		// keep-alives are sent too.
		return !urgentWriteQueue.isEmpty() || !writeQueue.isEmpty();
	}
	
	@Override
	public boolean read() throws Exception {
		readBuffer.clear();
		int ret = socketChannel.read(readBuffer);
		readBuffer.flip();
		if(ret > 0) {
			messageCodecHandler.decodeMessage(
					readBuffer, 
					new CoreMessageDecoderEventsHandler(this, this));
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void writeMessage(CoreMessage message) throws Exception {
		super.writeMessage(message);
		// The sent time is stamped only after the base method has written the whole encoded
		// buffer.
		setLastMessageSentTime();
	}
	
	@Override
	public void onIdle() {
		// Time to check the necessary of keeping alive
		keepAliveHandler.onIdle(this);
	}
	
	@Override
	public long getLastMessageSentTime() {
		return lastMessageSentTime;
	}
	
	@Override
	public void setLastMessageSentTime() {
		lastMessageSentTime = System.currentTimeMillis();
	}

	@Override
	public long getLastMessageReceivedTime() {
		return lastMessageReceivedTime;
	}
	
	@Override
	public void setLastMessageReceivedTime() {
		lastMessageReceivedTime = System.currentTimeMillis();
	}
	
	@Override
	public void onTimeout() {
		// Closing without waiting for flushing lets the processor loop break on its next idle
		// select or empty read, even with messages still queued.
		startClosing(false);
	}

	private class CoreMessageDecoderEventsHandler implements CoreMessageDecoderEvents {
		
		private NioSession nioSession;
		private KeepAliveNioSession kaNioSession;
		
		public CoreMessageDecoderEventsHandler(
				NioSession nioSession, 
				KeepAliveNioSession kaNioSession) {
			this.nioSession = nioSession;
			this.kaNioSession = kaNioSession;
		}

		@Override
		public void onCoreMessageDecoded(CoreMessage message) {
			// Every decoded message refreshes the received time, keep-alive ones included, before
			// it is dispatched.
			kaNioSession.setLastMessageReceivedTime();
			if(message.getType().equals(CoreMessageType.KEEP_ALIVE_MESSAGE))
				keepAliveHandler.onKeepAliveMessageReceived(kaNioSession);
			else 
				ioHandler.onMessageReceived(nioSession, message);
		}
		
	}

}
