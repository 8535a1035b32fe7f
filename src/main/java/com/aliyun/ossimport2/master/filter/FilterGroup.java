/*
 * Combines filters by logical OR: filter returns true at the first member that matches, skipping
 * the rest, and false when none match or the group is empty.
 */
package com.aliyun.ossimport2.master.filter;

import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;

public class FilterGroup implements Filter {
	ArrayList<Filter> filters;
	
	public FilterGroup() {
		filters = new ArrayList<Filter>();
	}
	
	void add(Filter filter) {
		filters.add(filter);
	}

	@Override
	public boolean filter(String name, BasicFileAttributes attr) {
		for (Filter f: filters) {
			if (f.filter(name, attr)) {
				return true;
			}
		}
		
		return false;
	}
}
