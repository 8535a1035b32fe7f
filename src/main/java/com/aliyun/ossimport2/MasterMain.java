/*
 * Starts the coordinating side: a file-based job dispatcher, then a JobTracker built on it, then
 * the statistics reporter, and finally a JobController. A failed dispatcher start exits with
 * status 3 and a failed tracker start with status 4, so the later steps run only once both are up.
 */
package com.aliyun.ossimport2;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.config.SysConfig;
import com.aliyun.ossimport2.master.job.FileBasedJobDispatcher;
import com.aliyun.ossimport2.master.job.JobController;
import com.aliyun.ossimport2.master.job.JobDispatcher;
import com.aliyun.ossimport2.master.job.JobTracker;
import com.aliyun.ossimport2.master.statistics.StatReporter;

class MasterMain implements Runnable {
	private SysConfig config;
	MasterMain(SysConfig conf) {
		config = conf;
	}
	
	@Override
	public void run() { 
			JobDispatcher dispatcher = new FileBasedJobDispatcher(config);
			if (!dispatcher.start()) {
				LogPrint.error("JobDispatcher startRun failed");
				System.exit(3);
			} else { 
				JobTracker tracker = new JobTracker(dispatcher);
				if (!tracker.start()) {
					LogPrint.error("JobTracker startRun failed");
					System.exit(4);
				}
			}
			String path = config.getWorkingDir();
			LogPrint.info("job controller daemon start, working dir:"+config.getWorkingDir());  
			StatReporter.getInstance().start();
			JobController controller = new JobController(path);
			// The controller runs on the calling thread, so run() returns only when it does.
			controller.run();
	}
	
}
