/*
 * Matches entries last modified at or before the given time, inclusive, so a file modified exactly
 * at the bound matches.
 */
package com.aliyun.ossimport2.master.filter;

import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

public class TimeFilter implements Filter {
	FileTime before;
	
	public TimeFilter(FileTime before) {
		this.before = before;		
	}
	@Override
	public boolean filter(String name, BasicFileAttributes attr) {
		if (attr.lastModifiedTime().compareTo(before) <= 0) {
			return true;
		}
		return false;
	}

}
