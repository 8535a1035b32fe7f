/*
 * Builds LocalScanTask instances for local sources; whether a task can split work across threads
 * depends only on whether it is given the scheduler and this scanner.
 */
package com.aliyun.ossimport2.master.scanner;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.config.JobConfig;

import java.io.IOException;

/**
 * Scans a local directory tree with LocalScanTask; a multi-thread task hands sub-directories to
 * new tasks.
 */
class LocalScanner implements FileScanner {
    private JobConfig config;
    private PathHelper helper;
    private TaskScheduler scheduler;

    LocalScanner(JobConfig config, PathHelper helper, TaskScheduler scheduler) {
        this.config = config;
        this.helper = helper;
        this.scheduler = scheduler;
    }

    @Override
    public Runnable createTaskWithCheckpoint(String path, Runnable cb) {
        try {
            // Only the prefix is taken from the checkpoint, so a resumed local scan restarts that
            // prefix as a single-thread task; an unreadable file falls back to the job's source
            // prefix.
            return createSingleThreadTask(CheckpointHelper.load(path).getPrefix(), cb);
        } catch (IOException e) {
            LogPrint.error("load checkpoint failed, path:" + path, e);
            return createSingleThreadTask(config.getSrcPrefix(), cb);
        }
    }

    @Override
    public Runnable createSingleThreadTask(String prefix, Runnable cb) {
        LocalScanTask task = new LocalScanTask(config, helper, cb);
        task.setPrefix(prefix);
        return task;
    }

    @Override
    public Runnable createMultiThreadTask(String prefix, Runnable cb) {
        LocalScanTask task = new LocalScanTask(config, helper, cb);
        task.setPrefix(prefix);
        // This call lets the task submit new tasks for sub-directories.
        task.setSchedulerAndScanner(scheduler, this);
        return task;
    }
}
