/*
 * Walks a local directory tree from the prefix held in its CheckpointHelper and batches regular
 * files into import task descriptors. setPrefix must be called before run(), which takes the walk
 * root from the helper. setSchedulerAndScanner is optional; with both set, the multi-thread
 * visitor hands each subdirectory to the scheduler as a new task instead of descending into it.
 * Files that pass the filter go to add(), which stores a task and saves the checkpoint whenever
 * the builder reports it is full. After the walk, the last batch is stored, the helper is marked
 * finished and saved, and the callback runs once.
 */
package com.aliyun.ossimport2.master.scanner;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.config.JobConfig;
import com.aliyun.ossimport2.master.codec.MD5;
import com.aliyun.ossimport2.master.filter.Filter;
import com.aliyun.ossimport2.master.filter.FilterCreator;
import com.aliyun.ossimport2.master.task.ImportTaskBuilder;
import com.aliyun.ossimport2.master.task.ImportTaskUtils;
import com.aliyun.ossimport2.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;

class LocalScanTask implements Runnable {

    JobConfig config;
    PathHelper helper;
    Runnable callback;
    Filter filter;
    CheckpointHelper cptHelper;
    /**
     * Scans only the files directly under the root and turns every subdirectory into a separately
     * scheduled task; the file handling is inherited from SingleThreadVisitor.
     */
    class MultiThreadVisitor extends SingleThreadVisitor {
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            String name = dir.toString();
            if (!name.endsWith("/")) {
                name = name + "/";
            }

            LogPrint.info("dir:" + name + ", prefix:" + cptHelper.getPrefix());
            // The root itself must be entered rather than scheduled. The trailing slash added
            // above matches the form setPrefix stores, which makes this comparison work.
            if (name.equals(cptHelper.getPrefix())) {
                return FileVisitResult.CONTINUE;
            }

            // Depth is the slash count. For example, "/data/a/" has depth 3: with a maximum of 4
            // it gets another multi-thread task, otherwise a single-thread task.
            int depth = org.apache.commons.lang.StringUtils.countMatches(name, "/");
            if (depth < config.getMaxMultiThreadScanDepth()) {
                LogPrint.info("create new multi-thread task:" + config.getJobName() + ", dir:" + name + ", depth:" + depth);
                scheduler.addTask(scanner.createMultiThreadTask(name, callback));
            } else {
                LogPrint.info("create new single-thread task:" + config.getJobName() + ", dir:" + name + ", depth:" + depth);
                scheduler.addTask(scanner.createSingleThreadTask(name, callback));
            }
            // Skipping the subtree stops this walk from visiting files that the scheduled task
            // will cover.
            return FileVisitResult.SKIP_SUBTREE;
        }
    }

    class SingleThreadVisitor extends SimpleFileVisitor<Path> {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            String name = file.toString();
            // Files the filter rejects (it returns true) are not added.
            if (filter != null && !filter.filter(name, attrs)) {
                add(name, attrs.size());
            }
            return FileVisitResult.CONTINUE;
        }
    }

    TaskScheduler scheduler = null;
    FileScanner scanner = null;

    LocalScanTask(JobConfig config, PathHelper helper, Runnable callback) {
        this.config = config;
        this.helper = helper;
        this.callback = callback;
        this.filter = FilterCreator.create(this.config);
        this.cptHelper = new CheckpointHelper();
    }

    /**
     * Normalises the prefix to end with "/" so that it matches the directory names built in
     * preVisitDirectory. The checkpoint file is keyed by the digest of that normalised prefix.
     */
    public void setPrefix(String prefix) {
        String p = prefix;
        if (!p.endsWith("/")) {
            p = p + "/";
        }
        cptHelper.setPrefix(p);
        cptHelper.setCheckpointPath(helper.getCheckpointPath(config.getJobName(), config.getImportSince(), MD5.digest(p)));
    }

    public void setSchedulerAndScanner(TaskScheduler scheduler, FileScanner scanner) {
        this.scheduler = scheduler;
        this.scanner = scanner;
    }

    String getImportTaskPath(ImportTaskBuilder builder) {
        String taskId = MD5.digest(builder.getLastObj()) + "_" + System.currentTimeMillis();
        String tasksDir = helper.getPendingTasksDir(config.getJobName());
        return helper.getTaskDescPath(tasksDir, taskId);
    }

    ImportTaskBuilder builder = null;

    /**
     * add one file to the current import task
     *
     * @param name  object key
     * @param size  object size
     */
    void add(String name, long size) {
        if (builder == null) {
            builder = new ImportTaskBuilder(config);
        }

        // Platform separators become '/' so that object keys look the same on every operating
        // system.
        name = name.replace(File.separatorChar, '/');

        builder.add(name, size);
        // The size is tallied before any save, so the checkpoint written below already includes
        // this file.
        cptHelper.addSize(size);
        if (builder.isEnough()) {
            // The checkpoint is written after the full batch is stored.
            ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
            cptHelper.saveCheckpoint();
            builder = null;
        }
    }

    @Override
    public void run() {
        Path dir = Paths.get(cptHelper.getPrefix());
        try {
            FileVisitor<Path> visitor = null;
            if (scanner != null && scheduler != null) {
                visitor = new MultiThreadVisitor();
            } else {
                visitor = new SingleThreadVisitor();
            }

            if (dir.toFile().exists()) {
                // Symbolic links are followed only when the system property allow_symbolicLink is
                // "true"; Integer.MAX_VALUE removes any depth limit.
                if (System.getProperty("allow_symbolicLink", "false").equals("true")) {
                    Files.walkFileTree(dir,EnumSet.of(FileVisitOption.FOLLOW_LINKS),Integer.MAX_VALUE,visitor);
                } else {
                    Files.walkFileTree(dir, visitor);
                }
            } else {
                LogPrint.info(cptHelper.getPrefix() + " not exist");
            }
        } catch (IOException e) {
            LogPrint.error("LocalScanner.run IOException:" + StringUtils.getStackTrace(e));
            e.printStackTrace();
            // Any walk failure ends the process with -1, so no finished checkpoint is written and
            // the prefix is scanned again on restart.
            System.exit(-1);
        } catch (Exception e) {
            LogPrint.error("LocalScanner.run Exception:" + StringUtils.getStackTrace(e));
            e.printStackTrace();
            System.exit(-1);
        }

        // The final partial batch gets no separate save; the finished checkpoint written just
        // after it covers it.
        if (builder != null) {
            ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
            builder = null;
        }

        cptHelper.setFinished(true);
        cptHelper.saveCheckpoint();

        if (callback != null) {
            callback.run();
            callback = null;
        }

        // Dropping these references lets the scheduler and scanner be collected once this task is
        // done.
        scanner = null;
        scheduler = null;
        LogPrint.info("local scan done:" + cptHelper.toString());
    }
}
