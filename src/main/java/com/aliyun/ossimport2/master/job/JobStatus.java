/*
 * Holds per-job counters and flags; the fields are volatile so a reading thread, such as
 * JobTracker's, sees the latest value written to each one.
 */
package com.aliyun.ossimport2.master.job;

class JobStatus {
    volatile long dispatchedTaskCnt;
    volatile long succeedTaskCnt;
    volatile long failedTaskCnt;

    volatile int pendingTasks = 0;
    volatile boolean scanFinished;
    volatile boolean jobFinished;

    JobStatus(){
        dispatchedTaskCnt = 0;
        succeedTaskCnt = 0;
        failedTaskCnt = 0;
        scanFinished = false;
        jobFinished = false;
    }
};
