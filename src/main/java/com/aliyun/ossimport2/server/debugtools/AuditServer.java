/*
 * Runs a standalone task executor that polls forever. After checking for the "-c confDir"
 * arguments, it sets JVM-wide connection timeouts and loads the system config. It then builds a
 * JobWatcher over the working directory's slave/jobs/ folder, a fixed thread pool sized by the
 * slave task thread count, and one bandwidth limiter handed to FlowControllerInputStream. Each new
 * task the watcher yields is handed to the pool.
 */
package com.aliyun.ossimport2.server.debugtools;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.config.SysConfig;
import com.aliyun.ossimport2.server.config.GlobalConfig;
import com.aliyun.ossimport2.server.flowcontroller.BandwidthLimiter;
import com.aliyun.ossimport2.server.flowcontroller.FlowControllerInputStream;
import com.aliyun.ossimport2.server.job.JobWatcher;
import com.aliyun.ossimport2.server.task.Task;
import com.aliyun.ossimport2.server.task.TaskStatus;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AuditServer {

    public static void main(String[] args) {
        if (args.length != 2 || !args[0].equals("-c")) {
            LogPrint.error("Please specify -c path_to_conf_dir");
            System.exit(-1);
        }
        
        System.out.println(new Date().getTime());

        LogPrint.info("Start AuditServer, Args:" + args[0] + " " + args[1]);
        
        // These are process-wide system properties, and both take their value from the read
        // timeout; they are set before any task is started.
        System.setProperty("sun.net.client.defaultConnectTimeout",
                String.valueOf(GlobalConfig.getReadTimeout()));
        System.setProperty("sun.net.client.defaultReadTimeout",
                String.valueOf(GlobalConfig.getReadTimeout()));

        SysConfig sc = new SysConfig();
        try {
            sc.load(args[1]);
        } catch (IOException e) {
            LogPrint.error("Load sys config exception", e);
            e.printStackTrace();
            System.exit(-1);
        }

        JobWatcher jobWatcher = new JobWatcher(sc.getWorkingDir()
                + "slave/jobs/");
        ExecutorService taskWorker = Executors
                .newFixedThreadPool(sc.getSlaveTaskThreadNum());
        BandwidthLimiter limiter = new BandwidthLimiter(
                sc.getSlaveMaxThroughput());
        // init runs before the polling loop, so it precedes every task submission.
        FlowControllerInputStream.init(limiter);

        while (true) {
            // New tasks are fetched only while fewer than 10 are pending. After a submission the
            // loop continues at once without sleeping; when the limit is reached or no task is
            // found, it waits one second.
            if (jobWatcher.getTaskStatusCount(TaskStatus.PENDING) < 10) {
                Task task = jobWatcher.getNewTask();
                if (null != task) {
                    taskWorker.execute(task);
                    continue;
                }
            }

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
