/*
 * Tests one entry by name and attributes; true means it matched.
 */
package com.aliyun.ossimport2.master.filter;

import java.nio.file.attribute.BasicFileAttributes;

public interface Filter {
	public boolean filter(String name, BasicFileAttributes attr);
}
