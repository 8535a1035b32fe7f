/*
 * Keeps in-memory byte and file counters for one task with their totals, and Print writes them as
 * "size/totalSize count/totalCount" to the console and to a log file. The constructor creates the
 * log file when absent, and the two static parsers read the numbers back from a line in that
 * format.
 */
package com.aliyun.ossimport2.server.progress;

import com.aliyun.ossimport2.common.LogPrint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalProgress implements Progress {

	private long size = 0;
	private long totalSize = 0;
	private long count = 0;
	private long totalCount = 0;
	private File logFile = null;

	public LocalProgress(long totalSize, long totalCount, String logFileName) throws IOException {
		this.totalSize = totalSize;
		this.totalCount = totalCount;
		this.logFile = new File(logFileName);
		if (!this.logFile.exists())
			this.logFile.createNewFile();
	}

	/**
	 * Reads the done-size from a Print line: "100/200 3/5" splits on "/" into "100", "200 3" and
	 * "5", giving 100. Empty input or a non-numeric first part yields 0; the second case is
	 * logged.
	 */
	public static long parseSize(String str) {
		if (str.isEmpty())
			return 0;
		String[] strs = str.split("/");
		if (strs.length > 0) {
			try {
				return Long.valueOf(strs[0]);
			} catch (NumberFormatException e) {
				LogPrint.error("LocalProgress parse size failed, string:" + str);
			}
		}
		return 0;
	}

	/**
	 * Reads the done-count from a Print line: "100/200 3/5" splits on the space, then "3/5" splits
	 * on "/", giving 3. Input without a space returns 0.
	 */
	public static long parseCount(String str) {
		if (str.isEmpty())
			return 0;
		String[] strs = str.split(" ");
		if (strs.length > 1) {
			strs = strs[1].split("/");
			if (strs.length > 0) {
				try {
					return Long.valueOf(strs[0]);
				} catch (NumberFormatException e) {
					LogPrint.error("LocalProgress parse size failed, string:" + str);
				}
			}
		}
		return 0;
	}

	@Override
	public void addSize(long size) {
		this.size += size;
	}

	@Override
	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public long getSize() {
		return this.size;
	}

	@Override
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;

	}

	@Override
	public long getTotalSize() {
		return this.totalSize;
	}

	@Override
	public void addCount(long count) {
		this.count += count;
	}

	@Override
	public void setCount(long count) {
		this.count = count;
	}

	@Override
	public long getCount() {
		return this.count;
	}

	@Override
	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	@Override
	public long getTotalCount() {
		return this.totalCount;
	}

	@Override
	public void Print() {
		String str = size + "/" + totalSize + " " + count + "/" + totalCount;
		// Padding to 40 columns and ending with a carriage return redraws the same console line in
		// place.
		System.out.printf("%-40s\r", str);
		
		FileOutputStream outputStream = null;
		try {
			// Opening without append overwrites the file, so it holds only the latest progress
			// line.
			outputStream = new FileOutputStream(this.logFile);
			outputStream.write((str + '\n').getBytes());
			outputStream.flush();
		} catch (IOException e) {
			LogPrint.error("print progress excpetion:" + e);
			e.printStackTrace();
			return;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				outputStream = null;
			}
		}
	}

}
