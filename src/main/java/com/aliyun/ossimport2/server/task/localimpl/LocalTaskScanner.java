package com.aliyun.ossimport2.server.task.localimpl;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.server.task.Task;
import com.aliyun.ossimport2.server.task.TaskInfo;
import com.aliyun.ossimport2.server.task.TaskScanner;
import com.aliyun.ossimport2.server.task.TaskStatus;
import com.aliyun.ossimport2.server.task.TaskStatusManager;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Finds task directories under watchDir that the status manager has not seen yet.
 */
public class LocalTaskScanner implements TaskScanner {
	private File watchDir;
	private FileFilterImpl filter;
	private TaskStatusManager statManager;
	private Queue<String> newPathQueue;
	public LocalTaskScanner(String watchDir,TaskStatusManager statManager) {
		this.watchDir = new File(watchDir);
		this.statManager = statManager;
		filter = new FileFilterImpl(statManager);
		newPathQueue = new LinkedList<String>();
	}
	
	@Override
	public Task getNewTask() {
		//priority scan old path first
		if(newPathQueue.isEmpty() == false) {
			String taskRoot = newPathQueue.poll();
			return createTask(taskRoot);
		}

		Task task = null;
		File [] dirs = watchDir.listFiles(filter);
		// listFiles returns null when watchDir is missing or is not a directory.
		if (dirs == null) {
			return null;
		}
		// The first directory that yields a task is returned and the rest are queued. If
		// createTask returns null, the next directory is tried instead.
		for(File file : dirs) {
			if(task == null) {
				task = createTask(file.getAbsolutePath());
			} else {
				newPathQueue.offer(file.getAbsolutePath());
			}
		}
		return task;
	}
	
	@Override
	public int getTaskStatusCount(TaskStatus status) {
		return statManager.getStatusCount(status);
	}
	
	/**
	 * An unrecognised job type, or none because TASK could not be loaded, marks the task ABORT, so
	 * the filter, which accepts only NOTEXIST, skips it later.
	 */
	private Task createTask(String taskRoot) {
		TaskInfo info = new LocalTaskInfo(taskRoot);
		// A TASK that failed to load, already logged by the load, gives no job type.
		if (info.getJobType() == null) {
			statManager.setTaskStatus(info.getTaskId(), TaskStatus.ABORT);
			return null;
		}
		switch (info.getJobType()) {
		case IMPORT:
			return new LocalImportTask(statManager, info);
		case AUDIT:
			return new LocalAuditTask(statManager, info);
		default:
			LogPrint.error("parser task job type failed, taskRoot:" + info.getTaskRoot() + " taskId:" + info.getTaskId());
			statManager.setTaskStatus(info.getTaskId(), TaskStatus.ABORT);
			return null;
		}
	}
	
	private class FileFilterImpl implements FileFilter {
		private TaskStatusManager statManager;
		public FileFilterImpl(TaskStatusManager statManager) {
			this.statManager = statManager;
		}
		@Override
		public boolean accept(File path) {
			if(path.isDirectory()) {
				TaskStatus status = statManager.getTaskStatus(path.getName());
				if(status == TaskStatus.NOTEXIST) {
					// unknown task directory: accept it only if it holds a TASK file
					File taskFile = new File(path.getAbsolutePath()+"/TASK");
					return taskFile.exists();
				}
			}
			return false;
		}	
	}

}
