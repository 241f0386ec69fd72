package com.dalbemex.dankeshare.data.enums;

/**
 * Status of a share circle client.
 */
public enum ClientStatus {
	UNCONNECTED,
	CONNECTED,
	JOINED,
	REJECTED,
}
