/*
 * Entry point of the task tracker daemon, started as "-c <dir>". The same path is passed to
 * SysConfig.load and used as the directory for a lock file, so a second instance on that directory
 * exits with status 2. After that it starts a FileBasedJobDispatcher and a JobTracker on top of
 * it, then blocks in the dispatcher's join. Exit status -1 marks bad arguments or a config that
 * failed to load, and 3 marks a dispatcher that did not start.
 */
package com.aliyun.ossimport2.tracker;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.config.SysConfig;
import com.aliyun.ossimport2.master.job.FileBasedJobDispatcher;
import com.aliyun.ossimport2.master.job.JobDispatcher;
import com.aliyun.ossimport2.master.job.JobTracker;
import com.aliyun.ossimport2.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class TrackerDaemon {
    // kept open for the lifetime of the daemon so the lock stays held
    private static RandomAccessFile lockFile;

    /**
     * Start TaskTracker daemon.
     *
     * @param args
     *            java TrackerDaemon -c path_to_conf
     */
    public static void main(String[] args) {
        LogPrint.info("Start Task Tracker Daemon, Args:" + args);
        // check parameters.
        if (args.length != 2) {
            LogPrint.error("Please specify -c path_to_conf_dir");
            System.exit(-1);
        }
        // The first argument must be the literal -c; together with the count check, any other
        // argument shape exits with -1.
        if (!args[0].equals("-c")) {
            LogPrint.error("Please specify -c path_to_conf_dir");
            System.exit(-1);
        }

        // set timeout.
        System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
        // Both properties are in milliseconds, so URL connections give up after 10 seconds on
        // connect and on read.
        System.setProperty("sun.net.client.defaultReadTimeout", "10000");

        // load system config file.
        SysConfig sc = new SysConfig();
        try {
            sc.load(args[1]);
        } catch (IOException e) {
            LogPrint.error("Load sys config exception:" + StringUtils.getStackTrace(e));
            e.printStackTrace();
            System.exit(-1);
        }
        // try lock.
        if (!tryLock(args[1])) {
            LogPrint.error("Another instance is running");
            System.exit(2);
        }

        JobDispatcher jd = new FileBasedJobDispatcher(sc);
        if (!jd.start()) {
            LogPrint.error("TaskTracker startRun failed");
            System.exit(3);
        } else {
            // The tracker is created only once the dispatcher has started. If the tracker fails to
            // start, the failure is logged and main returns without joining.
            JobTracker jt = new JobTracker(jd);
            if (!jt.start()) {
                LogPrint.error("TaskTracker startRun failed");
            } else {
                jd.join();
            }
        }

    }

    /**
     * Opens or creates dir/.TaskTrackerDaemonLock and asks for a non-blocking exclusive lock.
     * FileChannel.tryLock returns null when another process holds the lock and throws when this
     * JVM already holds it, and both cases yield false.
     */
    private static boolean tryLock(String dir) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(dir + "/" + ".TaskTrackerDaemonLock", "rw");
        } catch (FileNotFoundException e) {
            LogPrint.error("open random access file, error: " + e);
            return false;
        }
        FileChannel channel = raf.getChannel();
        FileLock lock = null;
        try {
            lock = channel.tryLock();
        } catch (Exception e) {
            LogPrint.error("try lock failed, Error: " + e);
            return false;
        } finally {
            // closing the file would release the lock, so only close it when not locked
            if(raf != null && lock == null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    LogPrint.error("raf.close exception:" + StringUtils.getStackTrace(e));
                }
            }
        }

        if (lock != null) {
            lockFile = raf;
            return true;
        } else {
            return false;
        }


    }
}
