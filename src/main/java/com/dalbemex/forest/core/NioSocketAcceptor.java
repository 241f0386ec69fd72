package com.dalbemex.forest.core;

import com.dalbemex.forest.core.message.codec.DefaultMessageCodecHandler;
import com.dalbemex.forest.core.message.codec.MessageCodecHandler;
import com.dalbemex.forest.core.message.keepalive.DefaultServerKeepAliveHandler;
import com.dalbemex.forest.core.message.keepalive.KeepAliveHandler;
import com.dalbemex.forest.core.util.GlobalUtil;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on one port and hands each accepted connection to its own NioMessageProcessor. Start,
 * start failure and stop are reported to SocketAcceptorEvents through the shared executor, not on
 * the calling thread.
 */
public class NioSocketAcceptor {
	private enum ServiceMode {
		FILE_SERVER, FILE_RECEIVER, MESSAGE_SERVER,
	};

	private AcceptWorker acceptWorker;
	private KeepAliveHandler keepAliveHandler = null;
	private MessageCodecHandler messageCodecHandler = null;
	private NioSessionEvents ioSessionEventsHandler;
	private volatile Selector selector;
	private final Object bindLock = new Object();
	private ServerSocketChannel serverSocketChannel;
	private SocketAcceptorEvents acceptorHandler;
	/**
	 * Set by the start method before bind and read on the accept thread in createNioProcessor, so
	 * it is volatile.
	 */
	private volatile ServiceMode serviceMode;

	public NioSocketAcceptor(SocketAcceptorEvents acceptorHandler) {
		acceptWorker = new AcceptWorker();
		this.acceptorHandler = acceptorHandler;
	}

	public void setMessageCodecHandler(MessageCodecHandler messageCodecHandler) {
		this.messageCodecHandler = messageCodecHandler;
	}

	public void setKeepAliveHandler(KeepAliveHandler keepAliveHandler) {
		this.keepAliveHandler = keepAliveHandler;
	}

	public void setSessionTimeout(int timeout) {
		// May come before the start that creates the default handler.
		if (keepAliveHandler == null) {
			keepAliveHandler = new DefaultServerKeepAliveHandler();
		}
		keepAliveHandler.setRequestTimeout(timeout);
	}

	public void startAsMessageServer(int port,
			NioSessionEvents ioSessionEventsHandler) throws Exception {
		if (ioSessionEventsHandler == null) {
			throw new RuntimeException(
					"IoSessionEventsHandler instance is not set. Cannot bind.");
		}
		// Only message mode gets a default keep-alive handler. File modes pass null keep-alive to
		// their processors.
		if (keepAliveHandler == null) {
			keepAliveHandler = new DefaultServerKeepAliveHandler();
		}
		this.ioSessionEventsHandler = ioSessionEventsHandler;
		this.serviceMode = ServiceMode.MESSAGE_SERVER;
		bind(port);

	}

	public void startAsFileServer(int port,
			NioSessionEvents ioSessionEventsHandler) throws Exception {
		if (ioSessionEventsHandler == null) {
			throw new RuntimeException(
					"IoSessionEventsHandler instance is not set. Cannot bind.");
		}
		this.ioSessionEventsHandler = ioSessionEventsHandler;
		this.serviceMode = ServiceMode.FILE_SERVER;
		bind(port);
	}

	public void startAsFileReceiver(int port,
			NioSessionEvents ioSessionEventsHandler) throws Exception {
		if (ioSessionEventsHandler == null) {
			throw new RuntimeException(
					"IoSessionEventsHandler instance is not set. Cannot bind.");
		}
		this.ioSessionEventsHandler = ioSessionEventsHandler;
		this.serviceMode = ServiceMode.FILE_RECEIVER;
		bind(port);
	}

	private void bind(int port) throws Exception {
		// All three start modes use the default codec when none was set, a new one for each
		// session in createNioProcessor, since a decoder keeps the state of the one stream it reads.
		// Registration for OP_ACCEPT happens before bind, and the worker starts only after bind
		// succeeds. On any failure the channel and selector are closed and onStartFailed is
		// posted. The exception is not rethrown, so callers learn of the failure only through that
		// callback.
		synchronized (bindLock) {
			serverSocketChannel = ServerSocketChannel.open();
			try {
				selector = Selector.open();
				serverSocketChannel.configureBlocking(false);
				serverSocketChannel.register(selector,
						SelectionKey.OP_ACCEPT);
				ServerSocket serverSocket = serverSocketChannel.socket();
				// SO_REUSEADDR must be set before bind to take effect.
				serverSocket.setReuseAddress(true);
				System.out.println("Server socket receive buffer size: "
						+ serverSocket.getReceiveBufferSize());
				// 50 is the backlog, the queue length for connections not yet accepted.
				serverSocket.bind(new InetSocketAddress(port), 50);

				GlobalUtil.threadExecutor().execute(acceptWorker);
			} catch (Exception e) {
				e.printStackTrace(System.err);
				unbind();
				GlobalUtil.threadExecutor().execute(new Runnable() {
					public void run() {
						acceptorHandler.onStartFailed();
					}
				});
			}
		}
	}

