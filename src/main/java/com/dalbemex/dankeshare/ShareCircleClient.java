package com.dalbemex.dankeshare;

import android.os.Handler;
import android.util.Log;

import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.ShareCircleInfo;
import com.dalbemex.dankeshare.data.enums.ClientStatus;
import com.dalbemex.dankeshare.data.enums.ShareCircleClientMessageType;
import com.dalbemex.dankeshare.data.enums.ShareCircleServerMessageType;
import com.dalbemex.dankeshare.util.LogUtil;
import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.helper.ForestMessageClient;
import com.dalbemex.forest.core.helper.ForestMessageClientEvents;
import com.dalbemex.forest.core.message.UserMessage;

/**
 * This class represents a client of share circle. It wraps the detail of calling a forest client, parsing message
 * and sending message, so that user of this class can only think about the logic about share circle client. 
 */
public abstract class ShareCircleClient {
	private ForestMessageClient messageClient;
	protected ClientInfo myInfo;
	protected ShareCircleInfo shareCircleInfo;
	private volatile OperationResult connectResult;
	private volatile ClientStatus clientStatus;
	private boolean disconnectByServer, disconnectByUser;
	
	public ShareCircleClient() {
		super();
		messageClient = new ForestMessageClient(clientEventsHandler);
		this.clientStatus = ClientStatus.UNCONNECTED;
		disconnectByServer = false;
		disconnectByUser = false;
	}
	
    /**
     * Connect to a specified share circle provider(server). 
     * @param shareCircleInfo
     * The provider(server) information.
     * @param myInfo
     * The inforamtion of this client.
     * @param handler
     * Not used.
     * @param connectResult
     * The result of this operation.
     */
	public void connectToShareCircle(ShareCircleInfo shareCircleInfo, 
			final ClientInfo myInfo, Handler handler, OperationResult connectResult) {
		this.shareCircleInfo = shareCircleInfo;
		this.myInfo = myInfo;
		this.connectResult = connectResult;
		messageClient.connectToServer(this.shareCircleInfo.serverIP);
		disconnectByUser = false;
		disconnectByServer = false;
	}
	
	/**
	 * Reconnect the client to a specified share circle.
	 * @param retryTimes
	 * The times of retry.
	 */
	public void reConnect(int retryTimes) {
		messageClient.reconnect(retryTimes);
	}
	
	/**
	 * Disconnect this client from connected provider(server).
	 * @param exitInitiatively
	 * Passed on to the message client when closing the connection.
	 */
	public void disconnect(boolean exitInitiatively) {
		disconnectByUser = true;
		exitShareCircle();
		messageClient.startClosing(exitInitiatively);
	}
	
	/**
	 * This method queries the information of share circle.
	 */
	public void queryShareCircleInfo() {
		UserMessage queryMsg = new UserMessage();
		queryMsg.messageType = ShareCircleClientMessageType.QUERY_SHARE_CIRCLE_INFO.intValue();
		sendClientMessage(queryMsg);
	}
	
	/**
	 * This method sends request to synchronize data between clients.
	 */
	public void requestSynchronize() {
		UserMessage requestSynchronizeMsg = new UserMessage();
		requestSynchronizeMsg.messageType = ShareCircleClientMessageType.REQUEST_SYNCHRONIZE.intValue();
		sendClientMessage(requestSynchronizeMsg);
	}

	public ClientInfo getMyInfo() {
		return myInfo.getCopy();
	}
	
	public ClientStatus getClientStatus() {
		return clientStatus;
	}

	/**
	 * Request server to enter the share circle.
	 */
	public void requestEnter() {
		UserMessage enterMessage = new UserMessage();
		enterMessage.messageType = ShareCircleClientMessageType.REQUEST_ENTER.intValue();
		enterMessage.messageData = myInfo;
		sendClientMessage(enterMessage);
	}
	
	/**
	 * Get all the clients joined this share circle.
	 */
	public void getAllClients() {
		UserMessage allClientsMessage = new UserMessage();
		allClientsMessage.messageType = ShareCircleClientMessageType.GET_ALL_CLIENTS.intValue();
		sendClientMessage(allClientsMessage);
	}

	/**
	 * Automatically distribute the specified data to all clients joined this share circle, even the client 
	 * which sends out this data.
	 * @param data
	 * Data to distribute.
	 */
	public void sendAutoDistributeData(byte[] data) {
		UserMessage autoDistributeMsg = new UserMessage();
		autoDistributeMsg.messageType = ShareCircleClientMessageType.AUTO_DISTRIBUTE_DATA.intValue();
		autoDistributeMsg.messageData = data;
		sendClientMessage(autoDistributeMsg);
	}
	
	/**
	 * Distribute the specified data to all clients except this client joined this share circle.
	 * @param data
	 * Data to distribute.
	 */
	public void distributeDataToOthers(byte[] data) {
		UserMessage distributeMsg = new UserMessage();
		distributeMsg.messageType = ShareCircleClientMessageType.DISTRIBUTE_DATA_TO_OTHERS.intValue();
		distributeMsg.messageData = data;
		sendClientMessage(distributeMsg);
	}

