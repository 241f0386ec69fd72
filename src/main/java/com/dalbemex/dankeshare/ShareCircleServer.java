package com.dalbemex.dankeshare;

import android.util.Log;

import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.ShareCircleInfo;
import com.dalbemex.dankeshare.data.enums.ShareCircleClientMessageType;
import com.dalbemex.dankeshare.data.enums.ShareCircleServerMessageType;
import com.dalbemex.dankeshare.util.LogUtil;
import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.helper.ForestMessageServer;
import com.dalbemex.forest.core.helper.ForestMessageServerEvents;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class represents a provider(server) of share circle. It wraps the detail of calling a forest server, parsing message
 * and sending message, so that user of this class can only think about the logic about share circle provider(server). 
 */
public abstract class ShareCircleServer {
    protected volatile ClientInfo myInfo;
    protected volatile ShareCircleInfo shareCircleInfo;
    private volatile ForestMessageServer messageServer = null;
	private volatile Map<ClientInfo, NioSession> clientSessionMap;
	private volatile Map<NioSession, ClientInfo> allClients;
	private volatile List<ClientInfo> acceptedClients;
	private volatile OperationResult startServerResult;	
	private volatile boolean isDestroyingServer = false;
	
	/**
	 * Empty all data when this server is stopped.
	 */
	protected void clearData() {
		clientSessionMap.clear();
		allClients.clear();
		acceptedClients.clear();
	}
	
	public ShareCircleServer() {
		super();
		
		clientSessionMap = new HashMap<ClientInfo, NioSession>();
		allClients = new HashMap<NioSession, ClientInfo>();
		acceptedClients = new CopyOnWriteArrayList<ClientInfo>();
		messageServer = new ForestMessageServer(serverEventsHandler);
	}
	
