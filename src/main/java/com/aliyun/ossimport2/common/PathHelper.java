/*
 * Builds the string paths of an on-disk layout by plain concatenation from one working directory,
 * using the platform file.separator. Directory getters end with a separator so callers and other
 * getters can append the next segment directly. File getters and a few directory getters (pending
 * task, dispatched host, succeed and failed task dirs, checkpoint dir) return without one. Nothing
 * here touches the file system; the trash and done-job names add the current time to the name.
 */
package com.aliyun.ossimport2.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PathHelper {
	/**
	 * pathSeparator is an instance field initializer, so it is already set when this body runs.
	 * E.g. "/data/imp" becomes "/data/imp/" while "/data/imp/" is kept, and a null dir throws
	 * NullPointerException.
	 */
	public PathHelper(String dir) {
		workingDir = dir;
		if (!workingDir.endsWith(pathSeparator))
			workingDir += pathSeparator;
	}

	public String getWorkingDir() {
		return workingDir;
	}

	// tmp
	public String getTempDir() {
		return workingDir + "tmp" + pathSeparator;
	}
	
	// tmp/tasks
	public String getTempTasksDir(){
		return getTempDir() + SLAVE_TASKS_DIR_NAME + pathSeparator;
	}
	
	// tmp/tasks/[jobTaskName]
	public String getTempTaskDir(String jobTaskName){
		return getTempTasksDir() + jobTaskName + pathSeparator;
	}

	// master
	public String getMasterDir() {
		return workingDir + MASTER_DIR_NAME + pathSeparator;
	}

	// slave
	public String getSlaveDir() {
		return workingDir + SLAVE_DIR_NAME + pathSeparator;
	}

	// master/jobqueue
	public String getJobQueuePath() {
		// Despite the name, this returns a directory path ending with a separator.
		return getMasterDir() + JOB_QUEUE_NAME + pathSeparator;
	}

	// master/jobs
	public String getJobsDir() {
		return getMasterDir() + JOBS_DIR_NAME + pathSeparator;
	}

	// master/jobs/[jobName]
	public String getJobDir(String jobName) {
		return getJobsDir() + jobName + pathSeparator;
	}
	
	// master/jobs/[jobName]/checkpoints/[jobstartTime]
	public String getCheckpointDir(String jobName, long jobstartTime){
		// The result has no trailing separator; getCheckpointPath inserts one before
		// "[checkpointId].cpt".
		return getJobDir(jobName) + pathSeparator + CHECKPOINT_DIR_NAME + pathSeparator + jobstartTime;
	}
	
	public String getCheckpointPath(String jobName, long jobstartTime, String checkpointId){
		return getCheckpointDir(jobName, jobstartTime) + pathSeparator + checkpointId + CHECKPOINT_SUFFIX;
	}

	// master/jobs/[jobName]/pending_tasks
	public String getPendingTasksDir(String jobName) {
		return getJobDir(jobName) + PENDING_TASKS_DIR_NAME + pathSeparator;
	}

	// master/jobs/[jobName]/pending_tasks/[taskName]
	public String getPendingTaskDir(String jobName, String taskName) {
		// No trailing separator, unlike getPendingTasksDir, so the result names the task entry
		// itself rather than a prefix for further segments.
		return getPendingTasksDir(jobName) + taskName;
	}

	// master/jobs/[jobName]/dispatched
	public String getDispatchedDir(String jobName) {
		return getJobDir(jobName) + DISPATCHED_DIR_NAME + pathSeparator;
	}

	// master/jobs/[jobName]/dispatched/[host]
	public String getDispatchedTasksDir(String jobName, String host) {
		return getDispatchedDir(jobName) + host;
	}
	
	// master/jobs/[jobName]/DONE
	public String getJobDoneFilePath(String jobName) {
		return getJobDir(jobName) + DONE_FILE_NAME;
	}

	// slave/jobs
	public String getSlaveJobsDir() {
		return getSlaveDir() + JOBS_DIR_NAME + pathSeparator;
	}
	
	// slave/jobs/[jobName]
	public String getSlaveJobDir(String jobName){
		return getSlaveJobsDir() + jobName + pathSeparator;
	}
	
	// slave/jobs/[jobName]/tasks
	public String getSlaveTasksDir(String jobName) {
		return getSlaveJobDir(jobName) + SLAVE_TASKS_DIR_NAME + pathSeparator;
	}

	// slave/jobs/[jobName]/tasks/[taskName]
	public String getSlaveTaskDir(String jobName, String taskName) {
		return getSlaveTasksDir(jobName) + taskName + pathSeparator;
	}
	
	/**
	 * Takes any base directory and adds a separator on both sides of taskName, so the TASK, DONE,
	 * STATUS, audit.log and error.list getters below can append a bare file name. E.g. base
	 * "/w/slave/jobs/j/tasks" and task "t1" give "/w/slave/jobs/j/tasks/t1/".
	 */
	public String getTaskDir(String taskDir, String taskName){
		return taskDir + pathSeparator + taskName + pathSeparator;
	}
	
	// task/TASK
	public String getTaskDescPath(String taskDir, String taskName){
		return getTaskDir(taskDir, taskName) + TASK_FILE_NAME;
	}
	
	// task/DONE
	public String getTaskDoneFilePath(String taskDir, String taskName){
		return getTaskDir(taskDir, taskName) + DONE_FILE_NAME;
	}
	
	// task/STATUS
	public String getTaskStatusPath(String taskDir, String taskName){
		return getTaskDir(taskDir, taskName) + TASK_STATUS_FILE_NAME;
	}
	
	// task/audit.log
	public String getAuditLogPath(String taskDir, String taskName){
		return getTaskDir(taskDir, taskName) + TASK_AUDIT_LOG_NAME;
	}
	
	// task/error.list
	public String getErrorListPath(String taskDir, String taskName) {
		return getTaskDir(taskDir, taskName) + ERROR_LIST_NAME;
	}
	
	// master/jobs/[jobName]/.lock
	public String getJobLockPath(String job) {
		// getJobDir already ends with a separator, so ".lock" becomes a file inside the job
		// directory, not a suffix on the job name such as "[jobName].lock".
		return getJobDir(job) + LOCK_SUFFIX;
	}
	
	// master/jobs/[jobName]/succeed_tasks
	public String getSucceedTasksDir(String jobName){
		// Returned without a trailing separator; getSucceedTasksPath adds one before
		// "[taskName]@[host]".
		return getJobDir(jobName) + SUCCEED_TASKS_NAME;
	}
	
	// master/jobs/[jobName]/failed_tasks
	public String getFailedTasksDir(String jobName){
		return getJobDir(jobName) + FAILED_TASKS_NAME;
	}

	// master/jobs/[jobName]/succeed_tasks/[taskName]@[host]
	public String getSucceedTasksPath(String jobName, String taskName, String host) {
		// E.g. task "t1" from host "h2" of job "j" maps to master/jobs/j/succeed_tasks/t1@h2 under
		// the working directory.
		return getSucceedTasksDir(jobName) + pathSeparator + taskName + "@" + host;
	}
	
	// master/jobs/[jobName]/failed_tasks/[taskName]@[host]
	public String getFailedTasksPath(String jobName, String taskName, String host) {
		return getFailedTasksDir(jobName) + pathSeparator + taskName + "@" + host;
	}
	
	// trash
	public String getTrashDir(){
		return workingDir + TRASH_DIR + pathSeparator;
	}
	
	public String getTrashPath(String originPath){
		// Keeps originPath's relative structure under trash and strips every trailing separator so
		// the suffix attaches to the last name. It then appends "." plus the current millisecond
		// clock; e.g. "master/jobs/j/" becomes trash/master/jobs/j.<millis>.
		String trashPath = getTrashDir() + originPath;
		while(trashPath.endsWith(pathSeparator)){
			trashPath = trashPath.substring(0, trashPath.length() - 1);
		}
		trashPath += ".";
		trashPath += System.currentTimeMillis();
		return trashPath;
	}
	
	// master/done_jobs
	public String getDoneJobsDir(){
		return getMasterDir() + DONE_JOBS_DIR_NAME + pathSeparator;
	}
	
	// master/done_jobs/job_name.yyyyMMdd-HHmmss
	public String getDoneJobDirName(String job){
		// A new SimpleDateFormat is built on each call, so no formatter instance is shared between
		// threads. The name has second resolution, e.g. master/done_jobs/j.<yyyyMMdd-HHmmss>.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String now = df.format(new Date());
        return getDoneJobsDir() + job + "." + now;
	}
	
	// master
	private static String MASTER_DIR_NAME = "master";

	// slave
	private static String SLAVE_DIR_NAME = "slave";

	// master/jobqueue
	private static String JOB_QUEUE_NAME = "jobqueue";

	// master/jobs
	private static String JOBS_DIR_NAME = "jobs";

	// master/jobs/[jobName]/pending_tasks
	private static String PENDING_TASKS_DIR_NAME = "pending_tasks";
	
	// master/jobs/[jobName]/checkpoints
	private static String CHECKPOINT_DIR_NAME = "checkpoints";

	// master/jobs/[jobName]/dispatched
	private static String DISPATCHED_DIR_NAME = "dispatched";

	// slave/jobs/[jobName]/tasks
	private static String SLAVE_TASKS_DIR_NAME = "tasks";

	// task/TASK
	private static String TASK_FILE_NAME = "TASK";

	// task/DONE
	private static String DONE_FILE_NAME = "DONE";
	
	// task/STATUS
	private static String TASK_STATUS_FILE_NAME = "STATUS";
	
	// task/audit.log
	private static String TASK_AUDIT_LOG_NAME = "audit.log";
	
	// task/error.list
	private static String ERROR_LIST_NAME = "error.list";
	
	// master/jobs/[jobName]/.lock
	private static String LOCK_SUFFIX = ".lock";
	
	// [checkpointId].cpt
	private static String CHECKPOINT_SUFFIX = ".cpt";
	
	// master/jobs/[jobName]/succeed_tasks
	private static String SUCCEED_TASKS_NAME = "succeed_tasks";
	
	// master/jobs/[jobName]/failed_tasks
	private static String FAILED_TASKS_NAME = "failed_tasks";	
	
	// master/done_jobs
	private static String DONE_JOBS_DIR_NAME = "done_jobs";
	
	// trash
	private static String TRASH_DIR = "trash";

	/**
	 * Always ends with pathSeparator once the constructor has run, and every getter builds on it.
	 */
	private String workingDir;
	/**
	 * Read from the JVM's file.separator property, so paths use "\" on Windows and "/" elsewhere.
	 * The name constants hold no separators themselves.
	 */
	private String pathSeparator = System.getProperties().getProperty(
			"file.separator");
}
