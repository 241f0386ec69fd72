/*
 * Declares two operations that each take an AP name string plus app information and return WiFi AP
 * share-circle information.
 */
package com.dalbemex.dankeshare;

import com.dalbemex.dankeshare.data.ShareCircleAppInfo;
import com.dalbemex.dankeshare.data.WifiApShareCircleInfo;

public interface WifiApNameCodec {
    public WifiApShareCircleInfo encodeWifiApName(String apName, ShareCircleAppInfo appInfo);

    public WifiApShareCircleInfo decodeWifiApName(String apName, ShareCircleAppInfo appInfo);
}
