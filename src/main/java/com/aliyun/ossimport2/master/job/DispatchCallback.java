/*
 * Reports the outcome of dispatching one task of a job.
 */
package com.aliyun.ossimport2.master.job;

interface DispatchCallback {
	void complete(String jobName, String taskId, boolean success);
}
