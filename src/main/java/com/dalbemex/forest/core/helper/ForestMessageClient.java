/*
 * Connects to a message server through NioSocketConnector on a pool thread and exchanges
 * USER_MESSAGE messages. The current session is known only through ioHandler: onSessionOpened
 * stores it and onSessionClosed clears it. disconnect, startClosing and sendMessage act on that
 * field and do nothing while it is null, and isConnected just tests it. Incoming user messages get
 * their session attached before reaching the handler.
 */
package com.dalbemex.forest.core.helper;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.NioSessionEvents;
import com.dalbemex.forest.core.NioSocketConnector;
import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageConsts;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;
import com.dalbemex.forest.core.util.GlobalUtil;

public class ForestMessageClient {
	
	private NioSocketConnector socketConnector;
	private ForestMessageClientEvents clientEventsHandler;
	private NioSession clientSession;
	private String serverIp;
	private int serverPort;

	public ForestMessageClient(ForestMessageClientEvents clientEventsHandler) {
		this.socketConnector = new NioSocketConnector();
		this.clientEventsHandler = clientEventsHandler;
		this.clientSession = null;
	}
	
	public void connectToServer(String serverIp) {
		// Also the default port of ForestMessageServer.startServer().
		connectToServer(serverIp, CoreMessageConsts.DEFAULT_MESSAGE_SERVER_PORT);
	}
	
	/**
	 * Returns at once; the connect runs on a pool thread and an exception there is reported
	 * through onConnectFailed.
	 */
	public void connectToServer(String serverIp, int serverPort) {
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		
		GlobalUtil.threadExecutor().execute (new Runnable() {
			@Override
			public void run() {				
				try {
					connect();
				} catch (Exception e) {
					e.printStackTrace(System.err);
					clientEventsHandler.onConnectFailed();
				}
			}
		});
	}

	private void connect() throws Exception {
		socketConnector.startAsMessageClient(serverIp, serverPort, ioHandler);
	}
	
	/**
	 * Only runs when there is no session; tries up to maxAttempt times, sleeping 3 s after each
	 * failure. With maxAttempt 3 and every attempt failing, the callback fires after about 9 s;
	 * with maxAttempt 0 the loop is skipped and onConnectFailed fires at once.
	 */
	public void reconnect(int maxAttempt) {
		if (clientSession == null) {
			GlobalUtil.threadExecutor().execute (new Runnable() {
				
				@Override
				public void run() {
					int attempt = 0;
					while(attempt < maxAttempt) {
						try {
							// A successful connect leaves the loop before attempt is incremented,
							// so attempt stays below maxAttempt and no failure is reported.
							connect();
							// 退出循环
							break;
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}
						
						try {
							// 每3s尝试一次
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace(System.err);
						}
						attempt++;
					}
					
					// Failure is judged by whether every attempt threw. A session opens on the
					// processor thread, so it may not be set yet when connect() has returned.
					if (attempt == maxAttempt) {
						clientEventsHandler.onConnectFailed();
					}
				}
			});
		}
	}
	
	public void disconnect() {
		if (clientSession != null) {
			clientSession.startClosing(true);
		}
	}
	
	public boolean isConnected() {
		if (clientSession != null) {
			// 注意：此处并没有去判断clientSession是否已经成功关闭，仅用来判断此会话对象是否已经初始化
			return true;
		} else {
			return false;
		}
	}
	
	public void startClosing(boolean isExceptionOccur) {
		if (clientSession != null) {
			clientSession.startClosing(isExceptionOccur);
		}
	}
	
	/**
	 * Without a session the message is dropped with no notice.
	 */
	public void sendMessage(UserMessage message) {
		if (clientSession != null) {
			clientSession.sendMessage(CoreMessageType.USER_MESSAGE, message);
		}
	}
	
	private NioSessionEvents ioHandler = new NioSessionEvents() {

		@Override
		public void onSessionOpened(NioSession session) {
			clientSession = session;
			clientEventsHandler.onSessionOpened(session);
		}

		@Override
		public void onSessionClosed(NioSession session) {
			clientSession = null;
			clientEventsHandler.onSessionClosed(session);
		}

		@Override
		public void onExceptionCaught(NioSession session, Throwable cause) {
			System.err.println(Thread.currentThread().getId() + " Exception caught on session " + session.toString() + ". " + cause.toString());
			cause.printStackTrace(System.err);
		}

		@Override
		public void onMessageReceived(NioSession session, CoreMessage message) {
			if (message.getType().equals(CoreMessageType.USER_MESSAGE)) {
				UserMessage userMessage = (UserMessage) message.getMessageData();
				// Attached so the handler can reply on the session the message came from.
				userMessage.session = session;
				clientEventsHandler.onMessageReceived(userMessage);
			}
		}
		
	};
}
