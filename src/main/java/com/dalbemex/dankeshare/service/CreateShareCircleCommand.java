package com.dalbemex.dankeshare.service;

import static com.dalbemex.dankeshare.util.LogUtil.LOG_TAG;

import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.util.Log;

import com.dalbemex.dankeshare.CreateShareCircleResult;
import com.dalbemex.dankeshare.OperationResult;
import com.dalbemex.dankeshare.ShareCircleClient;
import com.dalbemex.dankeshare.ShareCircleServer;
import com.dalbemex.dankeshare.WifiApManager;
import com.dalbemex.dankeshare.WifiApNameCodec;
import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.ShareCircleAppInfo;
import com.dalbemex.dankeshare.data.ShareCircleInfo;
import com.dalbemex.dankeshare.data.WifiApShareCircleInfo;
import com.dalbemex.dankeshare.data.enums.ShareCircleType;
import com.dalbemex.dankeshare.util.DigestUtil;
import com.dalbemex.dankeshare.util.NetworkUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

class CreateShareCircleCommand extends ShareCircleServiceCommandBase
{
	/**
	 * The name of the ShareCircle.
	 */
	private String shareCircleName;
	
	/**
	 * The type of the ShareCircle.
	 */
	private ShareCircleType shareCircleType;
	
	/**
	 * The AppInfo of current application.
	 */
	private ShareCircleAppInfo appInfo;
	
	/**
	 * The self ClientInfo.
	 */
	private ClientInfo selfInfo;
	
	/**
	 * The max clients number of the ShareCircle.
	 */
	private int maxClients;
	
	/**
	 * The listener of the create ShareCircle result.
	 */
	private CreateShareCircleResult createResult;
	
	/**
	 * The ShareCircleServer instance holder.
	 */
	private ShareCircleServer shareCircleServer;
	
	/**
	 * The ShareCircleClient instance holder.
	 */
	private ShareCircleClient shareCircleClient;
	
	/**
	 * The WifiApManager instance holder.
	 */
	private WifiApManager wifiApManager;
	
	/**
	 * The WifiApNameCodec instance holder.
	 */
	private WifiApNameCodec apNameCodec;
	
	/**
	 * The timeout in milliseconds to get the local ip.
	 */
	private static int GET_LOCAL_IP_TIMEOUT = 5000;
	
	
	/**
	 * The constructor.
	 * @param shareCircleName The name of the ShareCircle.
	 * @param shareCircleType The type of the ShareCircle.
	 * @param appInfo The AppInfo of current application.
	 * @param selfInfo The self ClientInfo.
	 * @param maxClients The max clients number of the ShareCircle.
	 * @param createResult The listener of the create ShareCircle result.
	 * @param shareCircleServer Reference to ShareCircleServer
	 * @param shareCircleClient Reference to ShareCircleClient
	 * @param wifiApManager Reference to WifiApManager
	 * @param apNameCodec Reference to WifiApNameCodec
	 * @param handler The handler results are posted to.
	 */
	public CreateShareCircleCommand(String shareCircleName, ShareCircleType shareCircleType, ShareCircleAppInfo appInfo, 
			ClientInfo selfInfo, int maxClients, CreateShareCircleResult createResult, 
			ShareCircleServer shareCircleServer, ShareCircleClient shareCircleClient, WifiApManager wifiApManager, 
			WifiApNameCodec apNameCodec, Handler handler)
	{
		super(ShareCircleServiceCommandType.CREATE_SHARE_CIRCLE, handler);
		
		this.shareCircleName = shareCircleName;
		this.shareCircleType = shareCircleType;
		this.appInfo = appInfo;
		this.selfInfo = selfInfo;
		this.maxClients = maxClients;
		this.createResult = createResult;
		this.shareCircleServer = shareCircleServer;
		this.shareCircleClient = shareCircleClient;
		this.wifiApManager = wifiApManager;
		this.apNameCodec = apNameCodec;
	}


