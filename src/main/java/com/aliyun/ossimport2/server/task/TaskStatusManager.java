package com.aliyun.ossimport2.server.task;

/**
 * Keeps task status keyed by task id. Tasks set PENDING when they are constructed and set later
 * states themselves.
 */
public interface TaskStatusManager {
	void setTaskStatus(String taskIdentify, TaskStatus status);

	TaskStatus getTaskStatus(String taskIdentify);

	int getStatusCount(TaskStatus status);

}
