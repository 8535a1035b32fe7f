/*
 * Reads the state of import jobs and their tasks from the folder tree under the working directory,
 * with PathHelper resolving each job's failed, succeeded, pending, dispatched and slave task
 * folders. The methods that fill a Vector append to the caller's list, keep its earlier contents,
 * and return true even when a folder is missing. Every folder read goes through listFilesInDir,
 * which turns a missing path or a plain file into a log line and an empty list. retryFailedTasks
 * is the one method that changes files: it moves failed task folders back into the pending folder.
 */
package com.aliyun.ossimport2.master.job;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.config.JobConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class JobStatUtil {
    public JobStatUtil(String workingDir) {
        pathHelper = new PathHelper(workingDir);
    }

    /**
     * Appends the names of jobs that have a folder but no done file, as found by scanRunningJobs,
     * to the end of jobNames.
     */
    public boolean listJobs(Vector<String> jobNames){
        Vector<String> jobs = scanRunningJobs();
        for(String job : jobs){
            jobNames.add(job);
        }
        return true;
    }

    public boolean getFailedTasks(String jobName, Vector<String> failedTasks) {
        String tasksDir = pathHelper.getFailedTasksDir(jobName);
        Vector<File> taskDirs = listFilesInDir(tasksDir);

        for (File f : taskDirs) {
            if (f.isDirectory()) {
                String dir = f.getName();
                // Only the part before the first '@' is kept, so a folder named 't7@2' is reported
                // as 't7' and a name without '@' is kept whole.
                String[] parts = dir.split("@");
                failedTasks.add(parts[0]);
            }
        }
        return true;
    }

    public boolean getSucceedTasks(String jobName, Vector<String> succeedTasks) {
        String tasksDir = pathHelper.getSucceedTasksDir(jobName);

        Vector<File> taskDirs = listFilesInDir(tasksDir);

        for (File f : taskDirs) {
            if (f.isDirectory()) {
                String dir = f.getName();
                // The name is trimmed the same way as for failed tasks, up to the first '@'.
                String[] parts = dir.split("@");
                succeedTasks.add(parts[0]);
            }
        }

        return true;
    }

    /**
     * Dispatched tasks sit two levels down, one folder per node and then one entry per task, so
     * names from every node end up in one list. Unlike the other lists, entries are taken whether
     * they are files or folders, and names are not trimmed at '@'.
     */
    public boolean getDispatchedTasks(String jobName, Vector<String> dispatchedTasks) {
        File dispatchedDir = new File(pathHelper.getDispatchedDir(jobName));
        Vector<File> dispatchedNodeDirs = listFilesInDir(dispatchedDir.getAbsolutePath());
        if (dispatchedNodeDirs != null) {
            for(File nodeDir : dispatchedNodeDirs){
                Vector<File> tasks = listFilesInDir(nodeDir.getAbsolutePath());
                for(File taskDir : tasks) {
                    dispatchedTasks.add(taskDir.getName());
                }
            }
            return true;
        }

        return true;
    }

    public boolean getPendingTasks(String jobName, Vector<String> pendingTasks) {
        String tasksDir = pathHelper.getPendingTasksDir(jobName);
        Vector<File> taskDirs = listFilesInDir(tasksDir);

        for (File taskDir : taskDirs) {
            if (taskDir.isDirectory()) {
                // Pending names are kept whole, so a retried task is listed with its '.retry'
                // suffix.
                pendingTasks.add(taskDir.getName());
            }
        }

        return true;
    }

    /**
     * Fills two lists in step. For each task folder with a non-empty PROGRESS file, the first line
     * of that file goes into progress and the folder name goes into runningTasks at the same
     * index.
     */
    public boolean getRunningTasks(String jobName, Vector<String> runningTasks,Vector<String> progress) {
        String tasksDir = pathHelper.getSlaveTasksDir(jobName);
        Vector<File> taskDirs = listFilesInDir(tasksDir);
        for (File taskDir : taskDirs) {
            if (!taskDir.isDirectory()) {
                continue;
            }

            String progressFile = taskDir.getAbsolutePath() + "/PROGRESS";
            FileInputStream is = null;
            // Folders with no PROGRESS file or an empty one are skipped, so neither list gets an
            // entry for them.
            if (!new File(progressFile).exists() || new File(progressFile).length() <= 0){
                continue;
            }

            try{
                is = new FileInputStream(progressFile);
                BufferedReader bf = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line = bf.readLine();
                bf.close();
                // Both adds come after the read and close, so a failure in either leaves both
                // lists untouched and their indexes stay aligned.
                progress.add(line);
                runningTasks.add(taskDir.getName());
            }catch(FileNotFoundException e){
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }finally{
                if(is != null){
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Resets every failed task folder for another run. All entries except TASK are deleted, then
     * the folder is renamed into the pending area as '<id>.retry'. For example, failed folder
     * 't7@2' becomes pending task 't7.retry'.
     */
    public boolean retryFailedTasks(String jobName) {
        String tasksDir = pathHelper.getFailedTasksDir(jobName);

        Vector<File> taskDirs = listFilesInDir(tasksDir);
        for (File f : taskDirs) {
            if (f.isDirectory()) {
                String dir = f.getName();
                String[] parts = dir.split("@");
                Vector<File> filesInDir = listFilesInDir(f.getAbsolutePath());
                for(File file : filesInDir){
                    // keep only the task description file
                    if(!file.getName().equals("TASK")){
                        // File.delete removes a subfolder only when it is empty, so a non-empty
                        // subfolder stays and moves along with the rename.
                        file.delete();
                    }
                }
                LogPrint.info("retry tasks:" + parts[0]);
                f.renameTo(new File(pathHelper.getPendingTaskDir(jobName, parts[0] + ".retry")));
            }
        }
        return true;
    }

    private Vector<String> scanRunningJobs(){
        String jobsDir = pathHelper.getJobsDir();
        Vector<File> jobDirs = listFilesInDir(jobsDir);

        Vector<String>  runningJobs = new Vector<String>();
        for(File jobDir : jobDirs){
            if(jobDir.isDirectory()){
                // A job counts as running when its folder has no done file; jobs that have one are
                // only logged and left out.
                String jobDoneFilePath = pathHelper.getJobDoneFilePath(jobDir.getName());
                if(new File(jobDoneFilePath).exists()){
                    LogPrint.info("Skip done job:" + jobDir.getName());
                }else {
                    runningJobs.add(jobDir.getName());
                }
            }
        }

        return runningJobs;
    }

    /**
     * Returns false while some file in the job queue folder loads as a JobConfig whose job name
     * equals jobName. Returns true once none does, including when the folder is missing or empty.
     */
    public boolean scanFinished(String jobName) {
        String path = pathHelper.getJobQueuePath();
        Vector<File> jobDescs = listFilesInDir(path);
        for (File file : jobDescs) {
            if (file.isDirectory())
                continue;
            JobConfig config = new JobConfig();
            try {
                config.load(file.getAbsolutePath());
                if (config.getJobName().equals(jobName)) {
                    // A queue file that fails to load is printed and skipped, so it cannot keep a
                    // job marked as unfinished.
                    return false;
                }
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Never returns null. A missing path or a plain file gives an empty Vector after a log line,
     * so callers can loop over the result without checks.
     */
    private Vector<File> listFilesInDir(String dir) {
        Vector<File> files = new Vector<File>();
        File directory = new File(dir);
        if (directory.exists()) {
            if (directory.isDirectory()) {
                File[] children = directory.listFiles();
                for (File child : children) {
                    files.add(child);
                }
            } else {
                LogPrint.error("List files is not a directory : " + dir);
            }
        } else {
            LogPrint.warn("List files dir not exist : " + dir);
        }

        return files;
    }
    private PathHelper pathHelper;
}
