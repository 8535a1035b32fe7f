package com.aliyun.ossimport2.master.scanner;

/**
 * Runs the scan tasks that other scan tasks create.
 */
public interface TaskScheduler {
    void addTask(Runnable task);
}