    /**
     * Start share circle server.
     * @param shareCircleInfo
     * Initialized information of the share circle.
     * @param myInfo
     * The information of this provider(server).
     * @param maxClients
     * Maximum clients allowed by this share circle.
     * @param startServerResult
     * The result of this operation.
     */
	public void startServer(ShareCircleInfo shareCircleInfo, ClientInfo myInfo, int maxClients, OperationResult startServerResult) {
		if (messageServer.isClosed()) {
			this.myInfo = myInfo;
	        Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " Server IP: " + this.myInfo.ip);  
			this.shareCircleInfo = shareCircleInfo;
			this.shareCircleInfo.maxClients = maxClients;
			Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " ShareCircleServer IP: " + this.shareCircleInfo.serverIP);  
			this.startServerResult = startServerResult;
			messageServer.startServer();
		} else {
		    Log.d(LogUtil.LOG_TAG, "ShareCircleServer not stopped.");
			if (startServerResult != null) {
				startServerResult.onFailed();
			}
		}
	}
	
	/**
	 * This method is used to determine whether server isClosing.
	 */
	public boolean isClosing() {
		return isDestroyingServer;
	}
	
	/**
	 * This method is used to determine whether server has been started or stopped.
	 */
	public boolean isStopped() {
		return messageServer.isClosed();
	}
	
	public ClientInfo getMyInfo() {
		return myInfo.getCopy();
	}

	/**
	 * Get all clients accepted by this provider(server).
	 */
	public List<ClientInfo> getAllAcceptedClients() {
		List<ClientInfo> clients = new ArrayList<ClientInfo>();
		for (ClientInfo client : acceptedClients) {
			clients.add(client);
		}
		return clients;
	}

	/**
	 * Kick off a specified client.
	 * @param client
	 * Client to be kicked off.
	 */
	public void kickOffClient(ClientInfo client) {
		NioSession clientSession = clientSessionMap.get(client);
		UserMessage kickMessage = new UserMessage();
		kickMessage.messageType = ShareCircleServerMessageType.KICK_OFF.intValue();
		kickMessage.messageData = client;
		sendServerMessage(clientSession, kickMessage);
		if (clientSession != null) {
			clientSession.startClosing(true);
		}
	}

	/**
	 * Send data packet to a specified client.
	 * @param client
	 * Client which will receive this data packet.
	 * @param data
	 * Data packet to be sent.
	 */
	public void sendDataToClient(ClientInfo client, byte[] data) {
		UserMessage message = new UserMessage();
		NioSession clientSession = clientSessionMap.get(client);
		if (clientSession != null) {
			message.messageType = ShareCircleServerMessageType.DATA_PACKET.intValue();
			message.messageData = data;
			sendServerMessage(clientSession, message);
		}
	}

	/**
	 * Destroy this server and disconnect all connections with clients. This method sends exit
	 * notification messages to all connected clients so that all clients exit and disconnect from 
	 * this server gracefully.
	 */
	public void destroyServer() {
		Log.d(LogUtil.LOG_TAG, "Start closing ShareCircleServer...");
		isDestroyingServer = true;
		UserMessage msgExit = new UserMessage();
		for (NioSession clientSession : clientSessionMap.values()) {
			if (clientSession != null) {
				msgExit.messageType = ShareCircleServerMessageType.SERVER_EXITED.intValue();
				sendServerMessage(clientSession, msgExit);
				clientSession.startClosing(true);
			}
		}
		messageServer.startClosing();
	}
	
	protected void onServerStopped() {
		isDestroyingServer = false;
		clearData();
	}
	
	protected void sendServerMessage(NioSession session, UserMessage message) {
		if (allClients.containsKey(session)) {
			ClientInfo clientInfo = allClients.get(session);
			if (clientInfo != null) {
                Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " " + LogUtil.logServerMessageSend(message, clientInfo));
				session.sendMessage(CoreMessageType.USER_MESSAGE, message);
			}
		}
	}
	
	/**
	 * Notify all clients that client joined this share circle has exited.
	 * @param exitClient
	 * Information of client which has exited.
	 */
	protected void onAcceptedClientExited(ClientInfo exitClient) {
		acceptedClients.remove(exitClient);
		shareCircleInfo.acceptedClients = acceptedClients.size();
		
		UserMessage msgExit = new UserMessage();
		for (ClientInfo client : acceptedClients) {
			NioSession clientSession = clientSessionMap.get(client);
			if (clientSession != null) {
				msgExit.messageType = ShareCircleServerMessageType.CLIENT_EXITED.intValue();
				msgExit.messageData = exitClient;
				sendServerMessage(clientSession, msgExit);
			}
		}
		clientSessionMap.remove(exitClient);
	}
	
	private void onClientSessionClosed(NioSession session) {
		ClientInfo client = allClients.remove(session);
		// A client that was never accepted leaves its entry here too, or registering again with
		// the same information would not be stored.
		if (client != null) {
			clientSessionMap.remove(client, session);
		}
	}
	
	private void returnShareCircleInfo(ClientInfo client) {
		NioSession clientSession = clientSessionMap.get(client);
		UserMessage message = new UserMessage();
		message.messageType = ShareCircleServerMessageType.RETURN_SHARE_CIRCLE_INFO.intValue();
		message.messageData = shareCircleInfo;
		sendServerMessage(clientSession, message);
	}
	
	public void acceptClient(ClientInfo newClient) {
		UserMessage message = new UserMessage();
		NioSession clientSession = clientSessionMap.get(newClient);
		if (clientSession != null) {
			message.messageType = ShareCircleServerMessageType.ACCEPT_JOIN.intValue();
			sendServerMessage(clientSession, message);
		}
		acceptedClients.add(newClient);
		shareCircleInfo.acceptedClients = acceptedClients.size();
		Log.d(LogUtil.LOG_TAG, "Accept client " + newClient.ip);
	}
	
	public void rejectClient(ClientInfo newClient) {
		NioSession clientSession = clientSessionMap.get(newClient);
		UserMessage message = new UserMessage();
		message.messageType = ShareCircleServerMessageType.REJECT_JOIN.intValue();
		sendServerMessage(clientSession, message);
		Log.d(LogUtil.LOG_TAG, "Reject client " + newClient.ip);
	}
	
	protected void onClientRequestEnter(ClientInfo newClient) {
		acceptClient(newClient);
	}
	
	protected abstract void onClientRequestSynchronize(ClientInfo synchronizeClient);
	
	public void informAllAcceptedClients(ClientInfo newClient) {
		NioSession clientSession = clientSessionMap.get(newClient);
		if (clientSession != null) {
			for (ClientInfo client : acceptedClients) {
				// Send the information of each accepted client to the requesting client, each in
				// a message of its own, since queued messages are encoded only when written.
				UserMessage message = new UserMessage();
				message.messageType = ShareCircleServerMessageType.CLIENT_JOINED.intValue();
				message.messageData = client;
				sendServerMessage(clientSession, message);
			}
		}
	}
	
	public void distributeDataToAllClients(byte[] data) {
		UserMessage distributeMsg = new UserMessage();
		for (ClientInfo client : acceptedClients) {
			NioSession clientSession = clientSessionMap.get(client);
			if (clientSession != null) {
				distributeMsg.messageType = ShareCircleServerMessageType.DATA_PACKET.intValue();
				distributeMsg.messageData = data;
				sendServerMessage(clientSession, distributeMsg);
			}
		}
	}
	
	public void distributeDataToOthers(byte[] data, ClientInfo sendClient) {
		UserMessage distributeMsg = new UserMessage();
		for (ClientInfo client : acceptedClients) {
			if (!client.equals(sendClient)) {
				NioSession clientSession = clientSessionMap.get(client);
				if (clientSession != null) {
					distributeMsg.messageType = ShareCircleServerMessageType.DATA_PACKET.intValue();
					distributeMsg.messageData = data;
					sendServerMessage(clientSession, distributeMsg);
				}
			}
		}
	}
	
	protected abstract void onDataReceived(ClientInfo sender, byte[] data);
	
	protected void onClientMessageReceived(UserMessage message) {
	}
	
	private ForestMessageServerEvents serverEventsHandler = new ForestMessageServerEvents() {
		@Override
		public void onMessageReceived(UserMessage message) {
			NioSession clientSession = message.session; 
			ClientInfo sender;
			ShareCircleClientMessageType messageType = ShareCircleClientMessageType.parseFromInt(message.messageType);
			if (messageType.equals(ShareCircleClientMessageType.REGISTER_CLIENT)) {
				ClientInfo client = (ClientInfo) message.messageData;
				sender = client;
				if (!clientSessionMap.containsKey(client)) {
					clientSessionMap.put(client, clientSession);
					allClients.put(clientSession, client);
				}
			} else {
				sender = allClients.get(clientSession);
			}
	        Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " " + LogUtil.logClientMessageReceived(message, sender));
			switch (messageType) {
				case REGISTER_CLIENT: {
					UserMessage registerAcceptMsg = new UserMessage();
					registerAcceptMsg.messageType = ShareCircleServerMessageType.ACCEPT_REGISTER.intValue();
					sendServerMessage(clientSession, registerAcceptMsg);
					break;
				}
				case QUERY_SHARE_CIRCLE_INFO: {
					returnShareCircleInfo(sender);
					break;
				}
				case REQUEST_ENTER: {
					if (sender.equals(myInfo)) {
						// Auto-accept self enter request.
						acceptClient(sender);
					} else if (shareCircleInfo.isFull()) {
						rejectClient(sender);
					} else {
						onClientRequestEnter(sender);
					}
					break;
				}
				case REQUEST_SYNCHRONIZE: {
					onClientRequestSynchronize(sender);
					break;
				}
				case EXIT_SHARE_CIRCLE: {
					clientSession.startClosing(true);
					break;
				}
				case GET_ALL_CLIENTS: {
					informAllAcceptedClients(sender);
					break;
				}
				case AUTO_DISTRIBUTE_DATA: {
					byte[] data = (byte[]) message.messageData;
					distributeDataToAllClients(data);
					break;
				}
				case DISTRIBUTE_DATA_TO_OTHERS: {
					byte[] data = (byte[]) message.messageData;
					distributeDataToOthers(data, sender);
					break;
				}
				case DATA_PACKET: {
					byte[] data = (byte[]) message.messageData;
					onDataReceived(sender, data);
					break;
				}
				default: {
					onClientMessageReceived(message);
					break;
				}
			}
		}

		@Override
		public void onSessionOpened(NioSession session) {
            Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " IoSession opened on server.");
		}

		@Override
		public void onSessionClosed(NioSession session) {
			ClientInfo leftClient;
			if (allClients.containsKey(session)) {
				leftClient = allClients.get(session);
	            Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " IoSession of " + leftClient.ip + "(" + leftClient.name + ")" + " closed on server.");
				if (!isDestroyingServer) {
					// The client left while the server is not shutting down.
					if (acceptedClients.contains(leftClient)) {
						onAcceptedClientExited(leftClient);
					}
				}
			} else {
	            Log.d(LogUtil.LOG_TAG, Thread.currentThread().getId() + " No client information found on session " + session.toString() + ". Session closed."); 
			}
			onClientSessionClosed(session);
		}

		@Override
		public void onServerStarted() {
			if (startServerResult != null) {
				startServerResult.onSucceed();
			}
		}

		@Override
		public void onServerStartFailed() {
			if (startServerResult != null) {
				startServerResult.onFailed();
			}
		}

		@Override
		public void onServerStoped() {
			onServerStopped();
		}
	};
}
