package com.aliyun.ossimport2.master.job;

import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.config.JobConfig;
import com.aliyun.ossimport2.master.scanner.ScanExecutor;

/**
 * Starts the scan of a job; the scan takes the job's lock, so a job already scanning is left alone.
 */
public class JobLauncher {
	public void launch(JobConfig config, PathHelper pathHelper, Runnable callback) {
		new ScanExecutor(config, pathHelper, callback).start();
	}
}
