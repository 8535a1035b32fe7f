/*
 * Copies one pending task directory to a worker node and records it as dispatched: upload to a
 * temporary node directory, move into the job's slave tasks directory, then rename the local copy
 * under the per-node dispatched directory. Every exit path reports its outcome to the callback.
 */
package com.aliyun.ossimport2.master.job;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.util.Node;

import java.io.File;

class DispatchTask implements Runnable {
	PathHelper pathHelper;
	String jobName;
	String taskId;
	Node node;
	DispatchCallback cb;
	
	@Override
	public void run() {
		try {
			String srcPath = pathHelper.getPendingTaskDir(jobName, taskId);
			
			String taskDescPath = pathHelper.getTaskDescPath(pathHelper.getPendingTasksDir(jobName), taskId);
			File f = new File(taskDescPath);
			// A missing task description skips the task and reports failure before anything
			// reaches the node.
			if (!f.exists()) {
				LogPrint.info("pending task desc not exist, skip it:" + srcPath);
				cb.complete(jobName, taskId, false);
				return;
			}
			
			new File(pathHelper.getDispatchedDir(jobName)).mkdirs();

			node.mkDir(pathHelper.getSlaveTasksDir(jobName));
			String destTempDir = pathHelper.getTempTaskDir(taskId);
			// Uploading here and moving afterwards means the slave tasks directory receives the
			// task only once putDir succeeded.
			node.mkDir(destTempDir);
			
			boolean ok = node.putDir(srcPath, destTempDir);
			if (!ok) {
				LogPrint.error("put task dir failed:" + srcPath);
				cb.complete(jobName, taskId, false);
				return;
			}
			
			ok = node.moveToDir(destTempDir, pathHelper.getSlaveTasksDir(jobName));
			if (!ok) {
				LogPrint.error("rename task dir failed:" + destTempDir);
				cb.complete(jobName, taskId, false);
				return;
			}
			
			//最后move到下载任务目录
			String dispatchedDir = pathHelper.getDispatchedTasksDir(jobName, node.getIp());
			new File(dispatchedDir).mkdirs();
			String dispatchedTaskDir = pathHelper.getTaskDir(dispatchedDir, taskId);
			// Clears any existing target first, as renameTo can fail when the destination exists;
			// delete only removes a file or an empty directory.
			new File(dispatchedTaskDir).delete();
			ok = new File(srcPath).renameTo(new File(dispatchedTaskDir));
			if (!ok) {
				LogPrint.error("rename dispatched task failed:" + dispatchedTaskDir);
				cb.complete(jobName, taskId, false);
				return;
			}

			LogPrint.info("dispatched task:" + dispatchedTaskDir);
			
			cb.complete(jobName, taskId, true);
		} catch (Exception e) {
			LogPrint.error("Dispatch task run exception:", e);
			e.printStackTrace();
			cb.complete(jobName, taskId, false);
		}
	}
}
