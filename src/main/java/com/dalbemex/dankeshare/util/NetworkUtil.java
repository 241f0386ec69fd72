package com.dalbemex.dankeshare.util;

/**
 * Settings of the multicast that announces LAN share circles.
 */
public class NetworkUtil {

	/** An administratively scoped group, kept inside the local network. */
	public static final String LAN_MULTICAST_IP = "239.255.42.99";

	public static final int LAN_MULTICAST_PORT = 9998;

	/** The largest announcement in bytes, and the size of the receive buffer. */
	public static final int LAN_MULTICAST_MAX_DATA_LENGTH = 128;

	/** Time between two announcements, in milliseconds. */
	public static final int LAN_MULTICAST_INTERVAL = 1000;

}
