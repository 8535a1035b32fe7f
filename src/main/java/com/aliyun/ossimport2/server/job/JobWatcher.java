/*
 * Hands out new tasks from the job directories under a root folder, with one task scanner per job
 * reading that job's tasks subfolder. Scanners sit in a map sorted by job name, so getNewTask asks
 * the jobs in name order. Only when no job has a task does it rescan the root, dropping jobs whose
 * directory is gone and adding new ones, and that call still returns null. The map starts empty,
 * so the first getNewTask, and any getTaskStatusCount before it, see no jobs.
 */
package com.aliyun.ossimport2.server.job;

import com.aliyun.ossimport2.server.task.Task;
import com.aliyun.ossimport2.server.task.TaskScanner;
import com.aliyun.ossimport2.server.task.TaskStatus;
import com.aliyun.ossimport2.server.task.TaskStatusManager;
import com.aliyun.ossimport2.server.task.localimpl.LocalTaskScanner;
import com.aliyun.ossimport2.server.task.localimpl.LocalTaskStatusManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class JobWatcher {
    private File jobRootDir = null;
    private FileFilter filter = new FileFilterImpl();
    private Map<String, TaskScanner> jobTaskScannerMap = new TreeMap<String, TaskScanner>();

    public JobWatcher(String jobRootDir) {
        if (!jobRootDir.endsWith("/")) {
            jobRootDir = jobRootDir + '/';
        }
        this.jobRootDir = new File(jobRootDir);
        // The root is created when absent, so the first listing finds an empty directory.
        if (!this.jobRootDir.exists()) {
            this.jobRootDir.mkdirs();
        }
    }

    public Task getNewTask() {
        Task task = null;
        for (TaskScanner scanner : jobTaskScannerMap.values()) {
            task = scanner.getNewTask();
            if (task != null) {
                return task;
            }
        }

        updateJobList();
        return null;
    }

    private void updateJobList() {
        //remove deleted job watcher
        Iterator<Map.Entry<String, TaskScanner>> it = jobTaskScannerMap.entrySet().iterator();
        while (it.hasNext()) {
            String jobName = it.next().getKey();
            File jobDir = new File(jobRootDir.getAbsolutePath() + "/" + jobName + "/");
            if (!jobDir.exists()) {
                it.remove();
            }
        }

        //add new job watcher
        File[] newJobDirs = jobRootDir.listFiles(filter);
        // listFiles returns null when the root is not a readable directory; the removals above
        // then stand and no jobs are added.
        if (newJobDirs == null) {
            return;
        }
        for (File job : newJobDirs) {
            String watchDir = jobRootDir.getAbsolutePath() + "/" + job.getName() + "/tasks/";
            TaskStatusManager statManager = new LocalTaskStatusManager(watchDir);
            TaskScanner taskScanner = new LocalTaskScanner(watchDir, statManager);
            jobTaskScannerMap.put(job.getName(), taskScanner);
        }
    }

    public int getTaskStatusCount(TaskStatus status) {
        int count = 0;
        for (TaskScanner scanner : jobTaskScannerMap.values()) {
            count += scanner.getTaskStatusCount(status);
        }
        return count;
    }

    private class FileFilterImpl implements FileFilter {
        @Override
        public boolean accept(File path) {
            if (path.isDirectory()) {
                if (!jobTaskScannerMap.containsKey(path.getName())) {
                    return true;
                }
            }
            return false;
        }
    }
}
