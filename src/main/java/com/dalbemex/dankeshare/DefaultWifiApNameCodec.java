package com.dalbemex.dankeshare;

import com.dalbemex.dankeshare.data.ShareCircleAppInfo;
import com.dalbemex.dankeshare.data.WifiApShareCircleInfo;
import com.dalbemex.dankeshare.util.DigestUtil;

/**
 * Carries a share circle's name in an SSID of at most 32 bytes. The share key follows from the
 * application and the SSID, so a searcher that decodes the SSID holds the same key.
 */
public class DefaultWifiApNameCodec implements WifiApNameCodec {

	private static final int MAX_SSID_LENGTH = 32;

	private static final int SHARE_KEY_LENGTH = 16;

	@Override
	public WifiApShareCircleInfo encodeWifiApName(String apName, ShareCircleAppInfo appInfo) {
		return createInfo(apName, DigestUtil.createSSID(appInfo, apName, MAX_SSID_LENGTH), appInfo);
	}

	@Override
	public WifiApShareCircleInfo decodeWifiApName(String apName, ShareCircleAppInfo appInfo) {
		String name = DigestUtil.decodeSSID(apName, appInfo);
		return name == null ? null : createInfo(name, apName, appInfo);
	}

	private WifiApShareCircleInfo createInfo(String name, String ssid, ShareCircleAppInfo appInfo) {
		WifiApShareCircleInfo info = new WifiApShareCircleInfo(name, appInfo);
		info.ssid = ssid;
		info.shareKey = DigestUtil.md5Hex(appInfo.name + ssid).substring(0, SHARE_KEY_LENGTH);
		return info;
	}

}
