package com.dalbemex.forest.core;

import com.dalbemex.forest.core.message.codec.MessageCodecHandler;
import com.dalbemex.forest.core.message.keepalive.KeepAliveHandler;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Runs one session on its own selector until the socket disconnects, the key becomes invalid, or
 * closing ends the loop.
 */
class NioMessageProcessor implements NioProcessor {

	private final NioSessionController session;
	private final SelectionKey selectionKey;
	private final NioSessionEvents ioHandler;
	private final StopHandler stopHandler;
	
	public NioMessageProcessor(
			SocketChannel socketChannel, 
			SelectionKey selectionKey, 
			NioSessionEvents ioHandler, 
			StopHandler stopHandler,
			KeepAliveHandler keepAliveHandler, 
			MessageCodecHandler messageCodecHandler) {
		// A null keepAliveHandler selects the plain session; any other value gives keep-alive
		// support.
		if(keepAliveHandler == null) {
			session = new NioFileSession(
					ioHandler, 
					socketChannel, 
					messageCodecHandler);
		} else {
			session = new NioMessageSession(
					ioHandler, 
					socketChannel, 
					keepAliveHandler, 
					messageCodecHandler);
		}
		this.selectionKey = selectionKey;
		this.ioHandler = ioHandler;
		this.stopHandler = stopHandler;
	}

	@Override
	public void startClosing() {
		session.startClosing(true);
	}

	@Override
	public void run() {
		System.out.println(Thread.currentThread().getId() + " Message Processor thread Started.");
		try {
			ioHandler.onSessionOpened(session);
			while(session.isConnected() && selectionKey.isValid()) {
				try {
					// Waits at most 1000 ms. A result of 0 means no event in that second and is
					// treated as an idle tick.
					int ret = selectionKey.selector().select(1000);
					if(ret == 0) {
						if(session.isClosing()) {
							// While closing, keep looping only if data is queued and the caller
							// asked to flush it. Otherwise stop without sending the rest.
							if(session.needToWrite() && session.needToWaitFlushing()) {
								// Continue waiting for flushing all data
								selectionKey.interestOps(SelectionKey.OP_WRITE);
							} else {
								// Stop immediately
								break;
							}
						} else {
							session.onIdle();
							// onIdle may have queued a keep-alive, so ask for a write event to
							// send it.
							selectionKey.interestOps(SelectionKey.OP_WRITE);
						}
					} else {
						// Each writable event sends at most one message, either one urgent or one
						// regular, and then goes back to reading.
						if(selectionKey.isWritable()) {
							// Urgent messages go first; regular ones only when none is pending
							if(!session.doWriteUrgent())
								session.doWrite();
							// Listen for INPUT data after writing
							selectionKey.interestOps(SelectionKey.OP_READ);
						} else if(selectionKey.isReadable()) {
							// False means nothing was read, which includes end of stream.
							if(session.read()) {
								// Listen for INPUT forever
								selectionKey.interestOps(SelectionKey.OP_READ);
							} else {
								session.onIdle();
								// Session has been idle, and no input data can be read from socket. 
								// Channel is going to be closed
								if(session.needToWrite()) {
									// Closing without flushing drops whatever is still queued.
									if(session.isClosing() && !session.needToWaitFlushing()) {
										// No need to wait for writing
										break;
									} else {
										// Need to wait for writing, so change to listening for OUTPUT data
										selectionKey.interestOps(SelectionKey.OP_WRITE);
									}
								} else {
									// Nothing to write now, and this side is closing or the socket has been
									// closed by remote host. The channel stays readable at end of stream,
									// so every select would return at once: the session ends here.
									break;
								}
							}
						}
					}
					// Clear the selected set so the next select reports this key afresh.
					selectionKey.selector().selectedKeys().clear();
				} catch(Exception e) {
					ioHandler.onExceptionCaught(session, e);
					// Any failure inside one round ends the session.
					break;
				}
			}
		} catch (Exception e) {
			ioHandler.onExceptionCaught(session, e);
		} finally {
			// Runs on every exit, including a failure in onSessionOpened. onStopped is called
			// after it.
			session.onClosed();
			// The session's own selector and socket end with it, so the peer sees the close.
			try {
				selectionKey.selector().close();
				selectionKey.channel().close();
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		}
		stopHandler.onStopped(this);
		System.out.println(Thread.currentThread().getId() + " Message Processor thread Ended.");
	}

}
