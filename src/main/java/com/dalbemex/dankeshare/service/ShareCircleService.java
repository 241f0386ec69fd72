/*
 * Builds one set of Wi-Fi helpers and one name codec per service, and hands them to every command
 * it creates. createShareCircle and searchShareCircle wrap their arguments in a command object,
 * keep it as the current command and run it at once. cancelCommand acts only on that current
 * command. A new create or search replaces the reference, so an earlier command can no longer be
 * cancelled through this service. A failed cancel is posted on the Handler.
 */
package com.dalbemex.dankeshare.service;

import android.content.Context;
import android.os.Handler;

import com.dalbemex.dankeshare.CreateShareCircleResult;
import com.dalbemex.dankeshare.DefaultWifiApManager;
import com.dalbemex.dankeshare.DefaultWifiApNameCodec;
import com.dalbemex.dankeshare.OperationResult;
import com.dalbemex.dankeshare.SearchShareCircleCallback;
import com.dalbemex.dankeshare.ShareCircleClient;
import com.dalbemex.dankeshare.ShareCircleServer;
import com.dalbemex.dankeshare.WifiApManager;
import com.dalbemex.dankeshare.WifiApNameCodec;
import com.dalbemex.dankeshare.WifiConnectManager;
import com.dalbemex.dankeshare.WifiDirectManager;
import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.ShareCircleAppInfo;
import com.dalbemex.dankeshare.data.enums.ShareCircleType;

/**
 * The library's entry to create, search and cancel share circle commands. Results are posted to
 * the given Handler.
 */
public class ShareCircleService {

	private Context context;
	private Handler handler;
	private WifiApManager wifiApManager;
	private WifiConnectManager wifiConnectManager;
	private WifiDirectManager wifiDirectManager;
	private WifiApNameCodec apNameCodec;

	/** The command performed last. */
	private ShareCircleServiceCommand command;

	public ShareCircleService(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		// The commands of one service share these helper instances, including the Wi-Fi state
		// saved in the AP manager.
		wifiApManager = new DefaultWifiApManager(context);
		wifiConnectManager = new WifiConnectManager(context);
		wifiDirectManager = new WifiDirectManager(context);
		apNameCodec = new DefaultWifiApNameCodec();
	}

	public void createShareCircle(String name, ShareCircleType type, ShareCircleAppInfo appInfo,
			ClientInfo selfInfo, int maxClients, ShareCircleServer server, ShareCircleClient client,
			CreateShareCircleResult createResult) {
		perform(new CreateShareCircleCommand(name, type, appInfo, selfInfo, maxClients, createResult,
				server, client, wifiApManager, apNameCodec, handler));
	}

	public void searchShareCircle(ShareCircleAppInfo appInfo, SearchShareCircleCallback searchCallback) {
		perform(new SearchShareCircleCommand(appInfo, searchCallback, context, wifiApManager,
				wifiConnectManager, wifiDirectManager, apNameCodec, handler));
	}

	/**
	 * Cancels the running command: onSucceed is posted once all its tasks have ended, onFailed
	 * when no command is running.
	 */
	public void cancelCommand(final OperationResult result) {
		// A command that has stopped on its own counts as not running. Cancelling after a failed
		// create therefore reports onFailed.
		if (command == null || command.status() == ShareCircleServiceCommandStatus.STOPPED) {
			// Posting delivers the failure on the Handler's thread, not inside this call.
			handler.post(new Runnable() {

				@Override
				public void run() {
					result.onFailed();
				}
			});
		} else {
			// The command calls back only once its tasks have ended; that callback is turned into
			// onSucceed.
			command.cancel(new ShareCircleServiceCommand.CancelCommandCallback() {

				@Override
				public void onCancelled() {
					result.onSucceed();
				}
			});
		}
	}

	private void perform(ShareCircleServiceCommand command) {
		// The reference is stored before perform runs, so cancelCommand already targets the new
		// command while it is starting.
		this.command = command;
		command.perform();
	}

}
