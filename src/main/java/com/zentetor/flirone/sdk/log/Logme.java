package com.zentetor.flirone.sdk.log;

import android.util.Log;

public class Logme {
	/**
	 * The remote flag only suppresses local output; no class shown here sends anything remotely.
	 */
	private static boolean sUseRemoteLogging = false;

	private static LogLevel sLogLevel = LogLevel.ALL;

	/*
	 * Description: An enumeration which defines the active logging level. Based on this setting
	 * the current logging level is derived.
	 */
	public enum LogLevel {
		NONE,
		ERROR,
		WARNING,
		DEBUG,
		VERBOSE,
		INFO,
		ALL
	}
	public static boolean ALLOW_STACK_TRACE = true;

	/*
	 * Description: While remote logging is enabled, nothing is written to the local logcat.
	 */
	public static void setRemoteLogging(boolean enableRemoteLogging) {
		sUseRemoteLogging = enableRemoteLogging;
	}
	
	public static void initLogLevel(LogLevel logLevel){
		sLogLevel = logLevel;
	}

	public static void d(String TAG, String msg) {
		// A null tag or message drops the log call silently instead of passing it to Log.
		if(TAG == null || msg == null) return;
		if(sLogLevel.ordinal() >= LogLevel.DEBUG.ordinal() && !sUseRemoteLogging) 
			Log.d(TAG, msg);
	}

	public static void e(String TAG, String msg) {
		if(TAG == null || msg == null) return;
		if(sLogLevel.ordinal() >= LogLevel.ERROR.ordinal() && !sUseRemoteLogging) 
			Log.e(TAG, msg);
	}

	public static void i(String TAG, String msg) {
		if(TAG == null || msg == null) return;
		if(sLogLevel.ordinal() >= LogLevel.INFO.ordinal() && !sUseRemoteLogging) 
			Log.i(TAG, msg);
	}

	public static void v(String TAG, String msg) {
		if(TAG == null || msg == null) return;
		if(sLogLevel.ordinal() >= LogLevel.VERBOSE.ordinal() && !sUseRemoteLogging) 
			Log.v(TAG, msg);
	}

	public static void w(String TAG, String msg) {
		if(TAG == null || msg == null) return;
		if(sLogLevel.ordinal() >= LogLevel.WARNING.ordinal() && !sUseRemoteLogging) 
			Log.w(TAG, msg);
	}

}
