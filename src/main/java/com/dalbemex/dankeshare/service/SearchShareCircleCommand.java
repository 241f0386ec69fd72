/*
 * Keeps looking for share circles until cancelled, merging three sources into one map: Wi-Fi
 * hotspots whose SSID decodes as this app's, LAN multicast announcements, and Wi-Fi Direct peers.
 * doCommand first closes the local hotspot, and only when that succeeds does it start the
 * scan-polling task, plus the multicast listener if Wi-Fi is connected; peer discovery is
 * requested right after closeWifiAp returns. Each task adds to runningTasksCount and releases it
 * on exit, so the base class's monitor marks the command stopped only once all have ended. Results
 * reach the caller only through onFoundShareCircle, posted on the handler after each scan
 * broadcast.
 */
package com.dalbemex.dankeshare.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.util.Log;

import com.dalbemex.dankeshare.OperationResult;
import com.dalbemex.dankeshare.SearchShareCircleCallback;
import com.dalbemex.dankeshare.WifiApManager;
import com.dalbemex.dankeshare.WifiApNameCodec;
import com.dalbemex.dankeshare.WifiConnectManager;
import com.dalbemex.dankeshare.WifiDirectManager;
import com.dalbemex.dankeshare.data.ShareCircleAppInfo;
import com.dalbemex.dankeshare.data.ShareCircleInfo;
import com.dalbemex.dankeshare.data.WifiApShareCircleInfo;
import com.dalbemex.dankeshare.data.WifiDirectShareCircleInfo;
import com.dalbemex.dankeshare.data.enums.ShareCircleType;
import com.dalbemex.dankeshare.util.DigestUtil;
import com.dalbemex.dankeshare.util.LogUtil;
import com.dalbemex.dankeshare.util.NetworkUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 搜索分享圈后台任务。连续不断地搜索，直到取消为止。
 */
class SearchShareCircleCommand extends ShareCircleServiceCommandBase {

    /** 等待扫描结果广播的超时时间 */
    private static final int SCAN_RESULT_RECEIVE_TIMEOUT = 10000;

    /** 每次开始尝试搜索的最小间隔时间 */
    private static final int MIN_ATTEMPT_INTERVAL = 5000;

    /** APP信息 */
    private ShareCircleAppInfo appInfo;

    /** 搜索分享圈回调，搜索结果通过回调通知 */
    private SearchShareCircleCallback searchCallback;

    /** 合法的分享圈集合 */
    private Map<String, ShareCircleInfo> validShareCircles;

    /** 上下文 */
    private Context context;

    /** WiFi热点管理器 */
    private WifiApManager wifiApManager;

    /** WiFi热点名称编解码器 */
    private WifiApNameCodec apNameCodec;

    /**
     * Reports whether Wi-Fi is connected, which decides if the LAN listener starts, and requests
     * each hotspot scan.
     */
    private WifiConnectManager wifiConnectManager;

    /** Wifi-Direct设备管理器 */
    private WifiDirectManager wifiDirectManager;

    public SearchShareCircleCommand(ShareCircleAppInfo appInfo, SearchShareCircleCallback searchCallback, Context context, WifiApManager wifiApManager, WifiConnectManager wifiConnectManager, WifiDirectManager wifiDirectManager, WifiApNameCodec apNameCodec, Handler handler) {
        super(ShareCircleServiceCommandType.SEARCH_SHARE_CIRCLE, handler);
        this.appInfo = appInfo;
        this.searchCallback = searchCallback;
        // Written by the scan receiver, the multicast thread and the peer listener, hence
        // concurrent; keys are the SSID for hotspots, the sender IP for LAN circles and the device
        // address for Wi-Fi Direct peers.
        this.validShareCircles = new ConcurrentHashMap<String, ShareCircleInfo>();
        this.context = context;
        this.wifiApManager = wifiApManager;
        this.wifiConnectManager = wifiConnectManager;
        this.wifiDirectManager = wifiDirectManager;
        this.apNameCodec = apNameCodec;
    }

