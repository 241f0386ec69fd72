/*
 * Shared numeric settings for the message layer: the default port, the keep-alive interval and
 * timeout in seconds, buffer and packet size limits, and the tags that mark a payload's type.
 */
package com.dalbemex.forest.core.message;

public class CoreMessageConsts {
	public final static int DEFAULT_MESSAGE_SERVER_PORT = 9999;

	public final static int DEFAULT_KEEP_ALIVE_INTERVAL = 3; // unit: second
	public final static int DEFAULT_SESSION_TIMEOUT_TIME = 8; // unit: second

	public final static int MAX_SESSION_RW_BUFFER_SIZE = 51216;

	public final static int MAX_DATA_PACKET_SIZE = 32 * 1024;

	public final static int DATA_TYPE_BYTE_ARRAY = 0xFF;
	public final static int DATA_TYPE_OBJECT = 99;

	public final static int UNKNOWN_USER_MESSAGE_TYPE = -1;

}
