/*
 * Maps srcType "local" to LocalScanner and "http" to HttpScanner, which gets no scheduler; any
 * other value goes to CloudScanner, which rejects types it does not know when it builds a lister.
 */
package com.aliyun.ossimport2.master.scanner;

import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.config.JobConfig;

/**
 * Picks the scanner of a job by its srcType.
 */
public class FileScannerCreator {
    public static FileScanner Create(JobConfig config, PathHelper helper, TaskScheduler scheduler) {
        if (config.getSrcType().equals("local")) {
            return new LocalScanner(config, helper, scheduler);
        } else if (config.getSrcType().equals("http")) {
            return new HttpScanner(config, helper);
        }
        return new CloudScanner(config, helper, scheduler);
    }
}
