/*
 * Runs a loop on its own thread that, about once a second, reloads the config, walks every job
 * under the jobs directory and submits dispatch and pull work to a fixed pool of
 * dispatcherThreadNum workers. The key "job/taskId" stays in busyTasks from submission until
 * complete or onPullDone removes it, and dispatch and pull share that key. Each pass also rebuilds
 * the job's counts in jobStatusMap. start must be called before join, as it creates both the pool
 * and the thread.
 */
package com.aliyun.ossimport2.master.job;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.config.SysConfig;
import com.aliyun.ossimport2.util.LocalNode;
import com.aliyun.ossimport2.util.Node;
import com.aliyun.ossimport2.util.RemoteNode;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

/**
 * Works on the directories under master/jobs/: each pending task is copied to a slave, each
 * dispatched one is pulled back once the slave is done with it and filed under succeed_tasks or
 * failed_tasks by its STATUS. A task is in one dispatch or pull at a time.
 */
public class FileBasedJobDispatcher implements JobDispatcher, Runnable, DispatchCallback, PullTaskCallback {
	private static final long LOOP_INTERVAL_MILLISECONDS = 1000;

	private SysConfig config;
	private PathHelper pathHelper;
	private JobStatUtil statUtil;
	private ExecutorService workers;
	private Thread thread;
	private Set<String> busyTasks = ConcurrentHashMap.newKeySet();
	private Map<String, JobStatus> jobStatusMap = new ConcurrentHashMap<String, JobStatus>();
	private int nextSlave = 0;

	public FileBasedJobDispatcher(SysConfig config) {
		this.config = config;
		this.pathHelper = new PathHelper(config.getWorkingDir());
		this.statUtil = new JobStatUtil(config.getWorkingDir());
	}

	@Override
	public boolean start() {
		workers = Executors.newFixedThreadPool(config.getDispatcherThreadNum(),
				new ThreadFactoryBuilder().setNameFormat("Dispatcher-%d").build());
		thread = new Thread(this, "JobDispatcher");
		thread.start();
		return true;
	}

	@Override
	public void join() {
		try {
			thread.join();
		} catch (InterruptedException e) {
			LogPrint.error("JobDispatcher join interrupted", e);
		}
	}

	@Override
	public void getJobStatusMap(Map<String, JobStatus> statusMap) {
		// Copies the entries but not the JobStatus objects, so the caller sees later updates the
		// loop makes to them.
		statusMap.putAll(jobStatusMap);
	}

