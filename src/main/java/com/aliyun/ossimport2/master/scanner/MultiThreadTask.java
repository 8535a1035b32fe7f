/*
 * Drives a FileLister page by page for one prefix, turning files into import task batches and
 * directories into new scan tasks on the scheduler. Directories shallower than the configured
 * maximum depth get another multi-thread task, and deeper ones a single-thread task. The
 * checkpoint is saved only after a page on which a batch filled, or after the final page. Any open
 * partial batch is stored before that save, so every file from the pages listed so far is already
 * in a stored task. The lister is closed in every case, and the callback runs only if listing
 * finishes without an exception.
 */
package com.aliyun.ossimport2.master.scanner;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.config.JobConfig;
import com.aliyun.ossimport2.master.attributes.FileAttributes;
import com.aliyun.ossimport2.master.task.ImportTaskBuilder;
import com.aliyun.ossimport2.master.task.ImportTaskUtils;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class MultiThreadTask extends SingleThreadTask {
    String prefix;
    FileScanner scanner;
    TaskScheduler scheduler;

    public MultiThreadTask(JobConfig config, PathHelper helper, FileLister lister, Runnable callback, String prefix, FileScanner scanner, TaskScheduler scheduler) {
        super(config, helper, lister, callback);
        this.prefix = prefix;
        this.scanner = scanner;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        LogPrint.info("multi-thread scan: " + prefix + ", start: " + config.getJobName());

        ImportTaskBuilder builder = null;
        ArrayList<FileAttributes> files = new ArrayList<FileAttributes>();
        try {
            // isFinished, lister, config and callback are inherited fields; each pass fetches one
            // page into the reused list.
            while (!isFinished) {
                boolean saveCheckpoint = false;
                files.clear();
                isFinished = lister.list(files);
                for(FileAttributes attr : files) {
                    if(attr.isDirectory()) {
                        // Depth counts slashes in the listed name; for example, "a/b/" has depth
                        // 2.
                        int depth = StringUtils.countMatches(attr.name(), "/");
                        if (depth < config.getMaxMultiThreadScanDepth()) {
                            LogPrint.info("create new multi-thread task:" + config.getJobName()
                                    + ", dir:" + attr.name() + ", depth:" + depth);
                            scheduler.addTask(scanner.createMultiThreadTask(attr.name(), callback));
                        } else {
                            LogPrint.info("create new single-thread task:" + config.getJobName()
                                    + ", prefix:" + attr.name() + ", depth:" + depth);
                            scheduler.addTask(scanner.createSingleThreadTask(attr.name(), callback));
                        }
                    } else {
                        if (builder == null) {
                            builder = new ImportTaskBuilder(config);
                        }
                        builder.add(attr.name(), attr.size());
                    }

                    // A full builder is stored at once, even in the middle of a page, which bounds
                    // the batch size. The flag then forces a checkpoint save at the end of the
                    // page.
                    if(builder != null && builder.isEnough()) {
                        saveCheckpoint = true;
                        ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
                        builder = null;
                    }
                }
                // The lister's marker already points past this page, so any partial batch is
                // stored before saving. Otherwise a restart would skip files that were never
                // written to a task.
                if(saveCheckpoint || isFinished) {
                    if (builder != null) {
                        ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
                        builder = null;
                    }
                    lister.saveCheckpoint();
                }
            }

            if(callback != null) {
                callback.run();
                callback = null;
            }

            LogPrint.info("multi-thread scan done: " + config.getJobName() + ", task:" + lister.toString());
        } catch (Throwable e) {
            LogPrint.error("multi-thread scan failed." +
                    "Exception:" + com.aliyun.ossimport2.util.StringUtils.getStackTrace(e));
        } finally {
            lister.close();
        }
    }

}
