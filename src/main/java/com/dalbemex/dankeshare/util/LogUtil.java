/*
 * Builds log lines for share circle traffic. Each public method names the direction and the peer,
 * and describes the message through a private helper. That helper turns the type code into a name
 * using the client or the server enum.
 */
package com.dalbemex.dankeshare.util;

import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.enums.ShareCircleClientMessageType;
import com.dalbemex.dankeshare.data.enums.ShareCircleServerMessageType;
import com.dalbemex.forest.core.message.UserMessage;

/**
 * Tag and descriptions of share circle messages for the log.
 */
public class LogUtil {

	public static final String LOG_TAG = "DankeShare";

	public static String logClientMessageSend(UserMessage message) {
		return "Client sends " + clientMessage(message) + ".";
	}

	public static String logClientMessageReceived(UserMessage message, ClientInfo sender) {
		return "Server receives " + clientMessage(message) + " from " + client(sender) + ".";
	}

	public static String logServerMessageSend(UserMessage message, ClientInfo receiver) {
		return "Server sends " + serverMessage(message) + " to " + client(receiver) + ".";
	}

	public static String logServerMessageReceived(UserMessage message) {
		return "Client receives " + serverMessage(message) + ".";
	}

	private static String clientMessage(UserMessage message) {
		// The raw code follows the name, so an unlisted code still shows its number, for example
		// UNKNOWN(1000).
		return ShareCircleClientMessageType.parseFromInt(message.messageType).valueText()
				+ "(" + message.messageType + ")";
	}

	private static String serverMessage(UserMessage message) {
		return ShareCircleServerMessageType.parseFromInt(message.messageType).valueText()
				+ "(" + message.messageType + ")";
	}

	private static String client(ClientInfo client) {
		// A null client prints as "unknown client" instead of throwing.
		return client == null ? "unknown client" : client.ip + "(" + client.name + ")";
	}

}
