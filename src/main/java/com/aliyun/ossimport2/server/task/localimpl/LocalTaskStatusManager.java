/*
 * Keeps each task's status in memory, together with a running count per status, behind one lock.
 * At construction every subdirectory that carries a DONE marker is counted as COMPLETED. A status
 * change moves one unit of count from the old status to the new one. Terminal statuses are also
 * written to the task's STATUS file and DONE marker on disk, and the process exits if that write
 * fails. Unknown task ids read as NOTEXIST.
 */
package com.aliyun.ossimport2.server.task.localimpl;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.server.task.TaskInfo;
import com.aliyun.ossimport2.server.task.TaskStatus;
import com.aliyun.ossimport2.server.task.TaskStatusManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LocalTaskStatusManager implements TaskStatusManager {
	
	private Lock lock;	
	
	/**
	 * Joined to task ids with no separator in between, so it must end with one for the STATUS and
	 * DONE paths to land inside the task directory.
	 */
	private String tasksDir; 
	private Map<String, TaskStatus> taskStatusMap; 
	private Map<TaskStatus, Integer> statusCountMap;	//用于快速获取某一状态的run task的数量
	
	
	public LocalTaskStatusManager(String tasksDir) {
		this.lock = new ReentrantLock();
		this.taskStatusMap = new HashMap<String, TaskStatus>();
		this.statusCountMap = new HashMap<TaskStatus, Integer>();
		this.tasksDir = tasksDir;

		File file = new File(tasksDir);		
		File [] taskDirs = file.listFiles(new FileFilterImpl());
		if (taskDirs == null) {
			return;
		}
		for(File taskRoot : taskDirs) {
			TaskInfo info = new LocalTaskInfo(taskRoot.getAbsolutePath());
			taskStatusMap.put(info.getTaskId(), TaskStatus.COMPLETED);
		}
		// Equals the number of directories accepted. If the directory can't be listed, no
		// COMPLETED entry is added and the count reads as 0.
		statusCountMap.put(TaskStatus.COMPLETED, taskDirs.length);
	}
	
	@Override
	public int getStatusCount(TaskStatus status) {
		int count = 0;
		lock.lock();
		if (statusCountMap.containsKey(status) == true) {
			count = statusCountMap.get(status);
		}
		lock.unlock();
		return count;
	}
	
	@Override
	public void setTaskStatus(String taskId, TaskStatus newStatus) {
		LogPrint.info("Task status changed, TaskDir:" + tasksDir + " TaskId:" + taskId + " TaskStatus:" + newStatus.toString());
		
		lock.lock();
		// Setting ABORT on a task that is COMPLETED lowers COMPLETED by one and raises ABORT by
		// one. Repeating the same status leaves the counts unchanged.
		if(taskStatusMap.containsKey(taskId)) {
			addCount(taskStatusMap.get(taskId), -1);
		}
		taskStatusMap.put(taskId, newStatus);
		addCount(newStatus, 1);
		lock.unlock();
		
		// Called after unlocking because printStatus takes the lock on its own.
		printStatus();
		
		// STATUS is written before DONE, so a directory with a DONE marker, which the constructor
		// counts as COMPLETED, already has its STATUS written.
		if(TaskStatus.COMPLETED == newStatus || TaskStatus.FAILED == newStatus ||TaskStatus.ABORT == newStatus) {
			FileOutputStream out = null;
			try {
				String statPath = tasksDir+taskId+"/STATUS";
				File statFile = new File(statPath);
				if(statFile.exists() == false) {
					statFile.createNewFile();
				}
				out = new FileOutputStream(statFile);
				out.write(newStatus.toString().getBytes());
				out.flush();
				out.close();
				out = null;
				statPath = tasksDir+taskId+"/DONE";
				File doneFile = new File(statPath);
				if(doneFile.exists() == false) {
					doneFile.createNewFile();
				}
			} catch (IOException e) {
				if(out != null) {
					try {
						out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				e.printStackTrace();
				LogPrint.error("setTaskStatus failed, TaskDir:" + tasksDir + " taskId:" + taskId + " status:" + newStatus.toString() + ".ErrorMsg: " + e);
				// A failed write ends the whole process.
				System.exit(-1);
			}
		}	
	}

	@Override
	public TaskStatus getTaskStatus(String taskId) {
		TaskStatus status;
		lock.lock();
		status = getOrDefault(taskId);
		lock.unlock();
		return status;
	}	
	
	private TaskStatus getOrDefault(String taskId) {
		if (taskStatusMap.containsKey(taskId) == true) {
			return taskStatusMap.get(taskId);
		}
		return TaskStatus.NOTEXIST;
	}
	
	private int getOrDefault(TaskStatus status) {
		if (statusCountMap.containsKey(status) == true) {
			return statusCountMap.get(status);
		}
		return 0;
	}
	

	/**
	 * Does no locking itself, so callers must hold the lock, as setTaskStatus does.
	 */
	void addCount(TaskStatus status, int count) {
		count += getOrDefault(status);
		statusCountMap.put(status, count);
	}
		
	void printStatus() {
		String statusString = "TasksDir:" + tasksDir + " current status:\n";
		
		lock.lock();
		for(Map.Entry<TaskStatus, Integer> entry : statusCountMap.entrySet()) {
			statusString += entry.getKey().toString() + ":" + entry.getValue() + " ";
		}
		lock.unlock();
		
		LogPrint.info(statusString);
		return ;
	}
	
	/**
	 * Accepts only directories that hold a DONE marker.
	 */
	private class FileFilterImpl implements FileFilter {
		@Override
		public boolean accept(File path) {
			if(path.isDirectory()) {		
				// finished task directories carry a DONE marker
				File taskFile = new File(path.getAbsolutePath()+"/"+"DONE");
				return taskFile.exists();
			}
			return false;
		}	
	}
}
