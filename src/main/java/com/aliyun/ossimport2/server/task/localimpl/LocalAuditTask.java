/*
 * Checks that each path of a task exists on the target with metadata matching the source, logging
 * mismatches to the audit logger and reporting the outcome through a status manager. The
 * constructor marks the task PENDING. run walks the path reader, calls checkWithRetry on each
 * path, counts and periodically prints progress, then closes the logger and reader and sets
 * COMPLETED, FAILED or ABORT. checkWithRetry is static and is also called by the import task's
 * audit step.
 */
package com.aliyun.ossimport2.server.task.localimpl;

import com.aliyun.oss.model.ObjectMetadata;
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
import java.util.Map;

public class LocalAuditTask extends Task {
	/**
	 * Read once at class load: with -Dcheck_simple=true only sizes are compared, otherwise the
	 * full metadata is compared.
	 */
	private static boolean checkSimple = System.getProperty("check_simple", "false").equals("true");
	private TaskStatusManager statManager;
	private TaskInfo taskInfo;
	/**
	 * A start of 0 makes the first checked path print progress at once.
	 */
	private long lastPrintProgressTime = 0;

	public LocalAuditTask(TaskStatusManager statManager, TaskInfo taskInfo) {
		this.statManager = statManager;
		this.taskInfo = taskInfo;
		statManager.setTaskStatus(getTaskId(), TaskStatus.PENDING);
	}

	public String getTaskId() {
		return taskInfo.getTaskId();
	}

	/**
	 * Returns true only when the target matches the source, and every false result writes one
	 * checkFailed entry for the first mismatch found. Each side's lookup is tried up to retry
	 * times until it returns non-null, with no pause between tries. A retry of 0 or less fetches
	 * nothing, so the path fails as "get source meta failed".
	 */
	public static boolean checkWithRetry(Uploader uploader, Downloader downloader, String path, int retry,
			ErrorFileLogger logger, long ignoreModifyTimestamp) throws IOException {
		if (checkSimple) {
			Long sourceSize = null;
			Long targetSize = null;
			for (int i = 0; i < retry; i++) {
				sourceSize = downloader.getSize(path);
				if (sourceSize != null) {
					break;
				}
				LogPrint.info("downloader get " + path + " meta failed, retry:" + i);
			}
			if (sourceSize == null) {
				logger.checkFailed(path, "get source meta failed");
				return false;
			}
			for (int i = 0; i < retry; i++) {
				targetSize = uploader.getSize(path);
				if (targetSize != null) {
					break;
				}
				LogPrint.info("upload get " + path + " meta failed, retry:" + i);
			}
			if (targetSize == null) {
				logger.checkFailed(path, "get target meta failed");
				return false;
			}
			if (!sourceSize.equals(targetSize)) {
				logger.checkFailed(path, "check size failed, Expect:" + sourceSize +
                        " Actual:" + targetSize);
				return false;
			}
			return true;

		} else {
			ObjectMetadata sourceMeta = null;
			ObjectMetadata targetMeta = null;

			for (int i = 0; i < retry; i++) {
				sourceMeta = downloader.getMeta(path);
				if (sourceMeta != null) {
					break;
				}
				LogPrint.info("downloader get " + path + " meta failed, retry:" + i);
			}
			if (sourceMeta == null) {
				logger.checkFailed(path, "get source meta failed");
				return false;
			}
			for (int i = 0; i < retry; i++) {
				targetMeta = uploader.getMeta(path);
				if (targetMeta != null) {
					break;
				}
				LogPrint.info("uploader get " + path + " size failed, retry:" + i);
			}
			if (targetMeta == null) {
				logger.checkFailed(path, "get target meta failed. source last modify: " + sourceMeta.getLastModified());
				return false;
			}

			// A nonzero cutoff skips the comparison for sources modified at or after it: with
			// cutoff 1000 and a source time of 1500, the path passes unchecked. Simple mode does
			// not use the cutoff.
			if (ignoreModifyTimestamp != 0 && sourceMeta.getLastModified() != null
					&& sourceMeta.getLastModified().getTime() >= ignoreModifyTimestamp) {
				return true;
			}

			if (sourceMeta.getContentLength() != targetMeta.getContentLength()) {
				logger.checkFailed(path,
						"check size failed, Expect:" + sourceMeta.getContentLength() + " Actual:" + targetMeta.getContentLength()
								+ " . source last modify:" + sourceMeta.getLastModified() + " target last modify:" +
                                targetMeta.getLastModified());
				return false;
			}
			// Content-Type, Content-Encoding, Content-Disposition and Content-Language are
			// compared only when the source has a value. A null on the source accepts any target
			// value.
			if (sourceMeta.getContentType() != null
					&& !sourceMeta.getContentType().equals(targetMeta.getContentType())) {
				logger.checkFailed(path, "check Content-Type failed, Expect:" + sourceMeta.getContentType()
						+ " Actual:" + targetMeta.getContentType()
						+ " . source last modify:" + sourceMeta.getLastModified() + " target last modify:" +
                        targetMeta.getLastModified());
				return false;
			}
			if (sourceMeta.getContentEncoding() != null
					&& !sourceMeta.getContentEncoding().equals(targetMeta.getContentEncoding())) {
				logger.checkFailed(path, "check Content-Encoding failed, Expect:" + sourceMeta.getContentEncoding() +
                        " Actual:" + targetMeta.getContentEncoding() + " . source last modify:" + sourceMeta.getLastModified() +
                        " target last modify:" + targetMeta.getLastModified());
				return false;
			}
			if (sourceMeta.getContentDisposition() != null
					&& !sourceMeta.getContentDisposition().equals(targetMeta.getContentDisposition())) {
				logger.checkFailed(path, "check Content-Dispositition failed, Expect:" +
                        sourceMeta.getContentDisposition() + " Actual:" + targetMeta.getContentDisposition() +
                        " . source last modify:" + sourceMeta.getLastModified() + " target last modify:" +
                        targetMeta.getLastModified());
				return false;
			}
			if ((sourceMeta.getRawMetadata().get("Content-Language") != null) &&
					!sourceMeta.getRawMetadata().get("Content-Language").equals(targetMeta.getRawMetadata().get("Content-Language"))) {
				logger.checkFailed(path, "check Content-Language failed, Expect:" +
						sourceMeta.getRawMetadata().get("Content-Language") + " Actual:"
						+ targetMeta.getRawMetadata().get("Content-Language") + " . source last modify:" +
						sourceMeta.getLastModified() + " target last modify:" + targetMeta.getLastModified());
				return false;
			}

			// Each source user-metadata entry must be on the target with an equal value; extra
			// target keys are not checked.
			for (Map.Entry<String, String> entry : sourceMeta.getUserMetadata().entrySet()) {
				if (targetMeta.getUserMetadata().containsKey(entry.getKey()) &&
						entry.getValue().equals(targetMeta.getUserMetadata().get(entry.getKey()))) {
					continue;
				}
				logger.checkFailed(path,
						"check usermeta failed, Expect:" + entry.toString() + " Actual:" + targetMeta.getUserMetadata().get(entry.getKey())
								+ " . source last modify:" + sourceMeta.getLastModified() +
			" target last modify:" + targetMeta.getLastModified());
				return false;
			}
			return true;

		}
	}

