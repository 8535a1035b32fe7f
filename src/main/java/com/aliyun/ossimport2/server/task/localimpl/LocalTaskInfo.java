/*
 * Represents one task stored as a directory, where the TASK file holds a serialized TaskConfig and
 * the PROGRESS file holds a checkpoint line. Each getter builds its object on first use, and that
 * use loads the config through load(), which also reads the checkpoint. The built object is cached
 * in a field. If loading fails, the getters return null and keep the field unset, so the next call
 * tries to load again. The path reader and the progress both resume from the count parsed out of
 * the same checkpoint string.
 */
package com.aliyun.ossimport2.server.task.localimpl;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.Protocol.TaskConfig;
import com.aliyun.ossimport2.common.Protocol.TaskConfig.JobType;
import com.aliyun.ossimport2.server.config.GlobalConfig;
import com.aliyun.ossimport2.server.downloader.Downloader;
import com.aliyun.ossimport2.server.downloader.DownloaderImpl;
import com.aliyun.ossimport2.server.logger.ErrorFileLogger;
import com.aliyun.ossimport2.server.logger.LocalErrorFileLogger;
import com.aliyun.ossimport2.server.progress.LocalProgress;
import com.aliyun.ossimport2.server.progress.Progress;
import com.aliyun.ossimport2.server.task.PathReader;
import com.aliyun.ossimport2.server.task.TaskInfo;
import com.aliyun.ossimport2.server.uploader.OssUploader;
import com.aliyun.ossimport2.server.uploader.Uploader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

public class LocalTaskInfo implements TaskInfo {
	private String taskRoot = null;
	private String taskId = null;
	private JobType jobType = null;
	private Downloader downloader = null;
	private Uploader uploader = null;
	private ErrorFileLogger errorLogger = null;
	private ErrorFileLogger auditLogger = null;
	private PathReader pathReader = null;
	private Progress progress = null;
	private Long lastModify = null;
	private String checkpoint = "";
	private TaskConfig taskConfig = null;
	
	public LocalTaskInfo(String taskRoot) {
		// Adds a trailing slash so the file names appended later join as paths, for example
		// "/tasks/t1" becomes "/tasks/t1/".
		this.taskRoot = taskRoot.endsWith("/") == true ? taskRoot : taskRoot + "/";
		// File drops a trailing separator, so "/tasks/t1" and "/tasks/t1/" both give the id "t1".
		this.taskId = new File(taskRoot).getName();
	}
	
	/**
	 * Reads only the first line of PROGRESS. A missing or empty file leaves the checkpoint at "",
	 * and a read error resets it to "".
	 */
	protected void loadCheckpoint() {
		File file = new File(taskRoot + "PROGRESS");
		if(file.exists() == true) {
			// 存在, 则解析
			FileReader fr = null;
			BufferedReader br = null;
			try {
				fr = new FileReader(file);
				br = new BufferedReader(fr);
				if (br.ready())
					this.checkpoint = br.readLine();
			} catch(IOException e) {
				e.printStackTrace();
				LogPrint.info("load task:"+taskRoot+" checkpoint failed, reset checkpoint = 0");
				checkpoint = "";
			} finally {
				if (fr != null)
					try {
						fr.close();
					} catch (IOException e) {}
				if (br != null)
					try {
						br.close();
					} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Parses TASK first and reads the checkpoint only after that succeeds. Any exception makes the
	 * method return false, and the getters treat that as "nothing to build".
	 */
	protected boolean load() {
		FileInputStream input = null;
		try {
			input = new FileInputStream(taskRoot + "TASK");
			this.taskConfig = TaskConfig.parseFrom(input);
			
			this.loadCheckpoint();
		} catch (Exception e) {
			e.printStackTrace();
			LogPrint.error("Parse TaskConfig failed! taskRoot:" + taskRoot + " ErrorMessage:" + e);
			return false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				input = null;
			}
		}
		return true;
	}
	
	@Override
	public String getTaskRoot() {
		return this.taskRoot;
	}
	
	@Override
	public String getTaskId() {
		return this.taskId;
	}

	@Override
	public JobType getJobType() {
		// The short-circuit runs load() only while no config is parsed yet, so the file is read
		// once on success and again on each call after a failure.
		if (this.jobType == null && (this.taskConfig != null || load() == true)) {
			this.jobType = this.taskConfig.getJobType();
		}
		return this.jobType;
	}
	
	@Override
	public Downloader getDownloader() {
		if (this.downloader == null && (this.taskConfig != null || load() == true)) {
			this.downloader = new DownloaderImpl(this.taskConfig, GlobalConfig.getDefaultRetry());
		}
		return this.downloader;
	}

	@Override
	public Uploader getUploader() {
		if (this.uploader == null && (this.taskConfig != null || load() == true)) {
			this.uploader = new OssUploader(this.taskConfig.getTargetOssConfig());
		}
		return this.uploader;
	}

	@Override
	public ErrorFileLogger getErrorLogger() {
		if (this.errorLogger == null && (this.taskConfig != null || load() == true)) {
			String logPath = "error.list";
			File logFile = new File(taskRoot + logPath);
			this.errorLogger = new LocalErrorFileLogger(logFile);
		}
		return this.errorLogger;
	}
	@Override
	public ErrorFileLogger getAuditLogger() {
		if (this.auditLogger == null && (this.taskConfig != null || load() == true)) {
			String logPath = "audit.log";
			File logFile = new File(taskRoot + logPath);
			this.auditLogger = new LocalErrorFileLogger(logFile);
		}
		return this.auditLogger;
	}

	@Override
	public PathReader getPathReader() {
		if (this.pathReader == null && (this.taskConfig != null || load() == true)) {
			// The reader starts at the position given by the checkpoint's count, narrowed to int.
			// With an empty checkpoint this is whatever parseCount yields for "".
			this.pathReader = new LocalPathReader(this.taskConfig.getRelativePathList(),(int)LocalProgress.parseCount(checkpoint));
 		}
		return this.pathReader;
	}

	@Override
	public Progress getProgress() {
		if (this.progress == null && (this.taskConfig != null || load() == true)) {
			try {
				// The progress is given the same PROGRESS path that loadCheckpoint reads, so both
				// read and write the same checkpoint.
				this.progress = new LocalProgress(this.taskConfig.getTotalSize(), this.taskConfig.getRelativePathCount(), taskRoot + "PROGRESS");
				// Seeds count and size from the checkpoint read at load time, so a restarted task
				// does not start over from zero.
				this.progress.setCount(LocalProgress.parseCount(checkpoint));
				this.progress.setSize(LocalProgress.parseSize(checkpoint));
			} catch (IOException e) {
				LogPrint.error("new LocalProgress excption:" + e);
				e.printStackTrace();
				// Leaves the field null on failure, so a later call tries to build the progress
				// again.
				return null;
			}
		}
		return this.progress;
	}

	@Override
	public Long getLastModify() {
		if (this.lastModify == null && (this.taskConfig != null || load() == true)) {
			this.lastModify = this.taskConfig.getLastModify();
			return this.lastModify;
		}
		return this.lastModify;
	}
}