	private void unbind() throws Exception {
		synchronized (bindLock) {
			close();
			selector.close();
		}
	}

	/**
	 * Only requests shutdown. The worker stops accepting, tells every processor to close and exits
	 * once every processor has stopped, then posts onStopped.
	 */
	public void startClosing() {
		acceptWorker.startClosing();
	}

	public boolean isClosed() {
		// Also true before the first start, because AcceptWorker begins in the stopped state.
		return acceptWorker.isStopped();
	}

	protected void close() throws Exception {
		SelectionKey key = serverSocketChannel.keyFor(selector);
		if (key != null) {
			key.cancel();
		}
		serverSocketChannel.close();
	}

	private NioProcessor createNioProcessor(SocketChannel channel,
			SelectionKey selectionKey, NioProcessor.StopHandler handler) {
		
		// Only MESSAGE_SERVER passes a keep-alive handler. A null return means no processor is
		// started for that channel.
		MessageCodecHandler codecHandler = (messageCodecHandler == null)
				? new DefaultMessageCodecHandler() : messageCodecHandler;
		switch (serviceMode) {
		case FILE_SERVER:
			return new NioMessageProcessor(channel, selectionKey,
					ioSessionEventsHandler, handler, null, codecHandler);
		case FILE_RECEIVER:
			return new NioMessageProcessor(channel, selectionKey,
					ioSessionEventsHandler, handler, null, codecHandler);
		case MESSAGE_SERVER:
			return new NioMessageProcessor(channel, selectionKey,
					ioSessionEventsHandler, handler, keepAliveHandler,
					codecHandler);
		default:
			return null;
		}
	}

	private class AcceptWorker implements Runnable {
		/**
		 * Holds running processors. The stop handler removes each one as it ends, and closing
		 * waits until the set is empty. Concurrent, since processors stop on their own threads.
		 */
		private final Set<NioProcessor> processors;
		private NioProcessor.StopHandler mStopHandler = new NioProcessor.StopHandler() {

			public void onStopped(NioProcessor processor) {
				processors.remove(processor);
			}

		};

		private volatile boolean isClosing;
		private volatile boolean isStopped;
		public AcceptWorker() {
			processors = ConcurrentHashMap.newKeySet();
			this.isClosing = false;
			this.isStopped = true;
		}

		public void startClosing() {
			this.isClosing = true;
		}

		public boolean isStopped() {
			return isStopped;
		}

		public void run() {
			// State is reset on every run so the acceptor can be started again after a stop.
			processors.clear();
			isClosing = false;
			isStopped = false;
			System.out.println(Thread.currentThread().getId() + " SocketAcceptor started.");
			GlobalUtil.threadExecutor().execute(new Runnable() {
				public void run() {
					acceptorHandler.onStarted();
				}
			});
			Thread.currentThread().setName("AcceptWorker");
			boolean processorsTold = false;
			while(true) {
				try {
					if (!isClosing) { // good case : opening , opened
						// The 1000 ms timeout makes the loop recheck isClosing at least once a
						// second when no connections arrive.
						int num = selector.select(1000); // timeout value in msec
						if (num == 0) {
							continue;
						}

						Iterator<SelectionKey> key_iter = selector
								.selectedKeys().iterator();

						while (key_iter.hasNext()) {
							SelectionKey key = key_iter.next();
							if (key.isAcceptable()) {
								ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key
										.channel();
								SocketChannel channel = serverSocketChannel
										.accept();

								// accept on a non-blocking channel returns null when no connection
								// is pending.
								if (channel == null) {
									continue;
								}
								channel.configureBlocking(false);
								// each accepted channel gets its own selector
								SelectionKey selectionKey = channel.register(
										Selector.open(), SelectionKey.OP_READ);

								NioProcessor processor = createNioProcessor(channel,
										selectionKey, mStopHandler);
								if (processor != null) {
									processors.add(processor);
									GlobalUtil.threadExecutor().execute(processor);
								}
							}
							// Selected keys must be removed by hand, or the same key is reported
							// again on the next select.
							key_iter.remove();
						}
					} else { // bad case : closing, closed
						// While closing, tell every processor once to close, then poll every 100 ms
						// until each has reported that it stopped.
						if (processors.size() == 0) {
							break;
						}
						if (!processorsTold) {
							for (NioProcessor processor : processors) {
								processor.startClosing();
							}
							processorsTold = true;
						}
						Thread.sleep(100);
					}
				} catch (Throwable e) {
					// Errors are logged and the loop goes on, so one failed accept does not end
					// the worker.
					e.printStackTrace(System.err);
					continue;
				}
			}
			
			try {
				unbind();
				if (processors.size() > 0) {
					throw new Exception("Error! " + processors.size()
							+ " IoProcessors are still running while closing SocketAcceptor.");
				}			
			} catch (Exception e) {
				e.printStackTrace(System.err);
			} finally {
				// The flags are reset and onStopped is posted even when unbind throws.
				isClosing = false;
				isStopped = true;
				System.out.println(Thread.currentThread().getId() + " SocketAcceptor stopped.");
				GlobalUtil.threadExecutor().execute(new Runnable() {
					public void run() {
						acceptorHandler.onStopped();
					}
				});
			}
		}
	}
}
