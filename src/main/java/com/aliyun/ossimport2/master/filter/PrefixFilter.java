/*
 * Matches names starting with the given prefix; an empty prefix matches every name.
 */
package com.aliyun.ossimport2.master.filter;

import java.nio.file.attribute.BasicFileAttributes;

public class PrefixFilter implements Filter {
	String prefix;
	PrefixFilter(String prefix) {
		this.prefix = prefix;
	}
	@Override
	public boolean filter(String name, BasicFileAttributes attr) {
		return name.startsWith(prefix);
	}
}
