/*
 * Runs ShareCircleService end to end under Robolectric, with shadow classes for WifiManager and
 * WifiP2pManager and with ShareCircleTest's Provider and Member as server and own client. Each
 * test creates or searches circles. It then idles the main looper in idleUntil until the posted
 * results arrive. LAN sockets and multicast are real and use the loopback address. After each test
 * the provider is destroyed and awaited, so a later test does not find it still running.
 */
package com.dalbemex.dankeshare;

import static android.os.Looper.getMainLooper;
import static com.dalbemex.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;

import com.dalbemex.dankeshare.ShareCircleTest.Events;
import com.dalbemex.dankeshare.ShareCircleTest.Member;
import com.dalbemex.dankeshare.ShareCircleTest.Provider;
import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.ShareCircleAppInfo;
import com.dalbemex.dankeshare.data.ShareCircleInfo;
import com.dalbemex.dankeshare.data.WifiApShareCircleInfo;
import com.dalbemex.dankeshare.data.WifiDirectShareCircleInfo;
import com.dalbemex.dankeshare.data.enums.ClientStatus;
import com.dalbemex.dankeshare.data.enums.ShareCircleType;
import com.dalbemex.dankeshare.service.ShareCircleService;
import com.dalbemex.dankeshare.stubs.ShadowHotspotWifiManager;
import com.dalbemex.dankeshare.stubs.ShadowPeerWifiP2pManager;
import com.dalbemex.dankeshare.util.DigestUtil;
import com.dalbemex.dankeshare.util.NetworkUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHotspotWifiManager.class, ShadowPeerWifiP2pManager.class})
public class ShareCircleServiceTest {

	// Records the create result. The fields are volatile because the polling loop reads them while
	// a callback may set them from another thread.
	static class Created implements CreateShareCircleResult {
		volatile ShareCircleInfo info;
		volatile boolean failed;

		public void onSucceed(ShareCircleInfo newShareCircle) { info = newShareCircle; }
		public void onFailed() { failed = true; }
	}

	// Keeps the collection the search reported last. Each callback replaces it rather than adding
	// to it.
	static class Found implements SearchShareCircleCallback {
		volatile Collection<ShareCircleInfo> circles = new ArrayList<ShareCircleInfo>();
		volatile boolean failed;

		public void onFoundShareCircle(Collection<ShareCircleInfo> allFoudShareCircle) { circles = allFoudShareCircle; }
		public void onStartSearchingFailed() { failed = true; }

		<T extends ShareCircleInfo> List<T> of(Class<T> type) {
			// Filters by runtime class: of(ShareCircleInfo.class) returns every circle, and
			// of(WifiApShareCircleInfo.class) returns only hotspot circles.
			List<T> found = new ArrayList<T>();
			for (ShareCircleInfo circle : circles) {
				if (type.isInstance(circle)) {
					found.add(type.cast(circle));
				}
			}
			return found;
		}
	}

	private final Application context = RuntimeEnvironment.getApplication();
	private final Handler handler = new Handler(getMainLooper());
	private final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	// The shadow of the same WifiManager the service looks up. It sets connection info, scan
	// results and failures for the tests.
	private final ShadowHotspotWifiManager hotspot = Shadow.extract(wifiManager);
	private final ShareCircleAppInfo appInfo = new ShareCircleAppInfo();
	private final ShareCircleService service = new ShareCircleService(context, handler);
	private final Provider provider = new Provider();
	private final Member member = new Member();
	private final ClientInfo self = new ClientInfo();

	{
		// The name feeds the tag prefixed to SSIDs and announcements, so searches here accept only
		// names made with this app name.
		appInfo.name = "share circle test";
		self.name = "self";
	}

	private static void idleUntil(String what, BooleanSupplier condition) {
		// Each poll first runs the tasks posted to the main looper, because results arrive through
		// the Handler on it. The 40-second limit leaves room for the hotspot's 10-second state
		// wait.
		await(what, 40000, () -> {
			shadowOf(getMainLooper()).idle();
			return condition.getAsBoolean();
		});
	}

