package com.dalbemex.forest.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class MessageCodecUtil {

	public static boolean isByteArray(Object object) {
		Class<?> type = object.getClass();
		if (type.isArray()) {
			if (type.getComponentType().isAssignableFrom(byte.class)) {
				return true;
			}
		}
		return false;
	}

	public static byte[] objectToByteArray(Object obj, boolean compress) {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			BufferedOutputStream bufferedOutputStream;
			GZIPOutputStream gzipOutputStream = null;
			if (compress) {
				gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
				bufferedOutputStream = new BufferedOutputStream(gzipOutputStream);
			} else {
				bufferedOutputStream = new BufferedOutputStream(
						byteArrayOutputStream);
			}
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(
					bufferedOutputStream);
			objectOutputStream.writeObject(obj);
			objectOutputStream.flush();
			bufferedOutputStream.flush();
			if (compress) {
				// closing writes the GZIP trailer into the byte buffer
				gzipOutputStream.close();
			}
			return byteArrayOutputStream.toByteArray();
		} catch (Exception exception) {
			exception.printStackTrace(System.err);
		}
		return null;
	}

	public static Object byteArrayToObject(byte[] binary, boolean compressed) {
		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					binary);
			BufferedInputStream bufferedInputStream;
			if (compressed) {
				GZIPInputStream gzipInputStream = new GZIPInputStream(
						byteArrayInputStream);
				bufferedInputStream = new BufferedInputStream(gzipInputStream);
			} else {
				bufferedInputStream = new BufferedInputStream(
						byteArrayInputStream);
			}
			ObjectInputStream objectInputStream = new ObjectInputStream(
					bufferedInputStream);
			return objectInputStream.readObject();
		} catch (Exception exception) {
			exception.printStackTrace(System.err);
		}
		return null;
	}

}
