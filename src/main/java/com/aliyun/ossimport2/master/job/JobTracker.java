/*
 * Runs a status reporter on one named background thread that loops without end and logs a snapshot
 * of every job's counters about every 30 seconds. start must be called after construction to hand
 * the loop to a single-thread executor. Each report gets the current per-job JobStatus objects
 * from the JobDispatcher and prints the pending, dispatched, succeeded and failed task counts, the
 * scan flag and a derived job state. Any exception inside one pass is logged and the loop goes on.
 */
package com.aliyun.ossimport2.master.job;

import com.aliyun.ossimport2.common.LogPrint;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class JobTracker implements Runnable{
    public JobTracker(JobDispatcher disp){
        dispatcher = disp;
        // Because the clock starts at construction time, the first report comes only after one
        // full interval has passed.
        lastReportTime = System.currentTimeMillis()/1000;
    }

    public boolean start(){
        threadExecutor = Executors.newSingleThreadExecutor(new
                ThreadFactoryBuilder().setNameFormat("JobTracker").build());
        threadExecutor.execute(this);

        return true;
    }
    @Override
    public void run() {
        while (true) {
            try {
                long now = System.currentTimeMillis()/1000;
                // Times are whole seconds and the test is strictly greater. With lastReportTime at
                // 100, a report fires when now is 131 but not when it is 130.
                if(now > JOB_STATUS_REPORT_INTERVAL_SECONDS + lastReportTime){
                        // The map starts empty, so every entry logged below comes from the
                        // dispatcher call.
                        Map<String, JobStatus> statusMap = new ConcurrentHashMap<String, JobStatus>();
                        dispatcher.getJobStatusMap(statusMap);
                            LogPrint.info("================ Jobs Status =================");
                            boolean first = true;
                            for(Map.Entry<String, JobStatus> e : statusMap.entrySet()){
                                if(!first){
                                    LogPrint.info("--------------------------------------");
                                }

                                LogPrint.info("JobName:" + e.getKey());
                                // The state is derived, not stored. A finished job with
                                // failedTaskCnt 3 prints FAILED, a finished job with 0 failures
                                // prints SUCCEED, and any unfinished job prints RUNNING whatever
                                // its counts.
                                String jobState = "RUNNING";
                                if(e.getValue().jobFinished){
                                    if(e.getValue().failedTaskCnt > 0){
                                        jobState = "FAILED";
                                    }else{
                                        jobState = "SUCCEED";
                                    }
                                }
                                LogPrint.info("JobState:" + jobState);
                                LogPrint.info("Pending Task Count:" + e.getValue().pendingTasks);
                                LogPrint.info("Dispatched Task Count:" + e.getValue().dispatchedTaskCnt);
                                LogPrint.info("Succeed Task Count:" + e.getValue().succeedTaskCnt);
                                LogPrint.info("Failed Task Count:" + e.getValue().failedTaskCnt);
                                LogPrint.info("Is Scan Finished:" + e.getValue().scanFinished);

                                first = false;
                            }
                            LogPrint.info("==========================================");
                            // The time is updated only after a full report, so an exception
                            // partway through keeps the old time and the next pass reports again.
                            lastReportTime = now;
                }else {
                    try {
                        Thread.sleep(JOB_STATUS_REPORT_INTERVAL_SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
                LogPrint.error("Exception:" + e);
                try {
                    Thread.sleep(JOB_STATUS_REPORT_INTERVAL_SECONDS);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    private static int JOB_STATUS_REPORT_INTERVAL_SECONDS = 30;// report interval in seconds
    private JobDispatcher dispatcher;
    private long lastReportTime;
    private Executor threadExecutor;
}
