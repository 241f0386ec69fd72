/*
 * Finds Wi-Fi Direct peers through WifiP2pManager. The constructor opens a channel on the main
 * looper when the service exists, and check reports whether both the manager and the channel are
 * present. discoverPeers starts a discovery and then routes the peer list to the listener set
 * beforehand. Callers need check to pass and setPeerListListener to have been called before
 * discoverPeers, because both fields are used directly there.
 */
package com.dalbemex.dankeshare;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.util.Log;

import com.dalbemex.dankeshare.util.LogUtil;

/**
 * Finds Wi-Fi Direct peers. Each discovery hands the peer list listener one list, an empty one
 * when the discovery fails.
 */
public class WifiDirectManager {

	private WifiP2pManager wifiP2pManager;
	private WifiP2pManager.Channel channel;
	private WifiP2pManager.PeerListListener peerListListener;

	public WifiDirectManager(Context context) {
		wifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		if (wifiP2pManager != null) {
			// Callbacks on this channel run on the main thread.
			channel = wifiP2pManager.initialize(context, Looper.getMainLooper(), null);
		}
	}

	/**
	 * Whether this device can use Wi-Fi Direct.
	 */
	public boolean check() {
		return wifiP2pManager != null && channel != null;
	}

	public void setPeerListListener(WifiP2pManager.PeerListListener peerListListener) {
		this.peerListListener = peerListListener;
	}

	public void discoverPeers() {
		wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {
				// Once discovery has started, the current peer list is requested and goes straight
				// to the listener.
				wifiP2pManager.requestPeers(channel, peerListListener);
			}

			@Override
			public void onFailure(int reason) {
				Log.d(LogUtil.LOG_TAG, "Discovering Wi-Fi Direct peers failed: " + reason);
				// A failure also ends with a list handed to the listener, so a search waiting on
				// peers still gets its answer.
				peerListListener.onPeersAvailable(new WifiP2pDeviceList());
			}
		});
	}

}
