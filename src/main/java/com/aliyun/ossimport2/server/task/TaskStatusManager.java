/*
 * Records a status per task id and counts how many tasks hold each status.
 */
package com.aliyun.ossimport2.server.task;

public interface TaskStatusManager {
	void setTaskStatus(String taskId, TaskStatus status);

	TaskStatus getTaskStatus(String taskId);

	int getStatusCount(TaskStatus status);

}
