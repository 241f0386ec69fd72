package com.dalbemex.dankeshare.data;

import android.net.wifi.ScanResult;

import com.dalbemex.dankeshare.data.enums.ShareCircleType;

/**
 * A share circle on a Wi-Fi hotspot: its name travels in the SSID, and the share key opens it.
 */
public class WifiApShareCircleInfo extends ShareCircleInfo {

	private static final long serialVersionUID = 4409163754287716805L;

	public String ssid;

	public String shareKey;

	/**
	 * The scan result it was found in. Not serialized.
	 */
	public transient ScanResult scanResult;

	public WifiApShareCircleInfo(String name, ShareCircleAppInfo appInfo) {
		super(name, ShareCircleType.WIFIAP, appInfo);
	}

}
