/*
 * Reports job status from its own thread: start hands this object to a one-thread executor, and
 * run loops forever. Once more than JOB_STATUS_REPORT_INTERVAL_SECONDS have passed since
 * lastReportTime, it asks the dispatcher to fill a fresh map of job statuses and formats one block
 * per job. It logs the block and writes the same text to logs/job_status.log.
 */
package com.aliyun.ossimport.master.job;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.config.SysConfig;
import com.aliyun.ossimport.util.StringUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class JobTracker implements Runnable {
	private SysConfig sysConfig;
	private JobDispatcher dispatcher;

	private long lastReportTime;
	private static int JOB_STATUS_REPORT_INTERVAL_SECONDS = 30;
	private Executor threadExecutor;

	public JobTracker(SysConfig config, JobDispatcher disp) {
		this.sysConfig = config;
		this.dispatcher = disp;
		// Kept in seconds and set at construction, so the first report waits a full interval: with
		// lastReportTime 100, the first report is made at now 131.
		this.lastReportTime = System.currentTimeMillis()/1000;
	}

	/**
	 * Each call builds a new executor and so starts another reporting loop.
	 */
	public boolean start() {
		this.threadExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("JobTracker").build());
		this.threadExecutor.execute(this);
		return true;
	}

	@Override
	public void run() {
		while (true) {
			try {
				long now = System.currentTimeMillis()/1000;
				String logTime = "[" + StringUtils.DATE_TIME_FORMAT.format(new Date()) + "] [JobTracker] [INFO ] - ";
				StringBuilder builder = new StringBuilder();

				if (now > (this.lastReportTime + JOB_STATUS_REPORT_INTERVAL_SECONDS)) {
					Map<String, JobStatus> statusMap = new ConcurrentHashMap<>();
					this.dispatcher.getJobStatusMap(statusMap);
					builder.append(logTime + "================ Jobs Status =================" + "\n");
					boolean first = true;
					for (Map.Entry<String, JobStatus> e : statusMap.entrySet()) {
						if (!first) {
							builder.append(logTime + "--------------------------------------" + "\n");
						}
						builder.append(logTime + "JobName:" + e.getKey() + "\n");
						// A job is RUNNING until jobFinished is set; a finished job is FAILED when
						// failedTaskCnt is above zero and SUCCEED otherwise, so a finished job
						// with 2 failed tasks shows FAILED.
						String jobState = "RUNNING";
						if (e.getValue().jobFinished) {
							if (e.getValue().failedTaskCnt > 0) {
								jobState = "FAILED";
							} else {
								jobState = "SUCCEED";
							}
						}
						builder.append(logTime + "JobState:" + jobState + "\n");
						builder.append(logTime + "Pending Task Count:" + e.getValue().pendingTasks + "\n");
						builder.append(logTime + "Dispatched Task Count:" + e.getValue().dispatchedTaskCnt + "\n");
						builder.append(logTime + "Succeed Task Count:" + e.getValue().succeedTaskCnt + "\n");
						builder.append(logTime + "Failed Task Count:" + e.getValue().failedTaskCnt + "\n");
						builder.append(logTime + "Is Scan Finished:" + e.getValue().scanFinished + "\n");
						first = false;
					}
					builder.append(logTime + "==========================================");
					LogPrint.info(builder.toString());

					// The working directory is joined to "logs/job_status.log" with no separator
					// added, so it must already end in one.
					String reportFile = this.sysConfig.getWorkingDir() + "logs/job_status.log";
					StringUtils.writeFile(reportFile, builder.toString());
					this.lastReportTime = now;
				} else {
					try {
						Thread.sleep(JOB_STATUS_REPORT_INTERVAL_SECONDS);
					} catch (InterruptedException e) {
						LogPrint.error("Thread.sleep InterruptedException" + StringUtils.getStackTrace(e));
					}
				}
			} catch (Exception e) {
				LogPrint.error("JobTracker.run Exception:" + StringUtils.getStackTrace(e));
				try {
					Thread.sleep(JOB_STATUS_REPORT_INTERVAL_SECONDS);
				} catch (InterruptedException e2) {
					LogPrint.error("Thread.sleep InterruptedException" + StringUtils.getStackTrace(e2));
				}
			}
		}
	}

}
