/*
 * Task progress counters for bytes and files, each with a running value and a total, plus Print to
 * report them.
 */
package com.aliyun.ossimport2.server.progress;

public interface Progress {
	void addSize(long size);

	void setSize(long size);

	long getSize();

	void setTotalSize(long totalSize);

	long getTotalSize();

	void addCount(long count);

	void setCount(long count);

	long getCount();

	void setTotalCount(long totalCount);

	long getTotalCount();

	void Print();

}
