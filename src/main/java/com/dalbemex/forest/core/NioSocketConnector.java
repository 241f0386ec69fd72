/*
 * Opens one client connection and runs one processor on it. connect waits on a short-lived
 * selector for the non-blocking connect to finish and returns a fresh selector. A start method
 * then registers the channel on that selector and runs a NioMessageProcessor on the cached thread
 * pool. The nioProcessor field is the shared state: every start throws while it is set, and the
 * stop handler clears it when the processor ends, so another start can follow.
 */
package com.dalbemex.forest.core;

import com.dalbemex.forest.core.message.codec.DefaultMessageCodecHandler;
import com.dalbemex.forest.core.message.codec.MessageCodecHandler;
import com.dalbemex.forest.core.message.keepalive.DefaultClientKeepAliveHandler;
import com.dalbemex.forest.core.message.keepalive.KeepAliveHandler;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NioSocketConnector {
	private Executor executor = null;
	private KeepAliveHandler keepAliveHandler = null;
	private MessageCodecHandler messageCodecHandler = null;
	/**
	 * Set by each start method and cleared only by stopHandler. Any non-null value makes every
	 * start method throw.
	 */
	private volatile NioProcessor nioProcessor = null;

	/**
	 * Replaced by each connect call. The start method that called connect then registers and hands
	 * on this same channel.
	 */
	private SocketChannel socketChannel = null;

	public NioSocketConnector() {
		executor = Executors.newCachedThreadPool();
	}

	public void setMessageCodecHandler(MessageCodecHandler messageCodecHandler) {
		this.messageCodecHandler = messageCodecHandler;
	}

	public void setKeepAliveHandler(KeepAliveHandler keepAliveHandler) {
		this.keepAliveHandler = keepAliveHandler;
	}

	/**
	 * Passed to each processor. Clearing nioProcessor here is what lets a later start pass its
	 * running check.
	 */
	private NioProcessor.StopHandler stopHandler = new NioProcessor.StopHandler() {
		public void onStopped(NioProcessor processor) {
			nioProcessor = null;
		}
	};

	/**
	 * Uses a temporary selector to wait for the connect, finishes it, and returns a new selector
	 * for the processor's own registration. Returns null if select reports no key or no connect is
	 * pending. The temporary selector is closed on every path, and the channel when connecting
	 * fails.
	 */
	private Selector connect(String host, int port) throws Exception {

		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		System.out.println("Client socket receive buffer size: "
				+ socketChannel.socket().getReceiveBufferSize());
		Selector selector = Selector.open();
		try {
			SelectionKey key = socketChannel.register(selector,
					SelectionKey.OP_CONNECT);
			socketChannel.connect(new InetSocketAddress(host, port));

			// Has no timeout, so this blocks until the connect attempt is ready to finish or fail,
			// or the selector is woken.
			selector.select();
			if (selector.selectedKeys().size() > 0) {
				if (key.isConnectable() && socketChannel.isConnectionPending()) {
					socketChannel.finishConnect();
					return Selector.open();
				}
			}
		} catch (Exception e) {
			socketChannel.close();
			throw e;
		} finally {
			selector.close();
		}
		return null;
	}

	public void startAsMessageClient(String host, int port,
			NioSessionEvents ioSessionEventsHandler) throws Exception {
		if (ioSessionEventsHandler == null) {
			throw new RuntimeException(
					"IoSessionEventsHandler instance is not set. Cannot start.");
		}
		if (nioProcessor != null) {
			throw new RuntimeException(
					"Message Processor is still running. Cannot start.");
		}
		// The default is stored in the field rather than in a local, so later starts on this
		// connector reuse the same codec instance.
		if (messageCodecHandler == null) {
			messageCodecHandler = new DefaultMessageCodecHandler();
		}
		// Only the message client gets a default keep-alive handler. Both file start methods pass
		// null instead.
		if (keepAliveHandler == null) {
			keepAliveHandler = new DefaultClientKeepAliveHandler();
		}
		Selector selector = connect(host, port);
		// The connect registration ended with its selector, so the channel registers afresh.
		SelectionKey key = socketChannel.register(selector,
				SelectionKey.OP_READ);
		nioProcessor = new NioMessageProcessor(socketChannel, key,
				ioSessionEventsHandler, stopHandler, keepAliveHandler,
				messageCodecHandler);
		if (nioProcessor != null) {
			executor.execute(nioProcessor);
		}
	}

	public void startAsFileClient(String host, int port,
			NioSessionEvents ioSessionEventsHandler) throws Exception {
		if (ioSessionEventsHandler == null) {
			throw new RuntimeException(
					"NioFileSenderEventsHandler instance is not set. Cannot start.");
		}
		if (nioProcessor != null) {
			throw new RuntimeException(
					"Message Processor is still running. Cannot start.");
		}
		if (messageCodecHandler == null) {
			messageCodecHandler = new DefaultMessageCodecHandler();
		}
		Selector selector = connect(host, port);
		// File clients register for writes as well as reads from the start and run without
		// keep-alive.
		SelectionKey key = socketChannel.register(selector,
				SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		nioProcessor = new NioMessageProcessor(socketChannel, key,
				ioSessionEventsHandler, stopHandler, null, messageCodecHandler);
		if (nioProcessor != null) {
			executor.execute(nioProcessor);
		}
	}

	/**
	 * Sets up exactly like startAsFileClient: same codec default, the same read and write
	 * interest, and no keep-alive handler.
	 */
	public void startAsFileSender(String host, int port,
			NioSessionEvents ioSessionEventsHandler) throws Exception {
		if (ioSessionEventsHandler == null) {
			throw new RuntimeException(
					"NioFileSenderEventsHandler instance is not set. Cannot start.");
		}
		if (nioProcessor != null) {
			throw new RuntimeException(
					"Message Processor is still running. Cannot start.");
		}
		if (messageCodecHandler == null) {
			messageCodecHandler = new DefaultMessageCodecHandler();
		}
		Selector selector = connect(host, port);
		SelectionKey key = socketChannel.register(selector,
				SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		nioProcessor = new NioMessageProcessor(socketChannel, key,
				ioSessionEventsHandler, stopHandler, null, messageCodecHandler);
		if (nioProcessor != null) {
			executor.execute(nioProcessor);
		}
	}
}
