package com.aliyun.ossimport2.server.task;

/**
 * A task's state on the slave; the STATUS file holds the name of a final one.
 */
public enum TaskStatus {
	NOTEXIST, PENDING, RUNNING, CHECKING, COMPLETED, FAILED, ABORT
}
