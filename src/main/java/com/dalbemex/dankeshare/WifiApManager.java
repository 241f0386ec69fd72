package com.dalbemex.dankeshare;

import android.net.wifi.WifiConfiguration;

/**
 * This interface abstracts the operations to manipulate WiFi AP.
 */
public interface WifiApManager {
	public WifiConfiguration createWifiApConfig(String ssid, String password);
	
	/**
	 * Create an AP and open it.
	 * @param apConfig
	 * Configuration of created SoftAP.
	 */
	public void openWifiAp(WifiConfiguration apConfig, OperationResult result);
	
	/**
	 * Close a opened WiFi AP.
	 */
	public void closeWifiAp(OperationResult result);
	
	/**
	 * Save current WiFi state.
	 */
	public void saveWifiState();
	
	/**
	 * Restore WiFi state saved by {@link #saveWifiState()}.
	 */
	public void restoreWifiState(OperationResult result);
	
	/**
	 * Get the IP address of this WiFi Ap.
	 */
	public String getApLocalIp();
}
