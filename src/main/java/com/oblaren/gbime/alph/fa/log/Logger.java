/*
 * Logging is switched off: every method ignores its arguments and returns 0, so calls elsewhere
 * produce no output.
 */
package com.oblaren.gbime.alph.fa.log;

/**
 * Stub class of logger.
 */
public final class Logger {
	public static int logObject(Object thisObj, String logText) {
		return 0;
	}
	
	public static int logInfo(String tag, String text) {
		return 0;
	}
	
	public static int logError(String tag, String text, Throwable tr) {
		return 0;
	}
	
	public static int logWarning(String tag, String text) {
		return 0;
	}
	
	public static int logVerbose(String tag, String text) {		
		return 0;
	}
	
	public static int logDebug(String tag, String text) {
		return 0;
	}
}
