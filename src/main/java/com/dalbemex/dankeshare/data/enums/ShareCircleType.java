package com.dalbemex.dankeshare.data.enums;

/**
 * How a share circle is reached.
 */
public enum ShareCircleType {
	WIFIAP,
	WIFILAN,
	WIFIDIRECT,
}
