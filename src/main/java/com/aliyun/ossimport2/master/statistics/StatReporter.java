/*
 * Keeps one ApiStatistics per name in a process-wide daemon thread which, once started, logs every
 * entry each minute until interrupted; the totals are cumulative and never reset, and the first
 * report comes a full interval after start.
 */
package com.aliyun.ossimport2.master.statistics;

import com.aliyun.ossimport2.common.LogPrint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the listers' API statistics by name and logs them at an interval.
 */
public class StatReporter extends Thread {
	private static final long REPORT_INTERVAL_MILLISECONDS = 60 * 1000;
	private static StatReporter instance = new StatReporter();

	private Map<String, ApiStatistics> stats = new ConcurrentHashMap<String, ApiStatistics>();

	private StatReporter() {
		super("StatReporter");
		setDaemon(true);
	}

	public static StatReporter getInstance() {
		return instance;
	}

	public ApiStatistics get(String name) {
		ApiStatistics stat = stats.get(name);
		if (stat == null) {
			// When two callers race on a new name, putIfAbsent keeps the first instance stored and
			// the second get returns that stored one, so both callers update the same counters.
			stats.putIfAbsent(name, new ApiStatistics());
			stat = stats.get(name);
		}
		return stat;
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(REPORT_INTERVAL_MILLISECONDS);
			} catch (InterruptedException e) {
				return;
			}
			for (Map.Entry<String, ApiStatistics> e : stats.entrySet()) {
				LogPrint.info("api stat, " + e.getKey() + " " + e.getValue());
			}
		}
	}
}
