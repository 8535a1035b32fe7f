/*
 * Entry point that loads the system config named by -c, starts the statistics reporter, then runs
 * a job controller on the configured working directory in the main thread.
 */
package com.aliyun.ossimport2.master;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.config.SysConfig;
import com.aliyun.ossimport2.master.job.JobController;
import com.aliyun.ossimport2.master.statistics.StatReporter;

import java.io.IOException;

public class JobControllerDaemon {
	public static void main(String[] args) throws IOException {
		// Exactly two arguments, the first being -c, are required; otherwise usage is printed and
		// the process exits with -1.
		if (args.length != 2 || !args[0].equals("-c")) {
			System.out.println("-c conf_path");
			System.exit(-1);
		}
		
		SysConfig sysConfig = new SysConfig();
		sysConfig.load(args[1]);
		
		String path = sysConfig.getWorkingDir();
		
		LogPrint.info("job controller daemon start, working dir:" + sysConfig.getWorkingDir());
		
		StatReporter.getInstance().start();
		
		JobController controller = new JobController(path);
		controller.run();
	}
}