	// Network id 1 makes isWifiConnected true, since it checks for anything other than -1. The
	// loopback address becomes the serverIP the tests expect, 127.0.0.1.
	private void connectWifi() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setNetworkId(1);
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		hotspot.setConnectionInfo(info);
	}

	private static ScanResult scanResult(String ssid) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		return result;
	}

	private Created create(String name, ShareCircleType type) {
		Created created = new Created();
		// Every circle here allows 5 clients and uses the shared provider and member, so the
		// @After method stops whatever server was started.
		service.createShareCircle(name, type, appInfo, self, 5, provider, member, created);
		return created;
	}

	private void cancel(ShareCircleService service) {
		Events cancelled = new Events();
		service.cancelCommand(cancelled);
		// Waits only for onSucceed; a cancel that reports failed would time out here.
		idleUntil("command cancelled", () -> cancelled.list.contains("succeed"));
	}

	@After
	public void destroyProvider() {
		provider.destroyServer();
		idleUntil("provider stopped", provider::isStopped);
	}

	// A LAN circle is created, entered by its own member, found by a second service through the
	// multicast announcement, and then both commands are cancelled.
	@Test
	public void lanCircleIsCreatedAnnouncedAndFoundUntilCancelled() throws Exception {
		connectWifi();
		// The only scanned network is unrelated, so no hotspot circle can be reported.
		hotspot.setScanResults(List.of(scanResult("HomeNetwork")));
		Created created = create("lan circle", ShareCircleType.WIFILAN);
		idleUntil("circle created", () -> created.info != null);
		assertEquals("lan circle", created.info.name);
		assertEquals("127.0.0.1", created.info.serverIP);
		idleUntil("own member entered", () -> member.getClientStatus() == ClientStatus.JOINED);
		assertFalse(provider.isStopped());
		// The accepted list is compared with ClientInfo.equals, so an entry that came over the
		// socket matches self.
		assertEquals(List.of(self), provider.getAllAcceptedClients());

		// A second service plays another searching device. It shares the looper and the shadows
		// but keeps its own current command.
		ShareCircleService searcher = new ShareCircleService(context, handler);
		Found found = new Found();
		searcher.searchShareCircle(appInfo, found);
		// The circle is matched by type, name and server address, because the search may report
		// other circles as well.
		idleUntil("announced circle found", () -> found.of(ShareCircleInfo.class).stream().anyMatch(circle ->
				circle.type == ShareCircleType.WIFILAN && "lan circle".equals(circle.name) && "127.0.0.1".equals(circle.serverIP)));
		// The searcher is cancelled first. Each cancel waits until its tasks have ended, so
		// nothing is still announcing or searching when @After destroys the provider.
		cancel(searcher);
		cancel(service);
	}

	// Sends a longer announcement of another app and then a shorter one of this app to the same
	// group. A receiver reusing its buffer must read each packet only to that packet's length, or
	// the short name would pick up bytes of the longer one.
	@Test
	public void lanAnnouncementIsReadToItsOwnLength() throws Exception {
		connectWifi();
		hotspot.setScanResults(List.of(scanResult("HomeNetwork")));
		Found found = new Found();
		service.searchShareCircle(appInfo, found);
		ShareCircleAppInfo otherApp = new ShareCircleAppInfo();
		otherApp.name = "another app";
		// Both are built with a 128-byte limit, the multicast data size. At 6 tag characters plus
		// 41 name characters, neither is cut.
		byte[] longer = DigestUtil.createSSID(otherApp, "a circle of another app with a longer name", 128).getBytes(StandardCharsets.UTF_8);
		byte[] mine = DigestUtil.createSSID(appInfo, "short", 128).getBytes(StandardCharsets.UTF_8);
		InetAddress group = InetAddress.getByName(NetworkUtil.LAN_MULTICAST_IP);
		try (MulticastSocket socket = new MulticastSocket()) {
			// Both packets are resent on every poll, 200 ms apart, because the search may join the
			// group only after the first sends.
			idleUntil("announcement found", () -> {
				try {
					socket.send(new DatagramPacket(longer, longer.length, group, NetworkUtil.LAN_MULTICAST_PORT));
					socket.send(new DatagramPacket(mine, mine.length, group, NetworkUtil.LAN_MULTICAST_PORT));
					Thread.sleep(200);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				return !found.of(ShareCircleInfo.class).isEmpty();
			});
		}
		// Exactly one name, "short". The other app's announcement is dropped by its tag, and
		// leftover bytes would have altered the name.
		assertEquals(List.of("short"), found.of(ShareCircleInfo.class).stream().map(circle -> circle.name).toList());
		cancel(service);
	}

	@Test
	public void creationFailsWithoutAddressWithPortTakenOrWhenTheHotspotFails() throws Exception {
		// Without connectWifi there is no address, so both LAN and hotspot creation fail. The
		// hotspot is left disabled.
		Created noAddress = create("lan circle", ShareCircleType.WIFILAN);
		idleUntil("failure without address", () -> noAddress.failed);
		Created hotspotWithoutAddress = create("hotspot circle", ShareCircleType.WIFIAP);
		idleUntil("hotspot failure without address", () -> hotspotWithoutAddress.failed);
		assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, wifiManager.getWifiApState());

		connectWifi();
		// Holding port 9999 makes creating the LAN circle fail.
		try (ServerSocket taken = new ServerSocket(9999)) {
			Created portTaken = create("lan circle", ShareCircleType.WIFILAN);
			idleUntil("failure with the port taken", () -> portTaken.failed);
			// The announcements have stopped with the command, so nothing is left to cancel.
			Thread.sleep(1000);
			Events cancelled = new Events();
			// The failed create's command has stopped, so cancelling reports failed instead of
			// succeed.
			service.cancelCommand(cancelled);
			idleUntil("no command running", () -> cancelled.list.contains("failed"));
		}

		// From here the shadow makes the hotspot calls fail. The AP must still end up disabled.
		hotspot.setFailing(true);
		Created hotspotFailed = create("hotspot circle", ShareCircleType.WIFIAP);
		idleUntil("failure of the hotspot", () -> hotspotFailed.failed);
		assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, wifiManager.getWifiApState());
	}

	// The configuration passed to startSoftAp must carry the SSID and key from the name codec,
	// with the SSID at most 32 UTF-8 bytes.
	@Test
	public void hotspotCircleRunsOnTheHotspotWithTheEncodedNameAndKey() throws Exception {
		connectWifi();
		Created created = create("hotspot circle", ShareCircleType.WIFIAP);
		idleUntil("circle created", () -> created.info != null);
		WifiApShareCircleInfo info = (WifiApShareCircleInfo) created.info;
		WifiConfiguration started = hotspot.getStartedConfiguration();
		assertEquals(info.ssid, started.SSID);
		assertEquals(info.shareKey, started.preSharedKey);
		assertTrue(info.ssid.getBytes(StandardCharsets.UTF_8).length <= 32);
		assertEquals(WifiManager.WIFI_AP_STATE_ENABLED, wifiManager.getWifiApState());
		assertEquals("hotspot circle", info.name);
		assertEquals("127.0.0.1", info.serverIP);
		idleUntil("own member entered", () -> member.getClientStatus() == ClientStatus.JOINED);
	}

	@Test
	public void searchFindsThisAppsHotspotsAndPeersUntilCancelled() throws Exception {
		// Encoding here yields the SSID and key that the search has to derive from the scan result
		// alone.
		DefaultWifiApNameCodec codec = new DefaultWifiApNameCodec();
		WifiApShareCircleInfo mine = codec.encodeWifiApName("hotspot circle", appInfo);
		ShareCircleAppInfo otherApp = new ShareCircleAppInfo();
		otherApp.name = "another app";
		String others = codec.encodeWifiApName("hotspot circle", otherApp).ssid;
		// Only the first SSID carries this app's tag; the other app's SSID and HomeNetwork must be
		// skipped.
		hotspot.setScanResults(List.of(scanResult(mine.ssid), scanResult(others), scanResult("HomeNetwork")));
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceAddress = "02:00:00:00:00:01";
		// The P2P shadow returns this one device when peers are requested.
		ShadowPeerWifiP2pManager radio = Shadow.extract(context.getSystemService(Context.WIFI_P2P_SERVICE));
		radio.setPeers(List.of(device));

		Found found = new Found();
		service.searchShareCircle(appInfo, found);
		// Two circles are expected: one hotspot from the scan and one Wi-Fi Direct peer.
		idleUntil("hotspot and peer found", () -> found.circles.size() == 2);
		WifiApShareCircleInfo hotspotCircle = found.of(WifiApShareCircleInfo.class).get(0);
		assertEquals("hotspot circle", hotspotCircle.name);
		// Equal keys show the searcher derived the key from the app name and SSID in the same way
		// as the creator.
		assertEquals(mine.shareKey, hotspotCircle.shareKey);
		assertEquals(mine.ssid, hotspotCircle.scanResult.SSID);
		assertEquals(device.deviceAddress, found.of(WifiDirectShareCircleInfo.class).get(0).device.deviceAddress);

		cancel(service);
		// After cancelling, no receiver for scan results is left registered.
		assertTrue(shadowOf(context).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());

		// With the AP running, closing it has to go through stopSoftAp, because closeWifiAp
		// succeeds at once on a disabled AP. With failing set, the search must report
		// onStartSearchingFailed.
		wifiManager.startSoftAp(new WifiConfiguration());
		hotspot.setFailing(true);
		Found failing = new Found();
		service.searchShareCircle(appInfo, failing);
		idleUntil("search failed", () -> failing.failed);
	}

}
