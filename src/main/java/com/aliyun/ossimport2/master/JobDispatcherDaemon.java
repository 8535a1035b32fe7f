/*
 * Launches the dispatcher process: validates the -c argument, sets JDK network timeouts, loads the
 * config, then takes an exclusive file lock so only one dispatcher runs per config directory. It
 * then starts a file-based dispatcher, wraps it in a job tracker and blocks until the dispatcher
 * ends; each failure has its own exit code.
 */
package com.aliyun.ossimport2.master;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.config.SysConfig;
import com.aliyun.ossimport2.master.job.FileBasedJobDispatcher;
import com.aliyun.ossimport2.master.job.JobDispatcher;
import com.aliyun.ossimport2.master.job.JobTracker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class JobDispatcherDaemon {

	// kept open for the lifetime of the process so the instance lock stays held
	private static RandomAccessFile lockFile;

	public static void main(String[] args) {
		LogPrint.info("Start Job Dispatcher Daemon, Args:" + args);
		if (args.length != 2 || !args[0].equals("-c")) {
			LogPrint.error("Please specify -c path_to_conf_dir");
            System.exit(-1);
		}
		
		// These JDK properties cap connect and read waits of the built-in URL connections at 10000
		// ms.
		System.setProperty("sun.net.client.defaultConnectTimeout", "10000");    
		System.setProperty("sun.net.client.defaultReadTimeout", "10000"); 
		
		SysConfig sc = new SysConfig();
		// A config load failure is logged and ends the process.
		try {
			sc.load(args[1]);
		} catch (IOException e) {
			LogPrint.error("Load sys config exception", e);
			e.printStackTrace();
			System.exit(-1);
		}
		
		// The lock check comes after loading, so a bad config exits with -1 before a held lock
		// could exit with 2.
		if (!tryLock(args[1])) {
			 LogPrint.error("Another instance is running");
			 System.exit(2);
		}

		JobDispatcher jd = new FileBasedJobDispatcher(sc);
		if (!jd.start()) {
			LogPrint.error("JobDispatcher startRun failed");
			System.exit(3);
		}
		
		JobTracker jt = new JobTracker(jd);
    	// If the tracker fails, main returns without join and sets no exit code here.
    	if (!jt.start()) {
    		LogPrint.error("JobTracker startRun failed");
    	} else {
    		jd.join();
    	}
	}
	
	/**
	 * Opens or creates .JobDispatcherDaemonLock under dir and tries a non-blocking exclusive lock;
	 * on success the file stays open in lockFile.
	 */
	private static boolean tryLock(String dir) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(dir + "/.JobDispatcherDaemonLock" , "rw");
		} catch (FileNotFoundException e) {
			LogPrint.error("open random access file, error: " + e);
			return false;
		}
		
        FileChannel channel = raf.getChannel();
        FileLock lock = null;  
        try 
        {  
        	// tryLock returns null when another process holds the lock and throws
        	// OverlappingFileLockException when this JVM already does; both give false.
        	lock = channel.tryLock();
        } catch (Exception e) {  
        	LogPrint.error("try lock failed, Error: " + e);
        	return false; 
        } finally
        {
		    // Also runs on the exception return, closing the file whenever no lock was obtained.
		    if (lock == null && raf != null)
		    {
		   		try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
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
