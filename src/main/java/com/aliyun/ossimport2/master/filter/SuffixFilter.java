/*
 * Matches names ending with the given suffix; an empty suffix matches every name.
 */
package com.aliyun.ossimport2.master.filter;

import java.nio.file.attribute.BasicFileAttributes;

public class SuffixFilter implements Filter {
	String suffix;
	public SuffixFilter(String suffix) {
		this.suffix = suffix;
	}
	
	@Override
	public boolean filter(String name, BasicFileAttributes attr) {
		return name.endsWith(suffix);
	}
}
