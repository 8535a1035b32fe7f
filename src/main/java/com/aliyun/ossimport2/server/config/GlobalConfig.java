/*
 * Holds process-wide settings as static fields with built-in defaults. A setter changes the value
 * for every later reader in the JVM; ImportServer reads the timeout and copies two loaded flags in
 * at startup.
 */
package com.aliyun.ossimport2.server.config;

public class GlobalConfig {
	/**
	 * Milliseconds: 30 * 1000 is 30 seconds, and the print interval below uses the same unit and
	 * default.
	 */
	private static int readTimeout = 30 * 1000;
	private static int printProgressInterval = 30 * 1000;
	/**
	 * Both retry counts default to 3; the startup code shown leaves them unchanged.
	 */
	private static int defaultRetry = 3;
	private static int partRetry = 3;
	private static boolean slaveAbortWhenUncatchedException = true;
	private static boolean recordMd5 = false;
	
	
	
	public static int getReadTimeout() {
		return readTimeout;
	}
	public static void setReadTimeout(int timeout) {
		GlobalConfig.readTimeout = timeout;
	}
	public static int getPrintProgressInterval() {
		return printProgressInterval;
	}
	public static void setPrintProgressInterval(int printProgressInterval) {
		GlobalConfig.printProgressInterval = printProgressInterval;
	}
	public static int getDefaultRetry() {
		return defaultRetry;
	}
	public static void setDefaultRetry(int defaultRetry) {
		GlobalConfig.defaultRetry = defaultRetry;
	}
	public static int getPartRetry() {
		return partRetry;
	}
	public static void setPartRetry(int partRetry) {
		GlobalConfig.partRetry = partRetry;
	}
	public static boolean isSlaveAbortWhenUncatchedException() {
		return slaveAbortWhenUncatchedException;
	}
	public static void setSlaveAbortWhenUncatchedException(
			boolean slaveAbortWhenUncatchedException) {
		GlobalConfig.slaveAbortWhenUncatchedException = slaveAbortWhenUncatchedException;
	}
	public static boolean isRecordMd5() {
		return recordMd5;
	}
	public static void setRecordMd5(boolean recordMd5) {
		GlobalConfig.recordMd5 = recordMd5;
	}
}
