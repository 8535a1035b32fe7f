/*
 * Reports the byte count of every successful read to a static limiter that all instances share;
 * init swaps that limiter, and every read made afterwards by any instance uses the new one.
 */
package com.aliyun.ossimport2.server.flowcontroller;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes every read through the one process-wide BandwidthLimiter, so all tasks share its cap.
 */
public class FlowControllerInputStream extends FilterInputStream {
	private static BandwidthLimiter limiter = new BandwidthLimiter(0);

	public static void init(BandwidthLimiter bandwidthLimiter) {
		limiter = bandwidthLimiter;
	}

	public FlowControllerInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) {
			limiter.limitNextBytes();
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		// A read that returns -1 at end of stream, or 0 bytes, charges the limiter nothing.
		if (n > 0) {
			limiter.limitNextBytes(n);
		}
		return n;
	}
}
