/*
 * Wraps android.util.Log so a message is written only when HttpConfig.isDebug() returns true;
 * otherwise each call does nothing. Each level e, d, v, i and w has a form taking tag and message
 * and a form that also logs a Throwable, passing the arguments through unchanged.
 */
package com.solmevan.jice.util;

import android.util.Log;

import com.solmevan.jice.conf.HttpConfig;

public class LOG {

	public static void e(String tag, String msg) {
		// The flag is read on every call, so a change to debug mode affects the next message
		// logged.
		if (HttpConfig.isDebug())
			Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (HttpConfig.isDebug())
			Log.e(tag, msg, tr);
	}

	public static void d(String tag, String msg) {
		if (HttpConfig.isDebug())
			Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (HttpConfig.isDebug())
			Log.d(tag, msg, tr);
	}

	public static void v(String tag, String msg) {
		if (HttpConfig.isDebug())
			Log.v(tag, msg);
	}

	public static void v(String tag, String msg, Throwable tr) {
		if (HttpConfig.isDebug())
			Log.v(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		if (HttpConfig.isDebug())
			Log.i(tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (HttpConfig.isDebug())
			Log.i(tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		if (HttpConfig.isDebug())
			Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (HttpConfig.isDebug())
			Log.w(tag, msg, tr);
	}

}