	/**
	 * Send data to provider(server) only.
	 * @param data
	 * Data to be sent.
	 */
	public void sendData(byte[] data) {
		UserMessage message = new UserMessage();
		message.messageType = ShareCircleClientMessageType.DATA_PACKET.intValue();
		message.messageData = data;
		sendClientMessage(message);
	}
		
	protected void sendClientMessage(UserMessage message) {
		if (messageClient.isConnected()) {
		    Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " " + LogUtil.logClientMessageSend(message));
            messageClient.sendMessage(message);
		}
	}
	
	private void registerClient() {
		UserMessage registerMessage = new UserMessage();
		registerMessage.messageType = ShareCircleClientMessageType.REGISTER_CLIENT.intValue();
		registerMessage.messageData = myInfo;
		sendClientMessage(registerMessage);
	}
	
	private void exitShareCircle() {
		UserMessage exitMessage = new UserMessage();
		exitMessage.messageType = ShareCircleClientMessageType.EXIT_SHARE_CIRCLE.intValue();
		exitMessage.messageData = myInfo;
		sendClientMessage(exitMessage);
		this.clientStatus = ClientStatus.CONNECTED;
	}

	public ShareCircleInfo getShareCircleInfo() {
		return shareCircleInfo;
	}

	/**
	 * This method is called when provider(server) accepts this client's join request.
	 * Before this callback event occurs, this client should send its information as
	 * a part of join request message.
	 */
	protected abstract void onJoinRequestAccepted();
	
	/**
	 * This method is called when provider(server) refuses this client's join request.
	 */
	protected abstract void onJoinRequestRejected();
	
	/**
	 * This method is called when this client disconnects from connected provider(server)
	 * by an exception. 
	 */
	protected abstract void onDisconnectedByException();
	
	/**
	 * This method is called when this client disconnects from connected provider(server)
	 * by user's operation.
	 */
	protected abstract void onDisconnectedByUser();
	
	/**
	 * This method is called when this client disconnects from connected provider(server)
	 * by provider.
	 */
	protected abstract void onDisconnectedByServer();
	
	/**
	 * This method is called when this client is kicked off by provider(server).
	 */
	protected abstract void onKickedOff();

	/**
	 * This method is called when other client joined this same share circle provided by
	 * connected provider(server). 
	 * @param newClient
	 * Information of this other client.
	 */
	protected abstract void onOtherClientJoined(ClientInfo newClient);
	
	/**
	 * This method is called when other client exited this same share circle provided by
	 * connected provider(server). 
	 * @param leftClient
	 * Information of this other client.
	 */
	protected abstract void onOtherClientExited(ClientInfo leftClient);
	
	/**
	 * This method is called when this client receives data sent by connected provider.
	 * @param data
	 * Received data.
	 */
	protected abstract void onDataReceived(byte[] data);
	
	/**
	 * This method is called when this client receives a message of a type not handled here.
	 * @param message
	 * Received message.
	 */
	protected void onServerMessageReceived(UserMessage message) {
	}
	
	private ForestMessageClientEvents clientEventsHandler = new ForestMessageClientEvents() {
		@Override
		public void onConnectFailed() {
			connectResult.onFailed();
		}

		@Override
		public void onSessionOpened(NioSession session) {
		    Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " Client " + myInfo.ip + " session opened.");
			clientStatus = ClientStatus.CONNECTED;
			registerClient();
		}

		@Override
		public void onSessionClosed(NioSession session) {
			clientStatus = ClientStatus.UNCONNECTED;
			if (disconnectByServer) {
			    Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " Client " + myInfo.ip + " disconnected by Server.");
				onDisconnectedByServer();
			} else if (disconnectByUser) {
                Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " Client " + myInfo.ip + " disconnected by User.");
				onDisconnectedByUser();
			} else {
                Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " Client " + myInfo.ip + " disconnected by Exception.");
				onDisconnectedByException();
			}
		}

		@Override
		public void onMessageReceived(UserMessage message) {
			ShareCircleServerMessageType messageType = ShareCircleServerMessageType.parseFromInt(message.messageType);
			Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " " + LogUtil.logServerMessageReceived(message));
			switch (messageType) {
				case ACCEPT_REGISTER: {
					connectResult.onSucceed();
					break;
				}
				case RETURN_SHARE_CIRCLE_INFO: {
					shareCircleInfo = (ShareCircleInfo) message.messageData;
					break;
				}
				case ACCEPT_JOIN: {
					clientStatus = ClientStatus.JOINED;
					onJoinRequestAccepted();
					break;
				}
				case REJECT_JOIN: {
					clientStatus = ClientStatus.REJECTED;
					onJoinRequestRejected();
					break;
				}
				case CLIENT_JOINED: {
					ClientInfo client = (ClientInfo) message.messageData;
					onOtherClientJoined(client);
					break;
				}
				case CLIENT_EXITED: {
					ClientInfo client = (ClientInfo) message.messageData;
					onOtherClientExited(client);
					break;
				}
				case SERVER_EXITED: {
					disconnectByServer = true;
					messageClient.startClosing(true);
					break;
				}
				case KICK_OFF: {
					onKickedOff();
					break;
				}
				case DATA_PACKET: {
					byte[] data = (byte[]) message.messageData;
					onDataReceived(data);
					break;
				}
				default: {
					onServerMessageReceived(message);
					break;
				}
			}
		}
	};
}
