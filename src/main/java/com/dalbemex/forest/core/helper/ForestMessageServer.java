/*
 * Runs a message server on a NioSocketAcceptor and delivers incoming USER_MESSAGE payloads to the
 * event handler from one MessageWorker thread instead of the session callbacks. Session callbacks
 * attach the session and queue each message; the worker, started when the acceptor reports
 * onStarted, polls the queue until the acceptor is closed. isClosed needs both the acceptor closed
 * and the worker stopped.
 */
package com.dalbemex.forest.core.helper;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.NioSessionEvents;
import com.dalbemex.forest.core.NioSocketAcceptor;
import com.dalbemex.forest.core.SocketAcceptorEvents;
import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageConsts;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;
import com.dalbemex.forest.core.util.GlobalUtil;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ForestMessageServer {

	private NioSocketAcceptor socketAcceptor;
	private MessageWorker messageWorker;
	private ForestMessageServerEvents serverEventsHandler;

	public ForestMessageServer(ForestMessageServerEvents serverEventsHandler) {
		this.serverEventsHandler = serverEventsHandler;
		socketAcceptor = new NioSocketAcceptor(socketAcceptorHandler);
		messageWorker = new MessageWorker();
	}
	
	public void startServer() {
		startServer(CoreMessageConsts.DEFAULT_MESSAGE_SERVER_PORT,
				CoreMessageConsts.DEFAULT_SESSION_TIMEOUT_TIME);
	}
	
	public void startServer(int port, int sessionTimeout) {
		try {
			socketAcceptor.startAsMessageServer(port, sessionEventsHandler);
			// The timeout is applied only after the acceptor has been started.
			socketAcceptor.setSessionTimeout(sessionTimeout);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			serverEventsHandler.onServerStartFailed();
		}
	}
	
	public void startClosing() {
		socketAcceptor.startClosing();
	}
	
	public boolean isClosed() {
		return socketAcceptor.isClosed() && messageWorker.isStopped();
	}
	
	private SocketAcceptorEvents socketAcceptorHandler = new SocketAcceptorEvents() {
		
		@Override
		public void onStarted() {
			// The worker starts before onServerStarted is reported.
			messageWorker.start();	
			serverEventsHandler.onServerStarted();
		}
		
		@Override
		public void onStartFailed() {
			serverEventsHandler.onServerStartFailed();
		}
		
		@Override
		public void onStopped() {
			serverEventsHandler.onServerStoped();
		}
	};
	
    /**
     * Single consumer of the queue, so onMessageReceived calls run one at a time in queue order
     * across all sessions.
     */
    private class MessageWorker implements Runnable {

      private final Queue<UserMessage> messageQueue;
      private volatile boolean isStopped;
      
      public MessageWorker() {
    	  this.messageQueue = new ConcurrentLinkedQueue<UserMessage>();
    	  // Starts true so the worker counts as stopped until run begins.
    	  this.isStopped = true;
      }
      
      public void start() {
    	  GlobalUtil.threadExecutor().execute(this);
      }
      
      public boolean isStopped() {
    	  return isStopped;
      }
      
      public void addMessage(UserMessage message) {
        messageQueue.add(message);
      }

      @Override
      public void run() {
    	System.out.println(Thread.currentThread().getId() + " MessageWorker started.");
    	isStopped = false;
    	// Anything queued before the worker thread begins is discarded here.
    	messageQueue.clear();
        try {
          // Exits once the acceptor is closed; messages still queued then are not delivered.
          while(!socketAcceptor.isClosed()) {
            if( !messageQueue.isEmpty() ) {
              UserMessage message = messageQueue.poll();
              if( message != null ) {
            	serverEventsHandler.onMessageReceived(message);
              }
            } else {
              // While the queue is empty it checks every 50 ms, so a new message can wait up to
              // about that long.
              Thread.sleep(50);
            }
          }
        }catch(Exception ex) {
        	// An exception from the handler stops the worker and closes the whole acceptor.
        	socketAcceptor.startClosing();
            ex.printStackTrace(System.err);
        }
        isStopped = true;
    	System.out.println(Thread.currentThread().getId() + " MessageWorker stopped.");
      }
    }
	
	private NioSessionEvents sessionEventsHandler = new NioSessionEvents() {

		@Override
		public void onSessionOpened(NioSession session) {
			serverEventsHandler.onSessionOpened(session);
		}

		@Override
		public void onSessionClosed(NioSession session) {
			serverEventsHandler.onSessionClosed(session);			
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
				// Attached so the handler can reply on the session that sent it.
				userMessage.session = session;
				
				messageWorker.addMessage(userMessage);
			}
		}
		
	};
}
