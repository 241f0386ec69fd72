package com.dalbemex.dankeshare.data;

import android.net.wifi.p2p.WifiP2pDevice;

import com.dalbemex.dankeshare.data.enums.ShareCircleType;

/**
 * A Wi-Fi Direct peer found while searching.
 */
public class WifiDirectShareCircleInfo extends ShareCircleInfo {

	private static final long serialVersionUID = 2957730149981226654L;

	/**
	 * The peer device. Not serialized.
	 */
	public transient WifiP2pDevice device;

	public WifiDirectShareCircleInfo(String name, ShareCircleAppInfo appInfo) {
		super(name, ShareCircleType.WIFIDIRECT, appInfo);
	}

}
