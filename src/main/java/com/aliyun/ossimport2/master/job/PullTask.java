/*
 * Moves the results of one finished task from a slave node to the master. It checks the node for
 * the task's done file, then pulls the status file, any audit log and error list, and last the
 * done file, each through a local temp folder into the master's dispatched-task folder for that
 * node. It then deletes the task's files on the node. The creator fills jobName, taskId, node,
 * pathHelper and cb before running it. Whatever the outcome, cb.onPullDone is called once per run,
 * with succeed true only when every step finished.
 */
package com.aliyun.ossimport2.master.job;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.util.Node;
import com.aliyun.ossimport2.util.NodeUtil;

import java.io.File;

class PullTask implements Runnable{
    @Override
    public void run() {
        boolean succeed = false;
        try {
            String srcTaskDoneFile = pathHelper.getTaskDoneFilePath(pathHelper.getSlaveTasksDir(jobName), taskId);
            // A task with no done file on the node is skipped. Returning here still reaches the
            // finally block, so the callback reports succeed as false.
            if (!node.fileExists(srcTaskDoneFile)) {
                LogPrint.debug("skip to pull task, task is not done:" + srcTaskDoneFile + ", node ip:" + node.getIp());
                return;
            }
            String tmpTaskDir = pathHelper.getTempTaskDir(taskId);//臨時的
            new File(tmpTaskDir).mkdirs();
            if (!new File(tmpTaskDir).exists()) {
                LogPrint.error("mkdirs failed:" + tmpTaskDir);
                return;
            }

            // Any done file already in the temp folder for this task is removed first, and the
            // pull stops if it cannot be deleted.
            String tmpTaskDoneFile = pathHelper.getTaskDoneFilePath(pathHelper.getTempTasksDir(), taskId);
            File tmpDoneFile = new File(tmpTaskDoneFile);
            if (tmpDoneFile.exists()) {
                if (!tmpDoneFile.delete()) {
                    LogPrint.error("delete file failed, path:" + tmpDoneFile.getAbsolutePath());
                    return;
                }
            }

            String nodeDir = pathHelper.getDispatchedTasksDir(jobName, node.getIp());//在master的working_dir下面

            String taskStatusPath = pathHelper.getTaskStatusPath(nodeDir, taskId);
            String tmpTaskStatusPath = pathHelper.getTaskStatusPath(pathHelper.getTempTasksDir(), taskId);
            String srcTaskStatusPath = pathHelper.getTaskStatusPath(pathHelper.getSlaveTasksDir(jobName), taskId);
            // The status file is required. If it cannot be pulled, the method returns and the
            // task's files on the node are left untouched.
            if (!NodeUtil.pullFile(srcTaskStatusPath, tmpTaskStatusPath, taskStatusPath, node)) {//先tmp，然后再到nodeDir
                return;
            }

            String tmpAuditLogPath = pathHelper.getAuditLogPath(pathHelper.getTempTasksDir(), taskId);
            String srcAuditLogPath = pathHelper.getAuditLogPath(pathHelper.getSlaveTasksDir(jobName), taskId);
            String auditLogPath = pathHelper.getAuditLogPath(nodeDir, taskId);
            // The audit log and error list are optional and are pulled only when they exist on the
            // node. A failed pull of one that does exist still stops the whole task.
            if (node.fileExists(srcAuditLogPath)) {
                if (!NodeUtil.pullFile(srcAuditLogPath, tmpAuditLogPath, auditLogPath, node)) {
                    return;
                }
            }

            String tmpErrorListPath = pathHelper.getErrorListPath(pathHelper.getTempTasksDir(), taskId);
            String srcErrorListPath = pathHelper.getErrorListPath(pathHelper.getSlaveTasksDir(jobName), taskId);
            String errorListPath = pathHelper.getErrorListPath(nodeDir, taskId);
            if (node.fileExists(srcErrorListPath)) {
                if (!NodeUtil.pullFile(srcErrorListPath, tmpErrorListPath, errorListPath, node)) {
                    return;
                }
            }

            //拉task done文件，经temp到working_dir的dispatchedtask目录
            String tmpTaskDonePath = pathHelper.getTaskDoneFilePath(pathHelper.getTempTasksDir(), taskId);
            String srcTaskDonePath = pathHelper.getTaskDoneFilePath(pathHelper.getSlaveTasksDir(jobName), taskId);
            String taskDonePath = pathHelper.getTaskDoneFilePath(nodeDir, taskId);
            // The done file is pulled after the status, audit and error files, so within one run
            // it reaches the node folder after them.
            if (!NodeUtil.pullFile(srcTaskDonePath, tmpTaskDonePath, taskDonePath, node)) {
                return;
            }

            //clean node
            String taskDescFile = pathHelper.getTaskDescPath(pathHelper.getSlaveTasksDir(jobName), taskId);
            // Cleanup on the node happens only after every pull returned true, so a failed pull
            // leaves the task's files in place on the node.
            if (node.fileExists(taskDescFile)) {
                node.remove(taskDescFile);
                LogPrint.info("remove task descFile:" + taskDescFile);
            }
            String taskDir = pathHelper.getTaskDir(pathHelper.getSlaveTasksDir(jobName), taskId);//taskid这个目录加进去了
            LogPrint.info("remove task dir:" + taskDir);
            node.remove(taskDir);//那么taskdir下面的才都删除了

            new File(tmpTaskDir).delete();//only delete empty dir

            // This is set as the last step, so any exception above, including one from the
            // removals on the node, reports the pull as failed.
            succeed = true;

        }catch(Exception e)
        {
            LogPrint.error("PullTask exception:", e);
            e.printStackTrace();
        }finally {
            cb.onPullDone(jobName, taskId, succeed);
            if (succeed) {
                LogPrint.info("pull done,job:" + jobName + ",task:" + taskId + ",succeed:" + succeed);
            }
        }
    }

    /**
     * These fields are package-private and are set directly by the code that creates the task,
     * before run is called.
     */
    PathHelper pathHelper;
    String jobName;
    String taskId;
    Node node;
    PullTaskCallback cb;
}
