/*
 * Starts the import worker process. It checks the -c argument, loads the system configuration and
 * copies two of its flags into GlobalConfig. It then sets up a shared bandwidth limiter for
 * FlowControllerInputStream and loops forever, taking tasks from a JobWatcher over the slave/jobs
 * directory and running them on a fixed thread pool. A new task is fetched only while fewer than
 * ten are PENDING, and the loop sleeps one second whenever none is taken.
 */
package com.aliyun.ossimport2.server;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.config.SysConfig;
import com.aliyun.ossimport2.server.config.GlobalConfig;
import com.aliyun.ossimport2.server.flowcontroller.BandwidthLimiter;
import com.aliyun.ossimport2.server.flowcontroller.FlowControllerInputStream;
import com.aliyun.ossimport2.server.job.JobWatcher;
import com.aliyun.ossimport2.server.task.Task;
import com.aliyun.ossimport2.server.task.TaskStatus;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImportServer {

	public static void main(String[] args) {
		// Exactly two arguments are accepted and the first must be the literal -c; anything else
		// logs an error and exits with status -1.
		if (args.length != 2 || !args[0].equals("-c")) {
			LogPrint.error("Please specify -c path_to_conf_dir");
			System.exit(-1);
		}
		
		LogPrint.info(new StringBuilder("Start import server, Version:0.1")
				.append(" Args:").append(args[0]).append(" ").append(args[1]).toString());
		
		// Both JDK default timeouts take the read timeout, which is 30000 ms unless something set
		// it earlier, because the config file has not been loaded yet at this point.
		System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(GlobalConfig.getReadTimeout()));
		System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(GlobalConfig.getReadTimeout()));
		
		SysConfig sc = new SysConfig();
        try {
            sc.load(args[1]);
        } catch (IOException e) {
        	LogPrint.error("Load sys config exception", e);
            e.printStackTrace();
            System.exit(-1);
        }
        GlobalConfig.setSlaveAbortWhenUncatchedException(sc.isSlaveAbortWhenUncatchedException());
        GlobalConfig.setRecordMd5(sc.isSlaveRecordMd5());
        final int maxPendingTaskNum = 10;
        // The path is built by plain concatenation, so the configured working dir must end with a
        // separator.
        JobWatcher jobWatcher = new JobWatcher(sc.getWorkingDir() + "slave/jobs/");
        ExecutorService taskWorker = Executors.newFixedThreadPool(sc.getSlaveTaskThreadNum());

    	BandwidthLimiter limiter = new BandwidthLimiter(sc.getSlaveMaxThroughput());
    	FlowControllerInputStream.init(limiter);
        
        while (true) {
        	if (jobWatcher.getTaskStatusCount(TaskStatus.PENDING) < maxPendingTaskNum) {
        		Task task = jobWatcher.getNewTask();
        		if (task != null) {
        			taskWorker.execute(task);
        			continue;
        		}
        	}
        	try {
        		Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
	}
}
