/*
 * Holds the state shared by both session kinds. One read buffer is reused for each read, and
 * sendMessage fills a regular write queue that doWrite drains one message per call. The closing
 * flags are set here and polled by the processor loop between selects. Each message is encoded by
 * the codec and written in full before it leaves the queue. Sessions are told apart by a random
 * UUID.
 */
package com.dalbemex.forest.core;

import com.dalbemex.forest.core.file.CoreFileInfo;
import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageConsts;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;
import com.dalbemex.forest.core.message.codec.MessageCodecHandler;
import com.dalbemex.forest.core.util.MessageCodecUtil;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

abstract class NioSessionBase implements NioSessionController {
	
	protected final UUID uuid = UUID.randomUUID();
	
	protected final ByteBuffer readBuffer;
	protected final Queue<CoreMessage> writeQueue;
	protected final MessageCodecHandler messageCodecHandler;
	protected final NioSessionEvents ioHandler;

	protected SocketChannel socketChannel;
	protected volatile boolean isClosing;
	protected volatile boolean isClosed;
	protected volatile boolean needToWaitFlushing;

	public NioSessionBase(
			NioSessionEvents ioHandler, 
			SocketChannel socketChannel,
			MessageCodecHandler messageCodecHandler) {
		this.ioHandler = ioHandler;
		this.messageCodecHandler = messageCodecHandler;
		// A single read takes at most this many bytes; subclasses clear and flip the buffer around
		// each read.
		readBuffer = ByteBuffer.allocate(CoreMessageConsts.MAX_SESSION_RW_BUFFER_SIZE);
		writeQueue = new LinkedBlockingDeque<CoreMessage>();
		isClosing = false;
		isClosed = false;
		this.socketChannel = socketChannel;
		needToWaitFlushing = false;
	}

	public InetAddress getInetAddress() {
		return socketChannel.socket().getInetAddress();
	}

	/**
	 * Checks the payload only for three message types. It throws ClassCastException for a wrong
	 * type, and also for null data with USER_MESSAGE or SEND_FILE_INFO. Other types accept any
	 * data, including null. The message is only queued; the bytes are written later on the
	 * processor thread.
	 */
	public void sendMessage(CoreMessageType type, Object data) throws ClassCastException {
		switch(type) {
		case USER_MESSAGE:
			if(null == data || !(data instanceof UserMessage)) {
				throw new ClassCastException("Message data of " 
						+ type.valueText() 
						+ " is not an instance of UserMessage.");
			}
			break;
		case SEND_FILE_INFO:
			if(null == data || !(data instanceof CoreFileInfo)) {
				throw new ClassCastException("Message data of " 
						+ type.valueText() 
						+ " is not an instance of CoreFileInfo.");
			}
			break;
		case SEND_FILE_CONTENT:
			if(!MessageCodecUtil.isByteArray(data)) {
				throw new ClassCastException("Message data of " 
						+ type.valueText() 
						+ " is not byte array.");
			}
			break;
		default:break;
		}
		CoreMessage message = new CoreMessage(type, data);
		writeQueue.add(message);
	}

	public void startClosing(boolean needToWaitFlushing) {
		// Only sets flags; the processor loop acts on them after its next select, draining the
		// queues first when needToWaitFlushing is true.
		isClosing = true;
		this.needToWaitFlushing = needToWaitFlushing;
		System.out.println(Thread.currentThread().getId() + " Start closing session...");
	}

	public boolean isClosed() {
		return isClosed;
	}

	public boolean needToWrite() {
		return !writeQueue.isEmpty();
	}

	/**
	 * The message is removed in finally even when writing fails, and the exception is rethrown, so
	 * the processor reports it and ends the session. The method returns true while more messages
	 * remain.
	 */
	public boolean doWrite() throws Exception {
		if(!writeQueue.isEmpty()) {
			CoreMessage message = writeQueue.peek();
			try {
				writeMessage(message);
			} catch(Exception e) {
				e.printStackTrace(System.err);
				throw e;
			} finally {
				writeQueue.poll();
			}
		}
		return !writeQueue.isEmpty();
	}

	protected void writeMessage(CoreMessage message) throws Exception {
		ByteBuffer buffer = messageCodecHandler.encodeMessage(message);
		// A channel write may accept only part of the buffer, so this retries with a 10 ms pause
		// until every byte is sent, holding the processor thread meanwhile.
		while(buffer.remaining() > 0) {
			socketChannel.write(buffer);
			Thread.sleep(10);
		}
		buffer.rewind();
	}

	public void onClosed() {
		// The flags are updated before the event fires, so the handler already sees isClosed as
		// true.
		isClosing = false;
		isClosed = true;
		ioHandler.onSessionClosed(this);
	}

	public boolean isConnected() {
		return socketChannel.isConnected();
	}

	public boolean isClosing() {
		return isClosing;
	}

	public boolean needToWaitFlushing() {
		return needToWaitFlushing;
	}

	public UUID getUUID() {
		return uuid;
	}
	
	@Override
	public int hashCode() {
		// The hash uses only the UUID, matching equals below.
		return uuid.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		} else if(null == obj) {
			return false;
		} else if(obj instanceof NioSessionBase) {
			return uuid.equals(((NioSessionBase)obj).getUUID());
		} else {
			return false;
		}
	}
	
}
