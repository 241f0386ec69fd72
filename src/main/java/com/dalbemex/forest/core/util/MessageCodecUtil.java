package com.dalbemex.forest.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class MessageCodecUtil {

	/**
	 * Beginnings of the class names that byteArrayToObject reads: the boxed values, strings, enums
	 * and collections of the JDK, and this library's own classes. Any other class in the data
	 * makes it return null.
	 */
	private static final Set<String> allowedClassPrefixes = new CopyOnWriteArraySet<String>(Arrays.asList(
			"java.lang.String", "java.lang.Boolean", "java.lang.Character", "java.lang.Number",
			"java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long",
			"java.lang.Float", "java.lang.Double", "java.lang.Enum", "java.util.", "com.dalbemex."));

	/**
	 * Lets byteArrayToObject read the classes whose names begin with the prefix, e.g. the package
	 * of a caller's own message data, "com.example.data.".
	 */
	public static void allowClasses(String classNamePrefix) {
		allowedClassPrefixes.add(classNamePrefix);
	}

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
					bufferedInputStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// An array is checked by its element, e.g. [Ljava.lang.String; as java.lang.String,
					// and [B by its primitive B.
					String name = desc.getName().replaceAll("^\\[+L?|;$", "");
					boolean allowed = name.length() == 1;
					for (String prefix : allowedClassPrefixes) {
						allowed = allowed || name.startsWith(prefix);
					}
					if (!allowed) {
						throw new InvalidClassException(desc.getName(), "Class not allowed in message data");
					}
					return super.resolveClass(desc);
				}
			};
			return objectInputStream.readObject();
		} catch (Exception exception) {
			exception.printStackTrace(System.err);
		}
		return null;
	}

}
