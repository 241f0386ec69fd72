package com.dalbemex.dankeshare;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi as a station: whether it is connected to a network, and scans for hotspots. Scan
 * results are broadcast with {@link WifiManager#SCAN_RESULTS_AVAILABLE_ACTION}.
 */
public class WifiConnectManager {

	private WifiManager wifiManager;

	public WifiConnectManager(Context context) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isWifiConnected() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info != null && info.getNetworkId() != -1;
	}

	public void searchWifiAp() {
		wifiManager.startScan();
	}

}
