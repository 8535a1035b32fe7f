package com.aliyun.ossimport2.master.scanner;

/**
 * Creates the scan tasks of one job; each task runs cb once when it is done.
 */
public interface FileScanner {
    Runnable createTaskWithCheckpoint(String path, Runnable cb);

    Runnable createSingleThreadTask(String prefix, Runnable cb);

    Runnable createMultiThreadTask(String prefix, Runnable cb);
}
