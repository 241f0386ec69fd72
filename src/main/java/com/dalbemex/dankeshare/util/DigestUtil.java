package com.dalbemex.dankeshare.util;

import com.dalbemex.dankeshare.data.ShareCircleAppInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Carries a share circle's name in an SSID or a multicast announcement: a tag made from the
 * application's name, then the circle's name.
 */
public class DigestUtil {

	/**
	 * The tag of the application followed by the name, cut to at most maxLength UTF-8 bytes
	 * without splitting a character.
	 */
	public static String createSSID(ShareCircleAppInfo appInfo, String name, int maxLength) {
		StringBuilder ssid = new StringBuilder(appTag(appInfo));
		int length = ssid.length();
		for (int i = 0; i < name.length(); ) {
			int codePoint = name.codePointAt(i);
			String character = new String(Character.toChars(codePoint));
			length += character.getBytes(StandardCharsets.UTF_8).length;
			if (length > maxLength) {
				break;
			}
			ssid.append(character);
			i += Character.charCount(codePoint);
		}
		return ssid.toString();
	}

	/**
	 * The name carried by an SSID of this application, or null for any other SSID. Trailing NULs
	 * of a fixed-size receive buffer are dropped.
	 */
	public static String decodeSSID(String ssid, ShareCircleAppInfo appInfo) {
		if (ssid == null) {
			return null;
		}
		int end = ssid.length();
		while (end > 0 && ssid.charAt(end - 1) == '\0') {
			end--;
		}
		String tag = appTag(appInfo);
		if (!ssid.startsWith(tag) || end < tag.length()) {
			return null;
		}
		return ssid.substring(tag.length(), end);
	}

	/**
	 * Hex digits of the MD5 digest of the text.
	 */
	public static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String appTag(ShareCircleAppInfo appInfo) {
		return md5Hex(appInfo.name).substring(0, 5) + "_";
	}

}
