package com.dalbemex.dankeshare.data;

import com.dalbemex.dankeshare.data.enums.ShareCircleType;

import java.io.Serializable;

/**
 * Information of a share circle. It travels as message data, so it is Serializable.
 */
public class ShareCircleInfo implements Serializable {

	private static final long serialVersionUID = 1728456902319847562L;

	public String name;

	public ShareCircleType type;

	public ShareCircleAppInfo appInfo;

	public String serverIP;

	public int maxClients;

	public int acceptedClients;

	public ShareCircleInfo(String name, ShareCircleType type, ShareCircleAppInfo appInfo) {
		this.name = name;
		this.type = type;
		this.appInfo = appInfo;
	}

	public boolean isFull() {
		return acceptedClients >= maxClients;
	}

}
