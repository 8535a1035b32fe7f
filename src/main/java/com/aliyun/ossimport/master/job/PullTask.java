/*
 * Copies the result files of a finished task from a worker node into the master's dispatched
 * directory for that node, then removes the task from the node. run uses the fields as the
 * creating code set them. Each file goes through NodeUtil with a source path on the node, a path
 * in the local temp task directory and a final path, and the done file is copied last. The
 * callback hears the outcome in every case, early returns included, because it is called in
 * finally.
 */
package com.aliyun.ossimport.master.job;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.PathHelper;
import com.aliyun.ossimport.util.Node;
import com.aliyun.ossimport.util.NodeUtil;
import com.aliyun.ossimport.util.StringUtils;

import java.io.File;

//从Node拉取已完成任务的状态文件、重做文件、审计日志和错误列表，然后删除Node上的任务目录。
class PullTask implements Runnable {
    PathHelper pathHelper;
    String jobName;
    String taskId;
    Node node;
    PullTaskCallback cb;
    @Override
    public void run() {
        boolean succeed = false;

        try {
            String srcTaskDoneFile = pathHelper.getTaskDoneFilePath(pathHelper.getWorkerTasksDir(this.jobName), this.taskId);
            // A task without its done file on the node is not finished; returning here still
            // reaches finally, so the callback gets succeed false.
            if (!node.fileExists(srcTaskDoneFile)) {
                LogPrint.debug("skip to pull task, task is not done:" + srcTaskDoneFile + ", node ip:" + node.getIp());
                return;
            }

            String tmpTaskDir = pathHelper.getTempTaskDir(taskId);
            new File(tmpTaskDir).mkdirs();
            if (!(new File(tmpTaskDir)).exists()) {
                LogPrint.error("mkdirs failed:" + tmpTaskDir);
                return;
            }

            String tmpTaskDoneFile = pathHelper.getTaskDoneFilePath(pathHelper.getTempTasksDir(), taskId);
            File tmpDoneFile = new File(tmpTaskDoneFile);
            // A done file left in the temp directory by an earlier pull is removed first, and if
            // it cannot be removed the pull stops.
            if (tmpDoneFile.exists()) {
                if (!tmpDoneFile.delete()) {
                    LogPrint.error("delete file failed, path:" + tmpDoneFile.getAbsolutePath());
                    return;
                }
            }

            String nodeDir = pathHelper.getDispatchedTasksDir(jobName, node.getIp());

            String taskStatusPath = pathHelper.getTaskStatusPath(nodeDir, taskId);
            String tmpTaskStatusPath = pathHelper.getTaskStatusPath(pathHelper.getTempTasksDir(), taskId);
            String srcTaskStatusPath = pathHelper.getTaskStatusPath(pathHelper.getWorkerTasksDir(jobName), taskId);
            // The status and reTask files are required: a failed pull of either ends the run with
            // succeed false.
            if (!NodeUtil.pullFile(srcTaskStatusPath, tmpTaskStatusPath, taskStatusPath, this.node)) {
                return;
            }

            String reTaskStatusPath = pathHelper.getReTaskPath(nodeDir, taskId);
            String tmpReTaskStatusPath = pathHelper.getReTaskPath(pathHelper.getTempTasksDir(), taskId);
            String srcReTaskStatusPath = pathHelper.getReTaskPath(pathHelper.getWorkerTasksDir(jobName), taskId);
            if (!NodeUtil.pullReTaskFile(srcReTaskStatusPath, tmpReTaskStatusPath, reTaskStatusPath, this.node)) {
                return;
            }

            String tmpAuditLogPath = pathHelper.getAuditLogPath(pathHelper.getTempTasksDir(), taskId);
            String srcAuditLogPath = pathHelper.getAuditLogPath(pathHelper.getWorkerTasksDir(jobName), taskId);
            String auditLogPath = pathHelper.getAuditLogPath(nodeDir, taskId);
            // The audit log and error list are optional and pulled only when the node has them.
            if (this.node.fileExists(srcAuditLogPath)) {
                if (!NodeUtil.pullFile(srcAuditLogPath, tmpAuditLogPath, auditLogPath, this.node)) {
                    return;
                }
            }

            String tmpErrorListPath = pathHelper.getErrorListPath(pathHelper.getTempTasksDir(), taskId);
            String srcErrorListPath = pathHelper.getErrorListPath(pathHelper.getWorkerTasksDir(jobName), taskId);
            String errorListPath = pathHelper.getErrorListPath(nodeDir, taskId);
            if (this.node.fileExists(srcErrorListPath)) {
                if (!NodeUtil.pullFile(srcErrorListPath, tmpErrorListPath, errorListPath, this.node)) {
                    return;
                }
            }

			/*
				make sure task done file is transfered at last step
			 */
            String tmpTaskDonePath = pathHelper.getTaskDoneFilePath(pathHelper.getTempTasksDir(), taskId);
            String srcTaskDonePath = pathHelper.getTaskDoneFilePath(pathHelper.getWorkerTasksDir(jobName), taskId);
            // Because it comes last, a done file in the node directory means every file before it
            // was already pulled.
            String taskDonePath = pathHelper.getTaskDoneFilePath(nodeDir, taskId);
            if (!NodeUtil.pullFile(srcTaskDonePath, tmpTaskDonePath, taskDonePath, this.node)) {
                return;
            }

            // The task is removed from the node only after every pull has succeeded, so a failure
            // at any earlier step leaves it there for another pull.
            String taskDescFile = pathHelper.getTaskDescPath(pathHelper.getWorkerTasksDir(jobName), taskId);
            if (this.node.fileExists(taskDescFile)) {
                this.node.remove(taskDescFile);
                LogPrint.info("remove task descFile:" + taskDescFile);
            }

            String taskDir = pathHelper.getTaskDir(pathHelper.getWorkerTasksDir(jobName), taskId);
            LogPrint.info("remove task dir:" + taskDir);
            this.node.remove(taskDir);
            (new File(tmpTaskDir)).delete();

            succeed = true;
        } catch (Exception ex) {
            LogPrint.error("PullTask.run Exception:" + StringUtils.getStackTrace(ex));
        } finally {
            this.cb.onPullDone(jobName, taskId, succeed);
            if (succeed) {
                LogPrint.info("pull done,job:" + jobName + ",task:" + taskId + ",succeed:" + succeed);
            }
        }
    }
}
