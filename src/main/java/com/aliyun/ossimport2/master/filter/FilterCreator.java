/*
 * Builds a filter group from a job config, adding a time filter only when importSince is positive,
 * read as seconds since the epoch.
 */
package com.aliyun.ossimport2.master.filter;

import com.aliyun.ossimport2.config.JobConfig;

import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

public class FilterCreator {
	public static Filter create(JobConfig config) {
		FilterGroup group = new FilterGroup();
		if (config.getImportSince() > 0) {
			group.add(new TimeFilter(FileTime.from(config.getImportSince(), TimeUnit.SECONDS)));
		}
		
		return group;
	}
}
