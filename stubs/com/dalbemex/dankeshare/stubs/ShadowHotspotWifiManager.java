package com.dalbemex.dankeshare.stubs;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for this device's Wi-Fi hotspot hardware, which Robolectric does not have: a shadow of
 * WifiManager whose soft-AP calls keep the hotspot's on/off state and the configuration it was
 * started with, and fail while it is told to. All else is Robolectric's own ShadowWifiManager.
 */
@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {

	private volatile int apState = WifiManager.WIFI_AP_STATE_DISABLED;
	private volatile WifiConfiguration apConfiguration;
	private volatile boolean failing;

	/**
	 * While failing, the hotspot neither opens nor closes.
	 */
	public void setFailing(boolean failing) {
		this.failing = failing;
	}

	public WifiConfiguration getStartedConfiguration() {
		return apConfiguration;
	}

	@Implementation
	protected boolean startSoftAp(WifiConfiguration wifiConfig) {
		if (failing) {
			return false;
		}
		apConfiguration = wifiConfig;
		apState = WifiManager.WIFI_AP_STATE_ENABLED;
		return true;
	}

	@Implementation
	protected boolean stopSoftAp() {
		if (failing) {
			return false;
		}
		apState = WifiManager.WIFI_AP_STATE_DISABLED;
		return true;
	}

	@Implementation
	protected int getWifiApState() {
		return apState;
	}

}
