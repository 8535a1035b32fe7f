/*
 * Reads job and task state from the directory tree under the working directory, with every path
 * taken from one PathHelper built in the constructor. A task's state is the directory that holds
 * it, so the getters list subdirectory names into vectors the caller passes in, appending without
 * clearing them. Running tasks also carry the first line of their PROGRESS file. retryFailedTasks
 * cleans failed task directories and moves them back into the pending directory. Every listing
 * goes through listFilesInDir.
 */
package com.aliyun.ossimport.master.job;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.config.JobConfig;
import com.aliyun.ossimport.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

//Job状态：根据job目录下不同子目录中的任务，统计任务的执行状态；
//运行中的任务目录中有一份PROGRESS文件，记录该任务的进度。
public class JobStatUtil {
	private PathHelper pathHelper;
	public JobStatUtil(String workingDir) {
		this.pathHelper = new PathHelper(workingDir);
	}

	public boolean listJobs(Vector<String> jobNames) {
		Vector<String> jobs = scanRunningJobs();
		for (String job : jobs) {
			jobNames.add(job);
		}
		return true;
	}

	public boolean getFailedTasks(String jobName, Vector<String> failedTasks) {
		String tasksDir = pathHelper.getFailedTasksDir(jobName);
		Vector<File> taskDirs = listFilesInDir(tasksDir);
		for (File f : taskDirs) {
			if (!f.isDirectory()) {
				continue;
			}
			String dir = f.getName();
			// Failed task directory names carry an '@' suffix, so only the part before the first
			// '@' is kept: "t1@n" gives "t1", and a name without '@' is kept whole.
			String []parts = dir.split("@");
			failedTasks.add(parts[0]);
		}
		return true;
	}

	public boolean getSucceedTasks(String jobName, Vector<String> succeedTasks) {
		String tasksDir = pathHelper.getSucceedTasksDir(jobName);
		Vector<File> taskDirs = listFilesInDir(tasksDir);
		for (File f : taskDirs) {
			if (!f.isDirectory()) {
				continue;
			}
			String dir = f.getName();
			String []parts = dir.split("@");
			succeedTasks.add(parts[0]);
		}
		return true;
	}

	public boolean getDispatchedTasks(String jobName, Vector<String> dispatchedTasks) {
		File dispatchedDir = new File(pathHelper.getDispatchedDir(jobName));
		// Dispatched tasks sit one level deeper, in a subdirectory per node, so each node
		// directory is listed in turn and every entry in it, file or directory, is taken as a task
		// name.
		Vector<File> dispatchedNodeDirs = listFilesInDir(dispatchedDir.getAbsolutePath());
		if (dispatchedNodeDirs == null) {
			return true;
		}
		for (File nodeDir : dispatchedNodeDirs) {
			Vector<File> tasks = listFilesInDir(nodeDir.getAbsolutePath());
			for (File taskDir : tasks) {
				dispatchedTasks.add(taskDir.getName());
			}
		}
		return true;
	}

	public boolean getPendingTasks(String jobName, Vector<String> pendingTasks) {
		String tasksDir = pathHelper.getPendingTasksDir(jobName);
		Vector<File> taskDirs = listFilesInDir(tasksDir);
		for (File taskDir : taskDirs) {
			if (taskDir.isDirectory()) {
				pendingTasks.add(taskDir.getName());
			}
		}
		return true;
	}