	@Override
	protected void doCommand()
	{
		// Any other type does nothing and never reports a result to createResult.
		if(shareCircleType.equals(ShareCircleType.WIFIAP))
		{
			this.createApShareCircle();
		}
		else if(shareCircleType.equals(ShareCircleType.WIFILAN))
		{
			this.createLanShareCircle();
		}
	}
	
	
	/**
	 * Create a Wifi AP ShareCircle.
	 */
	private void createApShareCircle()
	{
		Log.d(LOG_TAG, "Start creating AP ShareCircle.");

    	final WifiApShareCircleInfo apShareCircleInfo = this.apNameCodec.encodeWifiApName(this.shareCircleName, this.appInfo);
    	
    	WifiConfiguration configuration = this.wifiApManager.createWifiApConfig(apShareCircleInfo.ssid, apShareCircleInfo.shareKey);
    	Log.d(LOG_TAG, "Create SSID " + apShareCircleInfo.ssid);
    	
    	// Counts the pending openWifiAp callback. Each branch below must decrement exactly once to
    	// keep the count balanced.
    	this.runningTasksCount.incrementAndGet();
    	this.wifiApManager.openWifiAp(configuration, new OperationResult() {

			@Override
			public void onSucceed()
			{
				// Create ShareCircle server and accept clients coming
		    	startTask(new Runnable() {

					@Override
					public void run()
					{
						String localIp = getLocalIp();
						if(localIp == null)
						{
							// The hotspot is open, so it is closed again as when opening fails.
							wifiApManager.closeWifiAp(new OperationResult() {

								@Override
								public void onSucceed()
								{
								}

								@Override
								public void onFailed()
								{
								}
								
							});
							
							// Results are posted to handler so createResult runs on that handler's
							// thread, not on this worker.
							handler.post(new Runnable() {

								@Override
								public void run()
								{
									createResult.onFailed();
								}
								
							});
							
							// Every started task must call endTask before leaving, including this
							// early exit.
							endTask();
							return;
						}
						else
						{
							// Both IPs must be set before the server starts, since the server and
							// client are handed selfInfo and apShareCircleInfo.
							selfInfo.ip = localIp;
							apShareCircleInfo.serverIP = localIp;
				    		createShareCircleServerClient(apShareCircleInfo);
						}
					}
		    		
		    	});
		    	
				// Releases the count taken before openWifiAp. The task just started is counted by
				// startTask and released by its own endTask.
				runningTasksCount.decrementAndGet();
			}

			@Override
			public void onFailed()
			{
				// Counts the pending closeWifiAp call before this callback's own count is released
				// at the end of onFailed, so the count never drops to zero in between.
				runningTasksCount.incrementAndGet();
				wifiApManager.closeWifiAp(new OperationResult() {

					@Override
					public void onSucceed()
					{
						handler.post(new Runnable() {

							@Override
							public void run()
							{
								createResult.onFailed();
							}
							
						});
						
						runningTasksCount.decrementAndGet();
					}

					@Override
					public void onFailed()
					{
						handler.post(new Runnable() {

							@Override
							public void run()
							{
								createResult.onFailed();
							}
							
						});
						
						runningTasksCount.decrementAndGet();
					}
					
				});
				
				runningTasksCount.decrementAndGet();
			}
    		
    	});
    	Log.d(LOG_TAG, "CreateShareCircleCommand.doCommand method ended.");
	}
	
	
	/**
	 * Create a Lan ShareCircle.
	 */
	private void createLanShareCircle()
	{
		final ShareCircleInfo shareCircleInfo = new ShareCircleInfo(shareCircleName, 
				ShareCircleType.WIFILAN, appInfo);
		
		// Get local ip.
		String localIp = getLocalIp();
		if(localIp == null)
		{
			handler.post(new Runnable() {

				@Override
				public void run()
				{
					createResult.onFailed();
				}
				
			});
			
			return;
		}
		else
		{
			selfInfo.ip = localIp;
			shareCircleInfo.serverIP = localIp;
		}
		
		
		// start sending multicast
		this.startTask(new Runnable()
		{
			@Override
			public void run()
			{
				startSendingMulticast(shareCircleInfo);
			}
		});

		this.startTask(new Runnable()
		{
			@Override
			public void run()
			{
				createShareCircleServerClient(shareCircleInfo);
			}
		});
	}