	@Override

	public void run() {

		statManager.setTaskStatus(this.getTaskId(), TaskStatus.CHECKING);

		Downloader downloader = taskInfo.getDownloader();
		Uploader uploader = taskInfo.getUploader();
		ErrorFileLogger logger = taskInfo.getAuditLogger();
		PathReader pathReader = taskInfo.getPathReader();
		Progress progress = taskInfo.getProgress();
		// Starting from the logger's existing error state keeps an earlier failure in the final
		// result.
		boolean allSuc = !logger.hasError();

		try {
			String path = null;
			while ((path = pathReader.getNextPath()) != null) {
				// The non-short-circuit &= still checks every path after a failure.
				allSuc &= checkWithRetry(uploader, downloader, path, GlobalConfig.getDefaultRetry(), logger, 0);
				progress.addCount(1);

				long ts = new Date().getTime();
				// Prints at most once per configured interval, measured against millisecond
				// timestamps from Date.
				if (lastPrintProgressTime + GlobalConfig.getPrintProgressInterval() < ts) {
					progress.Print();
					lastPrintProgressTime = ts;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogPrint.error("Task:" + this.getTaskId() + "Failed! Exception:" + e);

			if (logger != null) {
				logger.close();
				logger = null;
			}
			if (pathReader != null) {
				pathReader.close();
				pathReader = null;
			}

			// The finally block below still prints progress after this return.
			statManager.setTaskStatus(this.getTaskId(), TaskStatus.ABORT);

			return;
		} finally {
			// Runs on both normal and exception exits, so the final counts are shown either way.
			progress.Print();
		}

		if (logger != null) {
			logger.close();
			logger = null;
		}
		if (pathReader != null) {
			pathReader.close();
			pathReader = null;
		}

		// FAILED means the run finished, but at least one path failed its check or the logger
		// already held errors.
		TaskStatus status = allSuc ? TaskStatus.COMPLETED : TaskStatus.FAILED;
		statManager.setTaskStatus(this.getTaskId(), status);
	}
}
