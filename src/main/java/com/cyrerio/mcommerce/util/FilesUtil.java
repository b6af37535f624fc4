/*
 * Reads and writes files in two ways. readTextFile returns a file's contents as a string. readFile
 * and writeFile store a single object with Java serialization. copyFile is the stream copy that
 * readTextFile relies on.
 */
package com.cyrerio.mcommerce.util;

import android.content.Context;

import com.cyrerio.mbasico.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Files of the app's private dir: JSON text files and Java-serialized objects.
 */
public class FilesUtil {

	/**
	 * The file's text as UTF-8, or null when it is missing or cannot be read.
	 */
	public static String readTextFile(File file, Context ctx) {
		if (!file.exists()) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// copyFile closes the file stream, and also the byte buffer, when the copy ends.
			copyFile(new FileInputStream(file), out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.e("FilesUtil", "readTextFile " + file + ": " + e);
			return null;
		}
	}

	public static Object readFile(File file) throws IOException, ClassNotFoundException {
		// Reads back one object, the one writeFile stored. The caller must cast it and handle
		// ClassNotFoundException.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public static void writeFile(File file, Object object) throws IOException {
		// FileOutputStream truncates an existing file, so each write replaces the stored object.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}
	}

	/**
	 * Copies all of in to out and closes both.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// Both streams are closed even when a read or write throws.
			in.close();
			out.close();
		}
	}
}
