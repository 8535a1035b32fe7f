/*
 * Uploads each path of a task from the downloader's source to the uploader's target, then re-reads
 * the same paths and verifies them with LocalAuditTask.checkWithRetry unless -Dwithout_check=true.
 * run sets RUNNING and uploads with retries while counting files and target bytes. It then
 * switches to CHECKING for the audit, and finally closes both loggers and the path reader before
 * setting COMPLETED, FAILED or ABORT.
 */
package com.aliyun.ossimport2.server.task.localimpl;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.server.config.GlobalConfig;
import com.aliyun.ossimport2.server.downloader.Downloader;
import com.aliyun.ossimport2.server.logger.ErrorFileLogger;
import com.aliyun.ossimport2.server.progress.Progress;
import com.aliyun.ossimport2.server.task.PathReader;
import com.aliyun.ossimport2.server.task.Task;
import com.aliyun.ossimport2.server.task.TaskInfo;
import com.aliyun.ossimport2.server.task.TaskStatus;
import com.aliyun.ossimport2.server.task.TaskStatusManager;
import com.aliyun.ossimport2.server.uploader.Uploader;

import java.io.IOException;
import java.util.Date;

public class LocalImportTask extends Task {

    static private boolean withoutCheck = System.getProperty("without_check", "false").equals("true");

    private TaskStatusManager statManager;
    private TaskInfo taskInfo;
    private long lastPrintProgressTime = 0;

    public LocalImportTask(TaskStatusManager statManager, TaskInfo taskInfo) {
        this.statManager = statManager;
        this.taskInfo = taskInfo;
        statManager.setTaskStatus(this.getTaskId(), TaskStatus.PENDING);
    }

    public String getTaskId() {
        return taskInfo.getTaskId();
    }

    /**
     * Pauses a fixed 100 ms whatever the attempt number; an interrupt is printed and ends the
     * pause early.
     */
    private void wait(int retry) {
        // fixed 0.1s pause between retries
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void onFail(String path) {
    }

    private void onSucc(String path) {
    }

    /**
     * Tries the upload up to retry times, pausing after each false result, including the last one.
     * An exception ends the attempts at once: it is rethrown when the config says slaves abort on
     * uncaught exceptions, and logged otherwise. Each failure path records the path with an empty
     * reason in the error logger and returns false.
     */
    private boolean uploadWithRetry(Uploader uploader, Downloader downloader, String path, int retry,
                                    ErrorFileLogger logger) throws IOException {
        try {
            for (int i = 0; i < retry; i++) {
                if (uploader.upload(downloader, path)) {
                    return true;
                }
                LogPrint.info("upload " + path + " failed! retry:" + i);

                wait(i);
            }
        } catch (Exception e) {
            if (GlobalConfig.isSlaveAbortWhenUncatchedException()) { // 如果配置了遇到未捕获的异常就退出，这里直接抛出
                throw e;
            }

            e.printStackTrace();
            LogPrint.error("upload " + path + " Unknow exception! Msg:" + e);
        }

        LogPrint.error("upload " + path + " failed after all retry!");
        logger.uploadFailed(path, "");
        return false;
    }

    /**
     * reset rewinds the same reader that the upload loop drained, so every uploaded path is
     * checked again. The task's last-modify value is the cutoff, so sources changed at or after it
     * pass without comparison.
     */
    private boolean audit(TaskInfo taskInfo) throws IOException {
        if (withoutCheck) {
            return true;
        }

        boolean allSuc = true;
        taskInfo.getPathReader().reset();
        String path = null;

        while ((path = taskInfo.getPathReader().getNextPath()) != null) {
            allSuc &= LocalAuditTask.checkWithRetry(taskInfo.getUploader(), taskInfo.getDownloader(), path,
                    GlobalConfig.getDefaultRetry(), taskInfo.getAuditLogger(), taskInfo.getLastModify());
        }
        return allSuc;

    }

    @Override
    public void run() {
        statManager.setTaskStatus(this.getTaskId(), TaskStatus.RUNNING);

        Downloader downloader = taskInfo.getDownloader();
        Uploader uploader = taskInfo.getUploader();
        ErrorFileLogger errorLogger = taskInfo.getErrorLogger();
        ErrorFileLogger auditLogger = taskInfo.getAuditLogger();
        PathReader pathReader = taskInfo.getPathReader();
        Progress progress = taskInfo.getProgress();
        // Errors already held by the error logger make the task FAILED even if every upload now
        // succeeds.
        boolean allSuc = !errorLogger.hasError();

        try {
            String path = null;
            while ((path = pathReader.getNextPath()) != null) {
                boolean suc = uploadWithRetry(uploader, downloader, path, GlobalConfig.getDefaultRetry(), errorLogger);
                allSuc &= suc;
                if (suc) {
                    onSucc(path);
                } else {
                    onFail(path);
                }
                // The size comes from the target after the upload; a null result adds to the file
                // count but not to the byte count.
                Long fileSize = uploader.getSize(path);
                progress.addCount(1);
                if (fileSize != null) {
                    progress.addSize(fileSize.longValue());
                }
                long ts = new Date().getTime();
                if (lastPrintProgressTime + GlobalConfig.getPrintProgressInterval() < ts) {
                    progress.Print();
                    lastPrintProgressTime = ts;
                }
            }
            // Prints once more so the last upload counts are shown before the audit begins.
            progress.Print();

            statManager.setTaskStatus(this.getTaskId(), TaskStatus.CHECKING);
            // The audit must run here, before the finally block closes the path reader that it
            // rewinds.
            allSuc &= this.audit(taskInfo);

        } catch (Exception e) {
            e.printStackTrace();
            LogPrint.error("Task:" + this.getTaskId() + "Failed! Exception:" + e);
            statManager.setTaskStatus(this.getTaskId(), TaskStatus.ABORT);
            return;
        } finally {
            // Runs on success and on ABORT, so the loggers and the reader are closed on every
            // exit.
            if (errorLogger != null) {
                errorLogger.close();
                errorLogger = null;
            }
            if (auditLogger != null) {
                auditLogger.close();
                auditLogger = null;
            }
            if (pathReader != null) {
                pathReader.close();
                pathReader = null;
            }
        }

        TaskStatus status = allSuc ? TaskStatus.COMPLETED : TaskStatus.FAILED;
        statManager.setTaskStatus(this.getTaskId(), status);
    }
}