	@Override
	public void run() {
		LogPrint.info("job dispatcher start, working dir:" + config.getWorkingDir());
		while (true) {
			try {
				config.tryReload();
				List<String> jobs = listNames(pathHelper.getJobsDir());
				// Drops the status of jobs whose directory is gone, so the map holds only jobs
				// listed on this pass.
				jobStatusMap.keySet().retainAll(jobs);
				for (String job : jobs) {
					dispatchJob(job);
				}
			} catch (Exception e) {
				LogPrint.error("JobDispatcher loop exception", e);
			}
			// An interrupt while sleeping ends the loop; any other exception above was only
			// logged, and the next pass tries again.
			try {
				Thread.sleep(LOOP_INTERVAL_MILLISECONDS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void dispatchJob(String job) {
		JobStatus status = jobStatusMap.get(job);
		if (status == null) {
			status = new JobStatus();
			jobStatusMap.put(job, status);
		}

		List<String> pending = listNames(pathHelper.getPendingTasksDir(job));
		for (String taskId : pending) {
			// Set.add returns false while the key is held, so a task still owned by a worker is
			// skipped until its callback removes the key.
			if (busyTasks.add(job + "/" + taskId)) {
				DispatchTask task = new DispatchTask();
				task.pathHelper = pathHelper;
				task.jobName = job;
				task.taskId = taskId;
				task.node = nextNode();
				task.cb = this;
				workers.execute(task);
			}
		}

		int dispatched = 0;
		for (String host : listNames(pathHelper.getDispatchedDir(job))) {
			for (String taskId : listNames(pathHelper.getDispatchedTasksDir(job, host))) {
				dispatched++;
				if (busyTasks.add(job + "/" + taskId)) {
					PullTask task = new PullTask();
					task.pathHelper = pathHelper;
					task.jobName = job;
					task.taskId = taskId;
					task.node = createNode(host);
					task.cb = this;
					workers.execute(task);
				}
			}
		}

		status.pendingTasks = pending.size();
		status.dispatchedTaskCnt = dispatched;
		status.succeedTaskCnt = listNames(pathHelper.getSucceedTasksDir(job)).size();
		status.failedTaskCnt = listNames(pathHelper.getFailedTasksDir(job)).size();
		status.scanFinished = statUtil.scanFinished(job);
		// A job counts as finished only once its scan is done and no task is pending or
		// dispatched; succeeded and failed tasks do not matter.
		status.jobFinished = status.scanFinished && pending.isEmpty() && dispatched == 0;
	}

	@Override
	public void complete(String jobName, String taskId, boolean success) {
		busyTasks.remove(jobName + "/" + taskId);
	}

	/**
	 * Called for the task of every host; the host is found by the dispatched dir that holds it.
	 */
	@Override
	public void onPullDone(String jobName, String taskName, boolean succeed) {
		try {
			// A failed pull leaves the task in its dispatched directory, so once the key is
			// released in finally the next pass pulls it again.
			if (!succeed) {
				return;
			}
			for (String host : listNames(pathHelper.getDispatchedDir(jobName))) {
				File taskDir = new File(pathHelper.getTaskDir(pathHelper.getDispatchedTasksDir(jobName, host), taskName));
				if (!taskDir.isDirectory()) {
					continue;
				}
				String status = FileUtils.readFileToString(new File(taskDir, "STATUS"), "UTF-8").trim();
				// Any STATUS other than COMPLETED, an empty file included, files the task as
				// failed; an unreadable STATUS goes to the catch and the task stays dispatched for
				// another pull.
				File dest = new File(status.equals("COMPLETED") ? pathHelper.getSucceedTasksPath(jobName, taskName, host)
						: pathHelper.getFailedTasksPath(jobName, taskName, host));
				dest.getParentFile().mkdirs();
				// An earlier copy at the destination is removed first so renameTo can move the
				// directory into its place.
				FileUtils.deleteDirectory(dest);
				if (!taskDir.renameTo(dest)) {
					LogPrint.error("move pulled task failed:" + taskDir + " to " + dest);
				}
				LogPrint.info("task done, job:" + jobName + " task:" + taskName + " status:" + status);
			}
		} catch (IOException e) {
			LogPrint.error("file pulled task failed, job:" + jobName + " task:" + taskName, e);
		} finally {
			busyTasks.remove(jobName + "/" + taskName);
		}
	}

	private synchronized Node nextNode() {
		List<String> slaves = new ArrayList<String>();
		for (String slave : config.getSlaves()) {
			if (!slave.trim().isEmpty()) {
				slaves.add(slave.trim());
			}
		}
		// The list is rebuilt on each call, so a reloaded slave list takes effect at once; with
		// slaves a, b, c and nextSlave starting at 0, calls pick b, c, a, b and so on.
		nextSlave = (nextSlave + 1) % slaves.size();
		return createNode(slaves.get(nextSlave));
	}

	private Node createNode(String host) {
		if (config.isLocalMode()) {
			return new LocalNode();
		}
		return new RemoteNode(host, config.getSshPort(), config.getSlaveUserName(), config.getSlavePassword(),
				config.getPrivateKeyFile());
	}

	private static List<String> listNames(String dir) {
		List<String> names = new ArrayList<String>();
		String[] files = new File(dir).list();
		// File.list returns null for a missing or non-directory path, which is read as an empty
		// list.
		if (files != null) {
			for (String name : files) {
				names.add(name);
			}
		}
		return names;
	}
}
