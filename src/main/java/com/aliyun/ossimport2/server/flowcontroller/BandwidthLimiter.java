/*
 * Throttles a byte stream to a set rate. Callers report bytes through limitNextBytes, and each
 * time a 1 MiB chunk has built up, the limiter sleeps until that chunk's time budget since the
 * previous chunk has passed. Several threads can share one limiter: the counter is atomic and the
 * sleep-and-reset step runs under a lock.
 */
package com.aliyun.ossimport2.server.flowcontroller;

import java.util.concurrent.atomic.AtomicLong;

public class BandwidthLimiter {
    private static Long KB = 1024L;
    private static Long CHUNK_LENGTH = KB * KB;

    private Object lock = new Object();
    private AtomicLong bytesWillBeSentOrReceive = new AtomicLong(0);
    private long lastPieceSentOrReceiveTick = System.nanoTime();

    private int maxRate = 1024;
    /**
     * This is the number of nanoseconds one chunk may take: at the default rate of 1024 KiB per
     * second it is 1e9 * 1048576 / 1048576, one second, and at a rate of 512 it is two seconds.
     */
    private long timeCostPerChunk = 1000000000L * CHUNK_LENGTH / (maxRate * KB);

    private boolean unlimit = false;

    public BandwidthLimiter(int maxRate) {
        setMaxRate(maxRate);
    }

    public void setMaxRate(int maxRate) throws IllegalArgumentException {
        if (maxRate < 0) {
            throw new IllegalArgumentException("maxRate can not less than 0");
        }

        this.maxRate = maxRate < 0 ? 0 : maxRate;
        // Zero turns throttling off rather than reaching the division below.
        if (maxRate == 0) {
            this.unlimit = true;
        } else {
            this.unlimit = false;
            this.timeCostPerChunk = 1000000000L * CHUNK_LENGTH / (maxRate * KB);
        }
    }

    public void limitNextBytes() {
        limitNextBytes(1);
    }

    public void limitNextBytes(int len) {
        if (unlimit) {
            return;
        }

        if (bytesWillBeSentOrReceive.addAndGet(len) >= CHUNK_LENGTH) {
            synchronized (lock) {
                // The count is checked again under the lock, so a thread queued behind one that
                // already subtracted the chunk does not sleep for that chunk a second time.
                if (bytesWillBeSentOrReceive.get() >= CHUNK_LENGTH) {
                    long nowTick = System.nanoTime();
                    long missedTime = timeCostPerChunk - (nowTick - lastPieceSentOrReceiveTick);
                    if (missedTime > 0) {
                        try {
                            Thread.sleep(missedTime / 1000000L, (int) (missedTime % 1000000L));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                    }
                    lastPieceSentOrReceiveTick = nowTick + (missedTime > 0 ? missedTime : 0);
                    bytesWillBeSentOrReceive.addAndGet(-1 * CHUNK_LENGTH);
                }
            }
        }
    }
}
