/*
 * Limits the combined byte flow of any number of threads to maxRate KB per second. Callers report
 * bytes through limitNextBytes. Each time a 1 MB chunk has built up, one thread sleeps until that
 * chunk's time slot has passed. A rate of 0 turns limiting off.
 */
package com.aliyun.ossimport.worker.flowcontroller;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.util.StringUtils;

import java.util.concurrent.atomic.AtomicLong;

public class BandwidthLimiter {

    private static Long KB = 1024L;
    private static Long CHUNK_LENGTH = KB * KB;
    private Object lock = new Object();
    private AtomicLong bytesWillBeSentOrReceive = new AtomicLong(0);
    private long lastPieceSentOrReceiveTick = System.nanoTime();
    private int maxRate = 1024; // KB
    /**
     * Nanoseconds one chunk may take: 1e9 * 1048576 / (maxRate * 1024). A rate of 1024 KB/s gives
     * one second per chunk and 2048 KB/s gives half a second.
     */
    private AtomicLong timeCostPerChunk = new AtomicLong((1000000000L * CHUNK_LENGTH) / (maxRate * KB));
    private boolean unlimit = false;

    public BandwidthLimiter(int maxRate) {
        setMaxRate(maxRate);
    }

    public void setMaxRate(int maxRate) throws IllegalArgumentException {
        if (maxRate < 0) {
            throw new IllegalArgumentException("maxRate can not less than 0");
        }

        this.maxRate = maxRate < 0 ? 0 : maxRate;

        if (maxRate == 0) {
            unlimit = true;
        } else {
            unlimit = false;
            timeCostPerChunk.set((1000000000L * CHUNK_LENGTH) / (maxRate * KB));
        }
    }

    public void limitNextBytes(){
        limitNextBytes(1);
    }

    public void limitNextBytes(int len) {
        if(unlimit){
            return;
        }

        if(bytesWillBeSentOrReceive.addAndGet(len) >= CHUNK_LENGTH) {
            synchronized (lock) {
                // Checked again under the lock because another thread may already have paid for
                // this chunk.
                if(bytesWillBeSentOrReceive.get() >= CHUNK_LENGTH) {
                    long nowTick = System.nanoTime();
                    long missedTime = timeCostPerChunk.get() - (nowTick - lastPieceSentOrReceiveTick);
                    if(missedTime > 0L) {
                        try {
                            // Splits nanoseconds into milliseconds and nanoseconds: 1,500,000 ns
                            // becomes a sleep of 1 ms plus 500,000 ns.
                            Thread.sleep(missedTime / 1000000L, (int) (missedTime % 1000000L));
                        } catch (InterruptedException e) {
                            LogPrint.error("Thread.sleep InterruptedException:" + StringUtils.getStackTrace(e));
                            Thread.currentThread().interrupt();
                        }
                    }

                    // The next slot starts when this sleep should end, or now if the chunk was
                    // already late. Subtracting one chunk carries any extra bytes into the next
                    // chunk.
                    lastPieceSentOrReceiveTick = nowTick + (missedTime > 0L ? missedTime : 0L);
                    bytesWillBeSentOrReceive.addAndGet(-1 * CHUNK_LENGTH);
                }
            }
        }
    }
}
