/*
 * Supplies what one task needs: its identity and job type, root and last-modify cutoff, the
 * downloader and uploader, error and audit loggers, path source and progress counters.
 */
package com.aliyun.ossimport2.server.task;

import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.server.downloader.Downloader;
import com.aliyun.ossimport2.server.logger.ErrorFileLogger;
import com.aliyun.ossimport2.server.progress.Progress;
import com.aliyun.ossimport2.server.uploader.Uploader;

public interface TaskInfo {
	Protocol.TaskConfig.JobType getJobType();

	String getTaskRoot();

	String getTaskId();

	Long getLastModify();

	Downloader getDownloader();

	Uploader getUploader();

	ErrorFileLogger getErrorLogger();

	ErrorFileLogger getAuditLogger();

	PathReader getPathReader();

	Progress getProgress();
}
