/*
 * Yields a task's paths one at a time until null; reset restarts and close releases.
 */
package com.aliyun.ossimport2.server.task;

public interface PathReader {
	String getNextPath();
	void reset();
	void close();
}
