/*
 * Runs the worker side of the service: it sets global timeout and task options, then loops forever
 * pulling new tasks from a JobWatcher and handing them to a fixed thread pool. The
 * BandwidthLimiter is installed statically into FlowControllerInputStream before the first task is
 * submitted.
 */
package com.aliyun.ossimport2;

import com.aliyun.ossimport2.config.SysConfig;
import com.aliyun.ossimport2.server.config.GlobalConfig;
import com.aliyun.ossimport2.server.flowcontroller.BandwidthLimiter;
import com.aliyun.ossimport2.server.flowcontroller.FlowControllerInputStream;
import com.aliyun.ossimport2.server.job.JobWatcher;
import com.aliyun.ossimport2.server.task.Task;
import com.aliyun.ossimport2.server.task.TaskStatus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ImportServerMain implements Runnable {
	SysConfig config;
	ImportServerMain(SysConfig conf) {
		config = conf;
	}
	@Override
	public void run() {
		// Both JVM-wide URL connection timeouts take GlobalConfig's read-timeout value, set before
		// any task runs.
		System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(GlobalConfig.getReadTimeout()));
		System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(GlobalConfig.getReadTimeout()));
		GlobalConfig.setSlaveAbortWhenUncatchedException(config.isSlaveAbortWhenUncatchedException());
		GlobalConfig.setRecordMd5(config.isSlaveRecordMd5());
		
		// The path is joined without a separator, so the working dir must already end with one.
		JobWatcher jobWatcher = new JobWatcher(config.getWorkingDir()+"slave/jobs/");
		ExecutorService taskWorker = Executors.newFixedThreadPool(config.getSlaveTaskThreadNum());
		
		BandwidthLimiter limiter = new BandwidthLimiter(config.getSlaveMaxThroughput());
		FlowControllerInputStream.init(limiter); 
		while(true) {
			// only pick up new tasks while few are still pending
			if (jobWatcher.getTaskStatusCount(TaskStatus.PENDING) < 10) {
				Task task = jobWatcher.getNewTask();
				if (task != null) {
					taskWorker.execute(task);
					// Continue skips the sleep so the next task is fetched at once; the loop
					// pauses one second only when nothing was fetched or 10 or more tasks are
					// pending.
					continue;
				}
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt is only printed; the loop keeps going and never returns.
				e.printStackTrace();
			}
		}
		
	}
	
}
