/*
 * Runs one scan job on its own thread. It takes a per-job file lock and creates a fixed pool of
 * scan threads. It then submits one task for each saved checkpoint, or a single initial task when
 * there are none. After that it polls until every submitted task has reported done, and then runs
 * the completion callback. The instance is also the TaskScheduler handed to the FileScanner, so
 * running tasks can submit more work through addTask. Completion is tracked by two counters
 * changed and read under this object's monitor: addTask raises the started count, and the shared
 * Callback raises the done count.
 */
package com.aliyun.ossimport2.master.scanner;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.config.JobConfig;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

public class ScanExecutor extends Thread implements TaskScheduler {
    JobConfig config;
    PathHelper helper;
    Runnable callback;
    
    /**
     * The job counts as done when the two counters are equal.
     */
    int totalTaskCount = 0;
    int doneTaskCount = 0;
    /**
     * Null until run creates the pool, so addTask can be used only after run has started the job.
     */
    ExecutorService executor = null;
    
    public ScanExecutor(JobConfig config, PathHelper helper, Runnable callback) {
        this.config = config;
        this.helper = helper;
        this.callback = callback;
    }
    
    @Override
    public void addTask(Runnable task) {
        // Counting before submitting means the done count can never get ahead of the started count
        // for a task that finishes quickly.
        onTaskStart();
        executor.submit(task);
    }
    
    synchronized void onTaskStart() {
        ++totalTaskCount;
    }
    
    synchronized void onTaskDone() {
        ++doneTaskCount;
    }
    
    /**
     * A single instance is shared by every task; each task runs it when it finishes, which counts
     * it as done.
     */
    class Callback implements Runnable {
        @Override
        public void run() {
            onTaskDone();
        }
    }
    
    @Override
    public void run() {
        ScannerLock lock = new ScannerLock(helper.getJobLockPath(config.getJobName()));

        try {
            // If another holder has the job lock, this thread returns at once; finally still runs,
            // and release does nothing because no lock was taken.
            if (lock != null && !lock.tryLock()) {
                return;
            }

            LogPrint.info("start job:" + config.getJobName());
        
            int threadCount = config.getScanThreadCount();
            // All pool threads get the same name "Scanner" because the format has no number
            // placeholder.
            executor = Executors.newFixedThreadPool(threadCount, 
                    new ThreadFactoryBuilder().setNameFormat("Scanner").build());
            
            // The scanner gets this executor as its scheduler, which lets its tasks add further
            // tasks.
            FileScanner scanner = FileScannerCreator.Create(config, helper, this);
            
            Callback onTaskDone = new Callback();
            
            ArrayList<String> checkpoints = new ArrayList<String>();
            
            // checkpoints are not resumed for a local source
            if(!config.getSrcType().equals("local")){
            	listCheckpoint(checkpoints);
            }
            
            // Each non-empty .cpt file resumes as its own task; with no checkpoints the job starts
            // fresh from the configured prefix.
            if(checkpoints.isEmpty() == false) {
                for(String checkpoint : checkpoints) {
                    addTask(scanner.createTaskWithCheckpoint(checkpoint, onTaskDone));
                }
            } else {
                LogPrint.info("init job:" + config.getJobName()
                + ", bucket:" + config.getSrcBucket()
                + ", prefix:" + config.getSrcPrefix()
                + ", thread:" + threadCount);
                
                Runnable initTask = null;
                // Depth is the number of "/" in the prefix: "a/b/" has depth 2, so it is split
                // across threads when the maximum depth is 3 and scanned by a single task when the
                // maximum is 2, as it also is with one thread.
                if(threadCount > 1 && 
                        StringUtils.countMatches(config.getSrcPrefix(), "/") < config.getMaxMultiThreadScanDepth()){
                    initTask = scanner.createMultiThreadTask(config.getSrcPrefix(), onTaskDone);
                } else {
                    initTask = scanner.createSingleThreadTask(config.getSrcPrefix(), onTaskDone);
                }
                
                addTask(initTask);
            }
            
            
            // Polls every three seconds; an interrupt is only logged and the polling carries on.
            while (!isFinished()) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    LogPrint.error("Thread.sleep InterruptedException:"+com.aliyun.ossimport2.util.StringUtils.getStackTrace(e));
                }
            }

            LogPrint.info("all tasks finished:" + config.getJobName());
            
            // Runs only after all counted tasks are done; the ten-second pause then comes before
            // the pool is shut down and the lock released.
            callback.run();
        
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                LogPrint.error("Thread.sleep InterruptedException:"+com.aliyun.ossimport2.util.StringUtils.getStackTrace(e));
            }
            
        } catch (Throwable e) {
            LogPrint.error("execute task fail, " + com.aliyun.ossimport2.util.StringUtils.getStackTrace(e));
        } finally {
            // shutdown stops new submissions but lets queued and running tasks finish; the lock is
            // released even if the job threw.
            if(executor != null) executor.shutdown();
            if(lock != null) lock.release();
        }
            
    }
    
    private synchronized boolean isFinished() {
        if(doneTaskCount == totalTaskCount) return true;
        
        return false;
    }
    
    private void listCheckpoint(final ArrayList<String> checkpoints) {
        // Checkpoints sit under a directory keyed by job name and import-since value.
        Path dir = Paths.get(helper.getCheckpointDir(config.getJobName(), config.getImportSince()));
        try {
            // A missing directory leaves the list empty, so the job starts fresh.
            if(dir.toFile().exists()) {
                Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                    
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        String name = file.toString();
                        // Subdirectories are walked too; empty .cpt files and non-regular files
                        // are skipped.
                        if(attrs.isRegularFile() && attrs.size() > 0 && name.endsWith(".cpt")) {
                            checkpoints.add(name);
                        }
                        return FileVisitResult.CONTINUE;
                    }
                    
                });
            }
        } catch (IOException e) {
            LogPrint.error("ScanExecutor.listCheckpoint IOException:"+com.aliyun.ossimport2.util.StringUtils.getStackTrace(e));
            e.printStackTrace();
            // A failure to read the checkpoint directory ends the whole process with status -1
            // instead of starting a fresh scan.
            System.exit(-1);
        }
        
        LogPrint.info("list checkpoint: " + dir.toString() + ", cpt count:" + checkpoints.size());
    }
}