	/**
	 * Start sending multicast for Lan ShareCircle.
	 */
	private void startSendingMulticast(ShareCircleInfo shareCircleInfo)
	{
		MulticastSocket multicastSocket = null;
		try
		{
			Log.d(LOG_TAG, "Start sending multicast data packet.");
			
			InetAddress multicastGroup = InetAddress
					.getByName(NetworkUtil.LAN_MULTICAST_IP);
			multicastSocket = new MulticastSocket(
					NetworkUtil.LAN_MULTICAST_PORT);

			multicastSocket.joinGroup(multicastGroup);

			// Prepare multicast name.
			String multicastName = DigestUtil.createSSID(this.appInfo, shareCircleInfo.name, 
					NetworkUtil.LAN_MULTICAST_MAX_DATA_LENGTH);
			byte[] multicastNameBytes = multicastName.getBytes("UTF-8");
			
			DatagramPacket multicastDataPacket = new DatagramPacket(multicastNameBytes,
					multicastNameBytes.length, multicastGroup,
					NetworkUtil.LAN_MULTICAST_PORT);

			
			Log.d(LOG_TAG, "Multicast data packet prepared. ShareCircleName: " + shareCircleInfo.name);
			
			int timeout = 0;
			// needToCancel is checked every 200 ms, so cancelling stops the thread within about
			// one sleep. The first packet goes out only after a full LAN_MULTICAST_INTERVAL has
			// passed.
			while (!this.needToCancel)
			{
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					Log.e(LOG_TAG, Log.getStackTraceString(e));
				}

				// Counts only the sleep time, so the real interval is slightly longer than
				// LAN_MULTICAST_INTERVAL.
				timeout += 200;
				if (timeout >= NetworkUtil.LAN_MULTICAST_INTERVAL)
				{
					multicastSocket.send(multicastDataPacket);

					timeout = 0;
					Log.d(LOG_TAG,
							"Send multicast data packet. SSID: "
									+ multicastName);
				}
			}

		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, Log.getStackTraceString(e));
		}
		
		// Closing also leaves the group and frees the port.
		if (multicastSocket != null)
		{
			multicastSocket.close();
		}
		Log.d(LOG_TAG, "Thread for sending multicast data packet ended.");
		
		this.endTask();
	}
	
	/**
	 * Start the ShareCircleServer, then connect the ShareCircleClient to it and
	 * raise the result.
	 */
	private void createShareCircleServerClient(final ShareCircleInfo shareCircleInfo)
	{
    	try
		{
    		this.shareCircleServer.startServer(shareCircleInfo, this.selfInfo, this.maxClients, new OperationResult() {

				@Override
				public void onSucceed()
				{
					Log.d(LOG_TAG, "ShareCircleServer started.");
					
					shareCircleClient.connectToShareCircle(shareCircleInfo, selfInfo, handler, 
							new OperationResult() {

								@Override
								public void onSucceed()
								{
									// The client asks to enter before success is posted, so the
									// listener sees a circle it has already requested to join.
									shareCircleClient.requestEnter();
									handler.post(new Runnable() {

										@Override
										public void run()
										{
											createResult.onSucceed(shareCircleInfo);
										}
										
									});
								}

								@Override
								public void onFailed()
								{
									handler.post(new Runnable() {

										@Override
										public void run()
										{
											createResult.onFailed();
										}
										
									});
								}
						
					});
				}

				@Override
				public void onFailed()
				{
					Log.d(LOG_TAG, "ShareCircleServer start failed.");
					
					// Only the LAN path has a multicast thread to stop. Setting needToCancel ends
					// it when the server cannot start.
					if(shareCircleType.equals(ShareCircleType.WIFILAN))
					{
						needToCancel = true;
					}
					
					handler.post(new Runnable() {

						@Override
						public void run()
						{
							createResult.onFailed();
						}
						
					});
				}
			
			});
		} 
    	catch (Exception e)
		{
			Log.e(LOG_TAG, Log.getStackTraceString(e));
			
			if(this.shareCircleType.equals(ShareCircleType.WIFILAN))
			{
				this.needToCancel = true;
			}
			
			handler.post(new Runnable() {

				@Override
				public void run()
				{
					createResult.onFailed();
				}
				
			});
		}
    	
    	// Reached on every path, because this method always runs as a started task that must end
    	// itself.
    	this.endTask();
	}
	
	
	/**
	 * Get local ip.
	 * @return Null if failed; 
	 */
	private String getLocalIp()
	{
		String localIp = null;
		
		int totalTimes = 0;
		// Polls 11 times (at 0, 500, ... 5000 ms), sleeping 500 ms after each, so every call
		// blocks about 5.5 s. The result is whatever the last poll returned, and null means
		// failure.
		while(totalTimes <= GET_LOCAL_IP_TIMEOUT)
		{
			localIp = this.wifiApManager.getApLocalIp();
			try
			{
				Thread.sleep(500);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, Log.getStackTraceString(e));
			}
			
			totalTimes += 500;
		}
		
		return localIp;
	}
	
}
