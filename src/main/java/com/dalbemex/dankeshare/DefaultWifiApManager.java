/*
 * Drives this device's soft AP through WifiManager and reports each outcome to an OperationResult.
 * createWifiApConfig builds a WPA2-PSK configuration. openWifiAp starts the AP with it, and
 * closeWifiAp stops it; each then polls getWifiApState for up to ten seconds before answering.
 * saveWifiState records whether station Wi-Fi is on, and restoreWifiState later sets it back to
 * that value. Calling restore without an earlier save turns Wi-Fi off, because the field starts
 * false. getApLocalIp reads the address of the current connection.
 */
package com.dalbemex.dankeshare;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.dalbemex.dankeshare.util.LogUtil;

/**
 * Opens and closes this device's hotspot through the soft-AP calls of {@link WifiManager}, and
 * waits for its state before answering.
 */
public class DefaultWifiApManager implements WifiApManager {

	/** The longest wait for the hotspot's state, in milliseconds. */
	private static final int AP_STATE_TIMEOUT = 10000;

	private WifiManager wifiManager;
	/**
	 * Wi-Fi on or off as recorded by saveWifiState; false until that is called.
	 */
	private boolean wifiEnabled;

	public DefaultWifiApManager(Context context) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public WifiConfiguration createWifiApConfig(String ssid, String password) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		config.preSharedKey = password;
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
		return config;
	}

	@Override
	public void openWifiAp(WifiConfiguration apConfig, OperationResult result) {
		// Short-circuit order: if startSoftAp refuses, the wait is skipped and the failure is
		// immediate. If it accepts, the call still fails when the state has not reached ENABLED
		// within the timeout.
		if (wifiManager.startSoftAp(apConfig) && waitForApState(WifiManager.WIFI_AP_STATE_ENABLED)) {
			result.onSucceed();
		} else {
			Log.d(LogUtil.LOG_TAG, "Opening WiFi AP failed.");
			result.onFailed();
		}
	}

	@Override
	public void closeWifiAp(OperationResult result) {
		// An AP that is already disabled counts as closed without calling stopSoftAp, so closing
		// twice still succeeds.
		if (wifiManager.getWifiApState() == WifiManager.WIFI_AP_STATE_DISABLED
				|| (wifiManager.stopSoftAp() && waitForApState(WifiManager.WIFI_AP_STATE_DISABLED))) {
			result.onSucceed();
		} else {
			Log.d(LogUtil.LOG_TAG, "Closing WiFi AP failed.");
			result.onFailed();
		}
	}

	@Override
	public void saveWifiState() {
		wifiEnabled = wifiManager.isWifiEnabled();
	}

	@Override
	public void restoreWifiState(OperationResult result) {
		if (wifiManager.setWifiEnabled(wifiEnabled)) {
			result.onSucceed();
		} else {
			result.onFailed();
		}
	}

	@Override
	public String getApLocalIp() {
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		// An address of 0 means there is none. Formatter reads the int lowest byte first, so
		// 0x0100007F becomes 127.0.0.1.
		return ip == 0 ? null : Formatter.formatIpAddress(ip);
	}

	private boolean waitForApState(int state) {
		// Checks every 100 ms, which gives at most 100 checks over the 10-second limit. The limit
		// counts sleeps, not clock time.
		for (int waited = 0; waited < AP_STATE_TIMEOUT; waited += 100) {
			if (wifiManager.getWifiApState() == state) {
				return true;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.e(LogUtil.LOG_TAG, Log.getStackTraceString(e));
			}
		}
		return false;
	}

}
