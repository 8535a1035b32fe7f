/*
 * Keeps a pending and a succeeded count, both atomic longs starting at zero.
 */
package com.aliyun.ossimport2.server.debugtools;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 任务统计
 * 
 *
 */
class Stat2 {
	public AtomicLong pendingCount = new AtomicLong(0);
	public AtomicLong sucCount = new AtomicLong(0);
}
