package com.aliyun.ossimport2.master.job;

import java.util.Map;

/**
 * Hands the scanned tasks of every job to the slaves and pulls their results back.
 */
public interface JobDispatcher {
	boolean start();

	void join();

	/**
	 * Fills statusMap with each job's state.
	 */
	void getJobStatusMap(Map<String, JobStatus> statusMap);
}
