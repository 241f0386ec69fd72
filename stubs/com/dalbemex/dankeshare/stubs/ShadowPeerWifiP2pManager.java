package com.dalbemex.dankeshare.stubs;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for this device's Wi-Fi Direct radio, which Robolectric does not have: a shadow of
 * WifiP2pManager whose discovery succeeds and whose peer request hands over the peers that the
 * run has set. All else is Robolectric's own ShadowWifiP2pManager.
 */
@Implements(WifiP2pManager.class)
public class ShadowPeerWifiP2pManager extends ShadowWifiP2pManager {

	private final List<WifiP2pDevice> peers = new CopyOnWriteArrayList<WifiP2pDevice>();

	public void setPeers(List<WifiP2pDevice> peers) {
		this.peers.clear();
		this.peers.addAll(peers);
	}

	@Implementation
	protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		listener.onSuccess();
	}

	@Implementation
	protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
		listener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(peers)));
	}

}
