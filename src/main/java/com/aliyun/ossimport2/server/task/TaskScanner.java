/*
 * Hands out new tasks and counts the tasks that are in a given status.
 */
package com.aliyun.ossimport2.server.task;

public interface TaskScanner {
	Task getNewTask();
	int getTaskStatusCount(TaskStatus status);
}
