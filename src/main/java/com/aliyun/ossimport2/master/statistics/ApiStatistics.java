/*
 * Counts calls of one API and sums their latencies in atomic counters; toString gives the integer
 * mean, e.g. 3 calls totalling 10 ms print avgLatency 3, and no calls print 0 instead of dividing
 * by zero.
 */
package com.aliyun.ossimport2.master.statistics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Call count and latency of one source API.
 */
public class ApiStatistics {
	private AtomicLong count = new AtomicLong(0);
	private AtomicLong totalLatency = new AtomicLong(0);

	public void addLatency(long milliseconds) {
		count.incrementAndGet();
		totalLatency.addAndGet(milliseconds);
	}

	@Override
	public String toString() {
		long n = count.get();
		return "count:" + n + ", avgLatency(ms):" + (n == 0 ? 0 : totalLatency.get() / n);
	}
}
