/*
 * Forwards debug, error and verbose messages unchanged to android.util.Log, so all of the app's
 * logging passes through one class.
 */
package com.cyrerio.mbasico.util;

/**
 * Logging of the app: passes each message to android.util.Log with the same tag and level.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}
}
