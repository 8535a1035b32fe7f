/*
 * Finds work across import jobs stored as subdirectories of one root, each holding a tasks
 * directory. Each known job maps to a LocalTaskScanner over its tasks directory. The map is a
 * TreeMap, so scanners are polled in job-name order. getNewTask returns the first task any scanner
 * offers and rescans the root only when none has one, so new or deleted jobs are noticed on a call
 * that finds no task. The same map feeds the status counts and a status report written to a file.
 */
package com.aliyun.ossimport.worker.job;

import com.aliyun.ossimport.util.StringUtils;
import com.aliyun.ossimport.worker.task.Task;
import com.aliyun.ossimport.worker.task.TaskScanner;
import com.aliyun.ossimport.worker.task.TaskStatus;
import com.aliyun.ossimport.worker.task.TaskStatusManager;
import com.aliyun.ossimport.worker.task.localimpl.LocalTaskScanner;
import com.aliyun.ossimport.worker.task.localimpl.LocalTaskStatusManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class JobWatcher {

    private File jobRootDir = null;
    private FileFilter filter = new FileFilterImpl();
    private Map<String, TaskScanner> jobTaskScannerMap = new TreeMap<String, TaskScanner>();

    public JobWatcher(String jobRootDir){
        // Ensures a trailing slash, then creates the root if it does not exist yet.
        if (!jobRootDir.endsWith("/")) {
            jobRootDir = jobRootDir + '/';
        }
        this.jobRootDir = new File(jobRootDir);
        if (!this.jobRootDir.exists()) {
            this.jobRootDir.mkdirs();
        }
    }

    public Task getNewTask() {
        Task task = null;
        // Earlier job names win: while job "a" still offers tasks, job "b" is never asked.
        for (TaskScanner scanner : jobTaskScannerMap.values()) {
            task = scanner.getNewTask();
            if (task != null) {
                return task;
            }
        }

        // Reached only when no scanner had a task, so job changes take effect from the next call.
        updateJobList();

        return null;
    }

    private void updateJobList(){
        Iterator<Map.Entry<String, TaskScanner>> it = jobTaskScannerMap.entrySet().iterator();
        while(it.hasNext()){
            String jobName = it.next().getKey();

            //检查作业是否被删除
            File jobDir = new File(jobRootDir.getAbsolutePath() + "/" + jobName + "/");
            // A job whose directory is gone loses its scanner. Removal goes through the iterator
            // so the map can change during the loop.
            if (!jobDir.exists()) {
                it.remove();
            }
        }

        //检查作业是否新增
        File[] newJobDirs = jobRootDir.listFiles(filter);
        // listFiles returns null when the root cannot be listed; the map then keeps only the jobs
        // that survived the check above.
        if (newJobDirs == null) {
            return;
        }
        for (File job : newJobDirs) {
            String watchDir = jobRootDir.getAbsolutePath() + "/" + job.getName() + "/tasks/";

            TaskStatusManager statManager = new LocalTaskStatusManager(watchDir);

            // Each new job gets its own status manager and scanner rooted at
            // "<root>/<job>/tasks/", whether or not that directory exists yet.
            TaskScanner taskScanner = new LocalTaskScanner(watchDir, statManager);
            jobTaskScannerMap.put(job.getName(), taskScanner);
        }
    }

    private class FileFilterImpl implements FileFilter {
        @Override
        public boolean accept(File path) {
            // Only directories not yet in the map pass, so known jobs keep their current scanner
            // and plain files in the root are skipped.
            if (path.isDirectory() && !jobTaskScannerMap.containsKey(path.getName())) {
                return true;
            }
            return false;
        }
    }

    public int getTaskStatusCount(TaskStatus status){
        int count = 0;
        for(TaskScanner scanner: jobTaskScannerMap.values()){
            // Sums over the jobs currently known; the result is 0 when there are none.
            count += scanner.getTaskStatusCount(status);
        }
        return count;
    }

    public void logTaskStatus(String logPath) {
        StringBuilder statusBuilder = new StringBuilder();

        int nPending = 0;
        int nRunning = 0;
        int nChecking = 0;
        int nFailed = 0;
        int nCompleted = 0;
        int nAbort = 0;

        for (Map.Entry<String, TaskScanner> entry : jobTaskScannerMap.entrySet()) {
            nPending += entry.getValue().getTaskStatusCount(TaskStatus.PENDING);
            nRunning += entry.getValue().getTaskStatusCount(TaskStatus.RUNNING);
            nChecking += entry.getValue().getTaskStatusCount(TaskStatus.CHECKING);
            nFailed += entry.getValue().getTaskStatusCount(TaskStatus.FAILED);
            nCompleted += entry.getValue().getTaskStatusCount(TaskStatus.COMPLETED);
            nAbort += entry.getValue().getTaskStatusCount(TaskStatus.ABORT);

            statusBuilder.append("  Job:" + entry.getKey());
            statusBuilder.append(", Pending:" + entry.getValue().getTaskStatusCount(TaskStatus.PENDING));
            statusBuilder.append(", Running:" + entry.getValue().getTaskStatusCount(TaskStatus.RUNNING));
            statusBuilder.append(", Checking:" + entry.getValue().getTaskStatusCount(TaskStatus.CHECKING));
            statusBuilder.append(", Failed:" + entry.getValue().getTaskStatusCount(TaskStatus.FAILED));
            statusBuilder.append(", Completed:" + entry.getValue().getTaskStatusCount(TaskStatus.COMPLETED));
            statusBuilder.append(", Abort:" + entry.getValue().getTaskStatusCount(TaskStatus.ABORT) + ", detailed:\n");

            // Lists every task of the job with its status, one per line.
            for (Map.Entry<String, TaskStatus> e : entry.getValue().getTaskStatus().entrySet()) {
                statusBuilder.append("    " + e.getKey() + "  " + e.getValue() + "\n");
            }
        }

        // Only the summary line gets this log-style timestamp prefix; the per-job lines follow
        // without it.
        String prefix = "[" + StringUtils.DATE_TIME_FORMAT.format(new Date()) + "] [JobWatcher] [INFO ] - ";

        StringBuilder jobsBuilder = new StringBuilder();
        jobsBuilder.append("================ Jobs Status =================\n");
        jobsBuilder.append(prefix + "job count:" + jobTaskScannerMap.size()
                        + ", pending task: " + nPending
                        + ", running:" + nRunning
                        + ", checking:" + nChecking
                        + ", failed:" + nFailed
                        + ", completed:" + nCompleted
                        + ", about:" + nAbort + ".\n");
        jobsBuilder.append(statusBuilder.toString());
        jobsBuilder.append("==========================================\n");

        // The whole report is built first and passed to writeFile in a single call.
        StringUtils.writeFile(logPath, jobsBuilder.toString());
    }

}