    @Override
    protected void doCommand() {
        // Held across the closeWifiAp call and released in either callback, so the count stays
        // above zero after doCommand returns and before the search tasks are started.
        runningTasksCount.incrementAndGet();
        // 先关闭Wifi热点
        wifiApManager.closeWifiAp(new OperationResult() {
            @Override
            public void onSucceed() {
                // A cancel that arrives while the hotspot is closing starts no tasks; the
                // decrement below still runs.
                if (!needToCancel) {
                    // 开始通过Wifi搜索分享圈
                    startTask(new Runnable() {
                        @Override
                        public void run() {
                            searchWifiShareCircle();
                        }
                    });
                    // 如果Wifi设备已连接，启动组播接收线程
                    if (wifiConnectManager.isWifiConnected()) {
                        startTask(new Runnable() {
                            @Override
                            public void run() {
                                searchWifiLanShareCircle();
                            }
                        });
                    }
                }
                // Comes after the startTask calls, which add their own counts first, so the total
                // never dips to zero in between.
                runningTasksCount.decrementAndGet();
            }

            @Override
            public void onFailed() {
                // Only the failure is reported; no Wi-Fi or LAN search task is started, so
                // releasing this count can let the command stop.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        searchCallback.onStartSearchingFailed();
                    }
                });
                runningTasksCount.decrementAndGet();
            }
        });
        
        // 通过Wifi-Direct搜索对等设备
        if (wifiDirectManager != null && wifiDirectManager.check()) {
        	validShareCircles.clear();
        	// Released by the peer listener, so the command stays running until a peer list has
        	// been delivered.
        	runningTasksCount.incrementAndGet();
        	wifiDirectManager.setPeerListListener(new WifiP2pManager.PeerListListener() {
				
				@Override
				public void onPeersAvailable(WifiP2pDeviceList peers) {
					Collection<WifiP2pDevice> peerList = peers.getDeviceList();
					if (peerList.size() > 0) {
						for (WifiP2pDevice p: peerList) {
							// Each peer gets an empty name and is keyed by its device address, so
							// a repeat delivery of the same device replaces its entry instead of
							// adding one.
							WifiDirectShareCircleInfo info = new WifiDirectShareCircleInfo("", appInfo);
							info.device = p;
							validShareCircles.put(info.device.deviceAddress, info);
						}
					}
					runningTasksCount.decrementAndGet();
				}
			});
        	// Results arrive later through the listener set above, which is why it is installed
        	// before discovery starts.
        	wifiDirectManager.discoverPeers();
        }
    }

    /**
     * 通过Wifi搜索分享圈
     */
    private void searchWifiShareCircle() {
        Log.d(LogUtil.LOG_TAG, "Thread for searching ShareCircle started.");
        // Registered without a Handler, so onReceive runs on the app's main thread, apart from the
        // polling loop below; the two share only broadcastReceived and the concurrent map.
        BroadcastReceiver searchReceiver = new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
            	// Broadcasts that arrive after cancel but before unregistering are ignored, so no
            	// new results are posted once the flag is set.
            	if (needToCancel) {
            		return;
            	}
                Log.d(LogUtil.LOG_TAG, "Received broadcast...");
                // Tells the polling loop that the last scan reported back, allowing the next scan
                // after the minimum interval instead of the timeout.
                broadcastReceived = true;
                // 清除之前的热点搜索结果; LAN circles and Wi-Fi Direct peers have listeners of their own
                validShareCircles.values().removeIf(info -> info instanceof WifiApShareCircleInfo);
                // 判断搜索到的热点是否为分享圈
                WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                // The scan results hold every visible network; only SSIDs that apNameCodec decodes
                // for this app are kept.
                for (ScanResult res : wifiManager.getScanResults()) {
                    Log.d(LogUtil.LOG_TAG, "Found useable SSID: " + res.SSID);
                    WifiApShareCircleInfo info = apNameCodec.decodeWifiApName(res.SSID, appInfo);
                    if (info != null) {
                        Log.d(LogUtil.LOG_TAG, "Found WifiAP " + info.name + " created by " + appInfo.name);
                        info.scanResult = res;
                        // 记录合法分享圈的名字
                        validShareCircles.put(res.SSID, info);
                    }
                }
                // Posts the values of the whole map, so LAN circles and Wi-Fi Direct peers reach
                // the callback only together with a scan broadcast.
                handler.post(new Runnable() {
					
					@Override
					public void run() {
						searchCallback.onFoundShareCircle(validShareCircles.values());
					}
				});
            }
        };

        Log.d(LogUtil.LOG_TAG, "Start searching ShareCircle...");
        // Registered before the first scan is requested so that scan's results broadcast cannot be
        // missed.
        context.registerReceiver(searchReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        int sleepTime = MIN_ATTEMPT_INTERVAL;
        // With sleepTime starting at MIN_ATTEMPT_INTERVAL, this makes the first loop pass request
        // a scan at once.
        broadcastReceived = true;
        while (!needToCancel) {
            // Rescan after at least 5 s if the previous scan reported back, otherwise after the 10
            // s timeout. Example: a broadcast at 1.2 s gives the next scan at 5.0 s; with no
            // broadcast the next is at 10.0 s. Both are multiples of the 200 ms step, so they are
            // hit exactly.
            if ((sleepTime >= MIN_ATTEMPT_INTERVAL && broadcastReceived) || sleepTime >= SCAN_RESULT_RECEIVE_TIMEOUT) {
                // 开始或再次开始搜索分享圈
                wifiConnectManager.searchWifiAp();
                sleepTime = 0;
                broadcastReceived = false;
            }
            try {
                // The 200 ms step bounds how long a cancel waits before the loop exits; an
                // interrupt is only logged and the loop goes on.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Log.e(LogUtil.LOG_TAG, Log.getStackTraceString(e));
            }
            sleepTime += 200;
        }

        // 任务结束，注销广播接收者
        context.unregisterReceiver(searchReceiver);

        // The task count is released only after the receiver is unregistered, so the command is
        // not marked stopped while it can still receive scan results.
        Log.d(LogUtil.LOG_TAG, "Thread for searching ShareCircle stopped.");
        // 搜索分享圈任务结束
        endTask();
    }
    
    /**
     * 搜索Wifi局域网分享圈
     */
    private void searchWifiLanShareCircle() {
        MulticastSocket multicastSocket = null;
        try {
            Log.d(LogUtil.LOG_TAG, "Thread for receiving multicast data packet started.");
            
            // 启动组播接收器
            InetAddress multicastGroup = InetAddress.getByName(NetworkUtil.LAN_MULTICAST_IP);
            // Binds the shared multicast port and joins the group so announcements from other
            // devices on the LAN reach this socket.
            multicastSocket = new MulticastSocket(NetworkUtil.LAN_MULTICAST_PORT);
            multicastSocket.joinGroup(multicastGroup);
            // 接收缓冲区
            byte[] buffer = new byte[NetworkUtil.LAN_MULTICAST_MAX_DATA_LENGTH];
            DatagramPacket receivedPacket = new DatagramPacket(buffer, buffer.length);
            // I/O超时时间设为多播间隔的一半
            multicastSocket.setSoTimeout(NetworkUtil.LAN_MULTICAST_INTERVAL / 2);
            
            while (!needToCancel) {
                try {
                    // Blocks at most half the multicast interval, then throws
                    // SocketTimeoutException, so needToCancel is rechecked about twice per
                    // announcement period.
                    multicastSocket.receive(receivedPacket);
                    // Only the bytes of this packet, not the rest of the buffer.
                    String ssid = new String(receivedPacket.getData(), receivedPacket.getOffset(), receivedPacket.getLength(), "UTF-8");
                    ssid = DigestUtil.decodeSSID(ssid, appInfo);
                    Log.d(LogUtil.LOG_TAG, "Received multicast data packet. ShareCircleName: " + ssid);
                    ShareCircleInfo scInfo = new ShareCircleInfo(ssid, ShareCircleType.WIFILAN, appInfo);
                    // The sender's address is taken as the circle's server IP.
                    scInfo.serverIP = receivedPacket.getAddress().getHostAddress();
                    // Keyed by sender IP. Only the first announcement of this app from an address
                    // is kept; later names from it, and other apps' packets, are ignored.
                    if (ssid != null && !validShareCircles.containsKey(scInfo.serverIP)) {
                        validShareCircles.put(scInfo.serverIP, scInfo);
                    }
                } catch (SocketTimeoutException e) {
                    // 超时后继续检查是否需要取消
                }
            }
        } catch (Exception e) {
            // A failure to resolve, bind or join the group, or any non-timeout error, ends the
            // loop; the socket is still closed and the task count released below.
            Log.e(LogUtil.LOG_TAG, Log.getStackTraceString(e));
        }
        // Closing also leaves the group and frees the port.
        if (multicastSocket != null) {
            multicastSocket.close();
        }
        Log.d(LogUtil.LOG_TAG, "Thread for receiving multicast data packet stopped.");
        // 组播接收线程结束
        endTask();
    }

    /**
     * Written by the receiver on the main thread and read by the polling loop on a worker thread,
     * hence volatile.
     */
    volatile boolean broadcastReceived = false;
}
