/*
 * File and class path helpers that report failure instead of throwing. getResourceAsString and
 * getString return null, and the write methods return false or null, each after logging the
 * exception. readObject returns null without logging. newFolder and delFile ignore their result.
 * Every write goes through the private write(File, boolean, byte[]).
 */
package com.lorvezo.vpn.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
	// A class path resource as UTF-8 text, null when missing
	public static String getResourceAsString(String name) {
		// ClassLoader resource names take no leading slash, unlike Class.getResource.
		try (InputStream in = FileUtil.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				return null;
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	public static String getString(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	public static boolean isExists(String path) {
		// A null path gives false instead of an exception.
		return path != null && new File(path).exists();
	}

	public static void newFolder(String path) {
		new File(path).mkdirs();
	}

	public static void delFile(String path) {
		new File(path).delete();
	}

	public static boolean chmod_x(String path) {
		return new File(path).setExecutable(true);
	}

	public static Object readObject(String path) {
		try {
			return SerializeUtil.deSerialize(Files.readAllBytes(new File(path).toPath()));
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeObject(String path, Serializable object) {
		write(new File(path), SerializeUtil.serialize(object));
	}

	public static boolean write(String path, String text) {
		// getBytes() here uses the platform default charset, while the read methods decode UTF-8.
		return write(new File(path), text.getBytes());
	}

	public static void write(String dir, String fileName, String text) {
		write(dir, fileName, false, text.getBytes());
	}

	public static boolean write(File file, byte[] data) {
		return write(file, false, data);
	}

	/**
	 * Writes into dir (created when missing) and returns the file, or null on failure.
	 */
	public static File write(String dir, String fileName, boolean append, byte[] data) {
		// The mkdirs result is ignored; if the folder cannot be made, the write below fails and
		// null is returned.
		new File(dir).mkdirs();
		File file = new File(dir, fileName);
		return write(file, append, data) ? file : null;
	}

	private static boolean write(File file, boolean append, byte[] data) {
		// With append false an existing file is truncated; try-with-resources closes the stream
		// either way.
		try (FileOutputStream out = new FileOutputStream(file, append)) {
			out.write(data);
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}
}