	/**
	 * runningTasks and progress are filled in step: a name and its progress line are appended
	 * together only after the read succeeds, so index i of one matches index i of the other when
	 * both start empty.
	 */
	public boolean getRunningTasks(String jobName, Vector<String> runningTasks, Vector<String> progress) {
		String tasksDir = pathHelper.getWorkerTasksDir(jobName);
		Vector<File> taskDirs = listFilesInDir(tasksDir);

		for (File taskDir : taskDirs) {
			if (!taskDir.isDirectory()) {
				continue;
			}

			String progressFile = taskDir.getAbsolutePath() + "/PROGRESS";
			FileInputStream is = null;
			// A task directory whose PROGRESS file is missing or empty is left out of both lists.
			if (!((new File(progressFile)).exists())) {
				continue;
			}
			if (((new File(progressFile)).length() <= 0)) {
				continue;
			}
			try {
				is = new FileInputStream(progressFile);
				BufferedReader bf = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				// Only the first line is kept; the length check above means readLine returns a
				// line rather than null.
				String line = bf.readLine();
				bf.close();
				progress.add(line);
				runningTasks.add(taskDir.getName());
			} catch (FileNotFoundException ex) {
				LogPrint.error("JobStatUtil.getRunningTasks FileNotFoundException:" + StringUtils.getStackTrace(ex));
			} catch (IOException ex) {
				LogPrint.error("JobStatUtil.getRunningTasks IOException:" + StringUtils.getStackTrace(ex));
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ex) {
						LogPrint.error("is.close exception:" + StringUtils.getStackTrace(ex));
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns false at the first failed task it cannot restore, so directories after it in the
	 * listing stay where they are until the next call.
	 */
	public boolean retryFailedTasks(String jobName) {
		String tasksDir = pathHelper.getFailedTasksDir(jobName);
		Vector<File> taskDirs = listFilesInDir(tasksDir);

		for (File f : taskDirs) {
			if (!f.isDirectory()) {
				continue;
			}
			String dir = f.getName();
			String []parts = dir.split("@");

			Vector<File> filesInDir = listFilesInDir(f.getAbsolutePath());
			boolean isReTask = false;
			// A reTask file takes priority: when present, every other entry is deleted and the
			// reTask file is renamed to the TASK path from PathHelper; otherwise everything but
			// TASK is deleted.
			for (File file : filesInDir) {
				if (file.getName().equals("reTask")) {
					isReTask = true;
					break;
				}
			}
			if (isReTask) {
				for (File file : filesInDir) {
					if (!file.getName().equals("reTask")) {
						file.delete();
					}
				}
				File reTaskFile = new File(pathHelper.getFailedReTask(jobName, dir));
				if (!reTaskFile.exists()) {
					LogPrint.warn("reTask File is not exists:" + f.getAbsolutePath());
					return false;
				}
				File taskFile = new File(pathHelper.getFailedTask(jobName, dir));
				reTaskFile.renameTo(taskFile);
				if (!(taskFile).exists()) {
					LogPrint.warn("rename TASK File failed:" + f.getAbsolutePath());
					return false;
				}
				// Listed again so the TASK check below sees the file the rename produced, not the
				// listing taken before it.
				filesInDir = listFilesInDir(f.getAbsolutePath());
			} else {
				for (File file: filesInDir) {
					if (!file.getName().equals("TASK")) {
						file.delete();
					}
				}
			}
			boolean isTaskFile = false;
			for (File file: filesInDir) {
				if (file.getName().equals("TASK")) {
					isTaskFile = true;
					break;
				}
			}
			if (!isTaskFile) {
				LogPrint.warn("TASK File is not exist:" + f.getAbsolutePath());
				return false;
			}

			// Any earlier retry suffix is stripped so the name does not grow. For example,
			// "t1.retry_5@n" gives "t1", which is then renamed to "t1.retry_<now>". split takes a
			// regex, so the '.' is escaped.
			String taskName = (parts[0].split("\\.retry"))[0];
			LogPrint.info("retry tasks:" + taskName);
			// Moving the whole cleaned directory into pending makes it a pending task again, and
			// the millisecond timestamp gives each retry a new name.
			f.renameTo(new File(pathHelper.getPendingTaskDir(jobName, taskName + ".retry_" + System.currentTimeMillis())));
		}
		return true;
	}

	private Vector<String> scanRunningJobs() {
		String jobsDir = pathHelper.getJobsDir();
		Vector<File> jobDirs = listFilesInDir(jobsDir);
		Vector<String> runningJobs = new Vector<>();
		for (File jobDir : jobDirs) {
			if (jobDir.isDirectory()) {
				String jobDoneFilePath = pathHelper.getJobDoneFilePath(jobDir.getName());
				// A job counts as running until its done file exists.
				if (new File(jobDoneFilePath).exists()) {
					LogPrint.info("Skip done job:" + jobDir.getName());
					continue;
				}
				runningJobs.add(jobDir.getName());
			}
		}
		return runningJobs;
	}

	/**
	 * Returns false as soon as a description file in the job queue loads with this job name, so a
	 * job still queued is not finished; returns true when none matches, including an empty or
	 * missing queue. Files that fail to load are logged and passed over.
	 */
	public boolean scanFinished(String jobName) {
		String path = pathHelper.getJobQueuePath();
		Vector<File> jobDescs = listFilesInDir(path);
		for (File file : jobDescs) {
			if (file.isDirectory()) {
				continue;
			}

			JobConfig config = new JobConfig();
			try {
				config.load(file.getAbsolutePath());
				if (!config.getJobName().equals(jobName)) {
					continue;
				}
				return false;
			} catch (IOException ex) {
				LogPrint.error("JobStatUtil.scanFinished IOException:" + StringUtils.getStackTrace(ex));
			}
		}
		return true;
	}

	private Vector<File> listFilesInDir(String dir) {
		Vector<File> files = new Vector<>();
		File directory = new File(dir);
		// A missing path gives an empty vector, and so does a path that is a plain file, after it
		// is logged, so callers never get null from here.
		if(!directory.exists()) {
			return files;
		}

		if(directory.isDirectory()){
			for (File file : directory.listFiles()) {
				files.add(file);
			}
		} else {
			LogPrint.error("List files is not a directory : " + dir);
		}
		return files;
	}
}
